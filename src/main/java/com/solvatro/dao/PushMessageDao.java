/*
 * Adds and removes stored push-message rows, each call in its own transaction, returning false
 * when an exception is caught.
 */
package com.solvatro.dao;

import android.content.Context;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.PushMessage;

public class PushMessageDao extends BaseDao {

	public PushMessageDao(Context context) {
		super(context);
	}

	public boolean add(PushMessage message) {
		db.beginTransaction();
		boolean flag = false;
		try {
			// The result is whatever insertBybean reports.
			flag = this.insertBybean(message, BaseBean.PUSHMESSAGE);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	public boolean delete(PushMessage message) {
		db.beginTransaction();
		boolean flag = true;
		try {
			// This removes every push message stored for the message's userID, not just this
			// message.
			this.deleteById(BaseBean.PUSHMESSAGE, "userID",
					message.getUserID());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return flag;
	}
}
