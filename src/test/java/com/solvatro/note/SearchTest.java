/*
 * Tests Home's search: three notes are saved, two of which contain the searched word, and one of
 * those two is saved under another user id. A search from Home must open the search screen and
 * list only the guest's matching note. The same search typed again on the search screen gives the
 * same list. A word that no note contains hides the list and shows the message view instead.
 */
package com.solvatro.note;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J11: Home's search box finds notes by a word of their text; a word in none shows the empty message. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

	/**
	 * Sets the text, gives the box focus and sends a key-down Enter to it. The search screens
	 * react to this key, so nothing else is needed to submit a search.
	 */
	private static void enter(EditText box, String text) {
		box.setText(text);
		box.requestFocus();
		// Robolectric's activity reports only the focus a test gives it
		shadowOf((Activity) box.getContext()).setCurrentFocus(box);
		// Only ACTION_DOWN is sent, with no matching key-up, so the code under test must start the
		// search on the key-down.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void homeSearchFindsANoteByAWordOfItsText() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MainTab main = startMainTab();
		User guest = new UserDao(app).getUser();
		String work = app.getString(R.string.RecordBookUtil_work);
		saveNote(guest.getUserID(), new NoteBookDao(app).getNoteBookByName(work, guest.getUserID()), "秋游",
				"公园里的银杏叶黄了");
		saveNote(guest.getUserID(), new NoteBookDao(app).getNoteBookByName(work, guest.getUserID()), "周会",
				"下周交报告");
		// This note sits in the guest's own notebook and contains the word, but its user id is
		// "other-user". Leaving it out of the results therefore shows that the search filters by
		// user id, not by notebook.
		saveNote("other-user", new NoteBookDao(app).getNoteBookByName(work, guest.getUserID()), "别人的",
				"银杏树下");

		// The Home tab is fetched by its tag "home" from the tab host's local activity manager,
		// because MainTab runs its tabs as child activities.
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");
		enter((EditText) home.findViewById(R.id.et_search), "银杏");
		SearchActivity search = NoteListTest.follow(home, SearchActivity.class);
		ListView found = (ListView) search.findViewById(R.id.lv_infolist);
		assertEquals(View.VISIBLE, found.getVisibility());
		// Exactly one title is expected: 周会 lacks the word, and 别人的 belongs to another user.
		assertEquals(Arrays.asList("秋游"), NoteListTest.titles(found));

		// a search typed in the search screen still lists only this account's notes
		enter((EditText) search.findViewById(R.id.et_search), "银杏");
		assertEquals(Arrays.asList("秋游"), NoteListTest.titles(found));
		// No saved note contains this word, so the list goes to GONE and tv_showmsg becomes
		// visible.
		enter((EditText) search.findViewById(R.id.et_search), "葡萄");
		assertEquals(View.GONE, found.getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.tv_showmsg).getVisibility());
	}
}
