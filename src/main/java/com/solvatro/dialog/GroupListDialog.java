/*
 * Shows an AlertDialog that lists groups, with cancel and confirm. It uses the share layout with
 * the friend-contact section hidden and the group list shown. Confirm gathers the checked groups
 * from the adapter into checkGroupInfoList. If any are found, it sends them to the handler in a
 * Message (what = 1, bundle key "checkGroup") and closes; otherwise it shows a toast and stays
 * open. Cancel empties the list and closes.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.adapter.GroupDialogAdapter;
import com.solvatro.entity.GroupInfo;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListDialog {

	/**
	 * Kept as a field so the button listeners can cancel the dialog that showDialog created.
	 */
	private AlertDialog dialog;
	private Context context;
	private GroupDialogAdapter adapter;
	private Handler handler = null;
	private Item item;
	private String title;
	/**
	 * 选择的所有组
	 */
	private List<GroupInfo> checkGroupInfoList = new ArrayList<GroupInfo>();

	public GroupListDialog(Context context, String title,
			List<GroupInfo> groupInfoList, Handler handler) {
		super();
		this.context = context;
		this.groupInfoList = groupInfoList;
		this.handler = handler;
		this.title = title;
	}

	/**
	 * 初始化dialog控件的类
	 */
	public class Item {
		TextView condlg_cancle;
		TextView condlg_sure;
		TextView dialog_title;
		LinearLayout friendcontact;
		ListView sharemem_grouplist;
	}

	/**
	 * 所有的组
	 */
	private List<GroupInfo> groupInfoList;

	public void showDialog() {
		dialog = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(
				R.layout.share_contactgroupdialog, null);
		item = new Item();
		item.friendcontact = (LinearLayout) view
				.findViewById(R.id.friendcontact);
		// The shared layout also holds a friend-contact section. It is hidden here and the group
		// list is shown instead.
		item.friendcontact.setVisibility(View.GONE);
		item.dialog_title = (TextView) view.findViewById(R.id.dialog_title);

		item.condlg_cancle = (TextView) view.findViewById(R.id.sharegroup_cancle);
		item.sharemem_grouplist = (ListView) view
				.findViewById(R.id.sharemem_grouplist);
		item.sharemem_grouplist.setVisibility(View.VISIBLE);
		// 取消
		item.condlg_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// removeAll with the list itself as the argument empties it.
				checkGroupInfoList.removeAll(checkGroupInfoList);
				dialog.cancel();
			}
		});
		// 确定
		item.condlg_sure = (TextView) view.findViewById(R.id.sharegroup_sure);
		item.condlg_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter is assigned later in showDialog but before the dialog is shown, so
				// it exists by the time this button can be clicked.
				List<GroupInfo> groupList = adapter.getCheckedChildren();
				for (GroupInfo groupInfo : groupList) {
					if (groupInfo.getChecked()) {
						checkGroupInfoList.add(groupInfo);

					}
				}
				if ((checkGroupInfoList != null)
						&& (!checkGroupInfoList.isEmpty())) {
					Message msg = new Message();
					msg.what = 1;
					Bundle bundle = new Bundle();
					// The whole selection becomes the single element of this list, as in the
					// contact dialog.
					ArrayList list = new ArrayList();
					list.add(checkGroupInfoList);
					bundle.putParcelableArrayList("checkGroup", list);
					msg.setData(bundle);
					handler.sendMessage(msg);
					dialog.cancel();
				} else {
					Toast.makeText(context, "请选择群组", Toast.LENGTH_SHORT).show();
				}
			}
		});

		item.dialog_title.setText(title);
		adapter = new GroupDialogAdapter(context, groupInfoList);
		item.sharemem_grouplist.setAdapter(adapter);

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();

	}

	/**
	 * Returns the list of all groups passed in, not only the checked ones.
	 */
	public List<GroupInfo> getCheckedGroupUser() {
		return groupInfoList;
	}
}
