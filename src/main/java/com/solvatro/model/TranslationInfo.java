/*
 * Holds one text segment, its translation and an extra string. The two texts are kept as
 * SpannableStringBuilders so styling spans stay with the text. The constructor and setters store
 * the given references rather than copies, so later edits made through those builders also show up
 * here.
 */
package com.solvatro.model;

import android.text.SpannableStringBuilder;

/*************************************
 * 类名: TranslationInfo
 ************************************/

public class TranslationInfo {

	// 分段的原句
	private SpannableStringBuilder Str;
	// 分段的翻译句子
	private SpannableStringBuilder TranslatedStr;
	// 翻译附加信息
	private String appendStr;

	/**
	 * No argument is checked, so any of the three may be null.
	 */
	public TranslationInfo(SpannableStringBuilder Str, SpannableStringBuilder TranslatedStr, String appendStr) {

		this.Str = Str;
		this.TranslatedStr = TranslatedStr;
		this.appendStr = appendStr;
	}

	public SpannableStringBuilder getStr() {
		return Str;
	}

	public void setStr(SpannableStringBuilder str) {
		Str = str;
	}

	public SpannableStringBuilder getTranslatedStr() {
		return TranslatedStr;
	}

	public void setTranslatedStr(SpannableStringBuilder translatedStr) {
		TranslatedStr = translatedStr;
	}

	public String getAppendStr() {
		return appendStr;
	}

	public void setAppendStr(String appendStr) {
		this.appendStr = appendStr;
	}

}
