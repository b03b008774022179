package com.solvatro.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ShareToAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.DrawImg;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.ShareDetail;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.AsyncImageLoaderByPath;
import com.solvatro.util.FilePaths;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UploadRequestObject;
import com.solvatro.view.MyNote;
import com.solvatro.view.MyNote.NoteViewListener;
import com.solvatro.view.TuYa;
import com.solvatro.view.TuYa.TuYaViewChangeListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements OnClickListener,OnItemClickListener,OnTouchListener,NoteViewListener{
	private int scrollbar_height;
	private TextView tuya_vertical_scrollbar;
	private int last_viewheight = -1;
	private float last_scale = 1;
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft;
	private Hashtable<Integer,DrawImg> imgpath_map;
	private RelativeLayout frame_img;
	public boolean contentischange = false;
	private boolean isnote_load = false;
	private boolean note_load = false;
	private int editTextHeight = 0;
	private int pos_img = -1;
	private DrawImg drawimg = null;
	private TuYa tuya;
	private User loginUser;
	private NoteBookDao noteBookDao;
	private NoteInfoDao noteInfoDao;
	private List<NoteInfo> noteInfos;
	private ShareDao shareDao;
	private NewDrawActivity context;
	private IWXAPI wxapi;
	private List<NoteBook> noteBooks;
	private ShareToAdapter adapter;
	private NoteInfo noteinfo = null;
	private MyNote editContent;
	private UsedCount usedCount;
	private int tuyaviewheight = 0;
	
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;

		public MyHandler(Activity activity)
		{
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (mActivity.get() == null)
			{
				return;
			}
		}
	}

	Handler ShareTypeHandler = new MyHandler(context) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:{
					if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
						Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.login_foruse), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(NewDrawActivity.this, LoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("isExit", false);
						intent.putExtras(bundle);
						startActivity(intent);
						return;
					}
					boolean isShareNote=noteInfoDao.GetIsShareNote(noteinfo.getNoteID());
					if(isShareNote){
						Toast.makeText(NewDrawActivity.this, "该笔记已分享到朋友圈，无需再次分享。", Toast.LENGTH_SHORT).show();
						return;
					}
					showSelectGroupUser();
					break;
				}
				case 2:{
					wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
					wxapi.registerApp("YOUR_WECHAT_APP_ID");
					if(CheckInit(wxapi)){
						/**
						 * 统计使用次数
						 * */
						usedCount = new UsedCount();
						usedCount.setUserID(loginUser.getUserID());
						usedCount.setPhoneIdentify(getPhoneIdentity());
						usedCount.setFuncName(StaticUtil.USED_NOTEINFO_SHAREWX);
						getUsedCountDao(NewDrawActivity.this).addOrUpdate(usedCount,false);
						SendImg(1);
					}
					break;
				}
				case 3:{
					wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
					wxapi.registerApp("YOUR_WECHAT_APP_ID");
					if(CheckInit(wxapi)){
						/**
						 * 统计使用次数
						 * */
						usedCount = new UsedCount();
						usedCount.setUserID(loginUser.getUserID());
						usedCount.setPhoneIdentify(getPhoneIdentity());
						usedCount.setFuncName(StaticUtil.USED_NOTEINFO_SHAREWXFD);
						getUsedCountDao(NewDrawActivity.this).addOrUpdate(usedCount,false);
						SendImg(0);
					}
					break;
				}
			}
		}
	};
	Handler handlercleartuya = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
					tuya.clearn();
					contentischange = true;
					if(tuya_vertical_scrollbar.getVisibility() != View.VISIBLE){
						tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
					}
			}
		}
		
	};
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			note_load = true;
			if(editTextHeight!=0){
				note_load = false;
			}
    		if(note_load ){
    			generalHandler.postDelayed(mRunnable,10);
    		}else{
    			generalHandler.removeCallbacks(mRunnable);
    			isnote_load = true;
    			editContent.setNoteHeight((int)(last_viewheight*last_scale)+1);
    		    loadThread();
    		}
		}
	};
	AsyncImageLoaderByPath asy = new AsyncImageLoaderByPath(this);
	Handler handlerloadimg = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(imgpath_map!=null){
				pos_img = imgpath_map.size()-1;
				
				for (int i = 0; i < imgpath_map.size(); i++) {
					final int num = i;
					
					int viewHeight = getTheViewHeight();
		        	drawimg = new DrawImg();
		        	drawimg = imgpath_map.get(i);
		        	if(drawimg.getPath()==null || drawimg.getPath().length()==0){
		        		continue;
		        	}
		            drawimg.setWidth((int) (drawimg.getWidth() * last_scale));
		            drawimg.setHeight((int) (drawimg.getHeight() * last_scale));
		            drawimg.setX((int) (drawimg.getX() * last_scale));
		            drawimg.setY((int) (drawimg.getY() * last_scale));
		            drawimg.setSfwidth((int) (drawimg.getSfwidth() * last_scale));
		            ImageView imgview = new ImageView(context);
		            asy.loadBitmapByPath(drawimg.getPath(), imgview, drawimg.getWidth(), drawimg.getHeight(), new AsyncImageLoaderByPath.ImageCallback() {		//根据路径加载图片
		                @Override
		                public void imageLoaded(Bitmap imageBitmap,ImageView imageView, String imagePath) {
		                	if(imageBitmap != null){
		                		imageView.setId(num+1000);
		                		imageView.setImageBitmap(imageBitmap);
		                		frame_img.addView(imageView);
		                		bitmap_list_soft.put(num, new SoftReference<Bitmap>(imageBitmap));

		                		int imgheight = (drawimg.getY()+drawimg.getHeight());
		                		if(imgheight > viewHeight){
		                			scrollbar_height = editTextHeight*editTextHeight / imgheight;
		                			editTextScrollChange(true);
		                			editContent.setNoteHeight(imgheight);
		                			viewChangeScroll();
		                		}
		                	}
		                }
		           });
					
				}
			}
			
			float viewheight = (last_viewheight*last_scale);
			if(Math.abs(viewheight - getTheViewHeight())<=5){
				editContent.setNoteHeight((int)viewheight);
			}
			if(Math.abs(getTheViewHeight()-editTextHeight)>=3){
				scrollbar_height = editTextHeight*editTextHeight / getTheViewHeight();
				editTextScrollChange(true);
			}else{
				editTextScrollChange(false);
			}
			viewChangeScroll();
		}
	};

	String userInfo;
	String noteInfoss;
	String groups;
	String noteBookList;
	String contactUsers;
	String share;
	String uploadNoteinfos;
	List<NoteInfo> uploadNoteInfos = new ArrayList<NoteInfo>();
	private int zipFileNum = 0;
	List<File> files = new ArrayList<File>();
	private Boolean isZipSuccess = true;
	int start = 0;
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				int publicFlag = msg.getData().getInt("isPublic");
				List<Parcelable> ll_ContactList = bundle.getParcelableArrayList("checkContact");
				List<Parcelable> ll_GroupInfoList = bundle.getParcelableArrayList("checkedGroup");
				ArrayList<Contacts> checkedContacts = new ArrayList<Contacts>();
				ArrayList<GroupInfo> checkedGroups = new ArrayList<GroupInfo>();
				if(ll_ContactList != null && ll_ContactList.size()>0){
					checkedContacts = (ArrayList<Contacts>) ll_ContactList.get(0);
				}
				if(ll_GroupInfoList != null && ll_GroupInfoList.size()>0)
					checkedGroups = (ArrayList<GroupInfo>) ll_GroupInfoList.get(0);
				getpb();
				HttpConnectManager connectManager = new HttpConnectManager(NewDrawActivity.this);
				if(connectManager.checkNetworkInfo()){
					List<NoteInfo> checkedNoteInfos = new ArrayList<NoteInfo>();
					checkedNoteInfos.add(noteinfo);
					List<NoteBook> noteBooks = noteBookDao.getNoteBookList(checkedNoteInfos);

					if(publicFlag!=0 
							|| (checkedGroups!=null && checkedGroups.size()>0)
							|| (checkedContacts!=null && checkedContacts.size()>0)){
						userInfo = JSON.toJSONString(loginUser);
						noteInfoss = JSON.toJSON(checkedNoteInfos).toString();
						groups = JSON.toJSONString(checkedGroups);
						noteBookList = JSON.toJSONString(noteBooks);
						contactUsers = JSON.toJSONString(checkedContacts);
						share = JSON.toJSONString(publicFlag);
						getNeedUploadFileList(checkedNoteInfos);
					}else{
						dispb();
						Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.no_groupUser),0).show();
					}
				}else{
					dispb();
					Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT).show();
				}
			}
		};
	};

	Handler getNeedUploadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject result = JSONObject.parseObject(msg.obj.toString()).getJSONObject("result");
			if(result == null){
				Toast.makeText(NewDrawActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				dispb();
				return;
			}
			Boolean error = result.getBoolean("error");
			if (error) {
				String errorMessage = result.getString("errorMessage");
				Toast.makeText(NewDrawActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				dispb();
			} else {
				String noteInfos = result.getJSONObject("data").getString("noteInfos");
				List<NoteInfo> noteInfoList = JSON.parseArray(noteInfos, NoteInfo.class);
				if(noteInfoList != null && noteInfoList.size()>0){
					File shareNoteDir = new File(FilePaths.SHARE_NOTE);
					for (NoteInfo ni : noteInfoList) {
						File file = new File(FilePaths.SHARE_NOTE+"/"+ni.getNoteID()+".zip");
						if (!isInsideFolder(shareNoteDir, file)) {
							continue;
						}
						uploadNoteInfos.add(ni);
						files.add(file);
					}
				}
				beforeUpload();
			}
		}};

	Handler zipHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				zipFileNum--;
				if(zipFileNum == 0){
					Map<String, String> map = new HashMap<String, String>();
					map.put("userInfo", userInfo);
					map.put("uploadNoteinfos", uploadNoteinfos);
					final String UPLOAD_URL = "http://203.0.113.10:8080/SJW/upload/upload.action";
					if(files.size() > 0){
						UploadRequestObject reqo = new UploadRequestObject(NewDrawActivity.this, uploadFilehandler, map, UPLOAD_URL, files);
						reqo.start();
					}
				}
			}else if(msg.what==0){
				isZipSuccess = false;
				zipFileNum--;
				if(zipFileNum == 0){
					dispb();
					Toast.makeText(NewDrawActivity.this, R.string.zip_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	};
	Handler uploadFilehandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				submitDatabase();
			} else if(msg.what == 2) {
				dispb();
				Toast.makeText(NewDrawActivity.this, R.string.upload_failed,
						Toast.LENGTH_SHORT).show();
			}else{
				dispb();
				Toast.makeText(NewDrawActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	Handler shareHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject result = JSONObject.parseObject(msg.obj.toString()).getJSONObject("result");
			if(result == null){
				Toast.makeText(NewDrawActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				dispb();
				return;
			}
			Boolean error = result.getBoolean("error");
			if (error) {
				String errorMessage = result.getString("errorMessage");
				Toast.makeText(NewDrawActivity.this, errorMessage,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject data = result.getJSONObject("data");
				String shares = data.getString("shares");
				String shareDetails = data.getString("shareDetails");
				String user = data.getString("user");
				String noteInfos = data.getString("noteInfos");

				List<Share> shareList = JSON.parseArray(shares, Share.class);
				List<ShareDetail> shareDetailList = JSON.parseArray(
						shareDetails, ShareDetail.class);
				User userInfo = JSON.parseObject(user, User.class);
				List<NoteInfo> noteInfoList = JSON.parseArray(noteInfos,
						NoteInfo.class);
				
				boolean flag = shareDao.share(shareList, shareDetailList,
						userInfo, noteInfoList);
				if (flag) {
					noteBooks = shareDao.getShareNoteBook(userInfo);
					adapter.noteBooks = noteBooks;
					adapter.clearCheckedChildren();
					adapter.notifyDataSetChanged();
				}
				/**
				 * 统计使用次数
				 * */
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_SHARE_NEWSHARE);
				getUsedCountDao(NewDrawActivity.this).addOrUpdate(
						usedCount, false);
				Toast.makeText(NewDrawActivity.this, R.string.share_success,
						Toast.LENGTH_SHORT).show();
			}
			dispb();
		};
	};
	private TuYaViewChangeListener tuyaViewChangeListener = new TuYaViewChangeListener() {
		
		@Override
		public void zoomView(float zoom) {
		}

		@Override
		public void viewHeightChange(int viewheigth) {
			tuyaviewheight = viewheigth;
			if(viewheigth <= tuya.getHeight()){
				tuyaScrollyChange(false);
			}else{
				editContent.setNoteHeight(viewheigth);
				tuyaScrollyChange(true);
				tuyaScrollyChange(viewheigth);
			}
			
		}
	};

	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
