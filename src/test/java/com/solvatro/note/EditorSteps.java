package com.solvatro.note;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a person does in the note editor, step by step (shared by the J6/J7 tests). */
final class EditorSteps {
	private EditorSteps() {
	}

	/** Starts the app, goes to MainTab and taps the home page's "note" button: a new note. */
	static NewDrawActivity openNewNote() throws Exception {
		MainTab mainTab = EditorWriteTest.startApp();
		AppTestBase.settle(100);
		HomeActivity home = (HomeActivity) mainTab.getLocalActivityManager().getActivity("home");
		home.findViewById(R.id.rl_note).performClick();
		return open(shadowOf(home).getNextStartedActivity());
	}

	static NewDrawActivity open(Intent toEditor) throws Exception {
		NewDrawActivity ed = EditorWriteTest.open(toEditor).get();
		AppTestBase.settle(200);
		return ed;
	}

	/** The editor's "add" menu (拍照, 录音, 录像, 附件, 提醒, ...). */
	static void chooseAdd(NewDrawActivity ed, int position) throws Exception {
		ed.findViewById(R.id.note_head_add).performClick();
		clickLatestPopupRow(position);
	}

	/** 添加 > 附件, then a row of the kind list (图片, 音频, 视频, 其他文件). */
	static void chooseAttachment(NewDrawActivity ed, int position) throws Exception {
		chooseAdd(ed, 3);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.listviewdialog_lv);
		lv.performItemClick(null, position, position);
		AppTestBase.settle(50);
	}

	/** The editor's "open" menu, row 0 (附件) or 1 (提醒): returns the list shown. */
	static ListView openList(NewDrawActivity ed, int position) throws Exception {
		ed.findViewById(R.id.note_head_open).performClick();
		clickLatestPopupRow(position);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return (ListView) pop.getContentView().findViewById(R.id.list_attachment);
	}

	/** The tip line above the open list ("当前笔记没有附件" / "当前笔记没有提醒"). */
	static TextView tips(ListView list) {
		return (TextView) ((View) list.getParent()).findViewById(R.id.tips);
	}

	private static void clickLatestPopupRow(int position) throws Exception {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) pop.getContentView().findViewById(R.id.lv_draw_titlepop);
		lv.performItemClick(null, position, position);
		AppTestBase.settle(50);
	}

	/** Lays the list out as the popup would and returns row i. */
	static View row(ListView lv, int i) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row of the file browser by its name. */
	static void pick(FileManagementActivity files, String name) throws Exception {
		ListView lv = (ListView) files.findViewById(R.id.fileListView);
		for (int i = 0; i < lv.getCount(); i++) {
			if (name.equals(((File) lv.getItemAtPosition(i)).getName())) {
				lv.performItemClick(null, i, i);
				AppTestBase.settle(20);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** A press on a field (the reminder dialog opens its pickers on touch). */
	static void touch(View v) throws Exception {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		AppTestBase.settle(50);
	}

	static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
	}

	static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write(new byte[size]);
		o.close();
	}
}
