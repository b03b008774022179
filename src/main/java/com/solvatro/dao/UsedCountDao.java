/*
 * Counts how often each function is used, keeping one USEDCOUNT row per user, phoneIdentify,
 * function name and calendar day. addOrUpdate either bumps today's row or inserts a new one with
 * count 1, getUsedCountList loads every row, and getTotal sums funcCount for one login user. Each
 * method runs inside a transaction on the inherited db, closes its cursor and ends the transaction
 * in finally, and reports failure through its return value instead of throwing.
 */
package com.solvatro.dao;

import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.DateUtil;
import com.solvatro.util.MyDateAndTime;
import com.solvatro.util.StaticUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 记录功能使用次数的数据层
 * 
 */
public class UsedCountDao extends BaseDao {

	public UsedCountDao(Context context) {
		super(context);
	}

	/**
	 * Returns false if the lookup or write throws. On the insert path the caller's UsedCount gets
	 * a random UUID, count 1 and the current time. On the update path the caller's object is left
	 * untouched, because the row is reloaded into a new instance.
	 */
	public boolean addOrUpdate(UsedCount usedCount, boolean countFlag) {
		boolean addFlag = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			// 判断今日是否已经记录了
			String sql = "select * from " + BaseBean.USEDCOUNT
					+ " where userID= ? and phoneIdentify =?"
					+ " and funcName= ? and date(usedDate) = ? ";
			// date(usedDate) can only match if DateUtil.getCurrentDate() yields SQLite's
			// year-month-day form, so a row stamped at any time today counts as today's.
			cursor = db.rawQuery(
					sql,
					new String[] { usedCount.getUserID(),
							usedCount.getPhoneIdentify(),
							usedCount.getFuncName(), DateUtil.getCurrentDate() });
			if (cursor.moveToFirst()) {
				// 存在就更新
				HashMap<String, String> map = super.cursorToBean1(cursor);
				usedCount = new UsedCount();
				columnToField(usedCount, map);
				// Example: today's row at funcCount 3 is written back with 4, keyed by its
				// usedCountID.
				usedCount.setFuncCount(usedCount.getFuncCount() + 1);
				super.updateBybean(usedCount, BaseBean.USEDCOUNT, "usedCountID");
			} else {
				// 不存在就添加
				String time_str = MyDateAndTime.nowTimeStr();
				usedCount.setUsedCountID(UUID.randomUUID().toString());
				usedCount.setFuncCount(1);
				usedCount.setUsedDate(time_str);
				super.insertBybean(usedCount, BaseBean.USEDCOUNT);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			addFlag = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return addFlag;
	}

	/**
	 * Returns every row, unfiltered; if reading fails partway, the rows already converted are
	 * still returned.
	 */
	public List<UsedCount> getUsedCountList() {
		List<UsedCount> countList = new ArrayList<UsedCount>();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String sql = " select * from " + BaseBean.USEDCOUNT;
			cursor = db.rawQuery(sql + "", null);
			List<HashMap<String, String>> list = super
					.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				UsedCount usedCount = new UsedCount();
				columnToField(usedCount, map);
				countList.add(usedCount);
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
		return countList;
	}

	/**
	 * 获得使用总次数
	 * 
	 * @return
	 */
	public int getTotal(User loginUser) {
		int _total = 0;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			StringBuilder sql = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sql.append("SELECT SUM(funcCount) total FROM "
					+ BaseBean.USEDCOUNT + " where 1=1 ");
			// Only visitors are also filtered by phoneIdentify, since every visitor row carries
			// the same USER_VISITOR id; a registered user's total spans all phoneIdentify values.
			// Example: rows with funcCount 2 and 5 give a total of 7.
			if (loginUser.getUserID().equals(StaticUtil.USER_VISITOR)) {
				sql.append(" and phoneIdentify = ?");
				args.add(loginUser.getPhoneIdentify());
				sql.append(" and userID = ?");
				args.add(loginUser.getUserID());
			} else {
				sql.append(" and userID = ?");
				args.add(loginUser.getUserID());
			}
			cursor = db.rawQuery(sql.toString(),
					args.toArray(new String[0]));
			if (cursor.moveToFirst()) {
				_total = cursor.getInt(cursor.getColumnIndex("total"));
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
		return _total;
	}
}
