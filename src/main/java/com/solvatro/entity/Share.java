/*
 * Holds one share record for a note: owner ID and name, note ID, description, creation date, a
 * comment-read flag, a public flag, read and comment limits, a comment version and a display
 * order. Equality and hashing use shareID alone. Two Share objects with the same shareID are
 * therefore one entry in a HashSet or map, even when every other field differs.
 */
package com.solvatro.entity;

/**
 * 说明:共享表<br>
 */

public class Share extends ShareBaseBean {
	public String shareID; // 共享ID
	public String noteOwnerID; // 笔记所有者的ID等于登录ID
	public String noteOwnerName; // 笔记所有者的名字
	public String noteID; // 笔记ID
	public String shareDescription; // 共享说明
	public String createDate; // 创建日期
	/**
	 * cmtIsRead is an int, and only the value 0 has a stated meaning here; other values are kept
	 * as given.
	 */
	public int cmtIsRead; // 是否已阅读批注 0:有批注未阅读
	public int isPublic; // 是否是公网
	public int readCount; // 最多阅读人数
	public int commentCount; // 最多批注人数
	public int curCommentVer; // 当前批注版本号
	public int showIndex; // 显示顺序

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public int getReadCount() {
		return this.readCount;
	}

	/** 最多批注人数 */
	public int getCommentCount() {
		return commentCount;
	}

	/** 当前批注版本号*/
	public int getCurCommentVer() {
		return curCommentVer;
	}

	/** 最多批注人数 */
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	/** 当前批注版本号 */
	public void setCurCommentVer(int curCommentVer) {
		this.curCommentVer = curCommentVer;
	}

	/** 共享ID */
	public String getShareID() {
		return shareID;
	}

	/** 共享ID */
	public void setShareID(String shareID) {
		this.shareID = shareID;
	}

	/** 笔记所有者ID */
	public String getNoteOwnerID() {
		return noteOwnerID;
	}

	/** 笔记所有者ID */
	public void setNoteOwnerID(String noteOwnerID) {
		this.noteOwnerID = noteOwnerID;
	}

	/** 笔记所有者名字 */
	public String getNoteOwnerName() {
		return noteOwnerName;
	}

	/** 笔记所有者名字 */
	public void setNoteOwnerName(String noteOwnerName) {
		this.noteOwnerName = noteOwnerName;
	}

	/** 笔记ID */
	public String getNoteID() {
		return noteID;
	}

	/** 笔记ID */
	public void setNoteID(String noteID) {
		this.noteID = noteID;
	}

	/** 共享说明 */
	public String getShareDescription() {
		return shareDescription;
	}

	/** 共享说明 */
	public void setShareDescription(String shareDescription) {
		this.shareDescription = shareDescription;
	}

	/** 创建日期*/
	public String getCreateDate() {
		return createDate;
	}

	/** 创建日期*/
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	/** 是否已阅读批注 0:有批注未阅读*/
	public int getCmtIsRead() {
		return cmtIsRead;
	}

	/** 是否已阅读批注 0:有批注未阅读*/
	public void setCmtIsRead(int cmtIsRead) {
		this.cmtIsRead = cmtIsRead;
	}

	/** 数据是属于公网*/
	public int getIsPublic() {
		return isPublic;
	}

	/** 数据是属于公网*/
	public void setIsPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	/** 显示顺序*/
	public int getShowIndex() {
		return showIndex;
	}

	/** 显示顺序*/
	public void setShowIndex(int showIndex) {
		this.showIndex = showIndex;
	}

	/**
	 * Returns true for any Share, or subclass instance, whose shareID is equal, including when
	 * both IDs are null. A null argument fails instanceof and gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Share)) {
			return false;
		}
		Share s = (Share) o;
		return this.shareID == null ? s.shareID == null : this.shareID
				.equals(s.shareID);
	}

	/**
	 * Consistent with equals: equal shareIDs give equal hashes, and a null shareID hashes to 0.
	 * Changing shareID while the object sits in a hash set leaves it under its old hash.
	 */
	@Override
	public int hashCode() {
		return shareID == null ? 0 : shareID.hashCode();
	}

}
