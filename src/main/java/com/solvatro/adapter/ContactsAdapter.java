/*
 * Feeds a ListView of contacts, one row per contact showing its user name with the check box
 * hidden. A long press opens a TextViewDialog that asks for confirmation. Only when that dialog's
 * Handler gets what 1 and a listener has been registered is onDelContact called; the listener does
 * the actual removal. row builds or recycles the row view through a ViewHolder tag and is shared
 * with ContactsDialogAdapter. getPositionForSection returns the first contact whose sort letter
 * matches a given initial.
 */
package com.solvatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.User;
import com.solvatro.note.R;

import java.util.List;

/**
 * 联系人列表（按拼音首字母排序），长按一行确认后删除该联系人
 */
public class ContactsAdapter extends BaseAdapter {

	/**
	 * Held by reference, so getCount and getView see whatever the caller puts in this list;
	 * updateListView swaps in a whole new list.
	 */
	private List<Contacts> list = null;
	private Activity activity;
	private Context mContext;
	private User loginUser;
	/**
	 * Only one listener is kept: a later addOnMyItemLongClickListener call replaces the earlier
	 * one, and with none set a confirmed delete does nothing.
	 */
	private MyOnItemLongClickListener mListener;

	public interface MyOnItemLongClickListener {
		public void onDelContact(Contacts contact);
	}

	public ContactsAdapter(Activity activity, Context mContext, List<Contacts> list, User loginUser) {
		this.activity = activity;
		this.mContext = mContext;
		this.list = list;
		this.loginUser = loginUser;
	}

	public void addOnMyItemLongClickListener(MyOnItemLongClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * 更新ListView
	 */
	public void updateListView(List<Contacts> list) {
		this.list = list;
		// Without this the ListView keeps drawing rows from the old list.
		notifyDataSetChanged();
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
		final Contacts contact = list.get(position);
		// 联系人列表不需要勾选
		view = row(view, contact, View.GONE);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The dialog reports its result through the Handler below, and only what 1 leads
				// to a delete.
				new TextViewDialog(activity, activity.getResources().getString(R.string.tips),
						"确定删除联系人" + contact.getUserName() + "吗？", false, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 1 && mListener != null) {
									mListener.onDelContact(contact);
								}
							}
						}).showDialog();
				// Returning true consumes the long press, so no ordinary click is dispatched after
				// it.
				return true;
			}
		});
		return view;
	}

	/**
	 * 取回收的行或新建一行（勾选框按checkVisibility显示），填上联系人名字
	 */
	View row(View view, Contacts contact, int checkVisibility) {
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.member_list_item, null);
			viewHolder.cbMember = (CheckBox) view.findViewById(R.id.cb_member);
			viewHolder.cbMember.setVisibility(checkVisibility);
			viewHolder.tvName = (TextView) view.findViewById(R.id.tv_member_name);
			// The holder is stored as the tag so recycled rows skip the findViewById calls;
			// ContactsDialogAdapter reads the same tag to reach cbMember.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.tvName.setText(contact.getUserName());
		return view;
	}

	/**
	 * 某个首字母第一次出现的位置，没有返回-1
	 */
	public int getPositionForSection(char section) {
		// Linear scan from the top, so the first match wins; for example, sort letters "a", "B",
		// "b" and section 'B' give 1, because "a" upper-cases to 'A'.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			// Null or empty sort letters are skipped. Only the first character is compared, after
			// upper-casing, so a lower-case section letter never matches a letter.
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
