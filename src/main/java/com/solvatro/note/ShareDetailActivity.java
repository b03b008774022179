/*
 * Shows one shared note read-only. It picks a local storage root from the share type and, when the
 * note is not stored locally, asks the server for its metadata. It then downloads and unzips the
 * note archive and fills the content view, image frame and handwriting layer from word.xml,
 * img.xml and tuya.pathinfo. Control passes through handlers: showNoteInfoHandler,
 * downloadhandler, unZipHandler, then showContent, loadThread, loadBianLi and handlerloadimg, with
 * handlerloadedittext hiding the progress box. The fields noteInfo, basePath and last_scale, and
 * the flags isNeedUnZip, isDownLoading and isUnZiping, are shared and decide which step runs next.
 * The content view, handwriting layer and image frame always share one scroll offset, and
 * note_scrollbar is both the scroll indicator and a draggable thumb.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.AttachmentsAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.BaseBean;
import com.solvatro.entity.DrawImg;
import com.solvatro.entity.LoadNoteEntity;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.model.AttachmentModel;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.AsyncImageLoaderByPath;
import com.solvatro.util.DataUtil;
import com.solvatro.util.DownLoadFile;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.LoadNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UnZipUtil;
import com.solvatro.view.BaseNote;
import com.solvatro.view.TuYa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listens to clicks on the back arrow, the comment tag and the attachment button, and to touches
 * on note_scrollbar for dragging.
 */
@SuppressLint("HandlerLeak")
public class ShareDetailActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Read from SharedPreferences in findview, defaulting to 600 by 800; the width feeds
	 * last_scale and both feed the attachment popup size.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * onCreate may switch this to FilePaths.NOTE or FilePaths.PUBLIC_NOTE before any path is
	 * built; every archive, folder and file path here has the form
	 * basePath/userID/noteBookID/noteID.
	 */
	private String basePath = FilePaths.RECEIVE_NOTE;
	private LinearLayout ll_main;
	private ImageView ivSync;
	private ImageView ivAdd;
	private ImageView iv_logo;
	private TextView tvNotename;
	private TextView tvSigntag;
	private TextView tv_notetitle;
	private TextView tv_notedate;
	private BaseNote tv_notecontent;
	/**
	 * 附件布局
	 */
	private TextView draw_attachment;
	/**
	 * 附件弹出框
	 */
	private PopupWindow pop_attachment;
	/**
	 * 附件view
	 */
	private View pop_attachment_view;
	private ListView attachment_lv;
	private AttachmentsAdapter adapt_attachment;
	/**
	 * 附件路径
	 */
	private String audiopath;
	/**
	 * Like audiopath, these are set only by initPath and are read by loadFile as the folders to
	 * scan.
	 */
	private String videopath;
	private String photopath;
	private String otherpath;
	private String noteinfopath;
	private List<AttachmentModel> attachmentlist;

	/**
	 * 图片路径组合
	 */
	private Hashtable<Integer, DrawImg> imgpath_map;
	/**
	 * 已经加载图片的图片资源 防止内存溢出
	 */
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft;
	/**
	 * Measured height of the content view, refreshed on every layout pass; it is the visible
	 * height in all scroll math and stays 0 until the first layout.
	 */
	private int editTextHeight = 0;
	private int tuyaviewheight = 0;

	/**
	 * Compared against "myshare", "receiveshare" and "publicshare" to choose the title, the red
	 * dot and the storage root.
	 */
	private String type;
	private Share share;
	private NoteInfo noteInfo;

	private ShareDetailActivity context;
	private NoteInfoDao noteInfoDao;
	private UserDao userDao;

	private ShareDao shareDao;

	/**
	 * 手写块
	 */
	private TuYa tuya;
	/**
	 * 手写图片
	 */
	private DrawImg drawimg = null;
	private TextView note_scrollbar;
	private RelativeLayout frame_img;
	/**
	 * Scroll offset recorded by checkScrolly; mRunnableScrolly compares the current offset against
	 * it to tell whether scrolling has stopped.
	 */
	public int editTextScrolly = 0;
	private boolean edittextScrollybarisshow = false;
	public boolean isScrolly = false;
	private ViewTreeObserver vto;
	private int maxHeight = 0;

	private WelApplication application;
	/**
	 * Makes the layout listener call initTuya once; showContent sets it back to true so the
	 * handwriting is loaded again after the unzip.
	 */
	private boolean isFirstTuya = true;
	private boolean isLoadTuya = false;
	private DownLoadFile dlFile;
	/**
	 * Full path of the zip being downloaded, set by downLoadFile; downloadhandler deletes this
	 * file on failure or stop.
	 */
	private String loadFileName = "";
	// 文件是否需要解压
	private boolean isNeedUnZip = false;
	// 是否正在下载
	private boolean isDownLoading = false;
	// 是否正在解压
	private boolean isUnZiping = false;
	/**
	 * Set by handlerloadimg to the last index in imgpath_map.
	 */
	private int pos_img = -1;

	private List<LoadNoteEntity> list_load = null;
	private boolean isFirstLoad = false; // 第一次加载
	/**
	 * Screen width, screen height and view height stored with the note. last_scale is the current
	 * width over the stored width: a note saved at 480 and shown at 720 gets 1.5, so a stored view
	 * height of 1000 becomes 1500.
	 */
	private int last_screenwidth = -1;
	private int last_screenheight = -1;
	private int last_viewheight = -1;
	private float last_scale = 1.0f;
	private User loginUser;

	/**
	 * Receives the reply to getData from AsyRequestObject; msg.obj is JSON text whose "result"
	 * object holds "error", "errorMessage" and "data".
	 */
	Handler showNoteInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject result = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
					dispb();
				} else {
					// The scale is taken from the noteInfo prepared by getData, before "data"
					// replaces it.
					getScale();
					JSONObject data = result.getJSONObject("data");
					// The share record is updated on every successful reply, whether or not note
					// data came back.
					shareDao.updateShareDetail(share, loginUser);
					if (data != null) {
						noteInfo = JSON.parseObject(data.toString(),
								NoteInfo.class);
						// Paths are rebuilt because the server copy carries the user and notebook
						// IDs that a stub from getData lacks.
						initPath();
						NoteInfo oldnoteInfo = noteInfoDao.getById(noteInfo
								.getNoteID());
						if (oldnoteInfo != null) {
							// An existing local record gets lastSynVer set to curSynVer so it
							// counts as in sync, and is then updated by the "noteID" key.
							noteInfo.setLastSynVer(noteInfo.getCurSynVer());
							noteInfoDao.updateBybean(noteInfo,
									BaseBean.NOTEINFO, "noteID");
						} else {
							noteInfoDao.insertBybean(noteInfo,
									BaseBean.NOTEINFO);
						}
						// Forces loadData to unzip the fresh archive even if the folder exists,
						// and makes unZipHandler close the screen on failure instead of
						// downloading again.
						isNeedUnZip = true;
						downLoadFile();
					} else {
						// Without data, the zip already stored under basePath is used, and it is
						// downloaded only when absent.
						File file = new File(basePath + "/" + noteInfo.getUserID()
								+ "/" + noteInfo.getNoteBookID() + "/"
								+ noteInfo.getNoteID() + ".zip");
						if (!file.exists()) {
							isNeedUnZip = true;
							downLoadFile();
						} else {
							// isNeedUnZip keeps its current value here, so loadData shows an
							// existing folder directly or unzips; if that unzip fails,
							// unZipHandler downloads once.
							showPbText("正在解压文件");
							loadData();
						}
					}
				}
			} else {
				// A reply without a "result" object is treated as a network error.
				dispb();
				Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findview must run first: it reads the intent extras, creates the DAOs and loginUser, and
		// registers the layout listener that all later branches rely on.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sharedetail);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		context = this;
		findview();
		initDrawRelated();
		addEditTextListener();
		// The user's own notes are already stored under FilePaths.NOTE, so nothing is downloaded
		// unless the note is missing locally.
		// isFirstLoad defers loadData until the first layout pass, when view heights are known.
		if (type != null && type.equals("myshare")) {
			basePath = FilePaths.NOTE;
			noteInfo = noteInfoDao.getNoteInfoById(share.getNoteID());
			if (noteInfo != null) {
				getScale();
				getpb();
				isNeedUnZip = false;
				isFirstLoad = true;
			} else {
				getData();
			}
		} else if (type != null && type.equals("publicshare")) {
			// A public share owned by the viewer is read from the owner's own note folder, like
			// "myshare".
			if (share.getNoteOwnerID().equals(loginUser.getUserID())) {
				basePath = FilePaths.NOTE;
				noteInfo = noteInfoDao.getNoteInfoById(share.getNoteID());
				if (noteInfo != null) {
					getScale();
					getpb();
					isNeedUnZip = false;
					isFirstLoad = true;
				} else {
					getData();
				}
			} else {
				// Other users' public notes are kept under their own root and always come from the
				// server.
				basePath = FilePaths.PUBLIC_NOTE;
				getData();
			}
		} else {
			getData();
		}
		// initPath needs noteInfo, which every branch above sets synchronously before this call
		// (getData at least to a stub holding the note ID).
		initPath();
		// 阅读人数
		for (Share s : application.getPublicshares()) {
			// Only the cached list in the application is changed, and a viewer reading their own
			// share is not counted.
			if (s.getShareID().equals(share.getShareID())
					&& !s.getNoteOwnerID().equals(loginUser.getUserID())) {
				s.setReadCount(s.getReadCount() + 1);
			}
		}
	}

	/**
	 * 获取各种参数
	 */
	private void getScale() {
		// For example, a stored width of 480 on a 720 screen gives 1.5; a stored width of 0 falls
		// back to 1.0 instead of dividing by zero.
		last_screenwidth = noteInfo.getScreenWidth();
		last_screenheight = noteInfo.getScreenHeight();
		last_viewheight = noteInfo.getViewHeight();
		if (last_screenwidth != 0) {
			last_scale = (float) screenWidth / (float) last_screenwidth;
		} else {
			last_scale = 1.0f;
		}
		isLoadTuya = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Besides finding views, this loads the screen size, share, type, login user and DAOs, and
	 * hooks the layout listener; onCreate depends on all of these being set.
	 */
	private void findview() {
		pb(this);

		tvSigntag = (TextView) findViewById(R.id.tv_signtag);
		tvNotename = (TextView) findViewById(R.id.tv_notename);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);

		iv_logo.setBackgroundResource(R.drawable.back_arrow);
		ivSync.setVisibility(View.GONE);
		ivAdd.setVisibility(View.GONE);
		tvSigntag.setVisibility(View.VISIBLE);
		tvNotename.setVisibility(View.VISIBLE);
		tvSigntag
				.setText(getResources().getString(R.string.view_comment));
		tvNotename.setText(getResources().getString(R.string.show_receivenote));
		iv_logo.setOnClickListener(this);
		ll_main = (LinearLayout) findViewById(R.id.ll_main);
		tv_notetitle = (TextView) findViewById(R.id.tv_notetitle);
		/**
		 * 附件控件初始化
		 */
		draw_attachment = (TextView) findViewById(R.id.draw_attachment);
		tv_notedate = (TextView) findViewById(R.id.tv_notedate);
		tv_notecontent = (BaseNote) findViewById(R.id.tv_notecontent);

		tuya = (TuYa) findViewById(R.id.tuya);
		frame_img = (RelativeLayout) findViewById(R.id.frame_img);
		note_scrollbar = (TextView) findViewById(R.id.note_scrollbar);
		note_scrollbar.setClickable(true);
		note_scrollbar.setOnTouchListener(this);

		tvSigntag.setOnClickListener(this);
		draw_attachment.setOnClickListener(this);

		// 屏幕尺寸
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP, 0);
		// The fallback sizes are used only when the preferences hold no stored values.
		screenWidth = sp.getInt(StaticUtil.SCREEN_WIDTH, 600);
		screenHeight = sp.getInt(StaticUtil.SCREEN_HEIGHT, 800);
		Log.e("屏幕宽度", screenWidth + "");

		Bundle bundle = getIntent().getExtras();
		share = (Share) bundle.getSerializable("share");
		type = bundle.getString("type");
		if (type != null && type.equals("myshare")) {
			tvNotename.setText(getResources().getString(R.string.show_mynote));
			// A cmtIsRead of 0 marks unread comments with a red dot on the comment tag, for
			// "myshare" and "receiveshare" only; onClick clears it.
			if (share.getCmtIsRead() == 0) {
				Drawable redDian = getResources().getDrawable(
						R.drawable.red_dian);
				redDian.setBounds(0, 0, redDian.getMinimumWidth(),
						redDian.getMinimumHeight());
				tvSigntag.setCompoundDrawables(null, null, redDian, null);
			}
		}
		if (type != null && type.equals("receiveshare")) {
			if (share.getCmtIsRead() == 0) {
				Drawable redDian = getResources().getDrawable(
						R.drawable.red_dian);
				redDian.setBounds(0, 0, redDian.getMinimumWidth(),
						redDian.getMinimumHeight());
				tvSigntag.setCompoundDrawables(null, null, redDian, null);
			}
		}
		if (type != null && type.equals("publicshare")) {
			tvNotename.setText(getResources().getString(
					R.string.show_publicnote));
		}
		SetUserDao(this);
		loginUser = getLoginUser();
		noteInfoDao = new NoteInfoDao(this);
		userDao = new UserDao(this);
		shareDao = new ShareDao(this);
		vto = tv_notecontent.getViewTreeObserver();
		// The listener stays registered, so every layout pass re-measures the view, places the
		// images again and resyncs the scrollbar; the first load and the handwriting setup run
		// once each through their flags.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				editTextHeight = tv_notecontent.getMeasuredHeight();
				maxHeight = editTextHeight;
				if (isFirstLoad) {
					isFirstLoad = false;
					loadData();
				}
				if (isFirstTuya) {
					isFirstTuya = false;
					initTuya();
				}
				showimg();
				viewChangeScroll();
			}
		});
	}

	/**
	 * 初始化图片相关集合
	 */
	private void initDrawRelated() {
		// Keys are image indices 0 to n-1; the image view for index i gets the id i + 1000.
		imgpath_map = new Hashtable<Integer, DrawImg>();
		bitmap_list_soft = new Hashtable<Integer, SoftReference<Bitmap>>();
	}

	/**
	 * 给编辑框添加滑动事件
	 */
	private void addEditTextListener() {
		tv_notecontent.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Each text change schedules a delayed scroll check, so the thumb follows content that
			// grows while the note loads.
			public void afterTextChanged(Editable s) {
				checkScrolly(false);
			}
		});
	}

	/**
	 * 查询笔记内容信息
	 */
	private void getData() {
		// Shows progress, sends the login user and noteInfo as JSON to note_getNoteInfo.action on
		// a request thread, and gets the reply through showNoteInfoHandler; with no network it
		// shows a toast and hides progress.
		getpb();
		// Public shares take noteInfo from the application's cached list, other shares from the
		// local database. When neither has the note, a stub holding only the note ID is sent, so
		// the request always has an ID.
		if (type.equals("publicshare")) {
			for (NoteInfo ni : application.getPublicNoteInfos()) {
				// The loop does not stop at a match, so if several cached notes share the ID the
				// last one wins.
				if (ni.getNoteID().equals(share.getNoteID())) {
					noteInfo = ni;
				}
			}
		} else {
			noteInfo = noteInfoDao.getNoteInfoById(share.getNoteID());
		}
		if (noteInfo == null) {
			noteInfo = new NoteInfo();
			noteInfo.setNoteID(share.getNoteID());
		}
		String userInfo = JSON.toJSONString(loginUser);
		String noteInfoStr = JSON.toJSONString(noteInfo);
		if (new HttpConnectManager(this).checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			BasicNameValuePair bnvp = new BasicNameValuePair("userInfo",
					userInfo);
			BasicNameValuePair bnvp1 = new BasicNameValuePair("noteInfoStr",
					noteInfoStr);
			params.add(bnvp);
			params.add(bnvp1);
			// 创建请求线程，并传入请求的URL，请求参数以及用于更新界面的handler
			String URL = HttpPaths.WEB_URL + "/note/note_getNoteInfo.action";
			AsyRequestObject aro = new AsyRequestObject(this, URL,
					showNoteInfoHandler, params);
			aro.start();
		} else {
			Toast.makeText(this, R.string.no_webnet, Toast.LENGTH_SHORT).show();
			dispb();
		}
	}

	/**
	 * 初始化路径
	 */
	private void initPath() {
		// For user U1, notebook B2 and note N3 this gives basePath/U1/B2/N3/audio/, and the next
		// three use video, photo and other in the same way.
		audiopath = basePath + File.separator + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
				+ File.separator + "audio" + File.separator;
		videopath = basePath + File.separator + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
				+ File.separator + "video" + File.separator;
		photopath = basePath + File.separator + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
				+ File.separator + "photo" + File.separator;
		otherpath = basePath + File.separator + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
				+ File.separator + "other" + File.separator;
	}

	/**
	 * 初始化附件
	 */
	private void loadFile() {
		// Builds a new popup on every call by scanning the four attachment folders with type codes
		// "0" to "3". Any file found turns the attachment button red and hides the tip.
		pop_attachment_view = LayoutInflater.from(ShareDetailActivity.this)
				.inflate(R.layout.draw_attachment, null);
		TextView title = (TextView) pop_attachment_view
				.findViewById(R.id.edittextdialog_title);
		title.setText(getResources().getString(R.string.draw_attachment));
		TextView tips = (TextView) pop_attachment_view
				.findViewById(R.id.tips);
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
		if (attachmentlist != null && attachmentlist.size() != 0) {
			draw_attachment.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.attachmentred));
			tips.setVisibility(View.GONE);
		} else {
			tips.setVisibility(View.VISIBLE);
			tips.setText(getResources().getString(
					R.string.draw_attachment_tips));
		}
		adapt_attachment = new AttachmentsAdapter(ShareDetailActivity.this,
				attachmentlist, false, null, null);
		attachment_lv.setAdapter(adapt_attachment);
		// The popup is 90% of the screen width and half its height, so a 720 by 1280 screen gives
		// 648 by 640.
		int w = screenWidth * 9 / 10;
		int h = screenHeight / 2;
		pop_attachment = new PopupWindow(pop_attachment_view, w, h, false);
		// A background drawable together with outside touch lets a tap outside the popup dismiss
		// it.
		pop_attachment.setBackgroundDrawable(new BitmapDrawable());
		pop_attachment.setOutsideTouchable(true);
		pop_attachment.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Closing the popup stops any audio the adapter is playing.
				if (adapt_attachment.mPlayer != null
						&& adapt_attachment.isplay) {
					adapt_attachment.playfinish();
				}
			}
		});
		pop_attachment.setFocusable(true);
	}

	/**
	 * 加载解压文件
	 */
	private void loadData() {
		// isUnZiping makes showContent do nothing until the unzip reports back. An existing folder
		// is shown directly only when no fresh unzip is needed; otherwise UnZipUtil unpacks the
		// zip into the notebook folder on its own thread and reports to unZipHandler.
		isUnZiping = true;
		// 检查是否已解压
		String parentPath = basePath + "/" + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID();
		File parentFile = new File(parentPath);
		if (!isNeedUnZip && parentFile.exists()) {
			isUnZiping = false;
			showContent();
		} else {
			// 否则就是下载文件后再解压
			UnZipUtil unZipUtil = new UnZipUtil(parentPath + ".zip",
					basePath + "/" + noteInfo.getUserID() + "/"
							+ noteInfo.getNoteBookID(), unZipHandler,
					noteInfo.getTitle());
			unZipUtil.start();
		}
	}

	/**
	 * Sets the title, the first 10 characters of the creation date and the background picked by
	 * the numeric BackGround index. It then starts parsing the content and builds the attachment
	 * popup. A shorter date, a non-numeric background or an index outside DRAW_IMG throws into the
	 * catch, which only hides progress.
	 */
	private void showContent() {
		if (!isUnZiping) {
			isFirstTuya = true;
			showPbText("正在加载笔记信息...");
			try {
				// 标题
				tv_notetitle.setText(noteInfo
						.getTitle());
				// 日期
				tv_notedate.setText(noteInfo
						.getCreateDate().substring(0, 10));
				// 背景
				int posBackground = Integer.parseInt(noteInfo
						.getBackGround());
				ll_main.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);
				// 笔记内容
				loadThread();
				// 附件
				loadFile();
				// 关闭进度框
				Message msg = new Message();
				// arg1 202 tells handlerloadedittext to hide the progress box 500 ms later, after
				// loading has started.
				msg.arg1 = 202;
				handlerloadedittext.sendMessageDelayed(msg, 500);
			} catch (Exception e) {
				e.printStackTrace();
				dispb();
			}
		}
	}

	/**
	 * 解析word.xml
	 */
	private void parseNoteFile() {
		// If word.xml is absent, list_load keeps its old value and loadBianLi inserts nothing.
		try {
			String path = basePath + "/" + noteInfo.getUserID() + "/"
					+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
					+ "/word.xml";
			File file = new File(path);
			if (file.exists()) {
				InputStream inputStream = new FileInputStream(file);
				list_load = LoadNote.loadnote(inputStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parsing runs on a worker thread, and the result is applied by loadBianLi on the UI thread
	 * because it changes views.
	 */
	private void loadThread() {
		Thread loadBiJiThread = new Thread() {
			public void run() {
				try {
					// 解析笔记文件
					parseNoteFile();
					// 文本框只能在主线程里改
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								loadBianLi();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		loadBiJiThread.start();
	}

	/**
	 * 图片等
	 */
	private void showimg() {
		// 图片，画线
		try {
			// Runs from the layout listener after each layout, so the positions set here replace
			// those the frame's own layout gave. An image whose view is not yet added makes
			// findViewById return null, and that is caught.
			if (imgpath_map != null && imgpath_map.size() > 0) {
				for (int i = 0; i < imgpath_map.size(); i++) {
					drawimg = new DrawImg();
					drawimg = imgpath_map.get(i);
					if (drawimg != null) {
						ImageView img = (ImageView) findViewById(i + 1000);
						img.layout(drawimg.getX(), drawimg.getY(),
								drawimg.getX() + drawimg.getWidth(),
								drawimg.getY() + drawimg.getHeight());
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 遍历list加载笔记
	 */
	private void loadBianLi() {
		// 设置文本框的高度 防止图片插不进去
		tv_notecontent.setNoteHeight((int) (last_viewheight * last_scale) + 1);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		int size = list_load != null ? list_load.size() : 0;
		for (int i = 0; i < size; i++) {
			LoadNoteEntity entity = list_load.get(i);
			String entityType = entity.getType();
			// An "imgsvg" entry becomes a bitmap span sized to the line height; every other entry
			// is added one character at a time through getWord.
			if (entityType.equals("imgsvg")) {
				// 得到缩放比例
				int h = tv_notecontent.getLineHeight();
				// Width is the line height times the view's half-width over half-height: line
				// height 40 in a 600 by 800 view gives 40 × 300/400 = 30. Flag "0" halves this to
				// 15, and the triline flag uses the entry's own aspect instead, so 200 by 50 gives
				// 160.
				int w = (int) (h * ((float) (tv_notecontent.getMeasuredWidth() / 2) / (float) (tv_notecontent
						.getMeasuredHeight() / 2)));
				if (entity.getFlag().equals("0")) {
					w = (int) (w * 0.5);
				} else if (entity.getFlag().equals(StaticUtil.SVGSAVEFLAG_TRILINE)) {
					w = Float.valueOf(entity.getWidth() * h
							/ entity.getHeight()).intValue();
				}
				spannableStringBuilder.append(tv_notecontent.getBmpSpsbFromObj(
						entity.getImgsvg().toString(), w, h));
			} else {
				CharSequence str = entity.getStr();
				char[] charStr = str.toString().toCharArray();
				for (int j = 0; j < charStr.length; j++) {
					spannableStringBuilder.append(tv_notecontent.getWord(Character
							.valueOf(charStr[j]).toString()));
				}
			}
		}
		if (size != 0) {
			// The whole built text goes in with one insert at position 0, and only when something
			// was parsed.
			tv_notecontent.insertIntoEditText(spannableStringBuilder, 0);
		}
		// This local height is the content height and hides the field of the same name.
		int editTextHeight = getTheViewHeight();
		// 判断当前缩放比例 设置文本框高度
		if (last_scale != 1) {
			// When scaled, the note height becomes the larger of the scaled stored height and the
			// content height.
			int viewheight = (int) (last_viewheight * last_scale);
			if (viewheight > editTextHeight) {
				tv_notecontent.setNoteHeight(viewheight);
			} else {
				tv_notecontent.setNoteHeight(editTextHeight);
			}
		}
		try {
			String imgpath = basePath + "/" + noteInfo.getUserID() + "/"
					+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
					+ "/img.xml";
			File f = new File(imgpath);
			if (f.exists()) {
				InputStream inputStream = new FileInputStream(f);
				// img.xml entries are resolved against the note's photo folder; handlerloadimg
				// then runs after this UI-thread call returns.
				imgpath_map = LoadNote.loadimg(
						inputStream,
						basePath + "/" + noteInfo.getUserID() + "/"
								+ noteInfo.getNoteBookID() + "/"
								+ noteInfo.getNoteID() + "/photo");
				handlerloadimg.sendMessage(new Message());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载手写内容
	 */
	private void initTuya() {
		// The scale is computed again so the handwriting uses the current noteInfo, and the layer
		// is sized from the measured content height and the stored view height.
		getScale();
		String path = basePath + "/" + File.separator + noteInfo.getUserID()
				+ "/" + noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID();
		tuya.init(editTextHeight, path + "/tuya.pathinfo", last_scale,
				last_viewheight);
	}

	/**
	 * 下载笔记
	 */
	protected void downLoadFile() {
		// Fetches WEB_URL/notes/U/B/N.zip into basePath/U/B on a separate thread, with progress
		// sent to downloadhandler. While isDownLoading is true the attachment button is blocked,
		// and back or destroy stop the transfer.
		isDownLoading = true;
		String URL = HttpPaths.WEB_URL + "/notes/" + noteInfo.getUserID()
				+ "/" + noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
				+ ".zip";
		String savePath = basePath + "/" + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID();
		loadFileName = savePath + File.separator + noteInfo.getNoteID() + ".zip";
		dlFile = new DownLoadFile(this, URL, savePath, downloadhandler);
		dlFile.setStop(false);
		new Thread(dlFile, "downLoadThread").start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.iv_logo:
			// The running download is stopped before the screen closes.
			if (isDownLoading && dlFile != null) {
				isDownLoading = false;
				dlFile.setStop(true);
			}
			finish();
			break;
			// 添加评论
		case R.id.tv_signtag:
			// A visitor account is sent to LoginActivity with isExit false and stays on this
			// screen; a signed-in user has the red dot cleared and opens ShareCommentActivity with
			// the share and its type.
			if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
				Toast.makeText(this,
						getResources().getString(R.string.login_foruse), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isExit", false);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
			tvSigntag.setCompoundDrawables(null, null, null, null);
			Intent intent = new Intent(this, ShareCommentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("share", share);
			bundle.putString("shareType", type);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		/** 查看附件 **/
		case R.id.draw_attachment:
			if (!isDownLoading) {
				// loadFile replaces pop_attachment, so isShowing is checked on the newly built
				// window.
				loadFile();
				if (pop_attachment.isShowing()) {
					pop_attachment.dismiss();
				} else {
					pop_attachment.showAtLocation(ll_main, Gravity.CENTER, 0, 0);
				}
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.downloading),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press stops any download and audio, then finishes; returning false for
		// every key leaves default key handling in place.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (isDownLoading && dlFile != null) {
				isDownLoading = false;
				dlFile.setStop(true);
			}
			if (adapt_attachment != null && adapt_attachment.mPlayer != null
					&& adapt_attachment.isplay) {
				adapt_attachment.playfinish();
			}
			finish();
		}
		return false;
	}

	/**
	 * Last raw touch position, used to turn each move event into a drag distance.
	 */
	private int scrollx;
	private int scrolly;
	private int scrollx_tuya;
	private int scrolly_tuya;
	/**
	 * Thumb height, the visible height times itself over the content height: 800 × 800 / 2000
	 * gives 320.
	 */
	private int scrollbar_height;

	/**
	 * 移动滚动条更改
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A drag moves the thumb by the raw Y change, keeps its top between 0 and editTextHeight
		// minus the thumb height, then scrolls the content to match; every touch is consumed.
		int id = v.getId();
		switch (id) {
		case R.id.note_scrollbar:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int dy = (int) event.getRawY() - scrolly;
				// 改变view的位置
				int top = v.getTop() + dy;

				if (top < 0) {
					top = 0;
				}
				if (top > (editTextHeight - scrollbar_height)) {
					top = editTextHeight - scrollbar_height;
				}
				v.layout(v.getLeft(), top, v.getRight(), top + scrollbar_height);
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				// 移动笔记内容
				scrollChangeView();
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
			return true;
		// 防止出错
		default:
			break;
		}
		return true;
	}

	/**
	 * 拖动更改布局
	 */
	@SuppressLint("NewApi")
	private void scrollChangeView() {
		try {
			// hintdep is the view height modulo the line height plus one, for example 800 % 41 =
			// 21, and gives the scroll a small overshoot at either end.
			int hintdep = editTextHeight % (tv_notecontent.getLineHeight() + 1);
			// 区域
			int scrollpos = note_scrollbar.getBottom() - scrollbar_height / 2;
			// 滑动伸缩比例
			int hh = getTheViewHeight();
			// Maps the thumb's centre to a content offset. With a view of 800, content of 2000 and
			// a 320 thumb whose bottom is 480, the centre is 320, giving 320 × 2000/800 − 400 =
			// 400.
			int y = scrollpos * hh / editTextHeight;
			y = y - editTextHeight / 2;
			// The offset stays between -hintdep and content height minus thumb height plus
			// hintdep, and the same value scrolls all three layers.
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

	/**
	 * 检测是否有滚动条
	 * 
	 * @param flag
	 *            true表示立即同步滚动,false表示延迟检测滚动
	 */
	private void checkScrolly(boolean flag) {
		// Shows a thumb only when the content is taller than the view; true syncs the layers at
		// once, and false posts mRunnableScrolly to sync once scrolling has stopped.
		int hh = getTheViewHeight();
		// 滚动条高度
		if (hh > editTextHeight) {
			scrollbar_height = editTextHeight * editTextHeight / hh;
			editTextScrollChange(true);
			editTextScrolly = tv_notecontent.getScrollY();
			if (flag) {
				viewChangeScroll();
			} else {
				handlerScrolly.postDelayed(mRunnableScrolly, 1);
			}
		} else {
			editTextScrollChange(false);
		}
	}

	/**
	 * 根据文本框的滚动位置同步图片、手写层和滚动条
	 */
	@SuppressLint("NewApi")
	private void viewChangeScroll() {
		// The reverse of scrollChangeView: it copies the content view's scroll offset onto the
		// image frame and handwriting layer, then centres the thumb on the matching point.
		tv_notecontent.setMovementMethod(ScrollingMovementMethod.getInstance());
		// 获得行高

		int hintdep = editTextHeight % (tv_notecontent.getLineHeight() + 1);
		// 滑动伸缩比例
		int hh = getTheViewHeight();

		int etscrolly = tv_notecontent.getScrollY();
		frame_img.setScrollY(etscrolly);
		tuya.setScrollY(etscrolly);

		etscrolly = etscrolly + editTextHeight / 2;
		// With scroll 400, view 800, content 2000, thumb 320 and hintdep 21: 800 × 800/2000 = 320,
		// giving top 181 and bottom 501.
		int scrollybar = editTextHeight * etscrolly / hh;

		int top = scrollybar - scrollbar_height / 2 + hintdep;
		int bottom = scrollbar_height / 2 + scrollybar + hintdep;
		// The bounds keep the thumb inside the view and at least one thumb height from its top.
		if (top < 0) {
			top = 0;
		}
		if (bottom > editTextHeight) {
			bottom = editTextHeight;
		}
		if (bottom < scrollbar_height) {
			bottom = scrollbar_height;
		}

		note_scrollbar.layout(note_scrollbar.getLeft(), top,
				note_scrollbar.getRight(), bottom);
	}

	/**
	 * 更改EditText的滚动条
	 * 
	 * @param flag
	 *            true表示设置EditText滚动条,false取消滚动条
	 */
	private void editTextScrollChange(boolean flag) {
		if (flag) {
			edittextScrollybarisshow = true;
			note_scrollbar.setVisibility(View.VISIBLE);
		} else {
			edittextScrollybarisshow = false;
			// INVISIBLE hides the thumb but keeps its space, so its layout position stays valid.
			note_scrollbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 滚动检测
	 * 
	 */
	Handler handlerScrolly = new Handler();
	Runnable mRunnableScrolly = new Runnable() {
		public void run() {
			// While isScrolly is true this waits one 10 ms tick for the scroll to settle. Then it
			// syncs once and leaves isScrolly true for the next run.
			if (tv_notecontent.getScrollY() != editTextScrolly) {
				isScrolly = false;
			}
			if (isScrolly) {
				isScrolly = false;
				handlerScrolly.postDelayed(mRunnableScrolly, 10);
			} else {
				isScrolly = true;
				handlerScrolly.removeCallbacks(mRunnableScrolly);
				// 滑动布局
				viewChangeScroll();
			}
		}
	};

	/**
	 * Loads a bitmap from a file path at a given size and hands it back through ImageCallback.
	 */
	AsyncImageLoaderByPath asy = new AsyncImageLoaderByPath(this);
	/**
	 * Runs after img.xml is parsed. It scales each entry's geometry by last_scale and loads its
	 * bitmap into a new ImageView, then sets the note height and thumb from the result.
	 */
	Handler handlerloadimg = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Log.e("缩放比例大小", last_scale + "");

			if (imgpath_map != null) {
				pos_img = imgpath_map.size() - 1;
				for (int i = 0; i < imgpath_map.size(); i++) {
					final int num = i;
					int hh = getTheViewHeight();
					drawimg = new DrawImg();
					drawimg = imgpath_map.get(i);
					// Only entries with a non-empty path are scaled and loaded. The scaling
					// changes the entries inside imgpath_map, so showimg later reads scaled values
					// and each parse must be handled only once.
					if (drawimg.getPath() != null
							&& drawimg.getPath().length() != 0) {
						drawimg.setWidth((int) (drawimg.getWidth() * last_scale));
						drawimg.setHeight((int) (drawimg.getHeight() * last_scale));
						drawimg.setX((int) (drawimg.getX() * last_scale));
						drawimg.setY((int) (drawimg.getY() * last_scale));
						drawimg.setSfwidth((int) (drawimg.getSfwidth() * last_scale));
						final DrawImg loadedimg = drawimg;
						final ImageView imgview = new ImageView(context);
						asy.loadBitmapByPath(drawimg.getPath(), imgview,
								drawimg.getWidth(), drawimg.getHeight(),
								new AsyncImageLoaderByPath.ImageCallback() {
									public void imageLoaded(Bitmap imageBitmap,
											ImageView imageView,
											String imagePath) {
										if (imageBitmap != null) {
											// The id matches the i + 1000 lookup in showimg; a
											// soft reference keeps the bitmap without holding it
											// against memory pressure.
											imageView.setId(num + 1000);
											imageView
													.setImageBitmap(imageBitmap);
											frame_img.addView(imageView);
											bitmap_list_soft.put(num,
													new SoftReference<Bitmap>(
															imageBitmap));
											int imgheight = loadedimg.getY()
													+ loadedimg.getHeight();
											// hh is measured when the loop runs; an image from y
											// 1800 with height 300 ends at 2100, which exceeds
											// 2000, so the note grows and the thumb becomes 800 ×
											// 800/2100 = 304.
											if (imgheight > hh) {
												scrollbar_height = editTextHeight
														* editTextHeight
														/ imgheight;
												// 判断是否显示
												editTextScrollChange(true);

												tv_notecontent
														.setNoteHeight(imgheight);

												viewChangeScroll();
											}
										}
									}
								});
					}
				}
			}

			float viewheight = last_viewheight * last_scale;

			// A content height within 5 px of the scaled stored height snaps to the stored one, so
			// rounding does not leave a small scroll range.
			if (Math.abs(viewheight - getTheViewHeight()) <= 5.0f) {
				tv_notecontent.setNoteHeight((int) viewheight);
			}
			// A thumb is shown only when content and view heights differ by 3 px or more.
			if (Math.abs(getTheViewHeight() - editTextHeight) >= 3) {
				scrollbar_height = editTextHeight * editTextHeight
						/ getTheViewHeight();
				// 判断是否显示
				editTextScrollChange(true);

			} else {
				editTextScrollChange(false);
			}

			viewChangeScroll();
		};
	};
	/**
	 * 显示笔迹的handler
	 */
	Handler handlerloadedittext = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// arg1 selects the action: an SVG bitmap with its source string, a plain string, or
			// 202 to hide the progress box.
			if (msg.arg1 == DataUtil.LOAD_NOTE_CONTENT_SVG) {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					tv_notecontent.insertBitmap(
							(Bitmap) bundle.getParcelable("bitmap"),
							bundle.getString("svg"));
				}
			} else if (msg.arg1 == DataUtil.LOAD_NOTE_CONTENT_STR) {
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.getString("str") != null) {
					tv_notecontent.insertStrIntoEditText(bundle
							.getString("str"));
				}
			} else if (msg.arg1 == 202) {
				dispb();
			}
		}
	};

	/**
	 * 解压缩文件发送的handler
	 */
	Handler unZipHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// what 0 means the unzip failed: a zip that was not just downloaded is downloaded
			// again and then unzipped, otherwise the note is closed. what 1 means success.
			if (msg.what == 0) {
				if (isNeedUnZip) {
					Toast.makeText(
							ShareDetailActivity.this,
							getResources().getString(R.string.download_fail),
							Toast.LENGTH_SHORT).show();
					finish();
					dispb();
				} else {
					// isNeedUnZip is set first, so a second failed unzip closes the screen instead
					// of downloading again.
					isNeedUnZip = true;
					downLoadFile();
				}
			} else if (msg.what == 1) {
				isUnZiping = false;
				showContent();
			}

		};

	};

	/**
	 * 发送下载文件的handler
	 */
	Handler downloadhandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// what 1 carries progress text, and stops the transfer once isDownLoading was cleared
			// by leaving. what 2 means done and starts the unzip. what 0 deletes the partial zip
			// and reports failure, and what 3 deletes it and closes silently.
			if (msg.what == 1) {
				if (isDownLoading) {
					showPbText(msg.obj.toString());
				} else {
					dlFile.setStop(true);
				}

			} else if (msg.what == 2) {
				showPbText(msg.obj.toString());
				isDownLoading = false;
				showPbText("正在解压文件");
				// Every caller of downLoadFile sets isNeedUnZip first, so loadData always unzips
				// the new file here.
				loadData();
			} else if (msg.what == 0) {
				File file = new File(loadFileName);
				if (file.exists()) {
					file.delete();
				}
				Toast.makeText(
						ShareDetailActivity.this,
						getResources().getString(R.string.download_fail),
						Toast.LENGTH_SHORT).show();
				finish();
				dispb();
			} else if (msg.what == 3) {
				File file = new File(loadFileName);
				if (file.exists()) {
					file.delete();
				}
				finish();
				dispb();
			}
		};
	};

	@Override
	protected void onDestroy() {
		// Stops any download, clears the content view's bitmap tables when they hold entries, and
		// closes the handwriting layer before the activity is destroyed and removed from the
		// application stack.
		if (isDownLoading && dlFile != null) {
			isDownLoading = false;
			dlFile.setStop(true);
		}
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
		super.onDestroy();
		application.finishActivity(this);
	}

	public int getTheViewHeight() {
		// The content height is the line count times the line height plus one, raised to the note
		// height: 50 lines of 41 give 2050, which beats a note height of 1501.
		int hh = tv_notecontent.getLineCount()
				* (tv_notecontent.getLineHeight() + 1);
		if (hh < tv_notecontent.getNoteHeight()) {
			hh = tv_notecontent.getNoteHeight();
		}
		return hh;
	}
}
