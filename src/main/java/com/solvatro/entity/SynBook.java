/*
 * Carries a notebook's ID, current sync version and delete flag. The numbers are Integer, so an
 * unset field is null rather than 0 as with NoteBook's int fields.
 */
package com.solvatro.entity;

/**
 * 说明:笔记本同步表<br>
 */
public class SynBook {
	/** 笔记本ID(主键) */
	private String noteBookID;
	/** 当前同步版本号 */
	private Integer curSynVer;
	/** 删除标志（1：已删除；0：未删除） */
	private Integer isDel;

	public String getNoteBookID() {
		return noteBookID;
	}

	public void setNoteBookID(String noteBookID) {
		this.noteBookID = noteBookID;
	}

	public Integer getCurSynVer() {
		return curSynVer;
	}

	public void setCurSynVer(Integer curSynVer) {
		this.curSynVer = curSynVer;
	}

	public Integer getIsDel() {
		return isDel;
	}

	public void setIsDel(Integer isDel) {
		this.isDel = isDel;
	}

}
