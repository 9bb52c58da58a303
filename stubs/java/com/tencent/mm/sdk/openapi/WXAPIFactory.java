// Stand-in for the WeChat SDK: WeChat is not installed unless a test calls setWXAppInstalled(true); then a
// payment is answered unpaid (errCode -2, cancelled) unless a test calls setPayAnswer first.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    static volatile boolean wxAppInstalled = false;
    static volatile int payErrCode = -2;
    static volatile String payErrStr = null;

    /**
     * For tests: whether the WeChat app is on the device.
     */
    public static void setWXAppInstalled(boolean installed) {
        wxAppInstalled = installed;
    }

    /**
     * For tests: how WeChat answers the next payments (errCode 0 paid, -2 cancelled, else failed).
     */
    public static void setPayAnswer(int errCode, String errStr) {
        payErrCode = errCode;
        payErrStr = errStr;
    }

    /**
     * Ignores appId and checkSignature; WeChat's SDK keeps the app id and checks WeChat's
     * signature when asked.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiStandIn(context);
    }
}
