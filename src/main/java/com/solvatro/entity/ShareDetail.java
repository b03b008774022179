/*
 * Holds one recipient entry of a share, tying a share ID, note owner and note to either a group or
 * a user, with a per-recipient read flag. As in Share, equality and hashing rest on a single key,
 * here shareDetailID, so rows with the same ID collapse in hash collections.
 */
package com.solvatro.entity;

/**
 * 说明:共享详细信息表<br>
 */

public class ShareDetail extends BaseBean {
	public String shareDetailID; // 共享详细ID
	public String shareID; // 共享ID
	public String noteOwnerID; // 笔记所有者ID
	public String noteID; // 笔记ID
	/**
	 * Whether groupUserID holds a group ID or a user ID depends on flag (0 group, 1 user), so read
	 * flag before using it; groupID is a separate field.
	 */
	public String groupUserID; // 组或者用户ID,组就是pid,用户ID就是USERID
	public String groupID; // 组ID,只用于返回组名字
	public int isRead; // 是否已阅读阅读 0:未阅读 1:已阅读
	public int flag; // 用户或组标志;0:组 1:用户

	/** 共享详细ID*/
	public String getShareDetailID() {
		return shareDetailID;
	}

	/** 共享详细ID*/
	public void setShareDetailID(String shareDetailID) {
		this.shareDetailID = shareDetailID;
	}

	/** 共享ID*/
	public String getShareID() {
		return shareID;
	}

	/** 共享ID*/
	public void setShareID(String shareID) {
		this.shareID = shareID;
	}

	/** 笔记所有者ID*/
	public String getNoteOwnerID() {
		return noteOwnerID;
	}

	/** 笔记所有者ID*/
	public void setNoteOwnerID(String noteOwnerID) {
		this.noteOwnerID = noteOwnerID;
	}

	/** 笔记ID*/
	public String getNoteID() {
		return noteID;
	}

	/** 笔记ID*/
	public void setNoteID(String noteID) {
		this.noteID = noteID;
	}

	/** 组或者用户ID,组就是pid,用户ID就是USERID*/
	public String getGroupUserID() {
		return groupUserID;
	}

	/** 组或者用户ID,组就是pid,用户ID就是USERID*/
	public void setGroupUserID(String groupUserID) {
		this.groupUserID = groupUserID;
	}

	/** 组ID,只用于返回组名字*/
	public String getGroupID() {
		return groupID;
	}

	/** 组ID,只用于返回组名字*/
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	/** 是否已阅读阅读*/
	public int getIsRead() {
		return isRead;
	}

	/** 是否已阅读阅读*/
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	/** 用户或组标志;0:组 1:用户*/
	public int getFlag() {
		return flag;
	}

	/** 用户或组标志;0:组 1:用户*/
	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Any ShareDetail with an equal shareDetailID is equal, including when both IDs are null; null
	 * and objects of other types give false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ShareDetail)) {
			return false;
		}
		ShareDetail s = (ShareDetail) o;
		return this.shareDetailID == null ? s.shareDetailID == null
				: this.shareDetailID.equals(s.shareDetailID);
	}

	@Override
	public int hashCode() {
		return shareDetailID == null ? 0 : shareDetailID.hashCode();
	}

}
