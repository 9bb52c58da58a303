/*
 * Uploads one clip and its thumbnail to the Qupai cloud. upload() starts a fresh thread that calls
 * QupaiCloud.upload with the token VideoConfigTools.init left in AppConfig.authToken. Every
 * progress callback and the final URL are posted to the main thread through
 * AppUtils.runOnMainThread. Set the listener before calling upload(), because the posted tasks
 * read the listener field when they run.
 */
package com.belnorio.video;

import android.content.Context;

import com.duanqu.qupai.cloud.QupaiCloud;
import com.belnorio.util.AppUtils;

import java.io.File;

/**
 * 上传视频：在后台线程把视频和缩略图上传到趣拍云，进度和结果回到主线程
 */
public class VideoUploader {

    public interface UploadListener {
        /** 0 to 100. */
        void onProgress(int progress);

        /** The uploaded clip's address; null when the upload failed. */
        void onResult(String url);
    }

    private final String videoPath;
    private final String thumbPath;
    private final Context context;
    private UploadListener listener;

    public VideoUploader(String videoPath, String thumbPath, Context context) {
        this.videoPath = videoPath;
        this.thumbPath = thumbPath;
        this.context = context;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Uploads with the token in AppConfig.authToken; the listener must be set first.
     */
    public void upload() {
        // Each call of upload() creates its own thread, so two calls upload in parallel and both
        // report to the same listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This call returns only when the upload ends, so the result is posted only after
                // it returns.
                final String url = QupaiCloud.upload(context, AppConfig.authToken,
                        new File(videoPath), new File(thumbPath), new QupaiCloud.ProgressListener() {
                            @Override
                            public void onProgress(final int percent) {
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(percent);
                                    }
                                });
                            }
                        });
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(url);
                    }
                });
            }
        }).start();
    }
}
