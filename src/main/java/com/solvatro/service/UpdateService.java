/*
 * Downloads a new app package in the background when started with an intent. It reads the install,
 * silent and server-version extras, builds the download URL, and runs the download on a separate
 * thread. Results come back as messages to a handler on the service's thread. On success the
 * handler gives the file its real name, records the version, opens the installer if asked, and
 * stops the service. On failure it deletes the partial file, warns unless silent, and stops.
 */
package com.solvatro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.solvatro.note.R;
import com.solvatro.util.DownLoadFile;
import com.solvatro.util.HttpPaths;
import com.solvatro.util.StaticUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * APP新版本下载服务（由CheckVersionUtil以action "com.solvatro.service.UpdateService" 启动）
 * 从 HttpPaths.WEB_URL + "/apk/" + apk_name + ".apk" 下载到CheckVersionUtil查找的位置，
 * 完成后把 serverVersion 存入 SCREEN_SP 的 SETTINGS_UPLOADVERSION
 * extras：isInstall 下载完成后打开安装界面；isJingmo 静默下载（不提示）；serverVersion 服务端版本号
 */
public class UpdateService extends Service {
	/** 服务端安装包所在目录 */
	public static final String APK_PATH = "/apk/";

	/**
	 * Set when a download starts and cleared only by finishDownload. While it is set, new start
	 * requests are ignored.
	 */
	private boolean isDownloading = false;
	private boolean isInstall = false;
	private boolean isJingmo = false;
	private int serverVersion = 0;
	private File updateDir;
	private String fileName;
	private String urlFileName;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 正在下载时不重复下载
		if (isDownloading || intent == null) {
			// A null intent also returns early. START_NOT_STICKY means the system will not restart
			// the service with a null intent after killing it.
			return START_NOT_STICKY;
		}
		isInstall = intent.getBooleanExtra("isInstall", false);
		isJingmo = intent.getBooleanExtra("isJingmo", false);
		serverVersion = intent.getIntExtra("serverVersion", 0);

		String name = getResources().getString(R.string.apk_name);
		fileName = name + ".apk";
		try {
			// URLEncoder turns spaces into "+", so they are swapped for "%20" to be valid in a URL
			// path. For example, "My Note.apk" becomes "My%20Note.apk". If encoding fails, the raw
			// name is used instead.
			urlFileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			urlFileName = fileName;
		}
		// 与CheckVersionUtil中安装包的位置一致
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Uses the public Download folder when external storage is mounted, and the app's data
			// folder otherwise.
			updateDir = new File(Environment.getExternalStorageDirectory() + "/Download/");
		} else {
			updateDir = new File("/data/data/com.solvatro.note/");
		}
		String url = HttpPaths.WEB_URL + APK_PATH + urlFileName;
		isDownloading = true;
		if (!isJingmo) {
			Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT).show();
		}
		// The handler expects the downloaded file to be in updateDir under urlFileName, the
		// encoded name.
		new Thread(new DownLoadFile(this, url, updateDir.getPath(), downloadHandler)).start();
		return START_NOT_STICKY;
	}

	/** 下载进度回调：1 进行中，2 完成，0 失败，3 中断 */
	Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				// When the encoded and plain names differ, any older file with the plain name is
				// deleted so the rename can take its place. The result of the rename is not
				// checked.
				File downloaded = new File(updateDir, urlFileName);
				File updateFile = new File(updateDir, fileName);
				if (!urlFileName.equals(fileName)) {
					updateFile.delete();
					downloaded.renameTo(updateFile);
				}
				SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// The server version is recorded only after a successful download, never when the
				// download fails.
				editor.putInt(StaticUtil.SETTINGS_UPLOADVERSION, serverVersion);
				editor.commit();
				if (isInstall) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
					// NEW_TASK is required because the installer is started from a Service and not
					// from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				finishDownload();
			} else if (msg.what == 0 || msg.what == 3) {
				// 删除未下载完整的文件
				new File(updateDir, urlFileName).delete();
				if (!isJingmo) {
					Toast.makeText(UpdateService.this, R.string.download_fail, Toast.LENGTH_SHORT).show();
				}
				finishDownload();
			}
		}
	};

	/**
	 * Clearing the flag before stopSelf allows a later start request to begin a new download.
	 */
	private void finishDownload() {
		isDownloading = false;
		stopSelf();
	}
}
