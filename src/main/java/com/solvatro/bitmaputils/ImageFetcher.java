/*
 * Loads remote images into ImageViews. loadImage runs on the UI thread and shows a memory-cache
 * hit at once. On a miss it records the view's URL in mPending, shows the loading image and queues
 * a task on a shared pool of three daemon threads. The task waits while work is paused, reads the
 * disk file or downloads it, decodes it scaled by a power of two, caches it and posts back to the
 * main thread. There the bitmap is set only if mPending still maps that view to the same URL;
 * setPauseWork and setExitTasksEarly steer waiting tasks through mPauseWorkLock.
 */
package com.solvatro.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 简单的网络图片加载：先查内存缓存，再在后台线程查磁盘缓存或下载，按imageSize缩小解码后回到UI线程显示
 */
public class ImageFetcher {

	/**
	 * Static, so every fetcher shares these three threads; daemon threads don't keep the process
	 * alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageFetcher");
			t.setDaemon(true);
			return t;
		}
	});

	private Context mContext;
	private int mImageSize;
	private int mLoadingImage;
	private ImageCache mImageCache;
	/**
	 * volatile because the UI thread sets it and pool threads also read it outside the lock.
	 */
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	/**
	 * Bound to the main looper, so results are applied on the UI thread whichever thread posts
	 * them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/** 每个ImageView当前要显示的地址，UI线程读写 */
	private Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		// Without this call loadImage skips the memory cache, and fetch names disk files by the
		// URL's hashCode in the cache directory.
		mImageCache = new ImageCache(cacheParams);
	}

	public void setLoadingImage(int resId) {
		// 0 means no placeholder; loadImage then leaves whatever the view already shows.
		mLoadingImage = resId;
	}

	public void setImageSize(int size) {
		mImageSize = size;
	}

	/**
	 * 把url对应的图片显示到imageView，在UI线程调用
	 */
	public void loadImage(Object data, final ImageView imageView) {
		if (data == null) {
			return;
		}
		// Any data object is keyed by its string form.
		final String url = String.valueOf(data);
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			// Clearing the pending entry makes a task still running for this view drop its result
			// instead of overwriting the cached image.
			mPending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Binding the same view to the same URL again while it loads queues no second task.
		if (url.equals(mPending.get(imageView))) {
			return; // 已在加载
		}
		// Replacing the entry retargets the view; a task started for its old URL then finds a
		// different URL and does not set its bitmap.
		mPending.put(imageView, url);
		if (mLoadingImage != 0) {
			imageView.setImageResource(mLoadingImage);
		}
		// Captured now, so a later setImageSize only affects tasks queued after it.
		final int size = mImageSize;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = fetch(url, size);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 这期间ImageView可能已被回收给别的地址用
						if (url.equals(mPending.get(imageView))) {
							mPending.remove(imageView);
							// A failed load leaves the placeholder or earlier image in place.
							if (result != null) {
								imageView.setImageBitmap(result);
							}
						}
					}
				});
			}
		});
	}

	/** 后台线程：等暂停结束，取磁盘缓存或下载，再解码 */
	private Bitmap fetch(String url, int size) {
		// Waits until setPauseWork(false) or setExitTasksEarly calls notifyAll; the loop checks
		// both flags again after each wakeup.
		synchronized (mPauseWorkLock) {
			while (mPauseWork && !mExitTasksEarly) {
				try {
					mPauseWorkLock.wait();
				} catch (InterruptedException e) {
					// An interrupt abandons the task with no image.
					return null;
				}
			}
		}
		// Checked again after the wait, so tasks released by setExitTasksEarly(true) return
		// without downloading.
		if (mExitTasksEarly) {
			return null;
		}
		File file = mImageCache != null ? mImageCache.getDiskCacheFile(url)
				: new File(mContext.getCacheDir(), String.valueOf(url.hashCode()));
		// An existing file is reused without a network request; only a missing file triggers a
		// download, and a failed download ends with null.
		if (!file.exists() && !download(url, file)) {
			return null;
		}
		Bitmap bitmap = decodeScaled(file.getAbsolutePath(), size);
		if (bitmap == null) {
			// A file that doesn't decode is removed, so the next request downloads it again
			// instead of failing from the disk copy.
			file.delete(); // 不是图片，下次重新下载
		} else if (mImageCache != null) {
			mImageCache.addBitmapToMemCache(url, bitmap);
		}
		return bitmap;
	}

	/** 下载到临时文件，完成后改名为缓存文件 */
	private boolean download(String url, File file) {
		// The thread ID in the temp name keeps two pool threads fetching the same URL from writing
		// one file. Only a complete download is renamed into place, so readers never see a partial
		// file.
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 counts as failure and leaves no file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Closed before the rename so all bytes are written; setting it to null keeps the
			// finally block from closing it again.
			out.close();
			out = null;
			// If the rename fails, the download counts as failed.
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
			// Runs on every path; after a successful rename the temp path no longer exists,
			// otherwise this removes the partial file.
			tmp.delete();
		}
	}

	/** 按不小于size的最大2的幂次缩小解码 */
	private static Bitmap decodeScaled(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// First pass reads only the dimensions into outWidth and outHeight, without allocating
		// pixels.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (size > 0) {
			// Doubles the sample while both halved sides stay at least size; for example,
			// 1600x1200 with size 300 passes at 800x600 (sample 2) and 400x300 (sample 4), then
			// fails at 200x150, so it decodes at 400x300. A size of 0 or less decodes at full
			// resolution.
			while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		// Returns null when the file isn't a decodable image, which fetch uses to delete it.
		return BitmapFactory.decodeFile(path, options);
	}

	/** 为true时未开始的任务直接放弃 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Also releases paused tasks, so they see the exit flag and return.
		setPauseWork(false);
	}

	/** 为true时后台任务暂停（如列表快速滑动时） */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes waiting tasks only when resuming; pausing needs no signal, because tasks
				// check the flag before they start work.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/** 磁盘缓存在下载完成时已写好，这里没有待写的内容 */
	public void flushCache() {
	}

	public void closeCache() {
		if (mImageCache != null) {
			// Does nothing when addImageCache was never called.
			mImageCache.close();
		}
	}
}
