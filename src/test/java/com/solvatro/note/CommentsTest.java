/*
 * Runs a full comment exchange through the real screens against a server reached over HTTP.
 * Fixture posts a note and a share the way the app does. openFirstShare brings each user from
 * MainTab to the share's detail screen. controllerOf and follow turn each started intent into a
 * running activity, so every step depends on the one before. loginAs switches user, and comment
 * lists reload through pause and resume or a freshly built activity. The helpers type text, draw
 * strokes, render rows and count drawn pixels.
 */
package com.solvatro.note;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.ShareDao;
import com.solvatro.entity.Comment;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.view.BaseNote;
import com.solvatro.view.CustomIconMarginSpan;
import com.solvatro.view.MyNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15: B opens the note A shared with B, comments on it typed and handwritten, A replies, B deletes
 * B's own comment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsTest extends ShareTestBase {

	@Test
	public void bCommentsOnANoteASharedAndDeletesOwnComment() throws Exception {
		User a = register(unique("anna"));
		User b = register(unique("bert"));
		JSONObject note = Fixture.uploadNote(a, "Note for Bert", "Hello Bert", false);
		// isPublic is 0 and B is the only contact, so the note reaches B's received list and
		// nobody else.
		String shareID = Fixture.share(a, note, b, 0).getString("shareID");

		Activity shareTab = openFirstShare(b, R.id.rd_receivedshare, R.id.elv_receivesharelist);
		ShareDetailActivity detail = follow(shareTab, ShareDetailActivity.class);
		settle(1500);
		screenshot(detail.getWindow().getDecorView(), "j15-1-detail");

		// B: an empty comment is refused, then a typed one
		detail.findViewById(R.id.tv_signtag).performClick();
		// Peeking leaves the intent in place for controllerOf to consume next. The copy kept here
		// rebuilds B's comment screen later, after A has replied.
		Intent toComments = shadowOf(detail).peekNextStartedActivity();
		ActivityController<ShareCommentActivity> commentsB = controllerOf(detail, ShareCommentActivity.class);
		settle(800);
		// Empty text is refused with the check_comment toast, and the publish screen stays open.
		PublishCommentActivity publish = publish(commentsB.get(), "");
		assertEquals(publish.getString(R.string.check_comment), toast());
		assertFalse(publish.isFinishing());
		publish = publish(commentsB.get(), "Nice note");
		assertTrue(publish.isFinishing());

		// B: a handwritten comment, one second later at least (comments are ordered by their second)
		nextSecond();
		commentsB.get().findViewById(R.id.iv_add).performClick();
		publish = follow(commentsB.get(), PublishCommentActivity.class);
		// Twenty points run x from 60 to 174 in steps of 6, while y cycles 100, 108, 116, 124, 132
		// every five points: a zigzag drawn as one stroke.
		float[][] pts = new float[20][];
		for (int i = 0; i < 20; i++) {
			pts[i] = new float[] { 60 + i * 6, 100 + (i % 5) * 8 };
		}
		stroke(publish.findViewById(R.id.gesture), pts);
		// Advancing the main looper 600 ms lets work posted by the gesture view after the stroke
		// run before bitmapTables is counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		settle(200);
		assertEquals(1, ((MyNote) publish.findViewById(R.id.editcontent)).bitmapTables.size());
		publish.findViewById(R.id.iv_add).performClick();
		settle(800);
		assertTrue(publish.isFinishing());
		// Pause and resume reload the list. Newest comes first, so the handwritten comment is row
		// 0 and "Nice note" row 1.
		commentsB.pause().resume();
		settle(800);
		ListView lv = (ListView) commentsB.get().findViewById(R.id.lv_showcomment);
		assertEquals(2, lv.getAdapter().getCount());
		// A handwritten comment is stored as svg markup, a typed one as a plain txt element inside
		// bitmaps.
		assertTrue(comment(lv, 0).getCommentInfo().contains("<imgsvg><svg"));
		assertEquals("<txt>Nice note</txt>", between(comment(lv, 1).getCommentInfo(), "<bitmaps>", "</bitmaps>"));
		BaseNote handwritten = (BaseNote) row(lv, 0).findViewById(R.id.mn_comment);
		// The glyph shows as exactly one CustomIconMarginSpan within the row's first 100
		// characters.
		assertEquals(1, handwritten.getText().getSpans(0, 100, CustomIconMarginSpan.class).length);
		int dark = darkPixels(handwritten);
		assertTrue("the glyph is drawn: " + dark, dark > 20);
		screenshot(commentsB.get().getWindow().getDecorView(), "j15-2-comments-b");

		// A: my shares, the note, its comments; A replies to B's typed comment
		nextSecond();
		Activity shareTabA = openFirstShare(a, R.id.rd_myshare, R.id.elv_sharelist);
		ShareDetailActivity detailA = follow(shareTabA, ShareDetailActivity.class);
		settle(1000);
		detailA.findViewById(R.id.tv_signtag).performClick();
		ActivityController<ShareCommentActivity> commentsA = controllerOf(detailA, ShareCommentActivity.class);
		settle(800);
		ListView lvA = (ListView) commentsA.get().findViewById(R.id.lv_showcomment);
		assertEquals(2, lvA.getAdapter().getCount());
		// Opening the comments as the note's owner marks the share's comments read on this device.
		assertEquals(1, new ShareDao(detailA).getShare(localShare(shareTabA, shareID)).getCmtIsRead());
		// Row 1 is B's older, typed comment. Clicking it opens the reply screen, titled with the
		// reply string and the author's name.
		lvA.performItemClick(row(lvA, 1), 1, 1);
		publish = follow(commentsA.get(), PublishCommentActivity.class);
		assertEquals(publish.getString(R.string.reply) + b.getUserName(),
				((TextView) publish.findViewById(R.id.tv_title)).getText().toString());
		type(publish, "Thank you");
		publish.findViewById(R.id.iv_add).performClick();
		settle(800);
		assertTrue(publish.isFinishing());

		// B: three comments, A's reply first and without a delete control; B deletes "Nice note"
		loginAs(b);
		// Rebuilt from the intent saved earlier, now logged in as B, so the list loads afresh with
		// A's reply.
		commentsB = Robolectric.buildActivity(ShareCommentActivity.class, toComments).setup();
		settle(800);
		lv = (ListView) commentsB.get().findViewById(R.id.lv_showcomment);
		assertEquals(3, lv.getAdapter().getCount());
		Comment reply = comment(lv, 0);
		// A reply has type 1, and pid holds the name of the user replied to.
		assertEquals(1, reply.getCommentType());
		assertEquals(b.getUserName(), reply.getPid());
		assertTrue(((TextView) row(lv, 0).findViewById(R.id.tv_commentPeople)).getText().toString()
				.contains("回复" + b.getUserName()));
		// On B's screen, A's reply has no delete control, while row 2, B's oldest comment "Nice
		// note", has one.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.tv_commentDelete).getVisibility());
		assertEquals(View.VISIBLE, row(lv, 2).findViewById(R.id.tv_commentDelete).getVisibility());
		screenshot(commentsB.get().getWindow().getDecorView(), "j15-3-comments-b");
		row(lv, 2).findViewById(R.id.tv_commentDelete).performClick();
		// Deleting asks for confirmation first.
		dialogWith(R.id.textviewdialog_queding).findViewById(R.id.textviewdialog_queding).performClick();
		settle(1200);
		assertEquals(commentsB.get().getString(R.string.comment_delete_success), toast());
		lv = (ListView) commentsB.get().findViewById(R.id.lv_showcomment);
		assertEquals(2, lv.getAdapter().getCount());
		// What remains is A's reply and B's handwritten comment, still newest first.
		assertEquals("Thank you", between(comment(lv, 0).getCommentInfo(), "<txt>", "</txt>"));
		assertTrue(comment(lv, 1).getCommentInfo().contains("<imgsvg>"));

		// A: gone for A as well, and on the server
		loginAs(a);
		commentsA.pause().resume();
		settle(800);
		// lvA is the view kept since A first opened the screen; after resume its adapter holds two
		// comments.
		assertEquals(2, lvA.getAdapter().getCount());
		JSONObject onServer = post("share/share_getShareComments", "userStr", JSON.toJSONString(a), "shareStr",
				JSON.toJSONString(localShare(shareTabA, shareID)));
		assertEquals(2, onServer.getJSONArray("comments").size());
		// The server's comment count on the share follows the delete as well.
		assertEquals(2, onServer.getJSONObject("shareStr").getIntValue("commentCount"));
	}

	/**
	 * Logs the user in, opens the share tab, picks a list by its radio button and clicks the first note of its
	 * first group; returns the share tab.
	 */
	private static Activity openFirstShare(User user, int radio, int listId) throws Exception {
		loginAs(user);
		Activity mainTab = Robolectric.buildActivity(MainTab.class).setup().get();
		((RadioButton) mainTab.findViewById(R.id.hddd)).setChecked(true);
		settle(300);
		// MainTab is an ActivityGroup. The share tab is the child activity it shows once the radio
		// button is checked.
		Activity shareTab = ((ActivityGroup) mainTab).getLocalActivityManager().getCurrentActivity();
		((RadioButton) shareTab.findViewById(radio)).setChecked(true);
		settle(1500);
		ExpandableListView list = (ExpandableListView) shareTab.findViewById(listId);
		// Expanding group 0 and laying the list out at 480 by 800 creates its rows. Flat position
		// 0 is the group header and 1 its first child, the note clicked here.
		list.expandGroup(0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		return shareTab;
	}

	/** Opens PublishCommentActivity from the comment list, types text and presses done. */
	static PublishCommentActivity publish(Activity comments, String text) throws Exception {
		comments.findViewById(R.id.iv_add).performClick();
		PublishCommentActivity publish = follow(comments, PublishCommentActivity.class);
		type(publish, text);
		publish.findViewById(R.id.iv_add).performClick();
		settle(800);
		return publish;
	}

	/**
	 * Text is committed through the input connection, as a keyboard would do, so the view's own
	 * input handling runs. Focus is requested first.
	 */
	static void type(Activity a, String text) {
		MyNote edit = (MyNote) a.findViewById(R.id.editcontent);
		edit.requestFocus();
		edit.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
	}

	static Comment comment(ListView lv, int i) {
		return (Comment) lv.getAdapter().getItem(i);
	}

	/**
	 * Builds a fresh row rather than reading the ListView's children. It is measured at width 480
	 * with any height and laid out, so it can be queried and drawn.
	 */
	static View row(ListView lv, int i) {
		View v = lv.getAdapter().getView(i, null, lv);
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, 480, v.getMeasuredHeight());
		return v;
	}

	/** Pixels of the view drawn near black (the handwriting's colour). */
	static int darkPixels(View v) {
		// createBitmap needs a non-zero width and height, so v must already be laid out, as row
		// does.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		int dark = 0;
		for (int y = 0; y < bm.getHeight(); y++) {
			for (int x = 0; x < bm.getWidth(); x++) {
				int p = bm.getPixel(x, y);
				// A pixel counts when alpha is above 48 and no channel reaches 150. Opaque black
				// (0,0,0) counts; light grey (200,200,200) does not.
				if (Color.alpha(p) > 48 && Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))) < 150) {
					dark++;
				}
			}
		}
		return dark;
	}

	/**
	 * Takes the text after the first occurrence of from, up to the next to. Example:
	 * between("<bitmaps><txt>a</txt></bitmaps>", "<bitmaps>", "</bitmaps>") gives "<txt>a</txt>".
	 */
	static String between(String s, String from, String to) {
		int i = s.indexOf(from);
		return s.substring(i + from.length(), s.indexOf(to, i + from.length()));
	}

	/** The share as stored on this device. */
	static Share localShare(Activity context, String shareID) {
		Share s = new Share();
		s.setShareID(shareID);
		return new ShareDao(context).getShare(s);
	}

	/** Waits for the wall clock to reach the next second. */
	static void nextSecond() throws InterruptedException {
		long now = System.currentTimeMillis();
		// At 730 ms into a second it sleeps 1000 - 730 + 20 = 290 ms, landing 20 ms into the next
		// second.
		Thread.sleep(1000 - now % 1000 + 20);
	}

	/**
	 * Sends a down, then one move per further point 20 ms apart, then an up 10 ms after the last
	 * move. For 20 points the up comes at t + 390.
	 */
	static void stroke(View v, float[][] pts) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pts[0][0], pts[0][1], 0));
		for (int i = 1; i < pts.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, pts[i][0], pts[i][1], 0));
		}
		int n = pts.length - 1;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 20 + 10, MotionEvent.ACTION_UP, pts[n][0], pts[n][1], 0));
	}

	static <T extends Activity> ActivityController<T> controllerOf(Activity from, Class<T> type) {
		// Consumes the next started intent, checks that it targets type, and builds that activity
		// through setup. Each call therefore takes the intent after the one taken before.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	/** The stand-in server's side of a test: accounts, notes and shares posted as the app posts them. */
	static class Fixture {
		/** A note of user u with the given text (and a photo when withPhoto), its zip uploaded as the app uploads it. */
		static JSONObject uploadNote(User u, String title, String text, boolean withPhoto) throws Exception {
			String noteID = UUID.randomUUID().toString();
			// true asks fastjson for an ordered object, so the fields are posted in the order they
			// are put.
			JSONObject n = new JSONObject(true);
			n.put("noteID", noteID);
			n.put("noteBookID", "book-" + u.getUserID());
			n.put("userID", u.getUserID());
			n.put("title", title);
			n.put("createDate", "2024-01-02 03:04:05");
			n.put("lastModifyDate", "2024-01-02 03:04:05");
			n.put("pageContent", text);
			n.put("curSynVer", 1);
			n.put("backGround", "0");
			n.put("photoCount", withPhoto ? 1 : 0);
			ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(zipBytes);
			// The zip holds noteID/word.xml, with the text in bitmaps/txt markup, and, when
			// withPhoto is set, noteID/photo/p1.png.
			zip.putNextEntry(new ZipEntry(noteID + "/word.xml"));
			zip.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps><txt>" + text
					+ "</txt></bitmaps>").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			if (withPhoto) {
				zip.putNextEntry(new ZipEntry(noteID + "/photo/p1.png"));
				zip.write(png());
				zip.closeEntry();
			}
			zip.close();
			// The zip is uploaded before the note's record is posted.
			multipart("bigFileUpload/bigFileUpload_upload", u, noteID + ".zip", zipBytes.toByteArray());
			JSONArray notes = new JSONArray();
			notes.add(n);
			post("upload/upload", "userInfo", JSON.toJSONString(u), "uploadNoteinfos", notes.toJSONString());
			return n;
		}

		/** A 4x4 PNG. */
		static byte[] png() {
			android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
			// PNG is lossless, so compress ignores the quality of 100.
			bm.eraseColor(0xff3366cc);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}

		static void multipart(String action, User u, String fileName, byte[] data) throws Exception {
			// Each request gets a random boundary. Every text field becomes its own form-data
			// part, followed by the file part and a closing boundary ending in two dashes.
			String boundary = "----b" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String[][] fields = { { "userInfo", JSON.toJSONString(u) }, { "fileName", fileName }, { "partCount", "1" },
					{ "partIndex", "0" } };
			for (String[] f : fields) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1]
						+ "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/" + action + ".action")
					.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = c.getOutputStream();
			out.write(body.toByteArray());
			out.close();
			InputStream in = c.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			in.close();
			// The reply's result object carries error and errorMessage. An error becomes an
			// AssertionError naming the action.
			JSONObject result = JSON.parseObject(reply.toString("UTF-8")).getJSONObject("result");
			if (result.getBooleanValue("error")) {
				throw new AssertionError(action + ": " + result.getString("errorMessage"));
			}
		}

		/** owner shares the note with the contact (isPublic 1 also to the public); returns the share. */
		static JSONObject share(User owner, JSONObject note, User contact, int isPublic) throws Exception {
			JSONArray notes = new JSONArray();
			notes.add(note);
			JSONArray contacts = new JSONArray();
			// With no contact the contact list stays empty, so the share is reached only through
			// isPublic.
			if (contact != null) {
				JSONObject c = new JSONObject();
				c.put("userID", contact.getUserID());
				c.put("userName", contact.getUserName());
				contacts.add(c);
			}
			JSONObject book = new JSONObject();
			book.put("noteBookID", note.getString("noteBookID"));
			book.put("noteBookName", "Book of " + owner.getUserName());
			book.put("userID", owner.getUserID());
			JSONArray books = new JSONArray();
			books.add(book);
			JSONObject data = post("share/share_share", "noteInfos", notes.toJSONString(), "groups", "[]",
					"contactUsers", contacts.toJSONString(), "noteBookList", books.toJSONString(), "remark", "for you",
					"share", String.valueOf(isPublic), "userInfo", JSON.toJSONString(owner));
			// Returns the first share in the reply, the one made for this note.
			return data.getJSONArray("shares").getJSONObject(0);
		}
	}
}
