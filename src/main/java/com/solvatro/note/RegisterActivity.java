/*
 * Registers a new account from the email, user name and password form, then sets the device up for
 * that account. A register tap copies the trimmed fields, validate checks them in order, and
 * getData posts the user as JSON; the reply arrives on registerHandler. On success, the previous
 * user's push binding, shared lists and preferences are dropped and the returned user is stored.
 * When a visitor row exists, it is rewritten and the visitor's files, notebooks, notes, reminders
 * and tags move to the new ID; default notebooks are created when needed. Creating books posts
 * them to the server; initNoteBookHandler stores the server's copies and then loadIns unpacks the
 * bundled instruction note. The user field set in registerHandler is read by createDefaultBooks,
 * iniSyncNoteBooks and loadIns, so they only work after it.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.baidu.location.LocationClient;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.PushMessageDao;
import com.solvatro.dao.ReminderDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dao.UserDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.PushMessage;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.CheckStrUtil;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.MD5Util;
import com.solvatro.util.MyDateAndTime;
import com.solvatro.util.RecordBookUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UnZipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private WelApplication application;
	private TextView headTitle;
	private ImageView headLogo,headSync,headAdd;
	
	private EditText etEmail;
	private EditText etUsername;
	private EditText etPwd;
	private EditText etRepwd;
	private TextView registerBtn;
	private CheckBox registerChk;
	private TextView tvAgree;
	/**
	 * Trimmed copies of the four form fields, refreshed on each register tap and read by validate
	 * and getData.
	 */
	private String email;
	private String username;
	private String pwd;
	private String repwd;
	/**
	 * Account returned by the server on successful registration; it stays null until
	 * registerHandler succeeds, and later steps build paths and requests from its ID.
	 */
	private User user;
	/**
	 * User that was current when the screen was built, captured before any registration;
	 * dealUserChange uses it to choose which push record to delete.
	 */
	private User loginUser;
	private UserDao userDao;
	/**
	 * The "user" preferences file: dealUserChange clears it, and registerHandler then writes the
	 * new user_id and user_name.
	 */
	private SharedPreferences sp;
	private NoteBookDao noteBookDao;
	private NoteInfoDao noteInfoDao;
	private TagDao tagDao;
	private ReminderDao reminderDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		
		application = (WelApplication) getApplication();
        application.addActivityToStack(this);
		
		this.findview();
		
	}
	
	private void findview(){
	
		pb(this);
		
		headTitle = (TextView) findViewById(R.id.tv_title);
		headTitle.setText(R.string.app_name);
		
		headLogo = (ImageView) findViewById(R.id.iv_logo);
		headLogo.setBackgroundResource(R.drawable.back_arrow);
		headLogo.setOnClickListener(this);
		
		headSync = (ImageView) findViewById(R.id.iv_sync);
		headSync.setVisibility(View.INVISIBLE);
		
		headAdd = (ImageView) findViewById(R.id.iv_add);
		headAdd.setVisibility(View.INVISIBLE);
		
		etEmail=(EditText) findViewById(R.id.register_email);
		etUsername=(EditText) findViewById(R.id.register_username);
		etPwd=(EditText) findViewById(R.id.register_pwd);
		etRepwd=(EditText) findViewById(R.id.register_repwd);
		registerBtn=(TextView) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);
		registerChk=(CheckBox) findViewById(R.id.register_checkbox);
		tvAgree=(TextView) findViewById(R.id.register_agreetv);
		tvAgree.setOnClickListener(this);
		
		userDao=new UserDao(this);
		noteBookDao=new NoteBookDao(this);
		noteInfoDao=new NoteInfoDao(this);
		tagDao=new TagDao(this);
		reminderDao=new ReminderDao(this);
		
		SetUserDao(this);// 一定要加上这一句
    	loginUser = getLoginUser();//先获得当前用户
    	
    	sp=getSharedPreferences("user", MODE_PRIVATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header back arrow and the hardware back key lead to the same place: LoginActivity
		// with isExit false, and this screen finishes.
		case R.id.iv_logo:
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isExit", false);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
				
		case R.id.register_btn:
			// Fields are trimmed first, so input of only spaces counts as empty in validate.
			email=etEmail.getText().toString().trim();
			username=etUsername.getText().toString().trim();
			pwd=etPwd.getText().toString().trim();
			repwd=etRepwd.getText().toString().trim();
			
			// The request starts only when every check passes; otherwise validate has already
			// shown a toast with the reason.
			if(validate()){
				getpb();
				getData();
			}
			break;
			
		case R.id.register_agreetv:
			Toast.makeText(this, "用户协议界面", Toast.LENGTH_SHORT).show();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 获取数据 
	 */
	private void getData(){
		String URL = HttpPaths.WEB_URL + "/user/user_add.action";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		User user = new User();
		// If a visitor row exists, it becomes the base object, so its other fields are sent along
		// with the new email, name, hashed password and phone data; otherwise a blank User is
		// sent.
		User user_visitor = userDao.getUserById(StaticUtil.USER_VISITOR);
		if(user_visitor != null){
			user = user_visitor;
		}
		user.setEmail(email);
		// The password goes out as its MD5 hash.
		user.setPassword(MD5Util.md5(pwd));
		user.setUserName(username);
		user.setPhoneIdentify(getPhoneIdentity());
		user.setPhoneNum(this.getPhoneNum());
		
		String userInfo = JSON.toJSONString(user);
		BasicNameValuePair basic1 = new BasicNameValuePair("userInfo", userInfo);
		params.add(basic1);
		
		// The call returns right after starting the request; the server reply is delivered to
		// registerHandler.
		AsyRequestObject aro = new AsyRequestObject(this, URL, registerHandler,params);
		aro.start();
	}
	
    Handler registerHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
			// dispb is called before any parsing, so it runs for error replies as well as
			// successes.
			dispb();
			// The reply is expected as {"result":{"error":…,"errorMessage":…,"data":{…}}}; a
			// missing result object is reported as a network error below.
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			
			JSONObject result_json = json.getJSONObject("result");//result
			if(result_json != null){
				Boolean error = result_json.getBoolean("error");
				if(error){
					String err_msg = result_json.getString("errorMessage");
					Toast.makeText(RegisterActivity.this, err_msg, Toast.LENGTH_SHORT).show();
				}else{
					JSONObject data_json = result_json.getJSONObject("data");//data
					
					// This must come before the new user is saved: it clears the "user"
					// preferences (refilled below) and calls logoutUser for the old account.
					dealUserChange();
					
					user = JSON.parseObject(data_json.toString(),User.class);
					
					// With a visitor row, that row is rewritten in place with the server's ID,
					// name, email and password and marked logged in, then its data is moved;
					// without one, the server's user is added as a new row with isLogin 1.
					User visitor = userDao.getUserById(StaticUtil.USER_VISITOR);
					if(visitor != null){
						visitor.setUserID(user.getUserID());
						visitor.setUserName(user.getUserName());
						visitor.setEmail(user.getEmail());
						visitor.setPassword(user.getPassword());
						visitor.setIsLogin(1);
						
						userDao.update(visitor, "visitorRegister");
						//转到新用户了。将之前的变到当前用户ID下。
						changeDataToUser(user);
					}else{
						user.setIsLogin(1);
						userDao.add(user);
					}
					
					// commit writes synchronously, so the new ID and name are saved before MainTab
					// starts.
					SharedPreferences.Editor ed=sp.edit();
					ed.putString("user_id", user.getUserID());
					ed.putString("user_name", user.getUserName());
					ed.commit();
					
					// Without a visitor, default books are always created; a visitor who registers
					// gets them only if the moved data leaves the new ID with no notebooks.
					if(visitor == null){
						createDefaultBooks();
					}else{
						if(noteBookDao.getNoteBookCount(user) == 0){
							createDefaultBooks();
						}
					}
					
					//初始化百度定位的监听函数
					mLocationClient = new LocationClient(getApplicationContext());
				    mMyLocationListener = new MyLocationListener();
				    mLocationClient.registerLocationListener(mMyLocationListener);
				    InitLocation();
					
					Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();//注册成功
					// MainTab opens and this screen finishes right away; the notebook sync and the
					// instruction note complete later through initNoteBookHandler.
					startActivity(new Intent(RegisterActivity.this, MainTab.class));
					finish();//注册成功，结束注册
				}
			}else{
				Toast.makeText(RegisterActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
    	}
    };

	/**
	 * 将游客的文件夹和数据库记录转移到新注册的用户下
	 */
	private void changeDataToUser(User user){
		// A bare User carrying only the visitor ID is enough for the path building and the DAO
		// queries below.
		User visitor = new User();
		visitor.setUserID(StaticUtil.USER_VISITOR);
		String basePath = FilePaths.NOTE;
		String visitorPath = basePath + File.separator + visitor.getUserID();
		String userPath = basePath + File.separator + user.getUserID();
		// The visitor's note folder is copied under the new user's ID, then the visitor folder is
		// removed.
		FileUtil.copyDirectiory(visitorPath, userPath);
		FileUtil.deleteDirectory(visitorPath);
		
		// Each DAO lists the visitor's rows and then moves them to the new user, in the order
		// notebooks, notes, reminders, tags.
		List<NoteBook> nbLsit = noteBookDao.getNoteBookList(visitor);
		noteBookDao.moveNoteBookToUser(nbLsit, user);
		List<NoteInfo> niLsit = noteInfoDao.getNoteInfoByUser(visitor);
		noteInfoDao.moveNoteInfoToUser(niLsit, user);
		List<ReminderInfo> riLsit = reminderDao.getReminderInfoByUser(visitor);
		reminderDao.moveReminderInfoToUser(riLsit, user);
		List<Tag> tagLsit = tagDao.getTagByUser(visitor);
		tagDao.moveTagToUser(tagLsit, user);
	}

	protected void onResume() {
		super.onResume();
	}
	
	/**
     * 点击返回键时，返回LoginActivity
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first back event opens LoginActivity; repeats from a held key do nothing here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
	            && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isExit", false);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
	    }
		return super.onKeyDown(keyCode, event);
    }
	
	/**
     * 非空判断
     * 
     * @return
     */
    private boolean validate() {
    	// Checks run in a fixed order and stop at the first failure, with one toast each: empty
    	// email, email format, empty name, empty password, password length, empty confirmation,
    	// confirmation length, mismatch, unchecked agreement. For example, a short password shows
    	// wrong_pwd before the mismatch test is reached.
    	boolean vali = false;
		if (email == null || "".equals(email)) {
			Toast.makeText(this, R.string.null_email, Toast.LENGTH_SHORT).show();
		} else if (!CheckStrUtil.checkEmail(email)) {
			Toast.makeText(this, R.string.wrong_email, Toast.LENGTH_SHORT).show();
		} else if (username == null || "".equals(username)) {
			Toast.makeText(this, R.string.null_username, Toast.LENGTH_SHORT).show();
		} else if (pwd == null || "".equals(pwd)) {
			Toast.makeText(this, R.string.null_pwd, Toast.LENGTH_SHORT).show();
		} else if (!CheckStrUtil
				.checkPasswordLength(pwd)) {
			Toast.makeText(this, R.string.wrong_pwd,
					Toast.LENGTH_SHORT).show();
		} else if (repwd == null || "".equals(repwd)) {
			Toast.makeText(this, R.string.null_repwd, Toast.LENGTH_SHORT).show();
		} else if (!CheckStrUtil
				.checkPasswordLength(repwd)) {
			Toast.makeText(this, R.string.wrong_pwd,
					Toast.LENGTH_SHORT).show();
		} else if (!pwd.equals(repwd)) {
			Toast.makeText(this, R.string.unequal_pwd, Toast.LENGTH_SHORT).show();
		} else if (!registerChk.isChecked()) {
			Toast.makeText(this, R.string.uncheck_agree, Toast.LENGTH_SHORT).show();
		} else {
			vali = true;
		}
		return vali;
	}
    
	private void createDefaultBooks(){
		// Builds default notebooks for the registered user, then sends them to the server; it
		// depends on user having been set in registerHandler.
		RecordBookUtil rbUtil = new RecordBookUtil(this);
		List<NoteBook> noteBookList = rbUtil.createDefaultRecordBooks(RegisterActivity.this,user);
		this.iniSyncNoteBooks(noteBookList);
	}
	
	private void iniSyncNoteBooks(List<NoteBook> noteBookList){
		// The request carries both the user and the locally built books; the reply goes to
		// initNoteBookHandler.
		String userInfo = JSON.toJSONString(user);
		String noteBooks = JSON.toJSONString(noteBookList);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair basic1 = new BasicNameValuePair("userInfo", userInfo);
		BasicNameValuePair basic2 = new BasicNameValuePair("noteBooks", noteBooks);
		params.add(basic1);
		params.add(basic2);
		
		String URL = HttpPaths.WEB_URL + "/user/user_iniSyncNoteBooks.action";
		AsyRequestObject aro = new AsyRequestObject(this, URL, initNoteBookHandler,params);
		aro.start();
	}

	Handler initNoteBookHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			
			JSONObject result_json = json.getJSONObject("result");//result
			if(result_json != null){
				Boolean error = result_json.getBoolean("error");
				if(error){
					String err_msg = result_json.getString("errorMessage");
					Toast.makeText(RegisterActivity.this, err_msg, Toast.LENGTH_SHORT).show();
				}else{
					JSONObject data_json = result_json.getJSONObject("data");//data
					// The reply holds the server's user and notebooks. The notebooks are inserted
					// locally and the user's notebook version is initialized before loadIns, which
					// looks up the instruction book by name.
					JSONObject userJSON = data_json.getJSONObject("userServer");
					String noteBooksJSON = data_json.getString("noteBooksServer");
					
					User user = JSON.parseObject(userJSON.toString(),User.class);
					List<NoteBook> noteBooks = JSON.parseArray(noteBooksJSON,NoteBook.class);
					
					RecordBookUtil rbUtil = new RecordBookUtil(RegisterActivity.this);
					rbUtil.insertDefaultRecordBooks(noteBooks);
					userDao.initUserNoteBookVer(user);
					
					loadIns();
				}
			}else{
				Toast.makeText(RegisterActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
    	}
    };
    
    /**
	 * 将使用说明加入使用说明记录本，放到在NoteInfo数据库中，将说明所有图片文件放到当前文件夹中。
	 */
    public void loadIns(){
    	String backupPath = FilePaths.INC_NOTE+File.separator;
    	String filename = "instruction.zip";
    	try {
        	//先复制到手机文件夹中,名字为instruction.zip
        	String noteinfoId=UUID.randomUUID().toString();
        	
        	NoteBookDao noteBookDao = new NoteBookDao(this);
    		// The instruction notebook is found by its localized name under the registered user's
    		// ID.
    		NoteBook nb = noteBookDao.getNoteBookByName(getResources().getString(R.string.RecordBookUtil_instruction), user.getUserID());
    		
    		InputStream inputReader = getResources().getAssets().open(filename);
    		// The bundled instruction.zip is copied from assets to INC_NOTE, unpacked into
    		// NOTE/<userID>/<notebookID>, and the temporary zip is then deleted.
    		FileUtil.copyFile(inputReader, backupPath,filename);
			
			UnZipUtil unZip = new UnZipUtil(backupPath+filename,FilePaths.NOTE+"/"+user.getUserID()+"/"+nb.getNoteBookID(),null,noteinfoId);
			unZip.run();
			File file = new File(backupPath+filename);
			file.delete();
			
			//插入数据库
			NoteInfoDao noteInfoDao = new NoteInfoDao(this);
			NoteInfo note= new NoteInfo();
			String time_str = MyDateAndTime.nowTimeStr();
			note.setTitle("使用说明");
			note.setNoteBookID(nb.getNoteBookID());
			note.setPageContent("");
			note.setPicPath(DataUtil.NOTE_PIC_NAME);
			note.setNoteID(noteinfoId);
			note.setCreateDate(time_str);
			note.setUserID(user.getUserID());
			note.setLastViewDate(time_str);
			note.setBackGround("0");
			// A new note starts at last sync version 0 and current version 1. Its notebook's
			// subCurSynVer is raised by one before insertData, so the book records a new child
			// version.
			note.setLastSynVer(0);
			note.setCurSynVer(1);
			note.setLastModifyDate(time_str);
				
			nb.setSubCurSynVer(nb.getSubCurSynVer()+1);
			noteInfoDao.insertData(note,nb,"noteBookID");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivityToStack in onCreate, removing this screen from the application's
		// stack.
		application.finishActivity(this);
	}
    
    private void dealUserChange(){
    	PushManager.stopWork(getApplicationContext()); //解除绑定信息
        // When a previous user exists, the server is asked to delete its push record. A visitor is
        // keyed by phone identifier and a registered user by user ID; delHandler then removes the
        // same record locally.
        if(loginUser != null && loginUser.getUserID() != null){
        	PushMessage pushMessage = new PushMessage();
        	if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
        		pushMessage.setUserID(loginUser.getPhoneIdentify());//未登录时，原手机号识别码
        	}else{
        		pushMessage.setUserID(loginUser.getUserID());//新增后系统生成的唯一式ID
        	}
        	
        	String pushMessageStr = JSON.toJSONString(pushMessage);

        	String URL = HttpPaths.WEB_URL + "/user/user_delPushMessage.action";
    		List<NameValuePair>  params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("pushMessage",pushMessageStr));
    		
    		AsyRequestObject aro = new AsyRequestObject(this, URL,delHandler,params);
    		aro.start();
        }
        
    	// The shared public lists held by the application are emptied, so the new account sees
    	// none of the old account's entries.
    	if(application.getPublicshares() != null && application.getPublicshares().size() > 0){
    		application.getPublicshares().clear();
    	}
    	
    	if(application.getPublicComments() != null && application.getPublicComments().size() > 0){
    		application.getPublicComments().clear();
    	}
    	
    	if(application.getPublicNoteInfos() != null && application.getPublicNoteInfos().size() > 0){
    		application.getPublicNoteInfos().clear();
    	}
		
    	// Clearing every preference here comes before registerHandler writes the new user_id and
    	// user_name.
    	SharedPreferences.Editor ed=sp.edit();
		ed.clear();
		ed.commit();
    	
    	logoutUser();
    }
    
    Handler delHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			
			JSONObject result_json = json.getJSONObject("result");//result
			if(result_json != null){
				Boolean error = result_json.getBoolean("error");
				if(error){
					// A server error is read but not shown; nothing is reported to the user for
					// this background call.
					result_json.getString("errorMessage");
				}else{	
					JSONObject data_json = result_json.getJSONObject("data");//data
					JSONObject pushMessageJSON = data_json.getJSONObject("pushMessage");
					
					// The push record echoed back by the server is deleted from the local table.
					PushMessage pushMessage = JSON.parseObject(pushMessageJSON.toString(),PushMessage.class);
					
					PushMessageDao pushMessageDao = new PushMessageDao(RegisterActivity.this);
					pushMessageDao.delete(pushMessage);
				}
			}
    	}
    };
    
}
