// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq, which is not served by any
// package registry. It is the base of the requests IWXAPI.sendReq takes.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
