/*
 * Tests LaunchActivity's start page against answers to api/start_page. With code 0, the image at
 * imageUrl is cached under "img" and shown, and a tap passes linkUrl to MainActivity, which opens
 * it in CreateWebViewActivity. Any other code empties the image cache. Malformed JSON or an
 * unreachable server leaves the cache alone, and the app still reaches MainActivity.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorio.control.CreateWebViewActivity;
import com.belnorio.control.LaunchActivity;
import com.belnorio.control.MainActivity;
import com.belnorio.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPageTest {

    @Rule
    public ShopRule shop = new ShopRule();

    @Test
    public void startPageImageIsCachedAndShownAndItsTapOpensTheLink() throws Exception {
        shop.answer("api/start_page", "{\"code\":0,\"data\":{\"imageUrl\":\"" + ShopRule.HOST
                + "/img/winter.png\",\"linkUrl\":\"" + ShopRule.HOST + "/sale\"}}");
        // Already the size of the start page, so scaling it gives the same bitmap.
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Example: with a width of 320, 345*320/1080 is 102 in integer division, so the image is
        // 320 wide and 102 pixels shorter than the screen.
        shop.answerImage("img/winter.png", screen.widthPixels, screen.heightPixels - 345 * screen.widthPixels / 1080);
        LaunchActivity launch = Host.launch(null);
        ImageView splash = launch.findViewById(R.id.splash_img);
        // Waits for both the shown drawable and a non-empty cache file; they may finish in either
        // order.
        Host.idleUntil(() -> splash.getDrawable() != null && FileUtil.getCacheFile("img", "winter.png").length() > 0);

        splash.performClick();
        Intent main = Host.next(MainActivity.class);
        // Tapping the image stops the countdown label at "1 跳过".
        assertEquals("1 跳过", ((TextView) launch.findViewById(R.id.time)).getText().toString());
        // The link goes to MainActivity as extra_start_page_url, and MainActivity hands it on as
        // the web page's URL.
        assertEquals(ShopRule.HOST + "/sale", main.getStringExtra("extra_start_page_url"));

        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent page = Host.next(CreateWebViewActivity.class);
        assertEquals(ShopRule.HOST + "/sale", page.getStringExtra(CreateWebViewActivity.EXTRA_URL));
    }

    @Test
    public void anotherCodeEmptiesTheImageCacheAndSkipEndsTheCountdown() throws Exception {
        shop.answer("api/start_page", "{\"code\":1,\"data\":null}");
        File cached = FileUtil.getCacheFile("img", "old.png");
        cached.createNewFile();
        LaunchActivity launch = Host.launch(null);
        // Tapping the countdown skips straight to MainActivity.
        launch.findViewById(R.id.time).performClick();
        Host.idleUntil(() -> !cached.exists());

        Host.next(MainActivity.class);
        // Without a start page, the countdown is hidden and no image is set.
        assertEquals(View.GONE, launch.findViewById(R.id.time).getVisibility());
        assertNull(((ImageView) launch.findViewById(R.id.splash_img)).getDrawable());
    }

    @Test
    public void badJsonOrNoServerLeavesTheCacheAndStillStarts() throws Exception {
        // Truncated JSON must neither clear the cache nor stop the start.
        shop.answer("api/start_page", "{\"code\":0,");
        File cached = FileUtil.getCacheFile("img", "old.png");
        cached.createNewFile();
        Host.launch(null);
        Host.next(MainActivity.class);
        // The second launch finds no server and must still start MainActivity.
        shop.stop();
        Host.launch(null);
        Host.next(MainActivity.class);
        assertTrue(cached.exists());
    }
}
