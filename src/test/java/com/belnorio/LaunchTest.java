/*
 * Follows the app from launch into MainActivity and checks its first screen: five tab views, with
 * the home tab's web view loaded with the shop root URL.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.LinearLayout;

import com.belnorio.common.CordovaFragment;
import com.belnorio.control.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchReachesMainActivityWithFiveTabsOnTheShop() throws Exception {
        Host.launch(null);
        // Host.next gives the Intent that the launch step aimed at MainActivity, so the activity
        // is built as the launch flow would start it; Host.launch must run first to produce that
        // Intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Host.next(MainActivity.class)).setup().get();
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.main_tab)).getChildCount());
        CordovaFragment home = (CordovaFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAB_HOME);
        assertEquals("https://app.shop.example/", shadowOf((WebView) home.getWebView().getView()).getLastLoadedUrl());
    }
}
