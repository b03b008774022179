/*
 * Puts an AudioRecordView in an AlertDialog with Done, Hide and Cancel buttons and sends each
 * outcome to the caller's Handler as a DataUtil.AUDIO_RECORD message with type and audioname in
 * its Bundle. Done and Cancel stop the recorder, saving or discarding, and send type 1 with the
 * audio name or an empty string. Hide only sends type 2 and leaves recording running. The dialog
 * is built on the first showDialog and reused, so a hidden recording can be shown again.
 */
package com.solvatro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvatro.view.AudioRecordView;
import com.solvatro.util.DataUtil;

/**
 * 录音对话框，内放AudioRecordView。
 * 结果以what=40发给handler：type "1" 录音结束（audioname为空表示不保存），type "2" 隐藏对话框在后台继续录。
 */
public class RecordDialog {

	private Context context;
	private String title;
	private Handler handler;
	private AudioRecordView recordView;
	private DialogInterface.OnKeyListener onKeyListener;

	/**
	 * Null until the first showDialog call.
	 */
	public AlertDialog alert;
	/** 对话框是否正在显示 */
	public boolean isshowing;

	public RecordDialog(Context context, String title, Handler handler, AudioRecordView recordView,
			DialogInterface.OnKeyListener onKeyListener) {
		this.context = context;
		this.title = title;
		this.handler = handler;
		this.recordView = recordView;
		this.onKeyListener = onKeyListener;
	}

	public void showDialog() {
		// 同一个对话框可隐藏后再次显示，录音不中断
		if (alert == null) {
			// Buttons and listeners are attached only here, once; later calls just show the same
			// dialog.
			alert = new AlertDialog.Builder(context).create();
			alert.setTitle(title);
			alert.setView(recordView);
			alert.setOnKeyListener(onKeyListener);
			// Touching outside can't close it, so recording ends only through the buttons or the
			// key listener.
			alert.setCanceledOnTouchOutside(false);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish(true);
				}
			});
			// Dialog buttons close the dialog after their click handler runs, so Hide leaves the
			// recorder running with nothing on screen.
			alert.setButton(DialogInterface.BUTTON_NEUTRAL, "隐藏", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isshowing = false;
					sendMessage("2", null);
				}
			});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish(false);
				}
			});
		}
		alert.show();
	}

	/** 停止录音，save为false时丢弃录音 */
	private void finish(boolean save) {
		// Marks the view stopped before stopRecorder is called; save decides there whether the
		// recording is kept.
		recordView.setIsstop(true);
		recordView.stopRecorder(save);
		isshowing = false;
		// The name is read after stopRecorder returns; a cancelled recording sends an empty
		// string, not null.
		sendMessage("1", save ? recordView.getAudioName() : "");
	}

	/**
	 * A new Message and Bundle on each call, so each outcome reaches the handler as its own
	 * message.
	 */
	private void sendMessage(String type, String audioname) {
		Message msg = new Message();
		msg.what = DataUtil.AUDIO_RECORD;
		Bundle bd = new Bundle();
		bd.putString("type", type);
		bd.putString("audioname", audioname);
		msg.setData(bd);
		handler.sendMessage(msg);
	}

	public boolean isIsshowing() {
		return isshowing;
	}

	public void setIsshowing(boolean isshowing) {
		this.isshowing = isshowing;
	}
}
