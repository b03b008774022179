/*
 * Lists the logged-in user's tags and lets the user add, rename or delete a tag, or open the notes
 * under one. The query Tag is built in onCreate with the user ID before onResume loads the list,
 * so that order matters. Add and rename go through EditTextDialog, and the text comes back as a
 * message on addHandler or updateHandler. A long press opens an options dialog whose choice
 * reaches listHandler, which stores the picked tag in editTag for deleteHandler or updateHandler.
 * Adding and long-press actions show a toast instead while the "is_syning" flag in the "user"
 * preferences is true.
 */
package com.solvatro.note;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.adapter.TagAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.TagDao;
import com.solvatro.dialog.EditTextDialog;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.Tag;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.StaticUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示标签列表
 */
public class TagActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		EditTextDialog.OnCheckClickListener {

	private TextView tvTitle;
	private ImageView ivLogo;
	private ImageView ivSync;
	private ImageView ivAdd;
	private ListView lvTagList;

	private User loginUser;
	private TagDao tagDao;
	private List<Tag> tags;
	private TagAdapter adapter;
	/**
	 * Query filter for getTagList; only its user ID is set here, so the list is filtered by the
	 * logged-in user.
	 */
	private Tag tag;
	/**
	 * The tag being added, renamed or deleted; listHandler sets it before deleteHandler or
	 * updateHandler read it.
	 */
	private Tag editTag;
	private SharedPreferences sp;
	/**
	 * Read again from preferences on each add or long press, so a sync started elsewhere is
	 * noticed.
	 */
	private boolean isSyning;
	private WelApplication application;

	private UsedCount usedCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tag);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
	}

	private void findview() {
		pb(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		lvTagList = (ListView) findViewById(R.id.lv_taglist);
		tvTitle.setText(R.string.tag_title);

		ivLogo.setVisibility(View.GONE);
		ivSync.setVisibility(View.GONE);

		/** 设置监听 **/
		ivAdd.setOnClickListener(this);
		lvTagList.setOnItemLongClickListener(this);
		lvTagList.setOnItemClickListener(this);

		tagDao = new TagDao(this);

		SetUserDao(this);
		loginUser = this.getLoginUser();

		if (tag == null) {
			tag = new Tag();
		}
		// Relies on getLoginUser returning a user, since its ID filters every tag query.
		tag.setUserID(loginUser.getUserID());

		sp = getSharedPreferences("user", MODE_PRIVATE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add:
			isSyning = sp.getBoolean("is_syning", false);

			if (isSyning) {
				Toast.makeText(this,
						getResources().getString(R.string.syncing_wait),
						Toast.LENGTH_SHORT).show();
			} else {
				// The dialog gets the current tag names and the already-exists message; the
				// entered text comes back through addHandler under "content".
				EditTextDialog etDialog = new EditTextDialog(this, getResources().getString(R.string.tag_add), getResources().getString(R.string.tag_add_hint), getTagNames(), getResources().getString(R.string.tag_alreadhave), true, addHandler);
				etDialog.addOnCheckClickListener(this);
				etDialog.showDialog();
			}
			break;
		}
	}

	private List<String> getTagNames() {
		List<String> tagNames = new ArrayList<String>();
		// tags is filled by getData in onResume, so this only works after the first resume.
		for (Tag tag : tags) {
			tagNames.add(tag.getTagName());
		}
		return tagNames;
	}

	/**
	 * 获取数据
	 * 
	 */
	private void getData() {
		tags = tagDao.getTagList(tag);
		// A new adapter is built on every resume, while refreshAdapter reuses it after dialog
		// edits.
		adapter = new TagAdapter(tags, this);
		lvTagList.setAdapter(adapter);
	}

	/**
	 * 刷新适配器
	 * 
	 */
	private void refreshAdapter() {
		tags = tagDao.getTagList(tag);
		adapter.tags = tags;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getData();
	}

	Handler addHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String content = msg.getData().getString("content");
			editTag = new Tag();
			// The name is trimmed before saving, so " work " is stored as "work".
			editTag.setTagName(content.trim());
			editTag.setUserID(loginUser.getUserID());
			// On success, a use of the new-tag function is counted for this user and device before
			// the list reloads.
			boolean flag = tagDao.addTags(editTag, null);
			if (flag) {
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_TAG_NEWTAG);
				getUsedCountDao(TagActivity.this).addOrUpdate(usedCount, false);
				refreshAdapter();
			}
		}
	};

	/**
	 * 长按事件弹出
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
			String[] list = this.getResources().getStringArray(
					R.array.strArrayTags);
			ListView2Dialog lvDialog = new ListView2Dialog(this, tags
					.get(position).getTagName(), list, position, listHandler);
			lvDialog.showDialog();
		}
		// Returning true consumes the long press, so onItemClick does not also open the tag.
		return true;
	}

	Handler listHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what is the chosen option: 0 asks for delete confirmation, 1 opens the rename
			// dialog, and negative values are ignored.
			if (msg.what >= 0) {
				// The position comes from the bundle and matches the one passed to ListView2Dialog
				// in onItemLongClick.
				int pos = msg.getData().getInt("position");
				editTag = tags.get(pos);
				if (msg.what == 0) {
					TextViewDialog tvDialog = new TextViewDialog(TagActivity.this, getResources().getString(R.string.tips), getResources().getString(R.string.tag_delete), false, deleteHandler);
					tvDialog.showDialog();
				} else if (msg.what == 1) {
					EditTextDialog etDialog = new EditTextDialog(TagActivity.this, getResources().getString(R.string.tag_update), editTag.getTagName(), getTagNames(), getResources().getString(R.string.tag_alreadhave), false, updateHandler);
					etDialog.addOnCheckClickListener(TagActivity.this);
					etDialog.showDialog();
				}
			}
		}
	};

	/**
	 * 删除标签确定
	 */
	Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only what == 1 deletes; the tag is marked with isDel 1 before the DAO call.
			if (msg.what == 1) {
				editTag.setIsDel(1);
				boolean flag = tagDao.delete(editTag);
				if (flag) {
					refreshAdapter();
				}
			}
		}
	};

	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			String content = msg.getData().getString("content");
			editTag.setTagName(content);
			// Each rename raises the sync version by one, for example from 3 to 4.
			editTag.setCurSynVer(editTag.getCurSynVer() + 1);
			boolean flag = tagDao.updateTags(editTag, null);
			if (flag) {
				refreshAdapter();
			}
		}
	};

	/**
	 * 单击事件进入标签列表
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, TagListActivity.class);
		Bundle bundle = new Bundle();
		// TagListActivity reads both tagName and tagId from these extras.
		bundle.putString("tagName", tags.get(position).getTagName());
		bundle.putString("tagId", tags.get(position).getTagID());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public String onFinishCheck(String input) {
		// Returns the too-long message when the trimmed input is over 8 characters, otherwise
		// null. For example, "abcdefghi" (9) is rejected and " abcdefgh " (8 after trimming)
		// passes.
		return input.trim().length() > 8 ? getResources().getString(R.string.tag_tolong) : null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivityToStack in onCreate.
		application.finishActivity(this);
	}
}
