/*
 * A view that draws a grey 270-degree arc in its centre and moves the arc's start 12 degrees on
 * each draw. While visible it asks for another draw 50 ms later, so it keeps spinning without a
 * timer of its own.
 */
package com.solvatro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载中提示：可见时不停旋转的圆弧
 */
public class LoadingView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private int angle = 0;

	public LoadingView(Context context) {
		super(context);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the shorter side. The radius then subtracts the full stroke width so the stroke,
		// which is centred on the oval's edge, stays inside the view.
		float size = Math.min(getWidth(), getHeight()) / 2f;
		// A view with no size returns before asking for the next frame, so spinning resumes only
		// when something else invalidates it.
		if (size <= 0) {
			return;
		}
		float r = size - paint.getStrokeWidth();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawArc(oval, angle, 270, false, paint);
		// 360 / 12 = 30 draws per turn, so one turn takes at least 1.5 s at 50 ms apart.
		angle = (angle + 12) % 360;
		// 可见时继续转动
		if (getVisibility() == View.VISIBLE) {
			postInvalidateDelayed(50);
		}
	}
}
