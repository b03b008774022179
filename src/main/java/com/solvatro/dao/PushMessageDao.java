package com.solvatro.dao;

import android.content.Context;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.PushMessage;

/**
 * Push message table access. Each call runs in its own transaction.
 */
public class PushMessageDao extends BaseDao {

	public PushMessageDao(Context context) {
		super(context);
	}

	public boolean add(PushMessage message) {
		dbHelper1.beginTransaction();
		boolean flag = false;
		try {
			// Returns insertBybean's result. An exception rolls back and returns false.
			flag = this.insertBybean(message, BaseBean.PUSHMESSAGE);
			dbHelper1.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			dbHelper1.endTransaction();
		}
		return flag;
	}

	public boolean delete(PushMessage message) {
		dbHelper1.beginTransaction();
		boolean flag = true;
		try {
			// Deletes by userID, so every message of that user is removed, not just this one.
			this.deleteById(BaseBean.PUSHMESSAGE, "userID",
					message.getUserID());
			dbHelper1.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			dbHelper1.endTransaction();
		}
		return flag;
	}
}
