/*
 * Serves the share feed, its comments and cached notes from a local SQLite file through a
 * ContentProvider. Each request is routed by its path segment through sUriMatcher. onCreate copies
 * the bundled raw database to DBManager.DB_PATH on first run and then opens it. query reads shares
 * joined to notes, or comments. insert replaces rows by id, delete clears or filters rows, and
 * update edits shares or bumps a read count.
 */
package com.solvatro.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.solvatro.dao.DBManager;
import com.solvatro.note.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FriendCircleProvider extends ContentProvider {
	private static final String AUTHORITY = "com.solvatro.note";
	public static final Uri FRIEND_CIRCLE_URI = Uri.parse("content://"
			+ AUTHORITY);
	public static final Uri QUERY_SHARE_URI = Uri.parse("content://"
			+ AUTHORITY + "/query_share");
	public static final Uri INSERT_SHARE_URI = Uri.parse("content://"
			+ AUTHORITY + "/insert_share");
	public static final Uri UPDATE_SHARE_URI = Uri.parse("content://"
			+ AUTHORITY + "/update_share");
	public static final Uri DELETE_SHARE_URI = Uri.parse("content://"
			+ AUTHORITY + "/delete_share");
	public static final Uri INC_READ_COUNT_URI = Uri.parse("content://"
			+ AUTHORITY + "/inc_read_count");
	public static final Uri QUERY_COMMENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/query_comment");
	public static final Uri INSERT_COMMENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/insert_comment");
	public static final Uri DELETE_COMMENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/delete_comment");
	public static final Uri INSERT_NOTEINFO_URI = Uri.parse("content://"
			+ AUTHORITY + "/insert_noteinfo");

	public static final Uri TRUNCATE_NOTEINFO_URI = Uri.parse("content://"
			+ AUTHORITY + "/truncate_noteinfo");

	public static final String QUERY_SHARE = "query_share";
	public static final String INSERT_SHARE = "insert_share";
	public static final String UPDATE_SHARE = "update_share";
	public static final String DELETE_SHARE = "delete_share";
	private static final String INC_READ_COUNT = "inc_read_count";
	private static final String QUERY_COMMENT = "query_comment";
	private static final String INSERT_COMMENT = "insert_comment";
	private static final String DELETE_COMMENT = "delete_comment";
	private static final String INSERT_NOTEINFO = "insert_noteinfo";
	private static final String TRUNCATE_NOTEINFO = "truncate_noteinfo";
	private static final int QUERY_SHARE_ID = 1;
	private static final int INSERT_SHARE_ID = 2;
	private static final int QUERY_COMMENT_ID = 3;
	private static final int INSERT_COMMENT_ID = 4;
	private static final int INSERT_NOTEINFO_ID = 5;
	private static final int TRUNCATE_NOTEINFO_ID = 6;
	private static final int UPDATE_SHARE_ID = 7;
	private static final int DELETE_SHARE_ID = 8;
	private static final int DELETE_COMMENT_ID = 9;
	private static final int INC_READ_COUNT_ID = 10;

	/**
	 * Unknown paths match NO_MATCH and fall into each switch's default, so query returns null and
	 * the write methods do nothing.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, QUERY_SHARE, QUERY_SHARE_ID);
		sUriMatcher.addURI(AUTHORITY, INSERT_SHARE, INSERT_SHARE_ID);
		sUriMatcher.addURI(AUTHORITY, UPDATE_SHARE, UPDATE_SHARE_ID);
		sUriMatcher.addURI(AUTHORITY, DELETE_SHARE, DELETE_SHARE_ID);
		sUriMatcher.addURI(AUTHORITY, INC_READ_COUNT, INC_READ_COUNT_ID);
		sUriMatcher.addURI(AUTHORITY, INSERT_NOTEINFO, INSERT_NOTEINFO_ID);
		sUriMatcher.addURI(AUTHORITY, TRUNCATE_NOTEINFO, TRUNCATE_NOTEINFO_ID);
		sUriMatcher.addURI(AUTHORITY, QUERY_COMMENT, QUERY_COMMENT_ID);
		sUriMatcher.addURI(AUTHORITY, INSERT_COMMENT, INSERT_COMMENT_ID);
		sUriMatcher.addURI(AUTHORITY, DELETE_COMMENT, DELETE_COMMENT_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		
		String dbFile;

		dbFile = DBManager.DB_PATH + "/" + "sujiwang.db";

		// Copy the bundled database on first start
		if (!(new File(dbFile).exists())) {


			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = getContext().getResources().openRawResource(
						R.raw.sujiwang);
				fos = new FileOutputStream(dbFile);
				// Copies in chunks of up to 400000 bytes until read reports end of stream.
				byte[] buffer = new byte[400000];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				closeQuietly(fos);
				closeQuietly(is);
				new File(dbFile).delete();
			}
		}

		// Opens whatever file is at dbFile. If none is there, an empty in-memory database is used
		// so that the copy is tried again on the next start.
		if (new File(dbFile).exists()) {
			db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		} else {
			db = SQLiteDatabase.create(null);
		}
		// Reports success even when the copy failed and an empty database is in use.
		return true;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;
		switch (sUriMatcher.match(uri)) {
		case QUERY_SHARE_ID:
			// The share id is aliased to _id as Android cursor adapters expect. The left join
			// keeps shares whose note is not stored locally, with the note columns null, and the
			// newest showIndex comes first.
			String sql = "select a.shareID as _id, a.shareID, a.noteOwnerName as userName , a.noteOwnerID , "
					+ "a.remarkname , a.userhead, a.usertheme , "
					+ "b.[title] as noteTitle, a.shareDescription as userMark , b.pageContent , b.userID, b.noteBookID, "
					+ "a.noteID , a.createDate as publishDate, a.noteInfoTwo as noteDesc , "
					+ "a.commentCount as commentNum, a.readCount as viewNum , a.noteImgUrl as imgUrls, a.noteAudio as audioUrls "
					+ "\t, a.showIndex as showIndex" + "  from Share as a "
					+ "left join NoteInfo as b on a.[noteID] = b.[noteID] "
					+ " order by showIndex desc ";

			cursor = db.rawQuery(sql, null);
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_SHARE_URI);
			break;
		case QUERY_COMMENT_ID:
			// commentID becomes _id and pid becomes replyTo; the caller's selection filters rows,
			// which come back oldest createDate first.
			String[] commentColums = { "commentID as _id", "pid as replyTo",
					"shareID", "noteOwnerID", "noteID", "userID", "userName",
					"commentType", "commentInfo", "createDate" };
			cursor = db.query("Comment", commentColums,
					selection, selectionArgs, null, null, "createDate");
			cursor.setNotificationUri(getContext().getContentResolver(),
					QUERY_COMMENT_URI);
			break;
		default:
			break;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Existing rows with the same id are replaced
		switch (sUriMatcher.match(uri)) {
		case INSERT_SHARE_ID:
			// Example: shareID "s1" deletes any existing "s1" row and then inserts, giving a
			// replace; a null or empty id skips the delete and only inserts.
			String shareID = values.getAsString("shareID");
			if (shareID != null && !"".equals(shareID)) {
				db.delete("Share", "shareID = ?", new String[] { shareID });
			}
			db.insert("Share", " ", values);
			break;
		case INSERT_COMMENT_ID:
			String commentID = values.getAsString("commentID");
			if (commentID != null && !"".equals(commentID)) {
				db.delete("Comment", "commentID = ? ", new String[] { commentID });
			}
			db.insert("Comment", "", values);
			break;
		case INSERT_NOTEINFO_ID:
			String noteID = values.getAsString("noteID");
			if (noteID != null && !"".equals(noteID)) {
				db.delete("NoteInfo", "noteID = ?", new String[] { noteID });
			}
			db.insert("NoteInfo", " ", values);
			break;
		default:
			break;
		}

		// Returns the request URI itself, not a URI of the new row.
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		switch (sUriMatcher.match(uri)) {
		// Empties the Share and Comment tables; NoteInfo rows are left in place.
		case TRUNCATE_NOTEINFO_ID:
			db.execSQL("delete  from Share");
			db.execSQL("delete  from Comment");
			break;
		case DELETE_SHARE_ID:
			// SQLite matches table names without regard to case, so "share" and "comment" reach
			// the Share and Comment tables.
			db.delete("share", selection, selectionArgs);
			break;
		case DELETE_COMMENT_ID:
			db.delete("comment", selection, selectionArgs);
			break;
		default:
			break;
		}

		// Always reports 0 rows, whatever was deleted.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		switch (sUriMatcher.match(uri)) {
		case UPDATE_SHARE_ID:
			db.update("Share", values, selection, selectionArgs);
			break;
		case INC_READ_COUNT_ID:
			// selectionArgs must hold exactly one value, the shareID bound to the single
			// placeholder.
			String sql = "update share set readCount = readCount + 1 where shareID =  ?";
			db.execSQL(sql, selectionArgs);
			break;
		default:
			break;

		}

		// Always reports 0 rows, whatever was updated.
		return 0;
	}

}
