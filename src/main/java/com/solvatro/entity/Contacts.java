/*
 * Holds one friend entry from the contacts table: the record ID, the ID of the user who owns the
 * list, and the friend's user ID and name. Every field is public and also has a plain getter and
 * setter, so callers can go either way. No value is checked or converted on the way in or out.
 */
package com.solvatro.entity;

/**
 * 说明:通讯录(好友)表<br>
 */
public class Contacts extends ContactsBaseBean {
	/** 记录ID */
	public String contactsID;
	/** 创建者(当前登录用户)ID */
	public String createUserID;
	/** 好友用户ID */
	public String userID;
	/** 好友用户名 */
	public String userName;

	/** 记录ID */
	public String getContactsID() {
		return contactsID;
	}

	/** 记录ID */
	public void setContactsID(String contactsID) {
		this.contactsID = contactsID;
	}

	/** 创建者(当前登录用户)ID */
	public String getCreateUserID() {
		return createUserID;
	}

	/** 创建者(当前登录用户)ID */
	public void setCreateUserID(String createUserID) {
		this.createUserID = createUserID;
	}

	/** 好友用户ID */
	public String getUserID() {
		return userID;
	}

	/** 好友用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 好友用户名 */
	public String getUserName() {
		return userName;
	}

	/** 好友用户名 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
}
