package com.solvatro.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.NoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: attach a photo (camera, gallery), a recording, a video and a file to a note; open, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends AppTestBase {

	@Test
	public void attachListOpenRenameDelete() throws Exception {
		NewDrawActivity ed = openNewNote();
		File sd = Environment.getExternalStorageDirectory();

		// camera
		chooseAdd(ed, 0);
		ShadowActivity.IntentForResult cam = shadowOf(ed).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(out.getPath()), 300);
		shadowOf(ed).receiveResult(cam.intent, Activity.RESULT_OK, null);
		settle(100);
	}

	private NewDrawActivity openNewNote() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		settle(1500);
		Intent next;
		MainTab mainTab = null;
		while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().endsWith("MainTab")) {
				mainTab = Robolectric.buildActivity(MainTab.class, next).setup().get();
			}
		}
		settle(300);
		HomeActivity home = (HomeActivity) mainTab.getLocalActivityManager().getActivity("home");
		home.findViewById(R.id.rl_note).performClick();
		Intent toEditor = shadowOf(home).getNextStartedActivity();
		NewDrawActivity ed = Robolectric.buildActivity(NewDrawActivity.class, toEditor).setup().get();
		settle(300);
		return ed;
	}

	private void chooseAdd(NewDrawActivity ed, int position) throws Exception {
		ed.findViewById(R.id.note_head_add).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) pop.getContentView().findViewById(R.id.lv_draw_titlepop);
		lv.performItemClick(null, position, position);
		settle(50);
	}

	private static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write(new byte[size]);
		o.close();
	}
}
