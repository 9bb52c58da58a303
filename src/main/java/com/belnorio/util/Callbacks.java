/*
 * Callback interfaces that hand a single string or a string array back to the caller.
 */
package com.belnorio.util;

/**
 * 各种回调接口的定义
 */
public class Callbacks {
    /**
     * 得到某个字符串的回调。
     */
    public interface StringCallback {
        void onStringReceived(String result);
    }

    /**
     * 得到某个字符串数组的回调。
     */
    public interface ArrayCallback {
        void onStringArrayReceived(String[] result);
    }
}
