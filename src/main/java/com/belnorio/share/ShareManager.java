/*
 * Wraps one SocialService per manager for third-party sign-in and sharing. Platforms are added
 * with the add and init methods. The share methods only store content for a platform, and
 * postShare or openShare sends it. authorize runs the OAuth flow and reports through the
 * AuthCallback, and the host activity's results must be passed to onActivityResult so that single
 * sign-on can finish. Each new manager is recorded in a static field, which getInstance returns.
 */
package com.belnorio.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.SocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

/**
 * 第三方登录与分享：signs in to and shares to WeChat, WeChat Moments, QQ, QZone and Sina Weibo through
 * the Umeng social service. A platform must be added (addXxxSso / initSinaSso) before it can be used.
 */
public class ShareManager {

    /**
     * The last manager created, so activity results reach the one Login signs in with.
     */
    private static ShareManager lastInstance;

    private final SocialService service;
    /**
     * Must be set before authorize, which calls it without a null check.
     */
    private AuthCallback authCallback;

    public interface AuthCallback {

        void onStart(SHARE_MEDIA platform);

        /**
         * 授权失败；status -1 为用户取消
         */
        void onStatus(SHARE_MEDIA platform, int status);

        /**
         * 授权成功：info 为用户在该平台的资料，authBundle 为授权结果（access_token、openid、uid 等）
         */
        void onComplete(SHARE_MEDIA platform, int status, Map<String, Object> info, Bundle authBundle);
    }

    public ShareManager(Activity activity) {
        service = new SocialService(activity);
        // Every construction replaces the recorded manager, so getInstance returns the newest one.
        lastInstance = this;
    }

    public static ShareManager getInstance(Activity activity) {
        // The activity argument is used only when no manager exists yet; otherwise the existing
        // manager is returned, built for whichever activity created it.
        return lastInstance != null ? lastInstance : new ShareManager(activity);
    }

    public void addWeChatSso() {
        service.addPlatform(SHARE_MEDIA.WEIXIN);
    }

    public void addWeChatCircleSso() {
        service.addPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    public void addQQSso() {
        service.addPlatform(SHARE_MEDIA.QQ);
    }

    public void addQZoneSso() {
        service.addPlatform(SHARE_MEDIA.QZONE);
    }

    public void initSinaSso() {
        service.addPlatform(SHARE_MEDIA.SINA);
    }

    /**
     * 分享面板中平台的顺序
     */
    public void setPlatformOrder() {
        // Lists all five platforms in a fixed order whether or not each was added.
        service.setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    /**
     * 授权登录，成功后再取用户资料
     */
    public void authorize(SHARE_MEDIA platform) {
        // onStart is reported before verification begins, so the callback sees it even when
        // verification fails at once.
        authCallback.onStart(platform);
        service.doOauthVerify(platform, new SocialService.AuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA plat, Bundle token) {
                // On success the platform's profile is read from the service right away and passed
                // with STATUS_OK and the token bundle.
                authCallback.onComplete(plat, SocialService.STATUS_OK, service.getPlatformInfo(plat), token);
            }

            @Override
            public void onError(SHARE_MEDIA plat, int status) {
                // Failures and cancellation both arrive here with the service's status code.
                authCallback.onStatus(plat, status);
            }
        });
    }

    /**
     * SSO 授权结果回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The single sign-on result reaches the service only through this call, so the host
        // activity must forward its onActivityResult here.
        service.onActivityResult(requestCode, resultCode, data);
    }

    public void shareWeChat(String title, String desc, String imgUrl, String link) {
        // Like the other share methods, this only stores the content for one platform; nothing is
        // sent until postShare or openShare.
        service.setShareContent(SHARE_MEDIA.WEIXIN, new SocializeEntity(title, desc, imgUrl, link));
    }

    public void shareWeChatCircle(String title, String desc, String imgUrl, String link) {
        service.setShareContent(SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeEntity(title, desc, imgUrl, link));
    }

    public void shareQQ(String title, String desc, String imgUrl, String link) {
        service.setShareContent(SHARE_MEDIA.QQ, new SocializeEntity(title, desc, imgUrl, link));
    }

    public void shareQZone(String title, String desc, String imgUrl, String link) {
        service.setShareContent(SHARE_MEDIA.QZONE, new SocializeEntity(title, desc, imgUrl, link));
    }

    /**
     * 新浪微博只分享文字（含链接）和图片
     */
    public void shareSina(String text, String imgUrl) {
        // Title and link are null, so any link must be written inside text.
        service.setShareContent(SHARE_MEDIA.SINA, new SocializeEntity(null, text, imgUrl, null));
    }

    /**
     * 直接分享到某个平台
     */
    public void postShare(SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        service.postShare(platform, listener);
    }

    /**
     * 打开分享面板
     */
    public void openShare(SocializeListeners.SnsPostListener listener) {
        service.openShare(listener);
    }
}
