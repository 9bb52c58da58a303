/*
 * Mutable holder describing one download: the OkHttp request to run, the path the body is written
 * to, and an optional listener that HttpClient notifies while streaming.
 */
package com.belnorio.http;

import okhttp3.Request;

public class DownloadRequest {
    private String savePath;
    private ProgressListener listener;
    private Request request;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public ProgressListener getListener() {
        return listener;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
