/*
 * Receives download results; the Response passed to onSuccess is closed once it returns.
 */
package com.belnorio.http;

import okhttp3.Response;

public interface HttpCallback {
    void onSuccess(Response response);

    void onFailure(String error);
}
