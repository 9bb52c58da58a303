/*
 * Shows a centred popup asking the user to rate the app or send feedback, and records the answer
 * so it is not shown too often. Every button press saves "versionCode/timeMillis/result" to shared
 * preferences, separated by File.separator, then dismisses the popup. shouldShow reads that string
 * back: a new version code always shows the popup again, a close for the same version never does,
 * and a like or suggestion for the same version shows it again after 30 days. Call setFeedbackUrl
 * before show, or the suggest button counts as a close.
 */
package com.belnorio.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.belnorio.R;
import com.belnorio.common.App;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;
import com.belnorio.util.RateUtil;

import java.io.File;

public class EvaluatePopupWindow extends PopupWindow {
    private static final String LOG_TAG = "EvaluatePopupWindow";
    private static final int RESULT_LIKE = 1;
    private static final int RESULT_SUGGEST = 2;
    private static final int RESULT_CLOSE = 0;
    /**
     * 30 * 24 * 3600 = 2,592,000 as an int; the final 1000L makes the product long, giving
     * 2,592,000,000 ms without int overflow.
     */
    private static final long THIRTY_DAYS_MILLIS = 30 * 24 * 3600 * 1000L;
    Activity activity;

    private String feedbackUrl = "";

    private View likeButton;
    private View suggestButton;
    private View closeButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Anything other than a like or a working suggestion is saved as RESULT_CLOSE, which
            // hides the popup for the rest of this version.
            int result = RESULT_CLOSE;

            if(v.getId()==R.id.like) { //赞一个
                RateUtil.rateApp(activity);
                result = RESULT_LIKE;
            } else if(v.getId()==R.id.suggest) {  //意见反馈
                // An empty feedbackUrl opens nothing and is saved as a close, not a suggestion.
                if(!TextUtils.isEmpty(feedbackUrl)) {
                    RateUtil.openUrl(activity, feedbackUrl, "意见反馈", true);
                    result = RESULT_SUGGEST;
                } else {
                    Logger.error(LOG_TAG,"feedbackUrl is null");
                    result = RESULT_CLOSE;
                }

            } else if(v.getId()==R.id.close) { //关闭
                result = RESULT_CLOSE;
            } else {
                result = RESULT_CLOSE;
            }

            // Saved before dismiss, so the dismiss listener runs after the answer is stored.
            savePreference(result);
            dismiss();
        }
    };

    public EvaluatePopupWindow(final Activity parent) {
        activity = parent;
        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.layout_evaluate, null);

        likeButton = contentView.findViewById(R.id.like);
        suggestButton = contentView.findViewById(R.id.suggest);
        closeButton = contentView.findViewById(R.id.close);

        likeButton.setOnClickListener(clickListener);
        suggestButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        setContentView(contentView);
        setWidth(parent.getResources().getDimensionPixelSize(R.dimen.evaluate_width));
        setHeight(parent.getResources().getDimensionPixelSize(R.dimen.evaluate_height));
        setFocusable(true);
        // Focusable and not closed by outside touches, so only the three buttons or the back key
        // end it.
        setOutsideTouchable(false);

        setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
                // Restores full opacity of the host window on every dismiss, however the popup was
                // closed.
                setWindowAlpha(parent, 1.0f);
            }
        });
    }

    public void show() {
        if(!isShowing()) {
            // Not shown again while already showing, and only when the stored answer allows it.
            if(shouldShow()) {
                showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                setWindowAlpha(activity, 200f);
            }

        }
    }

    private boolean shouldShow() {
        String preference = readPreference();

        if(!TextUtils.isEmpty(preference)) {
            try {
                // Splits on the same File.separator savePreference used; parts are version, show
                // time and result in that order.
                String[] parts = preference.split(File.separator);
                int versionCode = Integer.parseInt(parts[0]);
                long lastShowTime = Long.parseLong(parts[1]);
                int lastResult = Integer.parseInt(parts[2]);

                if(AppUtils.getVersionCode() == versionCode) {
                    if(lastResult==RESULT_CLOSE) {
                        Logger.debug(LOG_TAG,"same version close return false");
                        return false;
                    }

                    long diff = System.currentTimeMillis() - lastShowTime;
                    Logger.debug(LOG_TAG,"same version like or suggest diff="+diff);
                    // e.g. saved "12/T/1" with the current version 12 and now T + 10 days: diff is
                    // 864,000,000 ms, below the limit, so the popup stays hidden.
                    if(diff < THIRTY_DAYS_MILLIS) {
                        Logger.debug(LOG_TAG,"diff < 30days return false");
                        return false;
                    } else {
                        Logger.debug(LOG_TAG,"diff >= 30days return true");
                        return true;
                    }
                } else {
                    Logger.debug(LOG_TAG,"new version return true");
                    return true;
                }

            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage() + " needShow return true");
                return true;
            }
        }

        return true;
    }


    /**
     * The time stored is the moment of the answer, which shouldShow later compares against.
     */
    private void savePreference(int result) {
        String value = AppUtils.getVersionCode() + File.separator + System.currentTimeMillis() + File.separator + result;
        Logger.debug(LOG_TAG, "setPref=" + value);

        SharedPreferences prefs = App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE);
        // commit writes synchronously, so the answer is on disk before the popup is dismissed.
        prefs.edit().putString("evaluate",value).commit();
    }

    private String readPreference() {
        SharedPreferences prefs = App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE);
        String value = prefs.getString("evaluate","");
        Logger.debug(LOG_TAG, "getPref=" + value);
        return value;
    }

    private void setWindowAlpha(Activity context, float alpha) {
        // Changes the attributes of the whole host window, not of the popup.
        WindowManager.LayoutParams params = context.getWindow().getAttributes();
        params.alpha = alpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(params);
    }

    public void setFeedbackUrl(String feedbackUrl) {
        this.feedbackUrl = feedbackUrl;
    }
}
