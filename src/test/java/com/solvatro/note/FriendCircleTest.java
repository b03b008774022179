/*
 * Drives the friend-circle screens end to end against the server the base class provides. Users
 * register, notes are uploaded and shared through CommentsTest.Fixture, then activities are built
 * with Robolectric and inspected after settle calls give background loads time to finish.
 * feedOfContactsShares follows one feed through paging, pull-to-refresh, commenting, navigation
 * and cancelling a share. otherScreensOpenWithTheirExtras opens the remaining screens with
 * hand-built intents. The static helpers at the end read view text, force a fixed-size layout,
 * simulate a vertical drag and post a comment straight to the server.
 */
package com.solvatro.note;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.entity.Comment;
import com.solvatro.entity.User;
import com.solvatro.provider.FriendCircleProvider;
import com.solvatro.provider.JSON2ContentValues;
import com.solvatro.view.AutoExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the friend-circle feed, opened as the host starts it (nothing in the app leads to it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendCircleTest extends ShareTestBase {

	/**
	 * Eleven shares go from A to B: ten plain notes plus a photo note that carries one comment,
	 * and A gets a head image so the owner icon has something to load.
	 */
	@Test
	public void feedOfContactsShares() throws Exception {
		User a = register(unique("anna"));
		User b = register(unique("bert"));
		// These ten are shared before the photo note, so the photo share is the newest and must
		// head the feed.
		for (int i = 1; i <= 10; i++) {
			CommentsTest.Fixture.share(a, CommentsTest.Fixture.uploadNote(a, "Note " + i, "text " + i, false), b, 0);
		}
		JSONObject photoNote = CommentsTest.Fixture.uploadNote(a, "Photo note", "A photo for Bert", true);
		JSONObject photoShare = CommentsTest.Fixture.share(a, photoNote, b, 0);
		comment(a, photoShare, "First!");
		// The head image is written under the server's files/personfile/<userID>/head.png, the
		// place the owner icon is expected to load from.
		File head = new File(server().dir(), "files/personfile/" + a.getUserID() + "/head.png");
		head.getParentFile().mkdirs();
		Files.write(head.toPath(), CommentsTest.Fixture.png());

		loginAs(b);
		ActivityController<FriendCircleActivity> feedC = Robolectric.buildActivity(FriendCircleActivity.class).setup();
		FriendCircleActivity feed = feedC.get();
		// Gives the first page of shares time to arrive before any view is read.
		settle(2500);
		AutoExpandableListView items = (AutoExpandableListView) feed.findViewById(R.id.friend_circle_items);
		// The list needs a measure and layout pass before its adapter rows can be built at a real
		// size.
		layout(items);
		// The first page holds ten groups although B has eleven shares; the eleventh only arrives
		// with load more below.
		assertEquals(10, items.getExpandableListAdapter().getGroupCount());
		// A null convertView makes the adapter inflate a fresh group row, which is laid out and
		// given time to start its image loads.
		View first = items.getExpandableListAdapter().getGroupView(0, true, null, items);
		layout(first);
		settle(800);
		assertEquals("Photo note", text(first, R.id.noteTitle));
		assertEquals("1", text(first, R.id.commentNum));
		GridView pictures = (GridView) first.findViewById(R.id.noteImages);
		assertEquals(View.VISIBLE, pictures.getVisibility());
		ImageView picture = (ImageView) pictures.getAdapter().getView(0, null, pictures);
		final ImageView headIcon = (ImageView) first.findViewById(R.id.userImage);
		// Both images load asynchronously, so the loop polls up to 100 times at 50 ms each,
		// stopping early once both views hold a BitmapDrawable.
		for (int i = 0; i < 100 && !(picture.getDrawable() instanceof BitmapDrawable
				&& headIcon.getDrawable() instanceof BitmapDrawable); i++) {
			settle(50);
		}
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		assertTrue(headIcon.getDrawable() instanceof BitmapDrawable);
		// Comments are child rows under each share group; child 0 of group 0 is the photo share's
		// only comment.
		View firstComment = items.getExpandableListAdapter().getChildView(0, 0, true, null, items);
		assertEquals("First!", text(firstComment, R.id.replyText));
		screenshot(feed.getWindow().getDecorView(), "j17-1-feed");

		// load more: the list stops at its last row
		items.setSelection(items.getCount() - 1);
		layout(items);
		// The selection is set again after layout because the first call may not reach the last
		// row before the list is measured. The idle scroll-state callback is invoked by hand, the
		// list itself being the listener, and it asks for the next page, so the group count grows
		// from 10 to 11.
		items.setSelection(items.getCount() - 1);
		((AbsListView.OnScrollListener) items).onScrollStateChanged(items, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle(2000);
		assertEquals(11, items.getExpandableListAdapter().getGroupCount());

		// pull to refresh brings A's newest share and B's own public one (B's note is on this device)
		CommentsTest.Fixture.share(a, CommentsTest.Fixture.uploadNote(a, "Newest", "new", false), b, 0);
		JSONObject mine = CommentsTest.Fixture.uploadNote(b, "Mine", "my own", false);
		// A null recipient and a type of 1 make B's share public.
		CommentsTest.Fixture.share(b, mine, null, 1);
		// Putting B's note into the local provider is what lets B's own public share show in the
		// refreshed feed.
		feed.getContentResolver().insert(FriendCircleProvider.INSERT_NOTEINFO_URI, JSON2ContentValues.parseNoteInfo(mine));
		items.setSelection(0);
		settle(100);
		// A downward drag from y 50 to y 600 while the list is at its top acts as pull to refresh.
		drag(items, 50, 600);
		settle(2500);
		// The refresh reloads a first page only, so the count drops back to 10 even though
		// thirteen shares now exist, with B's own share first and A's newest second.
		assertEquals(10, items.getExpandableListAdapter().getGroupCount());
		View own = items.getExpandableListAdapter().getGroupView(0, true, null, items);
		assertEquals("Mine", text(own, R.id.noteTitle));
		View newest = items.getExpandableListAdapter().getGroupView(1, true, null, items);
		assertEquals("Newest", text(newest, R.id.noteTitle));
		// B does not own A's share, so its delete button stays hidden; B's own row is the one
		// whose delete is clicked later.
		assertEquals(View.GONE, newest.findViewById(R.id.delete_note).getVisibility());

		// a comment written from the feed reaches the server and the feed
		newest.findViewById(R.id.comment).performClick();
		FriendCircleCommentActivity write = follow(feed, FriendCircleCommentActivity.class);
		CommentsTest.type(write, "Looks good");
		write.findViewById(R.id.iv_add).performClick();
		settle(1500);
		// Sending the comment finishes the comment screen once the post is done.
		assertTrue(write.isFinishing());
		// The group view is rebuilt so it reads the refreshed count rather than the stale row.
		newest = items.getExpandableListAdapter().getGroupView(1, true, null, items);
		assertEquals("1", text(newest, R.id.commentNum));
		assertEquals("Looks good", text(items.getExpandableListAdapter().getChildView(1, 0, true, null, items),
				R.id.replyText));

		// the owner's icon: that person's note list
		newest.findViewById(R.id.userImage).performClick();
		PersonNoteListActivity person = follow(feed, PersonNoteListActivity.class);
		settle(1500);
		ListView notes = (ListView) person.findViewById(R.id.list_items);
		// A owns twelve notes here: the ten plain ones, the photo note and Newest.
		assertEquals(12, notes.getAdapter().getCount());
		screenshot(person.getWindow().getDecorView(), "j17-2-person");

		// the title: the shared note
		newest.findViewById(R.id.noteTitle).performClick();
		TmpShareDetailActivity detail = follow(feed, TmpShareDetailActivity.class);
		settle(1500);
		assertEquals("Newest", text(detail.getWindow().getDecorView(), R.id.tv_notetitle));

		// B cancels B's own share from the feed
		own.findViewById(R.id.delete_note).performClick();
		settle(1500);
		// Cancelling B's share removes one group, 10 to 9, and the provider holds the same 9 rows,
		// so the local table follows the list.
		assertEquals(9, items.getExpandableListAdapter().getGroupCount());
		assertEquals("Newest", text(items.getExpandableListAdapter().getGroupView(0, true, null, items), R.id.noteTitle));
		Cursor left = feed.getContentResolver().query(FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
		assertEquals(9, left.getCount());
		left.close();
		screenshot(feed.getWindow().getDecorView(), "j17-3-feed");
	}

	/** The screens nothing in the app starts: each opens with the extras its code reads and shows the server's data. */
	@Test
	public void otherScreensOpenWithTheirExtras() throws Exception {
		User a = register(unique("anna"));
		User b = register(unique("bert"));
		// Making A a contact of B is why the contacts dialog later lists exactly one entry.
		post("contacts/contacts_add", "contact",
				"{\"userName\":\"" + a.getUserName() + "\",\"createUserID\":\"" + b.getUserID() + "\"}");
		JSONObject note = CommentsTest.Fixture.uploadNote(a, "Shown note", "Hello there", false);
		CommentsTest.Fixture.share(a, note, b, 0);
		JSONObject crew = new JSONObject();
		crew.put("groupName", "crew");
		crew.put("createUserID", a.getUserID());
		// Creating the group returns groupServer.groupID, which the next post uses to add B as a
		// member.
		String groupID = post("groupInfo/groupInfo_add", "groupInfo", crew.toJSONString(), "groupDetail",
				"{\"userID\":\"" + a.getUserID() + "\"}").getJSONObject("groupServer").getString("groupID");
		post("groupDetail/groupDetail_add", "groupInfo", "{\"groupID\":\"" + groupID + "\"}", "contacts",
				"[{\"userID\":\"" + b.getUserID() + "\"}]");
		loginAs(b);
		com.solvatro.entity.NoteBook book = firstBook(b);
		// A local note in B's first notebook gives the note picker one entry to choose.
		com.solvatro.entity.NoteInfo mine = writeNote(b, book, "Picked", "my text");

		// publishing from the feed: its contacts come from the server
		FriendCircleActivity feed = Robolectric.buildActivity(FriendCircleActivity.class).setup().get();
		settle(1500);
		feed.findViewById(R.id.shareButton).performClick();
		ShareNoteActivity publish = follow(feed, ShareNoteActivity.class);
		((android.widget.RadioButton) publish.findViewById(R.id.to_friend)).setChecked(true);
		settle(1500);
		// dialogWith finds the shown dialog containing that view id; the list inside it holds only
		// A.
		ListView contacts = (ListView) dialogWith(R.id.condlg_lvcountry).findViewById(R.id.condlg_lvcountry);
		assertEquals(1, contacts.getAdapter().getCount());
		// to a group: the groups come from the server, each with its creator
		publish.findViewById(R.id.to_group).performClick();
		settle(1500);
		android.app.Dialog groups = dialogWith(R.id.sharemem_grouplist);
		assertEquals("组群", text(groups.getWindow().getDecorView(), R.id.dialog_title));
		ListView groupList = (ListView) groups.findViewById(R.id.sharemem_grouplist);
		assertEquals(1, groupList.getAdapter().getCount());
		View crewRow = groupList.getAdapter().getView(0, null, groupList);
		assertEquals("crew", text(crewRow, R.id.tv_group_name));
		assertEquals("(" + a.getUserName() + ")", text(crewRow, R.id.tv_groupowner_name));
		// Confirming with no group checked leaves the dialog open with a toast; checking the crew
		// box and confirming again closes it.
		groups.findViewById(R.id.sharegroup_sure).performClick();
		assertEquals("请选择群组", toast());
		((android.widget.CheckBox) crewRow.findViewById(R.id.cb_group)).setChecked(true);
		groups.findViewById(R.id.sharegroup_sure).performClick();
		assertTrue(!groups.isShowing());

		// picking a note: the notebooks, then the notes of one, marked and handed back
		publish.findViewById(R.id.addnotepic).performClick();
		// The for-result intent is only peeked, so follow can still take it; it is kept to route
		// the picker's result back at receiveResult.
		Intent pick = shadowOf(publish).peekNextStartedActivityForResult().intent;
		ShareNoteListActivity books = follow(publish, ShareNoteListActivity.class);
		GridView bookGrid = (GridView) books.findViewById(R.id.gv_notelist);
		assertEquals(book.getNoteBookName(), text(bookGrid.getAdapter().getView(0, null, bookGrid), R.id.tv_note));
		bookGrid.performItemClick(null, 0, 0);
		ShareNoteInfoListActivity notes = follow(books, ShareNoteInfoListActivity.class);
		assertEquals(book.getNoteBookName(), text(notes.getWindow().getDecorView(), R.id.tv_notename));
		GridView noteGrid = (GridView) notes.findViewById(R.id.gv_infolist);
		assertEquals(1, noteGrid.getAdapter().getCount());
		View noteCell = noteGrid.getAdapter().getView(0, null, noteGrid);
		// The cell shortens the title, so only its ending is checked.
		assertTrue(text(noteCell, R.id.tv_info_title).endsWith("Pick..."));
		// Checking the note's box and then tapping tv_signtag hands the marked note back and
		// finishes the picker.
		noteCell.findViewById(R.id.cb_signtag).performClick();
		notes.findViewById(R.id.tv_signtag).performClick();
		assertTrue(notes.isFinishing());
		shadowOf(publish).receiveResult(pick, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		GridView picked = (GridView) publish.findViewById(R.id.gridView1);
		assertEquals(View.VISIBLE, picked.getVisibility());
		// One picked note gives two grid entries, with the picked note first in the adapter's
		// noteInfos.
		assertEquals(2, picked.getAdapter().getCount());
		assertEquals(mine.getNoteID(), ((com.solvatro.adapter.IvNoteAdapter) picked.getAdapter()).noteInfos.get(0).getNoteID());

		// FriendCircleDetailActivity reads its data from a Bundle stored under the extra "info":
		// owner, notebook and note ids, the title and a createDate.
		Intent i = new Intent(feed, FriendCircleDetailActivity.class);
		android.os.Bundle info = new android.os.Bundle();
		info.putString("noteOwnerID", a.getUserID());
		info.putString("noteBookID", note.getString("noteBookID"));
		info.putString("noteID", note.getString("noteID"));
		info.putString("noteTitle", "Shown note");
		info.putString("createDate", "2024-01-02");
		i.putExtra("info", info);
		FriendCircleDetailActivity detail = Robolectric.buildActivity(FriendCircleDetailActivity.class, i).setup().get();
		settle(2000);
		assertEquals("Shown note", text(detail.getWindow().getDecorView(), R.id.tv_notetitle));
		assertTrue(((TextView) detail.findViewById(R.id.tv_notecontent)).getText().toString().contains("Hello there"));
		// A positive drawing height shows the drawing layer was laid out after the note content
		// loaded.
		assertTrue("the drawing layer is laid out", ((com.solvatro.view.TuYa) detail.findViewById(R.id.tuya)).getDrawHeight() > 0);
		// Built with create only and no extras, the activity finishes itself during creation.
		ActivityController<FriendCircleDetailActivity> bare = Robolectric.buildActivity(FriendCircleDetailActivity.class).create();
		assertTrue(bare.get().isFinishing()); // a finished activity is not shown; it is destroyed
		bare.destroy();

		// Person_detailActivity reads the contact's name and userId plus the viewer's own id as
		// myId.
		i = new Intent(feed, Person_detailActivity.class);
		i.putExtra("name", a.getUserName());
		i.putExtra("userId", a.getUserID());
		i.putExtra("myId", b.getUserID());
		Person_detailActivity person = Robolectric.buildActivity(Person_detailActivity.class, i).setup().get();
		settle(1500);
		assertEquals(a.getUserName(), text(person.getWindow().getDecorView(), R.id.person_name));
		// The delete button removes A from B's contacts, which the success toast confirms.
		person.findViewById(R.id.button_delete).performClick();
		settle(1500);
		assertEquals(person.getString(R.string.del_mem_success), toast());
		((android.widget.ToggleButton) person.findViewById(R.id.TogBtn)).setChecked(true);
		// Exiting with the toggle on stores the setting in the SharedPreferences file
		// person_message followed by A's user id.
		person.findViewById(R.id.personal_exit).performClick();
		// reopened from what the exit kept, and left untouched, it keeps the setting
		person = Robolectric.buildActivity(Person_detailActivity.class, i).setup().get();
		person.findViewById(R.id.personal_exit).performClick();
		// The value under the key sb is 1 after the second exit, so an untouched toggle keeps what
		// the first exit stored.
		assertEquals(1, person.getSharedPreferences("person_message" + a.getUserID(), 0).getInt("sb", 0));

		ActivityController<NameEditActivity> name = Robolectric.buildActivity(NameEditActivity.class).setup();
		((android.widget.EditText) name.get().findViewById(R.id.edit_text)).setText("Annie");
		name.get().findViewById(R.id.OK).performClick();
		// NameEditActivity hands the typed text back as the result extra "name".
		assertEquals("Annie", org.robolectric.Shadows.shadowOf(name.get()).getResultIntent().getStringExtra("name"));
		ActivityController<EditTextActivity> edit = Robolectric.buildActivity(EditTextActivity.class).setup();
		assertNotNull(edit.get().findViewById(R.id.edit_text));

		// UserDetailActivity needs only the name and the viewer's id to show the contact's name.
		i = new Intent(feed, UserDetailActivity.class);
		i.putExtra("name", a.getUserName());
		i.putExtra("myId", b.getUserID());
		UserDetailActivity user = Robolectric.buildActivity(UserDetailActivity.class, i).setup().get();
		assertEquals(a.getUserName(), text(user.getWindow().getDecorView(), R.id.person_name));
	}

	/**
	 * Posts a top-level comment straight to the server, wrapping the text in the XML bitmaps and
	 * txt envelope the comment body uses; the feed later shows only the txt content, as the First!
	 * check proves.
	 */
	static void comment(User u, JSONObject share, String text) throws Exception {
		Comment c = new Comment();
		c.setShareID(share.getString("shareID"));
		c.setNoteID(share.getString("noteID"));
		c.setNoteOwnerID(share.getString("noteOwnerID"));
		c.setUserID(u.getUserID());
		c.setUserName(u.getUserName());
		c.setPid("");
		c.setCommentInfo("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps><txt>" + text
				+ "</txt></bitmaps>");
		post("share/share_commentShare", "commentStr", JSON.toJSONString(c), "userStr", JSON.toJSONString(u));
	}

	/**
	 * Throws if the id is missing or not a TextView, which fails the test at that point.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Measures to exactly 480 pixels wide and at most 800 high, then lays the view out at its
	 * measured height, so views have a size without being attached to a window.
	 */
	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 480, v.getMeasuredHeight());
	}

	/**
	 * Sends a down at fromY, ten moves 20 ms apart each covering a tenth of the distance, then an
	 * up at 240 ms, all at x 200; from 50 to 600 each move steps 55 pixels.
	 */
	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200,
					fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 200, toY, 0));
	}
}
