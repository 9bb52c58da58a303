/*
 * Derives the shop login state from the web views' cookies and builds the message center link.
 * isLoggedIn and clearCookies both use the process-wide CookieManager, so clearCookies removes
 * exactly what isLoggedIn looks for. The message link is the app scheme constant followed by a
 * fixed route.
 */
package com.belnorio.asset;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.belnorio.common.AppConstants;
import com.belnorio.common.EnvConfig;

/**
 * 消息中心入口及商城登录状态（取自web view的cookie）
 */
public class MessageBadgeUtil {

    /** 消息中心在本地首页中的路由 */
    private static final String MESSAGE_ROUTE = "messageCenter";

    private MessageBadgeUtil() {
    }

    /**
     * 是否已登录商城
     */
    public static boolean isLoggedIn() {
        // Rule: logged in while the web views hold any cookie for the shop's base URL.
        return !TextUtils.isEmpty(CookieManager.getInstance().getCookie(EnvConfig.getBaseUrl()));
    }

    /**
     * 消息中心的链接（belnorio://，由CreateWebViewActivity换成本地首页或登录页）
     */
    public static String getMessageUrl() {
        return AppConstants.SchemeConstants.SCHEME + MESSAGE_ROUTE;
    }

    /**
     * 清除web view的cookie，即退出商城登录
     */
    public static void clearCookies() {
        // CookieManager can't remove one site's cookies, so all are removed: the web views show
        // only the shop and local pages.
        CookieManager cookieManager = CookieManager.getInstance();
        // Passing null means no completion callback is wanted; flush then writes the cookie store
        // to persistent storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
