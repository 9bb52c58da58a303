/*
 * Splash screen. onCreate starts a background thread that waits for BlankWebViewCache to be ready,
 * then runs a skippable two-second countdown before opening MainActivity; CordovaCacheActivity is
 * launched alongside it to set up that cache. Meanwhile loadStartPage asks the server for
 * start-page data, and loadSplashImage looks for the image in a static weak-reference map, then
 * the file cache, then the network, before showSplash fades it in. Taps on the image or on the
 * countdown set volatile flags that the countdown thread reads, and a tapped image adds linkUrl to
 * the MainActivity intent.
 */
package com.belnorio.control;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import com.belnorio.R;
import com.belnorio.common.App;
import com.belnorio.common.BaseActivity;
import com.belnorio.common.BlankWebViewCache;
import com.belnorio.common.EnvConfig;
import com.belnorio.http.HttpClient;
import com.belnorio.util.AppInitializer;
import com.belnorio.util.AppUtils;
import com.belnorio.util.FileUtil;
import com.belnorio.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {

    /**
     * Countdown length in ms. It is counted in 20 ms steps that start only after the blank web
     * view is ready, so the splash stays on screen longer than this.
     */
    private static final long WAIT_MILLIS = 2000;
    private static final String LOG_TAG = "LaunchActivity";

    private ImageView splashView;
    private ImageView logoView;
    private TextView timeView;
    private Bitmap splashBitmap;
    private AlphaAnimation fadeIn;
    private String startUrl;
    private String linkUrl;
    private int imageHeight;
    /**
     * Both flags are volatile because click handlers set them on the UI thread and the launch-init
     * thread reads them.
     */
    private volatile boolean startPageClicked;
    private volatile boolean skipClicked;
    /**
     * Sent as the size query parameter of the start-page request.
     */
    private int imageCount = 5;

    /**
     * Static, so it outlives this activity instance within the process. It is cleared before each
     * put, so it holds at most one entry, and the weak reference lets the bitmap be collected.
     */
    private static HashMap<String, WeakReference<Bitmap>> bitmapCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        if (!isFinishing()) {
            startUrl = getIntent().getStringExtra("extra_url");
            initViews();
            // The countdown thread starts first and blocks until the cache is ready;
            // CordovaCacheActivity, launched next, is what initialises that cache.
            waitAndLaunch(MainActivity.class, getIntent().getExtras());
            CordovaCacheActivity.launch(this);
        }
    }

    private void initViews() {
        logoView = (ImageView) findViewById(R.id.launcher_logo_img);
        splashView = (ImageView) findViewById(R.id.splash_img);
        // 345/1080 of the screen width: 345 px on a 1080-wide screen, 230 px on a 720-wide one.
        // Multiplying before dividing avoids losing the fraction in integer division.
        imageHeight = 345 * AppUtils.getScreenWidth(App.appContext) / 1080;
        ((RelativeLayout.LayoutParams) splashView.getLayoutParams()).height = imageHeight;
        logoView.requestLayout();
        loadStartPage();
        timeView = (TextView) findViewById(R.id.time);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipClicked = true;
            }
        });
    }

    private void loadStartPage() {
        splashView = (ImageView) findViewById(R.id.splash_img);
        Request request = new Request.Builder().url(EnvConfig.getBaseUrl() + "/api/start_page?size=" + imageCount).build();
        HttpClient.getInstance().enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on an OkHttp thread. Failures, non-success codes and parse errors are
                // ignored: the splash stays blank and the countdown is not affected.
                boolean isSuccessful = response.isSuccessful();
                try {
                    if (isSuccessful) {
                        String responseText = AppInitializer.readToString(response.body().byteStream());
                        JSONObject jsons = new JSONObject(responseText);
                        JSONObject data = jsons.optJSONObject("data");
                        // A code of 0 stores linkUrl and loads the image; any other code deletes
                        // the cached "img" directory. A missing data object is caught by the catch
                        // below.
                        if (jsons.optInt("code") == 0) {
                            String imageUrl = data.optString("imageUrl");
                            linkUrl = data.optString("linkUrl");
                            loadSplashImage(imageUrl);
                        } else {
                            //失败就清空缓存
                            FileUtil.deleteRecursively(FileUtil.getCacheDir("img"));
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void loadSplashImage(final String imageUrl) {

        // The last path segment is the key for both the memory and the disk cache: ".../x/a.jpg"
        // gives "a.jpg". A URL with no slash gives the whole string, because lastIndexOf returns
        // -1.
        final String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
        if (bitmapCache != null) {
            WeakReference<Bitmap> reference = bitmapCache.get(fileName);
            splashBitmap = reference != null ? reference.get() : null;
            if (splashBitmap != null) {
                Logger.info("info", "Launcher img from cache");
                showSplash();
                return;
            }
        }
        final File file = FileUtil.getCacheFile("img", fileName);
        splashBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (splashBitmap != null) {
            Logger.info("info", "Launcher img from file");
            showSplash();
            if (bitmapCache == null) {
                bitmapCache = new HashMap<String, WeakReference<Bitmap>>();
            }
            // Clearing before put keeps only the latest image in memory.
            bitmapCache.clear();
            bitmapCache.put(fileName, new WeakReference<Bitmap>(splashBitmap));
        } else {
            // Neither cache has the image, so it is downloaded; the callback runs on an OkHttp
            // thread.
            Request request = new Request.Builder().url(imageUrl).build();
            HttpClient.getInstance().enqueue(request, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        InputStream is = response.body().byteStream();
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            // Scaled to the screen width by screen height minus imageHeight, so a
                            // 1080×1920 screen gives 1080×1575. The decoded original is recycled
                            // only when createScaledBitmap returned a different bitmap.
                            splashBitmap = Bitmap.createScaledBitmap(bitmap, AppUtils.getScreenWidth(App.appContext),
                                    AppUtils.getScreenHeight(App.appContext) - imageHeight, true);
                            if (bitmap != splashBitmap) {
                                bitmap.recycle();
                            }
                            if (bitmapCache == null) {
                                bitmapCache = new HashMap<String, WeakReference<Bitmap>>();
                            }
                            bitmapCache.clear();
                            bitmapCache.put(fileName, new WeakReference<Bitmap>(splashBitmap));
                            Logger.info("info", "Launcher img from service");
                            // The image is shown before the disk write so saving does not delay
                            // it. It is saved as JPEG at quality 90 under fileName, so the next
                            // launch finds it in the file cache.
                            showSplash();
                            FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
                            splashBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for both successful and failed responses, so the response is always
                    // released.
                    response.close();
                }
            });
        }
    }

    /**
     * May run on an OkHttp thread, so the bitmap is set on the UI thread. The click listener is
     * only attached once an image has been found, so taps before that do not set startPageClicked.
     */
    private void showSplash() {
        if (fadeIn == null) {
            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(800);
            fadeIn.setFillAfter(true);
        }
        if (!isFinishing() && splashBitmap != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashView.setImageBitmap(splashBitmap);
                    splashView.startAnimation(fadeIn);
                }
            });
        }
        splashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPageClicked = true;
            }
        });
    }

    private void waitAndLaunch(final Class<?> cls, final Bundle bundle) {

        new Thread("launch-init") {
            @Override
            public void run() {
                //初始化bolnk
                BlankWebViewCache.getInstance().waitUntilBlankReady();
                // -1 never equals a computed value, so the first loop pass always updates the
                // countdown.
                int index = -1;
                int indexNew;
                long timeRemain = WAIT_MILLIS;
                while (timeRemain > 0 && !skipClicked) {
                    try {
                        // ceil of the remaining seconds: 2000 and 1980 ms give 2, 1000 and 980 ms
                        // give 1. The text view only updates when this number changes.
                        indexNew = (int) Math.ceil(timeRemain / 1000f);
                        if (indexNew != index) {
                            index = indexNew;
                            updateCountdown(index);
                        }
                        // Each pass takes off exactly 20 ms whatever sleep really took, so the
                        // measured wait is not exact.
                        Thread.currentThread().sleep(20);
                        timeRemain -= 20;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the countdown early, and the launch still happens.
                        break;
                    }
                }
                // Skipped if the activity is already finishing. Otherwise the target starts from
                // this background thread, after a skip or when the countdown runs out.
                if (!isFinishing()) {
                    startTargetActivity(cls, bundle);
                    // Logs the counted wait: 2000 after a full countdown, less after a skip.
                    Logger.debug(LOG_TAG, "launcher wait : " + (WAIT_MILLIS - timeRemain));
                }
            }
        }.start();
    }

    /**
     * Copies the launch extras, puts startUrl back under "extra_url", adds linkUrl only when the
     * image was tapped, and for MainActivity forwards the launch intent's data URI.
     */
    private void startTargetActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!TextUtils.isEmpty(startUrl)) {
            intent.putExtra("extra_url", startUrl);
        }
        if (startPageClicked && !TextUtils.isEmpty(linkUrl)) {
            intent.putExtra("extra_start_page_url", linkUrl);
        }
        if (cls == MainActivity.class && getIntent() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
        // Finishing removes the splash, so back from the target does not return to it.
        finish();
    }

    private boolean shouldSkipSplash() {
        return false;
    }

    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    /**
     * Called from the launch-init thread, so the view change is posted to the UI thread. The first
     * call makes the view visible, and the text reads like "2 跳过".
     */
    public void updateCountdown(final int seconds) {
        Logger.debug(LOG_TAG, "updateTimeView : " + seconds);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timeView.getVisibility() != View.VISIBLE) {
                    timeView.setVisibility(View.VISIBLE);
                }
                timeView.setText(seconds + " 跳过");
            }
        });
    }

}
