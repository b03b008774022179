/*
 * Feeds a list of tags, each row reading name(count); for example, a tag named Work linked to 3
 * notes shows Work(3). The tags field is public and held by reference, so outside code may replace
 * or edit it and then notify the adapter. Rows are recycled through a ViewHolder tag.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvatro.entity.Tag;
import com.solvatro.note.R;

import java.util.List;

/**
 * 标签列表：标签名和标记的笔记数
 */
public class TagAdapter extends BaseAdapter {
	public List<Tag> tags;
	private Context context;

	public TagAdapter(List<Tag> tags, Context context) {
		super();
		this.tags = tags;
		this.context = context;
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.note_change_item, null);
			holder = new ViewHolder();
			holder.tvTag = (TextView) convertView.findViewById(R.id.note_change_item_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Tag tag = tags.get(position);
		// The count comes from getLinkCount; a null name prints as the text null through string
		// concatenation.
		holder.tvTag.setText(tag.getTagName() + "(" + tag.getLinkCount() + ")");
		return convertView;
	}

	static class ViewHolder {
		TextView tvTag;
	}
}
