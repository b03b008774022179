/*
 * Tests what the splash does on first and later launches and what opening an old database file
 * does. Each launch builds LoadingActivity, lets queued work run, and collects the names of the
 * activities it asked to start. The outcome is then checked through the DAOs and the note folder
 * on disk. The first test launches twice, so the guide and the default notebooks can be checked
 * for repeats. The second shows when default notebooks are written and when they are not. The
 * third writes a database file with an older, narrower schema and opens it through UserDao.
 */
package com.solvatro.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;
import com.solvatro.util.FilePaths;
import com.solvatro.util.StaticUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the splash, the first-run guide, the guest's default notebooks and the five tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	/**
	 * Each call builds a new LoadingActivity, waits for its delayed start, then drains the Intents
	 * it started. The result is the short class names, such as ".MainTab", in start order.
	 */
	private List<String> launch() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		settle(1500);
		List<String> started = new ArrayList<String>();
		Intent next;
		while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
			started.add(next.getComponent().getShortClassName());
		}
		return started;
	}

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstStartShowsGuideGivesGuestBooksAndTabsSwitch() throws Exception {
		// On a first run the splash opens both the tab screen and the guide.
		List<String> started = launch();
		assertTrue(started.toString(), started.contains(".MainTab"));
		assertTrue(started.toString(), started.contains(".HelperActivity"));

		// With nobody logged in, the splash leaves the visitor as the current user.
		User guest = new UserDao(app()).getUser();
		assertEquals(StaticUtil.USER_VISITOR, guest.getUserID());
		List<NoteBook> books = new NoteBookDao(app()).getNoteBookList(guest);
		assertEquals(5, books.size());
		NoteBook ins = new NoteBookDao(app()).getNoteBookByName(
				app().getString(R.string.RecordBookUtil_instruction), guest.getUserID());
		// The instruction notebook holds exactly one note, and its word.xml must exist under
		// NOTE/userID/bookID/noteID.
		List<NoteInfo> notes = new NoteInfoDao(app()).getNoteInfoListByNoteBookID(ins);
		assertEquals(1, notes.size());
		assertEquals("使用说明", notes.get(0).getTitle());
		assertTrue(new File(FilePaths.NOTE + "/" + guest.getUserID() + "/" + ins.getNoteBookID() + "/"
				+ notes.get(0).getNoteID() + "/word.xml").exists());

		// The tab screen is built on its own here, apart from the launch, so the radio buttons can
		// be driven directly.
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		int[] radios = { R.id.haaa, R.id.hbbb, R.id.hccc, R.id.hddd, R.id.heee };
		Class<?>[] tabs = { HomeActivity.class, NoteActivity.class, TagActivity.class,
				ShareActivity.class, MineActivity.class };
		// The loop walks from the last radio to the first, so each later step moves the check away
		// from the button checked just before. After each switch, radios[i] must show tabs[i] as
		// the current local activity.
		for (int i = radios.length - 1; i >= 0; i--) {
			((android.widget.RadioButton) main.findViewById(radios[i])).setChecked(true);
			settle(100);
			assertEquals(tabs[i], main.getLocalActivityManager().getCurrentActivity().getClass());
		}

		// A second launch must skip the guide and must not add a second set of the five default
		// notebooks.
		List<String> again = launch();
		assertTrue(again.contains(".MainTab"));
		assertFalse("the guide opens only on the first run", again.contains(".HelperActivity"));
		assertEquals(5, new NoteBookDao(app()).getNoteBookList(guest).size());
	}

	@Test
	public void defaultBooksOnlyForAGuestWithNone() throws Exception {
		UserDao userDao = new UserDao(app());
		NoteBook own = new NoteBook();
		own.setUserID(StaticUtil.USER_VISITOR);
		own.setNoteBookName("mine");
		new NoteBookDao(app()).add(own);
		launch();
		assertEquals(1, new NoteBookDao(app()).getNoteBookList(userDao.getUser()).size());

		// Clearing every login and then adding "u-1" with isLogin 1 makes it the current user for
		// the second launch.
		userDao.clearLoginState();
		User user = new User();
		user.setUserID("u-1");
		user.setUserName("someone");
		user.setIsLogin(1);
		userDao.add(user);
		launch();
		assertEquals(0, new NoteBookDao(app()).getNoteBookCount(user).longValue());
	}

	@Test
	public void openingAnOldDatabaseAddsTheNewColumnsAndKeepsItsRows() {
		// the oldest files have no UsedCount table at all
		for (boolean hasUsedCount : new boolean[] { true, false }) {
			freshDevice();
			// Removing the DB_CHECK flag makes the next open check the schema again. The
			// assertions below expect the flag to be true afterwards.
			app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().remove(StaticUtil.DB_CHECK).commit();
			// The file is written straight into DATA_DIR with only a few columns per table and a
			// single logged-in user row.
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(DATA_DIR, "sujiwang.db"), null);
			old.execSQL("create table User (userID varchar(64) primary key not null, userName varchar(64),"
					+ " password varchar(64), email varchar(64), isLogin int default 0, noteBookLastSynVer int default 0,"
					+ " noteBookCurSynVer int default 0, groupCurVer int default 0, recShareCurVer int default 0,"
					+ " myShareCurVer int default 0, tagShareCurVer int default 0, phoneIdentify varchar(64),"
					+ " tagShareLastVer int default 0, phoneNum varchar(32))");
			old.execSQL("create table NoteInfo (noteID varchar(64) primary key not null, userID varchar(64), title text)");
			old.execSQL("create table Share (shareID varchar(64) primary key not null, noteID varchar(64))");
			old.execSQL("create table ShareDetail (shareDetailID varchar(64) primary key not null, shareID varchar(64))");
			if (hasUsedCount) {
				old.execSQL("create table UsedCount (usedCountID varchar(64) primary key not null, phoneIdentify varchar(32),"
						+ " funcName varchar(64), funcCount int default 0)");
			}
			old.execSQL("insert into User (userID, userName, isLogin) values ('old', 'old user', 1)");
			old.close();

			// The first DAO call opens the file. The 'old' row must still be there, so the file
			// was upgraded in place.
			User user = new UserDao(app()).getUser();
			assertNotNull("the existing file is kept, not replaced by the bundled one", user);
			assertEquals("old", user.getUserID());
			assertTrue(app().getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean(StaticUtil.DB_CHECK, false));

			// The file is reopened read-only just to inspect its schema. Contacts and PushMessage
			// were absent from the old file and must exist now.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DATA_DIR, "sujiwang.db").getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
			assertTrue(columns(db, "User").contains("contactsCurVer"));
			assertTrue(columns(db, "NoteInfo").containsAll(java.util.Arrays.asList("screenWidth", "screenHeight",
					"viewHeight", "lastModifyDate", "writeCount", "photoCount", "wordCount", "audioCount", "videoCount")));
			assertTrue(columns(db, "Share").containsAll(java.util.Arrays.asList("isPublic", "cmtIsRead", "showIndex")));
			assertTrue(columns(db, "ShareDetail").containsAll(java.util.Arrays.asList("isRead", "flag")));
			assertTrue(columns(db, "UsedCount").containsAll(java.util.Arrays.asList("userID", "usedDate")));
			assertTrue(columns(db, "Contacts").contains("createUserID"));
			assertTrue(columns(db, "PushMessage").contains("pushUserID"));
			db.close();
		}
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return names;
	}
}
