/*
 * Turns each styled text in a list into its own page view. Every getView call builds a new
 * TextView with black 32 sp text on white, 10-pixel padding and fill-parent frame layout params,
 * and it reuses no views.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class BookAdapter {
  private Context             mContext;
  private List<SpannableString> spanList;

  public BookAdapter(Context mContext, List<SpannableString> spanList) {
    this.mContext = mContext;
    this.spanList = spanList;
  }

  public View getView(int position) {
    TextView textView = new TextView(mContext);
    textView.setTextColor(Color.BLACK);
    textView.setTextSize(32);

    textView.setBackgroundColor(Color.WHITE);
    textView.setPadding(10, 10, 10, 10);

    textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.FILL_PARENT));
    // The position must lie from 0 to getCount() minus one, or List.get throws.
    textView.setText(spanList.get(position));
    return textView;
  }

  public int getCount() {
    return spanList.size();
  }

}
