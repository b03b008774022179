/*
 * Constants for the remote service and for sync state: field key names and Integer status codes.
 * WEB_URL takes the solvatro.web_url system property when it is set, read once when the interface
 * is initialised.
 */
package com.solvatro.util;

public interface HttpPaths {
	public static final String BASE_URL = "http://app.example:23380/service";
	public static final String WEB_URL = System.getProperty("solvatro.web_url", "http://203.0.113.65:8080/SJW");
	public static final String USER = "user";
    //字段---用户ID
	public static final String USER_ID = "user_id";
	//字段：用户名
	public static final String USER_NAME = "user_name";
	//是否需要同步
	public static final String NEED_SYN = "need_syn";
	//是否正在同步
	public static final String IS_SYNING = "is_syning";
	//不需要同步
	public static final Integer FLAG_NOTSYN = 0;
	//需要同步
	public static final Integer FLAG_NEEDSYN = 1;
	//别的终端正在同步
	public static final Integer FLAG_OTHERSYNING = 2;
	//有新的账本在终端上
	public static final Integer FLAG_TERMSYNNEW = 3;
	//有新的账本在服务器端
	public static final Integer FLAG_SERSYNNEW = 4;
	//别的终端同步未完毕
	public static final Integer FLAG_OTHERSYNUNDONE = 5;
	/**
	 * Per-note codes reuse the numbers 0 to 2 of the FLAG_ codes above, so a value alone does not
	 * tell which set it came from.
	 */
	public static final Integer FLAG_NOTEINFO_NOTSYN = 0;
	public static final Integer FLAG_NOTEINFO_CUSTOMNEW = 1;
	public static final Integer FLAG_NOTEINFO_SERVERNEW = 2;
	
}
