package com.solvatro.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ShareToAdapter;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.model.PageModelInfo;
import com.solvatro.util.RecordBookUtil;
import com.solvatro.util.SaveNote;
import com.solvatro.entity.User;
import com.solvatro.util.MD5Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Users on the stand-in server, switching the logged-in user on the device, and finding the
 * dialogs the share and friend screens open.
 */
public abstract class ShareTestBase extends AppTestBase {
	private static final AtomicInteger SEQ = new AtomicInteger();

	/** A name no other test in this JVM uses. */
	protected static String unique(String prefix) {
		return prefix + System.nanoTime() % 100000 + SEQ.incrementAndGet();
	}

	/** Posts a form to the stand-in server and returns result.data; fails on an error reply. */
	protected static JSONObject post(String action, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/" + action + ".action").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		in.close();
		JSONObject result = JSON.parseObject(bytes.toString("UTF-8")).getJSONObject("result");
		if (result.getBooleanValue("error")) {
			throw new AssertionError(action + ": " + result.getString("errorMessage"));
		}
		return result.getJSONObject("data");
	}

	/** Registers a user on the stand-in server (user_add, as RegisterActivity posts it). */
	protected static User register(String name) throws Exception {
		JSONObject info = new JSONObject();
		info.put("userName", name);
		info.put("password", MD5Util.md5("123456"));
		info.put("email", name + "@example.com");
		return JSON.parseObject(post("user/user_add", "userInfo", info.toJSONString()).toJSONString(), User.class);
	}

	/** Owner adds the other user as a contact on the server (contacts_add, as FriendActivity posts it). */
	protected static void addContact(User owner, User other) throws Exception {
		JSONObject c = new JSONObject();
		c.put("userName", other.getUserName());
		c.put("createUserID", owner.getUserID());
		post("contacts/contacts_add", "contact", c.toJSONString());
	}

	/** GETs a static file of the stand-in server. */
	protected static byte[] download(String path) throws Exception {
		InputStream in = new URL(server().baseUrl() + "/" + path).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * Makes the user the logged-in one on this device as LoginActivity does: drops the previous
	 * user's cached public shares and writes the User row.
	 */
	protected static void loginAs(User server) {
		WelApplication app = (WelApplication) RuntimeEnvironment.getApplication();
		app.getPublicshares().clear();
		app.getPublicComments().clear();
		app.getPublicNoteInfos().clear();
		UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
		dao.clearLoginState();
		User user = JSON.parseObject(JSON.toJSONString(server), User.class);
		user.setIsLogin(1);
		user.setMyShareCurVer(0);
		user.setRecShareCurVer(0);
		if (dao.getUserById(user.getUserID()) == null) {
			user.setGroupCurVer(0);
			user.setNoteBookCurSynVer(0);
			user.setNoteBookLastSynVer(0);
			user.setTagShareCurVer(0);
			user.setTagShareLastVer(0);
			user.setContactsCurVer(0);
			dao.add(user);
		} else {
			dao.update(user, "loginNet");
		}
	}

	/** Gives the user the default notebooks, as the first login does, and returns the first. */
	protected static NoteBook firstBook(User user) {
		Context ctx = RuntimeEnvironment.getApplication();
		RecordBookUtil books = new RecordBookUtil(ctx);
		books.insertDefaultRecordBooks(books.createDefaultRecordBooks(ctx, user));
		return new NoteBookDao(ctx).getNoteBookList(user).get(0);
	}

	/** Writes a new note with typed text, as the editor saves a new page and then its content. */
	protected static NoteInfo writeNote(User user, NoteBook book, String title, String text) {
		Context ctx = RuntimeEnvironment.getApplication();
		NoteInfo page = SaveNote.saveNewPage(ctx, new NoteBookDao(ctx).getNoteBook(book.getNoteBookID()),
				user.getUserID(), 480, 800, 800);
		SaveNote.save(ctx, text, title, new Hashtable<String, PageModelInfo>(), false, page.getNoteID(),
				book.getNoteBookID(), 0, user.getUserID(), 0, 0, 480, 800, 800, text.length(), 0, 0, 0, 0);
		return new NoteInfoDao(ctx).getNoteInfoById(page.getNoteID());
	}

	/** Ticks a note in ShareToOtherActivity's list of notes to share. */
	protected static void pickNote(ExpandableListView notes, NoteInfo note) {
		ShareToAdapter adapter = (ShareToAdapter) notes.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((NoteInfo) adapter.getChild(g, c)).getNoteID().equals(note.getNoteID())) {
					((CheckBox) adapter.getChildView(g, c, false, null, notes).findViewById(R.id.cb_info)).setChecked(true);
					return;
				}
			}
		}
		throw new AssertionError("note not listed: " + note.getTitle());
	}

	protected static boolean listed(ExpandableListView notes, NoteInfo note) {
		ShareToAdapter adapter = (ShareToAdapter) notes.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((NoteInfo) adapter.getChild(g, c)).getNoteID().equals(note.getNoteID())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Ticks the named rows of a contact list in a dialog. */
	protected static void tick(ListView contacts, String... names) {
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			Contacts c = (Contacts) contacts.getAdapter().getItem(i);
			if (java.util.Arrays.asList(names).contains(c.getUserName())) {
				((CheckBox) contacts.getAdapter().getView(i, null, contacts).findViewById(R.id.cb_member)).setChecked(true);
			}
		}
	}

	/**
	 * The logged-in user shares a note the way J13 does: share tab, add, tick the note, the share
	 * button, tick the contacts (or public) in the dialog, confirm.
	 */
	protected static void shareThroughApp(NoteInfo note, boolean isPublic, String... contactNames) throws Exception {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.iv_add).performClick();
		ShareToOtherActivity to = follow(share, ShareToOtherActivity.class);
		pickNote((ExpandableListView) to.findViewById(R.id.elv_sharebook), note);
		to.findViewById(R.id.iv_add).performClick();
		settle(800);
		Dialog who = dialogWith(R.id.sharemem_lvcountry);
		tick((ListView) who.findViewById(R.id.sharemem_lvcountry), contactNames);
		((CheckBox) who.findViewById(R.id.sharemem_public)).setChecked(isPublic);
		who.findViewById(R.id.sharemem_sure).performClick();
		settle(2500);
		org.junit.Assert.assertEquals(to.getString(R.string.share_success), toast());
	}

	/** Builds (create, start, resume, visible) the activity that `from` started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The newest showing dialog that holds the view. */
	protected static Dialog dialogWith(int viewId) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return d;
			}
		}
		throw new AssertionError("no dialog showing view " + viewId);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Long-presses a row of an expandable list as the list itself reports it. */
	protected static void longPress(ExpandableListView list, int flatPosition) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getAdapter().getView(flatPosition, null, list);
		long id = list.getAdapter().getItemId(flatPosition);
		list.getOnItemLongClickListener().onItemLongClick(list, row, flatPosition, id);
	}
}
