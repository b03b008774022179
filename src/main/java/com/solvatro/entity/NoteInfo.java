/*
 * Holds one note record: IDs that tie it to a user and a notebook, a title, timestamps kept as
 * strings, per-media counters, and presence flags for video, doodle, audio and handwriting. It
 * also keeps sync version numbers, soft-delete and sync marks, and layout data: page number, body
 * text, background, view height and screen size. Each field is public and has a matching getter
 * and setter that pass the value through unchanged. Notebook name, tag ID, number and the table
 * name constants come from NoteInfoBaseBean and BaseBean.
 */
package com.solvatro.entity;

/**
 * 说明:笔记javabean对象<br>
 */
public class NoteInfo extends NoteInfoBaseBean {
	/**
	 * The note's key; Share, ShareDetail and NoteTag each refer to a note through a string field
	 * of the same name.
	 */
	public String noteID;
	/** 用户ID */
	public String userID;
	/** 笔记本ID */
	public String noteBookID;
	/** 笔记标题 */
	public String title;
	/** 创建时间 */
	public String createDate;
	/** 修改时间 */
	public String lastModifyDate;
	/** 最后访问时间 */
	public String lastViewDate;
	/** 字数统计 */
	public int wordCount;
	/** 图片统计 */
	public int photoCount;
	/** 语音统计 */
	public int audioCount;
	/** 视频统计 */
	public int videoCount;
	/** 手写统计 */
	public int writeCount;
	/** 本笔记对应的缩略图路径 */
	public String picPath;
	/** 本笔记是否被删除 0：未删除，1：已删除 */
	public int isDel;
	/** 本笔记当前同步版本号 */
	public int curSynVer;
	/** 本笔记最后同步版本号 */
	public int lastSynVer;
	/** 是否同步；1已标记，0未标记 */
	public int isSyn;
	/** 是否有视频 1是 0否 */
	public int isVedioExist;
	/** 是否有涂鸦 1是 0否 */
	public int isTuYaExist;
	/** 是否有录音，1：有有 0 无 */
	public int isAudioRecordExist;
	/** 是否有手写，1是，0否 */
	public int isHandWriteExist;
	/** 页码 */
	public int pageNumber;
	/** 笔记正文 */
	public String pageContent;
	/** 背景图 */
	public String backGround;
	/** 视图高度，顶部停靠的起始位置 */
	public int viewHeight;
	/** 手机的屏幕宽度(单位为像素) */
	public int screenWidth;
	/** 手机的屏幕高度(单位为像素) */
	public int screenHeight;

	/** 最后一次修改的日期 */
	public String getLastModifyDate() {
		// All date fields here are plain strings, and nothing in this class parses them or checks
		// their format.
		return lastModifyDate;
	}

	/** 最后一次修改的日期 */
	public void setLastModifyDate(String lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}

	/** 屏幕宽度 */
	public int getScreenWidth() {
		// viewHeight, screenWidth and screenHeight are stored as given ints with no unit
		// conversion; the field comments give pixels for the screen size.
		return screenWidth;
	}

	/** 屏幕宽度 */
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	/** 屏幕高度 */
	public int getScreenHeight() {
		return screenHeight;
	}

	/** 屏幕高度 */
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	/** 视图高度 */
	public int getViewHeight() {
		return viewHeight;
	}

	/** 视图高度 */
	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	/** 背景图 */
	public String getBackGround() {
		return backGround;
	}

	/** 背景图 */
	public void setBackGround(String backGround) {
		this.backGround = backGround;
	}

	/** 笔记正文 */
	public String getPageContent() {
		// The body is held as a single string, and this class keeps no list of pages beside
		// pageNumber.
		return pageContent;
	}

	/** 笔记正文 */
	public void setPageContent(String pageContent) {
		this.pageContent = pageContent;
	}

	/** 页码 */
	public int getPageNumber() {
		return pageNumber;
	}

	/** 页码 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/** 是否有手写，1是，0否 */
	public int getIsHandWriteExist() {
		// Each isXxxExist flag is set apart from its count field and nothing derives one from the
		// other, so a photoCount of 3 with isTuYaExist 0 is accepted as is.
		return isHandWriteExist;
	}

	/** 是否有手写，1是，0否 */
	public void setIsHandWriteExist(int isHandWriteExist) {
		this.isHandWriteExist = isHandWriteExist;
	}

	/** 是否有录音，1：有有 0 无 */
	public int getIsAudioRecordExist() {
		return isAudioRecordExist;
	}

	/** 是否有录音，1：有有 0 无 */
	public void setIsAudioRecordExist(int isAudioRecordExist) {
		this.isAudioRecordExist = isAudioRecordExist;
	}

	/** 是否有涂鸦 1是 0否 */
	public int getIsTuYaExist() {
		return isTuYaExist;
	}

	/** 是否有涂鸦 1是 0否 */
	public void setIsTuYaExist(int isTuYaExist) {
		this.isTuYaExist = isTuYaExist;
	}

	/** 是否有视频 1是 0否 */
	public int getIsVedioExist() {
		return isVedioExist;
	}

	/** 是否有视频 1是 0否 */
	public void setIsVedioExist(int isVedioExist) {
		this.isVedioExist = isVedioExist;
	}

	/** 是否同步；1已标记，0未标记 */
	public int getIsSyn() {
		// isSyn, isDel and the presence flags are ints; the comments give meanings only for 0 and
		// 1, and any other int is stored unchanged.
		return isSyn;
	}

	/** 是否同步；1已标记，0未标记 */
	public void setIsSyn(int isSyn) {
		this.isSyn = isSyn;
	}

	/** 本笔记最后同步版本号 */
	public int getLastSynVer() {
		// lastSynVer and curSynVer are separate fields; nothing here compares them or copies one
		// into the other.
		return lastSynVer;
	}

	/** 本笔记最后同步版本号 */
	public void setLastSynVer(int lastSynVer) {
		this.lastSynVer = lastSynVer;
	}

	/** 本笔记当前同步版本号 */
	public int getCurSynVer() {
		return curSynVer;
	}

	/** 本笔记当前同步版本号 */
	public void setCurSynVer(int curSynVer) {
		this.curSynVer = curSynVer;
	}

	/** 本笔记是否被删除 0：未删除，1：已删除 */
	public int getIsDel() {
		return isDel;
	}

	/** 本笔记是否被删除 0：未删除，1：已删除 */
	public void setIsDel(int isDel) {
		this.isDel = isDel;
	}

	/** 本笔记对应的缩略图路径 */
	public String getPicPath() {
		// picPath is only a path string; this class does not load the file or check that it
		// exists.
		return picPath;
	}

	/** 本笔记对应的缩略图路径 */
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	/** 笔记ID */
	public String getNoteID() {
		return noteID;
	}

	/** 笔记ID */
	public void setNoteID(String noteID) {
		this.noteID = noteID;
	}

	/** 用户ID */
	public String getUserID() {
		// userID and noteBookID are independent strings, and nothing here checks that the notebook
		// belongs to the same user.
		return userID;
	}

	/** 用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 笔记本ID */
	public String getNoteBookID() {
		return noteBookID;
	}

	/** 笔记本ID */
	public void setNoteBookID(String noteBookID) {
		this.noteBookID = noteBookID;
	}

	/** 笔记标题 */
	public String getTitle() {
		return title;
	}

	/** 笔记标题 */
	public void setTitle(String title) {
		this.title = title;
	}

	/** 笔记创建时间 */
	public String getCreateDate() {
		return createDate;
	}

	/** 笔记创建时间 */
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	/** 最后访问时间 */
	public String getLastViewDate() {
		return lastViewDate;
	}

	/** 最后访问时间 */
	public void setLastViewDate(String lastViewDate) {
		this.lastViewDate = lastViewDate;
	}

	/** 字数统计 */
	public int getWordCount() {
		return wordCount;
	}

	/** 字数统计 */
	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	/** 图片统计 */
	public int getPhotoCount() {
		return photoCount;
	}

	/** 图片统计 */
	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	/** 语音统计 */
	public int getAudioCount() {
		return audioCount;
	}

	/** 语音统计 */
	public void setAudioCount(int audioCount) {
		this.audioCount = audioCount;
	}

	/** 视频统计 */
	public int getVideoCount() {
		return videoCount;
	}

	/** 视频统计 */
	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	/** 手写统计 */
	public int getWriteCount() {
		return writeCount;
	}

	/** 手写统计 */
	public void setWriteCount(int writeCount) {
		this.writeCount = writeCount;
	}
}
