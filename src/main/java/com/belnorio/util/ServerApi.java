/*
 * Opens a URL in CreateWebViewActivity from code that has no Activity, starting it from the
 * application context with only the URL extra set.
 */
package com.belnorio.util;

import android.content.Intent;

import com.belnorio.common.App;
import com.belnorio.control.CreateWebViewActivity;

/**
 * 打开外部传入的链接
 */
public class ServerApi {

    private ServerApi() {
    }

    /**
     * 在新的webview页面中打开链接（无Activity上下文，以新任务方式启动）
     */
    public static void openUrl(String url) {
        Intent intent = new Intent(App.appContext, CreateWebViewActivity.class);
        intent.putExtra(CreateWebViewActivity.EXTRA_URL, url);
        // Android requires this flag when a non-Activity context starts an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.appContext.startActivity(intent);
    }
}
