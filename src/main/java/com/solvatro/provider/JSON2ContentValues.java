/*
 * Copies fixed sets of fields from fastjson JSONObjects into new Android ContentValues, one method
 * each for a comment, a note page and a share. Each field is read with getString and stored under
 * the same key it had in the JSON. The friend-circle download task passes each parsed array
 * element through these methods before bulk-inserting the results through the content provider.
 */
package com.solvatro.provider;

import android.content.ContentValues;

import com.alibaba.fastjson.JSONObject;

public class JSON2ContentValues {
	/**
	 * Reads ten comment fields. A key absent from the JSON gives getString a null, which is stored
	 * as a null value rather than skipped, so the row still carries every column.
	 */
	public static ContentValues parseComment(JSONObject cmt){
		ContentValues cv = new ContentValues();
		cv.put("commentID", cmt.getString("commentID"));
		cv.put("pid", cmt.getString("pid"));
		cv.put("shareID", cmt.getString("shareID"));
		cv.put("noteOwnerID", cmt.getString("noteOwnerID"));
		cv.put("noteID", cmt.getString("noteID"));
		cv.put("userID", cmt.getString("userID"));
		cv.put("userName", cmt.getString("userName"));
		cv.put("commentType", cmt.getString("commentType"));
		cv.put("commentInfo", cmt.getString("commentInfo"));
		cv.put("createDate", cmt.getString("createDate"));
		return cv;
	}
	public static ContentValues parseNoteInfo(JSONObject noteInfo){
		ContentValues cv = new ContentValues();
		cv.put("audioCount", noteInfo.getString("audioCount"));
		cv.put("backGround", noteInfo.getString("backGround"));
		cv.put("createDate", noteInfo.getString("createDate"));
		// The two sync-version counters and isDel fall back to "0" when the JSON lacks them or
		// holds null. For example, {"isDel":null} stores "0" and {"isDel":1} stores "1". Each such
		// field is read twice, once for the test and once for the value. The remaining fields keep
		// null when absent.
		cv.put("curSynVer", noteInfo.getString("curSynVer") == null ? "0" : noteInfo.getString("curSynVer"));
		cv.put("isAudioRecordExist", noteInfo.getString("isAudioRecordExist"));
		cv.put("isDel", noteInfo.getString("isDel") == null ? "0" : noteInfo.getString("isDel"));
		cv.put("isHandWriteExist", noteInfo.getString("isHandWriteExist"));
		cv.put("isTuYaExist", noteInfo.getString("isTuYaExist"));
		cv.put("isVedioExist", noteInfo.getString("isVedioExist"));
		cv.put("lastModifyDate", noteInfo.getString("lastModifyDate"));
		cv.put("lastSynVer", noteInfo.getString("lastSynVer") == null ? "0" : noteInfo.getString("lastSynVer"));
		cv.put("lastViewDate", noteInfo.getString("lastViewDate"));
		cv.put("noteBookID", noteInfo.getString("noteBookID"));
		cv.put("noteID", noteInfo.getString("noteID"));
		cv.put("pageContent", noteInfo.getString("pageContent"));
		cv.put("pageNumber", noteInfo.getString("pageNumber"));
		cv.put("photoCount", noteInfo.getString("photoCount"));
		cv.put("picPath", noteInfo.getString("picPath"));
		cv.put("screenHeight", noteInfo.getString("screenHeight"));
		cv.put("screenWidth", noteInfo.getString("screenWidth"));
		cv.put("title", noteInfo.getString("title"));
		cv.put("userID", noteInfo.getString("userID"));
		cv.put("videoCount", noteInfo.getString("videoCount"));
		cv.put("viewHeight", noteInfo.getString("viewHeight"));
		cv.put("wordCount", noteInfo.getString("wordCount"));
		cv.put("writeCount", noteInfo.getString("writeCount"));
		return cv;
	}
	/**
	 * Share rows keep showIndex under that name. loadMore later reads it back from the last cached
	 * share to build its paging request, so this key must stay in step with that query.
	 */
	public static ContentValues parseShare(JSONObject share){
		ContentValues cv = new ContentValues();
		cv.put("cmtIsRead", share.getString("cmtIsRead"));
		cv.put("commentcount", share.getString("commentcount"));
		cv.put("createDate", share.getString("createDate"));
		cv.put("curCommentVer", share.getString("curCommentVer"));
		cv.put("isPublic", share.getString("isPublic"));
		cv.put("noteID", share.getString("noteID"));
		cv.put("noteOwnerID", share.getString("noteOwnerID"));
		cv.put("noteOwnerName", share.getString("noteOwnerName"));
		cv.put("readCount", share.getString("readCount"));
		cv.put("shareDescription", share.getString("shareDescription"));
		cv.put("shareID", share.getString("shareID"));
		cv.put("showIndex", share.getString("showIndex"));
		cv.put("noteInfoTwo", share.getString("noteInfoTwo"));
		cv.put("noteImgUrl", share.getString("noteImgUrl"));
		cv.put("noteAudio", share.getString("noteAudio"));
		cv.put("remarkname", share.getString("remarkname"));
		cv.put("userhead", share.getString("userhead"));
		cv.put("usertheme", share.getString("usertheme"));
		return cv;
	}
}
