/*
 * Application subclass that fills process-wide statics and starts app services. attachBaseContext
 * installs MultiDex, publishes appContext and reads versionName. onCreate then picks the local H5
 * bundle version: it reuses a folder already unpacked under files/h5, or unpacks the zip shipped
 * in assets/h5 on a worker thread, and h5Version stays unset until that worker finishes. Push, the
 * repeating notification start and web debugging are set up only in the process whose name equals
 * the package name.
 */
package com.belnorio.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.belnorio.asset.UpdateManager;
import com.belnorio.service.NotificationService;
import com.belnorio.util.AppUtils;
import com.belnorio.util.FileUtil;
import com.belnorio.util.Logger;
import com.belnorio.video.VideoConfigTools;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Process-wide state shared through statics. appContext and versionName are set in
 * attachBaseContext; ionicVersion and h5Version are set in onCreate, and h5Version may be set
 * later on a worker thread.
 */
public class App extends Application {

    public static Context appContext;
    //h5版本号
    public static String h5Version;
    //ionic
    public static String ionicVersion;
    public static String versionName;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex must be installed before any class from a secondary dex is loaded, so it runs
        // right after the base context is attached.
        MultiDex.install(this);
        // Set this early because AppConstants.PathConstants and EnvConfig read App.appContext in
        // static initializers and methods.
        appContext = this;

        /**
         * 全局获取版本名称
         */
        try {
            versionName = getPackageManager().getPackageInfo
                    (getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure versionName stays null.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ionicVersion = UpdateManager.getIonicVersion();

        // 若H5包已解压到本地则直接使用，否则在后台线程中解压assets里的H5包
        String jsV = UpdateManager.getJsVersion();
        // The stored version counts only if it is non-empty, not "0", and its folder exists; for
        // example "3.2.1" requires files/h5/3.2.1/.
        if (!TextUtils.isEmpty(jsV) && !"0".equals(jsV) && new File(appContext.getFilesDir().getAbsolutePath()
                + "/h5/" + jsV +File.separator).exists()) {
            h5Version = jsV;
        } else {
            //主线程里面不要执行耗时的操作，所以单独开启一个线程去将文件解压复制
            Thread loadingThread = new Thread(new Runnable()
            {
                public void run()
                {
                    loadH5Assets();
                }
            });
            // The unzip runs off the main thread, and loadH5Assets assigns h5Version when it ends.
            loadingThread.start();
        }

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        //进程判定
        initMainProcess();
        new VideoConfigTools(App.this).init();
    }

    private void initMainProcess() {
        // Other processes of the app skip this, and a null process name also fails the check.
        if (isMainProcess(getPackageName())) {
            Logger.info("common", "initialize for main process...");

            // 个推
            Logger.debug("push", "initializing PushManager...");
            PushManager.getInstance().initialize(getApplicationContext());

            NotificationService.scheduleRepeatingStart(this);

            // 调试
            if (!EnvConfig.isOnlineBuild()) {
                AppUtils.enableWebDebugging();
            }
        }
    }

    /**
     * 判断当前进程是否为给定进程
     */
    public boolean isMainProcess(String processName) {
        return processName.equals(getCurrentProcessName());
    }

    /**
     * 获得当前进程的名字
     *
     * @return 进程名称
     */
    public String getCurrentProcessName() {
        // Finds this process by matching Process.myPid() against the running app list; it returns
        // null when the ActivityManager or a matching entry is missing.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        int myPid = Process.myPid();
        if (runningApps != null) {
            for (int i = 0; i < runningApps.size(); i++) {
                if (runningApps.get(i).pid == myPid) {
                    return runningApps.get(i).processName;
                }
            }
        }
        return null;
    }

    /**
     * 将assets中的H5压缩包解压到本地，压缩包文件名即版本号
     */
    private void loadH5Assets() {
        AssetManager assets = appContext.getAssets();
        String assetsFileName = "";
        String newVersion="";
        // Only the first entry of assets/h5 is used, and its name minus the last extension is the
        // version: "3.2.1.zip" gives "3.2.1". If listing fails, both names stay empty.
        try {
            Logger.info("info", "开始加载解压："+System.currentTimeMillis());
            //获取ZIP文件名称通过AssetManager.list()这里为约定，把ZIP包放到此文件夹中
            assetsFileName = assets.list("h5")[0];
            //获得h5包的版本号
            newVersion=assetsFileName.substring(0,assetsFileName.lastIndexOf("."));
            Logger.info("config", "asset h5 zip file name : " + assetsFileName);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("config", e.getMessage());
        }
        //当配置中没有版本号或对应的H5文件夹不存在时，解压assets中的h5包
        String oldJsVersion = UpdateManager.getJsVersion();
        // The version is read again rather than reused from onCreate, and "0" counts as absent
        // here too.
        if (TextUtils.isEmpty(oldJsVersion) || "0".equals(oldJsVersion) || !new File(appContext.getFilesDir().getAbsolutePath()
                + "/h5/" + oldJsVersion +File.separator).exists()) {
            // Unpacks into H5_DIR + version + "/", which is the same files/h5/<version>/ path that
            // onCreate checks.
            try {
                Logger.info("config", "assets h5 new!");
                //解压assets中的ZIP文件，成功返回true,否则返回false
                boolean result = FileUtil.saveAndUnzip(assets.open("h5" + File.separator + assetsFileName),
                        AppConstants.PathConstants.H5_DIR + newVersion + File.separator);
                //解压成功之后更新配置,文件名规范一定是：版本号.zip
                if (result) {
                    // Only a successful unzip replaces the stored version; on failure the old
                    // value is kept.
                    oldJsVersion=newVersion;
                    UpdateManager.setJsVersion(newVersion);
                    Logger.info("config", "update h5 data success! version:" + newVersion);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("config", e.getMessage());
            }
        }
        // h5Version receives the old stored version or the newly unpacked one, whichever stands
        // after the steps above.
        h5Version = oldJsVersion;
        Logger.info("info", "结束加载解压："+System.currentTimeMillis());
    }

}
