package com.solvatro.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.User;
import com.solvatro.util.MD5Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Users on the stand-in server, switching the logged-in user on the device, and finding the
 * dialogs the share and friend screens open.
 */
public abstract class ShareTestBase extends AppTestBase {
	private static final AtomicInteger SEQ = new AtomicInteger();

	/** A name no other test in this JVM uses. */
	protected static String unique(String prefix) {
		return prefix + System.nanoTime() % 100000 + SEQ.incrementAndGet();
	}

	/** Posts a form to the stand-in server and returns result.data; fails on an error reply. */
	protected static JSONObject post(String action, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/" + action + ".action").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		in.close();
		JSONObject result = JSON.parseObject(bytes.toString("UTF-8")).getJSONObject("result");
		if (result.getBooleanValue("error")) {
			throw new AssertionError(action + ": " + result.getString("errorMessage"));
		}
		return result.getJSONObject("data");
	}

	/** Registers a user on the stand-in server (user_add, as RegisterActivity posts it). */
	protected static User register(String name) throws Exception {
		JSONObject info = new JSONObject();
		info.put("userName", name);
		info.put("password", MD5Util.md5("123456"));
		info.put("email", name + "@example.com");
		return JSON.parseObject(post("user/user_add", "userInfo", info.toJSONString()).toJSONString(), User.class);
	}

	/** Makes the user the logged-in one on this device, writing the User row as LoginActivity does. */
	protected static void loginAs(User server) {
		UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
		dao.clearLoginState();
		User user = JSON.parseObject(JSON.toJSONString(server), User.class);
		user.setIsLogin(1);
		user.setMyShareCurVer(0);
		user.setRecShareCurVer(0);
		if (dao.getUserById(user.getUserID()) == null) {
			user.setGroupCurVer(0);
			user.setNoteBookCurSynVer(0);
			user.setNoteBookLastSynVer(0);
			user.setTagShareCurVer(0);
			user.setTagShareLastVer(0);
			user.setContactsCurVer(0);
			dao.add(user);
		} else {
			dao.update(user, "loginNet");
		}
	}

	/** Builds (create, start, resume, visible) the activity that `from` started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		System.out.println("DEBUG started " + next + " user " + new UserDao(RuntimeEnvironment.getApplication()).getUser());
		org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The newest showing dialog that holds the view. */
	protected static Dialog dialogWith(int viewId) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return d;
			}
		}
		throw new AssertionError("no dialog showing view " + viewId);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Long-presses a row of an expandable list as the list itself reports it. */
	protected static void longPress(ExpandableListView list, int flatPosition) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getAdapter().getView(flatPosition, null, list);
		long id = list.getAdapter().getItemId(flatPosition);
		list.getOnItemLongClickListener().onItemLongClick(list, row, flatPosition, id);
	}
}
