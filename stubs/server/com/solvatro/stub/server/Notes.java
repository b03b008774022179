// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): the note_* actions.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 同步之外的笔记操作：note_*（有分享的笔记的删除、移动，分享前的上传核对，打开分享的笔记，删除笔记本）。
 */
final class Notes {
	private Notes() {
	}

	static void register(StubServer s) {
		final Store st = s.store;

		// 删除有分享的笔记
		s.on("note/note_deleteNoteInfo", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONArray in = r.a("noteInfoStr");
			for (int i = 0; i < in.size(); i++) {
				JSONObject n = st.notes.get(in.getJSONObject(i).getString("noteID"));
				if (n == null || !Store.eq(n.getString("userID"), userID) || Store.in(n, "isDel") == 1) {
					continue;
				}
				st.markNoteDeleted(n);
				JSONObject b = st.notebooks.get(n.getString("noteBookID"));
				if (b != null) {
					b.put("subCurSynVer", st.nextSeq());
				}
			}
			JSONObject data = new JSONObject();
			data.put("userStr", Store.userView(u));
			return data;
		});

		// 把有分享的笔记移到另一个笔记本：新 id，分享、评论、收藏跟着走
		s.on("note/note_moveNoteInfo", r -> {
			JSONObject ni = r.o("noteInfo");
			JSONObject to = r.o("newNoteInfoStr");
			if (ni == null || to == null) {
				throw new Fail("参数错误");
			}
			JSONObject u = st.userById(ni.getString("userID"));
			String userID = u.getString("userID");
			String oldID = ni.getString("noteID");
			JSONObject old = st.notes.get(oldID);
			if (old != null && !Store.eq(old.getString("userID"), userID)) {
				throw new Fail("没有权限");
			}
			String newID = to.getString("noteID");
			if (newID == null || st.notes.containsKey(newID)) {
				newID = Store.uuid();
			}
			String newBook = to.getString("noteBookID");
			JSONObject moved = new JSONObject(true);
			if (old != null) {
				moved.putAll(old);
			} else {
				moved.putAll(Store.noteView(ni));
				moved.put("userID", userID);
				moved.put("hasZip", false);
				moved.put("photos", new JSONArray());
				moved.put("audios", new JSONArray());
			}
			moved.put("noteID", newID);
			moved.put("noteBookID", newBook);
			moved.put("isDel", 0);
			moved.put("curSynVer", st.nextSeq());
			moved.put("lastSynVer", Store.in(moved, "curSynVer"));
			if (old != null) {
				moveNoteFiles(st, old, moved);
			}
			st.notes.put(newID, moved);
			for (JSONObject sh : st.where(st.shares, "noteID", oldID)) {
				sh.put("noteID", newID);
			}
			for (JSONObject d : st.where(st.shareDetails, "noteID", oldID)) {
				d.put("noteID", newID);
			}
			for (JSONObject c : st.where(st.comments, "noteID", oldID)) {
				c.put("noteID", newID);
			}
			for (JSONObject t : st.tags.values()) {
				JSONArray links = t.getJSONArray("noteTags");
				for (int i = 0; links != null && i < links.size(); i++) {
					if (Store.eq(links.getJSONObject(i).getString("noteID"), oldID)) {
						links.getJSONObject(i).put("noteID", newID);
					}
				}
			}
			if (old != null) {
				st.markNoteDeleted(old);
				JSONObject ob = st.notebooks.get(old.getString("noteBookID"));
				if (ob != null) {
					ob.put("subCurSynVer", st.nextSeq());
				}
			}
			JSONObject nb = st.notebooks.get(newBook);
			if (nb != null) {
				nb.put("subCurSynVer", st.nextSeq());
			}
			u.put("myShareCurVer", st.nextSeq());
			JSONObject data = new JSONObject();
			data.put("newnoteID", newID);
			return data;
		});

		// 分享前：哪些同步过又改过的笔记服务器没有最新内容
		s.on("note/note_getNeedUploadInfo", r -> {
			st.needUser(r, "userInfo");
			JSONArray in = r.a("needCheckNoteInfo");
			JSONArray out = new JSONArray();
			for (int i = 0; i < in.size(); i++) {
				JSONObject c = in.getJSONObject(i);
				JSONObject n = st.notes.get(c.getString("noteID"));
				if (n == null || !Boolean.TRUE.equals(n.getBoolean("hasZip"))
						|| Store.in(n, "curSynVer") != Store.in(c, "curSynVer")) {
					out.add(c);
				}
			}
			JSONObject data = new JSONObject();
			data.put("noteInfos", out);
			return data;
		});

		// 打开分享的笔记：可见性检查，阅读数与已读；终端已有这一版时 data 为 null
		s.on("note/note_getNoteInfo", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONObject c = r.o("noteInfoStr");
			JSONObject n = c == null ? null : st.notes.get(c.getString("noteID"));
			if (n == null || Store.in(n, "isDel") == 1) {
				throw new Fail("笔记不存在或已被删除");
			}
			boolean owner = Store.eq(n.getString("userID"), userID);
			boolean visible = owner;
			for (JSONObject sh : st.where(st.shares, "noteID", n.getString("noteID"))) {
				if (st.canSee(sh, userID)) {
					visible = true;
					if (!owner) {
						sh.put("readCount", Store.in(sh, "readCount") + 1);
					}
					for (JSONObject d : st.where(st.shareDetails, "shareID", sh.getString("shareID"))) {
						if (Store.in(d, "flag") == 1 && Store.eq(d.getString("groupUserID"), userID)
								|| Store.in(d, "flag") == 0 && st.groupIdsOf(userID).contains(d.getString("groupID"))) {
							d.put("isRead", 1);
						}
					}
				}
			}
			if (!visible) {
				throw new Fail("没有权限查看该笔记");
			}
			int serverVer = Store.in(n, "curSynVer");
			if (c.getString("userID") != null && c.getString("noteBookID") != null
					&& (Store.in(c, "lastSynVer") == serverVer || Store.in(c, "curSynVer") == serverVer)) {
				return null;
			}
			return Store.noteView(n);
		});

		// 删除含有分享笔记的笔记本
		s.on("note/note_deleteNoteBook", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONObject in = r.o("noteBookStr");
			String bookID = in == null ? null : in.getString("noteBookID");
			JSONObject b = bookID == null ? null : st.notebooks.get(bookID);
			if (b != null && Store.eq(b.getString("userID"), userID)) {
				if (Store.in(b, "isDel") == 0) {
					st.markBookDeleted(b);
				}
			} else {
				for (JSONObject n : st.where(st.notes, "noteBookID", bookID)) {
					if (Store.eq(n.getString("userID"), userID) && Store.in(n, "isDel") == 0) {
						st.markNoteDeleted(n);
					}
				}
			}
			u.put("noteBookCurSynVer", st.nextSeq());
			u.put("myShareCurVer", st.nextSeq());
			JSONObject data = new JSONObject();
			data.put("userStr", Store.userView(u));
			return data;
		});
	}

	/** 把笔记的 zip 改名为新 id（条目前缀一起改）放到新笔记本下，解压目录也挪过去 */
	private static void moveNoteFiles(Store st, JSONObject old, JSONObject moved) throws IOException {
		File oldZip = Uploads.noteZip(st, old);
		File oldDir = Uploads.noteDir(st, old);
		File newZip = Uploads.noteZip(st, moved);
		File newDir = Uploads.noteDir(st, moved);
		String oldID = old.getString("noteID");
		String newID = moved.getString("noteID");
		newZip.getParentFile().mkdirs();
		if (oldZip.isFile()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(oldZip.toPath())));
			ZipOutputStream zout = new ZipOutputStream(buf);
			try {
				ZipEntry e;
				byte[] b = new byte[8192];
				while ((e = zin.getNextEntry()) != null) {
					String name = e.getName().replace('\\', '/');
					if (name.startsWith(oldID)) {
						name = newID + name.substring(oldID.length());
					}
					zout.putNextEntry(new ZipEntry(name));
					int k;
					while ((k = zin.read(b)) > 0) {
						zout.write(b, 0, k);
					}
					zout.closeEntry();
				}
			} finally {
				zin.close();
				zout.close();
			}
			Files.write(newZip.toPath(), buf.toByteArray());
			oldZip.delete();
		}
		if (oldDir.isDirectory()) {
			Uploads.deleteTree(newDir);
			Files.move(oldDir.toPath(), newDir.toPath());
		}
	}
}
