/*
 * Checks how MainActivity applies the tab bar configuration the server answers at api/main_tabs:
 * downloaded images, tab URLs, the bar's height, and a broken answer. ShopRule serves canned
 * answers and generated images for the shop host. Once applied, each tab view carries its
 * configuration item as its tag_second tag, and the tests wait for that with Host.idleUntil.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belnorio.common.CordovaFragment;
import com.belnorio.control.MainActivity;
import com.belnorio.mainimage.MainImageItem;
import com.belnorio.mainimage.MainImageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics lets the generated PNG images be encoded and decoded as real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTabsTest {

    @Rule
    public ShopRule shop = new ShopRule();

    private static View tab(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.main_tab)).getChildAt(index);
    }

    @Test
    public void serverTabBarShowsTheDownloadedImagesAndATabLoadsItsUrl() throws Exception {
        // Five items at positions 1 to 5, each with four image URLs (normal, selected, background,
        // selected background), all served as 40x40 images; only position 2 gets a URL, /toytown.
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            String tab = ShopRule.HOST + "/tabs/" + i;
            list.append(i > 1 ? "," : "").append("{\"position\":").append(i).append(",\"url\":\"")
                    .append(i == 2 ? ShopRule.HOST + "/toytown" : "").append("\",\"image\":\"").append(tab)
                    .append(".png\",\"imageSelect\":\"").append(tab).append("s.png\",\"backgroundImg\":\"")
                    .append(tab).append("b.png\",\"backgroundImgSelect\":\"").append(tab).append("bs.png\"}");
            for (String name : new String[] {"", "s", "b", "bs"}) {
                shop.answerImage("tabs/" + i + name + ".png", 40, 40);
            }
        }
        shop.answer("api/main_tabs", "{\"code\":0,\"data\":{\"updateTime\":1,\"list\":[" + list + "]}}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The configuration is applied asynchronously, so the test waits until the second tab
        // carries its item.
        Host.idleUntil(() -> tab(activity, 1).getTag(R.id.tag_second) != null);

        MainImageItem item = (MainImageItem) tab(activity, 1).getTag(R.id.tag_second);
        assertEquals(2, item.position);
        // MainImageManager returns a bitmap for a served image URL and null for one that was never
        // served.
        assertNotNull(MainImageManager.getBitmap(item.image));
        assertNull(MainImageManager.getBitmap(ShopRule.HOST + "/tabs/none.png"));
        // Position 2 belongs to the category tab, which loads the configured /toytown URL.
        tab(activity, 1).performClick();
        CordovaFragment category = (CordovaFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAB_CATEGORY);
        assertEquals(ShopRule.HOST + "/toytown", shadowOf((WebView) category.getWebView().getView()).getLastLoadedUrl());
    }

    @Test
    public void tabsWithoutServerImagesKeepTheLocalTabBarHeight() throws Exception {
        // Only item 1 has images, and only the normal and background ones; the other four items
        // have just a position.
        StringBuilder list = new StringBuilder("{\"position\":1,\"image\":\"" + ShopRule.HOST + "/tabs/1.png\","
                + "\"backgroundImg\":\"" + ShopRule.HOST + "/tabs/1b.png\"}");
        shop.answerImage("tabs/1.png", 40, 40);
        shop.answerImage("tabs/1b.png", 40, 40);
        for (int i = 2; i <= 5; i++) {
            list.append(",{\"position\":").append(i).append("}");
        }
        shop.answer("api/main_tabs", "{\"code\":0,\"data\":{\"updateTime\":1,\"list\":[" + list + "]}}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tabBar = activity.findViewById(R.id.tabLayout);
        int local = tabBar.getLayoutParams().height;
        Host.idleUntil(() -> tab(activity, 4).getTag(R.id.tag_second) != null);
        // Applying items without full server images must leave the bar at the height the local
        // layout gave it.
        assertEquals(local, tabBar.getLayoutParams().height);
    }

    @Test
    public void aBadTabConfigurationKeepsTheLocalTabBar() throws Exception {
        // The JSON is cut off, so after waiting 1.5 seconds no tab has an item and
        // MainImageManager is still not up to date.
        shop.answer("api/main_tabs", "{\"code\":0,\"data\":{\"list\":[{\"position\":");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1500;
        Host.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(tab(activity, 0).getTag(R.id.tag_second));
        assertFalse(MainImageManager.isUpToDate());
    }
}
