/*
 * Checks the rules that notebook and note sync relies on. These include which local rows each step
 * picks by comparing current and last-synced versions, and how a server reply is applied to
 * notebooks, notes and the user's version counters. They also cover how a note folder is zipped
 * and unzipped, and how a file is uploaded in parts. The DAO tests build their data with the
 * helpers at the bottom. localUser registers on the test server and logs in locally, book and note
 * write rows and files, and syn, ack and serverTag build the objects a server reply would carry.
 * The activity tests start a sync from NoteActivity's add button and read the sync dialog text.
 * They wait by polling the "is_syning" preference until it turns false.
 */
package com.solvatro.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.NoteTag;
import com.solvatro.entity.SynBook;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;
import com.solvatro.model.PageModelInfo;
import com.solvatro.util.Config;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpPaths;
import com.solvatro.util.MD5Util;
import com.solvatro.util.SaveNote;
import com.solvatro.util.UnZipUtil;
import com.solvatro.util.UploadFileService;
import com.solvatro.util.ZipUtil;
import com.solvatro.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules J12 rests on: local version comparisons, the server's answers, a note's zip, errors. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends AppTestBase {

	@Test
	public void localVersionsPickWhatEachStepSends() throws Exception {
		User u = localUser("rules-" + UUID.randomUUID(), null);
		NoteBookDao books = new NoteBookDao(app());
		NoteBook x = book(u, "x"), y = book(u, "y"), z = book(u, "z");
		// Acknowledging x, y and z at version 5 sets a baseline. The rename of y and the deletion
		// of z each raise curSynVer by one, so only those two differ from what was synced.
		assertTrue(books.updateLocalNoteBook(u, Arrays.asList(syn(x, 5), syn(y, 5), syn(z, 5)), null));
		y = books.getNoteBook(y.getNoteBookID());
		y.setNoteBookName("y2");
		y.setCurSynVer(y.getCurSynVer() + 1);
		books.update(y);
		z = books.getNoteBook(z.getNoteBookID());
		z.setIsDel(1);
		z.setCurSynVer(z.getCurSynVer() + 1);
		books.update(z);
		// FLAG_TERMSYNNEW returns only the locally changed y and z. FLAG_SERSYNNEW returns every
		// notebook, including the untouched x.
		assertEquals(ids(y.getNoteBookID(), z.getNoteBookID()), bookIds(books.getSynNoteBookList(u, HttpPaths.FLAG_TERMSYNNEW)));
		assertEquals(ids(x.getNoteBookID(), y.getNoteBookID(), z.getNoteBookID()),
				bookIds(books.getSynNoteBookList(u, HttpPaths.FLAG_SERSYNNEW)));

		NoteInfoDao notes = new NoteInfoDao(app());
		x = books.getNoteBook(x.getNoteBookID());
		// n1, n2 and n4 are acknowledged at 7, and n3 never is. Then n2 is saved again and n4 is
		// marked deleted with a raised version.
		String n1 = note(u, x, "synced"), n2 = note(u, x, "edited"), n3 = note(u, x, "new"), n4 = note(u, x, "deleted");
		x = books.getNoteBook(x.getNoteBookID());
		assertTrue(notes.updateLocalNoteInfo(x, Arrays.asList(ack(n1, 7), ack(n2, 7), ack(n4, 7)), null, null, null, null));
		assertTrue(SaveNote.save(app(), "edited again", "edited", new Hashtable<String, PageModelInfo>(), false, n2,
				x.getNoteBookID(), 0, u.getUserID(), 0, 0, 480, 800, 800, 12, 0, 0, 0, 0));
		NoteInfo gone = notes.getNoteInfoById(n4);
		gone.setIsDel(1);
		gone.setCurSynVer(gone.getCurSynVer() + 1);
		notes.updateNoteInfoList(new HashSet<NoteInfo>(Collections.singleton(gone)));
		List<NoteInfo> sync = new ArrayList<NoteInfo>(), upload = new ArrayList<NoteInfo>();
		List<File> files = new ArrayList<File>();
		notes.getSyncNoteInfoList(x, sync, upload, files);
		// To sync: the edited, new and deleted notes. To upload: only the edited and new ones,
		// because the deleted note needs no file. Their zips go under
		// NOTE/userID/bookID/upload/noteID.zip.
		assertEquals(ids(n2, n3, n4), noteIds(sync));
		assertEquals(ids(n2, n3), noteIds(upload));
		String up = FilePaths.NOTE + "/" + u.getUserID() + "/" + x.getNoteBookID() + "/upload/";
		assertEquals(new TreeSet<String>(Arrays.asList(up + n2 + ".zip", up + n3 + ".zip")), paths(files));
		upload.clear();
		files.clear();
		notes.getCustomUpdateFileList(x, upload, files);
		assertEquals(ids(n2, n3), noteIds(upload));

		TagDao tags = new TagDao(app());
		// Two server tags are applied with tagShareCurVer 1500: t1 linked to n1 and t2 with no
		// links. Straight after, no tag counts as "new".
		Tag t1 = serverTag(u.getUserID(), "t1", n1), t2 = serverTag(u.getUserID(), "t2", null);
		User server = new User();
		server.setUserID(u.getUserID());
		server.setTagShareCurVer(1500);
		assertTrue(tags.setServerTags(server, Arrays.asList(t1, t2)));
		assertTrue(tags.getTagList(u, "new").isEmpty());
		// Linking t1 to n3 and adding t3 makes exactly t1 and t3 "new". t1's links are now n1 and
		// n3, while t2 keeps none.
		assertTrue(tags.updateTags(t1, new HashSet<NoteInfo>(Collections.singleton(notes.getNoteInfoById(n3)))));
		Tag t3 = new Tag();
		t3.setUserID(u.getUserID());
		t3.setTagName("t3");
		assertTrue(tags.addTags(t3, null));
		List<Tag> changed = tags.getTagList(u, "new");
		assertEquals(Arrays.asList("t1", "t3"), tagNames(changed));
		assertEquals(ids(n1, n3), linkIds(changed.get(0)));
		List<Tag> all = tags.getTagList(u, "all");
		assertEquals(Arrays.asList("t1", "t2", "t3"), tagNames(all));
		assertEquals(0, all.get(1).getNoteTags().size());
		User after = new UserDao(app()).getUserById(u.getUserID());
		assertTrue("a tag change marks the user's tags as changed", after.getTagShareCurVer() > after.getTagShareLastVer());
	}

	@Test
	public void theServersAnswerIsAppliedWholeOrNotAtAll() throws Exception {
		User u = localUser("rules-" + UUID.randomUUID(), null);
		NoteBookDao books = new NoteBookDao(app());
		NoteInfoDao notes = new NoteInfoDao(app());
		NoteBook keep = book(u, "keep"), drop = book(u, "drop");
		String inDrop = note(u, books.getNoteBook(drop.getNoteBookID()), "in drop");
		NoteBook fresh = new NoteBook();
		fresh.setNoteBookID(UUID.randomUUID().toString());
		fresh.setUserID(u.getUserID());
		fresh.setNoteBookName("from server");
		fresh.setCurSynVer(1009);
		fresh.setIsDel(1); // 本地没有：插入
		NoteBook renamed = books.getNoteBook(keep.getNoteBookID());
		renamed.setNoteBookName("renamed");
		renamed.setCurSynVer(1011);
		renamed.setIsDel(0); // 本地已有：更新
		User server = new User();
		server.setUserID(u.getUserID());
		server.setNoteBookCurSynVer(1012);
		SynBook dropped = new SynBook();
		dropped.setNoteBookID(drop.getNoteBookID());
		dropped.setCurSynVer(2);
		dropped.setIsDel(1);
		// The reply deletes "drop" and its note, inserts "fresh" with isDel stored as 0, and
		// updates "keep". Each gets lastSynVer from the reply's curSynVer, and the user's notebook
		// versions become 1012.
		assertTrue(books.updateLocalNoteBook(server, Collections.singletonList(dropped), Arrays.asList(fresh, renamed)));
		// getNoteBook returns an object even for an unknown id, so a deleted notebook shows up as
		// a null id.
		assertNull(books.getNoteBook(drop.getNoteBookID()).getNoteBookID());
		assertNull(notes.getById(inDrop));
		NoteBook f = books.getNoteBook(fresh.getNoteBookID());
		assertEquals(0, f.getIsDel());
		assertEquals(1009, f.getLastSynVer());
		NoteBook k = books.getNoteBook(keep.getNoteBookID());
		assertEquals("renamed", k.getNoteBookName());
		assertEquals(1011, k.getLastSynVer());
		User me = new UserDao(app()).getUserById(u.getUserID());
		assertEquals(1012, me.getNoteBookCurSynVer());
		assertEquals(1012, me.getNoteBookLastSynVer());

		k = books.getNoteBook(keep.getNoteBookID());
		String a = note(u, k, "a"), b = note(u, k, "b");
		k = books.getNoteBook(keep.getNoteBookID());
		// A note id that exists nowhere locally is placed in the last argument.
		NoteInfo missing = ack(UUID.randomUUID().toString(), 1);
		NoteBook reply = new NoteBook();
		reply.setNoteBookID(k.getNoteBookID());
		reply.setSubCurSynVer(1030);
		assertFalse("a note in the list that is not here rolls everything back",
				notes.updateLocalNoteInfo(reply, Collections.singletonList(ack(a, 1020)), null, null, null,
						Collections.singletonList(missing)));
		// Because the whole call failed, the acknowledgement of a at 1020 was not kept either.
		assertEquals(0, notes.getNoteInfoById(a).getLastSynVer());

		NoteInfo del = notes.getNoteInfoById(b);
		NoteInfo add = notes.getNoteInfoById(a);
		// "add" is a's row under a fresh random id, so it stands for a note this device does not
		// have yet.
		add.setNoteID(UUID.randomUUID().toString());
		add.setCurSynVer(1025);
		// With every listed note present, the call succeeds. a is acknowledged at 1020, b's row
		// and folder are removed, add is stored at 1025, and the book's sub versions both become
		// 1030.
		assertTrue(notes.updateLocalNoteInfo(reply, Collections.singletonList(ack(a, 1020)),
				Collections.singletonList(del), Collections.singletonList(add), null,
				Arrays.asList(ack(a, 0), ack(add.getNoteID(), 0))));
		assertEquals(1020, notes.getNoteInfoById(a).getLastSynVer());
		assertEquals(1020, notes.getNoteInfoById(a).getCurSynVer());
		assertNull(notes.getById(b));
		assertFalse(new File(FilePaths.NOTE + "/" + u.getUserID() + "/" + k.getNoteBookID() + "/" + b).exists());
		assertEquals(1025, notes.getNoteInfoById(add.getNoteID()).getLastSynVer());
		k = books.getNoteBook(keep.getNoteBookID());
		assertEquals(1030, k.getSubCurSynVer());
		assertEquals(1030, k.getSubLastSynVer());
	}

	@Test
	public void aNoteZipsUnderItsIdAndUnzipsBackButNeverOutsideItsFolder() throws Exception {
		File root = Files.createTempDirectory("zipnote").toFile();
		String id = UUID.randomUUID().toString();
		File dir = new File(root, "book/" + id);
		new File(dir, "photo").mkdirs();
		new File(dir, "audio").mkdirs();
		Files.write(new File(dir, "word.xml").toPath(), "<bitmaps><txt>hi</txt></bitmaps>".getBytes(StandardCharsets.UTF_8));
		byte[] photo = new byte[5000];
		new Random(1).nextBytes(photo);
		Files.write(new File(dir, "photo/a.jpg").toPath(), photo);
		List<Message> got = new ArrayList<Message>();
		// Replies from ZipUtil and UnZipUtil come back as Messages on the main looper. got.get(0),
		// get(1) and get(2) are the replies from the three runs, in order.
		Handler h = recorder(got);
		File zip = new File(root, "book/upload/" + id + ".zip");
		zip.getParentFile().mkdirs();
		ZipUtil z = new ZipUtil(dir.getPath(), zip.getPath(), h, new CountDownLatch(1), HttpPaths.FLAG_NOTEINFO_SERVERNEW);
		z.start();
		z.join();
		// The worker threads have ended, but their messages are only handled once the main looper
		// runs.
		settle(50);
		assertEquals(1, got.get(0).what);
		assertEquals(2, got.get(0).getData().getInt("handlertype"));
		ZipFile zf = new ZipFile(zip);
		List<String> entries = new ArrayList<String>();
		for (ZipEntry e : Collections.list(zf.entries())) {
			entries.add(e.getName());
		}
		zf.close();
		Collections.sort(entries);
		assertEquals(Arrays.asList(id + "/audio/", id + "/photo/a.jpg", id + "/word.xml"), entries);

		File other = new File(root, "device2/book");
		UnZipUtil un = new UnZipUtil(zip.getPath(), other.getPath(), h, "title");
		un.start();
		un.join();
		settle(50);
		assertEquals(1, got.get(1).what);
		assertEquals(zip.getPath(), got.get(1).getData().getString("unzipfilepath"));
		assertArrayEquals(photo, Files.readAllBytes(new File(other, id + "/photo/a.jpg").toPath()));
		assertTrue(new File(other, id + "/word.xml").isFile());
		assertTrue(new File(other, id + "/audio").isDirectory());

		File evil = new File(root, "evil.zip");
		// A single entry named "../escaped.txt" would land beside the target folder if it were
		// extracted as named.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil));
		out.putNextEntry(new ZipEntry("../escaped.txt"));
		out.write(1);
		out.closeEntry();
		out.close();
		un = new UnZipUtil(evil.getPath(), new File(root, "target").getPath(), h, "t");
		un.start();
		un.join();
		settle(50);
		// what 0 means the unzip failed, and no file may appear outside the target.
		assertEquals(0, got.get(2).what);
		assertFalse(new File(root, "escaped.txt").exists());
		FileUtil.deleteDirectory(root.getPath());
	}

	@Test
	public void aZipLargerThanOnePartArrivesWhole() throws Exception {
		User u = localUser("rules-" + UUID.randomUUID(), null);
		File f = new File(Files.createTempDirectory("part").toFile(), UUID.randomUUID() + ".zip");
		byte[] bytes = new byte[2500];
		new Random(2).nextBytes(bytes);
		Files.write(f.toPath(), bytes);
		Map<String, String> params = new HashMap<String, String>();
		params.put("userInfo", JSON.toJSONString(u));
		int part = Config.partSize;
		Config.partSize = 1000;
		try {
			assertTrue(new UploadFileService(f.getPath(), params).upload());
		} finally {
			Config.partSize = part;
		}
		// The server stages the reassembled file under staging/userID/fileName, and it must match
		// the original byte for byte.
		File staged = new File(server().dir(), "staging/" + u.getUserID() + "/" + f.getName());
		assertArrayEquals(bytes, Files.readAllBytes(staged.toPath()));

		// With userInfo set to "null", the server refuses a part, and upload() must report false.
		params.put("userInfo", "null");
		assertFalse("a refused part makes the upload fail", new UploadFileService(f.getPath(), params).upload());
	}

	@Test
	public void anUnfinishedSyncElsewhereAsksFirstAndCanBeTakenOver() throws Exception {
		String name = "rules-" + UUID.randomUUID();
		User u = localUser(name, null);
		JSONObject other = new JSONObject();
		other.put("userID", u.getUserID());
		other.put("phoneIdentify", "another-device");
		SyncTest.post("/syn/syn_getNeedSyn.action", "userInfo", other.toJSONString(), "noteBooks", "[]");
		ageLock(u.getUserID());

		NoteActivity notes = Robolectric.buildActivity(NoteActivity.class).setup().get();
		notes.findViewById(R.id.iv_add).performClick();
		// The sync dialog is captured before settling, because the question dialog then becomes
		// the latest one.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		settle(1000);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("上次有其他设备的未完成得同步记录，是否继续同步？",
				((TextView) ask.findViewById(R.id.textviewdialog_content)).getText().toString());
		ask.findViewById(R.id.textviewdialog_quxiao).performClick();
		settle(200);
		// Declining leaves no sync running, and the first dialog's log ends with the stop line.
		assertFalse(prefs().getBoolean("is_syning", true));
		assertTrue(syncText(first), syncText(first).endsWith("停止同步\n"));

		notes.findViewById(R.id.iv_add).performClick();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		settle(1000);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textviewdialog_queding).performClick();
		waitSync();
		assertTrue(syncText(second), syncText(second).contains("收藏同步成功"));
		String reply = SyncTest.post("/syn/syn_getNeedSyn.action", "userInfo", other.toJSONString(), "noteBooks", "[]");
		// Once this device's sync has finished, the other device's request must get the reply the
		// test expects for a free lock.
		assertEquals("the other device now finds the lock free", 4,
				JSON.parseObject(reply).getJSONObject("result").getJSONObject("data").getIntValue("synMsg"));
	}

	@Test
	public void aNoteWhoseFileIsMissingStopsTheSyncAndIsNotHalfStored() throws Exception {
		String name = "rules-" + UUID.randomUUID();
		User u = localUser(name, null);
		NoteBook nb = book(u, "trips");
		String id = note(u, new NoteBookDao(app()).getNoteBook(nb.getNoteBookID()), "lost");
		NoteActivity notes = Robolectric.buildActivity(NoteActivity.class).setup().get();
		notes.findViewById(R.id.iv_add).performClick();
		waitSync();
		assertTrue(syncText(ShadowAlertDialog.getLatestAlertDialog()), syncText(ShadowAlertDialog.getLatestAlertDialog()).contains("收藏同步成功"));
		notes.finish();
		File zip = new File(server().dir(), "files/notes/" + u.getUserID() + "/" + nb.getNoteBookID() + "/" + id + ".zip");
		assertTrue(zip.delete());

		// 同一账号的另一台空设备
		freshDevice();
		// The note folders and preferences are wiped and a different device id is set, so the
		// server treats this as another device.
		FileUtil.deleteDirectory(FilePaths.BaseFileDre);
		prefs().edit().clear().commit();
		setDeviceId("a1b2c3d4e5f600ff");
		localUser(name, u.getUserID());
		notes = Robolectric.buildActivity(NoteActivity.class).setup().get();
		notes.findViewById(R.id.iv_add).performClick();
		waitSync();
		String text = syncText(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(text, text.contains("下载失败，退出同步"));
		NoteBook here = new NoteBookDao(app()).getNoteBook(nb.getNoteBookID());
		assertEquals("the notebook itself came over", "trips", here.getNoteBookName());
		// subLastSynVer staying 0 means the notebook's notes will be fetched again on the next
		// sync.
		assertEquals(0, here.getSubLastSynVer());
		assertNull(new NoteInfoDao(app()).getById(id));
	}

	// ---- 准备 ----

	/** 服务器上的账号（id 为空时注册一个）以及本机已登录的同一用户，像登录那样版本清零 */
	private static User localUser(String name, String userID) throws Exception {
		// A null userID registers the name on the server first, and the new id is read from the
		// reply's result.data.
		if (userID == null) {
			JSONObject in = new JSONObject();
			in.put("userName", name);
			in.put("password", MD5Util.md5("pw"));
			String reply = SyncTest.post("/user/user_add.action", "userInfo", in.toJSONString());
			userID = JSON.parseObject(reply).getJSONObject("result").getJSONObject("data").getString("userID");
		}
		User u = new User();
		u.setUserID(userID);
		u.setUserName(name);
		u.setPassword(MD5Util.md5("pw"));
		u.setIsLogin(1);
		// Only one local user may be logged in, so every login is cleared before this row is added
		// with isLogin 1.
		new UserDao(app()).clearLoginState();
		assertTrue(new UserDao(app()).add(u));
		return u;
	}

	private static NoteBook book(User u, String name) {
		NoteBook b = new NoteBook();
		b.setUserID(u.getUserID());
		b.setNoteBookName(name);
		assertTrue(new NoteBookDao(app()).add(b));
		return b;
	}

	/**
	 * Makes the note's folder first and then saves the note with the book's current subCurSynVer.
	 * Returns the new random note id.
	 */
	private static String note(User u, NoteBook b, String title) throws Exception {
		String id = UUID.randomUUID().toString();
		new File(FilePaths.NOTE + "/" + u.getUserID() + "/" + b.getNoteBookID() + "/" + id).mkdirs();
		assertTrue(SaveNote.save(app(), title + " text", title, new Hashtable<String, PageModelInfo>(), true, id,
				b.getNoteBookID(), b.getSubCurSynVer(), u.getUserID(), 0, 0, 480, 800, 800, 4, 0, 0, 0, 0));
		return id;
	}

	/**
	 * A reply entry acknowledging the notebook at the given version, as not deleted.
	 */
	private static SynBook syn(NoteBook b, int ver) {
		SynBook s = new SynBook();
		s.setNoteBookID(b.getNoteBookID());
		s.setCurSynVer(ver);
		s.setIsDel(0);
		return s;
	}

	/**
	 * An acknowledgement entry for a note at the given version, with page number 1.
	 */
	private static NoteInfo ack(String noteID, int ver) {
		NoteInfo n = new NoteInfo();
		n.setNoteID(noteID);
		n.setCurSynVer(ver);
		n.setPageNumber(1);
		return n;
	}

	private static Tag serverTag(String userID, String name, String noteID) {
		Tag t = new Tag();
		t.setTagID(UUID.randomUUID().toString());
		t.setTagName(name);
		t.setUserID(userID);
		// The day digit comes from the name's second character, so "t1" and "t2" get creation
		// times a day apart. Any name used here needs a digit in that place.
		t.setCreateDate("2020-01-0" + name.charAt(1) + " 10:00:00");
		t.setCurSynVer(1400);
		t.setSubCurSynVer(1401);
		List<NoteTag> links = new ArrayList<NoteTag>();
		if (noteID != null) {
			NoteTag nt = new NoteTag();
			nt.setNoteTagID(UUID.randomUUID().toString());
			nt.setNoteID(noteID);
			nt.setTagID(t.getTagID());
			links.add(nt);
		}
		t.setNoteTags(links);
		return t;
	}

	/** 把服务器上该用户的同步锁拨到很久以前（替身服务器的内部状态） */
	@SuppressWarnings("unchecked")
	private static void ageLock(String userID) throws Exception {
		StubServer s = server();
		Field f = StubServer.class.getDeclaredField("store");
		f.setAccessible(true);
		Object store = f.get(s);
		Field l = store.getClass().getDeclaredField("syncLocks");
		l.setAccessible(true);
		synchronized (store) {
			((Map<String, JSONObject>) l.get(store)).get(userID).put("time", 0L);
		}
	}

	/**
	 * The handler keeps a copy of each message, because the looper recycles the original once
	 * handleMessage returns.
	 */
	private static Handler recorder(final List<Message> got) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message copy = Message.obtain(msg);
				got.add(copy);
			}
		};
	}

	/**
	 * Polls up to 200 times at 50 ms until "is_syning" turns false, then fails if a sync is still
	 * marked running.
	 */
	private static void waitSync() throws Exception {
		settle(100);
		for (int i = 0; i < 200 && prefs().getBoolean("is_syning", false); i++) {
			settle(50);
		}
		settle(100);
		assertFalse(prefs().getBoolean("is_syning", false));
	}

	private static String syncText(AlertDialog d) {
		return ((TextView) d.findViewById(R.id.tv_syntransinfo)).getText().toString();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/**
	 * Sorted sets let the assertions ignore order and duplicates.
	 */
	private static TreeSet<String> ids(String... ids) {
		return new TreeSet<String>(Arrays.asList(ids));
	}

	private static TreeSet<String> bookIds(List<NoteBook> l) {
		TreeSet<String> s = new TreeSet<String>();
		for (NoteBook b : l) {
			s.add(b.getNoteBookID());
		}
		return s;
	}

	private static TreeSet<String> noteIds(List<NoteInfo> l) {
		TreeSet<String> s = new TreeSet<String>();
		for (NoteInfo n : l) {
			s.add(n.getNoteID());
		}
		return s;
	}

	private static TreeSet<String> paths(List<File> l) {
		TreeSet<String> s = new TreeSet<String>();
		for (File f : l) {
			s.add(f.getPath());
		}
		return s;
	}

	/**
	 * Unlike the id helpers, this keeps list order, so the tests also check the order of the tags.
	 */
	private static List<String> tagNames(List<Tag> l) {
		List<String> s = new ArrayList<String>();
		for (Tag t : l) {
			s.add(t.getTagName());
		}
		return s;
	}

	private static TreeSet<String> linkIds(Tag t) {
		TreeSet<String> s = new TreeSet<String>();
		for (NoteTag nt : t.getNoteTags()) {
			s.add(nt.getNoteID());
		}
		return s;
	}
}
