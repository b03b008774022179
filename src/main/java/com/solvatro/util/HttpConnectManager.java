/*
 * Checks connectivity through Utils.isNetworkAvailable, using the Context held from construction
 * so callers need not pass one.
 */
package com.solvatro.util;

import android.content.Context;

/**
 * 网络连接状态检查
 */
public class HttpConnectManager {
	private Context context;

	public HttpConnectManager(Context context) {
		this.context = context;
	}

	/**
	 * 当前是否有可用的网络连接
	 * @return
	 */
	public boolean checkNetworkInfo() {
		return Utils.isNetworkAvailable(context);
	}
}
