/*
 * Feeds a grid of in-memory Bitmaps, one per cell, into the ImageView of the noteimg layout,
 * recycling cells through a ViewHolder tag. The list is held by reference, so bitmaps added or
 * removed there show up once the adapter is notified.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solvatro.note.R;

import java.util.List;

/**
 * 图片网格，每格一张Bitmap
 */
public class ImageAdapter extends BaseAdapter {
	private List<Bitmap> imgs;
	private Context context;

	public ImageAdapter(List<Bitmap> imgs, Context context) {
		this.imgs = imgs;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.noteimg, null);
			holder = new ViewHolder();
			holder.ivImg = (ImageView) convertView.findViewById(R.id.suolue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, new or recycled, so a reused cell never keeps the picture of its
		// previous position.
		holder.ivImg.setImageBitmap(imgs.get(position));
		return convertView;
	}

	static class ViewHolder {
		ImageView ivImg;
	}
}
