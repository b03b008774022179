package com.solvatro.note;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ReminderDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;
import com.solvatro.util.MD5Util;
import com.solvatro.util.StaticUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the guest opens Mine, goes to log in, registers, and the guest's notes become the new account's. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestBase {

	@Test
	public void guestRegistersAndTheGuestsDataMovesToTheAccount() throws Exception {
		MainTab main = startApp();
		User guest = new UserDao(app()).getUser();
		Tag tag = new Tag();
		tag.setUserID(guest.getUserID());
		tag.setTagName("读书");
		new TagDao(app()).addTags(tag, null);
		NoteInfo ins = new NoteInfoDao(app()).getNoteInfoByUser(guest).get(0);
		ReminderInfo reminder = new ReminderInfo();
		reminder.setReminderID(UUID.randomUUID().toString());
		reminder.setUserID(guest.getUserID());
		reminder.setNoteID(ins.getNoteID());
		reminder.setReminderContent("看说明");
		reminder.setReminderTime("2030-01-01 09:00:00");
		new ReminderDao(app()).save(reminder);

		Activity mine = mine(main);
		assertEquals("登录", ((TextView) mine.findViewById(R.id.mine_exit)).getText().toString());
		mine.findViewById(R.id.mine_exit).performClick();
		LoginActivity login = (LoginActivity) next();
		String name = unique("userA");
		register(login, name + "@example.com", name, "secret1");
		assertEquals(app().getString(R.string.register_success), ShadowToast.getTextOfLatestToast());

		User a = new UserDao(app()).getUser();
		assertEquals(name, a.getUserName());
		assertEquals(MD5Util.md5("secret1"), a.getPassword());
		assertNotEquals(StaticUtil.USER_VISITOR, a.getUserID());
		assertNull("the guest row became the account", new UserDao(app()).getUserById(StaticUtil.USER_VISITOR));
		List<NoteInfo> notes = new NoteInfoDao(app()).getNoteInfoByUser(a);
		assertEquals(1, notes.size());
		assertEquals(ins.getNoteID(), notes.get(0).getNoteID());
		assertEquals(5, new NoteBookDao(app()).getNoteBookList(a).size());
		assertEquals(1, new TagDao(app()).getTagByUser(a).size());
		assertEquals(1, new ReminderDao(app()).getReminderInfoByUser(a).size());
		assertEquals(0, new NoteInfoDao(app()).getNoteInfoByUser(guest).size());

		MainTab after = (MainTab) next();
		Activity mineAfter = mine(after);
		assertEquals("退出", ((TextView) mineAfter.findViewById(R.id.mine_exit)).getText().toString());
		assertEquals(name, ((TextView) mineAfter.findViewById(R.id.mine_name)).getText().toString());
	}

	// ---- 账号测试共用的操作 ----

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A name no other test of this JVM has registered on the shared stand-in server. */
	static String unique(String base) {
		return base + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Opens the app from the launcher: the splash's timer runs (binding push, giving the guest its
	 * books), then the main screen it starts is shown.
	 */
	static MainTab startApp() throws Exception {
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).create();
		long end = System.currentTimeMillis() + 8000;
		while (shadowOf(app()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		loading.start().resume().visible();
		settle(300);
		Intent i;
		while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
			if (MainTab.class.getName().equals(i.getComponent().getClassName())) {
				MainTab main = Robolectric.buildActivity(MainTab.class, i).setup().get();
				settle(300);
				return main;
			}
		}
		throw new AssertionError("the splash started no MainTab");
	}

	/** The Mine tab's screen. */
	static Activity mine(MainTab main) throws Exception {
		((RadioButton) main.findViewById(R.id.heee)).setChecked(true);
		settle(100);
		return main.getLocalActivityManager().getActivity("wo");
	}

	/** Builds and shows the activity the app started last (earlier ones are passed over). */
	static Activity next() throws Exception {
		Intent i = null;
		Intent n;
		while ((n = shadowOf(app()).getNextStartedActivity()) != null) {
			i = n;
		}
		assertNotNull("an activity was started", i);
		Activity a = Robolectric.buildActivity(
				Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		settle(100);
		return a;
	}

	/** Runs the main looper until the condition holds or ms pass. */
	static void waitFor(Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.call() && System.currentTimeMillis() < end) {
			settle(20);
		}
	}

	static void waitForToast(long ms) throws Exception {
		ShadowToast.reset();
		waitFor(() -> ShadowToast.getLatestToast() != null, ms);
	}

	/** From the login screen: the register link, the form filled in, the agreement ticked, register. */
	static RegisterActivity register(LoginActivity login, String email, String name, String pwd) throws Exception {
		login.findViewById(R.id.login_register).performClick();
		RegisterActivity reg = (RegisterActivity) next();
		((EditText) reg.findViewById(R.id.register_email)).setText(email);
		((EditText) reg.findViewById(R.id.register_username)).setText(name);
		((EditText) reg.findViewById(R.id.register_pwd)).setText(pwd);
		((EditText) reg.findViewById(R.id.register_repwd)).setText(pwd);
		((CheckBox) reg.findViewById(R.id.register_checkbox)).setChecked(true);
		ShadowToast.reset();
		reg.findViewById(R.id.register_btn).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
		settle(300);
		return reg;
	}

	/** Types a name and password on the login screen and taps log in. */
	static void login(LoginActivity login, String name, String pwd) throws Exception {
		((EditText) login.findViewById(R.id.login_username)).setText(name);
		EditText etPwd = (EditText) login.findViewById(R.id.login_pwd);
		etPwd.requestFocus();
		// Robolectric's activity reports focus only as a test sets it
		shadowOf(login).setCurrentFocus(etPwd);
		etPwd.setText(pwd);
		ShadowToast.reset();
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null || login.isFinishing(), 5000);
		settle(300);
	}

	/** A registered and logged-in account, made from the start through Mine and the register screen. */
	static User registered(String name, String pwd) throws Exception {
		MainTab main = startApp();
		mine(main).findViewById(R.id.mine_exit).performClick();
		register((LoginActivity) next(), name + "@example.com", name, pwd);
		User a = new UserDao(app()).getUser();
		assertEquals(name, a.getUserName());
		return a;
	}

	/** Logs the account out from Mine of the main screen started last (or the given one); returns the login screen that opens. */
	static LoginActivity logout() throws Exception {
		return logout((MainTab) next());
	}

	static LoginActivity logout(MainTab main) throws Exception {
		Activity mine = mine(main);
		assertEquals("退出", ((TextView) mine.findViewById(R.id.mine_exit)).getText().toString());
		mine.findViewById(R.id.mine_exit).performClick();
		settle(300);
		LoginActivity login = (LoginActivity) next();
		assertTrue(login.getIntent().getExtras().getBoolean("isExit"));
		return login;
	}
}
