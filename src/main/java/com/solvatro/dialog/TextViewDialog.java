/*
 * Shows a titled message dialog with optional confirm and cancel buttons and an optional checkbox
 * row. The constructor used decides which parts appear, and showDialog builds and shows a new
 * AlertDialog on each call. Button taps post what 1 (confirm) or what 0 (cancel) to the Handler
 * when one is given, then close the dialog; checkbox taps go to the OnSelectClickListener.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.note.R;

public class TextViewDialog {

	private Context context;
	private String title;
	private String content;

	private Item item;
	private Handler handler;
	/**
	 * Shows the checkbox row when true.
	 */
	private boolean isCheck;
	private OnSelectClickListener mListener;
	/**
	 * When true both buttons are hidden and back and outside taps don't cancel the dialog.
	 */
	private boolean isHide=false;
	/**
	 * False hides the cancel button even when a handler is set.
	 */
	private boolean isshowcancel=true;

	public interface OnSelectClickListener {
		/**
		 * Receives the new checked state; this class ignores the returned string.
		 */
		public String onCheck(boolean arg0);
	}

	public class Item {
		TextView textviewdialog_title;
		TextView textviewdialog_content;
		TextView textviewdialog_quxiao;
		TextView textviewdialog_queding;
		LinearLayout ll_notixiang;
		CheckBox cb_notixing;
	}

	/**
	 * No handler is set, so cancel is always hidden and confirm only closes the dialog.
	 */
	public TextViewDialog(Context context, String title, String content,boolean isshowcancel) {
		super();
		this.context = context;
		this.content = content;
		this.title = title;
		this.isCheck=false;
		this.handler=null;
		this.isHide=false;
		this.isshowcancel=isshowcancel;
	}


	/**
	 * isHide and isshowcancel keep their field defaults, false and true.
	 */
	public TextViewDialog(Context context, String title, String content,
			boolean isCheck, Handler handler) {
		super();
		this.context = context;
		this.content = content;
		this.title = title;
		this.isCheck = isCheck;
		this.handler = handler;
	}
	
	public TextViewDialog(Context context, String title, String content,boolean isCheck,
			boolean isHide, Handler handler) {
		super();
		this.context = context;
		this.content = content;
		this.title = title;
		this.isCheck = isCheck;
		this.handler = handler;
		this.isHide=isHide;
	}

	/**
	 * Description：设置勾选框点击监听
	 * @param sureClickListener
	 */
	public  void addOnSureClickListener(
			OnSelectClickListener sureClickListener) {
		mListener = sureClickListener;
	}
	
	public void showDialog() {
		
		final AlertDialog alert=  new AlertDialog.Builder(context).create();
		item = new Item();
		View view = LayoutInflater.from(context).inflate(R.layout.textviewdialog, null);
		item.textviewdialog_title=(TextView) view.findViewById(R.id.textviewdialog_title);
		item.textviewdialog_content=(TextView) view.findViewById(R.id.textviewdialog_content);
		item.textviewdialog_quxiao=(TextView) view.findViewById(R.id.textviewdialog_quxiao);
		item.textviewdialog_queding=(TextView) view.findViewById(R.id.textviewdialog_queding);
		item.ll_notixiang=(LinearLayout) view.findViewById(R.id.ll_notixiang);
		item.cb_notixing=(CheckBox) view.findViewById(R.id.cb_notixing);
		item.textviewdialog_title.setText(title);
		item.textviewdialog_content.setText(content);
		// Without a handler a cancel tap would have nothing to report, so the button is hidden.
		if(handler==null){
			item.textviewdialog_quxiao.setVisibility(View.GONE);
		}
		if(isHide){
			item.textviewdialog_quxiao.setVisibility(View.GONE);
			item.textviewdialog_queding.setVisibility(View.GONE);
			alert.setCanceledOnTouchOutside(false);
			alert.setCancelable(false);
		}
		if(isCheck){
			item.ll_notixiang.setVisibility(View.VISIBLE);
			item.cb_notixing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb= (CheckBox) v;
					if (mListener != null) {
						// Called on every tap with the state after the toggle.
						mListener.onCheck(cb.isChecked());
					}
				}
			});
			
		}else{
			item.ll_notixiang.setVisibility(View.GONE);
		}
		
		item.textviewdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(handler!=null){
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
				// Closes the dialog whether or not a message was sent.
				alert.cancel();
			}
		});
		item.textviewdialog_queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(handler!=null){
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				alert.cancel();
			}
		});
		// Checked after the handler test, so either condition alone hides cancel.
		if(!isshowcancel){
			item.textviewdialog_quxiao.setVisibility(View.GONE);
		}
		
		alert.setView(view, 0,0,0,0);
		alert.show();
		
		
	}

}
