/*
 * Cursor-backed adapter for personal_listview_item rows. The base class gets empty column and view
 * arrays, so it binds nothing by itself. newView inflates through the base class and caches the
 * row's text views in a ViewHolder tag, and bindView fills only the day text from the cursor's
 * publishDate column.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.solvatro.note.R;

/**
 * 单独联系人数据适配器
 */
public class SinglePersonItemAdapter extends SimpleCursorAdapter {

	private Context m_context;
	private static Cursor m_cursor = null;

	public SinglePersonItemAdapter(Context context, Cursor c) {
		// The empty from/to arrays leave all binding to bindView.
		super(context, R.layout.personal_listview_item, c, new String[0], new int[0]);
	}

	static final class ViewHolder {
		public TextView publishDate;
		public LinearLayout noteImages;
		public HorizontalScrollView noteImagesContainer;
		public LinearLayout mutiMediaContainer;
		public TextView beizhu_text;
		public TextView title_text;
		public TextView daytext;
		public TextView monthtext;

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The base newView inflates the layout passed to the constructor. The holder is attached
		// once here so bindView needs no lookups.
		View view = super.newView(context, cursor, parent);
		ViewHolder holder = new ViewHolder();
		holder.daytext = (TextView) view.findViewById(R.id.dayText);
		holder.monthtext = (TextView) view.findViewById(R.id.monthText);
		holder.title_text = (TextView) view.findViewById(R.id.Title_text2);
		holder.beizhu_text = (TextView) view.findViewById(R.id.beizhu_text);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// getColumnIndex returns -1 when the cursor has no publishDate column.
		String time = cursor.getString(cursor.getColumnIndex("publishDate"));
		ViewHolder holder = (ViewHolder) view.getTag();
		// Shows characters at indexes 8 and 9 of publishDate, so the value must be at least ten
		// characters long.
		holder.daytext.setText(time.substring(8, 10));
	}

}
