/*
 * Lets the user pick a note colour index, a model index and a line thickness, previews the
 * thickness live, and returns all three to the caller's Handler on confirm. The constructor forces
 * its inputs into valid ranges. showDialog preselects the matching radio buttons and seek bar
 * position, then wires listeners that update the pos, modelPos and cuxi fields. Seek bar moves are
 * posted through the internal change Handler, which updates cuxi and resizes the preview view. The
 * confirm button packs the fields into a Bundle, and the cancel button just dismisses.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvatro.note.R;
import com.solvatro.util.DataUtil;

public class NoteTextDialog {
	private Handler handler;
	private String title;
	private Item item;
	private Context context;
	/**
	 * Colour index from 0 to 2, matching the child order of the colour RadioGroup, because
	 * getChildAt(pos) picks the initially checked button.
	 */
	private int pos=0;
	
	private int modelPos=0;
	/**
	 * Thickness used as the preview view's height in pixels; the constructor keeps it between 5
	 * and 20.
	 */
	private int cuxi=15;

	public NoteTextDialog(Context context, Handler handler,String title,int pos,int modelPos,int cuxi) {
		this.handler = handler;
		this.title = title;
		this.context = context;

		//防止介绍异常，对其初始化工作
		this.pos=pos;
		this.cuxi=cuxi;
		
		if(this.pos>2||this.pos<0){
			this.pos=0;
		}
		
		if(modelPos>3||modelPos<0){
			this.modelPos=0;
		}else{
			this.modelPos=modelPos;
		}
		
		// Out-of-range thickness falls back to 10, not to the nearest bound: for example, 25
		// becomes 10, and the seek bar then starts at progress 5.
		if(this.cuxi<5||this.cuxi>20){
			this.cuxi=10;
		}
		
	}

	public void showDialog() {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item=new Item();
		View view = LayoutInflater.from(context).inflate(R.layout.note_text_dialog, null);
		
		item.notetextdialog_title=(TextView) view.findViewById(R.id.notetextdialog_title);
		item.notetextdialog_quxiao=(TextView) view.findViewById(R.id.notetextdialog_quxiao);
		item.notetextdialog_queding=(TextView) view.findViewById(R.id.notetextdialog_queding);
		item.note_text_dialog_color=(RadioGroup) view.findViewById(R.id.note_text_dialog_color);
		item.note_text_dialog_model=(RadioGroup) view.findViewById(R.id.note_text_dialog_model);
		item.notetextdialog_progress=(SeekBar) view.findViewById(R.id.notetextdialog_progress);
		
		
		item.rl=(RelativeLayout) view.findViewById(R.id.rl);
		item.shili=(TextView) view.findViewById(R.id.shili);
		item.shili.setBackgroundColor(DataUtil.NOTE_COLOR_VALUES[0]);
		
		
		RelativeLayout.LayoutParams pp=(RelativeLayout.LayoutParams) item.shili.getLayoutParams();
		pp.height=cuxi;
		item.shili.setLayoutParams(pp);
		item.rl.invalidate();
		
		item.notetextdialog_title.setText(title);
		// Seek bar progress is the thickness minus 5, so progress 0 stands for thickness 5;
		// onProgressChanged adds the 5 back.
		item.notetextdialog_progress.setProgress(cuxi-5);
		
		RadioButton rb=(RadioButton) item.note_text_dialog_color.getChildAt(pos);
		rb.setChecked(true);
		
		RadioButton rbModel=(RadioButton) item.note_text_dialog_model.getChildAt(modelPos);
		rbModel.setChecked(true);
		
		item.notetextdialog_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
			public void onStopTrackingTouch(SeekBar seekBar) {
            	 
			}
             @Override
			public void onStartTrackingTouch(SeekBar seekBar) {
            	 
			}
             @Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
            	 Message msg=new Message();
            	 // The new thickness is posted to the change Handler, which stores it in cuxi and
            	 // resizes the preview, instead of being applied directly here.
            	 msg.what=progress+5;
            	 change.sendMessage(msg);
			}
		});
		
		
		
		item.note_text_dialog_color.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				
				case R.id.notetextdialog_heise:
					pos=0;
					break;
				case R.id.notetextdialog_hongse:
					pos=1;
					break;
				case R.id.notetextdialog_lanse:
					pos=2;
					break;
				}
			}
		});
		
		item.note_text_dialog_model.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.notetextdialog_four:
					modelPos=0;
					break;
				case R.id.notetextdialog_nine:
					modelPos=1;
					break;
				case R.id.notetextdialog_dynamic:
					modelPos=2;
					break;
				case R.id.notetextdialog_threeline:
					modelPos=3;
					break;
				}
			}
		});
		
		
		
	
		
		item.notetextdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		
		
		item.notetextdialog_queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bd=new Bundle();
				// The confirm message uses what = DataUtil.FONT_SET, and the keys color, model and
				// cuxi hold the current field values, including changes made through the radio
				// groups and seek bar.
				bd.putInt("color", pos);
				bd.putInt("model", modelPos);
				bd.putInt("cuxi", cuxi);
				Message msg=new Message();
				msg.setData(bd);
				msg.what=DataUtil.FONT_SET;
				handler.sendMessage(msg);
				
				alert.dismiss();
			}
		});

		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}
	
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this dialog; it writes cuxi and reads item, so showDialog must have run before
	 * any message arrives.
	 */
	Handler change=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int progress=msg.what;
			
			cuxi=progress;
			RelativeLayout.LayoutParams pp=(android.widget.RelativeLayout.LayoutParams) item.shili.getLayoutParams();
			pp.height=progress;
			item.shili.setLayoutParams(pp);
			item.rl.invalidate();
		}
	};

	public class Item {
		TextView notetextdialog_title, notetextdialog_quxiao,notetextdialog_queding;
		RadioGroup note_text_dialog_color;
		RadioGroup note_text_dialog_model;
		SeekBar notetextdialog_progress;
		
		RelativeLayout rl;
		TextView shili;
	}
}
