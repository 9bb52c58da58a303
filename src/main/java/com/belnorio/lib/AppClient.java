/*
 * Connects the hybrid web pages to native Android features through a Cordova plugin. The page
 * calls execute with an action name and, for most actions, a JSON string as the first argument.
 * execute branches on that name to start activities, change title and tab bars on the hosting
 * activity, confirm phone calls, pick or record media, fetch a location, or answer through the
 * callback. remapUri serves requests for the configured base address, over https or http, from
 * local files, and isUnderBase keeps the mapped paths inside their folders. shouldAllowNavigation
 * and shouldAllowRequest admit that base address, and onOverrideUrlLoading offers each URL to a
 * keyboard helper first.
 */
package com.belnorio.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cmb.pb.util.CMBKeyboardFunc;

import com.amap.api.location.AMapLocation;
import com.belnorio.R;
import com.belnorio.album.CommentPhotoPreviewActivity;
import com.belnorio.asset.LogDispatcher;
import com.belnorio.asset.UpdateManager;
import com.belnorio.common.App;
import com.belnorio.common.AppConstants;
import com.belnorio.common.BlankWebViewCache;
import com.belnorio.common.EnvConfig;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.control.MainActivity;
import com.belnorio.control.MediaActivity;
import com.belnorio.dialog.DialogFactory;
import com.belnorio.util.AppPreloader;
import com.belnorio.util.AppUtils;
import com.belnorio.util.ExpiringCache;
import com.belnorio.util.FileUtil;
import com.belnorio.util.LocationHelper;
import com.belnorio.util.Logger;
import com.belnorio.views.EvaluatePopupWindow;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现与js交互接口
 */
public class AppClient extends CordovaPlugin {
    /**
     * Returns status, which starts false; an action that matches no branch leaves it false, and
     * Cordova then reports the action as invalid to the page. Work that touches views is posted
     * with runOnUiThread because Cordova may call execute off the UI thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean status = false;
        // optString is used here so the log line never throws when no argument is passed; the
        // getString(0) calls in the branches below throw JSONException instead, which leaves
        // execute.
        Logger.info("info", "action:" + action + ",传递的参数：" + args.optString(0));
        if (action.equals("ClosedCurrentWindow")) { // 关闭当前viewcontroller
            // Only a non-empty string sets a result, returned under the address extra to whoever
            // started this activity for a result; otherwise the activity finishes with its default
            // result.
            String str = args.getString(0);
            if (!TextUtils.isEmpty(str)) {
                this.cordova.getActivity().setResult(Activity.RESULT_OK, (new Intent()).putExtra("address", str));
            }
            cordova.getActivity().finish();
            status = true;
        } else if (action.equals("CreateNativeWebView")) { // 打开一个新的native webview
            String str = args.getString(0);
            // The first argument is itself a JSON string, so it is parsed a second time; optString
            // and optBoolean turn missing keys into empty strings and false instead of throwing.
            final JSONObject obj = new JSONObject(str); // {"url":"地址","title":"webView标题"}
            Intent intent = new Intent(cordova.getActivity(), CreateWebViewActivity.class);
            intent.putExtra(CreateWebViewActivity.EXTRA_URL, obj.optString("url"));
            intent.putExtra(CreateWebViewActivity.EXTRA_TITLE, obj.optString("title"));
            intent.putExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, obj.optBoolean("isShowTitle"));
            // Started for a result with request code 123, so an address that the new window passes
            // to ClosedCurrentWindow comes back to this activity.
            cordova.getActivity().startActivityForResult(intent, 123);
            status = true;
        } else if (action.equals("GoMainPage")) {
            Intent intent = new Intent(cordova.getActivity(), MainActivity.class);
            cordova.getActivity().startActivity(intent);
            status = true;
        } else if (action.equals("UpdateCurrentViewTitle")) { // 只更新指定webView的title信息   {"title":""}
            // Only a CreateWebViewActivity host is updated; from any other activity nothing
            // changes and status stays false.
            if (this.cordova.getActivity() instanceof CreateWebViewActivity) {
                String str = args.getString(0);
                JSONObject obj = new JSONObject(str);
                final String title = obj.optString("title");
                Logger.info("info", "更新的标题为：" + title);
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view lookup runs on the UI thread; the null check covers hosts whose
                        // layout has no centre title view.
                        TextView tvTitle = (TextView) AppClient.this.cordova.getActivity().findViewById(R.id.title_center_tv);
                        if (tvTitle != null) {
                            tvTitle.setText(title);
                        }
                    }
                });
                status = true;
            }
        } else if (action.equals("GetDeviceInfo")) { // 获取设备机器的信息
            // Replies with one JSON object built from AppUtils identifiers and Build values;
            // platform is always the fixed string android.
            JSONObject obj = new JSONObject();
            obj.put("deviceid", AppUtils.getDeviceId());
            obj.put("gtid", AppUtils.getUserId());
            obj.put("version", getSystemVersion());
            obj.put("platform", "android");
            obj.put("model", getDeviceModel());
            callbackContext.success(obj);
            status = true;
        } else if (action.equals("BadgeNotification")) { // 更新浮窗气泡提示信息   {"tabValue":"气泡提示数字","tabIndex":tab标签的index值}
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            // optInt yields 0 for missing keys, so an absent tabIndex targets index 0; this branch
            // dispatches with false, where ExChangeTab passes true with a zero value.
            int tabValue = obj.optInt("tabValue");
            int tabIndex = obj.optInt("tabIndex");
            LogDispatcher.dispatchState(false, tabIndex, tabValue);
            status = true;
        } else if (action.equals("PhoneDialog")) {
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            final String phoneNumber = obj.optString("phoneNumber"); // {"phoneNumber":"手机号码"}
            Logger.info("lln", "phoneNumber :" + phoneNumber);
            // The confirmation dialog is built on the UI thread, so dialPhone is posted there
            // rather than called directly.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialPhone(phoneNumber);
                }
            });
            status = true;
        } else if (action.equals("ShowSearchBtn")) {
            // ShowSearchBtn and HideSearchBtn both go through setSearchButtonVisible, which only
            // acts when the host is MainActivity.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSearchButtonVisible(true);
                }
            });
            status = true;
        } else if (action.equals("HideSearchBtn")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSearchButtonVisible(false);
                }
            });
            status = true;
        } else if (action.equals("ExChangeTab")) {
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            int tabIndex = obj.optInt("tabIndex");
            // The tab index reaches the main screen only through this LogDispatcher call, because
            // the intent that follows carries no extras.
            LogDispatcher.dispatchState(true, tabIndex, 0);
            Intent intent = new Intent(cordova.getActivity(), MainActivity.class);
            cordova.getActivity().startActivity(intent);
            status = true;
        } else if (action.equals("GetBaseUrl")) { // 获取基础URL，即设置的baseURL
            callbackContext.success(EnvConfig.getBaseUrl());
        } else if (action.equals("GetIonicVersion")) { // 获取H5的版本号
            callbackContext.success(UpdateManager.getIonicVersion());
        } else if (action.equals("GetNetworkConnectType")) {
            callbackContext.success(AppUtils.getNetworkType());
        } else if (action.equals("OpenEvaluatePage")) { // 进应用市场对当前App评论
            try {
                // The market: URI opens the store listing for this package; if no installed app
                // handles it, startActivity throws, and the catch shows a toast instead of
                // crashing.
                Uri uri = Uri.parse("market://details?id=" + App.appContext.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                cordova.getActivity().startActivity(intent);
            } catch (Exception e) {
                AppUtils.showToast("没有发现安卓应用市场");
                e.printStackTrace();
            }
            status = true;
        } else if (action.equals("CheckAppUpdate")) {
            try {
                // The pending-update flag is sent as a boolean PluginResult, so the page receives
                // true or false rather than a string.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, UpdateManager.hasPendingUpdate()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("AppDownLoad")) { // 下载APP更新包
            UpdateManager.startApkDownload();
            status = true;
        } else if (action.equals("BlankPageLoadCompletion")) { // 本地空白页面，告诉本地资源界面已经加载完啦, 将本地的空白界面web view对应的tag值设为true
            // Sets true under BLANK_TAG_KEY on this plugin's own web view, so code reading that
            // tag can tell the local blank page has finished loading.
            this.webView.getView().setTag(BlankWebViewCache.BLANK_TAG_KEY, true);
            status = true;
        } else if (action.equals("ChooseImage")) { // 从相册选择图片
            Logger.info("lln", "args.getString(0) " + args.getString(0));
            // The picker, recorder and camera branches all open MediaActivity with a different
            // media_type and store this callback statically in MediaActivity, which lets that
            // activity answer this call later.
            Intent intent = new Intent(cordova.getActivity(), MediaActivity.class);
            intent.putExtra("media_type", MediaActivity.MediaType.SELECT_PIC_TYPE);
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);

            // count falls back to 0 when the page sends no count.
            intent.putExtra("picture_select_count", obj.optInt("count"));
            cordova.getActivity().startActivity(intent);
            MediaActivity.setCallbackContext(callbackContext);
            status = true;
        } else if (action.equals("RecordVideo")) { // 录制视频
            Intent intent = new Intent(cordova.getActivity(), MediaActivity.class);
            intent.putExtra("media_type", MediaActivity.MediaType.RECORD_VIDEO_TYPE);
            cordova.getActivity().startActivity(intent);
            MediaActivity.setCallbackContext(callbackContext);
            status = true;
        } else if (action.equals("TakePhoto")) { // 打开照相机拍照
            Intent intent = new Intent(cordova.getActivity(), MediaActivity.class);
            intent.putExtra("media_type", MediaActivity.MediaType.CAMERA_TYPE);
            MediaActivity.setCallbackContext(callbackContext);
            cordova.getActivity().startActivity(intent);
            status = true;
        } else if (action.equals("UploadImage")) {
            status = true;
        } else if (action.equals("PlayVideo")) { // 点击选择的视频文件，播放视频
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            // The url value goes to AppUtils.openFile unchanged, along with the activity.
            String videoPath = obj.optString("url");
            AppUtils.openFile(cordova.getActivity(), videoPath);
            status = true;
        } else if (action.equals("PreviewImages")) { // 照片预览
            String str = args.getString(0);
            Intent intent = new Intent(cordova.getActivity(), CommentPhotoPreviewActivity.class);
            // The JSON string is not put in the intent itself. It is stored in ExpiringCache under
            // the fixed key data_value, and the intent only names that key under data_key, so the
            // preview activity has to read the cache. A second preview that starts before the
            // first has read the cache overwrites the same key.
            intent.putExtra("data_key", "data_value");
            ExpiringCache.put("data_value", str);
            cordova.getActivity().startActivity(intent);
            status = true;
        } else if (action.equals("CallCustomerService")) { // 拨打客服电话
            AppPreloader.callCustomerService(cordova.getActivity());
            status = true;
        } else if (action.equals("HideCurrentViewTitleBar")) { // 隐藏或显示当前viewController的头部标题栏，只针对Native页面有效
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            // true hides the title bar; a missing flag reads as false, so the bar is shown.
            final boolean isHideTitleBar = obj.optBoolean("isHideTitleBar");
            final String title = obj.optString("title");
            Logger.info("info", "是否显示标题：" + isHideTitleBar);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTitleBarHidden(isHideTitleBar, title); // true, 表示隐藏标题栏
                }
            });
            status = true;
        } else if (action.equals("HideTabBar")) { // 隐藏或者显式tabBar, 只针对App的tab页面有效
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            // Defaults to false, so a missing key shows the tab bar; only a MainActivity host
            // responds.
            boolean hideTabBar = obj.optBoolean("isHideTabBar", false);

            Activity activity = cordova.getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).setTabBarHidden(hideTabBar);
            }
            status = true;
        } else if (action.equals("OpenEvaluateSelectView")) { // 点击星级图标，弹出评论窗口
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            final String urlStr = obj.optString("url");
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The popup is created and shown on the UI thread and given the feedback url
                    // taken from the arguments.
                    EvaluatePopupWindow window = new EvaluatePopupWindow(cordova.getActivity());
                    window.setFeedbackUrl(urlStr);
                    window.show();
                }
            });
            status = true;
        } else if (action.equals("UpdateTabIndexUrl")) { // 根据tabId值走到对应的业务首页
            String str = args.getString(0);
            JSONObject obj = new JSONObject(str);
            // tabId and tabUrl go out through LogDispatcher.dispatchLog, and then MainActivity is
            // started with no extras, so that dispatch is its only source of the target page.
            LogDispatcher.dispatchLog(obj.optString("tabId"), obj.optString("tabUrl"));
            Intent intent = new Intent(cordova.getActivity(), MainActivity.class);
            cordova.getActivity().startActivity(intent);
            status = true;
        } else if (action.equals("GDLocation")) { // 高德定位
            // A new helper is created for each call. Both outcomes answer through
            // callbackContext.success, so the page tells them apart by whether the object holds
            // latitude and longitude or an error key.
            LocationHelper helper = new LocationHelper();
            helper.setListener(new LocationHelper.LocationCallback() {
                @Override
                public void onLocationSuccess(AMapLocation aMapLocation) {
                    double latitude = aMapLocation.getLatitude();
                    double longitude = aMapLocation.getLongitude();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("latitude", latitude);
                        object.put("longitude", longitude);
                        Logger.info("info", "定位结果:" + aMapLocation.toString());
                        callbackContext.success(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLocationFailed(AMapLocation aMapLocation) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("error", aMapLocation.getErrorInfo());
                        callbackContext.success(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The listener is set before requestLocation, so a callback is in place before any
            // result can arrive.
            helper.requestLocation();
            status = true;
        }
        return status;
    }

	/**
	 * Shows a two-button dialog that cannot be cancelled; only the positive button starts
	 * ACTION_CALL with a tel: URI, which dials at once and needs the CALL_PHONE permission.
	 */
	private void dialPhone(final String phoneNumber) {
        DialogFactory.DialogBuilder dialogBuilder = new DialogFactory.DialogBuilder(cordova.getActivity());
        dialogBuilder.setType(DialogFactory.TYPE_DOUBLE)
                .setTitle("拨打电话")
                .setCancelable(false)
                .setMessage("是否拨打电话：" + phoneNumber)
                .setNegativeButton("取消", null)
                .setPositiveButton("拨打", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        cordova.getActivity().startActivity(intent);
                    }
                })
                .show()
                .show();
    }

    /**
     * Answers success with data when it is non-null and non-empty, and otherwise answers an error
     * with a fixed message.
     */
    private void replyNonEmptyString(String data, CallbackContext callbackContext) {
        if (data != null && data.length() > 0) {
            callbackContext.success(data);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * 重定向
     *
     * @param uri The uri from the webview.
     * @return Uri
     */
    @Override
    public Uri remapUri(Uri uri) {
        // Cordova offers each requested URI to this method before loading; handing it to super
        // leaves the request as it is, while a returned URI is loaded instead.
        Logger.info("ccc", "------:" + uri.toString());

        String uriStr = uri.toString();
        // staticBaseUrl ends in a separator so it can stand in for static/, while apiBaseUrl has
        // none because the text after cordova supplies it. For example, BASE_DIR + static/js/a.js
        // becomes H5_DIR + h5Version + / + js/a.js.
        String staticBaseUrl = AppConstants.PathConstants.H5_DIR + App.h5Version + File.separator;
        String apiBaseUrl = AppConstants.PathConstants.IONIC_DIR + App.ionicVersion;

        // 连接带有https标志的web项目域名,https后接static
        if (uriStr.startsWith(AppConstants.PathConstants.BASE_DIR)) {
            // 连接设置地址下的static/
            if (uriStr.startsWith(AppConstants.PathConstants.BASE_DIR + "static/")) {
                Logger.info("ccc", "本地有请求的static url,替换前的url : " + uriStr);
                String path = uriStr.replace(AppConstants.PathConstants.BASE_DIR + "static/", staticBaseUrl);
                File file = new File(path);
                // The mapped file is served only if it is a regular file and, once canonicalised,
                // still lies under staticBaseUrl; a ../ segment that climbs out fails isUnderBase,
                // and the original network URL is loaded instead.
                if (file.isFile() && isUnderBase(staticBaseUrl, path)) {
                    Logger.info("ccc", "本地有请求的static url,替换后的url : file:///" + path);
                    return Uri.parse("file:///" + path);
                } else {
                    Logger.info("ccc", "本地无请求的static url,返回原有请求路径 : " + uriStr);
                    return Uri.parse(uriStr);
                }
            }
            // 连接设置地址下的api/
            else if (uriStr.startsWith(AppConstants.PathConstants.BASE_DIR + "api/")) {
                // API calls under the base are never mapped; they reach the network.
                Logger.info("ccc", "本地m.app.example开头，但是以api结尾的url,不拦截");
                return super.remapUri(uri);
            }
            // 设置地址下的cordova 或者cordova_exec 请求
            else if (uriStr.startsWith(AppConstants.PathConstants.BASE_DIR + "cordova")) {
                Logger.info("ccc", "本地m.app.example开头，但是以cordova结尾的url,拦截替换本地路径");
                // 拦截,所有本地预加载的资源的连接调用本地资源
                String path = uriStr.replace(AppConstants.PathConstants.BASE_DIR + "cordova", apiBaseUrl);
                // A path that canonicalises outside apiBaseUrl is not mapped at all.
                if (!isUnderBase(apiBaseUrl, path)) {
                    return super.remapUri(uri);
                }

                File apiBase = new File(path);
                if (apiBase.exists()) {
                    Logger.info("ccc", "本地有路径 走 data下的www路路径: file:///" + path);
                    return Uri.parse("file:///" + path);
                } else {
                    String assetWwwPath = "android_asset/www";
                    String resultPath = path.replace(apiBaseUrl, assetWwwPath);
                    Logger.info("ccc", "本地无路径 走 assets/www下路径:file:///" + resultPath);
                    return Uri.parse("file:///" + resultPath);
                }
            }
            // 上传媒体的本地资源协议
            else if (uriStr.startsWith(AppConstants.PathConstants.BASE_DIR + "wddlocalresource:/")) {
                // 只映射压缩图片的临时目录下的文件
                if (!isUnderBase(FileUtil.getCacheDir("tmp") + File.separator, uriStr.replace(AppConstants.PathConstants.BASE_DIR + "wddlocalresource:/", ""))) {
                    return super.remapUri(uri);
                }
                Logger.info("lln", "上传媒体协议  :" + uriStr.replace(AppConstants.PathConstants.BASE_DIR + "wddlocalresource:/", "file:///"));
                return Uri.parse(uriStr.replace(AppConstants.PathConstants.BASE_DIR + "wddlocalresource:/", "file:///"));
            }
            // 其他带有https开关的web连接
            else  {
                // Every other URL under the base, whatever its path, loads the same local
                // index.html of the current h5Version.
                Logger.info("ccc", "本地m.app.example开头，但是不是以statc结尾的url,返回本地index.html: " + staticBaseUrl + "index.html");
                return Uri.parse("file:///" + staticBaseUrl + "index.html");
            }
        }
        // 连接带有http标志的web项目域名,http后接static
        else if (uriStr.startsWith(AppConstants.PathConstants.BASE_DIR.replace("https://", "http://"))) {
            String httpPath = AppConstants.PathConstants.BASE_DIR.replace("https://", "http://");
            // 连接设置地址下的static/
            if (uriStr.startsWith(httpPath + "static/")) {
                Logger.info("ccc", "本地有请求的static url,替换前的url : " + uriStr);
                String path = uriStr.replace(httpPath + "static/", staticBaseUrl);
                File file = new File(path);
                if (file.isFile() && isUnderBase(staticBaseUrl, path)) {
                    Logger.info("ccc", "本地有请求的static url,替换后的url : file:///" + path);
                    return Uri.parse("file:///" + path);
                } else {
                    Logger.info("ccc", "本地无请求的static url,返回原有请求路径 : " + uriStr);
                    return Uri.parse(uriStr);
                }
            }
            // 连接设置地址下的api/
            else if (uriStr.startsWith(httpPath + "api/")) {
                Logger.info("ccc", "本地m.app.example开头，但是以api结尾的url,不拦截");
                return super.remapUri(uri);
            }
            // 设置地址下的cordova 或者cordova_exec 请求
            else if (uriStr.startsWith(httpPath + "cordova")) {
                Logger.info("ccc", "本地m.app.example开头，但是以cordova结尾的url,拦截替换本地路径");
                // 拦截,所有本地预加载的资源的连接调用本地资源
                String path = uriStr.replace(httpPath + "cordova", apiBaseUrl);
                if (!isUnderBase(apiBaseUrl, path)) {
                    return super.remapUri(uri);
                }

                File apiBase = new File(path);
                if (apiBase.exists()) {
                    Logger.info("ccc", "本地有路径 走 data下的www路路径: file:///" + path);
                    return Uri.parse("file:///" + path);
                } else {
                    String assetWwwPath = "android_asset/www";
                    String resultPath = path.replace(apiBaseUrl, assetWwwPath);
                    Logger.info("ccc", "本地无路径 走 assets/www下路径:file:///" + resultPath);
                    return Uri.parse("file:///" + resultPath);
                }
            }
            // 上传媒体的本地资源协议
            else if (uriStr.startsWith(httpPath + "wddlocalresource:/")) {
                // 只映射压缩图片的临时目录下的文件
                if (!isUnderBase(FileUtil.getCacheDir("tmp") + File.separator, uriStr.replace(httpPath + "wddlocalresource:/", ""))) {
                    return super.remapUri(uri);
                }
                Logger.info("lln", "上传媒体协议  :" + uriStr.replace(httpPath + "wddlocalresource:/", "file:///"));
                return Uri.parse(uriStr.replace(httpPath + "wddlocalresource:/", "file:///"));
            }
            // 其他带有http开关的web连接
            else  {
                Logger.info("ccc", "本地m.app.example开头，但是不是以statc结尾的url,返回本地index.html: " + staticBaseUrl + "index.html");
                return Uri.parse("file:///" + staticBaseUrl + "index.html");
            }
        }
        else {
            // URLs outside the base in either scheme keep Cordova's default handling.
            return super.remapUri(uri);
        }

    }

    /**
     * Canonicalises both paths, resolving . and .. segments and symlinks, and compares prefixes.
     * getCanonicalPath drops a trailing separator, so it is added back when base had one; without
     * it, a base of /a/b/ would also accept /a/bc. Any IOException counts as outside.
     */
    private static boolean isUnderBase(String base, String path) {
        try {
            String prefix = new File(base).getCanonicalPath();
            if (base.endsWith(File.separator) && !prefix.endsWith(File.separator)) {
                prefix = prefix + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both getters read Build directly, and GetDeviceInfo uses them for its version and model
     * fields.
     */
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 是否显示搜索按钮
     *
     * @param isShow
     */
    public void setSearchButtonVisible(boolean isShow) {
        // Changes MainActivity's title bar through setTitleBarVisible; any other host ignores the
        // call.
        Activity ac = cordova.getActivity();
        if (ac instanceof MainActivity) {
            ((MainActivity) ac).setTitleBarVisible(isShow);
        }
    }

    /**
     * 根据flag 标记 显示或隐藏标题栏
     *
     * @param flag true 为隐藏， false 为显示
     * @param title 标题
     */
    private void setTitleBarHidden(boolean flag, String title) {
        // Only a CreateWebViewActivity host responds; the flag and title are passed through
        // unchanged.
        Activity ac = cordova.getActivity();
        if (ac instanceof CreateWebViewActivity) {
            ((CreateWebViewActivity) ac).setTitleBarState(flag, title);
        }
    }

    /**
     * 商城域名（https或http）下的页面可以打开，并能调用插件
     */
    @Override
    public Boolean shouldAllowNavigation(String url) {
        String httpPath = AppConstants.PathConstants.BASE_DIR.replace("https://", "http://");
        // Returns true for the base address in either scheme and null otherwise; null, not false,
        // gives no opinion, so other plugins or the allow-list still decide.
        return url.startsWith(AppConstants.PathConstants.BASE_DIR) || url.startsWith(httpPath) ? true : null;
    }

    /**
     * 商城域名下的请求交给remapUri，不被拦截
     */
    @Override
    public Boolean shouldAllowRequest(String url) {
        // Requests get the same true-or-null answer as navigation.
        return shouldAllowNavigation(url);
    }

    // hybrid loading
    @Override
	public boolean onOverrideUrlLoading(String url) {
		// A new keyboard helper is asked whether it handles this URL for this web view. If it
		// does, returning true stops the WebView from loading it; otherwise Cordova's default
		// handling decides.
		CMBKeyboardFunc keybordFunc = new CMBKeyboardFunc(this.cordova.getActivity());
		boolean need_process = keybordFunc.HandleUrlCall((WebView)this.webView.getView(), url);
		if(!need_process)
			return super.onOverrideUrlLoading(url);
        else
			return true;
	}
}
