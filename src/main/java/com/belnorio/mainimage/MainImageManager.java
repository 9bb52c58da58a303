/*
 * Fetches the tab configuration and makes sure every image it names is cached before reporting
 * success. checkUpdate sends the stored updateTime with the request and parses the list with Gson.
 * downloadImages then fetches only the image URLs that have no cached file, saving each one under
 * a name derived from its URL. onChecked records the new updateTime and lastCheckTime. Callers use
 * isUpToDate to skip checks within five minutes of a success, and getBitmap reads a cached image
 * back. Callbacks may run on HTTP threads.
 */
package com.belnorio.mainimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.belnorio.common.EnvConfig;
import com.belnorio.http.HttpClient;
import com.belnorio.util.AppInitializer;
import com.belnorio.util.AppUtils;
import com.belnorio.util.FileUtil;
import com.belnorio.util.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载并缓存后台配置的tab图片
 *
 * 接口：GET EnvConfig.getBaseUrl() + "/api/main_tabs"，header updateTime为上次配置的更新时间，返回
 * {"code":0,"data":{"updateTime":..,"list":[{"position":1,"url":"","image":"","imageSelect":"",
 * "backgroundImg":"","backgroundImgSelect":""}]}}
 */
public class MainImageManager {

    private static final String TAG = "MainImageManager";
    private static final String TABS_PATH = "/api/main_tabs";
    /** 图片缓存目录 */
    private static final String CACHE_DIR = "mainimage";
    /** 两次检查的最短间隔 */
    private static final long CHECK_INTERVAL_MILLIS = 5 * 60 * 1000L;

    /** 上次检查成功的时间 */
    public static long lastCheckTime;

    /** 上次取到的配置的更新时间（后台返回） */
    private static long updateTime;

    public interface UpdateCallback {
        void onResult(boolean isSuccess, ArrayList<MainImageItem> data);
    }

    private MainImageManager() {
    }

    /**
     * 距上次检查成功是否还不到检查间隔
     */
    public static boolean isUpToDate() {
        // Example: after a success at time t, a call at t + 299999 ms returns true and a call at t
        // + 300000 ms returns false. While lastCheckTime is still 0 the result is false.
        return System.currentTimeMillis() - lastCheckTime < CHECK_INTERVAL_MILLIS;
    }

    /**
     * 请求tab配置并下载其中的图片，完成后回调（可能在任意线程）
     */
    public static void checkUpdate(final UpdateCallback callback) {
        // updateTime starts at 0 and changes only after a check in which every image downloaded,
        // so a failed check sends the old value again next time.
        HttpClient.getInstance().requestWithUpdateTime(EnvConfig.getBaseUrl() + TABS_PATH, updateTime,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.info(TAG, "" + e);
                        callback.onResult(false, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ArrayList<MainImageItem> items = null;
                        // Stays 0 when the data object has no updateTime, because optLong returns
                        // 0 for a missing key.
                        long time = 0;
                        try {
                            if (response.isSuccessful()) {
                                JSONObject json = new JSONObject(AppInitializer.readToString(response.body().byteStream()));
                                JSONObject data = json.optJSONObject("data");
                                JSONArray list = data != null ? data.optJSONArray("list") : null;
                                // A non-zero code or a missing list leaves items null, which
                                // reports failure. An empty list is still a success, and
                                // downloadImages then finds nothing to fetch.
                                if (json.optInt("code") == 0 && list != null) {
                                    time = data.optLong("updateTime");
                                    items = new Gson().fromJson(list.toString(),
                                            new TypeToken<ArrayList<MainImageItem>>() {}.getType());
                                }
                            }
                        } catch (Exception e) {
                            // Read, JSON and Gson errors all count as a failed check.
                            Logger.exception(TAG, e);
                        } finally {
                            // Closed in finally so the response is released whether parsing
                            // succeeded or threw.
                            response.close();
                        }

                        if (items == null) {
                            callback.onResult(false, null);
                        } else {
                            // The result is delivered only after the response is closed, still on
                            // the network callback thread.
                            downloadImages(items, time, callback);
                        }
                    }
                });
    }

    /**
     * 下载配置中尚未缓存的图片；全部下载成功才算检查成功
     */
    private static void downloadImages(final ArrayList<MainImageItem> items, final long time,
                                       final UpdateCallback callback) {
        // A LinkedHashSet drops repeats, so an image shared by several tabs, or used for both
        // states, is downloaded once and counted once in pending.
        Set<String> urls = new LinkedHashSet<String>();
        for (MainImageItem item : items) {
            addIfNotCached(urls, item.image);
            addIfNotCached(urls, item.imageSelect);
            addIfNotCached(urls, item.backgroundImg);
            addIfNotCached(urls, item.backgroundImgSelect);
        }
        // When every image is already cached, the check succeeds at once without any image
        // request.
        if (urls.isEmpty()) {
            onChecked(items, time, callback);
            return;
        }

        // pending counts the requests still outstanding and failed records any error; whichever
        // request finishes last reports the single result.
        final AtomicInteger pending = new AtomicInteger(urls.size());
        final AtomicBoolean failed = new AtomicBoolean(false);
        // All requests start together, and one failure cancels none of the others, so their files
        // are still saved and skipped on the next check.
        for (final String url : urls) {
            HttpClient.getInstance().requestGet(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, url + ":" + e);
                    failed.set(true);
                    finishOne();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Uses the same URL-to-file mapping as addIfNotCached and getBitmap, so a
                    // saved file is found by both.
                    File file = getCacheFile(url);
                    boolean saved = false;
                    FileOutputStream out = null;
                    try {
                        if (response.isSuccessful()) {
                            out = new FileOutputStream(file);
                            AppInitializer.copy(response.body().byteStream(), out);
                            saved = true;
                        }
                    } catch (IOException e) {
                        Logger.info(TAG, url + ":" + e);
                    } finally {
                        AppInitializer.close(out);
                        response.close();
                    }
                    // This covers a non-success status, where no file was opened, and a copy
                    // error, where a partial file may exist.
                    if (!saved) {
                        // A partly written file would be taken as downloaded.
                        file.delete();
                        failed.set(true);
                    }
                    finishOne();
                }

                private void finishOne() {
                    // Only one completion can take decrementAndGet to zero, so the result is
                    // reported exactly once. Example: three URLs where one fails; the third
                    // completion brings pending to 0, sees failed and reports false, leaving
                    // updateTime unchanged.
                    if (pending.decrementAndGet() == 0) {
                        if (failed.get()) {
                            callback.onResult(false, null);
                        } else {
                            onChecked(items, time, callback);
                        }
                    }
                }
            });
        }
    }

    private static void onChecked(ArrayList<MainImageItem> items, long time, UpdateCallback callback) {
        // Both values change only on full success, so a partly cached configuration is requested
        // and checked again on the next call.
        updateTime = time;
        lastCheckTime = System.currentTimeMillis();
        callback.onResult(true, items);
    }

    private static void addIfNotCached(Set<String> urls, String url) {
        // Null or empty addresses are skipped, and any existing file counts as cached whatever its
        // content.
        if (!TextUtils.isEmpty(url) && !getCacheFile(url).exists()) {
            urls.add(url);
        }
    }

    /** 图片地址对应的缓存文件，以地址的sha1命名 */
    private static File getCacheFile(String url) {
        // FileUtil.getCacheFile picks the external cache while storage is mounted and the internal
        // cache otherwise, so after a change of storage state earlier downloads are not found and
        // are fetched again.
        return FileUtil.getCacheFile(CACHE_DIR, AppUtils.sha1(url));
    }

    /**
     * 已下载的图片，未下载时返回null
     */
    public static Bitmap getBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File file = getCacheFile(url);
        if (!file.exists()) {
            return null;
        }
        // decodeFile returns null for a file it cannot decode, so a damaged cache file also gives
        // null.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
