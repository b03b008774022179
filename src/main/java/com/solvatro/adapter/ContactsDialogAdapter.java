package com.solvatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvatro.entity.Contacts;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择联系人的勾选列表。选中状态同时记在checkedChildren和每个Contacts的checked里，由勾选框监听保持一致。
 */
public class ContactsDialogAdapter extends BaseAdapter {

	private List<Contacts> list = null;
	private Context mContext;

	/**
	 * 已选择的联系人
	 */
	private List<Contacts> checkedChildren = new ArrayList<Contacts>();

	public ContactsDialogAdapter(Context mContext, List<Contacts> list) {
		this.mContext = mContext;
		this.list = list;
		for (Contacts contact : list) {
			if (contact.getChecked()) {
				checkedChildren.add(contact);
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		final Contacts contact = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.member_list_item, null);
			viewHolder.cbMember = (CheckBox) view.findViewById(R.id.cb_member);
			viewHolder.cbMember.setVisibility(View.VISIBLE);
			viewHolder.tvName = (TextView) view.findViewById(R.id.tv_member_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.tvName.setText(contact.getUserName());
		// 先清掉旧监听，免得回收的行在setChecked时改到别人的状态
		viewHolder.cbMember.setOnCheckedChangeListener(null);
		viewHolder.cbMember.setChecked(checkedChildren.contains(contact));
		viewHolder.cbMember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!checkedChildren.contains(contact)) {
						contact.setChecked(true);
						checkedChildren.add(contact);
					}
				} else {
					contact.setChecked(false);
					checkedChildren.remove(contact);
				}
			}
		});
		return view;
	}

	/**
	 * 获取选中的联系人
	 */
	public List<Contacts> getCheckedChildren() {
		return checkedChildren;
	}

	/**
	 * 某个首字母第一次出现的位置，没有返回-1
	 */
	public int getPositionForSection(char section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			if (sortStr != null && sortStr.length() > 0 && sortStr.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	static final class ViewHolder {
		CheckBox cbMember;
		TextView tvName;
	}
}
