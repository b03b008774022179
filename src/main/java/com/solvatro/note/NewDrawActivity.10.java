package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.solvatro.adapter.AttachmentsAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dialog.NoteShareDialog;
import com.solvatro.dialog.NoteTextDialog;
import com.solvatro.dialog.RecordDialog;
import com.solvatro.dialog.ShareMemDialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.NoteInfo;
import com.solvatro.note.wxapi.Util;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.ImageUtil;
import com.solvatro.util.ListViewHeight;
import com.solvatro.view.AudioRecordView;
import com.solvatro.view.ColorPickerDialog;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.util.List;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, MyNote.NoteViewListener {
	/**
	 * Static, so every open instance of this screen shares one save flag and one timer thread.
	 */
	public static boolean isSave = true;
	public static Thread timerThread = null;
	private AttachmentsAdapter adapt_attachment;
	private RecordDialog addRecord;
	private WelApplication application;
	private View audio_view;
	private TextView audio_window_tv;
	private NewDrawActivity context;
	private List<NoteInfo> currentInfos;
	private MyNote editContent;
	private RelativeLayout framelayout;
	private HandWriteGestrueView goView_handWrite;// 手势
	private TextView goback, note_head_add,note_head_share, note_bottom_pen, note_bottom_font,
			note_bottom_del, note_bottom_enter, note_bottom_tuya,
			note_bottom_space, note_bottom_more,note_head_open;
	private TextView note_bottom_huabi, note_bottom_chexiao,
			note_bottom_huifu, note_bottom_qingkong, note_bottom_tiaoseban;
	private LinearLayout note_bottom_tuya_ll, note_bottom_shouxie_ll;
	private NoteInfoDao noteInfoDao;
	private ListView note_more_lv, note_shouxie_lv;
	private PopupWindow pop_more, pop_shouxie, title_openpop,title_addpop;
	private AudioRecordView recordview;
	private int scrollbar_height;
	private TuYa tuya;
	private int tuya_scrolly_height;
	private TextView tuya_vertical_scrollbar;
	private TextView tv_add, tv_next, tv_pre;
	private IWXAPI wxapi;
	private int screenWidth = 0;
	public boolean contentischange = false;
	private int currentPageNum = 0;
	private int posBackground = 0;
	private int methodstate = 0;
	private String media_type = "";
	public boolean editpic = false;
	private NoteInfo noteinfo = null;
	private boolean islist = false;
	private boolean isopenselect = true;
	private String noteBookId = "";
	private String noteBookName = "";
	private int subCurSynVer = 1;
	private String noteInfoId = "";
	private String isdelStr = "";
	private boolean istitle = false;
	private int pos_color = 0;
	/**
	 * pos_color, pos_model and cuxi are the starting choices passed to the font dialog.
	 */
	private int pos_model = 2;
	private int cuxi = 10;
	private int h = 0;
	private int tuyaPaintColor = -65536;
	private int tuyaviewheight = 0;
	private boolean tuyatowrite = false;
	private int tuyaScrollyTop = 0;
	public int editTextScrolly = 0;
	private float tuyascaleing = 1.0F;
	private boolean isfinish = false;
	private ShareMemDialog dialog = null;

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Any button press first ends text selection so the action applies to the caret, not a
		// selected range.
		editContent.stopTextSelectionMode();// 停止文本选择模式
		
		switch (v.getId()) {
		case R.id.note_head_share:
			noteinfo = noteInfoDao.getById(noteInfoId);
			// A note with no stored record or no ID cannot be shared yet.
			if (noteinfo == null  || noteinfo.getNoteID()==null) {
				Toast.makeText(this, "请先保存后才可分享！", 0).show();
			}else{
			
			// The note is saved, then read again so the share dialog works on the stored record.
			save(false);
			
			noteinfo = noteInfoDao.getById(noteInfoId);
			if (!editpic) {// 不是图片类型
				new NoteShareDialog(context, ShareTypeHandler, getResources()
						.getString(R.string.noteshareto_type)).showDialog();
			}
			}
				
			break;

	   case R.id.note_head_add:
			initAddPop();
			if (title_addpop.isShowing()) {
				title_addpop.dismiss();
			} else {
				note_head_add.setFocusable(true);
				int openwidth = (int) note_head_add.getMeasuredWidth();
				// The negative x offset shifts the pop-up left by the button's own width.
				title_addpop.showAsDropDown(note_head_add, -openwidth, 0);
			}
			
		    break;
	   case R.id.note_head_open:
			initOpenPop();
			if (title_openpop.isShowing()) {
				title_openpop.dismiss();
			} else {
				note_head_open.setFocusable(true);
				int openwidth = (int) note_head_open.getMeasuredWidth();
				title_openpop.showAsDropDown(note_head_open, -openwidth, 0);
			}

		    break;

		case R.id.note_bottom_pen:

			// Pen, delete, space, enter and font do nothing while the title is being edited or the
			// note is a picture.
			if (istitle || editpic) {

			} else {
				if (pop_shouxie.isShowing()) {
					pop_shouxie.dismiss();
				} else {
					pop_shouxie.setFocusable(true);// 立即获取焦点,可继续操作其它控件
					int hv = note_bottom_pen.getMeasuredHeight();// 获取按钮高度
					int lvheight = ListViewHeight.getHeight(note_shouxie_lv);
					// The pop-up opens below its anchor by default, so shifting it up by list
					// height plus button height puts it just above the pen button; a 300 px list
					// and a 60 px button give -360.
					int h = -(lvheight + hv);
					pop_shouxie.showAsDropDown(note_bottom_pen, 0, h);
				}
			}

			break;
		case R.id.note_bottom_del:
			if (istitle || editpic) {

			} else {
				delKey();
			}

			break;
		case R.id.note_bottom_space:
			if (istitle || editpic) {

			} else {
				enty("\t", editContent.getSelectionStart());
			}

			break;
		case R.id.note_bottom_enter:
			if (istitle || editpic) {

			} else {
				// A new line is entered only when isdelStr is empty.
				if (isdelStr.equals("")) {
					enty("\n", editContent.getSelectionStart());
				}

			}

			break;
		case R.id.note_bottom_font:
			if (istitle || editpic) {

			} else {
				new NoteTextDialog(context, generalHandler, getResources()
						.getString(R.string.shouxizitiset), pos_color, pos_model,
						cuxi).showDialog();
			}

			break;
		case R.id.note_bottom_more:

			if (pop_more.isShowing()) {
				pop_more.dismiss();
			} else {
				int hv = (int) note_bottom_more.getMeasuredHeight();// 获取按钮高度
				int lvheight = ListViewHeight.getHeight(note_more_lv);
				int h = -(lvheight + hv);
				// The x offset uses integer division: a 720 px wide screen gives 120 - 144 = -24,
				// moving the pop-up slightly left.
				pop_more.showAsDropDown(note_bottom_more, screenWidth / 6
						- screenWidth / 5, h);
			}

			break;
		case R.id.note_bottom_tuya:
			tuyaHorizontalScrollyChange(false);
			tuyatowrite = true;

			methodstate = 0;
			note_bottom_tuya_ll.setVisibility(View.GONE);
	
			note_bottom_shouxie_ll.setVisibility(View.VISIBLE);
			framelayout.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);
			
			editContent.isdrawline=true;
			goView_handWrite.setVisibility(View.VISIBLE);

			if (tuya_vertical_scrollbar.getVisibility() == View.VISIBLE) {
				// The bar height is taken at the current scale, then the scale is reset to 1 so
				// the board and scrollbar are laid out unscaled before the bar's top is read.
				scrollbar_height = (int) (tuya_scrolly_height * tuyascaleing);
				if (tuyascaleing != 1) {
					tuyascaleing = 1;
					tuyaScrollyChange(tuyaviewheight);
					tuyascrollChangeView();
				}
				tuyaScrollyTop = tuya_vertical_scrollbar.getTop();
				// The text box scrolls to the board's Y position so writing lines up with the
				// drawing beneath it.
				editContent.setScrollY(tuya.getScrollY());// 将editcontent的Y
															// 轴位置设置成和画板一样的
				editTextScrolly = editContent.getScrollY();// 获取当前编辑框的Y轴
															// 位置
				if (Math.abs(tuya.getDrawHeight() - tuya.getMeasuredHeight()) < 5) {
					editTextScrollChange(false);
				} else {
					editTextScrollChange(true);
				}

			} else if (tuya_vertical_scrollbar.getVisibility() == View.INVISIBLE) {

				editTextScrollChange(false);
			}
			restart();
			initFocus();
			tuyaScrollyChange(false);
			break;
		case R.id.note_bottom_huabi:
			if (tuya.isclearpaint) {
				tuya.enderaser();
				note_bottom_huabi.setBackgroundResource(R.drawable.bottom_huabi);
			} else {
				tuya.starteraser();
				note_bottom_huabi.setBackgroundResource(R.drawable.bottom_eraser);
			}
			// A hidden scrollbar is kept INVISIBLE rather than GONE, so it still takes up its
			// space in the layout.
			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}

			break;
		case R.id.note_bottom_chexiao:
			tuya.chexiao();
			contentischange = true;
			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}

			break;

		case R.id.note_bottom_huifu:
			tuya.huifu();
			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}

			break;
		case R.id.note_bottom_qingkong:
			// Only a confirmation is shown here; the board is cleared by handlercleartuya once the
			// user agrees.
			new TextViewDialog(context, getResources().getString(
					R.string.youqingtishi), getResources().getString(
					R.string.cleartuya), false, handlercleartuya).showDialog();

			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.note_bottom_tiaoseban:
			ColorPickerDialog dialog = new ColorPickerDialog(context,
					R.style.EditDialog, tuyaPaintColor,
					new ColorPickerDialog.OnColorChangedListener() {

						@Override
						public void colorChanged(int color) {
							// The chosen color is kept so the next picker opens on it.
							tuyaPaintColor = color;
							tuya.setPaintColor(color);
						}
					});
			dialog.show();

			break;

		case R.id.goback:
			isfinish = true;
			// Going back returns to MainTab when the note was opened from there, to the note list
			// when islist is set, and otherwise just closes.
			if (isopenselect) {
				startActivity(new Intent(context, MainTab.class));
			} else {
				if (islist) {
					startActivity(new Intent(context,
							NoteInfoListActivity.class).putExtra("noteBookName",
							noteBookName).putExtra("noteBookID", noteBookId));
				}
			}
			context.finish();
			break;

		case R.id.audio_window_tv:
			if (audio_view != null
					&& audio_view.getVisibility() == View.VISIBLE) {
				recordAudio();
				audio_view.setVisibility(View.INVISIBLE);
				cancelTimerAudio();
			}
			break;
		case R.id.tv_add:
			try {
				if (!timerThread.isInterrupted()) {

					timerThread.interrupt();

				}
				isSave = false;
				Thread.sleep(10);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
				adapt_attachment.playfinish();
			}
			if (addRecord != null) {
				recordview.setIsstop(true);
				recordview.stopRecorder(true);
			}
			Intent in_add = new Intent(context, NewDrawActivity.class);
			Bundle b_add = new Bundle();
			b_add.putBoolean("isNew", true);
			b_add.putString("type", "");
			b_add.putString("noteBookId", noteBookId);
			b_add.putInt("subCurSynVer", subCurSynVer);

			b_add.putBoolean("isopenselect", false);
			in_add.putExtras(b_add);
			// isSave is set back to true before the new screen starts, since the field is static
			// and shared with that new instance.
			isSave = true;
			startActivity(in_add);
			isfinish = false;
			// The new note is started first and this one is saved afterwards, only when it has no
			// media type and its content changed; finishActivity then closes it.
			if (media_type.length() == 0 && contentischange) {
				save(false);
			}
			application.finishActivity(this);
			break;
		case R.id.tv_next:
			// The timer is interrupted and isSave cleared before leaving, and the 10 ms sleep
			// gives the timer thread a moment to see both before the next note opens.
			try {
				if (!timerThread.isInterrupted()) {

					timerThread.interrupt();

				}
				isSave = false;
				Thread.sleep(10);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			// With currentPageNum 3 the current note is index 2 and the next is index 3, which
			// exists only while the list holds more than 3 entries.
			if (currentPageNum < currentInfos.size()) {
				// Playback and recording are stopped before switching so audio from this note does
				// not continue under the next one.
				if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
					adapt_attachment.playfinish();
				}
				if (addRecord != null) {
					recordview.setIsstop(true);
					recordview.stopRecorder(true);
				}
				NoteInfo n = currentInfos.get(currentPageNum);

				Intent in_next = new Intent(context, NewDrawActivity.class);
				Bundle b_next = new Bundle();
				b_next.putBoolean("isNew", false);
				b_next.putString("noteBookId", n.getNoteBookID());
				b_next.putString("noteInfoId", n.getNoteID());
				b_next.putInt("subCurSynVer", n.getCurSynVer());
				b_next.putBoolean("isopenselect", false);
				b_next.putBoolean("islist", true);
				in_next.putExtras(b_next);
				isfinish = false;
				startActivity(in_next);
				if (media_type.length() == 0 && contentischange) {
					save(false);
				}
				application.finishActivity(this);

			} else {
				Toast.makeText(context, getResources().getString(R.string.no_next),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_pre:
			try {
				if (!timerThread.isInterrupted()) {

					timerThread.interrupt();

				}
				isSave = false;
				Thread.sleep(10);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			// currentPageNum counts from 1, so the current note sits at index currentPageNum - 1
			// and the previous one at currentPageNum - 2; with currentPageNum 1 there is no
			// previous note.
			if (currentPageNum - 2 >= 0) {
				if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
					adapt_attachment.playfinish();
				}
				if (addRecord != null) {
					recordview.setIsstop(true);
					recordview.stopRecorder(true);
				}
				NoteInfo n = currentInfos.get(currentPageNum - 2);
				Intent in_pre = new Intent(context, NewDrawActivity.class);
				Bundle b_pre = new Bundle();
				b_pre.putBoolean("isNew", false);
				b_pre.putString("noteBookId", n.getNoteBookID());
				b_pre.putString("noteInfoId", n.getNoteID());
				b_pre.putInt("subCurSynVer", n.getCurSynVer());
				b_pre.putBoolean("isopenselect", false);
				b_pre.putBoolean("islist", true);
				in_pre.putExtras(b_pre);
				isfinish = false;
				startActivity(in_pre);
				if (media_type.length() == 0 && contentischange) {
					save(false);
				}
				application.finishActivity(this);
			} else {
				Toast.makeText(context, getResources().getString(R.string.no_pre),
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}

	}

	private void SendImg(int type) {
		String imgpath;
		File file = new File(FilePaths.NOTE + "/" + noteinfo.getUserID() + "/"
				+ noteinfo.getNoteBookID() + "/" + noteinfo.getNoteID()
				+ "/" + DataUtil.NOTE_PIC_NAMESS);
		if (file.exists()) {
			imgpath = FilePaths.NOTE + "/" + noteinfo.getUserID() + "/"
					+ noteinfo.getNoteBookID() + "/" + noteinfo.getNoteID()
					+ "/" + DataUtil.NOTE_PIC_NAMESS;
		} else {
			Bitmap bmpqq = BitmapFactory
					.decodeFile(FilePaths.NOTE
							+ "/" + noteinfo.getUserID() + "/"
							+ noteinfo.getNoteBookID() + "/"
							+ noteinfo.getNoteID() + "/"
							+ DataUtil.NOTE_PIC_NAME);
			// Without the NOTE_PIC_NAMESS file, the NOTE_PIC_NAME image is decoded and saved under
			// that name, so later shares reuse it.
			imgpath = ImageUtil.saveBmpToSd(bmpqq, FilePaths.NOTE
					+ "/" + noteinfo.getUserID() + "/"
					+ noteinfo.getNoteBookID() + "/" + noteinfo.getNoteID(),
					DataUtil.NOTE_PIC_NAMESS);
		}

		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(imgpath);

		Bitmap bmp = BitmapFactory.decodeFile(imgpath);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// The chat message carries a 100x100 thumbnail; the full bitmap is recycled as soon as it
		// has been scaled.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// Type 0 sends to a chat session; any other value posts to the timeline.
		req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxapi.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// The transaction ID is the type followed by the current time in milliseconds, such as
		// "img" plus that count; a null type gives the time alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
