/*
 * Shows a sync status dialog, starts the notebook sync on a background thread and streams its
 * progress text into a scrolling view. creatDialog builds the view and chooses how the start
 * button behaves, showDialog displays it, and setBtn later switches the button to a retry or a
 * finished state. The SharedPreferences flag is_syning marks a sync in progress across instances:
 * the constructor and getIsSyn read it, and each start path writes true before launching the
 * thread. Progress arrives through mAddlistener, which appends to mesage.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.entity.User;
import com.solvatro.note.LoginActivity;
import com.solvatro.note.R;
import com.solvatro.util.SyncNoteBookUtil;

public class SynTransDialog {
	private Context context;
	private Handler handler;
	private AlertDialog alert;
	private Item item;
	private SharedPreferences sp;
	private AnimationDrawable animationDrawable;
	private User loginUser;
	private boolean needSyn;
	/**
	 * Accumulated dialog text: creatDialog sets a header, the sync callback appends lines, and
	 * showDialog displays it.
	 */
	private String mesage="";
	/**
	 * Snapshot of is_syning from construction; creatDialog uses it to refuse a second start.
	 */
	private boolean isSyning;
	/**
	 * When true and no sync is running, creatDialog starts syncing at once instead of waiting for
	 * a tap.
	 */
	private boolean beginStart;
	
	/**
	 * Description：同步回调
	 */
	
	public SyncNoteBookUtil.addListener mAddlistener = new SyncNoteBookUtil.addListener() {

		@Override
		public void returnlistener(String message) {
			// Appends rather than replaces so the view keeps the full log. The text is set through
			// post so it runs on the UI thread whichever thread calls this, and the scroll is
			// posted again so it runs after the new text is laid out, keeping the last line in
			// view.
			mesage += message;
			item.syntransdialog_info.post(new Runnable() {
				@Override
				public void run() {
					item.syntransdialog_info.setText(mesage);
					item.syntransdoalog_scroll.post(new Runnable() {
						@Override
						public void run() {
							item.syntransdoalog_scroll.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			});
		}
	};
	
	public class Item {
		TextView syntransdialog_title;
		TextView syntransdialog_start;
		TextView syntransdialog_info;
		TextView syntransdialog_back;
		ScrollView syntransdoalog_scroll;
	}

	public SynTransDialog(Context context,SharedPreferences sp,AnimationDrawable animationDrawable,User loginUser,Handler handler,boolean needSyn,boolean beginStart) {
		super();
		this.context = context;
		this.handler=handler;
		this.sp=sp;
		this.animationDrawable=animationDrawable;
		this.loginUser=loginUser;
		this.needSyn=needSyn;
		this.beginStart=beginStart;
		this.isSyning=sp.getBoolean("is_syning", false);
	}
	
	/**
	 * Must run before showDialog or setBtn, which use alert and item; mesage is cleared here and
	 * then replaced by one of the two headers below.
	 */
	public void creatDialog(){
		mesage="";
		alert = new AlertDialog.Builder(context).create();
		item=new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.syn_transmission, null);
		item.syntransdialog_title=(TextView) view.findViewById(R.id.tv_syntranstitle);
		item.syntransdialog_start=(TextView) view.findViewById(R.id.start_button);
		item.syntransdialog_info=(TextView) view.findViewById(R.id.tv_syntransinfo);
		item.syntransdialog_back=(TextView) view.findViewById(R.id.backlogin_btn);
		item.syntransdialog_back.setVisibility(View.GONE);
		item.syntransdoalog_scroll=(ScrollView) view.findViewById(R.id.syntrans_scrollview);
		item.syntransdialog_info.setText(item.syntransdialog_info.getText(), TextView.BufferType.NORMAL);
		item.syntransdialog_title.setText("同步状态");
		// A first login on a new device must sync, so back and outside taps can't dismiss the
		// dialog; otherwise it shows local counts and can be dismissed.
		if(needSyn){
			mesage = "新设备第一次登录，请先进行同步\n";
			alert.setCanceledOnTouchOutside(false);
			alert.setCancelable(false);
		}else{
			// The three counts are loaded synchronously for loginUser before the dialog is shown.
			NoteBookDao noteBookDao = new NoteBookDao(context);
			Long count = noteBookDao.getNoteBookCount(loginUser);
			NoteInfoDao noteInfoDao = new NoteInfoDao(context);
			Long noteInfoCount = noteInfoDao.getNoteInfoCount(loginUser);
			TagDao tagDao = new TagDao(context);
			Long tagCount = tagDao.getTagCount(loginUser);
			mesage = "本地笔记本数量："+count+"\n本地笔记数量："+noteInfoCount+"\n本地收藏数量："+tagCount+"\n";
			alert.setCanceledOnTouchOutside(true);
			alert.setCancelable(true);
		}
		// A sync is already marked as running, so the button is disabled and no second thread is
		// started.
		if (isSyning) {
			item.syntransdialog_start.setClickable(false);
			item.syntransdialog_start.setText("正在同步");
			item.syntransdialog_start.setBackgroundResource(R.drawable.disablebtn_bg);
		} else if(beginStart) {
			// The flag is committed before the thread starts, so getIsSyn and any new instance see
			// the sync as running; commit writes synchronously.
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("is_syning", true);
			ed.commit();
			if (animationDrawable != null) {
				// 加载动画
				animationDrawable.start();
			}
			item.syntransdialog_start.setClickable(false);
			item.syntransdialog_start.setText("正在同步");
			item.syntransdialog_start.setBackgroundResource(R.drawable.disablebtn_bg);
			// 启动同步的线程
			SyncNoteBookUtil syncNoteBookUtil = new SyncNoteBookUtil(
					loginUser, context, handler,mAddlistener);
			new Thread(syncNoteBookUtil).start();
		} else{
			
			// Same start steps as the branch above, deferred until the user taps.
			item.syntransdialog_start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 本地标识同步中
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("is_syning", true);
					ed.commit();
					if (animationDrawable != null) {
						// 加载动画
						animationDrawable.start();
					}
					item.syntransdialog_start.setClickable(false);
					item.syntransdialog_start.setText("正在同步");
					item.syntransdialog_start.setBackgroundResource(R.drawable.disablebtn_bg);
					// 启动同步的线程
					SyncNoteBookUtil syncNoteBookUtil = new SyncNoteBookUtil(
							loginUser, context, handler,mAddlistener);
					new Thread(syncNoteBookUtil).start();
				}
			});
		}
		alert.setView(view, 0, 0, 0, 0);
	}
	
	public void showDialog(){
		alert.show();
		// Set after show, from mesage as it stands now, which may already include lines the
		// callback appended.
		item.syntransdialog_info.setText(mesage);
	}
	public boolean getIsSyn(){
		// Rereads preferences instead of trusting the constructor snapshot, so it reflects writes
		// made after construction.
		isSyning=sp.getBoolean("is_syning", false);
		return isSyning;
	}
	
	/**
	 * true offers a retry plus a link back to login; false shows a finished state whose tap
	 * dismisses the dialog. Each call replaces the start button's click listener.
	 */
	public void setBtn(boolean needSyn){
		if(needSyn){
			
			item.syntransdialog_start.setText("重试");
			item.syntransdialog_start.setClickable(true);
			item.syntransdialog_start.setBackgroundResource(R.drawable.login_bg);
			item.syntransdialog_start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 本地标识同步中
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("is_syning", true);
					ed.commit();
					if (animationDrawable != null) {
						// 加载动画
						animationDrawable.start();
					}
					// Hides the back link while retrying; the next setBtn(true) shows it again.
					item.syntransdialog_back.setVisibility(View.GONE);
				
					item.syntransdialog_start.setClickable(false);
					item.syntransdialog_start.setText("正在同步");
					item.syntransdialog_start.setBackgroundResource(R.drawable.disablebtn_bg);
					// 启动同步的线程

					SyncNoteBookUtil syncNoteBookUtil = new SyncNoteBookUtil(
							loginUser, context, handler,mAddlistener);
					new Thread(syncNoteBookUtil).start();
				}
			});
			item.syntransdialog_back.setVisibility(View.VISIBLE);
			item.syntransdialog_back.getPaint().setAntiAlias(true);
			item.syntransdialog_back.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			item.syntransdialog_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context,
							LoginActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isExit", false);
					intent.putExtras(bundle);
					context.startActivity(intent);
					// 清除保存的登录信息
					SharedPreferences.Editor ed = sp.edit();
					ed.clear();
					ed.commit();
				}
			});
		}else{
			item.syntransdialog_start.setText("同步结束");
			item.syntransdialog_start.setClickable(true);
			item.syntransdialog_back.setVisibility(View.GONE);
			item.syntransdialog_start.setBackgroundResource(R.drawable.login_bg);
			item.syntransdialog_start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
		}
	}

}
