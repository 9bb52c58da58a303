package com.belnorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belnorio.control.CordovaCacheActivity;
import com.belnorio.control.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the device's part under Robolectric: starts what the app asks Android to start.
 */
public final class Host {

    private Host() {
    }

    /**
     * Starts LaunchActivity with the given intent (the launcher's when null), starts the
     * CordovaCacheActivity it asks for, and returns the intent it hands to the next screen.
     */
    public static Intent launch(Intent intent, Class<? extends Activity> next) throws InterruptedException {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && is(started, CordovaCacheActivity.class)) {
                Robolectric.buildActivity(CordovaCacheActivity.class, started).setup();
            } else if (started != null && is(started, next)) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the launch never started " + next.getSimpleName());
    }

    public static boolean is(Intent intent, Class<?> cls) {
        return intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
    }
}
