/*
 * Singleton pool of preloaded Cordova web views that have already opened the app's /blank page.
 * init fills the pool, takeReadyView hands out the first view once it is ready and tops the pool
 * up again, and release destroys the pool. A view counts as ready only when its view carries a
 * non-null tag under BLANK_TAG_KEY; this class only reads that tag. loadUrlPreferBlank lets a
 * ready view switch pages through in-page history instead of a full load.
 */
package com.belnorio.common;

import android.app.Activity;
import android.text.TextUtils;

import com.belnorio.R;
import com.belnorio.control.CordovaCacheActivity;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;

public class BlankWebViewCache {

    private static final int POOL_SIZE = 2;
    private static final int PRELOAD_COUNT = 2;

    private static final String LOG_TAG = "CordovaCache blank";

    private LinkedList<CordovaWebView> cache;
    private Activity activity;

    private static volatile BlankWebViewCache instance;

    public static int BLANK_TAG_KEY = R.animator.focus_area_focus_qupai_start;
    public static long TIMEOUT_MS = 8 * 1000;
    private static final long POLL_INTERVAL_MS = 50;

    /**
     * Computed once when the class loads, from the environment selected at that moment.
     */
    private static String BLANK_URL = EnvConfig.getBaseUrl() + "/blank";

    private BlankWebViewCache() {
        loadConfig();
    }

    public static synchronized BlankWebViewCache getInstance() {
        if (instance == null) {
            synchronized (BlankWebViewCache.class) {
                if (instance == null) {
                    instance = new BlankWebViewCache();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the app's Cordova config once; every pooled view shares these preferences and plugin
     * entries.
     */
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(App.appContext);
        preferences = parser.getPreferences();
        pluginEntries = parser.getPluginEntries();
    }

    protected CordovaPreferences preferences;
    protected ArrayList<PluginEntry> pluginEntries;

    protected CordovaInterfaceImpl cordovaInterface;

    protected CordovaInterfaceImpl createInterface() {
        return new CordovaInterfaceImpl(activity) {
            @Override
            public Object onMessage(String id, Object data) {
                return null;
            }
        };
    }

    private CordovaWebView createBlankView() {
        Logger.debug(LOG_TAG, "make blank CordovaWebView");
        // The field is replaced each time a view is built, so it holds the interface of the latest
        // one.
        cordovaInterface = createInterface();
        CordovaWebView blankView = new ReusableCordovaWebView(createEngine());
        int width = AppUtils.getScreenWidth(App.appContext);
        // The view is laid out at screen width and at screen height minus the status bar before it
        // is attached, so the page gets a real viewport while preloading.
        int height = AppUtils.getScreenHeight(App.appContext) - AppUtils.getStatusBarHeight(App.appContext);
        blankView.getView().layout(0, 0, width, height);
        if (!blankView.isInitialized()) {
            blankView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(blankView.getPluginManager());
        // load blank page
        blankView.loadUrl(BLANK_URL);
        return blankView;
    }

    private CordovaWebViewEngine createEngine() {
        return CordovaWebViewImpl.createEngine(App.appContext, preferences);
    }

    /**
     * Only the first launcher activity is kept. Each call destroys the views cached so far and
     * builds a new list holding POOL_SIZE views.
     */
    public void init(Activity launcher) {
        // Only the first launcher is kept, and createInterface builds each view's interface on it.
        if (this.activity == null) {
            this.activity = launcher;
        }
        if (this.cache != null) {
            for (CordovaWebView view : cache) {
                view.handleDestroy();
            }
        }
        this.cache = new LinkedList<>();
        for (int i = 0; i < POOL_SIZE; ++i) {
            preloadBlankView();
        }
    }

    public long waitUntilBlankReady() {
        long blankTime = 0;
        // Polls every 50 ms until a view is ready or 8000 ms pass, then returns the time counted;
        // for example, a view that is ready on the fourth check gives 150.
        while (!isBlankReady() && blankTime < TIMEOUT_MS) {
            try {
                Thread.currentThread();
                Thread.sleep(POLL_INTERVAL_MS);
                blankTime += POLL_INTERVAL_MS;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(LOG_TAG, "calculateBlankTime : " + blankTime);
        return blankTime;
    }

    public boolean isBlankReady() {
        boolean ready = false;
        if (cache != null && cache.size() > 0) {
            for (CordovaWebView blankView : cache) {
                if (isViewReady(blankView)) {
                    ready = true;
                    break;
                }
            }
        }
        return ready;
    }

    private void preloadBlankView() {
        CordovaWebView view = createBlankView();
        cache.add(view);
    }

    public CordovaWebView takeReadyView() {
        CordovaWebView view = null;
        // With no pool, before init or after release, it launches CordovaCacheActivity and returns
        // null.
        if (cache == null) {
            CordovaCacheActivity.launch(App.appContext);
        } else if (isViewReady(cache.getFirst())) {
            view = cache.poll();
            Logger.debug(LOG_TAG, "use cache ready CordovaWebView");
            // Refills to PRELOAD_COUNT: with two pooled views, taking one leaves one, so one new
            // view is built.
            int needPreloadCount = PRELOAD_COUNT - cache.size();
            while (needPreloadCount-- > 0) {
                preloadBlankView();
            }
        } else {
            Logger.debug(LOG_TAG, "no cache ready CordovaWebView");
        }
        return view;
    }

    public void release() {
        if (cache != null) {
            if (cache.size() > 0) {
                for (CordovaWebView view : cache) {
                    view.handleDestroy();
                }
                this.cache.clear();
            }
            this.cache = null;
        }
        this.activity = null;
    }

    public void loadUrlPreferBlank(CordovaWebView view, String url) {
        if (!TextUtils.isEmpty(url) && isViewReady(view) && !url.equals(EnvConfig.getBaseUrl())) {
            if (url.startsWith(EnvConfig.getBaseUrl() + "/")) {
                // For a base URL B, a url of B/goods/1 gives the path /goods/1, which is passed to
                // window.browserHistory.replace with JSON quoting.
                String path = url.substring(EnvConfig.getBaseUrl().length());
                // A view that is not sitting on BLANK_URL first gets /blank replaced into its
                // history.
                if (!BLANK_URL.equals(view.getUrl())) {
                    // prev fill hack url to history
                    view.sendJavascript("window.browserHistory.replace('/blank')");
                }
                view.sendJavascript("window.browserHistory.replace(" + JSONObject.quote(path) + ")");
            } else {
                // URLs outside the base URL are loaded normally.
                view.loadUrlIntoView(url, true);
            }
        } else {
            // Empty URLs, views that are not ready and the bare base URL get a full load.
            view.loadUrlIntoView(url, true);
        }
    }

    public boolean isViewReady(CordovaWebView view) {
        return view != null && view.getView().getTag(BLANK_TAG_KEY) != null;
    }
}
