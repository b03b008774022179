/*
 * Shows the account screen: the stored user name, a login/exit entry, password reset, history and
 * settings. For a signed-in user, the exit entry stops push and asks the server to delete this
 * user's push messages; delHandler then removes the returned message locally. It also empties the
 * application's cached public lists, wipes the "user" preferences, and switches the session to the
 * visitor account. If that visitor owns no notebooks, default books plus an instruction note are
 * created before the login screen opens. Visitors see a login entry instead, and both it and the
 * password entry send them to the login screen.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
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
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.PushMessage;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.MyDateAndTime;
import com.solvatro.util.RecordBookUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UnZipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class MineActivity extends BaseActivity implements View.OnClickListener {

	private TextView headTitle, mineName;

	private ImageView headLogo, headSync, headAdd;

	private TextView mineExit, mineRepwd, mineSetting, mineHistory,
			mineHistoryNew;

	private SharedPreferences sp;

	/**
	 * Used after logout to count the visitor's notebooks.
	 */
	private NoteBookDao noteBookDao;

	// 当前的登录用户信息
	private User loginUser;

	// 使用统计对象
	private UsedCount usedCount;

	private WelApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine);
		// Registers this screen on the application's activity stack.
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		new Integer(1);
		findview();
	}

	private void findview() {
		pb(this);
		sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
		// 头部
		headTitle = (TextView) this.findViewById(R.id.tv_title);
		headTitle.setText(R.string.mine_title);
		headLogo = (ImageView) this.findViewById(R.id.iv_logo);
		headLogo.setVisibility(View.INVISIBLE);
		headSync = (ImageView) this.findViewById(R.id.iv_sync);
		headSync.setVisibility(View.INVISIBLE);
		headAdd = (ImageView) this.findViewById(R.id.iv_add);
		headAdd.setVisibility(View.INVISIBLE);

		// 主体内容
		mineName = (TextView) this.findViewById(R.id.mine_name);
		// Shows an empty name when none is stored.
		mineName.setText(sp.getString("user_name", ""));
		mineExit = (TextView) this.findViewById(R.id.mine_exit);
		mineExit.setOnClickListener(this);
		mineRepwd = (TextView) this.findViewById(R.id.mine_repwdtv);
		mineRepwd.setOnClickListener(this);
		mineHistory = (TextView) this.findViewById(R.id.mine_historytv);
		mineHistory.setOnClickListener(this);
		mineHistoryNew = (TextView) this.findViewById(R.id.mine_historynew);
		mineSetting = (TextView) this.findViewById(R.id.mine_settingtv);
		mineSetting.setOnClickListener(this);
		SetUserDao(this);
		loginUser = getLoginUser();
		noteBookDao = new NoteBookDao(this);
		// The same visitor-id test decides in onClick whether the exit entry logs out or opens the
		// login screen.
		if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
			mineExit.setText("登录");
		} else {
			mineExit.setText("退出");
		}
	}

	// 创建默认的记录索引
	private void createDefaultBooks() {
		// Default books are created without syncing, then loadIns fills the instruction book.
		RecordBookUtil rbUtil = new RecordBookUtil(this);
		rbUtil.createDefaultRecordBooksNoSyn(this, loginUser);
		loadIns();
	}

	/**
	 * Copies the bundled instruction.zip out of assets into the INC_NOTE folder. It unzips the
	 * copy into NOTE/<userID>/<bookID> under a new note id, deletes the copy, and inserts a
	 * matching note record. Any exception is caught and printed.
	 */
	public void loadIns() {
		String backupPath = FilePaths.INC_NOTE + File.separator;
		String filename = "instruction.zip";
		try {
			// One random id names both the unzipped note files and the database record, linking
			// the two.
			String noteinfoId = UUID.randomUUID().toString();

			NoteBookDao noteBookDao = new NoteBookDao(this);
			// Looks up the book named by the instruction string resource for the current user,
			// which createDefaultBooks has just created.
			NoteBook nb = noteBookDao.getNoteBookByName(getResources()
					.getString(R.string.RecordBookUtil_instruction),
					loginUser.getUserID());

			InputStream inputReader = getResources().getAssets()
					.open(filename);
			FileUtil.copyFile(inputReader, backupPath, filename);
			UnZipUtil unZip = new UnZipUtil(backupPath + filename,
					(FilePaths.NOTE + "/" + loginUser.getUserID() + "/" + nb
							.getNoteBookID()), null, noteinfoId);
			unZip.run();

			new File(backupPath + filename).delete();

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
			// curSynVer 1 against lastSynVer 0 leaves the two versions differing for the new note.
			noteInfo.setLastSynVer(0);
			noteInfo.setCurSynVer(1);
			noteInfo.setLastModifyDate(time_str);
			// The book's sub version is raised by one and passed along with the note to
			// insertData.
			nb.setSubCurSynVer(nb.getSubCurSynVer() + 1);
			noteInfoDao.insertData(noteInfo, nb, "noteBookID");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.mine_exit:
			boolean isVisitor = true;
			// A non-visitor id means the entry acts as logout.
			if (!loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
				isVisitor = false;
			}
			intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			bundle = new Bundle();
			// 注销
			if (!isVisitor) {
				PushManager.stopWork(getApplicationContext());
				// The request carries the PushMessage as JSON under the "pushMessage" parameter,
				// and delHandler handles the reply.
				if (loginUser != null && loginUser.getUserID() != null) { // 删除消息表中当前的数据
					PushMessage pushMessage = new PushMessage();
					if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
						pushMessage.setUserID(loginUser.getPhoneIdentify());
					} else {
						pushMessage.setUserID(loginUser.getUserID());
					}
					String pushMessageStr = JSON.toJSONString(pushMessage);
					String URL = HttpPaths.WEB_URL + "/user/user_delPushMessage.action";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("pushMessage",
							pushMessageStr));
					AsyRequestObject aro = new AsyRequestObject(this, URL,
							delHandler, params);
					aro.start();
				}
				// The cached public shares, comments and note infos are emptied so they are not
				// kept for the next account.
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
				// Clearing these preferences also removes the stored user name shown above.
				SharedPreferences.Editor ed = sp.edit();
				ed.clear();
				ed.commit();
				logoutUser();
				loginVisitor();
				// The user is re-read after switching to the visitor, so the notebook check below
				// uses the visitor's id.
				loginUser = getLoginUser();
				if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
					// Defaults are created only when the visitor has zero notebooks, so existing
					// visitor data is not duplicated.
					if (noteBookDao.getNoteBookCount(loginUser).longValue() == 0L) {
						createDefaultBooks();
					}
				}
				// Logout passes isExit true and finishes this screen. The visitor login path below
				// passes false and leaves this screen open.
				bundle.putBoolean("isExit", true);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} else {
				// 登录
				bundle.putBoolean("isExit", false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		// 修改密码
		case R.id.mine_repwdtv:
			// Visitors get a toast and the login screen instead of the reset screen.
			if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
				Toast.makeText(this,
						getResources().getString(R.string.login_foruse),
						Toast.LENGTH_SHORT).show();
				intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				bundle = new Bundle();
				bundle.putBoolean("isExit", false);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				startActivity(new Intent(this, ResetPwdActivity.class));
			}
			break;
		// 历史信息
		case R.id.mine_historytv:
			startActivity(new Intent(this, HistoryActivity.class));
			break;
		// 设置
		case R.id.mine_settingtv:
			// Each opening of settings is recorded by user id, phone identity and function name
			// before the screen starts.
			usedCount = new UsedCount();
			usedCount.setUserID(loginUser.getUserID());
			usedCount.setPhoneIdentify(getPhoneIdentity());
			usedCount.setFuncName(StaticUtil.USED_ME_SETTING);
			getUsedCountDao(this).addOrUpdate(usedCount, false);
			startActivity(new Intent(this, SettingActivity.class));
			break;
		default:
			break;
		}
	}

	private void getData() {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Parses msg.obj as JSON. A missing "result" does nothing and an error only reads the message.
	 * On success, data.pushMessage is converted to a PushMessage and deleted from the local table.
	 */
	Handler delHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = json.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					result.getString("errorMessage");
				} else {
					JSONObject data = result.getJSONObject("data");
					JSONObject pushMessageJSON = data
							.getJSONObject("pushMessage");
					PushMessage pushMessage = JSON.parseObject(
							pushMessageJSON.toString(), PushMessage.class);

					new PushMessageDao(MineActivity.this).delete(pushMessage);
				}
			}
		}
	};
}
