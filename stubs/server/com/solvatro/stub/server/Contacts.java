// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): the contacts_*, groupInfo_* and groupDetail_* actions.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人与同事组：contacts_*、groupInfo_*、groupDetail_*。
 */
final class Contacts {
	/**
	 * Registers the contact and coworker-group actions with the stub server, all working on the
	 * shared Store: contacts are keyed to their createUserID, and group membership is held as
	 * groupDetails rows. Each change to a group takes a new curVer from st.nextSeq and advances
	 * its members' groupCurVer through bumpMembers; when a member leaves or the group is
	 * dissolved, their recShareCurVer also advances and their flag-0 shareDetails for that group
	 * are dropped. groupInfo_getGroupVer diffs the client's list against the server by curVer. A
	 * group the client lacks is sent whole with its members. A group whose curVer differs goes out
	 * as a syn with isDel 0 plus its members. A client group the user no longer belongs to goes
	 * out as a syn with isDel 1.
	 */
	private Contacts() {
	}

	static void register(StubServer s) {
		final Store st = s.store;

		// 全部联系人
		s.on("contacts/contacts_getContactCurVer", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			JSONArray list = new JSONArray();
			for (JSONObject c : st.where(st.contacts, "createUserID", u.getString("userID"))) {
				list.add(Store.pick(c, Store.CONTACT_S, Store.NONE));
			}
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			data.put("contactsServer", list);
			return data;
		});

		// 按用户名（或邮箱）加联系人
		s.on("contacts/contacts_add", r -> {
			JSONObject in = r.o("contact");
			if (in == null) {
				throw new Fail("参数错误");
			}
			JSONObject me = st.userById(in.getString("createUserID"));
			String myID = me.getString("userID");
			JSONObject target = st.userByName(in.getString("userName"));
			if (target == null) {
				throw new Fail("该用户不存在");
			}
			if (Store.eq(target.getString("userID"), myID)) {
				throw new Fail("不能添加自己为联系人");
			}
			for (JSONObject c : st.where(st.contacts, "createUserID", myID)) {
				if (Store.eq(c.getString("userID"), target.getString("userID"))) {
					throw new Fail("该联系人已存在");
				}
			}
			JSONObject c = new JSONObject(true);
			c.put("contactsID", Store.uuid());
			c.put("createUserID", myID);
			c.put("userID", target.getString("userID"));
			c.put("userName", target.getString("userName"));
			st.contacts.put(c.getString("contactsID"), c);
			me.put("contactsCurVer", st.nextSeq());
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(me));
			data.put("contactServer", Store.pick(c, Store.CONTACT_S, Store.NONE));
			return data;
		});

		// 删联系人：也把他移出我建的组
		s.on("contacts/contacts_delete", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String myID = u.getString("userID");
			JSONObject in = r.o("contacts");
			if (in == null) {
				throw new Fail("参数错误");
			}
			JSONObject c = in.getString("contactsID") == null ? null : st.contacts.get(in.getString("contactsID"));
			if (c == null) {
				for (JSONObject x : st.where(st.contacts, "createUserID", myID)) {
					if (Store.eq(x.getString("userID"), in.getString("userID"))) {
						c = x;
					}
				}
			}
			if (c == null || !Store.eq(c.getString("createUserID"), myID)) {
				throw new Fail("联系人不存在");
			}
			st.contacts.remove(c.getString("contactsID"));
			String other = c.getString("userID");
			JSONArray changed = new JSONArray();
			for (JSONObject g : st.where(st.groups, "createUserID", myID)) {
				JSONObject d = member(st, g.getString("groupID"), other);
				if (d != null) {
					removeMember(st, g, d);
					changed.add(groupView(g));
				}
			}
			u.put("contactsCurVer", st.nextSeq());
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			data.put("groupInfosServer", changed);
			return data;
		});

		// 组的差异同步
		s.on("groupInfo/groupInfo_getGroupVer", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			List<String> mine = st.groupIdsOf(u.getString("userID"));
			JSONArray in = r.a("groupInfos");
			Map<String, JSONObject> client = new HashMap<String, JSONObject>();
			for (int i = 0; i < in.size(); i++) {
				client.put(in.getJSONObject(i).getString("groupID"), in.getJSONObject(i));
			}
			JSONArray groupsOut = new JSONArray();
			JSONArray details = new JSONArray();
			JSONArray syns = new JSONArray();
			for (String id : mine) {
				JSONObject g = st.groups.get(id);
				JSONObject c = client.get(id);
				if (c == null) {
					groupsOut.add(groupView(g));
					details.addAll(detailViews(st, id));
				} else if (Store.in(c, "curVer") != Store.in(g, "curVer")) {
					syns.add(syn(id, g.getString("groupName"), Store.in(g, "curVer"), 0));
					details.addAll(detailViews(st, id));
				}
			}
			for (JSONObject c : client.values()) {
				if (!mine.contains(c.getString("groupID"))) {
					syns.add(syn(c.getString("groupID"), c.getString("groupName"), Store.in(c, "curVer"), 1));
				}
			}
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			data.put("groupsServer", groupsOut);
			data.put("detailsServer", details);
			data.put("synsServer", syns);
			return data;
		});

		// 建组，创建人是第一个成员
		s.on("groupInfo/groupInfo_add", r -> {
			JSONObject in = r.o("groupInfo");
			if (in == null || in.getString("groupName") == null || in.getString("groupName").isEmpty()) {
				throw new Fail("组名不能为空");
			}
			JSONObject me = st.userById(in.getString("createUserID"));
			JSONObject g = new JSONObject(true);
			g.put("groupID", Store.uuid());
			g.put("groupName", in.getString("groupName"));
			g.put("createUserID", me.getString("userID"));
			g.put("createDate", Store.now());
			g.put("curVer", st.nextSeq());
			st.groups.put(g.getString("groupID"), g);
			JSONObject d = addMember(st, g.getString("groupID"), me);
			me.put("groupCurVer", st.nextSeq());
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(me));
			data.put("groupServer", groupView(g));
			data.put("groupDetailServer", Store.pick(d, Store.GDETAIL_S, Store.NONE));
			return data;
		});

		s.on("groupInfo/groupInfo_reName", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			JSONObject g = ownGroup(st, r.o("groupInfo"), u);
			String name = r.o("groupInfo").getString("groupName");
			if (name == null || name.isEmpty()) {
				throw new Fail("组名不能为空");
			}
			g.put("groupName", name);
			g.put("curVer", st.nextSeq());
			bumpMembers(st, g.getString("groupID"), false);
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			data.put("groupServer", groupView(g));
			return data;
		});

		// 解散组：成员、组分享明细一起删
		s.on("groupInfo/groupInfo_delete", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			JSONObject g = ownGroup(st, r.o("groupInfo"), u);
			String id = g.getString("groupID");
			bumpMembers(st, id, true);
			for (JSONObject d : st.where(st.groupDetails, "groupID", id)) {
				st.groupDetails.remove(d.getString("groupDetailID"));
			}
			for (JSONObject sd : st.where(st.shareDetails, "groupID", id)) {
				if (Store.in(sd, "flag") == 0) {
					st.shareDetails.remove(sd.getString("shareDetailID"));
					st.bumpUser(sd.getString("noteOwnerID"), "myShareCurVer");
				}
			}
			st.groups.remove(id);
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			return data;
		});

		// 加成员：(a) groupInfo + contacts[]；(b) groupDetail {groupID, userName}
		s.on("groupDetail/groupDetail_add", r -> {
			JSONObject gi = r.o("groupInfo");
			JSONObject one = r.o("groupDetail");
			String groupID = gi != null ? gi.getString("groupID") : one == null ? null : one.getString("groupID");
			JSONObject g = groupID == null ? null : st.groups.get(groupID);
			if (g == null) {
				throw new Fail("该组不存在");
			}
			JSONObject creator = st.userById(g.getString("createUserID"));
			JSONArray added = new JSONArray();
			if (gi != null) {
				JSONArray cs = r.a("contacts");
				for (int i = 0; i < cs.size(); i++) {
					JSONObject c = cs.getJSONObject(i);
					JSONObject who = st.users.get(c.getString("userID"));
					if (who == null) {
						who = st.userByName(c.getString("userName"));
					}
					if (who != null && member(st, groupID, who.getString("userID")) == null) {
						added.add(Store.pick(addMember(st, groupID, who), Store.GDETAIL_S, Store.NONE));
					}
				}
			} else {
				JSONObject who = st.userByName(one.getString("userName"));
				if (who == null) {
					throw new Fail("该用户不存在");
				}
				if (member(st, groupID, who.getString("userID")) != null) {
					throw new Fail("该用户已在组中");
				}
				added.add(Store.pick(addMember(st, groupID, who), Store.GDETAIL_S, Store.NONE));
			}
			if (!added.isEmpty()) {
				g.put("curVer", st.nextSeq());
				bumpMembers(st, groupID, false);
			}
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(creator));
			data.put("groupServer", groupView(g));
			data.put("groupDetailsServer", added);
			return data;
		});

		// 退出组（自己）或移除成员（创建人）
		s.on("groupDetail/groupDetail_delete", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String myID = u.getString("userID");
			JSONArray in = r.a("groupDetails");
			JSONArray removed = new JSONArray();
			JSONObject lastGroup = null;
			for (int i = 0; i < in.size(); i++) {
				JSONObject c = in.getJSONObject(i);
				JSONObject g = st.groups.get(c.getString("groupID"));
				if (g == null) {
					throw new Fail("该组不存在");
				}
				JSONObject d = c.getString("groupDetailID") == null ? null : st.groupDetails.get(c.getString("groupDetailID"));
				if (d == null) {
					d = member(st, g.getString("groupID"), c.getString("userID"));
				}
				if (d == null) {
					continue;
				}
				if (!Store.eq(d.getString("userID"), myID) && !Store.eq(g.getString("createUserID"), myID)) {
					throw new Fail("只有创建人可以移除成员");
				}
				removeMember(st, g, d);
				removed.add(Store.pick(d, Store.GDETAIL_S, Store.NONE));
				lastGroup = g;
			}
			if (lastGroup == null) {
				throw new Fail("成员不存在");
			}
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			data.put("groupServer", groupView(lastGroup));
			data.put("groupDetailsServer", removed);
			return data;
		});
	}

	static JSONObject groupView(JSONObject g) {
		return Store.pick(g, Store.GROUP_S, Store.GROUP_I);
	}

	private static JSONArray detailViews(Store st, String groupID) {
		JSONArray a = new JSONArray();
		for (JSONObject d : st.where(st.groupDetails, "groupID", groupID)) {
			a.add(Store.pick(d, Store.GDETAIL_S, Store.NONE));
		}
		return a;
	}

	private static JSONObject syn(String id, String name, int curVer, int isDel) {
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("name", name);
		o.put("curVer", curVer);
		o.put("isDel", isDel);
		return o;
	}

	private static JSONObject member(Store st, String groupID, String userID) {
		for (JSONObject d : st.where(st.groupDetails, "groupID", groupID)) {
			if (Store.eq(d.getString("userID"), userID)) {
				return d;
			}
		}
		return null;
	}

	private static JSONObject addMember(Store st, String groupID, JSONObject user) {
		JSONObject d = new JSONObject(true);
		d.put("groupDetailID", Store.uuid());
		d.put("groupID", groupID);
		d.put("userID", user.getString("userID"));
		d.put("userName", user.getString("userName"));
		st.groupDetails.put(d.getString("groupDetailID"), d);
		return d;
	}

	/** 创建人才能改的组 */
	private static JSONObject ownGroup(Store st, JSONObject in, JSONObject u) {
		JSONObject g = in == null ? null : st.groups.get(in.getString("groupID"));
		if (g == null) {
			throw new Fail("该组不存在");
		}
		if (!Store.eq(g.getString("createUserID"), u.getString("userID"))) {
			throw new Fail("只有创建人可以修改该组");
		}
		return g;
	}

	/** 组成员的 groupCurVer（以及接收分享的版本）前移 */
	private static void bumpMembers(Store st, String groupID, boolean recShare) {
		for (String m : st.groupMembers(groupID)) {
			st.bumpUser(m, "groupCurVer");
			if (recShare) {
				st.bumpUser(m, "recShareCurVer");
			}
		}
	}

	/** 移出一个成员：去掉他向该组的分享明细，组版本前移 */
	private static void removeMember(Store st, JSONObject g, JSONObject d) {
		String groupID = g.getString("groupID");
		String who = d.getString("userID");
		bumpMembers(st, groupID, true);
		st.groupDetails.remove(d.getString("groupDetailID"));
		for (JSONObject sd : st.where(st.shareDetails, "groupID", groupID)) {
			if (Store.in(sd, "flag") == 0 && Store.eq(sd.getString("noteOwnerID"), who)) {
				st.shareDetails.remove(sd.getString("shareDetailID"));
				st.bumpUser(who, "myShareCurVer");
			}
		}
		g.put("curVer", st.nextSeq());
	}
}
