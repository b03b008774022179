/*
 * Shows a titled single-choice list in an AlertDialog and reports the tapped row to the caller's
 * Handler. The constructor only stores its arguments. showDialog inflates the layout, binds an
 * ArrayAdapter over the string array and installs a click listener that sends one Message and then
 * closes the dialog.
 */
package com.solvatro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.note.R;

public class ListView2Dialog {
	private Handler handler;
	private Activity context;
	private String[] list;
	private Item item;
	private int position;
	private ArrayAdapter<String> adapter;
	private String title;
	
	
	/**
	 * Index of the row last chosen; it starts as the constructor's position and is replaced by the
	 * tapped index on each click.
	 */
	private int choosepos=-1;
	
	public ListView2Dialog(Activity context,String title,String[] list,int position,Handler handler){
		this.context=context;
		this.list=list;
		this.position=position;
		this.handler=handler;
		this.title=title;
		
		this.choosepos=position;
	}
	
	public void showDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view=LayoutInflater.from(context).inflate(R.layout.listview2dialog, null);
		item=new Item();
		item.listviewdialog_lv=(ListView) view.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title=(TextView) view.findViewById(R.id.listviewdialog_title);
		item.listviewdialog_title.setText(title);
		
		adapter=new ArrayAdapter<String>(context, R.layout.listview2dialog_item, list);
		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		item.listviewdialog_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				choosepos=arg2;
				Message msg=new Message();
				// Message.what carries the tapped index, while the bundle's "position" entry
				// carries the unchanged constructor value, so the receiver gets both the new
				// choice and the value that was passed in.
				msg.what=choosepos;
				Bundle bd=new Bundle();
				bd.putInt("position", position);
				msg.setData(bd);
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
	
	
	public class Item{
		ListView listviewdialog_lv;
		TextView listviewdialog_title;
	}
}
