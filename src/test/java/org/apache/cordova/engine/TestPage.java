package org.apache.cordova.engine;

import android.app.Activity;

import org.apache.cordova.CordovaWebView;

/**
 * Plays a loaded page's part for a Cordova web view, as cordova.js does in a browser: turns the
 * native-to-JS bridge on, calls plugins with cordova.exec and reads what native code sends the page
 * (JavaScript statements and plugin results, in the bridge's encoding).
 */
public final class TestPage {

    private TestPage() {
    }

    private static SystemWebViewEngine engine(CordovaWebView view) {
        return (SystemWebViewEngine) view.getEngine();
    }

    /** The Cordova web view an activity shows (CordovaActivity gives its view the id 100). */
    public static CordovaWebView of(Activity activity) {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    /** The page has loaded: messages to it are kept until it reads them. */
    public static void load(CordovaWebView view) {
        engine(view).nativeToJsMessageQueue.setBridgeMode(0);
    }

    /** What native code sent the page since it last read, or null. */
    public static String read(CordovaWebView view) {
        return engine(view).nativeToJsMessageQueue.popAndEncode(false);
    }

    /** cordova.exec(service, action, args) with the given callback id. */
    public static void exec(CordovaWebView view, String service, String action, String callbackId, String args) {
        view.getPluginManager().exec(service, action, callbackId, args);
    }
}
