/*
 * Shows groups as expandable rows with their members as child rows, each with a checkbox, and
 * tracks which members are checked across all groups. A member checkbox adds or removes entries in
 * one shared checked list and then recomputes its group's state. The group checkbox checks or
 * clears all of its members at once. Each group's state is kept by group ID as 1 (all checked), 2
 * (some) or 3 (none), and getGroupView draws the group checkbox from it after every
 * notifyDataSetChanged.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvatro.dao.GroupDetailDao;
import com.solvatro.entity.GroupDetail;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.User;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListAdapter  extends BaseExpandableListAdapter {
    public List<GroupInfo> groups;
    private Context context;


    /**
     * The groups list is kept by reference, not copied, so changes the caller makes to it show
     * after notifyDataSetChanged; the DAO is built here so it exists before any row is bound.
     */
    public GroupListAdapter(List<GroupInfo> groups, User loginUser, Context context) {
        this.groups = groups;
        this.context = context;
        this.loginUser = loginUser;
        groupDetailDao = new GroupDetailDao(context);
    }

    /**
     * Members currently checked, across all groups; lookups use List.contains and so rely on
     * GroupDetail's equals, and every add path skips members already present so each appears once.
     */
    private List<GroupDetail> checkedChildren = new ArrayList<GroupDetail>();
    /**
     * Group ID to checkbox state: 1 all members checked, 2 some, 3 none; a missing key is read as
     * 0, which leaves the unchecked image set at the start of getGroupView.
     */
    private Map<String, Integer> groupCheckedStateMap = new HashMap<String, Integer>();
    private GroupDetailDao groupDetailDao;
    private User loginUser;

    /**
     * Returns the live list itself, so callers see later checks and any change they make alters
     * what the rows show.
     */
    public List<GroupDetail> getCheckedChildren() {
        return checkedChildren;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getDetails().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getDetails().get(childPosition);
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
        // A fresh holder is made on each call but is replaced by the one stored in the tag when
        // convertView is reused.
        GroupHolder groupHolder = new  GroupHolder();
        final GroupInfo groupInfo = groups.get(groupPosition);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.group_list_item, null);
            groupHolder.cbGroup = (CheckBox) convertView.findViewById(R.id.cb_group);
            groupHolder.ivShowFriend = (ImageView) convertView.findViewById(R.id.iv_show_friend);
            groupHolder.tvGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
            groupHolder.tvGroupOwnerName = (TextView) convertView.findViewById(R.id.tv_groupowner_name);
            groupHolder.ivShowMember = (ImageView) convertView.findViewById(R.id.tv_show_member);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        // Reset first so a reused row never keeps another group's checkbox image; the switch below
        // overrides it whenever a state is stored.
        groupHolder.cbGroup.setBackgroundResource(R.drawable.checkbox_uncheck);
        // A new listener per bind captures this row's current group, so a recycled view acts on
        // the group it now shows.
        groupHolder.cbGroup.setOnClickListener(new GroupCBLayoutOnClickListener(groupInfo));
        if (groupInfo != null) {
            groupHolder.tvGroupName.setText(groupInfo.getGroupName());
            // The owner's name is looked up through the DAO on every bind of this row.
            String createUser =  groupDetailDao.getUserNameById(groupInfo.getCreateUserID());
            groupHolder.tvGroupOwnerName.setText("(" + createUser + ")");
            // Both indicator images follow the expanded state: show_friend when open,
            // unshow_friend when closed.
            if (isExpanded) {
                groupHolder.ivShowMember.setBackgroundResource(R.drawable.show_friend);
                groupHolder.ivShowFriend.setBackgroundResource(R.drawable.show_friend);
            } else {
                groupHolder.ivShowMember.setBackgroundResource(R.drawable.unshow_friend);
                groupHolder.ivShowFriend.setBackgroundResource(R.drawable.unshow_friend);
            }
            // Example: after 2 of a group's 5 members are checked the map holds 2, so the
            // part-checked image is drawn.
            int state = groupCheckedStateMap.get(groupInfo.getGroupID()) == null ? 0  : groupCheckedStateMap.get(groupInfo.getGroupID());
            switch (state) {
                case 1:
                    groupHolder.cbGroup.setBackgroundResource(R.drawable.checkbox_checked);
                    break;
                case 2:
                    groupHolder.cbGroup.setBackgroundResource(R.drawable.checkbox_partcheck);
                    break;
                case 3:
                    groupHolder.cbGroup.setBackgroundResource(R.drawable.checkbox_uncheck);
                    break;
                default:
                    break;
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Captured as final so the listener below updates this exact member.
        final GroupDetail groupDetail = groups.get(groupPosition).getDetails().get(childPosition);
        ItemHolder itemHolder = new  ItemHolder();
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.member_list_item, null);
            itemHolder.cbMemeber = (CheckBox) convertView.findViewById(R.id.cb_member);
            itemHolder.tvName = (TextView) convertView.findViewById(R.id.tv_member_name);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        if (groupDetail != null) {
            itemHolder.tvName.setText(groupDetail.getUserName());
            // The member is also stored as the checkbox's tag.
            itemHolder.cbMemeber.setTag(groupDetail);
        }
        // Toggling adds the member if absent or removes it, then recomputes only this row's group
        // and redraws the list so the group checkbox image changes with it.
        itemHolder.cbMemeber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!checkedChildren.contains(groupDetail)) {
                        checkedChildren.add(groupDetail);
                    }
                } else {
                    checkedChildren.remove(groupDetail);
                }
                setGroupItemCheckedState(groups.get(groupPosition));
                GroupListAdapter.this.notifyDataSetChanged();

            }
        });

        // The checked state comes from checkedChildren rather than the view's previous state, so a
        // reused row shows this member's own selection.
        if (checkedChildren.contains(groupDetail)) {
            itemHolder.cbMemeber.setChecked(true);
        } else {
            itemHolder.cbMemeber.setChecked(false);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Counts this group's members found in checkedChildren and maps the count to a state: 0 gives
     * 3, all give 1, anything between gives 2, and a null or empty member list gives 3. Example: 4
     * members with 1 checked store 2.
     */
    private void setGroupItemCheckedState(GroupInfo groupInfo) {
        List<GroupDetail> childrenItems = groupInfo.getDetails();
        if (childrenItems == null || childrenItems.isEmpty()) {
            groupCheckedStateMap.put(groupInfo.getGroupID(), 3);
        } else {
            int checkedCount = 0;
            for (GroupDetail gd : childrenItems) {
                if (checkedChildren.contains(gd)) {
                    checkedCount++;
                }
            }
            int state;
            if (checkedCount == 0) {
                state = 3;
            } else if (checkedCount == childrenItems.size()) {
                state = 1;
            } else {
                state = 2;
            }
            groupCheckedStateMap.put(groupInfo.getGroupID(), state);
        }
    }

    // checkbox球状态点击监听器
    public class GroupCBLayoutOnClickListener implements View.OnClickListener {

        private GroupInfo groupInfo;

        public GroupCBLayoutOnClickListener(GroupInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        /**
         * Works as a toggle: if every member is already checked, all are removed and 3 is stored;
         * otherwise all are added, skipping ones present, and 1 is stored. Example: 2 of 4 checked
         * becomes all 4 checked. A null or empty group only stores 3, with no redraw.
         */
        public void onClick(View view) {
            List<GroupDetail> childrenItems = this.groupInfo.getDetails();
            if (childrenItems == null || childrenItems.isEmpty()) {
                groupCheckedStateMap.put(groupInfo.getGroupID(), 3);
            } else {
                boolean isChecked;
                int checkedCount = 0;
                for (GroupDetail gd : childrenItems) {
                    if (checkedChildren.contains(gd)) {
                        checkedCount++;
                    }
                }
                if (checkedCount == childrenItems.size()) {
                    isChecked = false;
                    groupCheckedStateMap.put(groupInfo.getGroupID(), 3);
                } else {
                    isChecked = true;
                    groupCheckedStateMap.put(groupInfo.getGroupID(), 1);
                }
                for (GroupDetail gd : childrenItems) {
                    if (isChecked) {
                        if (!checkedChildren.contains(gd)) {
                            checkedChildren.add(gd);
                        }
                    } else {
                        checkedChildren.remove(gd);
                    }
                }
                GroupListAdapter.this.notifyDataSetChanged();
            }
        }
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Views of one group row, kept in the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    static class GroupHolder {
        CheckBox cbGroup;
        ImageView ivShowFriend;
        TextView tvGroupName;
        TextView tvGroupOwnerName;
        ImageView ivShowMember;
    }

    /**
     * Views of one member row, kept in the row's tag in the same way.
     */
    class ItemHolder {
        TextView tvName;
        CheckBox cbMemeber;
    }
}
