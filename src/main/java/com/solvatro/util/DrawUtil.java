/*
 * Makes a default note title not already in a list by appending a number to the notemytitle string
 * and raising it until the result is unused.
 */
package com.solvatro.util;

import android.app.Activity;

import com.solvatro.note.R;

import java.util.List;

/**
 * 涂鸦用的工具类
 * 
 */
public class DrawUtil {
	private Activity context;

	public DrawUtil(Activity context) {
		super();
		this.context = context;
	}

	/**
	 * 对标题进行处理，防止重复
	 * 
	 * @param titles
	 *            标题集合
	 * @param num
	 *            从第该数字开始
	 */
	public String createTitle(List<String> titles, int num) {
		String biaoti = context.getResources().getString(R.string.notemytitle);
		// An empty list gets the bare base title; otherwise numbering starts at size + num, for
		// example 3 titles and num 1 give base+4, then base+5 if that is taken.
		if (titles.size() != 0) {
			biaoti = biaoti + (titles.size() + num);
			while (true) {
				if (titles.contains(biaoti)) {
					num = num + 1;
					biaoti = context.getResources().getString(R.string.notemytitle)
							+ (titles.size() + num);
				} else {
					break;
				}
			}
		}
		return biaoti;
	}
}
