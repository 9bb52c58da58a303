/*
 * Static helpers for the app, and most of them read the shared App.appContext, which must be set
 * before use. Toasts go through runOnMainThread and reuse one cached custom Toast, so each new
 * message replaces the text of the last. The trackEvent overloads all end in Umeng's
 * MobclickAgent, and a null attribute map falls back to the plain event. nextSequence hands out
 * process-unique increasing numbers; ExpiringCache uses them for temporary keys. Other helpers
 * read display metrics, network type, package version and shared preferences.
 */
package com.belnorio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.belnorio.R;
import com.belnorio.common.App;
import com.belnorio.dialog.DialogFactory;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ClassName: AppUtils
 * <p/>
 * App工具类
 */
public class AppUtils {

    public static void showToast(String message){
        showToast(message,Toast.LENGTH_SHORT);
    }
    /**
     * Touched only inside runOnMainThread, so reads and writes of this cached Toast stay on the
     * main thread.
     */
    private static Toast toast;
    public static void showToast(final String message, final int duration) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first call, or one after the view is gone, inflates the custom layout
                    // with a minimum width of half the screen and centers it; later calls reuse
                    // that layout and gravity.
                    if (toast == null || toast.getView() == null) {
                        toast = new Toast(App.appContext);
                        LinearLayout toastView = (LinearLayout) LayoutInflater.from(App.appContext).inflate(R.layout.default_toast_view, null);
                        toastView.setMinimumWidth(getScreenWidth(App.appContext) / 2);
                        TextView toastText = ((TextView) toastView.findViewById(R.id.toast_textview));
                        toastText.setText(message);
                        toast.setView(toastView);
                        toast.setDuration(duration);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        // The reuse path updates only the text and duration, so width and gravity
                        // keep their creation values.
                        TextView toastText = ((TextView) (toast.getView().findViewById(R.id.toast_textview)));
                        toastText.setText(message);
                        toast.setDuration(duration);
                    }
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(App.appContext, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * runOn MainThread
     *
     * @param runnable
     */
    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is posted and runs later.
        if (Thread.currentThread() != App.appContext.getMainLooper().getThread()) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * function:获取屏幕的宽度（单位：px）
     * <p/>
     *
     * @return 屏幕宽
     */
    public static int getScreenWidth(Context context) {
        // A null context yields 0 rather than throwing.
        if (context != null) {
            return context.getResources().getDisplayMetrics().widthPixels;
        } else {
            return 0;
        }
    }

    /**
     * function:获取屏幕的高度（单位：px）
     * <p/>
     *
     * @return 屏幕高
     */
    public static int getScreenHeight(Context context) {
        if (context != null) {
            return context.getResources().getDisplayMetrics().heightPixels;
        } else {
            return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimension by name; if it is not found the id is 0 and the height
        // stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getUserId() {
        // Returns "0" when no id has been saved; it reads the same preference file and key that
        // setUserId writes.
        return App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE).getString("gt_userid", "0");
    }

    //保存用户信息
    public static void setUserId(String userId) {
        // commit writes synchronously, so the calling thread waits for the disk write.
        App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE).edit().putString("gt_userid", userId).commit();
    }

    /**
     * 判断当前app是否在前台
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks only the top activity of the most recent task, comparing its package with this
        // app's package.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
            return true;
        return false;
    }

    public static void trackEvent(String event) {
        MobclickAgent.onEvent(App.appContext, event);
    }

    /**
     * 统计一次页面访问
     */
    public static void trackPage(String page) {
        // Start and end are recorded back to back, so the page visit carries no time spent.
        MobclickAgent.onPageStart(page);
        MobclickAgent.onPageEnd(page);
    }

    /**
     * Wraps one attribute pair in a map and goes through the map overload.
     */
    public static void trackEvent(String event, String attr_key, String attr_val) {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put(attr_key, attr_val);
        trackEvent(event, attrs);
    }

    /**
     * A null map sends the event without attributes.
     */
    public static void trackEvent(String event, Map<String, String> attrs) {
        if (attrs == null)
            trackEvent(event);
        else
            MobclickAgent.onEvent(App.appContext, event, attrs);
    }

    public static void trackEventValue(String event, Map<String, String> attrs, int value) {
        // Attaches a numeric value along with the attributes.
        MobclickAgent.onEventValue(App.appContext, event, attrs, value);
    }

    public static String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) App.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as lowercase hex, 20 bytes giving 40 characters, or
     * null if hashing throws.
     */
    public static String sha1(String text) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("SHA-1");
            digest.reset();
            digest.update(text.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask turns a negative byte into 0..255, so -1 gives "ff" and not the
                // sign-extended "ffffffff". Values below 16 give one digit and are padded, so 0x0A
                // becomes "0a".
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toJson(Map<String, String> params) {
        // A new Gson is built on every call.
        Gson gson = new Gson();
        return gson.toJson(params);
    }

    public static int dpToPx(float dp) {
        float density = App.appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5,
        // where plain truncation would give 4.
        return (int) (dp * density + 0.5f);
    }


    public static Dialog createAlertDialog(Activity ctx, String msg) {
        // Builds the dialog with the progress type, shows it at once and returns it so the caller
        // can dismiss it.
        return new DialogFactory.DialogBuilder(ctx).setTitle("提示").setMessage(msg)
                .setType(DialogFactory.TYPE_PROGRESS)
                .show();
    }


    public static String getNetworkType() {
        // Stays "NONE" when there is no active network, when it is not connected, or when it is
        // connected but neither Wi-Fi nor mobile.
        String networkType = "NONE";
        ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = info.getSubtypeName();
                Logger.debug("GetNetworkType", "Network getSubtypeName : " + subTypeName);

                int networkTypeID = info.getSubtype();
                switch (networkTypeID) {
                    //2G
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    //3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "3G";
                        break;
                    //4G
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                    //其他类型按子类型名称判断，无法识别时返回子类型名称
                    default:
                        // Subtype codes not listed above are matched by subtype name,
                        // case-insensitively. An unrecognized name is returned as it stands.
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA") || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            networkType = "3G";
                        } else {
                            networkType = subTypeName;
                        }
                        break;
                }
                Logger.debug("GetNetworkType", "Network getSubtype : " + Integer.valueOf(networkTypeID).toString());
            }
        }
        Logger.debug("GetNetworkType", "Network Type : " + networkType);
        return networkType;
    }

    public static void restartApp(){
        // The relaunch is scheduled 50 ms ahead through AlarmManager before the process kills
        // itself, because nothing in this process survives the kill to start it again.
        final Intent intent = App.appContext.getPackageManager().getLaunchIntentForPackage(App.appContext.getPackageName());
        final PendingIntent restartIntent = PendingIntent
                .getActivity(App.appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        final AlarmManager manager = (AlarmManager) App.appContext.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent);

        Process.killProcess(Process.myPid());
    }

    public static String getVersionName() {
        String versionName = "";
        try {
            versionName = App.appContext.getPackageManager().getPackageInfo(App.appContext.getPackageName(), 0).versionName;
            // A null or empty version name is returned as "".
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            // On any lookup failure, the initial "" is returned.
            Logger.exception("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public static int getVersionCode(){
        int versionCode = 0;
        try {
            // Stays 0 if the package lookup fails.
            versionCode = App.appContext.getPackageManager().getPackageInfo(App.appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * Seeded with the clock when the class loads, so the first value is that time in ms and each
     * call adds 1. getAndAdd gives every caller a distinct value, even across threads.
     */
    private static AtomicLong sequence = new AtomicLong(System.currentTimeMillis());
    public static long nextSequence() {
        return sequence.getAndAdd(1);
    }

    public static boolean isIntentExtraEquals(Intent intent, String key, String value) {
        // A null intent, or an empty key or value, gives false; otherwise the match is exact and
        // case-sensitive.
        if (intent != null && !TextUtils.isEmpty(key)
                && !TextUtils.isEmpty(value)) {
            String curVlue = intent.getStringExtra(key);
            if (!TextUtils.isEmpty(curVlue) && curVlue.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static void openFile(Context context, String url) {
        // The MIME type comes only from the URL's extension; an unknown extension leaves it null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        // startActivity throws ActivityNotFoundException if no app can handle the intent, and this
        // method does not catch it.
        context.startActivity(intent);
    }

    public static float getDensity() {
        DisplayMetrics dm = App.appContext.getResources().getDisplayMetrics();
        return dm.density;
    }

    /**
     * 开启web调试
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void enableWebDebugging(){
        // The runtime check keeps older API levels from calling this method; the annotation only
        // affects lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            }catch (IllegalArgumentException e){
                // Appears only when Logger.enabled is true.
                Logger.debug("wdd","You have one job! To turn on Remote Web Debugging! YOU HAVE FAILED! ");
                e.printStackTrace();
            }
        }
    }
}
