/*
 * Holds one notebook record: its ID, owner user ID, name, creation date, soft-delete flag and
 * display order. It also keeps two pairs of sync version numbers, one pair for the notebook itself
 * and one for its children. Every field is public and has a getter and setter that read or write
 * it directly, with no checks or conversion.
 */
package com.solvatro.entity;

/**
 * 说明:笔记本javabean对象<br>
 */
public class NoteBook extends NoteBookBaseBean {
	/** 笔记本ID */
	public String noteBookID;
	/** 用户ID */
	public String userID;
	/** 笔记本名称 */
	public String noteBookName;
	/** 笔记本创建时间 */
	public String createDate;
	/** 当前同步版本号 */
	public int curSynVer;
	/** 是否被删除（0：否；1：是） */
	public int isDel;
	/** 子节点同步号 */
	public int subCurSynVer;
	/** 上次子节点同步版本号 */
	public int subLastSynVer;
	/** 上次同步版本号 */
	public int lastSynVer;
	/** 笔记本显示顺序 */
	public int showIndex;

	/** 笔记本排序值 */
	public int getShowIndex() {
		// showIndex is stored as given, and nothing here keeps it unique or contiguous across
		// notebooks.
		return showIndex;
	}

	/** 笔记本排序值 */
	public void setShowIndex(int showIndex) {
		this.showIndex = showIndex;
	}

	/** 上次同步版本号 */
	public int getLastSynVer() {
		return lastSynVer;
	}

	/** 上次同步版本号 */
	public void setLastSynVer(int lastSynVer) {
		this.lastSynVer = lastSynVer;
	}

	/** 子字段上次同步版本号 */
	public int getSubLastSynVer() {
		return subLastSynVer;
	}

	/** 子字段上次同步版本号 */
	public void setSubLastSynVer(int subLastSynVer) {
		this.subLastSynVer = subLastSynVer;
	}

	/** 子字段当前同步版本号 */
	public int getSubCurSynVer() {
		// The sub pair (subCurSynVer, subLastSynVer) and the own pair (curSynVer, lastSynVer) are
		// four independent ints, and no method here moves a value from one to another.
		return subCurSynVer;
	}

	/** 子字段当前同步版本号 */
	public void setSubCurSynVer(int subCurSynVer) {
		this.subCurSynVer = subCurSynVer;
	}

	/** 当前同步号 */
	public int getCurSynVer() {
		return curSynVer;
	}

	/** 当前同步号 */
	public void setCurSynVer(int curSynVer) {
		this.curSynVer = curSynVer;
	}

	/** 删除标志字段（1：已删除;0:未删除） */
	public int getIsDel() {
		// isDel is an int rather than a boolean, so values other than 0 and 1 are stored
		// unchanged.
		return isDel;
	}

	/** 删除标志字段（1：已删除;0:未删除） */
	public void setIsDel(int isDel) {
		this.isDel = isDel;
	}

	/** 笔记本ID */
	public String getNoteBookID() {
		return noteBookID;
	}

	/** 笔记本ID */
	public void setNoteBookID(String noteBookID) {
		this.noteBookID = noteBookID;
	}

	/** 用户ID */
	public String getUserID() {
		return userID;
	}

	/** 用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 笔记本名称 */
	public String getNoteBookName() {
		return noteBookName;
	}

	/** 笔记本名称 */
	public void setNoteBookName(String noteBookName) {
		this.noteBookName = noteBookName;
	}

	/** 创建该笔记本时间 */
	public String getCreateDate() {
		return createDate;
	}

	/** 创建该笔记本时间 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
}
