package com.solvatro.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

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
	public static final File DATA_DIR = new File("/data/data/com.solvatro.note");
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
}
