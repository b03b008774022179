/*
 * Lists the login user's notebooks as the first step of attaching notes to a tag. The "tagId"
 * extra is kept as it arrives. Tapping a notebook forwards that ID, with the notebook's ID and
 * name, to SignNoteInfoListActivity. The notebook list is loaded once in onCreate and is not
 * refreshed on resume.
 */
package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.adapter.NoteAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.User;

import java.util.List;

/**
 * 
 * 类描述：标签簿
 *
 */
@SuppressLint("HandlerLeak")
public class SignTagNoteActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	

	private ImageView ivLogo,ivSync,ivAdd;
	private TextView tvTitle,tvSigntag;
	
	private GridView gvNotelist;
	
	private NoteAdapter adapter;
	private NoteBookDao noteBookDao;
	private List<NoteBook> notes;
	private WelApplication  application;
	
	/**
	 * Stays null when the extra is missing and is forwarded unchanged.
	 */
	private String tagId;
	private NoteBook noteBook;
	private User loginUser ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signtag_note);
		application=(WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
		getData();
	}
	/**
	 * 
	 * 导向：最面板组件初始化
	 */
	private void findview() {
		pb(this);
		tvTitle=(TextView) findViewById(R.id.tv_title);
		tvSigntag=(TextView) findViewById(R.id.tv_signtag);
		ivLogo=(ImageView) findViewById(R.id.iv_logo);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivAdd=(ImageView) findViewById(R.id.iv_add);
		gvNotelist=(GridView) findViewById(R.id.gv_notelist);
		
		tvTitle.setText(R.string.note_title);
		tvSigntag.setVisibility(View.VISIBLE);
		ivLogo.setVisibility(View.VISIBLE);
		ivLogo.setBackgroundResource(R.drawable.back_arrow);
		ivLogo.setOnClickListener(this);
		ivSync.setVisibility(View.GONE);
		ivAdd.setVisibility(View.GONE);
		gvNotelist.setOnItemClickListener(this);
		
		//连接数据库的操作类
		noteBookDao=new NoteBookDao(this);
		
		//获取操作tag
		Bundle bundle = getIntent().getExtras();
		if(bundle.getString("tagId")!=null){
			tagId = bundle.getString("tagId");
		}
		// SetUserDao runs before getLoginUser, the same order the other screens use.
		SetUserDao(this);
		loginUser = getLoginUser();
	}
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:{
			finish();
			break;
		}
		}
	}

	/**
	 * 
	 * 导向获取笔记簿信息
	 */
	private void getData() {
		// notes feeds both the adapter and onItemClick, so a tapped position indexes this same
		// list.
		notes = noteBookDao.getNoteBookList(loginUser);
		adapter=new  NoteAdapter(notes, this);
		gvNotelist.setAdapter(adapter);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//条目点击事件 - 显示该笔记簿下的笔记
		Intent intent = new Intent(this,SignNoteInfoListActivity.class);
		Bundle bundle= new Bundle();
		bundle.putString("tagId", tagId);
		// SignNoteInfoListActivity needs "noteId" to build its query, and "noteName" becomes its
		// title.
		bundle.putString("noteId", notes.get(position).getNoteBookID());
		bundle.putString("noteName", notes.get(position).getNoteBookName());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the entry added by addActivityToStack in onCreate.
		application.finishActivity(this);
	}
}
