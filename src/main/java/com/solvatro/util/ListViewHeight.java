/*
 * Gives the full content height of a ListView by measuring every adapter row one by one and adding
 * the dividers between them; list padding is not included. A list with no adapter returns 0.
 */
package com.solvatro.util;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 计算ListView全部内容的高度
 */
public class ListViewHeight {

	/**
	 * 所有行测量高度之和加上分隔线高度
	 * @param listView
	 * @return
	 */
	public static int getHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int totalHeight = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// With a null convertView the adapter builds a fresh view for every row, and
			// UNSPECIFIED specs let each row take its natural size.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		if (count > 1) {
			// n rows have n−1 dividers, e.g. 3 rows with 2-pixel dividers add 4 pixels.
			totalHeight += listView.getDividerHeight() * (count - 1);
		}
		return totalHeight;
	}
}
