/*
 * Downloads one URL to a file on a background thread and reports the outcome to a Handler. The
 * file name is the URL text after its last slash, placed under the save path; an existing file of
 * that name is deleted first and the body is copied in 1024-byte chunks. Success sends what=2 with
 * title, newFileName and savePath in the Bundle, and any exception sends what=0 with only the
 * title.
 */
package com.solvatro.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SyncDownLoadFile implements Runnable {
    private String url;
    private String savePath;
    private Handler handler;
    private Context context;
    private String title;

    public SyncDownLoadFile(Context context,String url,String path,Handler handler,String title) {
        this.context = context;
        this.url = url;
        this.savePath = path;
        this.handler = handler;
        this.title = title;
    }
    @Override
    public void run() {
        OutputStream output = null;
        InputStream inputStream = null;
        try {
            int downloadLength = 0;
            // Example: a URL ending in ".../files/b.apk" with savePath "/sd/dl" gives newFileName
            // "/sd/dl/b.apk"; a URL ending in "/" gives an empty name, leaving just the directory
            // plus a slash.
            String newFileName = url.substring(url.lastIndexOf("/") + 1);//文件名称
            newFileName = savePath + "/" + newFileName;
            // 如果目录不存在，那么就新建一个目录
            File file = new File(newFileName);
            if (!file.getParentFile().exists()) {
                file.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            URL downUrl = new URL(url);
            URLConnection conn = downUrl.openConnection();
            // 获取下载文件的size
            conn.getContentLength();
            inputStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            output = new FileOutputStream(newFileName);
            // read returns -1 only at end of stream; a chunk may be shorter than 1024 bytes, which
            // is why only the first len bytes of buffer are written.
            while ((len = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
                downloadLength += len;
            }
            Message msg=new Message();
            msg.obj ="下载完成";
            msg.what=2;
            Bundle b=new Bundle();
            b.putString("title", title);
            b.putString("newFileName", newFileName);
            b.putString("savePath", savePath);
            msg.setData(b);
            handler.sendMessage(msg);
            output.close();
            inputStream.close();
        } catch (Exception e) {
           e.printStackTrace();
            // The failure message carries no file path, so a handler must not read newFileName or
            // savePath when what is 0.
            Message msg=new Message();
            msg.obj ="下载失败";
            msg.what=0;
            Bundle b=new Bundle();
            b.putString("title", title);
            msg.setData(b);
            handler.sendMessage(msg);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
