/*
 * Receives callbacks from the push SDK and reacts to them. A successful bind uploads the push user
 * and channel IDs to the server, tied to the logged-in user or, for a visitor, to the phone
 * identifier. The server's reply comes back through the handler field and is saved locally with
 * PushMessageDao. Bind and unbind results set or clear a bind flag through Utils. Messages,
 * notification clicks and tag results each become a timestamped line appended to
 * Utils.logStringCache, and each such call then starts LoadingActivity.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.solvatro.dao.PushMessageDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.PushMessage;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Push消息处理receiver。 onBind用来处理startWork返回值；
 * onMessage用来接收透传消息； onSetTags、onDelTags、onListTags是tag相关操作的回调；
 * onNotificationClicked在通知被点击时回调； onUnbind是stopWork接口的返回值回调
 * 
 * 返回值中的errorCode为0表示成功。
 */
public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	/** TAG to Log */
	public static final String TAG = MyPushMessageReceiver.class.getSimpleName();

	/**
	 * Set only in onBind and read by handler when the server reply arrives, so reply handling
	 * depends on onBind having run on this receiver instance first.
	 */
	private Context context;
	/**
	 * 绑定请求的结果通过onBind返回。绑定成功后把这里获取的channel
	 * id和user id上传到应用server中。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		this.context = context;
		
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		
		// Only a successful bind (code 0) registers the IDs with the server; any other code skips
		// the upload and leaves the bind flag unchanged.
		if (errorCode == 0) {
			UserDao userDao=new UserDao(context);
			User loginUser=userDao.getUser();
			PushMessage pushMessage=new PushMessage();
			// Every visitor shares the USER_VISITOR ID, so a visitor's record is keyed by
			// getPhoneIdentify() instead, while a logged-in user's record gets getUserID().
			if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
				pushMessage.setUserID(loginUser.getPhoneIdentify());
			}else{
				pushMessage.setUserID(loginUser.getUserID());
			}
			pushMessage.setPushUserID(userId);
			pushMessage.setPushChannelID(channelId);
			// The whole record travels as one JSON string in the form field pushMessage; the
			// request runs asynchronously and its response is delivered to handler.
			String pushMessageStr= JSON.toJSONString(pushMessage);
			String URL = HttpPaths.WEB_URL + "/user/user_addPushMessage.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pushMessage", pushMessageStr));
			AsyRequestObject aro=new AsyRequestObject(context, URL, handler, params);
			aro.start();
		}
		
		
		// 绑定成功，设置已绑定flag
		if (errorCode == 0) {
			Utils.setBind(context, true);
		}
	}
	/**
	 * Created when the receiver is constructed, so it posts to that thread's looper. It expects
	 * msg.obj to be JSON text with a result object. A missing result is ignored, and error true
	 * only logs errorMessage. Otherwise result.data.pushMessage is parsed and saved through
	 * PushMessageDao, using the context stored by onBind.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			JSONObject obj=JSONObject.parseObject(msg.obj.toString());
			JSONObject result=obj.getJSONObject("result");
			if(result!=null){
				Boolean error=result.getBoolean("error");
				if(error){
					String errorMessage=result.getString("errorMessage");
					Log.e(TAG, "addPushMessage failed: " + errorMessage);
				}else{
					JSONObject data=result.getJSONObject("data");
					JSONObject jobj=data.getJSONObject("pushMessage");
					PushMessage pushMessage=JSON.parseObject(jobj.toString(), PushMessage.class);
					PushMessageDao pushMessageDao=new PushMessageDao(context);
					pushMessageDao.add(pushMessage);
				}
			}
		}
	};

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message, String customContentString) {
		String messageString = "透传消息 message=\"" + message + "\" customContentString="
				+ customContentString;

		// 自定义内容获取方式，mykey对应透传消息推送时自定义内容中设置的键
		if (!TextUtils.isEmpty(customContentString)) {
			org.json.JSONObject customJson = null;
			try {
				customJson = new org.json.JSONObject(customContentString);
				if (!customJson.isNull("mykey")) {
					@SuppressWarnings("unused")
					String myvalue = customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateContent(context, messageString);
	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;

		// 自定义内容获取方式，mykey对应通知推送时自定义内容中设置的键
		if (!TextUtils.isEmpty(customContentString)) {
			org.json.JSONObject customJson = null;
			try {
				customJson = new org.json.JSONObject(customContentString);
				if (!customJson.isNull("mykey")) {
					@SuppressWarnings("unused")
					String myvalue = customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateContent(context, notifyString);
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode + " sucessTags="
				+ sucessTags + " failTags=" + failTags + " requestId="
				+ requestId;

		// errorCode is not checked, so successful and failed tag operations both end up in the log
		// text.
		updateContent(context, responseString);
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode + " sucessTags="
				+ sucessTags + " failTags=" + failTags + " requestId="
				+ requestId;

		updateContent(context, responseString);
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;

		updateContent(context, responseString);
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示解绑定成功
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode + " requestId = "
				+ requestId;
		// 解绑定成功，设置未绑定flag
		if (errorCode == 0) {
			Utils.setBind(context, false);
		}
	}

	/**
	 * Appends content to the shared log cache as a new line prefixed with the current time, then
	 * starts LoadingActivity. For example, with an empty cache at 14:05:09, onListTags with code 0
	 * and tags [a] leaves the cache as "14-05-09: onListTags errorCode=0 tags=[a]". The next call
	 * adds a newline before its own line.
	 */
	private void updateContent(Context context, String content) {
		String logText = "" + Utils.logStringCache;

		if (!logText.equals("")) {
			logText += "\n";
		}

		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
		logText += sDateFormat.format(new Date()) + ": ";
		logText += content;

		Utils.logStringCache = logText;

		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), LoadingActivity.class);
		// The launch goes through the application context, which is not an activity, and Android
		// allows that only with FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);

	}
}
