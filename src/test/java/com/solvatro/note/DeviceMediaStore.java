package com.solvatro.note;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * The device's media store ("media" authority) for tests: rows of (_id, _data). It answers the
 * scan_file call the framework makes for a camera intent's file:// output, gives a row's file,
 * lists rows newest first and deletes by _id. Register it with {@link #install()}.
 */
public class DeviceMediaStore extends ContentProvider {
	private final TreeMap<Long, String> rows = new TreeMap<Long, String>();
	private long nextId = 1;

	public static DeviceMediaStore install() {
		return org.robolectric.Robolectric.buildContentProvider(DeviceMediaStore.class).create(MediaStore.AUTHORITY).get();
	}

	/** Puts a file on the device as the gallery would list it; returns its content:// uri. */
	public Uri add(File file) {
		long id = nextId++;
		rows.put(id, file.getAbsolutePath());
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	public boolean has(String path) {
		return rows.containsValue(path);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		}
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] cols = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
		MatrixCursor c = new MatrixCursor(cols);
		long one = idOf(uri);
		for (Map.Entry<Long, String> e : rows.descendingMap().entrySet()) {
			if (one < 0 || one == e.getKey()) {
				c.addRow(new Object[] { e.getKey(), e.getValue() });
			}
		}
		return c;
	}

	/** The file a content:// uri of this store stands for (what the camera writes to). */
	public File fileOf(Uri uri) {
		return new File(rows.get(idOf(uri)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		long id = idOf(uri);
		if (id < 0 && selectionArgs != null && selectionArgs.length == 1) {
			id = Long.parseLong(selectionArgs[0]);
		}
		return rows.remove(id) != null ? 1 : 0;
	}

	private static long idOf(Uri uri) {
		try {
			return ContentUris.parseId(uri);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
