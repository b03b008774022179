/*
 * Adds per-row UI state to contact entities: a selected flag, an end-of-list marker and a sort
 * letter, each with a plain getter and setter.
 */
package com.solvatro.entity;

/**
 * 说明:通讯录基类<br>
 */
public class ContactsBaseBean extends BaseBean {
	public boolean isLast;
	/**
	 * Only this field is private; isLast and checked are public and can be changed without going
	 * through their setters.
	 */
	private String sortLetters; // 显示数据拼音的首字母
	public boolean checked;

	/** 是否被选中,UI展示使用 */
	public boolean getChecked() {
		return checked;
	}

	/** 是否被选中,UI展示使用 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** 每个list的结束 */
	public boolean isLast() {
		return isLast;
	}

	/** 每个list的结束 */
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
