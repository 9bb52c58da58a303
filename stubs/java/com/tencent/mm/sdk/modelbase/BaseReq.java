// Stand-in for the WeChat SDK: a request sent to WeChat with IWXAPI.sendReq (PayReq is the one the app
// sends).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
