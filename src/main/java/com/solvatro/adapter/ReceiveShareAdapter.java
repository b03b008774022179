package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.note.R;

import java.util.List;

/**
 * 接收分享数据自定义Adapter
 *
 */
public class ReceiveShareAdapter extends BaseExpandableListAdapter {

	/**
	 * Each user is a group, and that user's shares are its children. getShares() must return a
	 * non-null list for every user.
	 */
	public List<User> users;   // 分享的用户集合
	private Context context; // 上下文

	public ReceiveShareAdapter(Context context, List<User> users) {
		this.context = context;
		this.users = users;
	}

	@Override
	public int getGroupCount() {
		return users.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return users.get(groupPosition).getShares().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return users.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return users.get(groupPosition).getShares().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// IDs are positions, so they change when the list is reordered.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child ID is unique only within its group: the first share of every user has ID 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// 获得组视图对象
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final User user = users.get(groupPosition); // 获取user对象
		GroupHolder groupHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.share_item, null);
			groupHolder = new GroupHolder();
			groupHolder.tvSharePeople = (TextView) convertView.findViewById(R.id.tv_sharepeople); // 加载分享的用户名
			groupHolder.ivArrows = (ImageView) convertView.findViewById(R.id.iv_arrows);          // 加载箭头图标
			groupHolder.iv_tag = (ImageView) convertView.findViewById(R.id.iv_tag);               // 加载分享用户列表图标
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}

		groupHolder.tvSharePeople.setText(user.getUserName()); // 显示分享用户名						 
		// The icon is set in both branches so a recycled group view does not keep another user's
		// icon.
		if(checkUser(user)){
			groupHolder.iv_tag.setBackgroundResource(R.drawable.newshare_people); // 若没有阅读分享则显示亮色图标
		}else{
			groupHolder.iv_tag.setBackgroundResource(R.drawable.share_man);       // 若已阅读分享则显示暗色图标
		}
		// The arrow follows the expanded state passed in by the list, not any state stored here.
		if(isExpanded){
			groupHolder.ivArrows.setBackgroundResource(R.drawable.share_arrowsdown); // 若展开，则显示展开图标
		}else{
			groupHolder.ivArrows.setBackgroundResource(R.drawable.share_arrows);	 // 若未展开，显示收起图标
		}
		return convertView;
	}
	
	/**
	 * 检查该用户的分享是否都已阅读
	 * @param user 用户对象
	 * @return 有未阅读的分享返回true，否则返回false
	 */
	private boolean checkUser(User user){
		boolean ischange =false;
		List<Share> shares=user.getShares();
		for (Share share : shares) {
			if(share.getIsRead()==0){
				ischange=true;
				break;
			}
		}
		return ischange;	
	}

	// 获得子视图对象
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Share share = users.get(groupPosition).getShares()
				.get(childPosition);
		ItemHolder itemHolder;

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.share_child_item, null);
			itemHolder = new ItemHolder();
			
			// 加载分享的笔记
			itemHolder.tvShareNote = (TextView) convertView.findViewById(R.id.tv_sharenote);
			
			//加载浏览量
			itemHolder.tvViewNum = (TextView) convertView.findViewById(R.id.tv_viewnum);
			
			//加载评论量
			itemHolder.tvCommentNum = (TextView) convertView.findViewById(R.id.tv_commentnum);
			
			// 加载描述
			itemHolder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
			itemHolder.tvDescTxt = (TextView) convertView.findViewById(R.id.tv_desctxt);
			
			// 加载笔记图标
			itemHolder.imageView1 = (ImageView) convertView
					.findViewById(R.id.imageView1);
			convertView.setTag(itemHolder);

		} else {
			itemHolder = (ItemHolder) convertView.getTag();

		}
		// isRead == 0 means unread; every other value gets the read icon.
		if (share.getIsRead() == 0) {
			itemHolder.imageView1
					.setBackgroundResource(R.drawable.newshare_note);   // 若分享未阅读，则显示亮色笔记图标
		} else {
			itemHolder.imageView1.setBackgroundResource(R.drawable.share_notenew); // 若分享已阅读，则显示暗色笔记图标
		}
		itemHolder.tvShareNote.setText(share.getNoteTitle());	
		itemHolder.tvViewNum.setText(String.valueOf(share.getReadCount()));
		itemHolder.tvCommentNum.setText(String.valueOf(share.getCommentCount()));
		itemHolder.tvDesc.setText(share.getShareDescription());
		// The description label is shown only when there is a non-empty description; it is hidden
		// otherwise so a recycled row does not keep it.
		if(share.getShareDescription()!=null&&!share.getShareDescription().equals("")){
			itemHolder.tvDescTxt.setVisibility(View.VISIBLE);
		}else{
			itemHolder.tvDescTxt.setVisibility(View.GONE);	
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows receive click events.
		return true;
	}
//组视图
	class GroupHolder {
		public TextView tvSharePeople;
		public ImageView ivArrows,iv_tag;
	}
	//子视图
	class ItemHolder {
		public TextView tvShareNote,tvViewNum,tvCommentNum,tvDesc,tvDescTxt;
		public ImageView imageView1;
	}
}
