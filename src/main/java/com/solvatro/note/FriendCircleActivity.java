/*
 * Shows a paged feed of shares as an expandable list, with each share as a group row and its
 * comments as children. Loader callbacks move provider cursors into the adapter. An empty share
 * query, a pull-to-refresh or a load-more starts a FriendCircleDownLoadData task, which reports
 * back through FriendCircleHandler. One lazily created ImageFetcher is shared with the adapter and
 * follows the lifecycle: resumed in onResume, told to exit early in onPause, flushed in onStop and
 * closed in onDestroy.
 */
package com.solvatro.note;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solvatro.adapter.FriendCicleItemsAdapter;
import com.solvatro.bitmaputils.ImageCache;
import com.solvatro.bitmaputils.ImageFetcher;
import com.solvatro.controller.BaseActivity;
import com.solvatro.entity.Comment;
import com.solvatro.entity.User;
import com.solvatro.provider.FriendCircleProvider;
import com.solvatro.util.FriendCircleDownLoadData;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.AutoExpandableListView;

public class FriendCircleActivity extends BaseActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, 
		AutoExpandableListView.OnLoadListener,
		AutoExpandableListView.OnRefreshListener,
		ExpandableListView.OnChildClickListener, 
		ExpandableListView.OnGroupClickListener {
	private static final boolean DEBUG = false;
	/**
	 * Message codes handled by FriendCircleHandler: LOAD_COMPLETE, NET_ERROR and REFRESH_COMPLETE
	 * reset the expected result size to one page, NODATA sets it to -1, and FINISHED closes both
	 * the refresh and the load indicators.
	 */
	public static final int LOAD_COMPLETE = 10001;
	public static final int NET_ERROR = 10002;
	public static final int REFRESH_COMPLETE = 1000;
	public static final int INVALID_VIEW = 10005;
	public static final int FINISHED = 10003;
	public static final int NODATA = 10004;
	private static final int SHARENOTE = 200;// request code for sharing a note
	/**
	 * Loader id for the share query. It is negative so it cannot clash with comment loaders, whose
	 * ids onLoadFinished only accepts when they are zero or above.
	 */
	public static final int GROUP_CURSOR = -2;
	protected static final String IMAGE_CACHE_DIR = "thumbs";
	protected ImageFetcher mImageFetcher;
	protected int mImageThumbSize;
	protected int mImageThumbSpacing;
	protected ImageButton shareButton;
	protected ImageButton add_friend;
	protected AutoExpandableListView items;
	protected FriendCicleItemsAdapter itemsAdapter;
	protected FriendCircleHandler handler;
	private FriendCircleDownLoadData task;
	private Cursor groupCursor;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.friend_circle);
		findViews();
		setListeners();
		init();
	}

	/**
	 * The image cache and the handler must exist before the adapter, which takes both in its
	 * constructor. The loader starts only after the adapter is attached, so onLoadFinished always
	 * has an adapter to fill.
	 */
	private void init() {
		this.SetUserDao(this);
		initImageCache();
		handler = new FriendCircleHandler();
		itemsAdapter = new FriendCicleItemsAdapter(null, this, mImageFetcher,
				handler, this.getLoginUser());
		items.setAdapter(itemsAdapter);
		getSupportLoaderManager().initLoader(GROUP_CURSOR, null, this);
		this.items.setResultSize(AutoExpandableListView.pageSize);
	}

	private void findViews() {
		items = (AutoExpandableListView) findViewById(R.id.friend_circle_items);
		shareButton = (ImageButton) findViewById(R.id.shareButton);
		add_friend = (ImageButton) findViewById(R.id.add_friend);
	}

	private void setListeners() {
		shareButton.setOnClickListener(this);
		add_friend.setOnClickListener(this);
		items.setOnRefreshListener(this);
		items.setOnLoadListener(this);
		items.setOnChildClickListener(this);
		items.setOnGroupClickListener(this);
	}

	/**
	 * Any id other than GROUP_CURSOR builds a comment query filtered on the "shareID" string from
	 * args, so such loaders must be started with a non-null bundle carrying that key.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl;
		if (id == GROUP_CURSOR) {
			cl = new CursorLoader(this, FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
		} else {
			cl = new CursorLoader(this, FriendCircleProvider.QUERY_COMMENT_URI, null, "shareID = ?",
					new String[] { args.getString("shareID") }, null);
		}
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		int id = loader.getId();
		if (id == GROUP_CURSOR) {
			// A null or empty share cursor means nothing is stored yet. The adapter keeps its
			// current cursor, and page 0 is requested from the network instead.
			boolean isEmpty = (c == null) || (c.getCount() == 0);
			if (isEmpty) {
				items.showLoading();
				onLoad(0); // nothing cached yet, fetch the first page
			} else {
				itemsAdapter.setGroupCursor(c);
				// Every group is expanded, so each share shows its comments without a tap.
				for (int i = 0; i < itemsAdapter.getGroupCount(); i++) {
					items.expandGroup(i);
				}
			}
		} else if (c != null && id >= 0) {
			try {
				itemsAdapter.setChildrenCursor(id, c);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		try {
			int id = loader.getId();
			loader.reset();
			if (id == GROUP_CURSOR) {
				itemsAdapter.setGroupCursor(null);
			} else {
				itemsAdapter.setChildrenCursor(id, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_friend:
			startActivity(new Intent(this, FriendActivity.class));
			break;
		// Sharing needs a real login; signed-out users and visitors only get a toast.
		case R.id.shareButton:
			if (isLogin()) {
				startActivityForResult(new Intent(this,
						ShareNoteActivity.class), SHARENOTE);
			} else {
				Toast.makeText(this, R.string.login_foruse, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		initImageCache();
		task = new FriendCircleDownLoadData(this, handler);
		task.refresh(this.getLoginUser());
	}

	@Override
	public void onLoad(int curPage) {
		task = new FriendCircleDownLoadData(this, handler);
		task.loadMore(this.getLoginUser(), curPage);
	}

	@Override
	public void onResume() {
		super.onResume();
		initImageCache();
		// Clears the exit-early flag set in onPause so image loads run again. The INVALID_VIEW
		// message then redraws the rows after the data change.
		mImageFetcher.setExitTasksEarly(false);
		itemsAdapter.notifyDataSetChanged();
		handler.obtainMessage(INVALID_VIEW).sendToTarget();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Work is unpaused but told to exit early, so pending image tasks wind down while the
		// screen is hidden.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
		if (task != null) {
			task.destory();
		}
		if (groupCursor != null) {
			groupCursor.close();
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView arg0, View v, int groupPosition,
			long id) {
		Toast.makeText(this, "FriendCircle Activity on group click",
				Toast.LENGTH_SHORT).show();
		// Returning false lets ExpandableListView handle the click itself, so the group still
		// expands or collapses after the toast.
		return false;
	}

	/**
	 * Opens the comment screen as a reply to the clicked comment,
	 * or sends visitors to the login screen.
	 */
	@Override
	public boolean onChildClick(ExpandableListView l, View v, int groupPosition,
			int childPosition, long id) {
		User user = this.getLoginUser();
		if (user != null && !StaticUtil.USER_VISITOR.equals(user.getUserID())) {
			Cursor cmt_Cursor = itemsAdapter.getChild(groupPosition,
					childPosition);
			Cursor ntc_Cursor = itemsAdapter.getGroup(groupPosition);
			Comment cmt = new Comment();
			String shareID = ntc_Cursor.getString(ntc_Cursor
					.getColumnIndex("shareID"));
			String noteOwnerID = ntc_Cursor.getString(ntc_Cursor
					.getColumnIndex("noteOwnerID"));
			String noteID = ntc_Cursor.getString(ntc_Cursor
					.getColumnIndex("noteID"));
			// The reply target pid is the userName of the clicked comment. The share, owner and
			// note ids come from the parent share row.
			String pid = cmt_Cursor.getString(cmt_Cursor
					.getColumnIndex("userName"));
			cmt.setShareID(shareID);
			cmt.setNoteOwnerID(noteOwnerID);
			cmt.setNoteID(noteID);
			cmt.setPid(pid);
			cmt.setCommentType(Integer.valueOf("1"));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("cmt", cmt);
			intent.putExtras(bundle);
			intent.setClass(this, FriendCircleCommentActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.login_foruse, Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isExit", false);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
		return true;
	}

	private void initImageCache() {
		// Calls from init, onRefresh and onResume all reuse the first fetcher, so the adapter
		// keeps the same instance.
		if (mImageFetcher != null) {
			return;
		}
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.5f);
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned result, including one from the share screen, posts INVALID_VIEW to redraw
		// the list.
		handler.obtainMessage(INVALID_VIEW).sendToTarget();
	}

	/**
	 * Created in init on the main thread, so it runs on that thread's looper and may touch the
	 * list directly.
	 */
	class FriendCircleHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_COMPLETE:
				items.setResultSize(AutoExpandableListView.pageSize);
				break;
			case NET_ERROR:
				items.setResultSize(AutoExpandableListView.pageSize);
				break;
			case REFRESH_COMPLETE:
				items.setResultSize(AutoExpandableListView.pageSize);
				break;
			case INVALID_VIEW:
				items.invalidateViews();
				break;
			case NODATA:
				items.setResultSize(-1);
				break;
			case FINISHED:
				// a finished download ends both refreshing and loading more
				items.onRefreshComplete();
				items.onLoadComplete();
				items.invalidateViews();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @return true if the current user is logged in and not a visitor
	 */
	protected boolean isLogin() {
		User user = this.getLoginUser();
		// A null user or a null id counts as not logged in, and the visitor id is compared by
		// equals, not identity.
		String userID = (user == null) ? null : user.getUserID();
		return (userID != null)&&!userID.equals(StaticUtil.USER_VISITOR);
	}
}
