/*
 * File helpers for note attachments: copying and recursively deleting folders, measuring sizes,
 * turning a folder into an AttachmentModel tree, and sorting files by extension. getLatestImageId
 * and getPathFromUri query MediaStore and need the Context given to the constructor; every other
 * method is static. getFileList combines getFileSize, formatFileSize and getDirType for each
 * entry. The extension checks all go through getFileType and contains.
 */
package com.solvatro.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.solvatro.model.AttachmentModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 文件操作工具类
 */
public class FileUtil {
	/** 附件类型：音频 */
	private static final String TYPE_AUDIO = "0";
	/** 附件类型：视频 */
	private static final String TYPE_VIDEO = "1";
	/** 附件类型：照片 */
	private static final String TYPE_PHOTO = "2";
	/** 附件类型：其它 */
	private static final String TYPE_OTHER = "3";

	/**
	 * Extensions are listed without the dot; contains compares them ignoring case.
	 */
	private static final String[] AUDIO_TYPES = { "amr", "mp3", "wav", "aac", "m4a", "ogg", "mid", "midi", "wma", "3gpp" };
	private static final String[] VIDEO_TYPES = { "3gp", "mp4", "avi", "mkv", "mov", "rmvb", "rm", "wmv", "flv", "mpeg", "mpg", "webm" };
	private static final String[] IMAGE_TYPES = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	private Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	/**
	 * 媒体库中最新一张图片的_id，没有时为0
	 * @return
	 */
	public int getLatestImageId() {
		int id = 0;
		// Sorting by _ID in descending order puts the most recently inserted image first, so only
		// the first row is read.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, null, null,
				MediaStore.Images.Media._ID + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// id stays 0 when the cursor is null or the table is empty.
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * 把content://或file://的Uri转为文件路径，取不到时为null
	 * @param uri
	 * @return
	 */
	public String getPathFromUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				// getColumnIndex gives -1 when the provider has no DATA column, which leaves path
				// null.
				if (index != -1) {
					path = cursor.getString(index);
				}
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 复制整个目录（含子目录）
	 * @param sourceDir
	 * @param targetDir
	 */
	public static void copyDirectiory(String sourceDir, String targetDir) {
		File source = new File(sourceDir);
		File target = new File(targetDir);
		// The target is created even when the source is missing or not a folder; listFiles then
		// returns null and nothing is copied.
		if (!target.exists()) {
			target.mkdirs();
		}
		File[] files = source.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			File dest = new File(target, file.getName());
			if (file.isDirectory()) {
				// Subfolders recurse under the same name, keeping the tree's shape. copyFile only
				// logs a failed file, and the walk goes on.
				copyDirectiory(file.getAbsolutePath(), dest.getAbsolutePath());
			} else {
				copyFile(file, dest);
			}
		}
	}

	/**
	 * 把输入流写入 dir/fileName，并关闭输入流
	 * @param in
	 * @param dir
	 * @param fileName
	 * @throws IOException
	 */
	public static void copyFile(InputStream in, String dir, String fileName) throws IOException {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		OutputStream out;
		try {
			out = new FileOutputStream(new File(dirFile, fileName));
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			// Copies in 8 KB chunks until read returns -1, replacing any existing file of that
			// name.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * 复制单个文件，失败时返回false
	 * @param sourceFile
	 * @param targetFile
	 * @return
	 */
	public static boolean copyFile(File sourceFile, File targetFile) {
		try {
			File parent = targetFile.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// A target with no parent is written relative to ".", the process working directory.
			copyFile(new FileInputStream(sourceFile), parent == null ? "." : parent.getPath(),
					targetFile.getName());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除目录及其中全部内容
	 * @param path
	 * @return
	 */
	public static boolean deleteDirectory(String path) {
		return delete(new File(path));
	}

	/**
	 * 删除文件（为目录时连同内容一起删除）
	 * @param path
	 * @return
	 */
	public static boolean deleteFiles(String path) {
		return delete(new File(path));
	}

	/**
	 * Deletes depth first, because File.delete fails on a folder that still has entries. Returns
	 * false for a missing path; otherwise the result is only that of the top-level delete.
	 */
	private static boolean delete(File file) {
		if (!file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					delete(f);
				}
			}
		}
		return file.delete();
	}

	/**
	 * 文件大小的显示文本，如 512B、1.2K、3.4M、1.0G
	 * @param fileSize
	 * @return
	 */
	public static String formatFileSize(long fileSize) {
		DecimalFormat df = new DecimalFormat("0.0");
		// Steps are powers of 1024 with one decimal, e.g. 512 gives "512B", 1536 gives "1.5K",
		// 1048576 gives "1.0M". The decimal separator follows the default locale.
		if (fileSize < 1024) {
			return fileSize + "B";
		} else if (fileSize < 1024 * 1024) {
			return df.format(fileSize / 1024.0) + "K";
		} else if (fileSize < 1024 * 1024 * 1024) {
			return df.format(fileSize / 1024.0 / 1024.0) + "M";
		} else {
			return df.format(fileSize / 1024.0 / 1024.0 / 1024.0) + "G";
		}
	}

	/**
	 * 目录下所有文件大小之和
	 * @param dir
	 * @return
	 */
	public static long getDirSize(File dir) {
		// Null or missing paths count 0, a plain file gives its length, and a folder sums its
		// contents recursively.
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getDirSize(f);
			}
		}
		return size;
	}

	/**
	 * 文件大小；为目录时是其中所有文件大小之和
	 * @param file
	 * @return
	 */
	public static long getFileSize(File file) {
		return getDirSize(file);
	}

	/**
	 * 把目录中的每一项加入列表：new AttachmentModel(名称, 路径, type, null)，并填入大小；
	 * 子目录的内容作为其子项，子项类型按目录名（audio、video、photo，其它为"3"）
	 * @param dir
	 * @param list
	 * @param type
	 */
	public static void getFileList(File dir, List<AttachmentModel> list, String type) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Every entry, file or folder, takes the caller's type; only the children of a
			// subfolder get a type from that subfolder's name.
			AttachmentModel model = new AttachmentModel(file.getName(),
					file.getAbsolutePath(), type, null);
			// For a folder this is the total of everything beneath it.
			model.fileSize = formatFileSize(getFileSize(file));
			if (file.isDirectory()) {
				List<AttachmentModel> children = new ArrayList<AttachmentModel>();
				getFileList(file, children, getDirType(file.getName()));
				model.childAttachmentModel = children;
			}
			list.add(model);
		}
	}

	private static String getDirType(String dirName) {
		// Folder names must equal the FilePaths constants exactly, case included; any other name
		// gives "3".
		if (FilePaths.AUDIOPATH.equals(dirName)) {
			return TYPE_AUDIO;
		} else if (FilePaths.VIDEOPATH.equals(dirName)) {
			return TYPE_VIDEO;
		} else if (FilePaths.PHOTOPATH.equals(dirName)) {
			return TYPE_PHOTO;
		}
		return TYPE_OTHER;
	}

	/**
	 * 按扩展名取MIME类型，未知时为通配类型
	 * @param fileName
	 * @return
	 */
	public static String getMIMEType(String fileName) {
		String type = null;
		String end = getFileType(fileName);
		if (end.length() > 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
		}
		if (type == null) {
			type = "*/*";
		}
		return type;
	}

	/**
	 * 文件扩展名（小写，不含"."），没有时为""
	 * @param path
	 * @return
	 */
	public static String getFileType(String path) {
		if (path == null) {
			return "";
		}
		// Only the last path segment counts, so "dir.v2/readme" gives "". A name ending in a dot
		// gives "", while ".nomedia" gives "nomedia".
		String name = new File(path).getName();
		int dot = name.lastIndexOf(".");
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * 是否图片扩展名
	 * @param type
	 * @return
	 */
	public static boolean isImage(String type) {
		// Takes an extension, not a path, unlike the audio and video checks below.
		return contains(IMAGE_TYPES, type);
	}

	/**
	 * 是否音频文件
	 * @param path
	 * @return
	 */
	public static boolean isAudioFileStyle(String path) {
		return contains(AUDIO_TYPES, getFileType(path));
	}

	/**
	 * 是否视频文件
	 * @param path
	 * @return
	 */
	public static boolean isVedioFileStyle(String path) {
		return contains(VIDEO_TYPES, getFileType(path));
	}

	/**
	 * 文件名是否不以"."开头
	 * @param path
	 * @return
	 */
	public static boolean noPointStartFile(String path) {
		// Hidden names such as ".nomedia" return false.
		return !new File(path).getName().startsWith(".");
	}

	private static boolean contains(String[] types, String type) {
		if (type == null) {
			return false;
		}
		for (String t : types) {
			if (t.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
}
