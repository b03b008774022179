/*
 * Holds one tag row: its ID, owner, name and creation time, plus sync bookkeeping. The bookkeeping
 * has a current and a last version for the tag itself, a second pair for its child records, and a
 * 0/1 delete flag in place of removing the row. Fields are public, and the accessors neither check
 * nor convert.
 */
package com.solvatro.entity;

/**
 * 说明:标签表<br>
 */
public class Tag extends TagBaseBean {
	/** 标签ID */
	public String tagID;
	/** 用户ID */
	public String userID;
	/** 标签名称 */
	public String tagName;
	/** 创建时间 */
	public String createDate;
	/** 当前同步版本号 */
	public int curSynVer;
	/** 上次同步版本号 */
	public int lastSynVer;
	/** 子节点当前同步版本号 */
	public int subCurSynVer;
	/** 子节点上次同步版本号 */
	public int subLastSynVer;
	/** 是否被删除（0：否；1：是） */
	public int isDel;

	/** 标签ID */
	public String getTagID() {
		return tagID;
	}

	/** 标签ID */
	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	/** 用户ID */
	public String getUserID() {
		return userID;
	}

	/** 用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 标签名称 */
	public String getTagName() {
		return tagName;
	}

	/** 标签名称 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	/** 创建时间 */
	public String getCreateDate() {
		return createDate;
	}

	/** 创建时间 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	/** 当前同步版本号 */
	public int getCurSynVer() {
		return curSynVer;
	}

	/** 当前同步版本号 */
	public void setCurSynVer(int curSynVer) {
		// The current and last sync versions are independent ints. Nothing here keeps current at
		// or above last.
		this.curSynVer = curSynVer;
	}

	/** 上次同步版本号 */
	public int getLastSynVer() {
		return lastSynVer;
	}

	/** 上次同步版本号 */
	public void setLastSynVer(int lastSynVer) {
		this.lastSynVer = lastSynVer;
	}

	/** 子节点当前同步版本号 */
	public int getSubCurSynVer() {
		return subCurSynVer;
	}

	/** 子节点当前同步版本号 */
	public void setSubCurSynVer(int subCurSynVer) {
		// The child-record pair is kept apart from the tag's own pair, so a change to child
		// records can be tracked without touching the tag's versions.
		this.subCurSynVer = subCurSynVer;
	}

	/** 子节点上次同步版本号 */
	public int getSubLastSynVer() {
		return subLastSynVer;
	}

	/** 子节点上次同步版本号 */
	public void setSubLastSynVer(int subLastSynVer) {
		this.subLastSynVer = subLastSynVer;
	}

	/** 是否被删除（0：否；1：是） */
	public int getIsDel() {
		return isDel;
	}

	/** 是否被删除（0：否；1：是） */
	public void setIsDel(int isDel) {
		// Any int is accepted. Values other than 0 and 1 are not rejected.
		this.isDel = isDel;
	}
}
