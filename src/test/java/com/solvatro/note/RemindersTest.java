/*
 * A test that sets a reminder on a new note and follows it to the end. The reminder is set through
 * the editor's add menu and its date and time pickers. The test then checks the stored reminder
 * and the exact RTC_WAKEUP alarm time, and fires the alarm through the shadow AlarmManager. It
 * starts the alarm activity the receiver launches, checks the notification it posts, and opens the
 * note from the notification's content intent. There it deletes the reminder from the note's list
 * and checks that both the list and the database are empty. setReminder fills in the reminder
 * dialog and its pickers, and it returns the reminder dialog so the caller can confirm it.
 */
package com.solvatro.note;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.dao.ReminderDao;
import com.solvatro.entity.ReminderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static com.solvatro.note.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7: a reminder set on a note two minutes ahead is stored and scheduled; its alarm posts the
 * notification, whose tap opens the note, where the reminder is listed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends AppTestBase {

	@Test
	public void reminderFiresNotifiesAndOpensTheNote() throws Exception {
		NewDrawActivity ed = openNewNote();
		((EditText) ed.findViewById(R.id.draw_title)).setText("周会");
		// The time is two minutes ahead so that the chosen minute is still in the future when it
		// is saved.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 2);

		// 添加 > 提醒: content, then date and time from their pickers
		chooseAdd(ed, 4);
		Dialog dialog = setReminder("带上报告", at, true);
		dialog.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		assertTrue(!dialog.isShowing());

		// With a null argument, the reminder list is expected to hold only the reminder just
		// saved.
		List<ReminderInfo> saved = new ReminderDao(ed).getReminderList(null);
		assertEquals(1, saved.size());
		assertEquals("带上报告", saved.get(0).getReminderContent());
		AlarmManager am = (AlarmManager) ed.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The pickers set only the hour and minute, so the expected trigger is the start of that
		// minute: 10:15:42.300 plus two minutes gives 10:17:00.000.
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());

		// A back key press closes the editor before the alarm is fired.
		ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(100);

		// the alarm goes off: ReminderReceiver -> ReminderAlarmActivity -> the notification
		shadowOf(am).fireAlarm(alarm);
		settle(50);
		Intent toAlarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ReminderAlarmActivity.class.getName(), toAlarm.getComponent().getClassName());
		Robolectric.buildActivity(ReminderAlarmActivity.class, toAlarm).setup();
		settle(50);
		NotificationManager nm = (NotificationManager) ed.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("带上报告", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// its tap opens the note, which lists the reminder and deletes it
		Intent[] tap = shadowOf(shown.get(0).contentIntent).getSavedIntents();
		NewDrawActivity opened = open(tap[tap.length - 1]);
		assertEquals("周会", ((TextView) opened.findViewById(R.id.draw_title)).getText().toString());
		ListView reminders = openList(opened, 1);
		assertEquals(1, reminders.getCount());
		assertEquals("带上报告", text(row(reminders, 0), R.id.reminder_name));
		row(reminders, 0).findViewById(R.id.reminder_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
		settle(50);
		assertEquals(0, reminders.getCount());
		// The tips view appears once the list has no rows left.
		assertEquals(View.VISIBLE, tips(reminders).getVisibility());
		assertEquals(0, new ReminderDao(ed).getReminderList(null).size());
	}

	/** Fills the shown reminder dialog: content typed, date (and time) set in their pickers. */
	static Dialog setReminder(String content, Calendar at, boolean withTime) throws Exception {
		// The reminder dialog is kept in a local variable because each picker then becomes the
		// latest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittextdialog_content)).setText(content);
		touch(dialog.findViewById(R.id.edittextdialog_date));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed unchanged.
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Without a time, only the date picker is used and the time field keeps whatever the
		// dialog set.
		if (withTime) {
			touch(dialog.findViewById(R.id.edittextdialog_time));
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		settle(20);
		return dialog;
	}
}
