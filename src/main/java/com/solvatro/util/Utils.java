/*
 * Static helpers: reading manifest meta-data, storing a push-binding flag in the default
 * SharedPreferences, and trimming media names to a display name. They also open a Uri in another
 * app, scale sizes by screen width and check connectivity. The only shared state is the public
 * logStringCache string.
 */
package com.solvatro.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * 推送、媒体播放、网络等通用方法
 */
public class Utils {
	/** 推送是否已绑定的保存键 */
	public static final String BIND_FLAG = "bind_flag";
	/** 字号缩放的基准屏幕宽度 */
	private static final float BASE_SCREENWIDTH = 480f;

	/** 推送回调日志缓存 */
	public static String logStringCache = "";

	/**
	 * 读取AndroidManifest中application下的meta-data值
	 * @param context
	 * @param metaKey
	 * @return
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String value = null;
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			// Without GET_META_DATA the returned ApplicationInfo has a null metaData.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				// Bundle.getString gives null for a missing key or a value that is not a String,
				// such as an integer meta-data value.
				value = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 保存推送是否已绑定
	 * @param context
	 * @param flag
	 */
	public static void setBind(Context context, boolean flag) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(BIND_FLAG, flag);
		// commit writes synchronously, blocking this thread until the preference file is saved.
		editor.commit();
	}

	/**
	 * 媒体文件显示名：去掉目录和扩展名
	 * @param name
	 * @return
	 */
	public static String getSubName(String name) {
		if (name == null) {
			return null;
		}
		// With no slash lastIndexOf gives -1 and +1 keeps the whole name; "/a/b/song.mp3" becomes
		// "song".
		String subName = name.substring(name.lastIndexOf("/") + 1);
		int dot = subName.lastIndexOf(".");
		// dot > 0 keeps a leading-dot name such as ".mp3" whole instead of emptying it.
		if (dot > 0) {
			subName = subName.substring(0, dot);
		}
		return subName;
	}

	/**
	 * 调用系统程序打开媒体
	 * @param context
	 * @param uri
	 * @param mime
	 */
	public static void playURI(Context context, Uri uri, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a Context that is not an Activity start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, mime);
		try {
			// When no app handles the type, the exception is only logged.
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按屏幕宽度缩放字号(px)：480宽时不变
	 * @param context
	 * @param size
	 * @return
	 */
	public static float getScaledSize(Context context, float size) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Linear in pixel width: 20 on a 720-pixel-wide screen gives 20×720/480 = 30.
		return size * screenWidth / BASE_SCREENWIDTH;
	}

	/**
	 * 当前是否有可用的网络连接
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only tells whether the active network reports itself connected, not whether a server can
		// be reached.
		return info != null && info.isConnected();
	}
}
