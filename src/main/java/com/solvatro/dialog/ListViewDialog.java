/*
 * Shows a titled single-choice list through ListViewDailogAdapter inside an AlertDialog, limits
 * the dialog height for long lists, and reports the tapped row to the caller's Handler. The
 * constructor stores its arguments and reads the saved screen height from shared preferences.
 * showDialog builds the view and adds a layout listener that resizes the window. It also adds a
 * click listener that updates the adapter's selection, sends the index and closes the dialog.
 */
package com.solvatro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.adapter.ListViewDailogAdapter;
import com.solvatro.note.R;
import com.solvatro.util.StaticUtil;

public class ListViewDialog {
	private Handler handler;
	private Activity context;
	private String[] list;
	private Item item;
	private int position;
	private ListViewDailogAdapter adapter;
	private String title;
	
	private int screenHeight;
	private boolean isShowRedio=true;
	
	private int choosepos=-1;

	public ListViewDialog(Activity context, String title, String[] list,
			int position, Handler handler, boolean isShowRedio) {
		this.context = context;
		this.list = list;
		this.position = position;
		this.handler = handler;
		this.title = title;
		this.isShowRedio = isShowRedio;

		this.choosepos = position;

		final SharedPreferences sp = context.getSharedPreferences(
				StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		// Falls back to 800 when no screen height has been saved under StaticUtil.SCREEN_HEIGHT;
		// the height check in showDialog depends on this value.
		this.screenHeight = sp.getInt(StaticUtil.SCREEN_HEIGHT, 800);
	}

	public void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
		View view = LayoutInflater.from(context).inflate(R.layout.listviewdialog,
				null);
		item = new Item();
		item.listviewdialog_lv = (ListView) view
				.findViewById(R.id.listviewdialog_lv);
		item.listviewdialog_title = (TextView) view
				.findViewById(R.id.listviewdialog_title);
		item.listviewdialog_title.setText(title);

		adapter = new ListViewDailogAdapter(context, list, position,isShowRedio);
		item.listviewdialog_lv.setAdapter(adapter);
		item.listviewdialog_lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Limit the dialog height when the list is taller than half the screen
		ViewTreeObserver vto=item.listviewdialog_lv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int height=item.listviewdialog_lv.getMeasuredHeight();
				
				// The listener stays registered, so this check runs on every layout pass. Example:
				// with screenHeight 800 the limit is 400; a list measured at 600 sets the window
				// height to 500 (400+100), while a list of 300 leaves the window as it is.
				if(height>screenHeight/2){
					Window dialogwindow = dialog.getWindow();
					WindowManager.LayoutParams lp = dialogwindow.getAttributes();
					lp.height = screenHeight/2+100; 
					dialogwindow.setAttributes(lp);
				}
			}
		});
		
		item.listviewdialog_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				choosepos = arg2;
				// Setting adapter.pos and notifying redraws the selection mark before the dialog
				// is cancelled; the Message carries only the index in what, with no bundle.
				adapter.pos = choosepos;
				adapter.notifyDataSetChanged();
				Message msg = new Message();
				msg.what = choosepos;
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
