// Stand-in for the WeChat SDK: WeChat's answer to a request, handed to IWXAPIEventHandler.onResp.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    /** 0 done, -2 cancelled by the user, anything else failed. */
    public int errCode;

    public String errStr;
}
