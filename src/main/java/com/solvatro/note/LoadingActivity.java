/*
 * Splash screen shown at launch. It resets two stored flags, reports an app open to the server and
 * starts location tracking when a network is available. After one second it picks and starts the
 * next screen, then closes itself. For a visitor account with no notebooks, it first adds default
 * notebooks and an instruction note unpacked from a bundled zip, so the chosen start screen can
 * find them. The start screen comes from a stored setting, and a first-run flag adds the guide
 * screen on top of it.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.baidu.location.LocationClient;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.InitUtil;
import com.solvatro.util.MyDateAndTime;
import com.solvatro.util.RecordBookUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UnZipUtil;
import com.solvatro.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadingActivity extends BaseActivity {
	private NoteBookDao noteBookDao;
	private SharedPreferences sp;
	private UsedCount usedCount;
	private User loginUser;
	private WelApplication application;
	/**
	 * Receives the reply to the request started in addOpenCount; msg.obj is parsed as JSON and
	 * only the nested result object's error flag is inspected, with nothing shown to the user.
	 */
	Handler addOpenCountHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject result = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					result.getString("errorMessage");
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		application = (WelApplication) this.getApplication();
		application.addActivityToStack(this);

		// Cleared on every launch so that a check or sync flag left true by an earlier run does
		// not carry over.
		sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(StaticUtil.DB_CHECK, false);
		ed.putBoolean("is_syning", false);
		ed.commit();

		SetUserDao(this);
		noteBookDao = new NoteBookDao(this);
		// May be null; the timer task checks for null before the push service and default-book
		// steps.
		loginUser = getLoginUser();

		HttpConnectManager hcm = new HttpConnectManager(this);
		// Without a network, neither the open count nor the location listener is set up, and the
		// rest of startup runs the same.
		if (hcm.checkNetworkInfo()) {
			addOpenCount();
			mLocationClient = new LocationClient(getApplicationContext()); // 注册一个位置的监听
			mMyLocationListener = new MyLocationListener();
			mLocationClient.registerLocationListener(mMyLocationListener);
			InitLocation();
		}

		// One-shot task that fires 1000 ms later on the Timer's own thread and cancels the timer
		// first so it never runs again; InitUtil below is created before it fires.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				// 开启百度推送服务
				if (loginUser != null)
					PushManager.startWork(getApplicationContext(),
							0,
							Utils.getMetaValue(LoadingActivity.this, "api_key"));

				// Seeding happens only for the visitor account and only when it has no notebooks,
				// and it must come before startOpenActivity, which may look up the default
				// notebook.
				if (loginUser != null
						&& loginUser.getUserID().equals(StaticUtil.USER_VISITOR)
						&& noteBookDao.getNoteBookCount(loginUser) == 0) {
					createDefaultBooks();
				}

				startOpenActivity();

				// 打开导航页
				SharedPreferences pref = getSharedPreferences(
						StaticUtil.SCREEN_SP, MODE_PRIVATE);
				// Defaults to true, so the guide opens on the first launch and the flag is then
				// written false; it is started after the open screen so it sits on top.
				Boolean open = pref.getBoolean(StaticUtil.ISFIRSTLOAD, true);
				if (open) {
					SharedPreferences.Editor ed = pref.edit();
					ed.putBoolean(StaticUtil.ISFIRSTLOAD, false);
					ed.commit();
					// 打开导航页
					startActivity(new Intent(LoadingActivity.this,
							HelperActivity.class));
				}

				// Removes the splash screen so that Back from the next screen does not return
				// here.
				finish();
			}
		}, 1000);

		new InitUtil(this);
	}

	/**
	 * Records a usage entry for the full-screen handwriting function, creates the default
	 * notebooks, then adds the instruction note.
	 */
	private void createDefaultBooks() {
		// 添加默认笔记本和笔记
		usedCount = new UsedCount();
		usedCount.setUserID(loginUser.getUserID());
		usedCount.setPhoneIdentify(getPhoneIdentity());
		usedCount.setFuncName(StaticUtil.USED_HANDWRITINGMODE_ALLSCREEN);
		getUsedCountDao(LoadingActivity.this).addOrUpdate(usedCount, false);

		RecordBookUtil rbUtil = new RecordBookUtil(LoadingActivity.this);
		rbUtil.createDefaultRecordBooksNoSyn(LoadingActivity.this, loginUser);
		loadIns();
	}

	/**
	 * Copies instruction.zip from assets into the INC_NOTE folder, unpacks it into
	 * NOTE/<userID>/<notebookID>, deletes the zip and inserts a matching note record; any
	 * exception stops the remaining steps and is only printed.
	 */
	public void loadIns() {
		String backupPath = FilePaths.INC_NOTE + File.separator;
		String filename = "instruction.zip";
		try {
			// The same id names the unpacked note and becomes the note record's id, tying the
			// files to the row.
			String noteinfoId = UUID.randomUUID().toString();

			NoteBookDao noteBookDao = new NoteBookDao(this);
			// Looks the notebook up by its localized instruction name, so a notebook with that
			// name must exist for this user.
			NoteBook nb = noteBookDao.getNoteBookByName(
					getResources().getString(R.string.RecordBookUtil_instruction),
					loginUser.getUserID());
			InputStream inputReader = getResources().getAssets().open(filename);
			FileUtil.copyFile(inputReader, backupPath, filename);
			UnZipUtil unZip = new UnZipUtil(backupPath + filename,
					FilePaths.NOTE + "/" + loginUser.getUserID() + "/"
							+ nb.getNoteBookID(), null, noteinfoId);
			unZip.run();
			File file2 = new File(backupPath + filename);
			file2.delete();// 删除zip包

			NoteInfoDao noteInfoDao = new NoteInfoDao(this);
			NoteInfo noteInfo = new NoteInfo();
			String time_str = MyDateAndTime.nowTimeStr();
			noteInfo.setTitle("使用说明");
			noteInfo.setNoteBookID(nb.getNoteBookID());
			noteInfo.setPageContent("");
			noteInfo.setPicPath(DataUtil.NOTE_PIC_NAME);
			noteInfo.setNoteID(noteinfoId);
			noteInfo.setCreateDate(time_str);
			noteInfo.setUserID(loginUser.getUserID());
			noteInfo.setLastViewDate(time_str);
			noteInfo.setBackGround("0");
			// A new local note starts with last synced version 0 and current version 1.
			noteInfo.setLastSynVer(0);
			noteInfo.setCurSynVer(1);
			noteInfo.setLastModifyDate(time_str);
			// The notebook's child version is raised by one before the insert, e.g. 3 becomes 4,
			// and is passed along with the note.
			nb.setSubCurSynVer(nb.getSubCurSynVer() + 1);
			noteInfoDao.insertData(noteInfo, nb, "noteBookID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the start-screen setting, which defaults to "homepage". "homepage", "bookpage" and
	 * "tagpage" all open MainTab, "liulanpage" opens HistoryActivity, and any other value starts
	 * no activity.
	 */
	private void startOpenActivity() {
		SharedPreferences pref = getSharedPreferences(StaticUtil.SCREEN_SP,
				MODE_PRIVATE);
		String open = pref.getString(StaticUtil.SETTINGS_OPEN, "homepage");

		// "lastpage" reopens the first entry of the history list. With no history, it starts a new
		// note in the default notebook, or falls back to MainTab when that notebook is missing.
		if (open.equals("lastpage")) {
			final NoteInfoDao noteInfoDao = new NoteInfoDao(this);
			List<NoteInfo> noteInfos = noteInfoDao.getHistoryList(loginUser);

			NoteInfo noteInfo = null;
			if (noteInfos != null && noteInfos.size() > 0) {
				noteInfo = noteInfos.get(0);
			}

			if (noteInfo == null) {
				NoteBookDao noteBookDao = new NoteBookDao(this);
				NoteBook noteBook = noteBookDao.getNoteBookByName(
						getResources().getString(R.string.RecordBookUtil_default),
						loginUser.getUserID());
				if (noteBook != null) {
					Intent intent = new Intent(this, NewDrawActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isNew", true);
					bundle.putString("type", "");
					bundle.putString("noteBookId", noteBook.getNoteBookID());
					bundle.putInt("subCurSynVer", noteBook.getSubCurSynVer());
					bundle.putBoolean("isopenselect", true);
					bundle.putBoolean("islist", false);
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
				bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
				bundle.putBoolean("isopenselect", true);
				bundle.putBoolean("islist", false);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		} else if (open.equals("homepage")) {
			startActivity(new Intent(this, MainTab.class));
		} else if (open.equals("liulanpage")) {
			Intent intent = new Intent(this, HistoryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isopenselect", true);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (open.equals("bookpage")) {
			startActivity(new Intent(this, MainTab.class));
		} else if (open.equals("tagpage")) {
			startActivity(new Intent(this, MainTab.class));
		}
	}

	private void addOpenCount() {
		// The whole user object is serialized with fastjson and sent as the single userInfo
		// parameter; the reply reaches addOpenCountHandler.
		String userInfo = JSON.toJSONString(loginUser);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userInfo", userInfo));
		String URL = HttpPaths.WEB_URL + "/openCount/openCount_add.action";
		AsyRequestObject aro = new AsyRequestObject(this, URL,
				addOpenCountHandler, params);
		aro.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this activity from the application's stack, matching addActivityToStack in
		// onCreate.
		application.finishActivity(this);
	}

}
