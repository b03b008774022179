/*
 * Reuses ContactsAdapter's row with the check box shown, so the user can pick contacts; the picked
 * ones are kept in checkedChildren. The constructor seeds that list from contacts already flagged
 * checked. getView sets each box from membership in the list, and the box's listener updates both
 * the list and the contact's own flag. getCheckedChildren hands out the live list.
 */
package com.solvatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.solvatro.entity.Contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择联系人的勾选列表。选中状态同时记在checkedChildren和每个Contacts的checked里，由勾选框监听保持一致。
 */
public class ContactsDialogAdapter extends ContactsAdapter {

	/**
	 * 已选择的联系人
	 */
	private List<Contacts> checkedChildren = new ArrayList<Contacts>();

	public ContactsDialogAdapter(Context mContext, List<Contacts> list) {
		// No activity or login user is passed; getView is overridden below and sets no long-press
		// dialog, which is what needs the activity.
		super(null, mContext, list, null);
		for (Contacts contact : list) {
			if (contact.getChecked()) {
				checkedChildren.add(contact);
			}
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Contacts contact = (Contacts) getItem(position);
		view = row(view, contact, View.VISIBLE);
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// 先清掉旧监听，免得回收的行在setChecked时改到别人的状态
		viewHolder.cbMember.setOnCheckedChangeListener(null);
		// The box mirrors checkedChildren, not the contact's flag; the two stay in step as long as
		// changes go through the listener below.
		viewHolder.cbMember.setChecked(checkedChildren.contains(contact));
		viewHolder.cbMember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Keeps the same contact from being added twice if the box reports true again.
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
}
