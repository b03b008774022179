/*
 * Decodes a local image on a background thread and hands it back on the main thread. Each call to
 * loadBitmapByPath starts its own thread, which asks GetSuoLueBitmap for a bitmap bounded by the
 * given width and height. It then posts the callback through a main-looper Handler, so the
 * callback may update the ImageView it receives.
 */
package com.solvatro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * 按本地路径异步加载图片：后台线程解码，主线程回调
 */
public class AsyncImageLoaderByPath {
	private Context context;
	/**
	 * Bound to the main looper whichever thread builds the loader, so posted callbacks always run
	 * on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoaderByPath(Context context) {
		this.context = context;
	}

	/**
	 * 按最大宽高在后台解码图片，完成后在主线程回调
	 * @param imagePath 图片路径
	 * @param imageView 回传给回调的ImageView
	 * @param width 最大宽
	 * @param height 最大高
	 * @param callback
	 * @return 始终为null，图片经回调返回
	 */
	public Bitmap loadBitmapByPath(final String imagePath, final ImageView imageView,
			final int width, final int height, final ImageCallback callback) {
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = GetSuoLueBitmap.getBitmapByWidthHeight(imagePath, width, height);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(bitmap, imageView, imagePath);
					}
				});
			}
		}.start();
		// Always null, because the bitmap is not ready yet when this returns; callers must take it
		// from the callback.
		return null;
	}

	/**
	 * 图片加载完成的回调
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, ImageView imageView, String imageUrl);
	}
}
