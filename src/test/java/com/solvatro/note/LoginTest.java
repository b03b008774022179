/*
 * Logs an account out and back in through the helpers RegisterTest provides. After logout the
 * local user is the visitor and the stored user name is empty; a wrong password leaves the login
 * screen open and the visitor in place; the right one finishes the screen, starts MainTab and
 * restores both the user and the stored name.
 */
package com.solvatro.note;

import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.User;
import com.solvatro.util.StaticUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.solvatro.note.RegisterTest.app;
import static com.solvatro.note.RegisterTest.login;
import static com.solvatro.note.RegisterTest.logout;
import static com.solvatro.note.RegisterTest.registered;
import static com.solvatro.note.RegisterTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the account logs out from Mine (the guest is back), a wrong password is refused, the right one logs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	@Test
	public void logOutThenWrongPasswordRefusedAndRightOneLogsIn() throws Exception {
		String name = unique("userA");
		// The registered account has one note, which the final assertion expects to survive the
		// logout and login.
		User a = registered(name, "secret1");

		LoginActivity login = logout();
		// UserDao.getUser returns the local current user, which logout replaces with a fresh
		// visitor.
		User now = new UserDao(app()).getUser();
		assertEquals("the guest is back after logging out", StaticUtil.USER_VISITOR, now.getUserID());
		assertEquals("the new guest carries the device's id", "a1b2c3d4e5f60001", now.getPhoneIdentify());
		assertEquals("", app().getSharedPreferences("user", 0).getString("user_name", ""));

		// A refused login shows the toast, keeps the screen open and leaves the visitor as the
		// local user.
		login(login, name, "wrong12");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertEquals(StaticUtil.USER_VISITOR, new UserDao(app()).getUser().getUserID());

		login(login, name, "secret1");
		assertTrue(login.isFinishing());
		// The right password starts MainTab, and the local user now carries the registered
		// account's id.
		assertEquals(MainTab.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		User in = new UserDao(app()).getUser();
		assertEquals(a.getUserID(), in.getUserID());
		assertEquals(name, app().getSharedPreferences("user", 0).getString("user_name", ""));
		assertEquals("the account's notes are still there", 1, new NoteInfoDao(app()).getNoteInfoByUser(in).size());
	}
}
