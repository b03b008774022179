package com.solvatro.note;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ListViewDailogAdapter;
import com.solvatro.controller.CrashHandler;
import com.solvatro.dao.UsedCountDao;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.service.UpdateService;
import com.solvatro.util.StaticUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under J18/J19: the update check, feedback, the crash log, setting limits, usage rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsRulesTest.ShadowImplicitServiceIntent.class)
public class SettingsRulesTest extends AppTestBase {

	/** As a device does: an implicit service intent is refused only from target SDK 21 on (the app targets 19). */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowImplicitServiceIntent extends ShadowContextImpl {
		/**
		 * Replaces the framework check that rejects implicit service intents.
		 */
		@Override
		protected void validateServiceIntent(Intent service) {
			// From LOLLIPOP (SDK 21) on, the stricter check still runs. Below it, as with a target
			// of 19, any service intent passes.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SettingActivity setting() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** The text of the message dialog shown last, waiting for the app's request to come back. */
	private static String dialogText() throws Exception {
		// Keeps the dialog that was current before the click. The loop then waits up to 100 rounds
		// of 50 ms for a different one to appear. If none appears, the old dialog's text is
		// returned, so the test fails on the compared text instead of hanging.
		Dialog before = lastDialog();
		for (int i = 0; i < 100 && lastDialog() == before; i++) {
			settle(50);
		}
		return ((TextView) lastDialog().findViewById(R.id.textviewdialog_content)).getText().toString();
	}

	@Test
	public void updateCheckSaysLatestOrFetchesTheNewerPackageWhereItLooks() throws Exception {
		// These bytes are what the server hands out as the package. They are compared byte for
		// byte with the downloaded file further down.
		byte[] apk = "new package".getBytes(StandardCharsets.UTF_8);
		server().setApk(app().getString(R.string.apk_name) + ".apk", apk);
		// This is where the download is expected to land: the external storage Download folder,
		// under the apk_name string plus ".apk".
		File where = new File(Environment.getExternalStorageDirectory() + "/Download/"
				+ app().getString(R.string.apk_name) + ".apk");
		SettingActivity setting = setting();
		try {
			// With version 1 and 0 as the second argument, the check must report that the app is
			// up to date and must start no service.
			server().setVersion(1, 0);
			setting.findViewById(R.id.tv_checkupdate).performClick();
			assertEquals("当前版本已是最新！", dialogText());
			assertNull(shadowOf(app()).getNextStartedService());

			// Version 2 triggers the question dialog. Confirming it starts a service intent, which
			// the package manager resolves to UpdateService.
			server().setVersion(2, 0);
			setting.findViewById(R.id.tv_checkupdate).performClick();
			assertEquals("已检测到新版本，需要更新吗？", dialogText());
			lastDialog().findViewById(R.id.textviewdialog_queding).performClick();
			settle(50);
			Intent update = shadowOf(app()).getNextStartedService();
			ResolveInfo to = app().getPackageManager().resolveService(update, 0);
			assertEquals(UpdateService.class.getName(), to.serviceInfo.name);
			// The test does not rely on the started service running by itself. It builds the
			// service with the captured intent and hands it one start command.
			Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
			// The loop waits, for up to 100 rounds, until SETTINGS_UPLOADVERSION in SCREEN_SP
			// reads 2. Only then is the file compared.
			for (int i = 0; i < 100 && setting.getSharedPreferences(StaticUtil.SCREEN_SP, 0)
					.getInt(StaticUtil.SETTINGS_UPLOADVERSION, 0) != 2; i++) {
				settle(50);
			}
			assertArrayEquals(apk, Files.readAllBytes(where.toPath()));

			// Now the newer package is already on disk, so the same button offers to install it.
			// Confirming opens an ACTION_VIEW intent whose data path is that file.
			setting.findViewById(R.id.tv_checkupdate).performClick();
			assertEquals("有新版本存在，是否安装？", dialogText());
			lastDialog().findViewById(R.id.textviewdialog_queding).performClick();
			settle(50);
			Intent install = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(where.getPath(), install.getData().getPath());

			// a forced version starts the download at once
			server().setVersion(3, 1);
			setting.findViewById(R.id.tv_checkupdate).performClick();
			assertEquals("新版本正在下载中，请安装后使用！", dialogText());
			// For a forced version no question is asked. The service intent carries isInstall true
			// and serverVersion 3.
			Intent forced = shadowOf(app()).getNextStartedService();
			assertTrue(forced.getBooleanExtra("isInstall", false));
			assertEquals(3, forced.getIntExtra("serverVersion", 0));
		} finally {
			// Puts the server back to version 1, 0 even if an assertion failed, so other tests
			// sharing the server see no update.
			server().setVersion(1, 0);
		}
	}

	@Test
	public void settingsOpenHelpCopyrightAndFeedbackAndFeedbackNeedsText() throws Exception {
		SettingActivity setting = setting();
		setting.findViewById(R.id.tv_help).performClick();
		Activity help = Robolectric.buildActivity(HelperActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		assertFalse(help.isFinishing());
		setting.findViewById(R.id.tv_copyright).performClick();
		Activity copyright = Robolectric.buildActivity(CopyRightActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		assertFalse(copyright.isFinishing());

		setting.findViewById(R.id.tv_feedback).performClick();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		// Records the server's current feedback count. Sending with an empty box must only show
		// the no_feedback toast and store nothing.
		int before = server().kept("feedback").size();
		feedback.findViewById(R.id.fbBtn).performClick();
		settle(300);
		assertEquals(feedback.getString(R.string.no_feedback), ShadowToast.getTextOfLatestToast());
		assertEquals(before, server().kept("feedback").size());

		// nanoTime makes the text unique, so the last kept entry can be matched even if earlier
		// runs left feedback on the server.
		String text = "手写识别很好用 " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.fbContent)).setText(text);
		feedback.findViewById(R.id.fbBtn).performClick();
		// The screen finishes after a successful send, so the loop waits for that, up to 100
		// rounds of 50 ms.
		for (int i = 0; i < 100 && !feedback.isFinishing(); i++) {
			settle(50);
		}
		assertEquals(feedback.getString(R.string.FeedbackActivity_feedbacksuccess), ShadowToast.getTextOfLatestToast());
		List<JSONObject> kept = server().kept("feedback");
		assertEquals(before + 1, kept.size());
		assertEquals(text, kept.get(kept.size() - 1).getString("content"));
		// No one is logged in, so the feedback is stored under the visitor id.
		assertEquals(StaticUtil.USER_VISITOR, kept.get(kept.size() - 1).getString("userID"));
	}

	@Test
	public void settingLimitsAndTheStoredStartPage() throws Exception {
		SettingActivity setting = setting();
		// The three typed values map, in order, to the range message, the format message and the
		// success message. "120" is refused as a value, "abc" as a format, and "50" is saved.
		String[] typed = { "120", "abc", "50" };
		int[] says = { R.string.check_value_wordsize, R.string.check_format_wordsize, R.string.setting_wordsize_success };
		for (int i = 0; i < typed.length; i++) {
			SettingsTest.type(setting, R.id.tv_wordsetting, typed[i]);
			assertEquals(typed[i], setting.getString(says[i]), ShadowToast.getTextOfLatestToast());
		}
		// A save time of 0 is refused with its own message. Saving 100 afterwards must leave both
		// stored values, 50 and 100, in SCREEN_SP.
		SettingsTest.type(setting, R.id.tv_savetime, "0");
		assertEquals(setting.getString(R.string.check_savetime_value), ShadowToast.getTextOfLatestToast());
		SettingsTest.type(setting, R.id.tv_savetime, "100");
		assertEquals(50, setting.getSharedPreferences(StaticUtil.SCREEN_SP, 0).getInt(StaticUtil.SETTINGS_YINSHUA_SIZE, 0));
		assertEquals(100, setting.getSharedPreferences(StaticUtil.SCREEN_SP, 0).getInt(StaticUtil.SETTINGS_SAVETIME, 0));

		// 标签 as the start page: the dialog marks it when opened again, and the tabs open on 标签
		SettingsTest.choose(setting, R.id.tv_xuanxiang, 4);
		// After row 4 is chosen, opening the dialog again must show position 4 as marked in the
		// adapter's pos.
		setting.findViewById(R.id.tv_xuanxiang).performClick();
		ListView lv = (ListView) lastDialog().findViewById(R.id.listviewdialog_lv);
		assertEquals(4, ((ListViewDailogAdapter) lv.getAdapter()).pos);
		// A fresh start through the launcher path must open MainTab on the tab tagged "biaoqian".
		MainTab main = Robolectric.buildActivity(MainTab.class, SettingsTest.launch(".MainTab")).setup().get();
		assertEquals("biaoqian", ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void usageIsOneRowPerFunctionPhoneAndDayAndAGuestTotalIsThisPhones() {
		UsedCountDao dao = new UsedCountDao(app());
		// Four uses: p1 home twice, p2 home once and p1 setting once. These collapse into 3 rows,
		// with p1 home counted 2 and the other two rows counted 1.
		String[][] uses = { { "p1", StaticUtil.USED_HOME_NOTE }, { "p1", StaticUtil.USED_HOME_NOTE },
				{ "p2", StaticUtil.USED_HOME_NOTE }, { "p1", StaticUtil.USED_ME_SETTING } };
		for (String[] u : uses) {
			UsedCount c = new UsedCount();
			c.setUserID(StaticUtil.USER_VISITOR);
			c.setPhoneIdentify(u[0]);
			c.setFuncName(u[1]);
			assertTrue(dao.addOrUpdate(c, false));
		}
		List<UsedCount> rows = dao.getUsedCountList();
		assertEquals(3, rows.size());
		for (UsedCount r : rows) {
			boolean twice = r.getPhoneIdentify().equals("p1") && r.getFuncName().equals(StaticUtil.USED_HOME_NOTE);
			assertEquals(r.getPhoneIdentify() + r.getFuncName(), twice ? 2 : 1, r.getFuncCount());
		}
		User guest = new User();
		guest.setUserID(StaticUtil.USER_VISITOR);
		guest.setPhoneIdentify("p1");
		// The guest total counts only this phone's rows. For phone p1 that is 2 + 1 = 3, leaving
		// out p2's row.
		assertEquals(3, dao.getTotal(guest));
	}

	@Test
	public void anUncaughtExceptionOnTheMainThreadLeavesTheCrashLog() throws Exception {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		// The handler installed as the process default must be a CrashHandler. The message shows
		// what was installed instead.
		assertTrue(String.valueOf(installed), installed instanceof CrashHandler);
		SettingActivity setting = setting();
		File logs = new File(Environment.getExternalStorageDirectory(), CrashHandler.AGR_LOG_DIRECOTORY);
		String mark = "crash-" + System.nanoTime();

		// The handler is called directly on the current thread while a SettingActivity is open. It
		// must finish that screen and write the log.
		installed.uncaughtException(Thread.currentThread(), new IllegalStateException(mark));
		assertTrue(setting.isFinishing());
		File[] files = logs.listFiles();
		assertNotNull(files);
		String all = "";
		for (File f : files) {
			// Every file in the log folder must be named crash-….log. The contents of all of them
			// are joined and searched for the unique marker.
			assertTrue(f.getName(), f.getName().startsWith("crash-") && f.getName().endsWith(".log"));
			all += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		// The marker must show up in two forms: after the "--->Exception:" line, and in the
		// exception's own toString.
		assertTrue(all, all.contains("--->Exception:\n" + mark));
		assertTrue(all, all.contains("Exception: java.lang.IllegalStateException: " + mark));

		// with no screen open the handler leaves the crash to the one before it and writes nothing
		assertFalse(((CrashHandler) installed).handleException(new IllegalStateException(mark + "-2")));
		// No file may contain the second marker, so this call wrote nothing.
		for (File f : logs.listFiles()) {
			assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(mark + "-2"));
		}
	}
}
