// Stand-in for the Getui push SDK: it receives no pushes; it only remembers that the app initialised it
// (tests read isInitialized()).
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static PushManager instance;

    private Context context;

    public static synchronized PushManager getInstance() {
        if (instance == null) instance = new PushManager();
        return instance;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    /**
     * Whether initialize(Context) has been called.
     */
    public boolean isInitialized() {
        return context != null;
    }
}
