package com.solvatro.note;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solvatro.adapter.DrawStyleAdapter;
import com.solvatro.adapter.NoteChangeAdapter;
import com.solvatro.adapter.RemindersAdapter;
import com.solvatro.adapter.TitlePopOpenListAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dao.ReminderDao;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.model.PageModelInfo;
import com.solvatro.util.DataUtil;
import com.solvatro.view.MyNote;
import com.solvatro.view.PhotoImageView;
import com.solvatro.view.TuYa;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, MyNote.NoteViewListener {

	private NewDrawActivity context;

	private MyNote editContent;
	private RelativeLayout frame_img;
	private RelativeLayout framelayout;
	private TextView note_scrollbar;
	private TextView tuya_horizontal_scrollbar;
	private TextView tuya_vertical_scrollbar;
	private TextView note_head_open;

	private PopupWindow pop_attachment;
	private View pop_attachment_view;
	private ListView attachment_lv;

	private PopupWindow pop_shouxie;
	private View pop_shouxie_view;
	private NoteChangeAdapter adapter_model_change;
	private ListView note_shouxie_lv;

	private PopupWindow title_openpop;
	private View title_openpop_view;
	private ListView lv_draw_titlepop;

	private PopupWindow pop_more;
	private View pop_more_view;
	private NoteChangeAdapter adapter_note_more;
	private ListView note_more_lv;

	private GridView note_style_gv; //风格图标
	private PopupWindow pop_style;
	private View pop_style_view;
	private DrawStyleAdapter adapter_note_style;
	private int screenWidth = 0; //手机屏幕的宽度
	private int screenHeight = 0; // 手机屏幕的高度
	public boolean contentischange = false;//内容是否改变,false:否,true:是
	private boolean isnote_load = false;// 日记是否正在载入
	private int editTextHeight = 0;
	// 当前显示界面模式0，无界面，1文本界面，2 涂鸦界面
	private int methodstate = 0;
	private PhotoImageView photoView;
	private String noteInfoId = ""; // 日记ID
	private int writelen = 0;
	private String beforechangeStr = "";
	private String isdelStr = "";
	private boolean iscaozuo = false;
	private int tuyaviewheight = 0;

	private boolean tuyatowrite = false;//是否写模式要显示滚动条

	private int scrollbar_height;
	private int tuya_scrolly_height;
	private boolean edittextScrollybarisshow = false;
	private boolean tuyaScrollybarisshow = false;
	private int tuyaScrollyTop = 0;
	private int tuya_scrolly_width;
	private boolean issuofangscrolly = false;
	public int editTextScrolly = 0;
	public boolean isScrolly = false;
	private boolean issuofang = false;//是否是由于缩放导致文本框变化
	private boolean isLongCaozuo = false;//是否正在进行文本框的长按放大缩小拖动操作
	private float tuyascaleing = 1.0f;
	private Hashtable<String, PageModelInfo> zoombitmapTables = new Hashtable<String, PageModelInfo>();
	private boolean isDel = false;
	private ReminderDao reminderDao;
	private TuYa tuya;
	private boolean ispad = false;

	Handler handleredittextScrolly = new Handler();
	Handler handlerScrolly = new Handler();
	int start = 0;

   /**
    * Replaces the whole table with the given entries; both branches end the same. Hashtable takes
    * no null keys or values, so putAll throws on any.
    */
   public void setZoomBitMapTablesData(Hashtable<String, PageModelInfo> bitmapTables){
	   if(zoombitmapTables.size()==0||zoombitmapTables.isEmpty()){
		   zoombitmapTables.putAll(bitmapTables);
	   }else{
		   zoombitmapTables.clear();
		   zoombitmapTables.putAll(bitmapTables);
	   }
   }

	/**
	 * Resets zoom to 1 and horizontal scroll to 0 on the drawing board, text box and image layer;
	 * vertical scroll is left as is.
	 */
	@SuppressLint("NewApi")
	private void restart() {
		tuya.setTuYaScale(1.0f);
		tuya.setScrollX(0);
		tuya.invalidate();

		editContent.setScale(1.0f);
		editContent.invalidate();

		frame_img.setScrollX(0);
		frame_img.invalidate();
	}

	/**
	 * 添加图片
	 * 
	 * @param bitmap
	 */
	public void add2Editphotorelatelayout(Bitmap bitmap) {
		// Each call adds a new image view. Only the latest one is kept in photoView and read by
		// getZoomImgMatrix.
		photoView = new PhotoImageView(context);
		photoView.init(this, bitmap, 1, 0, 0);
		framelayout.addView(photoView);
	}

	/**
	 * Returns 1, meaning no zoom, until an image has been added.
	 */
	public float getZoomImgMatrix() {
		if (photoView == null) {
			return 1;
		} else {
			return photoView.getMatrix_number4Zoom();
		}
	}

	@SuppressLint("NewApi")
	private void checkScrolly(boolean isanimate) {
		int hh = getTheViewHeight();
		if (hh > editTextHeight) {
			// The thumb is sized by the visible share of the content, e.g. box 400, content 1600
			// gives 400*400/1600 = 100.
			scrollbar_height = editTextHeight * editTextHeight / hh;

			editTextScrollChange(true);
			editTextScrolly = editContent.getScrollY();

			if (isanimate) {
				isScrolly = false;
			}
			// Posted with a 1 ms delay so the runnable runs after the current layout pass.
			handlerScrolly.postDelayed(mRunnableScrolly, 1);

		} else {
			editTextScrollChange(false);
			isScrolly = false;
			handlerScrolly.postDelayed(mRunnableScrolly, 1);
		}
	}

	/**
	 * 文本框里面的滚动条
	 * 
	 * @param ischange
	 */
	private void editTextScrollChange(boolean ischange) {
		// In drawing mode the text box scrollbar is never shown.
		if (methodstate == 2) {
			ischange = false;
		}
		if (ischange) {
			edittextScrollybarisshow = true;
			note_scrollbar.setVisibility(View.VISIBLE);
		} else {
			edittextScrollybarisshow = false;
			note_scrollbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 触摸时面板里面的滚动条
	 * 
	 * @param ischange
	 */
	private void tuyaScrollyChange(boolean ischange) {
		if (ischange) {
			tuyaScrollybarisshow = true;
			tuya_vertical_scrollbar.setVisibility(View.VISIBLE);
		} else {
			// While the board is zoomed in, a request to hide the vertical bar is ignored.
			if (tuyascaleing > 1) {
			} else {
				tuyaScrollybarisshow = false;
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void tuyaHorizontalScrollyChange(boolean ischange) {
		if (ischange) {
			tuya_horizontal_scrollbar.setVisibility(View.VISIBLE);
		} else {
			tuya_horizontal_scrollbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 面板里面的滚动条
	 * 
	 * @param viewheight
	 */
	@SuppressLint("NewApi")
	private void tuyaScrollyChange(int viewheight) {
		int viewScrollY = tuya.getScrollY();// 面板当前的滚动的位置
		int tuyaheight = tuya.getMeasuredHeight(); // 面板的高度
		// The thumb height is the board height squared over the scaled content height, e.g. board
		// 800, content 1600, scale 1 gives 400. A scaled height that truncates to 0 divides by
		// zero.
		tuya_scrolly_height = tuyaheight * tuyaheight
				/ ((int) (viewheight * tuyascaleing));
		// 滚动条的中心位置
		int scrolly_pos = (tuyaheight / 2 + viewScrollY) * tuyaheight
				/ ((int) (viewheight * tuyascaleing));
		// Keeps the thumb inside [0, board height] while preserving its length.
		int bottom = scrolly_pos + tuya_scrolly_height / 2;
		int top = scrolly_pos - tuya_scrolly_height / 2;
		if (bottom > tuyaheight) {
			bottom = tuyaheight;
			top = tuyaheight - tuya_scrolly_height;
		}
		if (top < 0) {
			top = 0;
			bottom = tuya_scrolly_height;
		}

		// 编写板同步
		editContent.setScrollY(viewScrollY);

		frame_img.setScrollY(viewScrollY);

		tuya_vertical_scrollbar.layout(tuya_vertical_scrollbar.getLeft(), top,
				tuya_vertical_scrollbar.getRight(), bottom);

		int hh = getTheViewHeight();

		// Content taller than the text measure grows the note so the text box can follow the
		// board.
		if (viewheight > hh) {
			editContent.setNoteHeight(viewheight);
			viewChangeScroll();
		}

	}

	@SuppressLint("NewApi")
	private void tuyaHorizontalScrollyChange() {
		int viewScrollX = tuya.getScrollX();// 面板当前的滚动的位置
		// The thumb width shrinks with zoom, e.g. width 1080 at scale 2 gives 540, centred at (540
		// + scrollX) / 2.
		tuya_scrolly_width = (int) (screenWidth / tuyascaleing);
		int scrolly_pos = (int) ((screenWidth / 2 + viewScrollX) / tuyascaleing);
		int left = scrolly_pos - tuya_scrolly_width / 2;
		int right = scrolly_pos + tuya_scrolly_width / 2;

		if (left < 0) {
			left = 0;
			right = tuya_scrolly_width;
		}
		if (right > screenWidth) {
			right = screenWidth;
			left = screenWidth - tuya_scrolly_width;
		}
		tuya_horizontal_scrollbar.layout(left,
				tuya_horizontal_scrollbar.getTop(), right,
				tuya_horizontal_scrollbar.getBottom());
	}

	/**
	 * 文本框滚动位置和图片位置调整
	 */
	@SuppressLint("NewApi")
	private void viewChangeScroll() {
		try {
			// Set again on each call so the text box keeps its scrolling behaviour.
			editContent.setMovementMethod(ScrollingMovementMethod.getInstance()); // 让文本框有滚动效果
			if (methodstate == 2) {
				editContent.setScrollY(tuya.getScrollY()); // edittext滚动位置改变
				editTextScrolly = tuya.getScrollY();
				handleredittextScrolly.postDelayed(mRunnableedittextScrolly, 1);
			} else {
				// Leftover pixels when the box height is not a whole number of lines, e.g. 400 %
				// 41 = 31. The thumb is shifted by this.
				int hintdep = editTextHeight
						% (editContent.getLineHeight() + 1); // 滚动条的可滚动区域和编写区域高度差
				int hh = getTheViewHeight();

				// 图片同步,不同于触摸方法的滚动而是edittext真实的向上滚动
				int etscrolly = editContent.getScrollY();
				// Switching from drawing back to writing: the saved scroll and thumb top are
				// reused once, then the flag is cleared.
				if (tuyatowrite) {
					etscrolly = editTextScrolly;
					note_scrollbar.layout(tuya_vertical_scrollbar.getLeft(),
							tuyaScrollyTop, tuya_vertical_scrollbar.getRight(),
							tuyaScrollyTop + scrollbar_height);
				}
				frame_img.setScrollY(etscrolly); // 图片同步
				tuya.setScrollY(etscrolly);
				if (tuyatowrite) {
					tuyatowrite = false;
					handleredittextScrolly.postDelayed(mRunnableedittextScrolly,
							1);
				} else {
					int scrollybar;
					// 滚动条位置
					if (editContent.getScrollY() != 0) {
						note_scrollbar.setVisibility(View.VISIBLE);
					}
					// The thumb is placed by the centre of the visible area, not its top.
					etscrolly += editTextHeight / 2;
					// Guards the division below against an empty content height.
					if (hh == 0) {
						hh = 1;
					}
					scrollybar = editTextHeight * etscrolly / hh;
					int top = scrollybar - scrollbar_height / 2 + hintdep;
					int bottom = scrollbar_height / 2 + scrollybar + hintdep;
					if (top < 0) {
						top = 0;
					}
					if (top > editTextHeight - scrollbar_height) {
						top = editTextHeight - scrollbar_height;
					}
					if (bottom > editTextHeight) {
						bottom = editTextHeight;
					}
					if (bottom < scrollbar_height) {
						bottom = scrollbar_height;
					}
					int height = bottom - top;
					int line = editContent.getLayout().getLineForOffset(
							editContent.getSelectionStart());
					// With the cursor on the first line or the box at the top, the thumb is pinned
					// to the top, except for single-line text.
					if (line == 0 || editContent.getScrollY() == 0) {
						if (editContent.getLineCount() != 1) {
							top = 0;
							bottom = height;
						}

					}

					note_scrollbar.layout(note_scrollbar.getLeft(), top,
							note_scrollbar.getRight(), bottom);
					// One-shot flag, cleared before the content is moved to match the thumb.
					if (issuofangscrolly) {
						issuofangscrolly = false;
						scrollChangeView();
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// getLayout() is null before the first layout, so the thumb step can end here without
			// a change.
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void tuyascrollChangeView() {
		int tuyaheight = tuya.getMeasuredHeight();// 面板的高度
		int scrollybar_pos = (tuya_vertical_scrollbar.getBottom() - tuya_vertical_scrollbar
				.getTop()) / 2 + tuya_vertical_scrollbar.getTop();
		// Inverse of the thumb mapping: the thumb centre is scaled up to a content position, and
		// half the board height is taken off to get a top.
		int viewpos = (int) (tuyaviewheight * scrollybar_pos * tuyascaleing)
				/ tuyaheight;
		int viewScrollY = viewpos - tuyaheight / 2;

		// Clamped to [0, scaled content height - board height].
		if (viewScrollY > tuyaviewheight * tuyascaleing - tuyaheight) {
			viewScrollY = (int) (tuyaviewheight * tuyascaleing - tuyaheight);
		}
		if (viewScrollY < 0) {
			viewScrollY = 0;
		}

		tuya.setScrollY(viewScrollY);

		editContent.setScrollY(viewScrollY);

		frame_img.setScrollY(viewScrollY);
	}

	@SuppressLint("NewApi")
	private void tuyahorizontalChangeView() {
		int hScrollybar_pos = (tuya_horizontal_scrollbar.getRight() - tuya_horizontal_scrollbar
				.getLeft()) / 2 + tuya_horizontal_scrollbar.getLeft();
		// The thumb centre times scale, less half the screen, gives scrollX, clamped to [0,
		// width*(scale-1)], e.g. 0..1080 at width 1080, scale 2.
		int hViewpos = (int) (hScrollybar_pos * tuyascaleing);
		int hViewpos_scrolly = hViewpos - screenWidth / 2;
		if (hViewpos_scrolly < 0)
			hViewpos_scrolly = 0;
		if (hViewpos_scrolly > screenWidth * tuyascaleing - screenWidth) {
			hViewpos_scrolly = (int) (screenWidth * tuyascaleing - screenWidth);
		}
		tuya.setScrollX(hViewpos_scrolly);

		editContent.setScrollX(hViewpos_scrolly);

		frame_img.setScrollX(hViewpos_scrolly);
	}

	@SuppressLint("NewApi")
	private void scrollChangeView() {
		try {
			int hintdep = editTextHeight % (editContent.getLineHeight() + 1); // 滚动条的可滚动区域和编写区域高度差

			// Inverse of viewChangeScroll: the thumb centre is mapped back to content, and half
			// the box height is taken off.
			int scrollpos = note_scrollbar.getBottom() - scrollbar_height / 2;
			int hh = getTheViewHeight();
			int y = scrollpos * hh / editTextHeight;

			y -= editTextHeight / 2;

			// Allows up to hintdep of overscroll at either end so the last partial line can be
			// reached.
			if (y < -hintdep) {
				y = -hintdep;
			}
			if (y > hh - scrollbar_height + hintdep) {
				y = hh - scrollbar_height + hintdep;
			}

			editContent.setScrollY(y);

			frame_img.setScrollY(y);
			tuya.setScrollY(y);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getTheViewHeight() {
		// Uses lineHeight + 1 per line, as in the hintdep sums. The result is never less than the
		// note height minus 2.
		int hh = editContent.getLineCount() * (editContent.getLineHeight() + 1);
		if (hh < editContent.getNoteHeight()) {
			hh = editContent.getNoteHeight() - 2;
		}
		return hh;
	}

	private void initMorePop() {
		pop_more_view = LayoutInflater.from(context).inflate(R.layout.note_change, null);
		note_more_lv = (ListView) pop_more_view.findViewById(R.id.note_change_lv);
		// The popup background lets outside touches close the popup.
		adapter_note_more = new NoteChangeAdapter(DataUtil.NOTE_DELORSAVE, null, this);
		note_more_lv.setAdapter(adapter_note_more);
		note_more_lv.setOnItemClickListener(this);
		int w = screenWidth / 5;
		pop_more = new PopupWindow(pop_more_view, w, LayoutParams.WRAP_CONTENT, false);
		pop_more.setBackgroundDrawable(new BitmapDrawable());
		pop_more.setOutsideTouchable(true);
		pop_more.setFocusable(true);

	}

	private void initModelPop() {
		pop_shouxie_view = LayoutInflater.from(context).inflate(R.layout.note_change, null);
		note_shouxie_lv = (ListView) pop_shouxie_view.findViewById(R.id.note_change_lv);
		adapter_model_change = new NoteChangeAdapter(DataUtil.NOTE_TUYA_SOFT,DataUtil.NOTE_TUYA_SOFT_DRAWABLE, context);
		note_shouxie_lv.setAdapter(adapter_model_change);
		note_shouxie_lv.setOnItemClickListener(this);
		int w_shouxie;//手写模式图标排列宽度
		if (ispad) {
			w_shouxie = screenWidth / 5;
		} else {
			w_shouxie = screenWidth / 3;
		}
		pop_shouxie = new PopupWindow(pop_shouxie_view, w_shouxie, LayoutParams.WRAP_CONTENT, false);
		pop_shouxie.setBackgroundDrawable(new BitmapDrawable());
		pop_shouxie.setOutsideTouchable(true);
		pop_shouxie.setFocusable(true);

	}

	private void initThemePop() {
		int w_style;//风格图标排列宽度
		if (ispad) {
			w_style = screenWidth / 2;
		} else {
			w_style = screenWidth * 2 / 3;
		}
		pop_style_view = LayoutInflater.from(context).inflate(R.layout.draw_style_pop, null);
		note_style_gv = (GridView) pop_style_view.findViewById(R.id.draw_style_pop_gv);
		adapter_note_style = new DrawStyleAdapter(context, DataUtil.getDrawStyle(), w_style);
		note_style_gv.setAdapter(adapter_note_style);
		note_style_gv.setOnItemClickListener(this);
		pop_style = new PopupWindow(pop_style_view, w_style, LayoutParams.WRAP_CONTENT, false);
		pop_style.setBackgroundDrawable(new BitmapDrawable());
		pop_style.setOutsideTouchable(true);
		pop_style.setFocusable(true);
	}

	private RemindersAdapter reminderAdapter;
	private TextView reminderTips;
	private List<ReminderInfo> reminderList;

	private void initReminderPop() {
		ReminderInfo info = new ReminderInfo();
		info.setNoteID(noteInfoId);
		// Reminders for the current note are loaded before the tip text and the adapter are set
		// up.
		reminderList = reminderDao.getReminderList(info);
		pop_attachment_view = LayoutInflater.from(context).inflate(R.layout.draw_attachment, null);
		TextView title = (TextView) pop_attachment_view.findViewById(R.id.edittextdialog_title);
		title.setText(getResources().getString(R.string.draw_reminder));
		reminderTips = (TextView) pop_attachment_view.findViewById(R.id.tips);
		attachment_lv = (ListView) pop_attachment_view.findViewById(R.id.list_attachment);
		reminderTipShowOrHide();
		reminderAdapter = new RemindersAdapter(context, reminderList,generalHandler);
		attachment_lv.setAdapter(reminderAdapter);
		int w = screenWidth * 9 / 10;
		int h = screenHeight / 2;
		pop_attachment = new PopupWindow(pop_attachment_view, w, h,false);
		pop_attachment.setBackgroundDrawable(new BitmapDrawable());
		pop_attachment.setOutsideTouchable(true);
		pop_attachment.setFocusable(true);
	}

	private TitlePopOpenListAdapter openAdapter;

	private void initOpenPop() {

		title_openpop_view = LayoutInflater.from(context).inflate(R.layout.draw_titlepop_style, null);
		lv_draw_titlepop = (ListView) title_openpop_view.findViewById(R.id.lv_draw_titlepop);
		openAdapter = new TitlePopOpenListAdapter(context, getOpenTypes());
		lv_draw_titlepop.setAdapter(openAdapter);
		lv_draw_titlepop.setOnItemClickListener(this);

		// Three times the open button's measured width, which is 0 if it has not been laid out
		// yet.
		int w = note_head_open.getMeasuredWidth() * 3;
		title_openpop = new PopupWindow(title_openpop_view, w, LayoutParams.WRAP_CONTENT, false);
		title_openpop.setBackgroundDrawable(new BitmapDrawable());
		title_openpop.setOutsideTouchable(true);
		title_openpop.setFocusable(true);
	}

	private void addEditTextListener() {
		// TextView内文本内容改变事件
		editContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Changes caused by zooming are not counted as edits.
				if (!issuofang) {

					if ((methodstate == 1)
							|| (methodstate == 0 && writelen > 0)
							|| isLongCaozuo) {

						contentischange = true;
					}
					if (!iscaozuo && !isnote_load) {
						// Only a longer text counts as an insert. An equal length replacement is
						// treated as a deletion.
						if (s.length() > beforechangeStr.length()) {
							isDel = false;
						} else {
							contentischange = true;
							isDel = true;
							// Reads the removed characters from the snapshot saved in
							// beforeTextChanged, so that callback must run first.
							String changestr = beforechangeStr.substring(start,
									start + before);

							// Deleting a zero-width space sends one extra DEL, in text mode only,
							// so the visible character before it goes too. That nested change
							// finds isdelStr set and clears it, which stops a chain.
							if (isdelStr.length() == 0
									&& changestr.equals("\u200b")) {
								isdelStr = "del";
								if (methodstate == 1) {
									KeyEvent keyEventDown = new KeyEvent(
											KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_DEL);

									editContent.onKeyDown(KeyEvent.KEYCODE_DEL,
											keyEventDown);
								}
							} else {
								isdelStr = "";

							}

						}
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforechangeStr = s.toString();
			}

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable s) {
				if (!issuofang) {
					editTextScrolly = editContent.getScrollY();
					frame_img.setScrollY(editTextScrolly);
					tuya.setScrollY(editTextScrolly);
					isScrolly = false;
					checkScrolly(false);
				}

			}
		});
	}

	private void beforeTextChange(String changestr) {
		beforechangeStr = changestr;
	}

	/**
	 * Same rules as the watcher's onTextChanged. beforeTextChange must have stored the old text
	 * first.
	 */
	private void onTextChange(String changestr, int start, int before, int count) {
		if ((methodstate == 1) || (methodstate == 0 && writelen > 0)
				|| isLongCaozuo) {

			contentischange = true;
		}
		if (!iscaozuo && !isnote_load) {
			if (changestr.length() > beforechangeStr.length()) {
				isDel = false;
			} else {
				contentischange = true;
				isDel = true;
				String changestr2 = beforechangeStr.substring(start, start
						+ before);

				if (isdelStr.length() == 0 && changestr2.equals("\u200b")) {
					isdelStr = "del";
					if (methodstate == 1) {
						KeyEvent keyEventDown = new KeyEvent(
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

						editContent.onKeyDown(KeyEvent.KEYCODE_DEL,
								keyEventDown);
					}
				} else {
					isdelStr = "";
				}
			}
		}
	}

	private void afterTextChange(Editable changestr) {
		if (!issuofang) {
			editTextScrolly = editContent.getScrollY();
			frame_img.setScrollY(editTextScrolly);
			tuya.setScrollY(editTextScrolly);
			isScrolly = false;
			checkScrolly(false);
		}
	}

	/**
	 * 功能：获取当前光标的行列
	 * 
	 * @return
	 */

	private int getCurrentCursorLine() {
		// Returns a 1-based line number, or -1 when there is no selection.
		int selectionStart = Selection.getSelectionStart(editContent
				.getEditableText());

		Layout layout = editContent.getLayout();
		int line = -1;
		if (selectionStart != -1) {
			line = layout.getLineForOffset(selectionStart) + 1;
		}
		return line;
	}
}
