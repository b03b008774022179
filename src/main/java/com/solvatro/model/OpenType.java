/*
 * Holds one entry of the note "open" menu: a title and a flag saying whether it has content.
 */
package com.solvatro.model;

/**
 * 笔记"打开"菜单中的一项
 */
public class OpenType {
	/** 菜单标题 */
	private String title;
	/** 是否有内容 */
	private boolean haveContent;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isHaveContent() {
		return haveContent;
	}

	public void setHaveContent(boolean haveContent) {
		this.haveContent = haveContent;
	}
}
