// Stand-in for the WeChat SDK: answers a PayReq as WeChat does, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the answer in the intent, which handleIntent reads back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class WXApiStandIn implements IWXAPI {

    static final String EXTRA_ERR_CODE = "wxapi_pay_err_code";
    static final String EXTRA_ERR_STR = "wxapi_pay_err_str";
    static final String EXTRA_EXT_DATA = "wxapi_pay_ext_data";

    private final Context context;
    private String registeredAppId;

    WXApiStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String appId) {
        if (!isWXAppInstalled()) return false;
        registeredAppId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return WXAPIFactory.wxAppInstalled;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        // Same as installed here; WeChat's SDK also checks that the installed version supports the
        // API.
        return isWXAppInstalled();
    }

    /**
     * Only payments of a registered app are taken; WeChat answers them at once.
     */
    @Override
    public boolean sendReq(BaseReq req) {
        // Any request but PayReq gets false here, though WeChat's SDK also sends sign-in and share
        // requests.
        if (!isWXAppInstalled() || registeredAppId == null || !(req instanceof PayReq)) return false;
        String packageName = context.getPackageName();
        Intent answer = new Intent();
        answer.setClassName(packageName, packageName + ".wxapi.WXPayEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putExtra(EXTRA_ERR_CODE, WXAPIFactory.payErrCode);
        answer.putExtra(EXTRA_ERR_STR, WXAPIFactory.payErrStr);
        answer.putExtra(EXTRA_EXT_DATA, ((PayReq) req).extData);
        context.startActivity(answer);
        return true;
    }

    /**
     * Hands the payment answer that an intent carries to the handler; false when it carries none.
     */
    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!intent.hasExtra(EXTRA_ERR_CODE)) return false;
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
        handler.onResp(resp);
        return true;
    }
}
