/*
 * Runs the share tab for three registered users: a shares one note with b and one publicly, then
 * each user's received, mine and public lists are read through their adapters. As b the received
 * note is opened and its title and text checked; as a, c is added to one share and the other is
 * cancelled. Logging in as c at the end shows both changes. Every list read follows a settle,
 * since the tab fills its lists after switching, and the helpers turn adapter contents into plain
 * lists of shares, ids or titles.
 */
package com.solvatro.note;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J14: the share tab's received, mine and public lists; opening, editing and cancelling a share. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSharesTest extends ShareTestBase {

	@Test
	public void receivedMineAndPublic() throws Exception {
		User a = register(unique("a"));
		User b = register(unique("b"));
		User c = register(unique("c"));
		addContact(a, b);
		addContact(a, c);
		loginAs(a);
		NoteBook book = firstBook(a);
		NoteInfo forB = writeNote(a, book, "for b", "hello b, this is a");
		NoteInfo forAll = writeNote(a, book, "for all", "hello everyone");
		shareThroughApp(forB, false, b.getUserName());
		shareThroughApp(forAll, true);

		// B: the public one on the public list, the first under received, opened with its content
		loginAs(b);
		ShareActivity tab = openShareTab();
		assertTrue(noteIds(publicList(tab)).contains(forAll.getNoteID()));
		List<Share> received = received(tab);
		assertEquals(1, received.size());
		assertEquals(forB.getNoteID(), received.get(0).getNoteID());
		assertEquals("for b", received.get(0).getNoteTitle());
		ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.elv_receivesharelist);
		list.expandGroup(0);
		// With group 0 expanded, flat position 1 is its first child, the header being position 0;
		// the id comes from the adapter for child (0,0).
		list.performItemClick(null, 1, list.getExpandableListAdapter().getChildId(0, 0));
		ShareDetailActivity detail = follow(tab, ShareDetailActivity.class);
		settle(2500);
		assertEquals("for b", ((TextView) detail.findViewById(R.id.tv_notetitle)).getText().toString());
		assertEquals("hello b, this is a", ((TextView) detail.findViewById(R.id.tv_notecontent)).getText().toString());

		// C: the public one, nothing received
		loginAs(c);
		tab = openShareTab();
		assertTrue(noteIds(publicList(tab)).contains(forAll.getNoteID()));
		assertEquals(0, received(tab).size());

		// A: both under mine; add C to the first, cancel the other
		loginAs(a);
		tab = openShareTab();
		((RadioButton) tab.findViewById(R.id.rd_myshare)).setChecked(true);
		settle(1500);
		ExpandableListView mine = (ExpandableListView) tab.findViewById(R.id.elv_sharelist);
		// Sorting makes the check independent of row order; "for all" sorts before "for b", as
		// names(forAll, forB) lists them.
		assertEquals(names(forAll, forB), sorted(titles(children(mine.getExpandableListAdapter()))));
		childView(mine, forB).findViewById(R.id.iv_sharetrue).performClick();
		settle(800);
		Dialog who = dialogWith(R.id.sharemem_lvcountry);
		// c is ticked in the member dialog and confirmed, which must end in the update-success
		// toast.
		tick((ListView) who.findViewById(R.id.sharemem_lvcountry), c.getUserName());
		who.findViewById(R.id.sharemem_sure).performClick();
		settle(800);
		assertEquals(tab.getString(R.string.shareupdate_success), toast());
		childView(mine, forAll).findViewById(R.id.iv_sharecancel).performClick();
		dialogWith(R.id.textviewdialog_queding).findViewById(R.id.textviewdialog_queding).performClick();
		settle(800);
		assertEquals(tab.getString(R.string.sharecancel_success), toast());
		// After cancelling, mine holds only the note shared with b.
		assertEquals(names(forB), titles(children(mine.getExpandableListAdapter())));

		// C now receives the first; the other is gone from the public list
		loginAs(c);
		tab = openShareTab();
		// The cancelled public share has left c's public list, and c now receives the note first
		// shared with b.
		assertTrue(!noteIds(publicList(tab)).contains(forAll.getNoteID()));
		received = received(tab);
		assertEquals(1, received.size());
		assertEquals(forB.getNoteID(), received.get(0).getNoteID());
	}

	/** The share tab as it first shows: the public list, loaded. */
	static ShareActivity openShareTab() throws Exception {
		// The tab opens on the public list; the settle lets it load before callers read it.
		ShareActivity tab = Robolectric.buildActivity(ShareActivity.class).setup().get();
		settle(1500);
		return tab;
	}

	static List<Share> publicList(ShareActivity tab) {
		ListView list = (ListView) tab.findViewById(R.id.lv_publicsharelist);
		List<Share> l = new ArrayList<Share>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows that are not Share objects are skipped, so only shares are returned.
			if (list.getAdapter().getItem(i) instanceof Share) {
				l.add((Share) list.getAdapter().getItem(i));
			}
		}
		return l;
	}

	/**
	 * Selecting the received button and settling fills the received list before its children are
	 * read.
	 */
	static List<Share> received(ShareActivity tab) throws Exception {
		((RadioButton) tab.findViewById(R.id.rd_receivedshare)).setChecked(true);
		settle(1000);
		ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.elv_receivesharelist);
		return children(list.getExpandableListAdapter());
	}

	/**
	 * Flattens every group's children in group then child order.
	 */
	static List<Share> children(ExpandableListAdapter adapter) {
		List<Share> l = new ArrayList<Share>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				l.add((Share) adapter.getChild(g, c));
			}
		}
		return l;
	}

	static View childView(ExpandableListView list, NoteInfo note) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((Share) adapter.getChild(g, c)).getNoteID().equals(note.getNoteID())) {
					// A fresh child view is built for the share of this note, so clicks land on
					// that share's buttons; if no child matches, the AssertionError names the
					// missing note.
					return adapter.getChildView(g, c, false, null, list);
				}
			}
		}
		throw new AssertionError("not listed: " + note.getTitle());
	}

	static List<String> noteIds(List<Share> shares) {
		List<String> l = new ArrayList<String>();
		for (Share s : shares) {
			l.add(s.getNoteID());
		}
		return l;
	}

	static List<String> titles(List<Share> shares) {
		List<String> l = new ArrayList<String>();
		for (Share s : shares) {
			l.add(s.getNoteTitle());
		}
		return l;
	}

	static List<String> sorted(List<String> l) {
		// Sorts the given list in place and returns the same list.
		java.util.Collections.sort(l);
		return l;
	}

	static List<String> names(NoteInfo... notes) {
		List<String> l = new ArrayList<String>();
		for (NoteInfo n : notes) {
			l.add(n.getTitle());
		}
		return l;
	}
}
