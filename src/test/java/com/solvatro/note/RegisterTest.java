package com.solvatro.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;
import com.solvatro.util.MD5Util;
import com.solvatro.util.StaticUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the guest opens Mine, goes to log in, registers, and the guest's notes become the new account's. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestBase {

	@Test
	public void guestRegistersAndKeepsNotes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		settle(1500);
		MainTab main = Robolectric.buildActivity(MainTab.class).setup().get();
		settle(300);
		((RadioButton) main.findViewById(R.id.heee)).setChecked(true);
		settle(100);
		Activity mine = main.getCurrentActivity();
		assertEquals("登录", ((TextView) mine.findViewById(R.id.mine_exit)).getText().toString());
		drain(app);
		mine.findViewById(R.id.mine_exit).performClick();
		LoginActivity login = (LoginActivity) next(app);
		login.findViewById(R.id.login_register).performClick();
		RegisterActivity reg = (RegisterActivity) next(app);
		((EditText) reg.findViewById(R.id.register_email)).setText("a@example.com");
		((EditText) reg.findViewById(R.id.register_username)).setText("userA");
		((EditText) reg.findViewById(R.id.register_pwd)).setText("secret1");
		((EditText) reg.findViewById(R.id.register_repwd)).setText("secret1");
		((CheckBox) reg.findViewById(R.id.register_checkbox)).setChecked(true);
		reg.findViewById(R.id.register_btn).performClick();
		settle(2000);
		assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());

		User a = new UserDao(app).getUser();
		assertEquals("userA", a.getUserName());
		assertEquals(MD5Util.md5("secret1"), a.getPassword());
		assertTrue(!StaticUtil.USER_VISITOR.equals(a.getUserID()));
		List<NoteInfo> notes = new NoteInfoDao(app).getNoteInfoByUser(a);
		assertEquals(1, notes.size());
		assertEquals("使用说明", notes.get(0).getTitle());
		assertEquals(5, new NoteBookDao(app).getNoteBookList(a).size());
		assertEquals(null, new UserDao(app).getUserById(StaticUtil.USER_VISITOR));
	}

	static void drain(Context app) {
		while (shadowOf((android.app.Application) app).getNextStartedActivity() != null) {
		}
	}

	static Activity next(Context app) throws Exception {
		Intent i = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertNotNull("an activity was started", i);
		Activity a = Robolectric.buildActivity(
				Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		settle(200);
		return a;
	}
}
