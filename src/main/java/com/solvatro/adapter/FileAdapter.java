/*
 * Feeds a ListView of File entries used to browse for attachments. getView recycles rows through a
 * ViewHolder tag and chooses the icon by kind. A directory gets the document icon, no size and a
 * visible arrow. A file is tested as audio, then video, then image, falls back to the document
 * icon, and shows its formatted length with the arrow hidden.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.note.R;
import com.solvatro.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * 导入附件时的文件浏览列表：目录显示箭头，文件显示大小
 */
public class FileAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference; the caller changes this list and notifies the adapter itself, since this
	 * class has no update method.
	 */
	private List<File> files;

	public FileAdapter(Context context, List<File> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.list_filesize_item, null);
			holder = new ViewHolder();
			holder.ivTag = (ImageView) convertView.findViewById(R.id.iv_tag);
			holder.tvFileName = (TextView) convertView.findViewById(R.id.tv_filename);
			holder.tvFileSize = (TextView) convertView.findViewById(R.id.tv_filesize);
			holder.ivArrows = (ImageView) convertView.findViewById(R.id.iv_arrows);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		File file = files.get(position);
		holder.tvFileName.setText(file.getName());
		// A path that no longer exists fails isDirectory, so it is drawn as a file, and its length
		// of 0 is passed to formatFileSize.
		if (file.isDirectory()) {
			holder.ivTag.setBackgroundResource(R.drawable.document);
			// Both branches set every view, because a recycled row may come from the other kind;
			// clearing the size stops a file's size from showing on a directory.
			holder.tvFileSize.setText("");
			holder.ivArrows.setBackgroundResource(R.drawable.arrows);
			holder.ivArrows.setVisibility(View.VISIBLE);
		} else {
			String path = file.getPath();
			// The first test that matches decides the icon, so a path that counts as both audio
			// and video gets the voice icon.
			if (FileUtil.isAudioFileStyle(path)) {
				holder.ivTag.setBackgroundResource(R.drawable.voice);
			} else if (FileUtil.isVedioFileStyle(path)) {
				holder.ivTag.setBackgroundResource(R.drawable.attachment_video);
			} else if (FileUtil.isImage(FileUtil.getFileType(path))) {
				holder.ivTag.setBackgroundResource(R.drawable.picture);
			} else {
				holder.ivTag.setBackgroundResource(R.drawable.document);
			}
			holder.tvFileSize.setText(FileUtil.formatFileSize(file.length()));
			holder.ivArrows.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView ivTag;
		TextView tvFileName;
		TextView tvFileSize;
		ImageView ivArrows;
	}
}
