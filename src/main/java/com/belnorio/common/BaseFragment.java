package com.belnorio.common;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * 将基类的Fragment添加统计方法
 */
public class BaseFragment extends Fragment{

    String pageName = getClass().getSimpleName();

    /**
     * Starts the page timer under the subclass name. L ends it, so keep the two paired.
     */
    @Override
    public void K() {
        super.K();
        MobclickAgent.onResume(r());
        MobclickAgent.onPageStart(pageName);
    }

    @Override
    public void L() {
        super.L();
        MobclickAgent.onPause(r());
        MobclickAgent.onPageEnd(pageName);
    }
}
