/*
 * Keeps a do-nothing background service running: it only logs when started and returns
 * START_STICKY so the system restarts it after killing it. scheduleRepeatingStart sets a wake-up
 * alarm that fires now and then every hour, starting the service each time.
 */
package com.belnorio.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belnorio.util.Logger;

public class NotificationService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("service", "NotificationService start");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void scheduleRepeatingStart(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so calling this again
        // replaces the alarm's intent.
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long interval = AlarmManager.INTERVAL_HOUR;
        // RTC_WAKEUP with the current time as the first trigger starts the service at once and
        // wakes the device for each hourly repeat.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pintent);
    }
}
