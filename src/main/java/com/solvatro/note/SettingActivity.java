package com.solvatro.note;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dialog.EditTextDialog;
import com.solvatro.dialog.ListViewDialog;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.CheckVersionUtil;
import com.solvatro.util.DataUtil;
import com.solvatro.util.StaticUtil;

/**
 * 设置activity
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

	private ImageView headLogo, headSync, headAdd;
	private TextView headTitle;

	private WelApplication application;

	private TextView tvCopyRight, tvHelp, tvCheckupdate, tv_savetime,
			tv_handwritenumsetting, tvWordsetting, tvXuanxiang, tvFeedback,
			tv_handlinesetting;

	private SharedPreferences sp;
	/**
	 * Shared by all handlers; each one takes a fresh editor from sp.edit() and commits it before
	 * returning.
	 */
	private SharedPreferences.Editor editor;

	private User loginUser;
	private UsedCount usedCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		application = (WelApplication) getApplication();
		application.addActivityToStack(this);

		findview();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void findview() {
		pb(this);
		headTitle = (TextView) findViewById(R.id.tv_title);
		headTitle.setText(R.string.setting_title);
		headLogo = (ImageView) findViewById(R.id.iv_logo);
		headLogo.setBackgroundResource(R.drawable.back_arrow);
		headLogo.setOnClickListener(this);
		headSync = (ImageView) findViewById(R.id.iv_sync);
		headSync.setVisibility(View.INVISIBLE);
		headAdd = (ImageView) findViewById(R.id.iv_add);
		headAdd.setVisibility(View.INVISIBLE);

		tvCopyRight = (TextView) findViewById(R.id.tv_copyright);
		tvCopyRight.setOnClickListener(this);
		tvHelp = (TextView) findViewById(R.id.tv_help);
		tvHelp.setOnClickListener(this);
		
		tv_savetime = (TextView) findViewById(R.id.tv_savetime);
		tv_savetime.setOnClickListener(this);
		tv_handwritenumsetting = (TextView) findViewById(R.id.tv_handwritenumsetting);
		tv_handwritenumsetting.setOnClickListener(this);
		tv_handlinesetting = (TextView) findViewById(R.id.tv_handlinesetting);
		tv_handlinesetting.setOnClickListener(this);
		tvWordsetting = (TextView) findViewById(R.id.tv_wordsetting);
		tvWordsetting.setOnClickListener(this);
		tvXuanxiang = (TextView) findViewById(R.id.tv_xuanxiang);
		tvXuanxiang.setOnClickListener(this);
		tvFeedback = (TextView) findViewById(R.id.tv_feedback);
		tvFeedback.setOnClickListener(this);
		tvCheckupdate = (TextView) findViewById(R.id.tv_checkupdate);
		tvCheckupdate.setOnClickListener(this);

		sp = getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		SetUserDao(this);
		// handwriteNumHandler needs loginUser for the user id on each usage record.
		loginUser = getLoginUser();
	}

	private void getData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.tv_handwritenumsetting:
			// Index 2 is the default when nothing is stored yet. handwriteNumHandler uses the same
			// default, so its change check compares against what the dialog showed.
			int defaultNum = sp.getInt(StaticUtil.SETTINGS_HANDWRITENUM, 2);
			String[] handwritelist = getResources().getStringArray(R.array.handwrite_num_settings);
			ListViewDialog handwriteDialog = new ListViewDialog(this,
					getResources().getString(R.string.setting_handwriteNum),
					handwritelist, defaultNum, handwriteNumHandler, true);
			handwriteDialog.showDialog();
			break;
		case R.id.tv_handlinesetting:
			// Defaults to index 0; handwriteLineHandler stores the chosen index as-is, with no
			// checking.
			int defaultLine = sp.getInt(StaticUtil.SETTINGS_HANDWRITELINE, 0);
			String[] handwriteLinelist = getResources().getStringArray(R.array.handwrite_line_settings);
			ListViewDialog handwriteLineDialog = new ListViewDialog(this,
					getResources().getString(R.string.setting_handwriteLine),
					handwriteLinelist, defaultLine, handwriteLineHandler, true);
			handwriteLineDialog.showDialog();
			break;
		case R.id.tv_wordsetting:
			// The stored print size is shown as text, defaulting to 60; wordSettingHandler gets
			// whatever the user types.
			EditTextDialog wordDialog = new EditTextDialog(this,
					getResources().getString(R.string.setting_wordsize), String
							.valueOf(sp.getInt(StaticUtil.SETTINGS_YINSHUA_SIZE,
									60)), null, "", false, wordSettingHandler);
			wordDialog.showDialog();
			break;
		case R.id.tv_savetime:
			// Save time defaults to 5 and is edited as text; timeSettingHandler validates what
			// comes back.
			EditTextDialog timeDialog = new EditTextDialog(this, getResources()
					.getString(R.string.setting_savetime), String.valueOf(sp
					.getInt(StaticUtil.SETTINGS_SAVETIME, 5)), null, "", false,
					true, timeSettingHandler);
			timeDialog.showDialog();
			break;
		case R.id.tv_xuanxiang:

			String open = sp.getString(StaticUtil.SETTINGS_OPEN,
					"homepage");
			String[] list = getResources().getStringArray(
					R.array.entries_list_preference);

			// getOpenPos turns the stored page name into the list index to preselect.
			ListViewDialog lvDialog = new ListViewDialog(this,
					getResources().getString(R.string.setting_open),
					list,
					getOpenPos(), openHandler, true);
			lvDialog.showDialog();

			break;
		case R.id.tv_checkupdate:
			CheckVersionUtil cvu = new CheckVersionUtil(this, false, false);
			cvu.checkVersion();
			break;
		case R.id.tv_help:
			startActivity(new Intent(this, HelperActivity.class));
			break;
		case R.id.tv_feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.tv_copyright:
			startActivity(new Intent(this, CopyRightActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Maps the stored start page name to its list position: lastpage 0, homepage 1, liulanpage 2,
	 * bookpage 3, tagpage 4. An unknown string falls back to 1, the same as homepage. This table
	 * must stay the inverse of the one in openHandler; for example, "bookpage" gives 3, and
	 * choosing 3 in the dialog stores "bookpage" again.
	 */
	private int getOpenPos() {
		int result = 1;
		String open = sp.getString(StaticUtil.SETTINGS_OPEN,
				"homepage");
		if (open.equals("lastpage")) {
			result = 0;
		} else if (open.equals("homepage")) {
			result = 1;
		} else if (open.equals("liulanpage")) {
			result = 2;
		} else if (open.equals("bookpage")) {
			result = 3;
		} else if (open.equals("tagpage")) {
			result = 4;
		}
		return result;
	}

	Handler handwriteNumHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			editor = sp.edit();
			
			//分屏类型统计
			int defaultNum = sp.getInt(StaticUtil.SETTINGS_HANDWRITENUM, 2);
			if(defaultNum!=msg.what){
				usedCount=new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				// Indexes 0 to 3 each map to one mode name; any other index still creates and
				// saves a record, but with no function name set.
				if(msg.what==0){
					usedCount.setFuncName(StaticUtil.USED_HANDWRITINGMODE_FOURGRIDS);
				}else if(msg.what==1){
					usedCount.setFuncName(StaticUtil.USED_HANDWRITINGMODE_NINEGRIDS);
				}else if(msg.what==2){
					usedCount.setFuncName(StaticUtil.USED_HANDWRITINGMODE_ALLSCREEN);
				}else if(msg.what==3){
					usedCount.setFuncName(StaticUtil.USED_HANDWRITINGMODE_THREELINE);
				}
				getUsedCountDao(SettingActivity.this).addOrUpdate(usedCount,false);
			}
					
			// The new index is stored whether or not it changed.
			editor.putInt(StaticUtil.SETTINGS_HANDWRITENUM, msg.what);
			editor.commit();
		}
	};
	
	Handler handwriteLineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			editor = sp.edit();
	
			editor.putInt(StaticUtil.SETTINGS_HANDWRITELINE, msg.what);
			editor.commit();
		}
	};
	
	Handler timeSettingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String content = msg.getData().getString("content");
				// parseInt throws on null, empty or non-digit text, including surrounding spaces,
				// so " 5" or "abc" lands in the catch and shows the format toast without saving
				// anything.
				int yinshuaSize = Integer.parseInt(content);
				// The lower bound is exclusive here: a value equal to DataUtil.MINSAVETIME is
				// rejected, while one equal to DataUtil.MAXSAVETIME is accepted.
				if (yinshuaSize <= DataUtil.MAXSAVETIME
						&& yinshuaSize > DataUtil.MINSAVETIME) {
					editor = sp.edit();
					editor.putInt(StaticUtil.SETTINGS_SAVETIME,
							Integer.parseInt(content));
					editor.commit();
					Toast.makeText(
							SettingActivity.this,
							getResources().getString(
									R.string.setting_savetime_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							SettingActivity.this,
							getResources().getString(R.string.check_savetime_value),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(SettingActivity.this, getResources().getString(R.string.check_format_savetime),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	Handler wordSettingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String content = msg.getData().getString("content");
				int yinshuaSize = Integer.parseInt(content);
				// Unlike the save time check, both bounds are inclusive, so DataUtil.MINTEXTSIZE
				// and DataUtil.MAXTEXTSIZE are both accepted.
				if (yinshuaSize <= DataUtil.MAXTEXTSIZE
						&& yinshuaSize >= DataUtil.MINTEXTSIZE) {
					editor = sp.edit();
					editor.putInt(StaticUtil.SETTINGS_YINSHUA_SIZE,
							Integer.parseInt(content));
					editor.commit();
					Toast.makeText(
							SettingActivity.this,
							getResources().getString(
									R.string.setting_wordsize_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							SettingActivity.this,
							getResources().getString(R.string.check_value_wordsize),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Any exception while reading or parsing the typed text ends here, so nothing is
				// stored and the format message is shown.
				Toast.makeText(SettingActivity.this, getResources().getString(R.string.check_format_wordsize),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	Handler openHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos = msg.what;
			String open = "homepage";
			// Inverse of getOpenPos; a position outside 0 to 4 keeps the default and stores
			// "homepage".
			switch (pos) {
			case 0:
				open = "lastpage";
				break;
			case 1:
				open = "homepage";
				break;
			case 2:
				open = "liulanpage";
				break;
			case 3:
				open = "bookpage";
				break;
			case 4:
				open = "tagpage";
				break;
			}
			editor = sp.edit();
			editor.putString(StaticUtil.SETTINGS_OPEN, open);
			editor.commit();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from the activity stack it joined in onCreate.
		application.finishActivity(this);
	}

}
