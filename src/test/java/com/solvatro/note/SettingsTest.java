/*
 * Tests that settings changed on the settings screen survive a restart. The test walks from the
 * launcher start through the Mine tab to settings, changes five values, starts again and checks
 * the start page and the new-note editor. The launch, choose and type helpers are package-level,
 * so SettingsRulesTest uses them too. The After method clears NewDrawActivity's static isSave
 * flag. Being static, that flag would otherwise carry over into later tests in the same process.
 */
package com.solvatro.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.solvatro.util.StaticUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: Mine → 设置: start page, handwriting grid and lines, font size, autosave; they hold after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	@After
	public void stopAutosave() {
		NewDrawActivity.isSave = false;
	}

	/** Starts the app the way the launcher does; returns the intent it opened for the wanted screen. */
	static Intent launch(String wanted) throws Exception {
		// Builds LoadingActivity and lets 1500 ms of its posted work run. It then drains every
		// intent that screen started and keeps the first one whose class name ends with the wanted
		// suffix. The assertion fails if none matched, for example if ".HistoryActivity" was
		// wanted but only MainTab started.
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		settle(1500);
		Intent next, found = null;
		while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
			// The suffix includes the leading dot, so ".MainTab" matches only a class named
			// exactly MainTab in its package.
			if (found == null && next.getComponent().getClassName().endsWith(wanted)) {
				found = next;
			}
		}
		assertNotNull("the start opened " + wanted, found);
		return found;
	}

	static void choose(Activity a, int row, int pos) throws Exception {
		// Clicks the settings row, then clicks item pos in the latest dialog's list.
		// getChildAt(pos) needs that row to be laid out, so pos must be a visible position.
		a.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.listviewdialog_lv);
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		settle(50);
	}

	static void type(Activity a, int row, String text) throws Exception {
		// Opens the row's text dialog, types the value and confirms it. Any toast the check raises
		// is left for the caller to read.
		a.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edittextdialog_content)).setText(text);
		d.findViewById(R.id.edittextdialog_queding).performClick();
		settle(50);
	}

	@Test
	public void settingsChangedInSettingActivityHoldAfterRestart() throws Exception {
		MainTab main = Robolectric.buildActivity(MainTab.class, launch(".MainTab")).setup().get();
		((RadioButton) main.findViewById(R.id.heee)).setChecked(true);
		// Once the radio button is checked and the queue has settled, the test fetches the child
		// activity tagged "wo" from the tab host.
		settle(100);
		Activity mine = main.getLocalActivityManager().getActivity("wo");
		mine.findViewById(R.id.mine_settingtv).performClick();
		Intent toSetting = shadowOf(mine).getNextStartedActivity();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, toSetting).setup().get();

		choose(setting, R.id.tv_xuanxiang, 2); // 最近浏览
		choose(setting, R.id.tv_handwritenumsetting, 0); // 四宫格
		choose(setting, R.id.tv_handlinesetting, 1); // 不显示辅助线
		type(setting, R.id.tv_wordsetting, "80");
		assertEquals(setting.getString(R.string.setting_wordsize_success), ShadowToast.getTextOfLatestToast());
		type(setting, R.id.tv_savetime, "3");
		assertEquals(setting.getString(R.string.setting_savetime_success), ShadowToast.getTextOfLatestToast());

		// the next start opens 最近浏览; its back leads to the tabs, and a new note opens the editor
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, launch(".HistoryActivity"))
				.setup().get();
		// The back button on the start page must start MainTab, which the test then builds from
		// that intent.
		history.findViewById(R.id.iv_back).performClick();
		MainTab again = Robolectric.buildActivity(MainTab.class, shadowOf(history).getNextStartedActivity())
				.setup().get();
		settle(200);
		Activity home = again.getLocalActivityManager().getActivity("home");
		// rl_note on Home opens the editor for a new note. The editor then reads the saved
		// settings.
		home.findViewById(R.id.rl_note).performClick();
		NewDrawActivity editor = Robolectric.buildActivity(NewDrawActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		settle(300);

		HandWriteGestrueView pad = (HandWriteGestrueView) editor.findViewById(R.id.gesture);
		// Grid choice 0 reads back as cell count 0. gestureLine is private, so it is read by
		// reflection and must equal 1, the chosen list position.
		assertEquals(0, pad.getGestureCellNum());
		Field line = HandWriteGestrueView.class.getDeclaredField("gestureLine");
		line.setAccessible(true);
		assertEquals(1, line.getInt(pad));
		// The font size of 80 typed earlier shows up as a matrix factor of 0.8, that is 80 / 100.
		assertEquals(0.8f, ((MyNote) editor.findViewById(R.id.editcontent)).getSmallwordmatrix(), 0.001f);
		// The autosave thread is a static field and must be running. The save time of 3 must still
		// be stored in SCREEN_SP.
		assertTrue("autosave runs", NewDrawActivity.timerThread != null && NewDrawActivity.timerThread.isAlive());
		assertEquals(3, editor.getSharedPreferences(StaticUtil.SCREEN_SP, 0).getInt(StaticUtil.SETTINGS_SAVETIME, 0));
	}
}
