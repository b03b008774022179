/*
 * Edits a text value that can be typed or picked from a fixed array of choices shown in a
 * collapsible list. Tapping the icon toggles the list; tapping a row copies that string into the
 * field, marks the row in the adapter and records its index in pos. On confirm, the optional
 * OnSureClickListener may reject the trimmed text with an error. Otherwise the handler gets a
 * Message with what = DataUtil.NOTE_TAG_SET and a Bundle holding key = 1, pos and content.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.adapter.ListViewDailogAdapter;
import com.solvatro.note.R;
import com.solvatro.util.DataUtil;

public class EditTextHaveListDialog {

	private Item item;
	private Context context;
	private String content;
	private String title;
	private Handler handler;
	private String[] list;
	private boolean isHint;
	private OnSureClickListener mListener;
	private ListViewDailogAdapter adapter;
	/**
	 * Index of the last row picked. It stays 0 if no row was picked and is not reset when the text
	 * is typed over afterwards, so the pos and content that are sent can refer to different
	 * entries.
	 */
	private int pos;
	
	public void addOnSureClickListener(OnSureClickListener sureClickListener){
		this.mListener = sureClickListener;
	}

	public EditTextHaveListDialog(Context context, String title,
			String content, String[] list, boolean isHint, Handler handler) {
		this.context = context;
		this.content = content;
		this.title = title;
		this.handler = handler;
		this.list = list;
		this.isHint = isHint;
	}

	public void showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(
				R.layout.edittexthavelistdialog, null);

		item.edittextdialog_content = (EditText) view
				.findViewById(R.id.edittextdialog_content);
		item.edittextdialog_title = (TextView) view
				.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_quxiao = (TextView) view
				.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding = (TextView) view
				.findViewById(R.id.edittextdialog_queding);
		item.ivShowlist = (ImageView) view.findViewById(R.id.iv_showlist);
		item.lvShowList = (ListView) view.findViewById(R.id.lv_showlist);

		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// when showDialog runs.
		adapter = new ListViewDailogAdapter((android.app.Activity) context, list, -1, true);
		item.lvShowList.setAdapter(adapter);

		item.edittextdialog_title.setText(title);
		if (isHint) {
			item.edittextdialog_content.setHint(content);
		} else {
			item.edittextdialog_content.setText(content);
		}
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.cancel();
			}
		});
		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a hint, an unchanged entry only closes the dialog.
				if (!isHint && content
						.equals(item.edittextdialog_content.getText()
								.toString().trim())) {
					alert.cancel();
				} else {
					// Otherwise the listener runs. A null or empty return accepts the text.
					String error = "";
					if (mListener != null) {
						error = mListener.onFinish(item.edittextdialog_content
								.getText().toString().trim());
					}
					if (error != null && !error.equals("")) {
						item.edittextdialog_content.setError(error);
					} else {
						Message msg = new Message();
						Bundle bd = new Bundle();
						bd.putInt("key", 1);
						// pos is sent even when the text was typed rather than picked.
						bd.putInt("pos", pos);
						bd.putString("content", item.edittextdialog_content
								.getText().toString().trim());
						msg.setData(bd);
						msg.what = DataUtil.NOTE_TAG_SET;
						handler.sendMessage(msg);
						alert.cancel();
					}
				}

			}
		});
		
		item.ivShowlist.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The list starts with whatever visibility the layout gives it, and each tap flips
				// it between GONE and VISIBLE.
				if (item.lvShowList.getVisibility() == View.GONE) {
					item.lvShowList.setVisibility(View.VISIBLE);
				}else{
					item.lvShowList.setVisibility(View.GONE);
				}
			}
		});
		
		item.lvShowList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				item.edittextdialog_content.setText(list[position]);
				// Setting adapter.pos and then invalidating makes the list redraw with the new row
				// marked.
				adapter.pos = position;  
				adapter.notifyDataSetInvalidated(); 
				pos = position;
			}
		});

		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}

	public class Item {
		EditText edittextdialog_content;
		TextView edittextdialog_title;
		TextView edittextdialog_queding;
		TextView edittextdialog_quxiao;
		ImageView ivShowlist;
		ListView lvShowList;
	}

	public static interface OnSureClickListener {
		public String onFinish(String content);
	}

}
