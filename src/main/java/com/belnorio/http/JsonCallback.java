package com.belnorio.http;

import b.ad;

import com.google.gson.JsonParseException;

import java.io.IOException;

/**
 * Json格式请求结果的预处理类
 */
public abstract class JsonCallback<T> implements b.f {

    public abstract void onSuccess(T data);

    public abstract void onError(b.e call, Exception e);

    @Override
    public void a(b.e call, IOException e) {
        this.onError(call, e);
    }

    @Override
    public void a(b.e call, ad response) throws IOException {
        if (response.d()) {
            try {
                T data = parseResponse(response);
                onSuccess(data);
            } catch (IOException e) {
                e.printStackTrace();
                onError(call, e);
            } catch (JsonParseException e) {
                onError(call, e);
            }
        } else {
            onError(call, new Exception(response.e()));
        }
    }


    public abstract T parseResponse(ad response) throws IOException;
}
