/*
 * Lets the user pick notes, choose who sees them (public, chosen contacts or chosen groups), add a
 * remark of up to 50 characters, and publish the share to the server. A tap on the publish label
 * captures all choices as JSON strings, then sorts the notes: never-synced notes are queued for
 * upload, and notes changed since their last sync are sent to the server, which replies with those
 * it still needs. Each queued note folder is zipped on its own thread, and the zips are uploaded
 * once the last zip job reports back. The share record is then submitted and saved locally, and
 * the screen closes. Every step reports to a Handler on the thread that created the activity, the
 * isShareing flag blocks a second share while one is running, and onDestroy deletes the temporary
 * zip folder and interrupts running workers.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.IvNoteAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.ContactsDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.dialog.ContactListDialog;
import com.solvatro.dialog.GroupListDialog;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupDetail;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.ShareDetail;
import com.solvatro.entity.SynEntity;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.CharacterParser;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.GetSuoLueBitmap;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.PinyinComparator;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UploadRequestObject;
import com.solvatro.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShareNoteActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private WelApplication application;
	private ImageView ivLogo, ivSync, ivAdd,addnotepic;
	private TextView tvTitle, tv_signtag,tv_notename;
	private RadioGroup radioGroup;
	private GridView girdView;
	private RadioButton toPublic, toFriend, toGroup;
	private LinearLayout infos;
	private RelativeLayout infosIsNull;

	private EditText etComment;
	
	/**
	 * Notes chosen in the picker; handed back to the picker so it can show the current choice, and
	 * read when a share starts.
	 */
	private List<NoteInfo> selectedNoteInfos=new ArrayList<NoteInfo>();
	private List<NoteInfo> noteInfos;
	private IvNoteAdapter adapter ;
	/**
	 * One thumbnail per selected note, in the same order as the notes; rebuilt from scratch in
	 * setAdapter.
	 */
	private List<Bitmap> noteBitmap=new ArrayList<Bitmap>();
	
	private ShareDao shareDao;
	/**
	 * Set when a share starts and cleared on each failure path and at the end of shareHandler, so
	 * repeated taps only show a toast.
	 */
	private boolean isShareing = false;
	private boolean isgetShareUser = false;
	// dialogs
	private ContactListDialog cDialog = null;
	private GroupListDialog gDialog = null;
	// init data
	private String shareTitle = "";
	private NoteBookDao noteBookDao;
	private List<NoteBook> noteBooks;
	private ContactsDao contactDao;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private GroupInfoDao groupInfoDao;
	private AsyRequestObject aro;
	// zip 
	private int zipFileNum = 0;
	// 选中的联系人
	private ArrayList<Contacts> checkedContacts = new ArrayList<Contacts>();
	// 选中的群组用户
	private ArrayList<GroupInfo> checkedGroups = new ArrayList<GroupInfo>();
	// 需要上传的文件列表
	private List<File> files = new ArrayList<File>();
	
	private ZipUtil ziputil;
	/**
	 * Reset to true before zipping starts and set to false by any failed zip, so a single failure
	 * stops the whole upload.
	 */
	private Boolean isZipSuccess = true;
	
	// submit variable
	private int publicFlag = 1;// 0：不公开；1：公开
	/**
	 * The following strings are built in onClickShare when publish is tapped and posted unchanged
	 * by submitDatabase.
	 */
	private String groups;
	private String noteInfosStr;
	private String remark;
	private String userInfo;
	private String noteBookList;
	private User loginUser;
	private String share;
	private String contactUsers;
	private String uploadNoteinfos;
	/**
	 * Notes whose folders must be zipped and uploaded: never-synced notes found locally, plus
	 * those the server reports as needed.
	 */
	List<NoteInfo> uploadNoteInfos=new ArrayList<NoteInfo>();
	private UsedCount usedCount;
	
	/**
	 * Handles the server's answer to the check for changed notes, then continues to beforeUpload.
	 * Notes it lists are appended to the ones already queued locally.
	 */
	Handler getNeedUploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = json.getJSONObject("result");
			if(result!=null){
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result
							.getString("errorMessage");
					Toast.makeText(ShareNoteActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
					dispb();
					isShareing = false;
				} else {
					JSONObject data = result.getJSONObject("data");
					String noteInfos=data.getString("noteInfos");
					
					List<NoteInfo> noteInfoList = JSON.parseArray(noteInfos, NoteInfo.class);
					// A null or empty list adds nothing; beforeUpload then submits at once if no
					// local note was queued either.
					if(noteInfoList != null && noteInfoList.size() > 0){
						for(NoteInfo ni : noteInfoList){
							String zipPath = FilePaths.SHARE_NOTE
									+ "/" + ni.getNoteID() + ".zip";
							String notePath = FilePaths.NOTE + "/"
									+ ni.getUserID() + "/" + ni.getNoteBookID() + "/"
									+ ni.getNoteID();
							// Both paths are built from server-supplied IDs and must resolve
							// inside their base folders. A note ID such as "../x" would step out
							// of SHARE_NOTE, so that note is skipped and neither zipped nor
							// uploaded.
							if (!isWithin(FilePaths.SHARE_NOTE, zipPath)
									|| !isWithin(FilePaths.NOTE, notePath)) {
								continue;
							}
							// 服务器返回的需上传的noteinfo
							uploadNoteInfos.add(ni);
							File file = new File(zipPath);
							files.add(file);
						}
					}
				
					beforeUpload();
				}
			}else{
				Toast.makeText(ShareNoteActivity.this,
						R.string.net_error, Toast.LENGTH_SHORT)
						.show();
				dispb();
				isShareing = false;
			}
		};
	};
	
	/**
	 * Receives one message per ZipUtil thread: what 1 is a finished zip, what 0 a failed one. With
	 * three jobs where one fails, the failure sets isZipSuccess to false. Whichever message
	 * arrives last brings the count to 0 and shows zip_failed once, through either branch.
	 */
	Handler zipHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				zipFileNum--;
				if (zipFileNum == 0 && !isZipSuccess) {
					dispb();
					isShareing = false;
					Toast.makeText(ShareNoteActivity.this,
							R.string.zip_failed, Toast.LENGTH_SHORT).show();
				} else if (zipFileNum == 0) {
					// Upload form fields: the user, and the JSON of the notes whose zips travel in
					// the same request.
					Map<String, String> map = new HashMap<String, String>();
					map.put("userInfo", userInfo);
					map.put("uploadNoteinfos", uploadNoteinfos);
					String UPLOAD_URL = HttpPaths.WEB_URL + "/upload/upload.action";
					if (files.size() > 0) {
						UploadRequestObject upload = new UploadRequestObject(
								ShareNoteActivity.this, uploadFilehandler, map,
								UPLOAD_URL, files);
						upload.start();
					}
				}
			} else if (msg.what == 0) {
				isZipSuccess = false;
				zipFileNum--;
				if (zipFileNum == 0) {
					dispb();
					isShareing = false;
					Toast.makeText(ShareNoteActivity.this,
							R.string.zip_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	};
	
	/**
	 * Result of the file upload: 1 moves on to saving the share, 2 is an upload failure, and any
	 * other code is treated as a network error.
	 */
	Handler uploadFilehandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// 执行第二步，提交数据库
				submitDatabase();
			} else if (msg.what == 2) {
				dispb();
				isShareing = false;
				Toast.makeText(ShareNoteActivity.this,
						R.string.upload_failed, Toast.LENGTH_SHORT)
						.show();
			} else {
				dispb();
				isShareing = false;
				Toast.makeText(ShareNoteActivity.this,
						R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Final step of a share. On success it stores the returned shares, details, user and updated
	 * note versions through shareDao, empties the note grid if that worked, records one use of the
	 * share feature and closes the screen. On a server error or a missing result it only shows a
	 * toast and re-enables sharing.
	 */
	Handler shareHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = json.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result
							.getString("errorMessage");
					Toast.makeText(ShareNoteActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					String shares = data.getString("shares");
					String shareDetails = data.getString("shareDetails");
					String user = data.getString("user");
					String noteInfosUpdate = data.getString("noteInfos");
					
					List<Share> shareList = JSON.parseArray(shares,
							Share.class);
					List<ShareDetail> shareDetailList = JSON.parseArray(
							shareDetails, ShareDetail.class);
					// This local userInfo hides the field of the same name; the field's JSON
					// string is not changed here.
					User userInfo = JSON.parseObject(user, User.class);
					List<NoteInfo> noteInfosServer = JSON.parseArray(
							noteInfosUpdate, NoteInfo.class);
					
					boolean flag=shareDao.share(shareList, shareDetailList,
							userInfo, noteInfosServer);
					if(flag){
						adapter.noteInfos.removeAll(adapter.noteInfos);
					}
					
					etComment.setText("");
					
					usedCount=new UsedCount();
					usedCount.setUserID(loginUser.getUserID());
					usedCount.setPhoneIdentify(getPhoneIdentity());
					usedCount.setFuncName(StaticUtil.USED_SHARE_NEWSHARE);
					getUsedCountDao(ShareNoteActivity.this).addOrUpdate(usedCount, false);
					
					dispb();
					
					Toast.makeText(ShareNoteActivity.this,
							R.string.share_success, Toast.LENGTH_SHORT)
							.show();
					
					ShareNoteActivity.this.finish();
				}
			} else {
				Toast.makeText(ShareNoteActivity.this,
						R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
			dispb();
			isShareing = false;
		};
	};

	/**
	 * Refreshes the stored contacts from the server reply and then opens the contact picker. When
	 * the server returns an error, the picker still opens with the contacts already stored.
	 */
	Handler getContactsHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 获取好友版本
			dispb();
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = json.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result
							.getString("errorMessage");
					Toast.makeText(ShareNoteActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						JSONObject userJSON = data.getJSONObject("userServer");
						String contactsStr = data.getString("contactsServer");
						User user = JSON.parseObject(userJSON.toString(),
								User.class);
						List<Contacts> contacts = JSON.parseArray(contactsStr,
								Contacts.class);
						if (contacts != null && contacts.size() > 0) {
							contactDao.getContactsVer(user, contacts);
						}
					}
				}
				dispb();
				showContactDialog();
			} else {
				Toast.makeText(ShareNoteActivity.this,
						R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
		};
	};

	/**
	 * Result of the contact dialog. Only what 1 replaces the selection: the bundle list's first
	 * element is itself the whole list of checked contacts. Any other code keeps the earlier
	 * choice.
	 */
	Handler cHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isgetShareUser = false;
			if (msg.what == 1) {
				Bundle cbundle = msg.getData();
				@SuppressWarnings("rawtypes")
				ArrayList check = cbundle
						.getParcelableArrayList("checkContact");
				checkedContacts = new ArrayList<Contacts>();
				if (check != null && check.size() > 0) {
					checkedContacts = (ArrayList<Contacts>) check.get(0);
				}
			}
		};
	};

	/**
	 * Group counterpart of getContactsHandler: syncs group info, details and sync records through
	 * groupInfoDao, then opens the group picker from local data.
	 */
	Handler getGroupHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject json = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = json.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result
							.getString("errorMessage");
					Toast.makeText(ShareNoteActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						JSONObject userJSON = data.getJSONObject("userServer");
						String groupsStr = data.getString("groupsServer");
						String detailsStr = data.getString("detailsServer");
						String synsStr = data.getString("synsServer");

						User user = JSON.parseObject(userJSON.toString(),
								User.class);
						List<GroupInfo> groups = JSON.parseArray(groupsStr,
								GroupInfo.class);
						List<GroupDetail> details = JSON.parseArray(detailsStr,
								GroupDetail.class);
						List<SynEntity> syns = JSON.parseArray(synsStr,
								SynEntity.class);
						groupInfoDao.getGroupVer(user, groups, details, syns);

					}
				}
				dispb();
				showGroupDialog();
			} else {
				dispb();
				Toast.makeText(ShareNoteActivity.this,
						R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
		};
	};

	/**
	 * Result of the group dialog, read the same way as cHandler: element 0 of "checkGroup" holds
	 * the full list of checked groups.
	 */
	Handler gHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isgetShareUser = false;
			if (msg.what == 1) {
				Bundle gbundle = msg.getData();
				@SuppressWarnings("rawtypes")
				ArrayList check = gbundle
						.getParcelableArrayList("checkGroup");
				checkedGroups = new ArrayList<GroupInfo>();
				if (check != null && check.size() > 0) {
					checkedGroups = (ArrayList<GroupInfo>) check.get(0);
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharenote);

		application = (WelApplication) getApplication();
		application.addActivityToStack(this);

		// Views must exist before init and setListener, because the listeners and later handlers
		// use these fields.
		getView();
		init();
		setListener();
	}

	/**
	 * Reuses the shared title bar: the icons are hidden, tv_signtag becomes the publish button and
	 * tv_notename the cancel button. The empty placeholder stays visible until notes are picked.
	 */
	private void getView() {
		tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText("发布笔记");
		ivLogo = (ImageView)findViewById(R.id.iv_logo );
		ivLogo.setVisibility(View.GONE );
		ivSync = (ImageView)findViewById(R.id.iv_sync );
		ivSync.setVisibility(View.GONE );
		ivAdd = (ImageView)findViewById(R.id.iv_add );
		ivAdd.setVisibility(View.GONE );
		tv_signtag = (TextView)findViewById(R.id.tv_signtag );
		tv_signtag.setVisibility(View.VISIBLE );
		tv_signtag.setText("发表");
		tv_signtag.setOnClickListener(this );
		tv_notename = (TextView)findViewById(R.id.tv_notename );
		tv_notename.setVisibility(View.VISIBLE );
		tv_notename.setText("取消");
		
		etComment = (EditText) findViewById(R.id.remark);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		toPublic = (RadioButton) findViewById(R.id.to_public);
		toFriend = (RadioButton) findViewById(R.id.to_friend);
		toGroup = (RadioButton) findViewById(R.id.to_group);
		
		infos=(LinearLayout) findViewById(R.id.infos);
		infosIsNull=(RelativeLayout) findViewById(R.id.infos_null);
		girdView=(GridView) findViewById(R.id.gridView1);
		addnotepic=(ImageView) findViewById(R.id.addnotepic);
		
		infos.setVisibility(View.GONE);
		infosIsNull.setVisibility(View.VISIBLE);
	}

	/**
	 * DAOs created here are used by the click and network handlers, so init runs before
	 * setListener hooks any of them up.
	 */
	private void init() {
		
		SetUserDao(this);
		loginUser = getLoginUser();
		
		contactDao=new ContactsDao(this);
		groupInfoDao=new GroupInfoDao(this);
		noteBookDao=new NoteBookDao(this);
		shareDao=new ShareDao(this);

		pb(this);
	}

	private void setListener() {
		radioGroup.setOnCheckedChangeListener(this);
		addnotepic.setOnClickListener(this);
		tv_notename.setOnClickListener(this);
	}
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
	 * is added to the base so that base "/data/share" does not accept "/data/share2/a.zip". A path
	 * equal to the base itself fails, and any IOException counts as outside.
	 */
	private static boolean isWithin(String basePath, String path) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/** 以省内存的方式读取资源图片 */
	private Bitmap readBitmap(int resId){
		// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory used
		// by the default thumbnail.
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inPreferredConfig=Bitmap.Config.RGB_565;
		opts.inPurgeable=true;
		opts.inInputShareable=true;

		InputStream is=this.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_notename:
				 finish();
				 break;
			case R.id.tv_signtag:
				 onClickShare();
				 break;
			// Opens the note picker with the current selection, using request code 100.
			case R.id.addnotepic:
				 Intent intent=new Intent(ShareNoteActivity.this,
						ShareNoteListActivity.class);
				 intent.putExtra("list", (Serializable)selectedNoteInfos);
				 startActivityForResult(intent,100);
				 break;
			default:
				break;
   		}
	}

	/**
	 * Same picker launch as the addnotepic click branch.
	 */
	public void addNote(){
		Intent intent=new Intent(ShareNoteActivity.this,
				ShareNoteListActivity.class);
		intent.putExtra("list", (Serializable)selectedNoteInfos);
		startActivityForResult(intent,100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code: the picker has to finish with code
		// 100 and a "selectedList" extra. Any other result, such as a cancelled picker, leaves the
		// selection and the grid as they were.
		switch (resultCode) {
		case 100:
			infos.setVisibility(View.VISIBLE);
			infosIsNull.setVisibility(View.GONE);
			girdView.setVisibility(View.VISIBLE);
			noteInfos=(List)data.getSerializableExtra("selectedList");
			selectedNoteInfos=noteInfos;
			setAdapter();
			break;
		default:
			break;
		}
	}

	/**
	 * For each note, looks for a thumbnail at NOTE/userID/noteBookID/noteID/NOTE_PIC_NAME. If none
	 * exists, the bundled default image is used, so the grid always gets one bitmap per note.
	 */
	private void setAdapter(){
		if(selectedNoteInfos!=null){
			noteBitmap.clear();
			for(NoteInfo info:selectedNoteInfos){
				String filePath = FilePaths.NOTE + "/" + info.getUserID()
						+ "/" + info.getNoteBookID() + "/" + info.getNoteID()
						+ "/" + DataUtil.NOTE_PIC_NAME;
				Bitmap bitmap;
				File pngFile = new File(filePath);
				if (pngFile.exists()) {
					// 获取预览图，传入参数为预览图的路径
					bitmap = GetSuoLueBitmap.getBitmapByPath(filePath, 60);
				} else {
					bitmap = readBitmap(R.drawable.thumbnail_pic);
				}
				noteBitmap.add(bitmap);
			}
			adapter=new IvNoteAdapter(noteInfos, ShareNoteActivity.this, noteBitmap, getResources());
			girdView.setAdapter(adapter);
		}
	}
	


	/**
	 * Picking friends clears any chosen groups, and picking groups clears any chosen contacts, so
	 * at most one kind of recipient list is filled. Each of these choices first fetches fresh data
	 * from the server and then shows a selection dialog.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 要分享给好友 启动联系人列表
		if (toFriend.isChecked()) {
			shareTitle = "好友";
			publicFlag = 0;
			if (checkedGroups.isEmpty() || checkedGroups.size() > 0) {
				checkedGroups.removeAll(checkedGroups);
			}
			getContact();
		}
		// 要分享给群组 启动群组列表
		if (toGroup.isChecked()) {
			shareTitle = "组群";
			publicFlag = 0;
			if (!checkedContacts.isEmpty() || checkedContacts.size() > 0) {
				checkedContacts.removeAll(checkedContacts);
			}
			getGropUser();
		}

		if (toPublic.isChecked()) {
			publicFlag = 1;
		}
	}
	
	// 点击分享按钮
		private void onClickShare() {
			// Checks run in this order: a share already running, a recipient fetch flagged as
			// running (the tap is ignored), a remark that is too long, and no notes selected. Each
			// rejection clears isShareing again, except the first, where the share already running
			// keeps it set.
			if (isShareing) {
				Toast.makeText(
						ShareNoteActivity.this,
						getResources().getString(R.string.isShareing),
						Toast.LENGTH_SHORT).show();
			} else if (isgetShareUser) {
				
			} else {
				isShareing = true;
				remark = etComment.getText().toString();
				// Limit is 50 characters, so a 50-character remark passes and a 51-character one
				// is rejected.
				if (remark.length() > 50) {
					isShareing = false;
					isgetShareUser = false;
					Toast.makeText(
							ShareNoteActivity.this,
							getResources().getString(R.string.remark_tolong),
							Toast.LENGTH_SHORT).show();
				} else {
					// 选中的笔记信息
					List<NoteInfo> checkedNoteInfos = selectedNoteInfos;
					
					List<NoteBook> noteBooks=noteBookDao.getNoteBookList(checkedNoteInfos);
					
					if (checkedNoteInfos == null || checkedNoteInfos.isEmpty()) {
						isShareing = false;
						Toast.makeText(
								ShareNoteActivity.this,
								getResources().getString(
										R.string.no_checked_info),
								Toast.LENGTH_SHORT).show();
					} else {
						// Every submission value is frozen to JSON here. Later changes to
						// recipients or the remark therefore do not affect a share that is already
						// running.
						userInfo = JSON.toJSONString(loginUser);
						noteInfosStr = JSON.toJSON(checkedNoteInfos).toString();
						groups = JSON.toJSONString(checkedGroups);
						noteBookList=JSON.toJSONString(noteBooks);
						contactUsers = JSON.toJSONString(checkedContacts);
						// publicFlag serializes as a bare number, for example "1" for public.
						share = JSON.toJSONString(publicFlag);
						getpb();
						showPbText("努力分享中...");
						getNeedUploadFileList(checkedNoteInfos);
						
					}
				}
			}
		}
		
		/**
		 * Both queues are cleared first so that a retry does not resend earlier files. A note with
		 * lastSynVer 0 is queued for upload. One with lastSynVer 3 and curSynVer 5 goes to the
		 * server check. One with 3 and 3 is neither uploaded nor checked and is only named in the
		 * submission.
		 */
		private void getNeedUploadFileList(List<NoteInfo> checkedNoteInfos){
			List<NoteInfo> isSyncNoteInfos = new ArrayList<NoteInfo>();
			uploadNoteInfos.clear();
			files.clear();
			for (NoteInfo ni : checkedNoteInfos) {
				// 从未上传到服务器、需要上传的集合
				if (ni.lastSynVer == 0) {
					uploadNoteInfos.add(ni);
					File file = new File(FilePaths.SHARE_NOTE
							+ "/" + ni.getNoteID() + ".zip");
					files.add(file);
				}

				// 上传服务器又更改过，需核对的集合
				if (ni.lastSynVer != 0
						&& ni.lastSynVer != ni.curSynVer) {
					isSyncNoteInfos.add(ni);
				}
			}

			// 有需核对的笔记时先由服务器判断哪些需要上传
			if (isSyncNoteInfos != null
					&& isSyncNoteInfos.size() > 0) {
				String needCheckNoteInfo = JSON.toJSONString(isSyncNoteInfos);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				NameValuePair userInfoPair = new BasicNameValuePair("userInfo",
						userInfo);
				NameValuePair needCheckNoteInfoPair = new BasicNameValuePair(
						"needCheckNoteInfo", needCheckNoteInfo);
				params.add(userInfoPair);
				params.add(needCheckNoteInfoPair);
				String URL = HttpPaths.WEB_URL + "/note/note_getNeedUploadInfo.action";
				aro = new AsyRequestObject(ShareNoteActivity.this, URL,
						getNeedUploadHandler, params);
				aro.start();
			} else {
				beforeUpload();
			}
		}
		
		// 开始上传前处理
		private void beforeUpload() {
			// zipFileNum is set before any ZipUtil starts, so an early completion message cannot
			// bring the count to zero too soon.
			if (uploadNoteInfos.size() > 0) {
				uploadNoteinfos = JSON.toJSON(uploadNoteInfos).toString();
				zipFileNum = uploadNoteInfos.size();
				isZipSuccess = true;
				CountDownLatch threadSignal = new CountDownLatch(
						uploadNoteInfos.size());
				for (NoteInfo ni : uploadNoteInfos) {
					File file = new File(FilePaths.SHARE_NOTE);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Zips the note folder NOTE/userID/noteBookID/noteID into
					// SHARE_NOTE/noteID.zip, which matches the path already added to files for
					// that note.
					ziputil = new ZipUtil(FilePaths.NOTE + "/"
							+ ni.getUserID() + "/" + ni.getNoteBookID() + "/"
							+ ni.getNoteID(), FilePaths.SHARE_NOTE + "/"
							+ ni.getNoteID() + ".zip", zipHandler,
							threadSignal, 0);
					ziputil.start();
				}
			} else {
				// 无需上传文件，直接提交
				submitDatabase();
			}
		}
		
		/**
		 * Posts the seven values captured in onClickShare; shareHandler receives the reply. It is
		 * reached either after a successful upload or straight from beforeUpload when nothing
		 * needed uploading.
		 */
		private void submitDatabase(){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			NameValuePair noteInfosPair = new BasicNameValuePair("noteInfos",
					noteInfosStr);
			NameValuePair groupsPair = new BasicNameValuePair("groups", groups);
			NameValuePair remarkPair = new BasicNameValuePair("remark", remark);
			NameValuePair userInfoPair = new BasicNameValuePair("userInfo",
					userInfo);
			NameValuePair noteBookListPair = new BasicNameValuePair("noteBookList",
					noteBookList);
			NameValuePair contactUsersPair = new BasicNameValuePair(
					"contactUsers", contactUsers);
			NameValuePair sharePair = new BasicNameValuePair("share", share);
			params.add(noteInfosPair);
			params.add(groupsPair);
			params.add(remarkPair);
			params.add(userInfoPair);
			params.add(noteBookListPair);
			params.add(contactUsersPair);
			params.add(sharePair);
			String URL = HttpPaths.WEB_URL + "/share/share_share.action";
			aro = new AsyRequestObject(ShareNoteActivity.this, URL,
					shareHandler, params);
			aro.start();
		}
		
		@Override
		protected void onDestroy() {
			// Removes the temporary zips, then stops any request or zip thread still referenced,
			// so none can report to a closed screen.
			FileUtil.deleteDirectory(FilePaths.SHARE_NOTE);
			super.onDestroy();
			application.finishActivity(this);
			if (aro != null) {
				aro.interrupt();
				aro = null;
			}
			if (ziputil != null) {
				ziputil.interrupt();
				ziputil = null;
			}
		}
		
		/**
		 * Without a network connection no request is made; the user sees no_webnet and the contact
		 * dialog does not open.
		 */
		private void getContact() {

			if (new HttpConnectManager(this).checkNetworkInfo()) {
				getpb();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String userInfo = JSON.toJSONString(loginUser);
				params.add(new BasicNameValuePair("userInfo", userInfo));
				String URL = HttpPaths.WEB_URL + "/contacts/contacts_getContactCurVer.action";
				aro = new AsyRequestObject(ShareNoteActivity.this, URL,
						getContactsHandler, params);
				aro.start();
			} else {
				Toast.makeText(ShareNoteActivity.this,
						getResources().getString(R.string.no_webnet),
						Toast.LENGTH_SHORT).show();
				dispb();
			}
		}

		/**
		 * characterParser must be set before getContactsList, because filledData uses it for each
		 * contact.
		 */
		private void showContactDialog() {
			List<Contacts> contacts = new ArrayList<Contacts>();
			characterParser = CharacterParser.getInstance();
			pinyinComparator = new PinyinComparator();
			List<Contacts> contactsList = getContactsList(contacts);

			cDialog = new ContactListDialog(ShareNoteActivity.this, shareTitle,
					contactsList, cHandler);
			cDialog.showDialog();
		}

		private List<Contacts> getContactsList(List<Contacts> contacts) {
			contacts.clear();
			List<Contacts> dialogContantsList = filledData(contactDao.getContactsList(loginUser));
			Collections.sort(dialogContantsList, pinyinComparator);
			return dialogContantsList;
		}

		/**
		 * @param conList
		 * @return 简述: 为联系人填充排序首字母
		 */
		private List<Contacts> filledData(List<Contacts> conList) {
			for (Contacts c : conList) {
				// 汉字转换成拼音
				String pinyin = characterParser.getSelling(c.getUserName());
				String sortString = pinyin.substring(0, 1).toUpperCase();

				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					c.setSortLetters(sortString.toUpperCase());
				} else {
					c.setSortLetters("#");
				}
			}
			return conList;
		}

		/**
		 * 简述: 组群分享，获取群组用户
		 */
		private void getGropUser() {
			if (new HttpConnectManager(this).checkNetworkInfo()) {
				getpb();
				List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				groupInfos = groupInfoDao.getGroupInfoList(loginUser
						.getUserID());
				String userInfo = JSON.toJSONString(loginUser);
				String groupInfoJSON = JSON.toJSONString(groupInfos);
				NameValuePair userInfoPair = new BasicNameValuePair("userInfo",
						userInfo);
				NameValuePair groupInfosPair = new BasicNameValuePair(
						"groupInfos", groupInfoJSON);
				params.add(userInfoPair);
				params.add(groupInfosPair);
				String URL = HttpPaths.WEB_URL + "/groupInfo/groupInfo_getGroupVer.action";
				aro = new AsyRequestObject(ShareNoteActivity.this, URL,
						getGroupHandler, params);
				aro.start();
			} else {
				isgetShareUser = false;
				dispb();
				Toast.makeText(ShareNoteActivity.this,
						getResources().getString(R.string.no_webnet),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Reads the groups from the local database after getGroupHandler has applied the server's
		 * changes, so the dialog shows the synced list.
		 */
		private void showGroupDialog() {
			List<GroupInfo> groupsList = groupInfoDao
					.getGroupInfoList(getLoginUser().getUserID());

			gDialog = new GroupListDialog(ShareNoteActivity.this, shareTitle,
					groupsList, gHandler);
			gDialog.showDialog();
		}

}
