package com.solvatro.note;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric's own TabHost shadow keeps tabs in a list of its own and never starts a tab's
 * activity, so MainTab's ActivityGroup would show no tab. These shadows replace it and its TabSpec
 * shadow with ones that leave the framework's real TabHost code to run.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
