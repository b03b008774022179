/*
 * Binds NoteInfo records to list rows. Each row shows the title, an optional number, the creation
 * date, icons for attached audio, handwriting, scrawl and video, and an optional selection
 * checkbox. Rows are recycled through a ViewHolder kept in the view's tag. Selection lives in the
 * public selectedList set: checkbox clicks add or remove the bound note, and setIsSelectAll or
 * setIsSelectNone change it in bulk, but only while checkboxes are shown. The bulk methods do not
 * redraw rows themselves, so callers must refresh the list before new checked states appear.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.entity.NoteInfo;
import com.solvatro.note.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 笔记信息列表适配器
 * 
 */
public class NoteInfoListAdapter extends BaseAdapter {
	private Context context;
	public List<NoteInfo> infos;
	private boolean isSelectAll=false;
	private boolean isShowCheckBox =false;
public  Set<NoteInfo> selectedList=new HashSet<NoteInfo>();
	private boolean isShowNumber=true;
	
	public NoteInfoListAdapter(List<NoteInfo> infos, Context context,boolean isSelectAll, boolean isShowCheckBox,boolean isShowNumber) {
		this.infos = infos;
		this.context = context;
		this.isSelectAll=isSelectAll;
		this.isShowCheckBox =isShowCheckBox;
		this.isShowNumber=isShowNumber;
		// Every note is preselected at construction only when checkboxes are shown and select-all
		// was requested.
		if(isShowCheckBox){
			if(isSelectAll){
				selectedList.addAll(infos);	
			}
 	
		}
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final  NoteInfo info = infos.get(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.noteinfo_list_item,
					null);
			holder = new ViewHolder();
			holder.cbInfo = (CheckBox) convertView.findViewById(R.id.cb_info);
			holder.tvInfoTitle = (TextView) convertView.findViewById(R.id.tv_info_title);
			holder.tvxuhao = (TextView) convertView.findViewById(R.id.tv_xuhao);
			holder.tvxuhaop = (TextView) convertView.findViewById(R.id. tv_xuhaop);
			holder.tvInfoCreatedate = (TextView) convertView.findViewById(R.id.tv_info_createdate);
			holder.ivRecord=(ImageView) convertView.findViewById(R.id.iv_record);
			holder.ivNote=(ImageView) convertView.findViewById(R.id.iv_note);
			holder.ivScrawl=(ImageView) convertView.findViewById(R.id.iv_scrawl);
			holder.ivVideo=(ImageView) convertView.findViewById(R.id.iv_video);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvInfoTitle.setText(info.getTitle());
		if (isShowNumber) {
			holder.tvxuhao.setVisibility(View.VISIBLE);
			holder.tvxuhaop.setVisibility(View.VISIBLE);
			holder.tvxuhao.setText(info.getNumber() + "");
		} else {
			// INVISIBLE keeps the space the number would occupy in the row layout, whereas the
			// grid cell removes it with GONE.
			holder.tvxuhaop.setVisibility(View.INVISIBLE);
			holder.tvxuhao.setVisibility(View.INVISIBLE);
		}
		// Needs a creation date string of at least ten characters, or substring throws.
		holder.tvInfoCreatedate.setText(info.getCreateDate().substring(0, 10));
		
		/**
		 * 音频标识
		 */
	
		if(info.isAudioRecordExist==1){
			holder.ivRecord.setVisibility(View.VISIBLE);	
		}else{
			holder.ivRecord.setVisibility(View.GONE);	
		}
		
		/**
		 * 手写标识
		 */
		
		if(info.isHandWriteExist==1){
			holder.ivNote.setVisibility(View.VISIBLE);	
		}else{
			holder.ivNote.setVisibility(View.GONE);	
		}
		/**
		 * 涂鸦标识
		 */
		
		if(info.isTuYaExist==1){
			holder.ivScrawl.setVisibility(View.VISIBLE);	
		}else{
			holder.ivScrawl.setVisibility(View.GONE);	
		}
		
		/**
		 * 视频标识
		 */
		
		if(info.isVedioExist==1){
			holder.ivVideo.setVisibility(View.VISIBLE);	
		}else{
			holder.ivVideo.setVisibility(View.GONE);	
		}
		
		
		/**
		 * 是否显示多选框，若显示，添加勾选的笔记到集合
		 */

		if(isShowCheckBox){
			holder.cbInfo.setVisibility(View.VISIBLE);
			// The checked state is reset from selectedList on each bind so that a recycled row
			// does not keep another note's tick.
			if(selectedList.contains(info)){
				holder.cbInfo.setChecked(true);
			}else{
				holder.cbInfo.setChecked(false);
			}
			final ViewHolder checkHolder=holder;
			// The listener is replaced on every bind so it refers to the note now in this row;
			// isChecked already reflects the toggle when onClick runs.
			holder.cbInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(checkHolder.cbInfo.isChecked()){
						selectedList.add(info);
					}else{
						selectedList.remove(info);
					}
				}
			});
		}else{
			holder.cbInfo.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		CheckBox cbInfo;
		TextView tvInfoTitle, tvInfoCreatedate,tvxuhao,tvxuhaop;
		ImageView ivRecord,ivNote,ivScrawl,ivVideo;
			}
	/**
	 * 设置是否全选
	 */
	public void setIsSelectAll(boolean is){
		isSelectAll=is;
		if(isShowCheckBox){
			if(isSelectAll){
				selectedList.addAll(infos);
			}else{
				selectedList.removeAll(selectedList);
			}
		}
	}
	
	public boolean getIsSelectAll(){
		return isSelectAll;
	}
	/**
	 * 设置全不选
	 */
	
	public void setIsSelectNone(){
		if(isShowCheckBox){
				selectedList.removeAll(infos);
		}
	}
	
}
