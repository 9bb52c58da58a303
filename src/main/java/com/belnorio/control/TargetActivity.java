/*
 * Passes the data URI of the launching intent to LaunchActivity as the "extra_url" string extra
 * and finishes at once; without a data URI the extra is null.
 */
package com.belnorio.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 将收到的链接转交给LaunchActivity
 **/
public class TargetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getDataString();
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.putExtra("extra_url", uri);
        startActivity(intent);
        finish();
    }
}
