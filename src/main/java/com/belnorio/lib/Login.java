/*
 * Bridges web view calls to native third-party login and sharing. execute sends wechatLogin, weibo
 * and qq to login, runs share on the UI thread, and toggles a share button on the hosting
 * activity. login and share both create one ShareManager on first use and keep it in shareHelper,
 * so platform setup done by one call carries over to later calls. The login dialog is shown before
 * authorization and closed by the auth callback or by onStop. Results go back through each call's
 * CallbackContext, and onActivityResult passes matching results to shareHelper so an authorization
 * can finish.
 */
package com.belnorio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.pay.WeChatPayHelper;
import com.belnorio.share.ShareManager;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends CordovaPlugin{
	public static String TAG = "Login";
	private Dialog loginDialog;
	private ShareManager shareHelper;
	private JSONObject shareData;

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		Logger.info("info", "action:"+action+",传递的参数："+args.optString(0));
		// Matched actions return true right away, and their real result arrives later through
		// callbackContext. Any other action falls through to return false, which Cordova treats as
		// not handled.
		if("wechatLogin".equals(action) || "weibo".equals(action) || "qq".equals(action)){
			login(action,args,callbackContext);
		}else if("share".equals(action)){
			final JSONObject data = args.optJSONObject(0);
			(cordova.getActivity()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					share(data, callbackContext);
				}
			});
		}else if("showShareBtn".equals(action)){
			setShareButtonVisible(true, callbackContext);
			// Each showShareBtn call replaces the stored data for shareStoredData. optJSONObject
			// stores null when argument 0 is not an object.
			shareData = args.optJSONObject(0);
		}else if("hiddenShare".equals(action)){
			setShareButtonVisible(false, callbackContext);
		}else{
			return false;
		}
		return true;
	}

	/**
	 * 第三方登录
	 * @param action weibo/wechatLogin/qq
	 * @param callbackContext
	 */
	public void login(String action, final JSONArray args,
			final CallbackContext callbackContext) {
		try {
			final Activity activity = cordova.getActivity();
			// The helper is created once and reused. WeChat SSO is added only when it is created
			// here.
			if(this.shareHelper==null){
				this.shareHelper = new ShareManager(activity);
				this.shareHelper.addWeChatSso();
			}
			// Every login call replaces the dialog field, and the callbacks read the field, so
			// they dismiss the newest dialog.
			this.loginDialog = AppUtils.createAlertDialog(activity,"正在进行授权···");

			shareHelper.setAuthCallback(new ShareManager.AuthCallback() {

				@Override
				public void onStart(SHARE_MEDIA plat) {

				}

				@Override
				public void onStatus(SHARE_MEDIA plat, int status) {
					Logger.error("main", "loginError status=" + status);
					// A status of -1 skips the toast, but the web caller still gets the error.
					if(-1 != status) AppUtils.showToast(plat.toString()+"授权错误，请重新登录");
					callbackContext.error("授权失败");
					// Checking isFinishing avoids dismissing a dialog whose activity window is
					// going away.
					if (loginDialog.isShowing() && !activity.isFinishing()) {
						Logger.info("main", "dialog close");
						loginDialog.dismiss();
					}
				}

				@Override
				public void onComplete(SHARE_MEDIA plat, int status,
						Map<String, Object> jsonObj, Bundle bundle) {
					Logger.error("main", "loginSuccess status=" + status);
					try {
						if (loginDialog.isShowing() && !activity.isFinishing()) {
							loginDialog.dismiss();
						}

						String accessToken = "";
						Object openid = null;
						String type = "";
						JSONObject result = new JSONObject();
						JSONObject data = new JSONObject();
						if (jsonObj != null && !jsonObj.isEmpty()) {
							Logger.info("main", "info=" + jsonObj.keySet());
							for (Map.Entry<String, Object> entry : jsonObj.entrySet()){
								data.put(entry.getKey(), entry.getValue());
								Logger.info("info", entry.getKey());
							}
						}
						// Bundle entries go into the same object after the map, so a bundle key
						// with the same name overwrites the map's value.
						if (bundle != null && !bundle.isEmpty()) {
							Logger.info("main", "bundle :" + bundle.keySet());
							for (String key : bundle.keySet()) {
								Object obj = bundle.get(key);
								data.put(key, obj);
								Logger.info("info", key);
							}
						}
						// For Sina the id comes from uid and the token from access_token, falling
						// back to access_key when getString throws. QQ and every other platform
						// read access_token and openid. A missing key makes get throw, which ends
						// in the catch below.
						if(plat == SHARE_MEDIA.SINA){
							type = "weibo";
							openid = data.get("uid");
							try {
								accessToken = data.getString("access_token");
							} catch (JSONException e) {
								accessToken = data.getString("access_key");
							}
						}else if(plat == SHARE_MEDIA.QQ){
							type = "qq";
							// Appending "" turns a non-string token into text. For example, a
							// numeric 123 becomes "123".
							accessToken = data.get("access_token")+"";
							openid = data.get("openid");
						}else{
							type = "weixin";
							accessToken = data.get("access_token")+"";
							openid = data.get("openid");
						}
						// An empty token still ends in an error, even though the platform reported
						// completion.
						if (!TextUtils.isEmpty(accessToken)) {
							result.put("accessToken", accessToken);
							result.put("openId", openid);
							Logger.error("main", "登录成功！type:"+type+"\n,openid" + openid);
							callbackContext.success(result);

						} else{
							callbackContext.error("授权失败");
						}
					} catch (JSONException e) {
						callbackContext.error("授权失败");
					}
				}

			});

			// Only WeChat checks that the app is installed first. Weibo authorizes without showing
			// the dialog, and QQ adds its SSO on every call.
			if(action.equals("wechatLogin")){
				if(WeChatPayHelper.getInstance().isAppInstalled()){
					loginDialog.show();
					this.shareHelper.authorize(SHARE_MEDIA.WEIXIN);
				}else{
					AppUtils.showToast("请先安装微信！");
				}
			}else if(action.equals("weibo")){
				this.shareHelper.initSinaSso();
				this.shareHelper.authorize(SHARE_MEDIA.SINA);
			}else if(action.equals("qq")){
				loginDialog.show();
				this.shareHelper.addQQSso();
				this.shareHelper.authorize(SHARE_MEDIA.QQ);
			}
		} catch (Exception e) {
			// Any exception during setup is reported to the caller with its message.
			if(Logger.enabled)e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	
    @Override
    public void onStop() {
        super.onStop();
        // The dialog is closed when the activity stops, so it is not left open after the user
        // leaves the screen.
        if(loginDialog != null && loginDialog.isShowing() && !cordova.getActivity().isFinishing()){
        	loginDialog.dismiss();
        }
    }
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only this request code with RESULT_OK reaches shareHelper. Every result still goes on to
    	// super.
    	if(requestCode==5668&&resultCode==Activity.RESULT_OK){
    		if(shareHelper!=null) shareHelper.onActivityResult(requestCode, resultCode, data);
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}
    public void setShareButtonVisible(boolean visible, CallbackContext callbackContext){
		Activity activity = cordova.getActivity();
		// When the hosting activity is of another type, the call does nothing.
		if(activity instanceof CreateWebViewActivity){
			((CreateWebViewActivity)activity).showRightButton(visible, callbackContext);
		}
	}
	
	public void shareStoredData(CallbackContext callbackContext) {
		// When nothing has been stored, no share runs and callbackContext gets no answer.
		if(shareData!=null){
			share(shareData, callbackContext);
		}
	}
	
	/**
	 * platform:Sina（新浪微博），QQ，Qzone(QQ空间),WechatSession(微信好友)，WechatTimeLine（微信朋友圈）
	 * share = {
    	type:"",
    	link:"",
    	imgUrl:"",
    	title:"",
    	desc:"",
    }
	 * @param data
	 * @param callbackContext
	 */
	public void share(JSONObject data, final CallbackContext callbackContext){
		final Activity context = cordova.getActivity();
		if(shareHelper==null){
			shareHelper = new ShareManager(context);
		}
		// Every platform is set up again on each share, whether or not the helper already existed.
		shareHelper.addWeChatSso();				
		shareHelper.addWeChatCircleSso();
		shareHelper.addQQSso();				
		shareHelper.addQZoneSso();
		shareHelper.initSinaSso();

		shareHelper.setPlatformOrder();
		
		String type = data.optString("type");
		String link = data.optString("link");
		String imgUrl = data.optString("imgUrl");
		String title = data.optString("title");
		String desc = data.optString("desc");
		
		// All four fields must be non-empty, and type may be empty. Incomplete data only shows a
		// toast and never answers callbackContext.
		if(link.isEmpty() || imgUrl.isEmpty() || title.isEmpty() || desc.isEmpty()){
			AppUtils.showToast("数据信息不完全");
		}else{	
			// Content is set for every platform so that both a direct post and the share panel
			// have it. Sina gets one combined text with the link appended.
			shareHelper.shareWeChat(title, desc, imgUrl, link);				
			shareHelper.shareWeChatCircle(title, desc, imgUrl, link);
			shareHelper.shareQQ(title, desc, imgUrl, link);				
			shareHelper.shareQZone(title, desc, imgUrl, link);
			shareHelper.shareSina(title+"——小熊乐园•送你一座玩具城"+link, imgUrl);	

			SocializeListeners.SnsPostListener listener = new SocializeListeners.SnsPostListener() {
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
					
					// 200 reports success. 40000 shows the cancel toast but answers nothing. Any
					// other code reports an error with an empty message.
					if(eCode == 200){
						AppUtils.showToast("分享成功");
						callbackContext.success();
					}else if(eCode == 40000){
						AppUtils.showToast("分享取消");
					}else{
						AppUtils.showToast("分享失败");
						callbackContext.error("");
					}
					Logger.info("Share", "eCode="+eCode+", platform="+platform.toString());
				}
			};
			// type is matched without regard to case. An empty or unknown type opens the panel so
			// the user can pick a platform.
			if("Sina".equalsIgnoreCase(type)){
				shareHelper.postShare(SHARE_MEDIA.SINA, listener);
			}else if("QQ".equalsIgnoreCase(type)){
				shareHelper.postShare(SHARE_MEDIA.QQ, listener);
			}else if("Qzone".equalsIgnoreCase(type)){
				shareHelper.postShare(SHARE_MEDIA.QZONE, listener);
			}else if("WechatSession".equalsIgnoreCase(type)){
				shareHelper.postShare(SHARE_MEDIA.WEIXIN, listener);
			}else if("WechatTimeLine".equalsIgnoreCase(type)){
				shareHelper.postShare(SHARE_MEDIA.WEIXIN_CIRCLE, listener);
			}else{
				shareHelper.openShare(listener);
			}
	     
		}
	}
}
