/*
 * Binds a list of NoteInfo records to grid cells. Each cell shows a shortened "notebook/title"
 * label, an optional number, the creation date, a thumbnail loaded from the note's picture file
 * and an optional checkbox. Cell and thumbnail size are fixed once in the constructor from the
 * screen's pixel dimensions. Recycled cells keep their widgets in a ViewHolder stored as the
 * view's tag. When checkboxes are shown, user clicks add or remove the bound note in the public
 * selectedList, and checked state on rebind is read back from that set, so membership follows
 * NoteInfo's equals and hashCode.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 笔记信息网格适配器
 * 
 */
public class NoteInfoGridAdapter extends BaseAdapter {
	private Context context;
	public List<NoteInfo> infos;
	private LinearLayout.LayoutParams params;
	private boolean isShowCheckBox =false;
	
/**
 * Notes the user has ticked; it is filled only by checkbox clicks in getView and is read directly
 * by callers.
 */
public  Set<NoteInfo> selectedList=new HashSet<NoteInfo>();
	private boolean isShowNumber=true;
		int screenWidth;
		int screenHeight;

	public NoteInfoGridAdapter(List<NoteInfo> infos, Context context, boolean isShowCheckBox,boolean isShowNumber) {
		this.infos = infos;
		this.context = context;
		this.isShowCheckBox =isShowCheckBox;
		this.isShowNumber=isShowNumber;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		 // One shared size for every thumbnail, about 45% of screen width by a quarter of screen
		 // height; for example, 1080x1920 gives (int)(1080/2.2)=490 by 480 pixels.
		 params = new LinearLayout.LayoutParams((int)(screenWidth/2.2),(int)(screenHeight*0.25));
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
			convertView = View.inflate(context, R.layout.noteinfo_grid_item,
					null);
			holder = new ViewHolder();
			holder.tvInfoTitle = (TextView) convertView.findViewById(R.id.tv_info_title);
			holder.tvxuhao = (TextView) convertView.findViewById(R.id.tv_xuhao);
			holder.tvxuhaop = (TextView) convertView.findViewById(R.id. tv_xuhaop);
			holder.tvInfoCreatedate = (TextView) convertView.findViewById(R.id.tv_info_createdate);
			holder.iv_info_content=(ImageView) convertView.findViewById(R.id.iv_info_content);	
			holder.cbSigntag= (CheckBox) convertView.findViewById(R.id.cb_signtag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String str="";
		
		// The notebook name is prefixed only when non-empty and is cut to three characters, and
		// the title is cut to four; for example, notebook "Work" and title "Meeting" give
		// "Wor.../Meet...", while notebook "Art" and title "Plan" give "Art/Plan".
		if(info.getNoteBookName()!=null&&!info.getNoteBookName().equals("")){
			str+=(info.getNoteBookName().length()>3?(info.getNoteBookName().substring(0,3)+"..."):info.getNoteBookName())+"/";
		}
		str+=(info.getTitle().length()>4?(info.getTitle().substring(0,4)+"..."):info.getTitle());

		if (isShowNumber) {
			holder.tvxuhao.setVisibility(View.VISIBLE);
			holder.tvxuhaop.setVisibility(View.VISIBLE);
			holder.tvxuhao.setText(info.getNumber() + "");
		} else {
			holder.tvxuhaop.setVisibility(View.GONE);
			holder.tvxuhao.setVisibility(View.GONE);
		}

		holder.tvInfoTitle.setText(str);
		// Shows the first ten characters of the creation date, so the stored date string must have
		// at least ten characters or substring throws.
		holder.tvInfoCreatedate.setText(info.getCreateDate().substring(0, 10));

		// 设置缩略图（大小按屏幕宽高比例设置）
		holder.iv_info_content.setLayoutParams(params);
		// The thumbnail path is built per note from the user, notebook and note IDs under the note
		// root; if no file exists there, the bundled placeholder image is used instead.
		final String filePath=FilePaths.NOTE+"/"+info.getUserID()+"/"+info.getNoteBookID()+"/"+info.getNoteID()+"/"+DataUtil.NOTE_PIC_NAME;
		File pngFile=new File(filePath);
		if(pngFile.exists()){

						 // The bitmap is requested at the same width as the cell, matching the
						 // layout params set just above.
						 Bitmap   bitmap=GetSuoLueBitmap.getBitmapByPath(filePath, (int)(screenWidth/2.2));
						 holder.iv_info_content.setBackgroundDrawable(new BitmapDrawable(bitmap));
						 
                     
		}
		else{
			
			holder.iv_info_content.setBackgroundResource(R.drawable.thumbnail_pic);
			
			
		}
	
		/**
		 * 是否显示多选框，若显示，添加勾选的笔记到集合
		 */

		if(isShowCheckBox){
			holder.cbSigntag.setVisibility(View.VISIBLE);
			// A recycled cell may still show another note's checked state, so it is reset from
			// selectedList on every bind.
			holder.cbSigntag.setChecked(selectedList.contains(info));
			final ViewHolder checkHolder=holder;
			// A fresh listener is set on every bind so that it captures the note now shown in this
			// recycled cell; it reads the box's state after the click has already toggled it.
			holder.cbSigntag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(checkHolder.cbSigntag.isChecked()){
						selectedList.add(info);
					}else{
						selectedList.remove(info);
					}
				}
			});
		}else{
			holder.cbSigntag.setVisibility(View.GONE);
		}
		return convertView;
	}

	
	static class ViewHolder {
		CheckBox cbSigntag;
		TextView tvInfoTitle, tvInfoCreatedate,tvxuhao,tvxuhaop;

		ImageView iv_info_content;
	
	}
}
