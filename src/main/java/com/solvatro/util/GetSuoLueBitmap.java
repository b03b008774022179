/*
 * Loads images as bitmaps turned upright by their EXIF orientation, which getDegree maps to 0, 90,
 * 180 or 270. getBitmapByPath samples toward a target width, getBitmapByWidthHeight samples toward
 * a bounding box and then scales to fit it, and changeBitmap rotates the full image, writes it
 * back over the same file through ImageUtil.saveBmpToSdcard and reloads it sampled. The first two
 * swallow exceptions and OutOfMemoryError and return whatever bitmap they had reached, null on
 * early failure.
 */
package com.solvatro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class GetSuoLueBitmap {

	/**
	 * @description 获取缩略图（笔记缩略图，照片等<br/>
	 *              若采用此方法则可能会出现outofmemoy错误，大图可能无法加载
	 * @param filePath--------文件路径
	 * @param scaleWidth--------缩略图目标宽
	 * @return
	 */
	public static Bitmap getBitmapByPath(String filePath, int scaleWidth) {
		Bitmap bt = null;
		if (TextUtils.isEmpty(filePath)) {
			return bt;
		}
		int degree = getDegree(filePath);
		try {
			Options outOptions = new Options();
			// First pass reads only the size into outWidth and outHeight; no pixels are allocated.
			outOptions.inJustDecodeBounds = true;
			outOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(filePath, outOptions);

			// For 90/270 the thumbnail is shown turned, so the turned sides set the sample.
			int height_bt = degree == 90 || degree == 270 ? outOptions.outWidth : outOptions.outHeight;
			int width_bt = degree == 90 || degree == 270 ? outOptions.outHeight : outOptions.outWidth;

			// Keeps the aspect ratio: 4000x3000 to width 400 gives 300. A scaleWidth of 0 makes
			// the division below throw ArithmeticException, caught below, so null is returned.
			int nowheight = scaleWidth * height_bt / width_bt;

			outOptions.outWidth = scaleWidth;
			outOptions.outHeight = nowheight;

			// The larger whole ratio becomes the sample factor: 4000x3000 to 400 gives 10 and 10,
			// so 10; the decoder then uses a power of two no larger than this.
			int w_s = width_bt / scaleWidth;
			int h_s = height_bt / nowheight;
			if (w_s > h_s) {
				outOptions.inSampleSize = w_s;
			} else {
				outOptions.inSampleSize = h_s;
			}

			outOptions.inJustDecodeBounds = false;
			outOptions.inPurgeable = true;
			outOptions.inInputShareable = true;
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bt = BitmapFactory.decodeFile(filePath, outOptions);
			bt = Bitmap.createBitmap(bt, 0, 0, outOptions.outWidth,
					outOptions.outHeight, matrix, true);

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return bt;
	}

	/**
	 * @description 按最大宽高加载图片，并按拍摄角度旋转
	 * @param localImagePath
	 * @param maxWidth 最大不超过长
	 * @param maxHeight 不超过宽
	 * @return
	 */
	public static Bitmap getBitmapByWidthHeight(String localImagePath,int maxWidth,int maxHeight)
	{
		Bitmap bt = null;
		if(TextUtils.isEmpty(localImagePath)){
			return bt;
		}
		int degree = getDegree(localImagePath);
		try 
		{
			Options outOptions = new Options();
			outOptions.inJustDecodeBounds = true;
			outOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(localImagePath, outOptions);
			// Raise the factor while one more step still leaves both sides at least the box:
			// 4000x3000 into 800x600 passes at 5 (800, 600) and fails at 6, so scale is 5. For 90
			// or 270 the raw sides are tested against the swapped box.
			int scale = 1;
			if(degree==90||degree==270){
				while((outOptions.outWidth/(scale+1))>=maxHeight&&(outOptions.outHeight/(scale+1))>=maxWidth){
					scale++;
				}
			}else{
				while((outOptions.outWidth/(scale+1))>=maxWidth&&(outOptions.outHeight/(scale+1))>=maxHeight){
					scale++;
				}
			}
			outOptions.inJustDecodeBounds = false;
			outOptions.inPurgeable = true;
			outOptions.inInputShareable = true;
			outOptions.inSampleSize = scale;
			bt = BitmapFactory.decodeFile(localImagePath, outOptions);
			
			if(degree==90||degree==270){
				int mm = maxWidth;
				maxWidth = maxHeight;
				maxHeight = mm;
			}
			// The smaller ratio fits both sides inside the box: a decoded 1000x750 into 800x600
			// gives 0.8 either way.
			float sw = (float)maxWidth/bt.getWidth();
			float sh = (float)maxHeight/bt.getHeight();
			// 取较小的缩放比例
			if(!(sw>sh)){
				sh = sw;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			matrix.postScale(sh, sh);
			bt = Bitmap.createBitmap(bt,0,0,
					bt.getWidth(),bt.getHeight(),matrix,true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bt;
	}
	
	
	/**
	 * @description 获取角度
	 * @param filePath
	 * @return
	 */
	public static int getDegree(String filePath) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			// A missing tag reads as 1, normal; it and the mirrored orientations all map to 0.
			int v = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			switch (v) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * @description 按拍摄角度旋转图片并写回原文件，再按目标宽重新加载
	 * @param filePath
	 * @param scaleWidth
	 * @return
	 */
	public static Bitmap changeBitmap(String filePath, int scaleWidth) {
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(filePath)) {
			return bitmap;
		}
		int degree = getDegree(filePath);
		Options outOptions = new Options();
		outOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		outOptions.inJustDecodeBounds = false;
		outOptions.inPurgeable = true;
		outOptions.inInputShareable = true;
		// Full-size decode, so the file written back keeps its pixel size; this method has no
		// catch, so decode failures reach the caller.
		outOptions.inSampleSize = 1;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);

		bitmap = BitmapFactory.decodeFile(filePath, outOptions);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0,
				outOptions.outWidth, outOptions.outHeight, matrix, true);
		File f = new File(filePath);
		ImageUtil.saveBmpToSdcard(bitmap, f.getParent(), f.getName());

		int height_bt = bitmap.getHeight();
		int width_bt = bitmap.getWidth();

		// Same sampling as getBitmapByPath, but from the rotated size; the last decode reads the
		// file just rewritten, so it needs no further rotation.
		int nowheight = scaleWidth * height_bt / width_bt;

		int w_s = width_bt / scaleWidth;
		int h_s = height_bt / nowheight;
		if (w_s > h_s) {
			outOptions.inSampleSize = w_s;
		} else {
			outOptions.inSampleSize = h_s;
		}
		bitmap = BitmapFactory.decodeFile(filePath, outOptions);
		return bitmap;
	}
}
