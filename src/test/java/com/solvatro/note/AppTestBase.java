package com.solvatro.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.solvatro.dao.DBManager;
import com.solvatro.stub.server.StubServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device for every test: the stand-in server on loopback, the app's data folder made as a device
 * makes it, an empty database, mounted external storage.
 */
public abstract class AppTestBase {
	/** The app's data folder: DBManager.DB_PATH, under the build's own ANDROID_DATA (see pom.xml). */
	public static final File DATA_DIR = new File(DBManager.DB_PATH);
	protected static StubServer server;

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("solvatro.web_url", server.baseUrl());
		}
		return server;
	}

	@Before
	public void setUpDevice() throws Exception {
		server();
		freshDevice();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setDeviceId("a1b2c3d4e5f60001");
	}

	/** The device's own id (ANDROID_ID), which the app reports as its phone identity. */
	public static void setDeviceId(String id) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, id);
	}

	/** Removes the local database so the app copies the bundled one again. */
	public static void freshDevice() {
		DATA_DIR.mkdirs();
		for (String name : new String[] { "sujiwang.db", "sujiwang.db-journal", "sujiwang.db-wal", "sujiwang.db-shm" }) {
			new File(DATA_DIR, name).delete();
		}
	}

	/** Runs the main looper until idle, letting background threads post back for up to ms. */
	public static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a view (a window's decor view) into target/screens/name.png. */
	public static void screenshot(View view, String name) throws Exception {
		int w = view.getWidth() > 0 ? view.getWidth() : 480;
		int h = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Launches LoadingActivity as the launcher does and builds the MainTab it opens (guide skipped). */
	public static MainTab startMainTab() throws Exception {
		android.app.Activity loading = org.robolectric.Robolectric.buildActivity(LoadingActivity.class).setup().get();
		android.content.Intent next;
		MainTab main = null;
		for (long end = System.currentTimeMillis() + 10000; main == null && System.currentTimeMillis() < end;) {
			settle(100);
			while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
				if (next.getComponent().getClassName().equals(MainTab.class.getName())) {
					main = org.robolectric.Robolectric.buildActivity(MainTab.class, next).setup().get();
				}
			}
		}
		settle(100);
		return main;
	}

	/** The dialog shown last (the app's dialogs are AlertDialogs with their own view). */
	public static android.app.Dialog lastDialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** Taps a row of a list or grid, as a finger would. */
	public static void tapRow(android.widget.AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row of a list or grid. */
	public static void longPressRow(android.widget.AdapterView<?> list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a new note in the notebook through SaveNote, as the editor saves a new note; returns its id. */
	public static String saveNote(String userID, com.solvatro.entity.NoteBook book, String title, String text) {
		String id = java.util.UUID.randomUUID().toString();
		new File(com.solvatro.util.FilePaths.NOTE + "/" + userID + "/" + book.getNoteBookID() + "/" + id).mkdirs();
		com.solvatro.util.SaveNote.save(RuntimeEnvironment.getApplication(), text, title,
				new java.util.Hashtable<String, com.solvatro.model.PageModelInfo>(), true, id, book.getNoteBookID(),
				book.getSubCurSynVer(), userID, 0, 0, 480, 800, 800, text.length(), 0, 0, 0, 0);
		return id;
	}
}
