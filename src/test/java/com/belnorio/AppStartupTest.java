/*
 * Checks what the Application does on start-up. It unzips the bundled H5 package and records its
 * version. It starts push and schedules NotificationService hourly, but only in the main process.
 * It reports each tab's page views to analytics. Two tests call the Application's onCreate a
 * second time, after changing files on disk or the reported process list, to see how a later start
 * behaves.
 */
package com.belnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.os.Process;

import com.belnorio.asset.UpdateManager;
import com.belnorio.common.App;
import com.belnorio.common.AppConstants;
import com.belnorio.control.MainActivity;
import com.belnorio.service.NotificationService;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    /**
     * The service is looked up on each call, so every check sees the application of the current
     * test.
     */
    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void firstStartUnzipsTheBundledH5PackageAndLaterStartsUseIt() {
        // The first start unzips on a worker thread, so the main thread keeps running until
        // version 1.0.0 is recorded.
        Host.idleUntil(() -> "1.0.0".equals(UpdateManager.getJsVersion()));
        assertTrue(new File(AppConstants.PathConstants.H5_DIR + "1.0.0/index.html").isFile());

        // With the 1.0.0 directory already present and the recorded version cleared, a second
        // onCreate must still come back with 1.0.0.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "h5/1.0.0").mkdirs();
        App.h5Version = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("1.0.0", App.h5Version);
    }

    @Test
    public void theMainProcessStartsPushAndTheHourlyNotificationService() {
        assertTrue(PushManager.getInstance().isInitialized());
        // The first scheduled alarm must be the hourly repeating one whose PendingIntent targets
        // NotificationService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(NotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // START_STICKY asks the system to restart the service after it is killed; the intent
        // passed is the one the alarm would deliver.
        assertEquals(Service.START_STICKY, Robolectric.buildService(NotificationService.class).create().get()
                .onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1));

        // Reporting the current pid as the push process makes the app see itself outside the main
        // process, so this onCreate must add no alarm.
        ActivityManager.RunningAppProcessInfo push = new ActivityManager.RunningAppProcessInfo(
                "com.belnorio:pushservice", Process.myPid(), null);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(push));
        int scheduled = shadowOf(alarms()).getScheduledAlarms().size();
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(scheduled, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void tabPagesAreTrackedUnderTheirClassNames() {
        // RECORDS is static and fills up across tests, so it is emptied before the check.
        MobclickAgent.RECORDS.clear();
        // Pausing is needed for the onPageEnd records of the home fragment to appear.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(MobclickAgent.RECORDS.contains("onPageStart HomeFragment"));
        assertTrue(MobclickAgent.RECORDS.contains("onPageEnd HomeFragment"));
        assertTrue(MobclickAgent.RECORDS.contains("onPageStart MainActivity"));
    }
}
