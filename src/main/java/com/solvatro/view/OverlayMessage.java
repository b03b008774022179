package com.solvatro.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvatro.note.R;

/**
 * Show User Message
 *
 */
public class OverlayMessage {
	
	/**
	 * All state is static and shared: the TextView is inflated once and reused until destroy().
	 */
	private static WindowManager mWindowManager;
	
	private static TextView mDialogText;
	
	private static boolean mReady;
	
	private static Handler mHandler;
	
	private static Context mcontext;
	
	private static OverlayMessage INSTANCE = new OverlayMessage();
	private boolean mShowing;
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	
	private OverlayMessage() {
		
	}
	
	public static OverlayMessage getInstance(Context context) {
		mcontext = context;
		init(0,0,Gravity.CENTER);
		return INSTANCE;
	}

	public static OverlayMessage getInstance(final Context context,final int x, final int y, final int gravity) {
		mcontext = context;
		init(x,y,gravity);
		return INSTANCE;
	}	
	
	public static void init(final int x, final int y, final int gravity){
		mWindowManager = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
		if (mDialogText == null) {
			mDialogText = (TextView) ((LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_overlay_message, null);
		}
		mDialogText.setVisibility(View.INVISIBLE);
		// The overlay is added to the window only in this branch. mHandler starts null and
		// destroy() sets it back to null, so this branch runs on the first init and the first init after destroy().
		// new Handler() needs a thread with a Looper.
		if (mHandler == null) {
			mHandler = new Handler();
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					mReady = true;
					// Not focusable and not touchable, so the overlay never takes input away from
					// the window below.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
									WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
									WindowManager.LayoutParams.TYPE_APPLICATION,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
									PixelFormat.TRANSLUCENT);
					if (mcontext != null) {
						lp.packageName = mcontext.getPackageName();
					}
					lp.x = x;
					lp.y = y;
					lp.gravity = gravity;
					if (mDialogText != null) {
						mWindowManager.addView(mDialogText, lp);
					}
				}
			});
		}
	}
	
	/**
	 * Display text
	 * @param text
	 */
	public void ShowMessage(String text){
		if (mDialogText != null && mHandler != null && mRemoveWindow != null) {
			mDialogText.setVisibility(View.VISIBLE);
			mDialogText.setText(text);
			// Each call restarts the 900 ms timer, so the text hides 900 ms after the last
			// message.
			mHandler.removeCallbacks(mRemoveWindow);
			mHandler.postDelayed(mRemoveWindow, 900);			
		}		
	}

	/**
	 * Display text
	 * @param text, x coordinate, y coordinate, text display gravity
	 */
	public void ShowMessage(String text, int x,int y,int gravity){
		if (mDialogText != null && mHandler != null && mRemoveWindow != null) {
			mDialogText.setVisibility(View.VISIBLE);
			mDialogText.setText(text);
			// p is null until the view is attached to a window. In that case the text is set but
			// no hide is scheduled.
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) mDialogText.getLayoutParams();
			if(p!=null){
				p.x = x;
				p.y = y;
				p.gravity =gravity;
				mWindowManager.updateViewLayout(mDialogText, p);
				mHandler.removeCallbacks(mRemoveWindow);
				mHandler.postDelayed(mRemoveWindow, 900);
			}
		}		
	}
	
	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}
	
	/**
	 * Hides rather than removes, so the attached view can be reused by the next message.
	 */
	private void removeWindow() {
		if (mDialogText != null) {
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Errors from removeView, such as the view not being attached, are ignored. All static state
	 * is cleared, so getInstance must run again before the next message.
	 */
	public void destroy() {
		try {
			if (mWindowManager != null && mDialogText != null && mDialogText != null) {
				mWindowManager.removeView(mDialogText);
			}
		} catch (Exception e) {
		}
		mDialogText = null;
		mWindowManager = null;
		mReady = false;
		mHandler = null;
		mcontext = null;		
	}
}
