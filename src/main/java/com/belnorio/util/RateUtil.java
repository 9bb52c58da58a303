/*
 * Sends the user from an Activity to other screens: the app-market page of this app, found by its
 * own package name, or an in-app CreateWebViewActivity given a URL, title and title-bar flag as
 * intent extras.
 */
package com.belnorio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.belnorio.control.CreateWebViewActivity;

/**
 * 评价相关：进应用市场评论、打开反馈页面
 */
public class RateUtil {

    private RateUtil() {
    }

    /**
     * 进应用市场对当前App评论
     */
    public static void rateApp(Activity activity) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast("没有发现安卓应用市场");
        }
    }

    /**
     * 在新的webview页面中打开链接
     */
    public static void openUrl(Activity activity, String url, String title, boolean showTitle) {
        Intent intent = new Intent(activity, CreateWebViewActivity.class);
        intent.putExtra(CreateWebViewActivity.EXTRA_URL, url);
        intent.putExtra(CreateWebViewActivity.EXTRA_TITLE, title);
        intent.putExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, showTitle);
        activity.startActivity(intent);
    }
}
