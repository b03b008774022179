/*
 * Records one text edit for the undo/redo stack: where it happened, the text involved, and whether
 * undoing it means inserting or deleting that text. It also keeps the entry's slot in the stack
 * and whether the entry itself came from an undo or redo.
 */
package com.solvatro.entity;

/**
 * 说明:文本撤销/恢复栈中的一次操作,见util.Stack<br>
 */
public class StackEntity {
	/** 操作发生的位置 */
	private int position;
	/** 插入或删除的内容 */
	private String key;
	/** 1:撤销时要插入;2:撤销时要删除 */
	private int state;
	/** 是否覆盖操作 */
	private boolean isFugai;
	/** 在栈中的下标 */
	private int index;
	/** 是否是撤销/恢复出来的 */
	private boolean huiFu;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getState() {
		return state;
	}

	/**
	 * Any int is stored. Only 1 and 2 carry the meanings given above.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public boolean getIsFugai() {
		return isFugai;
	}

	public void setIsFugai(boolean isFugai) {
		this.isFugai = isFugai;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isHuiFu() {
		return huiFu;
	}

	public void setHuiFu(boolean huiFu) {
		this.huiFu = huiFu;
	}
}
