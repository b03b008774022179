/*
 * Turns a bitmap into PNG bytes for use as a share thumbnail, and can free the bitmap afterwards.
 */
package com.solvatro.note.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 微信分享用的工具方法
 */
public class Util {

	/**
	 * 把位图压缩为PNG字节数组（用作分享缩略图）
	 * @param bmp
	 * @param needRecycle 完成后是否回收位图
	 * @return
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 does not change the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling happens only after compress has written every byte to the stream, so the
			// returned array is complete. The caller must not draw the bitmap again once it is
			// recycled.
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
