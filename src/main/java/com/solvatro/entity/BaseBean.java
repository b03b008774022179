/*
 * Gives every entity a shared Serializable base and one static string constant per table name,
 * such as "NoteBook" or "User", which all subclasses inherit.
 */
package com.solvatro.entity;

import java.io.Serializable;

/**
 * 说明:所有javabean对象基类<br>
 */
public class BaseBean implements Serializable {
	/**
	 * These constants are static but not final, so a reassignment anywhere is seen by every class
	 * that reads them.
	 */
	public static String COMMENT = "Comment"; // 评论表
	public static String GROUPINFO = "GroupInfo"; // 分组信息表
	public static String GROUPDETAIL = "GroupDetail"; // 分组详细信息表
	public static String NOTEBOOK = "NoteBook"; // 笔记本表
	public static String NOTEINFO = "NoteInfo"; // 笔记表
	public static String NOTETAG = "NoteTag"; // 笔记标签中间表
	public static String REMINDERINFO = "ReminderInfo"; // 提醒表
	public static String SHARE = "Share"; // 共享表
	public static String SHAREDETAIL = "ShareDetail"; // 共享详细信息表
	public static String TAG = "Tag"; // 标签表
	public static String USEDCOUNT = "UsedCount"; // 功能使用次数统计表
	public static String CONTACTS = "Contacts"; // 通讯录
	public static String PUSHMESSAGE = "PushMessage"; // 消息推送表
	public static String USER = "User"; // 用户表
}
