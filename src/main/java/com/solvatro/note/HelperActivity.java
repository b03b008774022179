/*
 * Shows the help screen, whose whole content is an ExtendsFrameLayoutView built in code instead of
 * from a layout resource. It keeps the application's activity stack in step by adding itself on
 * create and removing itself on destroy.
 */
package com.solvatro.note;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.view.ExtendsFrameLayoutView;

/** 帮助 */
public class HelperActivity extends BaseActivity  implements OnClickListener{
	private WelApplication application;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//帮助界面子View
		ExtendsFrameLayoutView fView = new ExtendsFrameLayoutView(this);
		
		setContentView(fView);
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

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

		default:
			break;
		}
	}
	
	private void getData(){
		
	}
	
	
	
	protected void onDestroy() {
		super.onDestroy();
		application.finishActivity(this);
	}
}
