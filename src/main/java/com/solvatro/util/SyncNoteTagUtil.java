/*
 * Runs a favourites (tag) sync with the server as a chain of asynchronous requests, each reply
 * handled by its own Handler. run() serialises the user into userInfo and asks the server whether
 * a sync is needed. Depending on the reply it uploads new or all local tags, stores the tags the
 * server sends back, then confirms the end of the sync. The caller's handler gets what=1 when the
 * chain finishes successfully and what=2 on the failures it reports, while progress text goes to
 * the optional listener.
 */
package com.solvatro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.TagDao;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 同步收藏数据
 *
 */
@SuppressLint("HandlerLeak") 
public class SyncNoteTagUtil implements Runnable {
	private static final String TAG = "SyncUtil";
	private Context context;
	private String userInfo;
	private Handler handler;
	/**
	 * May be null; every call site checks for null before reporting progress.
	 */
	public SyncNoteBookUtil.addListener listener;
	private User loginUser;

	private TagDao tagDao;

	public SyncNoteTagUtil(User user, Context context, Handler handler,
			SyncNoteBookUtil.addListener listener) {
		this.loginUser = user;
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		this.tagDao = new TagDao(context);
	}


	/**
	 * 同步数据
	 */
	public void run() {
		try {
			// Built once here and reused by every later request, including those started from
			// continueHandler, so run() must come first.
			userInfo = JSON.toJSONString(loginUser);
			syncTags();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 同步收藏
	 */
	private void syncTags() {
		if (listener != null) {
			listener.returnlistener("开始同步收藏...\n");
		}
		List<NameValuePair> tagParams = new ArrayList<NameValuePair>();
		tagParams.add(new BasicNameValuePair("userInfo", userInfo));
		// The reply is handled by startSyncTagHandler.
		String URL = HttpPaths.WEB_URL + "/sync/synctag_getNeedSyn.action";
		AsyRequestObject aro = new AsyRequestObject(context, URL,
				startSyncTagHandler, tagParams);
		aro.start();

	}

	/**
	 * Created during construction with the no-argument Handler, so it runs on the Looper of the
	 * thread that built this object; that thread must have a Looper or construction throws.
	 */
	Handler startSyncTagHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject strJSON = JSONObject.parseObject(msg.obj.toString());

			JSONObject result = strJSON.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					result.getString("errorType");
					String errorMessage = result.getString("errorMessage");
					// Debug builds show the server's message plus an error code; other builds pass
					// null, which selects the generic busy text.
					if (WelApplication.DEBUG) {
						showTipsAndExistSync("同步失败" + errorMessage+"\n错误号3001");
					} else {
						showTipsAndExistSync(null);
					}
				} else {
					JSONObject data = result.getJSONObject("data");
					String resultMsg = data.getString("msg");
					// An empty msg means the local data is current, so the caller gets what=1 at
					// once. "new" uploads only the tags the dao returns for "new", and "all"
					// uploads every tag. Any other value ends the chain with no message to the
					// handler or the listener.
					if(resultMsg.equals("")){//本地已经是最新，无需同步
						Message tagMsg=new Message();
						tagMsg.what=1;
						handler.sendMessage(tagMsg);
						if (listener != null) {
							listener.returnlistener("本地收藏已经是最新，同步结束\n");
						}
					}else if(resultMsg.equals("new")){
						 //只同步新记录
						syncUploadTag("new");
					}else if(resultMsg.equals("all")){
						// 上传所有记录
						syncUploadTag("all");
					}
				}
			}else{
				// 网络异常,提示同步失败
				if (WelApplication.DEBUG) {
					showTipsAndExistSync("收藏同步失败\n错误号3002");
				} else {
					showTipsAndExistSync(null);
				}
			}
		}
	};

	/*
	 * 上传下载收藏数据，如果返回的resultTags有值，则把数据存入数据库
	 */
	private void syncUploadTag(String type) {
		if (listener != null) {
			listener.returnlistener("收藏正在同步...\n");
		}
		List<Tag> tags = null;
		if (type.equals("new")) {
			tags = tagDao.getTagList(loginUser, "new");
		} else if (type.equals("all")) {
			tags = tagDao.getTagList(loginUser, "all");
		}
		// tags stays null only for a type other than "new" or "all", and the only callers pass one
		// of those two.
		String tagsInfo = JSON.toJSONString(tags);
		List<NameValuePair> bookParams = new ArrayList<NameValuePair>();
		BasicNameValuePair userInfoPair = new BasicNameValuePair("userInfo",
				userInfo);
		BasicNameValuePair tagsInfoPair = new BasicNameValuePair("tagsInfo",
				tagsInfo);
		// Tells the server which of the two tag sets was sent.
		BasicNameValuePair syncTypePair = new BasicNameValuePair("syncType",type);
		bookParams.add(userInfoPair);
		bookParams.add(tagsInfoPair);
		bookParams.add(syncTypePair);
		String URL = HttpPaths.WEB_URL + "/sync/synctag_startSyncTag.action";
		AsyRequestObject aro = new AsyRequestObject(context, URL,
				syncTagHandler, bookParams);
		aro.start();
	}
	
	// 收到what为1的消息时，向服务器对比同步版本，再按结果继续同步
	public Handler continueHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				List<NameValuePair> tagParams = new ArrayList<NameValuePair>();
				tagParams.add(new BasicNameValuePair("userInfo", userInfo));
				String URL = HttpPaths.WEB_URL + "/sync/synctag_contrastSynVer.action";
				AsyRequestObject aro = new AsyRequestObject(context, URL,
						startSyncTagHandler, tagParams);
				aro.start();
			}
		}
	};
	
	
	Handler syncTagHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject strJSON = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = strJSON.getJSONObject("result");

			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					if (WelApplication.DEBUG) {
						showTipsAndExistSync("收藏同步失败\n错误号3003");
					} else {
						showTipsAndExistSync(null);
					}
				} else {
					JSONObject data = result.getJSONObject("data");
					String resultTags = data.getString("tags");
					// This local shadows the field, so loginUser is replaced with the server's
					// copy while the userInfo field keeps the string built in run(). endSyncTag
					// and later requests therefore send that original string.
					String userInfo = data.getString("userInfo");
					List<Tag> tags = JSON.parseArray(resultTags, Tag.class);
					
					loginUser = JSON.parseObject(userInfo, User.class);
					// 同步成功,把服务器返回的数据写入本地
					boolean flag = tagDao.setServerTags(loginUser, tags);
					// 本地写入成功后通知服务器同步结束
					if (flag) {
						endSyncTag();	
					} else {
						// Unlike the other failures, this text is shown whether or not DEBUG is
						// set.
						showTipsAndExistSync("收藏同步失败\n");
					}
				}
			}else{
				// 网络异常,提示同步失败
				if (WelApplication.DEBUG) {
					showTipsAndExistSync("收藏同步失败\n错误号3004");
				} else {
					showTipsAndExistSync(null);
				}
			}
		}
	};

	Handler endSyncTagHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject strJSON = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = strJSON.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					if (WelApplication.DEBUG) {
                        showTipsAndExistSync("收藏同步失败\n错误号3005");
                    } else {
                        showTipsAndExistSync(null);
                    }
				} else {
					Message bookMsg = new Message();
					bookMsg.what = 1;
					// Uses the same what=1 as the "already current" path, so the caller cannot
					// tell the two outcomes apart by what.
					handler.sendMessage(bookMsg);
					if (listener != null) {
						listener.returnlistener("收藏同步成功\n");
					}
				}
			}else{
				// 网络异常,提示同步失败
				if (WelApplication.DEBUG) {
					showTipsAndExistSync("收藏同步失败\n错误号3006");
				} else {
					showTipsAndExistSync(null);
				}
			}
		}
	};

	private void endSyncTag() {
		List<NameValuePair> bookParams = new ArrayList<NameValuePair>();
		BasicNameValuePair userInfoPair = new BasicNameValuePair("userInfo",
				userInfo);
		// msg=ok reports that the local write succeeded.
		BasicNameValuePair endSyncPair = new BasicNameValuePair("msg", "ok");
		bookParams.add(userInfoPair);
		bookParams.add(endSyncPair);
		String URL = HttpPaths.WEB_URL + "/sync/synctag_endSyncTag.action";
		AsyRequestObject aro = new AsyRequestObject(context, URL,
				endSyncTagHandler, bookParams);
		aro.start();
	}

	/*
	 * 显示提示消息，同步结束
	 */
	private void showTipsAndExistSync(String errorMessage) {
		// A null argument selects the generic busy text, and any other value is shown as given. In
		// every case the caller's handler still gets what=2, even when there is no listener.
		if (listener != null) {
			if (errorMessage==null) {
				listener.returnlistener("网络繁忙，请稍后重试\n");
			}else{
				listener.returnlistener(errorMessage);
			}
		}
		Message bookMsg = new Message();
		bookMsg.what = 2;
		handler.sendMessage(bookMsg);
	}

}
