/*
 * Shows a modal share picker where the user chooses contacts or groups on two tabs, may tick a
 * public flag and, if enabled, edit a remark, then confirms or cancels. showDialog builds the view
 * and wires every listener, getData fills the active tab's list with freshly built adapters, and
 * the confirm handler reads the selections back from those adapters. Results go to the Handler
 * passed in: what 0 on cancel, or what 1 with a Bundle on confirm. The static openFlag is true
 * from show until a button closes the dialog.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.adapter.ContactsDialogAdapter;
import com.solvatro.adapter.GroupDialogAdapter;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupInfo;
import com.solvatro.note.R;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ShareMemDialog {
	private String title;
	private List<Contacts> contacts;
	private List<GroupInfo> groupInfos;
	private Context context;

	private Handler handler;
	private ContactsDialogAdapter contactDialogAdapter;
	private GroupDialogAdapter groupDialogAdapter;
	/**
	 * Filled only on a confirm that passes the listener check; it stays empty before that, and
	 * each confirm replaces it with a new list.
	 */
	private List<Contacts> checkedContact = new ArrayList<Contacts>();
	private List<GroupInfo> checkedGroup = new ArrayList<GroupInfo>();
	/**
	 * Active tab. The tab handlers compare against it so a tap on the tab already shown does
	 * nothing, and getData uses it to pick which list gets an adapter.
	 */
	private String friendType = StaticUtil.FRIEND_CONTACT;
	private ShareMemDialog.Item item;
	private boolean showRemark;
	private String remark;
	/**
	 * 1 when the public box is ticked, 0 otherwise; it starts from the constructor value and is
	 * read once on confirm.
	 */
	private int isPublic=0;


	/**
	 * Static, so every instance shares it: set true just before show and back to false by cancel
	 * or by a confirm that passes the check, while a rejected confirm leaves it true.
	 */
	public static boolean openFlag = false;

	public interface OnShareCheckClickListener {
		/**
		 * Called on confirm with the remark text, which is empty when the remark row is hidden; a
		 * null or empty return lets the confirm go ahead, and any other string is shown as an
		 * error and keeps the dialog open.
		 */
		public String onShareCheck(String remark);
	}

	private OnShareCheckClickListener mListener;

	public ShareMemDialog(Context context, String title,
			List<Contacts> contacts, List<GroupInfo> groupInfos, Handler handler,
			boolean showRemark, String remark,int isPublic) {
		super();
		this.context = context;
		this.contacts = contacts;
		this.groupInfos = groupInfos;
		this.handler = handler;
		this.title = title;
		this.showRemark = showRemark;
		this.remark = remark;
		this.isPublic=isPublic;
	}

	/**
	 * Description：增加添加备注点击事件
	 * 
	 * @param shareCheckClickListener
	 */
	public void addOnShareCheckClickListener(
			OnShareCheckClickListener shareCheckClickListener) {
		mListener = shareCheckClickListener;
	}
	/**
	 * Must run before the getters return anything useful, since it creates item and the adapters
	 * the click handlers read; setCancelable(false) leaves the two buttons as the only way to
	 * close it.
	 */
	public void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(R.layout.share_member,
				null);
		item = new Item();
		item.sharemem_public = (CheckBox) view.findViewById(R.id.sharemem_public);
		item.sharemem_lefttitle = (LinearLayout) view
				.findViewById(R.id.sharemem_lefttitle);
		item.sharemem_contact = (TextView) view
				.findViewById(R.id.sharemem_contact);
		item.sharemem_righttitle = (LinearLayout) view
				.findViewById(R.id.sharemem_righttitle);
		item.sharemem_group = (TextView) view.findViewById(R.id.sharemem_group);
		item.sharemem_llcontact = (LinearLayout) view
				.findViewById(R.id.sharemem_friendcontact);
		item.sharemem_lvcountry = (ListView) view
				.findViewById(R.id.sharemem_lvcountry);
		item.sharemem_title = (TextView) view.findViewById(R.id.sharemem_title);
		item.sharemem_dialog = (TextView) view
				.findViewById(R.id.sharemem_dialog);
		item.sharemem_sidrbar = (SideBar) view
				.findViewById(R.id.sharemem_sidrbar);
		item.sharemem_cancle = (TextView) view
				.findViewById(R.id.sharemem_cancle);
		item.sharemem_sure = (TextView) view.findViewById(R.id.sharemem_sure);
		item.sharemem_grouplist = (ListView) view
				.findViewById(R.id.sharemem_grouplist);
		item.sharemem_llremark = (LinearLayout) view
				.findViewById(R.id.sharemem_llremark);
		item.sharemem_remark = (EditText) view
				.findViewById(R.id.sharemem_remark);
		// Only 1 pre-ticks the box; any other value leaves it unticked, and the listener below
		// then rewrites isPublic as 0 or 1 on each change.
		if(isPublic==1){
			item.sharemem_public.setChecked(true);
		}
		item.sharemem_public.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isPublic=1;
				} else {
					isPublic=0;
				}
			}
		});

		if (showRemark) {
			item.sharemem_llremark.setVisibility(LinearLayout.VISIBLE);
			// A null or empty remark leaves the field as the layout defines it.
			if (remark != null && !remark.equals("")) {
				item.sharemem_remark.setText(remark);
			}
		} else {
			item.sharemem_llremark.setVisibility(LinearLayout.GONE);
		}

		item.sharemem_lefttitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips everything when contacts are already shown, so repeat taps don't rebuild
				// the adapters.
				if (!friendType.equals(StaticUtil.FRIEND_CONTACT)) {
					friendType = StaticUtil.FRIEND_CONTACT;
					item.sharemem_lefttitle
							.setBackgroundResource(R.drawable.share_leftborder);
					item.sharemem_righttitle
							.setBackgroundResource(R.drawable.share_rightborder);
					item.sharemem_contact.setTextColor(context.getResources()
							.getColor(R.color.white));
					item.sharemem_group.setTextColor(context.getResources()
							.getColor(R.color.blueword));
					item.sharemem_llcontact
							.setVisibility(LinearLayout.VISIBLE);
					item.sharemem_grouplist.setVisibility(LinearLayout.GONE);
					// Rebuilds both adapters, so a later confirm reads the instances created by
					// this call.
					getData();
				}
			}
		});

		item.sharemem_righttitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!friendType.equals(StaticUtil.FRIEND_GROUP)) {
					friendType = StaticUtil.FRIEND_GROUP;
					item.sharemem_lefttitle
							.setBackgroundResource(R.drawable.share_leftborderwhite);
					item.sharemem_righttitle
							.setBackgroundResource(R.drawable.share_rightborderblue);
					item.sharemem_contact.setTextColor(context.getResources()
							.getColor(R.color.blueword));
					item.sharemem_group.setTextColor(context.getResources()
							.getColor(R.color.white));
					item.sharemem_llcontact.setVisibility(LinearLayout.GONE);
					item.sharemem_grouplist
							.setVisibility(LinearLayout.VISIBLE);
					getData();
				}
			}
		});

		item.sharemem_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFlag = false;
				Message msg = new Message();
				msg.what = 0;
				// what 0 tells the owner the dialog was cancelled; no Bundle is attached.
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});
		item.sharemem_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				String remark = "";
				if (showRemark) {
					remark = item.sharemem_remark.getText().toString();
				}
				int publicFlg=isPublic;

				// With no listener the error stays empty and the confirm always proceeds.
				String error = "";
				if (mListener != null) {
					error = mListener.onShareCheck(remark);
				}
				if (error == null || error.equals("")) {
					bundle.putString("remark", remark);
					bundle.putInt("isPublic", publicFlg);
					// Raw lists that each get a single element, the whole checked list, so the
					// receiver must take element 0 under "checkContact" and "checkedGroup" to
					// reach the selections.
					ArrayList clist = new ArrayList();
					ArrayList glist = new ArrayList();
					// Only entries whose checked flag is set are kept. They are collected into
					// a new checkedContact list on each confirm.
					checkedContact = new ArrayList<Contacts>();
					List<Contacts> conList = contactDialogAdapter.getCheckedChildren();
					for(Contacts contacts:conList){
						if(contacts.getChecked()){
							checkedContact.add(contacts);
						}
					}
					clist.add(checkedContact);
					bundle.putParcelableArrayList("checkContact", clist);
					// Unlike contacts, groups are taken exactly as the adapter returns them,
					// without filtering on a checked flag here.
					checkedGroup = groupDialogAdapter.getCheckedChildren();
					glist.add(checkedGroup);
					bundle.putParcelableArrayList("checkedGroup", glist);
					msg.setData(bundle);
					handler.sendMessage(msg);
					openFlag = false;
					dialog.cancel();
				} else {
					// The dialog stays open and openFlag stays true, so the user can edit the
					// remark and confirm again.
					item.sharemem_remark.setError(error);
				}
			}
		});
		item.sharemem_title.setText(this.title);

		// Hands the overlay TextView to the SideBar.
		item.sharemem_sidrbar.setTextView(item.sharemem_dialog);

		/**
		 * 为SideBar设置触摸字母表才索引时的监听事件
		 */
		item.sharemem_sidrbar
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

					@Override
					@SuppressLint("NewApi")
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						int position = contactDialogAdapter
								.getPositionForSection(s.charAt(0));
						// -1 is the adapter's no-match result; any other value is the row the
						// contact list jumps to for the touched letter.
						if (position != -1) {
							item.sharemem_lvcountry.setSelection(position);
						}
					}
				});
		// First fill uses the current friendType, which is the contacts tab on a first show.
		getData();
		dialog.setView(view, 0, 0, 0, 0);
		openFlag = true;

		dialog.show();
	}

	/**
	 * Creates new adapters over the same contacts and groupInfos lists on every call but attaches
	 * only the active tab's one; both are kept in fields so confirm can read them. Depends on
	 * item, so it must not run before showDialog.
	 */
	private void getData() {
		contactDialogAdapter = new ContactsDialogAdapter(context, contacts);
		groupDialogAdapter = new GroupDialogAdapter(context, groupInfos);
		if (friendType.equals(StaticUtil.FRIEND_CONTACT)) {
			item.sharemem_lvcountry.setAdapter(contactDialogAdapter);
		} else {
			item.sharemem_grouplist.setAdapter(groupDialogAdapter);
		}
	}

	/**
	 * Returns the list from the latest successful confirm, or an empty list before one.
	 */
	public List<Contacts> getCheckedContact() {
		return checkedContact;
	}

	public List<GroupInfo> getCheckedGroup() {
		return checkedGroup;
	}

	/**
	 * Holds the view references bound in showDialog; they are null until that call.
	 */
	public class Item {
		CheckBox sharemem_public;
		LinearLayout sharemem_lefttitle;

		TextView sharemem_group;
		TextView sharemem_contact;
		LinearLayout sharemem_righttitle;

		LinearLayout sharemem_llcontact;

		ListView sharemem_grouplist;
		ListView sharemem_lvcountry;
		TextView sharemem_title;
		TextView sharemem_dialog;
		SideBar sharemem_sidrbar;
		TextView sharemem_cancle;
		TextView sharemem_sure;
		LinearLayout sharemem_llremark;
		EditText sharemem_remark;
	}
	
}
