/*
 * Tests the Payment plugin as a page at HOST/pay calls it through the bridge. Alipay outcomes
 * follow the status set with PayTask.setResultStatus and come back at once. A wepay result only
 * arrives after a WXPayEntryActivity is built from the intent the app started, and it goes to the
 * latest call alone. Each test clears WeChatPayHelper's static instance and marks the app as not
 * installed before it opens the page.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.pay.WeChatPayHelper;
import com.belnorio.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * One args array carries the alipay fields ("request", "sign") and the wepay fields together,
     * so every action gets the same order.
     */
    private static final String ORDER = "[{\"request\":\"partner=1&total_fee=9.9\",\"sign\":\"a+b\","
            + "\"prepayid\":\"wx1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign_type\":\"MD5\"}]";

    private Page page;

    @Before
    public void openPayPage() throws Exception {
        // A new app each test: the WeChat link is made again for it.
        Field instance = WeChatPayHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field keeps its value across tests run in the same class loader; nulling it
        // makes the helper get built again for this activity.
        instance.set(null, null);
        // Not installed by default; the wepay tests that need the app switch it on themselves.
        WXAPIFactory.setWXAppInstalled(false);
        Intent intent = new Intent().putExtra(CreateWebViewActivity.EXTRA_URL, ShopRule.HOST + "/pay");
        CreateWebViewActivity activity = Robolectric.buildActivity(CreateWebViewActivity.class, intent).setup().get();
        // The web view is looked up by id 100, and the page opens the bridge with the same URL the
        // activity was given.
        page = new Page(activity.findViewById(100), ShopRule.HOST + "/pay");
    }

    @Test
    public void alipayPaidOrderSucceeds() throws Exception {
        PayTask.setResultStatus("9000");
        // Status "9000" yields OK with the payload "OK".
        assertEquals("OK OK", page.awaitResult(page.exec("Payment", "alipay", ORDER)));
    }

    @Test
    public void alipayCancelAndFailureCodesAndAnUnknownAction() throws Exception {
        PayTask.setResultStatus("6001");
        assertEquals("ERROR 支付已经取消", page.awaitResult(page.exec("Payment", "alipay", ORDER)));
        PayTask.setResultStatus("4000");
        assertEquals("ERROR 支付失败，请重试!", page.awaitResult(page.exec("Payment", "alipay", ORDER)));
        // "4000" and "8000" both give the same retry message.
        PayTask.setResultStatus("8000");
        assertEquals("ERROR 支付失败，请重试!", page.awaitResult(page.exec("Payment", "alipay", ORDER)));
        // result, not awaitResult: the INVALID_ACTION answer already comes in exec's reply, which
        // Page.exec parses.
        assertEquals("INVALID_ACTION Invalid action", page.result(page.exec("Payment", "unionpay", ORDER)));
    }

    @Test
    public void wepayAnswerComesBackThroughWXPayEntryActivity() throws Exception {
        WXAPIFactory.setWXAppInstalled(true);
        // Code 0 with no message is the answer that yields "OK OK" below.
        WXAPIFactory.setPayAnswer(0, null);
        String first = page.exec("Payment", "wepay", ORDER);
        // The first call's dialog is kept so the test can check that it is hidden by the end.
        Dialog earlier = Host.appDialog();
        String call = page.exec("Payment", "wepay", ORDER);
        Dialog progress = Host.appDialog();
        assertTrue(progress.isShowing());
        // No result yet: it waits for the entry activity.
        assertEquals(null, page.result(call));

        // Building the entry activity from the intent the app started delivers the pay answer back
        // to the plugin.
        Robolectric.buildActivity(WXPayEntryActivity.class, Host.next(WXPayEntryActivity.class)).setup();
        assertEquals("OK OK", page.awaitResult(call));
        assertFalse(progress.isShowing());
        // Only the latest wepay call gets the answer; the first stays without a result.
        assertEquals(null, page.result(first));
        assertFalse(earlier.isShowing());
    }

    @Test
    public void wepayWithoutWeChatOrCancelledOrFailed() throws Exception {
        String call = page.exec("Payment", "wepay", ORDER);
        // Without the app, the error comes back in exec's own reply and no progress dialog is left
        // showing.
        assertEquals("ERROR 请下载安装微信客户端", page.result(call));
        assertFalse(Host.appDialog().isShowing());

        WXAPIFactory.setWXAppInstalled(true);
        // A non-zero code turns into ERROR with the given message, as -1 does again below.
        WXAPIFactory.setPayAnswer(-2, "用户取消");
        call = page.exec("Payment", "wepay", ORDER);
        Robolectric.buildActivity(WXPayEntryActivity.class, Host.next(WXPayEntryActivity.class)).setup();
        assertEquals("ERROR 用户取消", page.awaitResult(call));

        WXAPIFactory.setPayAnswer(-1, "签名错误");
        call = page.exec("Payment", "wepay", ORDER);
        Robolectric.buildActivity(WXPayEntryActivity.class, Host.next(WXPayEntryActivity.class)).setup();
        assertEquals("ERROR 签名错误", page.awaitResult(call));
        assertFalse(Host.appDialog().isShowing());
    }
}
