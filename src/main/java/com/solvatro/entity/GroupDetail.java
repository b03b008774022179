/*
 * Holds one member row of a group: its own record ID, the group it belongs to, and the member's
 * user ID and name. All fields are public and have plain accessors, and no value is checked or
 * converted.
 */
package com.solvatro.entity;

/**
 * 说明:分组详细信息表(组成员)<br>
 */
public class GroupDetail extends BaseBean {
	/** 记录ID */
	public String groupDetailID;
	/** 分组ID */
	public String groupID;
	/** 成员用户ID */
	public String userID;
	/** 成员用户名 */
	public String userName;

	/** 记录ID */
	public String getGroupDetailID() {
		return groupDetailID;
	}

	/** 记录ID */
	public void setGroupDetailID(String groupDetailID) {
		this.groupDetailID = groupDetailID;
	}

	/** 分组ID */
	public String getGroupID() {
		return groupID;
	}

	/** 分组ID */
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	/** 成员用户ID */
	public String getUserID() {
		return userID;
	}

	/** 成员用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 成员用户名 */
	public String getUserName() {
		return userName;
	}

	/** 成员用户名 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
}
