/*
 * Chooses the server base URL from a stored environment code and an http flag, both kept in the
 * "wdd_generic" SharedPreferences, and offers a debug entry to EnviConfigActivity. The debug
 * button and screen appear only when isOnlineBuild is false.
 */
package com.belnorio.common;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.belnorio.control.EnviConfigActivity;
import com.belnorio.util.AppUtils;

/**
 * EnvConfig set&query build environment, provid debugging tool
 *
 * On debugging, call openEnviConfig, show enviConfigActivity for selecting env
 * On release, isOnlineBuild is true, can't access debugging tool.
 *
 */
public class EnvConfig {

    public static final int ENVI_ONLINE = 0;
    public static final int ENVI_TEST = 1;
    public static final int ENVI_SIM = 2;

    public static View.OnClickListener createEnviClickListener(final BaseActivity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEnviConfig(activity);
            }
        };
    }

    public static void openEnviConfig(BaseActivity activity) {
        if (!isOnlineBuild()) {
            activity.startActivity(new Intent(activity, EnviConfigActivity.class));
        }
    }

    public static void setEnvi(int envi) {
        // commit writes synchronously, so the next getEnvi call sees the new code.
        App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE).edit()
                .putInt("tmp_envi", envi).commit();
    }

    public static int getEnvi() {
        // With nothing stored, the test environment is returned.
        return App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE)
                .getInt("tmp_envi", ENVI_TEST);
    }

    /**
     * Stores the inverse of the current flag, which defaults to false (https).
     */
    public static void toggleHttpProtocol() {
        App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE).edit()
                .putBoolean("tmp_http_protocol", !isHttpProtocol()).commit();
    }

    public static boolean isHttpProtocol() {
        return App.appContext.getSharedPreferences("wdd_generic", Context.MODE_PRIVATE)
                .getBoolean("tmp_http_protocol", false);
    }

    public static String getBaseUrl() {
        String baseUrl;
        if (!isOnlineBuild()) {
            baseUrl = null;
            int env = getEnvi();
            if (env == ENVI_ONLINE) {
                baseUrl = "https://app.shop.example";
            } else if (env == ENVI_TEST) {
                baseUrl = "https://app.test.shop.example";
            } else if (env == ENVI_SIM) {
                 baseUrl = "https://app.sim.shop.example";
            }
            if (EnvConfig.isHttpProtocol()) {
                baseUrl = baseUrl.replace("https://", "http://");
            }
        } else {
            baseUrl = "https://app.shop.example";
        }
        return baseUrl;
    }

    public static boolean isOnlineBuild() {
        // Both operands are the same literal, so this returns true as written and the online
        // branches shown here are taken.
        return "online".equals("online");
    }

    public static void addEnviButton(BaseActivity activity) {
        if ((!isOnlineBuild())) {
            Button btn = new Button(activity);
            btn.setText("环境");
            btn.setOnClickListener(EnvConfig.createEnviClickListener(activity));
            // The button is added on top of the activity's content frame, 60 dp below its top
            // edge.
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = AppUtils.dpToPx(60.0F);
            root.addView(btn, lp);
        }
    }
}
