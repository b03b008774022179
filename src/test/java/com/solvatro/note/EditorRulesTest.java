/*
 * Tests the note editor end to end under Robolectric, using the static helpers in EditorWriteTest
 * to start the app, open the editor and type, write glyphs or draw. Most tests run in the same
 * order: start the app, create or reopen a note, act in the editor, then leave with goBack so that
 * the pause saves. Each then reads back what was stored, either the note rows through the daos,
 * word.xml through LoadNote or tuya.pathinfo through PathInfo. The two package-level helpers,
 * reopen and savedNote, let one test make a saved note and then open it again. Work that the
 * editor runs on its own threads (paste, glyph insert, recognition) is awaited with waitFor before
 * anything is asserted.
 */
package com.solvatro.note;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.widget.ListView;

import com.solvatro.dialog.HandWriteTranslationDialog;
import com.solvatro.entity.LoadNoteEntity;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.model.PageModelInfo;
import com.solvatro.model.PathInfo;
import com.solvatro.util.DataUtil;
import com.solvatro.util.LoadNote;
import com.solvatro.util.RichWordUtil;
import com.solvatro.util.SaveNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.List;

import static com.solvatro.note.EditorWriteTest.curve;
import static com.solvatro.note.EditorWriteTest.goBack;
import static com.solvatro.note.EditorWriteTest.note;
import static com.solvatro.note.EditorWriteTest.noteDir;
import static com.solvatro.note.EditorWriteTest.notesOf;
import static com.solvatro.note.EditorWriteTest.open;
import static com.solvatro.note.EditorWriteTest.penMode;
import static com.solvatro.note.EditorWriteTest.shownView;
import static com.solvatro.note.EditorWriteTest.startApp;
import static com.solvatro.note.EditorWriteTest.stroke;
import static com.solvatro.note.EditorWriteTest.type;
import static com.solvatro.note.EditorWriteTest.writeGlyph;
import static com.solvatro.note.EditorWriteTest.writeTile;
import static com.solvatro.note.RegisterTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the write and reopen jobs rest on, and the editor's other actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest extends AppTestBase {

	/** The intent the note lists send to open a saved note. */
	static Intent reopen(Context ctx, NoteInfo n) {
		// Setting isNew to false matters to EditorWriteTest.open: only for a note that is not new
		// does it wait for the editor's loader thread to finish, so the reopened text is in place
		// when open returns.
		return new Intent(ctx, NewDrawActivity.class).putExtra("isNew", false).putExtra("noteBookId", n.getNoteBookID())
				.putExtra("noteInfoId", n.getNoteID()).putExtra("subCurSynVer", n.getCurSynVer())
				.putExtra("isopenselect", false).putExtra("islist", true);
	}

	/** Writes "abc" and a glyph in a new note from Home and leaves; returns the saved row. */
	static NoteInfo savedNote(MainTab mainTab) throws Exception {
		// writeTile opens a new note in the notebook named by the intent's noteBookId extra, which
		// is then used to find the saved row.
		ActivityController<NewDrawActivity> c = writeTile(mainTab);
		String noteBookId = c.get().getIntent().getStringExtra("noteBookId");
		type(c.get(), "abc");
		writeGlyph(c.get());
		// The note is written to the database only by leaving the editor, so goBack must come
		// before the lookup.
		goBack(c);
		// Takes the first row the dao lists for the notebook. In a freshly started app the note
		// just written is the only row there.
		return notesOf(mainTab, noteBookId).get(0);
	}

	@Test
	public void wordFileKeepsTextAndGlyphOrderAcrossItsTenSegmentWrites() throws Exception {
		MainTab mainTab = startApp();
		NoteBook book = new NoteBookDao(mainTab).getNoteBookByName(mainTab.getString(R.string.RecordBookUtil_default),
				StaticUtil.USER_VISITOR);
		String userId = mainTab.getSharedPreferences("user", 0).getString("user_id", "");
		String id = "n1";
		// The folder is built the same way noteDir builds it (user id, notebook id, note id), so
		// noteDir(row) later finds the word.xml that the save writes here.
		new File(com.solvatro.util.FilePaths.NOTE + "/" + userId + "/" + book.getNoteBookID() + "/" + id).mkdirs();
		StringBuilder content = new StringBuilder();
		Hashtable<String, PageModelInfo> glyphs = new Hashtable<String, PageModelInfo>();
		for (int i = 0; i < 12; i++) {
			String key = DataUtil.SVG_KEY_HEAD + i + DataUtil.SVG_KEY_END;
			content.append("t").append(i).append(key).append("\u200b");
			// Each glyph's svg height is i + 1, so the order of the reloaded glyphs can be checked
			// through getHeight.
			glyphs.put(key, new PageModelInfo(null, null, "<svg width='10' height='" + (i + 1)
					+ "'><g><path style='stroke:#000' d='M1.0,2.0 L3.0,4.0'/><flag>false</flag></g></svg>"));
		}
		// The closing text holds XML special characters, so it also checks that they survive the
		// save and reload unchanged.
		content.append("end <&>");
		assertTrue(SaveNote.save(mainTab, content.toString(), "T", glyphs, true, id, book.getNoteBookID(), 0, userId, 0, 0,
				320, 470, 300, 0, 12, 0, 0, 0));
		NoteInfo row = new com.solvatro.dao.NoteInfoDao(mainTab).getNoteInfoById(id);
		// The stored page content keeps only the text: the keys and zero-width spaces are stripped
		// out.
		assertEquals("t0t1t2t3t4t5t6t7t8t9t10t11end <&>", row.getPageContent());
		assertEquals(1, row.getIsHandWriteExist());
		List<LoadNoteEntity> loaded = LoadNote.loadnote(new FileInputStream(new File(noteDir(row), "word.xml")));
		// Expects 25 entries: 12 text runs, 12 glyphs and the closing text, in the order they were
		// written.
		assertEquals(25, loaded.size());
		for (int i = 0; i < 12; i++) {
			// Text sits at even indexes and glyphs at odd ones. For example, i = 5 gives "t5" at
			// entry 10 and the glyph of height 6 at entry 11.
			assertEquals("t" + i, loaded.get(2 * i).getStr().toString());
			assertEquals(i + 1, (int) loaded.get(2 * i + 1).getHeight());
		}
		assertEquals("end <&>", loaded.get(24).getStr().toString());
	}

	/** A new note from Home with "ab" typed and two glyphs written after it; returns the editor. */
	private static NewDrawActivity abAndTwoGlyphs() throws Exception {
		NewDrawActivity ed = writeTile(startApp()).get();
		type(ed, "ab");
		writeGlyph(ed);
		writeGlyph(ed);
		return ed;
	}

	@Test
	public void glyphKeysCountsAndPastedCopiesGetFreshKeys() throws Exception {
		NewDrawActivity ed = abAndTwoGlyphs();
		MyNote text = note(ed);
		String s = text.getText().toString();
		String k0 = DataUtil.SVG_KEY_HEAD + 0 + DataUtil.SVG_KEY_END;
		String k1 = DataUtil.SVG_KEY_HEAD + 1 + DataUtil.SVG_KEY_END;
		// Keys are numbered in the order the glyphs were written, starting at 0, and each is
		// followed by a zero-width space.
		assertEquals("ab" + k0 + "\u200b" + k1 + "\u200b", s);
		// calContentCount counts each key as one unit: "a", "b" and two glyphs make 4.
		assertEquals(4, text.calContentCount(s));
		assertEquals(2, text.calShouXieCount(s));
		// each glyph's strokes as x,y pairs, -1,0 after a stroke and -1,-1 at the end
		short[] pts = text.handwriteTranslation(k0).get(k0);
		// Copies the last four values so the assertion looks only at the end markers of the last
		// stroke and of the glyph.
		assertArrayEquals(new short[] { -1, 0, -1, -1 }, java.util.Arrays.copyOfRange(pts, pts.length - 4, pts.length));

		// copy the first glyph and paste it at the end: the copy is a new key, the table keeps both
		text.setSelection(2, 2 + k0.length() + 1);
		ed.copy();
		ClipboardManager cm = (ClipboardManager) ed.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds just the key, without the zero-width space.
		assertEquals(k0, cm.getPrimaryClip().getItemAt(0).getText().toString());
		text.setSelection(text.length());
		ed.past();
		// The pasted copy takes the next free number, 2, because keys 0 and 1 are already in use.
		String k2 = DataUtil.SVG_KEY_HEAD + 2 + DataUtil.SVG_KEY_END;
		// the paste thread builds the copy, then the text box takes it in on the main thread
		waitFor(() -> text.getText().toString().equals(s + k2 + "\u200b"), 10000);
		assertEquals(s + k2 + "\u200b", text.getText().toString());
		// The copy is a new table entry that shares the original glyph's svg.
		assertEquals(text.bitmapTables.get(k0).imgSvg, text.bitmapTables.get(k2).imgSvg);

		// cut "ab": gone from the text, on the clipboard
		text.setSelection(0, 2);
		ed.cut();
		// Lets the cut's queued work run before the clipboard and the text are checked.
		settle(100);
		assertEquals("ab", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// All three glyphs stay; only the typed text left.
		assertEquals(k0 + "\u200b" + k1 + "\u200b" + k2 + "\u200b", text.getText().toString());
	}

	@Test
	public void caretInsideATwoDigitKeyGoesToTheKeyStart() {
		// The text box is built on the application context alone, with no editor activity, so the
		// caret rules are tested in isolation.
		MyNote text = new MyNote(RuntimeEnvironment.getApplication(), null);
		text.setText("ab" + DataUtil.SVG_KEY_HEAD + 12 + DataUtil.SVG_KEY_END + "\u200b");
		// after "apz" and after "apz1": both go back before the key
		assertEquals(2, text.caculateselectionPostion(5));
		// Both positions fall inside the key that starts at index 2, and both snap back to 2.
		assertEquals(2, text.caculateselectionPostion(6));
		// a slice of the words counts the key as one and starts at the given index
		String key = DataUtil.SVG_KEY_HEAD + 12 + DataUtil.SVG_KEY_END;
		// The words are indexed a = 0, b = 1, key = 2, c = 3. getWords(1, 3) returns "b" and the
		// key, so word 3 ("c") is not included.
		assertEquals("b" + key, new RichWordUtil.RichWords(new SpannableStringBuilder("ab" + key + "c")).getWords(1, 3).toString());
	}

	@Test
	public void copyToAndCutToAnotherNoteLandThere() throws Exception {
		MainTab mainTab = startApp();
		NoteInfo source = savedNote(mainTab);
		ActivityController<NewDrawActivity> c = open(reopen(mainTab, source));
		NewDrawActivity ed = c.get();
		MyNote text = note(ed);
		// Cuts off the leading "abc" written by savedNote, leaving the glyph key and its
		// zero-width space.
		String glyph = text.getText().toString().substring(3);

		text.setSelection(1, text.length()); // "bc" and the glyph
		ed.copyTo();
		((ListView) shownView(R.id.listviewdialog_lv)).performItemClick(null, 0, 0); // the default notebook
		settle(50);
		// no other note there yet: a new page is made to receive it
		((ListView) shownView(R.id.listviewdialog_lv)).performItemClick(null, 0, 0);
		settle(50);
		List<NoteInfo> notes = notesOf(mainTab, source.getNoteBookID());
		assertEquals(2, notes.size());
		// Does not rely on the list order: the target is whichever of the two rows is not the
		// source.
		NoteInfo target = notes.get(0).getNoteID().equals(source.getNoteID()) ? notes.get(1) : notes.get(0);
		List<LoadNoteEntity> landed = LoadNote.loadnote(new FileInputStream(new File(noteDir(target), "word.xml")));
		// The copied selection becomes two entries: the text "bc" and one imgsvg glyph.
		assertEquals(2, landed.size());
		assertEquals("bc", landed.get(0).getStr().toString());
		assertEquals("imgsvg", landed.get(1).getType());
		// Copying leaves the source text unchanged.
		assertEquals("abc" + glyph, text.getText().toString());

		text.setSelection(0, 1);
		ed.cutTo();
		((ListView) shownView(R.id.listviewdialog_lv)).performItemClick(null, 0, 0);
		settle(50);
		((ListView) shownView(R.id.listviewdialog_lv)).performItemClick(null, 0, 0); // the note made above
		settle(50);
		assertEquals("bc" + glyph, text.getText().toString());
		landed = LoadNote.loadnote(new FileInputStream(new File(noteDir(target), "word.xml")));
		// The cut "a" lands as a third entry after the two copied ones, and it leaves the source
		// text.
		assertEquals("a", landed.get(2).getStr().toString());
		goBack(c);
	}

	/** Copy to saves the text around a typed glyph-key look-alike; a target without word.xml keeps its versions. */
	@Test
	public void copyToAnotherNoteSavesTextAroundAKeyLookAlikeAndSkipsATargetWithoutWordFile() throws Exception {
		MainTab mainTab = startApp();
		NoteBook book = new NoteBookDao(mainTab).getNoteBookByName(mainTab.getString(R.string.RecordBookUtil_default),
				StaticUtil.USER_VISITOR);
		String userId = mainTab.getSharedPreferences("user", 0).getString("user_id", "");
		com.solvatro.dao.NoteInfoDao notes = new com.solvatro.dao.NoteInfoDao(mainTab);
		// saveNote (from the test base) returns the new note's id, which is used to read the row
		// back.
		NoteInfo target = notes.getNoteInfoById(saveNote(userId, book, "T", "old"));
		String notAGlyph = DataUtil.SVG_KEY_HEAD + 7 + DataUtil.SVG_KEY_END; // typed, not in the table
		// The glyph table is empty, so the typed key has no glyph behind it.
		assertTrue(SaveNote.saveToOtherNote(mainTab, target, new Hashtable<String, PageModelInfo>(), "x" + notAGlyph + "y"));
		List<LoadNoteEntity> landed = LoadNote.loadnote(new FileInputStream(new File(noteDir(target), "word.xml")));
		// The look-alike key is dropped from word.xml, and the text on either side of it is saved
		// as two separate entries after "old".
		assertEquals(3, landed.size());
		assertEquals("old", landed.get(0).getStr().toString());
		assertEquals("x", landed.get(1).getStr().toString());
		assertEquals("y", landed.get(2).getStr().toString());

		// Reads the row again so that the versions recorded below are the ones after the first
		// save.
		target = notes.getNoteInfoById(target.getNoteID());
		int noteVer = target.getCurSynVer();
		int bookVer = new NoteBookDao(mainTab).getNoteBook(book.getNoteBookID()).getSubCurSynVer();
		assertTrue(new File(noteDir(target), "word.xml").delete());
		// With no word.xml, saveToOtherNote returns false. The next two assertions show it also
		// leaves the note's and the notebook's sync versions unchanged.
		assertFalse(SaveNote.saveToOtherNote(mainTab, target, new Hashtable<String, PageModelInfo>(), "z"));
		assertEquals(noteVer, notes.getNoteInfoById(target.getNoteID()).getCurSynVer());
		assertEquals(bookVer, new NoteBookDao(mainTab).getNoteBook(book.getNoteBookID()).getSubCurSynVer());
	}

	@Test
	public void graffitiUndoRedoStackAndWhatASaveKeeps() throws Exception {
		MainTab mainTab = startApp();
		NoteInfo n = savedNote(mainTab);
		ActivityController<NewDrawActivity> c = open(reopen(mainTab, n));
		NewDrawActivity ed = c.get();
		TuYa tuya = (TuYa) ed.findViewById(R.id.tuya);
		// Position 2 of the pen menu is graffiti.
		penMode(ed, 2);
		// fingers after the first leave no stroke; the scale detector takes two-finger events
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_POINTER_DOWN | 2 << 8,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 2 << 8,
				MotionEvent.ACTION_POINTER_UP | 1 << 8, MotionEvent.ACTION_UP };
		int[] fingers = { 1, 2, 3, 3, 3, 3, 3, 2, 1 };
		for (int e = 0; e < actions.length; e++) {
			MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers[e]];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers[e]];
			for (int f = 0; f < fingers[e]; f++) {
				props[f] = new MotionEvent.PointerProperties();
				props[f].id = f;
				coords[f] = new MotionEvent.PointerCoords();
				// Each finger is 40 px to the right of the previous one, and every event moves
				// them 15 px right and 10 px down.
				coords[f].x = 60 + 40 * f + 15 * e;
				coords[f].y = 200 + 10 * e;
			}
			tuya.dispatchTouchEvent(MotionEvent.obtain(0, 20 * e, actions[e], fingers[e], props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// No stroke is kept from the multi-finger sequence.
		assertEquals(0, tuya.isHaveTuYa());
		stroke(ed.findViewById(R.id.framelayout), curve(40, 150, 1));
		stroke(ed.findViewById(R.id.framelayout), curve(40, 250, -1));
		ed.findViewById(R.id.note_bottom_chexiao).performClick();
		ed.findViewById(R.id.note_bottom_chexiao).performClick();
		// Two undos hide both strokes, so nothing is left to show.
		assertEquals("both strokes undone", 0, tuya.isHaveTuYa());
		ed.findViewById(R.id.note_bottom_huifu).performClick();
		assertEquals(1, tuya.isHaveTuYa());
		goBack(c);
		// goBack has saved the drawing. Both strokes are stored along with their undo states, not
		// just the visible one.
		PathInfo saved = PathInfo.load(new File(noteDir(n), "tuya.pathinfo").getPath());
		assertEquals(2, saved.mSerPaths.size());
		// The single redo brings back the first stroke drawn (state 2), while the second stays
		// undone (state 1).
		assertEquals("redone", 2, saved.mSerPaths.get(0).state);
		assertEquals("still undone", 1, saved.mSerPaths.get(1).state);

		// strokes loaded from the file cannot be undone; an undo after a save is saved too
		c = open(reopen(mainTab, n));
		ed = c.get();
		tuya = (TuYa) ed.findViewById(R.id.tuya);
		penMode(ed, 2);
		// Strokes loaded from the file cannot be undone, so this undo changes nothing.
		ed.findViewById(R.id.note_bottom_chexiao).performClick();
		assertEquals(1, tuya.isHaveTuYa());
		stroke(ed.findViewById(R.id.framelayout), curve(60, 200, 1));
		ed.findViewById(R.id.note_bottom_more).performClick();
		((ListView) shownView(R.id.note_change_lv)).performItemClick(null, 1, 1); // save
		ed.findViewById(R.id.note_bottom_chexiao).performClick();
		goBack(c);
		saved = PathInfo.load(new File(noteDir(n), "tuya.pathinfo").getPath());
		// The new stroke was added as a third path and was then undone after the save.
		assertEquals(3, saved.mSerPaths.size());
		assertEquals(1, saved.mSerPaths.get(2).state);
	}

	/** An undo never brings back a stroke that an earlier undo hid. */
	@Test
	public void undoAfterANewStrokeKeepsTheEarlierUndoneStrokeHidden() throws Exception {
		MainTab mainTab = startApp();
		ActivityController<NewDrawActivity> c = writeTile(mainTab);
		NewDrawActivity ed = c.get();
		String noteBookId = ed.getIntent().getStringExtra("noteBookId");
		penMode(ed, 2);
		// Three strokes, 60 px apart in height.
		for (int i = 0; i < 3; i++) {
			stroke(ed.findViewById(R.id.framelayout), curve(40, 150 + 60 * i, 1));
		}
		ed.findViewById(R.id.note_bottom_chexiao).performClick(); // hides the third
		stroke(ed.findViewById(R.id.framelayout), curve(60, 200, 1));
		ed.findViewById(R.id.note_bottom_chexiao).performClick(); // hides the fourth
		ed.findViewById(R.id.note_bottom_chexiao).performClick(); // reaches the third again
		goBack(c);
		PathInfo saved = PathInfo.load(new File(noteDir(notesOf(mainTab, noteBookId).get(0)), "tuya.pathinfo").getPath());
		// All four strokes are stored. Both the third and the fourth stay undone, so the third
		// undo did not bring a hidden stroke back.
		assertEquals(4, saved.mSerPaths.size());
		assertEquals("the third stays undone", 1, saved.mSerPaths.get(2).state);
		assertEquals(1, saved.mSerPaths.get(3).state);
	}

	@Test
	public void emptyNewNoteIsNotSavedAndDeleteTakesTheNoteOutOfItsNotebook() throws Exception {
		MainTab mainTab = startApp();
		ActivityController<NewDrawActivity> c = writeTile(mainTab);
		String noteBookId = c.get().getIntent().getStringExtra("noteBookId");
		// Leaves without typing or drawing anything.
		goBack(c);
		assertEquals("an untouched new note writes no row", 0, notesOf(mainTab, noteBookId).size());

		NoteInfo n = savedNote(mainTab);
		c = open(reopen(mainTab, n));
		NewDrawActivity ed = c.get();
		ed.findViewById(R.id.note_bottom_more).performClick();
		((ListView) shownView(R.id.note_change_lv)).performItemClick(null, 0, 0); // delete
		shownView(R.id.textviewdialog_queding).performClick();
		settle(100);
		// Confirming the delete closes the editor and opens the notebook's note list.
		assertTrue(ed.isFinishing());
		Intent back = shadowOf(ed).getNextStartedActivity();
		assertEquals(NoteInfoListActivity.class.getName(), back.getComponent().getClassName());
		// Finishes the editor's lifecycle so that any save on pause runs before the rows are
		// counted.
		c.pause().stop().destroy();
		assertEquals(0, notesOf(mainTab, noteBookId).size());
		// The list query leaves the note out, but a lookup by id still finds the row with its
		// deleted flag set to 1.
		NoteInfo row = new com.solvatro.dao.NoteInfoDao(mainTab).getById(n.getNoteID());
		assertEquals("kept, marked deleted, for the next sync", 1, row.getIsDel());
	}

	/** Cancelling the delete of a new, not yet saved note still saves it on leaving. */
	@Test
	public void cancelledDeleteOfANewNoteStillSavesIt() throws Exception {
		MainTab mainTab = startApp();
		ActivityController<NewDrawActivity> c = writeTile(mainTab);
		NewDrawActivity ed = c.get();
		String noteBookId = ed.getIntent().getStringExtra("noteBookId");
		type(ed, "abc");
		ed.findViewById(R.id.note_bottom_more).performClick();
		((ListView) shownView(R.id.note_change_lv)).performItemClick(null, 0, 0); // delete
		// The cancel button of the delete confirmation.
		shownView(R.id.textviewdialog_quxiao).performClick();
		settle(50);
		goBack(c);
		List<NoteInfo> notes = notesOf(mainTab, noteBookId);
		assertEquals(1, notes.size());
		// Leaving after the cancel saves the typed text as the page content.
		assertEquals("abc", notes.get(0).getPageContent());
	}

	@Test
	public void shareToWeChatSendsTheNotePicture() throws Exception {
		MainTab mainTab = startApp();
		NoteInfo n = savedNote(mainTab);
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Registers a package under that name so the share path treats the app as installed.
		shadowOf(mainTab.getPackageManager()).installPackage(wx);
		ActivityController<NewDrawActivity> c = open(reopen(mainTab, n));
		NewDrawActivity ed = c.get();
		ed.findViewById(R.id.note_head_share).performClick();
		((ListView) shownView(R.id.listviewdialog_lv)).performItemClick(null, 2, 2); // WeChat friends
		settle(100);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertNotNull(req);
		String path = ((WXImageObject) req.message.mediaObject).imagePath;
		// The image sent is a non-empty file inside the note's own folder.
		assertTrue(path, path.startsWith(noteDir(n).getPath()) && new File(path).length() > 0);
		goBack(c);
	}

	@Test
	public void translateSelectionSendsEachGlyphToRecognition() throws Exception {
		NewDrawActivity ed = abAndTwoGlyphs();
		MyNote text = note(ed);
		// The selection spans "ab" and both glyphs.
		text.selectAll();
		ed.translateSelection();
		// the glyphs are recognised on a thread of its own; the last reply opens the dialog
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof HandWriteTranslationDialog, 10000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof HandWriteTranslationDialog && d.isShowing());
		// The result is the typed text followed by one character per glyph.
		assertEquals("ab??", ((HandWriteTranslationDialog) d).getResult());
		// The confirm button closes the dialog.
		d.findViewById(R.id.ll_surebutton).performClick();
		settle(100);
		assertFalse(d.isShowing());
	}

	/** A translation row's original text keeps what was typed between two glyphs. */
	@Test
	public void translationRowKeepsTextTypedBetweenGlyphs() throws Exception {
		MyNote text = note(abAndTwoGlyphs());
		String k0 = DataUtil.SVG_KEY_HEAD + 0 + DataUtil.SVG_KEY_END;
		String k1 = DataUtil.SVG_KEY_HEAD + 1 + DataUtil.SVG_KEY_END;
		// a row on a device holds a dozen cells or more, so typed text can sit between two of its glyphs
		assertEquals("ab" + k0 + "\u200b" + "cd" + k1 + "\u200b" + "e",
				text.getContent("ab" + k0 + "cd" + k1 + "e", text.bitmapTables).toString());
	}

	@Test
	public void textSharedFromAnotherAppOpensANewNote() throws Exception {
		MainTab mainTab = startApp();
		// The share intent names the editor directly, as an intent from another app would be
		// delivered to it.
		Intent send = new Intent(Intent.ACTION_SEND).setClassName(mainTab, NewDrawActivity.class.getName())
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "seen today http://example.invalid/x");
		// Checks that the app declares a handler for plain-text ACTION_SEND, so other apps can
		// share text to it.
		assertNotNull(mainTab.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(mainTab.getPackageName()), 0));
		ActivityController<NewDrawActivity> c = open(send);
		((ListView) shownView(R.id.listviewdialog_lv)).performItemClick(null, 0, 0); // into this note
		settle(100);
		// The link is dropped and only the words before it, with their trailing space, go into the
		// text box.
		assertEquals("seen today ", note(c.get()).getText().toString());
		String noteBookId = new NoteBookDao(mainTab).getNoteBookByName(
				mainTab.getString(R.string.RecordBookUtil_default), StaticUtil.USER_VISITOR).getNoteBookID();
		goBack(c);
		List<NoteInfo> notes = notesOf(mainTab, noteBookId);
		assertEquals(1, notes.size());
		// The stored content is trimmed before it is compared, because the trailing space left
		// before the link is still there.
		assertEquals("seen today", notes.get(0).getPageContent().trim());
		// Leaving a note opened from a share starts MainTab rather than a note list.
		assertEquals(MainTab.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
