/*
 * Links one note to one tag by holding both IDs plus its own record ID, so a note carrying three
 * tags needs three NoteTag rows.
 */
package com.solvatro.entity;

/**
 * 说明: 笔记--标签中间表(多对多)<br>
 */
public class NoteTag extends BaseBean {

	public String noteTagID; // 记录ID
	public String noteID; // 笔记ID
	public String tagID; // 标签ID

	public String getNoteTagID() {
		return noteTagID;
	}

	public void setNoteTagID(String noteTagID) {
		this.noteTagID = noteTagID;
	}

	public String getNoteID() {
		return noteID;
	}

	public void setNoteID(String noteID) {
		this.noteID = noteID;
	}

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

}
