/*
 * A vertical index strip that draws the strings of b in equal slots from top to bottom and turns
 * touches into letter picks. dispatchTouchEvent maps the touch's y to a slot; each time the slot
 * changes it tells the listener, shows the letter in the optional TextView and stores it in
 * choose. onDraw paints the letter in choose in blue. Lifting or cancelling clears choose and the
 * background and hides the TextView.
 */
package com.solvatro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 联系人列表右侧的A-Z、#字母索引条
 */
public class SideBar extends View {

	/**
	 * Drawing and touch mapping both use its length (27), so changing this array changes the slot
	 * count.
	 */
	public static String[] b = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/** 当前按下的字母，-1为没有 */
	private int choose = -1;
	private Paint paint = new Paint();
	/** 显示当前字母的浮层 */
	private TextView mTextDialog;

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Integer division: a 550 px bar gives 550 / 27 = 20 px slots, leaving 10 px unused at the
		// bottom.
		int singleHeight = height / b.length;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		for (int i = 0; i < b.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.GRAY);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			// Text is 12sp or the slot height, whichever is smaller, so letters don't overlap on a
			// short bar.
			paint.setTextSize(Math.min(textSize, singleHeight));
			float xPos = width / 2 - paint.measureText(b[i]) / 2;
			// The baseline sits at the bottom of slot i; with 20 px slots, slot 2 is drawn at y
			// 60.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(b[i], xPos, yPos, paint);
			// reset clears colour, typeface, antialiasing and size, which is why all of them are
			// set again on each pass.
			paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int oldChoose = choose;
		// 按下位置对应的字母
		final int c = (int) (event.getY() / getHeight() * b.length);
		// c maps y with the same proportion as drawing, but from the unrounded height. On a 540 px
		// bar, y 95 gives 95 / 540 * 27 = 4.75, which truncates to 4, letter E. Out-of-range
		// values are ignored by the bounds check below.
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			setBackgroundColor(0x22000000);
			// Only a change of slot notifies, so dragging within one letter calls the listener
			// once.
			if (oldChoose != c && c >= 0 && c < b.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(b[c]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(b[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		// Every event is consumed, so the strip receives the whole gesture, including MOVE and UP.
		return true;
	}
}
