/*
 * Drives one account through two devices in a Robolectric test and checks that notebooks, notes
 * with their files, and tags move between them through the app's sync dialog and the server that
 * post reaches. A Device moves the sujiwang.db files, the note tree under FilePaths.BaseFileDre
 * and the "user" preferences aside on leave and back on enter, so only one device's state is live
 * at a time and enter and leave must alternate. The helpers register, log in, write and edit
 * notes, open the sync dialog from NoteActivity or HomeActivity, and return the dialog's text once
 * the is_syning flag drops.
 */
package com.solvatro.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;
import com.solvatro.model.PageModelInfo;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.MD5Util;
import com.solvatro.util.SaveNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: one account on two devices, kept alike through the sync dialog and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestBase {

	@Test
	public void twoDevicesShareNotebooksNotesAndTagsThroughSync() throws Exception {
		// System.nanoTime makes the user name differ on each run, so each run registers a new
		// account.
		String name = "sync" + System.nanoTime();
		register(name, "pw123456");
		// Each Device keeps its own id, which enter hands to setDeviceId; A's id is used again at
		// the end to take the sync lock as A.
		Device a = new Device("a1b2c3d4e5f6000a");
		Device b = new Device("a1b2c3d4e5f6000b");

		// 设备 A：登录，在两个笔记本里各写一条笔记，给一条加收藏，然后在笔记本页同步
		a.enter();
		login(name, "pw123456");
		User user = new UserDao(app()).getUser();
		assertEquals(name, user.getUserName());
		// The first two notebooks the DAO returns become work and life, so the new account must
		// start with at least two.
		List<NoteBook> booksA = new NoteBookDao(app()).getNoteBookList(user);
		NoteBook work = booksA.get(0);
		NoteBook life = booksA.get(1);
		String n1 = writeNote(user, work, "plan", "first text");
		String n2 = writeNote(user, life, "trip", "second text");
		Tag tag = new Tag();
		tag.setUserID(user.getUserID());
		tag.setTagName("keep");
		// The tag is made locally before the first sync, so it must travel to B along with the
		// notes.
		assertTrue(new TagDao(app()).addTags(tag, Collections.singleton(new NoteInfoDao(app()).getNoteInfoById(n1))));
		// The favorites-sync success message comes at the end of the dialog text, so finding it
		// shows that the whole sync ran.
		String textA = syncFromNotebooks();
		assertTrue(textA, textA.contains("收藏同步成功"));
		a.leave();

		// 设备 B（空）：登录后首页提示同步，点"开始同步"，得到同样的笔记本、笔记（连文件）和收藏
		b.enter();
		login(name, "pw123456");
		// An empty device that logs in gets need_syn set, and HomeActivity then opens the sync
		// dialog with the first-login-on-a-new-device message checked below.
		assertTrue(prefs().getBoolean("need_syn", false));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView info = dialogView(R.id.tv_syntransinfo);
		assertTrue(info.getText().toString(), info.getText().toString().contains("新设备第一次登录"));
		dialogView(R.id.start_button).performClick();
		String textB = waitForSync();
		assertTrue(textB, textB.contains("收藏同步成功"));
		// The flag is cleared once this first sync has finished.
		assertFalse(prefs().getBoolean("need_syn", true));
		home.finish();
		user = new UserDao(app()).getUser();
		List<NoteBook> booksB = new NoteBookDao(app()).getNoteBookList(user);
		// names gives sorted id=name pairs, so the order of the two DAO lists does not matter;
		// only the same ids and names do.
		assertEquals(names(booksA), names(booksB));
		NoteInfo got1 = new NoteInfoDao(app()).getNoteInfoById(n1);
		NoteInfo got2 = new NoteInfoDao(app()).getNoteInfoById(n2);
		assertEquals("plan", got1.getTitle());
		// This checks that n2 arrived in the same notebook id it had on A, not only that it
		// exists.
		assertEquals(life.getNoteBookID(), got2.getNoteBookID());
		assertTrue(word(user, got1).contains("first text"));
		assertTrue(word(user, got2).contains("second text"));
		List<Tag> tagsB = new TagDao(app()).getTagList(user, "all");
		assertEquals(1, tagsB.size());
		assertEquals("keep", tagsB.get(0).getTagName());
		// The one tag on B must link back to n1, the note tagged on A.
		assertEquals(n1, tagsB.get(0).getNoteTags().get(0).getNoteID());

		// B 改一条笔记并同步；A 删另一条并同步；B 再同步：两边一致
		editNote(user, got2, "trip", "second text, changed on B");
		syncFromNotebooks();
		b.leave();
		a.enter();
		// A marks n1 deleted by setting isDel to 1 and raising curSynVer by one, then saves it
		// through updateNoteInfoList before syncing.
		NoteInfo del = new NoteInfoDao(app()).getNoteInfoById(n1);
		del.setIsDel(1);
		del.setCurSynVer(del.getCurSynVer() + 1);
		assertTrue(new NoteInfoDao(app()).updateNoteInfoList(new HashSet<NoteInfo>(Collections.singleton(del))));
		String again = syncFromNotebooks();
		assertTrue(again, again.contains("收藏同步成功"));
		// A's sync also brought in B's edit of n2.
		assertTrue(word(user, new NoteInfoDao(app()).getNoteInfoById(n2)).contains("changed on B"));
		a.leave();
		b.enter();
		syncFromNotebooks();
		// After B syncs again, n1's record is gone, its note directory is removed and the keep tag
		// has no links left.
		assertNull(new NoteInfoDao(app()).getNoteInfoById(n1));
		assertFalse(new File(noteDir(user, got1)).exists());
		assertEquals(0, new TagDao(app()).getTagList(user, "all").get(0).getNoteTags().size());

		// 没有改动时再同步：什么都不用做
		String nothing = syncFromNotebooks();
		assertTrue(nothing, nothing.contains("本地笔记本已经是最新"));
		assertTrue(nothing, nothing.contains("本地收藏已经是最新，同步结束"));
		assertFalse(nothing, nothing.contains("正在压缩"));

		// A 正在同步（已取得锁）时 B 同步：得到"有其他设备正在同步"
		JSONObject holder = new JSONObject();
		holder.put("userID", user.getUserID());
		holder.put("phoneIdentify", a.id);
		post("/syn/syn_getNeedSyn.action", "userInfo", holder.toJSONString(), "noteBooks", "[]");
		String busy = syncFromNotebooks();
		assertTrue(busy, busy.contains("有其他设备正在同步,请稍后再试"));
		post("/sync/synctag_endSyncTag.action", "userInfo", holder.toJSONString(), "msg", "ok");
		// Removes A's stash, which still holds the database and note tree from A's last leave.
		FileUtil.deleteDirectory(a.stash.getPath());
	}

	// ---- 一个人会做的事 ----

	private void register(String name, String pwd) throws Exception {
		JSONObject u = new JSONObject();
		u.put("userName", name);
		// The server receives the MD5 of the password, as userIdOf sends it.
		u.put("password", MD5Util.md5(pwd));
		u.put("email", name + "@example.com");
		String reply = post("/user/user_add.action", "userInfo", u.toJSONString());
		// The reply is accepted only when result.error is false.
		assertFalse(reply, JSON.parseObject(reply).getJSONObject("result").getBooleanValue("error"));
	}

	private void login(String name, String pwd) throws Exception {
		Intent intent = new Intent(app(), LoginActivity.class);
		Bundle extras = new Bundle();
		// isExit=false is put in the extras before LoginActivity is built.
		extras.putBoolean("isExit", false);
		intent.putExtras(extras);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(name);
		EditText pw = (EditText) login.findViewById(R.id.login_pwd);
		pw.requestFocus();
		shadowOf(login).setCurrentFocus(pw);
		pw.setText(pwd);
		login.findViewById(R.id.login_btn).performClick();
		// The id comes from a direct login on the server, so the loop can wait for the row that
		// the app's own login writes to the local UserDao.
		String id = userIdOf(name);
		// Polls at most 100 times, calling settle(100) between checks, then settles 1000 more
		// before returning whether or not the row appeared.
		for (int i = 0; i < 100 && new UserDao(app()).getUserById(id) == null; i++) {
			settle(100);
		}
		settle(1000);
	}

	private String userIdOf(String name) throws Exception {
		// This always sends pw123456, whatever password login was given.
		String reply = post("/user/user_login.action", "userName", name, "password", MD5Util.md5("pw123456"));
		return JSON.parseObject(reply).getJSONObject("result").getJSONObject("data")
				.getJSONObject("userServer").getString("userID");
	}

	/** 像编辑器那样：建目录、存缩略图、SaveNote.save 写 word.xml 与记录 */
	private String writeNote(User user, NoteBook book, String title, String text) throws Exception {
		String id = UUID.randomUUID().toString();
		NoteInfo n = new NoteInfo();
		n.setUserID(user.getUserID());
		n.setNoteBookID(book.getNoteBookID());
		n.setNoteID(id);
		// Creates the note's directory under noteDir first, with a three-byte thumbnail_pic.jpg in
		// it, before SaveNote writes word.xml there.
		new File(noteDir(user, n)).mkdirs();
		Files.write(new File(noteDir(user, n), "thumbnail_pic.jpg").toPath(), new byte[] { 1, 2, 3 });
		// The notebook is read again so save gets its current subCurSynVer, not the value from the
		// list loaded earlier.
		NoteBook now = new NoteBookDao(app()).getNoteBook(book.getNoteBookID());
		assertTrue(SaveNote.save(app(), text, title, new Hashtable<String, PageModelInfo>(), true, id,
				book.getNoteBookID(), now.getSubCurSynVer(), user.getUserID(), 0, 0, 480, 800, 800, text.length(),
				0, 0, 0, 0));
		return id;
	}

	private void editNote(User user, NoteInfo n, String title, String text) {
		// The fifth argument is false here where writeNote passes true, and 0 takes the place of
		// the notebook's subCurSynVer.
		assertTrue(SaveNote.save(app(), text, title, new Hashtable<String, PageModelInfo>(), false, n.getNoteID(),
				n.getNoteBookID(), 0, user.getUserID(), 0, 0, 480, 800, 800, text.length(), 0, 0, 0, 0));
	}

	/** 笔记本页右上角的同步图标 */
	private String syncFromNotebooks() throws Exception {
		NoteActivity notes = Robolectric.buildActivity(NoteActivity.class).setup().get();
		notes.findViewById(R.id.iv_add).performClick();
		String text = waitForSync();
		notes.finish();
		return text;
	}

	/**
	 * Checks is_syning up to 300 times with settle(50) between checks, and asserts it ended; the
	 * button must read 同步结束 or 重试, so both a finished and a failed sync return the dialog text for
	 * the caller to inspect.
	 */
	private String waitForSync() throws Exception {
		for (int i = 0; i < 300; i++) {
			settle(50);
			if (!prefs().getBoolean("is_syning", false)) {
				break;
			}
		}
		settle(100);
		assertFalse("the sync ended", prefs().getBoolean("is_syning", false));
		TextView button = dialogView(R.id.start_button);
		String text = ((TextView) dialogView(R.id.tv_syntransinfo)).getText().toString();
		assertTrue(text, button.getText().toString().equals("同步结束") || button.getText().toString().equals("重试"));
		return text;
	}

	@SuppressWarnings("unchecked")
	private static <T extends android.view.View> T dialogView(int id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("the sync dialog is open", d);
		return (T) d.findViewById(id);
	}

	// ---- 两台设备 ----

	/** 一台设备：数据库文件、外部存储里的笔记目录、"user" 偏好和设备号；离开时挪到一边，回来时挪回 */
	private final class Device {
		final String id;
		/**
		 * A fresh directory beside DATA_DIR for each Device, so two devices never share a stash.
		 */
		final File stash = new File(DATA_DIR.getParentFile(), "device-" + UUID.randomUUID());
		/**
		 * Snapshot of the "user" preferences taken at leave; empty at first, so a device's first
		 * enter starts with cleared preferences.
		 */
		Map<String, ?> saved = new HashMap<String, Object>();

		Device(String id) {
			this.id = id;
		}

		/**
		 * freshDevice runs first and the note tree is deleted; then any stashed database files and
		 * tree are moved back into place.
		 */
		void enter() throws Exception {
			freshDevice();
			File tree = new File(FilePaths.BaseFileDre);
			FileUtil.deleteDirectory(tree.getPath());
			if (stash.isDirectory()) {
				for (File f : stash.listFiles()) {
					// The prefix match also takes SQLite's side files, which are named after the
					// database file.
					if (f.getName().startsWith("sujiwang.db")) {
						Files.move(f.toPath(), new File(DATA_DIR, f.getName()).toPath());
					}
				}
				File t = new File(stash, "tree");
				if (t.isDirectory()) {
					tree.getParentFile().mkdirs();
					Files.move(t.toPath(), tree.toPath());
				}
			}
			// Preferences are cleared and rebuilt from the snapshot: booleans, ints and longs keep
			// their type, other non-null values are written as strings.
			SharedPreferences.Editor ed = prefs().edit().clear();
			for (Map.Entry<String, ?> e : saved.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Boolean) {
					ed.putBoolean(e.getKey(), (Boolean) v);
				} else if (v instanceof Integer) {
					ed.putInt(e.getKey(), (Integer) v);
				} else if (v instanceof Long) {
					ed.putLong(e.getKey(), (Long) v);
				} else if (v != null) {
					ed.putString(e.getKey(), v.toString());
				}
			}
			ed.commit();
			setDeviceId(id);
		}

		void leave() throws Exception {
			// Calls settle(200) before anything is moved.
			settle(200);
			// Files.move throws if the target already exists; enter moves every database file and
			// the tree back out of the stash, so each leave finds those names free.
			stash.mkdirs();
			for (File f : DATA_DIR.listFiles()) {
				if (f.getName().startsWith("sujiwang.db")) {
					Files.move(f.toPath(), new File(stash, f.getName()).toPath());
				}
			}
			File tree = new File(FilePaths.BaseFileDre);
			if (tree.isDirectory()) {
				Files.move(tree.toPath(), new File(stash, "tree").toPath());
			}
			// The preferences are copied before clear, so the next enter can restore them.
			saved = new HashMap<String, Object>(prefs().getAll());
			prefs().edit().clear().commit();
		}
	}

	// ---- 小工具 ----

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	private static String noteDir(User user, NoteInfo n) {
		// Notes live at NOTE/userID/noteBookID/noteID; word and the deletion check in the test
		// rely on this layout.
		return FilePaths.NOTE + "/" + user.getUserID() + "/" + n.getNoteBookID() + "/" + n.getNoteID();
	}

	private static String word(User user, NoteInfo n) throws Exception {
		return new String(Files.readAllBytes(new File(noteDir(user, n), "word.xml").toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> names(List<NoteBook> books) {
		List<String> l = new ArrayList<String>();
		for (NoteBook b : books) {
			// Joins id and name so that a notebook with the right name but a different id still
			// fails the comparison.
			l.add(b.getNoteBookID() + "=" + b.getNoteBookName());
		}
		Collections.sort(l);
		return l;
	}

	/** 从测试直接向替身服务器发表单 */
	static String post(String action, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// HttpURLConnection throws here on an error status, so a failed request ends the test
		// instead of returning a body.
		java.io.InputStream in = c.getInputStream();
		java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns -1 at end of stream; the reply is decoded as UTF-8.
		for (int k; (k = in.read(buf)) > 0;) {
			reply.write(buf, 0, k);
		}
		in.close();
		return new String(reply.toByteArray(), StandardCharsets.UTF_8);
	}
}
