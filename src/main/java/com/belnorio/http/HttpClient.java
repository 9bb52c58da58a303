/*
 * Wraps one shared OkHttpClient that stamps every call with version and platform headers and
 * offers async JSON POST, GET and file-download helpers. getInstance lazily builds the single
 * instance, whose constructor installs versionInterceptor and fixed timeouts. Every request helper
 * builds an okhttp Request and funnels into enqueue, which dispatches only when a URL is present.
 * download instead hands a RequestHandle to a new thread; it enqueues the call and streams the
 * body to disk, reporting through ProgressListener and HttpCallback.
 */
package com.belnorio.http;

import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.belnorio.util.AppInitializer;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    private OkHttpClient client;

    /**
     * volatile so the unsynchronized first read in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile HttpClient instance;
    /**
     * Content type for bodies built by requestWithBody; its charset makes the JSON string encode
     * as UTF-8.
     */
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Creates the client on the first call and returns that same object afterwards, so all
     * requests share one OkHttpClient with its interceptor, timeouts and connection pool.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * An instance field initializer runs before the constructor body, so this is already non-null
     * when the constructor registers it.
     */
    Interceptor versionInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Adds version and platform to every request
            Request req = chain.request();

            Request.Builder builder = req.newBuilder();

            // header() replaces any existing value with the same name, so a version or platform
            // header set by the caller is overwritten.
            builder.header("version", AppUtils.getVersionName());

            builder.header("platform","android");

            Request request = builder.build();

            return chain.proceed(request);
        }
    };


    /**
     * Private so instances come only from getInstance; the timeouts (connect 10 s, read and write
     * 20 s) apply to every call, downloads included.
     */
    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(versionInterceptor);

        client =  builder
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public void download(DownloadRequest request, HttpCallback callback) {
        if (client == null) {
            client = new OkHttpClient();
        }
        // The new thread only calls enqueue, so the network reads and file writes run on OkHttp's
        // dispatcher thread and download returns at once.
        new Thread(new RequestHandle(request, callback)).start();
    }

    /**
     * Inner, not static, so it reaches the enclosing instance's client.
     */
    private class RequestHandle implements Runnable {

        private HttpCallback callback;
        private DownloadRequest request;

        RequestHandle(DownloadRequest request, HttpCallback callback) {
            this.request = request;
            this.callback = callback;
        }



        @Override
        public void run() {
            client.newCall(request.getRequest()).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                    // Non-2xx responses write no file and report response.message() to onFailure.
                    if (response.isSuccessful()) {
                        InputStream download = null;

                        FileOutputStream fos = null;
                        // With a null or empty save path nothing is written, yet onSuccess still
                        // receives the unread response.
                        if (!TextUtils.isEmpty(request.getSavePath())) {
                            try {
                                download = response.body().byteStream();
                                // contentLength is -1 when the length is unknown; the length > 0
                                // check then suppresses onProgress, while onStart and onFinish
                                // still fire.
                                long length = response.body().contentLength();
                                fos = new FileOutputStream(request.getSavePath());
                                byte[] buffer = new byte[2048];

                                int count;
                                long sum = 0;
                                // Starting at 0 makes the first chunk always pass the 200 ms
                                // throttle.
                                long time = 0;

                                float per = 0;
                                ProgressListener listener = request.getListener();
                                if (listener != null) {
                                    listener.onStart();
                                }
                                while ((count = download.read(buffer)) != -1) {
                                    fos.write(buffer, 0, count);
                                    sum += count;
                                    // E.g. 1024 of 4096 bytes gives 25.0 and "25%"; the int cast
                                    // truncates, so 99.9 shows "99%".
                                    per = sum * 100f / length;
                                    int percent = (int) per;
                                    if (listener != null && length > 0) {
                                        // The last chunk is reported whatever the throttle, so
                                        // listeners always see 100%; other updates come at most
                                        // once per 200 ms.
                                        if (sum == length) { //确保onProgress() 必须返回百分比100
                                            listener.onProgress(sum, length, percent + "%");
                                            time = System.currentTimeMillis();
                                        } else if (System.currentTimeMillis() - time > 200) {
                                            listener.onProgress(sum, length, percent + "%");
                                            time = System.currentTimeMillis();
                                        }
                                    }

                                }
                                // The stream is closed before onFinish, so the file is complete
                                // when the listener reacts.
                                fos.flush();
                                fos.close();

                                Logger.info("info", "下载的大小：" + sum);
                                if (listener != null) {
                                    listener.onFinish();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // fos is still null if the failure came before the file was
                                // opened. The early return means onSuccess never follows onFailure
                                // and the closing call at the end is skipped.
                                AppInitializer.close(fos);
                                response.close();
                                if (callback != null) {
                                    callback.onFailure(e.getMessage());
                                }
                                return;
                            }

                        }
                        // When a save path was set, the body has already been consumed; the
                        // response is closed right after this returns, so callbacks must not keep
                        // it.
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    } else if (callback != null) {
                        callback.onFailure(response.message());
                    }
                    response.close();
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    if (callback != null) {
                        callback.onFailure(e.getMessage());
                    }
                }

            });

        }

    }

    /**
     * 以异步方式发起request请求
     */
    public void enqueue(Request request, okhttp3.Callback callback) {
        // A request without a URL is dropped and its callback is never invoked.
        if (request != null && request.url() != null && !TextUtils.isEmpty(request.url().toString())) {
            client.newCall(request).enqueue(callback);
        }
    }
    /**
     * Converts the map with AppUtils.toJson and sends the resulting string as a POST body through
     * requestWithBody.
     */
    public void requestWithMap(String url, Map<String, String> mapParm, okhttp3.Callback callback) {
        String json = AppUtils.toJson(mapParm);
        requestWithBody(url, json, callback);

    }
    public void requestWithBody(String url, String jsonParm, okhttp3.Callback callback) {
        Request.Builder builder = new Request.Builder();

        builder.url(url);

        RequestBody body = RequestBody.create(JSON_TYPE, jsonParm);

        if (body != null) {
            builder.post(body);
        }

        Request request = builder.build();

        this.enqueue(request, callback);
    }

    /**
     * Plain GET; the only added headers are those from the interceptor.
     */
    public void requestGet(String url, okhttp3.Callback callback) {
        Request.Builder paramBuilder = new Request.Builder();

        // Set the request URL
        paramBuilder.url(url);

        paramBuilder.get(); // GET
        // Build the request

        Request httpRequest = paramBuilder.build();

        this.enqueue(httpRequest, callback);
    }

    public void requestWithUpdateTime(String url, long updateTime , okhttp3.Callback callback) {

        Request.Builder paramBuilder = new Request.Builder();

        // addHeader appends rather than replaces; e.g. updateTime 42 is sent as the string "42".
        paramBuilder.addHeader("updateTime",updateTime + "");

        // Set the request URL
        paramBuilder.url(url);

        paramBuilder.get(); // GET
        // Build the request

        Request httpRequest = paramBuilder.build();

        this.enqueue(httpRequest, callback);
    }
}
