/*
 * Lets the logged-in user pick notes from locally stored share notebooks and share them with
 * contacts, with groups or publicly, through a chain of asynchronous requests whose replies arrive
 * on Handlers. A tap on the share icon checks the remark and the note selection, then refreshes
 * group data and contact data from the server, then opens a picker dialog whose result comes back
 * through handler. From there the chosen notes are sorted into those that must be uploaded, each
 * such note folder is zipped by its own worker, and the zips are uploaded. Finally the share
 * record is posted, and the local share tables and the list are refreshed. The flags
 * isgetShareUser and isShareing stop a second run from starting while one is in flight, and the
 * serialized payload strings are kept in fields between steps.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ShareToAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.ContactsDao;
import com.solvatro.dao.GroupDetailDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.dialog.ShareMemDialog;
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
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.PinyinComparator;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UploadRequestObject;
import com.solvatro.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every Handler below is an anonymous inner class created during field initialization, so it binds
 * to the Looper of the thread that builds the activity and all its callbacks run on that thread.
 */
@SuppressLint("HandlerLeak")
public class ShareToOtherActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvNotename;
	private ImageView ivSync, ivAdd, iv_logo;
	private ExpandableListView elvShareBook;
	private List<NoteBook> noteBooks;
	private ShareToAdapter adapter;
	private NoteBookDao noteBookDao;
	private NoteInfoDao noteInfoDao;
	private ShareDao shareDao;
	private WelApplication application;
	private User loginUser;
	private EditText etComment;
	private UsedCount usedCount;
	/**
	 * True from the moment a picker result is accepted until the share chain ends in success or in
	 * any failure branch; while true, both the share icon and a later picker result only show the
	 * isShareing toast.
	 */
	private boolean isShareing = false;
	/**
	 * True while group and contact lists are being fetched for the picker; taps are ignored while
	 * it is set, and any message to handler clears it, as do failed network checks and a missing
	 * contact reply.
	 */
	private boolean isgetShareUser = false;
	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;
	/**
	 * Number of zip workers still to report; set in beforeUpload and decremented by zipHandler for
	 * each success or failure message.
	 */
	private int zipFileNum = 0;
	private List<Contacts> SourceDateList;
	private ShareMemDialog dialog = null;
	private ContactsDao contactDao;
	private GroupInfoDao groupInfoDao;
	private GroupDetailDao groupDetailDao;
	/**
	 * Handles the reply to the group version request: on a non-error reply it parses the user,
	 * group, group detail and sync lists and passes them to groupInfoDao.getGroupVer. In every
	 * branch it then calls getContact, so the contact step runs whatever the group reply held.
	 */
	Handler getGroupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dispb();
			// msg.obj holds the response text, a JSON object whose result member carries error,
			// errorMessage and data.
			JSONObject JO = JSONObject.parseObject(msg.obj
					.toString());
			JSONObject result = JO.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorNessage = result.getString("errorMessage");
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(ShareToOtherActivity.this, errorNessage, 0)
							.show();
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
			} else {
				dispb();
				Toast.makeText(ShareToOtherActivity.this, R.string.net_error, 0)
						.show();
			}
			getContact();
		}
	};

	/**
	 * Handles the reply to the contact version request. When result is present the picker opens
	 * after both error and success replies, and it is built from whatever contacts are stored
	 * locally; when result is absent, isgetShareUser is cleared so the icon works again.
	 */
	Handler getContactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dispb();
			JSONObject JO = JSONObject.parseObject(msg.obj
					.toString());
			JSONObject result = JO.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorNessage = result.getString("errorMessage");
					Toast.makeText(ShareToOtherActivity.this, errorNessage, 0)
							.show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						JSONObject userJSON = data.getJSONObject("userServer");
						String contactsStr = data.getString("contactsServer");
						User user = JSON.parseObject(userJSON.toString(),
								User.class);
						List<Contacts> contacts = JSON.parseArray(contactsStr,
								Contacts.class);
						// An empty or absent contact list leaves the local contact table as it
						// was.
						if (contacts != null && contacts.size() > 0) {
							contactDao.getContactsVer(user, contacts);
						}
					}
				}
				showSelectGroupUser();
			} else {
				isgetShareUser = false;
				Toast.makeText(ShareToOtherActivity.this, R.string.net_error, 0)
						.show();
			}

		}
	};
	/**
	 * Serialized request fields, built when the picker result is accepted and read later by the
	 * upload and share steps; noteInfos holds every checked note, while uploadNoteinfos holds only
	 * the notes that get zipped.
	 */
	String userInfo, noteInfos, groups, remark, noteBookList, contactUsers,
			share, uploadNoteinfos;
	/**
	 * Zip file paths, one per entry of uploadNoteInfos and in the same order, sent with the upload
	 * request.
	 */
	List<File> files = new ArrayList<File>();
	/**
	 * Cleared by any zip failure message and reset to true at the start of each zip batch.
	 */
	private Boolean isZipSuccess = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sharetoother);
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
		// getData needs loginUser and shareDao, which findview sets, so findview must run first.
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void findview() {
		pb(this);
		tvNotename = (TextView) findViewById(R.id.tv_title);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		iv_logo.setBackgroundResource(R.drawable.back_arrow);
		iv_logo.setOnClickListener(this);
		elvShareBook = (ExpandableListView) findViewById(R.id.elv_sharebook);
		etComment = (EditText) findViewById(R.id.et_comment);
		// The sync icon is hidden and the add icon serves as the share button, handled in onClick.
		ivSync.setVisibility(View.GONE);
		ivAdd.setBackgroundResource(R.drawable.shareto);
		ivAdd.setOnClickListener(this);
		tvNotename.setText(getResources().getString(R.string.shareto_title));
		shareDao = new ShareDao(this);
		groupInfoDao = new GroupInfoDao(this);
		groupDetailDao = new GroupDetailDao(this);
		SetUserDao(this);
		loginUser = getLoginUser();
		noteBookDao = new NoteBookDao(this);
		noteInfoDao = new NoteInfoDao(this);
		contactDao = new ContactsDao(this);
	}

	private void getData() {
		// Only the user ID is copied into a fresh User for the query.
		User user = new User();
		user.setUserID(loginUser.getUserID());
		noteBooks = shareDao.getShareNoteBook(user);
		adapter = new ShareToAdapter(this, noteBooks);
		elvShareBook.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_logo:
			ShareToOtherActivity.this.finish();
			break;
		case R.id.iv_add:
			// A share already in flight blocks a new one.
			if (isShareing) {
				Toast.makeText(
						this,
						this.getResources().getString(R.string.isShareing),
						Toast.LENGTH_SHORT).show();
			} else {
				// A tap while recipients are still being fetched does nothing.
				if (isgetShareUser == false) {
					isgetShareUser = true;
					remark = etComment.getText().toString();
					// Remarks longer than 50 characters are rejected before any network call, and
					// exactly 50 passes; the limit is checked again when the picker result
					// arrives, because the text field can be edited while the dialog is open.
					if (remark.length() > 50) {
						isShareing = false;
						isgetShareUser = false;
						Toast.makeText(
								this,
								this.getResources().getString(
										R.string.remark_tolong),
								Toast.LENGTH_SHORT).show();
					} else {
						List<NoteInfo> checkedNoteInfos = adapter
								.getCheckedChildren();
						if (checkedNoteInfos != null
								&& !checkedNoteInfos.isEmpty()) {
							getpb();
							// Starts the chain that refreshes groups, then contacts, then opens
							// the picker.
							getGropUser();
						} else {
							isgetShareUser = false;
							Toast.makeText(
									this,
									this.getResources().getString(
											R.string.no_checked_info),
									Toast.LENGTH_SHORT).show();
						}
					}

				}
			}
			break;
		}
	}

	/**
	 * Sends the login user and the locally stored group list to the group version endpoint, with
	 * the reply going to getGroupHandler; with no network it clears isgetShareUser and reports the
	 * lack of network.
	 */
	private void getGropUser() {
		HttpConnectManager connectManager = new HttpConnectManager(this);
		if (connectManager.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<GroupInfo> groupInfos = groupInfoDao
					.getGroupInfoList(loginUser.getUserID());
			String userInfo = JSON.toJSONString(loginUser);
			String groupInfoJSON = JSON.toJSONString(groupInfos);
			NameValuePair nvp1 = new BasicNameValuePair("userInfo", userInfo);
			NameValuePair nvp2 = new BasicNameValuePair("groupInfos",
					groupInfoJSON);
			params.add(nvp1);
			params.add(nvp2);
			String URL = HttpPaths.WEB_URL + "/groupInfo/groupInfo_getGroupVer.action";
			AsyRequestObject aro = new AsyRequestObject(this, URL,
					getGroupHandler, params);
			aro.start();
		} else {
			isgetShareUser = false;
			dispb();
			Toast.makeText(this,
					this.getResources().getString(R.string.no_webnet),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends only the serialized login user to the contact version endpoint; the reply goes to
	 * getContactsHandler.
	 */
	private void getContact() {
		HttpConnectManager connectManager = new HttpConnectManager(this);
		if (connectManager.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			NameValuePair nvp = new BasicNameValuePair("userInfo", userInfo);
			params.add(nvp);
			String URL = HttpPaths.WEB_URL + "/contacts/contacts_getContactCurVer.action";
			AsyRequestObject aro = new AsyRequestObject(this, URL,
					getContactsHandler, params);
			aro.start();
		} else {
			isgetShareUser = false;
			Toast.makeText(this,
					this.getResources().getString(R.string.no_webnet),
					Toast.LENGTH_SHORT).show();
			dispb();
		}
	}

	/**
	 * Builds the picker from local data after the refresh steps have written to the DAOs: the
	 * login user's groups, plus contacts sorted by pinyin. The dialog opens only when
	 * ShareMemDialog.openFlag is false, and its result is delivered to handler.
	 */
	private void showSelectGroupUser() {
		List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
		groupInfos = groupInfoDao.getGroupInfoList(loginUser.getUserID());
		List<Contacts> contacts = new ArrayList<Contacts>();
		// characterParser and pinyinComparator must be set before getContactsList, which uses
		// both.
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		List<Contacts> contactsList = getContactsList(contacts);
		if (!ShareMemDialog.openFlag) {
			dialog = new ShareMemDialog(this,
					this.getResources().getString(R.string.select_share_user),
					contactsList, groupInfos, handler, false, "", 0);
			dialog.showDialog();
		}
	}

	/**
	 * The passed list is only cleared; the returned list comes fresh from contactDao, with sort
	 * letters filled in, sorted by pinyinComparator.
	 */
	private List<Contacts> getContactsList(List<Contacts> contacts) {
		contacts.clear();
		List<Contacts> dialogContantsList = filledData(contactDao.getContactsList(loginUser));
		Collections.sort(dialogContantsList, pinyinComparator);
		return dialogContantsList;
	}

	private List<Contacts> filledData(List<Contacts> conList) {
		for (Contacts contact : conList) {
			String pinyin = characterParser.getSelling(contact.getUserName());
			// The sort letter is the first character of the pinyin string, upper-cased: a string
			// starting with w gives W, while one starting with a digit or another symbol fails the
			// [A-Z] test and gets #.
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				contact.setSortLetters(sortString.toUpperCase());
			} else {
				contact.setSortLetters("#");
			}
		}
		return conList;
	}

	/**
	 * Receives the picker result; any message first clears isgetShareUser, and only what 1 goes
	 * on. The bundle carries isPublic, and the chosen contacts and groups each arrive wrapped as
	 * the first element of a parcelable list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			isgetShareUser = false;
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				int publicFlag = msg.getData().getInt("isPublic");
				ArrayList checkedContactList = bundle
						.getParcelableArrayList("checkContact");
				ArrayList checkedGroupList = bundle
						.getParcelableArrayList("checkedGroup");
				ArrayList<Contacts> checkedContacts = new ArrayList<Contacts>();
				ArrayList<GroupInfo> checkedGroups = new ArrayList<GroupInfo>();
				// A missing or empty wrapper leaves an empty list, which serializes as an empty
				// JSON array.
				if (checkedContactList != null && checkedContactList.size() > 0) {
					checkedContacts = (ArrayList<Contacts>) checkedContactList.get(0);
				}
				if (checkedGroupList != null && checkedGroupList.size() > 0) {
					checkedGroups = (ArrayList<GroupInfo>) checkedGroupList.get(0);
				}
				if (isShareing) {
					Toast.makeText(
							ShareToOtherActivity.this,
							ShareToOtherActivity.this.getResources().getString(
									R.string.isShareing), Toast.LENGTH_SHORT)
							.show();
				} else {
					getpb();
					isShareing = true;
					HttpConnectManager connectManager = new HttpConnectManager(
							ShareToOtherActivity.this);
					// The checked notes are read from the adapter again here, and their notebooks
					// are looked up for the share payload.
					if (connectManager.checkNetworkInfo()) {
						// 获取选中的笔记
						List<NoteInfo> checkedNoteInfos = adapter
								.getCheckedChildren();
						List<NoteBook> noteBooks = noteBookDao
								.getNoteBookList(checkedNoteInfos);
						// 获取选中的组和人员
						if (publicFlag == 0 && (checkedGroups == null || checkedGroups.size() == 0)
								&& (checkedContacts == null || checkedContacts.size() == 0)) {
							// Reached when the share is not public and no group or contact was
							// picked; any publicFlag other than 0 allows an empty recipient list.
							dispb();
							isShareing = false;
							Toast.makeText(ShareToOtherActivity.this,ShareToOtherActivity.this.getResources().getString(R.string.no_groupUser),
									Toast.LENGTH_SHORT).show();
						}else{
							remark = etComment.getText().toString();
							if(remark.length()>50){
								dispb();
								isShareing = false;
								Toast.makeText(ShareToOtherActivity.this,ShareToOtherActivity.this.getResources().getString(R.string.remark_tolong),
										Toast.LENGTH_SHORT).show();
							}else{
								// These fields carry the payload across the asynchronous steps to
								// submitDatabase; share is publicFlag written as JSON, so 1
								// becomes the text 1.
								userInfo = JSON.toJSONString(loginUser);
								noteInfos = JSON.toJSON(checkedNoteInfos).toString();
								groups = JSON.toJSONString(checkedGroups);
								noteBookList = JSON.toJSONString(noteBooks);
								contactUsers = JSON.toJSONString(checkedContacts);
								share = JSON.toJSONString(publicFlag);
								getNeedUploadFileList(checkedNoteInfos);						
							}
						}
					} else {
						dispb();
						isShareing = false;
						Toast.makeText(
								ShareToOtherActivity.this,
								ShareToOtherActivity.this.getResources()
										.getString(R.string.no_webnet),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * Decides which checked notes must be zipped and uploaded before sharing. A note with
	 * lastSynVer 0 is uploaded directly, a note whose lastSynVer differs from curSynVer is checked
	 * with the server, and a note with equal nonzero versions is left out. For example, notes with
	 * (lastSynVer, curSynVer) of (0,1), (2,3) and (3,3) give one direct upload, one server check
	 * and one skip.
	 */
	private void getNeedUploadFileList(List<NoteInfo> checkedNoteInfos) {
		// Both lists are reset so that entries from an earlier share are not uploaded again.
		uploadNoteInfos.clear();
		files.clear();
		List<NoteInfo> isSyncNoteInfos = new ArrayList<NoteInfo>();
		for (NoteInfo ni : checkedNoteInfos) {
			if (ni.lastSynVer == 0) {
				uploadNoteInfos.add(ni);
				File file = new File(FilePaths.SHARE_NOTE + "/" + ni.getNoteID()
						+ ".zip");
				files.add(file);
			} else if (ni.lastSynVer != ni.curSynVer) {
				isSyncNoteInfos.add(ni);
			}
		}
		// Only the notes needing a check go to the server; its reply, through
		// getNeedUploadHandler, adds to the same lists before beforeUpload runs.
		if(isSyncNoteInfos!=null && isSyncNoteInfos.size()>0){
			String needCheckNoteInfo = JSON.toJSONString(isSyncNoteInfos);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair nvp1 = new BasicNameValuePair("userInfo", userInfo);
			NameValuePair nvp2 = new BasicNameValuePair("needCheckNoteInfo", needCheckNoteInfo);
			params.add(nvp1);
			params.add(nvp2);
			String URL = HttpPaths.WEB_URL + "/note/note_getNeedUploadInfo.action";
			AsyRequestObject aro = new AsyRequestObject(ShareToOtherActivity.this, URL,
					getNeedUploadHandler, params);
			aro.start();
		}else {
			beforeUpload();
		}
		
	}

	List<NoteInfo> uploadNoteInfos = new ArrayList<NoteInfo>();
	/**
	 * Appends each note the server returns to uploadNoteInfos together with its zip path, keeping
	 * the two lists aligned, then continues to beforeUpload even when nothing was returned; an
	 * error reply or a missing result ends the share and clears isShareing.
	 */
	Handler getNeedUploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject JO = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = JO.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorNessage = result.getString("errorMessage");
					Toast.makeText(ShareToOtherActivity.this, errorNessage, 0).show();
					dispb();
					isShareing = false;
				} else {
					JSONObject data = result.getJSONObject("data");
					String noteInfos = data.getString("noteInfos");
					List<NoteInfo> noteInfoList = JSON.parseArray(noteInfos,NoteInfo.class);
					if(noteInfoList!=null && noteInfoList.size()>0){
						for(NoteInfo ni : noteInfoList){
							uploadNoteInfos.add(ni);
							File file = new File(FilePaths.SHARE_NOTE + "/" + ni.getNoteID()+ ".zip");
							files.add(file);
						}
					}
					beforeUpload();
				}
			} else {
				Toast.makeText( ShareToOtherActivity.this, R.string.net_error, 0).show();
				dispb();
				isShareing = false;
			}

		}
	};

	// 如果上传的哪些笔记存在一个，则重新判断将zipFileNum置为存在上传笔记的数量
	private void beforeUpload() {
		// With nothing to upload, the share request is sent at once. Otherwise one ZipUtil worker
		// per note zips the note folder FilePaths.NOTE/userID/noteBookID/noteID into
		// SHARE_NOTE/noteID.zip, the same path recorded in files, and zipHandler collects the
		// results.
		if (uploadNoteInfos.size() > 0) {
			uploadNoteinfos = JSON.toJSON(uploadNoteInfos).toString();
			// zipFileNum and isZipSuccess must be set before any worker starts, since every worker
			// message decrements the count.
			zipFileNum = uploadNoteInfos.size();
			isZipSuccess = true;
			final CountDownLatch threadSignal = new CountDownLatch(
					uploadNoteInfos.size());
			for (NoteInfo ni : uploadNoteInfos) {
				// The shared zip directory is created when absent; onDestroy deletes it.
				File file = new File(FilePaths.SHARE_NOTE);
				if (!file.exists()) {
					file.mkdirs();
				}
				ZipUtil ziputil = new ZipUtil(FilePaths.NOTE + "/"
						+ ni.getUserID() + "/" + ni.getNoteBookID() + "/"
						+ ni.getNoteID(), FilePaths.SHARE_NOTE + "/"
						+ ni.getNoteID() + ".zip", zipHandler, threadSignal, 0);
				ziputil.start();
			}
		} else {
			submitDatabase();
		}
	}

	/**
	 * Counts down one step for each worker message, what 1 for success and 0 for failure, and only
	 * the message that brings the count to zero acts. With three notes and one failure the count
	 * goes 3, 2, 1, 0, and the last message, of either kind, shows zip_failed because isZipSuccess
	 * was cleared. When every zip succeeds, the last message starts the multipart upload of files
	 * with userInfo and uploadNoteinfos.
	 */
	Handler zipHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 判断压缩成功的返回码
			if (msg.what == 1) {
				// 记录有几个压缩文件，全部成功的再提交
				zipFileNum--;
				if (zipFileNum == 0) {
					if (!isZipSuccess) {
						dispb();
						isShareing = false;
						Toast.makeText(ShareToOtherActivity.this,
								R.string.zip_failed, Toast.LENGTH_SHORT).show();
						return;
					}
					// 检测成功，上传数据
					Map<String, String> map = new HashMap<String, String>();
					map.put("userInfo", userInfo);
					map.put("uploadNoteinfos", uploadNoteinfos);
					String UPLOAD_URL = HttpPaths.WEB_URL + "/upload/upload.action";
					if(files.size()>0){
						UploadRequestObject upload = new UploadRequestObject(
								ShareToOtherActivity.this, uploadFilehandler, map,UPLOAD_URL, files);
						upload.start();
					}
				}
			}// 判断压缩失败的返回码
			else if (msg.what == 0) {
				isZipSuccess = false;
				zipFileNum--;
				if (zipFileNum == 0) {
					dispb();
					isShareing = false;
					Toast.makeText(ShareToOtherActivity.this,
							R.string.zip_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Handles the upload result: 1 goes on to submitDatabase, 2 means the file upload failed, and
	 * any other code is reported as a network error; both failure branches end the share.
	 */
	Handler uploadFilehandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// 上传数据库
				submitDatabase();
			} else if (msg.what == 2) {// 上传文件失败
				dispb();
				isShareing = false;
				Toast.makeText(ShareToOtherActivity.this,
						R.string.upload_failed, Toast.LENGTH_SHORT).show();
			} else {
				dispb();
				isShareing = false;
				Toast.makeText(ShareToOtherActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Posts the seven serialized fields prepared in handler to the share endpoint. It is reached
	 * directly from beforeUpload when no note needs uploading, or after a successful file upload.
	 */
	private void submitDatabase() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nvp1 = new BasicNameValuePair("noteInfos", noteInfos);
		NameValuePair nvp2 = new BasicNameValuePair("groups", groups);
		NameValuePair nvp3 = new BasicNameValuePair("remark", remark);
		NameValuePair nvp4 = new BasicNameValuePair("userInfo", userInfo);
		NameValuePair nvp5 = new BasicNameValuePair("noteBookList", noteBookList);
		NameValuePair nvp6 = new BasicNameValuePair("contactUsers", contactUsers);
		NameValuePair nvp7 = new BasicNameValuePair("share", share);
		params.add(nvp1);
		params.add(nvp2);
		params.add(nvp3);
		params.add(nvp4);
		params.add(nvp5);
		params.add(nvp6);
		params.add(nvp7);
		String URL = HttpPaths.WEB_URL + "/share/share_share.action";
		AsyRequestObject aro = new AsyRequestObject(ShareToOtherActivity.this,
				URL, shareHandler, params);
		aro.start();
	}

	/**
	 * Final step. On success it stores the returned shares, share details, user and notes through
	 * shareDao.share, and only when that returns true does it reload the share notebooks, clear
	 * the checked notes and refresh the list. It then empties the remark and records one use of
	 * the share function for this user and device.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject JO = JSONObject.parseObject(msg.obj
					.toString());
			JSONObject result = JO.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorNessage = result.getString("errorMessage");
					Toast.makeText(ShareToOtherActivity.this, errorNessage, 0)
							.show();
				} else {
					JSONObject data = result.getJSONObject("data");
					String shares = data.getString("shares");
					String shareDetails = data.getString("shareDetails");
					String user = data.getString("user");
					String noteInfos = data.getString("noteInfos");
					List<Share> shareList = JSON.parseArray(shares, Share.class);
					List<ShareDetail> shareDetailList = JSON.parseArray(
							shareDetails, ShareDetail.class);
					// The user returned by the server, not loginUser, is used for storing and for
					// reloading.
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
					etComment.setText("");
					usedCount = new UsedCount();
					usedCount.setUserID(loginUser.getUserID());
					usedCount.setPhoneIdentify(getPhoneIdentity());
					usedCount.setFuncName(StaticUtil.USED_SHARE_NEWSHARE);
					getUsedCountDao(ShareToOtherActivity.this).addOrUpdate(
							usedCount, false);
					Toast.makeText(ShareToOtherActivity.this,
							R.string.share_success, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ShareToOtherActivity.this, R.string.net_error, 0)
						.show();
			}
			// Every outcome of this step calls dispb and clears isShareing, so a new share can
			// start.
			dispb();
			isShareing = false;
		}
	};

	@Override
	protected void onDestroy() {
		// The zip files made for uploads are deleted with their directory, and afterwards the
		// activity is removed from the application's stack.
		FileUtil.deleteDirectory(FilePaths.SHARE_NOTE);
		super.onDestroy();
		application.finishActivity(this);
	}

}
