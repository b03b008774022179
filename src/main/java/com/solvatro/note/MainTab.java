/*
 * Hosts five child activities as tabs inside one activity group and keeps a row of five radio
 * buttons in step with them. Checking a button, by tap, by the saved start-page setting or by a
 * horizontal fling, ends in onCheckedChanged, which slides the old tab out and the new one in. Tab
 * index, tab tag and radio button are tied by position: tabs are added in the same 0–4 order that
 * tabTags stores the button ids. The first MainTab created in a process also runs a version check
 * and a background usage-count sync, and every creation starts the push service.
 */
package com.solvatro.note;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.baidu.android.pushservice.PushManager;
import com.solvatro.controller.WelApplication;
import com.solvatro.util.CheckVersionUtil;
import com.solvatro.util.DataUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.SyncUsedCountUtil;
import com.solvatro.util.Utils;

@SuppressWarnings("deprecation")
public class MainTab extends ActivityGroup implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Tab indexes 0–4 follow the order tabs are added in setupIntent, and the fling code and
	 * onCheckedChanged both rely on that order.
	 */
	private TabHost mHost;

	private RadioGroup main_radio;

	private RadioButton radio_button_beienleyuan, radio_button_baobaoxingzuo,
			radio_button_wo, radio_button_quanzi, radio_button_baishitong;

	private SharedPreferences sp;

	private GestureDetector gestureDetector;

	View.OnTouchListener gestureListener;

	/**
	 * tabTags[i] is the radio button id for tab i, filled in initRadios, so a fling can turn a tab
	 * index into a button to check.
	 */
	private int currentView = 0, tabTags[] = new int[5];

	/**
	 * Last tab index; flings wrap from here to 0 and from 0 back to here.
	 */
	private static int maxTabIndex = 4;

	/**
	 * A fling must travel over 120 px horizontally, faster than 200 px/s, and drift no more than
	 * 250 px vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;

	private static final int SWIPE_MAX_OFF_PATH = 250;

	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private Intent home, bijiben, biaoqian, fenxiang, wo;

	private WelApplication application;

	/**
	 * The order matters: initTabs creates mHost, the intents and sp, and initRadios binds the
	 * buttons before setupIntent checks one, which calls back into onCheckedChanged.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		initTabs();
		initRadios();
		setupIntent();
		// The static flag makes the version check and sync run once per process, even if this
		// activity is recreated.
		if (DataUtil.firstOpen) {
			DataUtil.firstOpen = false;
			checkVersion();
			SyncUsedCountUtil syncUsedCountUtil = new SyncUsedCountUtil(this);
			new Thread(syncUsedCountUtil).start();
		}
		// The push service is started with the api_key meta-data value read through
		// Utils.getMetaValue.
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(MainTab.this, "api_key"));
	}

	private void checkVersion() {
		CheckVersionUtil cvUtil = new CheckVersionUtil(MainTab.this, true, true);
		cvUtil.checkVersion();
	}

	private void initTabs() {
		mHost = (TabHost) findViewById(R.id.tabhost);
		// The tab contents are intents, so the host needs the group's local activity manager to
		// run them as child activities.
		mHost.setup(getLocalActivityManager());
		home = new Intent(this, HomeActivity.class);
		bijiben = new Intent(this, NoteActivity.class);
		biaoqian = new Intent(this, TagActivity.class);
		fenxiang = new Intent(this, ShareActivity.class);
		wo = new Intent(this, MineActivity.class);
		// Holds the start-page preference read in setupIntent.
		sp = this.getSharedPreferences(StaticUtil.SCREEN_SP,
				Context.MODE_PRIVATE);
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	private void initRadios() {
		main_radio = (RadioGroup) this.findViewById(R.id.main_radio);
		radio_button_beienleyuan = (RadioButton) this.findViewById(R.id.haaa);
		radio_button_baobaoxingzuo = (RadioButton) this.findViewById(R.id.hbbb);
		radio_button_wo = (RadioButton) this.findViewById(R.id.hccc);
		radio_button_quanzi = (RadioButton) this.findViewById(R.id.hddd);
		radio_button_baishitong = (RadioButton) this.findViewById(R.id.heee);

		radio_button_beienleyuan.setOnCheckedChangeListener(this);
		radio_button_baobaoxingzuo.setOnCheckedChangeListener(this);
		radio_button_wo.setOnCheckedChangeListener(this);
		radio_button_quanzi.setOnCheckedChangeListener(this);
		radio_button_baishitong.setOnCheckedChangeListener(this);
		tabTags[0] = radio_button_beienleyuan.getId();
		tabTags[1] = radio_button_baobaoxingzuo.getId();
		tabTags[2] = radio_button_wo.getId();
		tabTags[3] = radio_button_quanzi.getId();
		tabTags[4] = radio_button_baishitong.getId();
	}

	/**
	 * Tags given here must match the strings passed in onCheckedChanged. The saved setting
	 * defaults to "homepage" and picks tab 0, "bookpage" picks 1 and "tagpage" picks 2. Any other
	 * value checks no button and leaves the host on its first-added tab.
	 */
	private void setupIntent() {
		this.mHost.addTab(buildTabSpec("home", "aaaa", R.drawable.ic_launcher,
				home));
		this.mHost.addTab(buildTabSpec("bijiben", "bbbb",
				R.drawable.ic_launcher, bijiben));
		this.mHost.addTab(buildTabSpec("biaoqian", "cccc",
				R.drawable.ic_launcher, biaoqian));
		this.mHost.addTab(buildTabSpec("fenxiang", "dddd",
				R.drawable.ic_launcher, fenxiang));
		this.mHost.addTab(buildTabSpec("wo", "eeee", R.drawable.ic_launcher, wo));
		String open = sp.getString(StaticUtil.SETTINGS_OPEN, "homepage");
		if (open.equals("homepage")) {
			this.main_radio.check(radio_button_beienleyuan.getId());
		} else if (open.equals("bookpage")) {
			this.main_radio.check(radio_button_baobaoxingzuo.getId());
		} else if (open.equals("tagpage")) {
			this.main_radio.check(radio_button_wo.getId());
		}
	}

	/* 根据当前选中的tab的顺序进行tabhost切换的动画 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// This is read before any switch, so it is the tab being left.
		int currentTab = mHost.getCurrentTab();
		// Checking one button also unchecks the previous one, which fires with isChecked false.
		// Ignoring those calls gives one switch per selection.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.haaa:
				setCurrentTabWithAnim(currentTab, 0, "home");
				break;
			case R.id.hbbb:
				setCurrentTabWithAnim(currentTab, 1, "bijiben");
				break;
			case R.id.hccc:
				setCurrentTabWithAnim(currentTab, 2, "biaoqian");
				break;
			case R.id.hddd:
				setCurrentTabWithAnim(currentTab, 3, "fenxiang");
				break;
			case R.id.heee:
				setCurrentTabWithAnim(currentTab, 4, "wo");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moving to a lower index uses the right-push animations. For example, going from 3 to 1
	 * pushes the old view out to the right and the new view in from the right. An equal or higher
	 * index uses the left-push pair, which includes the initial check of tab 0 while tab 0 is
	 * shown.
	 */
	private void setCurrentTabWithAnim(int now, int next, String tag) {
		if (now > next) {
			mHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(MainTab.this,
							R.anim.tabhost_push_right_out));
			// The out animation starts on the old view before the switch, so getCurrentView
			// afterwards returns the newly shown tab's view.
			mHost.setCurrentTabByTag(tag);
			mHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(MainTab.this,
							R.anim.tabhost_push_right_in));
		} else {
			mHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(MainTab.this,
							R.anim.tabhost_push_left_out));
			mHost.setCurrentTabByTag(tag);
			mHost.getCurrentView().startAnimation(
					AnimationUtils.loadAnimation(MainTab.this,
							R.anim.tabhost_push_left_in));
		}

	}

	/**
	 * The label text and the launcher icon form the indicator, and the intent is launched as the
	 * tab's child activity.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, String resLabel,
			int resIcon, final Intent content) {
		return this.mHost
				.newTabSpec(tag)
				.setIndicator(resLabel, getResources().getDrawable(resIcon))
				.setContent(content);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			event.getRepeatCount();
		}
		return false;
	}

	/**
	 * Every touch passes through the gesture detector before the child views see it. When the
	 * detector reports the gesture as handled, the event is rewritten as ACTION_CANCEL so the
	 * children drop their own handling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// The index is reloaded from the host on each fling rather than trusting an
				// earlier value.
				currentView = mHost.getCurrentTab();
				// A mostly vertical drag is rejected so that scrolling inside a tab does not
				// switch tabs.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// left
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (currentView == maxTabIndex) {
						currentView = 0;
					} else {
						currentView++;
					}
					// Checking the button, rather than switching the host directly, sends swipes
					// through onCheckedChanged, so they get the same animations and radio state as
					// taps.
					main_radio.check(tabTags[currentView]);
				}
				// right
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// A left-to-right fling goes to the previous tab, wrapping from tab 0 to tab
					// 4.
					if (currentView == 0) {
						currentView = maxTabIndex;
					} else {
						currentView--;
					}
					main_radio.check(tabTags[currentView]);
				}
			} catch (Exception e) {
			}
			return false;
		}
	}
}
