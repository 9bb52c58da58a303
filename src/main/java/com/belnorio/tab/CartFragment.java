package com.belnorio.tab;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belnorio.common.AppConstants;
import com.belnorio.common.CordovaFragment;

public class CartFragment extends CordovaFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page path is BASE_DIR followed directly by "cart", with no separator added.
        loadUrl(AppConstants.PathConstants.BASE_DIR + "cart");
    }
}
