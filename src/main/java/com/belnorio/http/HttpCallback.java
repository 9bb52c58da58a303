package com.belnorio.http;

import b.ad;

public interface HttpCallback {
    void onSuccess(ad response);

    void onFailure(String error);
}
