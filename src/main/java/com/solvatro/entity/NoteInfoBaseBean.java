/*
 * Adds three private fields to note entities, a notebook name, a number and a tag ID, reachable
 * only through their getters and setters; NoteInfo extends it.
 */
package com.solvatro.entity;

/**
 * 说明:笔记基础信息类<br>
 */
public class NoteInfoBaseBean extends BaseBean {
	private String noteBookName;
	private int number;
	/** 标签名 */
	private String tagID;

	/** 标签名 */
	public String getTagID() {
		return tagID;
	}

	/** 标签名 */
	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	/** 笔记本名字 */
	public String getNoteBookName() {
		return noteBookName;
	}

	/** 笔记本名字 */
	public void setNoteBookName(String noteBookName) {
		this.noteBookName = noteBookName;
	}

	/** 笔记本下笔记的个数 */
	public int getNumber() {
		return number;
	}

	/** 笔记本下笔记的个数 */
	public void setNumber(int number) {
		this.number = number;
	}
}
