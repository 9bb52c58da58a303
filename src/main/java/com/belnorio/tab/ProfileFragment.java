package com.belnorio.tab;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belnorio.common.AppConstants;
import com.belnorio.common.CordovaFragment;

public class ProfileFragment extends CordovaFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the other tabs, nothing is inserted between BASE_DIR and "profile".
        loadUrl(AppConstants.PathConstants.BASE_DIR + "profile");
    }
}
