/*
 * Holds app-wide constants in one class: preference store and key names, display and history
 * settings, share and friend category values, usage-statistics labels and SVG save flags, plus one
 * shared notebook lookup table. Every field is public static and none is final, so a reassignment
 * anywhere changes the value every other reader sees. The table is a Hashtable: each single call
 * on it is synchronized, but a sequence of calls is not.
 */
package com.solvatro.util;

import com.solvatro.model.PageModelInfo;

import java.util.Hashtable;

public class StaticUtil {

	// 参数保存情况
	public static String SCREEN_SP = "screen_sp";
	/**
	 * The SCREEN_ and LAST_SCREEN_ keys are distinct strings, so writing a current size never
	 * overwrites the previous one in the same store.
	 */
	public static String SCREEN_WIDTH = "screen_width";
	public static String SCREEN_HEIGHT = "screen_height";
	public static String LAST_SCREEN_WIDTH = "last_screen_width";
	public static String LAST_SCREEN_HEIGHT = "last_screen_height";
	public static String LAST_VIEWHEIGHT="last_view_height";
	public static String LAST_SCALE = "last_scale";
	public static String IS_FIRST = "is_first";
	public static String IS_PAD = "is_pad";
	
	// 手写相关设置保存情况
	public static String SETTING_SP = "setting_sp";
	public static String SETTING_HANDWRITE_SIZE = "setting_handwrite_size";
	public static String SETTING_HANDWRITE_COLOR = "setting_handwrite_color";
	
	// 音涮大小设置
	public static String SETTINGS_YINSHUA_SIZE = "font_size";
	
	// 展示类型
	public static  String SHOW_TYPE = "showType";
	public static String SHOW_BYGRID = "grid";
	public static String SHOW_BYLIST = "list";
	
	// 记录搜索数据
	public static String SHOWHIS_TYPE = "showHisType";
	/**
	 * Unlike the key strings around it, HISTORYNUM is a plain int count (6), so changing it alters
	 * a number rather than a storage key.
	 */
	public static int HISTORYNUM = 6;
	
	// 朋友圈分享划分类型
	public static String SHARE_RECEIVE = "receiveShare";
	public static String SHARE_MYSHARE = "myShare";
	public static String SHARE_PUBLICSHARE = "publicShare";

	// 朋友圈添加朋友划分
	public static String FRIEND_GROUP = "group";
	public static String FRIEND_CONTACT = "contact";
	/**
	 * FRIEND_ADDMEM and FRIEND_GETCON are int codes 1 and 0, separate from the string categories
	 * above; the two ints must stay different for callers to tell them apart.
	 */
	public static int FRIEND_ADDMEM = 1;
	public static int FRIEND_GETCON = 0;
	
	// 轨迹切换按钮
	public static String SETTINGS_OPEN = "setting_open";
	// 判断程序第一次加载标识
	public static String ISFIRSTLOAD="isFirstLoad";
	// 是否是最新版本
	public static String SETTINGS_ISNEWVERSION="isNewVersion";
	public static String SETTINGS_NEWVERSION="newVersion";
	public static String SETTINGS_UPLOADVERSION="uploadVersion";
	// 手写轨迹文件记录
	public static String SETTINGS_HANDWRITENUM="setting_handwritenum"; //总数
	public static String SETTINGS_HANDWRITELINE="setting_handwriteline";//总行数
	public static String SETTINGS_SAVETIME="setting_savetime";//完成文件保存的最早时间
	
	// 数据库
	public static String DB="db";
	public static String DB_CHECK="db_check";
	
	//记录所打开的所有笔记本的 对应关系(包括个人笔记本和朋友圈分享笔记本)    key是笔记本的bookguid
	public static Hashtable<String, PageModelInfo> publicBitmapTables = new Hashtable<String, PageModelInfo>();
	
	//统计使用记录标记
	public static String USED_HOME_SEARCH="主页_搜索";
	/**
	 * These labels are Chinese text of the form section_action joined by an underscore; they are
	 * recorded values rather than keys, so editing the text changes what is logged for that
	 * action.
	 */
	public static String USED_HOME_NOTE="主页_笔迹";
	public static String USED_HOME_RECORD="主页_录音";
	public static String USED_HOME_PHOTO="主页_拍照";
	public static String USED_HOME_VIDEO="主页_录像";
	public static String USED_NOTEBOOK_SYNC="笔记本_同步";
	public static String USED_NOTEBOOK_NEW="笔记本_新建笔记本";
	public static String USED_TAG_BIAOJITAG="收藏_标记收藏";
	public static String USED_TAG_NEWTAG="收藏_新建收藏";
	public static String USED_SHARE_GROUP="朋友圈_通讯录中群组";
	public static String USED_SHARE_CONTACTS="朋友圈_通讯录中好友";
	public static String USED_SHARE_NEWSHARE="朋友圈_我要发布";
	public static String USED_SHARE_COMMENT="朋友圈_发表评论";
	public static String USED_ME_SETTING="我_设置";
	public static String USED_NOTEINFO_DATE="笔记编辑_插入日期";
	public static String USED_NOTEINFO_THEME="笔记编辑_主题";
	public static String USED_NOTEINFO_LONGTIXING="笔记编辑_长按提醒";
	public static String USED_NOTEINFO_JIANPAN="笔记编辑_键盘";
	public static String USED_NOTEINFO_ATTACHMENT="笔记编辑_添加附件";
	public static String USED_NOTEINFO_TUYA="笔记编辑_涂鸦";
	public static String USED_NOTEINFO_PHOTO="笔记编辑_拍照";
	public static String USED_NOTEINFO_RECORD="笔记编辑_录音";
	public static String USED_NOTEINFO_VIDEO="笔记编辑_录像";
	public static String USED_NOTEINFO_SHAREWX="笔记编辑_分享到微信朋友圈";
	public static String USED_NOTEINFO_SHAREWXFD="笔记编辑_分享到微信好友";
	public static String USED_HANDWRITINGMODE_FOURGRIDS="手写模式_四宫格";
	public static String USED_HANDWRITINGMODE_NINEGRIDS="手写模式_九宫格";
	public static String USED_HANDWRITINGMODE_ALLSCREEN="手写模式_全屏手写";
	public static String USED_HANDWRITINGMODE_THREELINE="手写模式_三线格";
	
	public static String USER_VISITOR="游客";
	
	// SVG保存标识
	public static String SVGSAVEFLAG_TRUE="0";
	/**
	 * The save flags are digit strings, not numbers or booleans: TRUE is "0" and FALSE is "1", so
	 * compare against these fields instead of parsing the text.
	 */
	public static String SVGSAVEFLAG_FALSE="1";
	public static String SVGSAVEFLAG_DYNAMIC="2";//动态格
	public static String SVGSAVEFLAG_TRILINE="3";//三线格
}
