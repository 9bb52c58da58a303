/*
 * Test helpers that stand in for the device. launch starts the first screen, and next waits for
 * the activity the app asks for afterwards. Both rely on idleUntil, which runs the main looper and
 * sleeps in real time so worker threads and the server can post their answers back. appDialog
 * finds the app's own dialogs among those shown. is matches an intent to a class by its full
 * component name.
 */
package com.belnorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.belnorio.control.CordovaCacheActivity;
import com.belnorio.control.LaunchActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the device's part under Robolectric: starts what the app asks Android to start, and lets
 * the main thread run while the app's workers and the shop server answer.
 */
public final class Host {

    /**
     * Static helpers only; never instantiated.
     */
    private Host() {
    }

    /**
     * Starts LaunchActivity as the launcher does, or with the given intent.
     */
    public static LaunchActivity launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setup takes the activity through create, start and resume, so the screen is live on
        // return.
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /**
     * Runs the main thread until the app starts an activity of the given class, and returns its
     * intent; a CordovaCacheActivity asked for on the way is started.
     */
    public static Intent next(Class<?> cls) {
        // A one-element array lets the lambda hand back the intent it finds.
        final Intent[] found = new Intent[1];
        idleUntil(() -> {
            // getNextStartedActivity removes the intent from the queue, so each start is seen
            // once, and starts of other classes are dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (is(started, cls)) {
                found[0] = started;
            } else if (is(started, CordovaCacheActivity.class)) {
                // The cache activity is set up but not returned, because its work can lead to the
                // activity being waited for.
                Robolectric.buildActivity(CordovaCacheActivity.class, started).setup();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Runs the main thread until the condition holds; fails after 30 seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // idle runs only what is queued now; work that other threads post later needs another
            // pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still succeeds; the limit is 30 seconds of wall-clock time.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeping in real time lets other threads progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The latest shown dialog that the app's DialogFactory made, or null. (A Cordova activity of an
     * earlier test shows its own error dialog when its page, which never loads here, times out.)
     */
    public static Dialog appDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, so the latest matching dialog wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(R.id.message) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    public static boolean is(Intent intent, Class<?> cls) {
        // A null intent, or one with no component, never matches; only full class names are
        // compared.
        return intent != null && intent.getComponent() != null
                && cls.getName().equals(intent.getComponent().getClassName());
    }
}
