/*
 * Stores app users in the USER table and tracks which one is logged in. login finds a user by name
 * and password, marks it logged in and writes that back through update with type "isLogin".
 * getUser later finds that user by isLogin = 1, and clearLoginState resets the flag on all rows.
 * update chooses which columns to write from a type string, and its "visitorRegister" case turns
 * the visitor row into a registered account. Every method runs in its own transaction on the
 * inherited db and signals failure by returning false or null rather than throwing.
 */
package com.solvatro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.User;
import com.solvatro.util.StaticUtil;

import java.util.HashMap;

/**
 * 用户登录数据层
 * 
 */
public class UserDao extends BaseDao {
	public UserDao(Context context) {
		super(context);
	}

	public Boolean add(User user) {
		Boolean success = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			super.insertBybean(user, BaseBean.USER);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return success;
	}

	/**
	 * type为类型：下面是对不同类型进行判断
	 * 
	 * @param user
	 * @param type
	 * @return
	 */
	public Boolean update(User user, String type) {
		// type picks the columns. "isLogin" writes isLogin and both share versions, "password"
		// writes only password, "recShareCurVer" writes only that version, and "loginNet" writes
		// isLogin, password and both versions. Any other string adds no columns.
		Boolean success = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			ContentValues newValue = new ContentValues();
			// 判断是否是注册用户
			if (type.equals("visitorRegister")) {
				newValue.put("isLogin", user.getIsLogin());
				newValue.put("password", user.getPassword());
				newValue.put("email", user.getEmail());
				newValue.put("userName", user.getUserName());
				newValue.put("userID", user.getUserID());
				// 更新游客注册用户
				db.update(BaseBean.USER, newValue, " userID = ? ",
						new String[] { StaticUtil.USER_VISITOR });
			} else {
				if (type.equals("isLogin")) {
					newValue.put("isLogin", user.getIsLogin());
					newValue.put("recShareCurVer", user.getRecShareCurVer());
					newValue.put("myShareCurVer", user.getMyShareCurVer());
				} else if (type.equals("password")) {
					newValue.put("password", user.getPassword());
				} else if (type.equals("recShareCurVer")) {
					newValue.put("recShareCurVer", user.getRecShareCurVer());
				}else if(type.equals("loginNet"))
				{
					newValue.put("isLogin", user.getIsLogin());
					newValue.put("password", user.getPassword());
					newValue.put("recShareCurVer", user.getRecShareCurVer());
					newValue.put("myShareCurVer", user.getMyShareCurVer());
				}
				db.update(BaseBean.USER, newValue, " userID = ? ",
						new String[] { user.getUserID() });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return success;
	}

	public Boolean clearLoginState() {
		Boolean success = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			ContentValues newValue = new ContentValues();
			// getUser reads only the first isLogin = 1 row, so this reset clears every earlier
			// login flag.
			newValue.put("isLogin", 0);
			db.update(BaseBean.USER, newValue, " isLogin = 1 ",
					new String[] {});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return success;
	}

	/**
	 * Matches userName and password exactly as passed and takes the first matching row; returns
	 * null if none matches or anything throws. The returned user has isLogin 1 and both share
	 * versions at 0, and these are written back through update(..., "isLogin") while this method's
	 * transaction is still open.
	 */
	public User login(User user) {
		// 登录返回遍历后的用户
		User loginUser = new User();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			String sql = "select * from " + BaseBean.USER
					+ " where userName = ? and password = ?";
			cursor = db.rawQuery(
					sql,
					new String[] { user.getUserName(), user.getPassword() });
			if (cursor.moveToFirst()) {
				HashMap<String, String> map = super.cursorToBean1(cursor);
				columnToField(loginUser, map);
				loginUser.setIsLogin(1);
				loginUser.setMyShareCurVer(0);
				loginUser.setRecShareCurVer(0);
				update(loginUser, "isLogin");
			} else {
				loginUser = null;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			loginUser = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return loginUser;
	}

	public User getUserByStr(String str) {
		User user = null;
		Cursor cursor = null;
		db.beginTransaction();
		try {
			String sql = "select * from " + BaseBean.USER
					+ " where userName = ? or email = ?";
			// The same string is bound twice, so str finds a user whose userName or email equals
			// it; the first matching row wins.
			cursor = db.rawQuery(sql, new String[] { str, str });
			if (cursor.moveToFirst()) {
				HashMap<String, String> map = super.cursorToBean1(cursor);
				user = new User();
				columnToField(user, map);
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
		return user;
	}

	/**
	 * 获得已经登录的用户
	 * 
	 * @return
	 */
	public User getUser() {
		User user = null;
		Cursor cursor = null;
		db.beginTransaction();
		try {
			String sql = " select * from " + BaseBean.USER
					+ " where isLogin = 1";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				HashMap<String, String> map = super.cursorToBean1(cursor);
				user = new User();
				columnToField(user, map);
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
		return user;
	}

	/**
	 * 根据id查找用户
	 * 
	 * @return
	 */
	public User getUserById(String userID) {
		User user = null;
		Cursor cursor = null;
		db.beginTransaction();
		try {
			String sql = " select * from " + BaseBean.USER
					+ " where userID = ?";
			cursor = db.rawQuery(sql, new String[] { userID });
			if (cursor.moveToFirst()) {
				HashMap<String, String> map = super.cursorToBean1(cursor);
				user = new User();
				columnToField(user, map);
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
		return user;
	}

	/**
	 * 初始化笔记同步版本，在本地存储版本号更新为当前版本号
	 * 
	 * @param loginUser
	 * @return
	 */
	public boolean initUserNoteBookVer(User loginUser) {
		// Copies noteBookCurSynVer into both version columns for that userID. For example, a
		// current version of 5 leaves both columns at 5. A thrown exception returns false without
		// being printed.
		boolean success = true;
		db.beginTransaction();
		try {
			ContentValues newValue = new ContentValues();
			newValue.put("noteBookCurSynVer", loginUser.getNoteBookCurSynVer());
			newValue.put("noteBookLastSynVer", loginUser.getNoteBookCurSynVer());
			db.update(BaseBean.USER, newValue, " userID = ? ",
					new String[] { loginUser.getUserID() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			success = false;
		} finally {
			db.endTransaction();
		}
		return success;
	}
}
