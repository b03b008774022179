// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI, which is not served by any package
// registry. WXAPIFactory.createWXAPI returns the stand-in implementation.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);
}
