/*
 * Downloads a URL into savePath under the URL's last path segment and reports status to a Handler.
 * The what codes are 1 for starting and progress, 2 for done, 3 for stopped and 0 for failure,
 * with text in obj. It is meant to run on a background thread; setStop may be called from another
 * thread, and the flag is checked before starting and after each chunk is written.
 */
package com.solvatro.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载工具类
 * 
 */

public class DownLoadFile implements Runnable {
	private Handler handler;
	private String url;
	private String savePath;
	private int updateCount = 0;
	private int down_step = 5; // 提示step
	/**
	 * volatile so a stop set from another thread is seen by the read loop.
	 */
	private volatile boolean isStop = false; // 是否停止下载
	private Context context;

	public DownLoadFile(Context context, String url, String savePath, Handler handler) {
		this.context = context;
		this.url = url;
		this.savePath = savePath;
		this.handler = handler;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	@Override
	public void run() {
		if (!isStop) {
			try {
				Message msg = new Message();
				msg.obj = "正在下载文件";
				msg.what = 1;
				handler.sendMessage(msg);
				// For ".../files/b.apk" the name is "b.apk", joined to savePath.
				String newFileName = url.substring(url.lastIndexOf("/") + 1);
				newFileName = savePath + "/" + newFileName;
				File file = new File(newFileName);
				if (!file.getParentFile().exists()) { // 判断文件的父目录是否存在
					file.mkdirs();
				}
				// Any old file is deleted so the download writes into a fresh file.
				if (file.exists()) {
					file.delete();
				}
				URL downUrl = new URL(url);
				HttpURLConnection con = (HttpURLConnection) downUrl.openConnection();
				InputStream is = null;
				OutputStream os = null;
				try {
				int length = con.getContentLength();
				is = con.getInputStream();
				// 1 MiB buffer; each read may return fewer bytes.
				byte[] bs = new byte[1 * 1024 * 1024];
				int len;
				os = new FileOutputStream(newFileName);
				int downloadlength = 0;
				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
					downloadlength += Math.abs(len);
					if (!isStop) {
						Message progressMsg = new Message();
						// Example: 512 KiB received of 2 MiB gives 25%.
						progressMsg.obj = "正在下载文件————" + (int) (downloadlength * 100.0 / length) + "%";
						progressMsg.what = 1;
						handler.sendMessage(progressMsg);
					} else {
						msg = new Message();
						msg.obj = "下载中断";
						msg.what = 3;
						handler.sendMessage(msg);
						break;
					}
				}
				if (!isStop) {
					msg = new Message();
					msg.obj = "下载完成";
					msg.what = 2;
					handler.sendMessage(msg);
				}
				} finally {
					try {
						if (os != null) { os.close(); }
					} finally {
						if (is != null) { is.close(); }
						con.disconnect();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "下载失败";
				msg.what = 0;
				handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.obj = "下载中断";
			msg.what = 3;
			handler.sendMessage(msg);
		}
	}
}
