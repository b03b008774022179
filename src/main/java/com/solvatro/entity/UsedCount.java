/*
 * Holds one usage-count row: its record ID, a phone identifier, a function name, a count, a user
 * ID and a usage date. Each is a public field with a pass-through getter and setter.
 */
package com.solvatro.entity;

/**
 * 说明:用户使用次数统计<br>
 */
public class UsedCount extends BaseBean {
	/** 记录ID */
	public String usedCountID;
	/** 使用时所在手机标志 */
	public String phoneIdentify;
	/** 功能名称 */
	public String funcName;
	/** 使用次数 */
	public int funcCount;
	/** 用户ID */
	public String userID;
	/** 使用日期 */
	public String usedDate;

	/** 记录ID */
	public String getUsedCountID() {
		return usedCountID;
	}

	/** 记录ID */
	public void setUsedCountID(String usedCountID) {
		this.usedCountID = usedCountID;
	}

	/** 使用时所在手机标志 */
	public String getPhoneIdentify() {
		return phoneIdentify;
	}

	/** 使用时所在手机标志 */
	public void setPhoneIdentify(String phoneIdentify) {
		this.phoneIdentify = phoneIdentify;
	}

	/** 功能名称 */
	public String getFuncName() {
		return funcName;
	}

	/** 功能名称 */
	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	/** 使用次数 */
	public int getFuncCount() {
		return funcCount;
	}

	/** 使用次数 */
	public void setFuncCount(int funcCount) {
		// Nothing here increments funcCount, so callers must compute the new total before storing
		// it.
		this.funcCount = funcCount;
	}

	/** 用户ID */
	public String getUserID() {
		return userID;
	}

	/** 用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 使用日期 */
	public String getUsedDate() {
		return usedDate;
	}

	/** 使用日期 */
	public void setUsedDate(String usedDate) {
		this.usedDate = usedDate;
	}
}
