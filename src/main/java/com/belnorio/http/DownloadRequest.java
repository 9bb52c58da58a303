package com.belnorio.http;

import b.ab;

public class DownloadRequest {
    private String url;
    private ProgressListener listener;
    private ab body;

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

    public ab getBody() {
        return body;
    }

    public void setBody(ab body) {
        this.body = body;
    }
}
