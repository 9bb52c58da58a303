/*
 * Tests the app's screens. CreateWebViewActivity's title bar, back handling and empty URL are
 * covered, and window resume events, including the value a child page returns, reach its page
 * through the bridge. A notification launch opens customer service through PreLoadingActivity.
 * EnviConfigActivity stores its choices and schedules a restart, and it opens a scanned URL.
 * Backup loads the Cordova launch page. MobclickAgent.RECORDS is a static list shared by all
 * tests, so it is cleared before each one.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnorio.common.EnvConfig;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.control.EnviConfigActivity;
import com.belnorio.control.PreLoadingActivity;
import com.umeng.analytics.MobclickAgent;
import com.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String BASE = "https://app.shop.example";

    @Before
    public void setUp() {
        MobclickAgent.RECORDS.clear();
    }

    /**
     * setup() takes the activity through create, start and resume, so the web view has loaded
     * before any checks run.
     */
    private static ActivityController<CreateWebViewActivity> page(String url, String title, boolean showTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateWebViewActivity.class)
                .putExtra(CreateWebViewActivity.EXTRA_URL, url).putExtra(CreateWebViewActivity.EXTRA_TITLE, title)
                .putExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, showTitle);
        return Robolectric.buildActivity(CreateWebViewActivity.class, intent).setup();
    }

    private static String loaded(Activity activity) {
        // The web view has id 100; the shadow tells which URL it last loaded.
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    @Test
    public void webPageScreenShowsItsUrlAndTitleAndClosesOnBack() {
        CreateWebViewActivity activity = page(BASE + "/item/1", "商品", true).get();
        assertEquals(BASE + "/item/1", loaded(activity));
        assertEquals("商品", ((TextView) activity.findViewById(R.id.title_center_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar).getVisibility());
        assertTrue(MobclickAgent.RECORDS.contains("onPageStart CreateWebViewActivity"));
        // The left title icon finishes the screen.
        activity.findViewById(R.id.title_Left_iv).performClick();
        assertTrue(activity.isFinishing());

        CreateWebViewActivity bare = page(BASE + "/item/2", "", false).get();
        assertEquals(View.GONE, bare.findViewById(R.id.title_bar).getVisibility());
        bare.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key down alone does not close the page; the back key acts on key up.
        assertFalse(bare.isFinishing());
        bare.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(bare.isFinishing());

        // A page with an empty URL finishes as soon as it is set up.
        assertTrue(page("", "", true).get().isFinishing());
    }

    @Test
    public void laterResumesAndAChildPagesAddressReachThePage() throws Exception {
        ActivityController<CreateWebViewActivity> controller = page(BASE + "/address", "", true);
        Page page = new Page(controller.get().findViewById(100), BASE + "/address");
        // A pause followed by a resume must fire cordova's window 'resume' event, which
        // Page.scripts collects from "J" messages.
        controller.pause().resume();
        assertTrue(page.scripts().contains("cordova.fireWindowEvent('resume')"));

        page.exec("AppClient", "CreateNativeWebView", "[{\"url\":\"" + BASE + "/address/pick\",\"isShowTitle\":true}]");
        // CreateNativeWebView starts the child page for a result, so its intent is taken from the
        // started-for-result queue.
        Intent child = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        CreateWebViewActivity pick = Robolectric.buildActivity(CreateWebViewActivity.class, child).setup().get();
        new Page(pick.findViewById(100), BASE + "/address/pick").exec("AppClient", "ClosedCurrentWindow", "[\"上海\"]");
        assertTrue(pick.isFinishing());
        // The two activities were built apart, so the child's result code and intent are handed
        // back to the parent by hand.
        shadowOf(controller.get()).receiveResult(child, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // After this result, the resume event carries the returned value as a JSON string
        // argument.
        assertTrue(page.scripts().contains("cordova.fireWindowEvent('resume',\"上海\")"));
    }

    @Test
    public void customerServiceButtonGoesThroughThePreloadingScreen() {
        CookieManager.getInstance().setCookie(BASE, "session=1");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), CreateWebViewActivity.class)
                .putExtra(CreateWebViewActivity.EXTRA_URL, "belnorio://messageCenter").putExtra("from", "notification");
        CreateWebViewActivity activity = Robolectric.buildActivity(CreateWebViewActivity.class, push).setup().get();
        assertTrue(MobclickAgent.RECORDS.contains("onEvent push_click"));
        View phone = activity.findViewById(R.id.title_right_iv);
        assertEquals(View.VISIBLE, phone.getVisibility());
        phone.performClick();
        Intent preloading = shadowOf(activity).getNextStartedActivity();
        // The right title icon opens PreLoadingActivity rather than the service page itself.
        assertTrue(Host.is(preloading, PreLoadingActivity.class));

        ActivityController<PreLoadingActivity> controller = Robolectric.buildActivity(PreLoadingActivity.class, preloading).setup();
        Intent service = shadowOf(controller.get()).getNextStartedActivity();
        // PreLoadingActivity starts a web page at BASE + "/customer_service" and finishes once it
        // is stopped.
        assertEquals(BASE + "/customer_service", service.getStringExtra(CreateWebViewActivity.EXTRA_URL));
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void environmentScreenStoresTheChoiceAndRestarts() {
        ActivityController<EnviConfigActivity> controller = Robolectric.buildActivity(EnviConfigActivity.class).setup();
        EnviConfigActivity activity = controller.get();
        String text = ((TextView) activity.findViewById(R.id.text)).getText().toString();
        // Only the prefix is checked; everything after "h5 version:" is left unchecked.
        assertTrue(text, text.startsWith("当前环境:test\napp version:1.6.0\nionic version:1.1.3\nh5 version:"));
        // The protocol button offers http when the current protocol is not http.
        assertEquals("切换http", ((TextView) activity.findViewById(R.id.btn_protocol)).getText().toString());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Counting the alarms first means get(before) below picks the first alarm these clicks
        // schedule.
        int before = shadowOf(alarms).getScheduledAlarms().size();
        activity.findViewById(R.id.btn_sim).performClick();
        assertEquals(EnvConfig.ENVI_SIM, EnvConfig.getEnvi());
        activity.findViewById(R.id.btn_protocol).performClick();
        assertTrue(EnvConfig.isHttpProtocol());
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getScheduledAlarms().get(before);
        // The restart alarm's PendingIntent targets LaunchActivity.
        assertTrue(Host.is(shadowOf(restart.operation).getSavedIntent(), com.belnorio.control.LaunchActivity.class));

        activity.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertTrue(Host.is(scan, CaptureActivity.class));
        // A scan result opens a web page at the scanned URL, and the settings screen finishes.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_result", BASE + "/scanned"));
        assertEquals(BASE + "/scanned", shadowOf(activity).getNextStartedActivity()
                .getStringExtra(CreateWebViewActivity.EXTRA_URL));
        assertTrue(activity.isFinishing());
        controller.pause();
        // Pausing adds onPause and onPageEnd to the onResume and onPageStart that setup recorded.
        assertTrue(MobclickAgent.RECORDS.containsAll(java.util.Arrays.asList("onResume EnviConfigActivity",
                "onPageStart EnviConfigActivity", "onPause EnviConfigActivity", "onPageEnd EnviConfigActivity")));
    }

    @Test
    public void backupLoadsTheLaunchPageOfTheCordovaConfiguration() {
        Activity backup = Robolectric.buildActivity(Backup.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", loaded(backup));
    }
}
