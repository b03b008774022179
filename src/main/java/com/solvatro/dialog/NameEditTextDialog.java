/*
 * Shows a one-field text dialog for entering a name. The field starts with the given content,
 * either as a hint or as editable text. Confirm trims the input and checks it in order: it rejects
 * a name already in list unless it equals the original content, then rejects empty input, then
 * asks the optional OnCheckClickListener for an error. Only input that passes all three is sent to
 * the handler, if one was given, in a Message whose bundle holds key = 1 and content, and the
 * dialog closes. Only the third constructor sets a handler.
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

public class NameEditTextDialog {

	private Context context;
	private Handler handler;
	/**
	 * Dialog中内容，也是hint
	 */
	private String content;
	private Item item;
	private boolean ishint=false;// 为true 时 用hint。反之，用settext
	private List<String> list;
	/**
	 * Message shown on the field when the entered name is already in list.
	 */
	private String error;
	private OnCheckClickListener mListener;
	private String title;
	/**
	 * Set only by the second constructor. It reveals the iv_showdanwei text.
	 */
	private boolean showTips=false;

	public NameEditTextDialog(Context context, String title, String content,
			List<String> list, String error,boolean ishint) {
		super();
		this.context = context;
		this.content = content;
		this.title = title;
		this.ishint = ishint;
		this.list = list;
		this.error = error;
	}
	public NameEditTextDialog(Context context, String title, String content,
			List<String> list, String error,boolean ishint,boolean showTips) {
		super();
		this.context = context;
		this.content = content;
		this.title = title;
		this.ishint = ishint;
		this.showTips=showTips;
		this.list = list;
		this.error = error;
	}

	public NameEditTextDialog(Handler handler,String title,Context context, String content,
			boolean ishint, List<String> list, String error) {
		super();
		this.handler = handler;
		this.title = title;
		this.context = context;
		this.content = content;
		this.ishint = ishint;
		this.list = list;
		this.error = error;
	}

	public class Item {
		EditText edittextdialog_content;
		TextView edittextdialog_quxiao, edittextdialog_queding,edittextdialog_title;
		TextView iv_showdanwei;
	}

	/**
	 * Holds one listener; a later call replaces the earlier one.
	 */
	public void addOnCheckClickListener(OnCheckClickListener checkClickListener) {
		mListener = checkClickListener;
	}

	/**
	 * onFinishCheck returns the error to show. Null or "" accepts the input.
	 */
	public interface OnCheckClickListener {
		public String onFinishCheck(String content);
	}

	public void showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item = new Item();
		View view= LayoutInflater.from(context).inflate(
				R.layout.nameedittextdialog, null);
		item.edittextdialog_content = (EditText) view.findViewById(R.id.edittextdialog_content);
		item.edittextdialog_title = (TextView) view.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_quxiao = (TextView) view.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding = (TextView) view.findViewById(R.id.edittextdialog_queding);
		item.iv_showdanwei = (TextView) view.findViewById(R.id.iv_showdanwei);
		if (showTips) {
			item.iv_showdanwei.setVisibility(View.VISIBLE);
		}
		
		item.edittextdialog_title.setText(title);
		if (ishint ==true) {// true时表示用hint
			item.edittextdialog_content.setHint(content);
		}else{
			item.edittextdialog_content.setText(content);
		}
		// Puts the cursor after the prefilled text. When content is a hint the text is empty, so
		// the cursor goes to 0.
		item.edittextdialog_content.setSelection(item.edittextdialog_content.getText().toString().length());
		
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});

		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String contentstr=null;
				contentstr=item.edittextdialog_content.getText().toString().trim();// 将输入的内容存出来
				// 不为null，且清单不为空,且不是原始的名称，且名称已存在
				if ((list != null) && (list.size() != 0)
						&& (!contentstr.equals(content))
						&& list.contains(contentstr)) {
					// With list ["Work", "Home"] and content "Work", entering "Work" passes this
					// check because it is the original name, while "Home" shows the error.
					item.edittextdialog_content.setError(error);
				}
				// 输入内容不能为空
				else if (contentstr.equals("")) {
					// Whitespace-only input trims to "" and ends up here.
					item.edittextdialog_content.setError("请输入内容");
				} else {
					// This local shadows the error field. It starts as "", so with no listener the
					// input is accepted.
					String error = "";
					if (mListener != null) {
						error = mListener.onFinishCheck(item.edittextdialog_content.getText().toString().trim());
					}
					// 看看有没有错误
					if (error != null && !error.equals("")) {
						item.edittextdialog_content.setError(error);
					} else {
						// The message's what is left at its default. Receivers read the "key" and
						// "content" bundle entries instead.
						Message msg = new Message();
						Bundle bd = new Bundle();
						bd.putInt("key", 1);
						bd.putString("content", contentstr);
						msg.setData(bd);
						if (handler != null) {
							handler.sendMessage(msg);
						}
						// The dialog closes even without a handler, so then the accepted text
						// reaches only the listener's onFinishCheck.
						alert.cancel();
					}
				}
			}
		});
		alert.setView(view, 0, 0, 0, 0);
		alert.show();

	}

}
