/*
 * Records one input-box edit as the text s, an int changeType and the ints start, before and
 * count, each read and written through plain accessors.
 */
package com.solvatro.entity;

/**
 * 说明:记录输入框变化bean<br>
 */
public class TextChange {
	private CharSequence s;
	private int changeType;
	private int start;
	private int before;
	private int count;

	public CharSequence getS() {
		return s;
	}

	public void setS(CharSequence s) {
		// Stores the reference as passed, so later edits to a mutable CharSequence show through
		// getS.
		this.s = s;
	}

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getBefore() {
		return before;
	}

	public void setBefore(int before) {
		this.before = before;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
