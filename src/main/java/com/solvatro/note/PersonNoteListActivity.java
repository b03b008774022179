/*
 * Shows one user's shared notes as a scrolling list under a head image and a theme image, loading
 * them from the server with an HTTP POST and letting the viewer switch notebooks from a popup
 * menu. onCreate reads the intent extras and binds the views, and onResume builds the image
 * fetcher and adapter and then starts LoadDataTask. That task parses the JSON reply off the UI
 * thread into its own lists and moves them into myNotes and popItems in onPostExecute. Picking a
 * notebook in the popup cancels the current task and starts a new one for that book id. MyAdapter
 * renders each MyNote, capping how many images and audio clips each row shows.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.AudioAdapter;
import com.solvatro.adapter.ImagesAdapter;
import com.solvatro.adapter.NoteBookPopListAdapter;
import com.solvatro.bitmaputils.ImageCache;
import com.solvatro.bitmaputils.ImageFetcher;
import com.solvatro.controller.BaseActivity;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.util.Utils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class PersonNoteListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	protected static final int DOWNLOAD_FINISH = 10000;
	private ListView listView = null;
	private ImageView headImage;
	private ImageView theme;
	private ImageButton noteBtn;
	private ImageButton backBtn;
	private MyAdapter adapter;
	private String headImageURL;
	private String themeURL;
	private String noteBookID;
	private String noteID;
	private String noteOwnerID;
	private String loginUsername;
	private LoadDataTask task;
	/**
	 * Backs MyAdapter by reference and is only cleared or filled on the UI thread, in onPreExecute
	 * and onPostExecute, so the list never changes under a layout pass.
	 */
	private List<MyNote> myNotes = new ArrayList<PersonNoteListActivity.MyNote>();

	protected int mImageThumbSize;
	protected int mImageThumbSpacing;
	protected ImageFetcher mImageFetcher;
	protected static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Caps on how many photo thumbnails and audio entries one list row shows; getView copies only
	 * this many into each grid.
	 */
	public static final int PHOTO_SHOW_NUM = 6;
	public static final int AUDIO_SHOW_NUM = 2;

	public static final URI SINGLEPERSON_LOAD_URL = URI
			.create(HttpPaths.WEB_URL + "/share/share_getOneShowShare.action");

	/**
	 * Folder on external storage that onCreate creates if it does not exist yet; the screen closes
	 * when it cannot be created.
	 */
	public static final String imageBasePath = Environment
			.getExternalStorageDirectory() + File.separator + "imageswww"
			+ File.separator;
	public static final String themeLocalPath = imageBasePath + "zhuti.PNG";
	public static final String headImgLocalPath = imageBasePath + "head.PNG";

	private User browseUser;
	private String myId;
	private TextView titleName;
	private TextView titleSmallName;
	/**
	 * pop menu
	 */
	private PopupWindow popupWindow;
	private View noteView;
	private ListView popWindowListView;
	private NoteBookPopListAdapter popListAdapter;
	/**
	 * Filled from the reply's bookIds object and handed by reference to the popup's adapter, so
	 * the popup lists whatever notebooks have loaded so far.
	 */
	private ArrayMap<String, String> popItems = new ArrayMap<String, String>();

	private Bitmap bm;
	private Bitmap bm2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singleperson_main);

		// get parameters and init var
		Intent intent = getIntent();
		myId = intent.getStringExtra("myId");
		noteOwnerID = intent.getStringExtra("noteOwnerID");
		loginUsername = intent.getStringExtra("username");
		noteBookID = intent.getStringExtra("noteBookID");
		noteID = intent.getStringExtra("noteID");
		headImageURL = intent.getStringExtra("userhead");
		themeURL = intent.getStringExtra("usertheme");

		// finish() does not return from onCreate, so the view setup below still runs; the activity
		// then goes to onDestroy without reaching onResume.
		if (myId == null || noteOwnerID == null || loginUsername == null
				|| noteBookID == null || noteID == null) {
			Toast.makeText(this, R.string.unexpect_arg, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		File imgPath = new File(imageBasePath);
		if (!imgPath.exists() && !imgPath.mkdirs()) {
			Toast.makeText(this, R.string.create_file_failed, Toast.LENGTH_SHORT).show();
			finish();
		}

		titleName = (TextView) this.findViewById(R.id.Title_name);
		titleSmallName = (TextView) this.findViewById(R.id.Title_name2);
		theme = (ImageView) findViewById(R.id.s_zhuti);
		headImage = (ImageView) findViewById(R.id.s_personalImage);
		backBtn = (ImageButton) this.findViewById(R.id.personal_exit);
		noteBtn = (ImageButton) this.findViewById(R.id.bijibenButton);
		listView = (ListView) findViewById(R.id.list_items);
		headImage.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		noteBtn.setOnClickListener(this);
		titleName.setText(loginUsername);
		titleSmallName.setText(loginUsername);

		pb(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fetcher is rebuilt on every resume, and the adapter is created after it because each
		// row's ImagesAdapter uses this fetcher.
		initImageCache();
		adapter = new MyAdapter(myNotes, this, mImageFetcher);
		listView.setAdapter(adapter);
		// When offline, no images or data are requested and the list keeps whatever myNotes
		// already holds.
		if (Utils.isNetworkAvailable(this)) {
			if (headImageURL != null)
				mImageFetcher.loadImage(headImageURL, headImage);
			if (themeURL != null)
				mImageFetcher.loadImage(themeURL, theme);
			task = new LoadDataTask();
			task.execute();
		}
		// Undoes the early-exit flag that onPause sets, so image loads queued from now on actually
		// run.
		mImageFetcher.setExitTasksEarly(false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		// Lets in-flight image loads stop early while the screen is not visible; onResume clears
		// this flag again.
		mImageFetcher.setExitTasksEarly(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the fetcher is created in onResume, which is skipped when onCreate finishes early
		if (mImageFetcher != null) {
			mImageFetcher.flushCache();
			mImageFetcher.closeCache();
		}
		if (task != null)
			task.cancel(true);
	}

	// 单个用户的数据请求
	private class LoadDataTask extends AsyncTask<String, Long, Void> {
		/**
		 * Results are gathered here on the worker thread and only copied into the activity's lists
		 * in onPostExecute, so the adapter's data is never touched off the UI thread.
		 */
		private final List<MyNote> loadedNotes = new ArrayList<MyNote>();
		private final Map<String, String> loadedBooks = new ArrayMap<String, String>();
		@Override
		protected Void doInBackground(String... bookId) {

			HttpClient httpClient = null;
			try {
				String users;
				
				User user = new User();
				user.setUserID(myId);
				String loginuser = JSON.toJSONString(user);

				// onResume runs the task with no arguments, so bookId[0] throws and is swallowed,
				// which leaves bookIdParm null; only onItemClick passes a notebook id.
				String bookIdParm = null;
				try {
					bookIdParm = bookId[0];
				} catch (Exception e) {
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", noteOwnerID));
				params.add(new BasicNameValuePair("bookId", bookIdParm));
				params.add(new BasicNameValuePair("userInfo", loginuser));

				httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(SINGLEPERSON_LOAD_URL);

				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				// Both the connect and the read timeout are 100000 ms, that is 100 seconds.
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 100000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 100000);

				HttpResponse response = httpClient.execute(request);

				// On a status other than 200 both result lists stay empty, so the list that
				// onPreExecute cleared stays empty.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity(),
							"UTF-8");
					// The reply must have the shape result.data with shares, bookIds and user
					// inside it; a missing key or a wrong type throws, is caught below, and keeps
					// whatever was collected up to that point.
					JSONObject responseResult = (JSONObject) JSONObject
							.parse(result);
					JSONObject data = responseResult.getJSONObject("result");
					JSONObject dataContent = data.getJSONObject("data");
					JSONArray shares = dataContent.getJSONArray("shares");
					dataContent.getJSONArray("noteInfos");

					JSONObject bookIDs = dataContent.getJSONObject("bookIds");

					if (bookIDs != null) {
						Iterator<Map.Entry<String, Object>> iterator = bookIDs
								.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, Object> entry = iterator.next();
							// A non-string value makes this cast throw, which ends the parse
							// through the outer catch.
							loadedBooks.put(entry.getKey(),
									(String) entry.getValue());

							if (isCancelled())
								return null;
						}
					}

					users = dataContent.getString("user");
					// Assigned from the worker thread.
					browseUser = JSON.parseObject(users, User.class);

					dataContent.getString("userId");

					// Built from the notebook id chosen in the popup, or the one passed to this
					// screen when none was chosen.
					String attachBaseURL = HttpPaths.WEB_URL + "/notes/" + noteOwnerID
							+ "/" + (bookIdParm != null ? bookIdParm : noteBookID) + "/";
					// The loop stops between notes once the task is cancelled, which happens when
					// another notebook is picked or the activity is destroyed.
					if (shares != null) {
						Iterator<Object> it = shares.iterator();
						while (it.hasNext() && !isCancelled()) {
							JSONObject one = (JSONObject) (it.next());
							MyNote myNote = new MyNote();

							String createDate = one.getString("createDate");
							// For a yyyy-MM-dd prefix, characters 5–6 become the month label with
							// 月 appended and characters 8–9 the day; a string shorter than 10
							// characters leaves both fields null.
							if (createDate != null && createDate.length() >= 10) {
								myNote.date = createDate.substring(5, 7) + "月";
								myNote.time = createDate.substring(8, 10);
							}
							myNote.noteOwnerID = one.getString("noteOwnerID");
							myNote.noteID = one.getString("noteID");
							myNote.title = one.getString("title");
							myNote.mark = one.getString("shareDescription");
							String noteImgUrl = one.getString("noteImgUrl");

							String[] urls;
							int i;
							if (noteImgUrl != null) {
								// A comma list such as "a.jpg,b.jpg" for note id n9 becomes
								// attachBaseURL + "n9/a.jpg" and attachBaseURL + "n9/b.jpg".
								urls = noteImgUrl.split(",");
								for (i = 0; i < urls.length; i++) {
									urls[i] = attachBaseURL + myNote.noteID
											+ "/" + urls[i];
								}
								myNote.photoUrls = urls;
							}

							String audioUrls = one.getString("noteAudio");
							if (audioUrls != null) {
								urls = audioUrls.split(",");
								// Keyed by file name, so duplicate names in the list collapse into
								// one entry.
								ArrayMap<String, String> map = new ArrayMap<String, String>();
								for (i = 0; i < urls.length; i++) {
									map.put(urls[i], attachBaseURL
											+ myNote.noteID + "/" + urls[i]);
								}
								myNote.mediaUrls = map;
							}
							// onPostExecute moves these into myNotes on the UI thread and calls
							// notifyDataSetChanged.
							loadedNotes.add(myNote);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, so the client's connections are released on
				// every path.
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PersonNoteListActivity.this.getpb();
			PersonNoteListActivity.this.showPbText(PersonNoteListActivity.this
					.getResources().getString(R.string.loding));
			// Clears the old rows before the request starts, so a slow load never shows the
			// previous notebook's notes.
			myNotes.clear();
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// putAll merges rather than replaces, so notebook ids from earlier loads stay in the
			// popup.
			popItems.putAll(loadedBooks);
			myNotes.addAll(loadedNotes);
			adapter.notifyDataSetChanged();
			PersonNoteListActivity.this.dispb();
		}
	}

	/**
	 * Holds the same list object as the activity's myNotes, so a change there appears after
	 * notifyDataSetChanged without building a new adapter.
	 */
	class MyAdapter extends BaseAdapter {
		private List<MyNote> myNotes;
		private Context ctx;
		private ImageFetcher mImageFetcher;

		public MyAdapter(List<MyNote> myNotes, Context ctx,
				ImageFetcher mImageFetcher) {
			this.ctx = ctx;
			this.mImageFetcher = mImageFetcher;
			this.myNotes = myNotes;
		}

		@Override
		public int getCount() {
			return myNotes.size();
		}

		@Override
		public Object getItem(int position) {
			return myNotes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = convertView;
			// A row is inflated and its child views looked up only when no recycled view is given;
			// the holder cached in the tag spares later calls the findViewById lookups.
			if (view == null) {
				view = LayoutInflater.from(ctx).inflate(
						R.layout.personal_listview_item, null);
				holder = new ViewHolder();
				holder.monthText = (TextView) view
						.findViewById(R.id.monthText);
				holder.dayText = (TextView) view
						.findViewById(R.id.dayText);
				holder.titleText = (TextView) view
						.findViewById(R.id.Title_text2);
				holder.markText = (TextView) view
						.findViewById(R.id.beizhu_text);
				holder.imgGrid = (GridView) view
						.findViewById(R.id.imgsGrid);
				holder.mediaGrid = (GridView) view.findViewById(R.id.mediaGrid);
				view.setTag(holder);
			}
			holder = (ViewHolder) view.getTag();

			MyNote myNote = (MyNote) getItem(position);
			holder.dayText.setText(myNote.time);
			holder.monthText.setText(myNote.date);
			holder.markText.setText(myNote.mark);
			holder.titleText.setText(myNote.title);
			// The click handler reads this Share back from the clicked view when the tap happens,
			// so a recycled row opens the note it currently shows.
			setTitleTag(holder.titleText, myNote);
			holder.titleText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Share share = (Share) v.getTag();
					Intent itnt = new Intent(ctx, TmpShareDetailActivity.class);
					Bundle bd = new Bundle();
					bd.putSerializable("share", share);
					bd.putString("type", "publicshare");
					itnt.putExtras(bd);
					ctx.startActivity(itnt);
				}
			});

			if (myNote.photoUrls != null) {
				// For example, a note with 9 photo URLs shows only the first 6.
				int min = Math.min(myNote.photoUrls.length, PHOTO_SHOW_NUM);
				String[] limitPhotoUrls = new String[min];
				System.arraycopy(myNote.photoUrls, 0, limitPhotoUrls, 0, min);
				holder.imgGrid.setAdapter(new ImagesAdapter(ctx, mImageFetcher, limitPhotoUrls));
				holder.imgGrid.setVisibility(View.VISIBLE);
			} else {
				holder.imgGrid.setVisibility(View.GONE);
			}

			if (myNote.mediaUrls != null) {
				// Entries are taken by index in the ArrayMap's internal order, which need not
				// match the order in the server's list.
				int min = myNote.mediaUrls.size() > AUDIO_SHOW_NUM ? AUDIO_SHOW_NUM
						: myNote.mediaUrls.size();
				ArrayMap<String, String> limitMediaUrls = new ArrayMap<String, String>();
				for (int i = 0; i < min; i++) {
					limitMediaUrls.put(myNote.mediaUrls.keyAt(i),
							myNote.mediaUrls.valueAt(i));
				}
				holder.mediaGrid.setAdapter(new AudioAdapter(ctx, limitMediaUrls));
				holder.mediaGrid.setVisibility(View.VISIBLE);
			} else {
				holder.mediaGrid.setVisibility(View.GONE);
			}

			return view;
		}

		private void setTitleTag(TextView tv, MyNote myNote) {
			Share share = new Share();
			share.setNoteOwnerID(myNote.noteOwnerID);
			share.setNoteID(myNote.noteID);
			tv.setTag(share);
		}
	}

	class ViewHolder {
		TextView monthText;
		TextView dayText;
		TextView titleText;
		TextView markText;
		GridView imgGrid;
		GridView mediaGrid;
	}

	/**
	 * date holds the month label and time holds the day number, matching how LoadDataTask splits
	 * createDate.
	 */
	class MyNote {
		String date;
		String time;
		public String noteOwnerID;
		public String noteID;
		String title;
		String mark;
		String[] photoUrls;
		ArrayMap<String, String> mediaUrls;
	}

	@SuppressLint("InlinedApi")
	private void initBijibenChange() {
		noteView = LayoutInflater.from(this).inflate(R.layout.listview_base,
				null);

		popWindowListView = (ListView) noteView.findViewById(R.id.baselist);

		popListAdapter = new NoteBookPopListAdapter(this, popItems);
		popWindowListView.setAdapter(popListAdapter);
		popWindowListView.setOnItemClickListener(this);

		int w = noteBtn.getMeasuredWidth() * 3;

		popupWindow = new PopupWindow(noteView, w, ViewGroup.LayoutParams.WRAP_CONTENT,
				false);

		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new PaintDrawable());
		popupWindow.setFocusable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_exit:
			this.finish();
			break;

		case R.id.bijibenButton:

			initBijibenChange();
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				noteBtn.setFocusable(true);
				int openwidth = noteBtn.getMeasuredWidth();
				// A negative x offset of one button width shifts the drop-down to the left of the
				// button.
				popupWindow.showAsDropDown(noteBtn, -openwidth, 0);
			}
			break;
		}
	}

	private void initImageCache() {
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, IMAGE_CACHE_DIR);
		// Passes 0.5f to the cache parameters as the share of memory that the in-memory cache may
		// use.
		cacheParams.setMemCacheSizePercent(0.5f);

		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Cancelling the previous task means AsyncTask calls its onCancelled instead of
		// onPostExecute, so its results are not merged into myNotes.
		if (task != null) {
			task.cancel(true);
		}
		task = new LoadDataTask();
		// String.valueOf turns a null item into the text "null" rather than throwing.
		String bookId = String.valueOf(popListAdapter.getItem(position));
		// The title switches to the chosen notebook's name before its notes arrive.
		titleName.setText(popListAdapter.getTitle(position));
		task.execute(bookId);
		popupWindow.dismiss();

	}
}
