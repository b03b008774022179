/*
 * Static input checks that both return false on null: an email pattern, and a password length
 * between 6 and 16 characters inclusive.
 */
package com.solvatro.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class CheckStrUtil {
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/** 密码最短长度 */
	private static final int PWD_MIN = 6;
	/** 密码最长长度 */
	private static final int PWD_MAX = 16;

	/**
	 * 邮箱格式是否正确
	 * @param email
	 * @return
	 */
	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 密码长度是否在6到16位之间
	 * @param pwd
	 * @return
	 */
	public static boolean checkPasswordLength(String pwd) {
		return pwd != null && pwd.length() >= PWD_MIN && pwd.length() <= PWD_MAX;
	}
}
