package com.solvatro.note;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches LoadingActivity as the launcher would, with the stand-in
 * server up and the device folder made, follows the started activities to MainTab, switches its five
 * tabs, and saves a PNG of each screen under target/screens/. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		screenshot(loading.getWindow().getDecorView(), "1-loading");
		settle(2000);
		Intent next;
		Activity mainTab = null;
		int n = 2;
		while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
			System.out.println("LoadingActivity started " + next.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			settle(500);
			screenshot(a.getWindow().getDecorView(), (n++) + "-" + a.getClass().getSimpleName());
			if (a instanceof MainTab) {
				mainTab = a;
			}
		}
		if (mainTab != null) {
			int[] tabs = { R.id.hbbb, R.id.hccc, R.id.hddd, R.id.heee, R.id.haaa };
			for (int id : tabs) {
				((RadioButton) mainTab.findViewById(id)).setChecked(true);
				settle(500);
				screenshot(mainTab.getWindow().getDecorView(), (n++) + "-MainTab-"
						+ mainTab.getResources().getResourceEntryName(id));
			}
		}
		System.out.println("screens saved under target/screens/");
	}
}
