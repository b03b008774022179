/*
 * Shows one notebook's notes in a grid so the user can tick some and hand them back to the screen
 * that asked for them. The notes come from NoteInfoDao six at a time. onCreate builds the views,
 * then getData reads the notebook's NoteInfo and the preselected "list" from the intent extras and
 * loads page one. onResume, which runs after onCreate, resets paging and loads page one again.
 * Stopping a scroll at the bottom of the grid appends the next page. Tapping the tag text returns
 * the adapter's selection with result code 100.
 */
package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.adapter.ShareNoteInfoGridAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.NoteInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ShareNoteInfoListActivity extends BaseActivity implements OnScrollListener , OnClickListener {
	private WelApplication application;
	private TextView tvTitle;
	private ImageView ivLogo;
	
	private TextView tvnotename;
	private ImageView ivSync;
	private ImageView ivAdd;
	private TextView tvsigntag;
	private TextView tvshowmsg;
	
	
	private List<NoteInfo> noteInfos = new ArrayList<NoteInfo>();
	private GridView gvInfolist;
	private ShareNoteInfoGridAdapter gridAdapter;
	private NoteInfoDao noteInfoDao;
	
	/**
	 * TOTALNUM caps paging, TOTAL_PAGE is the page number the next fetch will request (it starts
	 * at 1), and PAGE_NUM is the page size.
	 */
	private int TOTALNUM = 0;
	private int TOTAL_PAGE = 1;
	private int PAGE_NUM = 6;
	/**
	 * Position just past the last visible cell, as written by onScroll; it equals the adapter
	 * count when the final loaded item is on screen.
	 */
	private int visibleLastIndex = 0;
	
	private boolean isDesc = true;
	
	private NoteInfo noteInfo;
	private List<NoteInfo> selectNotes ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sharenoteinfolist);
		
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		initView();
		getData();
	}
	
	private void initView() {
		pb(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setVisibility(View.GONE); 
		
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		ivLogo.setBackgroundResource(R.drawable.back_arrow);
		ivLogo.setOnClickListener(this);
		
		tvnotename = (TextView) findViewById(R.id.tv_notename);
		tvnotename.setVisibility(View.VISIBLE); 
		
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivSync.setVisibility(View.GONE);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		ivAdd.setVisibility(View.GONE);
		
		tvsigntag = (TextView) findViewById(R.id.tv_signtag);
		tvsigntag.setVisibility(View.VISIBLE); 
		tvsigntag.setText("标记笔记");
		tvsigntag.setOnClickListener(this);
		
		tvshowmsg = (TextView) findViewById(R.id.tv_showmsg);
		
		gvInfolist = (GridView) findViewById(R.id.gv_infolist);
		gvInfolist.setOnScrollListener(this);
		
		noteInfoDao = new NoteInfoDao(this);
	}

	private void getData() {
		noteInfo = (NoteInfo)getIntent().getSerializableExtra("noteInfo");
		selectNotes = (List<NoteInfo>)getIntent().getSerializableExtra("list");
		TOTALNUM = noteInfoDao.getTotal(noteInfo);
		noteInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM, TOTAL_PAGE, isDesc,TOTALNUM);
		// Advance so that the first addList call fetches page 2.
		TOTAL_PAGE++;
		
		show();		
	}
	
	
	private void show() {
		this.tvnotename.setText(noteInfo.getNoteBookName());
		if(noteInfos != null && noteInfos.size() > 0){
			tvshowmsg.setVisibility(View.GONE);
			gvInfolist.setVisibility(View.VISIBLE);
			
			// The adapter is built once; later loads swap its infos list and notify it instead of
			// replacing it.
			if(gridAdapter == null){
				initAdapter();
			}
		}else{
			gvInfolist.setVisibility(View.GONE);
			tvshowmsg.setVisibility(View.VISIBLE);
		}
	}
	
	private void initAdapter(){
		// Because getData runs before onResume, this path builds the adapter whenever the first
		// load has notes, so refreshAdapter's own construction with true as the fourth argument
		// only happens when the first load was empty.
		gridAdapter = new ShareNoteInfoGridAdapter(noteInfos, ShareNoteInfoListActivity.this,true,false,selectNotes);
		gvInfolist.setAdapter(gridAdapter);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE){
			int lastIndex = gridAdapter.getCount();
			// Example: 6 notes loaded, TOTALNUM 10 and last visible index 6 fetches page 2; with
			// TOTALNUM 6 nothing more is fetched.
			if (visibleLastIndex == lastIndex && visibleLastIndex < TOTALNUM) {
				addList();
			} 
		}
	}
	
	/**
	 * Fetches page TOTAL_PAGE, appends it to the shared list, refreshes the grid, then moves the
	 * page counter on.
	 */
	private void addList(){		
		List<NoteInfo> newInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM, TOTAL_PAGE, isDesc,TOTALNUM);
		for(NoteInfo info : newInfos){
			noteInfos.add(info);
		}
		if(noteInfos != null && noteInfos.size() > 0){
			gridAdapter.infos = noteInfos;
			gridAdapter.notifyDataSetChanged();
		}
		TOTAL_PAGE++;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.tv_signtag:
			// No adapter exists when the notebook has no notes
			if(gridAdapter == null || (gridAdapter.selectedList.isEmpty() && gridAdapter.selectedList.size() <= 0)){
				Toast.makeText(this, getResources().getString(R.string.no_checked_info), Toast.LENGTH_SHORT).show();
			}else{
				// The starting intent is reused as the result, so its own extras travel back along
				// with the marker and the selection.
				Intent intent = getIntent();
				intent.putExtra("ShareNotesToOther", "ShareNotesToOther");
				intent.putExtra("selectedList", (Serializable) gridAdapter.selected());
				// ShareNoteListActivity starts this screen with FLAG_ACTIVITY_FORWARD_RESULT, so
				// code 100 reaches the activity that opened that list.
				ShareNoteInfoListActivity.this.setResult(100, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshAdapter();
	}
	
	/**
	 * Discards any appended pages and reloads from page 1 with a fresh total, so notes changed
	 * while this screen was away are picked up.
	 */
	private void refreshAdapter(){
		TOTAL_PAGE = 1;
		TOTALNUM = noteInfoDao.getTotal(noteInfo);
		noteInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM, TOTAL_PAGE, isDesc,TOTALNUM);
		TOTAL_PAGE++;
		show();
		if(noteInfos != null && noteInfos.size() > 0){
			if(gridAdapter == null){
				gridAdapter = new ShareNoteInfoGridAdapter(noteInfos, ShareNoteInfoListActivity.this,true,true,selectNotes);
				gvInfolist.setAdapter(gridAdapter);
			}else{
				gridAdapter.infos = noteInfos;
				gridAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		application.finishActivity(this);
	}
		
}
