package com.belnorio.tab;

import android.os.Bundle;

import com.belnorio.common.AppConstants;
import com.belnorio.common.CordovaFragment;

/**
 * 首页
 */
public class HomeFragment extends CordovaFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home tab loads BASE_DIR itself; the other tabs append their page name.
        loadUrl(AppConstants.PathConstants.BASE_DIR);
    }
}
