/*
 * Shows a list of titles, each optionally with a left-hand icon taken from a parallel array of
 * drawable resource IDs. A null array means text only.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvatro.note.R;

public class NoteChangeAdapter extends BaseAdapter {

	private String[] titles;
	private int[] drawable;
	private Context context;
	private LayoutInflater inflater;

	public NoteChangeAdapter(String[] titles, int[] drawable, Context context) {
		super();
		this.context = context;
		this.titles = titles;
		this.drawable = drawable;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = null;
		if (convertView == null) {
			item = new Item();
			convertView = inflater.inflate(R.layout.note_change_item, null);
			item.note_change_item_title = (TextView) convertView
					.findViewById(R.id.note_change_item_title);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		item.note_change_item_title.setText(titles[position]);
		// When the array is given, it needs at least as many entries as there are titles, since it
		// is indexed by row position.
		if (drawable != null) {
			Drawable db = context.getResources().getDrawable(drawable[position]);
			/// 这一步必须要做,否则不会显示.
			db.setBounds(0, 0, db.getMinimumWidth(), db.getMinimumHeight());
			// setCompoundDrawables draws the icon using the bounds set just above, which is why
			// the size is set before this call.
			item.note_change_item_title.setCompoundDrawables(db, null, null,
					null);
		}
		return convertView;
	}

	public class Item {
		TextView note_change_item_title;
	}
}
