/*
 * Checks notebook, note and tag rules directly on the DAOs for the one user that UserDao returns,
 * plus one run of the note list screen. Helpers create a notebook and read it back by name so ids
 * and show index are the stored ones, save notes through saveNote and reread them, and find tags
 * by name in the user's tag list. The tests cover notebook show order, what a soft delete takes
 * with it, paged numbering in both directions and neighbour swaps, copy and move with their files
 * and tags, tag link counts and sync versions, bulk delete from ticks, and history and search.
 */
package com.solvatro.note;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.BaseBean;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;
import com.solvatro.util.FilePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The notebook, note and tag rules the J8-J11 screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BooksRulesTest extends AppTestBase {
	private Context app;
	private User user;
	private NoteBookDao books;
	private NoteInfoDao notes;
	private TagDao tags;

	/**
	 * Each test rebuilds the DAOs on the Robolectric application context and reads the current
	 * user once for all helpers.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		user = new UserDao(app).getUser();
		books = new NoteBookDao(app);
		notes = new NoteInfoDao(app);
		tags = new TagDao(app);
	}

	/**
	 * The notebook is read back by name after add, so the returned object carries the stored id
	 * and show index rather than relying on the one passed in.
	 */
	private NoteBook book(String name) {
		NoteBook b = new NoteBook();
		b.setNoteBookName(name);
		b.setUserID(user.getUserID());
		books.add(b);
		return books.getNoteBookByName(name, user.getUserID());
	}

	private NoteInfo note(NoteBook b, String title, String text) {
		return notes.getNoteInfoById(saveNote(user.getUserID(), b, title, text));
	}

	/**
	 * Each note becomes "title#number", so one list comparison checks both order and page number.
	 */
	private static List<String> titles(List<NoteInfo> l) {
		List<String> t = new ArrayList<String>();
		for (NoteInfo n : l) {
			t.add(n.getTitle() + "#" + n.getNumber());
		}
		return t;
	}

	private Set<NoteInfo> set(NoteInfo... n) {
		return new HashSet<NoteInfo>(Arrays.asList(n));
	}

	/**
	 * Linear search of the user's tags by name; null means no listed tag has that name, which the
	 * tests use to prove a deletion.
	 */
	private Tag tag(String name) {
		Tag q = new Tag();
		q.setUserID(user.getUserID());
		for (Tag t : tags.getTagList(q)) {
			if (t.getTagName().equals(name)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void notebooksKeepTheirOrderAndASoftDeleteTakesNotesAndTagLinks() {
		NoteBook a = book("甲本");
		NoteBook b = book("乙本");
		// A new notebook takes the next show index after the last one.
		assertEquals(a.getShowIndex() + 1, b.getShowIndex());
		NoteInfo n = note(a, "笔记", "x");
		Tag t = new Tag();
		t.setTagName("标");
		t.setUserID(user.getUserID());
		tags.addTags(t, set(n));
		// The tag's sub sync version is taken before the delete so the cascade's single bump can
		// be checked.
		int tagSub = tag("标").getSubCurSynVer();

		// A soft delete is a flag plus a version bump; the asserts below expect it to hide the
		// notebook and its note, drop the tag link to 0 and raise the tag's sub version by exactly
		// one.
		a.setIsDel(1);
		a.setCurSynVer(a.getCurSynVer() + 1);
		assertTrue(books.update(a));
		List<String> left = new ArrayList<String>();
		for (NoteBook nb : books.getNoteBookList(user)) {
			left.add(nb.getNoteBookName());
		}
		assertFalse(left.contains("甲本"));
		assertEquals("乙本", left.get(left.size() - 1));
		assertNull(notes.getNoteInfoById(n.getNoteID()));
		assertEquals(0, tag("标").getLinkCount());
		assertEquals(tagSub + 1, tag("标").getSubCurSynVer());
		// a deleted notebook's place still counts for the next one
		assertEquals(b.getShowIndex() + 1, book("丙本").getShowIndex());
	}

	@Test
	public void pagedListsNumberNotesBothWaysAndNeighboursSwap() {
		NoteBook b = book("分页");
		NoteInfo one = note(b, "一", "1");
		note(b, "二", "2");
		NoteInfo three = note(b, "三", "3");
		NoteInfo q = new NoteInfo();
		q.setNoteBookID(b.getNoteBookID());
		int total = notes.getTotal(q);
		assertEquals(3, total);
		// Two rows per page: newest-first gives 3,2 then 1, oldest-first gives 1,2 then 3; the
		// last argument is the total just counted.
		assertEquals(Arrays.asList("三#3", "二#2"), titles(notes.getNoteInfoList(q, 2, 1, true, total)));
		assertEquals(Arrays.asList("一#1"), titles(notes.getNoteInfoList(q, 2, 2, true, total)));
		assertEquals(Arrays.asList("一#1", "二#2"), titles(notes.getNoteInfoList(q, 2, 1, false, total)));
		assertEquals(Arrays.asList("三#3"), titles(notes.getNoteInfoList(q, 2, 2, false, total)));

		// "up" in a descending list is the next higher page; the first page has none
		assertEquals("二", notes.getMoveNoteInfo(one, true, true).getTitle());
		assertNull(notes.getMoveNoteInfo(three, true, true));
		assertNull(notes.getMoveNoteInfo(one, true, false));
		// The descending "down" neighbour of 三 is 二; the move swaps their numbers, so 三 becomes 2
		// and 二 becomes 3, as the ascending list then shows.
		notes.moveNoteInfo(three, notes.getMoveNoteInfo(three, false, true));
		assertEquals(Arrays.asList("一#1", "三#2", "二#3"), titles(notes.getNoteInfoList(q, 9, 1, false, total)));
	}

	@Test
	public void copyAppendsAFreshNoteAndMoveCarriesItsFilesAndTags() {
		NoteBook from = book("原本");
		NoteBook to = book("目标");
		note(to, "已有", "z");
		NoteInfo n = note(from, "搬家", "内容");
		Tag t = new Tag();
		t.setTagName("搬");
		t.setUserID(user.getUserID());
		tags.addTags(t, set(n));

		// The copy is a reread object under a new id; copying to the target appends it after the
		// one note already there, so page 2, with sync versions reset to current 1 and last 0,
		// while the source note stays.
		NoteInfo copy = notes.getNoteInfoById(n.getNoteID());
		copy.setNoteID("copy-" + n.getNoteID());
		assertTrue(notes.copy(copy, to, true));
		NoteInfo copied = notes.getNoteInfoById(copy.getNoteID());
		assertEquals(to.getNoteBookID(), copied.getNoteBookID());
		assertEquals(2, copied.getPageNumber());
		assertEquals(1, copied.getCurSynVer());
		assertEquals(0, copied.getLastSynVer());
		assertNotNull(notes.getNoteInfoById(n.getNoteID()));

		String dir = FilePaths.NOTE + "/" + user.getUserID() + "/";
		// a move onto an id that is already taken fails and keeps the note's files
		assertFalse(notes.moveNoteInfo(n, to, copy.getNoteID()));
		assertTrue(new File(dir + from.getNoteBookID() + "/" + n.getNoteID() + "/word.xml").exists());
		// A successful move soft-deletes the old id (hidden but isDel 1 on direct lookup), places
		// the new id third in the target after 已有 and the copy, moves the folder, and the tag
		// still lists one note titled 搬家.
		assertTrue(notes.moveNoteInfo(n, to, "moved-" + n.getNoteID()));
		assertNull(notes.getNoteInfoById(n.getNoteID()));
		assertEquals(1, notes.getById(n.getNoteID()).getIsDel());
		NoteInfo moved = notes.getNoteInfoById("moved-" + n.getNoteID());
		assertEquals(3, moved.getPageNumber());
		assertTrue(new File(dir + to.getNoteBookID() + "/" + moved.getNoteID() + "/word.xml").exists());
		assertFalse(new File(dir + from.getNoteBookID() + "/" + n.getNoteID()).exists());
		NoteInfo inTag = new NoteInfo();
		inTag.setTagID(tag("搬").getTagID());
		assertEquals(Collections.singletonList("搬家#1"), titles(notes.getNoteInfoList(inTag, 9, 1, true, 1)));
	}

	@Test
	public void tagLinksAreCountedOnceRemovedOneByOneAndGoneWithTheTag() {
		NoteBook b = book("标签本");
		NoteInfo x = note(b, "x", "x");
		NoteInfo y = note(b, "y", "y");
		Tag t = new Tag();
		t.setTagName("常用");
		t.setUserID(user.getUserID());
		// Adding x and then updating with x and y gives 2 links, not 3: x is linked once.
		assertTrue(tags.addTags(t, set(x)));
		assertTrue(tags.updateTags(tag("常用"), set(x, y)));
		assertEquals(2, tag("常用").getLinkCount());
		NoteInfo q = new NoteInfo();
		q.setTagID(tag("常用").getTagID());
		q.setNoteBookID(b.getNoteBookID());
		// By these asserts the total counts the notebook's notes that lack the tag: 0 while both
		// are linked, 1 after x is unlinked.
		assertEquals(0, notes.getTagNoteTotal(q));

		int linkVer = tag("常用").getSubCurSynVer();
		assertTrue(tags.deleteTagInfo(tag("常用"), x));
		assertEquals(1, tag("常用").getLinkCount());
		assertEquals("an unbinding is synced", linkVer + 1, tag("常用").getSubCurSynVer());
		assertEquals(1, notes.getTagNoteTotal(q));

		Tag gone = tag("常用");
		gone.setIsDel(1);
		assertTrue(tags.delete(gone));
		assertNull(tag("常用"));
		assertNull(tags.getTagByName("常用"));
		// The deleted tag is gone by name but still first in getTagByUser, with its sub version
		// two above the start: one for the unlink, one for the delete.
		assertEquals("a deleted tag's links are synced", linkVer + 2, tags.getTagByUser(user).get(0).getSubCurSynVer());
		q.setNoteBookID(null);
		// Without the notebook filter the tag matches no notes, so y's link went with the tag.
		assertEquals(0, notes.getTotal(q));
	}

	private static void tick(ListView rows, String title) {
		// A fresh row view is built for the titled row and its checkbox clicked, which is how
		// ticks reach the activity.
		rows.getAdapter().getView(NoteListTest.indexOfTitle(rows, title), null, rows).findViewById(R.id.cb_info).performClick();
	}

	@Test
	public void bulkDeleteActsOnlyOnTheNotesTheListShowsTicked() throws Exception {
		NoteBook b = book("勾选");
		for (String t : new String[] { "一", "二", "三", "四" }) {
			note(b, t, t);
		}
		NoteInfoListActivity list = Robolectric.buildActivity(NoteInfoListActivity.class, new Intent(app,
				NoteInfoListActivity.class).putExtra("noteBookName", "勾选").putExtra("noteBookID", b.getNoteBookID()))
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.lv_infolist);
		String none = app.getString(R.string.no_editInfo);
		tick(rows, "四");
		// Sorting clears the ticks, so delete only shows the no-selection toast.
		list.findViewById(R.id.iv_paixu).performClick();
		list.findViewById(R.id.ib_del).performClick();
		assertEquals("a sort unticks", none, ShadowToast.getTextOfLatestToast());

		tick(rows, "一");
		tick(rows, "三");
		list.findViewById(R.id.ib_del).performClick();
		// Only the two ticked notes are removed, leaving 二 and 四; delete then clears the ticks as
		// well.
		NoteListTest.confirm();
		settle(50);
		assertEquals(Arrays.asList("二", "四"), NoteListTest.titles(rows));
		ShadowToast.reset();
		list.findViewById(R.id.ib_del).performClick();
		assertEquals("a delete unticks", none, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyIsNewestFirstAndSearchMatchesTitleOrText() {
		NoteBook b = book("历史");
		List<String> ids = new ArrayList<String>();
		for (int i = 1; i <= 8; i++) {
			NoteInfo n = note(b, "第" + i, "文字" + i);
			// Even i puts 'T' between date and time, odd i a space, so newest-first order must
			// hold across both forms.
			n.setLastViewDate("2024-01-0" + i + (i % 2 == 0 ? "T" : " ") + "10:00:00");
			notes.updateBybean(n, BaseBean.NOTEINFO, "noteID");
			ids.add(n.getNoteID());
		}
		// The eighth note is soft-deleted so it must be missing from history and search.
		NoteInfo hidden = notes.getNoteInfoById(ids.get(7));
		hidden.setIsDel(1);
		notes.updateNoteInfo(hidden);
		List<String> recent = new ArrayList<String>();
		for (NoteInfo n : notes.getHistoryList(user)) {
			recent.add(n.getTitle() + "/" + n.getNoteBookName());
		}
		// Exactly six entries, newest first from 7 to 2: the deleted eighth and the oldest first
		// are absent.
		assertEquals(Arrays.asList("第7/历史", "第6/历史", "第5/历史", "第4/历史", "第3/历史", "第2/历史"), recent);

		NoteInfo q = new NoteInfo();
		q.setUserID(user.getUserID());
		// The search text matches a title ("第3") or page text ("文字5"); "文字8" belongs only to the
		// deleted note, so nothing is found.
		q.setPageContent("第3");
		assertEquals(1, notes.getNoteInfoList(q).size());
		q.setPageContent("文字5");
		assertEquals("第5", notes.getNoteInfoList(q).get(0).getTitle());
		q.setPageContent("文字8");
		assertTrue(notes.getNoteInfoList(q).isEmpty());
	}
}
