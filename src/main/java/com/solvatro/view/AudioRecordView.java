/*
 * A horizontal "mm:ss" display that records the microphone as AMR-NB into audioDir. showRecord
 * resets the count, names the file from the current time, starts MediaRecorder and schedules
 * timeRunnable. timeRunnable runs every second, advances the display and notifies the listener.
 * stopRecorder cancels the timer, stops and releases the recorder, and can delete the file.
 * isstop, seconds, recorder and audioName pass state between these steps, all on the thread that
 * built the view.
 */
package com.solvatro.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvatro.note.R;
import com.solvatro.util.FilePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音界面：用MediaRecorder把声音录到指定目录，并显示已录的分:秒
 */
public class AudioRecordView extends LinearLayout {

	/**
	 * Set only by the three-argument constructor, and showRecord builds its File from it, so
	 * recording needs that constructor.
	 */
	private String audioDir;
	/** 目录不存在时是否创建 */
	private boolean mkdirs;
	private TextView minView;
	private TextView secondsView;
	private MediaRecorder recorder;
	/** 本次录音的文件名（不含目录） */
	private String audioName = "";
	private boolean isstop = true;
	private int seconds = 0;
	private addMyTextChange listener;
	/**
	 * Created on the constructing thread's looper, so timeRunnable runs on that thread.
	 */
	private Handler handler = new Handler();

	/** 录音时间变化的监听 */
	public interface addMyTextChange {
		public void change(String time);
	}

	public AudioRecordView(Context context) {
		super(context);
		initView(context);
	}

	public AudioRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AudioRecordView(Context context, String audioDir, boolean mkdirs) {
		super(context);
		this.audioDir = audioDir;
		this.mkdirs = mkdirs;
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		// 20 dp of padding converted to pixels with the screen density.
		int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		minView = newTimeText(context, "00");
		minView.setId(R.id.AudioRecord_MinView);
		secondsView = newTimeText(context, "00");
		secondsView.setId(R.id.AudioRecord_SecondsView);
		addView(minView);
		addView(newTimeText(context, ":"));
		addView(secondsView);
	}

	private TextView newTimeText(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		tv.setText(text);
		return tv;
	}

	public void addListener(addMyTextChange listener) {
		this.listener = listener;
	}

	/**
	 * 开始录音并计时
	 */
	public void showRecord() {
		seconds = 0;
		showTime();
		File dir = new File(audioDir);
		if (mkdirs && !dir.exists()) {
			dir.mkdirs();
		}
		// The name has one-second resolution, so two recordings started within the same second get
		// the same name.
		audioName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + FilePaths.DRAWACTIVITY_LUYIN_SUFFIX;
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(new File(dir, audioName).getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// 没录成，不留文件名
			recorder.release();
			recorder = null;
			// Clearing the name means a later stopRecorder(false) has nothing to delete and
			// getAudioName returns "".
			audioName = "";
			return;
		}
		isstop = false;
		// Removing first keeps a second showRecord from starting a second timer chain.
		handler.removeCallbacks(timeRunnable);
		// The first tick comes after one second, moving the display from 00:00 to 00:01.
		handler.postDelayed(timeRunnable, 1000);
	}

	private Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			// A tick already queued when recording stops ends here without posting another.
			if (isstop) {
				return;
			}
			seconds++;
			String time = showTime();
			if (listener != null) {
				listener.change(time);
			}
			handler.postDelayed(this, 1000);
		}
	};

	/** 刷新分、秒显示，返回"分:秒" */
	private String showTime() {
		// 125 seconds gives "02" and "05", shown as 02:05.
		String min = String.format("%02d", seconds / 60);
		String sec = String.format("%02d", seconds % 60);
		minView.setText(min);
		secondsView.setText(sec);
		return min + ":" + sec;
	}

	/**
	 * 停止录音
	 * @param save false时删除已录的文件
	 */
	public void stopRecorder(boolean save) {
		isstop = true;
		handler.removeCallbacks(timeRunnable);
		if (recorder != null) {
			try {
				// stop throws when called too soon after start with no data recorded; it is caught
				// so that release still runs.
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
		if (!save && audioName.length() > 0) {
			// Only deletes when a recording set a name; with save true the file and its name are
			// kept for getAudioName.
			new File(audioDir, audioName).delete();
			audioName = "";
		}
	}

	public boolean isIsstop() {
		return isstop;
	}

	public void setIsstop(boolean isstop) {
		// Only changes the flag: true ends the timer chain at its next tick but leaves the
		// recorder running.
		this.isstop = isstop;
	}

	/** 本次录音的文件名 */
	public String getAudioName() {
		return audioName;
	}
}
