/*
 * Carries tag data that is not a table column: how many notes use the tag and the tag-to-note link
 * records. The count is a separate field and is not derived from the list, so the two can disagree
 * unless the caller keeps them in step.
 */
package com.solvatro.entity;

import java.util.List;

/**
 * 说明:标签基类,放不属于Tag表字段的属性<br>
 */
public class TagBaseBean extends BaseBean {
	/** 该标签关联的笔记个数 */
	private int linkCount;
	/** 该标签与笔记的关联记录 */
	private List<NoteTag> noteTags;

	/** 该标签关联的笔记个数 */
	public int getLinkCount() {
		return linkCount;
	}

	/** 该标签关联的笔记个数 */
	public void setLinkCount(int linkCount) {
		this.linkCount = linkCount;
	}

	/** 该标签与笔记的关联记录 */
	public List<NoteTag> getNoteTags() {
		return noteTags;
	}

	/** 该标签与笔记的关联记录 */
	public void setNoteTags(List<NoteTag> noteTags) {
		this.noteTags = noteTags;
	}
}
