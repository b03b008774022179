/*
 * Drives a new note through five kinds of attachment under Robolectric, then checks how the editor
 * lists, opens, plays, renames and deletes them and what the saved note counts. Each capture or
 * pick is run by reading the intent the editor started and feeding a result back on that same
 * intent. The test writes files at the paths the editor hands out or returns. The steps must keep
 * this order: list rows are read by position 0 to 4 in attach order, and only the final back key
 * saves the note whose counts are read.
 */
package com.solvatro.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.view.AudioRecordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static com.solvatro.note.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: in a new note, a camera photo, a gallery picture, a recording, a video and a file are
 * attached, listed, opened or played, renamed and deleted; the saved note counts them.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends AppTestBase {

	@Test
	public void attachListOpenRenameDeleteAndCount() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		NewDrawActivity ed = openNewNote();
		File sd = Environment.getExternalStorageDirectory();

		// 拍照: the camera writes the picture to the output it was given
		chooseAdd(ed, 0);
		ShadowActivity.IntentForResult cam = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		File shot = media.fileOf((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera output sits two levels below the note's own folder, so the grandparent is the
		// note directory; later checks look in its audio, video, other and photo subfolders, and
		// its name is the note id read back at the end.
		File noteDir = shot.getParentFile().getParentFile();
		jpeg(shot);
		// No data intent comes back, so the editor has to find the picture at the EXTRA_OUTPUT
		// location it chose itself.
		shadowOf(ed).receiveResult(cam.intent, Activity.RESULT_OK, null);
		settle(100);

		// 附件 > 图片: a picture picked in the gallery
		File beach = new File(sd, "DCIM/beach.jpg");
		jpeg(beach);
		chooseAttachment(ed, 0);
		ShadowActivity.IntentForResult gallery = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals("image/*", gallery.intent.getType());
		// The gallery answer is a Uri registered with the media store, so the editor must resolve
		// it back to beach.jpg before copying it.
		shadowOf(ed).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(media.add(beach)));
		settle(100);

		// 录音: the recorder writes its file where it was told; the minutes/seconds views count
		chooseAdd(ed, 1);
		AlertDialog rec = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView seconds = (TextView) rec.findViewById(R.id.AudioRecord_SecondsView);
		// Three seconds of main-looper time must show as "03", two digits with a leading zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("03", seconds.getText().toString());
		// The clip name is taken from the AudioRecordView that owns the seconds view, so the
		// 1200-byte file lands exactly where the editor will look once the positive button is
		// pressed.
		String clipName = ((AudioRecordView) seconds.getParent()).getAudioName();
		write(new File(noteDir, "audio/" + clipName), 1200);
		rec.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);

		// 录像
		chooseAdd(ed, 2);
		ShadowActivity.IntentForResult video = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		File clip = new File(sd, "DCIM/Camera/VID_0001.mp4");
		write(clip, 2048);
		shadowOf(ed).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(media.add(clip)));
		settle(50);

		// 附件 > 其他文件: picked in the app's own file browser
		write(new File(sd, "Download/plan.txt"), 1500);
		chooseAttachment(ed, 3);
		Intent toFiles = shadowOf(ed).getNextStartedActivity();
		// The file browser is built from the very intent the editor started, so its result code
		// and result intent can be handed back on that request.
		FileManagementActivity files = Robolectric.buildActivity(FileManagementActivity.class, toFiles).setup().get();
		pick(files, "Download");
		pick(files, "plan.txt");
		shadowOf(ed).receiveResult(toFiles, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		settle(50);

		// 打开 > 附件
		ListView list = openList(ed, 0);
		// Rows follow attach order: camera photo 0, gallery picture 1, recording 2, video 3, file
		// 4.
		assertEquals(5, list.getCount());
		assertEquals(View.GONE, tips(list).getVisibility());
		assertEquals("beach.jpg", text(row(list, 1), R.id.attachment_name));
		assertEquals("VID_0001.mp4", text(row(list, 3), R.id.attachment_name));
		assertEquals("plan.txt", text(row(list, 4), R.id.attachment_name));
		assertTrue(new File(noteDir, "video/VID_0001.mp4").exists());
		// The clip is moved into the note's video folder, not copied, so the camera's file must be
		// gone.
		assertFalse("the camera's own copy of the clip is removed", clip.exists());

		// pictures, videos and files open in other apps; the recording plays in its row
		row(list, 0).findViewById(R.id.layoutattachment).performClick();
		Intent viewer = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/jpeg", viewer.getType());
		// The viewer gets the camera file's own path, so the photo is opened where it was saved.
		assertEquals(shot.getPath(), viewer.getData().getPath());
		row(list, 3).findViewById(R.id.layoutattachment).performClick();
		assertEquals("video/mp4", shadowOf(ed).getNextStartedActivity().getType());
		row(list, 4).findViewById(R.id.layoutattachment).performClick();
		assertEquals("text/plain", shadowOf(ed).getNextStartedActivity().getType());
		// Every data source reports 4000 ms, which is why the progress label below ends in
		// "00:04".
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(4000, 0);
			}
		});
		row(list, 2).findViewById(R.id.layoutattachment).performClick();
		settle(50);
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.attachmentplay).getVisibility());
		// Current and total time are split by a slash and a carriage return: "00:00/\r00:04".
		assertEquals("00:00/\r00:04", text(row(list, 2), R.id.RecordPlay_currentProgress));
		row(list, 2).findViewById(R.id.Recordfinish).performClick();
		settle(50);
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.attachmentplay).getVisibility());

		// rename the file (only the part before the extension is edited)
		row(list, 4).findViewById(R.id.attachment_rename).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText newName = (EditText) rename.findViewById(R.id.attachment_name);
		// Only the stem is offered for editing; typing "budget" keeps ".txt", and the file under
		// other/ is renamed on disk.
		assertEquals("plan", newName.getText().toString());
		newName.setText("budget");
		rename.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
		assertEquals("budget.txt", text(row(list, 4), R.id.attachment_name));
		assertTrue(new File(noteDir, "other/budget.txt").exists());
		assertFalse(new File(noteDir, "other/plan.txt").exists());

		// delete the gallery picture
		row(list, 1).findViewById(R.id.attachment_delete).performClick();
		// Deleting needs the confirmation dialog's OK; without it the row and file stay.
		ShadowDialog.getLatestDialog().findViewById(R.id.textviewdialog_queding).performClick();
		settle(50);
		assertEquals(4, list.getCount());
		assertFalse(new File(noteDir, "photo/beach.jpg").exists());

		// leaving the note saves it with its counts
		ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(100);
		// The note id is the note directory's name.
		NoteInfo note = new NoteInfoDao(ed).getById(noteDir.getName());
		assertNotNull(note);
		// After the gallery picture is deleted only the camera shot counts as a photo; the
		// recording and the video give one each, and no count is asserted for the text file.
		assertEquals(1, note.getPhotoCount());
		assertEquals(1, note.getAudioCount());
		assertEquals(1, note.getVideoCount());
	}
}
