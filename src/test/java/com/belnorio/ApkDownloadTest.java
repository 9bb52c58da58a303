package com.belnorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belnorio.service.ApkDownLoadService;
import com.belnorio.util.FileUtil;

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
        return Robolectric.buildService(ApkDownLoadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsTheApkWithProgressThenStartsItsInstall() throws Exception {
        byte[] apk = new byte[50000];
        apk[7] = 42;
        shop.answer("apk/shop.apk", apk);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<ApkDownLoadService> service = start();
        assertEquals(1, shadowOf(notifications).size());

        final Intent[] install = new Intent[1];
        Host.idleUntil(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(FileUtil.getCacheFile("apk", "shop.apk").toPath()));
        assertEquals(Uri.fromFile(FileUtil.getCacheFile("apk", "shop.apk")), install[0].getData());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFailedDownloadRemovesTheNotificationAndStops() throws Exception {
        shop.stop();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<ApkDownLoadService> service = start();
        Host.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }
}
