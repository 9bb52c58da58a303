/*
 * Robolectric tests of the AppClient plugin actions a web page calls. page.exec runs an action
 * with a JSON argument array and returns a callback id. page.result reads the answer as a status
 * name and message, or null while none has been sent; awaitResult is used where the answer comes
 * later. Most tests drive a CreateWebViewActivity opened on the shop page, while tab actions use
 * MainActivity, whose tabs hold their own Cordova web views. The static state that actions read is
 * reset before each test.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnorio.album.CommentPhotoPreviewActivity;
import com.belnorio.asset.UpdateManager;
import com.belnorio.common.App;
import com.belnorio.common.AppConstants;
import com.belnorio.common.BlankWebViewCache;
import com.belnorio.common.CordovaFragment;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.control.MainActivity;
import com.belnorio.control.MediaActivity;
import com.belnorio.control.PreLoadingActivity;
import com.belnorio.service.ApkDownLoadService;
import com.belnorio.util.AppUtils;
import com.belnorio.util.ExpiringCache;
import com.belnorio.util.FileUtil;

import java.io.File;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppClientTest {

    private static final String HOST = ShopRule.HOST;

    private CreateWebViewActivity screen;
    private Page page;

    @Before
    public void openPage() {
        // GDLocation reuses a fix cached under "location", so a fix left by another test would
        // change the answers.
        ExpiringCache.remove("location");
        // CheckAppUpdate reports this static flag, and some tests set it to true.
        UpdateManager.hasPendingUpdate = false;
        Intent intent = new Intent().putExtra(CreateWebViewActivity.EXTRA_URL, HOST + "/shop");
        screen = Robolectric.buildActivity(CreateWebViewActivity.class, intent).setup().get();
        // The activity's web view has id 100; Page drives it as the shop page.
        page = new Page(screen.findViewById(100), HOST + "/shop");
    }

    /**
     * Each call takes the next activity start from the application's queue, so calls must follow
     * the order in which actions start screens.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String toast() {
        // The toast uses a custom layout, so its text is read from R.id.toast_textview.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_textview)).getText().toString();
    }

    private static CordovaFragment tab(MainActivity main, String tag) {
        return (CordovaFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void windowActionsOfAWebPageScreen() throws Exception {
        // Title and title-bar actions change the native title bar of the hosting screen.
        page.exec("AppClient", "UpdateCurrentViewTitle", "[{\"title\":\"我的订单\"}]");
        assertEquals("我的订单", ((TextView) screen.findViewById(R.id.title_center_tv)).getText().toString());
        page.exec("AppClient", "HideCurrentViewTitleBar", "[{\"isHideTitleBar\":true}]");
        assertEquals(View.GONE, screen.findViewById(R.id.title_bar).getVisibility());

        page.exec("AppClient", "CreateNativeWebView", "[{\"url\":\"" + HOST + "/cart\",\"title\":\"购物车\",\"isShowTitle\":true}]");
        // CreateNativeWebView starts the new screen for a result with request code 123, passing
        // url, title and the title flag as extras.
        ShadowActivity.IntentForResult forResult = shadowOf(screen).getNextStartedActivityForResult();
        Intent opened = forResult.intent;
        assertEquals(123, forResult.requestCode);
        assertEquals(HOST + "/cart", opened.getStringExtra(CreateWebViewActivity.EXTRA_URL));
        assertEquals("购物车", opened.getStringExtra(CreateWebViewActivity.EXTRA_TITLE));
        assertTrue(opened.getBooleanExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, false));
        page.exec("AppClient", "GoMainPage", "[\"\"]");
        assertTrue(Host.is(started(), MainActivity.class));

        // BlankPageLoadCompletion sends no answer and marks the web view with BLANK_TAG_KEY set to
        // true.
        assertNull(page.result(page.exec("AppClient", "BlankPageLoadCompletion", "[\"\"]")));
        assertEquals(true, screen.findViewById(100).getTag(BlankWebViewCache.BLANK_TAG_KEY));

        // A non-empty argument closes the screen with RESULT_OK and hands the argument back as the
        // address extra; unknownActionsAndMissingArguments shows that an empty one gives
        // RESULT_CANCELED.
        page.exec("AppClient", "ClosedCurrentWindow", "[\"上海市浦东新区\"]");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("上海市浦东新区", shadowOf(screen).getResultIntent().getStringExtra("address"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tabActionsReachMainActivity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tab's web view is driven as the page at the root URL.
        Page tabPage = new Page((WebView) tab(main, MainActivity.TAB_HOME).getWebView().getView(), HOST + "/");
        ViewGroup tabs = main.findViewById(R.id.main_tab);

        tabPage.exec("AppClient", "HideTabBar", "[{\"isHideTabBar\":true}]");
        assertEquals(View.GONE, main.findViewById(R.id.tabLayout).getVisibility());
        assertNull(tabPage.result(tabPage.exec("AppClient", "ShowSearchBtn", "[\"\"]")));
        // Shows tabValue as the badge text of the tab at tabIndex, here 3 on child 3.
        tabPage.exec("AppClient", "BadgeNotification", "[{\"tabValue\":3,\"tabIndex\":3}]");
        assertEquals("3", ((TextView) tabs.getChildAt(3).findViewById(R.id.text)).getText().toString());

        // A page of another screen switches the tab; MainActivity is then brought back (singleTask).
        assertNull(page.result(page.exec("AppClient", "ExChangeTab", "[{\"tabIndex\":2}]")));
        // tabIndex 2 selects TAB_DISCOVERY.
        assertEquals(MainActivity.TAB_DISCOVERY, main.tabHost.getCurrentTabTag());
        Intent back = started();
        assertTrue(Host.is(back, MainActivity.class));
        // The restart reaches the same MainActivity because the manifest declares it singleTask.
        ActivityInfo info = main.getPackageManager().getActivityInfo(back.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

        // tabId shoppingcart selects TAB_CART and loads tabUrl in that tab's web view; both happen
        // after the action returns, hence the waits.
        page.exec("AppClient", "UpdateTabIndexUrl", "[{\"tabId\":\"shoppingcart\",\"tabUrl\":\"" + HOST + "/cart/2\"}]");
        Host.idleUntil(() -> MainActivity.TAB_CART.equals(main.tabHost.getCurrentTabTag()));
        WebView cart = (WebView) tab(main, MainActivity.TAB_CART).getWebView().getView();
        Host.idleUntil(() -> (HOST + "/cart/2").equals(shadowOf(cart).getLastLoadedUrl()));
        assertTrue(Host.is(started(), MainActivity.class));
    }

    @Test
    public void informationActions() throws Exception {
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000042");
        AppUtils.setUserId("gt-7");
        // GetDeviceInfo answers, in this key order, with the telephony device id, the id stored by
        // AppUtils.setUserId, the OS release and the device model.
        assertEquals("OK {\"deviceid\":\"860000000000042\",\"gtid\":\"gt-7\",\"version\":\"" + Build.VERSION.RELEASE
                + "\",\"platform\":\"android\",\"model\":\"" + Build.MODEL + "\"}",
                page.result(page.exec("AppClient", "GetDeviceInfo", "[\"\"]")));
        assertEquals("OK " + HOST, page.result(page.exec("AppClient", "GetBaseUrl", "[\"\"]")));
        UpdateManager.setIonicVersion("1.2.0");
        assertEquals("OK 1.2.0", page.result(page.exec("AppClient", "GetIonicVersion", "[\"\"]")));
        // With no active network info, GetNetworkConnectType answers NONE.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("OK NONE", page.result(page.exec("AppClient", "GetNetworkConnectType", "[\"\"]")));
        // CheckAppUpdate mirrors UpdateManager.hasPendingUpdate: false from openPage, then true.
        assertEquals("OK false", page.result(page.exec("AppClient", "CheckAppUpdate", "[\"\"]")));
        UpdateManager.hasPendingUpdate = true;
        assertEquals("OK true", page.result(page.exec("AppClient", "CheckAppUpdate", "[\"\"]")));
    }

    @Test
    public void phoneMarketDownloadVideoAndCustomerService() throws Exception {
        page.exec("AppClient", "PhoneDialog", "[{\"phoneNumber\":\"4008001234\"}]");
        // The dialog asks first; its right button starts the call with a tel: URI.
        assertEquals("是否拨打电话：4008001234", ((TextView) Host.appDialog().findViewById(R.id.message)).getText().toString());
        Host.appDialog().findViewById(R.id.right_btn).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());

        page.exec("AppClient", "OpenEvaluatePage", "[\"\"]");
        assertEquals("market://details?id=" + screen.getPackageName(), started().getDataString());
        // checkActivities(true) makes starting an unresolvable intent throw, so the second
        // OpenEvaluatePage reaches the no-market toast and gives no answer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(page.result(page.exec("AppClient", "OpenEvaluatePage", "[\"\"]")));
        assertEquals("没有发现安卓应用市场", toast());
        // Turned off again, so later starts in this test need no resolving activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        UpdateManager.apkUrl = HOST + "/apk/shop-1.7.0.apk";
        UpdateManager.hasPendingUpdate = true;
        // With a pending update, AppDownLoad starts ApkDownLoadService with UpdateManager.apkUrl
        // as the apk_url extra.
        page.exec("AppClient", "AppDownLoad", "[\"\"]");
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApkDownLoadService.class.getName(), download.getComponent().getClassName());
        assertEquals(UpdateManager.apkUrl, download.getStringExtra("apk_url"));

        // PlayVideo takes the type from the file extension, so mp4 is mapped here first.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        page.exec("AppClient", "PlayVideo", "[{\"url\":\"file:///sdcard/DCIM/toy.mp4\"}]");
        Intent video = started();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        assertEquals("file:///sdcard/DCIM/toy.mp4", video.getDataString());

        page.exec("AppClient", "CallCustomerService", "[\"\"]");
        assertTrue(Host.is(started(), PreLoadingActivity.class));
    }

    @Test
    public void mediaActionsStartTheirScreensAndKeepTheCallback() throws Exception {
        // ChooseImage, TakePhoto and RecordVideo all start MediaActivity with a media_type extra;
        // ChooseImage also passes its count as picture_select_count.
        String choose = page.exec("AppClient", "ChooseImage", "[{\"count\":3}]");
        Intent intent = started();
        assertEquals(MediaActivity.MediaType.SELECT_PIC_TYPE, intent.getSerializableExtra("media_type"));
        assertEquals(3, intent.getIntExtra("picture_select_count", 0));
        page.exec("AppClient", "TakePhoto", "[\"\"]");
        assertEquals(MediaActivity.MediaType.CAMERA_TYPE, started().getSerializableExtra("media_type"));
        page.exec("AppClient", "RecordVideo", "[\"\"]");
        assertEquals(MediaActivity.MediaType.RECORD_VIDEO_TYPE, started().getSerializableExtra("media_type"));
        String images = "{\"index\":1,\"urls\":[\"" + HOST + "/a.png\",\"" + HOST + "/b.png\"]}";
        String preview = page.exec("AppClient", "PreviewImages", "[" + images + "]");
        intent = started();
        assertTrue(Host.is(intent, CommentPhotoPreviewActivity.class));
        // The images JSON is not put in the intent; it is stored in ExpiringCache under the key
        // passed as data_key, and compared after JSONObject normalises it.
        assertEquals(new JSONObject(images).toString(), ExpiringCache.get(intent.getStringExtra("data_key")));
        // Neither action has answered yet; the callbacks stay open for the started screens to
        // answer.
        assertNull(page.result(choose));
        assertNull(page.result(preview));
    }

    private void storeEvaluation(long daysAgo, int versionCode, int choice) {
        // For example, daysAgo 31 gives now minus 2,678,400,000 ms.
        long time = System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L;
        // Saved under the evaluate key of the wdd_generic preferences as versionCode, time and
        // choice joined by File.separator, which is the record the evaluate window decides by.
        App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE).edit()
                .putString("evaluate", versionCode + File.separator + time + File.separator + choice).commit();
    }

    private PopupWindow evaluate() throws Exception {
        page.exec("AppClient", "OpenEvaluateSelectView", "[{\"url\":\"" + HOST + "/feedback\"}]");
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // getLatestPopupWindow can return an earlier, dismissed window, so only a showing one
        // counts; null means the action showed nothing.
        return window != null && window.isShowing() ? window : null;
    }

    @Test
    public void evaluateWindowLikeOpensTheMarketAndIsNotShownAgainForThirtyDays() throws Exception {
        // Like opens the market page, after which the window stays hidden.
        evaluate().getContentView().findViewById(R.id.like).performClick();
        Intent market = started();
        assertEquals("market://details?id=" + screen.getPackageName(), market.getDataString());
        assertNull(evaluate());
    }

    @Test
    public void evaluateWindowSuggestCloseAndWhenItShows() throws Exception {
        // Suggest opens the feedback URL in a CreateWebViewActivity titled 意见反馈, and the window is
        // not shown again after it.
        evaluate().getContentView().findViewById(R.id.suggest).performClick();
        Intent feedback = started();
        assertEquals(HOST + "/feedback", feedback.getStringExtra(CreateWebViewActivity.EXTRA_URL));
        assertEquals("意见反馈", feedback.getStringExtra(CreateWebViewActivity.EXTRA_TITLE));
        assertNull(evaluate());

        // A record 31 days old for this version lets the window show again; closing it hides the
        // window once more.
        storeEvaluation(31, AppUtils.getVersionCode(), 1);
        evaluate().getContentView().findViewById(R.id.close).performClick();
        assertNull(evaluate());
        // A record from today but for an older version code also lets the window show.
        storeEvaluation(0, AppUtils.getVersionCode() - 1, 0);
        assertTrue(evaluate() != null);
    }

    @Test
    public void locationIsReportedAndReusedForThreeMinutes() throws Exception {
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // With no last known location, the answer is an error object, given asynchronously, hence
        // awaitResult.
        String none = page.exec("AppClient", "GDLocation", "[\"\"]");
        assertEquals("OK {\"error\":\"no provider has a last known location\"}", page.awaitResult(none));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        String first = page.exec("AppClient", "GDLocation", "[\"\"]");
        assertEquals("OK {\"latitude\":31.25,\"longitude\":121.5}", page.awaitResult(first));

        Location moved = new Location(fix);
        moved.setLatitude(39.9);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        // The moved fix is ignored because the first answer is reused from the cache, so this
        // answer is immediate and unchanged.
        assertEquals("OK {\"latitude\":31.25,\"longitude\":121.5}", page.result(page.exec("AppClient", "GDLocation", "[\"\"]")));
    }

    @Test
    public void shopUrlsAreMappedToLocalFiles() throws Exception {
        // The paths below depend on App.h5Version, which is set asynchronously after start.
        Host.idleUntil(() -> App.h5Version != null);
        CordovaWebView web = tabWebView();
        String h5 = AppConstants.PathConstants.H5_DIR + App.h5Version + File.separator;
        String ionic = AppConstants.PathConstants.IONIC_DIR + App.ionicVersion;
        // Only app.js and the ionic cordova.js exist locally, so other static URLs must stay
        // remote.
        new File(h5 + "js").mkdirs();
        new File(h5 + "js/app.js").createNewFile();
        new File(ionic).mkdirs();
        new File(ionic + "/cordova.js").createNewFile();
        String photo = FileUtil.createTempFile(".jpg").getPath();
        String prefs = AppConstants.PathConstants.FILES_DIR + "/../shared_prefs/wdd_generic.xml";

        // Each row pairs a request URL with the URI remapUri must give. Existing H5 files, the
        // ionic cordova.js, the bundled cordova_plugins.js asset and wddlocalresource: paths to
        // the temp photo map to file: URIs, and page routes map to the H5 index.html. Missing
        // files, ../ escapes, api calls, the shared-preferences file and other hosts stay as
        // requested, and app.shop.example is treated like HOST.
        String[][] cases = {
            {HOST + "/static/js/app.js", "file:///" + h5 + "js/app.js"},
            {HOST + "/static/js/new.js", HOST + "/static/js/new.js"},
            {HOST + "/static/../../../shared_prefs/wdd_generic.xml", HOST + "/static/../../../shared_prefs/wdd_generic.xml"},
            {HOST + "/api/versions/", HOST + "/api/versions/"},
            {HOST + "/cordova/cordova.js", "file:///" + ionic + "/cordova.js"},
            {HOST + "/cordova/cordova_plugins.js", "file:///android_asset/www/cordova_plugins.js"},
            {HOST + "/wddlocalresource:/" + photo, "file:///" + photo},
            {HOST + "/wddlocalresource:/" + prefs, HOST + "/wddlocalresource:/" + prefs},
            {HOST + "/category?id=3", "file:///" + h5 + "index.html"},
            {"http://app.shop.example/static/js/app.js", "file:///" + h5 + "js/app.js"},
            {"http://app.shop.example/api/cart", "http://app.shop.example/api/cart"},
            {"http://app.shop.example/cordova/cordova.js", "file:///" + ionic + "/cordova.js"},
            {"http://app.shop.example/wddlocalresource:/" + photo, "file:///" + photo},
            {"http://app.shop.example/wddlocalresource:/" + prefs, "http://app.shop.example/wddlocalresource:/" + prefs},
            {"http://app.shop.example/me", "file:///" + h5 + "index.html"},
            {"https://cdn.example.org/static/x.js", "https://cdn.example.org/static/x.js"},
        };
        for (String[] c : cases) {
            // The input URL is the failure message, naming the failing row.
            assertEquals(c[0], c[1], web.getResourceApi().remapUri(Uri.parse(c[0])).toString());
        }
        // The plugin manager allows requests and bridge access for both shop hosts, refuses the
        // other host, and does not take over the loading of HOST/pay.
        assertTrue(web.getPluginManager().shouldAllowRequest(HOST + "/static/js/app.js"));
        assertTrue(web.getPluginManager().shouldAllowBridgeAccess("http://app.shop.example/me"));
        assertFalse(web.getPluginManager().shouldAllowRequest("https://cdn.example.org/static/x.js"));
        assertFalse(web.getPluginManager().onOverrideUrlLoading(HOST + "/pay"));
    }

    @Test
    public void pagesGetTheBundledCordovaJsBeforeAnyIonicPackage() throws Exception {
        WebView view = screen.findViewById(100);
        // No ionic package exists in this test, so cordova.js is served from the copy bundled with
        // the app, recognised by its build label.
        WebResourceResponse js = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, HOST + "/cordova/cordova.js");
        assertTrue(new String(js.getData().readAllBytes(), "UTF-8").contains("PLATFORM_VERSION_BUILD_LABEL = '6.4.0'"));
    }

    private CordovaWebView tabWebView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return tab(main, MainActivity.TAB_HOME).getWebView();
    }

    @Test
    public void unknownActionsAndMissingArguments() throws Exception {
        // An unknown action answers INVALID_ACTION, and a string where an object is expected
        // answers JSON_EXCEPTION.
        assertEquals("INVALID_ACTION Invalid action", page.result(page.exec("AppClient", "OpenWallet", "[\"\"]")));
        assertEquals("JSON_EXCEPTION JSON error", page.result(page.exec("AppClient", "CreateNativeWebView", "[\"\"]")));

        // An empty object falls back to an empty URL and a hidden title.
        page.exec("AppClient", "CreateNativeWebView", "[{}]");
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("", opened.getStringExtra(CreateWebViewActivity.EXTRA_URL));
        assertFalse(opened.getBooleanExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, true));
        page.exec("AppClient", "ClosedCurrentWindow", "[\"\"]");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
