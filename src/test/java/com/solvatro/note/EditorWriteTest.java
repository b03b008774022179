package com.solvatro.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorWriteTest extends AppTestBase {

	static void stroke(View v, float[][] pts) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pts[0][0], pts[0][1], 0));
		for (int i = 1; i < pts.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, pts[i][0], pts[i][1], 0));
		}
		int n = pts.length - 1;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 20 + 10, MotionEvent.ACTION_UP, pts[n][0], pts[n][1], 0));
	}

	@Test
	public void write() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		settle(1500);
		Intent next;
		MainTab mainTab = null;
		while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().endsWith("MainTab")) {
				mainTab = Robolectric.buildActivity(MainTab.class, next).setup().get();
			}
		}
		settle(300);
		HomeActivity home = (HomeActivity) mainTab.getLocalActivityManager().getActivity("home");
		home.findViewById(R.id.rl_note).performClick();
		Intent toEditor = shadowOf(home).getNextStartedActivity();
		NewDrawActivity ed = Robolectric.buildActivity(NewDrawActivity.class, toEditor).setup().get();
		settle(500);
		MyNote note = (MyNote) ed.findViewById(R.id.editcontent);
		System.out.println("note size " + note.getWidth() + "x" + note.getHeight());
		note.requestFocus();
		note.onCreateInputConnection(new EditorInfo()).commitText("abc", 1);
		settle(300);
		System.out.println("text after typing [" + note.getText() + "]");
		HandWriteGestrueView hw = (HandWriteGestrueView) ed.findViewById(R.id.gesture);
		System.out.println("hw size " + hw.getWidth() + "x" + hw.getHeight() + " vis " + hw.getVisibility());
		float[][] pts = new float[20][];
		for (int i = 0; i < 20; i++) pts[i] = new float[] { 60 + i * 6, 100 + (i % 5) * 8 };
		stroke(hw, pts);
		settle(1500);
		System.out.println("text after writing [" + note.getText() + "] tables " + note.bitmapTables.keySet());
		// graffiti mode
		ed.findViewById(R.id.note_bottom_pen).performClick();
		settle(100);
		View pen = ed.findViewById(R.id.note_bottom_pen);
		System.out.println("tuya ll vis " + ed.findViewById(R.id.note_bottom_tuya_ll).getVisibility());
		screenshot(ed.getWindow().getDecorView(), "editor-1");
	}
}
