/*
 * Holds one update record with an id, a version number and a deleted flag, all boxed Integer, so
 * each stays null until set.
 */
package com.solvatro.entity;

/**
 * 说明:版本更新对象<br>
 */
public class Version extends BaseBean {
	/** 版本标识（Id） */
	private Integer id;
	/** 版本号 */
	private Integer verNum;
	/** 安装包是否被删除（默认0未删除，1已删除） */
	private Integer flag;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getVerNum() {
		return verNum;
	}
	public void setVerNum(Integer verNum) {
		this.verNum = verNum;
	}
	public Integer getFlag() {
		return flag;
	}
	public void setFlag(Integer flag) {
		this.flag = flag;
	}
}
