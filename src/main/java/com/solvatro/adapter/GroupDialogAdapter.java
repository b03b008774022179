/*
 * Lists groups with a checkbox each and tracks the selection in checkedGroupChildren, seeded in
 * the constructor from each group's checked flag. Each row shows the group name and the creator's
 * user name, looked up through GroupDetailDao at bind time. Ticking or unticking a box updates
 * both the GroupInfo flag and the selection list, and getCheckedChildren returns that same list to
 * the caller.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.dao.GroupDetailDao;
import com.solvatro.entity.GroupInfo;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.List;

public class GroupDialogAdapter extends BaseAdapter {

	private List<GroupInfo> groupInfoList = null;
	private Context mContext;
	private GroupDetailDao groupDetailDao;
	
	/**
     * 已选择的群组
     */
    private List<GroupInfo> checkedGroupChildren = new ArrayList<GroupInfo>();
	
	public GroupDialogAdapter(Context mContext, List<GroupInfo> list) {
		this.mContext = mContext;
		this.groupInfoList = list;
        groupDetailDao = new GroupDetailDao(mContext);
        for(GroupInfo groupInfo : list){
            if(groupInfo.getChecked()){
            	checkedGroupChildren.add(groupInfo);
            }
        }
	}
	
	 /**
     * 更新ListView
     */
	public void updateListView(List<GroupInfo> groupInfo) {
		// Replaces the shown list but keeps the selection, so a group stays checked if an equal
		// GroupInfo appears in the new list.
		groupInfoList = groupInfo;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groupInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	 public View getView(int position, View view, ViewGroup parent){
		ViewHolder viewHolder;
		final GroupInfo groupInfo = groupInfoList.get(position);
        
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.group_list_item, null);

			viewHolder.cbGroup = (CheckBox) view.findViewById(R.id.cb_group);
			viewHolder.cbGroup.setVisibility(View.VISIBLE);
			
			viewHolder.ivShowFriend = (ImageView) view.findViewById(R.id.iv_show_friend);
			viewHolder.ivShowFriend.setVisibility(View.GONE);
			
			viewHolder.tvGroupName = (TextView) view.findViewById(R.id.tv_group_name);
			// 显示群组的创建者
			viewHolder.tvOwnerName = (TextView) view.findViewById(R.id.tv_groupowner_name);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

        viewHolder.tvGroupName.setText(groupInfoList.get(position ).getGroupName());
        //用户id获取user_name
        String createUser = groupDetailDao.getUserNameById(groupInfo.getCreateUserID());
        viewHolder.tvOwnerName.setText("("+ createUser +")");
        // The old listener is removed before the box is set, so restoring a recycled row's state
        // does not fire the previous row's listener and change another group's selection.
        viewHolder.cbGroup.setOnCheckedChangeListener(null);
        if(checkedGroupChildren.contains(groupInfo)){
        	viewHolder.cbGroup.setChecked(true);
        }else{
        	viewHolder.cbGroup.setChecked(false);
        }
        viewHolder.cbGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	 
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    if(isChecked){
    			    // The contains check keeps a group from being added twice.
    			    if(!checkedGroupChildren.contains(groupInfo)){
    			    	groupInfo.setChecked(true);
    			    	buttonView.setChecked(true);
    			    	checkedGroupChildren.add(groupInfo);
    			    }
			    }else{
			    	// Unchecking clears the flag and removes the group; removing a group that is
			    	// not in the list changes nothing.
			    	groupInfo.setChecked(false);
			    	buttonView.setChecked(false);
			    	checkedGroupChildren.remove(groupInfo);
			    }
			}
		});
	        
		return view;
	}
	
	/**
     * 获取选中的子条目内容
     */
    public List<GroupInfo> getCheckedChildren() {
        return checkedGroupChildren;
    }

	static final class ViewHolder {
		CheckBox cbGroup;
		ImageView ivShowFriend;
		TextView tvGroupName;
		TextView tvOwnerName;
	}

}
