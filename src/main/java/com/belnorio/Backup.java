/*
 * Cordova activity that, once created, loads the base class's launchUrl into its web view.
 */
package com.belnorio;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class Backup extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
