/*
 * Tests UpdateManager's version check, which a new MainActivity starts, against answers to
 * api/versions/index. Each of app_version, h5_version and ionic_version carries an upgradeType. A
 * forced app update shows a dialog whose buttons open the APK or finish. An optional one offers
 * the APK download service or the optional packages. With a "latest" app, optional packages
 * install without asking, and forced ones restart through LaunchActivity. Checks that run soon
 * after another, or without a network, do nothing. Tests set UpdateManager.lastCheckTime to 0
 * whenever another check must run.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.belnorio.asset.UpdateManager;
import com.belnorio.common.AppConstants;
import com.belnorio.control.LaunchActivity;
import com.belnorio.control.MainActivity;
import com.belnorio.service.ApkDownLoadService;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String APK = ShopRule.HOST + "/apk/belnorio-1.7.0.apk";

    @Rule
    public ShopRule shop = new ShopRule();

    /**
     * An empty upgradeType gives that part a type none of these tests asks for.
     */
    private void answerVersions(String app, String h5, String ionic) throws Exception {
        shop.answer("api/versions/index", "{\"app_version\":{\"upgradeType\":\"" + app + "\",\"url\":\"" + APK
                + "\",\"description\":\"新版本\"},\"h5_version\":{\"version\":\"2.0.0\",\"upgradeType\":\"" + h5
                + "\",\"url\":\"" + ShopRule.HOST + "/h5-2.0.0.zip\"},\"ionic_version\":{\"version\":\"1.2.0\","
                + "\"upgradeType\":\"" + ionic + "\",\"url\":\"" + ShopRule.HOST + "/ionic-1.2.0.zip\"}}");
    }

    private Dialog awaitDialog() {
        // Host.appDialog() can be null before the check answers, so showing is tested only after
        // the null check.
        Host.idleUntil(() -> Host.appDialog() != null && Host.appDialog().isShowing());
        return Host.appDialog();
    }

    private static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Waits in wall-clock time, giving background work a chance to finish before a negative
        // check.
        Host.idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void forceUpdateOpensTheApkUrlOrFinishes() throws Exception {
        answerVersions("force", "", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = awaitDialog();
        assertEquals("是否进行强制升级", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The right button opens the APK URL with ACTION_VIEW and finishes the activity.
        dialog.findViewById(R.id.right_btn).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(APK, open.getDataString());
        assertTrue(activity.isFinishing());

        // Without this reset, the second activity's check would be skipped as too recent.
        UpdateManager.lastCheckTime = 0;
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a forced update, the left button finishes the activity too.
        awaitDialog().findViewById(R.id.left_btn).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void optionalUpdateDownloadsTheApkOrTheOptionalPackages() throws Exception {
        answerVersions("optional", "optional", "");
        shop.answerZip("h5-2.0.0.zip", "h5 2.0.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = awaitDialog();
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // On an optional app update, the right button starts ApkDownLoadService with the APK URL
        // and marks an update as pending.
        dialog.findViewById(R.id.right_btn).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApkDownLoadService.class.getName(), service.getComponent().getClassName());
        assertEquals(APK, service.getStringExtra(ApkDownLoadService.EXTRA_APK_URL));
        assertTrue(UpdateManager.hasPendingUpdate());

        UpdateManager.lastCheckTime = 0;
        UpdateManager.checkUpdate(activity, false);
        Dialog again = awaitDialog();
        // The left button downloads the optional h5 package instead, which unpacks under
        // H5_DIR/2.0.0.
        again.findViewById(R.id.left_btn).performClick();
        Host.idleUntil(() -> "2.0.0".equals(UpdateManager.getJsVersion()));
        assertTrue(new File(AppConstants.PathConstants.H5_DIR + "2.0.0/index.html").isFile());
    }

    @Test
    public void latestDownloadsAndUnzipsTheH5AndIonicPackages() throws Exception {
        answerVersions("latest", "optional", "optional");
        shop.answerZip("h5-2.0.0.zip", "h5 2.0.0");
        shop.answerZip("ionic-1.2.0.zip", "ionic 1.2.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With a "latest" app, both optional packages download without a dialog.
        Host.idleUntil(() -> "2.0.0".equals(UpdateManager.getJsVersion()) && "1.2.0".equals(UpdateManager.getIonicVersion()));
        assertTrue(new File(AppConstants.PathConstants.H5_DIR + "2.0.0/index.html").isFile());
        assertTrue(new File(AppConstants.PathConstants.IONIC_DIR + "1.2.0/index.html").isFile());
        // The ionic version in use before the update is kept as "1.1.3".
        assertEquals("1.1.3", UpdateManager.getOldIonicVersion());
        assertFalse(UpdateManager.hasPendingUpdate());

        shop.answerZip("ionic-1.3.0.zip", "ionic 1.3.0");
        // The second answer has no h5_version, and the app entry has no URL; only ionic moves, to
        // 1.3.0.
        shop.answer("api/versions/index", "{\"app_version\":{\"upgradeType\":\"latest\"},\"ionic_version\":{\"version\":"
                + "\"1.3.0\",\"upgradeType\":\"optional\",\"url\":\"" + ShopRule.HOST + "/ionic-1.3.0.zip\"}}");
        UpdateManager.lastCheckTime = 0;
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idleUntil(() -> "1.3.0".equals(UpdateManager.getIonicVersion()));
    }

    @Test
    public void forcedH5OrIonicUpdateRestartsTheApp() throws Exception {
        shop.answerZip("h5-2.0.0.zip", "h5 2.0.0");
        shop.answerZip("ionic-1.2.0.zip", "ionic 1.2.0");
        // First a forced h5 package, then a forced ionic one; each must finish the activity and
        // start LaunchActivity.
        for (String[] forced : new String[][] {{"force", ""}, {"", "force"}}) {
            answerVersions("latest", forced[0], forced[1]);
            UpdateManager.lastCheckTime = 0;
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.idleUntil(activity::isFinishing);
            assertTrue(Host.is(shadowOf(activity).getNextStartedActivity(), LaunchActivity.class));
        }
        // Both forced packages stay installed after their restarts.
        assertEquals("2.0.0", UpdateManager.getJsVersion());
        assertEquals("1.2.0", UpdateManager.getIonicVersion());
    }

    @Test
    public void checksAtMostEveryFiveMinutesAndNeedANetwork() throws Exception {
        answerVersions("latest", "", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1000);
        // Even a forced answer shows no dialog when the check comes seconds after the last one.
        answerVersions("force", "", "");
        UpdateManager.checkUpdate(activity, false);
        idleFor(1000);
        assertNull(Host.appDialog());

        UpdateManager.lastCheckTime = 0;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the check returns before setting lastCheckTime, so it stays 0.
        UpdateManager.checkUpdate(activity, false);
        assertEquals(0, UpdateManager.lastCheckTime);
    }

    @Test
    public void badAnswersChangeNothing() throws Exception {
        // Truncated JSON shows no dialog.
        shop.answer("api/versions/index", "{\"app_version\":");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1000);
        assertNull(Host.appDialog());

        answerVersions("latest", "optional", "");
        // A download that is not a zip leaves the h5 version at "1.0.0" and creates no version
        // folder.
        shop.answer("h5-2.0.0.zip", "not a zip");
        UpdateManager.lastCheckTime = 0;
        UpdateManager.checkUpdate(activity, false);
        idleFor(2000);
        assertEquals("1.0.0", UpdateManager.getJsVersion());
        assertFalse(new File(AppConstants.PathConstants.H5_DIR + "2.0.0").exists());

        answerVersions("latest", "force", "");
        // A forced package whose file is missing shows a dialog that is then dismissed, and the
        // activity does not restart.
        new File(shop.getRoot(), "h5-2.0.0.zip").delete();
        UpdateManager.lastCheckTime = 0;
        UpdateManager.checkUpdate(activity, false);
        Host.idleUntil(() -> Host.appDialog() != null && !Host.appDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
