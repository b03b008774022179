/*
 * Holds shared constants for the note app: UI labels, colors, drawable ids and the message codes
 * its handlers exchange. It also has helpers for two preference files, copy/cut and zoom, each
 * holding one string under one key. Every helper opens the file by name on each call and writes
 * with commit. getDrawStyle pairs background images with their names for list display.
 */
package com.solvatro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用程序所需数据
 * 
 */
public class DataUtil {
	public static final String DRAWACTIVITY_RECORD_SUFFIX = "@record";
	public static String[] WRITE_MODEL = new String[] { "四宫格", "九宫格", "全屏手写", "三线格" };
	/**
	 * NOTE_COLOR and NOTE_COLOR_VALUES are parallel arrays indexed together, so they must keep the
	 * same length and order.
	 */
	public static String[] NOTE_COLOR = new String[] { "black", "red", "blue" };
	public static int[] NOTE_COLOR_VALUES = new int[] { Color.BLACK,
			Color.RED, Color.BLUE };
	/**
	 * Text size bounds, with the save-time bounds that follow.
	 */
	public static int MAXTEXTSIZE = 100;
	public static int MINTEXTSIZE = 50;
	public static int MAXSAVETIME = 100;
	public static int MINSAVETIME = 0;
	public static String[] NOTE_CHANGE = new String[] { "撤销", "恢复", "保存" };
	public static String[] NOTE_DELORSAVE = new String[] { "删除", "保存" };
	public static String NOTE_PIC_NAME = "thumbnail_pic.jpg";
	public static String NOTE_PIC_NAMESS = "thumbnail_pics.jpg";
	public static String[] NOTE_TUYA_SOFT = new String[] { "手写", "键盘", "涂鸦" };
	/**
	 * Parallel to NOTE_TUYA_SOFT, one icon per label.
	 */
	public static int[] NOTE_TUYA_SOFT_DRAWABLE = new int[] {
			R.drawable.bottom_pen_grey, R.drawable.bottom_key,
			R.drawable.bottom_tuya_grey };
	public static String[] NOTE_LONGCLICK = new String[] { "选择文字", "编辑底层照片" };
	/**
	 * getDrawStyle loops over DRAW_IMG and indexes DRAW_NAMW with the same index, so DRAW_NAMW
	 * must be at least as long.
	 */
	public static int[] DRAW_IMG = new int[] { R.drawable.note_bg0,
			R.drawable.note_bg1 };
	public static String[] DRAW_NAMW = new String[] { "夏季雨天", "田园风格" };
	/**
	 * 提醒删除标志
	 */
	public static int REMINDE_DELETE = 10;
	/**
	 * 提醒设置标志
	 */
	public static int REMINDE_SET = 11;

	/**
	 * 附件删除
	 */
	public static int ATTACHMENT_DELETE = 20;
	/**
	 * 附件重命名
	 */
	public static int ATTACHMENT_RENAME = 21;
	/**
	 * 字符设置
	 */
	public static int FONT_SET = 30;
	/**
	 * 录音
	 */
	public static int AUDIO_RECORD = 40;

	/**
	 * 标签添加
	 */
	public static int NOTE_TAG_SET = 50;

	/**
	 * 键盘弹出
	 */
	public static int KEYBOARD_OUT = 60;

	/**
	 * 加载文稿内容 分为SVG 和 STR
	 */
	public static int LOAD_NOTE_CONTENT = 100;

	/**
	 * The numbers 101 and 102 also appear in LOAD_NOTE_CONTENT_SVG and _STR below, so a handler
	 * must know from context which set a message belongs to.
	 */
	public static int DRAW_MEDIA_AUDIO = 101;
	public static int DRAW_MEDIA_VIDEO = 102;
	public static int DRAW_MEDIA_FUJIAN = 103;
	public static int DRAW_MEDIA_TIXING = 104;

	public static int LOAD_NOTE_CONTENT_SVG = 101;
	public static int LOAD_NOTE_CONTENT_STR = 102;
	/**
	 * 显示进图条
	 */
	public static int DISPLAY_PROGESSBAR = 110;
	/**
	 * 关闭进图条
	 */
	public static int CANCEL_PROGESSBAR = 111;

	public static int ADD_CONTENT = 300;
	public static int DEL_CONTENT = 400;

	public static String SVG_KEY_HEAD = "apz";
	public static String SVG_KEY_END = "uvn";

	/**
	 * File name and key for the single copy/cut string.
	 */
	public static String SHARED_PREFERENCE_PASTSTR = "copycut_preferences";
	public static String SP_COPYCUT = "copycutsp";

	public static String SHARED_PREFERENCE_ZOOMSTR = "zoom_preferences";
	public static String SP_ZOOM = "zoomsp";

	public static String[] COMMENT_SOFT = new String[] { "手写", "键盘" };
	public static int[] COMMENT_SOFT_DRAWABLE = new int[] {
			R.drawable.bottom_pen_grey, R.drawable.bottom_key };
	public static String OPRA_EXIST = "EXIST";
	@SuppressWarnings("serial")
	public static HashMap<String, Integer> NOTEBOOK_DRAWABLE = new HashMap<String, Integer>() {
		{
			put("散页", R.drawable.defaultnote);
			put("使用说明", R.drawable.intro);
			put("生活", R.drawable.life);
			put("旅游", R.drawable.trval);
			put("娱乐", R.drawable.fun);
			put("工作", R.drawable.work);
		}
	};

	@SuppressWarnings("serial")
	public static HashMap<String, Integer> NOTEBOOK_NOSYNC_DRAWABLE = new HashMap<String, Integer>() {
		{
			put("散页", R.drawable.defaultnote_nosync);
			put("使用说明", R.drawable.intro_nosync);
			put("生活", R.drawable.life_nosync);
			put("旅游", R.drawable.trval_nosync);
			put("娱乐", R.drawable.fun_nosync);
			put("工作", R.drawable.work_nosync);
		}
	};

	/**
	 * 是否第一次打开
	 */
	public static boolean firstOpen = true;

	/**
	 * Opened as MODE_PRIVATE on each call; the zoom helpers follow the same pattern.
	 */
	public static SharedPreferences getCopyCutSharedPreferences(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DataUtil.SHARED_PREFERENCE_PASTSTR, Context.MODE_PRIVATE);
		return sharedPreferences;
	}

	/**
	 * 将内容保存到粘贴条的SP中
	 * 
	 * @param context
	 * @param copycutContent
	 *            要保存的内容
	 */
	public static void saveCopyCutSp(Context context, String copycutContent) {
		SharedPreferences.Editor editor = getCopyCutSharedPreferences(context).edit();
		editor.putString(SP_COPYCUT, copycutContent);
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	public static String getCopyCutSp(Context context) {
		return getCopyCutSharedPreferences(context).getString(SP_COPYCUT, "");
	}

	public static void clearCopyCutSp(Context context) {
		// clear removes every key in this file, not only SP_COPYCUT.
		getCopyCutSharedPreferences(context).edit().clear().commit();
	}

	public static SharedPreferences getZoomSharedPreferences(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DataUtil.SHARED_PREFERENCE_ZOOMSTR, Context.MODE_PRIVATE);
		return sharedPreferences;
	}

	public static void saveZoomSp(Context context, String zoomContent) {
		SharedPreferences.Editor editor = getZoomSharedPreferences(context).edit();
		editor.putString(SP_ZOOM, zoomContent);
		editor.commit();
	}

	public static String getZoomSp(Context context) {
		return getZoomSharedPreferences(context).getString(SP_ZOOM, "");
	}

	public static void clearZoomSp(Context context) {
		getZoomSharedPreferences(context).edit().clear().commit();
	}

	/**
	 * 涂鸦样式
	 * 
	 * @return
	 */
	public static List<HashMap<String, Object>> getDrawStyle() {
		// Builds one map per background, with keys "img" (drawable id) and "name"; with two
		// entries the list has two maps in array order.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < DRAW_IMG.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("img", DRAW_IMG[i]);
			map.put("name", DRAW_NAMW[i]);
			list.add(map);
		}
		return list;
	}
}
