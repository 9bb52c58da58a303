package com.belnorio.tab;

import android.os.Bundle;
import android.support.a.z;

import com.belnorio.common.AppConstants;
import com.belnorio.common.CordovaFragment;

public class CartFragment extends CordovaFragment {
    @Override
    public void onCreate(@z Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page path is BASE_PATH followed directly by "cart", with no separator added.
        loadUrl(AppConstants.PathConstants.BASE_PATH + "cart");
    }
}
