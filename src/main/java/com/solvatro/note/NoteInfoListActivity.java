/*
 * Shows the notes of one notebook for the logged-in user, either as a ListView with a bottom bar
 * for select-all, tagging and delete, or as a GridView. Notes are loaded from NoteInfoDao page by
 * page as the user scrolls, and a long-press menu offers actions on a single note. noteInfo is the
 * shared query filter holding the notebook and user id: refreshAdapter reloads page 1 and resets
 * the paging counters, and addList appends the next page. Dialog results arrive as Handler
 * messages that chain: a menu choice stores the note in editNoteInfo, a picker sets toNoteBook,
 * and a confirmation handler then moves, copies, deletes, renames or tags it. Moves and deletes of
 * shared notes go through a server request first, and a second Handler reads its JSON reply before
 * the local database and note directory change.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ListFileAdapter;
import com.solvatro.adapter.NoteInfoGridAdapter;
import com.solvatro.adapter.NoteInfoListAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dialog.EditTextDialog;
import com.solvatro.dialog.EditTextHaveListDialog;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.model.AttachmentModel;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.StaticUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The handlers below are anonymous inner classes that keep a reference to this activity; the
 * annotation only silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class NoteInfoListActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener,EditTextHaveListDialog.OnSureClickListener{

	private ImageView iv_back;
	private RelativeLayout rlMainhead,rl_middele,rlHead,rlName;
	private TextView tvName,tvShowmsg;
	private ImageView ivChangelist,iv_addinfo,iv_paixu;
	private GridView gvInfolist;
	private ListView lvInfolist;
	private WelApplication application;
	private LinearLayout llBottom;
	private ImageButton ibSelectAll,ibSelectTags,ibDel;
	/**
	 * Id of the notebook currently listed; listHandler changes it when another notebook is picked,
	 * and iv_addinfo creates new notes in it.
	 */
	private String noteBookID;
	/**
	 * Select-all toggle for list mode; reset to false whenever refreshAdapter reuses the list
	 * adapter.
	 */
	private boolean isSelectAll = false;
	/**
	 * Rows loaded so far across all fetched pages; the adapters are pointed at this same list.
	 */
	private List<NoteInfo> noteInfos;
	/**
	 * Query filter for the DAO, carrying the notebook id and the user id; it is created only when
	 * the intent has a noteBookID extra.
	 */
	private NoteInfo noteInfo;
	/**
	 * Count of notes matching noteInfo, re-read on each refresh; paging stops once the loaded rows
	 * reach it.
	 */
	private int TOTALNUM = 0;
	/**
	 * Number of the next page to fetch, not a page count: each load starts at 1 and the field is
	 * incremented after every fetch, so it is 2 after the first page.
	 */
	private int TOTAL_PAGE = 1;
	/**
	 * Page size: 14 when showType is SHOW_BYGRID, which displays the ListView, and 6 for the
	 * GridView.
	 */
	private int PAGE_NUM = 6;
	/**
	 * firstVisibleItem + visibleItemCount from the last onScroll call, compared with the adapter
	 * count to detect that the end of the loaded rows is on screen.
	 */
	private int visibleLastIndex = 0;
	/**
	 * Sort direction passed to the DAO and toggled by iv_paixu; it also sets the direction used to
	 * move a note up or down.
	 */
	private boolean isDesc = true;
	/**
	 * All notebooks of the user, read once in getData; the source for every notebook picker.
	 */
	private List<NoteBook> notes;
	/**
	 * Tags of the user, listed by the tag dialog and reloaded after a successful tagging.
	 */
	private List<Tag> tags;
	private NoteBookDao noteBookDao;
	private NoteInfoDao noteInfoDao;
	private TagDao tagDao;
	private NoteInfoListAdapter listAdapter;
	private NoteInfoGridAdapter gridAdapter;
	/**
	 * Persisted display mode read from the screen preferences; SHOW_BYGRID selects lvInfolist with
	 * listAdapter, and any other value selects gvInfolist with gridAdapter.
	 */
	private String showType;
	/**
	 * preference holds the screen preferences (display mode and size); sp holds the "user"
	 * preferences, whose is_syning flag blocks edits.
	 */
	private SharedPreferences preference,sp;
	private SharedPreferences.Editor editor;
	private boolean isSyning;
	/**
	 * Notebooks offered in the last picker, in the same order as the names shown, so a picker's
	 * msg.what indexes this list.
	 */
	private List<NoteBook> changeToList = new ArrayList<NoteBook>();
	/**
	 * Target notebook chosen in the move or copy picker; the confirmation handlers read it later.
	 */
	private NoteBook toNoteBook;
	private User loginUser;
	/**
	 * Notes an action applies to: the adapter's selection for bottom-bar actions, or a one-element
	 * set for long-press actions. It is read again when a server reply arrives, so it must still
	 * hold the same notes then.
	 */
	public Set<NoteInfo> editList;
	/**
	 * Note picked from the long-press menu; the rename, move, copy and attachment steps all act on
	 * it.
	 */
	private NoteInfo editNoteInfo;
	private UsedCount usedCount;
	/**
	 * Stored screen size, used only to size the attachment popup.
	 */
	private int screenWidth = 0,screenHeight = 0;
	/**
	 * Attachment type passed to FileUtil.getFileList when listing a note's files.
	 */
	private static String ATTACHMENT_TYPE_OTHER = "3";
	private String noteinfopath;
	private List<AttachmentModel> attachmentlist;
	private ExpandableListView elv_attachment;
	private PopupWindow pop_attachment;
	private View pop_attachment_view;
	/**
	 * Notebook of editNoteInfo; getNoteNames(1) leaves it out of the move and copy pickers.
	 */
	private String nowNoteBookID;
	private ListFileAdapter listFileAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noteinfolist);
		application = (WelApplication) getApplication();
		// Registered in the application's activity stack here and removed again in onDestroy.
		application.addActivityToStack(NoteInfoListActivity.this);
		// findview must run first, because it builds the DAOs and reads the user and the noteInfo
		// filter that getData queries.
		findview();
		getData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads page 1 from the database each time the activity returns to the foreground, so on
		// first start the page loaded by getData is read again.
		refreshAdapter();
	}

	private void findview() {
		pb(NoteInfoListActivity.this);
		rlMainhead = (RelativeLayout) findViewById(R.id.rl_mainhead);
		rlHead = (RelativeLayout) findViewById(R.id.rl_head);
		// This screen uses the secondary header, with back, add and sort buttons, instead of the
		// main header.
		rlMainhead.setVisibility(View.GONE);
		rlHead.setVisibility(View.VISIBLE);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		rlName = (RelativeLayout) findViewById(R.id.rl_name);
		tvName = (TextView) findViewById(R.id.tv_name);
		ivChangelist = (ImageView) findViewById(R.id.iv_changelist);
		
		iv_addinfo = (ImageView) findViewById(R.id.iv_addinfo);
		iv_addinfo.setVisibility(View.VISIBLE);
		iv_paixu = (ImageView) findViewById(R.id.iv_paixu);
		iv_paixu.setVisibility(View.VISIBLE);
		rl_middele = (RelativeLayout) findViewById(R.id.rl_middele);
		gvInfolist = (GridView) findViewById(R.id.gv_infolist);
		lvInfolist = (ListView) findViewById(R.id.lv_infolist);
		
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		ibSelectAll = (ImageButton) findViewById(R.id.ib_selectAll);
		ibSelectTags = (ImageButton) findViewById(R.id.ib_selectTags);
		ibDel = (ImageButton) findViewById(R.id.ib_del);
		
		tvShowmsg = (TextView) findViewById(R.id.tv_showmsg);
		rlName.setOnClickListener(this);
		ivChangelist.setOnClickListener(this);
		ibSelectAll.setOnClickListener(this);
		ibSelectTags.setOnClickListener(this);
		ibDel.setOnClickListener(this);
		iv_addinfo.setOnClickListener(this);
		iv_paixu.setOnClickListener(this);
		
		
		// Page size follows the saved mode: 14 rows in ListView mode and 6 cells in GridView mode.
		preference = getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		showType = preference.getString(StaticUtil.SHOW_TYPE, StaticUtil.SHOW_BYGRID);
		if(showType.equals(StaticUtil.SHOW_BYGRID)){
			PAGE_NUM = 14;
		}else{
			PAGE_NUM = 6;
		}
		noteBookDao = new NoteBookDao(NoteInfoListActivity.this);
		noteInfoDao = new NoteInfoDao(NoteInfoListActivity.this);
		tagDao = new TagDao(NoteInfoListActivity.this);
		gvInfolist.setOnItemLongClickListener(this);
		lvInfolist.setOnItemLongClickListener(this);
		gvInfolist.setOnItemClickListener(this);
		lvInfolist.setOnItemClickListener(this);
		gvInfolist.setOnScrollListener(this);
		lvInfolist.setOnScrollListener(this);
		SetUserDao(this);
		loginUser = getLoginUser();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String title = bundle.getString("noteBookName");
		if(title != null){
			tvName.setText(title);
		}
		if(bundle.getString("noteBookID") != null){
			noteBookID = bundle.getString("noteBookID");
			noteInfo = new NoteInfo();
			noteInfo.setNoteBookID(noteBookID);
			noteInfo.setUserID(loginUser.getUserID());
		}
		// The field sp keeps the "user" preferences for the is_syning check; the local sp declared
		// next shadows it and only reads the stored screen size, defaulting to 600 by 800.
		sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		screenWidth = sp.getInt(StaticUtil.SCREEN_WIDTH, 600);
		screenHeight = sp.getInt(StaticUtil.SCREEN_HEIGHT, 800);
		
			
	}
	
	/**
	 * Loads the notebooks and tags once, then the first page of notes: TOTAL_PAGE is 1 here, so
	 * page 1 is fetched and the counter becomes 2 for the next addList.
	 */
	private void getData(){
		
		notes = noteBookDao.getNoteBookList(loginUser);
		Tag tag = new Tag();
		tag.setUserID(loginUser.getUserID());
		tags = tagDao.getTagList(tag);
		TOTALNUM = noteInfoDao.getTotal(noteInfo);
		noteInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM, TOTAL_PAGE, isDesc, TOTALNUM);
		TOTAL_PAGE++;
		initAdapter();
	}
	
	/**
	 * Builds only the adapter for the current mode, and only when rows exist; the icon shows the
	 * other mode, the one a tap on ivChangelist switches to. With no rows both adapters stay null,
	 * and show() hides both views and the bottom bar.
	 */
	private void initAdapter(){
		show();
		if(noteInfos != null && noteInfos.size()>0){
			if(showType.equals(StaticUtil.SHOW_BYGRID)){
				ivChangelist.setBackgroundResource(R.drawable.listview_list);
				listAdapter = new NoteInfoListAdapter(noteInfos, this,false,true,true);
				lvInfolist.setAdapter(listAdapter);
			}else{
				ivChangelist.setBackgroundResource(R.drawable.gridview_list);
				gridAdapter = new NoteInfoGridAdapter(noteInfos, this,false,true);
				gvInfolist.setAdapter(gridAdapter);
			}
		}
	}
	
	/**
	 * Starts paging over: resets TOTAL_PAGE to 1, re-reads the total, fetches page 1 and leaves
	 * TOTAL_PAGE at 2. Existing adapters get the new list and are notified, and a missing one is
	 * created, which happens the first time a mode is shown with rows. Reusing the list adapter
	 * also clears select-all.
	 */
	private void refreshAdapter(){
		TOTAL_PAGE = 1;
		TOTALNUM = noteInfoDao.getTotal(noteInfo);
		noteInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM, TOTAL_PAGE, isDesc, TOTALNUM);
		TOTAL_PAGE++;
		show();
		if(noteInfos != null && noteInfos.size()>0){
			if(showType.equals(StaticUtil.SHOW_BYGRID)){
				if(listAdapter == null){
					listAdapter = new NoteInfoListAdapter(noteInfos, this,false,true,true);
					lvInfolist.setAdapter(listAdapter);
				}else{
					listAdapter.infos = noteInfos;
					isSelectAll = false;
					listAdapter.setIsSelectAll(false);
					listAdapter.notifyDataSetChanged();
				}
			}else{
				if(gridAdapter == null){
					gridAdapter = new NoteInfoGridAdapter(noteInfos, this,false,true);
					gvInfolist.setAdapter(gridAdapter);
				}else{
					gridAdapter.infos = noteInfos;
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Fetches page TOTAL_PAGE, appends it to noteInfos, then advances TOTAL_PAGE. Example with
	 * PAGE_NUM 6: after a refresh TOTAL_PAGE is 2, so this call loads rows 7 to 12 and leaves it
	 * at 3. It relies on noteInfos and the current mode's adapter existing; it is reached only
	 * from a scroll of the visible, filled view.
	 */
	private void addList(){
		List<NoteInfo> newInfos = noteInfoDao.getNoteInfoList(noteInfo, PAGE_NUM, TOTAL_PAGE, isDesc, TOTALNUM);
		for(NoteInfo info:newInfos){
			noteInfos.add(info);
		}
		if(noteInfos != null && noteInfos.size()>0){
			if(showType.equals(StaticUtil.SHOW_BYGRID)){
				listAdapter.infos = noteInfos;
				// Re-applies the adapter's own select-all state after the new rows are appended.
				listAdapter.setIsSelectAll(listAdapter.getIsSelectAll());
				listAdapter.notifyDataSetChanged();
			}else{
				gridAdapter.infos = noteInfos;
				gridAdapter.notifyDataSetChanged();
			}
		}
		TOTAL_PAGE++;
	}
	
	/**
	 * Sets visibility only: list mode shows lvInfolist with the bottom bar, grid mode shows
	 * gvInfolist without it, and an empty result hides both and shows tvShowmsg.
	 */
	private void show(){
		if(noteInfos != null && noteInfos.size()>0){
			if(showType.equals(StaticUtil.SHOW_BYGRID)){
				gvInfolist.setVisibility(View.GONE);
				lvInfolist.setVisibility(View.VISIBLE);
				llBottom.setVisibility(View.VISIBLE);
				tvShowmsg.setVisibility(View.GONE);
			}else{
				gvInfolist.setVisibility(View.VISIBLE);
				lvInfolist.setVisibility(View.GONE);
				llBottom.setVisibility(View.GONE);
				tvShowmsg.setVisibility(View.GONE);
			}
		}else{
			gvInfolist.setVisibility(View.GONE);
			lvInfolist.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			tvShowmsg.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_name:
			// Picker over all notebooks; getNoteNames(0) fills changeToList in the same order as
			// notes, which listHandler indexes.
			String[] names = getNoteNames(0);
			ListView2Dialog lvDialog = new ListView2Dialog(NoteInfoListActivity.this, getResources().getString(R.string.note_change),
					names, 0, listHandler);
			lvDialog.showDialog();
			break;
		case R.id.iv_changelist:
			// Flips the mode, saves it for later launches and switches the page size, then
			// refreshAdapter reloads page 1 in the new view.
			if(showType.equals(StaticUtil.SHOW_BYGRID)){
				ivChangelist.setBackgroundResource(R.drawable.gridview_list);
				editor = preference.edit();
				editor.putString(StaticUtil.SHOW_TYPE, StaticUtil.SHOW_BYLIST);
				editor.commit();
				showType = StaticUtil.SHOW_BYLIST;
				PAGE_NUM = 6;
			}else{
				ivChangelist.setBackgroundResource(R.drawable.listview_list);
				editor = preference.edit();
				editor.putString(StaticUtil.SHOW_TYPE, StaticUtil.SHOW_BYGRID);
				editor.commit();
				showType = StaticUtil.SHOW_BYGRID;
				PAGE_NUM = 14;
			}
			refreshAdapter();
			break;
		case R.id.iv_paixu:
			// Reversing the order invalidates the loaded pages, so the list reloads from page 1.
			isDesc = isDesc?false:true;
			if(isDesc){
				iv_paixu.setBackgroundResource(R.drawable.noteinfo_down);
			}else{
				iv_paixu.setBackgroundResource(R.drawable.noteinfo_up);
			}
			refreshAdapter();
			break;
		case R.id.iv_addinfo:
			// Adding, tagging, deleting and the long-press menu are all refused while the "user"
			// preferences flag a running sync.
			isSyning = sp.getBoolean("is_syning", false);
			if(isSyning){
				Toast.makeText(this, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
				return;
			}
			// The new note is created in the notebook currently listed, and this activity finishes
			// after starting the editor.
			NoteBook noteBook = noteBookDao.getNoteBook(noteBookID);
			Intent intent = new Intent(NoteInfoListActivity.this, NewDrawActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNew", true);
			bundle.putString("type", "");
			bundle.putString("noteBookId", noteBook.getNoteBookID());
			bundle.putInt("subCurSynVer", noteBook.getSubCurSynVer());
			bundle.putBoolean("isopenselect", false);
			bundle.putBoolean("islist", true);
			intent.putExtras(bundle);
			startActivity(intent);	
			finish();
			break;
		case R.id.ib_selectAll:
			// Select-all exists only in list mode, and this button is shown only in that mode's
			// bottom bar.
			isSelectAll = isSelectAll?false:true;
			listAdapter.setIsSelectAll(isSelectAll);
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.ib_selectTags:
			isSyning = sp.getBoolean("is_syning", false);
			if(isSyning){
				Toast.makeText(this, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
				return;
			}
			// Tagging and deleting act on the list adapter's selected set; a null or empty set
			// only shows a toast.
			editList = listAdapter.selectedList;
			if(editList == null || editList.size() <= 0){
				Toast.makeText(this, getResources().getString(R.string.no_editInfo), Toast.LENGTH_SHORT).show();
			}else{
				setTag();
			}
			break;
		case R.id.ib_del:
			isSyning = sp.getBoolean("is_syning", false);
			if(isSyning){
				Toast.makeText(this, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
				return;
			}
			editList = listAdapter.selectedList;
			if(editList == null || editList.size() <= 0){
				Toast.makeText(this, getResources().getString(R.string.no_editInfo), Toast.LENGTH_SHORT).show();
			}else{
				deleteNoteInfo();
			}
			break;
			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// position indexes noteInfos directly, the list both adapters display. The editor is
		// opened for the existing note with its sync version, and this activity finishes.
		NoteInfo noteInfo = noteInfos.get(position);
		Intent intent = new Intent(NoteInfoListActivity.this, NewDrawActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isNew", false);
		bundle.putString("noteBookId", noteInfo.getNoteBookID());
		bundle.putString("noteInfoId", noteInfo.getNoteID());
		bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
		bundle.putBoolean("isopenselect", false);
		bundle.putBoolean("islist", true);
		intent.putExtras(bundle);
		startActivity(intent);	
		finish();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Returns true in both cases, so the long press is consumed and onItemClick does not also
		// fire.
		isSyning = sp.getBoolean("is_syning", false);
		if(isSyning){
			Toast.makeText(this, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
		}else{
			// The row position is handed to the dialog, and noteInfoEditHandler reads the row back
			// from the message data under "position".
			String[] list = getResources().getStringArray(R.array.strArrayNoteInfos);
			ListView2Dialog lvDialog = new ListView2Dialog(NoteInfoListActivity.this, noteInfos.get(position).getTitle(),
					list, position, noteInfoEditHandler);
			lvDialog.showDialog();
		}
		
		return true;
	}
	

	/**
	 * Loads the next page only when scrolling stops with the last loaded row visible and more
	 * notes remain. Example: with PAGE_NUM 6 and TOTALNUM 20, rows 2 to 5 visible give
	 * visibleLastIndex 6, which equals the adapter count 6 and is below 20, so addList brings the
	 * count to 12; at 18 the next load adds the final 2, after which 20 < 20 fails.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int lastIndex;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(showType.equals(StaticUtil.SHOW_BYGRID)){
				lastIndex = listAdapter.getCount();
			}else{
				lastIndex = gridAdapter.getCount();
			}
			if (visibleLastIndex == lastIndex && visibleLastIndex < TOTALNUM) {
				addList();
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Updated on every scroll callback, but read only when scrolling stops.
		this.visibleLastIndex = firstVisibleItem + visibleItemCount;
	}

	/**
	 * Result of the notebook picker: msg.what is the chosen index into notes, and negative values
	 * are ignored. Switching notebooks changes the shared noteInfo filter, so refreshAdapter lists
	 * the new notebook from page 1.
	 */
	Handler listHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what >= 0) {
				tvName.setText(notes.get(msg.what).getNoteBookName());
				noteInfo.setNoteBookID(notes.get(msg.what).getNoteBookID());
				noteBookID = notes.get(msg.what).getNoteBookID();
				refreshAdapter();
			}
		};
	};
	
	/**
	 * Dispatches the long-press menu: msg.what is the chosen entry of strArrayNoteInfos, and the
	 * row position comes in the message data. Entries 0 to 7 rename, move, copy, delete, tag, show
	 * attachments, move up and move down, and each first stores the row in editNoteInfo.
	 */
	Handler noteInfoEditHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what >= 0 ){
				int pos = msg.getData().getInt("position");
				editNoteInfo = noteInfos.get(pos);
				// Set before getNoteNames(1), which leaves this notebook out of the move and copy
				// pickers.
				nowNoteBookID = editNoteInfo.getNoteBookID();
				if(msg.what==0){
					// The dialog receives the titles of the loaded rows only, not of every note in
					// the notebook.
					EditTextDialog etDialog = new EditTextDialog(NoteInfoListActivity.this,getResources().getString(R.string.change_noteinfo), 
							editNoteInfo.getTitle(), getInfoNames(), getResources().getString(R.string.info_alreadhave), 
							false, editHandler);
					etDialog.showDialog();
				}else if(msg.what == 1){
					String[] names = getNoteNames(1);
					ListView2Dialog lvDialog = new ListView2Dialog(NoteInfoListActivity.this, getResources().getString(R.string.noteinfo_move)
							, names, 0, moveHandler);
					lvDialog.showDialog();
				}else if(msg.what == 2){
					String[] names = getNoteNames(1);
					ListView2Dialog lvDialog = new ListView2Dialog(NoteInfoListActivity.this, getResources().getString(R.string.noteinfo_copy)
							, names, 0, copyHandler);
					lvDialog.showDialog();
				}else if(msg.what == 3){
					// Single-note delete and tag reuse the bottom-bar path by replacing editList
					// with a set that holds only this note.
					editList = new HashSet<NoteInfo>();
					editList.add(editNoteInfo);
					deleteNoteInfo();
				}else if(msg.what ==4){
					editList = new HashSet<NoteInfo>();
					editList.add(editNoteInfo);
					setTag();
				}else if(msg.what == 5){
					initFileDate(editNoteInfo);
					pop_attachment.showAtLocation(rl_middele, Gravity.CENTER, 0, 0);
				}else if(msg.what == 6){
					// The first flag is true for up and false for down (case 7), and the second
					// follows isDesc. When getMoveNoteInfo returns null, nothing is moved and a
					// tip dialog is shown instead.
					NoteInfo upinfo = null;
					if(isDesc){
						upinfo = noteInfoDao.getMoveNoteInfo(editNoteInfo, true,true);
					}else{
						upinfo = noteInfoDao.getMoveNoteInfo(editNoteInfo, true,false);
					}
					if(upinfo != null){
						noteInfoDao.moveNoteInfo(editNoteInfo,upinfo);
						refreshAdapter();
					}else{
						TextViewDialog tipDialog = new TextViewDialog(NoteInfoListActivity.this,
								getResources().getString(R.string.tips), "当前笔记已经位于第一页，无法上移！", 
								false);
						tipDialog.showDialog();
					}
				}else if(msg.what == 7){
					NoteInfo downinfo= null;
					if(isDesc){
						downinfo = noteInfoDao.getMoveNoteInfo(editNoteInfo, false,true);
					}else{
						downinfo = noteInfoDao.getMoveNoteInfo(editNoteInfo, false,false);
					}
					if(downinfo != null){
						noteInfoDao.moveNoteInfo(editNoteInfo,downinfo);
						refreshAdapter();
					}else{
						TextViewDialog tipDialog = new TextViewDialog(NoteInfoListActivity.this,
								getResources().getString(R.string.tips), "当前笔记已经位于最后一页，无法下移！", 
								false);
						tipDialog.showDialog();
					}
				}
					
			}	
		}
	};
	/**
	 * Receives the tag name that was typed or picked, and the picked index pos. If the tag at pos
	 * has exactly that name it is reused; otherwise a tag is looked up by that name, and only when
	 * none exists is a new one created, with a new-tag usage count recorded. In every case the
	 * notes in editList are attached to the tag.
	 */
	Handler addTagHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// The content is trimmed before the comparison, so " work " and "work" name the same
			// tag.
			String tagName = bundle.getString("content").trim();
			int pos = bundle.getInt("pos");
			boolean flag = false;
			Tag tag = null;
			// pos is checked against the list size, so an index past the end falls through to the
			// lookup by name.
			if(tags != null && tags.size()>pos)tag = tags.get(pos);
			if(tag == null || tag.getTagName() == null || !tag.getTagName().equals(tagName)){
				tag = tagDao.getTagByName(tagName);
				if(tag != null){
					flag = tagDao.updateTags(tag, editList);
				}else{
					tag = new Tag();
					tag.setTagName(tagName);
					tag.setUserID(loginUser.getUserID());
					usedCount = new UsedCount();
					usedCount.setUserID(loginUser.getUserID());
					usedCount.setPhoneIdentify(getPhoneIdentity());
					usedCount.setFuncName(StaticUtil.USED_TAG_NEWTAG);
					getUsedCountDao(NoteInfoListActivity.this).addOrUpdate(usedCount, false);
					flag = tagDao.addTags(tag, editList);
				}
			}else{
				flag = tagDao.updateTags(tag, editList);
			}
			// On success a tagging usage count is recorded and tags is reloaded, so the next
			// dialog lists any newly created tag.
			if(flag){
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_TAG_BIAOJITAG);
				getUsedCountDao(NoteInfoListActivity.this).addOrUpdate(usedCount, false);
				tag.setUserID(loginUser.getUserID());
				tags = tagDao.getTagList(tag);
				Toast.makeText(NoteInfoListActivity.this, getResources().getString(R.string.set_tagsuccess), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Result of the move picker: msg.what indexes changeToList as built by getNoteNames(1). The
	 * chosen notebook is kept in toNoteBook, and a confirmation dialog posts to moveToHandler.
	 */
	Handler moveHandler = new Handler(){
		public void handleMessage(Message msg) {
			int chosePos = msg.what;
			toNoteBook = changeToList.get(chosePos);
			msg.getData().getInt("position");
			TextViewDialog moveDialog = new TextViewDialog(NoteInfoListActivity.this, getResources().getString(R.string.tips), 
					getResources().getString(R.string.makesure_move), false,moveToHandler);
			moveDialog.showDialog();
		}
	};
	
	
	/**
	 * Reply to the shared-note move request, with msg.obj holding the JSON text. A "result" with
	 * error true shows the server's errorMessage; otherwise data.newnoteID is used for the local
	 * move. A missing "result" is shown as a network error.
	 */
	Handler getMoveToHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			JSONObject root = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = root.getJSONObject("result");
			if(result !=null){
				Boolean error = result.getBoolean("error");
				if(error){
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(NoteInfoListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}else{
					JSONObject data = result.getJSONObject("data");
					if(data != null){
						String newnoteID = data.getString("newnoteID");
						// The local records change only after the server has accepted the move and
						// supplied the new note id.
						boolean flag = noteInfoDao.moveShareNoteInfo(editNoteInfo, toNoteBook,newnoteID);
						if(flag){
							Toast.makeText(NoteInfoListActivity.this, getResources().getString(R.string.move_success), Toast.LENGTH_SHORT).show();
							refreshAdapter();
						}else{
							Toast.makeText(NoteInfoListActivity.this, getResources().getString(R.string.move_falied), Toast.LENGTH_SHORT).show();
						}
					}
					refreshAdapter();
				}
			}else{
				Toast.makeText(NoteInfoListActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	/**
	 * msg.what 1 is the confirmation. A shared note must be moved on the server first, so without
	 * a network the move is refused; an unshared note is moved locally under a fresh UUID as its
	 * new id.
	 */
	Handler moveToHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				Set<NoteInfo> editList = new HashSet<NoteInfo>();
				editList.add(editNoteInfo);
				boolean isShare = noteInfoDao.isHaveShare(editList);
				if(isShare){
					HttpConnectManager mana = new HttpConnectManager(NoteInfoListActivity.this);
					if(mana.checkNetworkInfo()){
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// The request carries the whole note and a stub that holds only the new
						// UUID and the target notebook id.
						String noteInfoStr = JSON.toJSONString(editNoteInfo);
						String newNoteInfoId = UUID.randomUUID().toString();
						NoteInfo newnoteinfo = new NoteInfo();
						newnoteinfo.setNoteID(newNoteInfoId);
						newnoteinfo.setNoteBookID(toNoteBook.getNoteBookID());
						String newNoteInfoStr = JSON.toJSONString(newnoteinfo);
						BasicNameValuePair p1 = new BasicNameValuePair("noteInfo",noteInfoStr);
						BasicNameValuePair p2 = new BasicNameValuePair("newNoteInfoStr",newNoteInfoStr);
						params.add(p1);
						params.add(p2);
						String URL = HttpPaths.WEB_URL + "/note/note_moveNoteInfo.action";
						AsyRequestObject aro = new AsyRequestObject(NoteInfoListActivity.this,URL,getMoveToHandler,params);
						aro.start();
					}else{
						Toast.makeText(NoteInfoListActivity.this, R.string.move_haveshare_nonet, Toast.LENGTH_SHORT).show();
					}
				}else{
					String newNoteInfoId = UUID.randomUUID().toString();
					boolean flag = noteInfoDao.moveNoteInfo(editNoteInfo, toNoteBook,newNoteInfoId);
					if(flag){
						Toast.makeText(NoteInfoListActivity.this, getResources().getString(R.string.move_success), Toast.LENGTH_SHORT).show();
						refreshAdapter();
					}else{
						Toast.makeText(NoteInfoListActivity.this, getResources().getString(R.string.move_falied), Toast.LENGTH_SHORT).show();
					}
				}
			}
				
		};
	};
	
	/**
	 * Result of the copy picker, indexed into changeToList the same way as moveHandler; the
	 * confirmation goes to copyToHandler.
	 */
	Handler copyHandler = new Handler(){
		public void handleMessage(Message msg) {
			int chosePos = msg.what;
			toNoteBook = changeToList.get(chosePos);
			msg.getData().getInt("position");
			TextViewDialog moveDialog = new TextViewDialog(NoteInfoListActivity.this, getResources().getString(R.string.tips), 
					getResources().getString(R.string.makesure_copy), false,copyToHandler);
			moveDialog.showDialog();
		}
	};
	
	/**
	 * On confirmation, the note's directory is copied to a new folder named by a fresh UUID under
	 * the target notebook, and then the record is copied.
	 */
	Handler copyToHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				String newNoteInfoId = UUID.randomUUID().toString();
				// The directory copy must happen before setNoteID below, because the source path
				// is built from the old note id.
				FileUtil.copyDirectiory(
						FilePaths.NOTE + "/"
								+ editNoteInfo.getUserID() + "/"
								+ editNoteInfo.getNoteBookID() + "/"
								+ editNoteInfo.getNoteID(),
						FilePaths.NOTE + "/"
								+ editNoteInfo.getUserID() + "/"
								+ toNoteBook.getNoteBookID() + "/"
								+ newNoteInfoId);
				// This changes the id of the object held in noteInfos itself, not of a separate
				// copy.
				editNoteInfo.setNoteID(newNoteInfoId);
				boolean flag = noteInfoDao.copy(editNoteInfo, toNoteBook,true);
				if(flag){
					Toast.makeText(NoteInfoListActivity.this, getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
				}
				// copy() rewrote the list item (noteID, noteBookID, pageNumber, sync versions): reload the rows either way
				refreshAdapter();
			}
		};
	};
	
	/**
	 * On confirmation, unshared notes are soft-deleted: isDel is set to 1 and the sync version
	 * raised by one, then the set is saved as one batch. If isHaveShare reports sharing for the
	 * set, the whole set goes to the server with the user serialized alongside, and
	 * getDeleteNoteInfoHandler handles the reply.
	 */
	Handler deleteHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1 ){
				boolean isShare = noteInfoDao.isHaveShare(editList);
				if(!isShare){
					for(NoteInfo info:editList){
						info.setIsDel(1);
						// Example: a note at sync version 4 is stored as deleted with version 5.
						info.setCurSynVer(info.getCurSynVer()+1);
					}
					boolean flag =noteInfoDao.updateNoteInfoList(editList);
					if(flag) {
						refreshAdapter();
					} 
				}else{
					HttpConnectManager mana = new HttpConnectManager(NoteInfoListActivity.this);
					if(mana.checkNetworkInfo()){
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String userInfo = JSON.toJSONString(loginUser);
						String noteInfoStr = JSON.toJSONString(editList);
						BasicNameValuePair p1 = new BasicNameValuePair("userInfo",userInfo);
						BasicNameValuePair p2 = new BasicNameValuePair("noteInfoStr",noteInfoStr);
						params.add(p1);
						params.add(p2);
						String URL = HttpPaths.WEB_URL + "/note/note_deleteNoteInfo.action";
						AsyRequestObject aro = new AsyRequestObject(NoteInfoListActivity.this,URL,getDeleteNoteInfoHandler,params);
						aro.start();
					}else{
						Toast.makeText(NoteInfoListActivity.this, R.string.delete_haveshare_nonet, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	};
	
	/**
	 * Reply to the shared delete request. On success the user object returned by the server
	 * replaces loginUser, each note in editList is marked deleted with its version raised, the
	 * records are removed through noteInfoDao.delete, and each note's directory under
	 * FilePaths.NOTE is removed if it exists.
	 */
	Handler getDeleteNoteInfoHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			JSONObject root = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = root.getJSONObject("result");
			if(result !=null){
				Boolean error = result.getBoolean("error");
				if(error){
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(NoteInfoListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}else{
					JSONObject data = result.getJSONObject("data");
					if(data != null){
						String userStr = data.getString("userStr");
						loginUser = JSON.parseObject(userStr, User.class);
						for(NoteInfo info:editList){
							info.setIsDel(1);
							info.setCurSynVer(info.getCurSynVer()+1);
						}
						// editList is read when the reply arrives, so it has to be the set the
						// request was sent for.
						noteInfoDao.delete(editList,loginUser);
						for(NoteInfo noteinfo:editList){
							String path = FilePaths.NOTE + File.separator + noteinfo.getUserID()+
									File.separator + noteinfo.getNoteBookID() + File.separator+noteinfo.getNoteID();
					    	File file =new File(path);
					    	if(file.exists()){
					    		FileUtil.deleteDirectory(path);
					    	}
						}
					}
					// The list is reloaded whenever the server reported no error, even if data was
					// missing.
					refreshAdapter();
				}
			}else{
				Toast.makeText(NoteInfoListActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	
	/**
	 * Result of the rename dialog: the new title is written to editNoteInfo along with a raised
	 * sync version, and the list is reloaded only if the update succeeded.
	 */
	Handler editHandler = new Handler(){
		public void handleMessage(Message msg) {
			String content = msg.getData().getString("content");
			editNoteInfo.setTitle(content);
			editNoteInfo.setCurSynVer(editNoteInfo.getCurSynVer()+1);
			boolean flag = noteInfoDao.updateNoteInfo(editNoteInfo);
			if(flag) {
				refreshAdapter();
			} 
		};
	};
	
	
	/**
	 * Opens the tag dialog over the current tag names, with this activity registered as its
	 * OnSureClickListener; the chosen name arrives at addTagHandler.
	 */
	private void setTag(){
		EditTextHaveListDialog selectTagDiglog= new EditTextHaveListDialog(NoteInfoListActivity.this, getResources().getString(R.string.set_tags),
				getResources().getString(R.string.set_tagname), getTagNames(), true, addTagHandler);
		selectTagDiglog.addOnSureClickListener(this);
		selectTagDiglog.showDialog();
	}
	
	/**
	 * Only asks for confirmation; deleteHandler then does the work on editList, which the caller
	 * must fill first.
	 */
	private void deleteNoteInfo(){
		TextViewDialog deleteDialog = new TextViewDialog(NoteInfoListActivity.this,getResources().getString(R.string.tips) 
				, getResources().getString(R.string.noteinfo_delete), false, deleteHandler);
		deleteDialog.showDialog();
	}
	
	/**
	 * Rebuilds changeToList and returns its names in the same order. flag 0 lists every notebook;
	 * any other value leaves out nowNoteBookID, which must already be set. Example: notebooks A, B
	 * and C with the note in B give [A, C], so picker index 1 means C.
	 */
	private String[] getNoteNames(int flag){
		changeToList.clear();
		if(flag == 0){
			changeToList.addAll(notes);
		}else{
			for(NoteBook nb:notes){
				if(!nowNoteBookID.equals(nb.getNoteBookID())){
					changeToList.add(nb);
				}
			}
		}
		String[] names = new String[changeToList.size()];
		for(int i =0;i<changeToList.size();i++){
			names[i] = changeToList.get(i).getNoteBookName();
		}
		return names;
	}
	
	
	/**
	 * Returns null rather than an empty array when no tag list was loaded.
	 */
	private String[] getTagNames(){
		if(tags != null){
			String[] ss = new String[tags.size()];
			for(int i =0;i<tags.size();i++){
				ss[i] = tags.get(i).getTagName();
			}
			return ss;
		}else{
			return null;
		}
	}
	
	/**
	 * Titles of the loaded rows only, in display order.
	 */
	private List<String> getInfoNames(){
		List<String> list = new ArrayList<String>();
		for(NoteInfo info:noteInfos){
			list.add(info.getTitle());
		}
		return list;
	}

	/**
	 * Builds a fresh attachment popup for the note on each call: it lists the files in the note's
	 * directory and shows the note title with the total directory size. The popup is 90% of the
	 * stored width and half the stored height; with the 600 by 800 defaults that gives 540 by 400.
	 */
	private void initFileDate(NoteInfo noteInfo){
		noteinfopath = FilePaths.NOTE + File.separator
				+ noteInfo.getUserID() + File.separator
				+ noteInfo.getNoteBookID() + File.separator
				+ noteInfo.getNoteID() + File.separator;
		
		attachmentlist = new ArrayList<AttachmentModel>();
		FileUtil.getFileList(new File(noteinfopath), attachmentlist, ATTACHMENT_TYPE_OTHER);
		long fileSize = FileUtil.getFileSize(new File(noteinfopath));
		pop_attachment_view = LayoutInflater.from(this).inflate( R.layout.list_filesize, null);
		TextView title =(TextView) pop_attachment_view.findViewById(R.id.edittextdialog_title);
		title.setText(noteInfo.getTitle()+getResources().getString(R.string.list_file)+":"+FileUtil.formatFileSize(fileSize));
		elv_attachment = (ExpandableListView) pop_attachment_view.findViewById(R.id.elv_attachment);
		listFileAdapter = new ListFileAdapter(this, attachmentlist);
		elv_attachment.setAdapter(listFileAdapter);
		// Every group is expanded, so all files are visible without tapping.
		int count = elv_attachment.getCount();
		for (int i = 0; i < count; i++) {
			elv_attachment.expandGroup(i);
		}
		int w = screenWidth*9/10;
		int h = screenHeight/2;
		pop_attachment = new PopupWindow(pop_attachment_view,w ,h, false);
		// The popup gets a background drawable so that, together with setOutsideTouchable, a touch
		// outside it can dismiss it.
		pop_attachment.setBackgroundDrawable(new BitmapDrawable());
		pop_attachment.setOutsideTouchable(true);
		pop_attachment.setFocusable(true);
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the stack entry added in onCreate.
		application.finishActivity(NoteInfoListActivity.this);
	}

	/**
	 * Validates tag text: an empty string returns the enter-name prompt, more than eight
	 * characters after trimming returns the too-long message, and anything else returns null. A
	 * string of only spaces is not equal to "" and trims to length 0, so it returns null.
	 */
	@Override
	public String onFinish(String input) {
		if(input.equals("")){
    		return getResources().getString(R.string.set_tagname);
    	}else if(input.trim().length()>8){
    		return getResources().getString(R.string.tag_tolong);
    	}else{
    		return null;
    	}
		
	}
	
}
