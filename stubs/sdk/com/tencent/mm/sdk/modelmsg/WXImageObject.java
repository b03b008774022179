// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXImageObject, which is not served by any
// package registry. It only holds the path of the image to share.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	public WXImageObject() {
	}

	public void setImagePath(String path) {
		this.imagePath = path;
	}
}
