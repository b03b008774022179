/*
 * Feeds a grid of remote thumbnails from a fixed array of URLs. Each cell is a bare,
 * center-cropped ImageView sized to the image_thumbnail_size dimension. getView passes the cell
 * and its URL to the shared ImageFetcher. The fetcher shows a cached bitmap at once, or loads it
 * off the UI thread and checks that the view still wants that URL before setting it.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solvatro.bitmaputils.ImageFetcher;
import com.solvatro.note.R;

/**
 * 网络图片缩略图网格，图片由ImageFetcher异步加载
 */
public class ImagesAdapter extends BaseAdapter {
	private Context context;
	private ImageFetcher mImageFetcher;
	private String[] urls;
	private int size;

	public ImagesAdapter(Context context, ImageFetcher mImageFetcher, String[] urls) {
		this.context = context;
		this.mImageFetcher = mImageFetcher;
		this.urls = urls;
		// Read once in pixels, so every cell is the same square size.
		this.size = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		} else {
			// Recycled cells are reused as they are; loadImage retargets them, and ImageFetcher
			// drops a late result meant for the cell's previous URL.
			imageView = (ImageView) convertView;
		}
		mImageFetcher.loadImage(urls[position], imageView);
		return imageView;
	}
}
