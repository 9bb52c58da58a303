/*
 * Starts AppPreloader.preload with this activity as context when created, then finishes as soon as
 * the activity stops, so it does not stay behind once another screen covers it; createIntent
 * builds the launching intent.
 */
package com.belnorio.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belnorio.common.BaseActivity;
import com.belnorio.util.AppPreloader;

public class PreLoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preloadResources();
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PreLoadingActivity.class);
    }

    private void preloadResources() {
        AppPreloader.preload(this);
    }
}
