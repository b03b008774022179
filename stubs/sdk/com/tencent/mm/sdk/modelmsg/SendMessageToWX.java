// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX, which is not served by any
// package registry. Req only holds the message and the scene it is sent to.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		/** Send to a chat. */
		public static final int WXSceneSession = 0;
		/** Post to the timeline (Moments). */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		public Req() {
		}
	}
}
