package com.solvatro.note;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;

/** 版权申明 */
public class CopyRightActivity extends BaseActivity implements OnClickListener{
	
	private WelApplication application;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copyright);
		// The cast assumes the app's application class is WelApplication; any other class throws
		// ClassCastException.
		application = (WelApplication) this.getApplication();
		application.addActivityToStack(this);
		findview();
	}

	protected void onResume() {
		super.onResume();
	}
	
	//根据页面ID获得组件并添加事件监听
	private void findview(){
		pb(this);
	}
	
	private void getData(){
		
	}

	@Override
	public void onClick(View v) {
		
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		application.finishActivity(this);
	}
}
