package com.belnorio.http;

import android.text.TextUtils;

import b.ab;
import b.ac;
import b.ad;
import b.v;
import b.w;
import b.y;

import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    private y client;

    private static volatile HttpClient instance;
    public static final w JSON_TYPE = w.a("application/json; charset=utf-8");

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

    v versionInterceptor = new v() {
        @Override
        public ad a(v.a_2 chain) throws IOException {
            // Adds version and platform to every request
            ab req = chain.a();

            ab.a_2 builder = req.f();

            builder.a("version", AppUtils.getVersionName());

            builder.a("platform","android");

            ab request = builder.d();

            return chain.a(request);
        }
    };


    private HttpClient() {
        y.a_2 builder = new y.a_2();

        builder.a(versionInterceptor);

        client =  builder
                .a(10, TimeUnit.SECONDS)
                .b(20, TimeUnit.SECONDS)
                .c(20, TimeUnit.SECONDS)
                .c();
    }

    public void download(DownloadRequest request, HttpCallback callback) {
        if (client == null) {
            client = new y();
        }
        new Thread(new RequestHandle(request, callback)).start();
    }

    private class RequestHandle implements Runnable {

        private HttpCallback callback;
        private DownloadRequest request;

        RequestHandle(DownloadRequest request, HttpCallback callback) {
            this.request = request;
            this.callback = callback;
        }



        @Override
        public void run() {
            client.a(request.getBody()).a(new b.f() {
                @Override
                public void a(b.e call, final ad response) throws IOException {
                    if (response.d()) {
                        InputStream download = null;

                        FileOutputStream fos;
                        if (!TextUtils.isEmpty(request.getUrl())) {
                            try {
                                download = response.h().d();
                                long length = response.h().b();
                                fos = new FileOutputStream(request.getUrl());
                                byte[] buffer = new byte[2048];

                                int count;
                                float sum = 0;
                                long time = 0;

                                float per = 0;
                                ProgressListener listener = request.getListener();
                                if (listener != null) {
                                    listener.onStart();
                                }
                                while ((count = download.read(buffer)) != -1) {
                                    fos.write(buffer, 0, count);
                                    sum += count;
                                    per = sum / length * 100;
                                    int percent = (int) per;
                                    if (listener != null && length > 0) {
                                        if (sum == length) { //确保onProgress() 必须返回百分比100
                                            listener.onProgress((long) sum, length, percent + "%");
                                            time = System.currentTimeMillis();
                                        } else if (System.currentTimeMillis() - time > 200) {
                                            listener.onProgress((long) sum, length, percent + "%");
                                            time = System.currentTimeMillis();
                                        }
                                    }

                                }
                                fos.flush();
                                fos.close();

                                Logger.info("info", "下载的大小：" + sum);
                                if (listener != null) {
                                    listener.onFinish();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }

                        }
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                }

                @Override
                public void a(b.e call, IOException e) {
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
    public void enqueue(ab request, b.f callback) {
        if (request != null && request.a() != null && !TextUtils.isEmpty(request.a().toString())) {
            client.a(request).a(callback);
        }
    }
    public void requestWithMap(String url, Map<String, String> mapParm, b.f callback) {
        String json = AppUtils.toJson2(mapParm);
        requestWithBody(url, json, callback);

    }
    public void requestWithBody(String url, String jsonParm, b.f callback) {
        ab.a_2 builder = new ab.a_2();

        builder.a(url);

        ac body = ac.a(JSON_TYPE, jsonParm);

        if (body != null) {
            builder.a(body);
        }

        ab request = builder.d();

        this.enqueue(request, callback);
    }

    public void requestGet(String url, b.f callback) {
        ab.a_2 paramBuilder = new ab.a_2();

        // Set the request URL
        paramBuilder.a(url);

        paramBuilder.a(); // GET
        // Build the request

        ab httpRequest = paramBuilder.d();

        this.enqueue(httpRequest, callback);
    }

    public void requestWithUpdateTime(String url, long updateTime , b.f callback) {

        ab.a_2 paramBuilder = new ab.a_2();

        paramBuilder.b("updateTime",updateTime + "");

        // Set the request URL
        paramBuilder.a(url);

        paramBuilder.a(); // GET
        // Build the request

        ab httpRequest = paramBuilder.d();

        this.enqueue(httpRequest, callback);
    }
}
