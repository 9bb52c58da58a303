/*
 * Covers two flows. First, MainActivity starts the new-feature intro for result on the first start
 * of a version. The intro's last page ends it and scales in the tab host, a later start skips it,
 * and backing out of it finishes MainActivity. Second, the launch fills BlankWebViewCache with two
 * blank Cordova views, read here by reflection. The cache counts as ready once each page calls
 * AppClient's BlankPageLoadCompletion. The home tab then takes the first view and navigates inside
 * it by script. Destroying MainActivity empties the cache, resets the image check time and clears
 * cookies.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belnorio.asset.UpdateManager;
import com.belnorio.common.BlankWebViewCache;
import com.belnorio.common.CordovaFragment;
import com.belnorio.control.CordovaCacheActivity;
import com.belnorio.control.MainActivity;
import com.belnorio.control.NewFeatureIntroduceActivity;
import com.belnorio.mainimage.MainImageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class IntroAndCacheTest {

    @After
    public void tearDown() {
        // The cache is a singleton that outlives a test, so it is released to keep views bound to
        // old activities out of the next test.
        BlankWebViewCache.getInstance().release();
    }

    @Test
    public void newFeatureIntroShowsOncePerVersionAndItsLastPageEndsIt() throws Exception {
        UpdateManager.lastCheckTime = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity can start other screens for result first, so the queue is read until the
        // intro's intent appears.
        ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        while (!Host.is(shown.intent, NewFeatureIntroduceActivity.class)) {
            shown = shadowOf(main).getNextStartedActivityForResult();
        }
        // The request code matters because the intro's result is later routed back by it.
        assertEquals(MainActivity.NEW_FEATURE_REQUEST_CODE, shown.requestCode);

        NewFeatureIntroduceActivity intro = Robolectric.buildActivity(NewFeatureIntroduceActivity.class, shown.intent)
                .setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // Five pages, each with one indicator dot.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) intro.findViewById(R.id.point_control)).getChildCount());
        // Index 4 is the last of the five pages, where the click target ends the intro.
        pager.setCurrentItem(4);
        intro.findViewById(R.id.new_feature_p5_image4And5Bg).performClick();
        // Moving the clock 3 seconds runs the delayed finish and the tab host animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(intro.isFinishing());
        assertTrue(((ShadowView) Shadow.extract(main.tabHost)).getAnimations().stream().anyMatch(a -> a instanceof ScaleAnimation));

        // Draining the queue means the checks below see only what the second start opens.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the screens the first start opened
        }
        // Another start within the same version must not open the intro.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (ShadowActivity.IntentForResult started = shadowOf(again).getNextStartedActivityForResult(); started != null;
                started = shadowOf(again).getNextStartedActivityForResult()) {
            assertFalse(Host.is(started.intent, NewFeatureIntroduceActivity.class));
        }

        ActivityController<NewFeatureIntroduceActivity> left = Robolectric.buildActivity(NewFeatureIntroduceActivity.class).setup();
        NewFeatureIntroduceActivity back = left.get();
        ((ViewPager) back.findViewById(R.id.view_pager)).setCurrentItem(4);
        back.onBackPressed();
        // Delivering the result of a back press on the last page to the second MainActivity must
        // finish it; receiveResult uses the first intro intent to find the request code.
        shadowOf(again).receiveResult(shown.intent, shadowOf(back).getResultCode(), null);
        assertTrue(again.isFinishing());
        left.pause().stop().destroy();
        // After destroy, the private autoPlayTimer field must be null, which is read by
        // reflection.
        Field timer = NewFeatureIntroduceActivity.class.getDeclaredField("autoPlayTimer");
        timer.setAccessible(true);
        assertNull(timer.get(back));
    }

    /**
     * Reads the private list by reflection and copies it, so later changes to the cache do not
     * alter the snapshot; null once the cache is released.
     */
    @SuppressWarnings("unchecked")
    private static List<CordovaWebView> cached() throws Exception {
        Field cache = BlankWebViewCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        List<CordovaWebView> views = (List<CordovaWebView>) cache.get(BlankWebViewCache.getInstance());
        return views == null ? null : new ArrayList<>(views);
    }

    @Test
    public void theLaunchPreloadsBlankViewsThatTabsTakeWhenTheirPagesAreReady() throws Exception {
        Host.launch(null);
        // Host.next only returns this intent, so the cache activity is set up here.
        Robolectric.buildActivity(CordovaCacheActivity.class, Host.next(CordovaCacheActivity.class)).setup();
        List<CordovaWebView> blank = cached();
        assertEquals(2, blank.size());
        assertEquals("https://app.shop.example/blank", shadowOf((WebView) blank.get(0).getView()).getLastLoadedUrl());
        // Loading the blank URL alone does not make the cache ready.
        assertFalse(BlankWebViewCache.getInstance().isBlankReady());
        List<Page> pages = new ArrayList<>();
        for (CordovaWebView view : blank) {
            pages.add(new Page((WebView) view.getView(), "https://app.shop.example/blank"));
            // Every view must report before the cache turns ready; the assertion below runs only
            // after all of them.
            pages.get(pages.size() - 1).exec("AppClient", "BlankPageLoadCompletion", "[\"\"]");
        }
        assertTrue(BlankWebViewCache.getInstance().isBlankReady());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                Host.next(MainActivity.class)).setup();
        CordovaFragment home = (CordovaFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAB_HOME);
        // The home tab takes the cached view object itself, and the cache still holds two views
        // afterwards.
        assertSame(blank.get(0), home.getWebView());
        assertEquals(2, cached().size());
        CordovaPlugin appClient = home.getWebView().getPluginManager().getPlugin("AppClient");
        // The AppClient plugin must now answer to MainActivity rather than the cache activity that
        // created the view.
        assertSame(controller.get(), appClient.cordova.getActivity());
        assertEquals("https://app.shop.example/blank", shadowOf((WebView) home.getWebView().getView()).getLastLoadedUrl());
        // This result is dropped; the assertion below compares only what the next call returns.
        pages.get(0).scripts();
        home.navigateTo("https://app.shop.example/search/kid's toys");
        // Navigation replaces the history path by script instead of loading a new URL. The origin
        // is stripped and "/" is JSON-escaped, while the space and apostrophe are kept as they
        // are.
        assertEquals("window.browserHistory.replace(\"\\/search\\/kid's toys\")\n", pages.get(0).scripts());

        CookieManager.getInstance().setCookie("https://app.shop.example", "session=1");
        MainImageManager.lastCheckTime = 1;
        // Destroying MainActivity must release the cache, zero lastCheckTime and remove the
        // session cookie set just above.
        controller.destroy();
        assertNull(cached());
        assertEquals(0, MainImageManager.lastCheckTime);
        assertNull(CookieManager.getInstance().getCookie("https://app.shop.example"));
    }
}
