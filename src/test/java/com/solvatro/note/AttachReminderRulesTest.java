/*
 * Robolectric tests for the note editor's attachment and reminder rules, driven through
 * NewDrawActivity's views, dialogs and started activities with the EditorSteps helpers. Files are
 * written under the emulated external storage and, where a picker needs a content URI, registered
 * with DeviceMediaStore. Picker and camera answers are handed back with receiveResult. The checks
 * cover refused picks, the attachment list, files on disk, the note saved on back, the file
 * browser's navigation, reminder validation and alarms, and the receiver's handling of a missing
 * note.
 */
package com.solvatro.note;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ReminderDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.util.FilePaths;
import com.solvatro.view.AudioRecordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.solvatro.note.EditorSteps.*;
import static com.solvatro.note.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules J6 (attachments) and J7 (reminders) rest on: refusals, error paths, order, follow-ups. */
@RunWith(RobolectricTestRunner.class)
public class AttachReminderRulesTest extends AppTestBase {

	/**
	 * The emulated external storage root, where each test writes the files its pickers will find.
	 */
	private final File sd = Environment.getExternalStorageDirectory();

	/**
	 * Hands the picker's request back to the editor as an OK result carrying the chosen URI, then
	 * lets the editor handle it.
	 */
	private void answer(NewDrawActivity ed, ShadowActivity.IntentForResult asked, Uri data) throws Exception {
		shadowOf(ed).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(data));
		settle(50);
	}

	/**
	 * Attachment option 3 opens FileManagementActivity. Each path segment is tapped in turn,
	 * folders first and then the file, and the browser's own result code and intent are passed
	 * back to the editor.
	 */
	private void attachFile(NewDrawActivity ed, String path) throws Exception {
		chooseAttachment(ed, 3);
		Intent toFiles = shadowOf(ed).getNextStartedActivity();
		FileManagementActivity files = Robolectric.buildActivity(FileManagementActivity.class, toFiles).setup().get();
		for (String name : path.split("/")) {
			pick(files, name);
		}
		shadowOf(ed).receiveResult(toFiles, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		settle(50);
	}

	@Test
	public void pickersRefuseWrongKindsHiddenFilesAndTheSameNameTwice() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		NewDrawActivity ed = openNewNote();
		File pic = new File(sd, "DCIM/cat.png");
		jpeg(pic);
		File text = new File(sd, "Download/notes.txt");
		write(text, 10);
		File movie = new File(sd, "Movies/trip.mp4");
		write(movie, 10);
		File voice = new File(sd, "Sounds/memo.amr");
		write(voice, 10);
		write(new File(sd, ".hidden"), 10);

		// Options 0, 1 and 2 each receive a file of another kind and show that picker's failure
		// toast. The dot file picked through the browser is refused as well.
		chooseAttachment(ed, 0);
		answer(ed, shadowOf(ed).getNextStartedActivityForResult(), media.add(text));
		assertEquals(ed.getString(R.string.draw_addimg_fail), ShadowToast.getTextOfLatestToast());
		chooseAttachment(ed, 1);
		answer(ed, shadowOf(ed).getNextStartedActivityForResult(), media.add(movie));
		assertEquals(ed.getString(R.string.draw_addrecoed_fail), ShadowToast.getTextOfLatestToast());
		chooseAttachment(ed, 2);
		answer(ed, shadowOf(ed).getNextStartedActivityForResult(), media.add(voice));
		assertEquals(ed.getString(R.string.draw_addmedia_fail), ShadowToast.getTextOfLatestToast());
		attachFile(ed, ".hidden");
		assertEquals(ed.getString(R.string.draw_addattach_fail), ShadowToast.getTextOfLatestToast());

		// The same picture URI is added twice: the second gets the exists toast, and the list
		// keeps one row.
		Uri cat = media.add(pic);
		chooseAttachment(ed, 0);
		answer(ed, shadowOf(ed).getNextStartedActivityForResult(), cat);
		chooseAttachment(ed, 0);
		answer(ed, shadowOf(ed).getNextStartedActivityForResult(), cat);
		assertEquals(ed.getString(R.string.draw_attachment_exists), ShadowToast.getTextOfLatestToast());
		ListView list = openList(ed, 0);
		assertEquals(1, list.getCount());
		assertEquals("cat.png", text(row(list, 0), R.id.attachment_name));
	}

	/** A long attachment name whose last dot is near its start is shortened in the list like a name with no dot. */
	@Test
	public void aLongNameWithAnEarlyDotIsShortenedInTheList() throws Exception {
		NewDrawActivity ed = openNewNote();
		write(new File(sd, "v1.final_report"), 10);
		attachFile(ed, "v1.final_report");
		// The last dot in v1.final_report is at index 2, and the list shows the first two and last
		// five characters around three dots: v1...eport.
		assertEquals("v1...eport", text(row(openList(ed, 0), 0), R.id.attachment_name));
	}

	@Test
	public void cancelledRecordingLeavesNoFileAndNoAttachment() throws Exception {
		NewDrawActivity ed = openNewNote();
		chooseAdd(ed, 1);
		AlertDialog rec = (AlertDialog) ShadowDialog.getLatestDialog();
		AudioRecordView view = (AudioRecordView) rec.findViewById(R.id.AudioRecord_MinView).getParent();
		// The file the recorder would produce is written by hand at the path built from the record
		// view's audio name, so that the cancel can be shown to delete it.
		File out = new File(noteDir(ed), "audio/" + view.getAudioName());
		write(out, 500);
		// The negative button cancels. Afterwards the file is gone, the list is empty and its tips
		// text is shown.
		rec.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(50);
		assertFalse(out.exists());
		ListView list = openList(ed, 0);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, tips(list).getVisibility());
		assertEquals(ed.getString(R.string.draw_attachment_tips), tips(list).getText().toString());
	}

	@Test
	public void homesPhotoTileListsItsPhotoOnceAndACancelledOneLeavesNoNote() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		// HomeActivity is fetched from MainTab's local activity manager under the id home.
		HomeActivity home = (HomeActivity) EditorWriteTest.startApp().getLocalActivityManager().getActivity("home");
		// The photo tile is run twice: once with the camera returning OK and once cancelled.
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			home.findViewById(R.id.rl_photo).performClick();
			NewDrawActivity ed = open(shadowOf(home).getNextStartedActivity());
			ShadowActivity.IntentForResult cam = shadowOf(ed).getNextStartedActivityForResult();
			// The camera's output URI is mapped back to a file. That file's grandparent folder is
			// the new note's folder, whose name is the note id.
			File shot = media.fileOf((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			File noteDir = shot.getParentFile().getParentFile();
			if (result == Activity.RESULT_OK) {
				// Only the OK run writes a picture; the cancelled run leaves no file.
				jpeg(shot);
			}
			shadowOf(ed).receiveResult(cam.intent, result, null);
			settle(100);
			assertEquals(result == Activity.RESULT_OK ? 1 : 0, openList(ed, 0).getCount());
			// Back saves the note. With a photo it is stored with a photo count of 1; a cancelled
			// one leaves neither a note row nor its folder.
			ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			settle(100);
			NoteInfo note = new NoteInfoDao(ed).getById(noteDir.getName());
			if (result == Activity.RESULT_OK) {
				assertEquals(1, note.getPhotoCount());
			} else {
				assertNull(note);
				assertFalse(noteDir.exists());
			}
		}
	}

	/** The new note's folder: the one folder under its notebook's folder. */
	private static File noteDir(NewDrawActivity ed) {
		// Searches each user folder under FilePaths.NOTE for this notebook's folder and returns
		// the first entry of the first match. That entry is the new note only while it is the sole
		// entry there.
		String book = ed.getIntent().getExtras().getString("noteBookId");
		for (File user : new File(FilePaths.NOTE).listFiles()) {
			File[] notes = new File(user, book).listFiles();
			if (notes != null) {
				return notes[0];
			}
		}
		// Reached when no user folder contains the notebook's folder.
		throw new AssertionError("no folder for the new note");
	}

	@Test
	public void renameRefusesAnEmptyOrTakenName() throws Exception {
		NewDrawActivity ed = openNewNote();
		write(new File(sd, "a.txt"), 10);
		write(new File(sd, "b.txt"), 10);
		attachFile(ed, "a.txt");
		attachFile(ed, "b.txt");
		ListView list = openList(ed, 0);

		// Renames the second row, b.txt.
		row(list, 1).findViewById(R.id.attachment_rename).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = (EditText) rename.findViewById(R.id.attachment_name);
		name.setText("");
		rename.findViewById(R.id.edittextdialog_queding).performClick();
		assertEquals(ed.getString(R.string.draw_attachment_rename_errornull), name.getError().toString());
		// a is expected to count as taken, because a.txt is already in the list.
		name.setText("a");
		rename.findViewById(R.id.edittextdialog_queding).performClick();
		assertEquals(ed.getString(R.string.draw_attachment_rename_exists), name.getError().toString());
		// Both refusals keep the dialog open and leave the row and the file other/b.txt as they
		// were.
		assertTrue(rename.isShowing());
		assertEquals("b.txt", text(row(list, 1), R.id.attachment_name));
		assertTrue(new File(noteDir(ed), "other/b.txt").exists());
	}

	@Test
	public void deletingTheCameraPhotoTakesItOffThePageAndTheNoteReopensWithItsAttachmentsByKind() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		NewDrawActivity ed = openNewNote();
		File mine = new File(sd, "DCIM/mine.jpg");
		// Two camera shots. Before the second, the user's own picture mine.jpg is added to the
		// gallery, and the camera's media row for that shot is deleted before the result comes
		// back.
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				jpeg(mine);
				media.add(mine);
			}
			chooseAdd(ed, 0);
			ShadowActivity.IntentForResult cam = shadowOf(ed).getNextStartedActivityForResult();
			Uri output = (Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			File shot = media.fileOf(output);
			jpeg(shot);
			if (i == 1) {
				media.delete(output, null, null); // a device whose camera adds nothing to the gallery
			}
			shadowOf(ed).receiveResult(cam.intent, Activity.RESULT_OK, null);
			settle(50);
			// After each shot the editor removes that shot's media row, whether or not the camera
			// had added one.
			assertFalse("the camera's media row is removed", media.has(shot.getPath()));
			Thread.sleep(1000); // the next photo gets the next second's name
		}
		assertTrue("the user's own newest picture stays", media.has(mine.getPath()));
		write(new File(sd, "z.txt"), 10);
		attachFile(ed, "z.txt");
		// Then come a file attachment and a recording, whose file is written by hand before the
		// positive button keeps it.
		chooseAdd(ed, 1);
		AlertDialog rec = (AlertDialog) ShadowDialog.getLatestDialog();
		String clip = ((AudioRecordView) rec.findViewById(R.id.AudioRecord_MinView).getParent()).getAudioName();
		File noteDir = noteDir(ed);
		write(new File(noteDir, "audio/" + clip), 100);
		rec.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		// The two shots are placed on the page as views 1000 and 1001.
		assertEquals(View.VISIBLE, ed.findViewById(1000).getVisibility());
		assertEquals(View.VISIBLE, ed.findViewById(1001).getVisibility());

		ListView list = openList(ed, 0);
		// Four rows: two photos, the file and the recording.
		assertEquals(4, list.getCount());
		// Deleting row 0, confirmed in the dialog, hides view 1000 while 1001 stays.
		row(list, 0).findViewById(R.id.attachment_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
		settle(50);
		assertEquals(View.GONE, ed.findViewById(1000).getVisibility());
		assertEquals(View.VISIBLE, ed.findViewById(1001).getVisibility());

		ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(100);
		NoteInfo note = new NoteInfoDao(ed).getById(noteDir.getName());
		assertEquals(1, note.getPhotoCount());
		assertEquals(1, note.getAudioCount());
		// Reopening with isNew false and the saved ids lists three rows ordered by kind: audio,
		// then photo, then the other file.
		Intent again = new Intent(ed, NewDrawActivity.class);
		again.putExtra("isNew", false).putExtra("noteBookId", note.getNoteBookID())
				.putExtra("noteInfoId", note.getNoteID()).putExtra("subCurSynVer", note.getCurSynVer());
		NewDrawActivity reopened = open(again);
		list = openList(reopened, 0);
		assertEquals(3, list.getCount());
		assertTrue(text(row(list, 0), R.id.attachment_name).endsWith(".amr"));
		assertTrue(text(row(list, 1), R.id.attachment_name).endsWith(".jpg"));
		assertEquals("z.txt", text(row(list, 2), R.id.attachment_name));
		// the kept photo is placed on the page again (loaded from its path in the background)
		waitFor(() -> reopened.findViewById(1000) != null, 10000);
		ImageView placed = (ImageView) reopened.findViewById(1000);
		assertEquals(View.VISIBLE, placed.getVisibility());
		assertEquals(40, placed.getDrawable().getIntrinsicWidth());
		assertNull(reopened.findViewById(1001));
	}

	@Test
	public void fileBrowserListsFoldersFirstAndBackGoesUpThenCancels() throws Exception {
		write(new File(sd, "b.txt"), 10);
		write(new File(sd, "a.txt"), 10);
		new File(sd, "Zeta").mkdirs();
		write(new File(sd, "Alpha/in.txt"), 10);
		// Opened without a path, the browser lists the storage root, as the Alpha path checked
		// below shows.
		FileManagementActivity files = Robolectric.buildActivity(FileManagementActivity.class).setup().get();
		ListView lv = (ListView) files.findViewById(R.id.fileListView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			names.add(((File) lv.getItemAtPosition(i)).getName());
		}
		// The expected order is Alpha, Zeta, a.txt, b.txt.
		assertTrue(names.toString(), names.indexOf("Zeta") < names.indexOf("a.txt"));
		assertTrue(names.toString(), names.indexOf("Alpha") < names.indexOf("Zeta"));
		assertTrue(names.toString(), names.indexOf("a.txt") < names.indexOf("b.txt"));
		pick(files, "Alpha");
		assertEquals(1, lv.getCount());
		assertEquals(new File(sd, "Alpha").getPath(), text(files.getWindow().getDecorView(), R.id.file_path));
		// Back from a subfolder returns to the root listing without finishing.
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(names.size(), lv.getCount());
		assertFalse(files.isFinishing());
		// an empty folder shows no rows, not its parent's
		pick(files, "Zeta");
		assertEquals(0, lv.getCount());
		assertEquals(new File(sd, "Zeta").getPath(), text(files.getWindow().getDecorView(), R.id.file_path));
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(names.size(), lv.getCount());
		// Back at the root finishes with RESULT_CANCELED.
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(files.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(files).getResultCode());
	}

	@Test
	public void reminderDialogRefusesEmptyContentEmptyTimeAndAPastTime() throws Exception {
		NewDrawActivity ed = openNewNote();
		// A time two minutes in the past, used for all three attempts.
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -2);

		// Option 4 opens the reminder dialog.
		chooseAdd(ed, 4);
		// Empty content is refused first, with the error on the content field.
		Dialog dialog = RemindersTest.setReminder("", past, true);
		dialog.findViewById(R.id.edittextdialog_queding).performClick();
		assertEquals("请输入内容", ((EditText) dialog.findViewById(R.id.edittextdialog_content)).getError().toString());
		dialog.dismiss();

		chooseAdd(ed, 4);
		// The call with false leaves the time field empty, as the time error below shows.
		dialog = RemindersTest.setReminder("买菜", past, false);
		dialog.findViewById(R.id.edittextdialog_queding).performClick();
		assertEquals("请输入时间", ((EditText) dialog.findViewById(R.id.edittextdialog_time)).getError().toString());
		dialog.dismiss();

		chooseAdd(ed, 4);
		// A past time is refused with its error on the content field, and the dialog stays open.
		dialog = RemindersTest.setReminder("买菜", past, true);
		dialog.findViewById(R.id.edittextdialog_queding).performClick();
		assertEquals(ed.getString(R.string.reminder_date_fail),
				((EditText) dialog.findViewById(R.id.edittextdialog_content)).getError().toString());
		assertTrue(dialog.isShowing());

		// No refusal stores a reminder or schedules an alarm.
		assertEquals(0, new ReminderDao(ed).getReminderList(null).size());
		AlarmManager am = (AlarmManager) ed.getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void editingAReminderMovesItsAlarmAndDeletingItCancelsIt() throws Exception {
		NewDrawActivity ed = openNewNote();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		chooseAdd(ed, 4);
		RemindersTest.setReminder("交房租", at, true).findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		AlarmManager am = (AlarmManager) ed.getSystemService(Context.ALARM_SERVICE);
		// Saving a reminder five minutes ahead schedules one alarm.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());

		ListView list = openList(ed, 1);
		assertEquals(1, list.getCount());
		row(list, 0).findViewById(R.id.reminder_rename).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		EditText content = (EditText) edit.findViewById(R.id.edittextdialog_content);
		assertEquals("交房租", content.getText().toString());
		// The edit moves the reminder an hour later, and the calendar is moved with it to match.
		at.add(Calendar.HOUR_OF_DAY, 1);
		RemindersTest.setReminder("交房租和水费", at, true).findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		ReminderInfo stored = new ReminderDao(ed).getReminderList(null).get(0);
		assertEquals("交房租和水费", stored.getReminderContent());
		// The expected trigger drops seconds and milliseconds, so the alarm is set at the whole
		// minute chosen.
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// Editing replaces the alarm rather than adding a second one.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals(at.getTimeInMillis(), shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals("交房租和水费", text(row(list, 0), R.id.reminder_name));

		row(list, 0).findViewById(R.id.reminder_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
		settle(50);
		// Deleting, confirmed in the dialog, cancels the alarm and removes the row.
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		assertEquals(0, new ReminderDao(ed).getReminderList(null).size());
	}

	@Test
	public void anAlarmWhoseNoteIsGoneSaysTheReminderIsVoid() throws Exception {
		openNewNote();
		ReminderInfo info = new ReminderInfo();
		info.setReminderID("1234567");
		// The reminder row points at a note id that no note has.
		info.setNoteID("no-such-note");
		info.setReminderContent("x");
		info.setReminderTime("2030年01月01日08:00");
		new ReminderDao(RuntimeEnvironment.getApplication()).save(info);
		// The receiver is called directly with the reminder id under guid and starts
		// ReminderAlarmActivity. That activity shows the void-reminder text as both the
		// notification ticker and a toast, then finishes.
		Intent fired = new Intent(RuntimeEnvironment.getApplication(), ReminderReceiver.class).putExtra("guid", "1234567");
		new ReminderReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
		Intent toAlarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ReminderAlarmActivity ra = Robolectric.buildActivity(ReminderAlarmActivity.class, toAlarm).setup().get();
		NotificationManager nm = (NotificationManager) ra.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(ra.getString(R.string.ReminderAlarmActivity_disabledreminder), n.tickerText.toString());
		assertEquals(ra.getString(R.string.ReminderAlarmActivity_disabledreminder), ShadowToast.getTextOfLatestToast());
		assertTrue(ra.isFinishing());
	}
}
