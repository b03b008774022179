/*
 * Shows a titled list of strings in an AlertDialog and reports the tapped row to the caller's
 * Handler. The constructor only stores the title, items and handler. Each showDialog call builds a
 * fresh view and dialog, and a tap sends a Message whose what is the row index, then cancels the
 * dialog.
 */
package com.solvatro.dialog;

import android.app.Activity;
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

public class AddAttachmentDialog {

	private String[] list;
	private Item item;
	private Handler handler;
	private Context context;
	private ArrayAdapter<String> adapter;
	private String title;
	private int position;

	public AddAttachmentDialog(Activity context, String title, String[] list,
			Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
		this.title = title;
	}

	public void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(
				R.layout.listview2dialog, null);

		item = new Item();
		item.listviewdialog_lv = (ListView) view
				.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title = (TextView) view
				.findViewById(R.id.listviewdialog_title);

		item.listviewdialog_title.setText(title);

		// Each string is bound to one row of listview2dialog_item, so the index sent on a tap is
		// the index into list; a tap on the third string sends what = 2.
		adapter = new ArrayAdapter<String>(context,
				R.layout.listview2dialog_item, list);
		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		item.listviewdialog_lv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Message msg = new Message();
						msg.what = position;
						handler.sendMessage(msg);
						dialog.cancel();
					}
				});

		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	public class Item {
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}
}
