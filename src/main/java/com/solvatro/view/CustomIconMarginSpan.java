/*
 * A replacement span that draws a bitmap in place of its text and forces the line's font metrics
 * to fixed values. It forces them both when the layout measures its width and when it chooses the
 * line height. The width is the bitmap's width or, with no bitmap, the fixed line height scaled by
 * etrate.
 */
package com.solvatro.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;

/**
 * 用一个手写字图片代替key文字显示，行的字体度量固定为给定值
 */
public class CustomIconMarginSpan extends ReplacementSpan implements LineHeightSpan {

	private Bitmap bitmap;
	private int descent;
	private int ascent;
	private int top;
	private int bottom;
	/** 横向缩放率（宽/高），没有图片时按行高乘它占位 */
	private float etrate;
	private Rect dst = new Rect();

	public CustomIconMarginSpan(Bitmap bitmap, int descent, int ascent, int top, int bottom, float etrate) {
		this.bitmap = bitmap;
		this.descent = descent;
		this.ascent = ascent;
		this.top = top;
		this.bottom = bottom;
		this.etrate = etrate;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// Layout may pass a null fm when it only needs the width, so the metrics are written only
		// when asked for.
		if (fm != null) {
			setMetrics(fm);
		}
		if (bitmap != null) {
			return bitmap.getWidth();
		}
		// Placeholder width: with top -30, bottom 10 and etrate 0.5 this is (10 - -30) * 0.5 = 20
		// px.
		return (int) ((bottom - top) * etrate);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int lineTop, int y,
			int lineBottom, Paint paint) {
		// 图片可能已被回收
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		// 图片顶端对齐本行（按固定度量）的top
		int left = (int) x;
		// y is the baseline and top is negative, so y + top is the fixed line top. The bitmap is
		// drawn unscaled at its own size from there.
		int t = y + top;
		dst.set(left, t, left + bitmap.getWidth(), t + bitmap.getHeight());
		canvas.drawBitmap(bitmap, null, dst, paint);
	}

	@Override
	public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
			Paint.FontMetricsInt fm) {
		setMetrics(fm);
	}

	private void setMetrics(Paint.FontMetricsInt fm) {
		fm.descent = descent;
		fm.ascent = ascent;
		fm.top = top;
		fm.bottom = bottom;
	}
}
