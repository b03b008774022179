/*
 * Lets the user write a comment on a friend-circle share, mixing typed text with handwritten
 * strokes, and posts it to the server. Strokes from HandWriteGestrueView arrive in
 * finishedHandWrite, which turns each gesture into an SVG string and a bitmap sized to the
 * editor's line height, then inserts both into the MyNote editor. A custom scrollbar thumb
 * (note_scrollbar) follows and drives the editor's vertical scroll through checkScrolly,
 * viewChangeScroll and scrollChangeView, which share editTextHeight and scrollbar_height. The done
 * button runs doPublishComment, which validates the text and starts a MyTask thread. That thread's
 * result comes back to commentShareHandler on the UI thread, and on success the comment is written
 * to FriendCircleProvider and the activity finishes.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.NoteChangeAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.entity.Comment;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.provider.FriendCircleProvider;
import com.solvatro.provider.JSON2ContentValues;
import com.solvatro.service.SvgParse;
import com.solvatro.util.DataUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.ListViewHeight;
import com.solvatro.util.SVGStringBuilder;
import com.solvatro.util.SaveNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 *    功能描述：评论
 */
public class FriendCircleCommentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {
	
	/**
	 * Copied from goView_handWrite.matrix each time finishedHandWrite handles a batch of strokes.
	 */
	private float matrix;                                   //当前矩阵系数
	
	private final static boolean DEBUG = false;
	
	private WelApplication application;
	
	private View pop_shouxie_view;
	/** 顶部布局中的logo键 */
	private ImageView iv_logo;
	/** 顶部布局中的新增键 */
	private ImageView iv_add;
	/** 顶部布局中的同步键 */
	private ImageView iv_sync;
	/** 顶部布局中的显示标题 */
	private TextView tv_title;
	
	private HandWriteGestrueView goView_handWrite;//手写板
	/** 内容输入 */
	private MyNote editContent;//内容框
	/** 软键盘 */
	private TextView note_bottom_pen; //底部软键盘按钮
	/** 底部布局中的绘画板 */
	private LinearLayout note_bottom_shouxie_ll; //底部手写输入
	/** 键盘相关 */
	private TextView note_bottom_del,note_bottom_space,note_bottom_enter,note_bottom_font,note_bottom_more;
	/** 当前Activity中的GestureDetector */
	private GestureDetector mGestureDetector;
	/** 插入图片的宽高及SVG的宽高 */
	private int w = 0, h = 0,svgWidth = 0,svgHeight = 0;
	
	/** 当前画笔颜色 ,默认为黑色*/
	private String svg_paintcolor = "black";
	/** 底部弹出框  */
	private PopupWindow pop_shouxie;
	
	/** 底部弹出框相关 */
	private ListView note_shouxie_lv;//下拉的手写选择（软键盘和手写板）
	
	/** 手写的数据适配器 */
	private NoteChangeAdapter adapter_note_shouxie;
	
	/** 当前屏幕的宽度  ，默认重新赋值 */
	private int screenWidth = 0,screenHeight = 0;
	/** 当前屏幕为pad */
	private boolean ispad = false;
	/**
	 * 当前键盘是否被选中
	 */
	private boolean isjianpanfocus = false;
	/** 当前选中手写方式的状态（默认为手写状态） */
	private int methodstate = 0;
	
	private UsedCount usedCount;
	/**
	 * Stroke width passed to SVGStringBuilder.getSvg, set in finishedHandWrite as a multiple of
	 * goView_handWrite.strokwidth chosen by the writing-cell mode and, in the free mode, by the
	 * size of the written path.
	 */
	private float svgSize;
	
	private TextView note_scrollbar; //编辑的滚动条
	
	/**
	 * Measured pixel height of editContent, refreshed by the global layout listener registered in
	 * findview; it stays 0 until the first layout pass and serves as the track length of the
	 * custom scrollbar.
	 */
	private int editTextHeight = 0; //编辑的高度
	/**
	 * Editor scroll offset captured by checkScrolly; mRunnableScrolly compares the live offset
	 * against it.
	 */
	public int editTextScrolly = 0;
	private boolean edittextScrollybarisshow = false;

	/**
	 * Toggle read by mRunnableScrolly to decide whether to retry after 10 ms or reposition the
	 * thumb now.
	 */
	public boolean isScrolly = false;
	/** 滚动条滚动的y坐标 */
	private int scrolly;
	private int scrollx;
	/**
	 * Thumb length of note_scrollbar, computed in checkScrolly as track height times the visible
	 * share of the content height.
	 */
	private int scrollbar_height;
	
	private User loginUser;

	/** 当前活动使用到的MyTask。 */
	private MyTask myTask;
	/** 当前新建的备注对象 */
	private Comment cmt;
	private String pName;
	/**
	 * Set before doPublishComment runs and cleared on each failure path, so repeated taps on the
	 * done button cannot start a second MyTask while one is pending.
	 */
	private boolean isPublishComment = false; // 评论是否正在发布的状态
	/**
	 * Created on the activity's thread, so mRunnableScrolly and its delayed reposts run there and
	 * may touch views.
	 */
	Handler handlerScrolly = new Handler();
	
	/**
	 * A run that sees isScrolly true clears it and reposts itself after 10 ms; a run that sees it
	 * false, or finds the scroll offset differs from editTextScrolly, sets it, cancels pending
	 * reposts and repositions the thumb. The thumb therefore moves on the first or second run.
	 */
	Runnable mRunnableScrolly = new Runnable() {
		@Override
		public void run() {
			if (editContent.getScrollY() != editTextScrolly) {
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
	 * Receives MyTask's outcome; because it is created on the activity's thread, handleMessage
	 * runs on the UI thread and may show toasts and finish the activity.
	 */
	Handler commentShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is an org.json.JSONObject from MyTask, re-parsed from its string form with
			// fastjson. A non-200 response sends an empty object, so "result" is null and the else
			// branch shows net_error.
			JSONObject result = JSONObject.parseObject(msg.obj.toString()).getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				// Both synthetic results built in MyTask, for no network and for an exception, set
				// error to true and land here with their errorMessage.
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(FriendCircleCommentActivity.this, "发布失败："+errorMessage, Toast.LENGTH_SHORT).show();
					isPublishComment = false;
					dispb();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						JSONObject share = data.getJSONObject("shareInfo");
						JSONObject comment = data.getJSONObject("commentInfo");
						if (comment != null) {
							// The comment returned by the server is converted to a provider row
							// and inserted locally.
							ContentValues cmtCV = JSON2ContentValues.parseComment(comment);
							getContentResolver().insert(FriendCircleProvider.INSERT_COMMENT_URI, cmtCV);
						}
						if (share != null) {
							ContentValues shareCV = JSON2ContentValues.parseShare(share);
							// The share row whose shareID matches the returned share is
							// overwritten with the server's version.
							getContentResolver().update(FriendCircleProvider.UPDATE_SHARE_URI, shareCV, " shareID = ? ", 
									new String[]{shareCV.getAsString("shareID")});
						}
						Toast.makeText(FriendCircleCommentActivity.this, "发布成功！", Toast.LENGTH_SHORT).show();
						// Notifying QUERY_SHARE_URI lets observers of the share list reload after
						// the insert and update; finish() then closes this screen, so
						// isPublishComment is not reset on this path.
						getContentResolver().notifyChange(FriendCircleProvider.QUERY_SHARE_URI, null);
						finish();
					}
				}
			} else {
				Toast.makeText(FriendCircleCommentActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				isPublishComment = false;
				dispb();
			}
			
		}
	};

	/**
	 * 功能描述：创建布局
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);//当前的Bundle
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
		setContentView(R.layout.publishcomment);
		
		application = (WelApplication) getApplication();//全局的下文
		// The calls below depend on their order: findview assigns every view and reads screenWidth
		// and ispad, which initPop needs for the popup width, and addLongClick creates the
		// mGestureDetector that the touch listener from addlistener forwards events to.
		application.addActivityToStack(this);//当前加入activity的栈，每个activity都要加入到栈中，便于管理
		
		//找到所有的组件
		findview();
		
		//编辑框监听
		addEditTextListener();
		
		//编辑框单击点事件（点击事件，手动滚动，手动滑动和输入监听）
		addLongClick();
		
		//添加监听
		addlistener();

		//初始化，把popwindow的布局找到
		initPop();
	}

	/**
	 * Binds the views, reconfigures the shared title bar for this screen (back arrow, done button,
	 * sync hidden), reads the stored screen size and the comment passed in the intent, and fills
	 * in the logged-in user as author.
	 */
	private void findview() {
		
		 pb(this);//获取进度
		//顶部布局查找、设值、监听
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		iv_logo.setBackgroundResource(R.drawable.back_arrow);
		iv_logo.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getResources().getString(R.string.comment));
		iv_sync = (ImageView) findViewById(R.id.iv_sync);
		iv_sync.setVisibility(View.GONE);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		iv_add.setBackgroundResource(R.drawable.done);
		iv_add.setOnClickListener(this);
		
		//手写板
		goView_handWrite = (HandWriteGestrueView) findViewById(R.id.gesture);
		goView_handWrite.setGestureStrokeWidth(10);
		//内容编辑
		editContent = (MyNote) findViewById(R.id.editcontent);
		editContent.setDefaultTextSize(45);
		//手写板监听
		goView_handWrite.AddHandWriteGestrueViewListener(mHandWriteGestrueViewListener, editContent.getLineHeight());

		//底部软件盘布局查找、设值、监听
		note_bottom_pen = (TextView) findViewById(R.id.note_bottom_pen);
		note_bottom_pen.setOnClickListener(this);
		
		note_bottom_del = (TextView) findViewById(R.id.note_bottom_del);
		note_bottom_del.setOnClickListener(this);
		note_bottom_space = (TextView) findViewById(R.id.note_bottom_space);
		note_bottom_space.setOnClickListener(this);
		note_bottom_enter = (TextView) findViewById(R.id.note_bottom_enter);
		note_bottom_enter.setOnClickListener(this);
		note_bottom_font = (TextView) findViewById(R.id.note_bottom_font);
		// Font and more keys are hidden, leaving only delete, space and enter to act on the
		// editor.
		note_bottom_font.setVisibility(View.GONE);
		note_bottom_more = (TextView) findViewById(R.id.note_bottom_more);
		note_bottom_more.setVisibility(View.GONE);
		
		note_scrollbar = (TextView) findViewById(R.id.note_scrollbar);

		note_scrollbar.setClickable(true);
		// Dragging the thumb is handled by this activity's onTouch.
		note_scrollbar.setOnTouchListener(this);
		//手写板
		note_bottom_shouxie_ll = (LinearLayout) findViewById(R.id.note_bottom_shouxie_ll);

		//获取当前屏幕的宽度
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		// Falls back to 600 px when no width has been stored; the popup width and the handwriting
		// size buckets derive from it.
		screenWidth = sp.getInt(StaticUtil.SCREEN_WIDTH, 600);
		ispad = sp.getBoolean(StaticUtil.IS_PAD, false);

		//接受传递过来的值
		Bundle bundle = getIntent().getExtras();
		// The caller must pass a Comment under "cmt" and a string under "pName"; cmt is later
		// filled and serialized for publishing.
		cmt = (Comment) bundle.get("cmt");
		pName = bundle.getString("pName");
		SetUserDao(this);
		loginUser = getLoginUser();
		// Author fields are overwritten with the logged-in user, whatever the caller put in cmt.
		cmt.setUserID(loginUser.getUserID());
		cmt.setUserName(loginUser.getUserName());
		// A non-empty pid turns the title into the reply label followed by that pid; otherwise the
		// plain comment title is kept.
		if (cmt!=null&&!"".equals(cmt.getPid())) {
			tv_title.setText(getResources().getString(R.string.reply)+cmt.getPid());
		} else {
			tv_title.setText(getResources().getString(R.string.comment));
		}
		ViewTreeObserver vto = editContent.getViewTreeObserver();
		// Runs on every layout pass, so editTextHeight follows the editor's current size.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				editTextHeight = editContent.getMeasuredHeight();
			}
		});
	}

	private void addEditTextListener() {
		editContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit rechecks overflow; passing false defers the thumb move to a posted
				// mRunnableScrolly instead of doing it inside the text callback.
				checkScrolly(false);
			}
		});
		
	}
	
	/**
	 * Shows the thumb only when the lines overflow the editor. Example: line height 40,
	 * editTextHeight 400, 15 lines: hh = 15*41 = 615, 15 > 400/40 = 10, so scrollbar_height =
	 * 400*400/615 = 260 in integer math. flag true repositions at once; false posts
	 * mRunnableScrolly after 1 ms.
	 */
	private void checkScrolly(boolean flag) {
		int hh = editContent.getLineCount()*(editContent.getLineHeight()+1);
		if (editContent.getLineCount() > (editTextHeight/editContent.getLineHeight())) {
			scrollbar_height = editTextHeight*editTextHeight/hh;
			editTextScrollChange(true);
			editTextScrolly = editContent.getScrollY();
			if (flag) {
				viewChangeScroll();
			} else {
				handlerScrolly.postDelayed(mRunnableScrolly, 1);
			}
		} else {
			editTextScrollChange(false);
		}
	}


	@SuppressLint("NewApi")
	private void viewChangeScroll() {
		 // Lets editContent scroll its own content, which the thumb then tracks.
		 editContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		 // Remainder of the view height after whole lines of lineHeight+1; with 400 and 41 it is
		 // 31, added as a small offset to both thumb edges.
		 int hintdep = editTextHeight%(editContent.getLineHeight()+1);
			int hh = editContent.getLineCount()*(editContent.getLineHeight()+1);
			int etscrolly = editContent.getScrollY();
			etscrolly += editTextHeight/2;
			// Example with scrollY 100, editTextHeight 400, hh 615, thumb 260: etscrolly = 100+200
			// = 300, scrollybar = 400*300/615 = 195, top = 195-130+31 = 96, bottom = 130+195+31 =
			// 356.
			int scrollybar = editTextHeight*etscrolly/hh;
			int top = scrollybar-scrollbar_height/2+hintdep;
			int bottom = scrollbar_height/2+scrollybar+hintdep;
			// Clamping keeps the thumb inside the track, so near either end it is drawn shorter
			// than scrollbar_height.
			if (top <0) {
				top = 0;
			}
			if (bottom>editTextHeight) {
				bottom = editTextHeight;
			}
			// Positions the thumb by setting its bounds directly rather than through layout
			// params.
			note_scrollbar.layout(note_scrollbar.getLeft(), top, note_scrollbar.getRight(),bottom); 
	}
	/**
	 * Shows or hides the thumb and records the choice in edittextScrollybarisshow.
	 */
	private void editTextScrollChange(boolean flag) {
		if (flag) {
			edittextScrollybarisshow = true;
			note_scrollbar.setVisibility(View.VISIBLE);
		} else {
			edittextScrollybarisshow = false;
			note_scrollbar.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * 功能描述：初始化，
	 */
	private void initPop() {
		// Builds the input-mode popup whose list offers handwriting and soft keyboard; item clicks
		// go to onItemClick.
		pop_shouxie_view = LayoutInflater.from(this).inflate(R.layout.note_change, null);
		note_shouxie_lv = (ListView) pop_shouxie_view.findViewById(R.id.note_change_lv);

		adapter_note_shouxie = new NoteChangeAdapter(DataUtil.COMMENT_SOFT, DataUtil.COMMENT_SOFT_DRAWABLE,this);
		note_shouxie_lv.setAdapter(adapter_note_shouxie);
		note_shouxie_lv.setOnItemClickListener(this);

		int w_shouxie;
		if (ispad) {
			// Example: the default width of 600 gives a 200 px popup on phones and 120 px on pads.
			w_shouxie = screenWidth/5;
		} else {
			w_shouxie = screenWidth/3;
		}

		pop_shouxie = new PopupWindow(pop_shouxie_view, w_shouxie,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);

		// A background drawable together with outside touch lets a tap outside the popup dismiss
		// it.
		pop_shouxie.setBackgroundDrawable(new BitmapDrawable()); // 点击外部的时候，关闭窗口。
		pop_shouxie.setOutsideTouchable(true);
		pop_shouxie.setFocusable(true);
	}
	
	/**
	 * 功能描述：点击事件处理
	 */
	@Override
	public void onClick(View v) {
		// Back closes without saving; done publishes; the pen toggles the input-mode popup; the
		// other keys edit the text through clickKey.
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.iv_add:
			// Ignores taps while a publish is pending.
			if (!isPublishComment) {
				isPublishComment = true;
				doPublishComment();
			}
			break;
		case R.id.note_bottom_pen:
			if (pop_shouxie.isShowing()) {
        		pop_shouxie.dismiss();
        	} else {
        		pop_shouxie.setFocusable(true);
        		//窗口相对于点击的位置的偏移
            	int hv = note_bottom_pen.getMeasuredHeight();
            	int lvheight = ListViewHeight.getHeight(note_shouxie_lv); //获取listview的高度
            	// The popup opens below its anchor, so a negative y offset of list height plus
            	// button height lifts it above the pen button; a 300 px list and 60 px button give
            	// -360.
            	int h = -(lvheight+hv); 
        		pop_shouxie.showAsDropDown(note_bottom_pen, 0, h);
			}
			break;
		case R.id.note_bottom_del:
			clickKey(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.note_bottom_space:
			clickKey(KeyEvent.KEYCODE_SPACE);
			break;
		case R.id.note_bottom_enter:
			clickKey(KeyEvent.KEYCODE_ENTER);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Checks empty text, then length, then network, before serializing the user and comment with
	 * fastjson and handing them to MyTask; each failure clears isPublishComment so the user can
	 * retry.
	 */
	private void doPublishComment() {
		String commentInfo = editContent.getText().toString();
		if (commentInfo.equals("")) {
			isPublishComment = false;
			Toast.makeText(this, getResources().getString(R.string.check_comment), Toast.LENGTH_SHORT).show();
		} else {
			boolean isvalidate = validate_length(commentInfo);
			if (isvalidate) {
				// The raw text is converted with SaveNote.getXmlString using
				// editContent.bitmapTables only after the length check; the result, not the raw
				// text, goes into cmt.
				commentInfo = SaveNote.getXmlString(commentInfo,editContent.bitmapTables);
				cmt.setCommentInfo(commentInfo);
				getpb();
				HttpConnectManager connect = new HttpConnectManager(this);
				// Checked here so the no_webnet message shows at once; MyTask checks again on its
				// own thread.
				boolean flag = connect.checkNetworkInfo();
				if(flag){
					// The server reads the form fields commentStr, userStr and pName.
					String URL = HttpPaths.WEB_URL + "/share/share_commentShare.action"; 
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String userStr = JSON.toJSONString(loginUser);
					String commentStr = JSON.toJSONString(cmt);
					BasicNameValuePair commentParam = new BasicNameValuePair("commentStr", commentStr);
					BasicNameValuePair userParam = new BasicNameValuePair("userStr", userStr);
					BasicNameValuePair pNameParam = new BasicNameValuePair("pName", pName);
					params.add(commentParam);
					params.add(userParam);
					params.add(pNameParam);
					// MyTask posts its outcome to commentShareHandler; the reference is kept so
					// onDestroy can interrupt it.
					myTask = new MyTask(this,URL,commentShareHandler,params);
					myTask.start();
				}else{
					isPublishComment = false;
					dispb();
					Toast.makeText(this, getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT).show();
				}
			} else {
				isPublishComment = false;
				Toast.makeText(this, getResources().getString(R.string.comment_tolong), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 按键监听，将该监听设置为内部的监听函数。
	 * @param keycode	判断是哪个键
	 */
	private void clickKey(int keycode) { 
		// Snapshots text and cursor before the key so a delete can be inspected afterwards.
		String tempString = editContent.getText().toString();
		int startPosition = editContent.getSelectionStart();

		KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
		// The synthetic key-down goes straight to the editor's onKeyDown, editing at the cursor as
		// a real key would.
		editContent.onKeyDown(keycode, keyEventDown);

		if(keycode == KeyEvent.KEYCODE_DEL){
			int endPositiondel = editContent.getSelectionStart();
			if(endPositiondel != startPosition){
				String tempStr = tempString.substring(endPositiondel, startPosition);
				if(tempStr.equals("\u200b")){
					KeyEvent keyEventDown2 = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
					editContent.onKeyDown(keycode, keyEventDown2);
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Handles picks in the input-mode popup: position 0 selects handwriting, 1 the soft keyboard;
	 * any pick dismisses the popup.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.note_change_lv:
			//让窗口消失的前提是窗口正在显示
			if(pop_shouxie.isShowing()){
				switch (position) {
				case 0:
					// methodstate starts at 0, so picking handwriting only has an effect after
					// keyboard mode was chosen.
					if(methodstate != 0){//当前的状态发生改变才去理会。
						methodstate = 0;
						note_bottom_shouxie_ll.setVisibility(View.VISIBLE);
					}
					break;

				case 1:
					methodstate = 1;
					// Marks that the keyboard must be shown once the popup is dismissed below.
					isjianpanfocus = true;
					break;

				default:
					break;
				}
				pop_shouxie.dismiss();
				//让输入框获得焦点、并显示出对应的输入法。
				if(isjianpanfocus){
					isjianpanfocus = false;
					Message msg = new Message();
					// Showing the keyboard goes through handlerinput, so it runs on a later pass
					// of the message loop rather than inside the click callback.
					handlerinput.sendMessage(msg);
				}
			}
			break;
		default:
			break;
		}
		
	}

	Handler handlerinput = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//显示对应的输入法
			showJianpan(editContent);
		}
	};
	/**
	 * 功能描述：通过InputMethodManager切换软键盘。
	 * @param _editview 调用者传入的View
	 */
	private void showJianpan(View _editview) {
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the soft keyboard's current visibility, with SHOW_FORCED keeping
		// it up until it is hidden explicitly.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 功能描述：编辑框滚动条的拖动监听。
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Drags the scrollbar thumb vertically and scrolls the editor to match; every event on the
		// thumb is consumed.
		switch (v.getId()) {
		case R.id.note_scrollbar:
        	switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are used because the thumb moves under the finger, so
				// coordinates relative to the view would drift.
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int dy = (int) event.getRawY() - scrolly;  
				int top = v.getTop() + dy;  
				// Keeps the thumb inside the track; with editTextHeight 400 and a 260 px thumb,
				// top stays within 0..140.
				if (top <0) {
					top = 0;
				}
				if (top>editTextHeight-scrollbar_height) {
					top = editTextHeight-scrollbar_height;
				}
				v.layout(v.getLeft(), top, v.getRight(), scrollbar_height+top);
				// The reference point is reset each move, so dy is the step since the previous
				// event, not since the press.
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				scrollChangeView();
				break;
			case MotionEvent.ACTION_UP:
				
				break;

			default:
				break;
			}
			return true;
		default:
			break;
		}
		return true;
	}
	@SuppressLint("NewApi")
	private void scrollChangeView() {
		int y;
		// With editTextHeight still 0 the division below throws ArithmeticException, which this
		// catch absorbs, leaving the scroll unchanged.
		try {
			
			int hintdep = editTextHeight%(editContent.getLineHeight()+1);
			
			int scrollpos = note_scrollbar.getBottom()-scrollbar_height/2;
			int hh = editContent.getLineCount()*(editContent.getLineHeight()+1);
			// Example with thumb bottom 356, height 260, hh 615, track 400: scrollpos = 226, y =
			// 226*615/400 = 347, minus 200 gives 147.
			y = scrollpos*hh/editTextHeight;
			y -= editTextHeight/2;
			// Keeps y between -hintdep and hh - scrollbar_height + hintdep; with the numbers above
			// that is -31..386.
			if (y < -hintdep) {
				y = -hintdep;
			}
			if ( y>(hh-scrollbar_height+hintdep)) {
				y = hh-scrollbar_height+hintdep;
			}
			editContent.setScrollY(y);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
	}

	/**
	 * 功能描述：添加Activity的监听。
	 */
	private void addLongClick() {
		// Interprets touches on the handwriting view: a single-finger tap moves the editor cursor,
		// a long press ends text selection.
		mGestureDetector = new GestureDetector(this,new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				if(event.getPointerCount()==1){
					// Cursor placement only applies while goView_handWrite.isselect is set.
					if(goView_handWrite.isselect){
						float x = event.getX();
						float y = event.getY();
						editContent.setFocusable(true);
						editContent.setFocusableInTouchMode(true);
						editContent.requestFocus();
						// The tap's coordinates on the handwriting view are passed on unchanged
						// for the editor to pick the nearest character.
						editContent.moveCursorToIndex(x, y);
						// Updates the scrollbar thumb after the cursor move.
						handlerScrolly.postDelayed(mRunnableScrolly, 1);
					}
				}
				// Because every callback here returns false, the touch listener from addlistener
				// returns false and the handwriting view still handles each event itself.
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
				return false;
			}

			@SuppressLint("NewApi")
			@Override
			public void onLongPress(MotionEvent event) {
				// A long press anywhere on the handwriting view cancels any text selection in the
				// editor.
				editContent.stopTextSelectionMode();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
				return false;
			}
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}

	/**
	 * 功能描述：为手写板添加触摸监听。
	 */
	private void addlistener() {
		// Feeds every touch on the handwriting view to mGestureDetector; the detector must already
		// exist, which onCreate's order guarantees.
		goView_handWrite.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Counts visible length, capped at 200: zero-width spaces are dropped and each embedded SVG
	 * key counts as one character. Example: "ab" + key + "c" gives 2 + 1 + 1 = 4.
	 */
	private boolean validate_length(String content) {
		boolean isvalidate = false;
		int length = 0;
		if(content == null || "".equals(content)){
			return isvalidate;
		}
		String s = content.replaceAll("\u200b", "");
		// Matches the key head, a run of digits, then the key end.
		Pattern regex = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"+DataUtil.SVG_KEY_END);
		Matcher m = regex.matcher(s);
		while (m.find()) {
			int start = 0;
			int end = s.indexOf(m.group());
			String str = s.substring(start, end);
			if(!str.equals("")){
				length += str.length();
			}
			length += 1;
			// Cuts the consumed text and key off s, so the next indexOf searches only what
			// follows.
			s = s.substring(end+m.group().length());
		}
		length += s.length();
		if(length <= 200){
			isvalidate = true;
		}
		return isvalidate;
	}
	/**
	 * 功能描述：对手写笔输入的监听，松开按键加载。
	 */
	private HandWriteGestrueView.HandWriteGestrueViewListener mHandWriteGestrueViewListener = new HandWriteGestrueView.HandWriteGestrueViewListener() {
		// Turns each finished gesture into an SVG string and a bitmap one line high, then inserts
		// all of them into the editor in order. ges, listX and listY are read in parallel by
		// index, and gestureRectF as well in cell mode 3.
		@Override
		public void finishedHandWrite(List<Gesture> ges, List<Float> listX, List<Float> listY,String flag, RectF DynaFrist,RectF extendRectF,List<RectF> gestureRectF) {
			if (editContent != null) {
				int size = ges.size();
				List<Bitmap> bitmapList = new ArrayList<Bitmap>(); //所有的bitmap
				List<StringBuilder> svgList = new ArrayList<StringBuilder>();
				h = editContent.getLineHeight(); //行高
				// Bitmap width keeps the aspect of half the editor at line height. Example: line
				// height 40, editor 600x400: w = 40 * 300/200 = 60, and 30 when the flag halves
				// it.
				w = (int) (h*(((float) (editContent.getWidth() / 2))/( editContent.getHeight() / 2))); 
				if (flag.equals(StaticUtil.SVGSAVEFLAG_TRUE)) {
					w *= 0.5;
				}
				
				// Mode 0 renders into half the editor at three times the stroke width; mode 1 into
				// a third of editor height and screen width at twice it; mode 3 sets only the
				// width and sizes each gesture in the loop; other modes derive everything from the
				// written area.
				if (goView_handWrite.getGestureCellNum() ==0) {
					matrix = goView_handWrite.matrix;
					svgWidth = editContent.getWidth()/2;
					svgHeight = editContent.getHeight()/2;
					svgSize = goView_handWrite.strokwidth*3;
				} else if (goView_handWrite.getGestureCellNum() ==1) { 
					matrix = goView_handWrite.matrix;
					svgHeight = editContent.getHeight()/3;
					svgWidth = screenWidth/3;
					svgSize = goView_handWrite.strokwidth*2;
				} else if (goView_handWrite.getGestureCellNum() ==3) {
					matrix = goView_handWrite.matrix;
					svgSize = goView_handWrite.strokwidth*2;
				}  else { // 按书写区域的大小确定线宽
					matrix = goView_handWrite.matrix;
					svgHeight = (int) (DynaFrist.bottom-DynaFrist.top);
					svgWidth = (int) (DynaFrist.right-DynaFrist.left);
					// Path size is the DynaFrist size minus both edges of extendRectF.
					int pathHeight = (int) (DynaFrist.bottom-DynaFrist.top-extendRectF.bottom-extendRectF.top);
					int pathWidth = (int) (DynaFrist.right-DynaFrist.left-extendRectF.right-extendRectF.left);
					
					// Writing smaller than two lines in both directions keeps twice the stroke
					// width.
					int minLength = editContent.getLineHeight()*2;
					h = editContent.getLineHeight(); //行高
					w = (int) (h*(((float) (svgWidth / 2))/( svgHeight / 2))); 
					if (pathHeight<minLength&&pathWidth<minLength) {
						svgSize = goView_handWrite.strokwidth*2;
					} else {
						int splitHeight = editContent.getHeight()/3;
						int realSplitHeight;
						// realSplitHeight is two thirds of the editor height once the path reaches
						// it, otherwise one third; overHeight is the path's distance from it.
						if (pathHeight>=(editContent.getHeight()/3)*2 ) {
							realSplitHeight = (editContent.getHeight()/3)*2;
						} else {
							realSplitHeight = editContent.getHeight()/3;
						}
						int overHeight = Math.abs(pathHeight-realSplitHeight);

						if (pathHeight<minLength) {
							svgSize = goView_handWrite.strokwidth*1.5f;
						} else if (pathHeight>=minLength && (pathHeight<editContent.getLineHeight()*3)) {
							svgSize = goView_handWrite.strokwidth*1.8f;
						} else if (pathHeight>=editContent.getLineHeight()*3 && (pathHeight<editContent.getHeight()/3 )
								&& (pathWidth<screenWidth/3)) {
							if (overHeight<(splitHeight/3) ) {
								svgSize = goView_handWrite.strokwidth*2.1f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*1.6f;
							} else {
								svgSize = goView_handWrite.strokwidth*0.5f;
							}
						} else if (pathWidth>=screenWidth/3 && pathWidth<(screenWidth/3)*2
								&& (pathHeight<editContent.getHeight()/3) ) {
							if (overHeight<(splitHeight/3) ) {
								svgSize = goView_handWrite.strokwidth*2.3f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*2.2f;
							} else {
								svgSize = goView_handWrite.strokwidth*1.9f;
							}
						} else if (pathHeight>=editContent.getHeight()/3 
								&&(pathHeight<(editContent.getHeight()/3)*2 ) 
								&& (pathWidth<screenWidth/3)) {
							if (overHeight<(splitHeight/3) )  {
								svgSize = goView_handWrite.strokwidth*3f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*3.5f;
							} else {
								svgSize = goView_handWrite.strokwidth*4f;
							}
					
						} else if (pathWidth>=(screenWidth/3)*2 && pathHeight<editContent.getHeight()/3) {
							if (overHeight<(splitHeight/3) )  {
								svgSize = goView_handWrite.strokwidth*2.4f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*2.3f;
							} else {
								svgSize = goView_handWrite.strokwidth*1.5f;
							}
						} else if (pathHeight>=(editContent.getHeight()/3)*2 && pathWidth<(screenWidth/3)) {
							if (overHeight<(splitHeight/3) )  {
								svgSize = goView_handWrite.strokwidth*4.7f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*5.1f;
							} else {
								svgSize = goView_handWrite.strokwidth*5.4f;
							}
						} else if (pathWidth>=screenWidth/3 && pathWidth<(screenWidth/3)*2
								&& pathHeight>=editContent.getHeight()/3  && pathHeight<(editContent.getHeight()/3)*2) {
							if (overHeight<(splitHeight/3) )  {
								svgSize = goView_handWrite.strokwidth*3.f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*3.7f;
							} else {
								svgSize = goView_handWrite.strokwidth*4.5f;
							}
							
						}else if (pathWidth>=(screenWidth/3)*2  && pathHeight>=(editContent.getHeight()/3) && pathHeight<(editContent.getHeight()/3)*2) {
							if (overHeight<(splitHeight/3) )  {
								svgSize = goView_handWrite.strokwidth*3.2f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*4f;
							} else {
								svgSize = goView_handWrite.strokwidth*4.5f;
							}
						} else if (pathHeight>=(editContent.getHeight()/3)*2  && pathWidth>=(screenWidth/3) && pathWidth<(screenWidth/3)*2) {
							if (overHeight<(splitHeight/3))  {
								svgSize = goView_handWrite.strokwidth*5.5f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*5.7f;
							} else {
								svgSize = goView_handWrite.strokwidth*6f;
							}
						} else if (pathWidth>=(screenWidth/3)*2 && pathHeight>=(editContent.getHeight()/3)*2) {
							if (overHeight<(splitHeight/3) )  {
								svgSize = goView_handWrite.strokwidth*6f;
							} else if (overHeight>=(splitHeight/3) && overHeight<(splitHeight/3)*2) {
								svgSize = goView_handWrite.strokwidth*6.2f;
							} else {
								svgSize = goView_handWrite.strokwidth*6.5f;
							}
						}
					}
				}
				// One SVG string and one bitmap per gesture, in gesture order.
				for (int i = 0; i < size; i++) {
					StringBuilder imgsvg;
					if (goView_handWrite.getGestureCellNum()==3) {
						RectF rectF = gestureRectF.get(i);
						float rectx = 0,recty = 0;
						if (rectF != null) {
							svgWidth= Float.valueOf(rectF.right - rectF.left+goView_handWrite.myDynaSize/2).intValue();
							svgHeight = Float.valueOf(rectF.bottom-rectF.top).intValue();
							rectx = -rectF.left+goView_handWrite.myDynaSize/4;
							recty = -rectF.top;
							h = editContent.getLineHeight(); //行高
							w = Float.valueOf((float) svgWidth * h / svgHeight).intValue();
						} else {
							svgHeight = editContent.getHeight()/3;
							svgWidth = screenWidth/3;
						}
						imgsvg = SVGStringBuilder.getSvg(svgWidth,svgHeight, ges.get(i),svg_paintcolor,svgSize,rectx,recty,flag);
					} else {
						// Other modes offset each gesture by its own listX and listY entries.
						imgsvg = SVGStringBuilder.getSvg(svgWidth,svgHeight, ges.get(i),svg_paintcolor,svgSize,listX.get(i),listY.get(i),flag);
					}
					
					// Every bitmap is rendered at w by h, so the stroke sits inline with the text.
					Bitmap bitmap = SvgParse.getBitmapFromSvgString(FriendCircleCommentActivity.this, imgsvg.toString(), w, h);
					bitmapList.add(bitmap);
					svgList.add(imgsvg);
				}
				// Bitmaps and their SVG sources go in together, index for index.
				editContent.insertBitmap(bitmapList,svgList);
			} else {
				Toast.makeText(getBaseContext(), flag + "", Toast.LENGTH_SHORT).show();
			}
		}
		// The remaining callbacks are empty, so zoom and the other gestures do nothing on this
		// screen.
		@Override
		public void finishedZoom(boolean isHtc) {
			
		}
		@Override
		public void gestureControlGraffitiAndPhoto(int retype) {
		}
		@Override
		public void beginHandWrite() {
		}
		@Override
		public void gestureZoomBegin() {
		}
		@Override
		public void gestureZoomOut() {
		}
		@Override
		public void gestureZoomIn() {
		}
		@Override
		public void gestureBringBackToView() {
		}
		@Override
		public void singleup(MotionEvent event) {
		}
	};
	
	/**
	 * 功能描述：销毁当前的Activity
	 */
	@Override
	protected void onDestroy() {
		// Interrupts a pending MyTask and removes this activity from the application's stack.
		super.onDestroy();
		if (myTask!=null) {
			myTask.interrupt();
		}
		application.finishActivity(this);
	}

	/**
	 * Posts the form parameters on a background thread and always sends exactly one message to the
	 * handler: the server's JSON, an empty object, or a synthetic error result.
	 */
	class MyTask extends Thread{
		
		private Context context;
		private String URL;
		private List<NameValuePair> params;
		private Handler handler;
		
		public MyTask(Context context, String URL,Handler handler,List<NameValuePair> params) {
			this.context = context;
			this.URL = URL;
			this.params = params;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				HttpConnectManager connect = new HttpConnectManager(context);
				HttpResponse response;
				// Repeats the network check on this thread.
				boolean flag = connect.checkNetworkInfo();
				if(flag){
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpPost request = new HttpPost(new URI(URL));
						if(params != null){
							// Form fields are URL-encoded as UTF-8.
							request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
						}
						// Both connect and read timeouts are 100000 ms.
						httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 100000);
						httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 100000);
						response = httpClient.execute(request);
						// Only status 200 bodies are parsed; any other status sends an empty
						// object, which the handler reports as a network error.
						if(response.getStatusLine().getStatusCode()==200){
							String responseStr = EntityUtils.toString(response.getEntity(),"UTF-8");
							org.json.JSONObject result = new org.json.JSONObject(responseStr);
							Message msg = new Message();
							msg.obj = result;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.obj = new org.json.JSONObject();
							handler.sendMessage(msg);
						}
					} finally {
						// Shuts down the connection manager whether the request succeeded or
						// threw.
						httpClient.getConnectionManager().shutdown();
					}
				}else{
					Message msg = new Message();
					// With no network a result marked as error is built locally, so the handler
					// shows a failure and re-enables publishing.
					org.json.JSONObject result = new org.json.JSONObject("{'result':{'error':true,'errorDetailMessage':null,'errorMessage':'网络异常，请检查网络','errorType':nonet}}");
					msg.obj = result;
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				// Any failure, including a body that is not JSON, is reported as an error result
				// so the handler still runs.
				e.printStackTrace();
				Message msg = new Message();
				try {
					org.json.JSONObject result = new org.json.JSONObject("{'result':{'error':true,'errorDetailMessage':null,'errorMessage':'网络不稳定','errorType':null}}");
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// super.run() does nothing here, since the thread was created without a Runnable
			// target.
			super.run();
		}
		
	}

}
