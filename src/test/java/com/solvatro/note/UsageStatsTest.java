/*
 * Checks that an editor action and each app start are counted on the device and reach the server
 * only at the next start. serverCounts and serverOpens read what the server kept for one phone id,
 * and DataUtil.firstOpen is set before each startMainTab to act as a new process.
 */
package com.solvatro.note;

import android.app.Activity;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.solvatro.util.DataUtil;
import com.solvatro.util.DateUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.MyNote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the app counts what is used in the editor and each start; the server keeps both per phone. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest extends AppTestBase {
	/**
	 * The device id set for this test, used to filter the server's records.
	 */
	private static final String PHONE = "a1b2c3d4e5f61919";

	@After
	public void stopAutosave() {
		// The static NewDrawActivity.isSave is reset after each test so its value does not carry
		// into another test.
		NewDrawActivity.isSave = false;
	}

	/** funcName → funcCount of the counts the server keeps for this phone */
	static Map<String, Integer> serverCounts(String phone) throws Exception {
		// If the server kept two entries with the same funcName for this phone, the later one
		// wins.
		Map<String, Integer> m = new HashMap<String, Integer>();
		for (JSONObject u : server().kept("usedCounts")) {
			if (phone.equals(u.getString("phoneIdentify"))) {
				m.put(u.getString("funcName"), u.getInteger("funcCount"));
			}
		}
		return m;
	}

	/**
	 * Counts one for each open record kept for the phone.
	 */
	static int serverOpens(String phone) throws Exception {
		int n = 0;
		for (JSONObject o : server().kept("openCounts")) {
			if (phone.equals(o.getString("phoneIdentify"))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void editorUseAndOpensReachTheServerAtTheNextStart() throws Exception {
		setDeviceId(PHONE);
		DataUtil.firstOpen = true; // a new process
		MainTab main = startMainTab();
		settle(500);
		Activity home = main.getLocalActivityManager().getActivity("home");
		home.findViewById(R.id.rl_note).performClick();
		NewDrawActivity editor = Robolectric.buildActivity(NewDrawActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		settle(300);
		editor.findViewById(R.id.note_head_add).performClick();
		ListView add = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_draw_titlepop);
		// Row 5 of the editor's add menu inserts the current date, which the next assertion finds
		// in the text.
		tapRow(add, 5); // 插入日期
		settle(100);
		String text = ((MyNote) editor.findViewById(R.id.editcontent)).getText().toString();
		assertTrue(text, text.contains(DateUtil.getCurrentDate()));
		// Right after use the count is still only on the device.
		assertEquals(null, serverCounts(PHONE).get(StaticUtil.USED_NOTEINFO_DATE));

		// The second start sends the counts from the first session, so each used function counts 1
		// and the phone has 2 opens, one for each start.
		DataUtil.firstOpen = true; // the app is started again
		startMainTab();
		settle(1000);
		Map<String, Integer> counts = serverCounts(PHONE);
		assertEquals(counts.toString(), Integer.valueOf(1), counts.get(StaticUtil.USED_NOTEINFO_DATE));
		assertEquals(counts.toString(), Integer.valueOf(1), counts.get(StaticUtil.USED_HOME_NOTE));
		assertEquals(2, serverOpens(PHONE));
	}
}
