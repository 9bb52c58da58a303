/*
 * Exercises the page's Login plugin actions inside a CreateWebViewActivity: WeChat, QQ and Weibo
 * sign-in, sharing, and the title-bar share button. Each test calls an action with Page.exec,
 * which returns a call id, then reads that call's answer with Page.result; answers are "OK " plus
 * a payload or "ERROR" plus a message. SocialService is primed with the token bundle or post code
 * a platform returns, and WXAPIFactory with whether WeChat is installed.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.pay.WeChatPayHelper;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.SocialService;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Share payload template: %s takes the platform type, while link, image, title and description
     * are all filled so the share counts as complete.
     */
    private static final String SHARE = "{\"type\":\"%s\",\"link\":\"" + ShopRule.HOST + "/toy/7\","
            + "\"imgUrl\":\"" + ShopRule.HOST + "/toy/7.png\",\"title\":\"小熊\",\"desc\":\"玩具\"}";

    private CreateWebViewActivity activity;
    private Page page;

    @Before
    public void openPage() throws Exception {
        // Clears WeChatPayHelper's static instance by reflection, so each test starts without one
        // left over from an earlier test.
        Field instance = WeChatPayHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each test starts with WeChat installed; the failure test turns this off itself.
        WXAPIFactory.setWXAppInstalled(true);
        Intent intent = new Intent().putExtra(CreateWebViewActivity.EXTRA_URL, ShopRule.HOST + "/toy/7");
        activity = Robolectric.buildActivity(CreateWebViewActivity.class, intent).setup().get();
        // The activity's web view is found by id 100, and Page wraps it together with the URL it
        // loaded.
        page = new Page(activity.findViewById(100), ShopRule.HOST + "/toy/7");
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_textview)).getText().toString();
    }

    /**
     * One token entry under the given key plus a fixed openid, so a test can put the token under a
     * wrong key to make sign-in fail.
     */
    private static Bundle token(String key, String value) {
        Bundle token = new Bundle();
        token.putString(key, value);
        token.putString("openid", "o-42");
        return token;
    }

    @Test
    public void signInGivesThePlatformsToken() throws Exception {
        SocialService.setAuthAnswer(SHARE_MEDIA.WEIXIN, token("access_token", "t-1"),
                Collections.<String, Object>singletonMap("nickname", "bear"));
        String call = page.exec("Login", "wechatLogin", "[\"\"]");
        // The answer maps access_token to accessToken and openid to openId; the user-info map
        // passed alongside does not appear in it, and no dialog is left open.
        assertEquals("OK {\"accessToken\":\"t-1\",\"openId\":\"o-42\"}", page.result(call));
        assertFalse(Host.appDialog().isShowing());

        SocialService.setAuthAnswer(SHARE_MEDIA.QQ, token("access_token", "q-1"), null);
        assertEquals("OK {\"accessToken\":\"q-1\",\"openId\":\"o-42\"}", page.result(page.exec("Login", "qq", "[\"\"]")));
        Bundle weibo = new Bundle();
        weibo.putString("uid", "u-7");
        weibo.putString("access_key", "w-1");
        SocialService.setAuthAnswer(SHARE_MEDIA.SINA, weibo, null);
        // Weibo's bundle uses uid and access_key instead, yet the answer has the same
        // accessToken/openId shape.
        assertEquals("OK {\"accessToken\":\"w-1\",\"openId\":\"u-7\"}", page.result(page.exec("Login", "weibo", "[\"\"]")));
    }

    @Test
    public void wechatLoginWithoutWeChatOrTokenOrCancelled() throws Exception {
        WXAPIFactory.setWXAppInstalled(false);
        // Without WeChat installed the call only shows a toast and is never answered.
        String call = page.exec("Login", "wechatLogin", "[\"\"]");
        assertEquals("请先安装微信！", toast());
        assertNull(page.result(call));

        WXAPIFactory.setWXAppInstalled(true);
        // A bundle with only refresh_token and no access_token is answered as an authorization
        // failure.
        SocialService.setAuthAnswer(SHARE_MEDIA.WEIXIN, token("refresh_token", "r-1"), null);
        assertEquals("ERROR 授权失败", page.result(page.exec("Login", "wechatLogin", "[\"\"]")));

        // A null bundle, the cancelled case, still answers ERROR and leaves no dialog showing.
        SocialService.setAuthAnswer(SHARE_MEDIA.WEIXIN, null, null);
        call = page.exec("Login", "wechatLogin", "[\"\"]");
        assertFalse(Host.appDialog().isShowing());
        assertEquals("ERROR 授权失败", page.result(call));
    }

    @Test
    public void shareToANamedPlatformSucceeds() throws Exception {
        // Post code 200 makes the share succeed: the answer is OK with payload OK, plus a success
        // toast.
        SocialService.setPostCode(200);
        assertEquals("OK OK", page.result(page.exec("Login", "share", "[" + String.format(SHARE, "WechatTimeLine") + "]")));
        assertEquals("分享成功", toast());
    }

    @Test
    public void shareAfterASignInReachesEachPlatform() throws Exception {
        SocialService.setAuthAnswer(SHARE_MEDIA.WEIXIN, token("access_token", "t-1"), null);
        page.result(page.exec("Login", "wechatLogin", "[\"\"]"));
        SocialService.setPostCode(200);
        // After a WeChat sign-in, every named platform must still answer OK OK.
        for (String type : new String[] {"Sina", "QQ", "Qzone", "WechatSession", "WechatTimeLine"}) {
            assertEquals(type, "OK OK", page.result(page.exec("Login", "share", "[" + String.format(SHARE, type) + "]")));
        }
    }

    @Test
    public void shareWithIncompleteDataCancelledFailedOrOnTheBoard() throws Exception {
        // Link, image and description are missing, so the call shows a toast and sends no answer.
        String call = page.exec("Login", "share", "[{\"type\":\"QQ\",\"title\":\"小熊\"}]");
        assertEquals("数据信息不完全", toast());
        assertNull(page.result(call));

        // Code 40000 gives a cancel toast and no answer, while 5027 below answers ERROR with a
        // failure toast.
        SocialService.setPostCode(40000);
        call = page.exec("Login", "share", "[" + String.format(SHARE, "Sina") + "]");
        assertEquals("分享取消", toast());
        assertNull(page.result(call));

        SocialService.setPostCode(5027);
        assertEquals("ERROR", page.result(page.exec("Login", "share", "[" + String.format(SHARE, "Qzone") + "]")));
        assertEquals("分享失败", toast());

        SocialService.setPostCode(200);
        // An empty type still shares and answers OK OK.
        assertEquals("OK OK", page.result(page.exec("Login", "share", "[" + String.format(SHARE, "") + "]")));
    }

    @Test
    public void shareButtonShowsSharesTheStoredDataAndHides() throws Exception {
        SocialService.setPostCode(200);
        View button = activity.findViewById(R.id.title_right_iv);
        // showShareBtn keeps the payload and shows the title-bar button; its call is answered only
        // when the button is clicked.
        String call = page.exec("Login", "showShareBtn", "[" + String.format(SHARE, "QQ") + "]");
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        assertEquals("OK OK", page.result(call));
        // hiddenShare takes an empty argument array and hides the button with GONE.
        page.exec("Login", "hiddenShare", "[]");
        assertEquals(View.GONE, button.getVisibility());
    }
}
