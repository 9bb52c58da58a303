/*
 * Wraps the WeChat SDK's IWXAPI as a lazily created singleton, built from the application context
 * and registered under a fixed app id. pay copies the fields of a server-prepared JSON order into
 * a PayReq and sends it. handleIntent forwards the Intent that WeChat returns to a caller-supplied
 * event handler. Public string constants name status keys and values for other code; this class
 * does not read them.
 */
package com.belnorio.pay;

import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.belnorio.common.App;
import com.belnorio.util.Logger;

import org.json.JSONObject;

/**
 * 微信支付接入
 */
public class WeChatPayHelper {

    public static final String PAY_STATUS_KEY = "pay_satus";
    public static final String PAY_SUCCESS = "pay_success";
    public static final String PAY_CANCEL = "pay_cancle";
    public static final String PAY_FAILED = "pay_failed";
    public static final String PAY_RESULT_INFO = "pay_result_info";
    public static final String PAY_RESULT_CODE = "pay_result_code";
    public static final String EXT_DATA = "extData";
    public static final String WEIXIN_PAY = "weixin_pay";
    //微信API对象
    private IWXAPI api;
    private static WeChatPayHelper instance;

    /**
     * Synchronized, so concurrent first calls still create a single instance; App.appContext must
     * already be set by then.
     */
    public synchronized static WeChatPayHelper getInstance() {
        if (instance == null) instance = new WeChatPayHelper();
        return instance;
    }

    private WeChatPayHelper() {
        api = WXAPIFactory.createWXAPI(App.appContext, "YOUR_WECHAT_APP_ID", true);
        if (api != null) registerApp();
    }

    /**
     * 向微信发起支付
     */
    public void pay(JSONObject pay_data) {
        Logger.error("pay", pay_data.toString());
        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        // JSON keys are the lowercase names shown; any that are missing become empty strings.
        req.nonceStr = pay_data.optString("noncestr");
        req.packageValue = pay_data.optString("package");
        req.partnerId = pay_data.optString("partnerid");
        req.sign = pay_data.optString("sign");
        req.prepayId = pay_data.optString("prepayid");
        req.timeStamp = pay_data.optString("timestamp");
        // The whole order JSON, sign included, is attached as extData.
        req.extData = pay_data.toString();
        Logger.info("info", req.appId + "," + req.nonceStr + "," + req.packageValue + "," + req.partnerId + "," + req.sign + "," + req.prepayId + "," + req.timeStamp);
        api.sendReq(req);
    }

    /**
     * 向微信注册应用ID
     */
    private boolean registerApp() {
        return api != null ? api.registerApp("YOUR_WECHAT_APP_ID") : false;
    }

    /**
     * 微信API是否支持支付
     */
    public boolean isPayAvailable() {
        // Uses the non-short-circuit &, so all three checks run every time, including a fresh
        // registerApp call, even if an earlier one fails.
        return isApiSupported() & isAppInstalled() & registerApp();

    }

    /**
     * 当前微信版本是否支持支付API
     */
    public boolean isApiSupported() {
        return api != null ? api.isWXAppSupportAPI() : false;
    }

    /**
     * 当前是否安装了微信
     */
    public boolean isAppInstalled() {
        return api != null ? api.isWXAppInstalled() : false;
    }

    /**
     * 处理微信支付返回Intent
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        // Has no null check on api, unlike the query methods above.
        api.handleIntent(intent, eventHandler);
    }
}
