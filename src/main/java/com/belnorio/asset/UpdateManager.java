/*
 * Checks a version endpoint and, depending on the upgrade type returned, either prompts for an APK
 * upgrade or downloads H5 and ionic zip packages and unpacks them into per-version directories.
 * checkUpdate throttles and sends the request, and handleUpdateResponse runs on the UI thread to
 * pick a dialog or start downloads. The download callbacks then record version numbers in the
 * "wdd_generic" preferences. The static apkUrl and hasPendingUpdate link handleUpdateResponse to
 * startApkDownload. The stored ionic version goes out as a header on each check, and getIndexUrl
 * and cleanOldVersions read the same versioned paths and preferences.
 */
package com.belnorio.asset;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import com.belnorio.common.App;
import com.belnorio.common.AppConstants;
import com.belnorio.common.EnvConfig;
import com.belnorio.dialog.DialogFactory;
import com.belnorio.http.HttpClient;
import com.belnorio.http.update.UpdateInfo;
import com.belnorio.service.ApkDownLoadService;
import com.belnorio.util.AppInitializer;
import com.belnorio.util.AppUtils;
import com.belnorio.util.FileUtil;
import com.belnorio.util.Logger;
import com.belnorio.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app内容管理服务类，负责处理h5+ionic+android的更新
 */
public class UpdateManager {
	// 升级类型
	public static String TYPE_FORCE = "force";// force表示强制升级
	public static String TYPE_OPTIONAL = "optional";// optional表示可选升级
	public static String TYPE_LATEST = "latest";// latest表示已是最新版本
	/**
	 * Set from info.url only by force and optional responses; startApkDownload reads it.
	 */
	public static String apkUrl;
	/**
	 * Epoch milliseconds of the last check that was let through; 0 means none yet, so the first
	 * check after start is never skipped.
	 */
	public static long lastCheckTime = 0;
	/**
	 * Minimum gap between checks in whole minutes, compared in shouldSkipCheck.
	 */
	private static final Long CHECK_INTERVAL_MINUTES = 5l;
	/**
	 * True after a force or optional response, false after latest; guards startApkDownload
	 * together with apkUrl.
	 */
	public static boolean hasPendingUpdate = false;
	private static final String EMPTY = "";
	private static final String INDEX_ROUTE = "index.html#/";
	private static final String INDEX_FILE = "index.html";

	/**
	 * Only static members are used, so no instance is created.
	 */
	private UpdateManager() {

	}

	/**
	 * 检查更新
	 * @param activity 上下文
	 * @param showHint 是否提示当前版本是最新版本
	 */
	public static void checkUpdate( final Activity activity, final boolean showHint) {
		// With no network nothing is sent and lastCheckTime is left alone, so the next call can
		// try again at once.
		if (!NetworkUtils.isNetworkAvailable()) {
			if (showHint) {
				AppUtils.showToast(EMPTY);
			}
			return;
		}
		// shouldSkipCheck also records the time when it lets a check through, so it is called once
		// per check.
		if (shouldSkipCheck()) {
			return;
		}
		Logger.info(EMPTY, "ionicVersion:" + getIonicVersion());
		// The server receives the platform, the stored ionic version and the app version name as
		// headers; after an ionic package is installed, its new number is sent here.
		Request request = new Request.Builder().url(EnvConfig.getBaseUrl() + "/api/versions/")
				.addHeader("platform", "android")
				.addHeader("ionicVersion", getIonicVersion())
				.addHeader("version", App.versionName).build();
		HttpClient.getInstance().enqueue(request, new Callback() {
			@Override
			public void onFailure( Call call, IOException exception) {
				// Failures are only logged; no hint is shown even when showHint is true.
				Logger.info("info", "" + exception);
			}

			@Override
			public void onResponse( Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					InputStream is = response.body().byteStream();
					if (is != null) {
						final String result = AppInitializer.readToString(is);
						if (response.isSuccessful() && !TextUtils.isEmpty(result)) {
							// If parsing yields null, or the activity is finishing, the response
							// is dropped without any message.
							final UpdateInfo info = UpdateInfo.parse(result);
							if (info != null && !activity.isFinishing()) {
								// handleUpdateResponse builds dialogs on the activity, so it is
								// posted to the activity's UI thread instead of running inside the
								// HTTP callback.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										handleUpdateResponse(info, activity, showHint);
									}
								});
							}
						} else if (!TextUtils.isEmpty(result) && showHint) {
							try {
								new JSONObject(result);
								AppUtils.showToast("当前版本是最新版本");
							} catch (JSONException e) {
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 检查服务器版本信息，根据版本信息处理
	 * @param info 版本对象
	 * @param activity 上下文
	 */
	private static void handleUpdateResponse( final UpdateInfo info, final Activity activity,
			boolean showHint) {
		// Force: the dialog cannot be cancelled, so the user either leaves (the left button
		// finishes the activity) or opens info.url with ACTION_VIEW, which also finishes it.
		if (TYPE_FORCE.equals(info.upgradeType)) {
			hasPendingUpdate = true;
			apkUrl = info.url;
			// The activity may have finished between posting and running, in which case no dialog
			// is shown.
			if (activity.isFinishing()) {
				return;
			}

			// The builder's show() only creates the dialog; the second show() is Dialog.show(),
			// which displays it.
			new DialogFactory.DialogBuilder(activity).setType(DialogFactory.TYPE_DOUBLE)
					.setTitle("").setCancelable(false).setMessage("是否进行强制升级")
					.setNegativeButton(EMPTY, new View.OnClickListener() {
						@Override
						public void onClick( View v) {
							// finish app
							activity.finish();
						}
					}).setPositiveButton(EMPTY, new View.OnClickListener() {
						@Override
						public void onClick( View v) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
								activity.startActivity(intent);
								activity.finish();
							} catch (Exception e) {
								// If no app can handle the URL, startActivity throws, a toast is
								// shown and the activity stays open.
								AppUtils.showToast(EMPTY);
							}
						}
					}).show().show();
		} else if (TYPE_OPTIONAL.equals(info.upgradeType)) {
			hasPendingUpdate = true;
			apkUrl = info.url;
			// Concatenating with "" turns a null description into the text "null" instead of
			// passing null.
			String msg = "" + info.description;
			if (activity.isFinishing()) {
				return;
			}
			new DialogFactory.DialogBuilder(activity).setType(DialogFactory.TYPE_DOUBLE)
					.setTitle("").setCancelable(false).setMessage(msg).setNegativeButton(EMPTY, new View.OnClickListener() {
						@Override
						public void onClick( View v) {
							// Only "optional" package types are fetched here; a package marked
							// "force" is not downloaded on this path.
							if (TYPE_OPTIONAL.equals(info.h5UpgradeType)) {
								downloadH5Package(info, activity);
							}
							if (TYPE_OPTIONAL.equals(info.ionicUpgradeType)) {
								downloadIonicPackage(info, activity);
							}
						}
					}).setPositiveButton(EMPTY, new View.OnClickListener() {
						@Override
						public void onClick( View v) {
							startApkDownload();
						}
					}).show().show();
		} else if (TYPE_LATEST.equals(info.upgradeType)) {
			hasPendingUpdate = false;
			if (showHint) {
				AppUtils.showToast("当前应用版本是最新的");
			}

			if (TYPE_FORCE.equals(info.h5UpgradeType) || TYPE_OPTIONAL.equals(info.h5UpgradeType)) {
				downloadH5Package(info, activity);
			}
			if (TYPE_FORCE.equals(info.ionicUpgradeType)
					|| TYPE_OPTIONAL.equals(info.ionicUpgradeType)) {
				downloadIonicPackage(info, activity);
			}
		}
	}

	/**
	 * 开启android 服务下载应用
	 */
	public static void startApkDownload() {
		try {
			// Does nothing until a force or optional response has set both apkUrl and
			// hasPendingUpdate; it uses the application context, so no activity is needed.
			if (!TextUtils.isEmpty(apkUrl) && hasPendingUpdate) {
				Intent i = new Intent(App.appContext, ApkDownLoadService.class);
				i.putExtra("apk_name", EMPTY);
				i.putExtra("apk_url", apkUrl);
				App.appContext.startService(i);
			}
		} catch (Exception e) {
			AppUtils.showToast(EMPTY);
			if (Logger.enabled) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载h5发布包
	 * @param info 版本信息对象，包含下载地址，保存文件夹，版本等信息
	 * @param activity 上下文
	 */
	private static void downloadH5Package( final UpdateInfo info, final Activity activity) {
		// The progress dialog is created before the checks but displayed only for a force update,
		// so an optional update downloads with nothing shown; it is dismissed on failure and after
		// any response.
		final Dialog dialog = new DialogFactory.DialogBuilder(activity).setTitle("")
				.setCancelable(false).setMessage(EMPTY).setType(DialogFactory.TYPE_PROGRESS)
				.show();
		// Nothing is downloaded without an H5 URL.
		if (info == null || TextUtils.isEmpty(info.h5Url)) {
			return;
		}
		if (info.h5UpgradeType.equals(TYPE_FORCE)) {
			dialog.show();
		}

		// 下载压缩包的保存路径
		final File file = FileUtil.getCacheFile("zip", fileNameFromUrl(info.h5Url));
		// The zip goes to the cache "zip" folder, named after the last URL segment.
		Logger.debug("zip", "h5 downLoad path : " + info.h5Url);
		Logger.debug("zip", "h5 save load path : " + file.getAbsolutePath());
		Request request = new Request.Builder().url(info.h5Url).build();
		HttpClient.getInstance().enqueue(request, new Callback() {
			@Override
			public void onFailure( Call call, IOException e) {
				dialog.dismiss();
			}

			@Override
			public void onResponse( Call call, Response response) throws IOException {
				InputStream is = null;
				byte[] buf = new byte[2048];
				int len = 0;
				FileOutputStream fos = null;
				if (response.isSuccessful()) {
					try {
						is = response.body().byteStream();
						long total = response.body().contentLength();
						fos = new FileOutputStream(file);
						long sum = 0;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
							sum += len;
							// Progress is only logged: 1024 of 4096 bytes gives (int)(0.25 * 100)
							// = 25.
							int progress = (int) (sum * 1.0f / total * 100);
							Logger.debug(EMPTY, "progress=" + progress);

						}
						fos.flush();
						// Next, the archive is unpacked into H5_DIR plus h5Version plus a
						// separator, so each version gets its own directory, and the zip is
						// deleted whether unpacking worked or not.
						Logger.debug(EMPTY, "h5文件下载成功");

						// 下载完成，解压到目录
						boolean result = FileUtil.unzipFile(file.getAbsolutePath(),
								AppConstants.PathConstants.H5_DIR + info.h5Version
										+ File.separator);
						// 删除压缩包
						file.delete();
						Logger.debug(EMPTY, "h5数据解压成功返回来");
						// 解压成功后保存版本号
						if (result) {
							Logger.debug(EMPTY, "h5数据版本保存成功");
							// On success, the version the app runs now is saved as old_h5_version
							// and the new number as js_version; cleanOldVersions later deletes the
							// old directory once App.h5Version differs from it.
							Logger.info("info", "保存旧版本h5号：" + App.h5Version);
							// 保存当前版本号为旧版本号
							setOldH5Version(App.h5Version);

							// 保存JS版本
							setJsVersion(info.h5Version);
							// Force: the app relaunches through its launch intent and the current
							// activity finishes, both on the UI thread.
							if (info.h5UpgradeType.equals(TYPE_FORCE)) {
								AppUtils.showToast("HTML5更新完成，应用重新启动");

								activity.runOnUiThread(new Runnable() {
									public void run() {
										Intent i = activity.getPackageManager()
												.getLaunchIntentForPackage(
														activity.getPackageName());
										activity.startActivity(i);
										activity.finish();
									}
								});
							}
						}
					} catch (Exception e) {
						// Failures are only logged; if one happens before the unzip result is
						// checked, the stored version numbers stay as they were.
						e.printStackTrace();
						Logger.debug(EMPTY, "文件下载失败");
					} finally {
						// Both streams are closed even after an exception, and errors while
						// closing are ignored.
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}
				// Runs for successful and unsuccessful responses alike, so the force dialog does
				// not stay up after the callback.
				dialog.dismiss();
			};
		});
	}

	/**
	 * 下载ionic发布包
	 * @param info 版本信息对象，包含下载地址，保存文件夹，版本等信息
	 * @param activity 上下文
	 */
	private static void downloadIonicPackage( final UpdateInfo info, final Activity activity) {
		// 下载压缩包的保存路径
		final File file = FileUtil.getCacheFile("zip", fileNameFromUrl(info.ionicUrl));
		// Follows the H5 flow without a progress dialog: the zip is cached under "zip", unpacked
		// into IONIC_DIR plus ionicVersion plus a separator, then deleted, and a failed request is
		// ignored.
		Logger.debug("zip", "ionic downLoad path : " + info.ionicUrl);
		Logger.debug("zip", "ionc save load path : " + file.getAbsolutePath());
		Request request = new Request.Builder().url(info.ionicUrl).build();
		HttpClient.getInstance().enqueue(request, new Callback() {
			@Override
			public void onFailure( Call call, IOException e) {
			}

			@Override
			public void onResponse( Call call, Response response) throws IOException {
				InputStream is = null;
				byte[] buf = new byte[2048];
				int len = 0;
				FileOutputStream fos = null;
				if (response.isSuccessful()) {
					try {
						is = response.body().byteStream();
						long total = response.body().contentLength();
						fos = new FileOutputStream(file);
						long sum = 0;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
							sum += len;
							int progress = (int) (sum * 1.0f / total * 100);
							Logger.debug(EMPTY, "progress=" + progress);

						}
						fos.flush();
						Logger.debug(EMPTY, "ionic文件下载成功");

						// 下载完成，解压到目录
						boolean result = FileUtil.unzipFile(file.getAbsolutePath(),
								AppConstants.PathConstants.IONIC_DIR + info.ionicVersion
										+ File.separator);
						// 删除压缩包
						file.delete();
						Logger.debug(EMPTY, "ionic数据解压成功返回来");
						// 解压成功后保存版本号
						if (result) {
							// On success the running ionic version becomes old_ionic_version and
							// the new one becomes ionic_version, which the next checkUpdate sends
							// as its header.
							Logger.debug(EMPTY, "ionic数据版本保存成功");
							Logger.info("info", "" + App.ionicVersion);
							setOldIonicVersion(App.ionicVersion);
							setIonicVersion(info.ionicVersion);
							// Force: relaunches the app as the H5 path does.
							if (info.ionicUpgradeType.equals(TYPE_FORCE)) {
								AppUtils.showToast("文件更新完成，应用重新启动");
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Intent i = activity.getPackageManager()
												.getLaunchIntentForPackage(
														activity.getPackageName());
										activity.startActivity(i);
										activity.finish();
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.debug(EMPTY, "文件下载失败");
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
							}
						}
					}
				}

			};
		});
	}

	/**
	 * 获取保存的h5(js)版本号
	 */
	public static String getJsVersion() {
		// All version values live in the private "wdd_generic" preferences; a missing js_version
		// reads as "0".
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		return prefs.getString("js_version", "0");
	}

	public static void setJsVersion( String value) {
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit() writes synchronously, so the value is stored before the download callback goes
		// on.
		editor.putString("js_version", value).commit();
	}

	/**
	 * 保存旧的h5版本号
	 */
	public static void setOldH5Version( String value) {
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("old_h5_version", value).commit();
	}

	/**
	 * 返回旧的h5版本号
	 */
	public static String getOldH5Version() {
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		return prefs.getString("old_h5_version", "0");
	}

	/**
	 * 获取保存的ionic版本号
	 */
	public static String getIonicVersion() {
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		// An unset ionic version reads as "1.1.3", as does the old ionic version further down.
		return prefs.getString("ionic_version", "1.1.3");
	}

	public static void setIonicVersion( String value) {
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ionic_version", value).commit();
	}

	public static void setOldIonicVersion( String value) {
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("old_ionic_version", value).commit();
	}

	public static String getOldIonicVersion() {
		SharedPreferences prefs = App.appContext.getSharedPreferences(
				"wdd_generic", Context.MODE_PRIVATE);
		return prefs.getString("old_ionic_version", "1.1.3");
	}

	private static String fileNameFromUrl( String url) {
		// Returns the text after the last slash, so "a/b/app.zip" gives "app.zip"; with no slash,
		// lastIndexOf gives -1 and the whole string comes back.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * 检查版本是否发生变化
	 */
	public static int compareVersion( String version1, String version2) {
		Logger.info("update", "compareVersion：version1=" + version1 + ",version2=" + version2);
		int result = 0;
		// Returns 1 for any two different non-empty versions and 0 otherwise, with no ordering:
		// "2.0" vs "1.0" and "1.0" vs "2.0" both give 1, while "" vs "1.0" gives 0.
		if (!TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2) && !version1.equals(version2)) {
			// 返回新版本
			result = 1;
		} else {
			Logger.info("update", "compareVersion：version1=" + version1 + ",version2=" + version2
					+ ",result=0");
		}
		return result;
	}

	/**
	 * 清除旧版本的文件
	 */
	public static void cleanOldVersions() {
		// Right after a download the old number equals App.h5Version, so nothing is deleted until
		// App.h5Version changes; H5 files are removed with an empty subfolder, ionic files with
		// "ionic".
		if (!TextUtils.equals(App.h5Version, getOldH5Version())) {
			Logger.info("info", "删除旧版本的h5文件：" + getOldH5Version());
			FileUtil.deleteFileInFilesDir(getOldH5Version(), EMPTY);
		}
		if (!TextUtils.equals(App.ionicVersion, getOldIonicVersion())) {
			Logger.info("info", "删除旧版本的ioinc文件：" + getOldIonicVersion());
			FileUtil.deleteFileInFilesDir(getOldIonicVersion(), "ionic");
		}
	}

	/**
	 * 不进行频繁更新检查
	 */
	private static boolean shouldSkipCheck() {
		boolean skipCheck = true;
		long time = System.currentTimeMillis();
		// Whole minutes since the last allowed check, truncated: 4 min 59 s gives 4 and skips,
		// while 5 min gives 5, proceeds and records the new time.
		long minutes = (time - lastCheckTime) / (1000 * 60);
		if (minutes >= CHECK_INTERVAL_MINUTES) {
			lastCheckTime = time;
			skipCheck = false;
		}
		return skipCheck;
	}

	/**
	 * 判断ionic文件是否缺失
	 */
	public static boolean isIonicPackageMissing() {
		// Looks for index.html inside IONIC_DIR plus App.ionicVersion, the directory
		// downloadIonicPackage unpacks into.
		String path = AppConstants.PathConstants.IONIC_DIR + App.ionicVersion + File.separator
				+ INDEX_FILE;
		return !(new File(path)).exists();
	}

	/**
	 * 如果ionic目录下数据存在,返回IOnic数据使用的url,否则用asset目录下app数据
	 */
	public static String getIndexUrl() {
		String url;
		String path = AppConstants.PathConstants.IONIC_DIR + App.ionicVersion + File.separator
				+ INDEX_FILE;
		// If the unpacked ionic package exists, the URL points into it with the "#/" route;
		// otherwise the bundled www assets are used.
		if (new File(path).exists()) {
			url = "file://" + AppConstants.PathConstants.IONIC_DIR + App.ionicVersion
					+ File.separator + INDEX_ROUTE;
		} else {
			url = "file:///android_asset/www/" + INDEX_ROUTE;
		}
		return url;
	}

	/**
	 * Returns the same value as the public field.
	 */
	public static boolean hasPendingUpdate() {
		return hasPendingUpdate;
	}

}
