/*
 * Runs Qupai authorization on the calling thread and stores the returned token in the static
 * AppConfig.authToken, which VideoUploader reads.
 */
package com.belnorio.video;

import android.content.Context;

import com.duanqu.qupai.cloud.QupaiCloud;

/**
 * 趣拍鉴权：向趣拍云请求token，保存到 AppConfig.authToken
 */
public class VideoConfigTools {

    private final Context context;

    public VideoConfigTools(Context context) {
        this.context = context;
    }

    public void init() {
        AppConfig.authToken = QupaiCloud.authorize(context);
    }
}
