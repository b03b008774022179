package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.ContactsDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ReminderDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.dao.TagDao;
import com.solvatro.entity.BaseBean;
import com.solvatro.entity.DrawImg;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;
import com.solvatro.util.DataUtil;
import com.solvatro.util.DrawUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.MyDateAndTime;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MarqueeText;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, 
	View.OnTouchListener , MyNote.NoteViewListener{
	private NewDrawActivity context;
	private WelApplication application;
	
	private RelativeLayout framelayout;
	private RelativeLayout frame_img;
	private RelativeLayout frame_photo;
	private HandWriteGestrueView goView_handWrite;
	private MyNote editContent;
	private TuYa tuya;
	
	private LinearLayout note_bottom_tuya_ll;
	private LinearLayout note_bottom_shouxie_ll;
	//新手写页底端按钮
	private TextView note_bottom_del;
	private TextView note_bottom_pen;
	private TextView note_bottom_font;
	private TextView note_bottom_enter;
	private TextView note_bottom_space;
	private TextView note_bottom_more;
	
	//新涂鸦页底端按钮
	private TextView note_bottom_tuya;
	private TextView note_bottom_huabi;
	private TextView note_bottom_chexiao;
	private TextView note_bottom_huifu;
	private TextView note_bottom_qingkong;
	private TextView note_bottom_tiaoseban;
	
	//顶端导航栏
	private TextView goback;
	private MarqueeText tv_bookname;
	private TextView note_head_add;
	private TextView note_head_share;
	private TextView note_head_open;
	private EditText draw_title;
	private TextView tv_pre;
	private TextView tv_pagenum;
	private TextView tv_next;
	private TextView tv_add;
 
	//弹出录音窗口的按钮
	private TextView audio_window_tv;
	//页面手势控制
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private MotionEvent event;
	
	//保存部分信息以便取出
	private SharedPreferences spSC;
	private int screenWidth = 0;
	private int last_screenwidth = -1;
	private int last_screenheight = -1;
	private int last_viewheight = -1;
	private float last_scale = 1.0f;
	private int currentPageNum = 0;
	private String title = "";//标题
	//data related
	private TagDao tagDao;
	private NoteInfoDao noteInfoDao;
	private NoteBookDao noteBookDao;
	private ReminderDao reminderDao;
	private ShareDao shareDao;
	private User loginUser;
	private GroupInfoDao groupInfoDao;
	private ContactsDao contactDao;
	private List<NoteInfo> currentInfos;
	
	
	private int posBackground = 0;
	//界面的一些标识和状态
	private int editTextHeight = 0;
	private int methodstate = 0;
	//用于辅助判断获取到的文件的类型
	private String media_type = "";	
	private String userid = "";
	
	private NoteInfo noteinfo = null;
	private boolean isnew = false;
	private boolean islist = false;
	private boolean isopenselect = true;
	private String type = "";
	
	private String noteBookId = "";
	private String noteBookName = "";
	private int subCurSynVer = 1;	
	private String noteInfoId = "";
	
	private String noteinfopath;
	private String audiopath;
	private String videopath;
	private String photopath;
	private String otherpath;
	private String basepath = "";
	
	private String shareTextToNew;
	private ViewTreeObserver vto;
	
	private TextView note_scrollbar;
	private TextView tuya_vertical_scrollbar;
	private TextView tuya_horizontal_scrollbar;
	
	private String svg_paintcolor = "black";
	private String svg_writemodel = "全屏手写";
	private int pos_model = 2;
	private int cuxi = 10;
	
	private Hashtable<Integer, DrawImg> imgpath_map;
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft;
	private TextView xianyin;
	
	private int tuyaviewheight = 0;
	private boolean tuyaScrollybarisshow = false;
	private float tuyascale = 1.0f;
	private float tuyascaleing = 1.0f;
	private DrawUtil drawutil;
	View.OnFocusChangeListener titleFousChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Tracks whether the title field currently has focus. Other handlers read istitle to
			// decide where input goes.
			istitle = hasFocus;
			
		}
	};
	private float lasttuyascale = 1.0f;
	
	private void initWidget() {
		pb(this);
		
		framelayout = (RelativeLayout) findViewById(R.id.framelayout);
		goView_handWrite = (HandWriteGestrueView) findViewById(R.id.gesture);
		tuya = (TuYa) findViewById(R.id.tuya);
		editContent = (MyNote) findViewById(R.id.editcontent);
		frame_img = (RelativeLayout) findViewById(R.id.frame_img);
		frame_photo = (RelativeLayout) findViewById(R.id.frame_photo);
		
		note_bottom_tuya_ll = (LinearLayout) findViewById(R.id.note_bottom_tuya_ll);
		note_bottom_shouxie_ll = (LinearLayout) findViewById(R.id.note_bottom_shouxie_ll);
		
		note_bottom_del = (TextView) findViewById(R.id.note_bottom_del);
		note_bottom_pen = (TextView) findViewById(R.id.note_bottom_pen);
		note_bottom_font = (TextView) findViewById(R.id.note_bottom_font);
		note_bottom_enter = (TextView) findViewById(R.id.note_bottom_enter);
		note_bottom_space = (TextView) findViewById(R.id.note_bottom_space);
		note_bottom_more = (TextView) findViewById(R.id.note_bottom_more);
		
		note_bottom_tuya = (TextView) findViewById(R.id.note_bottom_tuya);
		note_bottom_huabi = (TextView) findViewById(R.id.note_bottom_huabi);
		note_bottom_chexiao = (TextView) findViewById(R.id.note_bottom_chexiao);
		note_bottom_huifu = (TextView) findViewById(R.id.note_bottom_huifu);
		note_bottom_qingkong = (TextView) findViewById(R.id.note_bottom_qingkong);
		note_bottom_tiaoseban = (TextView) findViewById(R.id.note_bottom_tiaoseban);
		
		goback = (TextView) findViewById(R.id.goback);
		tv_bookname = (MarqueeText) findViewById(R.id.tv_bookname);
		note_head_add = (TextView) findViewById(R.id.note_head_add);
		note_head_share = (TextView) findViewById(R.id.note_head_share);
		note_head_open = (TextView) findViewById(R.id.note_head_open);
		draw_title = (EditText) findViewById(R.id.draw_title);
		tv_pre = (TextView) findViewById(R.id.tv_pre);
		tv_pagenum = (TextView) findViewById(R.id.tv_pagenum);
		tv_next = (TextView) findViewById(R.id.tv_next);
		tv_add = (TextView) findViewById(R.id.tv_add);
		audio_window_tv = (TextView) findViewById(R.id.audio_window_tv);
		audio_window_tv.setVisibility(View.INVISIBLE);

		note_scrollbar = (TextView) findViewById(R.id.note_scrollbar);
		tuya_vertical_scrollbar = (TextView) findViewById(R.id.tuya_vertical_scrollbar);
		tuya_horizontal_scrollbar = (TextView) findViewById(R.id.tuya_horizontal_scrollbar);
		note_scrollbar.setVisibility(View.INVISIBLE);
		tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
		tuya_horizontal_scrollbar.setVisibility(View.INVISIBLE);
		
		goView_handWrite.setGestureStrokeWidth(cuxi);
		svg_paintcolor = DataUtil.NOTE_COLOR[0];
		
		// Requires spSC to be initialized before initWidget. The stored value indexes WRITE_MODEL
		// and defaults to 2.
		pos_model = spSC.getInt(StaticUtil.SETTINGS_HANDWRITENUM, 2);
		svg_writemodel = DataUtil.WRITE_MODEL[pos_model];

		xianyin = (TextView) findViewById(R.id.xianyin);
	}

	private void addListenerToWgt() {

		// The line height is read here, so editContent must already be bound by initWidget before
		// this runs.
		goView_handWrite.AddHandWriteGestrueViewListener(mHandWriteGestrueViewListener, editContent.getLineHeight());
		tuya.addTuYaViewChangeListener(tuyaViewChangeListener);
		
		note_bottom_pen.setOnClickListener(this);
		note_bottom_del.setOnClickListener(this);
		note_bottom_font.setOnClickListener(this);
		note_bottom_enter.setOnClickListener(this);
		note_bottom_space.setOnClickListener(this);
		note_bottom_more.setOnClickListener(this);
		
		note_bottom_tuya.setOnClickListener(this);
		note_bottom_huabi.setOnClickListener(this);
		note_bottom_chexiao.setOnClickListener(this);
		note_bottom_huifu.setOnClickListener(this);
		note_bottom_qingkong.setOnClickListener(this);
		note_bottom_tiaoseban.setOnClickListener(this);
		
		goback.setOnClickListener(this);
		note_head_open.setOnClickListener(this);
		note_head_add.setOnClickListener(this);
		note_head_share.setOnClickListener(this);
		tv_pre.setOnClickListener(this);
		tv_next.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		draw_title.setOnFocusChangeListener(titleFousChangeListener);
		editContent.addNoteViewListener(this);
		
		note_scrollbar.setClickable(true);
		tuya_vertical_scrollbar.setClickable(true);
		tuya_horizontal_scrollbar.setClickable(true);
		note_scrollbar.setOnTouchListener(this);
		tuya_vertical_scrollbar.setOnTouchListener(this);
		tuya_horizontal_scrollbar.setOnTouchListener(this);
		
		audio_window_tv.setOnClickListener(this);
		editContent.setLongClickable(true);
		editContent.setHandler(generalHandler);

	}
	//手势事件
	private void addlistener() {
		
		goView_handWrite.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		tuya.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //判断是否有两个点在屏幕上
                if (event.getPointerCount() == 2)
                    return mScaleGestureDetector.onTouchEvent(event);
                // Single-pointer events go only to the gesture detector. Two-pointer events go
                // only to the scale detector.
                return mGestureDetector.onTouchEvent(event);
            }
        });
		// The touch listeners above read this field only when a touch arrives, so it must be
		// assigned before the view receives any touches.
		mScaleGestureDetector = new ScaleGestureDetector(this, 
			new ScaleGestureDetector.OnScaleGestureListener() {
			//缩放手势事件结束
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if(methodstate == 2){ //methodstate=2是涂鸦模式的时候
					// Truncates to a whole percent, e.g. 1.257 shows as 125%.
					String scale = ""+(int)(tuyascaleing * 100);
    				Toast.makeText(NewDrawActivity.this, 
    					getResources().getString(R.string.fangdabeishu)+scale+"%", 
    					Toast.LENGTH_SHORT).show();
				}
			}
			//缩放手势事件开始
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if(methodstate == 2){
					// Captures the base scale once per pinch. Every onScale result in this gesture
					// is computed as this base times the cumulative factor.
					tuyascale = tuya.getTuYaScale();
					tuya.setIsScale(true);
				}
				// Always accepts the gesture so onScale keeps being called. Outside doodle mode
				// (methodstate != 2) every callback ignores it.
				return true;
			}
			//缩放手势事件中
			@SuppressLint("NewApi")
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if(methodstate == 2){
					// This is the factor relative to the start of the pinch, not to the previous
					// event.
					float scale = detector.getScaleFactor();
					//这一串的意思就是：【已经缩小之后继续缩小】或者【已经缩小到底部再继续下拉】的时候，不能再使tuyascafeing变小了
					// 下面的条件意思是，当有垂直滚动条&&正在下拉&&已比最小还要小了
					if((tuya_vertical_scrollbar.getVisibility()!=View.VISIBLE||
							tuya_vertical_scrollbar.getBottom()<editTextHeight||
							(tuyascale * scale)>=tuyascaleing)&&
							//或者正在水平拉&&已经缩小到看不见非底部了，即拉到最右边了
					   (tuya.getScrollX()<=((screenWidth * tuyascaleing) - screenWidth)||
							(tuyascale * scale)>=tuyascaleing)){
						//tuyascaleing是一直变化的tuyascale*scale
						tuyascaleing = tuyascale * scale;
						// Only scales from 1 to 3 (100% to 300%) reach the views. Out-of-range
						// results are clamped in the field but not applied, so the views keep
						// their previous scale. Example: base 2.5 with factor 1.4 gives 3.5, the
						// field becomes 3, and the views stay at the last value inside the range.
						if(tuyascaleing >= 1 && tuyascaleing <= 3){
							tuya.setTuYaScale(tuyascaleing);
							editContent.setScale(tuyascaleing);
							tuya.invalidate();
							editContent.invalidate();
							showimg();
						}else{
							if(tuyascaleing < 1) tuyascaleing = 1;
							if(tuyascaleing > 3) tuyascaleing = 3;
						}
						lasttuyascale = tuyascaleing;
						
						// At scale 1 the horizontal bar is always hidden. The vertical bar shows
						// only when the drawn height differs from editTextHeight by 8 px or more.
						if(tuyascaleing == 1){
							tuyaHorizontalScrollyChange(false);
							int hh = getTheViewHeight();
							if(Math.abs(hh - editTextHeight) < 8){ //hh与editTextHeight相差不过8像素，则为一样的，如果相差过8，则scrollbar可知
								tuyaScrollyChange(false);
							}else{//相差过8，则从会scrollbar可知
								tuyaScrollyChange(true);
							}
						}else{
							tuyaScrollyChange(true);
							tuyaHorizontalScrollyChange(true);
						}
						// Once the bars are visible, their size and position are recomputed from
						// the current drawing height and scroll offset.
						if(tuyaScrollybarisshow==true){
							tuyaviewheight = tuya.getDrawHeight();
							tuyaScrollyChange(tuyaviewheight);
							tuyaHorizontalScrollyChange();
						}
					}
				}
				// Returning false makes the detector keep measuring from the gesture start, so
				// getScaleFactor is cumulative since onScaleBegin. That is why it is multiplied by
				// the base tuyascale captured there, not by the last applied value.
				return false;
			}
		});	
	}
	//涂鸦需要的cavans以及库的初始化
	private void initDrawRelated(){
		//用于保存图片路径
		imgpath_map = new Hashtable<Integer, DrawImg>();
		bitmap_list_soft = new Hashtable<Integer, SoftReference<Bitmap>>();
		drawutil = new DrawUtil(NewDrawActivity.this);
	}

	private void initPop() {
		initModelPop();
		initMorePop();
		initThemePop();
		initOpenPop();
		initAddPop();
		initAttachmentPop();
		initReminderPop();
	}

	private void initSqlDao() {
		SetUserDao(context);
		this.loginUser = getUser_2();
		this.reminderDao = new ReminderDao(context);
		this.noteBookDao = new NoteBookDao(context);
		this.noteInfoDao = new NoteInfoDao(context);
		this.tagDao = new TagDao(this);
		this.groupInfoDao = new GroupInfoDao(context);
		this.contactDao = new ContactsDao (context);
		this.shareDao = new ShareDao (context); 
	}
	 
	private void initFocus() {
		draw_title.clearFocus();
		editContent.setFocusable(true);
		editContent.setFocusableInTouchMode(true);
		editContent.requestFocus();
	}
	//路径的布置,autio为音频，video为视频，photo为相片，other为其它
	private void initPath(){
		
		noteinfopath = FilePaths.NOTE + File.separator + userid + File.separator + 
		(noteBookId == null ? "" : noteBookId) + File.separator + noteInfoId + File.separator;
		
		audiopath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "audio" + File.separator;
		videopath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "video" + File.separator;
		photopath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "photo" + File.separator;
		otherpath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "other" + File.separator;
	}

	private void getBundleData() {
		
		Bundle bd = getIntent().getExtras();

		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// userid falls back to an empty string, which leaves an empty segment in every note path.
		userid = sp.getString("user_id", "");

		// With no extras only userid is read. No notebook, page or path state is set up.
		if (bd != null) {
			Intent intent = getIntent();
			String action = intent.getAction();
			String actionType = intent.getType();
			// Shared plain text and VIEW intents always open a new note in the default notebook,
			// looked up by name for the logged-in user. Bundle flags are ignored in these cases.
			if (Intent.ACTION_SEND.equals(action)
					&& ("text/plain".equals(actionType) || "text/*"
							.equals(actionType))) {
				NoteBook noteBook = noteBookDao.getNoteBookByName(
						getResources().getString(R.string.RecordBookUtil_default),loginUser.getUserID());
				isnew = true;
				islist = false;
				isopenselect = true;
				type = "";

				noteBookId = noteBook.getNoteBookID();
				subCurSynVer = noteBook.getSubCurSynVer();
				noteBookName = noteBook.getNoteBookName();
			} else if (Intent.ACTION_VIEW.equals(action)) {
				NoteBook noteBook = noteBookDao.getNoteBookByName(
						getResources().getString(R.string.RecordBookUtil_default),loginUser.getUserID());
				isnew = true;
				islist = false;
				isopenselect = true;
				type = "";
				noteBookId = noteBook.getNoteBookID();
				subCurSynVer = noteBook.getSubCurSynVer();
				noteBookName = noteBook.getNoteBookName();
				
			} else {
				// Missing boolean keys read as false and a missing subCurSynVer reads as 0.
				isopenselect = bd.getBoolean("isopenselect");
				isnew = bd.getBoolean("isNew");
				islist = bd.getBoolean("islist");
				noteBookId = bd.getString("noteBookId");
				subCurSynVer = bd.getInt("subCurSynVer");
				type = bd.getString("type");
				
				NoteBook noteBook = noteBookDao.getNoteBook(noteBookId);
				noteBookName = noteBook.getNoteBookName();
		
			}

			tv_bookname.setText(noteBookName);

			NoteInfo info = new NoteInfo();
			info.setNoteBookID(noteBookId);
			currentInfos = noteInfoDao.getNoteInfoList(info);

			int size = 0;
			if (currentInfos != null && currentInfos.size() > 0) {
				size = currentInfos.size();
			}

			// A new note becomes the last page: with 3 existing pages this shows "4/4" and sets
			// the current page to 4.
			if (isnew) {
				noteInfoId = UUID.randomUUID().toString();
				framelayout.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);
				size++;
				tv_pagenum.setText(size + "" + "/" + size);
				currentPageNum = size;
			} else {
				// A missing or unknown id leaves noteinfo null. The toast is shown, but page and
				// title state keep their defaults.
				noteInfoId = bd.getString("noteInfoId");
				noteinfo = noteInfoDao.getById(noteInfoId);
				if (noteinfo == null) {
					Toast.makeText(context,
							getResources().getString(R.string.getnotemessageerror), 0).show();
				} else {
					last_screenwidth = noteinfo.getScreenWidth();
					last_screenheight = noteinfo.getScreenHeight();
					last_viewheight = noteinfo.getViewHeight();
					// A stored width of 0 means no width was recorded, so the scale stays 1.
					// Otherwise the scale is the current width over the saved one, e.g. 1080 / 720
					// = 1.5.
					if (last_screenwidth != 0) {
						last_scale = (float) screenWidth
								/ (float) last_screenwidth;
						tuya.setIssave(true);
					} else {
						last_scale = 1.0f;
					}

					// The saved view height and scale are written to the "user" preferences for
					// readers outside this method.
					SharedPreferences.Editor ed = sp.edit();
					ed.putInt(StaticUtil.LAST_VIEWHEIGHT, last_viewheight);
					ed.putFloat(StaticUtil.LAST_SCALE, last_scale);
					ed.commit();
					String time_str = MyDateAndTime.nowTimeStr();
					noteinfo.setLastViewDate(time_str);
					noteInfoDao.updateBybean(noteinfo,BaseBean.NOTEINFO,"noteID");
					title = noteinfo.getTitle();
					draw_title.setText(title);
					// The background is stored as a numeric string used as an index into DRAW_IMG.
					// A non-numeric value throws NumberFormatException.
					posBackground = Integer.parseInt(noteinfo.getBackGround());
					framelayout.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);

					currentPageNum = getCurrentPageNum();
					tv_pagenum.setText(currentPageNum + "" + "/" + size);
				}
			}
			// For an existing note, a missing directory closes the activity and returns before
			// initPath and loadold run. The layout listener is already registered by then. For a
			// new note the directory is created.
			basepath = FilePaths.NOTE+"/"+userid+"/"+noteBookId+"/"+noteInfoId;
			vto = editContent.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
			File dir = new File(basepath);
			if (!dir.exists()) {//若不存在该路径，且不是新的笔记
				if(!isnew){
					Toast.makeText(context,
							getResources().getString(R.string.diushi), 0).show();
					application.finishActivity(this);
					return;
				}
			
				dir.mkdirs();
			}
			
			initPath();
			// Shared text is handled after any capture has started, through message 700 on
			// generalHandler.
			shareTextToNew = bd.getString("shareTextToNew");
			if (!isnew) {
				loadold();
			} else {
				if ("audio".equals(type)) {
					media_type = "";
					recordAudio();	
				} else if ("video".equals(type)) {
					media_type = "video";
					recordVideo();
				} else if ("photo".equals(type)) {
					media_type = "camera";
					camera();
				}
				if(shareTextToNew != null && !shareTextToNew.equals(""))
					generalHandler.sendEmptyMessage(700);
			}
		} 
	}
	

}
