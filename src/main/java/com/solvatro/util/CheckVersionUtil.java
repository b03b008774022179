/*
 * Checks the server for a newer app version and drives the download and install flow.
 * checkVersion() sends an asynchronous request whose reply reaches versionHandler, which parses
 * result → data → versionStr into a Version and picks a path. With flag 1 and an older local
 * build, the download service starts at once. With isJingmo, it installs or downloads without
 * asking. Otherwise the three-argument checkVersion shows a dialog that routes a confirmation to
 * uploadHandler (download) or installHandler (open the package installer), and onCheck stores the
 * reminder choice with the serverVersion field set by that method.
 */
package com.solvatro.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.Version;
import com.solvatro.note.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * APP版本更新
 * 
 */

public class CheckVersionUtil implements TextViewDialog.OnSelectClickListener {

	/**
	 * Used for the network check, resources, preferences and starting the update service or
	 * installer activity.
	 */
	private Context context = null;
	/**
	 * Set by checkVersion(int, int, boolean) and read later by uploadHandler and onCheck, so those
	 * callbacks act on the version from the most recent comparison.
	 */
	private int serverVersion = 0;
	/**
	 * When true, the handler follows the stored reminder preferences and the "already latest"
	 * dialog is not shown.
	 */
	private boolean isCheckRemind = false;
	/**
	 * When true and the server flag is not 1, the handler skips all dialogs and installs or
	 * downloads directly.
	 */
	private boolean isJingmo = false;

	public CheckVersionUtil(Context context, boolean isCheckRemind, boolean isJingmo) {
		super();
		this.context = context;
		this.isCheckRemind = isCheckRemind;
		this.isJingmo = isJingmo;
	}

	/**
	 * 请求获取版本信息的接口
	 * 
	 */
	public void checkVersion() {
		// Without a network connection only a toast is shown and no request is sent.
		HttpConnectManager hcm = new HttpConnectManager(context);
		if (hcm.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String URL = HttpPaths.WEB_URL + "/version/version_getVersion.action";
			// The reply comes back to versionHandler, which reads msg.obj as the JSON body string.
			AsyRequestObject aro = new AsyRequestObject(context, URL, versionHandler, params);
			aro.start();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT).show();
		}
	}

	/** 获取版本信息的回调 */
	Handler versionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Read once per reply; it is 0 when the package lookup fails.
			int localVersion = getVersionCode(context);
			JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
			// A reply without a "result" object falls to the net_error toast at the end.
			JSONObject resultObject = jsonObject.getJSONObject("result");
			if (resultObject != null) {
				Boolean error = resultObject.getBoolean("error");
				if (error) {
					String errorMessage = resultObject.getString("errorMessage");
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataObject = resultObject.getJSONObject("data");
					if (dataObject != null) {
						String versionStr = dataObject.getString("versionStr");
						Version version = JSON.parseObject(versionStr, Version.class);
						// With flag 1 and an older local build, the download starts immediately
						// and the dialog is only a notice; with flag 1 and a current build, the
						// ordinary comparison runs with reminders off.
						if (version.getFlag() == 1) {
							if (localVersion < version.getVerNum()) {
								// The service is addressed by this action string and gets
								// isInstall and the server version as extras.
								Intent updateIntent = new Intent("com.solvatro.service.UpdateService");
								updateIntent.putExtra("isInstall", true);
								updateIntent.putExtra("serverVersion", version.getVerNum());
								context.startService(updateIntent);
								
								new TextViewDialog(context, context.getResources()
										.getString(R.string.tips), "新版本正在下载中，请安装后使用！", false, true, uploadhandler).showDialog();
							} else {
								checkVersion(localVersion, version.getVerNum(), false);
							}
						} else {
							// The same preference file is written by onCheck and holds the record
							// of the last downloaded package.
							SharedPreferences sp = context.getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
							if (isJingmo) {
								// Version number of the last downloaded package, 0 if none,
								// compared with the server version to tell whether the file on
								// disk is current.
								int uploadVersion = sp.getInt(StaticUtil.SETTINGS_UPLOADVERSION, 0);
								String name = context.getResources().getString(R.string.apk_name);
								File updateFile;
								// The package lives in the external Download folder when storage
								// is mounted, else in the app data folder; checkVersion and
								// installHandler build the same path, so all three must stay in
								// step.
								if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
									File updateDir = new File(Environment.getExternalStorageDirectory()+ "/Download/");
									updateFile = new File(updateDir + "/" + name + ".apk");
								} else {
									File updateDir = new File("/data/data/com.solvatro.note/");
									updateFile = new File(updateDir + "/" + name + ".apk");
								}
								// Example: local 5, server 7, stored download 7 and file present →
								// installer opens; stored 6 → background download instead; local 7
								// → nothing happens.
								if (localVersion < version.getVerNum()
										&& uploadVersion == version.getVerNum()
										&& updateFile.exists()) {
									Uri uri = Uri.fromFile(updateFile);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(uri, "application/vnd.android.package-archive");
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
								} else if (localVersion < version.getVerNum()){
									Intent updateIntent = new Intent("com.solvatro.service.UpdateService");
									updateIntent.putExtra("isInstall", true);
									updateIntent.putExtra("isJingmo", true);
									updateIntent.putExtra("serverVersion", version.getVerNum());
									context.startService(updateIntent);
								}
							} else {
								// If SETTINGS_ISNEWVERSION is true (default true), a prompt
								// appears only when the stored version differs from the server's,
								// so the same version is not offered twice; if false, it always
								// prompts.
								if (isCheckRemind) {
									if (sp.getBoolean(StaticUtil.SETTINGS_ISNEWVERSION, true)) {
										int localServiceVersion = sp.getInt(StaticUtil.SETTINGS_NEWVERSION, 0);
										if (localServiceVersion != version.getVerNum()) {
											checkVersion(localVersion, version.getVerNum(), true);
										}
									} else {
										checkVersion(localVersion, version.getVerNum(), true);
									}
								} else {
									// Manual check: prompt without the reminder option.
									checkVersion(localVersion, version.getVerNum(), false);
								}
							}
						}
					} else {
						// No data is treated as equal versions, which leads to the "already
						// latest" dialog unless isCheckRemind is set.
						checkVersion(localVersion, localVersion, false);
					}
				}
			} else {
				Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 对比本地版本与服务端版本
	 * @param localVersion 本地版本
	 * @param serverVersion 服务端版本
	 * @param isCheck  是否提醒
	 */
	public void checkVersion(int localVersion, int serverVersion, boolean isCheck) {
		// Stored before any dialog opens so the callbacks see this value.
		this.serverVersion = serverVersion;
		HttpConnectManager connectManager = new HttpConnectManager(context);
		// Network is checked again because this method can be called directly.
		if (!connectManager.checkNetworkInfo()) {
			TextViewDialog tvDialog = new TextViewDialog(context, context.getResources().getString(R.string.tips), "当前无网络连接！", isCheck, null);
			tvDialog.showDialog();
		} else {
			if (localVersion < serverVersion) {
				SharedPreferences sp = context.getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
				int uploadVersion = sp.getInt(StaticUtil.SETTINGS_UPLOADVERSION, 0);
				String name = context.getResources().getString(R.string.apk_name);
				File updateFile;
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File updateDir = new File(Environment.getExternalStorageDirectory()+ "/Download/");
					updateFile = new File(updateDir + "/" + name + ".apk");
				} else {
					File updateDir = new File("/data/data/com.solvatro.note/");
					updateFile = new File(updateDir + "/" + name + ".apk");
				}
				// Install is offered only when the recorded download matches the server version
				// and the file exists; otherwise a download is offered.
				if (uploadVersion == serverVersion
						&& updateFile.exists()) {
					TextViewDialog tvDialog = new TextViewDialog(context, context.getResources()
							.getString(R.string.tips), "有新版本存在，是否安装？", isCheck, installHandler);
					// Registers onCheck so the dialog's reminder choice is saved.
					tvDialog.addOnSureClickListener(this);
					tvDialog.showDialog();
				} else {
					TextViewDialog tvDialog = new TextViewDialog(context, context.getResources()
							.getString(R.string.tips), "已检测到新版本，需要更新吗？", isCheck, uploadHandler);
					tvDialog.addOnSureClickListener(this);
					tvDialog.showDialog();
				}
			} else {
				// For automatic checks an up-to-date result stays silent.
				if (!isCheckRemind) {
					TextViewDialog tvDialog = new TextViewDialog(context, context.getResources()
							.getString(R.string.tips), "当前版本已是最新！", isCheck, null);
					tvDialog.showDialog();
				}
			}
		}
	}
	
	// 获取版本号
	public static int getVersionCode(Context context) {
		// Stays 0 when the package is not found, so any positive server version then counts as
		// newer.
		int versionCode = 0;
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			// Looks up the package by its fixed name, not by context.getPackageName().
			info = manager.getPackageInfo("com.solvatro.note", 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	Handler uploadhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		};
	};
	
	/**
	 * 用户确认是否更新的回调
	 */
	public Handler uploadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Only what == 1 counts as confirmation; other values do nothing.
			if (msg.what == 1) {
				Intent updateIntent = new Intent("com.solvatro.service.UpdateService");
				// The service gets no isInstall extra here, unlike the automatic paths.
				updateIntent.putExtra("serverVersion", serverVersion);
				context.startService(updateIntent);
			}
		};
	};
	
	/**
	 * 用户确认是否安装的回调
	 */
	Handler installHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Rebuilds the package path with the same rule as versionHandler and checkVersion.
			if (msg.what == 1) {
				String name = context.getResources().getString(R.string.apk_name);
				File updateFile;
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File updateDir = new File(Environment.getExternalStorageDirectory()+ "/Download/");
					updateFile = new File(updateDir + "/" + name + ".apk");
				} else {
					File updateDir = new File("/data/data/com.solvatro.note/");
					updateFile = new File(updateDir + "/" + name + ".apk");
				}
				Uri uri = Uri.fromFile(updateFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// NEW_TASK lets this start from a non-Activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		};
	};

	@Override
	public String onCheck(boolean flag) {
		if (flag) {
			SharedPreferences sp = context.getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor edsetting = sp.edit();
			edsetting.putBoolean(StaticUtil.SETTINGS_ISNEWVERSION, true);
			edsetting.putInt(StaticUtil.SETTINGS_NEWVERSION, serverVersion);
			// commit writes synchronously, so the next check sees the new values.
			edsetting.commit();
		} else {
			SharedPreferences sp = context.getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor edsetting = sp.edit();
			edsetting.putBoolean(StaticUtil.SETTINGS_ISNEWVERSION, false);
			edsetting.putInt(StaticUtil.SETTINGS_NEWVERSION, serverVersion);
			edsetting.commit();
		}
		return null;
	}

}
