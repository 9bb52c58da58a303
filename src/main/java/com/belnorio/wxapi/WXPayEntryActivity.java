/*
 * onCreate passes the launch intent to WeChatPayHelper with this activity as the SDK event
 * handler. onResp turns the SDK's code into a status string and broadcasts it. Both callbacks
 * finish the activity, so it closes as soon as one of them arrives.
 */
package com.belnorio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.belnorio.pay.WeChatPayHelper;

/**
 * 微信支付结果页：WeChat answers a payment by starting this activity; the result is broadcast
 * inside the app as WeChatPayHelper.WEIXIN_PAY, which Payment waits for.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatPayHelper.getInstance().handleIntent(getIntent(), this);
    }

    /**
     * 支付页不处理微信发来的请求
     */
    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    /**
     * 支付结果：0 成功，-2 用户取消，其余失败
     */
    @Override
    public void onResp(BaseResp resp) {
        String status;
        // For example, errCode -1 is neither 0 nor -2, so it is reported as PAY_FAILED.
        if (resp.errCode == 0) {
            status = WeChatPayHelper.PAY_SUCCESS;
        } else if (resp.errCode == -2) {
            status = WeChatPayHelper.PAY_CANCEL;
        } else {
            status = WeChatPayHelper.PAY_FAILED;
        }
        Intent intent = new Intent(WeChatPayHelper.WEIXIN_PAY);
        intent.putExtra(WeChatPayHelper.PAY_STATUS_KEY, status);
        intent.putExtra(WeChatPayHelper.PAY_RESULT_INFO, resp.errStr);
        // LocalBroadcastManager delivers only to receivers registered in this app's process; the
        // SDK's errStr travels along as the result info.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
