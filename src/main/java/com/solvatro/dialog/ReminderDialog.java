/*
 * Collects a reminder's text, date and time in an AlertDialog, checks that the chosen moment lies
 * in the future and sends the values to the caller's Handler. Calling setInfo before showDialog
 * prefills the fields from an existing ReminderInfo and passes that object back on confirm.
 * Touching the date or time field opens a DatePickerFragment or TimePickerFragment. These inner
 * fragments write the setDate and setTime strings of the enclosing instance and echo them into the
 * fields. The context must be a FragmentActivity, because the pickers are shown through its
 * support fragment manager.
 */
package com.solvatro.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvatro.entity.ReminderInfo;
import com.solvatro.note.R;
import com.solvatro.util.DataUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("ValidFragment")
public class ReminderDialog {
	private String title;
	private Item item;
	private Context context;
	private Handler handler;
	
	/**
	 * Date text ending in the localized day marker, built by onDateSet or split from an existing
	 * reminder; joined with setTime, it must parse with the reminder_date_format pattern.
	 */
	private String setDate;
	private String setTime;
	private ReminderInfo info;
	
	//判断设置提醒时间是否合法
	private Date nowDate;
	private Date reminderDate;
	
	public void setInfo(ReminderInfo info) {
		this.info = info;
	}	
	
	public ReminderDialog(String title,Context context,Handler handler){
		this.title=title;
		this.context=context;
		this.handler=handler;
	}
	
	//显示Dialog
	public void showDialog(){
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		item=new Item();
		View view = LayoutInflater.from(context).inflate(R.layout.reminderdialog, null);
		item.edittextdialog_title=(TextView) view.findViewById(R.id.edittextdialog_title);
		item.edittextdialog_content=(EditText) view.findViewById(R.id.edittextdialog_content);
		item.edittextdialog_date=(EditText) view.findViewById(R.id.edittextdialog_date);
		item.edittextdialog_time=(EditText) view.findViewById(R.id.edittextdialog_time);
		
		item.edittextdialog_quxiao=(TextView) view.findViewById(R.id.edittextdialog_quxiao);
		item.edittextdialog_queding=(TextView) view.findViewById(R.id.edittextdialog_queding);
		
		item.edittextdialog_title.setText(title);
		
		// The date part ends with the character at the first index of the day-marker string, and
		// the time part is everything after that character; if the marker is missing, indexOf
		// returns -1, which leaves the date empty and makes the whole string the time.
		if(info!=null){
			item.edittextdialog_content.setText(info.getReminderContent());
			
			//分割出日期和时间
			setDate=info.getReminderTime().substring(0, info.getReminderTime().indexOf(context.getResources().getString(R.string.day))+1);
			item.edittextdialog_date.setText(setDate);
			
			setTime=info.getReminderTime().substring(info.getReminderTime().indexOf(context.getResources().getString(R.string.day))+1);
			item.edittextdialog_time.setText(setTime);
		}
		
		//设置输入光标位置
		item.edittextdialog_content.setSelection(item.edittextdialog_content.getText().toString().length());
			   
		item.edittextdialog_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});
		
		//设置日期
		item.edittextdialog_date.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch for the EditText itself; the picker opens on
				// ACTION_DOWN only, after any earlier error mark is cleared.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					item.edittextdialog_date.setError(null);
					showDatePickerDialog(v);
				}
				return false;
			}
		});
		
		//设置时间
		item.edittextdialog_time.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					item.edittextdialog_time.setError(null);
					showTimePickerDialog(v);
				}
				return false;
			}
		});
		
		
		//点击确定
		item.edittextdialog_queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//获取编辑框中编辑字符
				String contentstr=item.edittextdialog_content.getText().toString().trim();
				
				// Checks run in the order content, date, time, and only the first missing value is
				// marked, so the user sees one error at a time.
				if (contentstr.equals("")) {
					item.edittextdialog_content.setError("请输入内容");
				} else if (setDate == null || setDate.equals("")) {
					item.edittextdialog_date.setError("请输入日期");
					item.edittextdialog_date.requestFocus();
				} else if (setTime == null || setTime.equals("")) {
					item.edittextdialog_time.setError("请输入时间");
					item.edittextdialog_time.requestFocus();
				} else {
					//判断设置的时间是否合法
					SimpleDateFormat df=new SimpleDateFormat(context.getResources().getString(R.string.reminder_date_format));
					// The current time is formatted and reparsed with the same pattern so both
					// dates carry the same precision; if the pattern stops at minutes, a reminder
					// set for the current minute compares equal and is rejected.
					String nowDateStr=df.format(new Date());
					
					try {
						nowDate=df.parse(nowDateStr);
						reminderDate=df.parse(setDate+setTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					int i=reminderDate.compareTo(nowDate);

					
					// Zero or a negative value means the reminder is not later than now, so the
					// error goes on the content field and the dialog stays open.
					if(i<=0){
						item.edittextdialog_content.setError(context.getResources().getString(R.string.reminder_date_fail));
					}else{
						Message msg = new Message();
						Bundle bd = new Bundle();
						bd.putString("content", contentstr);
						
						// The message keeps date and time as separate strings, with what =
						// DataUtil.REMINDE_SET, and it includes the ReminderInfo only when setInfo
						// supplied one.
						bd.putString("date", setDate);
						bd.putString("time", setTime);
						
						//设置提醒数据
						if(info!=null){
							bd.putSerializable("reminderInfo", info);
						}
						
						msg.setData(bd);
						msg.what = DataUtil.REMINDE_SET;
						handler.sendMessage(msg);
						alert.cancel();
					}
				}
			}
		});
	
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
	}
	
	//显示时间窗口
	public void showTimePickerDialog(View v) {
		DialogFragment newTimeFragment=new TimePickerFragment();
		newTimeFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "timePicker");
	}
	
	//显示日期窗口
	public void showDatePickerDialog(View v){
		DialogFragment newDateFragment=new DatePickerFragment();
		newDateFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "datePicker");
	}

	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			//创建并返回一个新的实例.使用当前时间的年月日来指定默认的时间设置. 
			final Calendar c=Calendar.getInstance();
			int year=c.get(Calendar.YEAR);
			int month=c.get(Calendar.MONTH);
			int day=c.get(Calendar.DAY_OF_MONTH);
			
			//创建并返回一个新的实例.使用当前日期和时间来初始化默认的日期和时间值. 
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * Calendar months start at 0, hence the +1: a March pick arrives as monthOfYear 2 and is
		 * written as 3. The text is year, year marker, month, month marker, day and day marker,
		 * without zero padding.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			//拼接年月日
			setDate=String.valueOf(year)+getResources().getString(R.string.year)+(monthOfYear+1)+getResources().getString(R.string.month)+dayOfMonth+getResources().getString(R.string.day);
			//设置提醒日期
			item.edittextdialog_date.setText(setDate);
		}
		
	}
	
	public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			//使用当前时间作为默认值初始化picker
			final Calendar c=Calendar.getInstance();
			int hour=c.get(Calendar.HOUR_OF_DAY);
			int minute=c.get(Calendar.MINUTE);
			
			//创建并返回TimePickerDialog
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only the minute is zero-padded: 9 hours and 5 minutes becomes 9:05, and the hour
			// keeps no leading zero.
			String minuteStr=String.valueOf(minute);
			if(minuteStr.length()==1){
				minuteStr="0"+minuteStr;
			}
			setTime=String.valueOf(hourOfDay)+":"+minuteStr;
			//设置提醒时间
			item.edittextdialog_time.setText(setTime);
		}
	}

	public class Item {
		TextView edittextdialog_title, edittextdialog_quxiao, edittextdialog_queding;
		EditText edittextdialog_content,edittextdialog_date,edittextdialog_time;
	}
}
