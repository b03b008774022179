/*
 * Keeps login credentials in the private "saveAndload" preferences under the keys isSave, name and
 * password. The checkbox form of SaveUserDate stores both values only when the box is ticked, and
 * otherwise blanks them with isSave false. The short form sets isSave true and blanks only the
 * password, leaving any saved name. LoadUserDate fills the two fields and ticks the box only when
 * isSave is true and the stored name is non-empty.
 */
package com.solvatro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * 用于在登录页面保存用户登录的用户名和密码，当用户再次登录时，默认显示出用户名和密码
 *
 */
public class SaveAndLoadUserDate {
	// 数据保存名字
	public static final String PREFS_NAME = "saveAndload";

	// 保存用户登录信息
	public static void SaveUserDate(Context context, CheckBox rememberuser,
			String user, String password) {
		SharedPreferences settings = context.getSharedPreferences(
				SaveAndLoadUserDate.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (rememberuser.isChecked()) {
			editor.putBoolean("isSave", true);
			editor.putString("name", user);
			editor.putString("password", password);
		} else {
			editor.putBoolean("isSave", false);
			editor.putString("name", "");
			editor.putString("password", "");
		}
		// commit writes synchronously, so the values are on disk before this method returns.
		editor.commit();
	}
	// 保存用户登录信息的快捷方式
		public static void SaveUserDate(Context context) {
			SharedPreferences settings = context.getSharedPreferences(
					SaveAndLoadUserDate.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
				editor.putBoolean("isSave", true);
				editor.putString("password", "");
			
			editor.commit();
		}
	// 用于加载保存的用户信息
	public static void LoadUserDate(Context context, CheckBox rememberuser,
			EditText name, EditText pwd) {
		SharedPreferences settings = context.getSharedPreferences(
				SaveAndLoadUserDate.PREFS_NAME, Context.MODE_PRIVATE);
		Boolean isSave = settings.getBoolean("isSave", false);
		if (isSave) {
			String username = settings.getString("name", "");
			String userpwd = settings.getString("password", "");
			// A blank name restores nothing, so after the short form runs with no name saved the
			// fields and box stay as they were.
			if (!"".equals(username)) {
				name.setText(username);
				pwd.setText(userpwd);
				rememberuser.setChecked(true);
			}

		}
	}
}
