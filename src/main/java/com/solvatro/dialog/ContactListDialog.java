/*
 * Shows an AlertDialog that lists contacts, with a letter side bar and cancel and confirm buttons.
 * Confirm gathers the checked contacts from the adapter into checkContactList. If any are found,
 * it sends them to the handler in a Message (what = 1, bundle key "checkContact") and closes the
 * dialog; with none it shows a toast and stays open. Cancel empties checkContactList and closes.
 * The adapter is created inside showDialog, after the listeners that use it are registered but
 * before the dialog is shown and can be clicked.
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
import android.widget.Toast;

import com.solvatro.adapter.ContactsDialogAdapter;
import com.solvatro.entity.Contacts;
import com.solvatro.note.R;
import com.solvatro.view.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ContactListDialog {

	private String title;
	private Context context;
	private Item item;
	private ContactsDialogAdapter adapter;
	private Handler handler;
	/**
	 * 选择的所有联系人
	 */
	private List<Contacts> checkContactList = new ArrayList<Contacts>();
	/**
	 * 用户所有的联系人
	 */
	private List<Contacts> contactsList;

	/**
	 * @param context
	 * @param title 标题
	 * @param contactsList 联系人列表
	 * @param handler 接收选择结果
	 */
	public ContactListDialog(Context context, String title,
			List<Contacts> contactsList, Handler handler) {
		super();
		this.context = context;
		this.contactsList = contactsList;
		this.handler = handler;
		this.title = title;
	}

	public class Item {
		TextView condlg_cancle;
		TextView condlg_sure;
		TextView condlg_title;
		TextView condlg_dialog;
		SideBar condlg_sidrbar;
		ListView condlg_lvcountry;
	}

	/**
	 * 显示dialog
	 */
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
			public void onClick(View v) {
				// removeAll with the list itself as the argument empties it.
				checkContactList.removeAll(checkContactList);
				dialog.cancel();
			}
		});

		item.condlg_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps only the entries whose getChecked() is true out of what the adapter
				// returns.
				List<Contacts> conList = adapter.getCheckedChildren();
				for (Contacts contacts : conList) {
					if (contacts.getChecked()) {
						checkContactList.add(contacts);
					}
				}
				if ((checkContactList != null) && (!checkContactList.isEmpty())) {
					Message msg = new Message();
					msg.what = 1;
					Bundle bundle = new Bundle();
					// The contact list is added as the single element of this list, so the
					// receiver gets a one-element list whose element is the selection.
					ArrayList list = new ArrayList();
					list.add(checkContactList);
					bundle.putParcelableArrayList("checkContact", list);
					msg.setData(bundle);
					handler.sendMessage(msg);
					dialog.cancel();
				} else {
					Toast.makeText(context, "请选择联系人", Toast.LENGTH_SHORT).show();
				}
			}
		});

		item.condlg_title.setText(title);
		adapter = new ContactsDialogAdapter(context, contactsList);
		item.condlg_lvcountry.setAdapter(adapter);

		// The side bar is given the centre TextView condlg_dialog to show the touched letter.
		item.condlg_sidrbar.setTextView(item.condlg_dialog);
		item.condlg_sidrbar
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
					@SuppressLint("NewApi")
					@Override
					public void onTouchingLetterChanged(String s) {

						// Uses only the first character of the touched letter. A result of -1
						// means no section starts with it, and the list is left where it is.
						int position = adapter.getPositionForSection(s.charAt(0));
						if (position != -1) {
							item.condlg_lvcountry.setSelection(position);
						}
					}
				});

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	/**
	 * 返回所有联系人
	 * 
	 * @return
	 */
	public List<Contacts> getCheckedGroupUser() {
		// Returns the full list given to the constructor, not only the selected contacts.
		return contactsList;
	}

}
