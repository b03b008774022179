// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory, which is not served by any
// package registry. The IWXAPI it returns talks to no app or server: isWXAppInstalled() and
// isWXAppSupportAPI() are true only if a package "com.tencent.mm" is installed, and sendReq records the
// request, readable with getLastRequest(), and returns true.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
	private static final String WX_PACKAGE = "com.tencent.mm";

	private static volatile BaseReq lastRequest;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXAPI(context.getApplicationContext() != null
				? context.getApplicationContext() : context);
	}

	/** The last request passed to sendReq by any IWXAPI from this factory, or null. */
	public static BaseReq getLastRequest() {
		return lastRequest;
	}

	private static class StandInWXAPI implements IWXAPI {
		private final Context context;

		StandInWXAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return isWXAppInstalled();
		}

		@Override
		public boolean sendReq(BaseReq req) {
			lastRequest = req;
			return true;
		}
	}
}
