/*
 * Lets the user browse external storage and pick a file, returning its path to the caller.
 * Browsing starts at the storage root. refreshFiles lists the folder in currentPath through
 * getFiles, which puts directories first and then sorts by name, and binds the result to a new
 * FileAdapter. Tapping a directory descends into it, and tapping a file returns its path as the
 * attachPath extra with RESULT_OK. Back climbs one level at a time until the root, where it
 * cancels. currentPath is the state shared by the tap listener, the Back key and refreshFiles.
 */
package com.solvatro.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.adapter.FileAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 导入附件界面 用于导入SD卡里面的其它类型文件到软件里 */
public class FileManagementActivity extends BaseActivity {
	private ListView fileListView;
	private TextView filePath;
	private String currentPath;
	private WelApplication application;
	/**
	 * Holds the entries in display order, so a list position indexes it directly.
	 */
	private List<File> fileList = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);
		application = (WelApplication) this.getApplication();
		application.addActivityToStack(this);
		RelativeLayout topLayout = (RelativeLayout)this.findViewById(R.id.filesTopLayout);
		topLayout.setBackgroundColor(Color.WHITE);

		// 获取根路径
		currentPath = FileManagementActivity.getSDPath();
		Intent it = getIntent();
		it.getExtras();
		fileListView = (ListView) findViewById(R.id.fileListView);
		filePath = (TextView) findViewById(R.id.file_path);

		try {
			refreshFiles(currentPath);
		} catch (NullPointerException e) {
			this.finish();
		}

		fileListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					                int position, long id) {
				// This lookup works because the adapter was built from this same list object.
				File currentFile = fileList.get(position);

				if (currentFile.isDirectory()) {
					currentPath = currentFile.getPath();
					refreshFiles(currentPath);
				} else {
					Intent it = new Intent();
					it.putExtra("attachPath", currentFile.getPath());
					// The result is set before finish so the caller receives the path.
					FileManagementActivity.this.setResult(Activity.RESULT_OK, it);
					FileManagementActivity.this.finish();
				}
			}
		});

	}

	// 实现返回功能
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: if the root is /sdcard, Back at /sdcard/Music moves to /sdcard, and a
			// second Back there matches the root and returns RESULT_CANCELED.
			if(Environment.getExternalStorageDirectory().toString().equals(currentPath)){
				this.setResult(RESULT_CANCELED);
				this.finish();
			}else{
				File file = new File(currentPath);
				currentPath = file.getParent();
				refreshFiles(currentPath);
				filePath.setText(currentPath);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//刷新显示内容
	public void refreshFiles(String currentPath) {
		//获取文件内容
		List<File> fileList_tmp = getFiles(currentPath);
		
		// On null, the previous list and path label stay on screen.
		if (fileList_tmp != null) {
			fileList.clear();
			fileList = fileList_tmp;
			FileAdapter mAdapter = new FileAdapter(this, fileList);
			fileListView.setAdapter(mAdapter);
			filePath.setText(currentPath);
		}
	}

	//获取目录下的文件列表
	public static List<File> getFiles(String path) {
		List<File> fileList = null;
		File f = new File(path);
		if (f == null) {
			return null;
		} else {
			// listFiles gives null for a path that is not a readable directory. That case, like an
			// empty folder, yields an empty unsorted list.
			File[] files = f.listFiles();
			fileList = new ArrayList<File>();
			if (files != null && files.length > 0) {
				for (File file : files) {
					fileList.add(file);
				}
			}else{//文件夹内容为空
				return fileList;
			}

			// 排序
			Collections.sort(fileList, new FileComparator());

			return fileList;
		}
	}

	//排序
	static class FileComparator implements Comparator<File> {
		public int compare(File file1, File file2) {

			// Only the sign of these results matters. Names compare with String.compareTo, which
			// is case-sensitive: a folder Photos and files a.txt and B.txt sort as Photos, B.txt,
			// a.txt.
			if (file1.isDirectory() && !file2.isDirectory()) {
				return -1000;
			} else if (!file1.isDirectory() && file2.isDirectory()) {
				return 1000;
			} else {
				return file1.getName().compareTo(file2.getName());
			}
		}
	}

	//获取SD卡根路径
	public static String getSDPath() {//判断SD卡是否存在
		// The literal mounted is the value of Environment.MEDIA_MOUNTED.
		boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");
		String sdDir = "";

		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory()+"";
		} else {
			sdDir = Environment.getExternalStorageDirectory().toString();
		}

		return sdDir;
	}

	
	protected void onDestroy() {
		super.onDestroy();
		application.finishActivity(this);
	}
}
