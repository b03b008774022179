/*
 * Checks three rules for comments, mostly below the UI. The first test fills the local database
 * through ShareDao and reads it as a reader and as the note's owner, which fixes the order, the
 * filtering by note and when the read flag is set. The second drives PublishCommentActivity with
 * text one character too long. The third posts to the server as three users and checks that
 * deleting, and ShareCommentAdapter's delete control, follow the same rule: the author or the
 * note's owner only.
 */
package com.solvatro.note;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ShareCommentAdapter;
import com.solvatro.dao.ShareDao;
import com.solvatro.entity.BaseBean;
import com.solvatro.entity.Comment;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules comments rest on: the local order and read flag, the length limit, who may delete.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentRulesTest extends ShareTestBase {

	/**
	 * The share ID is "s-" plus noteID, so comment(..., "n1", ...) belongs to the share "s-n1" set
	 * up below. The content is the comment ID in the bitmaps/txt markup.
	 */
	private static Comment comment(String id, String noteID, String userID, String date) {
		Comment c = new Comment();
		c.setCommentID(id);
		c.setShareID("s-" + noteID);
		c.setNoteID(noteID);
		c.setNoteOwnerID("owner");
		c.setUserID(userID);
		c.setUserName(userID);
		c.setCommentInfo("<bitmaps><txt>" + id + "</txt></bitmaps>");
		c.setCreateDate(date);
		return c;
	}

	@Test
	public void localCommentsAreNewestFirstPerNoteAndOnlyTheOwnerReadsThem() {
		ShareDao dao = new ShareDao(RuntimeEnvironment.getApplication());
		Share share = new Share();
		share.setShareID("s-n1");
		share.setNoteID("n1");
		share.setNoteOwnerID("owner");
		share.setCmtIsRead(0);
		// The share starts unread (0), so each later assertion can see whether a read set the flag
		// to 1.
		dao.insertBybean(share, BaseBean.SHARE);
		// dates as the server sends them, some with the T between date and time
		dao.insertBybean(comment("old", "n1", "bert", "2024-01-01 09:00:00"), BaseBean.COMMENT);
		dao.insertBybean(comment("new", "n1", "bert", "2024-01-01T10:00:00"), BaseBean.COMMENT);
		dao.insertBybean(comment("mid", "n1", "owner", "2024-01-01 09:30:00"), BaseBean.COMMENT);
		// This comment is on another note and must not appear in the list for s-n1.
		dao.insertBybean(comment("other", "n2", "bert", "2024-01-02 09:00:00"), BaseBean.COMMENT);

		User bert = new User();
		bert.setUserID("bert");
		List<String> ids = new ArrayList<String>();
		// Bert is neither the author of the note nor its owner, yet asks for the flag to be
		// updated. The expected list is the three n1 comments ordered by time, newest first,
		// whichever date form was used.
		for (Comment c : dao.getComments(share, bert, true)) {
			ids.add(c.getCommentID());
		}
		assertEquals(Arrays.asList("new", "mid", "old"), ids);
		assertEquals("a reader leaves the flag", 0, dao.getShare(share).getCmtIsRead());

		User owner = new User();
		owner.setUserID("owner");
		// The last argument permits marking as read: false leaves the flag at 0 even for the
		// owner, while true sets it to 1.
		dao.getComments(share, owner, false);
		assertEquals("only when asked to change it", 0, dao.getShare(share).getCmtIsRead());
		dao.getComments(share, owner, true);
		assertEquals(1, dao.getShare(share).getCmtIsRead());
	}

	@Test
	public void aCommentOverTwoHundredCharactersIsRefusedBeforeSending() {
		Share share = new Share();
		share.setShareID("s1");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PublishCommentActivity.class);
		i.putExtra("share", share);
		PublishCommentActivity publish = Robolectric.buildActivity(PublishCommentActivity.class, i).setup().get();
		StringBuilder text = new StringBuilder();
		// That makes 201 characters, one over the limit checked here.
		for (int k = 0; k < 201; k++) {
			text.append('x');
		}
		CommentsTest.type(publish, text.toString());
		publish.findViewById(R.id.iv_add).performClick();
		assertEquals(publish.getString(R.string.comment_tolong), toast());
		assertFalse(publish.isFinishing());
	}

	@Test
	public void onlyTheAuthorOrTheNoteOwnerMayDelete() throws Exception {
		User a = register(unique("anna"));
		User b = register(unique("bert"));
		User c = register(unique("carl"));
		// The note is public (isPublic 1) and shared with no named contact, so a third user can
		// reach the share and its comments.
		JSONObject note = CommentsTest.Fixture.uploadNote(a, "Public note", "for all", false);
		JSONObject share = CommentsTest.Fixture.share(a, note, null, 1);
		FriendCircleTest.comment(b, share, "from bert");
		JSONObject list = post("share/share_getShareComments", "userStr", JSON.toJSONString(b), "shareStr",
				share.toJSONString());
		Comment bs = list.getJSONArray("comments").getObject(0, Comment.class);

		// The test relies on post raising AssertionError with the server's message. The fail()
		// inside the try is also an AssertionError, but its message lacks that text, so the check
		// in the catch still fails the test.
		try {
			post("share/share_commentDelete", "userInfo", JSON.toJSONString(c), "comment", JSON.toJSONString(bs));
			fail("a third user deleted a comment");
		} catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("只能删除自己的评论"));
		}
		// the note's owner sees the delete control on B's comment, C does not
		assertEquals(View.VISIBLE, deleteControl(bs, a));
		assertEquals(View.GONE, deleteControl(bs, c));
		JSONObject deleted = post("share/share_commentDelete", "userInfo", JSON.toJSONString(a), "comment",
				JSON.toJSONString(bs));
		// Deleting the only comment brings the share's count back to 0.
		assertEquals(0, deleted.getJSONObject("share").getIntValue("commentCount"));
	}

	/**
	 * Renders the single row for the given viewer, with null as the third constructor argument,
	 * and returns VISIBLE or GONE for its delete control.
	 */
	private static int deleteControl(Comment comment, User viewer) {
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		ShareCommentAdapter adapter = new ShareCommentAdapter(new ArrayList<Comment>(Arrays.asList(comment)),
				RuntimeEnvironment.getApplication(), null, viewer);
		return adapter.getView(0, null, parent).findViewById(R.id.tv_commentDelete).getVisibility();
	}
}
