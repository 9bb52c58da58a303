/*
 * Hosts five tab fragments in a TabHost and drives them from a custom row of MainTabImgLayout
 * views that buildTabBar fills, using server-supplied images when present. A click on that row
 * goes through onTabClicked to tabHost, whose listener TabManager swaps fragments with hide and
 * show transactions. Launch intents are handled in both onCreate and onNewIntent: a forwarded
 * pending intent, a URL to open, a start page, and a push click that selects a tab. A single
 * LogDispatcher listener lets other code switch tabs, set badge counts or open a URL in a tab, and
 * every callback is moved onto the UI thread. The fields currentTabTag and lastTabTag carry the
 * selection across rebuilds of the bar.
 */
package com.belnorio.control;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belnorio.R;
import com.belnorio.asset.LogDispatcher;
import com.belnorio.asset.MessageBadgeUtil;
import com.belnorio.asset.UpdateManager;
import com.belnorio.common.BaseActivity;
import com.belnorio.common.BlankWebViewCache;
import com.belnorio.common.CordovaFragment;
import com.belnorio.common.EnvConfig;
import com.belnorio.mainimage.MainImageItem;
import com.belnorio.mainimage.MainImageManager;
import com.belnorio.share.AppTrackerConfig;
import com.belnorio.tab.CartFragment;
import com.belnorio.tab.DiscoverFragment;
import com.belnorio.tab.HomeFragment;
import com.belnorio.tab.PortalFragment;
import com.belnorio.tab.ProfileFragment;
import com.belnorio.util.AppInitializer;
import com.belnorio.util.AppUtils;
import com.belnorio.util.Logger;
import com.belnorio.util.ServerApi;
import com.belnorio.util.ThrottledClickListener;
import com.belnorio.views.MainTabImgLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {

    /**
     * Tab tags serve as TabHost spec tags, as fragment tags and as the first view tag on each bar
     * item; buildTabBar writes the same strings as literals, so both places must stay equal.
     */
    public static final String TAB_HOME = "home";
    public static final String TAB_CATEGORY = "category";
    public static final String TAB_DISCOVERY = "discovery";
    public static final String TAB_CART = "cart";
    public static final String TAB_PERSONAL = "personal";

    public TabHost tabHost;
    public TabManager tabManager;
    private TabWidget tabWidget;
    /**
     * Row of MainTabImgLayout items; child index i is tab i, from 0 for home to 4 for personal.
     */
    private LinearLayout tabContainer;
    /**
     * Fragment container; its bottomMargin is changed so that content clears the tab bar.
     */
    private FrameLayout contentFrame;

    private boolean titleBarVisible = true;
    /**
     * Set by LogDispatcher tab switches and by state restore, and saved in onSaveInstanceState; it
     * stays null until one of these runs.
     */
    private String currentTabTag;

    /**
     * "default" means no tab has been chosen through this activity yet: restoreSelectedTab does
     * nothing while it holds, and onTabClicked ignores a click whose tag equals the stored value.
     */
    private String lastTabTag = "default";
    private LinearLayout tabLayout;

    /**
     * Parcelable Intent extra that handleIntent starts, but only when it resolves to an activity
     * in this package.
     */
    public static final String EXTRA_PENDING_INTENT = "pending_intent";

    /**
     * 是否在第一次启动的时候显示新特性
     */
    private boolean showNewFeatureOnFirstLaunch = true;
    /**
     * Used as the request code for the new-feature screen; onActivityResult finishes this activity
     * when the result code equals this same value, 10.
     */
    public static final int NEW_FEATURE_REQUEST_CODE = 10;

    /**
     * Preference key holding the versionCode for which the new-feature screen was last shown.
     */
    private static final String PREF_NEW_FEATURE_VERSION = "NEW_FEATURE_SHOWN_FOR_VERSION_CODE";

    /**
     * 如果MainActivity已经存在不创建新页面，直接打开这里指定的链接
     */
    public static final String EXTRA_URL = "extra_url";

    /**
     * 启动后需要打开的开始页面链接
     */
    public static final String EXTRA_START_PAGE_URL = "extra_start_page_url";

    private TextView titleTextView;
    private ImageView rightImage;
    private ImageView rightNewImage;
    private View titleBar;
    private View homeSearchLayout;
    private ImageView leftImage;
    private View searchImage;
    /**
     * Created only when the new-feature screen is launched, so it stays null on other launches and
     * unregisterScaleReceiver checks for that.
     */
    private ScaleAnimationReceiver scaleReceiver;

    ImageView logoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_main_tabs);

        // initTitleBar and initTabs look up the views that buildTabBar and the listeners use, so
        // they must run first; buildTabBar(null) builds the bar from local default images before
        // any server config arrives.
        initTitleBar();
        initTabs();
        registerNavigationListener();
        buildTabBar(null);

        // 仅引用该类，不做任何操作
        AppTrackerConfig.class.getName();

        // 自动检查升级
        UpdateManager.checkUpdate(this, false);

        // The launch intent goes through the same path that onNewIntent uses for later intents.
        handleIntent(getIntent());

        // 检查新特性页
        if (isNewFeatureToShow()) {
            // isNewFeatureToShow has already stored the current version code, so this screen opens
            // once per version; the receiver registered next lets that screen start the tab zoom
            // animation.
            Intent intent = new Intent(this, NewFeatureIntroduceActivity.class);
            startActivityForResult(intent, MainActivity.NEW_FEATURE_REQUEST_CODE);
            registerScaleReceiver();
        }

        EnvConfig.addEnviButton(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tab config is fetched again only while MainImageManager reports it is stale; a
        // successful fetch rebuilds the bar.
        if(!MainImageManager.isUpToDate()){
            loadTabConfig();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This activity can get new intents while it is running, so push and URL extras are
        // handled here as well as in onCreate.
        handleIntent(intent);
    }

    /**
     * 处理外部跳入Intent的逻辑
     */
    private void handleIntent(Intent intent) {
        // 推送通知待启动的Intent
        Intent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        // The forwarded intent is started only when it resolves to an activity of this package.
        if (pendingIntent != null && isOwnActivityIntent(pendingIntent)) {
            Logger.debug("push", "MainActivity, has pending_intent");
            // Strips the read and write URI grant flags so the forwarded intent starts without URI
            // permission grants.
            pendingIntent.setFlags(pendingIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            startActivity(pendingIntent);
        }

        // Opens the link in EXTRA_URL through ServerApi while the current page stays as it is.
        String dataString = intent.getStringExtra(MainActivity.EXTRA_URL);
        if (!TextUtils.isEmpty(dataString)) {
            // 打开指定的链接
            ServerApi.openUrl(dataString);
        }

        // 選擇要顯示的開始界面
        String url = intent.getStringExtra(MainActivity.EXTRA_START_PAGE_URL);
        if (!TextUtils.isEmpty(url)) {
            Intent i = new Intent(this, CreateWebViewActivity.class);
            i.putExtra(CreateWebViewActivity.EXTRA_URL, url);
            // The title bar is hidden only when the URL contains "isShowTitle=false"; for example,
            // ".../page?isShowTitle=false" gives showTitle false and any other URL gives true. The
            // title text is always empty.
            boolean showTitle = !url.contains("isShowTitle=false");
            i.putExtra(CreateWebViewActivity.EXTRA_TITLE, "");
            i.putExtra(CreateWebViewActivity.EXTRA_IS_SHOW_TITLE, showTitle);
            startActivity(i);
        }

        // 点击推送启动
        if (AppUtils.isIntentExtraEquals(intent, "from", "notification")) {
            // 推送统计
            AppUtils.trackEvent("push_click", (Map<String, String>) intent.getSerializableExtra("umParams"));

            // 选择对应tab页面
            selectTabForPush(intent.getStringExtra("tabId"), intent.getStringExtra("tabUrl"), false);
        }
    }

    /**
     * 待启动的Intent只允许打开本应用内的页面
     */
    private boolean isOwnActivityIntent(Intent target) {
        // resolveActivity returns null when no activity handles the intent, and such an intent is
        // refused.
        ComponentName component = target.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    /**
     * Push tab ids map to indexes by their place in the array: "homepage" is 0, "toytown" 1,
     * "discovery" 2, "shoppingcart" 3, "profile" 4. An unknown or null id gives -1 and nothing
     * happens. replaceUrl picks navigateIfChanged (the LogDispatcher path) over navigateTo (the
     * push path).
     */
    private void selectTabForPush(String tabId, final String tabUrl, final boolean replaceUrl) {
        // 切换tab
        String[] tabIds = {"homepage", "toytown", "discovery", "shoppingcart", "profile"};
        final int tabIndex = Arrays.asList(tabIds).indexOf(tabId);
        Logger.debug("push", "tabIndex:" + tabIndex);

        // Checked against the child count as well, because the bar is built again whenever the
        // config reloads.
        if (tabIndex > -1 && tabIndex < tabContainer.getChildCount()) {
            // If the tab is already the last clicked one, onTabClicked returns at once, but the
            // URL below is still loaded in the current tab.
            onTabClicked(tabContainer.getChildAt(tabIndex));
            if (!TextUtils.isEmpty(tabUrl)) {
                // Posted to the main thread's queue so the fragment lookup runs after the tab
                // switch above has finished; the current tab's fragment is then found by its tag.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 打开对应页面
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
                        if (fragment != null && fragment instanceof CordovaFragment) {
                            CordovaFragment cf = (CordovaFragment) fragment;
                            if (replaceUrl) {
                                cf.navigateIfChanged(tabUrl);
                            } else {
                                cf.navigateTo(tabUrl);
                            }
                        }
                    }
                });
            }
        }
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.title_bar);

        leftImage = (ImageView) findViewById(R.id.title_Left_iv);
        // The left title icon gets the environment click listener from EnvConfig.
        leftImage.setOnClickListener(EnvConfig.createEnviClickListener(this));

        titleTextView = (TextView) findViewById(R.id.title_center_tv);

        homeSearchLayout = findViewById(R.id.title_home_search_layout);

        // The search layout and the search icon share one throttled listener, which is declared
        // further down.
        homeSearchLayout.setOnClickListener(searchClickListener);

        searchImage=findViewById(R.id.title_search_iv);
        searchImage.setOnClickListener(searchClickListener);

        rightImage = (ImageView) findViewById(R.id.title_right_iv);
        rightNewImage = (ImageView) findViewById(R.id.title_right_new_iv);

        rightImage.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onSingleClick(View v) {
                // Opens the message page URL from MessageBadgeUtil in a new web view activity.
                String url = MessageBadgeUtil.getMessageUrl();
                Intent intent = new Intent(MainActivity.this, CreateWebViewActivity.class);
                intent.putExtra(CreateWebViewActivity.EXTRA_URL, url);
                startActivity(intent);

                // The click is tracked only while HomeFragment is the current tab; for other tabs
                // `from` stays null and no event is sent.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
                if (fragment != null && fragment instanceof CordovaFragment) {
                    CordovaFragment cf = (CordovaFragment) fragment;
                    String from = null;
                    if (cf instanceof HomeFragment) {
                        from = "index";
                    }
                    if (!TextUtils.isEmpty(from)) {
                        AppUtils.trackEvent("message_entry_click", "from", from);
                    }
                }
            }
        });
    }

    private void hideTitleBar(final String tabTag) {
        // Called on every tab change and from setTitleBarVisible; this hides the title bar for
        // every tab.
        titleBar.setVisibility(View.GONE);
    }

    /**
     * 记录标题栏状态并刷新标题栏
     */
    public void setTitleBarVisible(boolean visible) {
        // Stores the flag, then refreshes the bar through hideTitleBar with the current tab tag.
        titleBarVisible = visible;
        hideTitleBar(tabHost.getCurrentTabTag());
    }

    private void initTabs() {
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        // setup() is required before tabs are added to a TabHost that is not inside a TabActivity.
        tabHost.setup();
        tabContainer = (LinearLayout) findViewById(R.id.main_tab);
        tabLayout = (LinearLayout) findViewById(R.id.tabLayout);
        contentFrame = (FrameLayout) findViewById(R.id.realtabcontent);

        // The TabManager constructor registers it as tabHost's tab change listener, so every later
        // tab change goes through TabManager.onTabChanged.
        tabManager = new TabManager(this, tabHost, R.id.realtabcontent);

        // These indicators belong to TabHost's own TabWidget; the clickable MainTabImgLayout bar
        // is built separately in buildTabBar.
        View tabHomeIndicator = LayoutInflater.from(this).inflate(R.layout.fragment_main_tab_indicator, null);
        View tabPortalIndicator = LayoutInflater.from(this).inflate(R.layout.fragment_main_tab_indicator, null);
        View tabDiscoverIndicator = LayoutInflater.from(this).inflate(R.layout.fragment_main_tab_indicator, null);
        View tabCartIndicator = LayoutInflater.from(this).inflate(R.layout.fragment_main_tab_indicator, null);
        View tabPersonalIndicator = LayoutInflater.from(this).inflate(R.layout.fragment_main_tab_indicator, null);

        ImageView tabHomeImage = (ImageView) tabHomeIndicator.findViewById(R.id.icon);
        tabHomeImage.setImageResource(R.drawable.main_tab_indicator_home);
        TextView tabHomeTextView = (TextView) tabHomeIndicator.findViewById(R.id.text);

        ImageView tabPortalImage = (ImageView) tabPortalIndicator.findViewById(R.id.icon);
        tabPortalImage.setImageResource(R.drawable.main_tab_indicator_category);
        TextView tabPortalTextView = (TextView) tabPortalIndicator.findViewById(R.id.text);


        ImageView tabDiscoverImage = (ImageView) tabDiscoverIndicator.findViewById(R.id.icon);
        tabDiscoverImage.setImageResource(R.drawable.main_tab_indicator_home);
        TextView tabDiscoverTextView = (TextView) tabDiscoverIndicator.findViewById(R.id.text);

        ImageView tabCartImage = (ImageView) tabCartIndicator.findViewById(R.id.icon);
        tabCartImage.setImageResource(R.drawable.main_tab_indicator_cart);

        ImageView tabPersonalImage = (ImageView) tabPersonalIndicator.findViewById(R.id.icon);
        tabPersonalImage.setImageResource(R.drawable.main_tab_indicator_personal);
        TextView tabPersonalTextView = (TextView) tabPersonalIndicator.findViewById(R.id.text);

        // The order here fixes TabHost indexes 0 to 4, which the LogDispatcher index and the bar
        // child order both rely on. The first addTab makes TabHost select tab 0, and that reaches
        // onTabChanged, so the home fragment is created during initTabs.
        tabManager.addTab(tabHost.newTabSpec(TAB_HOME).setIndicator(tabHomeIndicator), HomeFragment.class, 1, 0);
        tabManager.addTab(tabHost.newTabSpec(TAB_CATEGORY).setIndicator(tabPortalIndicator), PortalFragment.class, 2, 0);
        tabManager.addTab(tabHost.newTabSpec(TAB_DISCOVERY).setIndicator(tabDiscoverIndicator), DiscoverFragment.class, 3, 0);
        tabManager.addTab(tabHost.newTabSpec(TAB_CART).setIndicator(tabCartIndicator), CartFragment.class, 4, 0);
        tabManager.addTab(tabHost.newTabSpec(TAB_PERSONAL).setIndicator(tabPersonalIndicator), ProfileFragment.class, 5, 0);
        setupTabHostListener();
    }

    @SuppressLint("NewApi")
    public void setupTabHostListener() {
        // addOnAttachStateChangeListener exists from API 12 (HONEYCOMB_MR1) on, so older devices
        // skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            tabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                }

                @Override
                public void onViewAttachedToWindow(View v) {
                    // TabHost adds itself as a touch-mode listener when it is attached; removing
                    // it here stops TabHost from reacting to touch-mode changes.
                    tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(tabHost);
                }
            });
        }
    }

    /**
     * 注册消息监听器
     */
    private void registerNavigationListener() {
        // LogDispatcher keeps one listener, which onDestroy clears. The callbacks may arrive off
        // the UI thread, so each one is posted with runOnUiThread.
        LogDispatcher.setListener(new LogDispatcher.LogListener() {

            @Override
            public void onState(final boolean switchTab, final int index, final int count) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // With switchTab true, index picks the tab; with false, index and count
                        // set a badge. For example, onState(false, 3, 2) shows 2 on the cart tab,
                        // and an index outside 0 to 4 with switchTab true is ignored.
                        if (switchTab) {
                            if (index >= 0 && index <= 4) {
                                // setCurrentTab triggers TabManager.onTabChanged, which swaps the
                                // fragment; the tag mapping below follows the order of addTab in
                                // initTabs.
                                tabHost.setCurrentTab(index);
                                switch (index) {
                                    case 0:
                                        currentTabTag = TAB_HOME;
                                        break;
                                    case 1:
                                        currentTabTag = TAB_CATEGORY;
                                        break;
                                    case 2:
                                        currentTabTag = TAB_DISCOVERY;
                                        break;
                                    case 3:
                                        currentTabTag = TAB_CART;
                                        break;
                                    case 4:
                                        currentTabTag = TAB_PERSONAL;
                                        break;
                                }
                                updateSelectedTab();

                                // Syncing lastTabTag makes a later bar click on the same tab a
                                // no-op in onTabClicked.
                                lastTabTag = currentTabTag;
                            }
                        } else {
                            setTabBadge(index, count);
                        }
                    }

                });
            }

            @Override
            public void onLog(final String tabId, final String tabUrl) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // replaceUrl is true here, so the tab's fragment navigates only when the
                        // URL differs from its current one.
                        selectTabForPush(tabId, tabUrl, true);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Static state in other classes outlives this activity, so listener, cache, initializer,
        // image check time and message cookies are reset for the next MainActivity.
        LogDispatcher.clearListener();
        UpdateManager.cleanOldVersions();

        unregisterScaleReceiver();
        BlankWebViewCache.getInstance().release();
        AppInitializer.reset();
        MainImageManager.lastCheckTime = 0L;
        MessageBadgeUtil.clearCookies();
    }

    /**
     * 新特性页返回指定结果时结束当前activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new-feature screen ends the app's main screen by returning result code 10.
        if (resultCode == MainActivity.NEW_FEATURE_REQUEST_CODE) {
            finish();
        }
    }

    // =============== 显示新特性页================================================
    /**
     * 判断是否就要显示公告介绍界面
     */
    private boolean isNewFeatureToShow() {
        // If the package lookup fails, versionCode stays 0 and the screen is never shown. For
        // example, stored 0 and versionCode 25 shows the screen and stores 25; on the next launch
        // 25 < 25 is false, so nothing is shown.
        boolean isNewFeatureToShow = false;
        int versionCode = 0;

        try {
            versionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int shownPrefsVer = preferences.getInt(PREF_NEW_FEATURE_VERSION, 0);
        if (shownPrefsVer < versionCode) {
            isNewFeatureToShow = true;
        }

        // showNewFeatureOnFirstLaunch is true, so every version upgrade shows the screen; were it
        // false, only a fresh install with stored 0 would. commit() writes the value before the
        // method returns.
        if (isNewFeatureToShow && (showNewFeatureOnFirstLaunch || shownPrefsVer == 0)) {
            preferences.edit().putInt(PREF_NEW_FEATURE_VERSION, versionCode).commit();
        } else {
            isNewFeatureToShow = false;
        }

        return isNewFeatureToShow;
    }

    /**
     * 执行伸缩动画
     */
    private void playScaleAnimation() {
        // Grows tabHost from zero to full size around its centre over 1000 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1000);
        tabHost.startAnimation(scaleAnimation);
    }

    /**
     * Registered only when the new-feature screen starts; onReceive checks the same action string.
     */
    private void registerScaleReceiver() {
        scaleReceiver = new ScaleAnimationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("new_feature_scale_animation_broadcast");
        registerReceiver(scaleReceiver, filter);
    }

    private void unregisterScaleReceiver() {
        if (scaleReceiver != null) {
            unregisterReceiver(scaleReceiver);
        }
    }

    /**
     * An inner class so that it can call playScaleAnimation on this activity.
     */
    class ScaleAnimationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("new_feature_scale_animation_broadcast".equals(intent.getAction())) {
                playScaleAnimation();
            }
        }

    }

    /**
     * Rebuilds all five bar items from scratch. Server items are matched by 1-based position, so
     * position 3 fills index 2 (discovery). Items with no match, or every item when data is null,
     * use the local drawables. Tab 0 starts selected, and the selection calls at the end may
     * override that.
     */
    private void buildTabBar(ArrayList<MainImageItem> data) {

        tabContainer.removeAllViews();
        // The bar height is the largest of the tabs' maximum image heights, and the content bottom
        // margin is the largest of their minimum heights. For example, heights 120 and 96 give a
        // bar 120 high with a margin of 96.
        int maxtabHeight = 0;
        int mintabHeight = 0;
        for (int i = 0; i < 5; i++) {
            MainTabImgLayout tab = new MainTabImgLayout(this);

            MainImageItem mainTab = null;
            if (data != null) {
                int size = data.size();
                for (int j = 0; j < size; j++) {
                    MainImageItem item = data.get(j);
                    // tab顺序，后台是从1开始计算的
                    if (i == item.position - 1) {
                        mainTab = item;
                        tab.setMainTabInfo(item);
                        break;
                    }
                }
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 with wrap_content gives the five items equal shares of the leftover width.
            lp.weight = 1;
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            String tag = null;
            switch (i) {
                case 0:
                    tag = "home";
                    tab.setTabImages(mainTab, R.drawable.main_tab_indicator_home, R.drawable.tab1_background,
                            R.drawable.home);
                    tab.setIsSelect(true);
                    break;
                case 1:
                    tag = "category";
                    tab.setTabImages(mainTab, R.drawable.main_tab_indicator_category, R.drawable.tab1_background,
                            R.drawable.toycity);
                    break;
                case 2:
                    tag = "discovery";
                    tab.setTabImages(mainTab, R.drawable.main_tab_indicator_discovery, R.drawable.tab1_background,
                            R.drawable.discovery);
                    break;
                case 3:
                    tag = "cart";
                    tab.setTabImages(mainTab, R.drawable.main_tab_indicator_cart, R.drawable.tab1_background,
                            R.drawable.cart);
                    break;
                case 4:
                    tag = "personal";
                    tab.setTabImages(mainTab, R.drawable.main_tab_indicator_personal, R.drawable.tab1_background,
                            R.drawable.profile);
                    break;
                default:
                    break;
            }


            // 获取所有tab图片的最大最小高度
            int currentMaxTabHeight = tab.getTabImgMaxHightFromLocal();
            int currentMinTabHeight = tab.getTabImgMinHightFromLocal();

            // 分别取最大值
            maxtabHeight = maxtabHeight <= currentMaxTabHeight ? currentMaxTabHeight : maxtabHeight;
            mintabHeight = mintabHeight <= currentMinTabHeight ? currentMinTabHeight : mintabHeight;


            tab.setLayoutParams(lp);
            // tag_first holds the tab tag and tag_second the server item whose url onTabClicked
            // loads; default items have no second tag.
            tab.setTag(R.id.tag_first, tag);
            if (mainTab != null) {
                tab.setTag(R.id.tag_second, mainTab);
            }
            // Each item routes its clicks through onTabClicked, which switches the tab and fixes
            // the highlight.
            tab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onTabClicked(v);
                }
            });
            tabContainer.addView(tab);
        }

        // 请求到的最大最小值高度
        Logger.info("req", "获取到的高度最大，最小为：" + maxtabHeight + "," + mintabHeight);


        // 设置到tab中，如果最大最小值有一个为0，就使用默认的高度
        if (mintabHeight != 0 && maxtabHeight != 0) {

            // tab条的高度
            RelativeLayout.LayoutParams tabLayoutParams = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
            // This runs only when both heights are non-zero; otherwise the layout keeps its
            // current height and margin.
            tabLayoutParams.height = maxtabHeight;
            tabLayout.setLayoutParams(tabLayoutParams);
            tabLayout.requestLayout();

            // container的显示的bottomMargin
            RelativeLayout.LayoutParams contentFrameLayoutParams = (RelativeLayout.LayoutParams) contentFrame
                    .getLayoutParams();
            contentFrameLayoutParams.bottomMargin = mintabHeight;
            contentFrame.setLayoutParams(contentFrameLayoutParams);
            contentFrame.requestLayout();
        }

        // currentTabTag is applied first, then restoreSelectedTab applies lastTabTag, which takes
        // over once any tab has been chosen.
        if (!TextUtils.isEmpty(currentTabTag)) {
            updateSelectedTab();
        }

        restoreSelectedTab();
    }

    private void loadTabConfig() {
        // The callback may come off the UI thread and after the activity has begun finishing, so
        // it returns early in that case and rebuilds the bar on the UI thread. A failed fetch
        // keeps the current bar.
        MainImageManager.checkUpdate(new MainImageManager.UpdateCallback() {

            @Override
            public void onResult(final boolean isSuccess, final ArrayList<MainImageItem> data) {
                if(isFinishing()){
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isSuccess) {
                            buildTabBar(data);
                        }
                    }
                });
            }
        });
    }

    private void onTabClicked(View v) {
        String tag = (String) v.getTag(R.id.tag_first);
        // A click on the tab that was last chosen is ignored; for example, tapping cart twice
        // switches only once.
        if (tabHost == null || TextUtils.isEmpty(tag) || lastTabTag.equals(tag)) {
            return;
        }

        lastTabTag = tag;

        MainImageItem item = (MainImageItem) v.getTag(R.id.tag_second);

        // setCurrentTabByTag runs onTabChanged synchronously, and that sets lastTabInfo to the new
        // tab, so the fragment used below belongs to the tab just clicked.
        tabHost.setCurrentTabByTag(tag);

        if (item != null && !TextUtils.isEmpty(item.url) && tabManager != null
                && tabManager.lastTabInfo.fragment != null) {
            // A server item with a url makes the new tab's fragment load that url.
            CordovaFragment fragment = (CordovaFragment) tabManager.lastTabInfo.fragment;
            fragment.navigateTo(item.url);
        }

        // 重置tab图片
        int count = tabContainer.getChildCount();
        // The highlight moves to the clicked view by identity, and every other item is cleared.
        for (int i = 0; i < count; i++) {
            MainTabImgLayout tab = (MainTabImgLayout) tabContainer.getChildAt(i);
            if (tab == v) {
                tab.setIsSelect(true);
            } else {
                tab.setIsSelect(false);
            }
        }
    }

    /** 标题栏：右边searchimg点击事件 */
    private View.OnClickListener searchClickListener = new ThrottledClickListener() {

        @Override
        public void onSingleClick(View v) {
            // Sends the 'searchBtnClick' window event into the current tab's Cordova web view and
            // tracks the click.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
            if (fragment != null && fragment instanceof CordovaFragment) {
                CordovaFragment cf = (CordovaFragment) fragment;
                cf.getWebView().sendJavascript("cordova.fireWindowEvent('searchBtnClick')");
                Logger.debug("header", "sendJavascript searchBtnClick");
                AppUtils.trackEvent("search_click");
            }
        }

    };

    /**
     * 保存当前tab
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "tab_tag"; the value may be null when no tab was set through LogDispatcher
        // or a restore.
        outState.putString("tab_tag", currentTabTag);
    }

    /**
     * 恢复之前保存的当前tab
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved tag is applied to tabHost, and that reaches onTabChanged.
        if (savedInstanceState == null || tabHost == null) {
            return;
        }
        currentTabTag = savedInstanceState.getString("tab_tag");
        tabHost.setCurrentTabByTag(currentTabTag);
    }

    /**
     * 更新标签的选中状态
     */
    private void updateSelectedTab() {
        // Needs a non-null currentTabTag; buildTabBar checks this before it calls, and onState
        // sets the tag first.
        int count = tabContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            MainTabImgLayout tab = (MainTabImgLayout) tabContainer.getChildAt(i);

            String tag = (String) tab.getTag(R.id.tag_first);
            if (currentTabTag.equals(tag)) {
                tab.setIsSelect(true);
            } else {
                tab.setIsSelect(false);
            }
        }
    }

    /**
     * 按上次选中的tab恢复选中状态
     */
    private void restoreSelectedTab() {
        // Does nothing until lastTabTag moves off "default", so the bar keeps whatever highlight
        // it already has.
        if (!"default".equals(lastTabTag)) {
            int count = tabContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                MainTabImgLayout tab = (MainTabImgLayout) tabContainer.getChildAt(i);
                String tag = (String) tab.getTag(R.id.tag_first);

                if (lastTabTag.equals(tag)) {
                    tab.setIsSelect(true);
                } else {
                    tab.setIsSelect(false);
                }
            }
        }
    }

    /**
     * 设置对应tab中显示的消息数
     * 
     * @param index tab位置
     * @param count 数目
     */
    private void setTabBadge(int index, int count) {
        // Only the item at the matching index gets the count; an index outside the bar changes
        // nothing.
        int childCount = tabContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            MainTabImgLayout item = (MainTabImgLayout) tabContainer.getChildAt(i);
            if (i == index) {
                item.setCount(count);
            }
        }
    }

    /**
     * 由于tab栏也是作为容器的一部分，进到某一层之后，tab栏需要隐藏起来
     * 
     * @param hidden true标识隐藏,false标识显示
     */
    public void setTabBarHidden(final boolean hidden) {
        // Posted to the UI thread so any thread can call it. Showing the bar resets the margin to
        // R.dimen.tab_bar_height, not to the image height set in buildTabBar.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) contentFrame
                        .getLayoutParams();
                if (hidden) {
                    tabLayout.setVisibility(View.GONE);
                    frameLayoutParams.bottomMargin = 0;
                } else {
                    tabLayout.setVisibility(View.VISIBLE);
                    frameLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
                }

                contentFrame.setLayoutParams(frameLayoutParams);
                contentFrame.requestLayout();
            }
        });

    }

    public void trackPage(String tabUrl) {
        // Forwards the page URL to AppUtils page tracking.
        AppUtils.trackPage(tabUrl);
    }

    /**
     * 切换标签的Manager对象
     */
    class TabManager implements TabHost.OnTabChangeListener {

        /**
         * 切换fragment并上报统计
         */
        @Override
        public void onTabChanged(final String tabId) {
            // Runs synchronously for each tab change, from bar clicks, LogDispatcher, restore and
            // the first addTab.
            hideTitleBar(tabId);
            TabManager.TabInfo newTab = tabs.get(tabId);

            // The transaction runs only when the tab really changes; the old fragment is hidden,
            // not removed, so its web view state is kept.
            if (lastTabInfo != newTab) {
                // 首先选择出来，对应的fragment转化为事务处理类
                FragmentTransaction fragmentTransaction = this.activity.getSupportFragmentManager().beginTransaction();
                if (lastTabInfo != null && lastTabInfo.fragment != null) {
                    fragmentTransaction.hide(lastTabInfo.fragment);
                }
                if (newTab != null) {
                    // A fragment with no view, because it was never created or its view was
                    // destroyed, is replaced by a new instance added under the tab tag.
                    if (newTab.fragment == null || newTab.fragment.getView() == null) {
                        newTab.fragment = Fragment.instantiate(this.activity, newTab.clazz.getName(), null);
                        fragmentTransaction.add(containerId, newTab.fragment, newTab.tag);
                    } else {
                        fragmentTransaction.show(newTab.fragment);
                    }
                }
                lastTabInfo = newTab;
                // executePendingTransactions runs the commit at once, so the findFragmentByTag
                // call below sees a fragment that was just added.
                fragmentTransaction.commit();
                // 强制当前队列中的事务都执行，
                this.activity.getSupportFragmentManager().executePendingTransactions();
            }

            // fragment激活
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tabId);
            if (currentFragment != null && currentFragment instanceof CordovaFragment) {
                CordovaFragment cf = (CordovaFragment) currentFragment;
                // The web view is refreshed on every tab change.
                cf.refreshWebView();
                Logger.debug("mainActivity", "call fragment resume");
            }

            // 自动检查升级
            UpdateManager.checkUpdate(MainActivity.this, false);

            // 当前tab页面的统计
            String from = null;
            // Tracking names: home is "index", category is "toy_city", and the others use their
            // own tag names.
            if (TAB_HOME.equals(tabId)) {
                from = "index";
            } else if (TAB_CATEGORY.equals(tabId)) {
                from = "toy_city";
            } else if (TAB_DISCOVERY.equals(tabId)) {
                from = "discovery";
            } else if (TAB_CART.equals(tabId)) {
                from = "cart";
            } else if (TAB_PERSONAL.equals(tabId)) {
                from = "profile";
            }
            if (!TextUtils.isEmpty(from)) {
                AppUtils.trackEvent("tab_click", "tab_name", from);
            }
        }

        class TabInfo {

            private final String tag;
            private final Class<?> clazz;
            private final int position;
            /**
             * Cached fragment for this tab, filled from the FragmentManager in addTab or created
             * in onTabChanged.
             */
            private Fragment fragment;
            private int flags;

            TabInfo(String tag, Class<?> clazz, int position, int flags) {
                this.tag = tag;
                this.clazz = clazz;
                this.position = position;
                this.flags = flags;
            }

        }

        /**
         * Gives TabHost an empty, zero-size view for each tab, because the real content lives in
         * the containerId frame.
         */
        class DummyTabContentFactory implements TabHost.TabContentFactory {

            private final Context context;

            public DummyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumHeight(0);
                v.setMinimumWidth(0);
                return v;
            }

        }

        /**
         * Keyed by tab tag; onTabChanged looks up the incoming tabId here.
         */
        private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
        private final FragmentActivity activity;
        private final TabHost tabHost;
        private final int containerId;
        /**
         * Null until the first tab change; onTabClicked reads it to reach the fragment that is now
         * showing.
         */
        TabInfo lastTabInfo;

        public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
            this.activity = activity;
            this.tabHost = tabHost;
            this.containerId = containerId;
            // Registering here means every TabHost tab change, including the first addTab, goes
            // through onTabChanged.
            this.tabHost.setOnTabChangedListener(this);
        }

        /**
         * 添加tab，并隐藏已存在的对应fragment
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, int position, int flags) {
            tabSpec.setContent(new TabManager.DummyTabContentFactory(activity));
            String tag = tabSpec.getTag();

            TabManager.TabInfo info = new TabManager.TabInfo(tag, clazz, position, flags);
            // After the activity is recreated, the FragmentManager may already hold a fragment
            // under this tag; it is reused and hidden so that restored fragments don't overlap,
            // and onTabChanged shows the selected one.
            info.fragment = this.activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isHidden()) {
                FragmentTransaction fragmentTransaction = this.activity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(info.fragment);
                fragmentTransaction.commit();
            }

            tabs.put(tag, info);
            tabHost.addTab(tabSpec);
        }

    }
}
