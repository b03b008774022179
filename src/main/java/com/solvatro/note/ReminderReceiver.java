/*
 * Forwards a reminder alarm broadcast to ReminderAlarmActivity, reusing the received intent with
 * its guid extra and adding FLAG_ACTIVITY_NEW_TASK, which starting an activity from a receiver
 * context requires.
 */
package com.solvatro.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String guid = intent.getStringExtra("guid");
		intent.putExtra("guid", guid);  
		intent.setClass(context, ReminderAlarmActivity.class); 
		context.startActivity(intent);
    }
}
