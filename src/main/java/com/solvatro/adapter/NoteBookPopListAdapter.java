/*
 * Feeds the notebook drop-down list from an ArrayMap of notebook ID to notebook name. Positions
 * follow the map's index order, so getItem and getTitle at the same position give the ID and name
 * of the same notebook. Rows show only the name; both row icons are hidden when a row is first
 * inflated.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.note.R;

/**
 * 个人笔记页的笔记本下拉列表：key为笔记本ID，value为笔记本名
 */
public class NoteBookPopListAdapter extends BaseAdapter {
	private Context context;
	private ArrayMap<String, String> items;

	public NoteBookPopListAdapter(Context context, ArrayMap<String, String> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/** 返回笔记本ID */
	@Override
	public Object getItem(int position) {
		// Returns the ID, not the name; getTitle gives the label for the same position.
		return items.keyAt(position);
	}

	/** 返回笔记本名 */
	public String getTitle(int position) {
		return items.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.draw_titlepop_style_item, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_titlepop_item);
			((ImageView) convertView.findViewById(R.id.iv_titlepop_item)).setVisibility(View.GONE);
			((ImageView) convertView.findViewById(R.id.iv_haveContent)).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Read by index on every bind, so an entry added to or removed from the map shifts which
		// notebook later positions show.
		holder.tvTitle.setText(getTitle(position));
		return convertView;
	}

	static class ViewHolder {
		TextView tvTitle;
	}
}
