/*
 * Backs a list of notebooks in which each row shows the notebook's name, shortened when long, and
 * an icon picked by name and sync state. The list passed to the constructor is read directly by
 * the count, item and view methods. getView inflates a row only when no recycled view is given,
 * and keeps its child views in a ViewHolder stored as the view's tag so later binds skip the
 * lookups.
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

public class ShareNoteBooksAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Public and read live on every call, so edits made through it show only after the list widget
	 * asks the adapter again.
	 */
	public List<NoteBook> noteBooks;
	
	public ShareNoteBooksAdapter(List<NoteBook> noteBooks,Context context) {
		super();
		this.noteBooks=noteBooks;
		this.context=context;
	}

	@Override
	public int getCount() {
		return noteBooks.size();
	}

	@Override
	public Object getItem(int position) {
		return noteBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids follow positions and are not stable when the list
		// changes.
		return position;
	}

	static class ViewHolder {
		ImageView ivNote;
		TextView tvNote;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NoteBook noteBook=noteBooks.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.note_item, null);
			holder = new ViewHolder();
			holder.ivNote = (ImageView) convertView.findViewById(R.id.iv_note);
			holder.tvNote = (TextView) convertView.findViewById(R.id.tv_note);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StringBuilder sb=null;
		// Names longer than six characters become the first two characters, "..." and the last
		// two, e.g. "Shopping list" (13 chars) gives "Sh...st". A six-character name is shown
		// whole.
		if (noteBook.getNoteBookName().length()>6) {
			sb=new StringBuilder(noteBook.getNoteBookName().substring(0,2)).append("...").append(noteBook.getNoteBookName().substring(noteBook.getNoteBookName().length()-2));
			holder.tvNote.setText(sb.toString());
		} else {
			holder.tvNote.setText(noteBook.getNoteBookName());
		}
		// A notebook counts as synced only when both version pairs match. Any mismatch selects the
		// no-sync icon set.
		if (noteBook.getCurSynVer() == noteBook.getLastSynVer() && noteBook.getSubCurSynVer() == noteBook.getSubLastSynVer()) {
            // Looks up the full name, not the shortened label. Names missing from the map fall
            // back to the default drawable of the matching sync state.
            if (DataUtil.NOTEBOOK_DRAWABLE.containsKey(noteBook.getNoteBookName())) {
                holder.ivNote.setBackgroundResource(DataUtil.NOTEBOOK_DRAWABLE.get(noteBook.getNoteBookName()));
            } else {
                holder.ivNote.setBackgroundResource(R.drawable.defaultnote);
            }
        } else {
            if (DataUtil.NOTEBOOK_NOSYNC_DRAWABLE.containsKey(noteBook.getNoteBookName())) {
                holder.ivNote.setBackgroundResource(DataUtil.NOTEBOOK_NOSYNC_DRAWABLE.get(noteBook.getNoteBookName()));
            } else {
                holder.ivNote.setBackgroundResource(R.drawable.defaultnote_nosync);
            }
        }
		return convertView;
	}
}
