/*
 * Lets the user pick notes from one notebook and save that selection onto a tag. findview reads
 * the "tagId", "noteName" and "noteId" extras into placeholder Tag and NoteInfo objects. getData
 * then loads the tag through TagDao, counts the matching notes and shows the first page of
 * PAGE_NUM items. Scrolling to the bottom while fewer than TOTALNUM are loaded appends the next
 * page via addList. Tapping tv_signtag saves the adapter's selectedList with TagDao.updateTags and
 * opens TagListActivity, unless a sync is in progress.
 */
package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.adapter.NoteInfoGridAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.StaticUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：点击标签簿，弹出标签簿下的tag列表页面，选中添加到相应的tag
 *
 */
@SuppressLint("HandlerLeak")
public class SignNoteInfoListActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener {

	private ImageView ivLogo, ivSync, ivAdd;
	private TextView tvTitle, tvNotename, tvSigntag,tvShowmsg;

	private GridView gvTaglist;

	private NoteInfoGridAdapter gridAdapter;
	private NoteInfoDao noteInfoDao;
	private TagDao tagDao;
	
	private List<NoteInfo> noteInfos;
	private WelApplication application;

	//总记录数量
	private int TOTALNUM = 0;
	//每页总数
	private int PAGE_NUM = 6;
	//当前页码
	private int TOTAL_PAGE = 1;
	//当前页按最后索引数
	private int visibleLastIndex = 0;

	/**
	 * Built from the "tagId" extra, then replaced in getData by the full tag from TagDao.
	 */
	private Tag tag;
	/**
	 * Query filter for the DAO: carries the notebook ID, the login user's ID and, after getData,
	 * the tag ID.
	 */
	private NoteInfo noteInfo;
	private UsedCount usedCount;
	private User loginUser;
	/**
	 * The "user" preferences; their "is_syning" flag blocks saving while a sync runs.
	 */
	private SharedPreferences sp;
	private boolean isSyning;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signtag_noteinfolist);
		application=(WelApplication) getApplication();
		application.addActivityToStack(this);
		// 初始化控件
		findview();
		// 获取数据
		getData();
	}
	/**
	 * 初始化控件
	 */
	private void findview() {
		pb(this);
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		ivLogo.setVisibility(View.VISIBLE);
		ivLogo.setBackgroundResource(R.drawable.back_arrow);
		ivLogo.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setVisibility(View.GONE);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivSync.setVisibility(View.GONE);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		ivAdd.setVisibility(View.GONE);
		tvNotename = (TextView) findViewById(R.id.tv_notename);
		tvNotename.setVisibility(View.VISIBLE);
		tvSigntag = (TextView) findViewById(R.id.tv_signtag);
		tvSigntag.setVisibility(View.VISIBLE);
		
		gvTaglist = (GridView) findViewById(R.id.gv_taglist);
		tvShowmsg = (TextView) findViewById(R.id.tv_showmsg);
		
		tvSigntag.setOnClickListener(this);
		gvTaglist.setOnScrollListener(this);
		
		//登陆用户
		SetUserDao(this);
		loginUser=getLoginUser();
		
		//传递过来的参数
		Intent intent = getIntent();
		// getData dereferences tag and noteInfo, so callers must pass "tagId" and "noteId";
		// SignTagNoteActivity passes both along with "noteName".
		Bundle bundle = intent.getExtras();
		//标签
		if(bundle.getString("tagId")!=null){
			if(tag==null){
				tag = new Tag();
			}
			tag.setTagID(bundle.getString("tagId"));
		}
		//标签簿名
		if(bundle.getString("noteName")!=null){
			tvNotename.setText(bundle.getString("noteName"));
		}
		//标签簿id
		if(bundle.getString("noteId")!=null){
			if(noteInfo==null){
				noteInfo=new NoteInfo();
			}
			noteInfo.setNoteBookID(bundle.getString("noteId"));
			noteInfo.setUserID(loginUser.getUserID());
		}
		//连接数据库的操作类
		noteInfoDao=new NoteInfoDao(this);
		tagDao = new TagDao(this);
		//同步参数
		sp = getSharedPreferences("user", 0);
		
	}

	/*********************** 滑动事件的处理 开始 ******************************/
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//假如当前按的最后索引等于Item的数目件表示滑动到底了
		if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == gridAdapter.getCount() && visibleLastIndex < TOTALNUM) {
			//到底了
			addList();
		}
	}

	/**
	 * Loads the page numbered TOTAL_PAGE and advances it. With TOTALNUM 14 and PAGE_NUM 6, getData
	 * shows 6 items and sets TOTAL_PAGE to 2. Scrolling to 6 of 6 loads page 2, giving 12 items;
	 * the next scroll adds 2 for 14. Then visibleLastIndex is no longer below TOTALNUM and loading
	 * stops.
	 */
	private void addList() {
		// 获取数据
		List<NoteInfo> newInfos = noteInfoDao.getTagNoteInfoList(noteInfo, PAGE_NUM, TOTAL_PAGE);
		// 放到列表中去
		for (NoteInfo info : newInfos) {
			// New items are appended to the same list the adapter already holds.
			noteInfos.add(info);
		}
		if (noteInfos != null && noteInfos.size() > 0) {
			gridAdapter.infos = this.noteInfos;
			// 通知数据改变
			gridAdapter.notifyDataSetChanged();
		}
		//当前第几页
		TOTAL_PAGE++;
	}

	/**
	 * firstVisibleItem 第一个可见项的索引
	 * visibleItemCount   当前一屏幕所显示的项的数量 
	 * totalItemCount 总共的次条目数量
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//能看到最后的第几个记录
		visibleLastIndex = firstVisibleItem + visibleItemCount;
	}

	/*********************** 滑动事件的处理 结束 ******************************/
	
	/**
	 * 点击事件的处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo: {
			finish();
			break;
		}
		case R.id.tv_signtag:{
			//判断当前是否在同步
			isSyning=sp.getBoolean("is_syning", false);
			if(isSyning){
				Toast.makeText(this, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
			}else{
				// With no notes, no adapter exists, so nothing is saved and the screen goes
				// straight to TagListActivity.
				if(gridAdapter!=null){
					// A false result shows sign_error, and the break keeps this screen open so the
					// user can retry.
					boolean flag = tagDao.updateTags(tag,gridAdapter.selectedList);
					if(flag){
						//记录功能使用次数
						usedCount = new UsedCount();
						usedCount.setUserID(loginUser.getUserID());
						usedCount.setPhoneIdentify(getPhoneIdentity());
						// Usage is counted under the name StaticUtil.USED_SHARE_CONTACTS.
						usedCount.setFuncName(StaticUtil.USED_SHARE_CONTACTS);
						getUsedCountDao(this).addOrUpdate(usedCount,false);				
					}
					else{
						Toast.makeText(this, getResources().getString(R.string.sign_error), Toast.LENGTH_SHORT).show();
						break;
					}
				}
				Intent intent = new Intent(this,TagListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("tagName", tag.getTagName());
				bundle.putString("tagId",tag.getTagID());
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here means Back from TagListActivity does not return to this selection
				// screen.
				SignNoteInfoListActivity.this.finish();
			}
			break;
		}
		}
	}
	
	/**
	 * 数据的获取
	 */
	private void getData() {
		
		//设置TagID
		tag = tagDao.getTag(tag);
		// Gives the note query the tag's ID so the count and pages are computed for this tag.
		noteInfo.setTagID(tag.getTagID());
		
		// TOTALNUM caps paging in onScrollStateChanged.
		TOTALNUM = noteInfoDao.getTagNoteTotal(noteInfo);
		noteInfos = noteInfoDao.getTagNoteInfoList(noteInfo,PAGE_NUM,TOTAL_PAGE);
		new ArrayList<NoteInfo>();
		// 分页+1
		TOTAL_PAGE++;
		initAdapter();
	}
	/**
	 * 更新adapter
	 */
	private void initAdapter() {
		// Visibility is set before the adapter exists, so an empty result shows tvShowmsg and
		// creates no adapter.
		show();
		if (noteInfos != null && noteInfos.size() > 0) {
			gridAdapter = new NoteInfoGridAdapter(this.noteInfos, this, true,false);
			gvTaglist.setAdapter(gridAdapter);
		}
	}
	/**
	 * 判断显示
	 */
	private void show(){
		if(noteInfos!=null&&noteInfos.size()>0){
			gvTaglist.setVisibility(View.VISIBLE);
			tvShowmsg.setVisibility(View.GONE);
		}else{
			gvTaglist.setVisibility(View.GONE);
			tvShowmsg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		// Nothing is reloaded on resume; the grid is filled only once, from onCreate.
		super.onResume();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the entry added by addActivityToStack in onCreate.
		application.finishActivity(this);
	}
}
