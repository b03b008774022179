/*
 * Feeds a dialog list of plain strings, one row per array entry, optionally with a radio button
 * marking the single chosen row.
 */
package com.solvatro.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvatro.note.R;

/**
 * ClassName:ListViewDailogAdapter
 * 
 */
public class ListViewDailogAdapter extends BaseAdapter {

	private String[] list;
	private Activity context;
	private boolean isShowRedio;
	/**
	 * Index of the row whose radio button is checked; -1 matches no row. It is public, so callers
	 * can change it and call notifyDataSetChanged to move the mark.
	 */
	public int pos = -1;
	private LayoutInflater inflater;

	public class Item {
		TextView listviewdialog_item_title;
		RadioButton listviewdialog_item_radiobtn;
	}

	/**
	 * The pos given here replaces the -1 default; the inflater is created once and used for every
	 * row.
	 */
	public ListViewDailogAdapter(Activity context, String[] list, int pos, boolean isShowRedio) {
		this.context = context;
		this.list = list;
		this.pos = pos;
		this.isShowRedio = isShowRedio;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Object getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;
		if (null == convertView) {
			item = new Item();
			convertView = inflater.inflate(R.layout.listviewdialog_item, null);
			item.listviewdialog_item_title = (TextView) convertView.findViewById(R.id.listviewdialog_item_title);
			item.listviewdialog_item_radiobtn = (RadioButton) convertView.findViewById(R.id.listviewdialog_item_radiobtn);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		// When shown, every bind sets the radio state explicitly so recycled rows don't keep
		// another row's mark; when hidden, GONE removes it from the layout and pos is ignored.
		if (isShowRedio) {
			item.listviewdialog_item_radiobtn.setVisibility(View.VISIBLE);
			if (pos == position) {
				item.listviewdialog_item_radiobtn.setChecked(true);
			} else {
				item.listviewdialog_item_radiobtn.setChecked(false);
			}
		} else {
			item.listviewdialog_item_radiobtn.setVisibility(View.GONE);
		}
		item.listviewdialog_item_title.setText(list[position]);
		return convertView;
	}
}
