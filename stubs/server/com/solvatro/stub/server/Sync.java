// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): the syn_* and syncnoteinfo_* actions.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 同步：笔记本 syn_*，笔记 syncnoteinfo_*，以及同步锁。
 */
final class Sync {
	private Sync() {
	}

	static void register(StubServer s) {
		final Store st = s.store;

		// 第一步：比较版本，缓存终端的全部笔记本 L
		s.on("syn/syn_getNeedSyn", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			String userID = u.getString("userID");
			String term = info.getString("phoneIdentify");
			st.syncBookLists.put(userID + "\n" + term, r.a("noteBooks"));
			int lock = st.lockState(userID, term);
			int msg = lock != 0 ? lock : needSyn(st, u, info, st.syncBookLists.get(userID + "\n" + term));
			if (lock == 0) {
				st.lockTake(userID, term);
			}
			JSONObject data = new JSONObject();
			data.put("synMsg", msg);
			return data;
		});

		// 别的终端未完成的同步之后"继续"：接管锁，用缓存的 L 重新比较
		s.on("syn/syn_contrastSynVer", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			String userID = u.getString("userID");
			String term = info.getString("phoneIdentify");
			st.lockTake(userID, term);
			JSONArray l = st.syncBookLists.get(userID + "\n" + term);
			JSONObject data = new JSONObject();
			data.put("synMsg", needSyn(st, u, info, l == null ? new JSONArray() : l));
			return data;
		});

		s.on("syn/syn_startBookSyn", r -> startBookSyn(st, r, false));
		s.on("syn/syn_startBookServerSyn", r -> startBookSyn(st, r, true));

		s.on("syn/syn_updateSynState", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			st.lockTouch(u.getString("userID"), info.getString("phoneIdentify"));
			return new JSONObject();
		});

		// 笔记同步开始：每个终端笔记本一项，按终端的顺序
		s.on("syncnoteinfo/syncnoteinfo_startNoteInfoSyn", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			String userID = u.getString("userID");
			st.lockTouch(userID, info.getString("phoneIdentify"));
			JSONArray in = r.a("notebookinfos");
			JSONArray out = new JSONArray();
			for (int i = 0; i < in.size(); i++) {
				JSONObject c = in.getJSONObject(i);
				String id = c.getString("noteBookID");
				JSONObject b = st.notebooks.get(id);
				int clientSubCur = Store.in(c, "subCurSynVer");
				int clientSubLast = Store.in(c, "subLastSynVer");
				int flag;
				if (b == null) {
					b = Store.bookView(c);
					b.put("userID", userID);
					if (b.getString("createDate") == null) {
						b.put("createDate", Store.now());
					}
					b.put("curSynVer", st.nextSeq());
					b.put("subCurSynVer", 0);
					b.put("isDel", 0);
					st.notebooks.put(id, b);
					flag = clientSubCur > clientSubLast ? 1 : 0;
				} else if (Store.in(b, "isDel") == 1 || !Store.eq(b.getString("userID"), userID)) {
					flag = 0;
				} else if (Store.in(b, "subCurSynVer") != clientSubLast) {
					flag = 2;
				} else {
					flag = clientSubCur > clientSubLast ? 1 : 0;
				}
				JSONObject view = Store.bookView(b);
				view.put("subLastSynVer", clientSubLast);
				view.put("lastSynVer", Store.in(c, "lastSynVer"));
				view.put("isDel", 0);
				JSONObject e = new JSONObject(true);
				e.put("noteBook", view);
				e.put("synFlag", flag);
				out.add(e);
			}
			if (out.isEmpty()) {
				JSONObject nb = new JSONObject(true);
				nb.put("noteBookID", "");
				nb.put("noteBookName", "");
				nb.put("userID", userID);
				JSONObject e = new JSONObject(true);
				e.put("noteBook", nb);
				e.put("synFlag", 0);
				out.add(e);
			}
			JSONObject data = new JSONObject();
			data.put("notebooksyninfos", out);
			return data;
		});

		// 终端较新（synFlag 1）：接收终端的改动
		s.on("syncnoteinfo/syncnoteinfo_updateServiceDateSync", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			String userID = u.getString("userID");
			st.lockTouch(userID, info.getString("phoneIdentify"));
			JSONObject nb = r.o("notebook");
			JSONObject b = ownBook(st, nb, userID);
			int before = Store.in(b, "subCurSynVer");
			boolean unseen = before != Store.in(nb, "subLastSynVer");
			JSONArray cup = new JSONArray();
			JSONArray cdel = new JSONArray();
			JSONArray all = new JSONArray();
			boolean changed = false;
			JSONArray in = r.a("syncnoteinfos");
			for (int i = 0; i < in.size(); i++) {
				JSONObject n = in.getJSONObject(i);
				JSONObject sn = st.notes.get(n.getString("noteID"));
				if (sn != null && !Store.eq(sn.getString("userID"), userID)) {
					continue;
				}
				if (Store.in(n, "isDel") == 1) {
					if (sn != null && Store.in(sn, "isDel") == 0) {
						st.markNoteDeleted(sn);
						changed = true;
					}
					cdel.add(n);
				} else {
					sn = Uploads.upsertNote(st, n, userID, st.nextSeq());
					sn.put("isDel", 0);
					Uploads.commit(st, sn);
					cup.add(Store.noteView(sn));
					all.add(Store.noteView(sn));
					changed = true;
				}
			}
			if (changed) {
				b.put("subCurSynVer", st.nextSeq());
			}
			JSONObject view = Store.bookView(b);
			// 终端没见过的服务器改动：回一个对不上的值，下次同步走服务器较新
			view.put("subCurSynVer", unseen ? Store.in(nb, "subLastSynVer") : Store.in(b, "subCurSynVer"));
			JSONObject data = new JSONObject(true);
			data.put("notebook", view);
			data.put("cupnoteinfos", cup);
			data.put("cdelnoteinfos", cdel);
			data.put("noteinfos", all);
			return data;
		});

		// 服务器较新或两边都改了（synFlag 2）：逐条对账
		s.on("syncnoteinfo/syncnoteinfo_compareNoteInfoData", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			String userID = u.getString("userID");
			st.lockTouch(userID, info.getString("phoneIdentify"));
			JSONObject nb = r.o("notebook");
			JSONObject b = ownBook(st, nb, userID);
			String bookID = b.getString("noteBookID");
			JSONArray update = new JSONArray();
			JSONArray del = new JSONArray();
			JSONArray add = new JSONArray();
			JSONArray updateall = new JSONArray();
			Map<String, JSONObject> live = new LinkedHashMap<String, JSONObject>();
			Set<String> clientIds = new HashSet<String>();
			boolean changed = false;
			JSONArray in = r.a("syncnoteinfos");
			for (int i = 0; i < in.size(); i++) {
				JSONObject n = in.getJSONObject(i);
				String id = n.getString("noteID");
				clientIds.add(id);
				JSONObject sn = st.notes.get(id);
				if (sn != null && !Store.eq(sn.getString("userID"), userID)) {
					continue;
				}
				int cur = Store.in(n, "curSynVer");
				int last = Store.in(n, "lastSynVer");
				boolean serverDeleted = sn != null && Store.in(sn, "isDel") == 1;
				if (Store.in(n, "isDel") == 1) {
					if (sn != null && !serverDeleted) {
						st.markNoteDeleted(sn);
						changed = true;
					}
					del.add(n);
				} else if (last == 0 || cur != last) {
					if (serverDeleted && last > 0) {
						del.add(n);
					} else {
						sn = Uploads.upsertNote(st, n, userID, st.nextSeq());
						sn.put("isDel", 0);
						Uploads.commit(st, sn);
						update.add(Store.noteView(sn));
						live.put(id, Store.noteView(sn));
						changed = true;
					}
				} else if (sn == null) {
					live.put(id, n);
				} else if (serverDeleted || !Store.eq(sn.getString("noteBookID"), bookID)) {
					del.add(n);
				} else if (Store.in(sn, "curSynVer") != last && Boolean.TRUE.equals(sn.getBoolean("hasZip"))) {
					updateall.add(Store.noteView(sn));
					live.put(id, Store.noteView(sn));
				} else {
					live.put(id, Store.noteView(sn));
				}
			}
			for (JSONObject sn : st.where(st.notes, "noteBookID", bookID)) {
				if (!clientIds.contains(sn.getString("noteID")) && Store.in(sn, "isDel") == 0
						&& Store.eq(sn.getString("userID"), userID) && Boolean.TRUE.equals(sn.getBoolean("hasZip"))) {
					add.add(Store.noteView(sn));
					live.put(sn.getString("noteID"), Store.noteView(sn));
				}
			}
			if (changed) {
				b.put("subCurSynVer", st.nextSeq());
			}
			JSONArray all = new JSONArray();
			all.addAll(live.values());
			JSONObject data = new JSONObject(true);
			data.put("notebook", Store.bookView(b));
			data.put("update", update);
			data.put("del", del);
			data.put("add", add);
			data.put("updateall", updateall);
			data.put("noteinfos", all);
			return data;
		});

		// 一个笔记本的笔记同步结束
		s.on("syncnoteinfo/syncnoteinfo_endNoteInfoSync", r -> {
			JSONObject nb = r.o("notebookinfo");
			String userID = nb == null ? null : nb.getString("userID");
			JSONObject lock = userID == null ? null : st.syncLocks.get(userID);
			if (lock != null) {
				st.lockTouch(userID, lock.getString("terminal"));
			}
			return new JSONObject();
		});
	}

	private static JSONObject ownBook(Store st, JSONObject nb, String userID) {
		JSONObject b = nb == null ? null : st.notebooks.get(nb.getString("noteBookID"));
		if (b == null || !Store.eq(b.getString("userID"), userID)) {
			throw new Fail("笔记本不存在");
		}
		return b;
	}

	/** 0 不需要同步，3 终端有新改动，4 服务器有新改动 */
	static int needSyn(Store st, JSONObject u, JSONObject info, JSONArray l) {
		boolean local = Store.in(info, "noteBookCurSynVer") > Store.in(info, "noteBookLastSynVer");
		boolean server = Store.in(u, "noteBookCurSynVer") != Store.in(info, "noteBookLastSynVer");
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < l.size(); i++) {
			JSONObject c = l.getJSONObject(i);
			ids.add(c.getString("noteBookID"));
			if (Store.in(c, "curSynVer") > Store.in(c, "lastSynVer") || Store.in(c, "isDel") == 1) {
				local = true;
			}
			JSONObject b = st.notebooks.get(c.getString("noteBookID"));
			if (b == null || Store.in(b, "isDel") == 1 || Store.in(b, "curSynVer") != Store.in(c, "lastSynVer")) {
				server = true;
			}
		}
		for (JSONObject b : st.where(st.notebooks, "userID", u.getString("userID"))) {
			if (Store.in(b, "isDel") == 0 && !ids.contains(b.getString("noteBookID"))) {
				server = true;
			}
		}
		return local ? 3 : server ? 4 : 0;
	}

	/** syn_startBookSyn（只送改动的行）与 syn_startBookServerSyn（送全部行）共用的合并 */
	private static JSONObject startBookSyn(Store st, Req r, boolean full) {
		JSONObject info = r.o("userInfo");
		JSONObject u = st.needUser(info);
		String userID = u.getString("userID");
		String term = info.getString("phoneIdentify");
		st.lockTouch(userID, term);
		JSONArray sent = r.a("noteBooks");
		Map<String, JSONObject> l = new LinkedHashMap<String, JSONObject>();
		JSONArray cached = st.syncBookLists.get(userID + "\n" + term);
		if (!full && cached != null) {
			for (int i = 0; i < cached.size(); i++) {
				l.put(cached.getJSONObject(i).getString("noteBookID"), cached.getJSONObject(i));
			}
		}
		for (int i = 0; i < sent.size(); i++) {
			l.put(sent.getJSONObject(i).getString("noteBookID"), sent.getJSONObject(i));
		}
		JSONArray synBooks = new JSONArray();
		JSONArray books = new JSONArray();
		Set<String> done = new HashSet<String>();
		boolean changed = false;
		for (int i = 0; i < sent.size(); i++) {
			JSONObject c = sent.getJSONObject(i);
			String id = c.getString("noteBookID");
			JSONObject b = st.notebooks.get(id);
			if (b != null && !Store.eq(b.getString("userID"), userID)) {
				done.add(id);
				continue;
			}
			if (Store.in(c, "isDel") == 1) {
				if (b != null && Store.in(b, "isDel") == 0) {
					st.markBookDeleted(b);
					changed = true;
				}
				synBooks.add(synBook(id, Store.in(c, "curSynVer"), 1));
				done.add(id);
			} else if (Store.in(c, "curSynVer") > Store.in(c, "lastSynVer") || b == null) {
				if (b != null && Store.in(b, "isDel") == 1) {
					synBooks.add(synBook(id, Store.in(b, "curSynVer"), 1));
				} else {
					b = saveBook(st, b, c, userID);
					synBooks.add(synBook(id, Store.in(b, "curSynVer"), 0));
					changed = true;
				}
				done.add(id);
			}
		}
		for (JSONObject c : l.values()) {
			String id = c.getString("noteBookID");
			if (done.contains(id)) {
				continue;
			}
			JSONObject b = st.notebooks.get(id);
			if (b == null) {
				b = saveBook(st, null, c, userID);
				synBooks.add(synBook(id, Store.in(b, "curSynVer"), 0));
				changed = true;
			} else if (!Store.eq(b.getString("userID"), userID)) {
				continue;
			} else if (Store.in(b, "isDel") == 1) {
				synBooks.add(synBook(id, Store.in(b, "curSynVer"), 1));
			} else if (Store.in(b, "curSynVer") != Store.in(c, "lastSynVer")) {
				JSONObject v = Store.bookView(b);
				v.put("isDel", 0);
				books.add(v);
			}
		}
		for (JSONObject b : st.where(st.notebooks, "userID", userID)) {
			if (Store.in(b, "isDel") == 0 && !l.containsKey(b.getString("noteBookID"))) {
				JSONObject v = Store.bookView(b);
				v.put("isDel", 1);
				books.add(v);
			}
		}
		if (changed) {
			u.put("noteBookCurSynVer", st.nextSeq());
		}
		JSONObject data = new JSONObject(true);
		data.put("userServer", Store.userView(u));
		data.put("synBooksServer", synBooks);
		data.put("noteBooksServer", books);
		return data;
	}

	private static JSONObject saveBook(Store st, JSONObject b, JSONObject c, String userID) {
		if (b == null) {
			b = Store.bookView(c);
			b.put("userID", userID);
			if (b.getString("createDate") == null) {
				b.put("createDate", Store.now());
			}
			b.put("subCurSynVer", 0);
			b.put("isDel", 0);
			st.notebooks.put(b.getString("noteBookID"), b);
		}
		b.put("noteBookName", c.getString("noteBookName"));
		b.put("showIndex", Store.in(c, "showIndex"));
		b.put("curSynVer", st.nextSeq());
		b.put("lastSynVer", Store.in(b, "curSynVer"));
		return b;
	}

	private static JSONObject synBook(String id, int curSynVer, int isDel) {
		JSONObject o = new JSONObject(true);
		o.put("noteBookID", id);
		o.put("curSynVer", curSynVer);
		o.put("isDel", isDel);
		return o;
	}
}
