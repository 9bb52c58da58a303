package com.belnorio.common;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * 将基类的Fragment添加统计方法
 */
public class BaseFragment extends Fragment{

    String pageName = getClass().getSimpleName();

    /**
     * Starts the page timer under the subclass name. onPause ends it, so keep the two paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
        MobclickAgent.onPageStart(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
        MobclickAgent.onPageEnd(pageName);
    }
}
