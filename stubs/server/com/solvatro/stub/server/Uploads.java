// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): bigFileUpload_upload and upload.action.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件：分块上传 bigFileUpload_upload、分享前的提交 upload.action，
 * 以及笔记 zip 的提交（同步上传也用）。静态下载在 StubServer.serveFile。
 */
final class Uploads {
	private Uploads() {
	}

	static void register(StubServer s) {
		final Store st = s.store;

		// 分块：file（二进制）、fileName、partCount、partIndex（0 起，缺省 0），其余为转发的参数（userInfo 等）
		s.on("bigFileUpload/bigFileUpload_upload", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String fileName = r.s("fileName");
			if (fileName != null) {
				fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
			}
			if (fileName == null || !fileName.matches("[0-9A-Za-z-]+\\.zip")) {
				throw new Fail("文件名无效");
			}
			byte[] chunk = r.files.get("file");
			if (chunk == null) {
				throw new Fail("缺少文件");
			}
			int count = Math.max(1, r.i("partCount", 1));
			int index = r.i("partIndex", 0);
			if (index < 0 || index >= count) {
				throw new Fail("分块序号无效");
			}
			File dir = new File(st.stagingDir, u.getString("userID"));
			dir.mkdirs();
			Files.write(new File(dir, fileName + ".part" + index).toPath(), chunk);
			boolean complete = true;
			for (int i = 0; i < count; i++) {
				if (!new File(dir, fileName + ".part" + i).isFile()) {
					complete = false;
				}
			}
			if (complete) {
				File whole = new File(dir, fileName);
				OutputStream out = new FileOutputStream(whole);
				try {
					for (int i = 0; i < count; i++) {
						File part = new File(dir, fileName + ".part" + i);
						out.write(Files.readAllBytes(part.toPath()));
						part.delete();
					}
				} finally {
					out.close();
				}
			}
			JSONObject data = new JSONObject(true);
			data.put("path", "staging/" + u.getString("userID") + "/" + fileName);
			data.put("fileName", fileName);
			data.put("complete", complete);
			return data;
		});

		// 分享前上传的笔记：提交暂存的 zip，更新笔记资料（不动笔记本的 subCurSynVer）
		s.on("upload/upload", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONArray in = r.a("uploadNoteinfos");
			for (int i = 0; i < in.size(); i++) {
				JSONObject ni = in.getJSONObject(i);
				if (!staged(st, userID, ni.getString("noteID")).isFile()) {
					throw new Fail("文件上传不完整：" + ni.getString("noteID"));
				}
			}
			for (int i = 0; i < in.size(); i++) {
				JSONObject ni = in.getJSONObject(i);
				JSONObject n = upsertNote(st, ni, userID, Store.in(ni, "curSynVer"));
				commit(st, n);
			}
			JSONObject data = new JSONObject();
			data.put("path", "");
			return data;
		});
	}

	static File staged(Store st, String userID, String noteID) {
		return new File(new File(st.stagingDir, userID), noteID + ".zip");
	}

	static File noteDir(Store st, JSONObject n) {
		return new File(st.notesDir, n.getString("userID") + "/" + n.getString("noteBookID") + "/" + n.getString("noteID"));
	}

	static File noteZip(Store st, JSONObject n) {
		return new File(st.notesDir, n.getString("userID") + "/" + n.getString("noteBookID") + "/" + n.getString("noteID") + ".zip");
	}

	/**
	 * 按客户端的 NoteInfo 新建或更新服务器上的笔记资料；保留服务器的 isDel 与文件信息。
	 * 换了笔记本时把已有文件一起挪过去。
	 */
	static JSONObject upsertNote(Store st, JSONObject client, String userID, int curSynVer) throws IOException {
		String id = client.getString("noteID");
		JSONObject n = st.notes.get(id);
		JSONObject v = Store.noteView(client);
		v.put("userID", userID);
		v.put("curSynVer", curSynVer);
		v.put("lastSynVer", curSynVer);
		v.put("isSyn", 0);
		if (n == null) {
			v.put("isDel", 0);
			v.put("hasZip", false);
			v.put("photos", new JSONArray());
			v.put("audios", new JSONArray());
			st.notes.put(id, v);
			return v;
		}
		if (!Store.eq(n.getString("noteBookID"), v.getString("noteBookID"))) {
			moveFiles(st, n, v.getString("noteBookID"));
		}
		v.put("isDel", Store.in(n, "isDel"));
		for (String k : v.keySet()) {
			n.put(k, v.get(k));
		}
		return n;
	}

	/** 把笔记的 zip 与解压目录挪到另一个笔记本下 */
	static void moveFiles(Store st, JSONObject n, String newBookID) throws IOException {
		File oldZip = noteZip(st, n);
		File oldDir = noteDir(st, n);
		JSONObject moved = new JSONObject();
		moved.putAll(n);
		moved.put("noteBookID", newBookID);
		File newZip = noteZip(st, moved);
		File newDir = noteDir(st, moved);
		newZip.getParentFile().mkdirs();
		if (oldZip.isFile()) {
			Files.move(oldZip.toPath(), newZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (oldDir.isDirectory()) {
			deleteTree(newDir);
			Files.move(oldDir.toPath(), newDir.toPath());
		}
	}

	/**
	 * 提交暂存的 zip：移到 notes/&lt;userID&gt;/&lt;noteBookID&gt;/&lt;noteID&gt;.zip，检查后解压到同名目录，
	 * 记下 photo/ 与 audio/ 下的文件。没有暂存文件时返回 false。
	 */
	static boolean commit(Store st, JSONObject n) throws IOException {
		String noteID = n.getString("noteID");
		File src = staged(st, n.getString("userID"), noteID);
		if (!src.isFile()) {
			return false;
		}
		byte[] zip = Files.readAllBytes(src.toPath());
		List<String> photos = new ArrayList<String>();
		List<String> audios = new ArrayList<String>();
		// 先检查：每个条目都在 <noteID>/ 之下
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				String rel = relName(e.getName(), noteID);
				if (rel == null) {
					throw new Fail("压缩包内容无效");
				}
				if (!e.isDirectory() && rel.startsWith("photo/")) {
					photos.add(rel);
				} else if (!e.isDirectory() && rel.startsWith("audio/")) {
					audios.add(rel);
				}
			}
		} finally {
			zin.close();
		}
		File zipFile = noteZip(st, n);
		File dir = noteDir(st, n);
		zipFile.getParentFile().mkdirs();
		Files.move(src.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		deleteTree(dir);
		dir.mkdirs();
		zin = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			ZipEntry e;
			byte[] buf = new byte[8192];
			while ((e = zin.getNextEntry()) != null) {
				String rel = relName(e.getName(), noteID);
				File f = new File(dir, rel);
				if (e.isDirectory() || rel.isEmpty()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					int k;
					while ((k = zin.read(buf)) > 0) {
						out.write(buf, 0, k);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
		n.put("hasZip", true);
		JSONArray pa = new JSONArray();
		pa.addAll(photos);
		JSONArray aa = new JSONArray();
		aa.addAll(audios);
		n.put("photos", pa);
		n.put("audios", aa);
		return true;
	}

	/** 附件路径串，如 photo/a.jpg,photo/b.jpg；没有时为 null */
	static String joined(JSONObject n, String key) {
		JSONArray a = n == null ? null : n.getJSONArray(key);
		if (a == null || a.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.size(); i++) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(a.getString(i));
		}
		return sb.toString();
	}

	/** 条目名去掉 "<noteID>/" 前缀；不在其下或含 ".." 时为 null */
	private static String relName(String name, String noteID) {
		name = name.replace('\\', '/');
		if (!name.startsWith(noteID + "/") && !name.equals(noteID)) {
			return null;
		}
		String rel = name.length() > noteID.length() ? name.substring(noteID.length() + 1) : "";
		for (String seg : rel.split("/")) {
			if (seg.equals("..")) {
				return null;
			}
		}
		return rel;
	}

	static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		f.delete();
	}

	/** 删除笔记在服务器上的文件 */
	static void deleteFiles(Store st, JSONObject n) {
		noteZip(st, n).delete();
		deleteTree(noteDir(st, n));
		n.put("hasZip", false);
		n.put("photos", new JSONArray());
		n.put("audios", new JSONArray());
	}
}
