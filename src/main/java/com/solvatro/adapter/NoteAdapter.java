/*
 * Shows notebooks as list items, each with a shortened name and an icon chosen from the notebook
 * name and its sync state. Rows reuse recycled views through a holder.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.entity.NoteBook;
import com.solvatro.note.R;
import com.solvatro.util.DataUtil;

import java.util.List;

public class NoteAdapter extends BaseAdapter {
	public List<NoteBook> notes;
	private Context context;

	public NoteAdapter(List<NoteBook> notes, Context context) {
		super();
		this.notes = notes;
		this.context = context;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		NoteBook note = notes.get(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.note_item, null);
			holder = new ViewHolder();
			holder.ivNote = (ImageView) convertView.findViewById(R.id.iv_note);

			holder.tvNote = (TextView) convertView.findViewById(R.id.tv_note);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Names longer than 6 characters keep their first two and last two characters; for
		// example, "Travelling" (10 characters) becomes "Tr...ng".
		if (note.getNoteBookName().length() > 6){

			holder.tvNote.setText(note.getNoteBookName().substring(0, 2) + "..."
					+ note.getNoteBookName().substring(note.getNoteBookName().length()-2));
		}else
			holder.tvNote.setText(note.getNoteBookName());
		// A notebook counts as synced only when both version pairs match. The icon is looked up by
		// exact name in the DataUtil maps, falling back to the default synced or not-synced icon.
		if(note.getCurSynVer()==note.getLastSynVer()&&note.getSubCurSynVer()==note.getSubLastSynVer()){
			if (DataUtil.NOTEBOOK_DRAWABLE.containsKey(note.getNoteBookName()))
				holder.ivNote.setBackgroundResource(DataUtil.NOTEBOOK_DRAWABLE.get(note.getNoteBookName()));
			else
				holder.ivNote.setBackgroundResource(R.drawable.defaultnote);
		}else{
			if (DataUtil.NOTEBOOK_NOSYNC_DRAWABLE.containsKey(note.getNoteBookName()))
				holder.ivNote.setBackgroundResource(DataUtil.NOTEBOOK_NOSYNC_DRAWABLE.get(note.getNoteBookName()));
			else
				holder.ivNote.setBackgroundResource(R.drawable.defaultnote_nosync);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView ivNote;
		TextView tvNote;
	}
}
