/*
 * Adapts okhttp3.Callback into a typed success/error pair. Subclasses turn a successful response
 * into T through parseResponse, and every failure (transport error, non-2xx status, IO or JSON
 * parse error) ends in onError.
 */
package com.belnorio.http;

import okhttp3.Call;
import okhttp3.Response;

import com.google.gson.JsonParseException;

import java.io.IOException;

/**
 * Json格式请求结果的预处理类
 */
public abstract class JsonCallback<T> implements okhttp3.Callback {

    public abstract void onSuccess(T data);

    public abstract void onError(Call call, Exception e);

    @Override
    public void onFailure(Call call, IOException e) {
        this.onError(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
            try {
                // onSuccess runs inside the try, so an IOException or JsonParseException it throws
                // also reaches onError; other runtime exceptions propagate.
                T data = parseResponse(response);
                onSuccess(data);
            } catch (IOException e) {
                e.printStackTrace();
                onError(call, e);
            } catch (JsonParseException e) {
                onError(call, e);
            }
        } else {
            // A non-2xx response is closed and reported with its status message in a plain
            // Exception.
            response.close();
            onError(call, new Exception(response.message()));
        }
    }


    public abstract T parseResponse(Response response) throws IOException;
}
