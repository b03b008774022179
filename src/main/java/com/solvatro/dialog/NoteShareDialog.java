/*
 * Shows a list dialog of three share targets under a caller-given title, reports the tapped one to
 * the caller's Handler as msg.what and then closes. what is the row position plus one, so it runs
 * from 1 to 3 in the order of SHARE_TYPES. Each showDialog call builds a new dialog.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.note.R;

/**
 * 选择笔记分享去处的对话框。
 * 点中的一项以msg.what发给handler：1 朋友圈，2 微信朋友圈，3 微信好友。
 */
public class NoteShareDialog {

	/**
	 * Row order defines the codes sent to the handler; reordering or inserting entries changes
	 * what each code means.
	 */
	private static final String[] SHARE_TYPES = { "朋友圈", "微信朋友圈", "微信好友" };

	private Context context;
	private Handler handler;
	private String title;

	public NoteShareDialog(Context context, Handler handler, String title) {
		this.context = context;
		this.handler = handler;
		this.title = title;
	}

	public void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(R.layout.listview2dialog, null);
		ListView lv = (ListView) view.findViewById(R.id.listviewdialog_lv);
		TextView tvTitle = (TextView) view.findViewById(R.id.listviewdialog_title);
		tvTitle.setText(title);
		lv.setAdapter(new ArrayAdapter<String>(context, R.layout.listview2dialog_item, SHARE_TYPES));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Message msg = new Message();
				// Position is 0-based, so the first row sends 1.
				msg.what = position + 1;
				// The message is only queued here; the handler runs it later, after the dialog has
				// been cancelled.
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});
		// Zero spacing so the custom layout fills the dialog.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
}
