/*
 * Shows three tabs of note shares (received, my own, public) and keeps each in step with the
 * server. A tab change or resume calls getData, which posts the user as JSON through
 * AsyRequestObject; the matching Handler reads the reply (result.error, result.errorMessage,
 * result.data), stores it through ShareDao, and refreshAdapter then rebuilds the visible list from
 * local storage. The public tab pages through results: each reply is staged in
 * publicShareResultList and publicNoteResultList, merged into the application-wide caches by
 * getInitData or getLoadData, and copied into publicsharelist, which backs the adapter. The
 * my-shares reply can start zip downloads, and unzipFileNum holds the list refresh until every
 * note is settled. shareType picks the branch in nearly every method, and isFrist and publicFlag
 * decide whether public data replaces the list or extends it.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.MyShareAdapter;
import com.solvatro.adapter.PublicShareAdapter;
import com.solvatro.adapter.ReceiveShareAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.ShareDetail;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.SyncDownLoadFile;
import com.solvatro.util.UnZipUtil;
import com.solvatro.view.AutoListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Handler fields below are anonymous inner classes bound to this activity, so the lint warning
 * about leaking handlers is suppressed. The activity itself is the listener for the tab buttons,
 * both expandable lists, the public list's clicks, refresh and load-more events, and the cancel
 * and update callbacks from MyShareAdapter.
 */
@SuppressLint("HandlerLeak")
public class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,ExpandableListView.OnChildClickListener,MyShareAdapter.MyOnClickListener,CompoundButton.OnCheckedChangeListener,AutoListView.OnLoadListener,AutoListView.OnRefreshListener{
	private ImageView ivLogo,ivSync,ivAdd,iv_newReceiveShare,iv_newMyShare,iv_newPublicShare;
	private RadioButton rbReceiveshare,rbMyshare,rbPublicshare;
	private RelativeLayout rlHead;
	private TextView tvTitle;
	private ExpandableListView elvSharelist,elv_receivesharelist;
	private AutoListView lv_publicsharelist;
	private List<NoteBook> noteBooks;
	private List<User> users;
	private MyShareAdapter myShareadapter;
	private ReceiveShareAdapter receiveAdapter;
	private PublicShareAdapter publicShareAdapter;
	private ShareDao shareDao;
	private NoteInfoDao noteInfoDao;
	private WelApplication application;
	private User loginUser;
	/**
	 * Starts on the public tab, so the first onResume takes the public branch and fetches page
	 * one.
	 */
	private String shareType = StaticUtil.SHARE_PUBLICSHARE;
	/**
	 * The list the public adapter displays; the handler empties and refills it, and it is never
	 * replaced, so adapters built on it stay valid.
	 */
	private List<Share> publicsharelist = new ArrayList<Share>();
	/**
	 * Holds the latest server page of public shares until getInitData or getLoadData merges it
	 * into the application cache.
	 */
	private List<Share> publicShareResultList = new ArrayList<Share>();
	private List<NoteInfo> publicNoteResultList = new ArrayList<NoteInfo>();
	/**
	 * noData is the server's data flag: 1 means new shares arrived, -1 clears both staged lists,
	 * and any other value clears only the staged shares. pageSize is read from the AutoListView in
	 * findview.
	 */
	private int noData,pageSize;
	/**
	 * Set by onCancleShare before the request starts, and read by cancelShareHandler when the
	 * reply arrives.
	 */
	private String noteID; //取消分享 时要用
	/**
	 * Counts the notes from a my-shares sync that are not yet settled (skipped, failed or
	 * unzipped); the list refreshes when it reaches zero.
	 */
	private int unzipFileNum = 0;
	private int publicFlag = 0; //公开分享标记 0初次打开或刷新数据 1表明上拉加载数据
	private boolean isFrist = true;		//是否初次打开
	/**
	 * Page number sent to the server: 1 on a refresh, otherwise the page reported by AutoListView.
	 */
	private int loadCount = 1;		//加载页码

	/**
	 * Receives the list built by loadData on the main thread; what 0 ends a pull-to-refresh and
	 * what 1 ends a load-more, and both replace publicsharelist with the new list.
	 */
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<Share> result = (List<Share>) msg.obj;
			switch (msg.what) {
				case 0:
					lv_publicsharelist.onRefreshComplete();
					if(publicsharelist != null && publicsharelist.size() >0){
						publicsharelist.clear();
					}
					if(result != null && result.size() >0){
						publicsharelist.addAll(result);
					}
					break;
				case 1:
					lv_publicsharelist.onLoadComplete();
					if(publicsharelist != null && publicsharelist.size() >0){
						publicsharelist.clear();
					}
					if(result != null && result.size() >0){
						publicsharelist.addAll(result);
					}
					break;
				default:
					break;
			}
			// With fresh data the list is told the size of the staged page; otherwise the raw
			// noData flag (for example 0 or -1) is passed through.
			if(noData == 1){
				lv_publicsharelist.setResultSize(publicShareResultList.size());
			}else{
				lv_publicsharelist.setResultSize(noData);
			}
			publicShareAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Handles the public-share reply; whatever the outcome, it ends by showing data and hiding
	 * progress, so the refresh or load spinner always gets closed.
	 */
	Handler getPublicSharesHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject jo = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = jo.getJSONObject("result");	
			if (result!=null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(ShareActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}else {
					JSONObject data =result.getJSONObject("data");
					if (data!=null) {
						String shares= data.getString("shares");
						String noteInfos= data.getString("noteInfos");
						noData= data.getInteger("noData");
						List<Share> shareList=JSON.parseArray(shares, Share.class);
						List<NoteInfo> noteInfoList =JSON.parseArray(noteInfos, NoteInfo.class);
						// Stores the page locally, then copies each note's title onto every share
						// with the same noteID. For example, a note with noteID n1 and title T
						// sets T on both shares whose noteID is n1; this scan is noteInfos ×
						// shares.
						if (noData ==1) {		//有数据更新
							shareDao.putPublicShares(noData, shareList ,noteInfoList ,loginUser);
							for(NoteInfo noteInfo : noteInfoList){
								for(Share share : shareList){
									if(noteInfo.getNoteID().equals(share.getNoteID())){
										share.setNoteTitle(noteInfo.getTitle());
									}
								}
							}
							if(publicShareResultList != null && publicShareResultList.size() > 0){
								publicShareResultList.clear();
							}
							publicShareResultList.addAll(shareList);
							for(NoteInfo ni : noteInfoList){
								// This runs after putPublicShares, which was given the same
								// noteInfoList, so the downloaded notes take the sync version
								// counters held locally.
								NoteInfo noteLocal = noteInfoDao.getById(ni.getNoteID());
								ni.setCurSynVer(noteLocal.getCurSynVer());
								ni.setLastSynVer(noteLocal.getLastSynVer());
							}
							if(publicNoteResultList != null && publicNoteResultList.size() > 0){
								publicNoteResultList.clear();
							}
							publicNoteResultList.addAll(noteInfoList);
						}else if(noData == -1){
							if(publicShareResultList != null && publicShareResultList.size() > 0){
								publicShareResultList.clear();
							}
							if(publicNoteResultList != null && publicNoteResultList.size() > 0){
								publicNoteResultList.clear();
							}
						}else{
							if(publicShareResultList != null && publicShareResultList.size() > 0){
								publicShareResultList.clear();
							}
						}
					}
				}
			}else {
				Toast.makeText(ShareActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			// The first reply goes through refreshAdapter, which also sets tab visibility and
			// chooses the load mode; later replies go straight to loadData with the mode set by
			// onLoad or onRefresh.
			if(isFrist){
				isFrist = false;
				refreshAdapter();
			}else{
				loadData(publicFlag);
			}
			dispb();
		}
	};

	private List<File> files = new ArrayList<File>();
	/**
	 * Passed to putMyShares and read straight after it; the notes it holds are the ones whose
	 * archives get downloaded.
	 */
	private List<NoteInfo> needDownLoadNoteInfos = new ArrayList<NoteInfo>();
	/**
	 * Handles the my-shares sync reply. Every path ends in refreshAdapter and dispb, either at
	 * once or, when archives must be fetched, once unzipFileNum reaches zero.
	 */
	Handler getMySharesHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject jo = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = jo.getJSONObject("result");	
			if (result!=null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(ShareActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					refreshAdapter();
					dispb();
				}else {
					JSONObject data =result.getJSONObject("data");
					if (data!=null) {
						String noteBooks=data.getString("noteBooks");
						String noteInfos=data.getString("noteInfos");
						String shares=data.getString("shares");
						String shareDetails=data.getString("shareDetails");
						String userInfo = data.getString("user");
						List<NoteBook> noteBookList= JSON.parseArray(noteBooks, NoteBook.class);
						List<NoteInfo> noteInfoList= JSON.parseArray(noteInfos, NoteInfo.class);
						List<Share> shareList= JSON.parseArray(shares, Share.class);
						List<ShareDetail> shareDetailList= JSON.parseArray(shareDetails, ShareDetail.class);
						// The server's user record supplies the new share version, which is
						// written onto loginUser before the local data is updated.
						User serverUser = JSON.parseObject(userInfo, User.class);
						loginUser.setMyShareCurVer(serverUser.getMyShareCurVer());	//设置当前最大myShareVer
						//更新本地数据
						shareDao.putMyShares(noteBookList, noteInfoList, shareList, shareDetailList, serverUser,needDownLoadNoteInfos);	
						//从服务器下载zip文件
						if(needDownLoadNoteInfos != null && needDownLoadNoteInfos.size() > 0){
							// The counter is set before any download starts, and each note lowers
							// it once: on being skipped in downLoadFile, on a failed download
							// (what 0), or on a successful unzip. For example, with 3 notes of
							// which 1 is already on disk, the count drops to 2 at once, and the
							// refresh happens after the other two unzip.
							unzipFileNum = needDownLoadNoteInfos.size();
							downLoadFile(needDownLoadNoteInfos);
						}else{
							refreshAdapter();
							dispb();
						}
					}else {
						refreshAdapter();
						dispb();
					}
				}
			}else {
				Toast.makeText(ShareActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				refreshAdapter();
				dispb();
			}
		}
	};

	/**
	 * Messages from the download threads: what 1 updates the progress text, what 2 means the zip
	 * arrived and starts an UnZipUtil thread that reports to unZipSuccessHandler, and what 0
	 * counts the note as done.
	 */
	Handler downLoadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				String message = msg.getData().getString("message");
				showPbText(message);
			}else if(msg.what == 2){		//下载压缩文件成功，进行解压缩
				Bundle bd=msg.getData();
				String title=bd.getString("title");
				String newFileName=bd.getString("newFileName");
				String savePath=bd.getString("savePath");
				showPbText(msg.obj.toString());
				UnZipUtil unZipUtil=new UnZipUtil(newFileName, savePath, unZipSuccessHandler, title);
				unZipUtil.start();
			}else if(msg.what == 0){
				showPbText(msg.obj.toString());
				unzipFileNum--;
				if(unzipFileNum == 0){
					refreshAdapter();
					dispb();
				}
			}
		}
	};

	/**
	 * what 1 is a successful unzip: the archive file is deleted and the note counted. Any other
	 * value refreshes the list and hides progress at once, without changing the counter.
	 */
	Handler unZipSuccessHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				String zippath = msg.getData().getString("unzipfilepath");
				File zipfile = new File(zippath);
				if(zipfile.exists()){
					zipfile.delete();
				}
				unzipFileNum--;
				if(unzipFileNum == 0){
					refreshAdapter();
					dispb();
				}
			}else{
				refreshAdapter();
				dispb();
			}
		}
	};

	/**
	 * Handles the received-share reply; unlike my shares, nothing is downloaded, so the list
	 * refresh after the switch runs for every outcome.
	 */
	Handler getReceiveSharesHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			JSONObject jo = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = jo.getJSONObject("result");	
			if (result!=null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(ShareActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}else {
					JSONObject data =result.getJSONObject("data");
					if (data!=null) {
						String shares=data.getString("shares");
						String shareDetails=data.getString("shareDetails");
						String noteInfos=data.getString("noteInfos");
						String userInfo = data.getString("user");
						String groupInfos = data.getString("groupInfos");
						List<Share> shareList= JSON.parseArray(shares, Share.class);
						List<ShareDetail> shareDetailList= JSON.parseArray(shareDetails, ShareDetail.class);
						List<NoteInfo> noteInfoList= JSON.parseArray(noteInfos, NoteInfo.class);
						User serverUser = JSON.parseObject(userInfo, User.class);
						loginUser.setRecShareCurVer(serverUser.getRecShareCurVer());	//设置当前最大recShareVer
						List<GroupInfo> groupInfoList= JSON.parseArray(groupInfos, GroupInfo.class);
						shareDao.putReceiveShares(shareList, shareDetailList, noteInfoList, groupInfoList, serverUser);
					}
				}
			}else {
				Toast.makeText(ShareActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
			refreshAdapter();
			dispb();
		}
	};
	
	/**
	 * A successful cancel returns the updated user, which replaces loginUser. The local share is
	 * then removed and the my-shares list is re-read and pushed into the adapter directly; the
	 * unread badge is not recalculated here.
	 */
	Handler cancelShareHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject jo = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = jo.getJSONObject("result");	
			if(result != null){
				Boolean error=result.getBoolean("error");
				if(error){
					String errorMessage=result.getString("errorMessage");
					Toast.makeText(ShareActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}else{
					JSONObject data =result.getJSONObject("data");
					loginUser = JSON.parseObject(data.toString(), User.class);
					boolean flag = shareDao.cancelShare(noteID, loginUser);
					if(flag){
						Share share = new Share();
						share.setNoteOwnerID(loginUser.getUserID());
						noteBooks=shareDao.getMyShares(share);
						myShareadapter.noteBooks = noteBooks;
						myShareadapter.notifyDataSetChanged();
						Toast.makeText(ShareActivity.this, R.string.sharecancel_success, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ShareActivity.this, R.string.sharecancel_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Toast.makeText(ShareActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * A successful update returns the share, its detail rows and the user. These are written
	 * locally, and the my-shares list is reloaded into the existing adapter.
	 */
	Handler updateShareHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject jo = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = jo.getJSONObject("result");	
			if(result != null){
				Boolean error=result.getBoolean("error");
				if(error){
					String errorMessage=result.getString("errorMessage");
					Toast.makeText(ShareActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				}else{
					JSONObject data =result.getJSONObject("data");
					String shareJson = data.getString("share");
					String shareDetails = data.getString("shareDetails");
					String user = data.getString("user");
					Share shareInfo = JSON.parseObject(shareJson, Share.class);
					List<ShareDetail> shareDetailList = JSON.parseArray(shareDetails, ShareDetail.class);
					loginUser = JSON.parseObject(user, User.class);
					boolean flag = shareDao.updateShare(shareInfo, shareDetailList, loginUser);
					if(flag){
						Toast.makeText(ShareActivity.this, R.string.shareupdate_success, Toast.LENGTH_SHORT).show();
						Share share = new Share();
						share.setNoteOwnerID(loginUser.getUserID());
						noteBooks=shareDao.getMyShares(share);
						myShareadapter.noteBooks = noteBooks;
						myShareadapter.notifyDataSetChanged();
					}else{
						Toast.makeText(ShareActivity.this, R.string.shareupdate_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Toast.makeText(ShareActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.share);
		application=(WelApplication) getApplication();
		application.addActivityToStack(this);
		// findview creates the DAOs, so every handler and refreshAdapter depends on onCreate
		// having finished.
		findview();
	}

	/**
	 * loginUser is re-read on every resume, so a login made from LoginActivity takes effect.
	 * Received and my shares are fetched again each time; after the first load, the public tab
	 * only rebinds the cached application list, with no network call.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loginUser = this.getLoginUser();
		if(shareType.equals(StaticUtil.SHARE_PUBLICSHARE)){
			if(isFrist){
				getData();
			}else{
				//添加数据到adapter
				if(publicsharelist != null && publicsharelist.size() > 0){
					publicsharelist.clear();
				}
				if(application.getPublicshares() != null && application.getPublicshares().size() >0){
					publicsharelist.addAll(application.getPublicshares());
				}
				publicShareAdapter = new PublicShareAdapter(ShareActivity.this, publicsharelist);
				lv_publicsharelist.setOnRefreshListener(ShareActivity.this);
				lv_publicsharelist.setOnLoadListener(ShareActivity.this);
				lv_publicsharelist.setAdapter(publicShareAdapter);
			}
		}else{
			getData();
		}
	}

	private void findview(){
		pb(this);
		tvTitle=(TextView) findViewById(R.id.tv_title);
		ivLogo=(ImageView) findViewById(R.id.iv_logo);
		ivSync=(ImageView) findViewById(R.id.iv_sync);
		ivAdd=(ImageView) findViewById(R.id.iv_add);
		rbReceiveshare = (RadioButton) findViewById(R.id.rd_receivedshare);
		rbMyshare = (RadioButton) findViewById(R.id.rd_myshare);
		rbPublicshare = (RadioButton) findViewById(R.id.rd_publicshare);
		rbReceiveshare.setOnCheckedChangeListener(this);
		rbMyshare.setOnCheckedChangeListener(this);
		rbPublicshare.setOnCheckedChangeListener(this);
		elvSharelist=(ExpandableListView) findViewById(R.id.elv_sharelist);
		elv_receivesharelist = (ExpandableListView) findViewById(R.id.elv_receivesharelist);
		lv_publicsharelist = (AutoListView) findViewById(R.id.lv_publicsharelist);
		iv_newReceiveShare = (ImageView) findViewById(R.id.iv_newReceiveShare);
		iv_newMyShare = (ImageView) findViewById(R.id.iv_newMyShare);
		iv_newPublicShare = (ImageView) findViewById(R.id.iv_newPublicShare);
		tvTitle.setText(R.string.share_title);
		ivLogo.setBackgroundResource(R.drawable.add_friend);
		ivSync.setVisibility(View.GONE);
		ivAdd.setBackgroundResource(R.drawable.add_share);
		ivAdd.setOnClickListener(this);
		elvSharelist.setOnChildClickListener(this);
		elv_receivesharelist.setOnChildClickListener(this);
		lv_publicsharelist.setOnItemClickListener(this);
		ivLogo.setOnClickListener(this);
		// The page size comes from the list view, so requests and getLoadData's slicing use the
		// same number.
		pageSize = lv_publicsharelist.getPageSize();
		shareDao=new ShareDao(this);
		SetUserDao(this);
		noteInfoDao = new NoteInfoDao(this);
	}

	/**
	 * Acts only when a button becomes checked, so the button that is unchecked at the same moment
	 * is ignored. A visitor choosing a private tab is sent to LoginActivity with isExit false and
	 * shareType stays unchanged; choosing the tab already shown does nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			switch (buttonView.getId()) {
			case R.id.rd_receivedshare:
				if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
					Toast.makeText(this, this.getResources().getString(R.string.login_foruse), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isExit",false);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					if(!shareType.equals(StaticUtil.SHARE_RECEIVE)){
						shareType=StaticUtil.SHARE_RECEIVE;
						changeTitle();
						getData();
					}
				}
				break;
			case R.id.rd_myshare:
				if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
					Toast.makeText(this, this.getResources().getString(R.string.login_foruse), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isExit",false);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					if(!shareType.equals(StaticUtil.SHARE_MYSHARE)){
						shareType=StaticUtil.SHARE_MYSHARE;
						changeTitle();
						getData();
					}
				}
				break;
			case R.id.rd_publicshare:
				if(!shareType.equals(StaticUtil.SHARE_PUBLICSHARE)){
					shareType=StaticUtil.SHARE_PUBLICSHARE;
					changeTitle();
					if(publicsharelist != null && publicsharelist.size() > 0){
						publicsharelist.clear();
					}
					// Returning to the public tab shows the application cache, deduplicated in
					// place, without a request.
					if(application.getPublicshares() != null && application.getPublicshares().size() >0){
						checkReShare(application.getPublicshares());
						publicsharelist.addAll(application.getPublicshares());
					}
					publicShareAdapter = new PublicShareAdapter(ShareActivity.this, publicsharelist);
					lv_publicsharelist.setOnRefreshListener(ShareActivity.this);
					lv_publicsharelist.setOnLoadListener(ShareActivity.this);
					lv_publicsharelist.setAdapter(publicShareAdapter);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/******删除重复的*********************/
	private void checkReShare(List<Share> publicsharelist) {
		// Removes later duplicates in place (by Share.equals), keeping the first occurrence and
		// the order. For example, [a,b,a,c,b] becomes [a,b,c,b] when i is 0 and [a,b,c] when i is
		// 1.
		int len = publicsharelist.size();
		Share temp;
		for(int i=0;i<len-1;i++){
			temp = publicsharelist.get(i);
			for(int j=i+1;j<len;j++){
				if(temp.equals(publicsharelist.get(j))){
					publicsharelist.remove(j);
					// Removing at j shifts the next element into j, so j is stepped back to check
					// it, and len shrinks to match the list.
					j--;
					len--;
				}
			}
		}
	}

	/**
	 * The public branch always asks for page 0, which the request treats as a refresh from page 1.
	 */
	private void getData(){
		showPbText("");
		if(shareType.equals(StaticUtil.SHARE_RECEIVE)){
			getpb();
			getReceiveShares();
		}else if(shareType.equals(StaticUtil.SHARE_MYSHARE)){
			getpb();
			getMyShares();
		}else{
			getpb();
			getPublicShares(0);
		}
	}

	/*****刷新适配器***************/
	@SuppressWarnings("deprecation")
	private void refreshAdapter(){
		// Rebuilds the current tab from local storage, not from the reply. The received and
		// my-shares adapters are reused once they exist with data, and the public adapter is
		// recreated on each call after initData starts the merge.
		if(shareType.equals(StaticUtil.SHARE_RECEIVE)){
			elv_receivesharelist.setVisibility(View.VISIBLE);
			elvSharelist.setVisibility(View.GONE);
			lv_publicsharelist.setVisibility(View.GONE);
			Share share = new Share();
			share.setNoteOwnerID(loginUser.getUserID());
			users=shareDao.getReceiveShares(share, loginUser);
			// The new badge shows when any received share has isRead equal to 0.
			if(checkUsers(users)){
				iv_newReceiveShare.setVisibility(View.VISIBLE);
			}else{
				iv_newReceiveShare.setVisibility(View.GONE);
			}
			if(receiveAdapter != null && receiveAdapter.users != null){
				receiveAdapter.users = users;
				receiveAdapter.notifyDataSetChanged();
			}else{
				receiveAdapter = new ReceiveShareAdapter(this, users);
				elv_receivesharelist.setAdapter(receiveAdapter);
			}
		}else if(shareType.equals(StaticUtil.SHARE_MYSHARE)){
			elv_receivesharelist.setVisibility(View.GONE);
			lv_publicsharelist.setVisibility(View.GONE);
			elvSharelist.setVisibility(View.VISIBLE);
			Share share = new Share();
			share.setNoteOwnerID(loginUser.getUserID());
			noteBooks=shareDao.getMyShares(share);
			// Here the badge depends on cmtIsRead, so unread comments on my own shares are
			// flagged.
			if(checkNoteBooks(noteBooks)){
				iv_newMyShare.setVisibility(View.VISIBLE);
			}else{
				iv_newMyShare.setVisibility(View.GONE);
			}
			if(myShareadapter != null && myShareadapter.noteBooks !=null ){
				myShareadapter.noteBooks = noteBooks;
				myShareadapter.notifyDataSetChanged();
			}else{
				myShareadapter = new MyShareAdapter(this, noteBooks,loginUser);
				myShareadapter.addOnMyClickListener(ShareActivity.this);
				elvSharelist.setAdapter(myShareadapter);
			}
		}else{
			elv_receivesharelist.setVisibility(View.GONE);
			lv_publicsharelist.setVisibility(View.VISIBLE);
			elvSharelist.setVisibility(View.GONE);
			//根据已有数据选择加载更多或初始化数据
			initData();
			publicShareAdapter = new PublicShareAdapter(ShareActivity.this, publicsharelist);
			lv_publicsharelist.setOnRefreshListener(ShareActivity.this);
			lv_publicsharelist.setOnLoadListener(ShareActivity.this);
			lv_publicsharelist.setAdapter(publicShareAdapter);
		}
	}

	/**
	 * Returns true at the first share with cmtIsRead 0; an empty list, or notebooks without
	 * shares, give false.
	 */
	private boolean checkNoteBooks(List<NoteBook> noteBooks) {
		for(NoteBook nb : noteBooks){
			for(Share share : nb.getShares()){
				if(share.getCmtIsRead() == 0){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same scan as checkNoteBooks, but over users' received shares and their isRead flag.
	 */
	private boolean checkUsers(List<User> users) {
		for(User user : users){
			for(Share share : user.getShares()){
				if(share.getIsRead() == 0){
					return true;
				}
			}
		}
		return false;
	}
	
	//获取公开分享
	private void getPublicShares(int curPage) {
		// Builds the public-share request. In load-more mode the last cached share is sent as an
		// anchor. When curPage is non-zero, the first cached share is also sent as firstShare and
		// the page is curPage; when curPage is 0, both page counters reset and page 1 is
		// requested.
		HttpConnectManager httpManager = new HttpConnectManager(this);
		if(httpManager.checkNetworkInfo()){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			params.add(new BasicNameValuePair("userInfo", userInfo));
			if(publicFlag == 1){
				String shareInfo = JSON.toJSONString(application.getPublicshares().get(application.getPublicshares().size() -1));
				params.add(new BasicNameValuePair("share", shareInfo));
			}
			if(curPage != 0){
				loadCount = curPage;
			}else{
				// curPage is a static field on AutoListView, so this reset reaches every instance
				// of the list.
				AutoListView.curPage = 0;
				loadCount = 1;
			}
			params.add(new BasicNameValuePair("page", loadCount + ""));
			params.add(new BasicNameValuePair("pageSize",  pageSize + ""));
			params.add(new BasicNameValuePair("publicFlag",  publicFlag + ""));
			if(application.getPublicshares() != null && application.getPublicshares().size() > 0){
				String firstShareInfo = JSON.toJSONString(application.getPublicshares().get(0));
				if(curPage != 0){
					params.add(new BasicNameValuePair("firstShare", firstShareInfo));
				}
			}
			String URL = HttpPaths.WEB_URL + "/share/share_getPublicShare.action"; //公开分享
			new AsyRequestObject(this, URL,getPublicSharesHandler,params).start();
		}else{
			// With no network, the cached data is shown just as after a reply, so the spinner
			// still closes.
			if(isFrist){
				isFrist = false;
				refreshAdapter();
			}else{
				loadData(publicFlag);
			}
			dispb();
		}
	}
	/**
	 * Sends the whole login user as JSON; offline, the list is shown from local storage alone.
	 */
	private void getMyShares() {
		HttpConnectManager httpManager = new HttpConnectManager(this);
		if(httpManager.checkNetworkInfo()){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			params.add(new BasicNameValuePair("userInfo", userInfo));
			String URL = HttpPaths.WEB_URL + "/share/share_getMyShareLastVer.action"; //我的分享
			AsyRequestObject aro = new AsyRequestObject(this, URL,getMySharesHandler,params);
			aro.start();
		}else{
			refreshAdapter();
			dispb();
		}
	}

	/**
	 * Each note's folder is FilePaths.NOTE/userID/noteBookID/noteID. For example, user u1,
	 * notebook b2 and note n3 save into NOTE/u1/b2 from WEB_URL/notes/u1/b2/n3.zip. Only notes
	 * whose folder passes the path check and is missing are downloaded; every other note is
	 * counted as done straight away.
	 */
	private void downLoadFile(List<NoteInfo> addlist) {
		for(NoteInfo noteInfo : addlist){
			String fileUrl = FilePaths.NOTE + "/" + noteInfo.getUserID() + "/" + noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID();
			File noteFile = new File(fileUrl);
			String savePath = FilePaths.NOTE + "/" + noteInfo.getUserID() + "/" + noteInfo.getNoteBookID();
			if(isInsideNoteFolder(savePath, noteFile) && !noteFile.exists()){
				String url = HttpPaths.WEB_URL + "/notes/" + noteInfo.getUserID() + "/" + noteInfo.getNoteBookID() + "/" + noteInfo.getNoteID() + ".zip";
				try{
					File old = new File(savePath + "/" + noteInfo.getNoteID());
					if(old.exists()){
						FileUtil.deleteDirectory(savePath + "/" + noteInfo.getNoteID());
					}
					SyncDownLoadFile downLoadFile = new SyncDownLoadFile(this, url, savePath, downLoadHandler, noteInfo.getTitle());
					// Each download runs on its own thread and reports through downLoadHandler, so
					// several notes can download at once.
					new Thread(downLoadFile).start();
				} catch (Exception e) {  
					e.printStackTrace();  
				}
			}else{
				unzipFileNum --;
				if(unzipFileNum == 0){
					refreshAdapter();
					dispb();
				}
			}
		}
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. The save folder must
	 * lie below the note root, and the note folder's parent must be that same save folder. For
	 * example, a noteID of ../x makes the parent NOTE/u1 instead of NOTE/u1/b2, so the check
	 * fails. An IOException also returns false, so that note is skipped and counted.
	 */
	private boolean isInsideNoteFolder(String savePath, File noteFile) {
		try {
			String base = new File(FilePaths.NOTE).getCanonicalPath();
			// The trailing separator stops a sibling such as /notes2 from matching a root of
			// /notes, and it means the root itself never qualifies.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String dir = new File(savePath).getCanonicalPath();
			String parent = noteFile.getCanonicalFile().getParent();
			return dir.startsWith(prefix) && dir.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	/*****获取接收到的分享，从服务器获取并保存各种数据到本地***********/
	private void getReceiveShares() {
		// Offline, the received list is shown from local storage alone.
		HttpConnectManager httpManager = new HttpConnectManager(this);
		if(httpManager.checkNetworkInfo()){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			params.add(new BasicNameValuePair("userInfo", userInfo));
			String URL = HttpPaths.WEB_URL + "/share/share_getReceiveShareLastVer.action"; //接收的分享
			AsyRequestObject aro = new AsyRequestObject(this, URL,getReceiveSharesHandler,params);
			aro.start();
		}else{
			refreshAdapter();
			dispb();
		}
	}
	
	//设置不同界面的标题
	private void changeTitle(){
		// Highlights the chosen tab and shows its list straight away, before the data request
		// returns.
		if(shareType.equals(StaticUtil.SHARE_RECEIVE)){
			rbReceiveshare.setBackgroundDrawable(getResources().getDrawable(R.drawable.share_bg));
			rbMyshare.setBackgroundDrawable(null);
			rbPublicshare.setBackgroundDrawable(null);
			
			elv_receivesharelist.setVisibility(View.VISIBLE);
			elvSharelist.setVisibility(View.GONE);
			lv_publicsharelist.setVisibility(View.GONE);
		}else if(shareType.equals(StaticUtil.SHARE_MYSHARE)){
			rbReceiveshare.setBackgroundDrawable(null);
			rbPublicshare.setBackgroundDrawable(null);
			rbMyshare.setBackgroundDrawable(getResources().getDrawable(R.drawable.share_bg));
			
			elv_receivesharelist.setVisibility(View.GONE);
			elvSharelist.setVisibility(View.VISIBLE);
			lv_publicsharelist.setVisibility(View.GONE);
		}else{
			rbPublicshare.setBackgroundDrawable(getResources().getDrawable(R.drawable.share_bg));
			rbReceiveshare.setBackgroundDrawable(null);
			rbMyshare.setBackgroundDrawable(null);
			
			elv_receivesharelist.setVisibility(View.GONE);
			elvSharelist.setVisibility(View.GONE);
			lv_publicsharelist.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The public list has a header row at position 0, so items sit one place further down.
		// With 10 shares, positions 1 to 10 map to items 0 to 9, and position 11 and beyond (the
		// footer) are ignored.
		switch (parent.getId()) {
		case R.id.lv_publicsharelist:
			if(shareType.equals(StaticUtil.SHARE_PUBLICSHARE) && position < (publicsharelist.size() + 1)){
				//对应listview的位置要+1
				if(position != 0){
					Share share=(Share) publicShareAdapter.getItem(position-1);
					Intent intent = new Intent(this, ShareDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("share", share);
					bundle.putString("type", "publicshare");
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
				Toast.makeText(ShareActivity.this, this.getResources().getString(R.string.login_foruse), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isExit",false);
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				// 网络可用则可以请求
				HttpConnectManager httpManager = new HttpConnectManager(this);
				if(httpManager.checkNetworkInfo()){
					Intent intent = new Intent(this, FriendActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(ShareActivity.this, this.getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.iv_add:
			if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
				Toast.makeText(ShareActivity.this, ShareActivity.this.getResources().getString(R.string.login_foruse), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(ShareActivity.this, LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isExit",false);
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				Intent intent = new Intent(ShareActivity.this, ShareToOtherActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The child is taken from the adapter of the current tab; returning false lets the list's
		// default click handling continue.
		if(shareType.equals(StaticUtil.SHARE_RECEIVE)){
			Share share=(Share) receiveAdapter.getChild(groupPosition, childPosition);
			Intent intent = new Intent(this, ShareDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("share", share);
			bundle.putString("type", "receiveshare");
			intent.putExtras(bundle);
			this.startActivity(intent);
		}else if(shareType.equals(StaticUtil.SHARE_MYSHARE)){
			Share share=(Share) myShareadapter.getChild(groupPosition, childPosition);
			Intent intent = new Intent(this, ShareDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("share", share);
			bundle.putString("type", "myshare");
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
		return false;
	}
	
	/**
	 * Keeps noteID in the field so the reply handler knows which share to remove; both this method
	 * and onUpdateShare return null on every path.
	 */
	@Override
	public String onCancleShare(String noteID) {
		HttpConnectManager httpManager = new HttpConnectManager(this);
		// 网络可用则可以请求
		if(httpManager.checkNetworkInfo()){
			this.noteID = noteID;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			NameValuePair nvp_noteID = new BasicNameValuePair("noteID",noteID);
			NameValuePair nvp_user = new BasicNameValuePair("userInfo",userInfo);
			params.add(nvp_noteID);
			params.add(nvp_user);
			String URL = HttpPaths.WEB_URL + "/share/share_cancelShare.action"; //取消分享
			AsyRequestObject aro = new AsyRequestObject(this, URL,cancelShareHandler,params);
			aro.start();
		}else{
			Toast.makeText(ShareActivity.this,this.getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT).show();
		}
		return null;
	}
	
	/**
	 * Writes isPublic into the caller's share object before serializing it, so the caller sees the
	 * change too.
	 */
	@Override
	public String onUpdateShare(List<GroupInfo> checkedGroups,
			List<Contacts> checkedContacts, Share share, String remark,int isPublic) {
		HttpConnectManager httpManager = new HttpConnectManager(this);
		// 网络可用则可以请求
		if(httpManager.checkNetworkInfo()){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			String groups = JSON.toJSON(checkedGroups).toString();
			String contactUsers = JSON.toJSON(checkedContacts).toString();
			share.setIsPublic(isPublic);	//设置公开私密分享
			String shareString = JSON.toJSONString(share);
			NameValuePair nvp_remark = new BasicNameValuePair("remark",remark);
			NameValuePair nvp_user = new BasicNameValuePair("userInfo",userInfo);
			NameValuePair nvp_groups = new BasicNameValuePair("groups",groups);
			NameValuePair nvp_shareString = new BasicNameValuePair("shareString",shareString);
			NameValuePair nvp_contactUsers = new BasicNameValuePair("contactUsers",contactUsers);
			params.add(nvp_remark);
			params.add(nvp_user);
			params.add(nvp_groups);
			params.add(nvp_shareString);
			params.add(nvp_contactUsers);
			String URL = HttpPaths.WEB_URL + "/share/share_updateShare.action"; //更新分享
			AsyRequestObject aro = new AsyRequestObject(this, URL,updateShareHandler,params);
			aro.start();
		}else{
			Toast.makeText(ShareActivity.this,this.getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT).show();
		}
		return null;
	}

	/**
	 * With cached public shares the first display takes load-more mode (publicFlag 1); with an
	 * empty cache it takes refresh mode.
	 */
	private void initData(){
		if(application.getPublicshares() != null && application.getPublicshares().size() > 0){
			publicFlag = 1;
			loadData(1);
		}else{
			publicFlag = 0;
			loadData(0);
		}
	}
	/**
	 * 加载数据
	 * @param what  0:表示为第一次加载或刷新	1：表示加载更多
	 */
	private void loadData(final int what){
		// Waits 700 ms on a background thread, then posts to the main thread, where getInitData or
		// getLoadData runs and the result is sent to handler; the cache is changed only on the
		// main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						Message msg = handler.obtainMessage();
						msg.what = what;
						if(what == 1){
							msg.obj = getLoadData();
						}else{
							msg.obj = getInitData();
						}
						handler.sendMessage(msg);
					}
				});
			}
		}).start();
	}
	/**
	 * 刷新时用最新结果替换公开分享数据
	 */
	public List<Share> getInitData(){
		// On a refresh, the application caches are replaced with the staged page and the shares
		// are deduplicated. The returned list is the live cache object, not a copy.
		if(application.getPublicshares() != null && application.getPublicshares().size() > 0){
			application.getPublicshares().clear();
		}
		application.getPublicshares().addAll(publicShareResultList);
		checkReShare(application.getPublicshares());
		if(application.getPublicNoteInfos() != null && application.getPublicNoteInfos().size() > 0){
			application.getPublicNoteInfos().clear();
		}
		application.getPublicNoteInfos().addAll(publicNoteResultList);
		return application.getPublicshares();
	}
	/**
	 * On a load-more, the staged page is appended to the caches, and one page more than is shown
	 * is returned. For example, with 10 shown, pageSize 10 and 25 cached, items 0 to 19 are
	 * returned; with 15 cached, all 15. The sublist is a view on the cache.
	 */
	public List<Share> getLoadData(){
		application.getPublicshares().addAll(publicShareResultList);
		checkReShare(application.getPublicshares());
		application.getPublicNoteInfos().addAll(publicNoteResultList);
		boolean flag = false;
		if((publicsharelist.size() + pageSize) <= application.getPublicshares().size()){
			flag = true;
		}
		List<Share> publicshares = flag ? application.getPublicshares().subList(0, publicsharelist.size() + pageSize) : application.getPublicshares();
		return publicshares;
	}
	
	/**
	 * Switches to load-more mode before asking for the page that AutoListView reports.
	 */
	@Override
	public void onLoad(int curPage) {
		publicFlag = 1;
		getPublicShares(curPage);
	}

	/**
	 * Switches to refresh mode and requests from page one.
	 */
	@Override
	public void onRefresh() {
		publicFlag = 0;
		getPublicShares(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the application's activity stack that onCreate added it to.
		application.finishActivity(this);
	}

}
