/*
 * Base activity that reports resume and pause to the MobclickAgent analytics library, timing each
 * page under the runtime subclass's simple name.
 */
package com.belnorio.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * 将基类的Activity添加统计方法
 */
public class BaseActivity extends FragmentActivity {

    String pageName = this.getClass().getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause ends the page started here, so subclasses overriding these must call super.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(pageName);
    }
}
