/*
 * Robolectric tests that drive the notebooks tab of the main screen and check the grid, the local
 * database and the server. The first test works on the signed-in user: it creates a notebook
 * through the add dialog, renames it and opens it through the long-press menu, then deletes it.
 * The second test uses the static helpers at the end to register and sign in an account and to
 * share a note in public on the server. It then deletes that note's notebook in the tab and checks
 * the device and the public square. The tab is opened only after the data is stored.
 */
package com.solvatro.note;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.ShareDetail;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the notebooks tab creates, renames, opens and deletes notebooks. */
@RunWith(RobolectricTestRunner.class)
public class NotebooksTest extends AppTestBase {

	/**
	 * The Robolectric application, used as the context for every DAO and string lookup in these
	 * tests.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Checking the hbbb radio button switches tabs, and the 100 ms settle lets the embedded
	 * activity be created before it is fetched by its LocalActivityManager id.
	 */
	private static NoteActivity notebooksTab() throws Exception {
		MainTab main = startMainTab();
		((RadioButton) main.findViewById(R.id.hbbb)).setChecked(true);
		settle(100);
		return (NoteActivity) main.getLocalActivityManager().getActivity("bijiben");
	}

	/**
	 * A linear scan over the adapter's items by notebook name, returning -1 when none matches, so
	 * callers can both locate a row and assert that it is gone.
	 */
	private static int indexOf(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((NoteBook) grid.getAdapter().getItem(i)).getNoteBookName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void createRenameOpenAndDeleteANotebook() throws Exception {
		NoteActivity tab = notebooksTab();
		GridView grid = (GridView) tab.findViewById(R.id.gv_notelist);
		// The count before the add is the baseline, and the new notebook is expected to be
		// appended last: with 5 books, "读书" lands at index 5 and the count becomes 6.
		int books = grid.getAdapter().getCount();

		// new notebook: an empty name is refused with the code's message
		tab.findViewById(R.id.iv_sync).performClick();
		Dialog add = lastDialog();
		EditText name = (EditText) add.findViewById(R.id.edittextdialog_content);
		add.findViewById(R.id.edittextdialog_queding).performClick();
		// String.valueOf turns a missing error into "null", so the assertion fails instead of
		// throwing.
		assertEquals(app().getString(R.string.no_note_title), String.valueOf(name.getError()));
		assertTrue(add.isShowing());
		name.setText("读书");
		add.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		assertEquals(books + 1, grid.getAdapter().getCount());
		assertEquals(books, indexOf(grid, "读书"));

		// rename through the long-press menu (row 1)
		longPressRow(grid, books);
		tapRow((ListView) lastDialog().findViewById(R.id.listviewdialog_lv), 1);
		Dialog rename = lastDialog();
		((EditText) rename.findViewById(R.id.edittextdialog_content)).setText("读书笔记");
		rename.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		assertEquals(-1, indexOf(grid, "读书"));
		assertEquals(books, indexOf(grid, "读书笔记"));
		User guest = new UserDao(app()).getUser();
		NoteBook stored = new NoteBookDao(app()).getNoteBookByName("读书笔记", guest.getUserID());
		// The rename is expected to leave the stored row at sync version 2.
		assertEquals(2, stored.getCurSynVer());

		// open: an empty notebook opens the editor on a new note in it
		tapRow(grid, books);
		// This consumes the intent the tab recorded when the row was tapped.
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertEquals(NewDrawActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isNew", false));
		assertTrue(open.getBooleanExtra("islist", false));
		assertEquals(stored.getNoteBookID(), open.getStringExtra("noteBookId"));

		// delete (row 0), confirmed
		longPressRow(grid, books);
		tapRow((ListView) lastDialog().findViewById(R.id.listviewdialog_lv), 0);
		lastDialog().findViewById(R.id.textviewdialog_queding).performClick();
		settle(50);
		assertEquals(books, grid.getAdapter().getCount());
		assertEquals(-1, indexOf(grid, "读书笔记"));
		// Deletion is soft: the grid drops the notebook, but its row stays in the database with
		// isDel set to 1.
		assertEquals(1, new NoteBookDao(app()).getNoteBook(stored.getNoteBookID()).getIsDel());
	}

	@Test
	public void deletingANotebookWithASharedNoteAsksTheServer() throws Exception {
		// The nanoTime remainder adds a suffix from 0 to 99999, so reruns register different
		// account names.
		User user = registerAndLogIn("books" + System.nanoTime() % 100000);
		NoteBookDao bookDao = new NoteBookDao(app());
		NoteBook book = new NoteBook();
		book.setNoteBookName("分享本");
		book.setUserID(user.getUserID());
		bookDao.add(book);
		String noteID = saveNote(user.getUserID(), book, "公开的笔记", "大家都能看");
		NoteInfo note = new NoteInfoDao(app()).getNoteInfoById(noteID);
		shareInPublic(user, book, note);
		// This is a precondition: the notebook must count as shared before the delete, or the
		// branch that asks the server would not be exercised.
		assertTrue(bookDao.isNoteShare(book));

		NoteActivity tab = notebooksTab();
		GridView grid = (GridView) tab.findViewById(R.id.gv_notelist);
		int books = grid.getAdapter().getCount();
		longPressRow(grid, indexOf(grid, "分享本"));
		tapRow((ListView) lastDialog().findViewById(R.id.listviewdialog_lv), 0);
		lastDialog().findViewById(R.id.textviewdialog_queding).performClick();
		// The longer settle leaves room for the round trip to the server that a shared notebook's
		// delete makes.
		settle(1000);

		assertEquals(books - 1, grid.getAdapter().getCount());
		// the server's answer removes the notebook row and the note's share on the device ...
		assertNull(bookDao.getNoteBookByName("分享本", user.getUserID()));
		assertFalse(new NoteInfoDao(app()).GetIsShareNote(noteID));
		// ... and the server itself no longer offers the note in the public square
		JSONObject info = new JSONObject();
		info.put("userID", user.getUserID());
		// This reads up to 50 entries of the public square for this user and checks that the
		// shared note is not among them.
		JSONArray square = post("share/share_getPublicShare", "userInfo", info.toJSONString(), "pageSize", "50")
				.getJSONArray("shares");
		for (int i = 0; i < square.size(); i++) {
			assertFalse(noteID.equals(square.getJSONObject(i).getString("noteID")));
		}
	}

	// ---- an account and a public share, made as RegisterActivity/LoginActivity and ShareToOtherActivity make them

	static User registerAndLogIn(String name) throws Exception {
		// The login state is cleared before the new account is added with isLogin set to 1, so it
		// is the one marked as signed in.
		User user = ShareTestBase.register(name);
		UserDao dao = new UserDao(app());
		dao.clearLoginState();
		user.setIsLogin(1);
		dao.add(user);
		return user;
	}

	static void shareInPublic(User user, NoteBook book, NoteInfo note) throws Exception {
		// The share request carries one note, its notebook, empty groups and contacts, and share
		// set to "1". The returned shares and share details are then written through ShareDao, so
		// the device records the same share the server made.
		JSONObject data = post("share/share_share", "userInfo", JSON.toJSONString(user),
				"noteInfos", JSON.toJSONString(new NoteInfo[] { note }),
				"noteBookList", JSON.toJSONString(new NoteBook[] { book }),
				"groups", "[]", "contactUsers", "[]", "share", "1", "remark", "");
		new ShareDao(app()).share(JSON.parseArray(data.getString("shares"), Share.class),
				JSON.parseArray(data.getString("shareDetails"), ShareDetail.class), user, null);
	}

	static JSONObject post(String action, String... keyValues) throws Exception {
		return ShareTestBase.post(action, keyValues);
	}
}
