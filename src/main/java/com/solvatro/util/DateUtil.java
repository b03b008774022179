/*
 * Formats today's date in the default time zone; Locale.US keeps the digits ASCII.
 */
package com.solvatro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * 当前日期，格式 yyyy-MM-dd
	 * @return
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
