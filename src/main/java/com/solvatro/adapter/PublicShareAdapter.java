/*
 * Binds Share records to rows of the public share list. Each row is filled with the title, owner
 * name, read and comment counts, description and the first ten characters of the creation date.
 * Rows are inflated once and reused through a ViewHolder kept in the view's tag.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.entity.Share;
import com.solvatro.note.R;

import java.util.List;

/**
 * 加载公开分享列表
 *
 */
public class PublicShareAdapter extends BaseAdapter {
	
	private Context context;// 上下文
	private List<Share> sharelist;// 分享Share类对象集合
	/**
	 * Holds the row most recently bound; getView reassigns it on each call before using it.
	 */
	private ViewHolder holder;// ViewHolder 对象，优化类

	public PublicShareAdapter(Context context,List<Share> list) {
		sharelist=list;
		this.context = context;
	}
	
	//获取Share集合数量
	@Override
	public int getCount() {
		return sharelist.size();
	}

	@Override
	public Object getItem(int position) {
		return sharelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//获取视图
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so layout_ attributes on the item layout's root are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.share_public_list_item, null);
			holder.imageView1=(ImageView) convertView.findViewById(R.id.imageView1);
			holder.tv_sharetitle = (TextView) convertView.findViewById(R.id.tv_sharetitle);
			holder.tv_shareownername=(TextView) convertView.findViewById(R.id.tv_shareownername);
			holder.tv_viewnum = (TextView) convertView.findViewById(R.id.tv_viewnum);
			holder.tv_commentnum = (TextView) convertView.findViewById(R.id.tv_commentnum);
			holder.tv_sharedescription = (TextView) convertView.findViewById(R.id.tv_sharedescription);		
			holder.tv_sharedes = (TextView) convertView.findViewById(R.id.tv_sharedes);
			holder.tv_sharetime = (TextView) convertView.findViewById(R.id.tv_sharetime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Share share = sharelist.get(position);
		holder.tv_sharetitle.setText(share.getNoteTitle());
		holder.tv_shareownername.setText(share.getNoteOwnerName());
		// The counts are turned into text with String.valueOf, because a bare int passed to
		// setText would be taken as a string resource ID.
		holder.tv_viewnum.setText(String.valueOf(share.getReadCount()));
		holder.tv_commentnum.setText(String.valueOf(share.getCommentCount()));
		holder.tv_sharedescription.setText(share.getShareDescription());
		// The description label is shown only when a non-null, non-empty description exists;
		// otherwise it is removed from the layout.
		if(share.getShareDescription()!=null&&!share.getShareDescription().equals("")){
			holder.tv_sharedes.setVisibility(View.VISIBLE);
		}else{holder.tv_sharedes.setVisibility(View.GONE);}
		// Needs a creation date string of at least ten characters, or substring throws.
		holder.tv_sharetime.setText(share.getCreateDate().substring(0, 10));
		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView1;
		TextView tv_sharetitle;
		TextView tv_shareownername;
		TextView tv_viewnum;
		TextView tv_commentnum;
		TextView tv_sharetime;
		
		TextView tv_sharedescription;   //笔记分享描述
		TextView tv_sharedes;
	}

}
