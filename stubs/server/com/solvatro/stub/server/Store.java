// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): the in-memory data, the global version counter and the sync lock.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 内存数据：所有记录都是 fastjson JSONObject，键名同客户端实体字段。
 * 所有访问都在 StubServer 的全局锁内进行。
 */
final class Store {
	static final String VISITOR = "游客";

	static final String[] USER_S = {"userID", "userName", "password", "email", "phoneIdentify", "phoneNum"};
	static final String[] USER_I = {"isLogin", "noteBookLastSynVer", "noteBookCurSynVer", "groupCurVer",
			"recShareCurVer", "myShareCurVer", "tagShareCurVer", "tagShareLastVer", "contactsCurVer"};
	static final String[] NB_S = {"noteBookID", "userID", "noteBookName", "createDate"};
	static final String[] NB_I = {"curSynVer", "isDel", "subCurSynVer", "subLastSynVer", "lastSynVer", "showIndex"};
	static final String[] NOTE_S = {"noteID", "userID", "noteBookID", "title", "createDate", "lastModifyDate",
			"lastViewDate", "picPath", "pageContent", "backGround"};
	static final String[] NOTE_I = {"wordCount", "photoCount", "audioCount", "videoCount", "writeCount", "isDel",
			"curSynVer", "lastSynVer", "isSyn", "isVedioExist", "isTuYaExist", "isAudioRecordExist",
			"isHandWriteExist", "pageNumber", "viewHeight", "screenWidth", "screenHeight"};
	static final String[] SHARE_S = {"shareID", "noteOwnerID", "noteOwnerName", "noteID", "shareDescription", "createDate"};
	static final String[] SHARE_I = {"cmtIsRead", "isPublic", "readCount", "commentCount", "curCommentVer", "showIndex"};
	static final String[] DETAIL_S = {"shareDetailID", "shareID", "noteOwnerID", "noteID", "groupUserID", "groupID"};
	static final String[] DETAIL_I = {"isRead", "flag"};
	static final String[] COMMENT_S = {"commentID", "pid", "shareID", "noteOwnerID", "noteID", "userID", "userName",
			"commentInfo", "createDate"};
	static final String[] COMMENT_I = {"commentType"};
	static final String[] TAG_S = {"tagID", "userID", "tagName", "createDate"};
	static final String[] TAG_I = {"curSynVer", "lastSynVer", "subCurSynVer", "subLastSynVer", "isDel"};
	static final String[] NOTETAG_S = {"noteTagID", "noteID", "tagID"};
	static final String[] CONTACT_S = {"contactsID", "createUserID", "userID", "userName"};
	static final String[] GROUP_S = {"groupID", "groupName", "createUserID", "createDate"};
	static final String[] GROUP_I = {"curVer"};
	static final String[] GDETAIL_S = {"groupDetailID", "groupID", "userID", "userName"};
	static final String[] PUSH_S = {"pushID", "userID", "pushUserID", "pushChannelID"};
	static final String[] NONE = {};

	final File dir;
	final File notesDir;
	final File personDir;
	final File stagingDir;

	/** 全局版本号计数器（所有服务端版本共用） */
	private int seq = 1000;
	private int showIndexSeq = 0;

	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> notebooks = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> notes = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> tags = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> shares = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> shareDetails = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> comments = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> contacts = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> groupDetails = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> pushMessages = new LinkedHashMap<String, JSONObject>();
	/** 备注与看/不看：键 viewerID + "\n" + targetID */
	final Map<String, JSONObject> remarks = new HashMap<String, JSONObject>();
	final Map<String, JSONObject> usedCounts = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final List<JSONObject> openCounts = new ArrayList<JSONObject>();
	final List<JSONObject> outbox = new ArrayList<JSONObject>();
	/** 同步锁：键 userID，值 {terminal, time(ms)} */
	final Map<String, JSONObject> syncLocks = new HashMap<String, JSONObject>();
	/** 终端的全部本地笔记本列表 L：键 userID + "\n" + terminal */
	final Map<String, JSONArray> syncBookLists = new HashMap<String, JSONArray>();

	int versionNum = 1;
	int versionFlag = 0;

	Store(File dir) {
		this.dir = dir;
		this.notesDir = new File(dir, "files/notes");
		this.personDir = new File(dir, "files/personfile");
		this.stagingDir = new File(dir, "staging");
		notesDir.mkdirs();
		personDir.mkdirs();
		stagingDir.mkdirs();
	}

	int nextSeq() {
		return ++seq;
	}

	int nextShowIndex() {
		return ++showIndexSeq;
	}

	static String uuid() {
		return UUID.randomUUID().toString();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 只取给定字段的新对象；整型字段缺省为 0 */
	static JSONObject pick(JSONObject src, String[] strKeys, String[] intKeys) {
		JSONObject o = new JSONObject(true);
		for (String k : strKeys) {
			o.put(k, src == null ? null : src.getString(k));
		}
		for (String k : intKeys) {
			Integer v = null;
			if (src != null) {
				try {
					v = src.getInteger(k);
				} catch (RuntimeException e) {
					v = null;
				}
			}
			o.put(k, v == null ? 0 : v);
		}
		return o;
	}

	static JSONObject userView(JSONObject u) {
		return pick(u, USER_S, USER_I);
	}

	static JSONObject bookView(JSONObject b) {
		return pick(b, NB_S, NB_I);
	}

	static JSONObject noteView(JSONObject n) {
		return pick(n, NOTE_S, NOTE_I);
	}

	static JSONArray list(List<JSONObject> l) {
		JSONArray a = new JSONArray();
		a.addAll(l);
		return a;
	}

	static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	static int in(JSONObject o, String k) {
		if (o == null) {
			return 0;
		}
		Integer v = o.getInteger(k);
		return v == null ? 0 : v;
	}

	// ---- 用户 ----

	JSONObject userByName(String nameOrEmail) {
		if (nameOrEmail == null) {
			return null;
		}
		for (JSONObject u : users.values()) {
			if (nameOrEmail.equals(u.getString("userName"))) {
				return u;
			}
		}
		for (JSONObject u : users.values()) {
			if (nameOrEmail.equalsIgnoreCase(String.valueOf(u.getString("email")))) {
				return u;
			}
		}
		return null;
	}

	/** 按 JSON 参数里的 userID 找已注册用户；游客或未知用户报错 */
	JSONObject needUser(JSONObject info) {
		String id = info == null ? null : info.getString("userID");
		JSONObject u = id == null ? null : users.get(id);
		if (u == null || VISITOR.equals(id)) {
			throw new Fail("请先登录");
		}
		return u;
	}

	JSONObject needUser(Req r, String field) {
		return needUser(r.o(field));
	}

	JSONObject userById(String id) {
		JSONObject u = id == null ? null : users.get(id);
		if (u == null) {
			throw new Fail("用户不存在");
		}
		return u;
	}

	// ---- 常用查询 ----

	List<JSONObject> where(Map<String, JSONObject> table, String key, Object value) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : table.values()) {
			if (eq(o.get(key), value)) {
				l.add(o);
			}
		}
		return l;
	}

	/** 用户所在的组（以 GroupDetail 成员身份） */
	List<String> groupIdsOf(String userID) {
		List<String> l = new ArrayList<String>();
		for (JSONObject d : groupDetails.values()) {
			if (eq(d.getString("userID"), userID) && groups.containsKey(d.getString("groupID"))
					&& !l.contains(d.getString("groupID"))) {
				l.add(d.getString("groupID"));
			}
		}
		return l;
	}

	List<String> groupMembers(String groupID) {
		List<String> l = new ArrayList<String>();
		for (JSONObject d : groupDetails.values()) {
			if (eq(d.getString("groupID"), groupID) && !l.contains(d.getString("userID"))) {
				l.add(d.getString("userID"));
			}
		}
		return l;
	}

	void bumpUser(String userID, String field) {
		JSONObject u = users.get(userID);
		if (u != null) {
			u.put(field, nextSeq());
		}
	}

	// ---- 分享与笔记的清理（多个区域共用） ----

	/** 删除一条分享及其明细、评论，并抬高分享人与接收人的版本 */
	void removeShare(JSONObject share) {
		String shareID = share.getString("shareID");
		List<String> receivers = shareReceivers(share);
		shares.remove(shareID);
		for (JSONObject d : where(shareDetails, "shareID", shareID)) {
			shareDetails.remove(d.getString("shareDetailID"));
		}
		for (JSONObject c : where(comments, "shareID", shareID)) {
			comments.remove(c.getString("commentID"));
		}
		bumpUser(share.getString("noteOwnerID"), "myShareCurVer");
		for (String id : receivers) {
			bumpUser(id, "recShareCurVer");
		}
	}

	/** V 可以看分享 S：自己的、公开的、直接分享给 V 的、分享给 V 所在组的 */
	boolean canSee(JSONObject share, String viewerID) {
		if (eq(share.getString("noteOwnerID"), viewerID) || in(share, "isPublic") == 1) {
			return true;
		}
		return receives(share, viewerID);
	}

	/** V 通过明细（直接或组）收到了分享 S */
	boolean receives(JSONObject share, String viewerID) {
		List<String> myGroups = groupIdsOf(viewerID);
		for (JSONObject d : where(shareDetails, "shareID", share.getString("shareID"))) {
			if (in(d, "flag") == 1 && eq(d.getString("groupUserID"), viewerID)) {
				return true;
			}
			if (in(d, "flag") == 0 && myGroups.contains(d.getString("groupID"))) {
				return true;
			}
		}
		return false;
	}

	/** 分享的直接接收人与组成员 */
	List<String> shareReceivers(JSONObject share) {
		List<String> l = new ArrayList<String>();
		for (JSONObject d : where(shareDetails, "shareID", share.getString("shareID"))) {
			if (in(d, "flag") == 1) {
				if (!l.contains(d.getString("groupUserID"))) {
					l.add(d.getString("groupUserID"));
				}
			} else {
				for (String m : groupMembers(d.getString("groupID"))) {
					if (!l.contains(m)) {
						l.add(m);
					}
				}
			}
		}
		return l;
	}

	/** 服务器上把笔记标为删除：去掉其文件、分享、评论和收藏链接 */
	void markNoteDeleted(JSONObject note) {
		String noteID = note.getString("noteID");
		note.put("isDel", 1);
		note.put("curSynVer", nextSeq());
		Uploads.deleteFiles(this, note);
		for (JSONObject s : where(shares, "noteID", noteID)) {
			removeShare(s);
		}
		dropNoteTags(noteID);
	}

	/** 服务器上把笔记本连同其笔记标为删除 */
	void markBookDeleted(JSONObject book) {
		for (JSONObject n : where(notes, "noteBookID", book.getString("noteBookID"))) {
			if (in(n, "isDel") == 0) {
				markNoteDeleted(n);
			}
		}
		book.put("isDel", 1);
		book.put("curSynVer", nextSeq());
		book.put("subCurSynVer", nextSeq());
	}

	/** 去掉指向该笔记的收藏链接并抬高相关收藏的版本 */
	void dropNoteTags(String noteID) {
		for (JSONObject t : tags.values()) {
			JSONArray links = t.getJSONArray("noteTags");
			if (links == null) {
				continue;
			}
			boolean changed = false;
			for (int i = links.size() - 1; i >= 0; i--) {
				if (eq(links.getJSONObject(i).getString("noteID"), noteID)) {
					links.remove(i);
					changed = true;
				}
			}
			if (changed) {
				t.put("subCurSynVer", nextSeq());
				bumpUser(t.getString("userID"), "tagShareCurVer");
			}
		}
	}

	// ---- 同步锁 ----

	static final long LOCK_FRESH_MS = 2 * 60 * 1000L;

	/** 0 = 可以继续；2 = 别的终端正在同步；5 = 别的终端同步未完毕（锁已过期） */
	int lockState(String userID, String terminal) {
		JSONObject l = syncLocks.get(userID);
		if (l == null || eq(l.getString("terminal"), terminal)) {
			return 0;
		}
		long age = System.currentTimeMillis() - l.getLongValue("time");
		return age < LOCK_FRESH_MS ? 2 : 5;
	}

	void lockTake(String userID, String terminal) {
		JSONObject l = new JSONObject();
		l.put("terminal", terminal);
		l.put("time", System.currentTimeMillis());
		syncLocks.put(userID, l);
	}

	/** 同一终端的后续同步请求刷新锁 */
	void lockTouch(String userID, String terminal) {
		JSONObject l = syncLocks.get(userID);
		if (l != null && eq(l.getString("terminal"), terminal)) {
			l.put("time", System.currentTimeMillis());
		}
	}

	void lockRelease(String userID, String terminal) {
		JSONObject l = syncLocks.get(userID);
		if (l != null && eq(l.getString("terminal"), terminal)) {
			syncLocks.remove(userID);
		}
	}
}
