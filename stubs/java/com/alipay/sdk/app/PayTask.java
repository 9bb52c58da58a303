// Stand-in for the Alipay SDK's PayTask: billing, so every payment answers unpaid (resultStatus 6001,
// cancelled by the user) unless a test calls setResultStatus first.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String PAID = "9000";

    private static volatile String resultStatus = "6001";

    private final Activity activity;

    /**
     * For tests: the resultStatus that pay() answers from now on, e.g. "9000" paid, "4000" failed.
     */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers as Alipay does: resultStatus={..};memo={..};result={..}. Only a paid order is echoed in
     * result.
     */
    public String pay(String orderInfo, boolean showPayLoading) {
        // Ignores showPayLoading and returns at once; Alipay's pay() shows its screen and blocks
        // until done.
        String status = resultStatus;
        return "resultStatus={" + status + "};memo={};result={" + (PAID.equals(status) ? orderInfo : "") + "}";
    }
}
