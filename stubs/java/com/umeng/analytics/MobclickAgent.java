// Stand-in for the Umeng analytics SDK: sends nothing, but records every session, page and event it
// is told, in order, so tests can read what was tracked.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /**
     * What was tracked, one entry per call, e.g. "onResume MainActivity", "onPageStart MainActivity",
     * "onEvent payment_failed {from=alipay}", "onEventValue share {type=qq} 3".
     */
    public static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        RECORDS.add("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        RECORDS.add("onPause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        RECORDS.add("onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        RECORDS.add("onPageEnd " + page);
    }

    public static void onEvent(Context context, String eventId) {
        RECORDS.add("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attrs) {
        RECORDS.add("onEvent " + eventId + " " + attrs);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attrs, int value) {
        RECORDS.add("onEventValue " + eventId + " " + attrs + " " + value);
    }
}
