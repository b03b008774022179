// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): the share_* actions, comments and the friend-circle feed.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享、评论与朋友圈：share_*。
 */
final class Shares {
	private Shares() {
	}

	static void register(StubServer s) {
		final Store st = s.store;

		// 新建分享：每条笔记一条分享，明细按联系人（flag 1）与组（flag 0）
		s.on("share/share_share", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONArray notes = r.a("noteInfos");
			JSONArray groups = r.a("groups");
			JSONArray contacts = r.a("contactUsers");
			int isPublic = r.i("share", 0);
			if (isPublic != 1 && groups.isEmpty() && contacts.isEmpty()) {
				throw new Fail("请选择分享对象");
			}
			JSONArray books = r.a("noteBookList");
			for (int i = 0; i < books.size(); i++) {
				JSONObject b = books.getJSONObject(i);
				if (b.getString("noteBookID") != null && !st.notebooks.containsKey(b.getString("noteBookID"))) {
					JSONObject nb = Store.bookView(b);
					nb.put("userID", userID);
					if (nb.getString("createDate") == null) {
						nb.put("createDate", Store.now());
					}
					nb.put("curSynVer", st.nextSeq());
					nb.put("subCurSynVer", 0);
					nb.put("isDel", 0);
					st.notebooks.put(nb.getString("noteBookID"), nb);
				}
			}
			JSONArray sharesOut = new JSONArray();
			JSONArray detailsOut = new JSONArray();
			List<JSONObject> created = new ArrayList<JSONObject>();
			for (int i = 0; i < notes.size(); i++) {
				JSONObject n = notes.getJSONObject(i);
				if (!st.notes.containsKey(n.getString("noteID"))) {
					Uploads.upsertNote(st, n, userID, Store.in(n, "curSynVer"));
				}
				JSONObject sh = new JSONObject(true);
				sh.put("shareID", Store.uuid());
				sh.put("noteOwnerID", userID);
				sh.put("noteOwnerName", u.getString("userName"));
				sh.put("noteID", n.getString("noteID"));
				sh.put("shareDescription", r.s("remark"));
				sh.put("createDate", Store.now());
				sh.put("cmtIsRead", 1);
				sh.put("isPublic", isPublic);
				sh.put("readCount", 0);
				sh.put("commentCount", 0);
				sh.put("curCommentVer", 1);
				sh.put("showIndex", st.nextShowIndex());
				st.shares.put(sh.getString("shareID"), sh);
				created.add(sh);
				for (JSONObject d : newDetails(sh, groups, contacts, new HashMap<String, JSONObject>())) {
					st.shareDetails.put(d.getString("shareDetailID"), d);
					detailsOut.add(Store.pick(d, Store.DETAIL_S, Store.DETAIL_I));
				}
			}
			for (JSONObject sh : created) {
				sharesOut.add(shareView(st, sh, userID));
				for (String m : st.shareReceivers(sh)) {
					st.bumpUser(m, "recShareCurVer");
				}
			}
			u.put("myShareCurVer", st.nextSeq());
			JSONObject data = new JSONObject(true);
			data.put("shares", sharesOut);
			data.put("shareDetails", detailsOut);
			data.put("user", Store.userView(u));
			data.put("noteInfos", new JSONArray());
			return data;
		});

		// 公开分享：新的在前，分页
		s.on("share/share_getPublicShare", r -> {
			JSONObject info = r.o("userInfo");
			String viewer = info == null ? null : info.getString("userID");
			int pageSize = Math.max(1, r.i("pageSize", 10));
			Integer before = null;
			if (r.i("publicFlag", 0) == 1 && r.o("share") != null) {
				before = Store.in(r.o("share"), "showIndex");
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject sh : byShowIndex(st.shares.values())) {
				if (Store.in(sh, "isPublic") == 1 && (before == null || Store.in(sh, "showIndex") < before)
						&& list.size() < pageSize) {
					list.add(sh);
				}
			}
			JSONArray sharesOut = new JSONArray();
			JSONArray notesOut = new JSONArray();
			for (JSONObject sh : list) {
				sharesOut.add(shareView(st, sh, viewer));
				addNote(st, notesOut, sh.getString("noteID"));
			}
			JSONObject data = new JSONObject(true);
			data.put("shares", sharesOut);
			data.put("noteInfos", notesOut);
			data.put("noData", list.isEmpty() ? -1 : 1);
			return data;
		});

		// 我的分享：全集
		s.on("share/share_getMyShareLastVer", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONArray sharesOut = new JSONArray();
			JSONArray detailsOut = new JSONArray();
			JSONArray notesOut = new JSONArray();
			JSONArray booksOut = new JSONArray();
			List<String> bookIds = new ArrayList<String>();
			for (JSONObject sh : byShowIndex(st.where(st.shares, "noteOwnerID", userID))) {
				sharesOut.add(shareView(st, sh, userID));
				for (JSONObject d : st.where(st.shareDetails, "shareID", sh.getString("shareID"))) {
					detailsOut.add(Store.pick(d, Store.DETAIL_S, Store.DETAIL_I));
				}
				JSONObject n = addNote(st, notesOut, sh.getString("noteID"));
				if (n != null && !bookIds.contains(n.getString("noteBookID"))) {
					bookIds.add(n.getString("noteBookID"));
					JSONObject b = st.notebooks.get(n.getString("noteBookID"));
					if (b != null) {
						booksOut.add(Store.bookView(b));
					}
				}
			}
			JSONObject data = new JSONObject(true);
			data.put("noteBooks", booksOut);
			data.put("noteInfos", notesOut);
			data.put("shares", sharesOut);
			data.put("shareDetails", detailsOut);
			data.put("user", Store.userView(u));
			return data;
		});

		// 收到的分享：全集（直接或经组）
		s.on("share/share_getReceiveShareLastVer", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			List<String> myGroups = st.groupIdsOf(userID);
			JSONArray sharesOut = new JSONArray();
			JSONArray detailsOut = new JSONArray();
			JSONArray notesOut = new JSONArray();
			for (JSONObject sh : byShowIndex(st.shares.values())) {
				if (Store.eq(sh.getString("noteOwnerID"), userID) || !st.receives(sh, userID)) {
					continue;
				}
				sharesOut.add(shareView(st, sh, userID));
				for (JSONObject d : st.where(st.shareDetails, "shareID", sh.getString("shareID"))) {
					if (Store.in(d, "flag") == 1 && Store.eq(d.getString("groupUserID"), userID)
							|| Store.in(d, "flag") == 0 && myGroups.contains(d.getString("groupID"))) {
						detailsOut.add(Store.pick(d, Store.DETAIL_S, Store.DETAIL_I));
					}
				}
				addNote(st, notesOut, sh.getString("noteID"));
			}
			JSONArray groupsOut = new JSONArray();
			for (String id : myGroups) {
				groupsOut.add(Contacts.groupView(st.groups.get(id)));
			}
			JSONObject data = new JSONObject(true);
			data.put("shares", sharesOut);
			data.put("shareDetails", detailsOut);
			data.put("noteInfos", notesOut);
			data.put("user", Store.userView(u));
			data.put("groupInfos", groupsOut);
			return data;
		});

		// 取消分享：只有分享人可以
		s.on("share/share_cancelShare", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			String noteID = r.s("noteID");
			List<JSONObject> list = st.where(st.shares, "noteID", noteID);
			if (list.isEmpty()) {
				throw new Fail("该分享不存在");
			}
			for (JSONObject sh : list) {
				if (!Store.eq(sh.getString("noteOwnerID"), userID)) {
					throw new Fail("只有分享人可以取消分享");
				}
			}
			for (JSONObject sh : list) {
				st.removeShare(sh);
			}
			return Store.userView(u);
		});

		// 修改分享：说明、公开与否、接收人（明细整体替换，不变的接收人保留原 id）
		s.on("share/share_updateShare", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONObject in = r.o("shareString");
			JSONObject sh = in == null ? null : st.shares.get(in.getString("shareID"));
			if (sh == null) {
				throw new Fail("该分享不存在");
			}
			if (!Store.eq(sh.getString("noteOwnerID"), userID)) {
				throw new Fail("只有分享人可以修改分享");
			}
			JSONArray groups = r.a("groups");
			JSONArray contacts = r.a("contactUsers");
			int isPublic = Store.in(in, "isPublic");
			if (isPublic != 1 && groups.isEmpty() && contacts.isEmpty()) {
				throw new Fail("请选择分享对象");
			}
			List<String> receivers = st.shareReceivers(sh);
			Map<String, JSONObject> old = new HashMap<String, JSONObject>();
			for (JSONObject d : st.where(st.shareDetails, "shareID", sh.getString("shareID"))) {
				old.put(Store.in(d, "flag") + "\n" + d.getString("groupUserID"), d);
				st.shareDetails.remove(d.getString("shareDetailID"));
			}
			sh.put("shareDescription", r.s("remark"));
			sh.put("isPublic", isPublic);
			JSONArray detailsOut = new JSONArray();
			for (JSONObject d : newDetails(sh, groups, contacts, old)) {
				st.shareDetails.put(d.getString("shareDetailID"), d);
				detailsOut.add(Store.pick(d, Store.DETAIL_S, Store.DETAIL_I));
			}
			for (String m : st.shareReceivers(sh)) {
				if (!receivers.contains(m)) {
					receivers.add(m);
				}
			}
			for (String m : receivers) {
				st.bumpUser(m, "recShareCurVer");
			}
			u.put("myShareCurVer", st.nextSeq());
			JSONObject data = new JSONObject(true);
			data.put("share", shareView(st, sh, userID));
			data.put("shareDetails", detailsOut);
			data.put("user", Store.userView(u));
			return data;
		});

		// 发表评论或回复
		s.on("share/share_commentShare", r -> {
			JSONObject u = st.needUser(r, "userStr");
			String userID = u.getString("userID");
			JSONObject in = r.o("commentStr");
			JSONObject sh = in == null ? null : st.shares.get(in.getString("shareID"));
			if (sh == null) {
				throw new Fail("该分享已被取消");
			}
			if (!st.canSee(sh, userID)) {
				throw new Fail("没有权限评论该分享");
			}
			JSONObject c = new JSONObject(true);
			c.put("commentID", Store.uuid());
			c.put("pid", in.getString("pid") == null ? "" : in.getString("pid"));
			c.put("shareID", sh.getString("shareID"));
			c.put("noteOwnerID", sh.getString("noteOwnerID"));
			c.put("noteID", sh.getString("noteID"));
			c.put("userID", userID);
			c.put("userName", u.getString("userName"));
			c.put("commentType", Store.in(in, "commentType"));
			c.put("commentInfo", in.getString("commentInfo"));
			c.put("createDate", Store.now());
			st.comments.put(c.getString("commentID"), c);
			sh.put("commentCount", Store.in(sh, "commentCount") + 1);
			sh.put("curCommentVer", Store.in(sh, "curCommentVer") + 1);
			if (!Store.eq(sh.getString("noteOwnerID"), userID)) {
				sh.put("cmtIsRead", 0);
			}
			JSONObject data = new JSONObject(true);
			data.put("shareInfo", shareView(st, sh, userID));
			data.put("commentInfo", Store.pick(c, Store.COMMENT_S, Store.COMMENT_I));
			return data;
		});

		// 一条分享的全部评论
		s.on("share/share_getShareComments", r -> {
			JSONObject u = st.needUser(r, "userStr");
			String userID = u.getString("userID");
			JSONObject in = r.o("shareStr");
			JSONObject sh = in == null ? null : st.shares.get(in.getString("shareID"));
			if (sh == null) {
				throw new Fail("该分享已被取消");
			}
			if (!st.canSee(sh, userID)) {
				throw new Fail("没有权限查看该分享");
			}
			if (Store.eq(sh.getString("noteOwnerID"), userID)) {
				sh.put("cmtIsRead", 1);
			}
			JSONObject data = new JSONObject(true);
			data.put("comments", comments(st, sh.getString("shareID")));
			data.put("shareStr", shareView(st, sh, userID));
			return data;
		});

		// 删除评论：评论人或分享人
		s.on("share/share_commentDelete", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONObject in = r.o("comment");
			JSONObject c = in == null ? null : st.comments.get(in.getString("commentID"));
			if (c == null) {
				throw new Fail("该评论不存在");
			}
			JSONObject sh = st.shares.get(c.getString("shareID"));
			if (!Store.eq(c.getString("userID"), userID)
					&& (sh == null || !Store.eq(sh.getString("noteOwnerID"), userID))) {
				throw new Fail("只能删除自己的评论");
			}
			st.comments.remove(c.getString("commentID"));
			JSONObject data = new JSONObject(true);
			data.put("comment", Store.pick(c, Store.COMMENT_S, Store.COMMENT_I));
			if (sh != null) {
				sh.put("commentCount", Math.max(0, Store.in(sh, "commentCount") - 1));
				sh.put("curCommentVer", Store.in(sh, "curCommentVer") + 1);
				data.put("share", shareView(st, sh, userID));
			} else {
				data.put("share", new JSONObject());
			}
			return data;
		});

		// 朋友圈：可见的分享，新的在前，分页；不含自己的笔记资料
		s.on("share/share_getALLShowShare", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			int pageSize = Math.max(1, r.i("pageSize", 10));
			Integer before = null;
			if (r.i("page", 0) > 0 && r.o("share") != null) {
				before = Store.in(r.o("share"), "showIndex");
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject sh : byShowIndex(st.shares.values())) {
				if (st.canSee(sh, userID) && (before == null || Store.in(sh, "showIndex") < before)
						&& list.size() < pageSize) {
					list.add(sh);
				}
			}
			JSONArray sharesOut = new JSONArray();
			JSONArray notesOut = new JSONArray();
			JSONObject commentsMap = new JSONObject(true);
			for (JSONObject sh : list) {
				sharesOut.add(shareView(st, sh, userID));
				if (!Store.eq(sh.getString("noteOwnerID"), userID)) {
					addNote(st, notesOut, sh.getString("noteID"));
				}
				JSONArray cs = commentsMap.getJSONArray(sh.getString("noteID"));
				if (cs == null) {
					cs = new JSONArray();
					commentsMap.put(sh.getString("noteID"), cs);
				}
				cs.addAll(comments(st, sh.getString("shareID")));
			}
			JSONObject data = new JSONObject(true);
			data.put("noData", list.isEmpty() ? "-1" : "1");
			data.put("shares", sharesOut);
			data.put("noteInfos", notesOut);
			data.put("commentsMap", commentsMap);
			return data;
		});

		// 一个地址三种请求：(a) 某人的笔记列表 userId；(b) 照片 user；(c) 备注与看/不看 loginUser + name + limit
		s.on("share/share_getOneShowShare", r -> {
			if (r.has("userId")) {
				return personNotes(st, r);
			}
			JSONObject data = new JSONObject(true);
			if (r.has("loginUser")) {
				JSONObject target = st.userById(Accounts.idOf(r.o("userInfo")));
				JSONObject me = st.userById(Accounts.idOf(r.o("loginUser")));
				JSONObject rm = new JSONObject(true);
				rm.put("remarkname", r.s("name"));
				rm.put("limit", r.i("limit", 1));
				st.remarks.put(me.getString("userID") + "\n" + target.getString("userID"), rm);
				data.put("user", publicUser(target));
			} else {
				data.put("user", publicUser(st.userById(Accounts.idOf(r.o("user")))));
			}
			return data;
		});
	}

	private static JSONObject personNotes(Store st, Req r) {
		JSONObject owner = st.userById(r.s("userId"));
		String ownerID = owner.getString("userID");
		String viewer = Accounts.idOf(r.o("userInfo"));
		String bookId = r.s("bookId");
		JSONArray sharesOut = new JSONArray();
		JSONArray notesOut = new JSONArray();
		JSONObject bookIds = new JSONObject(true);
		for (JSONObject sh : byShowIndex(st.where(st.shares, "noteOwnerID", ownerID))) {
			if (!st.canSee(sh, viewer)) {
				continue;
			}
			JSONObject n = st.notes.get(sh.getString("noteID"));
			String nbID = n == null ? null : n.getString("noteBookID");
			JSONObject b = nbID == null ? null : st.notebooks.get(nbID);
			if (nbID != null) {
				bookIds.put(nbID, b == null || b.getString("noteBookName") == null ? "" : b.getString("noteBookName"));
			}
			if (bookId != null && !bookId.isEmpty() && !bookId.equals(nbID)) {
				continue;
			}
			JSONObject v = shareView(st, sh, viewer);
			v.put("title", n == null ? null : n.getString("title"));
			sharesOut.add(v);
			addNote(st, notesOut, sh.getString("noteID"));
		}
		JSONObject data = new JSONObject(true);
		data.put("shares", sharesOut);
		data.put("noteInfos", notesOut);
		data.put("bookIds", bookIds);
		data.put("user", publicUser(owner));
		data.put("userId", ownerID);
		return data;
	}

	private static JSONObject publicUser(JSONObject u) {
		JSONObject v = Store.userView(u);
		v.put("password", null);
		return v;
	}

	/** 明细：每个联系人 flag 1，每个组 flag 0；接收人不变时沿用原来的记录 */
	private static List<JSONObject> newDetails(JSONObject sh, JSONArray groups, JSONArray contacts,
			Map<String, JSONObject> old) {
		Map<String, JSONObject> out = new LinkedHashMap<String, JSONObject>();
		for (int i = 0; i < contacts.size(); i++) {
			String who = contacts.getJSONObject(i).getString("userID");
			if (who != null) {
				out.put("1\n" + who, detail(sh, 1, who, null, old.get("1\n" + who)));
			}
		}
		for (int i = 0; i < groups.size(); i++) {
			String g = groups.getJSONObject(i).getString("groupID");
			if (g != null) {
				out.put("0\n" + g, detail(sh, 0, g, g, old.get("0\n" + g)));
			}
		}
		return new ArrayList<JSONObject>(out.values());
	}

	private static JSONObject detail(JSONObject sh, int flag, String groupUserID, String groupID, JSONObject old) {
		JSONObject d = new JSONObject(true);
		d.put("shareDetailID", old == null ? Store.uuid() : old.getString("shareDetailID"));
		d.put("shareID", sh.getString("shareID"));
		d.put("noteOwnerID", sh.getString("noteOwnerID"));
		d.put("noteID", sh.getString("noteID"));
		d.put("groupUserID", groupUserID);
		d.put("groupID", groupID);
		d.put("isRead", old == null ? 0 : Store.in(old, "isRead"));
		d.put("flag", flag);
		return d;
	}

	/** 对某个看的人给出的分享：分享字段、noteTitle、isRead 与朋友圈用的附加字段 */
	static JSONObject shareView(Store st, JSONObject sh, String viewerID) {
		JSONObject v = Store.pick(sh, Store.SHARE_S, Store.SHARE_I);
		JSONObject n = st.notes.get(sh.getString("noteID"));
		v.put("noteTitle", n == null ? null : n.getString("title"));
		int isRead = 0;
		for (JSONObject d : st.where(st.shareDetails, "shareID", sh.getString("shareID"))) {
			if (Store.in(d, "flag") == 1 && Store.eq(d.getString("groupUserID"), viewerID)
					|| Store.in(d, "flag") == 0 && st.groupIdsOf(viewerID).contains(d.getString("groupID"))) {
				isRead = Math.max(isRead, Store.in(d, "isRead"));
			}
		}
		v.put("isRead", isRead);
		v.put("commentcount", Store.in(sh, "commentCount"));
		v.put("noteImgUrl", Uploads.joined(n, "photos"));
		v.put("noteAudio", Uploads.joined(n, "audios"));
		v.put("noteInfoTwo", null);
		JSONObject rm = st.remarks.get(viewerID + "\n" + sh.getString("noteOwnerID"));
		v.put("remarkname", rm == null ? null : rm.getString("remarkname"));
		v.put("userhead", personFile(st, sh.getString("noteOwnerID"), "head"));
		v.put("usertheme", personFile(st, sh.getString("noteOwnerID"), "theme"));
		return v;
	}

	/** personfile/&lt;userID&gt;/ 下以 head 或 theme 开头的文件，给出 "/文件名"；没有时为 null */
	private static String personFile(Store st, String userID, String prefix) {
		File[] files = userID == null ? null : new File(st.personDir, userID).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().startsWith(prefix)) {
					return "/" + f.getName();
				}
			}
		}
		return null;
	}

	private static List<JSONObject> byShowIndex(java.util.Collection<JSONObject> shares) {
		List<JSONObject> l = new ArrayList<JSONObject>(shares);
		Collections.sort(l, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Store.in(b, "showIndex") - Store.in(a, "showIndex");
			}
		});
		return l;
	}

	/** 加入一条未删的笔记资料（不重复），返回服务器记录 */
	private static JSONObject addNote(Store st, JSONArray out, String noteID) {
		JSONObject n = st.notes.get(noteID);
		if (n == null || Store.in(n, "isDel") == 1) {
			return null;
		}
		for (int i = 0; i < out.size(); i++) {
			if (Store.eq(out.getJSONObject(i).getString("noteID"), noteID)) {
				return n;
			}
		}
		out.add(Store.noteView(n));
		return n;
	}

	private static JSONArray comments(Store st, String shareID) {
		List<JSONObject> l = st.where(st.comments, "shareID", shareID);
		Collections.sort(l, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return String.valueOf(a.getString("createDate")).compareTo(String.valueOf(b.getString("createDate")));
			}
		});
		JSONArray a = new JSONArray();
		for (JSONObject c : l) {
			a.add(Store.pick(c, Store.COMMENT_S, Store.COMMENT_I));
		}
		return a;
	}
}
