/*
 * Shows the notes filed under one tag, loaded one page at a time, as a list or a grid, and lets
 * the user switch tag, drop a note from the tag or open it. onCreate runs findview, which reads
 * the tagId and tagName extras and the stored display type, and then getData, which counts the
 * notes and fetches the first page. getData, refreshAdapter and addList share TOTAL_PAGE, TOTALNUM
 * and noteInfos, and the scroll listener calls addList at the end of the loaded rows until
 * TOTALNUM rows are present. When the stored type equals SHOW_BYGRID the ListView with
 * NoteInfoListAdapter is used, otherwise the GridView, and every method follows that same mapping.
 */
package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.adapter.NoteInfoGridAdapter;
import com.solvatro.adapter.NoteInfoListAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.StaticUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示标签下笔记列表
 */
@SuppressLint("HandlerLeak")
public class TagListActivity extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private RelativeLayout rlMainhead;
	private RelativeLayout rlHead;
	private ImageView iv_back;
	private RelativeLayout rlName;
	private TextView tvName;
	private ImageView ivChangelist;
	private ImageView ivAddtag;
	private GridView gvTaglist;
	private ListView lvTaglist;
	private TextView tvShowmsg;

	private User loginUser;
	private TagDao tagDao;// 标签dao
	private List<Tag> tags; // 标签列表
	/**
	 * Current tag; it is only created when the tagId extra is present, and getData, deleteHandler
	 * and the add button all use it.
	 */
	private Tag tag;// 实体标签对象
	private SharedPreferences.Editor editor;
	/**
	 * Display type saved in the SCREEN_SP preferences; it also decides which of the two adapters
	 * is built and used.
	 */
	private String showType;
	private UsedCount usedCount;

	private NoteInfoDao noteInfoDao;
	private List<NoteInfo> noteInfos;
	/**
	 * Filter for the note DAO holding the current tag ID and user ID; listHandler changes its tag
	 * ID when the tag is switched.
	 */
	private NoteInfo noteInfo;
	/**
	 * Note chosen by the last long press; deleteHandler removes it from the current tag.
	 */
	private NoteInfo deleteNoteInfo;
	private NoteInfoListAdapter listAdapter;
	private NoteInfoGridAdapter gridAdapter;

	/**
	 * Holds only the display type; the sync flag is read from sp instead.
	 */
	private SharedPreferences preference;

	/**
	 * Total notes in the current tag, recounted by getData and refreshAdapter.
	 */
	private int TOTALNUM = 0;
	/**
	 * Page size: 14 when the type is SHOW_BYGRID, 6 otherwise.
	 */
	private int PAGE_NUM = 6;
	/**
	 * Number of the next page to fetch; it is 2 after the first load and grows by one with each
	 * addList.
	 */
	private int TOTAL_PAGE = 1;
	/**
	 * One past the last visible row, as updated by onScroll.
	 */
	private int visibleLastIndex = 0;

	private SharedPreferences sp;
	private boolean isSyning;
	private WelApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.taglist);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
		getData();
	}

	private void findview() {
		pb(this);
		rlMainhead = (RelativeLayout) findViewById(R.id.rl_mainhead);
		rlHead = (RelativeLayout) findViewById(R.id.rl_head);
		rlMainhead.setVisibility(View.GONE);
		rlHead.setVisibility(View.VISIBLE);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		rlName = (RelativeLayout) findViewById(R.id.rl_name);
		tvName = (TextView) findViewById(R.id.tv_name);
		ivChangelist = (ImageView) findViewById(R.id.iv_changelist);
		ivAddtag = (ImageView) findViewById(R.id.iv_addtag);
		gvTaglist = (GridView) findViewById(R.id.gv_taglist);
		lvTaglist = (ListView) findViewById(R.id.lv_taglist);
		tvShowmsg = (TextView) findViewById(R.id.tv_showmsg);

		ivAddtag.setVisibility(View.VISIBLE);

		/** 添加监听 **/
		rlName.setOnClickListener(this);
		ivChangelist.setOnClickListener(this);
		ivAddtag.setOnClickListener(this);
		gvTaglist.setOnScrollListener(this);
		lvTaglist.setOnScrollListener(this);
		gvTaglist.setOnItemClickListener(this);
		lvTaglist.setOnItemClickListener(this);
		gvTaglist.setOnItemLongClickListener(this);
		lvTaglist.setOnItemLongClickListener(this);

		SetUserDao(this);
		loginUser = this.getLoginUser();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Callers must pass tagId, because tag and noteInfo are only created here and getData uses
		// both.
		if (bundle.getString("tagId") != null) {
			if (tag == null) {
				tag = new Tag();
			}
			tag.setTagID(bundle.getString("tagId"));
			if (noteInfo == null) {
				noteInfo = new NoteInfo();
			}
			noteInfo.setTagID(bundle.getString("tagId"));
			noteInfo.setUserID(loginUser.getUserID());
		}

		if (bundle.getString("tagName") != null) {
			tvName.setText(bundle.getString("tagName"));
			// Uses the tag created above, so tagName is only safe together with tagId.
			tag.setTagName(bundle.getString("tagName"));
		}

		tagDao = new TagDao(this);
		noteInfoDao = new NoteInfoDao(this);

		preference = this.getSharedPreferences(StaticUtil.SCREEN_SP,
				Context.MODE_PRIVATE);
		showType = preference.getString(StaticUtil.SHOW_TYPE,
				StaticUtil.SHOW_BYGRID);

		if (showType.equals(StaticUtil.SHOW_BYGRID)) {
			PAGE_NUM = 14;
		} else {
			PAGE_NUM = 6;
		}

		sp = getSharedPreferences("user", MODE_PRIVATE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.rl_name:
			// The dialog lists the tag names, and the picked index arrives in listHandler as
			// msg.what.
			ListView2Dialog lvDialog = new ListView2Dialog(this, getResources().getString(R.string.tag_change), getTagNames(), 0, listHandler);
			lvDialog.showDialog();
			break;
		case R.id.iv_changelist:
			// Toggling saves the other type, resets the page size and rebuilds the adapter over
			// the rows already loaded; nothing is fetched again and TOTAL_PAGE is kept.
			if (this.showType.equals(StaticUtil.SHOW_BYGRID)) {
				editor = preference.edit();
				editor.putString(StaticUtil.SHOW_TYPE, StaticUtil.SHOW_BYLIST);
				editor.commit();
				this.showType = StaticUtil.SHOW_BYLIST;
				PAGE_NUM = 6;
			} else {
				editor = preference.edit();
				editor.putString(StaticUtil.SHOW_TYPE, StaticUtil.SHOW_BYGRID);
				editor.commit();
				this.showType = StaticUtil.SHOW_BYGRID;
				PAGE_NUM = 14;
			}

			this.initAdapter();
			break;
		case R.id.iv_addtag:

			isSyning = sp.getBoolean("is_syning", false);

			if (isSyning) {
				Toast.makeText(this,
						getResources().getString(R.string.syncing_wait),
						Toast.LENGTH_SHORT).show();
			} else {
				// Opens SignTagNoteActivity for this tag and then closes this screen.
				Intent intent = new Intent(this, SignTagNoteActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("tagId", tag.getTagID());
				intent.putExtras(bundle);
				startActivity(intent);
				this.finish();
			}
			break;
		}
	}

	/**
	 * 初始化
	 * 
	 */
	private void getData() {
		// The tag query carries the user ID, so getTagNames offers this user's tags in the tag
		// switcher.
		tag.setUserID(loginUser.getUserID());
		tags = tagDao.getTagList(tag);
		// The total is counted here and again at each refresh. The scroll listener compares against
		// it to stop loading more pages.
		this.TOTALNUM = noteInfoDao.getTotal(noteInfo);
		noteInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM,
				TOTAL_PAGE, true, TOTALNUM);
		List<NoteInfo> infos = new ArrayList<NoteInfo>();
		// Page 1 is loaded, so the next addList asks for page 2.
		TOTAL_PAGE++;
		initAdapter();
	}

	/**
	 * 初始化适配器
	 * 
	 */
	private void initAdapter() {
		this.show();
		// With no notes nothing is built, and show() leaves only the empty message visible;
		// refreshAdapter builds the adapter later if notes appear.
		if (noteInfos != null && noteInfos.size() > 0) {
			if (this.showType.equals(StaticUtil.SHOW_BYGRID)) {
				ivChangelist.setBackgroundResource(R.drawable.listview_list);
				listAdapter = new NoteInfoListAdapter(noteInfos, this, false,
						false, false);
				lvTaglist.setAdapter(listAdapter);
			} else {
				ivChangelist.setBackgroundResource(R.drawable.gridview_list);
				gridAdapter = new NoteInfoGridAdapter(noteInfos, this, false,
						false);
				gvTaglist.setAdapter(gridAdapter);
			}
		}
	}

	/**
	 * 刷新适配器
	 * 
	 */
	private void refreshAdapter() {
		// Starts over from page 1 after a tag switch or removal. With PAGE_NUM 6, only the first 6
		// notes are shown again and TOTAL_PAGE ends at 2.
		TOTAL_PAGE = 1;
		TOTALNUM = noteInfoDao.getTotal(noteInfo);
		noteInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM,
				TOTAL_PAGE, true, TOTALNUM);
		TOTAL_PAGE++;
		this.show();
		if (noteInfos != null && noteInfos.size() > 0) {
			if (this.showType.equals(StaticUtil.SHOW_BYGRID)) {
				// 之前没有数据时适配器尚未创建
				if (listAdapter == null) {
					initAdapter();
					return;
				}
				listAdapter.infos = noteInfos;
				listAdapter.notifyDataSetChanged();
			} else {
				if (gridAdapter == null) {
					initAdapter();
					return;
				}
				gridAdapter.infos = noteInfos;
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 展示样式
	 * 
	 */
	private void show() {
		// Afterwards exactly one of the grid, the list and the empty message is visible.
		if (noteInfos != null && noteInfos.size() > 0) {
			if (this.showType.equals(StaticUtil.SHOW_BYGRID)) {
				gvTaglist.setVisibility(View.GONE);
				lvTaglist.setVisibility(View.VISIBLE);
				tvShowmsg.setVisibility(View.GONE);
			} else {
				gvTaglist.setVisibility(View.VISIBLE);
				lvTaglist.setVisibility(View.GONE);
				tvShowmsg.setVisibility(View.GONE);
			}
		} else {
			gvTaglist.setVisibility(View.GONE);
			lvTaglist.setVisibility(View.GONE);
			tvShowmsg.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 获取标签名称
	 * 
	 * @return
	 */
	private String[] getTagNames() {
		// tags is null until getData has run.
		if (tags != null) {
			String[] ss = new String[tags.size()];
			for (int i = 0; i < tags.size(); i++) {
				ss[i] = tags.get(i).getTagName();
			}
			return ss;
		}
		return null;
	}

	Handler listHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what >= 0) {
				// msg.what is the picked index into tags; the title, the current tag and the note
				// filter all switch to it before the reload.
				tvName.setText(tags.get(msg.what).getTagName());
				tag = tags.get(msg.what);
				noteInfo.setTagID(tags.get(msg.what).getTagID());
				refreshAdapter();
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int lastIndex = 0;

		// Only at rest: when the last visible row is the adapter's last row and fewer than
		// TOTALNUM rows are loaded, the next page is appended. With PAGE_NUM 6 and TOTALNUM 10,
		// showing rows 0–5 gives 6 == 6 and 6 < 10, so page 2 adds 4 rows; then 10 == 10 is not
		// under 10, so loading stops.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (this.showType.equals(StaticUtil.SHOW_BYGRID)) {
				lastIndex = listAdapter.getCount();
			} else {
				lastIndex = gridAdapter.getCount();
			}

			if (visibleLastIndex == lastIndex && visibleLastIndex < TOTALNUM) {

				this.addList();

			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount;
	}

	private void addList() {
		// Fetches the page numbered TOTAL_PAGE, which is raised only after the rows are appended.
		List<NoteInfo> newInfos = noteInfoDao.getNoteInfoList(noteInfo,
				PAGE_NUM, TOTAL_PAGE, true, TOTALNUM);
		for (NoteInfo info : newInfos) {
			noteInfos.add(info);
		}
		if (noteInfos != null && noteInfos.size() > 0) {
			if (this.showType.equals(StaticUtil.SHOW_BYGRID)) {
				listAdapter.infos = noteInfos;
				listAdapter.notifyDataSetChanged();
			} else {
				gridAdapter.infos = noteInfos;
				gridAdapter.notifyDataSetChanged();
			}
		}
		TOTAL_PAGE++;
	}

	/**
	 * 长按事件，弹出标签笔记相关事件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		isSyning = sp.getBoolean("is_syning", false);

		if (isSyning) {
			Toast.makeText(this,
					getResources().getString(R.string.syncing_wait),
					Toast.LENGTH_SHORT).show();
		} else {
			// Remembered for deleteHandler, since the options dialog reports only the chosen
			// option.
			deleteNoteInfo = noteInfos.get(position);
			String[] list = this.getResources().getStringArray(
					R.array.strArrayTagInfos);
			ListView2Dialog lvDialog = new ListView2Dialog(this, getResources().getString(R.string.caozuo_tagnote), list, position, showListHandler);
			lvDialog.showDialog();
		}
		return true;
	}

	Handler showListHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only option 0, removing the note from the tag, has an action here.
			if (msg.what == 0) {
				TextViewDialog tvDialog = new TextViewDialog(TagListActivity.this, getResources().getString(R.string.tips), getResources().getString(R.string.delete_tagnote), false, deleteHandler);
				tvDialog.showDialog();
			}
		}
	};

	/**
	 * 将此笔记从当前标签中移除
	 */
	Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what == 1 is the confirmation; deleteTagInfo gets the current tag and the remembered
			// note, and on success the list reloads from page 1.
			if (msg.what == 1 && deleteNoteInfo != null) {
				boolean flag = tagDao.deleteTagInfo(tag, deleteNoteInfo);
				if (flag) {
					refreshAdapter();
					Toast.makeText(TagListActivity.this, getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * 单击事件进入相应笔记
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This local hides the noteInfo filter field inside this method.
		NoteInfo noteInfo = noteInfos.get(position);
		Intent intent = new Intent(this, NewDrawActivity.class);
		Bundle bundle = new Bundle();
		// Opens the note as an existing one, passing its notebook ID, note ID and sync version.
		bundle.putBoolean("isNew", false);
		bundle.putString("noteBookId", noteInfo.getNoteBookID());
		bundle.putString("noteInfoId", noteInfo.getNoteID());
		bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
		bundle.putBoolean("isopenselect", false);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivityToStack in onCreate.
		application.finishActivity(this);
	}
}
