/*
 * Screen for writing a comment or a reply on a share, where typed text and handwritten strokes
 * (turned into inline bitmaps) share one editor before being posted to the server. onCreate reads
 * the share, the optional reply target and the login user, then wires the views, listeners and the
 * input-method popup. Handwriting arrives in finishedHandWrite, which picks an SVG canvas and
 * stroke size for the current gesture cell mode, renders each gesture to SVG and bitmap, and
 * inserts them into the editor. A custom scrollbar thumb follows the editor scroll through
 * checkScrolly and viewChangeScroll, and dragging it sets the editor scroll through onTouch and
 * scrollChangeView. The isPublishComment flag blocks a second submit while a request is in flight.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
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
import android.view.ViewGroup.LayoutParams;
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
import com.solvatro.dao.ShareDao;
import com.solvatro.entity.Comment;
import com.solvatro.entity.Share;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.service.SvgParse;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.DataUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.ListViewHeight;
import com.solvatro.util.SVGStringBuilder;
import com.solvatro.util.SaveNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * onClick serves the toolbar and bottom keys, onItemClick serves the input-method popup list, and
 * onTouch serves dragging the scrollbar thumb.
 */
public class PublishCommentActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {
	private ImageView iv_logo, iv_sync, iv_add;
	private TextView tv_title;
	private MyNote editContent;// 编辑框
	private HandWriteGestrueView goView_handWrite;
	private TextView note_bottom_enter, note_bottom_space, note_bottom_del,
			note_bottom_pen, note_bottom_more, note_bottom_font,
			note_scrollbar;
	private LinearLayout note_bottom_shouxie_ll;
	private PopupWindow pop_shouxie;
	private View pop_shouxie_view;
	private ListView note_shouxie_lv;
	private NoteChangeAdapter adapter_note_shouxie;

	/**
	 * w and h are the pixel size of each bitmap inserted into the editor, and svgWidth and
	 * svgHeight are the SVG canvas size. All four are set in finishedHandWrite and keep their
	 * values between calls.
	 */
	private int w = 0, h = 0, svgWidth = 0, svgHeight = 0; // html svg图片的宽度
															// 高度
	private String svg_paintcolor = "black";
	private int screenWidth = 0, screenHeight = 0;// 取得屏幕大小
	/**
	 * Read from SharedPreferences in findview; it makes the input-method popup a fifth of the
	 * screen width instead of a third.
	 */
	private boolean ispad = false;
	private boolean isjianpanfocus = false; // 需触发软键盘
	/**
	 * 0 means handwriting input and 1 means soft-keyboard input; only onItemClick changes it.
	 */
	private int methodstate = 0; // 输入方式状态

	private GestureDetector mGestureDetector;// 手势监听器;
	/**
	 * Refreshed on every global layout pass, so it stays 0 until the first layout and then follows
	 * size changes of the editor.
	 */
	private int editTextHeight = 0;// 编辑框的高度
	public int editTextScrolly = 0;// 编辑框的Scrolly
	/**
	 * Thumb length in pixels, proportional to the share of the content that is visible; computed
	 * in checkScrolly.
	 */
	private int scrollbar_height;
	private boolean edittextScrollybarisshow = false;
	/**
	 * Toggled by mRunnableScrolly to tell whether the editor is still scrolling before the thumb
	 * is moved.
	 */
	public boolean isScrolly = false; // 是否在滚动

	private WelApplication application;
	private float matrix;
	private float svgSize;
	private Share share;
	private User loginUser;
	private Comment replyComment;
	private ShareDao shareDao;
	private UsedCount usedCount;
	private String shareType;
	// note_scrollbar 监听 ....x,y 坐标
	private int scrollx, scrolly;
	/**
	 * Set before a request is started; the failure branches reset it so the user can retry.
	 */
	private boolean isPublishComment = false;

	/**
	 * The order matters: findview reads screen width, the pad flag and the intent extras that
	 * initPop and the submit path depend on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.publishcomment);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
		addEditTextListener();
		addLongClick();
		addlistener();
		initPop();
	}

	/**
	 * Expects the launching intent to carry extras, with a "share" object and optionally
	 * "shareType" and "replyComment".
	 */
	private void findview() {
		pb(PublishCommentActivity.this);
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
		goView_handWrite = (HandWriteGestrueView) findViewById(R.id.gesture);
		goView_handWrite.setGestureStrokeWidth(10);
		editContent = (MyNote) findViewById(R.id.editcontent);
		editContent.setDefaultTextSize(45f);
		// The listener receives finished strokes; the editor line height is passed along with it.
		goView_handWrite.AddHandWriteGestrueViewListener(
				mHandWriteGestrueViewListener, editContent.getLineHeight());
		// bottom
		note_bottom_pen = (TextView) findViewById(R.id.note_bottom_pen);
		note_bottom_pen.setOnClickListener(this);
		note_bottom_del = (TextView) findViewById(R.id.note_bottom_del);
		note_bottom_del.setOnClickListener(this);
		note_bottom_space = (TextView) findViewById(R.id.note_bottom_space);
		note_bottom_space.setOnClickListener(this);
		note_bottom_enter = (TextView) findViewById(R.id.note_bottom_enter);
		note_bottom_enter.setOnClickListener(this);
		note_bottom_font = (TextView) findViewById(R.id.note_bottom_font);
		note_bottom_font.setVisibility(View.GONE);
		note_bottom_more = (TextView) findViewById(R.id.note_bottom_more);
		note_bottom_more.setVisibility(View.GONE);
		note_scrollbar = (TextView) findViewById(R.id.note_scrollbar);
		note_scrollbar.setClickable(true);
		note_scrollbar.setOnTouchListener(this);
		note_bottom_shouxie_ll = (LinearLayout) findViewById(R.id.note_bottom_shouxie_ll);
		// 取得屏幕大小
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP,
				MODE_PRIVATE);
		// Falls back to 600 pixels when the stored screen width is missing.
		screenWidth = sp.getInt(StaticUtil.SCREEN_WIDTH, 600);
		ispad = sp.getBoolean(StaticUtil.IS_PAD, false);
		Bundle bundle = getIntent().getExtras();
		share = (Share) bundle.get("share");
		shareType = bundle.getString("shareType"); // 增加字段，标记此为分享
		replyComment = (Comment) bundle.get("replyComment");
		shareDao = new ShareDao(this);
		SetUserDao(PublishCommentActivity.this);
		loginUser = getLoginUser();
		// A reply shows the replied user's name in the title; the same replyComment later decides
		// the comment type.
		if (replyComment != null) {
			tv_title.setText(getResources().getString(R.string.reply)
					+ replyComment.getUserName());
		}

		// 注册监听编辑框高度
		ViewTreeObserver vto = editContent.getViewTreeObserver();
		// Fires after each layout, so editTextHeight tracks changes such as the soft keyboard
		// resizing the window.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				editTextHeight = editContent.getMeasuredHeight();
			}
		});
	}

	private void addEditTextListener() {
		// 注册
		editContent.addTextChangedListener(new TextWatcher() {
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
	 * Decides whether the thumb is needed and how long it is. Example: editTextHeight 600 and line
	 * height 50 fit 12 lines; with 20 lines hh = 20 * 51 = 1020, so the thumb is 600 * 600 / 1020
	 * = 352 pixels. With flag true the thumb is placed at once; otherwise placing it is left to
	 * mRunnableScrolly so that it waits for scrolling to settle.
	 */
	private void checkScrolly(boolean flag) {
		// 检查是否需要编辑框的Scrolly滚动条显示
		int hh = editContent.getLineCount()
				* (editContent.getLineHeight() + 1);
		if (editContent.getLineCount() > editTextHeight
				/ editContent.getLineHeight()) {// edittext 有滚动条
			scrollbar_height = editTextHeight * editTextHeight / hh;
			editTextScrollChange(true);
			editTextScrolly = editContent.getScrollY();
			if (flag) {
				viewChangeScroll();
			} else {
				handlerScrolly.postDelayed(mRunnableScrolly, 1);
			}
		} else {// edittext 没有滚动条
			editTextScrollChange(false);
		}
	}

	/**
	 * Maps the middle of the visible window to a thumb position. Example: scrollY 200,
	 * editTextHeight 600, hh 1020, thumb 352: the centre is at 500, giving 600 * 500 / 1020 = 294;
	 * hintdep = 600 % 51 = 39, so top = 294 - 176 + 39 = 157 and bottom = 176 + 294 + 39 = 509,
	 * both then clamped to 0..editTextHeight.
	 */
	@SuppressLint("NewApi")
	private void viewChangeScroll() {
		// Lets the editor scroll its own content, so getScrollY reflects the user's scrolling.
		editContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		int hintdep = editTextHeight % (editContent.getLineHeight() + 1);
		int hh = editContent.getLineCount()
				* (editContent.getLineHeight() + 1);
		int etscrolly = editContent.getScrollY();

		etscrolly = etscrolly + editTextHeight / 2;
		int scrollybar = editTextHeight * etscrolly / hh;

		int top = scrollybar - scrollbar_height / 2 + hintdep;
		int bottom = scrollbar_height / 2 + scrollybar + hintdep;
		if (top < 0) {
			top = 0;
		}
		if (bottom > editTextHeight) {
			bottom = editTextHeight;
		}
		note_scrollbar.layout(note_scrollbar.getLeft(), top,
				note_scrollbar.getRight(), bottom);
	}

	/**
	 * edittext Scrolly滚动条显示..
	 * 
	 * @param flag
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

	Handler handlerScrolly = new Handler();
	/**
	 * When isScrolly is set and scrollY still equals the snapshot from checkScrolly, it clears the
	 * flag and runs again 10 ms later; otherwise it sets the flag and moves the thumb. Each run
	 * therefore ends with the flag set, and a later run with an unchanged position waits one extra
	 * tick.
	 */
	Runnable mRunnableScrolly = new Runnable() {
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
	 * Builds the input-method chooser from the DataUtil.COMMENT_SOFT labels and drawables. The
	 * empty BitmapDrawable background together with setOutsideTouchable lets a touch outside the
	 * popup dismiss it.
	 */
	private void initPop() {
		pop_shouxie_view = LayoutInflater.from(this).inflate(
				R.layout.note_change, null);
		note_shouxie_lv = (ListView) pop_shouxie_view
				.findViewById(R.id.note_change_lv);
		adapter_note_shouxie = new NoteChangeAdapter(DataUtil.COMMENT_SOFT,
				DataUtil.COMMENT_SOFT_DRAWABLE, this);
		note_shouxie_lv.setAdapter(adapter_note_shouxie);
		note_shouxie_lv.setOnItemClickListener(this);
		int w_shouxie;
		if (ispad) {
			w_shouxie = screenWidth / 5;
		} else {
			w_shouxie = screenWidth / 3;
		}
		pop_shouxie = new PopupWindow(pop_shouxie_view, w_shouxie,
				LayoutParams.WRAP_CONTENT, false);
		pop_shouxie.setBackgroundDrawable(new BitmapDrawable());
		pop_shouxie.setOutsideTouchable(true);
		pop_shouxie.setFocusable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:// 退出
			finish();
			break;
		case R.id.iv_add:// 提交
			// Guards against double taps: a second tap while a request is pending does nothing.
			if (!isPublishComment) {// 没有处于提交中
				isPublishComment = true; // 标记位，已经处于提交中；
				doPublishComment();
			}
			break;
		case R.id.note_bottom_del:// 键盘 del
			clickKey(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.note_bottom_space:// 空格
			clickKey(KeyEvent.KEYCODE_SPACE);
			break;
		case R.id.note_bottom_enter:// 键盘Enter
			clickKey(KeyEvent.KEYCODE_ENTER);
			break;

		case R.id.note_bottom_pen:// 切换输入方式的弹出菜单
			if (pop_shouxie.isShowing()) {
				pop_shouxie.dismiss();
			} else {
				pop_shouxie.setFocusable(true);

				// The negative y offset lifts the popup above the pen button. Example: a button 80
				// pixels tall and a list 240 pixels tall give an offset of -320.
				int hv = note_bottom_pen.getMeasuredHeight();
				int lvheight = ListViewHeight.getHeight(note_shouxie_lv);
				int h = -(lvheight + hv);
				pop_shouxie.showAsDropDown(note_bottom_pen, 0, h);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发布评论
	 */
	private void doPublishComment() {
		String commentInfo = editContent.getText().toString();
		if (commentInfo.equals("")) {// 输入空内容时
			isPublishComment = false; // 标记位，不处于提交中；
			Toast.makeText(PublishCommentActivity.this,
					getResources().getString(R.string.check_comment),
					Toast.LENGTH_SHORT).show();
		} else {
			// 限制字数不能超过200
			boolean isvalidate = validate_length(commentInfo);
			if (isvalidate) {
				// The text is passed with the editor's bitmapTables to SaveNote.getXmlString, and
				// its result is what gets sent. Validation runs first, on the raw editor text.
				commentInfo = SaveNote.getXmlString(commentInfo,
						editContent.bitmapTables);
				getpb();
				Comment comment = new Comment();
				comment.setNoteID(share.getNoteID());
				comment.setNoteOwnerID(share.getNoteOwnerID());
				comment.setShareID(share.getShareID());
				comment.setUserID(loginUser.getUserID());
				comment.setUserName(loginUser.getUserName());
				// A reply gets type 1, and its pid holds the replied user's name; a top-level
				// comment gets type 0 and an empty pid.
				if (replyComment != null) {
					comment.setCommentType(1);
					comment.setPid(replyComment.getUserName());
				} else {
					comment.setCommentType(0);
					comment.setPid("");
				}
				comment.setCommentInfo(commentInfo);
				if (new HttpConnectManager(PublishCommentActivity.this)
						.checkNetworkInfo()) {// 有网络连接
					// The comment and the login user are sent as JSON strings in the form fields
					// "commentStr" and "userStr".
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String userStr = JSON.toJSONString(loginUser);
					String commentStr = JSON.toJSONString(comment);
					NameValuePair basicNameValuePair = new BasicNameValuePair(
							"commentStr", commentStr);
					NameValuePair basicNameValuePair1 = new BasicNameValuePair(
							"userStr", userStr);
					params.add(basicNameValuePair);
					params.add(basicNameValuePair1);
					String URL = HttpPaths.WEB_URL + "/share/share_commentShare.action";
					AsyRequestObject aro = new AsyRequestObject(
							PublishCommentActivity.this, URL, commentShareHandler,
							params);
					aro.start();
				} else {
					isPublishComment = false; // 标记位，不处于提交中；
					dispb();
					Toast.makeText(PublishCommentActivity.this,
							getResources().getString(R.string.no_webnet),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				isPublishComment = false; // 标记位，不处于提交中；
				Toast.makeText(PublishCommentActivity.this,
						getResources().getString(R.string.comment_tolong),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 点击点击软键盘
	 * 
	 * @param keycode
	 */
	private void clickKey(int keycode) {
		String tempString = editContent.getText().toString();
		// 将光标位置作为删除索引
		int startPosition = editContent.getSelectionStart();
		KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
		editContent.onKeyDown(keycode, keyEventDown);
		if (keycode == KeyEvent.KEYCODE_DEL) {
			int endPositiondel = editContent.getSelectionStart();
			if (endPositiondel != startPosition) {
				// 删除的是零宽度空格时再删除一次
				String delString = tempString.substring(endPositiondel,
						startPosition);
				if (delString.equals("\u200b")) {
					KeyEvent keyEventDown1 = new KeyEvent(
							KeyEvent.ACTION_DOWN, keycode);
					editContent.onKeyDown(keycode, keyEventDown1);
				}
			}
		}
	}

	// 返回结果
	Handler commentShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject result = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(PublishCommentActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
					isPublishComment = false; // 标记位，不处于提交中；
					dispb();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						String shareInfo = data.getString("shareInfo");
						String commentInfo = data.getString("commentInfo");
						Comment comment = JSON.parseObject(commentInfo,
								Comment.class);
						Share share = JSON.parseObject(shareInfo, Share.class);
						boolean flag = false;
						// Comments on a public share are not stored locally, so flag is set
						// directly; other comments succeed only if shareDao.publishComment returns
						// true.
						if (shareType != null && shareType.equals("publicshare")) {
							flag = true;
						}else{
							flag = shareDao.publishComment(comment, share);
						}
						dispb();
						if (flag) {
							// On success it records one use of the comment feature for this user
							// and device, and adds 1 to the comment count of every cached public
							// share with the same shareID, before closing the screen.
							usedCount = new UsedCount();
							usedCount.setUserID(loginUser.getUserID());
							usedCount.setPhoneIdentify(getPhoneIdentity());
							usedCount.setFuncName(StaticUtil.USED_SHARE_COMMENT);
							getUsedCountDao(PublishCommentActivity.this)
									.addOrUpdate(usedCount, false);
							for (Share s : application.getPublicshares()) {
								if (s.getShareID().equals(share.getShareID())) {
									s.setCommentCount(s.getCommentCount() + 1);
								}
							}
							PublishCommentActivity.this.finish();
						}
					}
				}
			} else {
				Toast.makeText(PublishCommentActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
				isPublishComment = false; // 标记位，不处于提交中；
				dispb();
			}
		}

	};

	private void getData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 选择输入方式
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.note_change_lv:
			if (pop_shouxie.isShowing()) {
				switch (position) {
				case 0:
					if (methodstate != 0) {
						methodstate = 0;
						note_bottom_shouxie_ll.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					methodstate = 1;
					isjianpanfocus = true;
					break;
				default:
					break;
				}
				pop_shouxie.dismiss();
				if (isjianpanfocus) {
					isjianpanfocus = false;
					Message msg = new Message();
					// The message is queued, so the keyboard toggle runs after the current click
					// handling has returned.
					handlerinput.sendMessage(msg);
				}
			}
			break;
		}
	}

	Handler handlerinput = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showJianpan(editContent);
		}
	};


	/**
	 * 根据控件显示键盘
	 * 
	 * @param view
	 */
	private void showJianpan(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * DOWN records the touch point. MOVE shifts the thumb by the vertical distance, clamps its top
	 * to 0..editTextHeight - scrollbar_height and scrolls the editor to match. Example: top 100
	 * moved by 30 gives 130; with editTextHeight 600 and thumb 352 the largest top is 248.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.note_scrollbar:// 编辑框滚动条
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// 拖动滚动条
				int dy = (int) event.getRawY() - scrolly;

				int top = v.getTop() + dy;

				if (top < 0) {
					top = 0;
				}
				if (top > editTextHeight - scrollbar_height) {
					top = editTextHeight - scrollbar_height;
				}
				v.layout(v.getLeft(), top, v.getRight(), top
						+ scrollbar_height);
				scrollx = (int) event.getRawX();
				scrolly = (int) event.getRawY();
				scrollChangeView();
				break;
			}
			// Returning true consumes the whole drag, so the thumb gets the MOVE events.
			return true;
		}
		return true;
	}

	/**
	 * 滚动条移动换View
	 */
	@SuppressLint("NewApi")
	private void scrollChangeView() {
		try {
			int hintdep = editTextHeight
					% (editContent.getLineHeight() + 1);
			int scrollpos = note_scrollbar.getBottom() - scrollbar_height / 2;
			int hh = editContent.getLineCount()
					* (editContent.getLineHeight() + 1);
			int y = scrollpos * hh / editTextHeight;
			y = y - editTextHeight / 2;
			if (y < -hintdep) {
				y = -hintdep;
			}
			if (y > hh - scrollbar_height + hintdep) {
				y = hh - scrollbar_height + hintdep;
			}
			editContent.setScrollY(y);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A one-finger tap while goView_handWrite.isselect is set focuses the editor, moves the cursor
	 * to the tap point and schedules a thumb update. A long press ends text selection. Every
	 * callback returns false, so touches are not consumed.
	 */
	private void addLongClick() {
		// 设置监听器
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.OnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						if (event.getPointerCount() == 1) {
							if (goView_handWrite.isselect) {
								float x = event.getX();
								float y = event.getY();
								editContent.setFocusable(true);
								editContent.setFocusableInTouchMode(true);
								editContent.requestFocus();
								editContent.moveCursorToIndex(x, y);
								handlerScrolly.postDelayed(mRunnableScrolly, 1);
							}
						}
						return false;
					}
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}
					@SuppressLint("NewApi")
					@Override
					public void onLongPress(MotionEvent event) {
						editContent.stopTextSelectionMode();
					}
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}
					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}
					@Override
					public void onShowPress(MotionEvent e) {
					}
				});
	}

	/**
	 * Touches on the handwriting view are handed to mGestureDetector, whose return value decides
	 * whether the view consumes them.
	 */
	private void addlistener() {
		goView_handWrite.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * 手写监听
	 */

	private HandWriteGestrueView.HandWriteGestrueViewListener mHandWriteGestrueViewListener = new HandWriteGestrueView.HandWriteGestrueViewListener() {
		@Override
		public void gestureZoomBegin() {
		}
		@Override
		public void gestureZoomIn() {
		}
		@Override
		public void gestureZoomOut() {
		}
		@Override
		public void gestureBringBackToView() {
		}
		@Override
		public void beginHandWrite() {
		}

		@Override
		public void finishedHandWrite(List<Gesture> ges, List<Float> listX,
				List<Float> listY, String flag, RectF dynaFrist,
				RectF extendRectF, List<RectF> gestureRectF) {
			if (editContent != null) {
				int size = ges.size();
				List<Bitmap> bitmapList = new ArrayList<Bitmap>();
				List<StringBuilder> svgList = new ArrayList<StringBuilder>();
				h = editContent.getLineHeight();
				w = (int) (h * ((float) (editContent.getWidth() / 2) / (editContent
						.getHeight() / 2)));
				if (flag.equals(StaticUtil.SVGSAVEFLAG_TRUE)) {// 写在符号之上
					w = (int) (w * 0.5);
				}
				// Cell mode 0 uses half the editor as the canvas with a triple stroke. Mode 1 uses
				// a third of the editor height and of the screen width with a double stroke. Mode
				// 3 sets the canvas per gesture in the loop below. Any other mode uses the dynamic
				// frame dynaFrist.
				if (goView_handWrite.getGestureCellNum() == 0) {
					matrix = goView_handWrite.matrix;
					svgWidth = editContent.getWidth() / 2;
					svgHeight = editContent.getHeight() / 2;
					svgSize = goView_handWrite.strokwidth * 3;
				} else if (goView_handWrite.getGestureCellNum() == 1) {
					// 微调 大小....
					matrix = goView_handWrite.matrix;
					svgHeight = editContent.getHeight() / 3;
					svgWidth = screenWidth / 3;
					svgSize = goView_handWrite.strokwidth * 2;
				} else if (goView_handWrite.getGestureCellNum() == 3) {
					// 待微调 大小....
					matrix = goView_handWrite.matrix;
					svgSize = goView_handWrite.strokwidth * 2;
				} else {// 动态 虚线框 手写区域
					// 微调 大小....
					matrix = goView_handWrite.matrix;
					svgHeight = (int) (dynaFrist.bottom - dynaFrist.top);
					svgWidth = (int) (dynaFrist.right - dynaFrist.left);
					// 正式内容区域的高度
					int pathHeight = (int) (dynaFrist.bottom - dynaFrist.top
							- extendRectF.bottom - extendRectF.top);
					int pathWidth = (int) (dynaFrist.right - dynaFrist.left
							- extendRectF.right - extendRectF.left);
					// 最小笔体高度
					int minLength = editContent.getLineHeight() * 2;
					// 得到svg 转带 bitmap的宽高
					h = editContent.getLineHeight();
					w = (int) (h * ((float) (svgWidth / 2) / (svgHeight / 2)));
					// 缩放比例 画布的有效手写高度差
					if (pathHeight < minLength && pathWidth < minLength) {
						svgSize = goView_handWrite.strokwidth * 2;
					} else {
						int splitHeight = editContent.getHeight() / 3;
						// realSplitHeight is two thirds of the editor once pathHeight reaches that
						// height, else one third. overHeight is the distance from it. Each size
						// band picks one of three multipliers by whether overHeight is under one
						// third, under two thirds, or at least two thirds of splitHeight.
						int realSplitHeight = ((pathHeight >= editContent
								.getHeight() / 3 * 2) ? (editContent
								.getHeight() / 3 * 2) : (editContent
								.getHeight() / 3));
						int overHeight = Math.abs(pathHeight - realSplitHeight);
						// Bands are tested in order and the first match sets svgSize. Example:
						// editor 900, line height 50, pathHeight 250, pathWidth under a third of
						// the screen: realSplitHeight 300, overHeight 50 is below 100, so the
						// stroke is 2.1 times strokwidth.
						if (pathHeight < minLength) {
							svgSize = goView_handWrite.strokwidth * 1.5f;
						} else if (pathHeight >= minLength
								&& pathHeight < editContent.getLineHeight() * 3) {
							svgSize = goView_handWrite.strokwidth * 1.8f;
						} else if (pathHeight >= editContent.getLineHeight() * 3
								&& pathHeight < editContent.getHeight() / 3
								&& pathWidth < screenWidth / 3) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 2.1f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 1.6f;
							} else {
								svgSize = goView_handWrite.strokwidth * 0.5f;
							}
						} else if (pathWidth >= screenWidth / 3
								&& pathWidth < (screenWidth / 3 * 2)
								&& pathHeight < editContent.getHeight() / 3) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 2.3f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 2.2f;
							} else {
								svgSize = goView_handWrite.strokwidth * 1.9f;
							}
						} else if (pathHeight >= editContent.getHeight() / 3
								&& pathHeight < editContent.getHeight() / 3 * 2
								&& pathWidth < screenWidth / 3) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 3f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 3.5f;
							} else {
								svgSize = goView_handWrite.strokwidth * 4f;
							}
						} else if (pathWidth >= screenWidth / 3 * 2
								&& pathHeight < editContent.getHeight() / 3) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 2.4f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 2.3f;
							} else {
								svgSize = goView_handWrite.strokwidth * 1.5f;
							}
						} else if (pathHeight >= editContent.getHeight() / 3 * 2
								&& pathWidth < screenWidth / 3) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 4.7f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 5.1f;
							} else {
								svgSize = goView_handWrite.strokwidth * 5.4f;
							}
						} else if (pathWidth >= screenWidth / 3
								&& pathWidth < screenWidth / 3 * 2
								&& pathHeight >= editContent.getHeight() / 3
								&& pathHeight < editContent.getHeight() / 3 * 2) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 3f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 3.7f;
							} else {
								svgSize = goView_handWrite.strokwidth * 4.5f;
							}
						} else if (pathWidth >= screenWidth / 3 * 2
								&& pathHeight >= editContent.getHeight() / 3
								&& pathHeight < editContent.getHeight() / 3 * 2) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 3.2f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 4.0f;
							} else {
								svgSize = goView_handWrite.strokwidth * 4.5f;
							}
						} else if (pathHeight >= editContent.getHeight() / 3 * 2
								&& pathWidth >= (screenWidth / 3)
								&& pathWidth < (screenWidth / 3 * 2)) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 5.5f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 5.7f;
							} else {
								svgSize = goView_handWrite.strokwidth * 6f;
							}
						} else if (pathWidth >= screenWidth / 3 * 2
								&& pathHeight >= editContent.getHeight() / 3 * 2) {
							if (overHeight < splitHeight / 3) {
								svgSize = goView_handWrite.strokwidth * 6f;
							} else if (overHeight >= splitHeight / 3
									&& overHeight < (splitHeight / 3 * 2)) {
								svgSize = goView_handWrite.strokwidth * 6.2f;
							} else {
								svgSize = goView_handWrite.strokwidth * 6.5f;
							}
						}
					}
				}
				// In cell mode 3 each gesture gets its own canvas from its bounds, widened by half
				// of myDynaSize, and offsets that move it to the origin with a quarter of
				// myDynaSize as a left margin. w is rescaled to keep the aspect ratio at line
				// height. A null rect falls back to third-sized canvases with zero offsets.
				for (int i = 0; i < size; i++) {
					StringBuilder imgsvg = null;
					if (goView_handWrite.getGestureCellNum() == 3) {
						RectF rectF = gestureRectF.get(i);
						float offsetX = 0.0f;// 偏移..
						float offsetY = 0.0f;// 偏移..
						if (rectF != null) {
							svgWidth = Float.valueOf(rectF.right - rectF.left
									+ goView_handWrite.myDynaSize / 2.0f)
									.intValue();
							svgHeight = Float.valueOf(
									(rectF.bottom - rectF.top)).intValue();
							offsetX = -rectF.left
									+ (goView_handWrite.myDynaSize / 4.0f);
							offsetY = -rectF.top;
							h = editContent.getLineHeight();
							w = Float.valueOf(
									((float) svgWidth * h / svgHeight))
									.intValue();
						} else {
							svgHeight = editContent.getHeight() / 3;
							svgWidth = screenWidth / 3;
						}
						imgsvg = SVGStringBuilder.getSvg(svgWidth, svgHeight,
								ges.get(i), svg_paintcolor, svgSize, offsetX,
								offsetY, flag);
					} else {
						// Other modes share one canvas size and pass each gesture's listX and
						// listY values as its offsets.
						imgsvg = SVGStringBuilder.getSvg(svgWidth, svgHeight,
								ges.get(i), svg_paintcolor, svgSize,
								listX.get(i), listY.get(i), flag);
					}
					Bitmap bitmap = SvgParse.getBitmapFromSvgString(
							PublishCommentActivity.this, imgsvg.toString(), w, h);
					bitmapList.add(bitmap);
					svgList.add(imgsvg);
				}
				editContent.insertBitmap(bitmapList, svgList);
			} else {
				Toast.makeText(getBaseContext(), flag + "", Toast.LENGTH_SHORT)
						.show();
			}
		}
		@Override
		public void singleup(MotionEvent e) {
			
		}
		@Override
		public void finishedZoom(boolean isHtc) {
		}
		
		@Override
		public void gestureControlGraffitiAndPhoto(int type) {
			
		}
		
	};
	/**
	 * Counts length with each handwriting key (SVG_KEY_HEAD, digits, SVG_KEY_END) counted as one
	 * character and zero-width spaces removed. Example: "ab" + key + "c" counts 2 + 1 + 1 = 4. A
	 * text passes at 200 or fewer; null or empty input returns false.
	 */
	private boolean validate_length(String content) {
		boolean isvalidate = false;
		int length = 0;//总长度
		if (content != null && !"".equals(content)) {
			
			//去除零宽度空格(不显示为字符,但文本闪烁光标可以移动)
			String s = content.replaceAll("\u200b", "");
			Pattern p = Pattern.compile(DataUtil.SVG_KEY_HEAD+"[0-9]+"+DataUtil.SVG_KEY_END);
			Matcher m = p.matcher(s);
			while(m.find()){
				int start = 0;//起始位置
				int end = s.indexOf(m.group());//本次出现下标 
				String subString = s.substring(start, end);
				if (!subString.equals("")) {//非空
					length += subString.length();
				}
				//每张手写图片算一个字
				length += 1;
				s = s.substring(end + (m.group().length()));
			}
			length += s.length();
			if(length<=200){
				isvalidate = true;
			}
		}
		return isvalidate;
	}
	
	/**
	 * Removes this activity from the application stack it joined in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.finishActivity(this);
	}
}
