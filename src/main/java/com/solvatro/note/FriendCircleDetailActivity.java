/*
 * Downloads a shared note archive for the owner, notebook and note ids passed in the intent's
 * "info" bundle, unpacks it into a local receive folder, and then shows its text, positioned
 * images, handwriting layer and attachments. Control runs from onCreate into initData, which
 * starts DownloadNoteTask; that task's onPostExecute calls showContent, which builds the
 * attachment popup and loads the note text and image layout. Image placement is queued to
 * handlerloadimg, and every layout pass re-initialises the handwriting view, re-places images and
 * redraws the custom scrollbar. The text view, handwriting view and image frame share one vertical
 * scroll offset, which viewChangeScroll keeps in step.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.adapter.AttachmentsAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.entity.DrawImg;
import com.solvatro.model.AttachmentModel;
import com.solvatro.util.AsyncImageLoaderByPath;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.LoadNote;
import com.solvatro.util.RichWordUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.BaseNote;
import com.solvatro.view.TuYa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class FriendCircleDetailActivity extends BaseActivity {
	/**
	 * Screen size comes from shared preferences in findview, defaulting to 600 by 800, and only
	 * sizes the attachment popup.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	
	private String basePath = FilePaths.RECEIVE_NOTE;
	private String noteZipFile;
	private String url;
	private String savePath;
	
	private String unzipPath;
	private int editTextHeight = 0;// 标题编辑器的高度
	private int tuyaviewheight = 0;
	private String wordsFile; // 内容文件，无论是手写模式还是键盘模式，都是xml形式的文件
	private String audiopath;
	private String videopath;
	private String photopath;
	private String otherpath;

	private String imgpath;
	private String tuyaPath;
	private DrawImg drawimg = null;
	public int editTextScrolly = 0;// 标题的滚动条位置
	private boolean edittextScrollybarisshow = false;
	public boolean isScrolly = false;
	private int maxHeight = 0;
	private int pos_img = -1;// 第几个Img的位置
	private int scrollx, scrolly;
	private boolean isFirstLoad = false;
	/**
	 * These last_* values are only read here and keep their initial values, so loadNote's first
	 * setNoteHeight call passes (int)(-1 * 1.0f) + 1 = 0.
	 */
	private int last_screenwidth = -1;// 上次保存笔记时的手机屏幕宽度
	private int last_screenheight = -1;// 上次保存笔记时的手机屏幕高度
	private int last_viewheight = -1;// 上次保存笔记时笔记控件的高度
	private float last_scale = 1.0f;// 根据屏幕比例得到的缩放比例

	/**
	 * Scrollbar thumb length is visible height squared over content height; 800 px visible over
	 * 1600 px of content gives an 800 * 800 / 1600 = 400 px thumb.
	 */
	private int scrollbar_height;// 滚动条的高度
	private String type;
	private String noteOwnerID;
	private String noteBookID;
	private String noteID;
	private String noteTitle;
	private String createDate;
	private AsyncTask<String, Long, Void> downloadNoteTask;

	private BaseNote tv_notecontent;
	private LinearLayout ll_main;
	private TextView tv_notetitle;
	private TextView tv_notedate;
	private RelativeLayout frame_img;
	private TuYa tuya;
	private ViewTreeObserver vto;
	private TextView note_scrollbar;
	private PopupWindow pop_attachment;
	private TextView draw_attachment;
	private View pop_attachment_view;
	private ListView attachment_lv;
	private List<AttachmentModel> attachmentlist;
	private AttachmentsAdapter adapt_attachment;
	/**
	 * Keys run from 0 per image, and the matching ImageView gets id key + 1000 so showimg can find
	 * it again.
	 */
	private Hashtable<Integer, DrawImg> imgpath_map;
	/**
	 * Holds the loaded image bitmaps by image index.
	 */
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft; // 用软引用图片，便于回收旧图

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_circle_sharedetail);
		initData();
		findview();
		setListeners();
	}

	/**
	 * A missing bundle shows a toast, finishes and returns; missing ids also toast and finish the
	 * activity.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getBundleExtra("info");
		if (bundle == null) {
			Toast.makeText(this, R.string.unexpect_arg, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		noteOwnerID = bundle.getString("noteOwnerID");
		noteBookID = bundle.getString("noteBookID");
		noteID = bundle.getString("noteID");
		noteTitle= bundle.getString("noteTitle");
		createDate = bundle.getString("createDate");
		if (noteOwnerID == null || noteBookID == null || noteID == null) {
			Toast.makeText(this, R.string.unexpect_arg, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		imgpath_map = new Hashtable<Integer, DrawImg>();
		bitmap_list_soft = new Hashtable<Integer, SoftReference<Bitmap>>();
		// The url and the local paths both follow owner/notebook/note, and the archive unpacks
		// under unzipPath, where word.xml, img.xml, tuya.pathinfo and the audio, video, photo and
		// other folders are expected.
		url=HttpPaths.WEB_URL+File.separator+"notes"+File.separator+noteOwnerID+File.separator+noteBookID+File.separator+noteID+".zip";
		savePath = FilePaths.RECEIVE_NOTE + File.separator + noteOwnerID
				+ File.separator + noteBookID + File.separator;
		unzipPath = savePath + File.separator + noteID;
		noteZipFile = unzipPath + ".zip";
		wordsFile = unzipPath + File.separator + "word.xml";
		audiopath = unzipPath + File.separator + "audio" + File.separator;
		videopath = unzipPath + File.separator + "video" + File.separator;
		photopath = unzipPath + File.separator + "photo" + File.separator;
		otherpath = unzipPath + File.separator + "other" + File.separator;
		imgpath = unzipPath + File.separator + "img.xml";
		tuyaPath = unzipPath + File.separator + "tuya.pathinfo";

		// Started before findview runs; onPostExecute is posted to the main thread and can only
		// run after onCreate returns, so the views exist by the time showContent touches them.
		downloadNoteTask = new DownloadNoteTask(savePath).execute(url);

	}

	@Override
	public void onBackPressed() {
		// Dismisses the progress display and cancels the download so no further progress or
		// content loading follows the back press.
		super.onBackPressed();
		dispb();
		if (downloadNoteTask != null) {
			downloadNoteTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dispb();
		if (downloadNoteTask != null) {
			downloadNoteTask.cancel(true);
		}
		// The content view's bitmap tables are emptied and dropped so their bitmaps can be
		// reclaimed before the view goes away.
		if (tv_notecontent.bitmapTables.size() > 0
				&& !tv_notecontent.bitmapTables.isEmpty()) {
			tv_notecontent.bitmapTables.clear();
			tv_notecontent.bitmapTables = null;
		}
		if (tv_notecontent.tempbitmapTables.size() > 0
				&& !tv_notecontent.tempbitmapTables.isEmpty()) {
			tv_notecontent.tempbitmapTables.clear();
			tv_notecontent.tempbitmapTables = null;
		}
		tuya.onClose();
		System.gc();
	}

	/**
	 * Progress is reported as Long values; path is the folder the archive is unpacked into.
	 */
	class DownloadNoteTask extends AsyncTask<String, Long, Void> {
		private String path;

		public DownloadNoteTask(String savePath) {
			this.path = savePath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress display through BaseActivity helpers with the loading text until
			// onPostExecute dismisses it.
			pb(FriendCircleDetailActivity.this);
			getpb();
			showPbText(getString(R.string.loding));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Exceptions in doInBackground are caught there, so this also runs after a failed
			// download and shows whatever files are on disk; a cancelled task does not reach it.
			dispb();
			showContent();

		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// values[0] is a percentage when the server sends a length, or the raw byte count
			// otherwise.
			showPbText(String.valueOf(values[0]));
		}

		@Override
		protected Void doInBackground(String... file) {
			InputStream xmlin = null;
			OutputStream os = null;
			InputStream is = null;
			try {
				// 在线程中才能执行
				File writeFile = new File(savePath);
				if (!writeFile.exists()) {
					if (!writeFile.mkdirs()) {
						Toast.makeText(FriendCircleDetailActivity.this,
								R.string.create_file_failed, Toast.LENGTH_SHORT)
								.show();
						return null;
					}
				}
				URL Url = new URL(file[0]);
				// 获取这个连接
				URLConnection conn = Url.openConnection();

				// 2.获取文件的长度
				int contentLength = conn.getContentLength();
				is = conn.getInputStream();
				os = new FileOutputStream(noteZipFile);
				int total = 0, count;
				byte[] buffer = new byte[1024];
				// Copies the archive in 1 KB chunks; with a 2048-byte archive, after 512 bytes the
				// progress is 512 / 2048 * 100 = 25.
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
					total += count;
					if (contentLength == -1) {
						publishProgress((long) total);

					} else {
						publishProgress((long) ((total / (float) contentLength) * 100f));
					}
					Log.e("debug", " long"
							+ (long) ((total / (float) contentLength) * 100f));
					// Checked after each chunk so a cancel stops the copy without waiting for the
					// whole archive.
					if (isCancelled()) {
						break;
					}
				}
				File destDir = new File(path);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				ZipInputStream inZip = new ZipInputStream(
						new FileInputStream(noteZipFile));
				try {
				ZipEntry zipEntry;
				String szName = "";
				// getNextEntry positions the stream at each entry in turn; reads below then return
				// only that entry's bytes.
				while ((zipEntry = inZip.getNextEntry()) != null) {
					szName = zipEntry.getName();

					// Directory names starting with the fixed prefix become "tmp"; others lose
					// their trailing slash, so "audio/" becomes "audio".
					if (zipEntry.isDirectory()) {
						if (szName.startsWith("0fe7e104-7aa7-4ca9-bba3-7a8f965e33af")) {
							szName = "tmp";
						} else {
							szName = szName.substring(0, szName.length() - 1);
						}

						File folder = new File(path + File.separator + szName);
						folder.mkdirs();
					} else {
						// The same fixed prefix is swapped for "tmp" in file entry names, so files
						// land under the folder created above.
						if (szName.startsWith("0fe7e104-7aa7-4ca9-bba3-7a8f965e33af")) {
							szName = szName.replace("0fe7e104-7aa7-4ca9-bba3-7a8f965e33af", "tmp");
						}
						File file1 = new File(path + File.separator + szName);
						// 跳过解压到目标目录之外的条目
						if (!file1.getCanonicalPath().startsWith(
								new File(path).getCanonicalPath() + File.separator)) {
							continue;
						}
						// Parent folders are created first because a file entry can appear before
						// or without its directory entry.
						if (!file1.getParentFile().exists()) {
							file1.getParentFile().mkdirs();
						}
						file1.createNewFile();
						// 获取文件的输出流
						FileOutputStream out = new FileOutputStream(file1);
						try {
						int len;
						// inZip.read returns -1 at the end of the current entry, not the whole
						// archive, so each loop copies exactly one file.
						byte[] buffer1 = new byte[1024 * 1024];
						// 读取（字节）字节到缓冲区
						while ((len = inZip.read(buffer1)) != -1) {
							// 从缓冲区（0）位置写入（字节）字节
							out.write(buffer1, 0, len);
							out.flush();
							if (isCancelled()) {
								break;
							}
						}
						} finally {
							out.close();
						}
					}
				}
				} finally {
					inZip.close();
				}
				// Parses word.xml once in the background; a missing or malformed file lands in the
				// catch below rather than failing the task.
				xmlin = new FileInputStream(new File(wordsFile));
				RichWordUtil.RichWords RichWords = RichWordUtil
						.parseXML(xmlin);
				RichWords.getWordsTotal();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (xmlin != null) {
					try {
						xmlin.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}

			return null;
		}

	}

	private void findview() {
		ll_main = (LinearLayout) findViewById(R.id.ll_main);
		tv_notetitle = (TextView) findViewById(R.id.tv_notetitle);
		draw_attachment = (TextView) findViewById(R.id.draw_attachment);
		tv_notedate = (TextView) findViewById(R.id.tv_notedate);
		tv_notecontent = (BaseNote) findViewById(R.id.tv_notecontent);
		tuya = (TuYa) findViewById(R.id.tuya);
		frame_img = (RelativeLayout) findViewById(R.id.frame_img);
		note_scrollbar = (TextView) findViewById(R.id.note_scrollbar);
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP,
				MODE_PRIVATE);
		// 获取当前高度和宽度
		screenWidth = sp.getInt(StaticUtil.SCREEN_WIDTH, 600);
		screenHeight = sp.getInt(StaticUtil.SCREEN_HEIGHT, 800);
		Log.e("屏幕宽度", screenWidth + "");
		// Observer used by setListeners to react to each layout of the content view.
		vto = tv_notecontent.getViewTreeObserver();
		tv_notetitle.setText(noteTitle);
		tv_notedate.setText(createDate);
	}

	/* 设置监听 */
	private void setListeners() {

		// Fires after every layout pass and is never removed, so images, handwriting and scrollbar
		// are re-synced whenever the view is measured again.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// The measured height of the content view is the visible window height used in
				// every scrollbar formula.
				editTextHeight = tv_notecontent.getMeasuredHeight();
				maxHeight = editTextHeight;
				initTuya();
				showimg();// 加快手写笔记加载图片

				viewChangeScroll();

			}
		});

		tv_notecontent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text edits schedule mRunnableScrolly rather than redrawing the scrollbar at
				// once.
				checkScrolly(false);
			}
		});

	}

	/* 加载附件 */
	private void loadFile() {

		// Builds the attachment popup from files in the four media folders, tagging them with type
		// codes "0" to "3" for audio, video, photo and other.
		pop_attachment_view = LayoutInflater.from(this).inflate(
				R.layout.draw_attachment, null);
		TextView title = (TextView) pop_attachment_view
				.findViewById(R.id.edittextdialog_title);
		title.setText(getResources().getString(R.string.draw_attachment));
		TextView tips = (TextView) pop_attachment_view.findViewById(R.id.tips);
		attachment_lv = (ListView) pop_attachment_view
				.findViewById(R.id.list_attachment);
		attachmentlist = new ArrayList<AttachmentModel>();
		if (audiopath != null) {
			FileUtil.getFileList(new File(audiopath), attachmentlist, "0");
		}
		if (videopath != null) {
			FileUtil.getFileList(new File(videopath), attachmentlist, "1");
		}
		if (photopath != null) {
			FileUtil.getFileList(new File(photopath), attachmentlist, "2");
		}
		if (otherpath != null) {
			FileUtil.getFileList(new File(otherpath), attachmentlist, "3");
		}
		// With no attachments a hint is shown; otherwise the attachment button switches to its
		// highlighted drawable.
		if (attachmentlist == null || attachmentlist.size() == 0) {
			tips.setVisibility(View.VISIBLE);
			tips.setText(getResources().getString(R.string.draw_attachment_tips));
		} else {
			draw_attachment.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.attachmentred));
			tips.setVisibility(View.GONE);
		}

		adapt_attachment = new AttachmentsAdapter(this, attachmentlist, false,
				null, null);
		attachment_lv.setAdapter(adapt_attachment);
		// Popup is 90% of screen width and half its height; 600 by 800 gives 540 by 400.
		int w = screenWidth * 9 / 10;
		int h = screenHeight / 2;
		// The empty BitmapDrawable background together with setOutsideTouchable lets a touch
		// outside close the popup.
		pop_attachment = new PopupWindow(pop_attachment_view, w, h, false);
		pop_attachment.setBackgroundDrawable(new BitmapDrawable());
		pop_attachment.setOutsideTouchable(true);
		pop_attachment
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// Closing the popup stops any attachment audio that is still playing.
						if (adapt_attachment.mPlayer != null
								&& adapt_attachment.isplay) {
							adapt_attachment.playfinish();
						}
					}
				});
		pop_attachment.setFocusable(true);
	}

	private void showContent() {
		try {
			// Attachments are set up before the text so the popup exists even if note loading
			// throws, which is caught here.
			loadFile();
			loadNote();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showimg() {

		try {
			// Positions each already added image by its stored box; indices with no entry are
			// skipped.
			if (imgpath_map != null && imgpath_map.size() > 0) {

				for (int i = 0; i < imgpath_map.size(); i++) {

					drawimg = new DrawImg();
					drawimg = imgpath_map.get(i);
					if (drawimg == null)
						continue;
					// An image whose view has not been added yet yields null here, and the
					// NullPointerException caught below ends this pass; the next layout pass tries
					// again.
					ImageView img = (ImageView) findViewById(i + 1000);

					img.layout(drawimg.getX(), drawimg.getY(), drawimg.getX()
							+ drawimg.getWidth(),
							drawimg.getY() + drawimg.getHeight());

				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AsyncImageLoaderByPath asy = new AsyncImageLoaderByPath(this);
	/**
	 * Runs on the main thread after loadNote posts to it, scaling each image box by last_scale and
	 * loading its bitmap asynchronously.
	 */
	Handler handlerloadimg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("缩放比例大小", last_scale + "");

			if (imgpath_map != null) {
				pos_img = imgpath_map.size() - 1;
				for (int i = 0; i < imgpath_map.size(); i++) {
					final int num = i;
					// Content height is captured before loading starts so each callback compares
					// against the height at request time.
					final int hh = getTheViewHeight();
					drawimg = new DrawImg();
					drawimg = imgpath_map.get(i);
					if (drawimg.getPath() == null
							|| drawimg.getPath().length() == 0) {
						continue;
					}
					// Sizes and offsets are rescaled in place, so a 200 px wide image at scale 1.5
					// is stored as 300 px.
					drawimg.setWidth((int) (drawimg.getWidth() * last_scale));
					drawimg.setHeight((int) (drawimg.getHeight() * last_scale));
					drawimg.setX((int) (drawimg.getX() * last_scale));
					drawimg.setY((int) (drawimg.getY() * last_scale));
					drawimg.setSfwidth((int) (drawimg.getSfwidth() * last_scale));

					final DrawImg loadedimg = drawimg;
					final ImageView imgview = new ImageView(
							FriendCircleDetailActivity.this);
					asy.loadBitmapByPath(drawimg.getPath(), imgview,
							drawimg.getWidth(), drawimg.getHeight(),
							new AsyncImageLoaderByPath.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,
										ImageView imageView, String imageUrl) {
									if (imageBitmap != null) {
										// The id key + 1000 is what showimg later looks up to
										// re-place this view.
										imageView.setId(num + 1000);
										imageView.setImageBitmap(imageBitmap);
										frame_img.addView(imageView);
										bitmap_list_soft.put(num,
												new SoftReference<Bitmap>(
														imageBitmap));
										// An image reaching past the content grows the note; y
										// 1500 plus height 300 gives 1800 > 1600, so the thumb
										// becomes 800 * 800 / 1800 = 355.
										int imgheight = loadedimg.getY()
												+ loadedimg.getHeight();
										if (imgheight > hh) {
											scrollbar_height = editTextHeight
													* editTextHeight
													/ imgheight;
										
											tv_notecontent
													.setNoteHeight(imgheight);
											viewChangeScroll();
										}
									}
								}
							});
				}
			}

			// Snaps the note to the scaled saved height when it is within 5 px of the current
			// content height.
			float viewheight = last_viewheight * last_scale;
			if (Math.abs(viewheight - getTheViewHeight()) <= 5) {
				tv_notecontent.setNoteHeight((int) viewheight);
			}

			// The thumb is only recomputed when content and visible heights differ by 3 px or
			// more.
			if (Math.abs(getTheViewHeight() - editTextHeight) >= 3) {
				scrollbar_height = editTextHeight * editTextHeight
						/ getTheViewHeight();
			
			}

			viewChangeScroll();
		}
	};

	private void loadNote() {
		InputStream in = null;
		// Sets a starting note height before text is inserted; the text is parsed with the current
		// line height so its layout matches this view.
		tv_notecontent.setNoteHeight((int) (last_viewheight * last_scale) + 1);
		int fontHeight = tv_notecontent.getLineHeight();
		try {
			in = new FileInputStream(new File(wordsFile));
			RichWordUtil.RichWords RichWords = RichWordUtil.parseXML(in, fontHeight);
			tv_notecontent.insertIntoEditText(RichWords.getWords(), 0);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// This local holds the content height from getTheViewHeight, not the measured field of the
		// same name.
		int editTextHeight = getTheViewHeight();

		// With a non-unit scale the note takes the larger of the scaled saved height and the
		// current content height.
		if (last_scale != 1.0f) {
			int viewheight = (int) (last_viewheight * last_scale);
			if (viewheight > editTextHeight) {
				tv_notecontent.setNoteHeight(viewheight);
			} else {
				tv_notecontent.setNoteHeight(editTextHeight);
			}
		}

		try {
			File imgfile = new File(imgpath);
			// img.xml is optional; when present the image map is loaded and a message is queued,
			// so image work runs after loadNote returns.
			if (imgfile.exists()) {
				InputStream input = new FileInputStream(imgfile);
				imgpath_map = LoadNote.loadimg(input, photopath);
				handlerloadimg.sendMessage(new Message());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void initTuya() {
		// Gives the handwriting view the visible height, its path file and the saved scale and
		// height so strokes line up with the text.
		tuya.init(editTextHeight, tuyaPath, last_scale, last_viewheight);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops attachment playback and finishes the activity; returning false leaves the key
		// unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (adapt_attachment != null && adapt_attachment.mPlayer != null
					&& adapt_attachment.isplay) {
				adapt_attachment.playfinish();
			}
			finish();
		}
		return false;
	}

	@SuppressLint("NewApi")
	private void scrollChangeView() {
		try {
			// Leftover pixels after whole lines; 800 % (40 + 1) = 21 for a 40 px line height.
			int hintdep = editTextHeight % (tv_notecontent.getLineHeight() + 1);

			int scrollpos = note_scrollbar.getBottom() - scrollbar_height / 2;

			int hh = getTheViewHeight();
			// Scales the thumb centre to content; centre 600 with hh 1600 and height 800 gives
			// 1200, minus 400 gives y = 800.
			int y = scrollpos * hh / editTextHeight;
			y -= editTextHeight / 2;
			// y is clamped between -hintdep and hh - scrollbar_height + hintdep.
			if (y < -hintdep) {
				y = -hintdep;
			}
			if (y > hh - scrollbar_height + hintdep) {
				y = hh - scrollbar_height + hintdep;
			}
			tv_notecontent.setScrollY(y);
			tuya.setScrollY(y);
			frame_img.setScrollY(y);

		} catch (Exception e) {
		}
	}

	/***
	 * 检查文本滚动条位置
	 * 
	 */

	private void checkScrolly(boolean flag) {
		// Only when content is taller than the view does the scrollbar need a new length and
		// position.
		int hh = getTheViewHeight();
		// 当手写区域大于标题编辑器，才显示手写和滚动条
		if (hh > editTextHeight) {

			scrollbar_height = editTextHeight * editTextHeight / hh;
			editTextScrolly = tv_notecontent.getScrollY();
			// true redraws at once; false defers to the runnable so a scroll in progress can
			// settle.
			if (flag == true) {
				viewChangeScroll();
			} else {
				handlerScrolly.postDelayed(mRunnableScrolly, 1);
			}

		}

	}

	Handler handlerScrolly = new Handler();

	/**
	 * The flag alternates: a run that finds it true clears it and retries after 10 ms, one that
	 * finds it false sets it and redraws; a changed scroll offset forces the redraw branch.
	 */
	Runnable mRunnableScrolly = new Runnable() {
		@Override
		public void run() {

			// 判断滚动坐标停止滚动
			if (tv_notecontent.getScrollY() != editTextScrolly) {
				isScrolly = false;
			}
			if (isScrolly) {
				isScrolly = false;
				handlerScrolly.postDelayed(mRunnableScrolly, 10);
			} else {
				isScrolly = true;
				handlerScrolly.removeCallbacks(mRunnableScrolly);
				viewChangeScroll();
			}
		}
	};

	/**
	 * Copies the text view's scroll offset to the image frame and handwriting view, then places
	 * the scrollbar thumb to match.
	 */
	@SuppressLint("NewApi")
	private void viewChangeScroll() {
		tv_notecontent.setMovementMethod(ScrollingMovementMethod.getInstance());

		// 1 java实现方式这个不必加，android:gravity="top"方式它会颠倒
		int hintdep = editTextHeight % (tv_notecontent.getLineHeight() + 1);

		int hh = getTheViewHeight();
		int etscrolly = tv_notecontent.getScrollY();
		// 2 java实现方式这个不必加，android:gravity="top"方式它会颠倒
		frame_img.setScrollY(etscrolly);
		tuya.setScrollY(etscrolly);

		// Uses the centre of the visible window; height 800, scroll 400 and hh 1600 give 800,
		// scaled to 400, so the thumb spans 200 to 600 plus hintdep.
		etscrolly += (editTextHeight / 2);

		int scrollybar = (editTextHeight * etscrolly) / hh;

		int top = scrollybar - (scrollbar_height / 2) + hintdep;
		int bottom = scrollybar + (scrollbar_height / 2) + hintdep;
		// Clamps keep the thumb inside the view and at least scrollbar_height tall at the top.
		if (top < 0)
			top = 0;

		if (bottom > editTextHeight)
			bottom = editTextHeight;

		if (bottom < scrollbar_height)
			bottom = scrollbar_height;

		note_scrollbar.layout(note_scrollbar.getLeft(), top,
				note_scrollbar.getRight(), bottom);

		return;
	}

	/**
	 * Content height is the larger of lines times (line height + 1) and the note height; 30 lines
	 * of 40 px give 1230, so a 1600 note height wins.
	 */
	public int getTheViewHeight() {
		int hh = tv_notecontent.getLineCount()
				* (tv_notecontent.getLineHeight() + 1);
		if (hh < tv_notecontent.getNoteHeight()) {
			hh = tv_notecontent.getNoteHeight();
		}

		return hh;
	}
}
