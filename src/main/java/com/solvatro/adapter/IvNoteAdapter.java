/*
 * Shows note thumbnails in a grid with a trailing "add note" image. The constructor appends that
 * bitmap to the caller's list, so getCount is the thumbnail count plus one. Tapping the last cell
 * removes the added bitmap and calls addNote on the context, which must be a ShareNoteActivity.
 */
package com.solvatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solvatro.entity.NoteInfo;
import com.solvatro.note.R;
import com.solvatro.note.ShareNoteActivity;

import java.util.List;

public class IvNoteAdapter extends BaseAdapter{
	public List<NoteInfo> noteInfos;
	private ImageView img;
	private List<Bitmap> imgs;
	private ViewHolder holder;
	private Context context;
	private Activity activity;

	public IvNoteAdapter(List<NoteInfo> noteInfos,Context context,List<Bitmap> imgs,Resources res) {
		this.noteInfos = noteInfos;
		this.imgs = imgs;
		// 末尾追加“添加笔记”按钮图片
		imgs.add(BitmapFactory.decodeResource(res, R.drawable.add_note_square));
		
		this.context = context;
	}
	@Override
	public int getCount() {
		return imgs.size();
	}

	@Override
	public Object getItem(int position) {
		return imgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new view is inflated on every call, and convertView is not reused.
		View view = View.inflate(context, R.layout.noteimg, null);
		holder = new ViewHolder();
		holder.ivNote = (ImageView)view.findViewById(R.id.suolue);

		view.setTag(holder);
		
		holder.ivNote.setBackgroundDrawable(new BitmapDrawable(imgs.get(position)));
		holder.ivNote.setPadding(2, 2, 2, 2);
		// Only the last cell gets a listener; with 3 thumbnails the list holds 4 bitmaps, so
		// position 3 is the add cell.
		if(position == imgs.size()-1){
			holder.ivNote.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v.isClickable()){
						// The add bitmap is removed from the shared list before addNote runs.
						imgs.remove(imgs.size()-1);
						((ShareNoteActivity)context).addNote();
					}
					
				}
			});

		}

		return view;
	}
	static class ViewHolder {
		ImageView ivNote;
	}
}
