/*
 * Collects one line of text in a dialog and delivers it to a Handler after two checks. The
 * constructors store a starting value, an optional list of taken values with the error to show on
 * a clash, and a flag to use the starting value as a hint rather than as text; one constructor
 * also sets whether an extra tip view is shown. An OnCheckClickListener added before confirm can
 * veto the text by returning an error message. An accepted entry goes out as a Message whose
 * Bundle holds key = 1 and the trimmed content.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvatro.note.R;

import java.util.List;

/**
 * 文字编辑弹出窗口
 */
public class EditTextDialog {

	private Item item;
	private Context context;
	private String content;
	private String error;
	private String title;
	private Handler handler;
	private List<String> list;
	private boolean ishint;
	private boolean showTips=false;
	private OnCheckClickListener mListener;
	public EditTextDialog(Context context, String title, String content, List<String> list, String error,
			boolean ishint, Handler handler) {
		this.context = context;
		this.content = content;
		this.title = title;
		this.handler = handler;
		this.ishint = ishint;
		this.list = list;
		this.error = error;
	}
	
	public EditTextDialog(Context context, String title, String content, List<String> list, String error,
			boolean ishint, boolean showTips,Handler handler) {
		this.context = context;
		this.content = content;
		this.title = title;
		this.handler = handler;
		this.ishint = ishint;
		this.showTips = showTips;
		this.list = list;
		this.error = error;
	}
	
	
	public void addOnCheckClickListener(OnCheckClickListener checkClickListener){
		this.mListener = checkClickListener;
	}
	

	public void showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(R.layout.edittextdialog, null);

		item.edittextdialog_content = (EditText) view.findViewById(R.id.edittextdialog_content);
		item.edittextdialog_title = (TextView) view.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_quxiao = (TextView) view.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding = (TextView) view.findViewById(R.id.edittextdialog_queding);
		item.iv_showdanwei=(TextView)view.findViewById(R.id.iv_showdanwei);
		// Without showTips, the tip view keeps the visibility set in the layout.
		if(showTips){
			item.iv_showdanwei.setVisibility(View.VISIBLE);
		}
		item.edittextdialog_title.setText(title);
		if (ishint) {
			item.edittextdialog_content.setHint(content);
		} else {
			item.edittextdialog_content.setText(content);
		}
		// Puts the cursor at the end of the prefilled text; in hint mode the field is empty, so
		// this is position 0.
		item.edittextdialog_content.setSelection(item.edittextdialog_content.getText().toString().length());
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.cancel();
			}
		});

		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String contentstr = item.edittextdialog_content.getText()
						.toString().trim();
				// Rejects the text only when list is non-empty, the trimmed text differs from
				// content and list already holds it. Example with list [Work, Home] and content
				// Work: typing Work passes, and typing Home shows error.
				if (list == null || list.size() == 0
						|| contentstr.equals(content)
						|| (!contentstr.equals(content)
								&& !list.contains(contentstr))) {
					// Empty text is checked only after the list test passes, and it fails with a
					// fixed prompt rather than with error.
					if (contentstr.equals("")) {
						item.edittextdialog_content.setError("请输入内容");
					} else {
						// This local shadows the error field. The text is accepted when no
						// listener is set or when the listener returns null or an empty string.
						String error= "";
						if(mListener!=null){
						  error = mListener.onFinishCheck(item.edittextdialog_content.getText()
								.toString().trim());
						}
						if (error != null && !error.equals("")) {
							item.edittextdialog_content.setError(error);
						} else {
							Message msg = new Message();
							Bundle bd = new Bundle();
							bd.putInt("key", 1);
							bd.putString("content", contentstr);
							msg.setData(bd);
							handler.sendMessage(msg);
							alert.cancel();
						}
					}
				} else {
					item.edittextdialog_content.setError(error);
				}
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
		TextView iv_showdanwei;
	}
	
	public static interface  OnCheckClickListener{
		public String onFinishCheck(String content);
	}
}
