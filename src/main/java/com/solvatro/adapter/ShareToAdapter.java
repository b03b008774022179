/*
 * Lets the user pick notes to share from an expandable list of notebooks (groups) and their notes
 * (children). checkedChildren holds the picked notes, and groupCheckedStateMap holds each
 * notebook's checkbox image state by notebook ID; every row listener shares both. Checking a child
 * updates checkedChildren, and then setGroupItemCheckedState recomputes that notebook's state.
 * Tapping a notebook's checkbox image checks or unchecks all its notes through
 * GroupCBLayoutOnClickListener, and the rows are then rebound from this state through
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

import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享发送------主界面
 */

public class ShareToAdapter extends BaseExpandableListAdapter {
    //所有笔记本
    public List<NoteBook> noteBooks;
    private Context context;
    //被选中的item
    private List<NoteInfo> checkedChildren = new ArrayList<NoteInfo>();
    // checkBox状态；0[默认]-未选中，1全选，2-半选；3-无
    private Map<String, Integer> groupCheckedStateMap = new HashMap<String, Integer>();

    public ShareToAdapter(Context context, List<NoteBook> noteBooks) {
        super();
        this.context = context;
        this.noteBooks = noteBooks;
    }

    @Override
    public int getGroupCount() {
        return noteBooks.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are the notebook's notes, in getNoteInfos order.
        return noteBooks.get(groupPosition).getNoteInfos().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return noteBooks.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return noteBooks.get(groupPosition).getNoteInfos().get(childPosition);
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
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder = new GroupHolder();
        final NoteBook noteBook = noteBooks.get(groupPosition);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.shareto_item, null);
            groupHolder.ivBook = (ImageView) convertView.findViewById(R.id.iv_book);
            groupHolder.ivTag = (ImageView) convertView.findViewById(R.id.iv_tag);
            groupHolder.tvSharePeople = (TextView) convertView.findViewById(R.id.tv_sharepeople);
            groupHolder.ivArrows = (ImageView) convertView.findViewById(R.id.iv_arrows);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }

        // A book with no entry in the map counts as state 0. State 0 shows the unchecked image,
        // like state 3.
        int state = 0;
        // The listener is set on every bind because a recycled group row can show a different
        // notebook.
        groupHolder.ivBook.setOnClickListener(new GroupCBLayoutOnClickListener(noteBook));
        // The label is the notebook name followed by its note count, e.g. "Work(4)".
        groupHolder.tvSharePeople.setText(noteBook.getNoteBookName() + "(" + noteBook.getNoteInfos().size() + ")");
        // The arrow image is set on each bind to match the expanded state.
        if (isExpanded) {
            groupHolder.ivArrows.setBackgroundResource(R.drawable.down_arrows);
        } else {
            groupHolder.ivArrows.setBackgroundResource(R.drawable.arrows);
        }

        // 获取checkbox的状态
        if (groupCheckedStateMap.get(noteBook.getNoteBookID()) == null) {
            state = 0;
        } else {
            state = groupCheckedStateMap.get(noteBook.getNoteBookID());
        }

        // 根据checkbox的状态，设置对应的图片
        switch (state) {
            case 1:
                groupHolder.ivBook.setBackgroundResource(R.drawable.checkbox_checked);
                break;
            case 2:
                groupHolder.ivBook.setBackgroundResource(R.drawable.checkbox_partcheck);
                break;
            case 0:
            case 3:
                groupHolder.ivBook.setBackgroundResource(R.drawable.checkbox_uncheck);
                break;
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final NoteInfo noteInfo = noteBooks.get(groupPosition).getNoteInfos().get(childPosition);
        ItemHolder itemHolder = new ItemHolder();
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.shareto_child_item, null);
            itemHolder.cbInfo = (CheckBox) convertView.findViewById(R.id.cb_info);
            itemHolder.ivShow = (ImageView) convertView.findViewById(R.id.iv_show);
            itemHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        itemHolder.tvTitle.setText(noteInfo.getTitle());

        // This listener is attached before setChecked below, so a recycled box whose shown state
        // changes fires it. The add or remove then leaves checkedChildren as it was, because the
        // new state already matches membership, and only the group state is recomputed.
        itemHolder.cbInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!checkedChildren.contains(noteInfo)) {
                        checkedChildren.add(noteInfo);
                    }
                } else {
                    checkedChildren.remove(noteInfo);
                }

                // 当子列表项的状态改变后，改变父列表项的表现
                setGroupItemCheckedState(noteBooks.get(groupPosition));
                // 动态更新父项状态和列表内容
                notifyDataSetChanged();
            }
        });

        // The shown box mirrors membership in checkedChildren rather than the recycled view's last
        // state.
        if (checkedChildren.contains(noteInfo)) {
            itemHolder.cbInfo.setChecked(true);
        } else {
            itemHolder.cbInfo.setChecked(false);
        }

        return convertView;
    }

    /**
     * Toggles every note of one notebook from its group checkbox image.
     */
    public class GroupCBLayoutOnClickListener implements View.OnClickListener {
        private NoteBook noteBook;

        public GroupCBLayoutOnClickListener(NoteBook noteBook) {
            this.noteBook = noteBook;
        }

        @Override
        public void onClick(View v) {
            List<NoteInfo> childrenItems = noteBook.getNoteInfos();
            // An empty or missing note list only records state 3 and returns without a refresh.
            if (childrenItems == null || childrenItems.isEmpty()) {
                groupCheckedStateMap.put(noteBook.getNoteBookID(), 3);
                return;
            }

            int checkedCount = 0;
            for (NoteInfo nf : childrenItems) {
                if (checkedChildren.contains(nf)) {
                    checkedCount++;
                }
            }

            boolean checked = false;
            // Only a fully checked notebook is cleared by a tap; any other mix becomes fully
            // checked. With 3 notes of which 1 is checked, checkedCount is 1, not 3, so all 3 end
            // up checked and the state becomes 1.
            if (checkedCount == childrenItems.size()) { // 全部选中，则点击时，取消全部选择
                checked = false;
                groupCheckedStateMap.put(noteBook.getNoteBookID(), 3);
            } else {// 要么未全部选中，要么半选，则点击时，全部选中
                checked = true;
                groupCheckedStateMap.put(noteBook.getNoteBookID(), 1);
            }

            for (NoteInfo ni : childrenItems) {
                if (checked) {
                    if (!checkedChildren.contains(ni)) {
                        checkedChildren.add(ni);
                    }
                } else {
                    checkedChildren.remove(ni);
                }
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 根据子项的状态，设置父项的状态
     */
    private void setGroupItemCheckedState(NoteBook noteBook) {
        // Called after a single child changes. With 5 notes: 0 checked gives 3, 5 checked gives 1,
        // and 2 checked gives 2.
        List<NoteInfo> childrenItems = noteBook.getNoteInfos();
        if (childrenItems == null || childrenItems.isEmpty()) {
            groupCheckedStateMap.put(noteBook.getNoteBookID(), 3);
            return;
        }

        // 记录被选中的子项的数量
        int checkedCount = 0;
        for (NoteInfo nf : childrenItems) {
            if (checkedChildren.contains(nf)) {
                checkedCount++;
            }
        }

        // 如果没有被选中的，则为无状态
        // 如果全部被选中，则为全选状态
        // 其他情况为半选状态
        int state = 0;
        if (checkedCount == 0) {
            state = 3;
        } else if (checkedCount == childrenItems.size()) {
            state = 1;
        } else {
            state = 2;
        }
        groupCheckedStateMap.put(noteBook.getNoteBookID(), state);
    }

    /**
     * Returns the live list, so later checks and unchecks show up in it.
     */
    public List<NoteInfo> getCheckedChildren() {
        return this.checkedChildren;
    }

    /**
     * Replaces the list with a new empty one. A list obtained earlier from getCheckedChildren
     * keeps its contents, and groupCheckedStateMap is left as it is.
     */
    public void clearCheckedChildren() {
        this.checkedChildren = new ArrayList<NoteInfo>();
    }


    /**
     * Views of a group row, cached in the row's tag.
     */
    class GroupHolder {
        public ImageView ivBook;
        public ImageView ivTag;//分享标记
        public TextView tvSharePeople;
        public ImageView ivArrows;
    }

    class ItemHolder {
        public CheckBox cbInfo;
        public ImageView ivShow;
        public TextView tvTitle;
    }
}
