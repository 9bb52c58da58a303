/*
 * A Cordova web view that can move from one host to another after it has been initialised. init
 * wraps the given CordovaInterface in a private forwarding HostInterface and passes that wrapper
 * to the base class, so the engine and the plugins keep the wrapper rather than the host.
 * updateCordovaInterface then only swaps the wrapper's target, and every later call reaches the
 * new host's activity, activity results, permissions and thread pool. init must run before any
 * forwarded call, because the target starts out null.
 */
package com.belnorio.common;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

/**
 * Cordova web view whose host can change: BlankWebViewCache preloads it with its own interface, and
 * the activity or fragment that takes it calls updateCordovaInterface. The view, its engine and its
 * plugins all hold one HostInterface, so they then reach the new host's activity, activity results
 * and thread pool.
 */
public class ReusableCordovaWebView extends CordovaWebViewImpl {

    private final HostInterface host = new HostInterface();

    public ReusableCordovaWebView(CordovaWebViewEngine engine) {
        super(engine);
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        // The target is set before super.init, so any callback made during base initialisation
        // already reaches a host.
        host.target = cordova;
        super.init(host, pluginEntries, preferences);
    }

    public void updateCordovaInterface(CordovaInterface cordova) {
        // Nothing else changes here: the engine and the plugins still hold the same wrapper, so
        // the new host takes effect on their next call.
        host.target = cordova;
    }

    /**
     * Forwards every CordovaInterface method unchanged to target and keeps no state of its own, so
     * the current target alone decides each result.
     */
    private static class HostInterface implements CordovaInterface {
        /**
         * Null until init runs; every forwarding method dereferences it.
         */
        CordovaInterface target;

        @Override
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            target.startActivityForResult(command, intent, requestCode);
        }

        @Override
        public void setActivityResultCallback(CordovaPlugin plugin) {
            target.setActivityResultCallback(plugin);
        }

        @Override
        public Activity getActivity() {
            return target.getActivity();
        }

        @Override
        public Object onMessage(String id, Object data) {
            return target.onMessage(id, data);
        }

        @Override
        public ExecutorService getThreadPool() {
            return target.getThreadPool();
        }

        @Override
        public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
            target.requestPermission(plugin, requestCode, permission);
        }

        @Override
        public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
            target.requestPermissions(plugin, requestCode, permissions);
        }

        @Override
        public boolean hasPermission(String permission) {
            return target.hasPermission(permission);
        }
    }
}
