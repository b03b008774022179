/*
 * Shows the logged-in user's history list of notes in a grid and lets the user open, rename, move,
 * copy, delete, tag or view the attachments of one note. A long press opens an action list whose
 * choice arrives in noteInfoEditHandler, which stores the pressed note in editNoteInfo and opens a
 * follow-up dialog. Each dialog reports back through its own Handler, so state passes between
 * handlers in the fields editNoteInfo, toNoteBook, editList, changeToList and noteBookID. Notes
 * that isHaveShare reports as shared are moved or deleted through a server request whose JSON
 * reply is handled in getMoveToHandler or getDeleteNoteInfoHandler, while other notes are changed
 * only through the local DAOs. A successful rename, local move, unshared delete or copy ends with
 * refreshAdapter, which reloads the history rows and swaps them into the grid.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ListFileAdapter;
import com.solvatro.adapter.NoteInfoGridAdapter;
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
 * Silences the lint warning for the anonymous Handler fields below, each of which holds an
 * implicit reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class HistoryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, EditTextHaveListDialog.OnSureClickListener {

	private WelApplication application;
	private ImageView ivBack;
	private RelativeLayout rlName;
	private RelativeLayout rlMainhead;
	private RelativeLayout rlHead;
	private RelativeLayout rl_middele;

	private TextView tvName;

	private TextView tvTitle;
	private ImageView ivChangelist;
	private GridView gvInfolist;
	private List<NoteBook> notes;
	/**
	 * Notebooks offered as move or copy targets, rebuilt by getNoteNames in the same order as the
	 * names it returns, so an index chosen in the dialog picks the matching notebook here.
	 */
	private List<NoteBook> changeToList = new ArrayList<NoteBook>();
	private List<Tag> tags;

	private NoteBookDao noteBookDao;
	private NoteInfoDao noteInfoDao;
	private TagDao tagDao;
	private TextView tvShowmsg;
	private int PAGE_NUM = 6;

	private NoteInfoGridAdapter gridAdapter;

	/**
	 * Read from the launching intent's extras; when true, back navigation starts MainTab instead
	 * of finishing.
	 */
	private boolean isopenselect = false;// 判断是开启单一选择功能

	private User loginUser;
	private UsedCount usedCount;
	/**
	 * Note chosen by the last long press; set in noteInfoEditHandler and read by the later
	 * handlers in the rename, move, copy and attachment chains.
	 */
	private NoteInfo editNoteInfo;
	/**
	 * Target notebook picked in moveHandler or copyHandler and read only after the user confirms.
	 */
	private NoteBook toNoteBook;
	private NoteInfo noteInfo;
	/**
	 * Notebook of the long-pressed note; getNoteNames leaves it out of the targets, so it must be
	 * set before the move or copy dialog opens.
	 */
	private String noteBookID;
	/**
	 * Rows shown in the grid; positions from the grid and from dialogs index into this list, and
	 * refreshAdapter replaces it.
	 */
	private List<NoteInfo> noteInfos;

	private boolean isSyning;
	private SharedPreferences sp;
	/**
	 * Notes the delete and tag actions work on; noteInfoEditHandler fills it with only the
	 * long-pressed note before either action.
	 */
	public Set<NoteInfo> editList;
	
	
	/**
	 * Type code passed to FileUtil.getFileList when the attachment list is built.
	 */
	private static String ATTACHMENT_TYPE_OTHER = "3";
	private List<AttachmentModel> attachmentlist;
	private View pop_attachment_view;
	private ExpandableListView elv_attachment;
	private PopupWindow pop_attachment;
	private ListFileAdapter listFileAdapter;
	private String noteinfopath;
	
	/**
	 * Read from the screen preferences in findview, with defaults 600 and 800, and used to size
	 * the attachment popup.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * 选择笔记本后切换显示
	 */
	Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Negative what values are ignored; otherwise what is an index into notes, whose name
			// is shown in tvName before the list is reloaded.
			if (msg.what >= 0) {
				tvName.setText(notes.get(msg.what).getNoteBookName());
				noteInfo.setNoteBookID(notes.get(msg.what).getNoteBookID());
				refreshAdapter();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);

		// findview creates the DAOs and reads loginUser, both of which getData needs, so this
		// order must stay.
		findview();
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the rows each time the activity returns to the foreground, so changes made in
		// screens opened from here show up.
		refreshAdapter();
	}

	/**
	 * 初始化数据
	 */
	private void findview() {
		pb(this);
		rlMainhead = (RelativeLayout) findViewById(R.id.rl_mainhead);
		rlHead = (RelativeLayout) findViewById(R.id.rl_head);
		rlMainhead.setVisibility(View.GONE);
		rlHead.setVisibility(View.VISIBLE);

		rl_middele = (RelativeLayout) findViewById(R.id.rl_middele);

		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setVisibility(View.VISIBLE);
		rlName = (RelativeLayout) findViewById(R.id.rl_name);
		rlName.setVisibility(View.GONE);
		tvName = (TextView) findViewById(R.id.tv_name);

		tvTitle = (TextView) findViewById(R.id.rl_title);
		tvTitle.setText(R.string.history_title);

		ivChangelist = (ImageView) findViewById(R.id.iv_changelist);
		ivChangelist.setVisibility(View.GONE);

		gvInfolist = (GridView) findViewById(R.id.gv_infolist);
		tvShowmsg = (TextView) findViewById(R.id.tv_showmsg);

		rlName.setOnClickListener(this);

		noteBookDao = new NoteBookDao(this);
		noteInfoDao = new NoteInfoDao(this);
		tagDao = new TagDao(this);

		ivBack.setOnClickListener(this);
		gvInfolist.setOnItemLongClickListener(this);
		gvInfolist.setOnItemClickListener(this);
		SetUserDao(this);
		// loginUser is read once here; getData, the tag handler and the delete request all use it.
		loginUser = getLoginUser();

		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			isopenselect = bd.getBoolean("isopenselect");
		}
		
		// The user preferences hold the is_syning flag checked on each long press.
		sp = getSharedPreferences("user", MODE_PRIVATE);
		
		SharedPreferences sp1 = getSharedPreferences(StaticUtil.SCREEN_SP, MODE_PRIVATE);
		screenWidth = sp1.getInt(StaticUtil.SCREEN_WIDTH, 600);
		screenHeight = sp1.getInt(StaticUtil.SCREEN_HEIGHT, 800);
	}

	private void getData() {
		// Loads the notebooks used as move and copy targets, the user's tags for the tag dialog
		// and the history rows, then builds the grid.
		notes = noteBookDao.getNoteBookList(loginUser);
		// The tag object serves only as a filter carrying the user ID.
		Tag tag = new Tag();
		tag.setUserID(loginUser.getUserID());
		tags = tagDao.getTagList(tag);
		noteInfos = noteInfoDao.getHistoryList(loginUser);
		initAdapter();
	}

	/**
	 * 
	 * @describe 初始化Adapter
	 */
	private void initAdapter() {
		show();
		// With no rows no adapter is created here; refreshAdapter creates it later when rows
		// appear.
		if (noteInfos != null && noteInfos.size() > 0) {
			ivChangelist.setBackgroundResource(R.drawable.gridview_list);
			gridAdapter = new NoteInfoGridAdapter(noteInfos, this, false, false);
			gvInfolist.setAdapter(gridAdapter);
		}
	}

	/**
	 * 
	 * @describe 刷新Adapter
	 */
	private void refreshAdapter() {
		// Rereads from the DAO rather than reusing noteInfos, so the grid reflects what the
		// database now holds.
		noteInfos = noteInfoDao.getHistoryList(loginUser);
		show();
		// When the reload is empty the existing adapter keeps its previous rows, but show has
		// already hidden the grid.
		if (noteInfos != null && noteInfos.size() > 0) {
			// gridAdapter is still null when the first load had no rows.
			if (gridAdapter == null) {
				gridAdapter = new NoteInfoGridAdapter(noteInfos, this, false, false);
				gvInfolist.setAdapter(gridAdapter);
			} else {
				// Swaps the new list object in directly; notifyDataSetChanged is what makes the
				// grid redraw with it.
				gridAdapter.infos = noteInfos;
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	private void show() {
		// Toggles between the grid and the tvShowmsg text, treating null and an empty list alike.
		if (noteInfos == null || noteInfos.size() <= 0) {
			gvInfolist.setVisibility(View.GONE);
			tvShowmsg.setVisibility(View.VISIBLE);
		} else {
			gvInfolist.setVisibility(View.VISIBLE);
			tvShowmsg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// With isopenselect set, back starts MainTab and leaves this activity unfinished.
			if (isopenselect) {
				startActivity(new Intent(this, MainTab.class));
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes noteInfos, the same list refreshAdapter hands to the adapter.
		NoteInfo noteInfo = noteInfos.get(position);
		Intent intent = new Intent(this, NewDrawActivity.class);
		Bundle bundle = new Bundle();
		// 是否是新加的笔记
		bundle.putBoolean("isNew", false);
		// 日记本ID
		bundle.putString("noteBookId", noteInfo.getNoteBookID());
		// 笔记ID
		bundle.putString("noteInfoId", noteInfo.getNoteID());
		// 同步版本号
		bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
		// Both flags are passed as false for notes opened from the history list.
		bundle.putBoolean("islist", false);
		bundle.putBoolean("isopenselect", false);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// While the is_syning preference is true only a toast is shown and no action dialog opens.
		isSyning = sp.getBoolean("is_syning", false);
		if (isSyning) {
			Toast.makeText(this, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
		} else {
			String[] list = getResources().getStringArray(R.array.strArrayNoteInfoshistory);
			// Saved for getNoteNames, which leaves this notebook out of the move and copy targets.
			noteBookID = noteInfos.get(position).getNoteBookID();
			// The result of getNoteBook is used directly, so the note's notebook must exist
			// locally.
			String notebookName = noteBookDao.getNoteBook(noteBookID).getNoteBookName();
			// The dialog gets position and returns it in the message data under position, with the
			// chosen row in msg.what, as noteInfoEditHandler reads them.
			ListView2Dialog lvDialog = new ListView2Dialog(this, notebookName + "--" + noteInfos.get(position).getTitle(), list, position, noteInfoEditHandler);
			lvDialog.showDialog();
		}
		// Returning true consumes the long press, so onItemClick does not fire for it as well.
		return true;
	}

	Handler noteInfoEditHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what is the chosen action row, matched below against 0 to 5.
			if (msg.what < 0) {
				return;
			}
			int pos = msg.getData().getInt("position");
			// Stores the note for the follow-up handlers; pos is the grid position passed to the
			// dialog.
			editNoteInfo = noteInfos.get(pos);
			// 更改笔记名称
			if (msg.what == 0) {
				// getInfoNames supplies all current titles, given to the dialog together with the
				// already-exists message.
				EditTextDialog etDialog = new EditTextDialog(HistoryActivity.this, getResources().getString(R.string.change_noteinfo), editNoteInfo.getTitle(), getInfoNames(), getResources()
						.getString(R.string.info_alreadhave), false, editHandler);
				etDialog.showDialog();// 显示修改名称的dialog
				// 移动到
			} else if (msg.what == 1) {
				// names and changeToList are built together, so the index returned to moveHandler
				// picks the same notebook.
				String[] names = getNoteNames();
				ListView2Dialog lvDialog = new ListView2Dialog(HistoryActivity.this, getResources().getString(R.string.noteinfo_move), names, 0, moveHandler);
				lvDialog.showDialog();
			}
			// 复制到
			else if (msg.what == 2) {
				String[] names = getNoteNames();
				ListView2Dialog lvDialog = new ListView2Dialog(HistoryActivity.this, getResources().getString(R.string.noteinfo_copy), names, 0, copyHandler);
				lvDialog.showDialog();
			} else if (msg.what == 3) {
				// A fresh one-element set, so delete acts on this note only.
				editList = new HashSet<NoteInfo>();
				editList.add(editNoteInfo);
				deleteNoteInfo();
			} else if (msg.what == 4) {
				editList = new HashSet<NoteInfo>();
				editList.add(editNoteInfo);
				setTag();
			}
			// 附件管理
			else if (msg.what == 5) {
				// initFileDate builds a new popup on every call, before it is shown centred over
				// rl_middele.
				initFileDate(editNoteInfo);
				pop_attachment.showAtLocation(rl_middele, Gravity.CENTER, 0, 0);
			}
		}
	};
	Handler addTagHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// content is trimmed here; pos is the list row the dialog reports, and when there are
			// no tags or pos is past the end, tag stays null.
			String tagName = bundle.getString("content").trim();
			int pos = bundle.getInt("pos");
			Tag tag = null;
			boolean flag;
			if (tags != null && tags.size() > pos) {
				tag = tags.get(pos);
			}
			// If the chosen row's name equals the typed text that tag is reused; otherwise the
			// name is looked up, and only when no tag has it is a new tag created and a new-tag
			// use counted.
			if (tag != null && tag.getTagName() != null && tag.getTagName().equals(tagName)) {
				flag = tagDao.updateTags(tag, editList);
			} else {
				// 判断标签是否已存在
				tag = tagDao.getTagByName(tagName);
				if (tag != null) {
					flag = tagDao.updateTags(tag, editList);
				} else {
					tag = new Tag();
					tag.setTagName(tagName);
					tag.setUserID(loginUser.getUserID());
					usedCount = new UsedCount();
					usedCount.setUserID(loginUser.getUserID());
					usedCount.setPhoneIdentify(getPhoneIdentity());
					usedCount.setFuncName(StaticUtil.USED_TAG_NEWTAG);
					getUsedCountDao(HistoryActivity.this).addOrUpdate(usedCount, false);
					flag = tagDao.addTags(tag, editList);
				}
			}
			// On success a tag-marking use is counted and tags is reloaded through getTagList; on
			// failure nothing is shown.
			if (flag) {
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_TAG_BIAOJITAG);
				getUsedCountDao(HistoryActivity.this).addOrUpdate(usedCount, false);
				tag.setUserID(loginUser.getUserID());
				tags = tagDao.getTagList(tag);
				Toast.makeText(HistoryActivity.this, getResources().getString(R.string.set_tagsuccess), Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * 移动文件夹Handler
	 */
	Handler moveHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what is the row picked in the target list, an index into changeToList as built by
			// getNoteNames.
			int chosePos = msg.what;
			// 目前笔记书
			toNoteBook = changeToList.get(chosePos);
			int pos = msg.getData().getInt("position");
			// The move itself runs only after confirmation, in moveToHandler.
			TextViewDialog moveDialog = new TextViewDialog(HistoryActivity.this, getResources().getString(R.string.tips), getResources().getString(R.string.makesure_move), false, moveToHandler);
			moveDialog.showDialog();
		}
	};
	
	/**
	 * 网络移动文件Handler
	 */
	Handler getMoveToHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj holds the JSON text from AsyRequestObject; the reply is read as result with
			// error, errorMessage and data.newnoteID.
			JSONObject respon = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = respon.getJSONObject("result");
			boolean flag;
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(HistoryActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						String newnoteID = data.getString("newnoteID");
						// The newnoteID from the server becomes the moved note's ID.
						flag = noteInfoDao.moveShareNoteInfo(editNoteInfo, toNoteBook, newnoteID);
						if (flag) {
							Toast.makeText(HistoryActivity.this, getResources().getString(R.string.move_success), Toast.LENGTH_SHORT).show();
							refreshAdapter();
						} else {
							Toast.makeText(HistoryActivity.this, getResources().getString(R.string.move_falied), Toast.LENGTH_SHORT).show();
						}
					}
					// The list is reloaded after any reply without an error, even one with no
					// data.
					refreshAdapter();
				} 
			} else {
				Toast.makeText(HistoryActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	

	Handler moveToHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 is the confirmation; any other value leaves everything unchanged.
			if (msg.what == 1) {
				// A local set, separate from the editList field, used only for the sharing check.
				Set<NoteInfo> editList = new HashSet<NoteInfo>();
				editList.add(editNoteInfo);
				boolean isShare = noteInfoDao.isHaveShare(editList);
				boolean flag;
				// Shared notes go through the server: the current note and a new NoteInfo with a
				// random ID in the target notebook are sent as JSON, and the local move happens
				// later in getMoveToHandler.
				if (isShare) {
					HttpConnectManager hcm =  new HttpConnectManager(HistoryActivity.this);
					if (hcm.checkNetworkInfo()) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						//跟服务器交互时，须带上笔记的id
						String noteInfoStr = JSON.toJSONString(editNoteInfo);
						//获取新建的笔记笔记的id
						String newNoteInfoId=UUID.randomUUID().toString();
						NoteInfo newnoteinfo=new NoteInfo();
						newnoteinfo.setNoteID(newNoteInfoId);
						newnoteinfo.setNoteBookID(toNoteBook.getNoteBookID());
						String newNoteInfoStr = JSON.toJSONString(newnoteinfo);
						BasicNameValuePair pair = new BasicNameValuePair("noteInfo", noteInfoStr);
						BasicNameValuePair pair1 = new BasicNameValuePair("newNoteInfoStr", newNoteInfoStr);
						params.add(pair);
						params.add(pair1);
						String URL = HttpPaths.WEB_URL + "/note/note_moveNoteInfo.action";
						AsyRequestObject aro = new AsyRequestObject(HistoryActivity.this, URL, getMoveToHandler,
								params);
						aro.start();
					} else {
						// Without network a shared note is not moved at all.
						Toast.makeText(HistoryActivity.this, R.string.move_haveshare_nonet, Toast.LENGTH_SHORT).show();
					}
					
				}else{
					// Unshared notes move locally under a fresh random ID.
					String newNoteInfoId=UUID.randomUUID().toString();
					flag = noteInfoDao.moveNoteInfo(editNoteInfo, toNoteBook,newNoteInfoId);
					if (flag) {
						Toast.makeText(HistoryActivity.this, getResources().getString(R.string.move_success), Toast.LENGTH_SHORT).show();
						refreshAdapter();
					} else {
						Toast.makeText(HistoryActivity.this, getResources().getString(R.string.move_falied), Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		}
	};
	/**
	 * 复制文件夹Handler
	 */
	Handler copyHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Same as moveHandler, but the confirmation goes to copyToHandler.
			int chosePos = msg.what;
			// 目前笔记书
			toNoteBook = changeToList.get(chosePos);
			int pos = msg.getData().getInt("position");
			TextViewDialog moveDialog = new TextViewDialog(HistoryActivity.this, getResources().getString(R.string.tips), getResources().getString(R.string.makesure_copy), false, copyToHandler);
			moveDialog.showDialog();
		}
	};
	Handler copyToHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// For example, the folder NOTE/userID/oldBookID/oldNoteID is copied to
				// NOTE/userID/newBookID/newUUID before the database row is written.
				String newNoteInfoId = UUID.randomUUID().toString();
				FileUtil.copyDirectiory(FilePaths.NOTE + "/" + editNoteInfo.getUserID() + "/" + editNoteInfo.getNoteBookID() + "/" + editNoteInfo.getNoteID(), FilePaths.NOTE + "/"
						+ editNoteInfo.getUserID() + "/" + toNoteBook.getNoteBookID() + "/" + newNoteInfoId);
				// Overwrites the ID on the same object held in noteInfos before copy stores it.
				editNoteInfo.setNoteID(newNoteInfoId);
				boolean flag = noteInfoDao.copy(editNoteInfo, toNoteBook, true);
				if (flag) {
					Toast.makeText(HistoryActivity.this, getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
				}
				// copy() rewrote the list item (noteID, noteBookID, pageNumber, sync versions): reload the rows either way
				refreshAdapter();
			}
		}

	};
	Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 is the confirmation.
			if (msg.what == 1) {
				boolean isShare = noteInfoDao.isHaveShare(editList);
				boolean flag;
				// Unshared notes are only flagged as deleted and written back; their folders on
				// disk stay.
				if (!isShare) {
					for (NoteInfo info : editList) {
						info.setIsDel(1);
						// The sync version goes up by one, as it does on rename.
						info.setCurSynVer(info.getCurSynVer() + 1);
					}
					flag = noteInfoDao.updateNoteInfoList(editList);
					if (flag) {
						refreshAdapter();
					}
				} else {
					// Shared notes need network: the user and the whole editList go to the server
					// as JSON, and the local delete waits for getDeleteNoteInfoHandler.
					HttpConnectManager hcm =  new HttpConnectManager(HistoryActivity.this);
					if (hcm.checkNetworkInfo()) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						
						String userInfo = JSON.toJSONString(loginUser);
						String noteInfoStr = JSON.toJSONString(editList);
						
						BasicNameValuePair pair = new BasicNameValuePair("userInfo", userInfo);
						BasicNameValuePair pair1 = new BasicNameValuePair("noteInfoStr", noteInfoStr);
						params.add(pair);
						params.add(pair1);
						String URL = HttpPaths.WEB_URL + "/note/note_deleteNoteInfo.action";
						AsyRequestObject aro = new AsyRequestObject(HistoryActivity.this, URL, getDeleteNoteInfoHandler,
								params);
						aro.start();
					} else {
						Toast.makeText(HistoryActivity.this, R.string.delete_haveshare_nonet, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	
	Handler getDeleteNoteInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Parses the same result, error, errorMessage and data layout as getMoveToHandler.
			JSONObject respon = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = respon.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(HistoryActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						String userStr = data.getString("userStr");
						// loginUser is replaced by the user the server returns before it is passed
						// to delete.
						loginUser = JSON.parseObject(userStr, User.class);
						// 把标示设置为已删除
						for (NoteInfo info : editList) {
							info.setIsDel(1);
							info.setCurSynVer(info.getCurSynVer() + 1);
						}
						noteInfoDao.delete(editList, loginUser);
						// After the database delete, each note's folder NOTE/userID/bookID/noteID
						// is removed if it exists.
						for (NoteInfo noteinfo : editList) {
							String path = FilePaths.NOTE + File.separator + noteinfo.getUserID() + File.separator + noteinfo.getNoteBookID() + File.separator + noteinfo.getNoteID();
							File file = new File(path);
							if (file.exists()) {
								FileUtil.deleteDirectory(path);
							}
						}
					}
						// Runs for any reply without an error, with or without data.
						refreshAdapter();
				} 
			} else {
				Toast.makeText(HistoryActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Handler editHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// content is the new title; editNoteInfo, set by noteInfoEditHandler, is the same
			// object held in noteInfos, so the list changes even before the reload.
			String content = msg.getData().getString("content");
			editNoteInfo.setTitle(content);
			editNoteInfo.setCurSynVer(editNoteInfo.getCurSynVer() + 1);
			boolean flag = noteInfoDao.updateNoteInfo(editNoteInfo);
			if (flag) {
				refreshAdapter();
			}
		}
	};

	private void setTag() {
		// The dialog lists the current tag names and sends its result to addTagHandler.
		EditTextHaveListDialog selectTagDiglog = new EditTextHaveListDialog(this, getResources().getString(R.string.set_tags), getResources().getString(R.string.set_tagname), getTagNames(), true,
				addTagHandler);
		// Input is checked through onFinish before the dialog accepts it.
		selectTagDiglog.addOnSureClickListener(this);
		selectTagDiglog.showDialog();
	}

	private void deleteNoteInfo() {
		// Only asks for confirmation; the delete runs in deleteHandler on editList.
		TextViewDialog deleteDialog = new TextViewDialog(this, getResources().getString(R.string.tips), getResources().getString(R.string.noteinfo_delete), false, deleteHandler);
		deleteDialog.showDialog();
	}

	private String[] getNoteNames() {
		List<String> nameList = new ArrayList<String>();
		// Cleared first so indexes line up with names; with notebooks A, B, C and noteBookID of B,
		// names is [A, C] and changeToList is [A, C], so index 1 picks C.
		changeToList.clear();
		for (NoteBook nb : notes) {
			// noteBookID must be set by a long press before this runs.
			if (!noteBookID.equals(nb.getNoteBookID())) {
				changeToList.add(nb);
				nameList.add(nb.getNoteBookName());
			}
		}
		String[] names = new String[nameList.size()];
		for (int i = 0; i < nameList.size(); i++) {
			names[i] = nameList.get(i);
		}
		return names;
	}

	private String[] getTagNames() {
		// Returns null, not an empty array, when tags was never loaded.
		if (tags != null) {
			String[] ss = new String[tags.size()];
			for (int i = 0; i < tags.size(); i++) {
				ss[i] = tags.get(i).getTagName();
			}
			return ss;
		}
		return null;
	}

	private List<String> getInfoNames() {
		// Titles of all rows now listed, in list order, duplicates kept.
		List<String> list = new ArrayList<String>();
		for (NoteInfo info : noteInfos) {
			list.add(info.getTitle());
		}
		return list;
	}

	/**
	 * 
	 * @describe 设置手机按下返回键后的响应
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first back event, not to key repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isopenselect) {
				startActivity(new Intent(this, MainTab.class));
			} else {
				finish();
			}
		}
		// Returns false without calling super, reporting the key as not handled.
		return false;
	}

	/**
	 * 初始化附件数据信息
	 */
	private void initFileDate(NoteInfo noteInfo) {

		// The path ends with a separator; for example NOTE/u1/b1/n1/ is the folder whose files
		// become attachments and whose total size goes into the title.
		noteinfopath = FilePaths.NOTE + File.separator + noteInfo.getUserID() + File.separator + noteInfo.getNoteBookID() + File.separator + noteInfo.getNoteID() + File.separator;
		attachmentlist = new ArrayList<AttachmentModel>();
		// getFileList fills attachmentlist with entries of the ATTACHMENT_TYPE_OTHER type.
		FileUtil.getFileList(new File(noteinfopath), attachmentlist, ATTACHMENT_TYPE_OTHER);
		long fileSize = FileUtil.getFileSize(new File(noteinfopath));

		pop_attachment_view = LayoutInflater.from(this).inflate(R.layout.list_filesize, null);
		

		TextView title = (TextView) pop_attachment_view.findViewById(R.id.edittextdialog_title);
		title.setText(noteInfo.getTitle()+getResources().getString(R.string.list_file)+":"+FileUtil.formatFileSize(fileSize));
		
		elv_attachment = (ExpandableListView) pop_attachment_view.findViewById(R.id.elv_attachment);
		listFileAdapter = new ListFileAdapter(this, attachmentlist);
		elv_attachment.setAdapter(listFileAdapter);
		// Every group is expanded so all files show without tapping.
		int count = elv_attachment.getCount();
		for (int i = 0; i < count; i++) {
			elv_attachment.expandGroup(i);
		}
		// The popup takes 90% of the screen width and half its height; with the 600 by 800
		// defaults that is 540 by 400.
		int w = screenWidth * 9 / 10;
		int h = screenHeight /2;
		pop_attachment = new PopupWindow(pop_attachment_view, w, h, false);
		// A background drawable lets outside touches dismiss the popup, and focusable lets it take
		// key input such as back.
		pop_attachment.setBackgroundDrawable(new BitmapDrawable());
		pop_attachment.setOutsideTouchable(true);
		pop_attachment.setFocusable(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with addActivityToStack in onCreate.
		application.finishActivity(this);
	}

	@Override
	public String onFinish(String input) {
		// Empty input returns the prompt text, a trimmed length over 8 returns the too-long
		// message, and null means accepted; for example a 9-character name is refused.
		if (input.equals("")) {
			return getResources().getString(R.string.set_tagname);
		} else {
			if (input.trim().length() > 8) {
				return getResources().getString(R.string.tag_tolong);
			}
			return null;
		}
	}

}
