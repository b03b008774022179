/*
 * Holds one group change sent back by the server: the group ID, its new name, its version and a
 * 0/1 delete flag. All values are stored as received with no checks.
 */
package com.solvatro.entity;

/**
 * 说明:服务器返回的分组同步信息(分组改名或删除)<br>
 */
public class SynEntity {
	/** 分组ID */
	private String id;
	/** 分组名称 */
	private String name;
	/** 当前版本号 */
	private int curVer;
	/** 是否被删除（0：否；1：是） */
	private int isDel;

	/** 分组ID */
	public String getId() {
		return id;
	}

	/** 分组ID */
	public void setId(String id) {
		this.id = id;
	}

	/** 分组名称 */
	public String getName() {
		return name;
	}

	/** 分组名称 */
	public void setName(String name) {
		this.name = name;
	}

	/** 当前版本号 */
	public int getCurVer() {
		return curVer;
	}

	/** 当前版本号 */
	public void setCurVer(int curVer) {
		this.curVer = curVer;
	}

	/** 是否被删除（0：否；1：是） */
	public int getIsDel() {
		return isDel;
	}

	/** 是否被删除（0：否；1：是） */
	public void setIsDel(int isDel) {
		this.isDel = isDel;
	}
}
