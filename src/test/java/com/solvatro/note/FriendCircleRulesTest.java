/*
 * Exercises the friend-circle data layer directly through the app's ContentResolver. JSON objects
 * built by the share and comment helpers are turned into ContentValues by JSON2ContentValues,
 * inserted through FriendCircleProvider's insert URIs, and read back through its query, update and
 * delete URIs. The count assertions assume the provider holds no rows left by another test. The
 * last test checks one adapter row on its own, feeding it a MatrixCursor instead of a provider
 * cursor.
 */
package com.solvatro.note;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.SinglePersonItemAdapter;
import com.solvatro.provider.FriendCircleProvider;
import com.solvatro.provider.JSON2ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules the friend circle rests on: how server JSON becomes rows, and what each provider URI does.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendCircleRulesTest extends AppTestBase {

	/**
	 * Each call fetches the resolver of the Robolectric application, so every insert and query in
	 * a test reaches the same provider.
	 */
	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Builds a share in the server's JSON shape. showIndex decides feed order in the second test,
	 * and the comments argument comes back as the commentNum column. readCount is fixed at 2, so
	 * one INC_READ_COUNT update should read back as 3.
	 */
	private static JSONObject share(String shareID, String noteID, int showIndex, int comments) {
		JSONObject s = new JSONObject();
		s.put("shareID", shareID);
		s.put("noteID", noteID);
		s.put("noteOwnerID", "owner");
		s.put("noteOwnerName", "Owner");
		s.put("showIndex", showIndex);
		s.put("commentcount", comments);
		s.put("readCount", 2);
		return s;
	}

	/**
	 * createDate is a sortable text stamp; the comment query is expected to order by it, so c1,
	 * dated a day before c2, comes first even though it is inserted after it.
	 */
	private static JSONObject comment(String id, String shareID, String date) {
		JSONObject c = new JSONObject();
		c.put("commentID", id);
		c.put("shareID", shareID);
		c.put("userName", "u" + id);
		c.put("commentType", 0);
		c.put("createDate", date);
		return c;
	}

	/**
	 * parseNoteInfo fills absent version and delete fields with "0" and copies a given curSynVer,
	 * so 7 becomes "7". The share query then joins the note row by noteID, which is how noteTitle
	 * "T1" appears next to the share's commentcount of 3 shown as commentNum.
	 */
	@Test
	public void noteInfoWithoutVersionsGetsZerosAndShareCommentCountFillsTheFeed() {
		JSONObject n = new JSONObject();
		n.put("noteID", "n1");
		n.put("title", "T1");
		ContentValues cv = JSON2ContentValues.parseNoteInfo(n);
		assertEquals("0", cv.getAsString("curSynVer"));
		assertEquals("0", cv.getAsString("lastSynVer"));
		assertEquals("0", cv.getAsString("isDel"));
		n.put("curSynVer", 7);
		assertEquals("7", JSON2ContentValues.parseNoteInfo(n).getAsString("curSynVer"));

		// The note row goes in before the share, so the joined title is already there when the
		// share is queried.
		resolver().insert(FriendCircleProvider.INSERT_NOTEINFO_URI, JSON2ContentValues.parseNoteInfo(n));
		resolver().insert(FriendCircleProvider.INSERT_SHARE_URI, JSON2ContentValues.parseShare(share("s1", "n1", 1, 3)));
		Cursor c = resolver().query(FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals("3", c.getString(c.getColumnIndex("commentNum")));
		assertEquals("T1", c.getString(c.getColumnIndex("noteTitle")));
		c.close();
	}

	/**
	 * Four inserts leave three rows because the second s1 replaces the first. Rows come back by
	 * showIndex descending, and none of n1, n2 or n3 has a local note row, yet all three shares
	 * are listed.
	 */
	@Test
	public void shareQueryIsNewestFirstKeepsSharesWithoutLocalNoteAndInsertReplacesById() {
		resolver().insert(FriendCircleProvider.INSERT_SHARE_URI, JSON2ContentValues.parseShare(share("s1", "n1", 1, 0)));
		resolver().insert(FriendCircleProvider.INSERT_SHARE_URI, JSON2ContentValues.parseShare(share("s3", "n3", 3, 0)));
		resolver().insert(FriendCircleProvider.INSERT_SHARE_URI, JSON2ContentValues.parseShare(share("s2", "n2", 2, 0)));
		// Same shareID as the first insert: the row is replaced rather than added, and its comment
		// count goes from 0 to 5.
		resolver().insert(FriendCircleProvider.INSERT_SHARE_URI, JSON2ContentValues.parseShare(share("s1", "n1", 1, 5)));
		Cursor c = resolver().query(FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
		assertEquals(3, c.getCount());
		String order = "";
		while (c.moveToNext()) {
			// Each row adds shareID followed by commentNum, so s1 with 5 comments adds "s15 ".
			order += c.getString(c.getColumnIndex("shareID")) + c.getString(c.getColumnIndex("commentNum")) + " ";
		}
		c.close();
		assertEquals("s30 s20 s15 ", order);
	}

	/**
	 * One test walks the lifecycle in order: comments filtered per share and sorted oldest first,
	 * a read-count bump, a delete scoped by selection, a truncate, and finally an unknown URI.
	 */
	@Test
	public void commentQueryIsPerShareOldestFirst_truncateKeepsNotes_readCountAndDeletes() {
		// The double-brace JSONObject gives the note a notebook id, so the final check can tell
		// whether this row outlived the truncate.
		resolver().insert(FriendCircleProvider.INSERT_NOTEINFO_URI, JSON2ContentValues.parseNoteInfo(new JSONObject() {
			{
				put("noteID", "n1");
				put("noteBookID", "b1");
			}
		}));
		resolver().insert(FriendCircleProvider.INSERT_SHARE_URI, JSON2ContentValues.parseShare(share("s1", "n1", 1, 2)));
		resolver().insert(FriendCircleProvider.INSERT_COMMENT_URI, JSON2ContentValues.parseComment(comment("c2", "s1", "2024-01-02 10:00:00")));
		resolver().insert(FriendCircleProvider.INSERT_COMMENT_URI, JSON2ContentValues.parseComment(comment("c1", "s1", "2024-01-01 10:00:00")));
		// c9 belongs to s9, which the selection on the next line excludes, so the count is 2
		// although three comments exist.
		resolver().insert(FriendCircleProvider.INSERT_COMMENT_URI, JSON2ContentValues.parseComment(comment("c9", "s9", "2024-01-01 09:00:00")));
		Cursor c = resolver().query(FriendCircleProvider.QUERY_COMMENT_URI, null, "shareID = ?", new String[] { "s1" }, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The _id column carries the commentID, so the oldest comment, c1, is the first row.
		assertEquals("c1", c.getString(c.getColumnIndex("_id")));
		c.close();

		// INC_READ_COUNT takes the shareID in selectionArgs, with no values and no selection;
		// readCount 2 becomes viewNum 3.
		resolver().update(FriendCircleProvider.INC_READ_COUNT_URI, null, null, new String[] { "s1" });
		c = resolver().query(FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals("3", c.getString(c.getColumnIndex("viewNum")));
		c.close();

		// Only s9's comment matches the selection, so c1 and c2 remain and the unfiltered query
		// still counts 2.
		resolver().delete(FriendCircleProvider.DELETE_COMMENT_URI, "shareID = ?", new String[] { "s9" });
		c = resolver().query(FriendCircleProvider.QUERY_COMMENT_URI, null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();

		// The truncate empties both shares and comments, yet the note row stays: re-inserting s1
		// afterwards joins noteBookID b1 again.
		resolver().delete(FriendCircleProvider.TRUNCATE_NOTEINFO_URI, null, null);
		c = resolver().query(FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		c = resolver().query(FriendCircleProvider.QUERY_COMMENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		resolver().insert(FriendCircleProvider.INSERT_SHARE_URI, JSON2ContentValues.parseShare(share("s1", "n1", 1, 0)));
		c = resolver().query(FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals("the note row survived the truncate", "b1", c.getString(c.getColumnIndex("noteBookID")));
		c.close();

		// A path the provider does not match makes query return null rather than throw.
		assertNull(resolver().query(Uri.parse("content://com.solvatro.note/nothing"), null, null, null, null));
	}

	/**
	 * From a publishDate in year-month-day form, the row's dayText shows the two day digits, 07
	 * here; getView is called with no convertView so the adapter inflates a fresh row.
	 */
	@Test
	public void onePersonsRowShowsTheDayOfItsPublishDate() {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "publishDate" });
		c.addRow(new Object[] { 1, "2024-03-07 10:00" });
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		TextView day = (TextView) new SinglePersonItemAdapter(list.getContext(), c).getView(0, null, list).findViewById(R.id.dayText);
		assertEquals("07", day.getText().toString());
	}
}
