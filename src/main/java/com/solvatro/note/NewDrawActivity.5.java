package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dialog.RecordDialog;
import com.solvatro.view.AudioRecordView;
import com.solvatro.view.LoadingView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		View.OnTouchListener, MyNote.NoteViewListener {
	private LoadingView loadingView = null;
	/**
	 * EditText的滚动y值
	 */
	public int editTextScrolly = 0;
	/**
	 * TuYa的滚动y
	 */
	private boolean istuyaScrolly = false;
	private int tuyaScrolly = 0;


	public boolean isScrolly = false;
	/**
	 * 笔记内容EditText
	 */
	private MyNote editContent;

	/**
	 * 涂鸦管理
	 */
	private TuYa tuya;

	private RecordDialog addRecord;

	/**
	 * AudioRecordView的友好提示
	 */
	private Toast toast_audio = null;

	/**
	 * 延迟监听editText的y轴是否移止
	 */
	Handler handleredittextScrolly = new Handler();
	int maxtime = 0;
	Runnable mRunnableedittextScrolly = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Polls every 10 ms while the EditText still sits at editTextScrolly, for at most 151
			// checks (about 1.5 s); the counter is reset on both exits so the next start gets the
			// full budget.
			if (maxtime > 150) {
				maxtime = 0;
				handleredittextScrolly.removeCallbacks(mRunnableedittextScrolly);
			} else {

				if (editContent.getScrollY() == editTextScrolly) {
					handleredittextScrolly.postDelayed(
							mRunnableedittextScrolly, 10);
					maxtime++;
				} else {
					maxtime = 0;
					istuyaScrolly = true;
					handleredittextScrolly
							.removeCallbacks(mRunnableedittextScrolly);
					// Once the EditText has moved, snap it back to the saved offset and arm the
					// TuYa watcher flag.
					editContent.setScrollY(editTextScrolly);
				}
			}
		}
	};

	/**
	 * 缩放是否完成
	 */
	private boolean suofangscrolly = false;
	int maxtime_s = 0;
	Handler handlersuofangScrolly = new Handler();
	Runnable mRunnablesuofangScrolly = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			suofangscrolly = true;
			if (maxtime_s > 150) {
				maxtime_s = 0;
				handlersuofangScrolly
						.removeCallbacks(mRunnablesuofangScrolly);
			} else {
				// Waits until the EditText has laid out at least one line before
				// checkScrolly(true) runs, polling under the same 151-check limit.
				if (editContent.getLineCount() != 0) {
					suofangscrolly = false;
				}
				if (suofangscrolly) {
					handlersuofangScrolly.postDelayed(
							mRunnablesuofangScrolly, 10);
					maxtime_s++;
				} else {
					maxtime_s = 0;
					handlersuofangScrolly
							.removeCallbacks(mRunnablesuofangScrolly);
					checkScrolly(true);
				}
			}
		}
	};

	/**
	 * 延迟监听TuYa的y轴是否移止
	 */
	Handler handlertuyaScrolly = new Handler();
	int maxtime_y = 0;
	Runnable mRunnabletuyaScrolly = new Runnable() {

		@Override
		public void run() {
			if (maxtime_y > 150) {
				maxtime_y = 0;
				handlertuyaScrolly.removeCallbacks(mRunnabletuyaScrolly);
			} else {

				// Polling continues only while the flag is set and TuYa has not left tuyaScrolly;
				// the flag is set back to true on exit so a later post polls again.
				if (tuya.getScrollY() != tuyaScrolly) {
					istuyaScrolly = false;
				}
				if (istuyaScrolly) {
					handlertuyaScrolly.postDelayed(mRunnabletuyaScrolly, 10);
					maxtime_y++;
				} else {
					maxtime_y = 0;
					istuyaScrolly = true;
					handlertuyaScrolly.removeCallbacks(mRunnabletuyaScrolly);
					viewChangeScroll();
				}
			}
		}
	};

	/**
	 * 延迟监听EditText的y轴是否移止
	 */
	Handler handlerScrolly = new Handler();
	int maxtime_m = 0;
	Runnable mRunnableScrolly = new Runnable() {

		@Override
		public void run() {
			if (maxtime_m > 150) {
				maxtime_m = 0;
				handlerScrolly.removeCallbacks(mRunnableScrolly);
			} else {

				// Any movement away from editTextScrolly ends the wait and triggers
				// viewChangeScroll().
				if (editContent.getScrollY() != editTextScrolly) {
					isScrolly = false;
				}
				if (isScrolly) {
					handlerScrolly.postDelayed(mRunnableScrolly, 10);
					maxtime_m++;
				} else {
					maxtime_m = 0;
					isScrolly = true;
					handlerScrolly.removeCallbacks(mRunnableScrolly);
					viewChangeScroll();
				}
			}
		}
	};

	public AudioRecordView.addMyTextChange audiolistener = new AudioRecordView.addMyTextChange() {

		@Override
		public void change(String time) {
			// Timer ticks can arrive before the audio views are assigned; such ticks are dropped.
			try {
				audio_tv.setText(time);
				if (addRecord != null) {
					if (toast_audio != null) {
						if (!addRecord.isIsshowing()) {
							toast_audio.show();
						} else {
							audio_view.setVisibility(View.INVISIBLE);
						}
					}
				}
			} catch (NullPointerException e) {
				// views not ready yet; ignore this tick
			}
		}
	};

	Timer t = null;
	TimerTask task = null;
	/**
	 * Shows the toast only while the record dialog is hidden; otherwise the audio view is hidden
	 * instead.
	 */
	Handler handleraudio = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (addRecord != null) {
				if (toast_audio != null) {
					if (!addRecord.isIsshowing()) {
						toast_audio.show();
					} else {
						audio_view.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

	};

	DialogInterface.OnKeyListener dialoglistener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// A zero repeat count makes a held back key act once; returning true consumes the key
			// so the dialog does not apply its default back handling.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				if (addRecord.isshowing) {
					if (addRecord != null) {
						createaudio();

						tvsetMargin();
						startTimerAudio();
						audio_window_tv.setVisibility(View.VISIBLE);
						addRecord.alert.cancel();
						addRecord.setIsshowing(false);
						toast_audio.show();
						audio_view.setVisibility(View.VISIBLE);
					}
					return true;
				}

			}
			return false;
		}
	};
	private View audio_view;
	private TextView audio_tv;
	private TextView audio_window_tv;
	private MotionEvent event;

}
