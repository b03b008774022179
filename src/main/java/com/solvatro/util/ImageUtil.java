/*
 * Reads and writes bitmaps given a directory and a file name. getBitmapFromSd, getBitmap and
 * saveBmpToSd URL-encode the name as UTF-8 first, while saveBmpToSdcard uses it as given, so reads
 * must match how the file was saved. Both savers are synchronized on the class, write only while
 * external storage is mounted, create missing directories, and return the written path or an empty
 * string.
 */
package com.solvatro.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

public class ImageUtil {

	@SuppressWarnings("deprecation")
	public static Bitmap getBitmapFromSd(String imagePath, String picname) {
		Bitmap bitmap = null;
		try {
			// URL encoding turns a space into '+' and '/' into %2F, so the name stays a single
			// file inside imagePath.
			String filename = URLEncoder.encode(picname, "UTF-8");
			String filepath = imagePath + "/" + filename;
			FileInputStream is = new FileInputStream(filepath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Half width and height in RGB_565 to save memory; a missing file lands in the
			// Exception catch and yields null.
			options.inSampleSize = 2;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			try {
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	public static Bitmap getBitmap(String path, String picname) {
		Bitmap bt = null;
		try {
			String filename = URLEncoder.encode(picname, "UTF-8");
			String filepath = path + "/" + filename;
			File f = new File(filepath);
			// A missing file returns null without opening anything; decode failures are swallowed
			// the same way.
			if (f.exists()) {
				FileInputStream is = new FileInputStream(filepath);
				try {
					bt = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {

		}
		return bt;
	}

	public synchronized static String saveBmpToSd(Bitmap bitmap, String path,
			String picname) {
		if (bitmap == null) {
			return "";
		}
		String papaht = "";
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File bitmapFile = new File(path, URLEncoder.encode(picname,
						"UTF-8"));
				if (!bitmapFile.exists()) {
					bitmapFile.createNewFile();
				}
				FileOutputStream fos = null;
				fos = new FileOutputStream(bitmapFile);
				// PNG keeps alpha, so the bitmap is first laid over white; transparent areas are
				// stored as white.
				bitmap = drawBg4Bitmap(Color.WHITE, bitmap);
				bitmap.compress(CompressFormat.PNG, 100, fos);
				fos.close();
				papaht = bitmapFile.getPath();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return papaht;
	}

	/**
	 * Returns a new bitmap of the same size and config, filled with color and with the original
	 * drawn on top; the original is not changed.
	 */
	public static Bitmap drawBg4Bitmap(int color, Bitmap orginBitmap) {
		Paint mPaint = new Paint();
		mPaint.setColor(color);
		Bitmap paintingBitmap = Bitmap.createBitmap(orginBitmap.getWidth(),
				orginBitmap.getHeight(), orginBitmap.getConfig());
		Canvas canvas = new Canvas(paintingBitmap);
		canvas.drawRect(0, 0, orginBitmap.getWidth(), orginBitmap.getHeight(),
				mPaint);
		canvas.drawBitmap(orginBitmap, 0, 0, mPaint);
		return paintingBitmap;
	}

	public synchronized static String saveBmpToSdcard(Bitmap bitmap,
			String path, String picname) {
		if (bitmap == null) {
			return "";
		}
		String papaht = "";
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File bitmapFile = new File(path, picname);
				if (!bitmapFile.exists()) {
					bitmapFile.createNewFile();
				}
				FileOutputStream fos = null;
				fos = new FileOutputStream(bitmapFile);
				// Text from the last dot picks the encoder: '.jpg' or '.JPG' gives JPEG at quality
				// 100, anything else, such as '.jpeg', gives PNG. A name with no dot throws in
				// substring, caught below, so an empty string is returned.
				String type = picname.substring(
						picname.lastIndexOf("."), picname.length());
				if (type.equals(".jpg") || type.equals(".JPG")) {
					bitmap.compress(CompressFormat.JPEG, 100, fos);
				} else {
					bitmap.compress(CompressFormat.PNG, 100, fos);
				}
				fos.close();
				papaht = bitmapFile.getPath();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return papaht;
	}
}
