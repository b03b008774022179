/*
 * Once per install, stores the screen size, a pad flag and default settings in the
 * StaticUtil.SCREEN_SP preferences when an InitUtil is constructed; IS_FIRST marks that this is
 * done, so later constructions write nothing.
 */
package com.solvatro.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

/**
 * @description 进入app后的第一次初始化操作
 * 若 get 的 is_first属性为false时会执行
 */
public class InitUtil {
	private Activity context;
	public InitUtil(Activity context){
		this.context=context;
		init();
	}
	private void init() {
		SharedPreferences sp=context.getSharedPreferences(StaticUtil.SCREEN_SP, 0);
		// A missing key reads as false; IS_FIRST is committed together with the values, so if the
		// commit never happens the whole setup runs again next time.
		boolean isfirst=sp.getBoolean(StaticUtil.IS_FIRST, false);
		if(!isfirst){
			WindowManager manage=this.context.getWindowManager();
			Display display=manage.getDefaultDisplay();
			int screenHeight=display.getHeight();
			int screenWidth=display.getWidth();
			// True for the large and xlarge screen size classes.
			boolean isPad=(this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>=Configuration.SCREENLAYOUT_SIZE_LARGE;
			SharedPreferences.Editor ed=sp.edit();
			ed.putInt(StaticUtil.SCREEN_WIDTH, screenWidth);
			ed.putInt(StaticUtil.SCREEN_HEIGHT, screenHeight);
			ed.putBoolean(StaticUtil.IS_PAD, isPad);
			ed.putBoolean(StaticUtil.IS_FIRST, true);
			// 设置默认书写大小
			int textsize=69;
			// 69 stays only when the reported width is 0; otherwise MyUtil derives the size from
			// the width.
			if(screenWidth!=0)
				textsize=MyUtil.getDefaulttextSize(screenWidth);
			ed.putInt(StaticUtil.SETTING_HANDWRITE_SIZE, textsize);
			//默认印刷大小
			ed.putInt(StaticUtil.SETTINGS_YINSHUA_SIZE,context.getSharedPreferences(StaticUtil.SCREEN_SP, 0).getInt(StaticUtil.SETTINGS_YINSHUA_SIZE,70));
			//默认展示方式
			ed.putString(StaticUtil.SHOW_TYPE,StaticUtil.SHOW_BYGRID);
			//默认打开界面
			ed.putString(StaticUtil.SETTINGS_OPEN,context.getSharedPreferences(StaticUtil.SCREEN_SP, 0).getString(StaticUtil.SETTINGS_OPEN,"homepage"));
			//默认手写所占屏幕
			ed.putInt(StaticUtil.SETTINGS_HANDWRITENUM,context.getSharedPreferences(StaticUtil.SCREEN_SP, 0).getInt(StaticUtil.SETTINGS_HANDWRITENUM,2));
			//默认保存间隔
			ed.putInt(StaticUtil.SETTINGS_SAVETIME,context.getSharedPreferences(StaticUtil.SCREEN_SP, 0).getInt(StaticUtil.SETTINGS_SAVETIME,1));
			// Print size, opening screen, handwriting share and save interval keep any stored
			// value and use 70, homepage, 2 and 1 only when absent, while SHOW_TYPE is always
			// reset to grid.
			ed.commit();
		}
	}
}
