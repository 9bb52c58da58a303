package com.belnorio.tab;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belnorio.asset.UpdateManager;
import com.belnorio.common.App;
import com.belnorio.common.AppConstants;
import com.belnorio.common.CordovaFragment;
import com.belnorio.common.EnvConfig;
import com.belnorio.util.Logger;

public class PortalFragment extends CordovaFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portal page comes from the environment base URL, not from BASE_DIR.
        loadUrl(EnvConfig.getBaseUrl() + "/portal");

    }

    /**
     * Uses the bundled asset copy when the downloaded package is missing, otherwise the copy under
     * IONIC_DIR plus App.ionicVersion.
     */
    private void loadToyCityPage() {
        if (UpdateManager.isIonicPackageMissing()){
            Logger.info("info", "走Asset");
            //从Android Asset目录加载页面
            loadUrl("file:///android_asset/" + "www/index.html#/toyCity");

        }else {
            Logger.info("info", "走file路");
            //从file目录加载页面
            loadUrl("file:///" + AppConstants.PathConstants.IONIC_DIR + App.ionicVersion + "/index.html#/toyCity");
        }


    }

}
