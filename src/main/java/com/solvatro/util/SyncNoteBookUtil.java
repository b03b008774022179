/*
 * Runs the notebook phase of a sync with the server as a chain of asynchronous requests, each
 * answered on its own Handler. run serializes the user and posts the local notebooks to a check
 * endpoint; getNeedSynHandler reads the server's sync flag and then starts note sync, stops, asks
 * the user whether to resume, or uploads through getSynBookList. updateLocalNoteBookHandler writes
 * the server's reply into the database, refreshServerQueue reports the new state, and
 * endSyncNoteBookHandler then starts SyncNoteInfoUtil on a new thread. Progress text goes to the
 * optional listener, and every failure ends in showTipsAndExistSync.
 */
package com.solvatro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.SynBook;
import com.solvatro.entity.User;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Silences the lint check for the anonymous Handler fields below, each of which holds a reference
 * to this object.
 */
@SuppressLint("HandlerLeak")
public class SyncNoteBookUtil implements Runnable {
	private final static String NOTEBOOK = "SyncNoteBookUtil";
	private User loginUser;
	private NoteBookDao noteBookDao;
	private Context context;
	private Handler handler;
	/**
	 * Set once in run before any request is built, so every later request sends the same JSON
	 * snapshot of loginUser.
	 */
	private String userInfo;
	public addListener listener;

	public SyncNoteBookUtil(User loginUser, Context context, Handler handler,addListener listener) {
		this.loginUser = loginUser;
		this.context = context;
		this.handler = handler;
		noteBookDao = new NoteBookDao(context);
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			userInfo = JSON.toJSONString(loginUser);
			syncNoteBooks();
		} catch (Exception e) {
			 // Debug builds show the numbered code (1000 here); otherwise null makes
			 // showTipsAndExistSync show the generic busy text. Each catch and error branch below
			 // follows this pattern with its own number.
			 if(WelApplication.DEBUG){
				showTipsAndExistSync("停止同步（错误号：1000）"+"\n");
			}else{
				showTipsAndExistSync(null);
			}
		}
	}

	private void syncNoteBooks() {
		try {
			List<NoteBook> noteBookList = noteBookDao.getSynNoteBookList(loginUser, HttpPaths.FLAG_SERSYNNEW);
			String noteBooks = JSON.toJSONString(noteBookList);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			BasicNameValuePair userInfoPair = new BasicNameValuePair("userInfo", userInfo);
			BasicNameValuePair noteBooksPair = new BasicNameValuePair("noteBooks", noteBooks);
			params.add(userInfoPair);
			params.add(noteBooksPair);
			String URL = HttpPaths.WEB_URL + "/syn/syn_getNeedSyn.action";
			// getNeedSynHandler is the callback, so the flow continues there; this method returns
			// once the request is started.
			AsyRequestObject aro = new AsyRequestObject(context, URL, getNeedSynHandler, params);
			aro.start();
		} catch (Exception e) {
			if(WelApplication.DEBUG){
				showTipsAndExistSync("停止同步（错误号：1001）"+"\n");
			}else{
				showTipsAndExistSync(null);
			}
		}
	}

	/**
	 * Handler() with no Looper binds to the thread that constructs this object, so construction
	 * must happen on a thread with a Looper; all these callbacks then run on that thread, not on
	 * the thread running run.
	 */
	Handler getNeedSynHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// A null msg.obj, text that is not JSON, or a missing "error" value (whose null
				// cannot be unboxed) throws into the 1003 catch.
				JSONObject jsonObj = JSONObject.parseObject(msg.obj.toString());
				JSONObject resultMap = jsonObj.getJSONObject("result");
				if (resultMap != null) {
					Boolean error = resultMap.getBoolean("error");
					if (error) {
						String errorMessage = resultMap.getString("errorMessage");
						if(WelApplication.DEBUG){
							showTipsAndExistSync("同步笔记本失败（错误号：1002）："+errorMessage+"\n");
						}else{
							showTipsAndExistSync(null);
						}
					} else {
						if(listener != null){
							listener.returnlistener("开始进行同步...\n"+"开始笔记本同步...\n"+"接收服务器返回信息...\n");
						}
						JSONObject dataMap = resultMap.getJSONObject("data");
						if (dataMap != null) {
							// synFlag is unboxed for each comparison, so a missing "synMsg" throws
							// into the catch. A value matching none of the five flags, or a
							// missing "data" object, ends the handler without sending what=2 or
							// any listener text.
							Integer synFlag = dataMap.getInteger("synMsg");
							if (synFlag == HttpPaths.FLAG_NOTSYN) {
								if(listener != null){
									listener.returnlistener("本地笔记本已经是最新，开始笔记同步..."+"\n");
								}
								// Notebooks are already current, so the upload steps are skipped
								// and note sync starts on a new thread with the same handler and
								// listener.
								SyncNoteInfoUtil SyncNoteInfoUtil = new SyncNoteInfoUtil(context, loginUser, handler,listener);
								new Thread(SyncNoteInfoUtil).start();
							} else if (synFlag == HttpPaths.FLAG_OTHERSYNING) {
								// what=2 is the same stop signal that showTipsAndExistSync sends.
								Message bookMsg = new Message();
								bookMsg.what = 2;
								handler.sendMessage(bookMsg);
								if(listener != null){
									listener.returnlistener("有其他设备正在同步,请稍后再试"+"\n");
								}
							} else if (synFlag == HttpPaths.FLAG_TERMSYNNEW) {
								if(listener != null){
									listener.returnlistener("当前设备数据最新，获取数据..."+"\n");
								}
								getSynBookList(HttpPaths.FLAG_TERMSYNNEW);
							} else if (synFlag == HttpPaths.FLAG_SERSYNNEW) {
								if(listener != null){
									listener.returnlistener("服务器数据最新，获取数据..."+"\n");
								}
								getSynBookList(HttpPaths.FLAG_SERSYNNEW);
							} else if (synFlag == HttpPaths.FLAG_OTHERSYNUNDONE) {
								// The user's answer comes back through getGoOnSynHandler, not as a
								// return value of showDialog.
								TextViewDialog delMember = new TextViewDialog(context, context.getResources().getString(R.string.tips), "上次有其他设备的未完成得同步记录，是否继续同步？",
										false, getGoOnSynHandler);
								delMember.showDialog();
							}
						}
					}
				} else {
					 if(WelApplication.DEBUG){
						showTipsAndExistSync("2131427477"+"（错误号：1010）"+"\n");
						}else{
							showTipsAndExistSync(null);
						}
				}
			} catch (Exception e) {
				 if(WelApplication.DEBUG){
						showTipsAndExistSync("停止同步（错误号：1003）"+"\n");
					}else{
						showTipsAndExistSync(null);
					}
			}
		}
	};

	public Handler getGoOnSynHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On what 1 the version-contrast reply goes back to getNeedSynHandler, so it passes
			// the same flag dispatch again; any other value stops the sync.
			if (msg.what == 1) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair userInfoPair = new BasicNameValuePair("userInfo", userInfo);
				params.add(userInfoPair);
				String URL = HttpPaths.WEB_URL + "/syn/syn_contrastSynVer.action";
				AsyRequestObject aro = new AsyRequestObject(context, URL, getNeedSynHandler, params);
				aro.start();
			} else {
				Message bookMsg = new Message();
				bookMsg.what = 2;
				handler.sendMessage(bookMsg);
				if(listener != null){
					listener.returnlistener("停止同步"+"\n");
				}
			}
		}
	};

	/**
	 * 按同步标识获取本地需要同步的笔记本列表，并提交到服务器对应的同步接口
	 * @param flag
	 */
	private void getSynBookList(int flag) {
		try {
			if(listener != null){
				listener.returnlistener("笔记本同步正在进行..."+"\n");
			}
			List<NoteBook> noteBookList = noteBookDao.getSynNoteBookList(loginUser, flag);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String noteBooks = JSON.toJSONString(noteBookList);
			BasicNameValuePair userInfoPair = new BasicNameValuePair("userInfo", userInfo);
			BasicNameValuePair noteBooksPair = new BasicNameValuePair("noteBooks", noteBooks);
			params.add(userInfoPair);
			params.add(noteBooksPair);
			String URL = "";
			// Device-newer data goes to startBookSyn and server-newer data to startBookServerSyn;
			// both replies arrive at updateLocalNoteBookHandler.
			if (flag == HttpPaths.FLAG_TERMSYNNEW) {
				URL = HttpPaths.WEB_URL + "/syn/syn_startBookSyn.action";
			}
			if (flag == HttpPaths.FLAG_SERSYNNEW) {
				URL = HttpPaths.WEB_URL + "/syn/syn_startBookServerSyn.action";
			}
			AsyRequestObject aro = new AsyRequestObject(context, URL, updateLocalNoteBookHandler, params);
			aro.start();
		} catch (Exception e) {
			 if(WelApplication.DEBUG){
					showTipsAndExistSync("停止同步（错误号：1004）"+"\n");
				}else{
					showTipsAndExistSync(null);
				}
		}
	}

	Handler updateLocalNoteBookHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObj = JSONObject.parseObject(msg.obj.toString());
				JSONObject resultMap = jsonObj.getJSONObject("result");
				if (resultMap != null) {
					Boolean error = resultMap.getBoolean("error");
					if (error) {
						String errorMessage = resultMap.getString("errorMessage");
						 if(WelApplication.DEBUG){
								showTipsAndExistSync("同步失败（错误号：1005）："+errorMessage+"\n");
							}else{
								showTipsAndExistSync(null);
							}
					} else {
						if(listener != null){
							listener.returnlistener("接收服务器返回信息"+"\n");
						}
						JSONObject dataMap = resultMap.getJSONObject("data");
						if (dataMap != null) {
							// A missing "userServer" leaves userJSON null, and the toString call
							// below throws into the 1006 catch.
							JSONObject userJSON = dataMap.getJSONObject("userServer");
							String synBooksStr = dataMap.getString("synBooksServer");
							String noteBooksServer = dataMap.getString("noteBooksServer");
							User user = JSON.parseObject(userJSON.toString(), User.class);
							List<SynBook> synBooks = JSON.parseArray(synBooksStr, SynBook.class);
							List<NoteBook> noteBooks = JSON.parseArray(noteBooksServer, NoteBook.class);
							// The server is told to update its sync state only after the local
							// database write reports success; on false the sync stops with the
							// generic text and no state update is sent.
							boolean flag = noteBookDao.updateLocalNoteBook(user, synBooks, noteBooks);
							if(flag){
								// 刷新服务器状态
								refreshServerQueue();
							}else{
								showTipsAndExistSync(null);
							}
						}
					}
				} else {
					if(WelApplication.DEBUG){
						showTipsAndExistSync("2131427477"+"\n");
					}else{
						showTipsAndExistSync(null);
					}
				}
			} catch (Exception e) {
				if(WelApplication.DEBUG){
					showTipsAndExistSync("停止同步（错误号：1006）"+"\n");
				}else{
					showTipsAndExistSync(null);
				}
			}
		}
	};

	Handler endSyncNoteBookHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 笔记本同步结束后开始笔记同步
			try {
				JSONObject jsonObj = JSONObject.parseObject(msg.obj.toString());
				JSONObject resultMap = jsonObj.getJSONObject("result");
				if (resultMap != null) {
					Boolean error = resultMap.getBoolean("error");
					if (error) {
						String errorMessage = resultMap.getString("errorMessage");
						if(WelApplication.DEBUG){
							showTipsAndExistSync("同步失败（错误号：1008）："+errorMessage+"\n");
						}else{
							showTipsAndExistSync(null);
						}
					} else {
						if(listener != null){
							listener.returnlistener("笔记本同步成功"+"\n");
						}
						// Note sync starts only after the state-update reply has error false.
						SyncNoteInfoUtil SyncNoteInfoUtil = new SyncNoteInfoUtil(context, loginUser, handler,listener);
						new Thread(SyncNoteInfoUtil).start();
					}
				} else {
					if(WelApplication.DEBUG){
						showTipsAndExistSync("2131427477"+"\n");
					}else{
						showTipsAndExistSync(null);
					}
				}
			} catch (Exception e) {
				if(WelApplication.DEBUG){
					showTipsAndExistSync("停止同步（错误号：1009）"+"\n");
				}else{
					showTipsAndExistSync(null);
				}
			}
		}
	};

	/**
	 * 通知服务器更新同步状态
	 */
	private void refreshServerQueue() {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			BasicNameValuePair userInfoPair = new BasicNameValuePair("userInfo", userInfo);
			params.add(userInfoPair);
			String URL = HttpPaths.WEB_URL + "/syn/syn_updateSynState.action";
			AsyRequestObject aro = new AsyRequestObject(context, URL, endSyncNoteBookHandler, params);
			aro.start();
		} catch (Exception e) {
			if(WelApplication.DEBUG){
				showTipsAndExistSync("停止同步（错误号：1007）"+"\n");
			}else{
				showTipsAndExistSync(null);
			}
		}
	}

	/**
	 * Every stop path of this phase ends here: the listener, if any, gets showtips or the generic
	 * busy text when it is null, and what=2 is then sent to the caller's handler even when no
	 * listener is set.
	 */
	private void showTipsAndExistSync(String showtips) {
		if(listener != null){
			if(showtips == null){
				listener.returnlistener("网络繁忙，请稍后重试"+"\n");
			}else{
				listener.returnlistener(showtips);
			}
		}
		Message bookMsg = new Message();
		bookMsg.what = 2;
		handler.sendMessage(bookMsg);
	}
	//同步过程信息回调
	public interface addListener {
		/**
		 * Each line passed in, including the text from showTipsAndExistSync, ends with a newline,
		 * so a listener can append the lines in the order they arrive.
		 */
		public void returnlistener(String value);
	}
}
