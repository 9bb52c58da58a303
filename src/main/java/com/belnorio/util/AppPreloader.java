/*
 * Routes customer-service requests through PreLoadingActivity. start and callCustomerService open
 * that screen, and the screen calls preload. preload opens CreateWebViewActivity on the shop's
 * customer service page with an empty title and the title bar shown.
 */
package com.belnorio.util;

import android.app.Activity;
import android.content.Intent;

import com.belnorio.common.EnvConfig;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.control.PreLoadingActivity;

/**
 * 联系客服：经过预加载页打开商城的客服页面
 */
public class AppPreloader {

    /** 商城客服页面的路径 */
    private static final String CUSTOMER_SERVICE_PATH = "/customer_service";

    private AppPreloader() {
    }

    /**
     * 由预加载页调用：打开客服页面，预加载页随后结束自己
     */
    public static void preload(Activity activity) {
        Intent intent = new Intent(activity, CreateWebViewActivity.class);
        // The base URL is read when the method is called, so the page follows whatever environment
        // EnvConfig holds at that moment.
        intent.putExtra(CreateWebViewActivity.EXTRA_URL, EnvConfig.getBaseUrl() + CUSTOMER_SERVICE_PATH);
        intent.putExtra(CreateWebViewActivity.EXTRA_TITLE, "");
        intent.putExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, true);
        activity.startActivity(intent);
    }

    /**
     * 标题栏客服按钮：进入预加载页
     */
    public static void start(Activity activity) {
        activity.startActivity(PreLoadingActivity.createIntent(activity));
    }

    /**
     * js调用的拨打客服电话：与客服按钮相同
     */
    public static void callCustomerService(Activity activity) {
        start(activity);
    }
}
