/*
 * Compresses one file or a whole directory tree into a zip at newzipfilepath on its own thread.
 * The finally block always reports to handler, with what 1 on success or 0 on any exception, and
 * puts the caller's handlertype in the message bundle so one handler can tell several zip jobs
 * apart. It then counts down the shared latch. Entry names are relative to the parent of filepath,
 * so zipping /a/b/notes gives entries such as notes/x.txt.
 */
package com.solvatro.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * zipping
 */
public class ZipUtil extends Thread {
	//Buffer size
	private static final int BUFF_SIZE = 1024*1024;
	public String filepath;
	public String newzipfilepath;
	public Handler handler;
	private CountDownLatch threadSignal;
	private int handlertype;
	/**
	 * @param filepath file path
	 * @param newzipfilepath new compressed file path 
	 * @param handler
	 * @param threadSignal
	 * @param handlertype
	 */	
	public ZipUtil(String filepath,String newzipfilepath,Handler handler,CountDownLatch threadSignal,int handlertype) {
		this.filepath = filepath;
		this.newzipfilepath = newzipfilepath;
		this.handler = handler;
		this.threadSignal = threadSignal;
		this.handlertype = handlertype;
	}

	private int isok = 0;
	@Override
	public void run() {
		try {
			ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(newzipfilepath));
			try {
			File f = new File(filepath);
			// Splitting the path into parent folder plus name lets zipFiles build entry names that
			// start at the root's own name.
			zipFiles(f.getParent() + File.separator, f.getName(), zipout);
			zipout.finish();
			} finally {
				zipout.close();
			}
			isok = 1;
		} catch (FileNotFoundException e) {
			isok = 0;
			e.printStackTrace();
		} catch (Exception e) {
			isok = 0;
			e.printStackTrace();
		}finally{
			// Sending the message and counting down in finally means a thread waiting on the latch
			// is released even when zipping fails.
			Message msg = new Message();
			msg.what = isok;
			Bundle bd = new Bundle();
			bd.putInt("handlertype", handlertype);
			msg.setData(bd);
			handler.sendMessage(msg);
			threadSignal.countDown();
		}
		super.run();
	}
	
	/**
	 * zip files
	 * @param folderPath
	 * @param filePath
	 * @param zipOut
	 * @throws Exception 
	 */
	private static void zipFiles(String folderPath, String filePath,
			ZipOutputStream zipOut) throws Exception {
		if (zipOut == null) {
			return;
		}
		// zipFiles recurses: files become entries, and directories are walked child by child.
		File file = new File(folderPath + filePath);
		// 判断是不是文件
		if (file.isFile()) {
			ZipEntry zipEntry = new ZipEntry(filePath);
			FileInputStream inputStream = new FileInputStream(file);
			try {
				zipOut.putNextEntry(zipEntry);
				int len;
				byte[] buffer = new byte[4096];
				while ((len = inputStream.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}
			} finally {
				inputStream.close();
			}
			zipOut.closeEntry();
		} else {
			String fileList[] = file.list();
			// 如果没有子文件, 则添加进去即可
			if (fileList.length <= 0) {
				// An empty directory gets an entry ending in the separator, so it is kept in the
				// archive.
				ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
				zipOut.putNextEntry(zipEntry);
				zipOut.closeEntry();
			}
			// 如果有子文件, 遍历子文件
			for (int i = 0; i < fileList.length; i++) {
				// folderPath stays fixed and filePath grows, so each entry name keeps its full
				// path under the root's parent.
				zipFiles(folderPath, filePath + File.separator + fileList[i],
						zipOut);
			}
		}
	}

}
