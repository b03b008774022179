/*
 * Sends the user's feedback text to the server and reports the outcome in a toast. findview wires
 * the send button and the back logo. A send click refuses empty text, and then getData checks the
 * network and starts an AsyRequestObject with feedbackHandler. That request posts the text along
 * with the logged-in user serialized as JSON. feedbackHandler parses the JSON reply and either
 * shows the server's error message or confirms success and closes the screen.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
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
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.HttpConnectManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 意见反馈 */
public class FeedBackActivity  extends BaseActivity implements OnClickListener{
	
	private ImageView iv_logo;
	private TextView fbBtn;
	private EditText fbContent;

	private String feedbackContent;
	
	private WelApplication application;
	
	private User loginUser; //登录用户信息
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		application = (WelApplication) this.getApplication();
		application.addActivityToStack(this);
		findview();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
 	//根据页面ID获得组件并添加事件监听
	private void findview(){
		pb(this);
		SetUserDao(this);
		// The logged-in user is read once here and reused for every send.
		loginUser = getLoginUser();
		fbBtn = (TextView)findViewById(R.id.fbBtn);
		fbBtn.setOnClickListener(this);
		fbContent = (EditText)findViewById(R.id.fbContent);
		iv_logo = (ImageView)findViewById(R.id.iv_logo);
		iv_logo.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		case R.id.fbBtn:
			this.feedbackContent = this.fbContent.getText().toString();
			// Only an exactly empty string is refused; text made only of spaces is not trimmed and
			// gets sent.
			if(this.feedbackContent == null || this.feedbackContent.equals("")){
				Toast.makeText(FeedBackActivity.this, R.string.no_feedback, Toast.LENGTH_SHORT).show();
			}else{
				getData();					
			}
			break;
		default:
			break;
		}
	}
	
	private void getData(){
		HttpConnectManager httpManager = new HttpConnectManager(this);
		boolean isConnect = httpManager.checkNetworkInfo();
		// When offline, nothing is sent and only the no_webnet toast appears.
		if(isConnect){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// fastjson turns the whole User object into one JSON string, which is sent as the
			// single userInfo form field beside feedbackContent.
			String userInfo = JSON.toJSONString(loginUser);
			BasicNameValuePair paramsBasicNameValuePair0 = new BasicNameValuePair("userInfo", userInfo);
			BasicNameValuePair paramsBasicNameValuePair1 = new BasicNameValuePair("feedbackContent", this.feedbackContent);
			params.add(paramsBasicNameValuePair0);
			params.add(paramsBasicNameValuePair1);
			
			String URL =  HttpPaths.WEB_URL + "/user/user_feedback.action";
			
			AsyRequestObject aro = new AsyRequestObject(this, URL, feedbackHandler,params);
			aro.start();

		}else{
			Toast.makeText(FeedBackActivity.this, R.string.no_webnet, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*反馈意见返回结果*/
	Handler feedbackHandler = new Handler(){
		public void handleMessage(Message msg) {
			// msg.obj is expected to hold the reply body; its string form is parsed as a JSON
			// object whose result member carries the outcome.
			JSONObject jsonObject = JSONObject.parseObject(msg.obj.toString());
			JSONObject resultJsonObject = jsonObject.getJSONObject("result");
			if (resultJsonObject != null) {
				// A true error flag shows errorMessage and keeps the typed text for another try; a
				// false flag confirms and finishes the activity.
				Boolean error = resultJsonObject.getBoolean("error");
				if(error){
					String errormsg = resultJsonObject.getString("errorMessage");
					Toast.makeText(FeedBackActivity.this,errormsg,Toast.LENGTH_SHORT).show();
				}else{
					resultJsonObject.getJSONObject("data");
					
					Toast.makeText(FeedBackActivity.this,R.string.FeedbackActivity_feedbacksuccess,Toast.LENGTH_SHORT).show();
					FeedBackActivity.this.finish();
				}
				
			} else {
				// A reply without a result object is treated as a network error.
				Toast.makeText(FeedBackActivity.this,R.string.net_error,Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	
	protected void onDestroy() {
		super.onDestroy();
		// Undoes addActivityToStack from onCreate.
		application.finishActivity(this);
	}
	
}
