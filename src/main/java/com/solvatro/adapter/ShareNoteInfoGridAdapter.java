/*
 * Backs a grid of notes to choose for sharing. Each cell shows a shortened "notebook/title" label,
 * an optional number, the creation date, an optional checkbox and a thumbnail read from disk. The
 * chosen notes live in selectedList, which starts from the constructor's list and is updated by
 * checkbox clicks. selected() hands them out as a new list. The cell image size is worked out once
 * from the screen size in the constructor and shared by every cell.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.entity.NoteInfo;
import com.solvatro.note.R;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.GetSuoLueBitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareNoteInfoGridAdapter extends BaseAdapter {
	public List<NoteInfo> infos;
	private Context context;
	private boolean isShowCheckBox = true;
	/**
	 * The click handler removes any entry with the same noteID before it adds the current note, so
	 * repeated clicks leave at most one entry for a note.
	 */
	public Set<NoteInfo> selectedList = new HashSet<NoteInfo>();
	int screenWidth, screenHeight;
	private LinearLayout.LayoutParams params;
	private boolean isShowNumber = false;// 是否显示序号
	private List<NoteInfo> selected;

	public ShareNoteInfoGridAdapter(List<NoteInfo> infos, Context context,
			boolean isShowCheckBox, boolean isShowNumber, List<NoteInfo> selected) {
		super();
		this.infos = infos;
		this.context = context;
		this.isShowCheckBox = isShowCheckBox;
		this.isShowNumber = isShowNumber;
		this.selected = selected;
		if (selected != null) {
			selectedList.addAll(selected);
		}
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// Cells are screen width / 2.2 wide and a quarter of the screen tall, e.g. 1080x1920 gives
		// 490x480 (casts truncate). This single params object is applied to every cell.
		params = new LinearLayout.LayoutParams((int) (screenWidth / 2.2),
				(int) (screenHeight * 0.25));
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView tvInfoTitle;
		TextView tvxuhao;
		TextView tvxuhaop;
		TextView tvInfoCreatedate;
		ImageView iv_info_content;
		CheckBox cbSigntag;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NoteInfo info = infos.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.noteinfo_grid_item,
					null);
			holder = new ViewHolder();
			holder.tvInfoTitle = (TextView) convertView
					.findViewById(R.id.tv_info_title);
			holder.tvxuhao = (TextView) convertView.findViewById(R.id.tv_xuhao);
			holder.tvxuhaop = (TextView) convertView
					.findViewById(R.id.tv_xuhaop);
			holder.tvInfoCreatedate = (TextView) convertView
					.findViewById(R.id.tv_info_createdate);
			holder.iv_info_content = (ImageView) convertView
					.findViewById(R.id.iv_info_content);
			holder.cbSigntag = (CheckBox) convertView
					.findViewById(R.id.cb_signtag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String noteTitle = "";
		// A null or empty notebook name gives no prefix. Longer than three characters keeps three
		// plus "...", e.g. "Travel" with title "Packing list" gives "Tra.../Pack...".
		if ((info.getNoteBookName() != null)
				&& (!info.getNoteBookName().equals(""))) {
			if (info.getNoteBookName().length() > 3) {
				noteTitle += new StringBuilder(info.getNoteBookName()
						.substring(0, 3)).append("...").toString()
						+ "/";
			} else {
				noteTitle += info.getNoteBookName() + "/";
			}
		}

		// Expects a non-null title. Titles longer than four characters keep four characters plus
		// "...".
		if (info.getTitle().length() > 4) {
			noteTitle += new StringBuilder(info.getTitle().substring(0, 4))
					.append("...").toString();
		} else {
			noteTitle += info.getTitle();
		}

		holder.tvInfoTitle.setText(noteTitle);
		if (isShowNumber) {
			holder.tvxuhao.setVisibility(View.VISIBLE);
			holder.tvxuhaop.setVisibility(View.VISIBLE);
			holder.tvxuhao.setText(new StringBuilder(info.getNumber() + "").toString());
		} else {
			holder.tvxuhaop.setVisibility(View.GONE);
			holder.tvxuhao.setVisibility(View.GONE);
		}
		// Keeps the first ten characters of the creation date. A shorter string throws
		// StringIndexOutOfBoundsException.
		holder.tvInfoCreatedate.setText(info.getCreateDate().substring(0, 10));
		if (isShowCheckBox) {
			holder.cbSigntag.setVisibility(View.VISIBLE);
			// The checked state is recomputed on every bind because a recycled checkbox still
			// carries the state of the cell it last showed.
			holder.cbSigntag.setChecked(findSelected(info) != null);
			// The listener is set again on every bind, so a recycled checkbox acts on the note now
			// at this position. NoteInfo has no equals, so notes are matched by noteID: the
			// preselected notes are deserialized copies and onResume reloads the grid.
			holder.cbSigntag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the old match first and then adding this object when checked
					// replaces a preselected copy with the grid's own instance. Unchecking just
					// removes it.
					NoteInfo old = findSelected(info);
					if (old != null) {
						selectedList.remove(old);
					}
					if (holder.cbSigntag.isChecked()) {
						selectedList.add(info);
					}

				}
			});
		} else {
			holder.cbSigntag.setVisibility(View.GONE);
		}

		holder.iv_info_content.setLayoutParams(params);
		// 设置缩略图
		String filePath = new StringBuilder(FilePaths.NOTE).append("/")
				.append(info.getUserID()).append("/")
				.append(info.getNoteBookID()).append("/")
				.append(info.getNoteID()).append("/")
				.append(DataUtil.NOTE_PIC_NAME).toString();
		// The thumbnail path is NOTE/userID/noteBookID/noteID/picture-name. If no file exists
		// there, the cell shows the placeholder drawable.
		File pngFile = new File(filePath);
		if (pngFile.exists()) {
			// Decodes the image scaled to the cell width computed in the constructor.
			Bitmap bitmap = GetSuoLueBitmap.getBitmapByPath(filePath,(int) (screenWidth / 2.2));
			holder.iv_info_content.setBackgroundDrawable(new BitmapDrawable(
					bitmap));
		} else {
			holder.iv_info_content
					.setBackgroundResource(R.drawable.thumbnail_pic);
		}

		return convertView;
	}

	/**
	 * Linear scan of the selection. It matches by identity or by equal noteID, so an entry whose
	 * noteID is null matches only the very same object.
	 */
	private NoteInfo findSelected(NoteInfo info) {
		for (NoteInfo s : selectedList) {
			if (s == info || (s.getNoteID() != null && s.getNoteID().equals(info.getNoteID()))) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call, in HashSet iteration order rather than grid order. Changing
	 * it does not change the selection.
	 */
	public List<NoteInfo> selected() {
		List<NoteInfo> selected = new ArrayList<NoteInfo>();
		for (NoteInfo info : selectedList) {
			selected.add(info);
		}
		return selected;
	}

}
