/*
 * Shows the logged-in user's notebooks in a grid and lets the user add, rename, delete, open and
 * sync them. Notebooks come from NoteBookDao into the notes list, which the NoteAdapter shares,
 * and each change reloads it through refreshAdapter. Dialogs report back through the Handler
 * fields: addHandler, or listHandler followed by deleteHandler or updateHandler, all acting on the
 * noteBook field. The is_syning and need_syn flags in the "user" SharedPreferences are shared with
 * SynTransDialog, and is_syning blocks adding and editing. Visitor accounts are sent to
 * LoginActivity instead of syncing.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.NoteAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dialog.EditTextDialog;
import com.solvatro.dialog.EditTextHaveListDialog;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.SynTransDialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Dialog and network results arrive through anonymous Handler subclasses held in fields; the
 * annotation silences the lint warning about such handlers.
 */
@SuppressLint("HandlerLeak")
public class NoteActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		EditTextHaveListDialog.OnSureClickListener,
		EditTextDialog.OnCheckClickListener {
	private TextView tvTitle;
	private ImageView ivLogo;
	private ImageView ivAdd;
	private AnimationDrawable animationDrawable;
	private ImageView ivSync;
	private GridView gvNotelist;

	private NoteBookDao noteBookDao;
	private NoteInfoDao noteInfoDao;
	private User loginUser;

	private List<NoteBook> notes;
	/**
	 * The notebook being acted on. It is set by addHandler, or by listHandler from the
	 * long-pressed position, and then read by deleteHandler, getDeleteNoteHandler and
	 * updateHandler, so those handlers must run after it is set.
	 */
	private NoteBook noteBook;
	private UsedCount usedCount;
	private NoteAdapter adapter;

	/**
	 * Copies of the need_syn and is_syning preferences; isSyning is reread from preferences before
	 * each guarded action, so the stored value counts as current.
	 */
	private boolean needSyn;
	private boolean isSyning;

	private SharedPreferences sp;

	/**
	 * Kept between clicks so a running sync's dialog can be shown again instead of creating a
	 * second one.
	 */
	private SynTransDialog syntransDialog = null;
	private WelApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.note);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
		// getData must run before the first refreshAdapter, which onResume calls right after
		// creation, because refreshAdapter needs notes and adapter to exist.
		getData();
	}

	private void findview() {
		pb(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		ivLogo.setVisibility(View.GONE);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		// The iv_sync view shows the add icon and opens the new-notebook dialog, while iv_add
		// carries the sync animation. The AnimationDrawable cast relies on R.anim.syning being an
		// animation drawable, which is passed to SynTransDialog and stopped in
		// updateProgressHandler.
		ivSync.setBackgroundResource(R.drawable.add);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		ivAdd.setBackgroundResource(R.anim.syning);
		animationDrawable = (AnimationDrawable) ivAdd.getBackground();
		gvNotelist = (GridView) findViewById(R.id.gv_notelist);

		tvTitle.setText(R.string.note_title);

		ivAdd.setOnClickListener(this);
		ivSync.setOnClickListener(this);
		gvNotelist.setOnItemLongClickListener(this);
		gvNotelist.setOnItemClickListener(this);

		noteBookDao = new NoteBookDao(this);
		SetUserDao(this);

		loginUser = getLoginUser();
		sp = getSharedPreferences("user", MODE_PRIVATE);
		needSyn = sp.getBoolean("need_syn", false);
		isSyning = sp.getBoolean("is_syning", false);

		noteInfoDao = new NoteInfoDao(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_sync:// 新建笔记
			isSyning = sp.getBoolean("is_syning", false);
			if (isSyning) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.syncing_wait),
						Toast.LENGTH_SHORT).show();
			} else {
				String[] defaultNames = getResources().getStringArray(
						R.array.DefauleBookNames);
				// The dialog validates input through onFinish and posts the accepted name to
				// addHandler.
				EditTextHaveListDialog etDialog = new EditTextHaveListDialog(
						this,
						getResources().getString(R.string.note_add),
						getResources().getString(R.string.note_add_hint),
						defaultNames, true, addHandler);
				etDialog.addOnSureClickListener(this);
				etDialog.showDialog();
			}
			break;
		case R.id.iv_add:// 同步
			if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
				Toast.makeText(
						this,
						getResources().getString(R.string.login_foruse),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isExit", false);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				// The sync attempt is counted in the usage table before the network check, so
				// attempts made offline are counted too.
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_NOTEBOOK_SYNC);
				getUsedCountDao(this).addOrUpdate(usedCount, false);

				if (new HttpConnectManager(this).checkNetworkInfo()) {
					loginUser = getLoginUser();
					loginUser.setPhoneIdentify(getPhoneIdentity());// 更新用户信息手机标识码
					boolean isNetOn = new HttpConnectManager(this)
							.checkNetworkInfo();
					if (isNetOn) {
						boolean beginStart = true;
						// A dialog is reused only while a sync is still marked as running;
						// otherwise it is dropped and rebuilt with the current needSyn and user.
						if (!(sp.getBoolean("is_syning", false))) {
							syntransDialog = null;
						}

						if (syntransDialog == null) {
							syntransDialog = new SynTransDialog(this, sp,
									animationDrawable, loginUser,
									updateProgressHandler, needSyn,
									beginStart);
							syntransDialog.creatDialog();
						}
						syntransDialog.showDialog();
					} else {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.no_webnet),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.no_webnet),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Progress from SynTransDialog. what 1 means a finished sync and clears both flags; what 2
	 * clears only is_syning and keeps needSyn. Both cases persist the flags, stop the animation
	 * and reload the grid, and other codes are ignored.
	 */
	Handler updateProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				needSyn = false;
				isSyning = false;
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("need_syn", needSyn);
				ed.putBoolean("is_syning", isSyning);
				ed.commit();
				syntransDialog.setBtn(needSyn);
				animationDrawable.stop();
				refreshAdapter();
			}
			if (msg.what == 2) {
				isSyning = false;
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("is_syning", isSyning);
				ed.commit();
				syntransDialog.setBtn(needSyn);
				animationDrawable.stop();
				refreshAdapter();
			}
		}
	};

	/**
	 * Receives the accepted name under the key content. The usage is counted and the grid reloaded
	 * only if the DAO insert returns true.
	 */
	Handler addHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String content = msg.getData().getString("content");

			noteBook = new NoteBook();
			noteBook.setNoteBookName(content);
			noteBook.setUserID(loginUser.getUserID());
			boolean flag = noteBookDao.add(noteBook);

			if (flag) {
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount
						.setPhoneIdentify(NoteActivity.this.getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_NOTEBOOK_NEW);
				NoteActivity.this.getUsedCountDao(NoteActivity.this)
						.addOrUpdate(usedCount, false);

				refreshAdapter();
			}
		}
	};

	private void getData() {
		notes = noteBookDao.getNoteBookList(loginUser);
		adapter = new NoteAdapter(notes, this);
		gvNotelist.setAdapter(adapter);
	}

	/**
	 * Swaps in a new list object instead of refilling the old one, so the adapter's notes field
	 * must be repointed. Clearing the old list first also empties it for anything still holding
	 * it.
	 */
	private void refreshAdapter() {
		notes.removeAll(notes);
		notes = noteBookDao.getNoteBookList(loginUser);
		adapter.notes = notes;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on each return to this screen, which picks up notebooks changed elsewhere, for
		// example in NewDrawActivity.
		refreshAdapter();
	}

	Handler listHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// msg.what is the chosen menu entry: 0 asks to confirm deletion, 1 opens rename with
			// the current name and all names, and negative values do nothing. The position key
			// picks the notebook into noteBook.
			if (msg.what >= 0) {
				Integer position = msg.getData().getInt("position");
				noteBook = notes.get(position);
				if (msg.what == 0) {
					TextViewDialog tvDialog = new TextViewDialog(
							NoteActivity.this,
							getResources().getString(R.string.tips),
							getResources().getString(R.string.note_delete),
							false, deleteHandler);
					tvDialog.showDialog();
				} else if (msg.what == 1) {
					EditTextDialog etDialog = new EditTextDialog(
							NoteActivity.this,
							getResources().getString(R.string.note_update),
							noteBook.getNoteBookName(), getNoteBookNames(),
							getResources()
									.getString(R.string.note_alreadhave),
							false, updateHandler);
					etDialog.addOnCheckClickListener(NoteActivity.this);
					etDialog.showDialog();
				}
			}
		}
	};

	Handler deleteHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Only confirmation (what 1) acts. A shared notebook is deleted through the server and
			// needs a network. Otherwise the notebook is marked deleted locally: isDel becomes 1
			// and curSynVer rises by one, e.g. from 3 to 4, and the row is kept.
			if (msg.what == 1) {
				boolean isHaveShare = noteBookDao.isNoteShare(noteBook);
				if (isHaveShare) {
					boolean isNetOn = new HttpConnectManager(
							NoteActivity.this).checkNetworkInfo();
					if (!isNetOn) {
						Toast.makeText(
								NoteActivity.this,
								R.string.delete_havesharenote_nonet,
								Toast.LENGTH_SHORT).show();
					} else {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String userInfo = JSON.toJSONString(loginUser);
						String noteBookStr = JSON.toJSONString(noteBook);
						NameValuePair pair = new BasicNameValuePair("userInfo",
								userInfo);
						NameValuePair pair1 = new BasicNameValuePair(
								"noteBookStr", noteBookStr);
						params.add(pair);
						params.add(pair1);
						String URL = HttpPaths.WEB_URL + "/note/note_deleteNoteBook.action";
						AsyRequestObject aro = new AsyRequestObject(
								NoteActivity.this, URL, getDeleteNoteHandler,
								params);
						aro.start();
					}
				} else {
					noteBook.setIsDel(1);
					noteBook.setCurSynVer(noteBook.getCurSynVer() + 1);
					boolean flag = noteBookDao.update(noteBook);
					if (flag) {
						refreshAdapter();
					}
				}
			}
		}
	};

	/**
	 * A missing result shows a network error, and error true shows the server's message. On
	 * success the returned user replaces loginUser before the local delete. The grid reloads even
	 * when data is absent, and in that case nothing is deleted locally.
	 */
	Handler getDeleteNoteHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			JSONObject obj = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = obj.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(NoteActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						String userStr = data.getString("userStr");
						loginUser = JSON.parseObject(userStr, User.class);
						noteBookDao.delete(noteBook, loginUser);
					}
					refreshAdapter();
				}
			} else {
				Toast.makeText(
						NoteActivity.this,
						R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String content = msg.getData().getString("content");

			noteBook.setNoteBookName(content);
			// Renaming also raises curSynVer by one; the grid reloads only if the DAO update
			// returns true.
			noteBook.setCurSynVer(noteBook.getCurSynVer() + 1);
			Boolean flag = noteBookDao.update(noteBook);
			if (flag) {
				refreshAdapter();
			}
		}
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		isSyning = sp.getBoolean("is_syning", false);
		if (isSyning) {
			Toast.makeText(this,
					getResources().getString(R.string.syncing_wait),
					Toast.LENGTH_SHORT).show();
		} else {
			String noteBookName = notes.get(position).getNoteBookName();
			// The default and instruction notebooks never get the edit menu.
			if (!noteBookName.equals(getResources().getString(
					R.string.RecordBookUtil_default))
					&& !noteBookName.equals(getResources().getString(
							R.string.RecordBookUtil_instruction))) {
				String[] list = getResources().getStringArray(
						R.array.strArrayNotes);
				ListView2Dialog lvDialog = new ListView2Dialog(this, notes
						.get(position).getNoteBookName(), list, position,
						listHandler);
				lvDialog.showDialog();
			}
		}
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NoteBook goNoteBook = notes.get(position);
		NoteInfo info = new NoteInfo();
		info.setNoteBookID(goNoteBook.getNoteBookID());
		List<NoteInfo> noteInfos = noteInfoDao.getNoteInfoList(info);
		// If the notebook has notes, the last one in the DAO's list is reopened with its own sync
		// version. If it has none, a new note is started in it using the notebook's subCurSynVer.
		if (noteInfos != null && noteInfos.size() > 0) {
			NoteInfo noteInfo = noteInfos.get(noteInfos.size() - 1);
			Intent intent = new Intent(NoteActivity.this,
					NewDrawActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNew", false);
			bundle.putString("noteBookId", noteInfo.getNoteBookID());
			bundle.putString("noteInfoId", noteInfo.getNoteID());
			bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
			bundle.putBoolean("islist", true);
			bundle.putBoolean("isopenselect", false);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Intent intent = new Intent(NoteActivity.this,
					NewDrawActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNew", true);
			bundle.putString("type", "");
			bundle.putString("noteBookId", goNoteBook.getNoteBookID());
			bundle.putInt("subCurSynVer", goNoteBook.getSubCurSynVer());
			bundle.putBoolean("isopenselect", false);
			bundle.putBoolean("islist", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private List<String> getNoteBookNames() {
		List<String> list = new ArrayList<String>();
		for (NoteBook nb : notes) {
			list.add(nb.getNoteBookName());
		}
		return list;
	}

	/**
	 * Validates a new notebook name and returns null when it is acceptable, otherwise the message
	 * to show. Emptiness is tested on the raw text but the 20-character limit on the trimmed text,
	 * so "  abc  " counts as 3. A duplicate must match an existing name exactly, without trimming.
	 */
	@Override
	public String onFinish(String input) {
		String msg = null;
		if (input.equals("")) {// 如果没输入笔记本名称
			msg = getResources().getString(R.string.no_note_title);
		} else {
			if (input.trim().length() > 20) {
				msg = getResources().getString(R.string.title_tolong);
			} else {
				for (NoteBook nb : notes) {
					if (nb.getNoteBookName().equals(input)) {
						msg = getResources().getString(
								R.string.note_alreadhave);
						break;
					}
				}
			}
		}
		return msg;
	}

	@Override
	public String onFinishCheck(String input) {
		// Applies the same empty and length rules as onFinish, without the duplicate check.
		String msg = null;
		if (input.equals("")) {// 如果没输入笔记本名称
			msg = getResources().getString(R.string.no_note_title);
		} else {
			if (input.trim().length() > 20) {
				msg = getResources().getString(R.string.title_tolong);
			}
		}
		return msg;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from the application's activity stack, pairing with
		// addActivityToStack in onCreate.
		application.finishActivity(this);
	}
}
