/*
 * An EditText that shows a clear icon in its right compound-drawable slot only while it has focus
 * and holds text, and that empties itself when a touch is released over that icon. Each
 * constructor calls init, which picks the icon, hides it, and hooks up a focus listener and a text
 * listener. Both listeners feed setClearIconVisible, which swaps only the right slot and keeps the
 * other three drawables as they are.
 */
package com.solvatro.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 右侧带清除图标的输入框，有内容且获得焦点时显示，点击图标清空内容
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Index 2 of getCompoundDrawables is the right drawable, so any right image set in the layout
	 * becomes the clear icon; it is hidden straight away below.
	 */
	private void init() {
		// 布局里没有指定右侧图片时使用系统的删除图标
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(android.R.drawable.ic_delete);
		}
		// setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws nothing without
		// bounds, so the bounds are set once here from the icon's intrinsic size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
		// The view is its own focus listener, so a later outside call to setOnFocusChangeListener
		// replaces it and the icon stops following focus.
		setOnFocusChangeListener(this);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				setClearIconVisible(hasFocus() && s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The right slot is non-null only while the icon is shown, so a tap there while it is
		// hidden does nothing. The hit area is the strip between the total right padding (padding
		// plus icon) and the plain right padding.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// 点在清除图标的范围内
			if (event.getX() > getWidth() - getTotalPaddingRight()
					&& event.getX() < getWidth() - getPaddingRight()) {
				// Emptying the text fires onTextChanged with length 0, which hides the icon again.
				setText("");
			}
		}
		// The event still goes to EditText, so the tap moves the cursor or focus as usual.
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		setClearIconVisible(hasFocus && getText().length() > 0);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right,
				getCompoundDrawables()[3]);
	}
}
