/*
 * Boots the app against a local shop server built from the directory in the "server.data"
 * property, then reports the resulting main screen. start walks the same path a user takes. It
 * starts LaunchActivity through Host, waits for the MainActivity intent the launch screen sends,
 * and builds MainActivity from that intent. It then keeps the main thread running until the main
 * images are current, plus two more seconds. print reads the state of the visible views and the
 * static update fields, and writes the window as a PNG to the "screenshot" path. The server is
 * stopped whether or not any of this throws.
 */
package com.belnorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorio.asset.UpdateManager;
import com.belnorio.common.CordovaFragment;
import com.belnorio.control.LaunchActivity;
import com.belnorio.control.MainActivity;
import com.belnorio.mainimage.MainImageItem;
import com.belnorio.mainimage.MainImageManager;
import com.belnorio.server.ShopServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: boots the app under Robolectric with the shop server stand-in as a user's
 * launcher would, then prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Both system properties must be set by the test run; a missing one gives new File(null),
        // which throws NullPointerException.
        ShopServer server = ShopServer.start(new File(System.getProperty("server.data")));
        try {
            // A null intent makes Host build the MAIN/LAUNCHER intent a home screen would send.
            LaunchActivity launch = Host.launch(null);
            // Any CordovaCacheActivity the launch screen asks for on the way is set up too; this
            // fails after 30 seconds if MainActivity is never requested.
            Intent main = Host.next(MainActivity.class);
            System.out.println("==== screen: LaunchActivity");
            ImageView splash = launch.findViewById(R.id.splash_img);
            System.out.println("start page image: " + (splash.getDrawable() != null ? "shown" : "none")
                    + ", countdown \"" + ((TextView) launch.findViewById(R.id.time)).getText() + "\"");

            // Building from the intent the launch screen started hands its extras to MainActivity,
            // unlike a bare buildActivity.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            // the tab configuration and the update check answer on worker threads
            Host.idleUntil(MainImageManager::isUpToDate);
            // A fixed two-second wall-clock window lets main-thread work that workers post after
            // the image check still run before the screen is read.
            long end = System.currentTimeMillis() + 2000;
            Host.idleUntil(() -> System.currentTimeMillis() > end);
            print(activity);
        } finally {
            // Stopping in finally keeps a timeout or failed assertion from leaving the server
            // running for the next test.
            server.stop();
        }
    }

    private static void print(MainActivity activity) throws Exception {
        System.out.println("==== screen: " + activity.getClass().getSimpleName());
        View titleBar = activity.findViewById(R.id.title_bar);
        // The title text is read only when the bar is visible.
        System.out.println("title bar: " + (titleBar.getVisibility() == View.VISIBLE ? "shown, title \""
                + ((TextView) activity.findViewById(R.id.title_center_tv)).getText() + "\"" : "hidden"));
        ViewGroup tabs = activity.findViewById(R.id.main_tab);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            TextView badge = tab.findViewById(R.id.text);
            // Tabs without a server image carry no MainImageItem here, so the null check leaves
            // the image out of the line.
            MainImageItem item = (MainImageItem) tab.getTag(R.id.tag_second);
            System.out.println("tab " + i + ": " + tab.getTag(R.id.tag_first) + (tab.isSelected() ? " [selected]" : "")
                    + (item != null ? " server image " + item.image : "")
                    + (badge.getVisibility() == View.VISIBLE ? " badge " + badge.getText() : ""));
        }
        // Only a fragment registered under the current tab's tag is found, and only a
        // CordovaFragment has a web view to report.
        Fragment current = activity.getSupportFragmentManager().findFragmentByTag(activity.tabHost.getCurrentTabTag());
        if (current instanceof CordovaFragment) {
            // The shadow records the URL last passed to a load call; nothing is fetched.
            WebView web = (WebView) ((CordovaFragment) current).getWebView().getView();
            System.out.println("current tab " + activity.tabHost.getCurrentTabTag() + " loads " + shadowOf(web).getLastLoadedUrl());
        }
        System.out.println("update check: h5 package " + UpdateManager.getJsVersion() + ", ionic package "
                + UpdateManager.getIonicVersion() + ", app update pending: " + UpdateManager.hasPendingUpdate());
        // Host.appDialog skips dialogs whose layout lacks R.id.message, such as Cordova's own
        // error dialog.
        Dialog dialog = Host.appDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(R.id.message);
            System.out.println("dialog: " + message.getText());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("toast: " + ((TextView) toast.getView().findViewById(R.id.toast_textview)).getText());
        }
        // peek leaves the started intent queued, so printing does not consume it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null) {
            System.out.println("opening: " + next.getComponent().getShortClassName());
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes draw produce real pixels here.
        root.draw(new Canvas(shot));
        File file = new File(System.getProperty("screenshot"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
