/*
 * Base activity with shared helpers: a lazily created, non-cancelable progress dialog, the login
 * user through UserDao, device identifiers from TelephonyManager, a UsedCountDao, and Baidu
 * location start-up. The user helpers create the UserDao on first use, so they work without an
 * earlier SetUserDao call. InitLocation needs mLocationClient to be assigned by a subclass first.
 */
package com.solvatro.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.solvatro.dao.UsedCountDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.BaseBean;
import com.solvatro.entity.User;
import com.solvatro.util.StaticUtil;

/**
 * 所有界面的基类：进度框、登录用户、设备信息、使用统计和定位
 */
public class BaseActivity extends FragmentActivity {
	private ProgressDialog progressDialog;
	private UserDao userDao;
	private UsedCountDao usedCountDao;
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;

	/**
	 * 初始化进度框
	 */
	public void pb(Context context) {
		progressDialog = new ProgressDialog(context);
		// Not cancelable, so the back key can't close it; dispb does.
		progressDialog.setCancelable(false);
	}

	/**
	 * 显示进度框
	 */
	public void getpb() {
		// Created on demand with this activity as context if pb was never called.
		if (progressDialog == null) {
			pb(this);
		}
		// Showing a dialog on a finishing activity can fail with a window error, so it is skipped
		// then; the isShowing check avoids showing it twice.
		if (!isFinishing() && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * 关闭进度框
	 */
	public void dispb() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showPbText(String text) {
		if (progressDialog == null) {
			pb(this);
		}
		// Only sets the text; getpb still has to be called to display it.
		progressDialog.setMessage(text);
	}

	public void SetUserDao(Context context) {
		userDao = new UserDao(context);
	}

	/**
	 * 当前登录的用户；随包数据库里的游客没有手机标志，第一次取时写入本机的（同loginVisitor）
	 */
	public User getLoginUser() {
		if (userDao == null) {
			SetUserDao(this);
		}
		User user = userDao.getUser();
		// Only the visitor account is rewritten, and only when its stored identify differs from
		// this device's. String.valueOf turns a null stored value into the text null, so the
		// comparison still runs.
		if (user != null && StaticUtil.USER_VISITOR.equals(user.getUserID())
				&& !String.valueOf(user.getPhoneIdentify()).equals(getPhoneIdentity())) {
			user.setPhoneIdentify(getPhoneIdentity());
			// Written back matching on userID, so the next call finds the values equal and skips
			// the write.
			userDao.updateBybean(user, BaseBean.USER, "userID");
		}
		return user;
	}

	/**
	 * 设备标识（IMEI），取不到时用ANDROID_ID
	 */
	public String getPhoneIdentity() {
		String id = null;
		try {
			// getDeviceId may throw without the phone-state permission or return null without
			// telephony; both cases fall through to ANDROID_ID.
			id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			Log.i("BaseActivity", "no device id: " + e);
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	public String getPhoneNum() {
		try {
			// Any failure returns null, and the number itself may be null or empty when the SIM
			// doesn't provide one.
			return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
			return null;
		}
	}

	public UsedCountDao getUsedCountDao(Context context) {
		// Created once and reused; the context from the first call is the one kept.
		if (usedCountDao == null) {
			usedCountDao = new UsedCountDao(context);
		}
		return usedCountDao;
	}

	/**
	 * 注销：清除登录状态
	 */
	public void logoutUser() {
		if (userDao == null) {
			SetUserDao(this);
		}
		userDao.clearLoginState();
	}

	/**
	 * 以游客身份登录，没有游客时创建
	 */
	public void loginVisitor() {
		if (userDao == null) {
			SetUserDao(this);
		}
		User visitor = userDao.getUserById(StaticUtil.USER_VISITOR);
		// The first visitor login creates the record already marked logged in; later logins only
		// set isLogin to 1 and update that column.
		if (visitor == null) {
			visitor = new User();
			visitor.setUserID(StaticUtil.USER_VISITOR);
			visitor.setUserName(StaticUtil.USER_VISITOR);
			visitor.setPhoneIdentify(getPhoneIdentity());
			visitor.setIsLogin(1);
			userDao.add(visitor);
		} else {
			visitor.setIsLogin(1);
			userDao.update(visitor, "isLogin");
		}
	}

	/**
	 * 开始定位
	 */
	public void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll is Baidu's own latitude/longitude system, so results are not plain WGS84
		// coordinates.
		option.setCoorType("bd09ll");
		// A span of 0 requests one location rather than repeated updates.
		option.setScanSpan(0);
		// Only configures and starts the client; it must already be created.
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	/**
	 * 定位结果的监听
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The result is only logged, not stored.
			if (location != null) {
				Log.i("BaseActivity", "location: " + location.getLatitude() + ","
						+ location.getLongitude() + " type " + location.getLocType());
			}
		}
	}
}
