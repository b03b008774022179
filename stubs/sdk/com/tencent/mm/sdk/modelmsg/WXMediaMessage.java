// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage, which is not served by any
// package registry. It only holds the message's media object and thumbnail.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	/** The content of a message, e.g. WXImageObject. */
	public interface IMediaObject {
	}
}
