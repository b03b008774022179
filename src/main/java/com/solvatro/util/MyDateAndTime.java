/*
 * Formats the current time in the default time zone, either readable with separators or as a
 * compact 14-digit stamp.
 */
package com.solvatro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 当前日期时间字符串
 */
public class MyDateAndTime {

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 * @return
	 */
	public static String nowTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * 当前时间，格式 yyyyMMddHHmmss（可作文件名）
	 * @return
	 */
	public static String getStringToday() {
		// Digits only, with no spaces or colons, which suits file names; two calls in the same
		// second return the same string.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
