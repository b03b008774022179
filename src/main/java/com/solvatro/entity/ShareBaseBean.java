package com.solvatro.entity;

/**
 * 说明:共享基类,放不属于Share表字段的属性<br>
 */
public class ShareBaseBean extends BaseBean {
	/** 共享笔记的标题 */
	private String noteTitle;
	/** 是否已阅读 0:未阅读 1:已阅读 */
	private int isRead;

	/** 共享笔记的标题 */
	public String getNoteTitle() {
		return noteTitle;
	}

	/** 共享笔记的标题 */
	public void setNoteTitle(String noteTitle) {
		this.noteTitle = noteTitle;
	}

	/** 是否已阅读 0:未阅读 1:已阅读 */
	public int getIsRead() {
		return isRead;
	}

	/** 是否已阅读 0:未阅读 1:已阅读 */
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
