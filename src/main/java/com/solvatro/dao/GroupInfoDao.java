/*
 * Manages group rows in the group info table, together with their member rows and the share detail
 * rows that point at them, using the db handle and mapping helpers from BaseDao. Writers run
 * inside one transaction each and mark it successful only after every step. They return false if
 * anything throws, and each stores version numbers from the User into the user row. getGroupVer
 * applies sync data: it deletes or renames listed groups, inserts new ones, and replaces the
 * member rows of each group named in the incoming details. The two list readers use no transaction
 * and return an empty or partial list on error.
 */
package com.solvatro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.GroupDetail;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.SynEntity;
import com.solvatro.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupInfoDao extends BaseDao {
	public GroupInfoDao(Context ct) {
		super(ct);

	}

	/**
	 * 添加同事组
	 * 
	 * @param groupInfo
	 * @param groupDetail
	 * @param user
	 * @return
	 */
	public boolean add(GroupInfo groupInfo, GroupDetail groupDetail, User user) {
		// The new group and its first member row are inserted together with the version write, so
		// a failure in any of them leaves no half-created group.
		boolean flag = true;
		db.beginTransaction();
		try {
			insertBybean(groupInfo, BaseBean.GROUPINFO);
			insertBybean(groupDetail, BaseBean.GROUPDETAIL);
			ContentValues values = new ContentValues();
			values.put("groupCurVer", user.getGroupCurVer());

			db.update(BaseBean.USER, values, " userID = ? ",
					new String[] { user.getUserID() });
			db.setTransactionSuccessful();

		} catch (Exception e) {
			flag = false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * 删除组信息
	 * 
	 * @param groupInfo
	 * @return
	 */
	public boolean delete(GroupInfo groupInfo, User user) {
		boolean flag = true;
		Cursor cursor = null;
		db.beginTransaction();
		try {
			// The group row, its member rows and its share detail rows are removed in one
			// transaction, so a failure leaves all three tables as they were.
			deleteById(BaseBean.GROUPINFO, "groupID", groupInfo.getGroupID());
			String sql = "";
			sql = "select * from " + BaseBean.GROUPDETAIL
					+ " where groupID = ?";
			cursor = db.rawQuery("" + sql,
					new String[] { groupInfo.getGroupID() });
			// The member delete runs only when the query found at least one row; a group without
			// members skips it.
			if (cursor.getCount() > 0) {
				deleteById(BaseBean.GROUPDETAIL, "groupID",
						groupInfo.getGroupID());
			}
			db.delete(
					BaseBean.SHAREDETAIL, " groupID =? ",
					new String[] {  groupInfo.getGroupID() });
			ContentValues values = new ContentValues();
			// Unlike the other writers, this one also copies myShareCurVer and recShareCurVer,
			// since it removes share detail rows as well.
			values.put("myShareCurVer", user.getMyShareCurVer());
			values.put("groupCurVer", user.getGroupCurVer());
			values.put("recShareCurVer", user.getRecShareCurVer());

			db.update(BaseBean.USER, values, " userID = ? ",
					new String[] { user.getUserID() });
			db.setTransactionSuccessful();

		} catch (Exception e) {
			flag = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * 更新
	 * 
	 * @param groupInfo
	 * @param user
	 * @return
	 */
	public Boolean update(GroupInfo groupInfo, User user) {
		// Returns a boxed Boolean that is never null on this path.
		boolean flag = true;
		db.beginTransaction();
		try {
			updateBybean(groupInfo, BaseBean.GROUPINFO, "groupID");
			ContentValues values = new ContentValues();
			values.put("groupCurVer", user.getGroupCurVer());

			db.update(BaseBean.USER, values, " userID = ? ",
					new String[] { user.getUserID() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * 得到组信息列表
	 * 
	 * @param userId
	 * @return
	 */
	public List<GroupInfo> getGroupInfoList(String userId) {
		String sql = "";

		List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
		Cursor cursor = null;
		try {
			// The where on GroupDetail.userID keeps only groups in which the user has a member
			// row, so the left join returns no group without a match.
			sql = "select GroupInfo.* from " + BaseBean.GROUPINFO;
			sql += " left join " + BaseBean.GROUPDETAIL;
			sql += " on GroupInfo.groupID = GroupDetail.groupID ";
			sql += " where GroupDetail.userID = ?";
			// Groups come back oldest first by createDate.
			sql += " order by GroupInfo.createDate";
			cursor = db.rawQuery("" + sql,
					new String[] { String.valueOf(userId) });
			List<HashMap<String, String>> list = cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				GroupInfo groupInfo = new GroupInfo();
				this.columnToField(groupInfo, map);
				groupInfos.add(groupInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return groupInfos;
	}

	/**
	 * 同步同事组 
	 * @param user
	 * @param groupInfos
	 * @param groupDetails
	 * @param synEntities
	 * @return
	 */
	public Boolean getGroupVer(User user, List<GroupInfo> groupInfos,
			List<GroupDetail> groupDetails, List<SynEntity> synEntities) {
		Cursor cursor = null;
		boolean flag = true;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			// Written first, but it persists only if every later step succeeds, because all steps
			// share one transaction.
			values.put("groupCurVer", user.getGroupCurVer());
			db.update(BaseBean.USER, values, " userID = ? ",
					new String[] { user.getUserID() });
			if (!synEntities.isEmpty()) {
				for (SynEntity entity : synEntities) {
					// An isDel of 1 removes the group and all its member rows. Any other value
					// changes only groupName and curVer, and updating a missing row has no effect.
					if (entity.getIsDel() == 1) {
						deleteById(BaseBean.GROUPINFO, "groupID",
								entity.getId());
						db.delete(BaseBean.GROUPDETAIL,
								" groupID =? ", new String[] {entity.getId() });
					} else {
						ContentValues v1 = new ContentValues();
						v1.put("groupName", entity.getName());
						v1.put("curVer", entity.getCurVer());
						db.update(BaseBean.GROUPINFO, v1,
								" groupID = ? ", new String[] { entity.getId() });
					}
				}
			}
			if (!groupInfos.isEmpty()) {
				for (GroupInfo g : groupInfos) {
					insertBybean(g, BaseBean.GROUPINFO);
				}
			}
			if (!groupDetails.isEmpty()) {

				// Collects each distinct group ID once. Example: details for g1, g1 and g2 give
				// ids [g1, g2].
				List<String> ids = new ArrayList<String>();
				for (GroupDetail d : groupDetails) {
					if (!ids.contains(d.groupID)) {
						ids.add(d.getGroupID());
					}
				}
				for (String id : ids) {
					if (cursor != null) {
						cursor.close();
					}
					cursor = db.rawQuery("select * from "
							+ BaseBean.GROUPDETAIL + " where groupID =?",
							new String[] { id });
					List<HashMap<String, String>> list = cursorToBeanList(cursor);
					// Old member rows of each named group are deleted before the inserts below, so
					// incoming details replace membership rather than add to it, while groups not
					// named keep their members.
					if (!list.isEmpty()) {
						db.delete(
								BaseBean.GROUPDETAIL, " groupID =? ",
								new String[] { id });
					}
				}
				for (GroupDetail detail : groupDetails) {
					insertBybean(detail, BaseBean.GROUPDETAIL);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return flag;

	}

	/**
	 * @ 功能描述:得到共享记录是同学组
	 */
	public List<GroupInfo> getShareGroupInfos(Share share) {
		List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
		Cursor cursor = null;
		try {
			String sql = "";
			// Only share detail rows with flag 0 are considered.
			sql = "select groupID,groupUserID from " + BaseBean.SHAREDETAIL
					+ " where " + "shareID = ?"
					+ " and flag = 0 ";
			String sql1 = "";
			cursor = db.rawQuery("" + sql,
					new String[] { String.valueOf(share.getShareID()) });
			List<HashMap<String, String>> shareGroups = cursorToBeanList(cursor);
			if (!shareGroups.isEmpty()) {
				for (int i = 0; i < shareGroups.size(); i++) {
					HashMap<String, String> map = shareGroups.get(i);
					sql1 = "select * from " + BaseBean.GROUPINFO
							+ " where groupID = ?";
					cursor.close();
					cursor = db.rawQuery("" + sql1,
							new String[] { String.valueOf(map.get("groupID")) });
					// Each share row adds at most one group, taken from the first matching row, so
					// a groupID listed twice adds the group twice.
					if (cursor.moveToFirst()) {
						HashMap<String, String> map1 = cursorToBean1(cursor);
						GroupInfo g = new GroupInfo();
						columnToField(g, map1);
						groupInfos.add(g);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return groupInfos;
	}
}
