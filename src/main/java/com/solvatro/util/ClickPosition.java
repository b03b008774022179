/*
 * Records the screen bounds of views once they are laid out and maps a touch point to the id of
 * the view whose widened horizontal span contains it. getLocationOnScreenofView must run, and a
 * layout pass must follow, before checkpostion can find anything.
 */
package com.solvatro.util;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.List;

/**
 * 学习记录类型按钮点击	根据点击位置获取View的ID
 * 
 */

public class ClickPosition {
	HashMap<String, Integer> map = null;

	/**
	 * 根据View获取屏幕坐标，然后将坐标和宽度放到Map中
	 * @param view
	 * @param padding  view分成几份，在加上padding
	 * @return
	 */
	public HashMap<String, Integer> getLocationOnScreenofView(final View view, final int padding) {
		// Returned empty and filled later by the listener; the listener is never removed, so the
		// values refresh on every layout pass.
		final HashMap<String, Integer> map = new HashMap<String, Integer>();
		this.map = map;
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// 获取View的宽度
				int width = view.getMeasuredWidth();
				int[] location = new int[2];
				// 获取坐标
				view.getLocationOnScreen(location);
				map.put("id", view.getId());
				// "width" holds the right edge: x 100, width 80, padding 20 gives a right edge of
				// 200 and a left edge of 90.
				map.put("width", padding + width + location[0]);
				map.put("x", location[0] - padding / 2);
			}
		});
		return map;
	}

	/**
	 * 根据X，Y坐标获取学习记录类型
	 * @param x
	 * @param y
	 * @param height  视图的高度
	 * @param list
	 * @return
	 */
	public int checkpostion(float x, float y, int height, List<HashMap<String, Integer>> list) {
		// Returns 0 when y is outside [0, height], -1 when no span matches (or the match has id
		// 0), and otherwise the first matching entry's id.
		int id = 0;
		if (y >= 0 && y <= height) {
			for (int i = 0; i < list.size(); i++) {
				if (x >= list.get(i).get("x") && x <= list.get(i).get("width")) {
					id = list.get(i).get("id");
					break;
				}
			}
			if (id == 0) {
				id = -1;
			}
		}
		return id;
	}
}
