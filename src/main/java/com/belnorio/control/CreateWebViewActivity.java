package com.belnorio.control;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.belnorio.R;
import com.belnorio.asset.MessageBadgeUtil;
import com.belnorio.asset.UpdateManager;
import com.belnorio.common.BlankWebViewCache;
import com.belnorio.common.EnvConfig;
import com.belnorio.common.ReusableCordovaWebView;
import com.belnorio.dialog.DialogFactory;
import com.belnorio.lib.Login;
import com.belnorio.share.ShareManager;
import com.belnorio.util.AppPreloader;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;
import com.belnorio.util.ThrottledClickListener;

import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class CreateWebViewActivity extends CordovaActivity {

    /**
     * Intent extra keys read in onCreate; EnviConfigActivity sets EXTRA_URL when it starts this
     * activity.
     */
    public static String EXTRA_URL = "parmas_url";
    public static String EXTRA_TITLE = "parmas_title";
    public static String EXTRA_IS_SHOW_TITLE = "parmas_is_show_title";

    /**
     * Only ever goes from 0 to 1, so it acts as a flag: the first resume without data is swallowed
     * and every later one reaches the page.
     */
    private int resumeCount;
    private String title;
    private String url;
    private View titleBar;
    private boolean showTitle;
    private TextView titleText;
    private ImageView rightButton;
    /**
     * Set in onCreate before loadUrl runs; init reads it to decide whether to skip the cached web
     * view.
     */
    private boolean isCustomScheme;
    private LinearLayout webViewContainer;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumeCount = 0;
        title = getIntent().getStringExtra(EXTRA_TITLE);
        url = getIntent().getStringExtra(EXTRA_URL);
        showTitle = getIntent().getBooleanExtra(EXTRA_IS_SHOW_TITLE, true);
        // Inflated without a parent; it becomes the content view only later, in createViews.
        rootView = this.getLayoutInflater().inflate(R.layout.create_webview_layout, null);
        // Must run before the scheme branch, which uses rightButton, and before loadUrl, whose
        // createViews needs webViewContainer.
        setupViews();
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("belnorio://")) {
                isCustomScheme = true;
                url = url.replace("belnorio://", UpdateManager.getIndexUrl());
                rightButton.setImageResource(R.drawable.custom_phone);
                if (MessageBadgeUtil.isLoggedIn()) {
                    rightButton.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(title)) {
                        title = "消息中心";
                    }
                } else {
                    // Not logged in: the requested path is dropped for the login page, and the
                    // empty title leaves the layout's own title text in place.
                    url = EnvConfig.getBaseUrl() + "/login";
                    rightButton.setVisibility(View.GONE);
                    title = "";
                }
                // The listener is attached in both branches, but the button is only visible in the
                // logged-in one.
                rightButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        AppPreloader.start(CreateWebViewActivity.this);
                    }
                });

            }

            // By this point url holds its final value, which is the value loadUrl reads.
            Logger.info("info", "加载的Url:" + url);
            loadUrl(url);
        } else {
            // finish only schedules closing, so the update check and push tracking below still
            // run.
            finish();
        }
        UpdateManager.checkUpdate(this, false);
        // A launch from a notification reports a push_click event with the "umParams" map extra.
        if(AppUtils.isIntentExtraEquals(getIntent(), "from", "notification")) {
            AppUtils.trackEvent("push_click", (Map<String, String>) getIntent().getSerializableExtra("umParams"));
        }
    }

    protected void onResume() {
        super.onResume();
        // The first onResume follows onCreate directly, so this call is the one fireResumeEvent
        // ignores.
        fireResumeEvent(null);
        MobclickAgent.onResume(this); // 友盟统计
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); // 友盟统计
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }


    @Override
    protected void createViews() {
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // init calls this once appView exists; the web view fills the container and rootView
        // replaces any earlier content.
        webViewContainer.addView(appView.getView());
        // Runs after onCreate has settled title, so a default or cleared title is what gets shown.
        updateTitleBar();
        setContentView(rootView);

        // The background colour is only changed when the preference is present; black is just the
        // fallback for getInteger.
        if (this.preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }
    }


    private void setupViews() {
        webViewContainer = (LinearLayout) rootView.findViewById(R.id.webview_contain);
        titleBar = rootView.findViewById(R.id.title_bar);
        titleText = (TextView) rootView.findViewById(R.id.title_center_tv);
        ImageView leftButton = (ImageView) rootView.findViewById(R.id.title_Left_iv);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightButton = (ImageView) rootView.findViewById(R.id.title_right_iv);
    }


    private void updateTitleBar() {
        if (showTitle) {
            // An empty title keeps whatever text the layout already shows.
            if (!TextUtils.isEmpty(title)) titleText.setText(title);
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // ShareManager sees every result first. For request 123 with RESULT_OK, a non-empty
        // "address" extra is then passed to the page as the resume event's argument.
        ShareManager.getInstance(this).onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                String phone = intent.getStringExtra("address");
                if (!TextUtils.isEmpty(phone)) {
                    fireResumeEvent(phone);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The view changes are posted with runOnUiThread, so callers on other threads can use this.
     * Showing the button replaces its onCreate listener with one that looks up the "Login" plugin
     * on each click and passes it the callback.
     */
    public void showRightButton(final boolean show, final CallbackContext callback) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Login) appView.getPluginManager().getPlugin("Login"))
                                    .shareStoredData(callback);
                        }
                    });
                } else {
                    rightButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * With data the page gets cordova.fireWindowEvent('resume',"123") for a phone of 123;
     * JSONObject.quote turns the value into an escaped JS string literal.
     */
    private void fireResumeEvent(String phone) {
        if (phone != null) {
            this.appView.sendJavascript("cordova.fireWindowEvent('resume'," + JSONObject.quote(phone) + ")");
        } else {
            // The first resume without data is not forwarded to the page.
            if (resumeCount == 0) {
                resumeCount++;
            } else {
                this.appView.sendJavascript("cordova.fireWindowEvent('resume')");
            }
        }
    }

    private void showCallDialog(final String phone) {
        new DialogFactory.DialogBuilder(this)
                .setType(DialogFactory.TYPE_DOUBLE)
                .setTitle("拨打电话")
                .setCancelable(false)
                .setMessage("是否拨打电话：" + phone)
                .setNegativeButton("取消", null)
                .setPositiveButton("拨打", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Uri data = Uri.parse("tel:" + phone);
                        intent.setData(data);
                        startActivity(intent);
                    }
                }).show().show();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back ACTION_DOWN is consumed and ACTION_UP closes the activity, so the web view never
        // receives the back key.
        boolean isBackKey = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        if (event.getAction() == KeyEvent.ACTION_DOWN) { // 按下
            if (isBackKey) return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) { // 抬起
            if (isBackKey) {
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void loadUrl(String url) {
        // Creates the web view and the layout only on the first call; later calls reuse the
        // existing appView.
        if (this.appView == null) {
            init();
        }
        // Restore preferences
        // Set the content to render from the URL, and override any existing content
        this.keepRunning = preferences.getBoolean("KeepRunning", true);
        // The url parameter is not used; the field this.url is what gets loaded.
        BlankWebViewCache.getInstance().loadUrlPreferBlank(appView, this.url);
    }


    protected void init() {
        // Custom-scheme pages always get a new web view. Others take a ready view from the cache
        // and fall back to a new one when the cache returns null.
        if (isCustomScheme) {
            appView = this.makeWebView();
        } else {
            this.appView = BlankWebViewCache.getInstance().takeReadyView();
            if (this.appView == null) {
                this.appView = this.makeWebView();
            }
        }
        this.createViews();
        // A view taken from the cache may already be initialised, so init is only called on one
        // that is not.
        if (!this.appView.isInitialized()) {
            this.appView.init(this.cordovaInterface, this.pluginEntries, this.preferences);

        }
        // A ready cached view is rebound to this activity's cordovaInterface; the cast expects the
        // cache to hand out ReusableCordovaWebView instances.
        if (BlankWebViewCache.getInstance().isViewReady(appView)) {
            ((ReusableCordovaWebView) this.appView).updateCordovaInterface(this.cordovaInterface);
        }
        this.cordovaInterface.onCordovaInit(this.appView.getPluginManager());
        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // Locale.ENGLISH makes "MEDIA" lower-case to "media" on every device; under a Turkish
        // locale the dotless ı would keep it from matching.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Does nothing before setupViews has set titleBar. An empty title keeps the current text.
     */
    public void setTitleBarState(boolean hide, String title) {
        if (titleBar != null) {
            if (hide) {
                titleBar.setVisibility(View.GONE);
            } else {
                titleBar.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(title)) {
                    titleText.setText(title);
                }
            }
        }
    }
}
