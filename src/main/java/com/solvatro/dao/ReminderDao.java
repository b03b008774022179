/*
 * Reads and writes reminder rows in SQLite through the inherited db handle and the BaseDao
 * row-mapping and write helpers. Every query and write opens a transaction before its try block
 * and ends it in finally. Exceptions are printed and swallowed, so a failed read yields null or an
 * empty list, and a failed write yields false. Reads skip rows with isDel set, except the per-user
 * query, which also returns deleted rows.
 */
package com.solvatro.dao;

import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.entity.User;
import com.solvatro.util.MyDateAndTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 提醒事项--记录数据访问层
 */
public class ReminderDao extends BaseDao {

	/**
	 * Hands the context to BaseDao, which supplies the db handle used by every method here.
	 */
	public ReminderDao(Context context) {
		super(context);
	}

	/**
	 * 根据提醒事项ID获取提醒事项
	 * 
	 * @param tiInfo
	 * @return
	 */
	public ReminderInfo getReminderById(ReminderInfo tiInfo) {
		db.beginTransaction();
		Cursor cursor = null;
		ReminderInfo ti = null;
		HashMap<String, String> info = null;
		try {
			StringBuilder sb = new StringBuilder();
			// The constant "1=1" lets each optional filter be appended as " and ...". The isDel=0
			// clause hides soft-deleted rows.
			sb.append("select * from " + BaseBean.REMINDERINFO + " where 1=1 and isDel=0");
			String[] args = null;

			// With no ID the query has no ID filter and args stays null, so the first undeleted
			// row the cursor yields is returned.
			if (tiInfo != null && tiInfo.getReminderID() != null && !tiInfo.getReminderID().equals("")) {
				sb.append(" and reminderID = ?");
				args = new String[] { tiInfo.getReminderID() };
			}
			cursor = db.rawQuery(sb.toString(), args);
			// Only the first row is mapped. No match, or an exception, leaves ti null.
			if (cursor.moveToFirst()) {
				info = super.cursorToBean1(cursor);
				ti = new ReminderInfo();
				columnToField(ti, info);
			}
			// This is reached only when nothing threw, so endTransaction in finally commits here
			// and rolls back otherwise.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return ti;
	}

	/**
	 * 获取未删除的提醒事项列表，可按noteID过滤
	 * 
	 * @param tiInfo
	 * @return
	 */
	public List<ReminderInfo> getReminderList(ReminderInfo tiInfo) {
		db.beginTransaction();
		Cursor cursor = null;
		List<ReminderInfo> tiList = new ArrayList<ReminderInfo>();
		List<HashMap<String, String>> list;
		HashMap<String, String> info = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from " + BaseBean.REMINDERINFO + " where 1=1 and isDel=0");
			String[] args = null;
			// The noteID filter is optional. When it is null or empty, every undeleted reminder is
			// listed.
			if (tiInfo != null && tiInfo.getNoteID() != null && !tiInfo.getNoteID().equals("")) {
				sb.append(" and noteID = ?");
				args = new String[] { tiInfo.getNoteID() };
			}
			cursor = db.rawQuery(sb.toString(), args);
			list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				info = list.get(i);
				ReminderInfo ti = new ReminderInfo();
				columnToField(ti, info);
				tiList.add(ti);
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
		// The list is empty, never null, when there are no rows or the query failed.
		return tiList;
	}

	/**
	 * 保存提醒任务记录
	 * 
	 * @param remiInfo
	 * 
	 * @return boolean
	 */
	public boolean save(ReminderInfo remiInfo) {
		boolean result = false;
		db.beginTransaction();
		try {
			// These four fields always overwrite whatever the caller set: createDate is now, isDel
			// 0, curSynVer 1 and lastSynVer 0.
			remiInfo.setCreateDate(MyDateAndTime.nowTimeStr());
			remiInfo.setCurSynVer(1);
			remiInfo.setIsDel(0);
			remiInfo.setLastSynVer(0);
			super.insertBybean(remiInfo, BaseBean.REMINDERINFO);
			result = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * 根据ID删除提醒任务记录
	 * 
	 * @param reminderId
	 * 
	 * @return boolean
	 */
	public boolean deleteReminder(String reminderId) {
		boolean result = false;
		db.beginTransaction();
		try {
			// Matches rows on the reminderID column against reminderId.
			super.deleteById(BaseBean.REMINDERINFO, "reminderID", reminderId);
			result = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * 更新某个提醒任务记录
	 * 
	 * @param remiInfo
	 * 
	 * @return boolean
	 */
	public boolean update(ReminderInfo remiInfo) {
		boolean result = false;
		db.beginTransaction();
		try {
			// Matches the row to update by the reminderID column. Sync fields are passed through
			// unchanged.
			super.updateBybean(remiInfo, BaseBean.REMINDERINFO, "reminderID");
			result = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * 获取某个用户的全部提醒事项（包括已删除的）
	 */
	public List<ReminderInfo> getReminderInfoByUser(User user){
		db.beginTransaction();
		Cursor cursor = null;
		List<ReminderInfo> riList = new ArrayList<ReminderInfo>();
		List<HashMap<String, String>> list;
		HashMap<String, String> info = null;
		try {
			StringBuilder sb = new StringBuilder();
			// There is no isDel filter, so deleted reminders are included.
			sb.append("select * from " + BaseBean.REMINDERINFO + " where 1=1 ");
			sb.append(" and userID = ?");
			// A null user throws inside the try block and yields an empty list.
			cursor = db.rawQuery(sb.toString(), new String[] { String.valueOf(user.getUserID()) });
			list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				info = list.get(i);
				ReminderInfo reminderInfo = new ReminderInfo();
				columnToField(reminderInfo, info);
				riList.add(reminderInfo);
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
		return riList;
	}
	
	/**
	 * 将提醒事项归属到指定用户并保存
	 */
	public void moveReminderInfoToUser(List<ReminderInfo> reminderInfoList,User user){
		db.beginTransaction();
		try {
			// All updates share one transaction, so a single failure rolls back every row. The
			// in-memory objects still keep the new userID.
			for (ReminderInfo reminderInfo : reminderInfoList) {
				reminderInfo.setUserID(user.getUserID());
				super.updateBybean(reminderInfo, BaseBean.REMINDERINFO, "reminderID");
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
}
