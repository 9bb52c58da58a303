/*
 * Download lifecycle callbacks, called on OkHttp's callback thread.
 */
package com.belnorio.http;

public interface ProgressListener {

    void onStart();
    void onProgress(long currentBytes, long totalBytes, String percent);
     void onFinish();

}
