/*
 * Extracts a zip file into a target directory on its own thread and reports the outcome to an
 * optional Handler. Entry names that begin with a fixed prefix are renamed to use title, and each
 * resolved path must stay inside the target directory. The handler then gets what=1 if every entry
 * was extracted or 0 if anything threw, with the source path and title in the message data.
 */
package com.solvatro.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipUtil extends Thread {
	public String unzipfilepath;
	public String newfilepath;
	public Handler handler;
	/**
	 * Set to 1 only after the whole loop finishes; every catch resets it to 0 before it is sent as
	 * what.
	 */
	private int isok = 0;
	private String title;

	public UnZipUtil(String unzipfilepath, String newfilepath, Handler handler, String title) {
		this.unzipfilepath = unzipfilepath;
		this.newfilepath = newfilepath;
		this.handler = handler;
		this.title = title;
	}

	public void run() {
		try {
			File dirfile = new File(newfilepath);
			if (!dirfile.exists()) {
				dirfile.mkdirs();
			}

			ZipInputStream inZip = new ZipInputStream(new FileInputStream(unzipfilepath));
			try {
			ZipEntry zipEntry;
			String szName = "";

			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				// 以该固定名称开头的条目改用title作为名称
				if (zipEntry.isDirectory()) {
					// A directory entry with the prefix becomes exactly title, dropping the rest
					// of its path. Other directory names only lose their trailing slash, so "a/b/"
					// becomes "a/b".
					if (szName.startsWith("0fe7e104-7aa7-4ca9-bba3-7a8f965e33af")) {
						szName = title;
					} else {
						szName = szName.substring(0, szName.length() - 1);
					}
					File folder = entryFile(dirfile, szName);
					folder.mkdirs();
				} else {
					if (szName.startsWith("0fe7e104-7aa7-4ca9-bba3-7a8f965e33af")) {
						szName = szName.replace("0fe7e104-7aa7-4ca9-bba3-7a8f965e33af", title);
					}
					File file = entryFile(dirfile, szName);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					try {
					int len;
					byte[] buffer = new byte[1024 * 1024];
					// read returns -1 at the end of the current entry, so each file receives only
					// its own bytes.
					while ((len = inZip.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						out.flush();
					}
					} finally {
						out.close();
					}
				}
			}
			isok = 1;
			} finally {
				inZip.close();
			}
		} catch (FileNotFoundException e) {
			isok = 0;
			e.printStackTrace();
		} catch (IOException e) {
			isok = 0;
			e.printStackTrace();
		} catch (Exception e) {
			isok = 0;
			e.printStackTrace();
		} finally {
			if (handler != null) {
				Bundle bd=new Bundle();
				bd.putString("unzipfilepath", unzipfilepath);
				bd.putString("title", title);
				Message msg = new Message();
				msg.setData(bd);
				msg.what = isok;
				handler.sendMessage(msg);
			}
		}

		super.run();
	}

	/**
	 * Compares canonical paths and throws IOException when a name resolves outside base, for
	 * example "../x" under /d becoming /x. That throw aborts extraction with isok 0.
	 */
	private File entryFile(File base, String name) throws IOException {
		File file = new File(newfilepath + File.separator + name);
		String basePath = base.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String path = file.getCanonicalPath();
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return file;
	}
}
