/*
 * Checks that push bindings follow the login state on both the server and the device. After a
 * fresh account logs in, the test waits until the server holds one push message and the local
 * PushMessage table holds one pushID, and that both match the push user ID in shared preferences.
 * When the main screen opens, it binds again: the server keeps a single binding with a new pushID,
 * and the local table gains a second row. Logging out from Mine must then empty both sides.
 * waitFor does not fail when it times out, so the assertions after each wait are what decide the
 * outcome.
 */
package com.solvatro.note;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.solvatro.note.RegisterTest.app;
import static com.solvatro.note.RegisterTest.login;
import static com.solvatro.note.RegisterTest.logout;
import static com.solvatro.note.RegisterTest.next;
import static com.solvatro.note.RegisterTest.registered;
import static com.solvatro.note.RegisterTest.unique;
import static com.solvatro.note.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * J19 push: logging in starts the push service, whose bind the receiver posts to the server, and the
 * binding the server hands back is kept locally; the main screen binding again is kept too; logging out
 * removes the account's bindings on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class PushBindTest extends AppTestBase {

	@Test
	public void loginBindsPushOnTheServerAndRebindingIsKept() throws Exception {
		String name = unique("userP");
		User a = registered(name, "secret1");
		LoginActivity login = logout();
		login(login, name, "secret1");
		final String id = a.getUserID();
		// The wait needs both sides at once, because the server post and the local insert can
		// finish in either order.
		waitFor(() -> server.pushMessagesOf(id).size() == 1 && localPushIDs(id).size() == 1, 5000);

		String pushUserID = app().getSharedPreferences("baidu_push_standin", 0).getString("user_id", null);
		List<JSONObject> onServer = server.pushMessagesOf(id);
		assertEquals(1, onServer.size());
		assertEquals(pushUserID, onServer.get(0).getString("pushUserID"));
		String first = onServer.get(0).getString("pushID");
		assertEquals(first, localPushIDs(id).get(0));

		// the main screen the login opens binds again
		MainTab main = (MainTab) next();
		waitFor(() -> localPushIDs(id).size() == 2, 5000);
		onServer = server.pushMessagesOf(id);
		assertEquals("one binding per account and device on the server", 1, onServer.size());
		// A different pushID shows that the server replaced the first binding rather than keeping
		// it.
		assertNotEquals(first, onServer.get(0).getString("pushID"));
		assertTrue("the second bind is stored locally", localPushIDs(id).contains(onServer.get(0).getString("pushID")));

		RegisterTest.mine(main).findViewById(R.id.mine_exit).performClick();
		waitFor(() -> server.pushMessagesOf(id).isEmpty() && localPushIDs(id).isEmpty(), 5000);
		assertTrue(server.pushMessagesOf(id).isEmpty());
		assertTrue(localPushIDs(id).isEmpty());
	}

	/**
	 * Reads the app's SQLite file directly in read-only mode, with the user ID bound as a query
	 * parameter, and closes the cursor and the database before returning. It returns an empty list
	 * when the user has no rows.
	 */
	static List<String> localPushIDs(String userID) {
		List<String> ids = new ArrayList<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DATA_DIR, "sujiwang.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select pushID from PushMessage where userID = ?", new String[] { userID });
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		db.close();
		return ids;
	}
}
