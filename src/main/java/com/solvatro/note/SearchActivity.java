/*
 * Searches the signed-in user's notes by page content, shows the matches, and opens a chosen note
 * in NewDrawActivity. A query is a NoteInfo holding the search text and the user's id. One comes
 * from the "key" extra when the screen opens, and a new one is built each time Enter or D-pad down
 * is pressed in the search box. getData runs the query through NoteInfoDao and either fills one of
 * two result views or shows the empty-result message. The noteInfos list is shared by the adapters
 * and onItemClick, so a click position indexes the list last searched.
 */
package com.solvatro.note;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvatro.adapter.NoteInfoGridAdapter;
import com.solvatro.adapter.NoteInfoListAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;
import com.solvatro.util.StaticUtil;

import java.util.List;

public class SearchActivity extends BaseActivity implements OnClickListener,OnKeyListener, OnItemClickListener{

	private WelApplication application;
	private SharedPreferences preference;
	private User loginuser;
	private NoteInfoDao noteInfoDao;
	private String showType;
	
	private EditText etSearch;//搜索
	private TextView tvShowmsg;//提示
	private ListView lvInfolist;//列表
	private GridView gvInfolist;//显示表格
	private NoteInfoListAdapter listAdapter;//列表adapter
	private NoteInfoGridAdapter gridAdapter;//表格adapter
	
	private NoteInfo noteInfo;
	private List<NoteInfo> noteInfos;//搜索结果列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		
		findview();
		// getData must follow findview, which sets up noteInfoDao, showType and the first query
		// that getData uses.
		getData();
	}

	private void findview() {
		pb(this);
		
		etSearch=(EditText) findViewById(R.id.et_search);
		gvInfolist=(GridView) findViewById(R.id.gv_infolist);
		lvInfolist=(ListView) findViewById(R.id.lv_infolist);
		tvShowmsg=(TextView) findViewById(R.id.tv_showmsg);
		
		gvInfolist.setOnItemClickListener(this);
		lvInfolist.setOnItemClickListener(this);
		
		SetUserDao(this);
		loginuser=getLoginUser();
		etSearch.setOnKeyListener(this);
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// If no key is passed, noteInfo stays null and that null is what the first getData call
		// hands to the DAO.
		if (bundle.getString("key")!=null) {
			etSearch.setText(bundle.getString("key"));
			noteInfo=new NoteInfo();
			noteInfo.setPageContent(bundle.getString("key"));
			noteInfo.setUserID(loginuser.getUserID());
		}
		
		preference=getSharedPreferences(StaticUtil.SCREEN_SP,Context.MODE_PRIVATE);
		// Defaults to SHOW_BYGRID when nothing is saved; it is read only here, so a change made
		// elsewhere is not seen until the activity is created again.
		showType = preference.getString(StaticUtil.SHOW_TYPE, StaticUtil.SHOW_BYGRID);
		
		noteInfoDao= new NoteInfoDao(this);
	}

	@Override
	public void onClick(View v) {
	}

	private void getData(){
		
		noteInfos=noteInfoDao.getNoteInfoList(noteInfo);
		// A null or empty result hides both result views and shows tvShowmsg; otherwise the
		// message is hidden and refreshAdapter picks the view.
		if (noteInfos!=null && noteInfos.size()>0) {
			
			tvShowmsg.setVisibility(View.GONE);			
			refreshAdapter();			
		}else{
			gvInfolist.setVisibility(View.GONE);
			lvInfolist.setVisibility(View.GONE);
			
			tvShowmsg.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 刷新adpater
	 */
	private void refreshAdapter(){
		// Exactly one of the two views is made visible and given a new adapter over the current
		// noteInfos, so each search replaces the previous results instead of adding to them.
		if (showType.equals(StaticUtil.SHOW_BYGRID)) {
			gvInfolist.setVisibility(View.GONE);
			lvInfolist.setVisibility(View.VISIBLE);
			
			listAdapter = new NoteInfoListAdapter(noteInfos, this,
					false, false, false);
			lvInfolist.setAdapter(listAdapter);
		} else {
			gvInfolist.setVisibility(View.VISIBLE);
			lvInfolist.setVisibility(View.GONE);
			
			gridAdapter = new NoteInfoGridAdapter(noteInfos, this,
					false, false);
			gvInfolist.setAdapter(gridAdapter);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_DPAD_DOWN){  
			//隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
			noteInfo=new NoteInfo();
			// The raw text is used without trimming, so leading or trailing spaces become part of
			// the query.
			noteInfo.setPageContent(etSearch.getText().toString());
			noteInfo.setUserID(loginuser.getUserID());
			
			getData();
		}        
	// Returning false leaves the key event unconsumed, so the EditText still handles the same key
	// normally.
	return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is valid for noteInfos because the visible view's adapter was built from this
		// same list.
		NoteInfo noteInfo = noteInfos.get(position);
		Intent intent=new Intent(this,NewDrawActivity.class);
		Bundle bundle=new Bundle();
		// These extras open an existing note rather than a new one, identified by its notebook id,
		// note id and current sync version.
		bundle.putBoolean("isNew", false);
		bundle.putString("noteBookId", noteInfo.getNoteBookID());
		bundle.putString("noteInfoId", noteInfo.getNoteID());
		bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
		bundle.putBoolean("isopenselect", false);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.finishActivity(this);
	}
}
