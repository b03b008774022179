/*
 * Runs the home screen of quick actions. Each of four tiles logs a usage count and opens
 * NewDrawActivity for a new entry in the user's default notebook; the tiles differ only in the
 * type extra, which is empty, audio, photo or video. Pressing Enter in the search box logs a count
 * and opens SearchActivity with the typed key. getData looks up the default notebook on create, on
 * resume, before each tile opens, and after a sync message. The need_syn and is_syning flags live
 * in the user SharedPreferences; onResume opens SynTransDialog while need_syn is true, and
 * updateProgressHandler writes the flags back.
 */
package com.solvatro.note;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dialog.SynTransDialog;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.StaticUtil;

/** 主页快速访问界面 */
public class HomeActivity  extends BaseActivity implements OnClickListener, OnKeyListener{

	private RelativeLayout rlNote;
	private RelativeLayout rlRecord;
	private RelativeLayout rlPhoto;
	private RelativeLayout rlVideo;
	private EditText etSearch;
	
	private NoteBookDao noteBookDao;
	private NoteBook noteBook;
	private UsedCount usedCount;
	private User loginUser; // 登录用户信息
	
	private SharedPreferences sp;
	private WelApplication application;
	/**
	 * needSyn and isSyning mirror need_syn and is_syning in the user preferences and are written
	 * back together with them.
	 */
	private boolean needSyn; // 是否需要执行同步
	private boolean isSyning; // 是否正在同步
	
	private SynTransDialog syntransDialog = null; // 同步对话框
	
	// 同步结果处理
	Handler updateProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 1 clears both flags and commits them, so the next onResume reads need_syn as
			// false and no longer opens the dialog.
			if (msg.what == 1) {
				needSyn = false;
				isSyning = false;
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("need_syn", needSyn);
				ed.putBoolean("is_syning", isSyning);
				ed.commit();
				
				syntransDialog.setBtn(needSyn);
				getData();
			}
			
			// what 2 clears only isSyning. need_syn keeps its value, so if it was true the dialog
			// opens again on the next resume.
			if (msg.what == 2) {
				isSyning = false;
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("is_syning", isSyning);
				ed.commit();
				
				// In both cases the default notebook is looked up again.
				syntransDialog.setBtn(needSyn);
				getData();
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		application = (WelApplication) this.getApplication();
		application.addActivityToStack(this);
		findview();
		// getData runs after findview because it needs the noteBookDao and loginUser that findview
		// sets.
		getData();
	}
	
 	//根据页面ID获得组件并添加事件监听
	private void findview(){
		pb(this);
		etSearch = (EditText)findViewById(R.id.et_search);
		rlNote = (RelativeLayout)findViewById(R.id.rl_note);
		rlRecord = (RelativeLayout)findViewById(R.id.rl_record);
		rlPhoto = (RelativeLayout)findViewById(R.id.rl_photo);
		rlVideo = (RelativeLayout)findViewById(R.id.rl_video);
		rlNote.setOnClickListener(this);
		rlRecord.setOnClickListener(this);
		rlPhoto.setOnClickListener(this);
		rlVideo.setOnClickListener(this);
		etSearch.setOnKeyListener(this);
		
		noteBookDao = new NoteBookDao(this);
		SetUserDao(this);
		loginUser = getLoginUser();
		sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
		needSyn = sp.getBoolean("need_syn", false);
		isSyning = sp.getBoolean("is_syning", false);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_note:
			// Every action logs a UsedCount with the user ID, this phone's identity and a function
			// name constant before it opens its screen.
			usedCount = new UsedCount();
			usedCount.setUserID(loginUser.getUserID());
			usedCount.setPhoneIdentify(getPhoneIdentity());
			usedCount.setFuncName(StaticUtil.USED_HOME_NOTE);
			getUsedCountDao(this).addOrUpdate(usedCount, false);
			
			// The notebook is looked up again so the extras below carry its current ID and
			// subCurSynVer.
			getData();
			
			Intent intent = new Intent(this,NewDrawActivity.class);
			// Sets isNew true, an empty type, isopenselect and islist false, plus the notebook's
			// ID and subCurSynVer; the other tiles change only the type and the logged function
			// name.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNew", true); // 新增
			bundle.putString("type", "");
			bundle.putString("noteBookId", noteBook.getNoteBookID());
			bundle.putInt("subCurSynVer", noteBook.getSubCurSynVer());
			bundle.putBoolean("isopenselect", false);
			bundle.putBoolean("islist", false);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rl_record:
			usedCount = new UsedCount();
			usedCount.setUserID(loginUser.getUserID());
			usedCount.setPhoneIdentify(getPhoneIdentity());
			usedCount.setFuncName(StaticUtil.USED_HOME_RECORD);
			getUsedCountDao(this).addOrUpdate(usedCount, false);
			
			getData();
			
			Intent recordIntent = new Intent(this, NewDrawActivity.class);
			Bundle recordbundle = new Bundle();
			recordbundle.putBoolean("isNew", true); // 新增
			recordbundle.putBoolean("isopenselect", false);
			recordbundle.putString("type", "audio");
			recordbundle.putBoolean("islist", false);
			recordbundle.putString("noteBookId", noteBook.getNoteBookID());
			recordbundle.putInt("subCurSynVer", noteBook.getSubCurSynVer());
			recordIntent.putExtras(recordbundle);
			startActivity(recordIntent);
			break;
		case R.id.rl_photo:
			usedCount = new UsedCount();
			usedCount.setUserID(loginUser.getUserID());
			usedCount.setPhoneIdentify(getPhoneIdentity());
			usedCount.setFuncName(StaticUtil.USED_HOME_PHOTO);
			getUsedCountDao(this).addOrUpdate(usedCount, false);
			
			getData();
			
			Intent photoIntent = new Intent(this,NewDrawActivity.class);
			Bundle photobundle = new Bundle();
			photobundle.putBoolean("isNew", true); // 新增
			photobundle.putBoolean("isopenselect", false);
			photobundle.putString("type", "photo");
			photobundle.putBoolean("islist", false);
			photobundle.putString("noteBookId", noteBook.getNoteBookID());
			photobundle.putInt("subCurSynVer", noteBook.getSubCurSynVer());
			photoIntent.putExtras(photobundle);
			startActivity(photoIntent);
			break;
		case R.id.rl_video:
			usedCount = new UsedCount();
			usedCount.setUserID(loginUser.getUserID());
			usedCount.setPhoneIdentify(getPhoneIdentity());
			usedCount.setFuncName(StaticUtil.USED_HOME_VIDEO);
			getUsedCountDao(this).addOrUpdate(usedCount, false);
			
			getData();
			
			Intent videoIntent = new Intent(this, NewDrawActivity.class);
			Bundle videobundle = new Bundle();
			videobundle.putBoolean("isNew", true); // 新增
			videobundle.putBoolean("isopenselect", false);
			videobundle.putString("type", "video");
			videobundle.putBoolean("islist", false);
			videobundle.putString("noteBookId", noteBook.getNoteBookID());
			videobundle.putInt("subCurSynVer", noteBook.getSubCurSynVer());
			videoIntent.putExtras(videobundle);
			startActivity(videoIntent);
			break;

		default:
			break;
		}
	}
	
	private void getData(){
		// The notebook name comes from the RecordBookUtil_default string resource, so it follows
		// the current locale's resources, and it is matched together with the user ID.
		noteBook = noteBookDao.getNoteBookByName(getResources().getString(R.string.RecordBookUtil_default),loginUser.getUserID());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Preferences are read again on each resume so that a need_syn written while this screen
		// was paused is seen.
		sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
		needSyn = sp.getBoolean("need_syn", false);
		// Only need_syn decides here; is_syning is not consulted.
		if (needSyn) {
			// 打开同步提示框
			openSynDialog();
		}
		
		getData();
	}
	
	// 搜索按钮监听事件
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// 搜索事件
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Enter arrives while the search box has focus, so its window token is used to close
			// the keyboard.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			
			String key = etSearch.getText().toString();
			
			// An empty key shows the show_msg toast and opens nothing.
			if (key != null && !key.equals("")) {
				 usedCount = new UsedCount();
				 usedCount.setUserID(loginUser.getUserID());
				 usedCount.setPhoneIdentify(getPhoneIdentity());
				 usedCount.setFuncName(StaticUtil.USED_HOME_SEARCH);
				 getUsedCountDao(this).addOrUpdate(usedCount, false);
				
				 Intent i = new Intent(this, SearchActivity.class);
				 Bundle b = new Bundle();
				 b.putString("key", key);
				 i.putExtras(b);
				 startActivity(i);
			}else{
				Toast.makeText(this, getResources().getString(R.string.show_msg),Toast.LENGTH_SHORT).show();
			}
			 // Returning false lets the key event continue to default handling in both cases.
			 return false;
		}
		return false;
	}

	// 同步数据
	private void openSynDialog() {
		// The user is read again and stamped with this phone's identity before it goes to the
		// dialog.
		loginUser = getLoginUser();
		loginUser.setPhoneIdentify(getPhoneIdentity());
		HttpConnectManager httpManager = new HttpConnectManager(this);
		boolean isConnect = httpManager.checkNetworkInfo();
		if (isConnect) {
			// The dialog is created once and after that only shown again, so it keeps the
			// preferences, user, handler and needSyn value from the first call.
			if (syntransDialog == null) {
				// 载入同步对话框
				syntransDialog = new SynTransDialog(this, sp, null, loginUser,updateProgressHandler, needSyn, false);
				syntransDialog.creatDialog();
			}
			syntransDialog.showDialog();
		} else {
			// When offline, no dialog opens and need_syn stays set, so the next resume tries
			// again.
			Toast.makeText(this,getResources().getString(R.string.no_webnet),Toast.LENGTH_SHORT).show();
		}
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivityToStack in onCreate.
		application.finishActivity(this);
	}
	
}
