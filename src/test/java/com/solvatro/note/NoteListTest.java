/*
 * Covers a notebook's note list and the history list through the UI. Notes are seeded with
 * saveNote, screens are reached by clicking through MainTab and taken over with follow, and rows
 * are acted on through long-press menus whose list dialogs are driven with pick and confirm.
 * Results are checked on screen through the adapters' titles and in the database through
 * NoteBookDao and NoteInfoDao. One test uses a registered user, so moves and deletes of shared
 * notes also reach the server.
 */
package com.solvatro.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: a notebook's note list (reached from the editor's back) and the recently viewed notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest extends AppTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Casts every adapter item to NoteInfo, so it only suits adapters that hold notes.
	 */
	static List<String> titles(AdapterView<?> view) {
		List<String> l = new ArrayList<String>();
		ListAdapter a = (ListAdapter) view.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			l.add(((NoteInfo) a.getItem(i)).getTitle());
		}
		return l;
	}

	/**
	 * Returns -1 when no row has that title.
	 */
	static int indexOfTitle(AdapterView<?> view, String title) {
		return titles(view).indexOf(title);
	}

	/** Picks the row with this text in the list dialog shown last. */
	static void pick(String text) {
		ListView lv = (ListView) lastDialog().findViewById(R.id.listviewdialog_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text.equals(lv.getAdapter().getItem(i))) {
				tapRow(lv, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Picks by position, for menus whose entries are chosen by index, such as 1 for move or 3 for
	 * delete.
	 */
	static void pick(int row) {
		tapRow((ListView) lastDialog().findViewById(R.id.listviewdialog_lv), row);
	}

	static void confirm() {
		lastDialog().findViewById(R.id.textviewdialog_queding).performClick();
	}

	/**
	 * Takes the next started intent, so each started activity can be followed once, checks its
	 * target class and builds the activity with that same intent so its extras arrive.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Looks the notebook up by name among the current user's notebooks, so it follows whoever is
	 * logged in when it runs.
	 */
	private static NoteBook book(String name) {
		return new NoteBookDao(app()).getNoteBookByName(name, new UserDao(app()).getUser().getUserID());
	}

	/**
	 * Reads a notebook's titles straight from the database, independent of what any screen shows.
	 */
	private static List<String> titlesIn(NoteBook book) {
		NoteInfo q = new NoteInfo();
		q.setNoteBookID(book.getNoteBookID());
		List<String> l = new ArrayList<String>();
		for (NoteInfo n : new NoteInfoDao(app()).getNoteInfoList(q)) {
			l.add(n.getTitle());
		}
		return l;
	}

	@Test
	public void aNotebooksNotesAreListedSortedAndManaged() throws Exception {
		MainTab main = startMainTab();
		User guest = new UserDao(app()).getUser();
		NoteBook lessons = new NoteBook();
		lessons.setNoteBookName("课堂");
		lessons.setUserID(guest.getUserID());
		new NoteBookDao(app()).add(lessons);
		for (String t : new String[] { "甲", "乙", "丙" }) {
			saveNote(guest.getUserID(), book("课堂"), t, t + "的内容");
		}

		// notebooks tab -> the notebook opens its last note in the editor -> back -> its note list
		((RadioButton) main.findViewById(R.id.hbbb)).setChecked(true);
		settle(100);
		NoteActivity tab = (NoteActivity) main.getLocalActivityManager().getActivity("bijiben");
		GridView books = (GridView) tab.findViewById(R.id.gv_notelist);
		// The loop does not stop at the first match, so every notebook of that name is tapped.
		for (int i = 0; i < books.getAdapter().getCount(); i++) {
			if (((NoteBook) books.getAdapter().getItem(i)).getNoteBookName().equals("课堂")) {
				tapRow(books, i);
			}
		}
		// Tapping a notebook opens its last note in the editor; only the editor's back button
		// leads to the note list.
		NewDrawActivity editor = follow(tab, NewDrawActivity.class);
		settle(300);
		editor.findViewById(R.id.goback).performClick();
		settle(100);
		NoteInfoListActivity list = follow(editor, NoteInfoListActivity.class);

		// both views show the three notes, newest page first; the sort button turns the order
		ListView rows = (ListView) list.findViewById(R.id.lv_infolist);
		GridView cells = (GridView) list.findViewById(R.id.gv_infolist);
		assertEquals(View.VISIBLE, rows.getVisibility());
		// Saved in the order 甲, 乙, 丙, the notes list newest first, so 丙 leads.
		assertEquals(Arrays.asList("丙", "乙", "甲"), titles(rows));
		list.findViewById(R.id.iv_changelist).performClick();
		assertEquals(View.VISIBLE, cells.getVisibility());
		assertEquals(View.GONE, rows.getVisibility());
		assertEquals(Arrays.asList("丙", "乙", "甲"), titles(cells));
		// The sort button reverses the order shown in the grid.
		list.findViewById(R.id.iv_paixu).performClick();
		assertEquals(Arrays.asList("甲", "乙", "丙"), titles(cells));

		// rename 甲
		longPressRow(cells, 0);
		// Menu entry 0 renames the pressed note.
		pick(0);
		Dialog rename = lastDialog();
		((EditText) rename.findViewById(R.id.edittextdialog_content)).setText("甲一");
		rename.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		assertEquals(Arrays.asList("甲一", "乙", "丙"), titles(cells));

		// copy 乙 to 工作, then move it there
		String work = app().getString(R.string.RecordBookUtil_work);
		longPressRow(cells, 1);
		// Menu entry 2 copies: the target notebook gains the note while this list keeps it.
		pick(2);
		pick(work);
		confirm();
		settle(50);
		assertEquals(ShadowToast.getTextOfLatestToast(), app().getString(R.string.copy_success));
		assertEquals(Arrays.asList("乙"), titlesIn(book(work)));
		assertEquals(Arrays.asList("甲一", "乙", "丙"), titles(cells));
		// Menu entry 1 moves: 乙 leaves this list, and 工作 now holds both the copy and the moved
		// note.
		longPressRow(cells, 1);
		pick(1);
		pick(work);
		confirm();
		settle(50);
		assertEquals(app().getString(R.string.move_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("甲一", "丙"), titles(cells));
		assertEquals(Arrays.asList("乙", "乙"), titlesIn(book(work)));

		// tag 丙 with a new tag
		longPressRow(cells, 1);
		// Menu entry 4 tags the note; typing a name not yet used creates the tag, whose link count
		// is then 1.
		pick(4);
		Dialog tagDialog = lastDialog();
		((EditText) tagDialog.findViewById(R.id.edittextdialog_content)).setText("重要");
		tagDialog.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		assertEquals(app().getString(R.string.set_tagsuccess), ShadowToast.getTextOfLatestToast());
		Tag tag = new TagDao(app()).getTagByName("重要");
		Tag query = new Tag();
		query.setUserID(guest.getUserID());
		assertEquals(1, new TagDao(app()).getTagList(query).get(0).getLinkCount());
		NoteInfo tagged = new NoteInfo();
		tagged.setTagID(tag.getTagID());
		assertEquals("丙", new NoteInfoDao(app()).getNoteInfoList(tagged, 10, 1, true, 1).get(0).getTitle());

		// delete 丙
		longPressRow(cells, 1);
		// Menu entry 3 deletes after confirming, removing the note from both the grid and the
		// database.
		pick(3);
		confirm();
		settle(50);
		assertEquals(Arrays.asList("甲一"), titles(cells));
		assertEquals(Arrays.asList("甲一"), titlesIn(book("课堂")));
	}

	@Test
	public void aSharedNotesMoveAndDeleteGoThroughTheServer() throws Exception {
		// The nanoTime suffix gives a fresh user name on each run.
		User user = NotebooksTest.registerAndLogIn("lists" + System.nanoTime() % 100000);
		NoteBook shared = new NoteBook();
		shared.setNoteBookName("共享本");
		shared.setUserID(user.getUserID());
		new NoteBookDao(app()).add(shared);
		NoteBook other = new NoteBook();
		other.setNoteBookName("别处");
		other.setUserID(user.getUserID());
		new NoteBookDao(app()).add(other);
		NoteInfoDao dao = new NoteInfoDao(app());
		String movingID = saveNote(user.getUserID(), book("共享本"), "要搬", "搬走");
		String leavingID = saveNote(user.getUserID(), book("共享本"), "要删", "删掉");
		// Both notes are shared publicly before the list opens, so move and delete must also
		// update the server.
		for (String id : new String[] { movingID, leavingID }) {
			NotebooksTest.shareInPublic(user, book("共享本"), dao.getNoteInfoById(id));
		}

		// The list is opened directly with the notebook's name and id as extras, skipping the
		// editor route.
		NoteInfoListActivity list = Robolectric.buildActivity(NoteInfoListActivity.class, new Intent(app(),
				NoteInfoListActivity.class).putExtra("noteBookName", "共享本").putExtra("noteBookID",
				book("共享本").getNoteBookID())).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.lv_infolist);

		longPressRow(rows, indexOfTitle(rows, "要搬"));
		pick(1);
		pick("别处");
		confirm();
		settle(1000);
		assertEquals(app().getString(R.string.move_success), ShadowToast.getTextOfLatestToast());
		// The moved note no longer exists under its old id; its row in 别处 has a new id and is
		// still marked as shared.
		assertNull(dao.getById(movingID));
		NoteInfo q = new NoteInfo();
		q.setNoteBookID(book("别处").getNoteBookID());
		NoteInfo moved = dao.getNoteInfoList(q).get(0);
		assertEquals("要搬", moved.getTitle());
		assertTrue(dao.GetIsShareNote(moved.getNoteID()));

		longPressRow(rows, indexOfTitle(rows, "要删"));
		pick(3);
		confirm();
		settle(1000);
		assertNull(dao.getById(leavingID));
		// Once both notes have left, the list is hidden and the empty message is shown instead.
		assertEquals(View.GONE, rows.getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_showmsg).getVisibility());
		JSONObject info = new JSONObject();
		info.put("userID", user.getUserID());
		// Public shares are fetched from the server for this user, up to 50, to compare note ids.
		JSONArray square = NotebooksTest.post("share/share_getPublicShare", "userInfo", info.toJSONString(),
				"pageSize", "50").getJSONArray("shares");
		List<String> sharedIDs = new ArrayList<String>();
		for (int i = 0; i < square.size(); i++) {
			sharedIDs.add(square.getJSONObject(i).getString("noteID"));
		}
		// The moved note's new id is shared and the deleted note's id is not.
		assertTrue(sharedIDs.contains(moved.getNoteID()));
		assertFalse(sharedIDs.contains(leavingID));
	}

	@Test
	public void historyListsOpenedNotesNewestFirstAndMovesANote() throws Exception {
		MainTab main = startMainTab();
		User guest = new UserDao(app()).getUser();
		String work = app().getString(R.string.RecordBookUtil_work);
		String life = app().getString(R.string.RecordBookUtil_life);
		for (String t : new String[] { "一", "二", "三" }) {
			saveNote(guest.getUserID(), book(work), t, t);
		}
		// Waiting just over a second here and between openings keeps each recorded time distinct,
		// so the newest-first order follows the test's steps.
		Thread.sleep(1100);

		((RadioButton) main.findViewById(R.id.heee)).setChecked(true);
		settle(100);
		Activity mine = main.getLocalActivityManager().getActivity("wo");
		mine.findViewById(R.id.mine_historytv).performClick();
		// The controller is kept so the history screen can be paused and resumed around each
		// editor visit.
		org.robolectric.android.controller.ActivityController<HistoryActivity> historyScreen = Robolectric
				.buildActivity(HistoryActivity.class, shadowOf(mine).getNextStartedActivity()).setup();
		HistoryActivity history = historyScreen.get();
		GridView grid = (GridView) history.findViewById(R.id.gv_infolist);

		// open 一, later 三, in the editor
		for (String t : new String[] { "一", "三" }) {
			tapRow(grid, indexOfTitle(grid, t));
			// Pausing before the editor and resuming after it gives the history a chance to
			// reload, so the viewing order shows up in the grid.
			historyScreen.pause();
			NewDrawActivity editor = follow(history, NewDrawActivity.class);
			settle(200);
			editor.finish();
			historyScreen.resume();
			Thread.sleep(1100);
		}
		List<String> recent = titles(grid);
		assertEquals(Arrays.asList("三", "一"), recent.subList(0, 2));
		// 二 was never opened, so it sorts after both viewed notes.
		assertTrue(recent.indexOf("二") > 1);

		// move 一 from 工作 to 生活: the list offers the other notebooks
		longPressRow(grid, indexOfTitle(grid, "一"));
		// Menu entry 1 moves; the follow-up dialog lists the other notebooks by name, so 生活 is
		// picked by text.
		pick(1);
		pick(life);
		confirm();
		settle(50);
		assertEquals(app().getString(R.string.move_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("一"), titlesIn(book(life)));
		assertEquals(Arrays.asList("二", "三"), titlesIn(book(work)));
	}
}
