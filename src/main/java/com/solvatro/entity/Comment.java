/*
 * Plain data holder for one comment on a shared note. It holds the comment's ID, the parent
 * comment it replies to, the share, note and note owner, the commenter's ID and name, a type code,
 * the content as note XML and the creation time as a string. Each field has a matching getter and
 * setter. It extends BaseBean, and since the fields are public, code can set them directly as well
 * as through the accessors.
 */
package com.solvatro.entity;

/**
 * 说明:共享笔记的批注(评论)表<br>
 */
public class Comment extends BaseBean {
	/** 批注ID */
	public String commentID;
	/** 回复的上级批注ID */
	public String pid;
	/** 共享ID */
	public String shareID;
	/** 笔记所有者ID */
	public String noteOwnerID;
	/** 笔记ID */
	public String noteID;
	/** 批注人ID */
	public String userID;
	/** 批注人名字 */
	public String userName;
	/** 批注类型 */
	public int commentType;
	/** 批注内容(笔记xml) */
	public String commentInfo;
	/** 创建时间 */
	public String createDate;

	/** 批注ID */
	public String getCommentID() {
		return commentID;
	}

	/** 批注ID */
	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	/** 回复的上级批注ID */
	public String getPid() {
		return pid;
	}

	/** 回复的上级批注ID */
	public void setPid(String pid) {
		// Stored as given; nothing here checks that the parent ID names an existing comment.
		this.pid = pid;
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

	/** 笔记ID */
	public String getNoteID() {
		return noteID;
	}

	/** 笔记ID */
	public void setNoteID(String noteID) {
		this.noteID = noteID;
	}

	/** 批注人ID */
	public String getUserID() {
		return userID;
	}

	/** 批注人ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 批注人名字 */
	public String getUserName() {
		return userName;
	}

	/** 批注人名字 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** 批注类型 */
	public int getCommentType() {
		return commentType;
	}

	/** 批注类型 */
	public void setCommentType(int commentType) {
		// Any int is accepted; no range check is made on the type code.
		this.commentType = commentType;
	}

	/** 批注内容(笔记xml) */
	public String getCommentInfo() {
		return commentInfo;
	}

	/** 批注内容(笔记xml) */
	public void setCommentInfo(String commentInfo) {
		// The XML is kept as raw text and isn't parsed or validated here.
		this.commentInfo = commentInfo;
	}

	/** 创建时间 */
	public String getCreateDate() {
		return createDate;
	}

	/** 创建时间 */
	public void setCreateDate(String createDate) {
		// Kept as a string, so no date format is enforced here.
		this.createDate = createDate;
	}
}
