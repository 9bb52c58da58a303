package com.belnorio.http;

import okhttp3.Request;

public class DownloadRequest {
    private String url;
    private ProgressListener listener;
    private Request body;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ProgressListener getListener() {
        return listener;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public Request getBody() {
        return body;
    }

    public void setBody(Request body) {
        this.body = body;
    }
}
