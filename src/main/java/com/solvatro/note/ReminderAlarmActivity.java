/*
 * Handles a fired reminder: it loads the reminder named by the guid extra, then that reminder's
 * note, and posts a status-bar notification. If the note no longer exists, a notice built on an
 * empty Intent reports the reminder as disabled, and the screen closes. Otherwise the notification
 * opens NewDrawActivity on that note, with a back stack built from this activity's parent, and
 * MainTab is started. The reminder ID is parsed as an int and used as both the notification ID and
 * the PendingIntent request code.
 */
package com.solvatro.note;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ReminderDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.ReminderInfo;

public class ReminderAlarmActivity extends Activity {
	/**
	 * A fixed ID for the disabled-reminder notice, so a newer such notice replaces the earlier
	 * one.
	 */
	private static final int ID_NOTIFICATION = 1;
	private ReminderDao reminderDao;
	private NoteInfoDao noteInfoDao;
	private WelApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_alarm);

		application = (WelApplication) getApplication();
        application.addActivityToStack(this);

		reminderDao = new ReminderDao(this);
		noteInfoDao = new NoteInfoDao(this);

		String guid = getIntent().getStringExtra("guid");

		ReminderInfo reminderInfo = new ReminderInfo();
		reminderInfo.setReminderID(guid);
		reminderInfo = reminderDao.getReminderById(reminderInfo);
		
		// Whether the reminder's note still exists decides which notification is posted.
		NoteInfo noteInfo = noteInfoDao.getById(reminderInfo.getNoteID());
		if(noteInfo == null){//笔记被删除了
			Toast.makeText(this, getResources().getString(R.string.ReminderAlarmActivity_disabledreminder), Toast.LENGTH_LONG)
	        .show();
			
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			notification.tickerText = getResources().getString(R.string.ReminderAlarmActivity_disabledreminder);
			notification.defaults = Notification.DEFAULT_SOUND;
			
			notification.flags = Notification.FLAG_AUTO_CANCEL;  
			
			Intent inte = new Intent();
			// The PendingIntent wraps an empty Intent, so this notice names no screen to open;
			// FLAG_AUTO_CANCEL removes it when tapped.
			PendingIntent pendi = PendingIntent.getActivity(ReminderAlarmActivity.this,0, inte, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(ReminderAlarmActivity.this, getResources().getString(R.string.ReminderAlarmActivity_disabledreminder), getResources().getString(R.string.ReminderAlarmActivity_changetime), pendi);   
			
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.notify(ID_NOTIFICATION, notification);
			
			finish();
			
		}else{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setContentTitle(reminderInfo.reminderContent)
	        .setContentText(reminderInfo.reminderTime)
	        .setDefaults(Notification.DEFAULT_SOUND);
			
			//设置点击通知后，通知消失
			mBuilder.setAutoCancel(true);
			
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			
			//Ticker是状态栏显示的提示   
			mBuilder.setTicker(reminderInfo.reminderContent);   
			
			// 跳转Activity。启动Activity
	        Intent resultIntent = new Intent();
	        resultIntent.setClass(this, NewDrawActivity.class);
	        // 新建实例化Bundle 
	 		Bundle bundle = new Bundle();
	 		// These extras open the existing note (isNew false) in its notebook, passing the
	 		// note's current sync version as subCurSynVer.
	 		bundle.putBoolean("isNew", false);
	 		bundle.putString("noteBookId", noteInfo.getNoteBookID());
	 		bundle.putString("noteInfoId",noteInfo.getNoteID());
	 		bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
	 		bundle.putBoolean("isopenselect", false); 
	 		resultIntent.putExtras(bundle);
	 		
	 		 // 创建 TaskStackBuilder 这类的实例:
	        TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
	        // 添加 ReminderAlarmActivity 的 parent Activity 到任务栈
	        stackBuilder.addParentStack(ReminderAlarmActivity.class);
	        // 为新建任务栈添加启动 Activity 的 Intent
	        stackBuilder.addNextIntent(resultIntent);

	        // The reminder ID must be numeric text: for example, "42" gives request code 42 and
	        // notification ID 42. With FLAG_UPDATE_CURRENT, each reminder keeps its own
	        // PendingIntent, and one reminder's extras do not replace another's.
	        PendingIntent resultPendingIntent =
	                stackBuilder.getPendingIntent(
	                    Integer.parseInt(reminderInfo.getReminderID()),
	                    PendingIntent.FLAG_UPDATE_CURRENT
	                );
	        mBuilder.setContentIntent(resultPendingIntent);
	        NotificationManager mNotificationManager =
	            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        // 第一个参数通知ID
	        mNotificationManager.notify(Integer.parseInt(reminderInfo.getReminderID()), mBuilder.getNotification());
	        
			Toast.makeText(this, "您有新的通知可以查看!", Toast.LENGTH_SHORT)
	        .show();
			
	        // After posting, MainTab is started and this activity is removed through the
	        // application's stack, so the alarm screen does not stay open.
	        Intent intentDefault = new Intent();
			intentDefault.setClass(ReminderAlarmActivity.this,MainTab.class);
			this.startActivity(intentDefault);
			
			application.finishActivity(this);
		}
		
	}

}
