/*
 * Holds one group row: ID, name, creator, creation time and current version. Member lists and the
 * UI selection flag live in the superclass. Identity is defined by the group ID alone, so equal
 * groups can be found in hash-based collections.
 */
package com.solvatro.entity;

/**
 * 说明:分组信息表<br>
 */
public class GroupInfo extends GroupInfoBaseBean {
	/** 分组ID */
	public String groupID;
	/** 分组名称 */
	public String groupName;
	/** 创建者ID */
	public String createUserID;
	/** 创建时间 */
	public String createDate;
	/** 当前版本号 */
	public int curVer;

	/** 分组ID */
	public String getGroupID() {
		return groupID;
	}

	/** 分组ID */
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	/** 分组名称 */
	public String getGroupName() {
		return groupName;
	}

	/** 分组名称 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/** 创建者ID */
	public String getCreateUserID() {
		return createUserID;
	}

	/** 创建者ID */
	public void setCreateUserID(String createUserID) {
		this.createUserID = createUserID;
	}

	/** 创建时间 */
	public String getCreateDate() {
		return createDate;
	}

	/** 创建时间 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	/** 当前版本号 */
	public int getCurVer() {
		return curVer;
	}

	/** 当前版本号 */
	public void setCurVer(int curVer) {
		this.curVer = curVer;
	}

	/**
	 * Two groups are equal when their group IDs match, and two null IDs count as a match. Name,
	 * creator, date and version are ignored, so a stale copy and a renamed copy of the same group
	 * compare equal. Any object that is not a GroupInfo, null included, is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GroupInfo)) {
			return false;
		}
		GroupInfo g = (GroupInfo) o;
		return this.groupID == null ? g.groupID == null : this.groupID
				.equals(g.groupID);
	}

	/**
	 * Built from groupID alone so that it agrees with equals. A null ID hashes to 0, and a HashSet
	 * keeps one group per ID.
	 */
	@Override
	public int hashCode() {
		return groupID == null ? 0 : groupID.hashCode();
	}

}
