package com.belnorio.tab;

import android.os.Bundle;

import com.belnorio.common.AppConstants;
import com.belnorio.common.CordovaFragment;

/**
 * 发现
 */
public class DiscoverFragment extends CordovaFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page path is BASE_DIR followed directly by "discover", with no separator added.
        loadUrl(AppConstants.PathConstants.BASE_DIR +  "discover");
    }

}
