/*
 * Fragment that hosts a Cordova web view and serves as a CordovaInterface for plugins.
 * onCreateView takes a preloaded view from BlankWebViewCache when one is ready, otherwise builds a
 * fresh one, and then loads any URL requested before the view existed. Navigation goes through
 * loadUrl, which defers to BlankWebViewCache.loadUrlPreferBlank. Lifecycle callbacks are forwarded
 * to the web view, and activity results go to the plugin registered last through
 * startActivityForResult or setActivityResultCallback.
 */
package com.belnorio.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnorio.R;
import com.belnorio.asset.UpdateManager;
import com.belnorio.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

public class CordovaFragment extends BaseFragment implements CordovaInterface {

    protected CordovaInterfaceImpl cordovaInterface;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaWebView webView;
    protected CordovaPreferences preferences;
    protected CordovaPlugin activityResultPlugin = null;
    protected boolean keepRunning = true;
    protected boolean previousKeepRunning;

    /**
     * Handed to plugins through getThreadPool for background work.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    public CordovaWebView getWebView() {
        return webView;
    }

    /**
     * Set when loadUrl runs before onCreateView has made the web view; loaded once it exists.
     */
    private String pendingUrl;

    protected void loadUrl(String url) {
        Logger.info("cordovafragment","请求的链接是："+url);
        // Before onCreateView there is no web view, so only the latest URL is kept and any earlier
        // pending one is overwritten.
        if (webView == null) {
            pendingUrl = url;
            return;
        }
        BlankWebViewCache.getInstance().loadUrlPreferBlank(webView, url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context self = getActivity();
        // Inflating through CordovaContextWrapper gives the layout's views a context that is also
        // a CordovaInterface delegating to this fragment.
        View view = inflater.cloneInContext(new CordovaContextWrapper(self, this)).inflate(R.layout.cordova_fragment, container, false);
        // The web view itself is wired to this separate CordovaInterfaceImpl of the activity, not
        // to the fragment.
        cordovaInterface = new CordovaInterfaceImpl(getActivity());
        if (savedInstanceState != null)
            cordovaInterface.restoreInstanceState(savedInstanceState);

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());
        preferences = parser.getPreferences();
        // Intent extras of the host activity are layered over the parsed config preferences.
        preferences.setPreferencesBundle(getActivity().getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();

        // A null result means the pool is missing or its head is not ready, and a new engine and
        // view are then built here.
        webView = BlankWebViewCache.getInstance().takeReadyView();
        if(webView == null)
        {
            CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(getActivity(), preferences);
            webView = new CordovaWebViewImpl(engine);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW,R.id.webviewLayout);
        webView.getView().setLayoutParams(lp);

        // Pooled views were initialized by the cache, so init runs only for newly built ones.
        if(!webView.isInitialized())
        {
            webView.init(cordovaInterface, pluginEntries, preferences);
        }
        // A ready pooled view still points at the cache's interface, so it is switched to this
        // fragment's one.
        if(BlankWebViewCache.getInstance().isViewReady(webView))
        {
            ((ReusableCordovaWebView) webView).updateCordovaInterface(cordovaInterface);
        }
        // Gives the interface the plugin manager of the view it now serves.
        cordovaInterface.onCordovaInit(webView.getPluginManager());
        ((LinearLayout) view).addView(webView.getView());
        // Replays the URL deferred by loadUrl, now that webView is set.
        if (pendingUrl != null) {
            loadUrl(pendingUrl);
            pendingUrl = null;
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Save the plugin
        this.activityResultPlugin = command;

        // If we need to save state, do so now
        this.previousKeepRunning = this.keepRunning;
        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Replaces any plugin registered earlier, so only one plugin receives results at a time.
        this.activityResultPlugin = plugin;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Permission requests are dropped, and hasPermission reports false for every permission.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Results go to whichever plugin was registered last; with none, nothing is forwarded.
        CordovaPlugin callback = activityResultPlugin;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((this.webView != null)) {
            this.webView.handlePause(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-runs refreshWebView, which also fires the page's resume event.
        refreshWebView();
    }

    public void refreshWebView() {
        if ((this.webView != null)) {
            this.webView.handleResume(true);
            webView.sendJavascript("cordova.fireWindowEvent('resume')");
            // Afterwards the App statics are reloaded from UpdateManager, so they follow versions
            // stored since startup.
            Logger.info("cordovafragment","调用了onRefresh");
            //同步最新保存的h5和ionic版本号
            if(App.h5Version != UpdateManager.getJsVersion()){
                App.h5Version = UpdateManager.getJsVersion();
            }
            if(App.ionicVersion != UpdateManager.getIonicVersion()){
                App.ionicVersion = UpdateManager.getIonicVersion();
            }
        }
    }

    public void navigateIfChanged(String url) {

        // The bare base URL B gets a trailing slash and becomes B/, so loadUrlPreferBlank routes
        // it as the path / rather than doing a full load.
        if (!TextUtils.isEmpty(url) && EnvConfig.getBaseUrl().equals(url)) {
            url = url + "/";
        }

        String currentUrl = getWebView().getUrl();
        // Nothing loads while the current URL is unknown or already equal to the target.
        if (!TextUtils.isEmpty(currentUrl) && !TextUtils.isEmpty(url) && !currentUrl.equals(url)) {
            loadUrl(url);
        }
    }

    public void navigateTo(String url) {
        // Applies the same slash rule as navigateIfChanged, but loads without comparing against
        // the current URL.
        if (!TextUtils.isEmpty(url) && EnvConfig.getBaseUrl().equals(url)) {
            url = url + "/";
        }
        loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ((this.webView != null)) {
            // The view is destroyed here, not returned to BlankWebViewCache.
            this.webView.handleDestroy();
        }
    }

    /**
     * Context given to the inflater: navigation and result calls go to the wrapped
     * CordovaInterface, while permission calls do nothing and hasPermission returns false.
     */
    private class CordovaContextWrapper extends ContextWrapper implements CordovaInterface {
        CordovaInterface cordova;

        public CordovaContextWrapper(Context base, CordovaInterface cordova) {
            super(base);
            this.cordova = cordova;
        }

        @Override
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            cordova.startActivityForResult(command, intent, requestCode);
        }

        @Override
        public void setActivityResultCallback(CordovaPlugin plugin) {
            cordova.setActivityResultCallback(plugin);
        }

        @Override
        public Activity getActivity() {
            return cordova.getActivity();
        }

        @Override
        public Object onMessage(String id, Object data) {
            return cordova.onMessage(id, data);
        }

        @Override
        public ExecutorService getThreadPool() {
            return cordova.getThreadPool();
        }

        @Override
        public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        }

        @Override
        public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        }

        @Override
        public boolean hasPermission(String permission) {
            return false;
        }
    }
}
