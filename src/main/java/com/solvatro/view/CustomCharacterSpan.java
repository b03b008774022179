/*
 * A line-height span that overwrites the line's font metrics with the four values given at
 * construction. Lines carrying it get that fixed ascent, descent, top and bottom, whatever the
 * paint's own text size.
 */
package com.solvatro.view;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * 键盘输入的文字用固定的字体度量，使其与手写字在同一行高上
 */
public class CustomCharacterSpan implements LineHeightSpan {

	private int descent;
	private int ascent;
	private int top;
	private int bottom;

	public CustomCharacterSpan(int descent, int ascent, int top, int bottom) {
		this.descent = descent;
		this.ascent = ascent;
		this.top = top;
		this.bottom = bottom;
	}

	@Override
	public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
			Paint.FontMetricsInt fm) {
		fm.descent = descent;
		fm.ascent = ascent;
		fm.top = top;
		fm.bottom = bottom;
	}
}
