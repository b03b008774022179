/*
 * Reads and writes group membership rows in the group detail table through the db handle and
 * row-mapping helpers inherited from BaseDao. Every method works inside a transaction on db.
 * Writers mark it successful only after their last step, so if any step throws, the transaction
 * ends unmarked, Android rolls the changes back and the writer returns false. Each writer also
 * copies the user's groupCurVer into the user row, so the local group version changes together
 * with the membership. Readers turn cursor rows into string maps, copy each onto a fresh
 * GroupDetail, and on error print the exception and return whatever they had built.
 */
package com.solvatro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.GroupDetail;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.util.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupDetailDao extends BaseDao {
	public GroupDetailDao(Context ct) {
		super(ct);

	}

	/**
	 * 得到添加好友信息
	 * 
	 * @param loginUser
	 * @param groupInfo
	 * @return
	 */
	public List<GroupDetail> getGroupDetailList(GroupInfo groupInfo,
			User loginUser) {
		// Returned even when the query throws, so callers get an empty or partial list and never
		// null.
		List<GroupDetail> groupDetails = new ArrayList<GroupDetail>();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String sql = "";
			// 获得自己同步所有的好友
			String temp = "";
			// Joins group info to group detail, so members of a group without an info row are not
			// returned. Example: group g1 with members A, B and C, read by login user B, yields
			// the rows for A and C.
			sql = "select GROUPDETAIL.* from "
					+ BaseBean.GROUPINFO
					+ "," + BaseBean.GROUPDETAIL;
			// 去除自己
			temp += " and GroupDetail.userID != ?";
			// 限定当前组
			temp += " and GroupDetail.groupId = ?";
			sql += " where GroupDetail.groupId = GroupInfo.groupID " + temp;

			// The login user's ID fills the first ? and the group ID the second, matching the
			// order in which the two conditions were appended to temp.
			cursor = db.rawQuery("" + sql, new String[] {
					String.valueOf(loginUser.getUserID()),
					String.valueOf(groupInfo.getGroupID()) });
			List<HashMap<String, String>> list = cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				GroupDetail groupDetail = new GroupDetail();
				this.columnToField(groupDetail, map);
				groupDetails.add(groupDetail);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// This read changes nothing, so ending the transaction without a success mark has no
			// effect beyond releasing it.
			db.endTransaction();
		}
		return groupDetails;
	}

	/**
	 * 添加组人员
	 * 
	 * @param groupDetail
	 * @return
	 */
	public boolean add(GroupDetail groupDetail, GroupInfo groupInof, User user) {
		// Starts true and turns false only when a step throws; the member insert, the group
		// rewrite and the version write commit together or not at all.
		boolean flag = true;
		db.beginTransaction();
		try {
			insertBybean(groupDetail, BaseBean.GROUPDETAIL);
			// Rewrites the group row keyed by groupID from the caller's GroupInfo, so the caller
			// must set its fields before calling.
			updateBybean(groupInof, BaseBean.GROUPINFO, "groupID");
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
	 * 添加多个组人员
	 * 
	 * @param groupDetails
	 * @param groupInfo
	 * @param user
	 * @return
	 */
	public boolean add(List<GroupDetail> groupDetails, GroupInfo groupInfo,
			User user) {
		boolean flag = true;
		db.beginTransaction();
		try {
			// An empty list inserts nothing but still rewrites the group and the user's version.
			for (GroupDetail groupDetail : groupDetails) {
				insertBybean(groupDetail, BaseBean.GROUPDETAIL);
			}
			updateBybean(groupInfo, BaseBean.GROUPINFO, "groupID");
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
	 * 删除多个组人员
	 * 
	 * @param groupDetails
	 * @return
	 */
	public boolean delete(List<GroupDetail> groupDetails, User user,
			GroupInfo groupInfo, String opration) {
		boolean flag = true;
		db.beginTransaction();
		try {
			for (GroupDetail groupDetail : groupDetails) {
				// Removing a member also removes the share detail rows for that group whose
				// noteOwnerID is that member.
				deleteById(BaseBean.GROUPDETAIL, "groupDetailID",
						groupDetail.getGroupDetailID());
				db.delete(BaseBean.SHAREDETAIL, "groupID =? and "
						+ "noteOwnerID = ? ",
						new String[] { groupDetail.getGroupID(),
								groupDetail.getUserID() });

			}
			// When opration equals DataUtil.OPRA_EXIST, the group row itself is deleted; any other
			// value rewrites it. A null opration throws here, so the call returns false and
			// nothing is committed.
			if (opration.equals(DataUtil.OPRA_EXIST)) {
				deleteById(BaseBean.GROUPINFO, "groupID",
						groupInfo.getGroupID());
			} else {
				updateBybean(groupInfo, BaseBean.GROUPINFO, "groupID");
			}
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
	 * @ 功能描述:得到共享记录是同学组的同事新
	 */
	public List<GroupDetail> getShareGroupDetails(Share share) {
		List<GroupDetail> groupDetails = new ArrayList<GroupDetail>();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			String sql = "";
			sql = "select groupID,groupUserID from " + BaseBean.SHAREDETAIL
					+ " where " + "shareID = ?";
			String sql1 = "";
			cursor = db.rawQuery("" + sql,
					new String[] { String.valueOf(share.getShareID()) });
			List<HashMap<String, String>> shareGroups = cursorToBeanList(cursor);
			if (!shareGroups.isEmpty()) {
				for (int i = 0; i < shareGroups.size(); i++) {
					HashMap<String, String> map = shareGroups.get(i);
					sql1 = "select * from " + BaseBean.GROUPDETAIL
							+ " where groupID = ?";
					sql1 += " and userID = ?";
					// The first result set is already copied into shareGroups, so the cursor can
					// be closed before it is reopened for each member lookup.
					cursor.close();
					cursor = db.rawQuery("" + sql1, new String[] {
							String.valueOf(map.get("groupID")),
							String.valueOf(map.get("groupUserID")) });
					// Only the first matching member row is taken. A share row with no matching
					// member adds nothing, and a repeated share row adds the same member twice.
					if (cursor.moveToFirst()) {

						HashMap<String, String> map1 = cursorToBean1(cursor);
						GroupDetail g = new GroupDetail();
						columnToField(g, map1);
						groupDetails.add(g);
					}
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return groupDetails;
	}

	/**
	 * 得到分享同事组的名称
	 * @param userID
	 * @return
	 */
	public String getUserNameById(String userID) {
		GroupDetail g = null;
		Cursor cursor = null;
		db.beginTransaction();
		try {
			cursor = db.rawQuery("select * from "
					+ BaseBean.GROUPDETAIL + " where userID = ?",
					new String[] { userID });
			if (cursor.moveToFirst()) {
				HashMap<String, String> map = cursorToBean1(cursor);
				g = new GroupDetail();
				this.columnToField(g, map);
				
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		// Null when no member row has this userID or the query failed; otherwise the userName of
		// the first matching row.
		return g == null ? null : g.getUserName();
	}
}
