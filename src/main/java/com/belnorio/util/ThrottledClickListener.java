/*
 * Click listener that passes at most one click per 500 ms window on to onSingleClick.
 */
package com.belnorio.util;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止重复点击：间隔时间内的多次点击只响应一次
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    /** 两次有效点击之间的最短间隔（毫秒） */
    private static final long MIN_CLICK_INTERVAL = 500;

    /** Starts one interval back, so the first click always passes. */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // For example, clicks at 1000, 1300 and 1500 ms: 1300 is dropped, and 1500 passes because
        // 500 is not below the interval; dropped clicks leave lastClickTime unchanged.
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    /**
     * 过滤掉重复点击后的点击事件
     */
    public abstract void onSingleClick(View v);
}
