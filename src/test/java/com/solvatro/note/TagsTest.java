/*
 * Drives the tags tab and the screens it opens in Robolectric: a tag is created, filled with
 * notes, listed, emptied by one note, renamed and deleted; a tag's note list pages in list and
 * grid mode; and two name dialogs run on a bare activity. Moving between activities and choosing
 * menu rows goes through helpers borrowed from NoteListTest, and the tag list is read back through
 * shown, which builds every adapter row.
 */
package com.solvatro.note;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.AbsListView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dialog.EditTextHaveListDialog;
import com.solvatro.dialog.NameEditTextDialog;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J10: the tags tab creates a tag, fills it with notes, lists them, takes one out, renames and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest extends AppTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds each row with getView(i, null, tags) and reads its title, so it returns the text the
	 * adapter would draw, such as "收藏夹(0)" for a tag's name and count.
	 */
	private static List<String> shown(ListView tags) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < tags.getAdapter().getCount(); i++) {
			View row = tags.getAdapter().getView(i, null, tags);
			l.add(((TextView) row.findViewById(R.id.note_change_item_title)).getText().toString());
		}
		return l;
	}

	@Test
	public void aTagIsMadeFilledListedEmptiedRenamedAndDeleted() throws Exception {
		MainTab main = startMainTab();
		User guest = new UserDao(app()).getUser();
		// The work notebook's name is read from resources so the lookup matches the string the app
		// created.
		String work = app().getString(R.string.RecordBookUtil_work);
		NoteBook workBook = new NoteBookDao(app()).getNoteBookByName(work, guest.getUserID());
		for (String t : new String[] { "周一", "周二", "周三" }) {
			saveNote(guest.getUserID(), workBook, t, t);
		}

		((RadioButton) main.findViewById(R.id.hccc)).setChecked(true);
		settle(100);
		TagActivity tab = (TagActivity) main.getLocalActivityManager().getActivity("biaoqian");
		ListView tags = (ListView) tab.findViewById(R.id.lv_taglist);

		// new tag: an empty name gets the dialog's message, then one is made
		tab.findViewById(R.id.iv_add).performClick();
		Dialog add = lastDialog();
		EditText name = (EditText) add.findViewById(R.id.edittextdialog_content);
		// The first confirm with an empty name must leave the error 请输入内容 on the field and create
		// no tag; the list then shows only the one named next.
		add.findViewById(R.id.edittextdialog_queding).performClick();
		assertEquals("请输入内容", String.valueOf(name.getError()));
		name.setText("收藏夹");
		add.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		// The number in brackets is the tag's note count, 0 right after creation.
		assertEquals(Arrays.asList("收藏夹(0)"), shown(tags));

		// the tag's list is empty; its add button walks notebook -> notes -> tick two -> sign
		tapRow(tags, 0);
		TagListActivity tagList = NoteListTest.follow(tab, TagListActivity.class);
		// tv_showmsg is visible while the tag has no notes.
		assertEquals(View.VISIBLE, tagList.findViewById(R.id.tv_showmsg).getVisibility());
		tagList.findViewById(R.id.iv_addtag).performClick();
		SignTagNoteActivity books = NoteListTest.follow(tagList, SignTagNoteActivity.class);
		GridView bookGrid = (GridView) books.findViewById(R.id.gv_notelist);
		// The work notebook is found by name, so the test does not depend on the grid's order.
		for (int i = 0; i < bookGrid.getAdapter().getCount(); i++) {
			if (((NoteBook) bookGrid.getAdapter().getItem(i)).getNoteBookName().equals(work)) {
				tapRow(bookGrid, i);
			}
		}
		SignNoteInfoListActivity pick = NoteListTest.follow(books, SignNoteInfoListActivity.class);
		GridView notes = (GridView) pick.findViewById(R.id.gv_taglist);
		for (String t : new String[] { "周一", "周二" }) {
			int i = NoteListTest.indexOfTitle(notes, t);
			((CheckBox) notes.getAdapter().getView(i, null, notes).findViewById(R.id.cb_signtag)).performClick();
		}
		pick.findViewById(R.id.tv_signtag).performClick();
		tagList = NoteListTest.follow(pick, TagListActivity.class);
		ListView tagged = (ListView) tagList.findViewById(R.id.lv_taglist);
		// The two ticked notes come back in this order, 周二 above 周一, which the next step relies on
		// when it long-presses row 1.
		assertEquals(Arrays.asList("周二", "周一"), NoteListTest.titles(tagged));

		// take 周一 out of the tag
		longPressRow(tagged, 1);
		NoteListTest.pick(0);
		NoteListTest.confirm();
		settle(50);
		assertEquals(app().getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("周二"), NoteListTest.titles(tagged));

		// back on the tab: the tag counts one note; rename it, then delete it
		tagList.finish();
		Tag query = new Tag();
		query.setUserID(guest.getUserID());
		// The DAO's link count is checked before renaming, so the "(1)" expected after the rename
		// is the real count.
		assertEquals(1, new TagDao(app()).getTagList(query).get(0).getLinkCount());
		longPressRow(tags, 0);
		// Menu entry 1 opens the rename dialog; entry 0, used below, deletes the tag.
		NoteListTest.pick(1);
		Dialog rename = lastDialog();
		((EditText) rename.findViewById(R.id.edittextdialog_content)).setText("精选");
		rename.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		assertEquals(Arrays.asList("精选(1)"), shown(tags));
		longPressRow(tags, 0);
		NoteListTest.pick(0);
		NoteListTest.confirm();
		settle(50);
		assertTrue(shown(tags).isEmpty());
		// After deletion the tag is gone from the DAO as well as from the list.
		assertNull(new TagDao(app()).getTagByName("精选"));
	}

	/** A tag picked on the list screen pages by its own count, and a switched display mode by its own page size. */
	@Test
	public void pagingFollowsThePickedTagAndTheSwitchedMode() throws Exception {
		startMainTab();
		User guest = new UserDao(app()).getUser();
		NoteBook work = new NoteBookDao(app()).getNoteBookByName(app().getString(R.string.RecordBookUtil_work), guest.getUserID());
		Set<NoteInfo> all = new HashSet<NoteInfo>();
		// Sixteen notes are needed so that 多 holds more than one page in both modes.
		for (int i = 0; i < 16; i++) {
			all.add(new NoteInfoDao(app()).getNoteInfoById(saveNote(guest.getUserID(), work, "n" + i, "x")));
		}
		Tag few = new Tag();
		few.setTagName("少");
		few.setUserID(guest.getUserID());
		// The iterator of a HashSet gives an arbitrary note; 少 just needs exactly one.
		new TagDao(app()).addTags(few, new HashSet<NoteInfo>(Arrays.asList(all.iterator().next())));
		Tag many = new Tag();
		many.setTagName("多");
		many.setUserID(guest.getUserID());
		new TagDao(app()).addTags(many, all);

		Intent open = new Intent(app(), TagListActivity.class).putExtra("tagId", few.getTagID()).putExtra("tagName", "少");
		TagListActivity tagList = Robolectric.buildActivity(TagListActivity.class, open).setup().get();
		tagList.findViewById(R.id.rl_name).performClick();
		// The activity opens on 少 and is switched to 多, so the first page must follow 多's count of
		// 16, not 少's count of 1.
		NoteListTest.pick("多");
		ListView list = (ListView) tagList.findViewById(R.id.lv_taglist);
		// A first page of 14 rows leaves 2 of 多's 16 notes unloaded.
		assertEquals(14, list.getAdapter().getCount());
		// onScroll reports rows 0 to 13 visible out of 14, and the idle state then loads the rest:
		// 14 + 2 = 16.
		tagList.onScroll(list, 0, 14, 14);
		tagList.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("the rest of 多 is loaded", 16, list.getAdapter().getCount());

		// iv_changelist switches to the grid; picking 多 again shows that the grid's first page
		// holds 6.
		tagList.findViewById(R.id.iv_changelist).performClick();
		tagList.findViewById(R.id.rl_name).performClick();
		NoteListTest.pick("多");
		assertEquals("the grid's page size", 6, ((GridView) tagList.findViewById(R.id.gv_taglist)).getAdapter().getCount());
	}

	/** The name dialogs: an edit is sent without a hint too, and the tip is shown when asked for. */
	@Test
	public void nameDialogsSendAnEditWithoutAHintAndShowTheirTip() throws Exception {
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		final List<String> sent = new ArrayList<String>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				sent.add(m.getData().getString("content"));
			}
		};
		// The dialog starts with 旧, which is also its only list entry; the handler records each
		// message's "content" string.
		new EditTextHaveListDialog(a, "t", "旧", new String[] { "旧" }, false, h).showDialog();
		((EditText) lastDialog().findViewById(R.id.edittextdialog_content)).setText("新");
		lastDialog().findViewById(R.id.edittextdialog_queding).performClick();
		settle(10);
		// Only the edited text 新 is sent, once.
		assertEquals(Arrays.asList("新"), sent);
		// With the last argument true, the tip image iv_showdanwei must be visible.
		new NameEditTextDialog(a, "t", "c", null, "e", false, true).showDialog();
		assertEquals(View.VISIBLE, lastDialog().findViewById(R.id.iv_showdanwei).getVisibility());
	}
}
