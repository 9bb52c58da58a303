/*
 * Turns a server-signed order from JSON into an Alipay order string and runs the Alipay SDK
 * payment on a new background thread. The outcome comes back through a Handler tied to the
 * constructing thread's looper. On success the resultStatus value is parsed out of the SDK result;
 * on an exception the error text is toasted and tracked. Either way, a status string goes to the
 * optional listener, which must be set before pay is called to receive it.
 */
package com.belnorio.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 支付宝支付工具类
 */
public class AlipayPayHelper {
    /**
     * Message codes shared by the pay thread and the handler; the failure code also carries the
     * exception itself in obj.
     */
    private static final int MSG_PAY_SUCCESS = 1;
    private static final int MSG_PAY_FAILED = 2;

    /**
     * Must be an Activity, because the pay thread casts it to one to build the PayTask.
     */
    private Context context;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this helper, so
     * the helper must be created on a looper thread such as the main thread, where the listener
     * and Toast then run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_SUCCESS: {
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result)) {
                        Logger.info("main", "支付完成！");

                        // The result is split on ";" and only the resultStatus segment is kept; if
                        // several segments match, the last one wins.
                        String[] split = result.split(";");
                        String result_status = null;

                        for (String s : split) {
                            if (s.startsWith("resultStatus")) {
                                result_status = extractValue(s, "resultStatus");
                            }
                        }
                        // An empty result or an empty status reaches no listener, so the caller
                        // gets no callback in those cases.
                        if (payListener != null && result_status != null && !result_status.isEmpty()) {
                            payListener.onPayResult(result_status);
                        }
                    }
                    break;
                }
                case MSG_PAY_FAILED: {
                    // Here obj is the exception thrown inside the pay thread. Failures toast, track
                    // an event and reach the listener as a failed status.
                    Toast.makeText(context, "支付失败---" + msg.obj.toString(), Toast.LENGTH_LONG).show();
                    AppUtils.trackEvent("payment_failed", "from", "alipay");
                    if (payListener != null) {
                        payListener.onPayResult(msg.obj.toString());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private PayResultListener payListener;

    public interface PayResultListener {
        public void onPayResult(String status);
    }

    public void setPayListener(PayResultListener listener) {
        payListener = listener;
    }

    public AlipayPayHelper(Context context) {
        this.context = context;
    }

    public void pay(JSONObject requestData) {
        final String payInfo;
        // optString yields an empty string for a missing key, so missing fields are sent as empty
        // values, not nulls.
        final String request = requestData.optString("request");
        String sign = requestData.optString("sign");
        Logger.info("main", "sign=" + sign);
        Logger.info("main", "request=" + request);

        try {
            // If encoding throws, the unencoded sign is used as is.
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // For example, a request of a=1 and a sign of x give a=1&sign="x"&sign_type="RSA".
        payInfo = request + "&sign=" + "\"" + sign + "\"" + "&sign_type=" + "\"" + "RSA" + "\"";
        Logger.info("main", "payInfo=" + payInfo);

        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask((Activity) context);
                if (alipay == null) return;
                try {
                    // This call returns only when the SDK flow ends, which is why it runs off the
                    // main thread.
                    String result = alipay.pay(payInfo, true);
                    Message msg = new Message();
                    msg.what = MSG_PAY_SUCCESS;
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = MSG_PAY_FAILED;
                    msg.obj = e;
                    handler.sendMessage(msg);
                }
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 支付宝结果中，各参数值是由{}包含的
     * 该方法用于从字符串中提取值
     */
    private String extractValue(String s, String key) {
        // For example, for "resultStatus={42}" the key becomes "resultStatus={" (14 chars), and
        // substring(14, 16) gives "42". Because lastIndexOf is used, any inner braces are kept,
        // and a segment with no "}" throws.
        key += "={";
        int index = s.indexOf(key);
        return s.substring(index + key.length(), s.lastIndexOf("}"));
    }
}
