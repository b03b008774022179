package com.solvatro.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.model.PathInfo;
import com.solvatro.util.FilePaths;
import com.solvatro.view.MyNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.solvatro.note.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: from the start, Home's write tile opens the editor on a new note; typed text, a handwritten
 * glyph and a graffiti stroke (colour picked, one undo and redo) are saved, and the note shows in its
 * notebook. The static helpers drive the editor as a person would and are shared by the other editor
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorWriteTest extends AppTestBase {

	/** Launches the app as the launcher does and follows it to MainTab. */
	static MainTab startApp() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// the loading screen starts the next screens from a timer, then finishes
		waitFor(loading::isFinishing, 10000);
		Intent next;
		MainTab mainTab = null;
		while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(MainTab.class.getName())) {
				mainTab = Robolectric.buildActivity(MainTab.class, next).setup().get();
			}
		}
		settle(200);
		return mainTab;
	}

	/** Clicks Home's write tile and opens the editor it starts. */
	static ActivityController<NewDrawActivity> writeTile(MainTab mainTab) throws Exception {
		HomeActivity home = (HomeActivity) mainTab.getLocalActivityManager().getActivity("home");
		home.findViewById(R.id.rl_note).performClick();
		return open(shadowOf(home).getNextStartedActivity());
	}

	static ActivityController<NewDrawActivity> open(Intent intent) throws Exception {
		assertEquals(NewDrawActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<NewDrawActivity> c = Robolectric.buildActivity(NewDrawActivity.class, intent).setup();
		settle(100);
		// a saved note loads once the layout is measured (posted with delays) on the editor's loader thread
		java.lang.reflect.Field loader = NewDrawActivity.class.getDeclaredField("loadBiJiThread");
		loader.setAccessible(true);
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread t = (Thread) loader.get(c.get());
			if (intent.getBooleanExtra("isNew", false) || (t != null && !t.isAlive())) {
				break;
			}
			if (t != null) {
				// the loader fills the text box itself: let it finish before the main thread lays it out
				t.join(5000);
			}
			Thread.sleep(20);
		}
		settle(100);
		return c;
	}

	/** Leaves the editor with its back button, as a person does; the pause saves the note. */
	static void goBack(ActivityController<NewDrawActivity> c) throws Exception {
		c.get().findViewById(R.id.goback).performClick();
		c.pause().stop().destroy();
		settle(100);
	}

	static MyNote note(Activity ed) {
		return (MyNote) ed.findViewById(R.id.editcontent);
	}

	/** Types through the soft keyboard's input connection. */
	static void type(Activity ed, String text) throws Exception {
		MyNote note = note(ed);
		note.requestFocus();
		int length = note.length();
		note.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		// the text goes in on a thread of its own, which then has the editor place the caret after it
		waitFor(() -> note.length() >= length + text.length() && note.getSelectionStart() >= 0, 10000);
		settle(150);
	}

	/** One finger stroke through the given points, dispatched to the view as touch events. */
	static void stroke(View v, float[][] pts) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pts[0][0], pts[0][1], 0));
		for (int i = 1; i < pts.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, pts[i][0], pts[i][1], 0));
		}
		int n = pts.length - 1;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 20 + 10, MotionEvent.ACTION_UP, pts[n][0], pts[n][1], 0));
	}

	/** A curved stroke (the graffiti layer keeps only strokes whose steps vary). */
	static float[][] curve(float x0, float y0, int sign) {
		float[][] pts = new float[12][];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new float[] { x0 + i * 12, y0 + sign * i * i / 2f };
		}
		return pts;
	}

	/** Writes one glyph on the handwriting layer and waits until it stands in the text. */
	static void writeGlyph(Activity ed) throws Exception {
		float[][] pts = new float[16][];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new float[] { 60 + i * 6, 100 + (i % 4) * 10 };
		}
		int before = note(ed).bitmapTables.size();
		int length = note(ed).length();
		stroke(ed.findViewById(R.id.gesture), pts);
		// the view waits 500 ms for a further stroke before it hands the glyph on: let that time pass
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// the glyph enters the table, then the editor's insert thread puts it in the text and ends
		java.lang.reflect.Field inserter = NewDrawActivity.class.getDeclaredField("insertThread");
		inserter.setAccessible(true);
		waitFor(() -> note(ed).bitmapTables.size() > before && note(ed).length() > length
				&& !((Thread) inserter.get(ed)).isAlive(), 10000);
		settle(100);
	}

	/** Picks an entry (0 handwriting, 1 keyboard, 2 graffiti) from the pen button's pop-up. */
	static void penMode(Activity ed, int position) throws Exception {
		ed.findViewById(R.id.note_bottom_pen).performClick();
		ListView lv = (ListView) shownView(R.id.note_change_lv);
		lv.performItemClick(null, position, position);
		settle(50);
	}

	/** The view with this id in the topmost shown window (pop-up or dialog). */
	static View shownView(int id) {
		ArrayList<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && roots.get(i).isShown()) {
				return v;
			}
		}
		return null;
	}

	static File noteDir(NoteInfo n) {
		return new File(FilePaths.NOTE + "/" + n.getUserID() + "/" + n.getNoteBookID() + "/" + n.getNoteID());
	}

	static List<NoteInfo> notesOf(Activity a, String noteBookId) {
		NoteInfo q = new NoteInfo();
		q.setNoteBookID(noteBookId);
		return new NoteInfoDao(a).getNoteInfoList(q);
	}

	@Test
	public void writeTileSavesTextGlyphAndDrawing() throws Exception {
		MainTab mainTab = startApp();
		ActivityController<NewDrawActivity> c = writeTile(mainTab);
		NewDrawActivity ed = c.get();
		String noteBookId = ed.getIntent().getStringExtra("noteBookId");
		assertTrue(ed.getIntent().getBooleanExtra("isNew", false));

		type(ed, "abc");
		writeGlyph(ed);
		MyNote note = note(ed);
		assertEquals(1, note.bitmapTables.size());
		String key = note.bitmapTables.keySet().iterator().next();
		assertEquals("abc" + key + "\u200b", note.getText().toString());

		penMode(ed, 2);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.note_bottom_tuya_ll).getVisibility());
		ed.findViewById(R.id.note_bottom_tiaoseban).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) swatches.getChildAt(1)).getChildAt(0).performClick(); // second row, first colour
		assertTrue(!picker.isShowing());
		View layer = ed.findViewById(R.id.framelayout);
		stroke(layer, curve(40, 180, 1));
		stroke(layer, curve(40, 260, -1));
		ed.findViewById(R.id.note_bottom_chexiao).performClick();
		ed.findViewById(R.id.note_bottom_huifu).performClick();
		goBack(c);

		List<NoteInfo> infos = notesOf(mainTab, noteBookId);
		assertEquals(1, infos.size());
		NoteInfo saved = infos.get(0);
		assertEquals("abc", saved.getPageContent());
		assertEquals(1, saved.getIsHandWriteExist());
		assertEquals(1, saved.getIsTuYaExist());
		File dir = noteDir(saved);
		String word = new String(Files.readAllBytes(new File(dir, "word.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(word, word.startsWith("<?xml") && word.contains("<txt>abc</txt><imgsvg>") && word.contains("</imgsvg>"));
		PathInfo drawing = PathInfo.load(new File(dir, "tuya.pathinfo").getPath());
		assertEquals(2, drawing.mSerPaths.size());
		for (PathInfo.SerPath p : drawing.mSerPaths) {
			assertEquals(0xFFE53935, p.color);
			assertTrue("undone then redone strokes are shown", p.state != 1);
		}

		// the notebook's note list (where the editor returns to) shows it
		Intent list = new Intent(mainTab, NoteInfoListActivity.class).putExtra("noteBookID", noteBookId)
				.putExtra("noteBookName", "x");
		Activity listScreen = Robolectric.buildActivity(NoteInfoListActivity.class, list).setup().get();
		settle(200);
		AbsListView lv = (AbsListView) listScreen.findViewById(R.id.lv_infolist);
		AbsListView gv = (AbsListView) listScreen.findViewById(R.id.gv_infolist);
		AbsListView shown = lv.getAdapter() != null ? lv : gv;
		assertNotNull(shown.getAdapter());
		assertEquals(1, shown.getAdapter().getCount());
		assertEquals(saved.getNoteID(), ((NoteInfo) shown.getAdapter().getItem(0)).getNoteID());
	}
}
