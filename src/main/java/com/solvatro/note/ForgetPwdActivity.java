/*
 * Handles a forgotten password by email. The user types an address and validate checks that it is
 * present and well formed. A click then calls getpb and starts an AsyRequestObject that posts the
 * email to the forgetPwd action with forgetHandler. forgetHandler calls dispb and parses the JSON
 * reply. On success it turns the reply's data into a User, saves it through userDao with the
 * password field, and opens LoginActivity with isExit false; on error it shows a toast.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 忘记密码  */
public class ForgetPwdActivity extends BaseActivity implements OnClickListener{
	private TextView headTitle;
	private ImageView headLogo,headSync,headAdd;
	private EditText etEmail;
	private TextView forgetBtn;
	
	private UserDao userDao;
	private String email;
	private  User user;
	private SharedPreferences sp;
	private WelApplication application;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_pwd);
		application = (WelApplication) this.getApplication();
		application.addActivityToStack(this);
		findview();
	}

	private void findview() {
		pb(this);
		headTitle =(TextView)findViewById(R.id.tv_title);
		headTitle.setText(R.string.app_name);
		headLogo = (ImageView)findViewById(R.id.iv_logo);
		headLogo.setBackgroundResource(R.drawable.back_arrow);
		headLogo.setVisibility(View.VISIBLE);
		headLogo.setOnClickListener(this);
		headSync = (ImageView)findViewById(R.id.iv_sync);
		// INVISIBLE hides the sync and add icons but keeps their space in the shared header.
		headSync.setVisibility(View.INVISIBLE);
		headAdd = (ImageView)findViewById(R.id.iv_add);
		headAdd.setVisibility(View.INVISIBLE);
		
		
		etEmail = ((EditText)findViewById(R.id.forgetpwd_email));
		forgetBtn = (TextView)findViewById(R.id.forgetpwd_btn);
		forgetBtn.setOnClickListener(this);
		userDao = new UserDao(this);
		sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		case R.id.forgetpwd_btn:
			// The email is trimmed so surrounding spaces neither fail the format check nor reach
			// the server.
			email = this.etEmail.getText().toString().trim();
			if(validate()){
				// getpb and the request run only after validation passes; each failed check has
				// already shown its own toast.
				getpb();
				getData();
			}
			break;
		default:
			break;
		}
	}
	
	private void getData(){
		String URL = HttpPaths.WEB_URL + "/user/user_forgetPwd.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		AsyRequestObject aro = new AsyRequestObject(this, URL, forgetHandler,params);
		aro.start();
	}
	
	Handler forgetHandler = new Handler() {
		public void handleMessage(Message msg) {
			// dispb comes first so it runs for both success and error replies.
			dispb();
			JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
			JSONObject resultJsonObject = jsonObject.getJSONObject("result");
			if (resultJsonObject != null) {
				Boolean error = resultJsonObject.getBoolean("error");
				if(error){
					String errormsg = resultJsonObject.getString("errorMessage");
					Toast.makeText(ForgetPwdActivity.this,errormsg,Toast.LENGTH_SHORT).show();
				}else{
					// On success, fastjson maps the data object onto User, and that user is handed
					// to userDao with the password field before the login screen opens.
					JSONObject jSonObject = resultJsonObject.getJSONObject("data");
					user = JSON.parseObject(jSonObject.toString(), User.class);
					userDao.update(user, "password");
					
					Toast.makeText(ForgetPwdActivity.this,R.string.forgetpwd_success,Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent();
					intent.setClass(ForgetPwdActivity.this, LoginActivity.class);
					Bundle b = new Bundle();
					// This screen is not finished here, so it stays on the back stack under
					// LoginActivity.
					b.putBoolean("isExit", false);
					intent.putExtras(b);
					startActivity(intent);
				}
			} else {
				// A reply without a result object is treated as a network error.
				Toast.makeText(ForgetPwdActivity.this, R.string.net_error,Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private boolean validate(){
		boolean valid = false;
		// Emptiness is checked before format, so each failed attempt shows exactly one toast,
		// either null_email or wrong_email.
		if(email != null && !"".equals(email)){
			if(CheckStrUtil.checkEmail(email)){
				valid = true;
			}else{
				//邮箱格式错误提示
				Toast.makeText(this, R.string.wrong_email,Toast.LENGTH_SHORT).show();
			}
		}else{
			//邮箱为空提示
			Toast.makeText(this, R.string.null_email,Toast.LENGTH_SHORT).show();
		}
		return valid;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivityToStack in onCreate.
		application.finishActivity(this);
	}
	
}
