/*
 * Central storage locations: absolute directories on external storage for notes and their
 * subfolders, bare folder names with no separator, and the file suffixes used for recorded audio,
 * video and photos.
 */
package com.solvatro.util;

import android.os.Environment;

/**
 * @description 文件存储路径
 */
public interface FilePaths {
	// 笔记文件保存目录
	public static final String OldBaseFileDre = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NewSuJiWang";
	/**
	 * Differs from OldBaseFileDre only by the leading dot, which hides the folder in Unix-style
	 * listings.
	 */
	public static final String BaseFileDre = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.NewSuJiWang";
	public static final String NOTE = BaseFileDre + "/note/doc";
	public static final String NOTE_THUMBNAIL = BaseFileDre + "/note/thumbnail";
	/**
	 * These four folders sit inside NOTE, so a recursive walk of NOTE also reaches them.
	 */
	public static final String RECEIVE_NOTE = BaseFileDre + "/note/doc/receive";
	public static final String SHARE_NOTE = BaseFileDre + "/note/doc/share";
	public static final String INC_NOTE = BaseFileDre + "/note/doc/inc";
	public static final String PUBLIC_NOTE = BaseFileDre + "/note/doc/public";
	// 图片文件保存目录
	public static final String UPLOADPATH = "upload";
	public static final String AUDIOPATH = "audio";
	public static final String PHOTOPATH = "photo";
	public static final String VIDEOPATH = "video";
	public static final String OTHERPATH = "other";
	public static final String INC_FILENAME = "0fe7e104-7aa7-4ca9-bba3-7a8f965e33af";
	
	// 创建笔记界面语音后缀
	public static final String DRAWACTIVITY_LUYIN_SUFFIX = ".amr";
	// 创建笔记界面视频后缀
	public static final String DRAWACTIVITY_SHIPIN_SUFFIX = ".3gp";
	// 创建笔记界面照像后缀
	public static final String DRAWACTIVITY_ZHAOXIANG_SUFFIX = ".jpg";
}
