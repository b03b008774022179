/*
 * Holds one reminder row: which user and note it belongs to, its text, when it fires, when it was
 * made, and its sync bookkeeping. Sync state is kept as two version ints plus a 0/1 delete flag
 * rather than removing the row. All fields are public, and the accessors only read and write them.
 */
package com.solvatro.entity;

/**
 * 说明:提醒表<br>
 */
public class ReminderInfo extends BaseBean {
	/** 提醒ID */
	public String reminderID;
	/** 用户ID */
	public String userID;
	/** 笔记ID */
	public String noteID;
	/** 提醒内容 */
	public String reminderContent;
	/** 提醒时间(yyyy年MM月dd日HH:mm) */
	public String reminderTime;
	/** 创建时间 */
	public String createDate;
	/** 当前同步版本号 */
	public int curSynVer;
	/** 上次同步版本号 */
	public int lastSynVer;
	/** 是否被删除（0：否；1：是） */
	public int isDel;

	/** 提醒ID */
	public String getReminderID() {
		return reminderID;
	}

	/** 提醒ID */
	public void setReminderID(String reminderID) {
		this.reminderID = reminderID;
	}

	/** 用户ID */
	public String getUserID() {
		return userID;
	}

	/** 用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 笔记ID */
	public String getNoteID() {
		return noteID;
	}

	/** 笔记ID */
	public void setNoteID(String noteID) {
		this.noteID = noteID;
	}

	/** 提醒内容 */
	public String getReminderContent() {
		return reminderContent;
	}

	/** 提醒内容 */
	public void setReminderContent(String reminderContent) {
		this.reminderContent = reminderContent;
	}

	/** 提醒时间(yyyy年MM月dd日HH:mm) */
	public String getReminderTime() {
		return reminderTime;
	}

	/** 提醒时间(yyyy年MM月dd日HH:mm) */
	public void setReminderTime(String reminderTime) {
		// The format named above is not parsed or checked here. Any string, including null or a
		// differently formatted date, is stored as it is.
		this.reminderTime = reminderTime;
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
		// The two version numbers are plain ints with no ordering enforced between them, so a
		// caller that compares them must keep them consistent.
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

	/** 是否被删除（0：否；1：是） */
	public int getIsDel() {
		return isDel;
	}

	/** 是否被删除（0：否；1：是） */
	public void setIsDel(int isDel) {
		// Any int is accepted. Values other than 0 and 1 are not rejected here.
		this.isDel = isDel;
	}
}
