/*
 * Runs the login screen: it checks the typed name and password, then logs in against the server
 * when a network is present, or against the local user table when it is not. Online, the server
 * reply arrives in loginHandler, which resets the previous session through dealUserChange, saves
 * the user through UserDao and writes the id and name to the "user" preferences. A brand-new
 * account with nothing to sync gets default notebooks, which are posted to the server;
 * initNoteBookHandler stores the server's copy and loadIns adds an instruction note from the
 * assets. Every successful login ends in startOpenActivity, which picks the next screen from the
 * saved open-page setting.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.PushMessageDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.PushMessage;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.CheckVersionUtil;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.MD5Util;
import com.solvatro.util.MyDateAndTime;
import com.solvatro.util.RecordBookUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.SyncUsedCountUtil;
import com.solvatro.util.UnZipUtil;
import com.solvatro.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登録
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText etUserName;
	private EditText etPwd;// 密码
	private TextView loginBtn;
	private TextView toForgetPwd;// 忘记密码
	private TextView toRegister;
	private UserDao userDao;

	private ImageView headLogo;
	private TextView headTitle;
	private ImageView headSync;
	private ImageView headAdd;

	/**
	 * Trimmed copies of the two input fields, taken when the login button is pressed; getData and
	 * validate read them from here.
	 */
	private String userName;
	private String pwd;
	/**
	 * The account being logged in, built from the server reply or the local match;
	 * startOpenActivity and loadIns key their queries on its user id.
	 */
	private User user;
	/**
	 * The user who was logged in when this screen was created; dealUserChange uses it to ask the
	 * server to drop that user's push messages.
	 */
	private User loginUser;
	private Intent registerIntent;
	private WelApplication application;
	private NoteBookDao noteBookDao;
	private NoteInfoDao noteInfoDao;
	/**
	 * The "user" preferences file holding user_id, user_name and need_syn; dealUserChange clears
	 * it on every login.
	 */
	private SharedPreferences sp;
	/**
	 * Taken from the server's needSyn flag; false means a brand-new account with nothing to sync.
	 */
	private boolean needSyn = false;

	/**
	 * True when the launching intent asks this screen to act as the exit point and close the other
	 * activities.
	 */
	private boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		application = (WelApplication) this.getApplication();

		findview();

		// 首次打开时检查更新
		if (DataUtil.firstOpen) {
			// The flag is cleared before the checks run, so the version check and the usage-count
			// sync run only on the first creation while the flag stays false.
			DataUtil.firstOpen = false;
			checkVersion();

			// 同步用户使用量
			SyncUsedCountUtil syncUsedCountUtil = new SyncUsedCountUtil(this);
			new Thread(syncUsedCountUtil).start();
		}

		// A true isExit passes this activity to the application's finishOther; otherwise the
		// activity joins the application's stack, and onDestroy removes it again through
		// finishActivity.
		isExit = this.getIntent().getExtras().getBoolean("isExit");
		if (isExit) {
			application.finishOther(this);
		} else {
			application.addActivityToStack(this);
		}

	}

	/**
	 * 检查版本更新
	 */
	private void checkVersion() {
		CheckVersionUtil cvUtil = new CheckVersionUtil(this, true, true);
		cvUtil.checkVersion();
	}

	/**
	 * 找到控件的ID
	 */
	private void findview() {
		pb(this);

		headTitle = (TextView) this.findViewById(R.id.tv_title);
		headTitle.setText(R.string.app_name);

		headLogo = (ImageView) this.findViewById(R.id.iv_logo);
		headLogo.setOnClickListener(this);
		headLogo.setVisibility(View.VISIBLE);

		headSync = (ImageView) this.findViewById(R.id.iv_sync);
		headSync.setVisibility(View.INVISIBLE);

		headAdd = (ImageView) this.findViewById(R.id.iv_add);
		headAdd.setVisibility(View.INVISIBLE);

		etUserName = (EditText) this.findViewById(R.id.login_username);
		etPwd = (EditText) this.findViewById(R.id.login_pwd);
		loginBtn = (TextView) this.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(this);
		toForgetPwd = (TextView) this.findViewById(R.id.login_forgetpwd);
		toForgetPwd.setOnClickListener(this);
		toRegister = (TextView) this.findViewById(R.id.login_register);
		toRegister.setOnClickListener(this);

		userDao = new UserDao(this);
		noteBookDao = new NoteBookDao(this);
		noteInfoDao = new NoteInfoDao(this);
		this.SetUserDao(this);
		// Read once here, before any login in this screen replaces the current user.
		loginUser = this.getLoginUser();
		sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		case R.id.login_btn:
			// Trimming means a name or password made only of spaces counts as empty in validate.
			userName = etUserName.getText().toString().trim();
			pwd = etPwd.getText().toString().trim();
			if (validate()) {
				// Shows the progress indicator; loginHandler or the offline branch of getData
				// hides it again with dispb.
				getpb();
				getData();
			}
			break;

		case R.id.login_forgetpwd:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;

		case R.id.login_register:

			registerIntent = new Intent(this, RegisterActivity.class);
			startActivity(registerIntent);

			finish();
			break;
		}
	}

	/**
	 * Runs on the main thread with the JSON text of the login reply in msg.obj, shaped as result
	 * {error, errorMessage, data {userServer, needSyn}}; a reply without "result" shows the
	 * network-error toast.
	 */
	Handler loginHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			
			dispb();
			// json 解析
			JSONObject json = JSONObject.parseObject(msg.obj.toString());

			// 解析出Result
			JSONObject result = json.getJSONObject("result");
			if (result != null) {
				// 解析出成功标志
				Boolean error = result.getBoolean("error");
				if (error) {
					// 出错
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(LoginActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					// dealUserChange runs before the preference writes below because it clears the
					// whole "user" file and logs the old user out; swapping the order would wipe
					// the new user_id and user_name.
					JSONObject data = result.getJSONObject("data");

					// 用户信息
					JSONObject userJSON = data.getJSONObject("userServer");

					// 处理登录
					dealUserChange();
					// 在服务器用户信息转化为客户端的
					user = JSON.parseObject(userJSON.toString(), User.class);
					// 是否需要同步 true 需要同步 false不需要同步，此时是全新的用户
					needSyn = data.getBoolean("needSyn");
					// The two share version counters are reset to 0 on every online login, whether
					// the user is new or already stored.
					user.setIsLogin(1);
					user.setMyShareCurVer(0);
					user.setRecShareCurVer(0);

					User userInfo = userDao.getUserById(user.getUserID());
					Editor ed = sp.edit();
					// For an account not yet stored locally, every sync version counter starts at
					// 0 before insertion, and old shared notes are deleted; a known account is
					// only updated in "loginNet" mode.
					if (userInfo == null) {
						user.setGroupCurVer(0);
						user.setNoteBookCurSynVer(0);
						user.setNoteBookLastSynVer(0);
						user.setTagShareCurVer(0);
						user.setTagShareLastVer(0);
						user.setContactsCurVer(0);
						userDao.add(user);
						// 删除本地数据库里以前的分享笔记数据,
						noteInfoDao.deleteShareNoteInfo(user);
					} else {
						userDao.update(user, "loginNet");
					}

					// 判断用户是否有自己的本地笔记本
					List<NoteBook> noteBookList = noteBookDao
							.getNoteBookList(user);
					// Three cases: local notebooks exist, so nothing happens; no notebooks and
					// needSyn false, so default books are created and posted; no notebooks and
					// needSyn true, so need_syn is stored as true for a later sync.
					if ((noteBookList != null && noteBookList.size() != 0)
							|| !needSyn) {
						if ((noteBookList == null || noteBookList.size() == 0)
								&& !needSyn)// 不需要同步，将创建默认笔记本
							createDefaultBooks();
					} else {
						// 本地没有笔记本且服务器要求同步
						ed.putBoolean("need_syn", true);
					}

					// Written after the clear in dealUserChange, so these are the only user keys
					// left besides a possible need_syn.
					ed.putString("user_id", user.getUserID());
					ed.putString("user_name", user.getUserName());

					ed.commit();
					// 开启推送
					PushManager.startWork(getApplicationContext(),
							0,
							Utils.getMetaValue(LoginActivity.this, "api_key"));


					// The default-notebook request started above is asynchronous, so its reply
					// reaches initNoteBookHandler after this navigation has begun.
					startOpenActivity();
					finish();

				}
			} else {
				Toast.makeText(LoginActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

		};
	};

	/**
	 * 获取的数据
	 */
	private void getData() {
		// Chooses between server login and local login by whether a network connection is
		// reported.
		HttpConnectManager hcm = new HttpConnectManager(this);
		boolean netWorkFlag = hcm.checkNetworkInfo();
		String URL = "";
		if (netWorkFlag) {
			 URL = HttpPaths.WEB_URL + "/user/user_login.action";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair userName1 = new BasicNameValuePair("userName",
					userName);
			// Only the MD5 hash of the password leaves the device; the offline branch compares the
			// same hash with the stored user.
			NameValuePair pwd1 = new BasicNameValuePair("password",
					MD5Util.md5(pwd));
			params.add(userName1);
			params.add(pwd1);

			AsyRequestObject aro = new AsyRequestObject(this, URL,
					loginHandler, params);
			aro.start();

		} else {
				dispb();
			// 登录时没有网络，则从本地数据库读取用户信息
			user = new User();
			user.setUserName(userName);

			user.setPassword(MD5Util.md5(pwd));
			// This local variable hides the field of the same name, so dealUserChange below still
			// sees the previously logged-in user.
			User loginUser = userDao.login(user);
			if (loginUser != null) {
				dealUserChange();
				// The matched row is updated in "isLogin" mode, and the same user_id and user_name
				// keys as the online path are written after dealUserChange has cleared the file.
				userDao.update(loginUser, "isLogin");
				Editor ed = sp.edit();
				ed.putString("user_id", loginUser.getUserID());
				ed.putString("user_name", loginUser.getUserName());
				ed.commit();
				user = loginUser;
				startOpenActivity();
			} else {
				Toast.makeText(this, R.string.login_wrong, Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * 处理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pressed once, not held down, closes the screen; the event still goes on to the base
		// handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * 验证
	 * 
	 * @return
	 */
	private boolean validate() {
		// The name is checked first, so an empty name and password together show only the
		// empty-name toast.
		boolean flag = true;
		if (userName == null || "".equals(userName)) {
			flag = false;
			Toast.makeText(this, R.string.null_username, Toast.LENGTH_SHORT)
					.show();
		} else if (pwd == null || "".equals(pwd)) {
			flag = false;
			Toast.makeText(this, R.string.null_pwd, Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	/**
	 * 开启类
	 */
	private void startOpenActivity() {
		// Hides the soft keyboard from the focused view before leaving the screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		// 删除接收目录的内容，以防有未删除的内容
		String receivePath = FilePaths.RECEIVE_NOTE;
		// Clears the receive directory so no leftover received content carries over into the new
		// session.
		FileUtil.deleteDirectory(receivePath);

		SharedPreferences pref = getSharedPreferences(StaticUtil.SCREEN_SP,
				Context.MODE_PRIVATE);
		// The setting defaults to "homepage"; "bookpage" and "tagpage" also open MainTab, and any
		// other value starts no activity.
		String open = pref.getString(StaticUtil.SETTINGS_OPEN, "homepage");
		if (open.equals("lastpage")) {
			// 根据时间检测最近浏览页面有没有数据
			// 得到数据库中的所有历史记录并且排序
			NoteInfoDao noteInfoDao = new NoteInfoDao(this);
			// For "lastpage", the first history entry is reopened in NewDrawActivity; with no
			// history, a new page in the default notebook opens, or MainTab if that notebook is
			// missing.
			List<NoteInfo> noteInfos = noteInfoDao.getHistoryList(user);

			NoteInfo noteInfo = null;
			if (noteInfos != null && noteInfos.size() > 0) {
				noteInfo = noteInfos.get(0);
			}
			if (noteInfo == null) {
				NoteBookDao noteBookDao = new NoteBookDao(this);
				NoteBook noteBook = noteBookDao.getNoteBookByName(
						getResources().getString(
								R.string.RecordBookUtil_default),
						user.getUserID());
				if (noteBook != null) {
					Intent intent = new Intent(this, NewDrawActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isNew", true);
					bundle.putString("type", "");
					bundle.putString("noteBookId", noteBook.getNoteBookID());
					// 添加画报子版本号
					bundle.putInt("subCurSynVer", noteBook.getSubCurSynVer());
					 // 添加画报选择窗口是否一直显示
					bundle.putBoolean("isopenselect", true);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					startActivity(new Intent(this, MainTab.class));
				}
			} else {
				Intent intent = new Intent(this, NewDrawActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNew", false);
				bundle.putString("noteBookId", noteInfo.getNoteBookID());
				bundle.putString("noteInfoId", noteInfo.getNoteID());
				// 添加画报子版本号
				bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
				 // 添加画报选择窗口是否一直显示
				bundle.putBoolean("isopenselect", true);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		} else if (open.equals("homepage")) {
			startActivity(new Intent(this, MainTab.class));
		} else if (open.equals("liulanpage")) {
			Intent intent = new Intent(this, HistoryActivity.class);

			Bundle bundle = new Bundle();
			 // 添加画报选择窗口是否一直显示
			bundle.putBoolean("isopenselect", true);
			intent.putExtras(bundle);

			startActivity(intent);

		} else if (open.equals("bookpage")) {
			startActivity(new Intent(this, MainTab.class));
		} else if (open.equals("tagpage")) {
			startActivity(new Intent(this, MainTab.class));
		}

		

	}

	/**
	 * 创建默认笔记本
	 */
	private void createDefaultBooks() {
		// Builds the default notebooks locally for the new user, then posts them so the server can
		// register them.
		RecordBookUtil rbUtil = new RecordBookUtil(this);

		List<NoteBook> noteBookList = rbUtil.createDefaultRecordBooks(this,
				user);
		iniSyncNoteBooks(noteBookList);

	}

	/**
	 * 同步画报
	 */
	private void iniSyncNoteBooks(List<NoteBook> noteBookList) {
		// The whole user and notebook list go as JSON strings in the userInfo and noteBooks form
		// fields.
		String userInfo = JSON.toJSONString(user);
		String noteBooks = JSON.toJSONString(noteBookList);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		NameValuePair nameValuePair = new BasicNameValuePair("userInfo",
				userInfo);
		NameValuePair nameBooks = new BasicNameValuePair("noteBooks", noteBooks);

		params.add(nameValuePair);
		params.add(nameBooks);

		String URL = HttpPaths.WEB_URL + "/user/user_iniSyncNoteBooks.action";

		AsyRequestObject aro = new AsyRequestObject(LoginActivity.this, URL, initNoteBookHandler, params);

		aro.start();

	}

	/**
	 * Handles the notebook-init reply: the server's notebook list is stored through
	 * RecordBookUtil, which keeps the version numbers, the user's notebook versions are
	 * initialised, and then the instruction note is added.
	 */
	Handler initNoteBookHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			// json 解析
			JSONObject json = JSONObject.parseObject(msg.obj.toString());

			// 解析出Result
			JSONObject result = json.getJSONObject("result");
			if (result != null) {
				// 解析出成功标志
				Boolean error = result.getBoolean("error");
				if (error) {
					// 出错
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(LoginActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					JSONObject userJSON = data.getJSONObject("userServer");
					String noteBooksServer = data
							.getString("noteBooksServer");

					User user = JSON.parseObject(userJSON.toString(),
							User.class);

					// 用户画报数据
					List<NoteBook> noteBooks = JSON.parseArray(noteBooksServer,
							NoteBook.class);

					// 插入画报,同时必须管理版本号
					RecordBookUtil rbUtil = new RecordBookUtil(
							LoginActivity.this);
					rbUtil.insertDefaultRecordBooks(noteBooks);

					userDao.initUserNoteBookVer(user);

					loadIns();

				}
			} else {
				Toast.makeText(LoginActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

		};

	};

	/**
	 * Copies instruction.zip from the assets into the INC_NOTE folder and unpacks it under
	 * NOTE/userId/notebookId as a note with a fresh UUID. It then deletes the zip and records the
	 * note in the database.
	 */
	public void loadIns() {

		String backupPath = FilePaths.INC_NOTE + File.separator;
		String filename = "instruction.zip";
		try {

			// 获取插图到本地文件,用Assets
			String noteinfoId = UUID.randomUUID().toString();

			NoteBookDao noteBookDao = new NoteBookDao(this);
			NoteBook nb = noteBookDao
					.getNoteBookByName(getResources().getString(
							R.string.RecordBookUtil_instruction), user
							.getUserID());
			// Any failure here or below, such as a missing instruction notebook leaving nb null,
			// ends the method at that step and only prints the stack trace.
			InputStream inputReader = getResources().getAssets().open(filename);
			FileUtil.copyFile(inputReader, backupPath, filename);

			UnZipUtil unZip = new UnZipUtil(backupPath + filename,
					FilePaths.NOTE + "/" + user.getUserID() + "/"
							+ nb.getNoteBookID(), null, noteinfoId);
			unZip.run();

			// 删除zip包
			File file = new File(backupPath + filename);
			file.delete();

			// 保存到数据库负责操作noteinfo
			NoteInfoDao noteInfoDao = new NoteInfoDao(this);

			NoteInfo noteInfo = new NoteInfo();
			String time_str = MyDateAndTime.nowTimeStr();
			noteInfo.setTitle("使用说明");
			noteInfo.setNoteBookID(nb.getNoteBookID());
			noteInfo.setPageContent("");
			noteInfo.setPicPath(DataUtil.NOTE_PIC_NAME);
			noteInfo.setNoteID(noteinfoId);
			noteInfo.setCreateDate(time_str);
			noteInfo.setUserID(user.getUserID());
			noteInfo.setLastViewDate(time_str);
			noteInfo.setBackGround("0");
			noteInfo.setLastSynVer(0);
			// The note starts with current version 1 and last synced version 0.
			noteInfo.setCurSynVer(1);
			noteInfo.setLastModifyDate(time_str);

			// The notebook's child version is raised by one before insertData, so the stored
			// notebook reflects the new note; for example, 3 becomes 4.
			nb.setSubCurSynVer(nb.getSubCurSynVer() + 1);

			// 插入
			noteInfoDao.insertData(noteInfo, nb, "noteBookID");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 处理切换账号
	 */
	private void dealUserChange() {
		// 停止推送
		PushManager.stopWork(getApplicationContext());
		String pushMessageStr;
		// A visitor account is identified to the push server by its phone identifier instead of
		// its user id.
		if (loginUser != null && loginUser.getUserID() != null) {
			// 通知服务器删除之前用户的推送消息
			PushMessage pushMessage = new PushMessage();
			if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
				pushMessage.setUserID(loginUser.getPhoneIdentify());
			} else {
				pushMessage.setUserID(loginUser.getUserID());
			}
			pushMessageStr = JSON.toJSONString(pushMessage);
			String URL = HttpPaths.WEB_URL + "/user/user_delPushMessage.action";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair pair = new BasicNameValuePair("pushMessage",
					pushMessageStr);
			params.add(pair);

			AsyRequestObject aro = new AsyRequestObject(this, URL, delHandler,
					params);
			aro.start();
		}

		// Clears the application-wide public share, comment and note caches so the next user does
		// not see the previous session's lists.
		if (application.getPublicshares() != null
				&& application.getPublicshares().size() > 0) {
			application.getPublicshares().clear();
		}
		if (application.getPublicComments() != null
				&& application.getPublicComments().size() > 0) {
			application.getPublicComments().clear();
		}
		if (application.getPublicNoteInfos() != null
				&& application.getPublicNoteInfos().size() > 0) {
			application.getPublicNoteInfos().clear();
		}

		Editor ed = sp.edit();
		ed.clear();
		ed.commit();
		// Runs last, after push has stopped and the preferences are emptied.
		this.logoutUser();
	}

	/**
	 * Handles the push-message delete reply: on success it removes the returned message from the
	 * local PushMessageDao table; an error reply or a missing result is ignored.
	 */
	Handler delHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// json 解析
			JSONObject json = JSONObject.parseObject(msg.obj.toString());

			// 解析出Result
			JSONObject result = json.getJSONObject("result");
			if (result != null) {
				// 解析出成功标志
				Boolean error = result.getBoolean("error");
				if (error) {
					// 出错
					 result.getString("errorMessage");

				} else {

					JSONObject data = result.getJSONObject("data");
					// 推送消息
					JSONObject pushMessageJSON = data
							.getJSONObject("pushMessage");

					PushMessage pushMessage = JSON.parseObject(
							pushMessageJSON.toString(), PushMessage.class);

					PushMessageDao messageDao = new PushMessageDao(
							LoginActivity.this);
					messageDao.delete(pushMessage);
				}
			}

		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the application's stack, matching the addActivityToStack call
		// in onCreate.
		application.finishActivity(this);
	}
}
