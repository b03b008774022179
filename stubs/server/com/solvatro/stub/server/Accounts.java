// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): the user_*, openCount, used and version actions.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Random;

/**
 * 账号与杂项：user_*、openCount_add、used_updateUsed、version_getVersion。
 */
final class Accounts {
	/**
	 * Registers the account and miscellany actions with the stub server: each s.on handler reads
	 * its request through r.o, r.a or r.s, reads and changes the shared in-memory Store, and
	 * either returns the JSONObject sent back as data or throws Fail with a message. Per-user
	 * version counters come from st.nextSeq, and users go out through Store.userView. Passwords
	 * are stored and compared as the strings the client sends. user_forgetPwd replaces the
	 * password with md5 of a random six-digit code, a 32-digit zero-padded lower-case hex string.
	 */
	private Accounts() {
	}

	static void register(StubServer s) {
		final Store st = s.store;

		// 统计打开次数
		s.on("openCount/openCount_add", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject rec = new JSONObject();
			rec.put("userID", info == null ? null : info.getString("userID"));
			rec.put("phoneIdentify", info == null ? null : info.getString("phoneIdentify"));
			rec.put("time", Store.now());
			st.openCounts.add(rec);
			return new JSONObject();
		});

		// 功能使用次数：按 usedCountID 覆盖
		s.on("used/used_updateUsed", r -> {
			JSONArray l = r.a("usedCountStr");
			for (int i = 0; i < l.size(); i++) {
				JSONObject u = l.getJSONObject(i);
				String id = u.getString("usedCountID");
				st.usedCounts.put(id == null ? Store.uuid() : id, u);
			}
			return new JSONObject();
		});

		// 版本：{"versionStr":"{\"id\":1,\"verNum\":N,\"flag\":F}"}
		s.on("version/version_getVersion", r -> {
			JSONObject v = new JSONObject(true);
			v.put("id", 1);
			v.put("verNum", st.versionNum);
			v.put("flag", st.versionFlag);
			JSONObject data = new JSONObject();
			data.put("versionStr", v.toJSONString());
			return data;
		});

		s.on("user/user_feedback", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject rec = new JSONObject();
			rec.put("userID", info == null ? null : info.getString("userID"));
			rec.put("content", r.s("feedbackContent"));
			rec.put("time", Store.now());
			st.feedback.add(rec);
			return new JSONObject();
		});

		// 注册：data 就是用户本身
		s.on("user/user_add", r -> {
			JSONObject in = r.o("userInfo");
			if (in == null) {
				throw new Fail("参数错误");
			}
			String name = in.getString("userName");
			String email = in.getString("email");
			if (name == null || name.isEmpty() || in.getString("password") == null) {
				throw new Fail("用户名和密码不能为空");
			}
			for (JSONObject u : st.users.values()) {
				if (name.equals(u.getString("userName"))) {
					throw new Fail("用户名已存在");
				}
				if (email != null && !email.isEmpty() && email.equalsIgnoreCase(u.getString("email"))) {
					throw new Fail("邮箱已被注册");
				}
			}
			JSONObject u = new JSONObject(true);
			u.put("userID", Store.uuid());
			u.put("userName", name);
			u.put("password", in.getString("password"));
			u.put("email", email);
			u.put("phoneIdentify", in.getString("phoneIdentify"));
			u.put("phoneNum", in.getString("phoneNum"));
			u.put("noteBookCurSynVer", st.nextSeq());
			u.put("groupCurVer", st.nextSeq());
			u.put("recShareCurVer", st.nextSeq());
			u.put("myShareCurVer", st.nextSeq());
			u.put("tagShareCurVer", st.nextSeq());
			u.put("contactsCurVer", st.nextSeq());
			st.users.put(u.getString("userID"), u);
			return Store.userView(u);
		});

		// 登录：用户名或邮箱 + MD5
		s.on("user/user_login", r -> {
			JSONObject u = st.userByName(r.s("userName"));
			if (u == null || !Store.eq(u.getString("password"), r.s("password"))) {
				throw new Fail("用户名或密码错误");
			}
			boolean needSyn = false;
			for (JSONObject b : st.where(st.notebooks, "userID", u.getString("userID"))) {
				if (Store.in(b, "isDel") == 0) {
					needSyn = true;
				}
			}
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			data.put("needSyn", needSyn);
			return data;
		});

		// 忘记密码：生成新密码，存其 MD5，"寄出"（记在 outbox 并打印）
		s.on("user/user_forgetPwd", r -> {
			String email = r.s("email");
			JSONObject u = null;
			for (JSONObject x : st.users.values()) {
				if (email != null && email.equalsIgnoreCase(x.getString("email"))) {
					u = x;
				}
			}
			if (u == null) {
				throw new Fail("该邮箱未注册");
			}
			String plain = String.format("%06d", new Random().nextInt(1000000));
			u.put("password", md5(plain));
			JSONObject mail = new JSONObject(true);
			mail.put("email", email);
			mail.put("userName", u.getString("userName"));
			mail.put("newPassword", plain);
			mail.put("time", Store.now());
			st.outbox.add(mail);
			System.out.println("stub server mail: " + mail.toJSONString());
			return Store.userView(u);
		});

		s.on("user/user_resetPwd", r -> {
			JSONObject u = st.userById(r.s("userID"));
			if (!Store.eq(u.getString("password"), r.s("oldpwd"))) {
				throw new Fail("原密码错误");
			}
			u.put("password", r.s("password"));
			return Store.userView(u);
		});

		// 推送绑定：按 (userID, pushUserID, pushChannelID) 覆盖，每次绑定都换一个新的 pushID；
		// 客户端把返回的记录直接插入（pushID 为主键），重复绑定时不能回给它已有的 pushID
		s.on("user/user_addPushMessage", r -> {
			JSONObject in = r.o("pushMessage");
			if (in == null) {
				throw new Fail("参数错误");
			}
			JSONObject pm = null;
			for (JSONObject x : st.pushMessages.values()) {
				if (Store.eq(x.getString("userID"), in.getString("userID"))
						&& Store.eq(x.getString("pushUserID"), in.getString("pushUserID"))
						&& Store.eq(x.getString("pushChannelID"), in.getString("pushChannelID"))) {
					pm = x;
				}
			}
			if (pm == null) {
				pm = Store.pick(in, Store.PUSH_S, Store.NONE);
			} else {
				st.pushMessages.remove(pm.getString("pushID"));
			}
			pm.put("pushID", Store.uuid());
			st.pushMessages.put(pm.getString("pushID"), pm);
			JSONObject data = new JSONObject();
			data.put("pushMessage", Store.pick(pm, Store.PUSH_S, Store.NONE));
			return data;
		});

		s.on("user/user_delPushMessage", r -> {
			JSONObject in = r.o("pushMessage");
			String userID = in == null ? null : in.getString("userID");
			for (Iterator<JSONObject> it = st.pushMessages.values().iterator(); it.hasNext();) {
				if (Store.eq(it.next().getString("userID"), userID)) {
					it.remove();
				}
			}
			JSONObject pm = new JSONObject(true);
			pm.put("userID", userID);
			JSONObject data = new JSONObject();
			data.put("pushMessage", pm);
			return data;
		});

		// 新用户的默认笔记本：只返回这次新建的
		s.on("user/user_iniSyncNoteBooks", r -> {
			JSONObject u = st.needUser(r, "userInfo");
			String userID = u.getString("userID");
			JSONArray in = r.a("noteBooks");
			JSONArray created = new JSONArray();
			for (int i = 0; i < in.size(); i++) {
				JSONObject b = in.getJSONObject(i);
				String id = b.getString("noteBookID");
				if (id == null || st.notebooks.containsKey(id)) {
					continue;
				}
				JSONObject nb = Store.bookView(b);
				nb.put("userID", userID);
				if (nb.getString("createDate") == null) {
					nb.put("createDate", Store.now());
				}
				nb.put("curSynVer", st.nextSeq());
				nb.put("subCurSynVer", 0);
				nb.put("subLastSynVer", 0);
				nb.put("lastSynVer", 0);
				nb.put("isDel", 0);
				st.notebooks.put(id, nb);
				created.add(Store.bookView(nb));
			}
			u.put("noteBookCurSynVer", st.nextSeq());
			JSONObject data = new JSONObject(true);
			data.put("userServer", Store.userView(u));
			data.put("noteBooksServer", created);
			return data;
		});

		// 个人资料（只读）：data.user = personDetail
		s.on("user/user_userPersonal", r -> {
			JSONObject target = st.userById(idOf(r.o("user")));
			String viewer = idOf(r.o("loginUser"));
			JSONObject rm = st.remarks.get(viewer + "\n" + target.getString("userID"));
			JSONObject p = new JSONObject(true);
			p.put("personid", target.getString("userID"));
			p.put("personname", target.getString("userName"));
			p.put("personaddress", "");
			p.put("personbeizhuming", rm == null ? null : rm.getString("remarkname"));
			p.put("personsb", rm == null ? 0 : Store.in(rm, "limit"));
			p.put("personheadUrl", null);
			p.put("personthemeUrl", null);
			p.put("personphotoUrls", new JSONArray());
			JSONObject data = new JSONObject();
			data.put("user", p);
			return data;
		});
	}

	static String idOf(JSONObject o) {
		return o == null ? null : o.getString("userID");
	}

	static String md5(String plain) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
