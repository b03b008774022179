/*
 * Two-level cache used by ImageFetcher: an in-memory LruCache of decoded bitmaps bounded in
 * kilobytes, and a disk directory where each URL maps to a file named by its MD5. The fetcher
 * fills and reads the memory side. This class only names the disk file; the fetcher writes and
 * deletes it. close empties memory and leaves the disk files.
 */
package com.solvatro.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.solvatro.util.MD5Util;

import java.io.File;

/**
 * 图片缓存：内存里一个按KB计大小的LruCache，磁盘上一个目录存下载的原始文件
 */
public class ImageCache {

	private LruCache<String, Bitmap> mMemoryCache;
	private File diskCacheDir;

	/**
	 * 缓存参数
	 */
	public static class ImageCacheParams {
		/** 内存缓存大小，单位KB */
		public int memCacheSize = 5 * 1024;
		public File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			// A subdirectory of the app's cache directory, which the system may clear when storage
			// runs low.
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * 按应用可用内存的百分比设内存缓存大小，如0.5f为一半
		 */
		public void setMemCacheSizePercent(float percent) {
			// maxMemory is in bytes; for example, percent 0.25 with a 64 MB maximum gives 0.25 *
			// 67108864 / 1024 = 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(ImageCacheParams params) {
		diskCacheDir = params.diskCacheDir;
		// Created here so later writes find the directory; download calls mkdirs again before
		// writing.
		diskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in KB to match the capacity unit; for example, a 100x100 ARGB_8888
				// bitmap has 400 row bytes and counts as 400 * 100 / 1024 = 39.
				int kb = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				// Bitmaps under 1 KB still count as 1, so every entry uses some of the budget.
				return kb == 0 ? 1 : kb;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		// Null keys or bitmaps are skipped without error, since LruCache.put rejects nulls.
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 某个地址在磁盘缓存中对应的文件（不一定存在）
	 */
	public File getDiskCacheFile(String key) {
		// Hashing gives a fixed-length file name whatever characters the URL holds, and the same
		// URL always maps to the same file.
		return new File(diskCacheDir, MD5Util.md5(key));
	}

	/** 清空内存缓存，磁盘文件留着下次用 */
	public void close() {
		mMemoryCache.evictAll();
	}
}
