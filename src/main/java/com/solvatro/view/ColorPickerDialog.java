/*
 * A dialog that builds a fixed palette in code as a grid of square swatches, COLUMNS to a row. The
 * swatch whose colour equals the initial colour gets a thicker blue border. Tapping any swatch
 * reports its colour to the listener when one is set, then dismisses the dialog.
 */
package com.solvatro.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 选画笔颜色的对话框：点一个色块即选中并关闭
 */
public class ColorPickerDialog extends Dialog {

	/** 可选的颜色，4行5列 */
	private static final int[] COLORS = {
			Color.BLACK, 0xFF555555, 0xFF999999, 0xFFCCCCCC, Color.WHITE,
			0xFFE53935, 0xFFFF7043, 0xFFFFB300, 0xFFFDD835, 0xFF8D6E63,
			0xFF43A047, 0xFF00897B, 0xFF00ACC1, 0xFF1E88E5, 0xFF3949AB,
			0xFF8E24AA, 0xFFD81B60, 0xFF6D4C41, 0xFF546E7A, 0xFF1B5E20 };
	/**
	 * Swatches per row; the 20 colours give 4 full rows.
	 */
	private static final int COLUMNS = 5;

	private int mInitialColor;
	private OnColorChangedListener mListener;

	public interface OnColorChangedListener {
		public void colorChanged(int color);
	}

	public ColorPickerDialog(Context context, int theme, int initialColor, OnColorChangedListener listener) {
		super(context, theme);
		mInitialColor = initialColor;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sizes are dp scaled by density. At density 2 a swatch is 80 px square with 8 px margins,
		// and the root padding is 16 px; the highlight stroke uses the margin width too.
		float density = getContext().getResources().getDisplayMetrics().density;
		int size = (int) (40 * density);
		int margin = (int) (4 * density);
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A new horizontal row starts at indices 0, 5, 10 and 15. Index 0 always creates the
			// first row, so row is set before any swatch is added to it.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(row);
			}
			// Copied into a final local so each click listener captures its own swatch's colour.
			final int color = COLORS[i];
			View swatch = new View(getContext());
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(color);
			// 当前颜色加粗边框
			bg.setStroke(color == mInitialColor ? margin : 1, color == mInitialColor ? Color.BLUE : Color.GRAY);
			swatch.setBackgroundDrawable(bg);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.colorChanged(color);
					}
					// The dialog closes whether or not a listener is set.
					dismiss();
				}
			});
			row.addView(swatch, lp);
		}
		setContentView(root);
	}
}
