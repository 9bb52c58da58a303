/*
 * Registers empty shadows for TabHost and TabSpec so every call reaches the framework's own code;
 * they take effect only where a Robolectric configuration lists them as shadows.
 */
package com.belnorio;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow neither selects the first tab on addTab nor builds the tab
 * indicators as the framework does; these empty shadows let the framework's TabHost run instead.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /**
     * With no methods of its own, this shadow intercepts no TabSpec call.
     */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }
}
