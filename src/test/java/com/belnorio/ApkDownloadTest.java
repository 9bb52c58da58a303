/*
 * Robolectric tests of ApkDownLoadService against the ShopRule server. start() launches the
 * service for the apk URL, and each test waits for the service to stop itself. The tests then
 * check the notification, the cached file and the install intent.
 */
package com.belnorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belnorio.service.ApkDownLoadService;
import com.belnorio.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {

    @Rule
    public ShopRule shop = new ShopRule();

    private ServiceController<ApkDownLoadService> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApkDownLoadService.class)
                .putExtra(ApkDownLoadService.EXTRA_APK_NAME, "")
                .putExtra(ApkDownLoadService.EXTRA_APK_URL, ShopRule.HOST + "/apk/shop.apk");
        ServiceController<ApkDownLoadService> service = Robolectric.buildService(ApkDownLoadService.class, intent).create();
        // Killed mid-download, the service is started again with this intent.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 1));
        return service;
    }

    @Test
    public void downloadsTheApkWithProgressThenStartsItsInstall() throws Exception {
        byte[] apk = new byte[50000];
        // One non-zero byte means a file of the right length holding only zeros would fail the
        // byte comparison below.
        apk[7] = 42;
        shop.answer("apk/shop.apk", apk);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<ApkDownLoadService> service = start();
        // The download shows one notification as soon as it starts.
        assertEquals(1, shadowOf(notifications).size());

        final Intent[] install = new Intent[1];
        // The lambda cannot assign a local, so the started intent is kept in a one-slot array;
        // polling stops at the first activity start.
        Host.idleUntil(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file lands in the cache as apk/shop.apk, and the install intent points at that same
        // file.
        assertArrayEquals(apk, Files.readAllBytes(FileUtil.getCacheFile("apk", "shop.apk").toPath()));
        assertEquals(Uri.fromFile(FileUtil.getCacheFile("apk", "shop.apk")), install[0].getData());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFailedDownloadRemovesTheNotificationAndStops() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // No answer is registered for the apk path yet, so this first download fails.
        ServiceController<ApkDownLoadService> missing = start();
        Host.idleUntil(() -> shadowOf(missing.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());

        shop.answer("apk/shop.apk", new byte[5000]);
        File apkDir = FileUtil.getCacheFile("apk", "shop.apk").getParentFile();
        // Clearing the apk folder first lets a plain file take its place.
        FileUtil.deleteRecursively(apkDir);
        // A file where the apk folder goes, so the apk can't be written.
        apkDir.createNewFile();
        ServiceController<ApkDownLoadService> unwritable = start();
        Host.idleUntil(() -> shadowOf(unwritable.get()).isStoppedBySelf());

        // With the server stopped, the request cannot connect, which is the third kind of failure.
        shop.stop();
        ServiceController<ApkDownLoadService> service = start();
        Host.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // Each failure leaves no notification behind.
        assertEquals(0, shadowOf(notifications).size());
    }
}
