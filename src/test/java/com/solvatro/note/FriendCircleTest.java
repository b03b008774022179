package com.solvatro.note;

import android.app.Activity;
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

/**
 * J17: the friend-circle feed, opened as the host starts it (nothing in the app leads to it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendCircleTest extends ShareTestBase {

	@Test
	public void feedOfContactsShares() throws Exception {
		User a = register(unique("anna"));
		User b = register(unique("bert"));
		for (int i = 1; i <= 10; i++) {
			CommentsTest.Fixture.share(a, CommentsTest.Fixture.uploadNote(a, "Note " + i, "text " + i, false), b, 0);
		}
		JSONObject photoNote = CommentsTest.Fixture.uploadNote(a, "Photo note", "A photo for Bert", true);
		JSONObject photoShare = CommentsTest.Fixture.share(a, photoNote, b, 0);
		comment(a, photoShare, "First!");
		File head = new File(server().dir(), "files/personfile/" + a.getUserID() + "/head.png");
		head.getParentFile().mkdirs();
		Files.write(head.toPath(), CommentsTest.Fixture.png());

		loginAs(b);
		ActivityController<FriendCircleActivity> feedC = Robolectric.buildActivity(FriendCircleActivity.class).setup();
		FriendCircleActivity feed = feedC.get();
		settle(2500);
		AutoExpandableListView items = (AutoExpandableListView) feed.findViewById(R.id.friend_circle_items);
		layout(items);
		assertEquals(10, items.getExpandableListAdapter().getGroupCount());
		View first = items.getExpandableListAdapter().getGroupView(0, true, null, items);
		layout(first);
		settle(800);
		assertEquals("Photo note", text(first, R.id.noteTitle));
		assertEquals("1", text(first, R.id.commentNum));
		GridView pictures = (GridView) first.findViewById(R.id.noteImages);
		assertEquals(View.VISIBLE, pictures.getVisibility());
		ImageView picture = (ImageView) pictures.getAdapter().getView(0, null, pictures);
		final ImageView headIcon = (ImageView) first.findViewById(R.id.userImage);
		for (int i = 0; i < 100 && !(picture.getDrawable() instanceof BitmapDrawable
				&& headIcon.getDrawable() instanceof BitmapDrawable); i++) {
			settle(50);
		}
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		assertTrue(headIcon.getDrawable() instanceof BitmapDrawable);
		View firstComment = items.getExpandableListAdapter().getChildView(0, 0, true, null, items);
		assertEquals("First!", text(firstComment, R.id.replyText));
		screenshot(feed.getWindow().getDecorView(), "j17-1-feed");

		// load more: the list stops at its last row
		items.setSelection(items.getCount() - 1);
		layout(items);
		items.setSelection(items.getCount() - 1);
		((AbsListView.OnScrollListener) items).onScrollStateChanged(items, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle(2000);
		assertEquals(11, items.getExpandableListAdapter().getGroupCount());

		// pull to refresh brings A's newest share
		CommentsTest.Fixture.share(a, CommentsTest.Fixture.uploadNote(a, "Newest", "new", false), b, 0);
		items.setSelection(0);
		layout(items);
		drag(items, 50, 600);
		settle(2500);
		System.out.println("DEBUG after drag " + items.getExpandableListAdapter().getGroupCount() + " first "
				+ text(items.getExpandableListAdapter().getGroupView(0, true, null, items), R.id.noteTitle)
				+ " header " + ((TextView) items.getChildAt(0)).getText() + " fvp " + items.getFirstVisiblePosition());
		assertEquals(10, items.getExpandableListAdapter().getGroupCount());
		first = items.getExpandableListAdapter().getGroupView(0, true, null, items);
		assertEquals("Newest", text(first, R.id.noteTitle));
		System.out.println("DEBUG ok so far");
	}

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

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 480, v.getMeasuredHeight());
	}

	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200,
					fromY + (toY - fromY) * i / 10, 0));
			System.out.println("DEBUG move " + ((TextView) ((android.widget.ListView) v).getChildAt(0)).getText());
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 200, toY, 0));
	}
}
