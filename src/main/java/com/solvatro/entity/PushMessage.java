/*
 * Holds one push-registration row that links an app user ID to the push service's user ID and
 * channel ID. All fields are public with plain accessors, and nothing is validated, so empty or
 * null IDs are stored as given.
 */
package com.solvatro.entity;

/**
 * 说明:消息推送表<br>
 */
public class PushMessage extends BaseBean {
	/** 记录ID */
	public String pushID;
	/** 用户ID */
	public String userID;
	/** 推送服务的userId */
	public String pushUserID;
	/** 推送服务的channelId */
	public String pushChannelID;

	/** 记录ID */
	public String getPushID() {
		return pushID;
	}

	/** 记录ID */
	public void setPushID(String pushID) {
		this.pushID = pushID;
	}

	/** 用户ID */
	public String getUserID() {
		return userID;
	}

	/** 用户ID */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/** 推送服务的userId */
	public String getPushUserID() {
		return pushUserID;
	}

	/** 推送服务的userId */
	public void setPushUserID(String pushUserID) {
		this.pushUserID = pushUserID;
	}

	/** 推送服务的channelId */
	public String getPushChannelID() {
		return pushChannelID;
	}

	/** 推送服务的channelId */
	public void setPushChannelID(String pushChannelID) {
		this.pushChannelID = pushChannelID;
	}
}
