/*
 * Shows one shared note. onCreate picks a storage root from the share type and from whether the
 * login user owns the note, then either loads the note from disk or asks the server for its
 * metadata through getData and showNoteInfoHandler. The note zip is then downloaded if needed
 * (downLoadFile, downloadhandler) and unzipped (loadData, unZipHandler). showContent then fills
 * the title, background and attachment popup, parses word.xml on a worker thread and builds the
 * text on the UI thread, and loadBianLi reads img.xml so handlerloadimg can lay out scaled images.
 * The text view, doodle layer and image layer scroll together, and a draggable TextView acts as a
 * scrollbar kept in sync in both directions. Flags such as isDownLoading, isNeedUnZip, isUnZiping
 * and isFirstLoad carry state between these asynchronous steps.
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
import com.solvatro.provider.FriendCircleProvider;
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
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The handlers below are instance fields built while the activity is constructed on the main
 * thread, so their messages run on the UI thread and may touch views and the shared flags
 * directly.
 */
@SuppressLint("HandlerLeak")
public class TmpShareDetailActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	private WelApplication application;
	private TextView tvSigntag, tvNotename; // 查看评论，笔记名称
	private ImageView ivSync, ivAdd, iv_logo; // 同步，图钉按钮 ,退出
	private LinearLayout ll_main;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private TextView tv_notetitle, draw_attachment;
	private TextView tv_notedate;
	private BaseNote tv_notecontent;
	private RelativeLayout frame_img;
	private TuYa tuya;
	private String noteinfopath; // 笔记相关的所有内容的文件存放位置
	/**
	 * Storage root for every derived path and for the isInsideBase check; onCreate may switch it
	 * to NOTE or PUBLIC_NOTE before any path is built.
	 */
	private String basePath = FilePaths.RECEIVE_NOTE;
	private Share share;
	private View pop_attachment_view;
	private PopupWindow pop_attachment;
	private String audiopath, videopath, photopath, otherpath; // 音频、视频、图片、其它
	private List<AttachmentModel> attachmentlist;
	private AttachmentsAdapter adapt_attachment;
	private ListView attachment_lv;
	private UserDao userDao;
	private User loginUser;
	private NoteInfoDao noteInfoDao;
	private NoteInfo noteInfo;
	private ShareDao shareDao;
	/**
	 * Same instance; handlerloadimg uses it to create one ImageView per image.
	 */
	private TmpShareDetailActivity context;
	private int editTextHeight = 0;
	private int tuyaviewheight = 0;
	/**
	 * Bar length in pixels, computed as view height squared over content height, so the bar's
	 * share of the track matches the visible share of the content.
	 */
	private int scrollbar_height; // 滚动条高度
	private TextView note_scrollbar;
	/**
	 * Image records keyed by index; showimg and handlerloadimg read keys 0 to size-1, and the
	 * matching views get ID index + 1000.
	 */
	private Hashtable<Integer, DrawImg> imgpath_map;
	private DrawImg drawimg = null;
	/**
	 * One-shot flag read by the global layout listener; showContent sets it again so the doodle
	 * layer is set up once more after the note is loaded.
	 */
	private boolean isFirstTuya = true;
	private int maxHeight = 0;// 笔记内容最大高度
	private int scrolly;
	private int scrollx;
	private int scrolly_tuya;
	private int scrollx_tuya;
	private boolean isLoadTuya = false; // 是否加载过涂鸦
	/**
	 * Path of the zip being downloaded; downloadhandler deletes this file on failure or cancel.
	 */
	private String loadFileName = "";// 正在下载的文件名
	/**
	 * When true, loadData unzips even if the extracted folder exists. unZipHandler also uses it to
	 * tell whether a failed unzip came right after a download.
	 */
	private boolean isNeedUnZip = false; // 是否需要解压
	private boolean isDownLoading = false; // 是否正在下载
	private boolean isUnZiping = false; // 是否正在解压文件
	private String type; // 传过来的分享类型，receiveshare,myshare,publicshare
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft; // 缓存的图片
	/**
	 * Ratio of the current screen width to the width stored with the note; it scales images, view
	 * height and the doodle layer.
	 */
	private float last_scale = 1.0f; // 缩放比例
	/**
	 * Stay -1 until getScale copies them from noteInfo.
	 */
	private int last_screenwidth = -1, last_screenheight = -1, last_viewheight = -1; // 该笔记最后一次修改时的屏幕宽高和视图高度
	private int pos_img = -1;
	/**
	 * Stays null until parseNoteFile finds word.xml.
	 */
	private List<LoadNoteEntity> list_load = null;
	/**
	 * Set only when a local record lets onCreate skip the server; the first layout pass then calls
	 * loadData.
	 */
	private boolean isFirstLoad = false;
	private UnZipUtil unZipUtil;
	private DownLoadFile dlFile;
	private AsyRequestObject aro;
	private Thread loadBiJiThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 方法去除标题栏
		setContentView(R.layout.sharedetail);
		application = (WelApplication) getApplication();
		application.addActivityToStack(TmpShareDetailActivity.this);
		context = this;
		findview();
		initDrawRelated(); // 缓存图片
		addEditTextListener();

		// For an own share with a local NoteInfo record, the server is skipped: the scale and
		// progress indicator are set, and the first layout pass loads from disk because
		// isFirstLoad is true. Without a local record, getData asks the server.
		if (type != null && type.equals("myshare")) {
			basePath = FilePaths.NOTE;// 笔记全部存放在NOTE目录下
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
			// A public share owned by the login user is treated like an own share and stored under
			// NOTE.
			if (share.getNoteOwnerID().equals(loginUser.getUserID())) {
				basePath = FilePaths.NOTE;// 笔记全部存放在NOTE目录下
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
				// Other users' public notes live under PUBLIC_NOTE and always go through the
				// server.
				basePath = FilePaths.PUBLIC_NOTE;
				getData();
			}
		} else {
			getData();
		}
		// Every branch above leaves noteInfo non-null, because getData creates a placeholder when
		// no record is found. showNoteInfoHandler calls this again once real IDs arrive.
		initPath();

		// 从本地缓存中读取公共的分享
		for (Share s : application.getPublicshares()) {
			if (s.getShareID().equals(share.getShareID())) {
				if (!s.getNoteOwnerID().equals(loginUser.getUserID())) {
					s.setReadCount(s.getReadCount() + 1);
				}
			}
		}
	}

	/**
	 * Needs noteInfo to be set. Example: a screen width of 720 and a stored width of 480 give a
	 * scale of 1.5, while a stored width of 0 gives 1.
	 */
	private void getScale() {

		last_screenwidth = noteInfo.getScreenWidth();
		last_screenheight = noteInfo.getScreenHeight();
		last_viewheight = noteInfo.getViewHeight();

		if (last_screenwidth != 0) {
			last_scale = (float) screenWidth / last_screenwidth;

		} else {
			last_scale = 1;
		}
		// Marks that the doodle layer's scale is now known.
		isLoadTuya = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Besides binding views, reads the share and type extras, the screen size and the login user,
	 * creates the DAOs and registers the layout listener; onCreate's branches depend on all of
	 * these, so it runs first.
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
		tvSigntag.setVisibility(View.GONE);
		tvNotename.setVisibility(View.VISIBLE);
		tvSigntag.setText(getResources().getString(R.string.view_comment));
		tvNotename
				.setText(getResources().getString(R.string.show_receivenote));
		iv_logo.setOnClickListener(this);
		ll_main = (LinearLayout) findViewById(R.id.ll_main);
		tv_notetitle = (TextView) findViewById(R.id.tv_notetitle);
		draw_attachment = (TextView) findViewById(R.id.draw_attachment);
		tv_notedate = (TextView) findViewById(R.id.tv_notedate);
		tv_notecontent = (BaseNote) findViewById(R.id.tv_notecontent);
		tuya = (TuYa) findViewById(R.id.tuya);
		frame_img = (RelativeLayout) findViewById(R.id.frame_img);
		note_scrollbar = (TextView) findViewById(R.id.note_scrollbar);
		// 设置可以点击
		note_scrollbar.setClickable(true);
		// 设置监听拖动事件
		note_scrollbar.setOnTouchListener(this);
		tvSigntag.setOnClickListener(this);
		draw_attachment.setOnClickListener(this);
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP,
				MODE_PRIVATE);
		// Falls back to 600 by 800 when no screen size was saved.
		screenWidth = sp.getInt(StaticUtil.SCREEN_WIDTH, 600);
		screenHeight = sp.getInt(StaticUtil.SCREEN_HEIGHT, 800);
		Log.e("屏幕宽度", screenWidth + "");
		Bundle bundle = getIntent().getExtras();
		share = (Share) bundle.getSerializable("share");
		type = bundle.getString("type");
		// type可以为receiveshare,myshare,publicshare
		if (share != null) {
			// Asks the provider to update the read count with the share ID as selection argument,
			// then notifies observers of the share query URI.
			getContentResolver().update(FriendCircleProvider.INC_READ_COUNT_URI, null, null,
					new String[] { share.getShareID() });
			getContentResolver().notifyChange(
					FriendCircleProvider.QUERY_SHARE_URI, null);
		}
		// For myshare and receiveshare, a red dot is put on the comment tag while cmtIsRead is 0.
		if (type != null && type.equals("myshare")) {
			tvNotename.setText(getResources().getString(R.string.show_mynote));
			if (share.getCmtIsRead() == 0) {// 未读
				Drawable drawable = getResources().getDrawable(
						R.drawable.red_dian);
				// 确定图片大小
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvSigntag.setCompoundDrawables(null, null, drawable, null);
			}
		}
		if (type != null && type.equals("receiveshare")) {
			if (share.getCmtIsRead() == 0) {// 未读
				Drawable drawable = getResources().getDrawable(
						R.drawable.red_dian);
				// 确定图片大小
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvSigntag.setCompoundDrawables(null, null, drawable, null);
			}
		}
		if (type != null && type.equals("publicshare")) {
			tvNotename.setText(getResources().getString(R.string.share_title));
		}
		SetUserDao(this);
		loginUser = this.getLoginUser();
		noteInfoDao = new NoteInfoDao(this);
		userDao = new UserDao(this);
		shareDao = new ShareDao(this);
		// 朋友圈传来的分享只有几个ID，先补全本地记录，免得更新阅读数时把其余字段写成0
		shareDao.getShare(share);
		vto = tv_notecontent.getViewTreeObserver();
		// Runs after every layout pass. The two flags limit loading and doodle setup to one pass
		// each, while image placement and scrollbar sync run every time.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The measured height is the visible view height, which all scrollbar math divides
				// by.
				editTextHeight = tv_notecontent.getMeasuredHeight();
				maxHeight = editTextHeight;
				if (isFirstLoad) {// 只需要加载一次就可以了
					isFirstLoad = false;
					loadData();
				}
				if (isFirstTuya) {// 只需要加载一次就可以了
					isFirstTuya = false;
					initTuya();
				}

				showimg();
				viewChangeScroll();
			}
		});

	}

	/**
	 * 初始化绘画相关的功能
	 */
	private void initDrawRelated() {

		imgpath_map = new Hashtable<Integer, DrawImg>();

		bitmap_list_soft = new Hashtable<Integer, SoftReference<Bitmap>>();

	}

	/**
	 * Each text change rechecks whether the scrollbar is needed and defers the bar sync to
	 * mRunnableScrolly.
	 */
	private void addEditTextListener() {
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
				checkScrolly(false);

			}

		});
	}

	/**
	 * 获取noteinfo相关的数据
	 */
	private void getData() {
		getpb();
		// For public shares the cached list is searched, and the last matching record wins; with
		// no match noteInfo keeps its earlier value.
		if (type.equals("publicshare") && application.getPublicNoteInfos().size() > 0) {
			for (NoteInfo ni : application.getPublicNoteInfos()) {
				if (ni.getNoteID().equals(share.getNoteID())) {
					noteInfo = ni;
				}
			}

		} else {
			noteInfo = noteInfoDao.getNoteInfoById(share.getNoteID());
		}
		// Placeholder that carries only the note ID, so the request still names the note.
		if (noteInfo == null) {
			noteInfo = new NoteInfo();
			noteInfo.setNoteID(share.getNoteID());
		}

		String userInfo = JSON.toJSONString(loginUser);
		String noteInfoStr = JSON.toJSONString(noteInfo);
		HttpConnectManager hcm = new HttpConnectManager(this);
		// Without a network the progress indicator is hidden and nothing else loads.
		if (hcm.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair nvp_userInfo = new BasicNameValuePair("userInfo",
					userInfo);
			NameValuePair nvp_noteInfo = new BasicNameValuePair("noteInfoStr",
					noteInfoStr);
			params.add(nvp_userInfo);
			params.add(nvp_noteInfo);
			// The request runs on AsyRequestObject and its reply arrives in showNoteInfoHandler;
			// aro is kept so onDestroy can interrupt it.
			String URL = HttpPaths.WEB_URL + "/note/note_getNoteInfo.action";
			aro = new AsyRequestObject(this, URL, showNoteInfoHandler, params);
			aro.start();
		} else {
			Toast.makeText(this, R.string.no_webnet, Toast.LENGTH_SHORT).show();
			dispb();

		}

	}

	/**
	 * Expects a JSON body with a result object holding error, errorMessage and data; a missing
	 * result counts as a network error.
	 */
	Handler showNoteInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String jsonstr = msg.obj.toString();
			JSONObject jsonobj = JSONObject.parseObject(jsonstr);
			JSONObject result = jsonobj.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(TmpShareDetailActivity.this, errorMessage,
							0).show();
					dispb();
				} else {
					getScale();
					JSONObject obj = result.getJSONObject("data");
					// The share detail is written locally before the note data is parsed.
					shareDao.updateShareDetail(share, loginUser);
					if (obj != null) {
						noteInfo = JSON.parseObject(obj.toString(),
								NoteInfo.class);
						initPath();
						NoteInfo localNoteInfo = noteInfoDao.getById(noteInfo
								.getNoteID());
						// An existing local record is updated with lastSynVer set to curSynVer, so
						// it is stored as in sync; otherwise the record is inserted.
						if (localNoteInfo != null) {
							noteInfo.setLastSynVer(noteInfo.getCurSynVer());
							noteInfoDao.updateBybean(noteInfo,
									BaseBean.NOTEINFO, "noteID");
						} else {
							noteInfoDao.insertBybean(noteInfo, BaseBean.NOTEINFO);
						}
						// When the server returns data, a fresh zip is always downloaded and
						// unzipped.
						isNeedUnZip = true;
						downLoadFile();

					} else {
						// Without data, a zip already on disk at root/user/notebook/noteID.zip is
						// reused; only when it is absent is it downloaded.
						File basefile = new File(basePath + "/"
								+ noteInfo.getUserID() + "/"
								+ noteInfo.getNoteBookID() + "/"
								+ noteInfo.getNoteID() + ".zip");
						if (!basefile.exists()) {

							isNeedUnZip = true;
							downLoadFile();
						} else {
							showPbText("正在解压文件");
							loadData();
						}
					}

				}
			} else {
				dispb();
				Toast.makeText(TmpShareDetailActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 初始化相关路径
	 */
	private void initPath() {
		// Each attachment folder is root/user/notebook/noteID/kind/ with a trailing separator. It
		// is rebuilt after the server reply, since the placeholder record has only a note ID.
		audiopath = basePath + File.separator + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
				+ File.separator + "audio" + File.separator;// 音频存放位置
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
	 * 所有的附件加载
	 */
	private void loadFile() {
		// Called on every attachment click, so the list and popup are rebuilt from the current
		// folder contents each time.
		pop_attachment_view = LayoutInflater.from(this).inflate(
				R.layout.draw_attachment, null);
		TextView title = (TextView) pop_attachment_view
				.findViewById(R.id.edittextdialog_title);
		title.setText(getResources().getString(R.string.draw_attachment));
		TextView tips = (TextView) pop_attachment_view.findViewById(R.id.tips);
		attachment_lv = (ListView) pop_attachment_view
				.findViewById(R.id.list_attachment);
		attachmentlist = new ArrayList<AttachmentModel>();
		// Tags "0" to "3" are passed with the audio, video, photo and other folders.
		if (audiopath != null)
			FileUtil.getFileList(new File(audiopath), attachmentlist, "0");
		if (videopath != null)
			FileUtil.getFileList(new File(videopath), attachmentlist, "1");
		if (photopath != null)
			FileUtil.getFileList(new File(photopath), attachmentlist, "2");
		if (otherpath != null)
			FileUtil.getFileList(new File(otherpath), attachmentlist, "3");
		if (attachmentlist == null || attachmentlist.size() == 0) { // 没有附件时显示提示
			tips.setVisibility(View.VISIBLE);
			tips.setText(getResources().getString(R.string.draw_attachment_tips));
		} else {
			// The attachment icon turns red once any attachment is found.
			draw_attachment
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.attachmentred));
			tips.setVisibility(View.GONE);
		}
		adapt_attachment = new AttachmentsAdapter(this, attachmentlist, false,
				null, null);
		attachment_lv.setAdapter(adapt_attachment);

		// Example: with the default 600 by 800 screen, the popup is 540 by 400.
		int w = screenWidth * 9 / 10;
		int h = screenHeight / 2;
		pop_attachment = new PopupWindow(pop_attachment_view, w, h, false);
		// PopupWindow needs a background set for outside touches to dismiss it.
		pop_attachment.setBackgroundDrawable(new BitmapDrawable());
		pop_attachment.setOutsideTouchable(true);
		pop_attachment.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Closing the popup stops any audio the adapter is still playing.
				if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
					adapt_attachment.playfinish();
				}
			}
		});
		pop_attachment.setFocusable(true);
	}

	private void loadData() {
		// Set first so that showContent does nothing until the unzip result arrives.
		isUnZiping = true;
		// The first path is the extracted note folder, and the second is the notebook folder the
		// zip unpacks into.
		String basefilePath = basePath + "/" + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID();
		String unzipDir = basePath + "/" + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID();
		// IDs from the server become path segments. A path whose canonical form falls outside
		// basePath, for example through "..", aborts the load.
		if (!isInsideBase(basefilePath) || !isInsideBase(unzipDir)) {
			isUnZiping = false;
			Toast.makeText(this, R.string.download_fail, Toast.LENGTH_SHORT)
					.show();
			finish();
			dispb();
			return;
		}
		File tmpfile = new File(basefilePath);
		// An extracted folder is reused only when unzipping is not forced.
		if (!isNeedUnZip && tmpfile.exists()) {
			isUnZiping = false;
			showContent();
		} else {

			// Unzips root/user/notebook/noteID.zip on UnZipUtil's thread; unZipHandler receives
			// what 1 on success and 0 on failure.
			unZipUtil = new UnZipUtil(basefilePath + ".zip", unzipDir,
					unZipHandler, noteInfo.getTitle());
			unZipUtil.start();
		}
	}

	private void showContent() {
		if (!isUnZiping) {
			// Makes the next layout pass set up the doodle layer again with the loaded note.
			isFirstTuya = true;
			showPbText("正在加载笔记信息...");
			try {
				tv_notetitle.setText(noteInfo.getTitle());
				// Keeps the first ten characters; a shorter date throws and lands in the catch,
				// which only hides the progress indicator.
				tv_notedate.setText(noteInfo.getCreateDate().substring(0, 10));
				// The background index selects from DataUtil.DRAW_IMG; a non-numeric or
				// out-of-range value also ends in the catch.
				int posBackground = Integer.parseInt(noteInfo.getBackGround());

				ll_main.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);// 设置背景图片
				loadThread();
				loadFile();
				// Code 202 is handlerloadedittext's end branch; after 500 ms it hides the progress
				// indicator.
				Message msg = new Message();
				msg.arg1 = 202;
				handlerloadedittext.sendMessageDelayed(msg, 500);

			} catch (Exception e) {
				e.printStackTrace();
				dispb();
			}

		}
	}

	/**
	 * 笔记内容解析
	 */
	private void parseNoteFile() {
		// Runs on the loader thread. A missing word.xml leaves list_load unchanged, so loadBianLi
		// inserts no text.
		try {
			String notepath = basePath + "/" + noteInfo.getUserID() + "/"
					+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
					+ "/" + "word.xml";
			File wordfile = new File(notepath);
			if (wordfile.exists()) {
				InputStream inputStream = new FileInputStream(wordfile);// 加载文件
				list_load = LoadNote.loadnote(inputStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 加载笔记的线程
	 */
	private void loadThread() {
		// Kept in a field so onDestroy can interrupt it.
		loadBiJiThread = new Thread() {
			@Override
			public void run() {
				try {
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
	 * Sets each image view from index 0 up to its stored scaled bounds; a view not added yet makes
	 * findViewById return null, and the exception is caught.
	 */
	private void showimg() {

		try {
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
	 * 遍历加载笔记内容
	 */
	private void loadBianLi() {
		// Starts the text view at the scaled stored height plus one; a stored height of 1000 at
		// scale 1.5 gives 1501.
		tv_notecontent.setNoteHeight((int) (last_viewheight * last_scale) + 1);
		SpannableStringBuilder msp = new SpannableStringBuilder();
		int size = list_load != null ? list_load.size() : 0;
		for (int i = 0; i < size; i++) {
			LoadNoteEntity temp = list_load.get(i);
			// This local type shadows the share type field.
			String type = temp.getType();
			if (type.equals("imgsvg")) {// 公式
				// A formula image is one line high, and its width comes from the view's half-width
				// over half-height, each halved with integer division. Example: line height 40 and
				// a 600 by 800 view give 40 × 300/400 = 30.
				int h = tv_notecontent.getLineHeight();// 高度取得的是行高
				int w = (int) (h * ((float) (tv_notecontent.getMeasuredWidth() / 2) / (tv_notecontent
						.getMeasuredHeight() / 2)));// 宽度1/2
				// Plain formulas use half that width (30 becomes 15). Fractions keep their stored
				// aspect in integer math: 120 wide and 60 high at line height 40 gives 120 × 40 /
				// 60 = 80.
				if (temp.getFlag().equals("0")) {// 普通公式
					w = (int) (w * 0.5);
				} else if (temp.getFlag().equals(StaticUtil.SVGSAVEFLAG_TRILINE)) {// 分式
					int oldw = (int) temp.getWidth();
					int oldh = (int) temp.getHeight();
					w = Float.valueOf(oldw * h / oldh).intValue();
				}
				msp.append(tv_notecontent.getBmpSpsbFromObj(temp.getImgsvg()
						.toString(), w, h));
			} else {// 字符串
				Object tempchar = temp.getStr();
				char[] str = tempchar.toString().toCharArray();
				// Text is appended one character at a time through getWord.
				for (int j = 0; j < str.length; j++) {
					msp.append(tv_notecontent.getWord(Character.valueOf(
							str[j]).toString()));
				}
			}
		}
		// Inserting happens only when word.xml gave at least one entry.
		if (size != 0) {
			tv_notecontent.insertIntoEditText(msp, 0);
		}

		// 调整view的高度
		int editTextHeight = getTheViewHeight();
		// When rescaled, the note takes the larger of the scaled stored height and the content
		// height.
		if (last_scale != 1) {
			int vh = (int) (last_viewheight * last_scale);
			if (vh > editTextHeight)
				tv_notecontent.setNoteHeight(vh);
			else {
				tv_notecontent.setNoteHeight(editTextHeight);
			}
		}
		try {
			String imgpath = basePath + "/" + noteInfo.getUserID() + "/"
					+ noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
					+ "/" + "img.xml";// 图片信息文件
			File temp1 = new File(imgpath);
			if (temp1.exists()) {
				InputStream inputStream = new FileInputStream(temp1);// 加载文件
				// Image paths resolve against the note's photo folder, and the result replaces any
				// earlier map.
				imgpath_map = LoadNote
						.loadimg(
								inputStream,
								basePath
										+ "/"
										+ noteInfo.getUserID()
										+ "/"
										+ noteInfo.getNoteBookID()
										+ "/"
										+ noteInfo.getNoteID()
										+ "/"
										+ "photo");
				// Queued so images are built after this UI task returns.
				handlerloadimg.sendMessage(new Message());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 初始化涂鸦视图
	 */
	private void initTuya() {
		// Recomputes the scale, then passes the view height, the tuya.pathinfo file, the scale and
		// the stored view height to the doodle view.
		getScale();
		String path = basePath + "/" + File.separator + noteInfo.getUserID()
				+ "/" + noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID();// 笔记完整路径

		tuya.init(editTextHeight, path + "/tuya.pathinfo", last_scale,
				last_viewheight);

	}

	/**
	 * 这里重新计算了所有图片的绘制坐标
	 */
	Handler handlerloadimg = new Handler() {

		// Handles the message from loadBianLi after img.xml is parsed.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("缩放比例大小", last_scale + "");
			if (imgpath_map != null) {
				// pos_img stores the last index.
				pos_img = imgpath_map.size() - 1;// 保存一共的长度
				for (int i = 0; i < imgpath_map.size(); i++) {
					final int num = i;
					// Content height captured before any image loads; each callback compares
					// against this value.
					final int hh = getTheViewHeight();
					drawimg = new DrawImg();
					drawimg = imgpath_map.get(i);
					final DrawImg curimg = drawimg;
					if (drawimg.getPath() != null
							&& drawimg.getPath().length() != 0) {

						// Scales the record in place; at 1.5, x = 100 becomes 150. showimg later
						// reads these scaled values.
						drawimg.setWidth((int) (drawimg.getWidth() * last_scale));
						drawimg.setHeight((int) (drawimg.getHeight() * last_scale));
						drawimg.setX((int) (drawimg.getX() * last_scale));
						drawimg.setY((int) (drawimg.getY() * last_scale));
						drawimg.setSfwidth((int) (drawimg.getSfwidth() * last_scale));
						final ImageView imgview = new ImageView(context);// 每张图片都要新建一个视图

						// Loads at the scaled size; the callback runs when the bitmap is ready.
						asy.loadBitmapByPath(drawimg.getPath(), imgview,
								drawimg.getWidth(), drawimg.getHeight(),
								new AsyncImageLoaderByPath.ImageCallback() {

									@Override
									public void imageLoaded(Bitmap imageBitmap,
											ImageView imageView,
											String imagePath) {
										if (imageBitmap != null) {

											final ImageView imglayout = imageView;
											// This ID is what showimg looks up.
											imglayout.setId(num + 1000);
											imglayout
													.setImageBitmap(imageBitmap);

											frame_img.addView(imglayout);

											bitmap_list_soft
													.put(num,
															new SoftReference<Bitmap>(
																	imageBitmap));

											int imgheight = curimg.getY()
													+ curimg.getHeight();

											// An image that ends below the content grows the note
											// to its bottom. Example: a view height of 800 and an
											// image bottom of 1600 give a bar of 800 × 800 / 1600
											// = 400.
											if (imgheight > hh) {

												scrollbar_height = editTextHeight
														* editTextHeight
														/ imgheight;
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

			// A content height within 5 px of the scaled stored height snaps to the stored height.
			float changeheight = last_viewheight * last_scale;
			if (Math.abs(changeheight - getTheViewHeight()) <= 5) {
				tv_notecontent.setNoteHeight((int) (changeheight));
			}

			// The bar shows when content and view heights differ by at least 3 px. Example: 1230
			// against 800 gives a bar of 800 × 800 / 1230 = 520.
			if (Math.abs(getTheViewHeight() - editTextHeight) >= 3) {
				scrollbar_height = editTextHeight * editTextHeight
						/ getTheViewHeight();
				editTextScrollChange(true);
			} else {
				editTextScrollChange(false);
			}
			viewChangeScroll();

		}
	};

	/**
	 * 先解析，再加载 这里主要添加内容
	 */
	Handler handlerloadedittext = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Three arg1 codes: an SVG bitmap with its source, a plain string, and 202 for the end
			// of loading. Only 202 is sent from this class.
			if (msg.arg1 == DataUtil.LOAD_NOTE_CONTENT_SVG) {
				Bundle bundle = msg.getData();
				if (bundle != null)

					tv_notecontent.insertBitmap(
							(Bitmap) bundle.getParcelable("bitmap"),
							bundle.getString("svg"));

			} else if (msg.arg1 == DataUtil.LOAD_NOTE_CONTENT_STR) {

				Bundle bundle = msg.getData();
				if (bundle != null && bundle.getString("str") != null) {
					tv_notecontent.insertStrIntoEditText(bundle
							.getString("str"));
				}
			} else if (msg.arg1 == 202) {// 表示结束解析
				dispb();
			}
		}
	};

	Handler unZipHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {// 解压失败：未下载过则下载，刚下载的仍失败则关闭
				if (isNeedUnZip) {
					Toast.makeText(TmpShareDetailActivity.this, R.string.download_fail, Toast.LENGTH_SHORT).show();
					finish();
					dispb();
				} else {
					// Setting the flag before downloading means that if the fresh zip also fails,
					// the activity closes instead of downloading again.
					isNeedUnZip = true;
					downLoadFile();
				}
			} else if (msg.what == 1) {// 文件已解压完毕
				isUnZiping = false;
				showContent();
			}

		};

	};

	/**
	 * 下载笔记的zip文件
	 */
	Handler downloadhandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 1 is progress text, 2 is done, 0 is failure and 3 is a stop; obj carries the
			// text for 1 and 2.
			if (msg.what == 1) {

				// Progress that arrives after the user stopped the download asks the downloader to
				// stop.
				if (isDownLoading) {
					showPbText(msg.obj.toString());
				} else {
					dlFile.setStop(true);
				}
			} else if (msg.what == 2) {
				// Every caller of downLoadFile sets isNeedUnZip first, so loadData unzips the new
				// file.
				showPbText(msg.obj.toString());
				isDownLoading = false;
				showPbText("正在解压文件");
				loadData();// 解压缩文件
			} else if (msg.what == 0) {// 下载失败,把该下载文件删除
				File file = new File(loadFileName);
				if (file.exists()) {
					file.delete();
				}
				Toast.makeText(
						TmpShareDetailActivity.this,
						TmpShareDetailActivity.this.getResources().getString(
								R.string.download_fail), Toast.LENGTH_SHORT)
						.show();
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

		}
	};

	/**
	 * 下载文件
	 */
	protected void downLoadFile() {
		// The server path mirrors the local layout: notes/user/notebook/noteID.zip.
		isDownLoading = true;
		String URL = HttpPaths.WEB_URL + "/notes/" + noteInfo.getUserID()
				+ "/" + noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID()
				+ ".zip";
		String savePath = basePath + "/" + noteInfo.getUserID() + "/"
				+ noteInfo.getNoteBookID();
		// This is the same zip path that loadData unzips; it is recorded so a failed download can
		// be deleted.
		String zipFileName = savePath + File.separator + noteInfo.getNoteID() + ".zip";
		// Same containment check as in loadData.
		if (!isInsideBase(savePath) || !isInsideBase(zipFileName)) {
			isDownLoading = false;
			Toast.makeText(this, R.string.download_fail, Toast.LENGTH_SHORT)
					.show();
			finish();
			dispb();
			return;
		}
		loadFileName = zipFileName;
		dlFile = new DownLoadFile(this, URL, savePath, downloadhandler);
		dlFile.setStop(false);
		new Thread(dlFile, "downLoadThread").start();// 线程名称

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			// Stops a running download before leaving.
			if (isDownLoading && dlFile != null) {
				isDownLoading = false;
				dlFile.setStop(true);
			}
			finish();
			break;
		case R.id.draw_attachment:
			if (!isDownLoading) { // 如果处于下载之中，那么附件是不能打开的
				// The popup is rebuilt before showing, so it always lists current files.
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
		case R.id.tv_signtag:
			// Visitors are sent to login with isExit false instead of to comments.
			if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
				Toast.makeText(this,
						getResources().getString(R.string.login_foruse),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				Bundle bundleLogin = new Bundle();
				bundleLogin.putBoolean("isExit", false);
				intent.putExtras(bundleLogin);
				startActivity(intent);
				return;
			} else {
				tvSigntag.setCompoundDrawables(null, null, null, null);// 去掉阅读标志
				Intent intent = new Intent(this, ShareCommentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("share", share);
				// The comment screen gets the share and its type.
				bundle.putString("shareType", type);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first back press acts: it stops the download and any attachment audio, then
		// closes. Returning false lets default handling run for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {// 回退键关闭
			if (isDownLoading && dlFile != null) {
				isDownLoading = false;
				dlFile.setStop(true);
			}
			if (adapt_attachment != null && adapt_attachment.mPlayer != null
					&& adapt_attachment.isplay) {
				adapt_attachment.playfinish();
			}
			this.finish();
		}
		return false;
	}

	/**
	 * 拖动滚动滚动条事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.note_scrollbar:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves the bar by the raw Y delta, clamped to the track. With a view height of
				// 800 and a bar of 400, the top stays between 0 and 400.
				int newy = (int) event.getRawY();
				int dy = newy - scrolly;
				int t = v.getTop() + dy;
				if (t < 0) {
					t = 0;
				}
				if (t > editTextHeight - scrollbar_height) {
					t = editTextHeight - scrollbar_height;
				}

				v.layout(v.getLeft(), t, v.getRight(), scrollbar_height + t);
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				// Moves the content to match the bar's new position.
				scrollChangeView();
				break;
			}

			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * 当滚动条移动的时候，编辑框也要跟着滚
	 */

	@SuppressLint("NewApi")
	private void scrollChangeView() {

		// Maps the bar's center back to a content offset, and silently ignores any exception.
		try {
			// Remainder of the view height over line height plus one; 800 % 41 = 21.
			int hintdep = editTextHeight
					% (tv_notecontent.getLineHeight() + 1);
			int scrollpos = note_scrollbar.getBottom() - scrollbar_height / 2;
			int hh = getTheViewHeight();
			// Example: bar bottom 600 and bar 400 give center 400; with content 1600, 400 × 1600 /
			// 800 − 400 = 400.
			int y = scrollpos * hh / editTextHeight;// 对应的编辑框要移动的高度
			y = y - editTextHeight / 2;
			// The offset is clamped between −hintdep and content height − bar + hintdep.
			if (y < -hintdep) {
				y = -hintdep;
			}
			if (y > hh - scrollbar_height + hintdep) {
				y = hh - scrollbar_height + hintdep;
			}

			// The text, doodle and image layers scroll together, so strokes and images stay on
			// their lines.
			tv_notecontent.scrollTo(0, y);
			tuya.scrollTo(0, y);
			frame_img.scrollTo(0, y);
		} catch (Exception e) {
		}

	}

	/**
	 * 检查编辑框的滚动
	 */
	private void checkScrolly(boolean isVertical) {

		// 判断编辑框高度变化
		int hh = getTheViewHeight();
		// The bar is needed only when content is taller than the view.
		if (hh > editTextHeight) {
			scrollbar_height = editTextHeight * editTextHeight / hh;
			editTextScrollChange(true);

			// Records the scroll position that mRunnableScrolly compares against.
			editTextScrolly = tv_notecontent.getScrollY();

			if (isVertical) {
				viewChangeScroll();
			} else {
				// For text changes, the sync is posted to wait for the view's own scrolling.
				handlerScrolly.postDelayed(mRunnableScrolly, 1);
			}

		} else {

			editTextScrollChange(false);
		}
	}

	/**
	 * 当编辑框移动的时候，滚动条也要跟着滚动
	 */
	private void viewChangeScroll() {
		// Makes the text view scrollable, then moves the doodle and image layers to its offset
		// before placing the bar.
		tv_notecontent.setMovementMethod(ScrollingMovementMethod.getInstance());
		int hintdep = editTextHeight
				% (tv_notecontent.getLineHeight() + 1);// 因为编辑框的有余数，所以每个编辑框不足一个字符的时候，编辑框会多显示一个字符，需要弥补

		int hh = getTheViewHeight();
		int etscrolly = tv_notecontent.getScrollY();
		int etscrollx = tv_notecontent.getScrollX();

		frame_img.scrollTo(etscrollx, etscrolly);
		tuya.scrollTo(etscrollx, etscrolly);
		// Uses the middle of the visible window. Example: scroll 400, view 800 and content 1600
		// give center (400 + 400) × 800 / 1600 = 400, so with a bar of 400 and hintdep 21 it spans
		// 221 to 621.
		etscrolly = etscrolly + editTextHeight / 2;

		int scrollybar = editTextHeight * etscrolly / hh;

		int top = scrollybar - scrollbar_height / 2 + hintdep;
		int bottom = scrollbar_height / 2 + scrollybar + hintdep;
		// Keeps the bar inside the track and at least one bar length from the top.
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

	public boolean isScrolly = false;
	private ViewTreeObserver vto;

	Handler handlerScrolly = new Handler();
	/**
	 * If the scroll Y still matches editTextScrolly and isScrolly is true, it clears the flag and
	 * reposts itself after 10 ms. Otherwise it sets the flag, cancels pending posts and syncs the
	 * bar. A change in scroll Y skips the wait.
	 */
	Runnable mRunnableScrolly = new Runnable() {

		@Override
		public void run() {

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
	public int editTextScrolly = 0;

	private boolean edittextScrollybarisshow = false;

	/**
	 * 更改滚动条显示状态
	 * 
	 * @param flag
	 */
	private void editTextScrollChange(boolean flag) {
		// INVISIBLE hides the bar but keeps its layout space.
		if (flag) {
			edittextScrollybarisshow = true;
			note_scrollbar.setVisibility(View.VISIBLE);
		} else {
			edittextScrollybarisshow = false;
			note_scrollbar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {

		// Releases the loaders and interrupts the worker threads so late callbacks find less to
		// act on.
		if (asy != null) {
			asy = null;
		}
		if (loadBiJiThread != null) {
			loadBiJiThread.interrupt();
			loadBiJiThread = null;
		}

		if (unZipUtil != null) {
			unZipUtil.interrupt();
			unZipUtil = null;
		}

		if (aro != null) {
			aro.interrupt();
			aro = null;
		}

		// Tells a running download to stop.
		if (isDownLoading && dlFile != null) {
			isDownLoading = false;
			dlFile.setStop(true);
		}
		// The note view's bitmap tables are cleared and dropped only when non-empty.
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
		// Removes the activity from the application's stack after super.onDestroy.
		application.finishActivity(TmpShareDetailActivity.this);
	}

	/**
	 * Built during construction and bound to this activity; handlerloadimg uses it for image
	 * loading.
	 */
	AsyncImageLoaderByPath asy = new AsyncImageLoaderByPath(this);

	/**
	 * Compares canonical paths, so "." and ".." segments resolve before the check.
	 */
	private boolean isInsideBase(String path) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appending the separator stops a sibling such as "/a/notes2" from matching base
			// "/a/notes". An IOException counts as outside.
			return target.equals(base)
					|| target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 获取view的高度
	 */
	public int getTheViewHeight() {
		// Content height is the line count times line height plus one, raised to the note height;
		// 30 lines at 41 px give 1230, which a note height of 1501 raises to 1501.
		int hh = tv_notecontent.getLineCount()
				* (tv_notecontent.getLineHeight() + 1);
		if (hh < tv_notecontent.getNoteHeight()) {
			hh = tv_notecontent.getNoteHeight();
		}
		return hh;
	}

}
