/*
 * Runs one APK download as a foreground service and hands the finished file to the system package
 * installer. onStartCommand posts an ongoing notification, then starts a DownloadRequest through
 * HttpClient. Its ProgressListener posts messages to the handler, which updates that notification
 * and, on completion, clears it, launches installApk and stops the service. A failed download
 * clears the notification and stops the service without installing. The notification builder,
 * manager and id are instance fields, so each start overwrites them.
 */
package com.belnorio.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import okhttp3.Request;
import okhttp3.Response;

import com.belnorio.R;
import com.belnorio.common.App;
import com.belnorio.http.DownloadRequest;
import com.belnorio.http.HttpCallback;
import com.belnorio.http.HttpClient;
import com.belnorio.http.ProgressListener;
import com.belnorio.util.FileUtil;
import com.belnorio.util.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 开启一个服务用于后台下载新版本的apk安装包
 * 
 * @package com.belnorio.service
 */
public class ApkDownLoadService extends Service {

	public static final String ACTION_APK_DOWNLOAD = "com.wanduduo.service.apkdowdownloadserice";
	public static final String EXTRA_APK_NAME = "apk_name";
	public static final String EXTRA_APK_URL = "apk_url";
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	private int notificationId;
	/**
	 * Shared by every instance, so each start gets its own id counting up from 19546 and never
	 * reuses one while the process lives.
	 */
	private static AtomicInteger notificationIdCounter = new AtomicInteger(19546);
	
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_COMPLETE = 2;
	
	/**
	 * Created with the service, so listener callbacks are turned into messages that run on this
	 * handler's thread and touch the notification only there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case MSG_PROGRESS:
				// arg1 carries totalBytes and arg2 currentBytes, both narrowed to int, which
				// become the bar's max and position.
				notificationBuilder.setContentText((String)msg.obj);
				notificationBuilder.setProgress(msg.arg1, msg.arg2, false);
				notificationManager.notify(notificationId, notificationBuilder.build());
				break;
				
			case MSG_COMPLETE:
				// cancelAll removes every notification this app has posted, not only this
				// download's; stopForeground(true) then drops the foreground one as well.
				notificationManager.cancelAll();
				stopForeground(true);
				// msg.obj is the absolute save path from onFinish, turned into a file Uri for the
				// installer.
				installApk(Uri.fromFile(new File((String)msg.obj)));
				stopSelf();
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The id is taken before anything else so the notify and startForeground calls below use
		// the same one.
		notificationId = notificationIdCounter.getAndAdd(1);
		
		final String apkName = intent.getStringExtra(EXTRA_APK_NAME);
		String url = intent.getStringExtra(EXTRA_APK_URL);

		// The local name is everything after the last slash in the URL, e.g. ".../files/app-2.apk"
		// gives "app-2.apk", inside the cache location FileUtil resolves for "apk".
		final File apkFile = FileUtil.getCacheFile("apk", url.substring(url.lastIndexOf("/") + 1));
		
		if (!apkFile.exists()) {
			apkFile.mkdir();
		}
		FileUtil.deleteRecursively(apkFile);
		
		// 设置通知栏
		notificationBuilder = 
				buildNotification("正在下载" + apkName + "...");
		// Max 0 and indeterminate true show a running bar with no percentage until the first
		// progress message arrives.
		notificationBuilder.setProgress(0, 0, true);
		
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notificationBuilder.build());
		// Promotes the service to the foreground with the same notification, so it keeps running
		// while the app is in the background.
		startForeground(notificationId, notificationBuilder.build());
		
		// 开始下载
		DownloadRequest request = new DownloadRequest();
		request.setRequest(new Request.Builder().url(url).build());
		request.setSavePath(apkFile.getAbsolutePath());
		request.setListener(new ProgressListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onProgress(long currentBytes, long totalBytes, String percent) {
				Logger.info("info", "下载的进度为：" + percent);
				handler.sendMessage(
						handler.obtainMessage(MSG_PROGRESS, (int)totalBytes, (int)currentBytes, percent));
			}
			
			@Override
			public void onFinish() {
				
				// Completion and the install are driven from here, not from onSuccess below, which
				// does nothing.
				handler.sendMessage(
						handler.obtainMessage(MSG_COMPLETE, apkFile.getAbsolutePath()));
				
			}
		});
		
		HttpClient.getInstance().download(request, new HttpCallback() {
			
			@Override
			public void onSuccess(Response response) {
			}
			
			@Override
			public void onFailure(String message) {
				// Same cleanup as MSG_COMPLETE but no install; the partly written file stays at
				// the save path.
				notificationManager.cancelAll();
				stopForeground(true);
				ApkDownLoadService.this.stopSelf();
			}
		});
		
		// 被系统杀掉后重启时重新传入同一个intent，重新下载
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Static and using the application context, so it can be called without an Activity; NEW_TASK
	 * is needed to start an activity from a non-activity context.
	 */
	public static void installApk(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This MIME type makes the system route the file to its package installer.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		App.appContext.startActivity(intent);
	}
	
	private NotificationCompat.Builder buildNotification(String tickerText){
		Intent intent = new Intent();
		// Targets the app's own launcher activity, so tapping the notification opens the app.
		intent.setComponent(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications,
        // updating its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setTicker(tickerText)
        		.setSmallIcon(R.drawable.icon)
        		.setLargeIcon(BitmapFactory.decodeResource(
        				App.appContext.getResources(), R.drawable.icon))
                .setOngoing(true)
                .setContentIntent(pi);
        return builder;
	}
}
