/*
 * Shows the supplied contacts in a checkable list with a letter side bar and returns the checked
 * ones to a handler. showDialog wires the views: touching a letter scrolls the list to the first
 * row of that section, and cancel just closes the dialog. Confirm collects the checked contacts
 * from the adapter into checkContactList and sends them with what = 1. The adapter is created in
 * showDialog, where the confirm and side bar callbacks that use it are also registered.
 */
package com.solvatro.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.adapter.ContactsDialogAdapter;
import com.solvatro.entity.Contacts;
import com.solvatro.note.R;
import com.solvatro.view.SideBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选弹出窗口
 */
public class ContactListViewDialog {

	private Item item;
	private Context context;
	private List<Contacts> contactsList;
	private ContactsDialogAdapter adapter;
	private Handler handler;
	private String title; 
	public ContactListViewDialog(Context context, String title,
			List<Contacts> contactsList, Handler handler) {
		this.context = context;
		this.contactsList = contactsList;
		this.handler = handler;
		this.title = title;
	}

	public void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(
				R.layout.contacts_dialog, null);

		item = new Item();
		item.condlg_lvcountry = (ListView) view
				.findViewById(R.id.condlg_lvcountry);
		item.condlg_title = (TextView) view.findViewById(R.id.condlg_title);
		item.condlg_dialog = (TextView) view.findViewById(R.id.condlg_dialog);
		item.condlg_sidrbar = (SideBar) view.findViewById(R.id.condlg_sidrbar);
		item.condlg_cancle = (TextView) view.findViewById(R.id.condlg_cancle);
		item.condlg_sure = (TextView) view.findViewById(R.id.condlg_sure);

		item.condlg_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		item.condlg_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Contacts> conList = adapter.getCheckedChildren();
				// Only contacts whose getChecked() is true are appended. checkContactList is a
				// field, so contacts added by an earlier confirm on the same instance are still in
				// it.
				for (Contacts contacts : conList) {
					if (contacts.getChecked()) {
						checkContactList.add(contacts);
					}
				}
				Message msg = new Message();
				msg.what = 1;

				Bundle bundle = new Bundle();// 创建新的bundle
				// The Bundle carries one ArrayList under the key "checkContact", and its single
				// element is checkContactList, so the contacts sit at element 0 of that list.
				ArrayList list = new ArrayList();
				list.add(checkContactList);
				bundle.putParcelableArrayList("checkContact", list);
				msg.setData(bundle);
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});

		item.condlg_title.setText(title);
		adapter = new ContactsDialogAdapter(context, contactsList);
		item.condlg_lvcountry.setAdapter(adapter);
		item.condlg_sidrbar.setTextView(item.condlg_dialog);
		item.condlg_sidrbar
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
					@SuppressLint("NewApi")
					public void onTouchingLetterChanged(String s) {
						// 滚动选中分类进行定位
						int position = adapter.getPositionForSection(s
								.charAt(0));
						// A letter with no matching section gives -1 and leaves the scroll
						// position unchanged.
						if (position != -1) {
							item.condlg_lvcountry.setSelection(position);
						}
					}
				});
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	/**
	 * Returns the same list that was passed to the constructor, not the checkContactList built on
	 * confirm.
	 */
	public List<Contacts> getCheckedGroupUser() {
		return contactsList;
	}

	public class Item {
		ListView condlg_lvcountry;
		TextView condlg_title;
		TextView condlg_dialog;
		SideBar condlg_sidrbar;
		TextView condlg_cancle;
		TextView condlg_sure;
	}

	private List<Contacts> checkContactList = new ArrayList<Contacts>();
}
