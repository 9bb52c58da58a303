// Stand-in for the China Merchants Bank (CMB) secure keyboard SDK: there is no bank keyboard here, so it
// takes over no URL and the web view loads every URL as usual.
package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

public class CMBKeyboardFunc {

    private final Activity activity;

    public CMBKeyboardFunc(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether the keyboard handled the URL (the stand-in handles none).
     */
    public boolean HandleUrlCall(WebView view, String url) {
        return false;
    }
}
