/*
 * Lists the shared notebooks of the logged-in user in a grid loaded through ShareDao. Tapping one
 * opens ShareNoteInfoListActivity for it. The NoteInfo passed along carries the notebook id, the
 * notebook name and the user id, together with this screen's incoming "list" extra. The
 * forward-result flag and the finish() after the launch mean the picked notes go straight back to
 * whoever started this screen.
 */
package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.adapter.ShareNoteBooksAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.ShareDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;

import java.util.List;

@SuppressLint("HandlerLeak")
public class ShareNoteListActivity extends BaseActivity implements OnItemClickListener {
	
	private WelApplication application;
	private TextView tvTitle;
	private ImageView ivLogo;
	private ImageView ivSync;
	private ImageView ivAdd;
	private TextView tv_signtag;
	
	private GridView gvNotelist;
	private User loginUser;
	private ShareNoteBooksAdapter adapter;
	private ShareDao shareDao;
	private List<NoteBook> noteBooks;
	
	private boolean needSyn;
	private boolean isSyning;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharenotelist);
		
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		initView();
		getData();
	}

	private void initView() {
		pb(this);
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.note_title);
		
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		ivLogo.setBackgroundResource(R.drawable.back_arrow);
		ivLogo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivSync.setVisibility(View.GONE);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		ivAdd.setVisibility(View.GONE);
		
		tv_signtag = (TextView) findViewById(R.id.tv_signtag);
		tv_signtag.setVisibility(View.VISIBLE);
		tv_signtag.setText("标记笔记");
		
		SetUserDao(this);
		loginUser = getLoginUser();
		shareDao = new ShareDao(this);
		gvNotelist = (GridView) findViewById(R.id.gv_notelist);
		gvNotelist.setOnItemClickListener(this);
		
		// Sync flags are read from the private "user" preferences file, with false when absent.
		sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
		needSyn = sp.getBoolean("need_syn", false);
		isSyning = sp.getBoolean("is_syning", false);
	}

	private void getData() {
		// Only the user id is copied into a fresh User for the query.
		User user = new User();
		user.setUserID(loginUser.getUserID());
		noteBooks = shareDao.getShareNoteBook(user);
		
		adapter = new ShareNoteBooksAdapter(noteBooks, this);
		gvNotelist.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes noteBooks directly because the adapter was built over this same list.
		NoteBook goNoteBook = noteBooks.get(position);
		NoteInfo info = new NoteInfo();
		info.setNoteBookID(goNoteBook.getNoteBookID());
		info.setNoteBookName(goNoteBook.getNoteBookName());
		info.setUserID(getLoginUser().getUserID());

		Intent intent = new Intent(this, ShareNoteInfoListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("noteInfo", info);
		// Passes the caller's preselected notes on so the next grid can show them as already
		// chosen.
		intent.putExtra("list", getIntent().getSerializableExtra("list"));
		intent.putExtra("ShareNoteListActivity", "ShareNoteListActivity");
		intent.putExtras(bundle);
		// The result set by the next screen is delivered to this activity's caller, and finishing
		// here keeps this list out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		application.finishActivity(this);
	}
}
