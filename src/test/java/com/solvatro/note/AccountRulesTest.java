/*
 * Robolectric tests that drive the login, register, reset-password and forgotten-password screens
 * through their views. They check the toasts, whether each screen finishes or stays, and what
 * UserDao holds afterwards. Each starts from AppTestBase's emptied database and stub server, and
 * uses RegisterTest's helpers to start the app, register, log in and out, and pick up the next
 * started activity. Server answers come from the stub server, whose push messages and kept records
 * are read directly; the last test removes the network to exercise the local check.
 */
package com.solvatro.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.User;
import com.solvatro.util.MD5Util;
import com.solvatro.util.StaticUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.solvatro.note.RegisterTest.app;
import static com.solvatro.note.RegisterTest.login;
import static com.solvatro.note.RegisterTest.logout;
import static com.solvatro.note.RegisterTest.mine;
import static com.solvatro.note.RegisterTest.next;
import static com.solvatro.note.RegisterTest.register;
import static com.solvatro.note.RegisterTest.registered;
import static com.solvatro.note.RegisterTest.unique;
import static com.solvatro.note.RegisterTest.waitFor;
import static com.solvatro.note.RegisterTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules login, register, reset and forgotten password rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTestBase {

	/**
	 * Builds LoginActivity directly with isExit false and lets its startup work settle for 100 ms.
	 */
	private static LoginActivity loginScreen() throws Exception {
		Intent i = new Intent(app(), LoginActivity.class).putExtra("isExit", false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		settle(100);
		return login;
	}

	/**
	 * Clears recorded toasts first, so the result is this click's toast, or null if none appeared
	 * within 50 ms.
	 */
	private static String toastAfterClick(Activity a, int id) throws Exception {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		settle(50);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void emptyNameOrPasswordIsNotSentAndGetsTheCodesMessage() throws Exception {
		LoginActivity login = loginScreen();
		((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
		// With only a password filled in, the empty-name message comes first.
		assertEquals(app().getString(R.string.null_username), toastAfterClick(login, R.id.login_btn));
		((EditText) login.findViewById(R.id.login_username)).setText("  ");
		// A name of spaces is expected to count as empty.
		assertEquals(app().getString(R.string.null_username), toastAfterClick(login, R.id.login_btn));
		((EditText) login.findViewById(R.id.login_username)).setText("someone");
		((EditText) login.findViewById(R.id.login_pwd)).setText("");
		assertEquals(app().getString(R.string.null_pwd), toastAfterClick(login, R.id.login_btn));
		// None of the refused attempts leaves the login screen.
		assertFalse(login.isFinishing());

		login.findViewById(R.id.login_register).performClick();
		// The register link opens RegisterActivity, picked up through next().
		RegisterActivity reg = (RegisterActivity) next();
		((EditText) reg.findViewById(R.id.register_email)).setText("x@example.com");
		((CheckBox) reg.findViewById(R.id.register_checkbox)).setChecked(true);
		assertEquals(app().getString(R.string.null_username), toastAfterClick(reg, R.id.register_btn));
		((EditText) reg.findViewById(R.id.register_username)).setText("someone");
		assertEquals(app().getString(R.string.null_pwd), toastAfterClick(reg, R.id.register_btn));
		((EditText) reg.findViewById(R.id.register_pwd)).setText("12345");
		// Five characters get the wrong-password message, while 123456 gets past it to the repeat
		// check, so the required length is six.
		assertEquals(app().getString(R.string.wrong_pwd), toastAfterClick(reg, R.id.register_btn));
		((EditText) reg.findViewById(R.id.register_pwd)).setText("123456");
		((EditText) reg.findViewById(R.id.register_repwd)).setText("123457");
		assertEquals(app().getString(R.string.unequal_pwd), toastAfterClick(reg, R.id.register_btn));
		// Waits so that any background login would have finished; the stored user must still be
		// the visitor.
		settle(300);
		assertEquals(StaticUtil.USER_VISITOR, new UserDao(app()).getUser().getUserID());
	}

	@Test
	public void theFirstRunGuestBindsAndCountsOpensUnderTheDevicesIdentityWhichTheAccountKeeps() throws Exception {
		// A fixed device id, set as ANDROID_ID before start so the app reports it as the phone
		// identity.
		final String device = "f1r57d3v1c300001";
		setDeviceId(device);
		MainTab main = RegisterTest.startApp();
		// The first run as a guest must leave exactly one push message at the stub server under
		// the device id.
		waitFor(() -> server.pushMessagesOf(device).size() == 1, 5000);
		assertEquals(1, server.pushMessagesOf(device).size());

		mine(main).findViewById(R.id.mine_exit).performClick();
		String name = unique("userD");
		register((LoginActivity) next(), name + "@example.com", name, "secret1");
		// After registering, the local user row holds the new account's id.
		final String id = new UserDao(app()).getUser().getUserID();
		next();
		// Registration moves the push record from the device id to the account id: none is left
		// under the device, and one is under the account.
		waitFor(() -> server.pushMessagesOf(device).isEmpty() && server.pushMessagesOf(id).size() == 1, 5000);
		assertTrue(server.pushMessagesOf(device).isEmpty());
		assertEquals(1, server.pushMessagesOf(id).size());

		// Counting records before the restart means the restart's record is read at index opens,
		// the first one added.
		final int opens = server.kept("openCounts").size();
		RegisterTest.startApp();
		waitFor(() -> server.kept("openCounts").size() > opens, 5000);
		JSONObject open = server.kept("openCounts").get(opens);
		// The open is credited to the account and still carries the device id.
		assertEquals(id, open.getString("userID"));
		assertEquals(device, open.getString("phoneIdentify"));
	}

	@Test
	public void aTakenNameIsRefused() throws Exception {
		String name = unique("userT");
		User a = registered(name, "secret1");
		LoginActivity login = logout();
		// Same name with a different email: the server refuses the name, and the register screen
		// stays open.
		RegisterActivity again = register(login, "other" + name + "@example.com", name, "secret2");
		assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		User now = new UserDao(app()).getUser();
		// The refusal leaves the visitor as current user and keeps the first account's stored
		// password hash.
		assertEquals("still the guest", StaticUtil.USER_VISITOR, now.getUserID());
		assertEquals(MD5Util.md5("secret1"), new UserDao(app()).getUserById(a.getUserID()).getPassword());
	}

	@Test
	public void resettingThePasswordChangesWhatLoginAccepts() throws Exception {
		String name = unique("userR");
		User a = registered(name, "secret1");
		MainTab main = (MainTab) next();
		mine(main).findViewById(R.id.mine_repwdtv).performClick();
		ResetPwdActivity reset = (ResetPwdActivity) next();
		((EditText) reset.findViewById(R.id.resetpwd_oldpwd)).setText("notmine1");
		((EditText) reset.findViewById(R.id.resetpwd_pwd)).setText("newpass2");
		((EditText) reset.findViewById(R.id.resetpwd_repwd)).setText("newpass2");
		// A wrong old password shows the server's refusal and keeps the screen open.
		reset.findViewById(R.id.resetpwd_btn).performClick();
		waitForToast(5000);
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(reset.isFinishing());

		((EditText) reset.findViewById(R.id.resetpwd_oldpwd)).setText("secret1");
		// Only the old-password field changes; the new-password fields still hold newpass2.
		reset.findViewById(R.id.resetpwd_btn).performClick();
		waitForToast(5000);
		assertEquals(app().getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());
		// The local table now stores the MD5 of the new password.
		assertEquals(MD5Util.md5("newpass2"), new UserDao(app()).getUserById(a.getUserID()).getPassword());

		LoginActivity login = logout(main);
		// After logout the old password is refused, and the new one finishes the login screen and
		// makes the account current.
		login(login, name, "secret1");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		login(login, name, "newpass2");
		assertTrue(login.isFinishing());
		assertEquals(a.getUserID(), new UserDao(app()).getUser().getUserID());
	}

	@Test
	public void forgottenPasswordAnswersAsTheCodeExpects() throws Exception {
		String name = unique("userF");
		User a = registered(name, "secret1");
		LoginActivity login = logout();
		login.findViewById(R.id.login_forgetpwd).performClick();
		ForgetPwdActivity forget = (ForgetPwdActivity) next();
		EditText email = (EditText) forget.findViewById(R.id.forgetpwd_email);
		// An empty email and a string that isn't an email each get their own message right away.
		assertEquals(app().getString(R.string.null_email), toastAfterClick(forget, R.id.forgetpwd_btn));
		email.setText("not-an-email");
		assertEquals(app().getString(R.string.wrong_email), toastAfterClick(forget, R.id.forgetpwd_btn));

		email.setText("nobody" + name + "@example.com");
		forget.findViewById(R.id.forgetpwd_btn).performClick();
		waitForToast(5000);
		// An unknown email gets the server's message and opens no screen.
		assertEquals("该邮箱未注册", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		email.setText(name + "@example.com");
		forget.findViewById(R.id.forgetpwd_btn).performClick();
		waitForToast(5000);
		assertEquals(app().getString(R.string.forgetpwd_success), ShadowToast.getTextOfLatestToast());
		String stored = new UserDao(app()).getUserById(a.getUserID()).getPassword();
		// The stored hash becomes a different 32-character MD5 value, not the old password's.
		assertNotEquals("the new password's hash is kept for logging in offline", MD5Util.md5("secret1"), stored);
		assertEquals(32, stored.length());

		// Success opens the login screen, where the old password is now refused and the screen
		// stays.
		LoginActivity again = (LoginActivity) next();
		login(again, name, "secret1");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void withoutNetworkLoginChecksTheLocalUserTable() throws Exception {
		String name = unique("userO");
		User a = registered(name, "secret1");
		LoginActivity login = logout();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, login is decided against the local user table.
		shadowOf(cm).setActiveNetworkInfo(null);

		((EditText) login.findViewById(R.id.login_username)).setText(name);
		EditText pwd = (EditText) login.findViewById(R.id.login_pwd);
		pwd.setText("wrong12");
		// A wrong password gets the local wrong-login message and leaves the visitor as current
		// user.
		assertEquals(app().getString(R.string.login_wrong), toastAfterClick(login, R.id.login_btn));
		assertEquals(StaticUtil.USER_VISITOR, new UserDao(app()).getUser().getUserID());

		// The password field is given focus in both the view and the shadow activity before the
		// second attempt.
		pwd.requestFocus();
		shadowOf(login).setCurrentFocus(pwd);
		pwd.setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		settle(200);
		// The correct password logs in offline: the account becomes current, its name is saved
		// under user_name in the user preferences, and MainTab is started.
		assertEquals(a.getUserID(), new UserDao(app()).getUser().getUserID());
		assertEquals(name, app().getSharedPreferences("user", 0).getString("user_name", ""));
		assertEquals(MainTab.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
