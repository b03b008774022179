/*
 * Lets a signed-in user change their password. The old, new and repeated passwords are read from
 * three fields and checked locally, and then only the old and new ones are posted to the server's
 * reset action with the user id from the "user" preferences. The request runs through
 * AsyRequestObject and its reply comes back to resetHandler. That handler either shows the
 * server's error text, or saves the returned user locally and closes the screen.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.CheckStrUtil;
import com.solvatro.util.MD5Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResetPwdActivity extends BaseActivity implements OnClickListener {

	private ImageView headLogo, headSync, headAdd;
	private TextView headTitle;
	private WelApplication application;

	private TextView resetBtn;
	private EditText etOldpwd, etPwd, etRepwd;
	private String oldpwd, repwd, pwd;
	private SharedPreferences sp;
	private UserDao userDao;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_pwd);

		application = (WelApplication) getApplication();
		// Registered with the application's activity stack here and removed again in onDestroy, so
		// the two calls must stay paired.
		application.addActivityToStack(this);

		findview();
	}

	private void findview() {
		pb(this);
		headTitle = (TextView) findViewById(R.id.tv_title);
		headTitle.setText(R.string.app_name);
		headLogo = (ImageView) findViewById(R.id.iv_logo);
		headLogo.setBackgroundResource(R.drawable.back_arrow);
		headLogo.setVisibility(View.VISIBLE);
		headLogo.setOnClickListener(this);
		headSync = (ImageView) findViewById(R.id.iv_sync);
		headSync.setVisibility(View.INVISIBLE);
		headAdd = (ImageView) findViewById(R.id.iv_add);
		headAdd.setVisibility(View.INVISIBLE);

		etOldpwd = (EditText) findViewById(R.id.resetpwd_oldpwd);
		etPwd = (EditText) findViewById(R.id.resetpwd_pwd);
		etRepwd = (EditText) findViewById(R.id.resetpwd_repwd);
		resetBtn = (TextView) findViewById(R.id.resetpwd_btn);
		resetBtn.setOnClickListener(this);

		userDao = new UserDao(this);
		sp = getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.resetpwd_btn:
			// Values are trimmed before validation, so input made only of spaces counts as empty
			// and surrounding spaces never become part of a hashed password.
			oldpwd = etOldpwd.getText().toString().trim();
			repwd = etRepwd.getText().toString().trim();
			pwd = etPwd.getText().toString().trim();
			// The request is only sent, and getpb only called, when every check passes; a failed
			// check leaves a toast and nothing else.
			if (validate()) {
				getpb();
				getData();
			}
			break;
		default:
			break;
		}

	}

	private void getData() {
		
		String URL = HttpPaths.WEB_URL + "/user/user_resetPwd.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", sp.getString("user_id", "")));
		// Both passwords go through MD5Util.md5 before they are sent; the repeat field is never
		// sent, because its only use is the local match check in validate.
		params.add(new BasicNameValuePair("oldpwd", MD5Util.md5(oldpwd)));
		params.add(new BasicNameValuePair("password", MD5Util.md5(pwd)));
		AsyRequestObject aro = new AsyRequestObject(this, URL, resetHandler,
				params);
		// The reply is handed to resetHandler, which reads the JSON text of the response from
		// msg.obj.
		aro.start();
	}

	Handler resetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			dispb();
			// dispb runs before the reply is parsed, so it happens whichever of the three branches
			// below is taken.
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = json.getJSONObject("result");
			// A reply with no result object is reported as a network error rather than a server
			// error.
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(ResetPwdActivity.this, errorMessage, Toast.LENGTH_SHORT)
							.show();
				} else {
					JSONObject data = result.getJSONObject("data");
					user = JSON.parseObject(data.toString(), User.class);
					// On success the local user record is updated from the returned data, with
					// "password" as the second argument to update, and finish then leaves the
					// screen.
					userDao.update(user, "password");
					Toast.makeText(ResetPwdActivity.this, R.string.reset_success, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			} else {
				Toast.makeText(ResetPwdActivity.this, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean validate() {

		// Checks run in a fixed order (old, new, then repeat), each first for emptiness and then
		// for CheckStrUtil.checkPasswordLength, and they stop at the first failure. For example,
		// an empty new password together with a bad old one only reports wrong_pwd for the old
		// one.
		if (oldpwd == null || "".equals(oldpwd)) {
			Toast.makeText(this, R.string.null_oldpwd, Toast.LENGTH_SHORT).show();
			return false;
		} else if (!CheckStrUtil.checkPasswordLength(oldpwd)) {
			Toast.makeText(this, R.string.wrong_pwd, Toast.LENGTH_SHORT).show();
			return false;
		} else if (pwd == null || "".equals(pwd)) {
			Toast.makeText(this, R.string.null_pwd, Toast.LENGTH_SHORT).show();
			return false;
		} else if (!CheckStrUtil.checkPasswordLength(pwd)) {
			Toast.makeText(this, R.string.wrong_pwd, Toast.LENGTH_SHORT).show();
			return false;
		} else if (repwd == null || "".equals(repwd)) {
			Toast.makeText(this, R.string.null_repwd, Toast.LENGTH_SHORT).show();
			return false;
		} else if (!CheckStrUtil.checkPasswordLength(repwd)) {
			Toast.makeText(this, R.string.wrong_pwd, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			// Only when all three pass the length check are new and repeat compared; "abc123"
			// against "abc124" gives the unequal_pwd toast.
			if (pwd.equals(repwd)) {
				return true;
			} else {
				Toast.makeText(this, R.string.unequal_pwd, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.finishActivity(this);
	}
}
