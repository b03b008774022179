// Stand-in for the Baidu push SDK (com.baidu.android.pushservice.PushManager), which is not served by
// any package registry. It contacts no server: startWork sends the app's own push receiver a broadcast
// that FrontiaPushMessageReceiver dispatches to onBind(context, 0, appid, userId, channelId, requestId);
// stopWork sends one that dispatches to onUnbind(context, 0, requestId). The ids are generated once per
// install and kept in SharedPreferences.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

public class PushManager {
	/** Action of the broadcast the app's push receiver must declare in its intent-filter. */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	/** Extra naming the callback: METHOD_BIND or METHOD_UNBIND. */
	public static final String EXTRA_METHOD = "method";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String METHOD_BIND = "onBind";
	public static final String METHOD_UNBIND = "onUnbind";

	private static final String PREFS = "baidu_push_standin";
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_CHANNEL_ID = "channel_id";

	/**
	 * Binds the app. loginType 0 means apiKey is a Baidu API key.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!sp.contains(KEY_USER_ID)) {
			Random random = new Random();
			sp.edit()
					.putString(KEY_APP_ID, String.valueOf(1000000 + random.nextInt(9000000)))
					.putString(KEY_USER_ID, String.valueOf(Math.abs(random.nextLong())))
					.putString(KEY_CHANNEL_ID, String.valueOf(Math.abs(random.nextLong())))
					.commit();
		}
		Intent intent = newIntent(context, METHOD_BIND);
		intent.putExtra(EXTRA_APP_ID, sp.getString(KEY_APP_ID, null));
		intent.putExtra(EXTRA_USER_ID, sp.getString(KEY_USER_ID, null));
		intent.putExtra(EXTRA_CHANNEL_ID, sp.getString(KEY_CHANNEL_ID, null));
		context.sendBroadcast(intent);
	}

	/**
	 * Unbinds the app.
	 */
	public static void stopWork(Context context) {
		context.sendBroadcast(newIntent(context, METHOD_UNBIND));
	}

	private static Intent newIntent(Context context, String method) {
		Intent intent = new Intent(ACTION_RECEIVE);
		// Addressed to this app's own receivers only.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_METHOD, method);
		intent.putExtra(EXTRA_ERROR_CODE, 0);
		intent.putExtra(EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		return intent;
	}
}
