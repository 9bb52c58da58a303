/*
 * Checks MainActivity as both the user and the page plugins drive it: tab switching with analytics
 * and update checks, title-bar buttons, tab changes and URLs arriving through LogDispatcher, and
 * intents from notifications, links and pending screens. MobclickAgent.RECORDS collects analytics
 * events as strings, so the tests compare exact event lines. UpdateManager.lastCheckTime is read
 * to see whether a tab tap ran an update check. LogDispatcher dispatches reach the activity only
 * after Host.idleUntil lets queued work run.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnorio.asset.LogDispatcher;
import com.belnorio.asset.UpdateManager;
import com.belnorio.common.CordovaFragment;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.control.MainActivity;
import com.belnorio.control.TargetActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String BASE = "https://app.shop.example";

    @Before
    public void setUp() {
        // Clears recorded events and sets lastCheckTime to now; a test that wants to see a tab tap
        // update it first sets it to 0.
        MobclickAgent.RECORDS.clear();
        UpdateManager.lastCheckTime = System.currentTimeMillis();
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static View tab(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.main_tab)).getChildAt(index);
    }

    private static CordovaFragment fragment(MainActivity activity, String tag) {
        return (CordovaFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String url(CordovaWebView view) {
        return shadowOf((WebView) view.getView()).getLastLoadedUrl();
    }

    @Test
    public void tappingATabShowsItsPageHidesTheLastAndTracksIt() throws Exception {
        MainActivity activity = start(null);
        CordovaFragment home = fragment(activity, MainActivity.TAB_HOME);
        // Page wraps the home web view so the scripts later run in it can be read.
        Page page = new Page((WebView) home.getWebView().getView(), BASE + "/");
        UpdateManager.lastCheckTime = 0;

        // Tab index 2 is discovery: selecting it loads /discover, hides home, moves the selected
        // state from tab 0 and logs tab_click with the tab name.
        tab(activity, 2).performClick();
        CordovaFragment discovery = fragment(activity, MainActivity.TAB_DISCOVERY);
        assertEquals(BASE + "/discover", url(discovery.getWebView()));
        assertTrue(home.isHidden());
        assertTrue(tab(activity, 2).isSelected());
        assertFalse(tab(activity, 0).isSelected());
        assertTrue(UpdateManager.lastCheckTime > 0);
        assertTrue(MobclickAgent.RECORDS.contains("onEvent tab_click {tab_name=discovery}"));

        tab(activity, 0).performClick();
        assertFalse(home.isHidden());
        assertTrue(discovery.isHidden());
        // Returning to a tab that already exists fires Cordova's resume window event in its page.
        assertTrue(page.scripts().contains("cordova.fireWindowEvent('resume')"));

        // With false the dispatch only sets tab 3's badge text, here to 7; with true, as in the
        // next test, it also switches to that tab.
        LogDispatcher.dispatchState(false, 3, 7);
        Host.idleUntil(() -> true);
        TextView badge = tab(activity, 3).findViewById(R.id.text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("7", badge.getText().toString());
    }

    @Test
    public void titleBarSearchAndMessageButtons() throws Exception {
        MainActivity activity = start(null);
        CordovaFragment home = fragment(activity, MainActivity.TAB_HOME);
        Page page = new Page((WebView) home.getWebView().getView(), BASE + "/");
        View search = activity.findViewById(R.id.title_search_iv);
        // Two clicks fire searchBtnClick in the page but log search_click only once.
        search.performClick();
        search.performClick();
        assertTrue(page.scripts().contains("cordova.fireWindowEvent('searchBtnClick')"));
        assertEquals(1, MobclickAgent.RECORDS.stream().filter("onEvent search_click"::equals).count());

        activity.findViewById(R.id.title_right_iv).performClick();
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals("belnorio://messageCenter", message.getStringExtra(CreateWebViewActivity.EXTRA_URL));
        assertTrue(MobclickAgent.RECORDS.contains("onEvent message_entry_click {from=index}"));

        // With no session cookie for the shop host, the same Intent loads the login page; once the
        // cookie is set it loads messageCenter under UpdateManager.getIndexUrl() and sets the
        // title.
        CreateWebViewActivity login = Robolectric.buildActivity(CreateWebViewActivity.class, message).setup().get();
        assertEquals(BASE + "/login", shadowOf((WebView) login.findViewById(100)).getLastLoadedUrl());
        CookieManager.getInstance().setCookie(BASE, "session=1");
        CreateWebViewActivity center = Robolectric.buildActivity(CreateWebViewActivity.class, message).setup().get();
        assertEquals(UpdateManager.getIndexUrl() + "messageCenter",
                shadowOf((WebView) center.findViewById(100)).getLastLoadedUrl());
        assertEquals("消息中心", ((TextView) center.findViewById(R.id.title_center_tv)).getText().toString());
    }

    @Test
    public void pluginsSwitchTabsAndOpenTabUrlsThroughLogDispatcher() {
        MainActivity activity = start(null);
        // true switches to tab 3, the cart, with a zero badge.
        LogDispatcher.dispatchState(true, 3, 0);
        Host.idleUntil(() -> true);
        assertEquals(MainActivity.TAB_CART, activity.tabHost.getCurrentTabTag());
        assertTrue(tab(activity, 3).isSelected());

        // dispatchLog names a tab and a URL: the known tag discovery switches there and loads the
        // URL, while an unknown tag changes neither the tab nor the URL.
        LogDispatcher.dispatchLog("discovery", BASE + "/discover/42");
        Host.idleUntil(() -> true);
        assertEquals(MainActivity.TAB_DISCOVERY, activity.tabHost.getCurrentTabTag());
        assertEquals(BASE + "/discover/42", url(fragment(activity, MainActivity.TAB_DISCOVERY).getWebView()));

        LogDispatcher.dispatchLog("unknown", BASE + "/other");
        Host.idleUntil(() -> true);
        assertEquals(MainActivity.TAB_DISCOVERY, activity.tabHost.getCurrentTabTag());
        assertEquals(BASE + "/discover/42", url(fragment(activity, MainActivity.TAB_DISCOVERY).getWebView()));
    }

    @Test
    public void notificationAndLinkIntentsOpenTheirPages() {
        HashMap<String, String> umParams = new HashMap<>();
        umParams.put("msg", "sale");
        // A notification carries umParams that are logged as push_click, plus a tabId and tabUrl
        // that open the cart at that URL, and a pending intent for another app's component, which
        // must not be started.
        Intent push = new Intent().putExtra("from", "notification").putExtra("umParams", umParams)
                .putExtra("tabId", "shoppingcart").putExtra("tabUrl", BASE + "/cart/coupon")
                .putExtra(MainActivity.EXTRA_PENDING_INTENT, new Intent().setComponent(
                        new ComponentName("com.other.app", "com.other.app.Ad")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        MainActivity activity = controller.get();
        Host.idleUntil(() -> true);
        assertEquals(MainActivity.TAB_CART, activity.tabHost.getCurrentTabTag());
        assertEquals(BASE + "/cart/coupon", url(fragment(activity, MainActivity.TAB_CART).getWebView()));
        assertTrue(MobclickAgent.RECORDS.contains("onEvent push_click {msg=sale}"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertFalse(started != null && "com.other.app".equals(started.getComponent().getPackageName()));

        // Delivered later through newIntent, a pending intent for an in-app screen is started as
        // given.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_PENDING_INTENT,
                new Intent(activity, CreateWebViewActivity.class).putExtra(CreateWebViewActivity.EXTRA_URL, BASE + "/news")));
        assertEquals(BASE + "/news", shadowOf(activity).getNextStartedActivity().getStringExtra(CreateWebViewActivity.EXTRA_URL));

        // A start-page URL opens CreateWebViewActivity, and isShowTitle=false in its query sets
        // EXTRA_IS_SHOW_TITLE to false.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_START_PAGE_URL, BASE + "/sale?isShowTitle=false"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BASE + "/sale?isShowTitle=false", page.getStringExtra(CreateWebViewActivity.EXTRA_URL));
        assertFalse(page.getBooleanExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, true));
    }

    @Test
    public void aBelnorioLinkGoesThroughTheLaunchToItsPage() {
        Robolectric.buildActivity(TargetActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("belnorio://order/9"))).setup();
        Intent launch = Host.next(com.belnorio.control.LaunchActivity.class);
        Host.launch(launch);
        start(Host.next(MainActivity.class));
        Intent page = Host.next(CreateWebViewActivity.class);
        assertEquals("belnorio://order/9", page.getStringExtra(CreateWebViewActivity.EXTRA_URL));
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
