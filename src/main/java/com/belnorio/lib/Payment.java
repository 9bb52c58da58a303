/*
 * Exposes Alipay and WeChat Pay to the web view through two Cordova actions. alipay hands the
 * order object to AlipayPayHelper and turns its result code into success or an error message.
 * wepay shows a progress dialog and registers a local broadcast receiver tied to that call's
 * CallbackContext, then starts WeChatPayHelper. The result arrives as a broadcast, which
 * onPayResult turns into success or an error. progressDialog and payResultReceiver are shared, so
 * each wepay replaces the earlier ones, and onStop and onDestroy clean them up.
 */
package com.belnorio.lib;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belnorio.pay.AlipayPayHelper;
import com.belnorio.pay.WeChatPayHelper;
import com.belnorio.util.AppUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends CordovaPlugin {
	public static final String TAG = "Payment";
	private Dialog progressDialog;
	private BroadcastReceiver payResultReceiver;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	/**
	 * args数组
	 * @param action --微信支付:wepay；支付宝支付：alipay
	 * alipay : 0：dataObj
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if("alipay".equals(action)){
			alipay(args, callbackContext);
		}else if("wepay".equals(action)){
			wepay(args, callbackContext);
		}else{
			return false;
		}
		return true;
	}

	/**
	 * 支付宝支付
	 * @param args
	 * @param callbackContext
	 */
	private void alipay(JSONArray args, final CallbackContext callbackContext){
		JSONObject data = args.optJSONObject(0);
		AlipayPayHelper helper = new AlipayPayHelper(this.cordova.getActivity());
		helper.pay(data);
		helper.setPayListener(new AlipayPayHelper.PayResultListener() {
			@Override
			public void onPayResult(String resultCode) {
				try {
					// Only "9000" reports success. "6001" gives the cancel message, while "4000"
					// and every other code give the same retry message.
					if (TextUtils.equals(resultCode, "9000")) {
						//支付成功
						callbackContext.success();
					} else {
						// 判断resultStatus 为非"9000"则代表可能支付失败
						String tips = "";
						if (TextUtils.equals(resultCode, "6001")) {
							tips = "支付已经取消";
						} else if (TextUtils.equals(resultCode, "4000")) {
							tips = "支付失败，请重试!";
						} else {
							tips = "支付失败，请重试!";
						}
						callbackContext.error(tips);
					}
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
			}
		});
	}
	
	/**
	 * 微信支付
	 * @param args
	 * @param callbackContext
	 */
	private void wepay(JSONArray args, final CallbackContext callbackContext){
		// Any dialog left from an earlier call is closed before the field is replaced.
		dismissDialog();
		progressDialog = AppUtils.createAlertDialog(this.cordova.getActivity(),"正在操作···");
		progressDialog.show();
		JSONObject data = args.optJSONObject(0);
		// The receiver is registered before payment starts, so a quick result broadcast is not
		// lost.
		registerPayReceiver(callbackContext);
		try {
			WeChatPayHelper wxPay = WeChatPayHelper.getInstance();
			if(wxPay.isPayAvailable()){
				wxPay.pay(data);
			} else {
				// When the app is installed and the API is supported but pay is still unavailable,
				// the error is sent with a null message.
				String hintMsg = null;
				if (!wxPay.isAppInstalled()) 
					hintMsg = "请下载安装微信客户端";
				else if (!wxPay.isApiSupported()) 
					hintMsg = "请升级微信客户端";
				callbackContext.error(hintMsg);
				dismissDialog();
			}
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
			dismissDialog();
		}
	}
	
	/**
	 * 注册微信支付结果接收广播（应用内广播，只接收本次支付的结果）
	 * @param callbackContext
	 */
	private void registerPayReceiver(final CallbackContext callbackContext){
		// Removing the earlier receiver means only the latest wepay call's callback gets the
		// result.
		if (payResultReceiver != null) LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(payResultReceiver);
		payResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onPayResult(callbackContext, intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with this exact action reach the receiver.
		filter.addAction("weixin_pay");
		LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(payResultReceiver, filter);
	}
	
	/**
	 * 微信支付结果
	 * @param callbackContext
	 * @param intent
	 */
	public void onPayResult(CallbackContext callbackContext, Intent intent) {

		dismissDialog();
		// A status that matches none of the three values below sends no answer, though the dialog
		// is still closed.
		String payStatus = intent.getStringExtra("pay_satus");
		String resultInfo = intent.getStringExtra("pay_result_info");

		WeChatPayHelper wxPay = WeChatPayHelper.getInstance();
		if (wxPay == null) {
			callbackContext.error("支付失败");
		} else if ("pay_success".equals(payStatus)) {
			callbackContext.success();
		} else if ("pay_cancle".equals(payStatus)) {
			callbackContext.error(resultInfo);
		} else if ("pay_failed".equals(payStatus)) {
			callbackContext.error(resultInfo);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		dismissDialog();
	}
	
	private void dismissDialog(){
		// Dismissing is skipped when there is no dialog, it is already hidden, or the activity is
		// finishing.
		if (progressDialog != null && progressDialog.isShowing() 
				&& !this.cordova.getActivity().isFinishing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is removed when the plugin is destroyed, so it does not outlive the
		// activity.
		if (payResultReceiver != null) LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(payResultReceiver);
	}

}
