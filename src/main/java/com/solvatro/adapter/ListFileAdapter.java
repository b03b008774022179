/*
 * Lists attachments as expandable rows: each top-level AttachmentModel is a group, and its
 * childAttachmentModel list, when present, supplies the child rows. Group rows turn known
 * attachment names into fixed Chinese labels and pick an icon by type, while child rows shorten
 * long file names and pick an icon from type codes 0 to 3. Both kinds of row show fileSize text as
 * given and reuse views through holders stored in the view tag.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.model.AttachmentModel;
import com.solvatro.note.R;

import java.util.List;

public class ListFileAdapter extends BaseExpandableListAdapter {

	private Context context;
	public List<AttachmentModel> attachmentModels;

	public ListFileAdapter(Context context, List<AttachmentModel> attachmentModels) {
		this.context = context;
		this.attachmentModels = attachmentModels;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getGroupCount() {
		return attachmentModels.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null child list counts as no children, so such a group expands to nothing.
		return attachmentModels.get(groupPosition).childAttachmentModel != null ? attachmentModels.get(groupPosition).childAttachmentModel.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return attachmentModels.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return attachmentModels.get(groupPosition).childAttachmentModel.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final AttachmentModel attachmentModel = attachmentModels.get(groupPosition);
		GroupHolder groupHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.list_filesize_item, null);
			groupHolder = new GroupHolder();
			groupHolder.tvFileName = (TextView) convertView.findViewById(R.id.tv_filename);
			groupHolder.tvFileSize = (TextView) convertView.findViewById(R.id.tv_filesize);
			groupHolder.ivArrows = (ImageView) convertView.findViewById(R.id.iv_arrows);
			groupHolder.iv_tag = (ImageView) convertView.findViewById(R.id.iv_tag);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		convertView.setClickable(true);
		// attachmentName must be non-null since equals is called on it. Known names become labels:
		// img.xml shows "other", word.xml "handwriting and text", thumbnail_pic.jpg "thumbnail",
		// tuya.pathinfo "doodle", and photo, audio and video their own words; any other name shows
		// the generic "attachment" label.
		String resultName = attachmentModel.attachmentName;
		if(resultName.equals("img.xml")){
			resultName="其它";
		}else if(resultName.equals("word.xml")){
			resultName="手写及文本";
		}else if(resultName.equals("thumbnail_pic.jpg")){//缩略图附件
			resultName="缩略图";
		}else if(resultName.equals("tuya.pathinfo")){
			resultName="涂鸦";
		}else if(resultName.equals("photo")){
			resultName="照片";
		}else if(resultName.equals("audio")){
			resultName="音频";
		}else if(resultName.equals("video")){
			resultName="视频";
		}else{
			resultName="附件";
		}
		groupHolder.tvFileName.setText(resultName);
		groupHolder.tvFileSize.setText(attachmentModel.fileSize);
		// The arrow shows whenever the child list exists, even an empty one; INVISIBLE keeps its
		// space so the row layout does not shift.
		if (attachmentModel.childAttachmentModel != null) {
			groupHolder.ivArrows.setVisibility(View.VISIBLE);
			groupHolder.ivArrows.setBackgroundResource(R.drawable.down_arrows);
		} else {
			groupHolder.ivArrows.setVisibility(View.INVISIBLE);
		}
		// type must be non-null here; type 4 gets the share_note icon and every other value the
		// document icon.
		if(attachmentModel.type.equals("4")){
			groupHolder.iv_tag.setBackgroundResource(R.drawable.share_note);
		}else{
			groupHolder.iv_tag.setBackgroundResource(R.drawable.document);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final AttachmentModel attachmentModel = attachmentModels.get(groupPosition).childAttachmentModel.get(childPosition);
		ItemHolder itemHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.list_filesize_childitem, null);
			itemHolder = new ItemHolder();
			itemHolder.tvFileName = (TextView) convertView.findViewById(R.id.tv_filename);
			itemHolder.tvFileSize = (TextView) convertView.findViewById(R.id.tv_filesize);
			itemHolder.iv_tag = (ImageView) convertView.findViewById(R.id.iv_tag);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}
		String resultName = attachmentModel.attachmentName;
		// Names over 12 characters are shortened to the first two characters, "...", and a tail.
		// With an extension, the tail is the four characters before the last dot plus the
		// extension: "meeting_notes_final.docx" becomes "me...inal.docx". With no dot, or a last
		// dot within the first four characters, the tail is the last five characters:
		// "abcdefghijklmn" becomes "ab...jklmn".
		if (resultName.length() > 12) {
			if (resultName.lastIndexOf(".") < 4) {
				resultName = resultName.substring(0, 2) + "..." + resultName.substring(resultName.length() - 5);

			} else {
				resultName = resultName.substring(0, 2) + "..." + resultName.substring(resultName.lastIndexOf(".") - 4);
			}
		}
		itemHolder.tvFileName.setText(resultName);
		itemHolder.tvFileSize.setText(attachmentModel.fileSize);
		// Constant-first equals copes with a null type. Codes map 0 to voice, 1 to video, 2 to
		// picture and 3 to document; any other value sets no background, leaving whatever the
		// reused view last had.
		if ("0".equals(attachmentModel.type)) {
			itemHolder.iv_tag.setBackgroundResource(R.drawable.voice);
		} else if ("1".equals(attachmentModel.type)) {
			itemHolder.iv_tag.setBackgroundResource(R.drawable.attachment_video);

		} else if ("2".equals(attachmentModel.type)) {
			itemHolder.iv_tag.setBackgroundResource(R.drawable.picture);

		} else if ("3".equals(attachmentModel.type)) {
			itemHolder.iv_tag.setBackgroundResource(R.drawable.document);

		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Cached views for a group row; only group rows have the expand arrow.
	 */
	class GroupHolder {
		public TextView tvFileName;
		public TextView tvFileSize;
		public ImageView ivArrows;
		public ImageView iv_tag;
	}

	/**
	 * Cached views for a child row, stored in its tag.
	 */
	class ItemHolder {
		public TextView tvFileName;
		public TextView tvFileSize;
		public ImageView iv_tag;
	}
}
