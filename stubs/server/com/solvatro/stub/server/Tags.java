// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): the synctag_* actions.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 收藏同步：sync/synctag_*。
 */
final class Tags {
	private Tags() {
	}

	static void register(StubServer s) {
		final Store st = s.store;

		StubServer.Action needSyn = r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			String userID = u.getString("userID");
			String term = info.getString("phoneIdentify");
			st.lockTouch(userID, term);
			String msg;
			if (Store.in(u, "tagShareCurVer") != Store.in(info, "tagShareLastVer")) {
				msg = "all";
			} else if (Store.in(info, "tagShareCurVer") > Store.in(info, "tagShareLastVer")) {
				msg = "new";
			} else {
				msg = "";
				st.lockRelease(userID, term);
			}
			JSONObject data = new JSONObject();
			data.put("msg", msg);
			return data;
		};
		s.on("sync/synctag_getNeedSyn", needSyn);
		s.on("sync/synctag_contrastSynVer", needSyn);

		s.on("sync/synctag_startSyncTag", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			String userID = u.getString("userID");
			st.lockTouch(userID, info.getString("phoneIdentify"));
			JSONArray in = r.a("tagsInfo");
			boolean changed = false;
			for (int i = 0; i < in.size(); i++) {
				JSONObject c = in.getJSONObject(i);
				String id = c.getString("tagID");
				JSONObject t = st.tags.get(id);
				if (id == null || t != null && !Store.eq(t.getString("userID"), userID)) {
					continue;
				}
				boolean nameChanged = Store.in(c, "curSynVer") > Store.in(c, "lastSynVer")
						|| Store.in(c, "lastSynVer") == 0;
				boolean linksChanged = Store.in(c, "subCurSynVer") > Store.in(c, "subLastSynVer");
				if (Store.in(c, "isDel") == 1) {
					if (t != null && Store.in(t, "isDel") == 0) {
						t.put("isDel", 1);
						t.put("curSynVer", st.nextSeq());
						changed = true;
					}
					continue;
				}
				if (t != null && Store.in(t, "isDel") == 1 && !nameChanged && !linksChanged) {
					continue; // 服务器已删、终端没改：保持删除
				}
				if (t == null) {
					t = Store.pick(c, Store.TAG_S, Store.NONE);
					t.put("userID", userID);
					if (t.getString("createDate") == null) {
						t.put("createDate", Store.now());
					}
					t.put("noteTags", new JSONArray());
					t.put("subCurSynVer", st.nextSeq());
					st.tags.put(id, t);
					nameChanged = true;
				}
				if (nameChanged || Store.in(t, "isDel") == 1) {
					t.put("tagName", c.getString("tagName"));
					t.put("isDel", 0);
					t.put("curSynVer", st.nextSeq());
					changed = true;
				}
				JSONArray links = c.getJSONArray("noteTags");
				if (links != null && (linksChanged || nameChanged)) {
					JSONArray kept = new JSONArray();
					for (int k = 0; k < links.size(); k++) {
						JSONObject nt = Store.pick(links.getJSONObject(k), Store.NOTETAG_S, Store.NONE);
						JSONObject note = st.notes.get(nt.getString("noteID"));
						if (note != null && Store.in(note, "isDel") == 1) {
							continue;
						}
						nt.put("tagID", id);
						kept.add(nt);
					}
					t.put("noteTags", kept);
					t.put("subCurSynVer", st.nextSeq());
					changed = true;
				}
			}
			if (changed) {
				u.put("tagShareCurVer", st.nextSeq());
			}
			JSONArray out = new JSONArray();
			for (JSONObject t : st.where(st.tags, "userID", userID)) {
				if (Store.in(t, "isDel") == 0) {
					JSONObject v = Store.pick(t, Store.TAG_S, Store.TAG_I);
					v.put("lastSynVer", Store.in(t, "curSynVer"));
					v.put("subLastSynVer", Store.in(t, "subCurSynVer"));
					JSONArray links = new JSONArray();
					JSONArray have = t.getJSONArray("noteTags");
					for (int k = 0; have != null && k < have.size(); k++) {
						links.add(Store.pick(have.getJSONObject(k), Store.NOTETAG_S, Store.NONE));
					}
					v.put("noteTags", links);
					out.add(v);
				}
			}
			JSONObject data = new JSONObject(true);
			data.put("tags", out);
			data.put("userInfo", Store.userView(u));
			return data;
		});

		s.on("sync/synctag_endSyncTag", r -> {
			JSONObject info = r.o("userInfo");
			JSONObject u = st.needUser(info);
			st.lockRelease(u.getString("userID"), info.getString("phoneIdentify"));
			return new JSONObject();
		});
	}
}
