/*
 * Carries notebook data that is not a table column: the shares and the notes under the notebook.
 * Both lists are stored by reference and stay null until set.
 */
package com.solvatro.entity;

import java.util.List;

/**
 * 说明:笔记本基类,放不属于NoteBook表字段的属性<br>
 */
public class NoteBookBaseBean extends BaseBean {
	/** 该笔记本下的共享 */
	private List<Share> shares;
	/** 该笔记本下的笔记 */
	private List<NoteInfo> noteInfos;

	/** 该笔记本下的共享 */
	public List<Share> getShares() {
		return shares;
	}

	/** 该笔记本下的共享 */
	public void setShares(List<Share> shares) {
		this.shares = shares;
	}

	/** 该笔记本下的笔记 */
	public List<NoteInfo> getNoteInfos() {
		return noteInfos;
	}

	/** 该笔记本下的笔记 */
	public void setNoteInfos(List<NoteInfo> noteInfos) {
		this.noteInfos = noteInfos;
	}
}
