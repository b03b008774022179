/*
 * Shows the user's contacts and groups in two tabs and keeps them in step with the server. The
 * contact tab is a pinyin-sorted list with a letter side bar and a search box; the group tab is an
 * expandable list of groups and their members. Each time the activity resumes, getData asks the
 * server for the current contacts or groups, hands the reply to a DAO that updates the local
 * store, and refreshAdapter then rebuilds the list from that store. Each edit runs through a pair
 * of Handlers: one turns a dialog result into a POST via AsyRequestObject, and the other parses
 * the reply, applies it to a DAO and refreshes. The fields friendType, groupInfo, groupDetail,
 * contacts and opeFlag carry the current tab, the long-pressed item and the pending operation from
 * one handler to the next.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ContactsAdapter;
import com.solvatro.adapter.GroupListAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.ContactsDao;
import com.solvatro.dao.GroupDetailDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.dialog.ContactListViewDialog;
import com.solvatro.dialog.EditTextDialog;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupDetail;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.SynEntity;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.AsyncTaskBase;
import com.solvatro.util.CharacterParser;
import com.solvatro.util.DataUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.PinyinComparator;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.ClearEditText;
import com.solvatro.view.LoadingView;
import com.solvatro.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 群组、联系人
 */
@SuppressLint("HandlerLeak")
public class FriendActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener, ContactsAdapter.MyOnItemLongClickListener {

	private TextView tvTitle;
	private LoadingView mLoadingView;
	private LinearLayout llContact, llLefttitle, llRighttitle;
	private ExpandableListView elvGroupList;
	private ListView sortListView;
	private SideBar sideBar;
	private TextView indexDialog, tvContact, tvGroup;
	private ContactsAdapter adapter;
	private ClearEditText mClearEditText;

	private CharacterParser characterParser;
	/**
	 * Full sorted contact list built in AsyncTaskConstact.onPostExecute; filterData always filters
	 * from this list, so the search box works on every contact and not on the last filtered
	 * result.
	 */
	private List<Contacts> SourceDateList;
	private PinyinComparator pinyinComparator;
	private GroupListAdapter groupAdapter;

	private User loginUser;
	/**
	 * Group picked by the last long-press on the group tab. The add-member, rename, delete, exit
	 * and member-delete handlers all read it, and they run later, after dialogs and network
	 * replies.
	 */
	private GroupInfo groupInfo;
	private ImageView ivLogo, ivSync, ivAdd;
	private Context mContext;
	public ContactListViewDialog contactDiaog;
	private List<Contacts> contactsList = new ArrayList<Contacts>();
	private List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	/**
	 * Chooses what getContactsHandler does after a sync: FRIEND_GETCON refreshes the contact list,
	 * and FRIEND_ADDMEM opens the add-member selection dialog.
	 */
	private int opeFlag;
	/**
	 * Current tab; it starts on the contact tab, so the first onResume loads contacts.
	 */
	private String friendType = StaticUtil.FRIEND_CONTACT;
	/**
	 * Member picked by the last long-press on a child row; delMemberHandler sends it to the
	 * server.
	 */
	private GroupDetail groupDetail;
	private ContactsDao contactDao;
	private WelApplication application;
	/**
	 * Contact being deleted. It is kept here because delContactLocalHandler runs after the network
	 * reply and passes this same object to contactDao.delete.
	 */
	private Contacts contacts;
	private UsedCount usedCount;
	private GroupInfoDao groupInfoDao;
	private GroupDetailDao groupDetailDao;
	//缓存所有联系人
	private Map<String, Contacts> callRecords = new HashMap<String, Contacts>();

	/**
	 * requestWindowFeature has to run before setContentView, because Android rejects window
	 * features once content is set. The activity is also pushed onto the application's stack, and
	 * onDestroy removes it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friend);
		mContext = this;
		application = (WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
	}

	/**
	 * The login user and the data are reloaded on every resume, so changes made on other screens
	 * show up when the user returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loginUser = getLoginUser();
		getData();
	}

	/**
	 * Binds views and listeners and creates the three DAOs. The add icon starts as the member
	 * icon, which matches the default contact tab; changeTitle swaps it when the tab changes. The
	 * sync icon is hidden on this screen.
	 */
	private void findview() {
		pb(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivAdd = (ImageView) findViewById(R.id.iv_add);
		llContact = (LinearLayout) findViewById(R.id.ll_friendcontact);
		mLoadingView = (LoadingView) findViewById(R.id.friend_loading);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		indexDialog = (TextView) findViewById(R.id.dialog);
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemLongClickListener(this);
		llLefttitle = (LinearLayout) findViewById(R.id.ll_lefttitle);
		tvContact = (TextView) findViewById(R.id.tv_contact);
		llRighttitle = (LinearLayout) findViewById(R.id.ll_righttitle);
		tvGroup = (TextView) findViewById(R.id.tv_group);
		elvGroupList = (ExpandableListView) findViewById(R.id.elv_grouplist);
		tvTitle.setText(R.string.friend_title);
		ivLogo.setBackgroundResource(R.drawable.back_arrow);
		ivSync.setVisibility(View.GONE);
		ivAdd.setBackgroundResource(R.drawable.mem_add);
		ivAdd.setOnClickListener(this);
		llLefttitle.setOnClickListener(this);
		llRighttitle.setOnClickListener(this);
		elvGroupList.setOnItemLongClickListener(this);
		ivLogo.setOnClickListener(this);
		contactDao = new ContactsDao(this);
		groupInfoDao = new GroupInfoDao(this);
		groupDetailDao = new GroupDetailDao(this);
		super.SetUserDao(this);
		loginUser = super.getLoginUser();
	}

	/**
	 * Starts a server sync for the current tab. On the contact path, opeFlag is reset to
	 * FRIEND_GETCON so that the reply refreshes the list; otherwise a previous add-member flow
	 * would reopen the selection dialog.
	 */
	private void getData() {
		getpb();
		super.showPbText("");
		if (friendType.equals(StaticUtil.FRIEND_GROUP)) {
			getGroup();
		} else {
			opeFlag = StaticUtil.FRIEND_GETCON;
			getContact();
		}
	}

	/**
	 * Reads only the local store, never the network. On the contact tab it reloads contactsList
	 * and reruns initData, which builds a fresh ContactsAdapter in the background task. On the
	 * group tab it loads every group for the user and attaches each group's member list before
	 * binding.
	 */
	private void refreshAdapter() {
		if (friendType.equals(StaticUtil.FRIEND_CONTACT)) {
			llContact.setVisibility(View.VISIBLE);
			elvGroupList.setVisibility(View.GONE);
			contactsList = contactDao.getContactsList(loginUser);
			initData();
		} else {
			llContact.setVisibility(View.GONE);
			elvGroupList.setVisibility(View.VISIBLE);
			groupInfos = groupInfoDao.getGroupInfoList(loginUser.getUserID());
			// Members are attached to each group here because GroupListAdapter gets only the group
			// list, and onItemLongClick and getContactsList read members through getDetails().
			for (GroupInfo gi : groupInfos ) {
				List<GroupDetail> groupDetails = new ArrayList<GroupDetail>();
				groupDetails = groupDetailDao.getGroupDetailList(gi, loginUser);
				gi.setDetails(groupDetails);
			}
			// An existing adapter is reused by swapping its group list and notifying it, so the
			// ExpandableListView keeps its adapter. Only the first group load creates and sets a
			// new one.
			if (groupAdapter != null && groupAdapter.groups != null) {
				groupAdapter.groups = groupInfos;
				groupAdapter.notifyDataSetChanged();
			} else {
				groupAdapter = new GroupListAdapter(groupInfos,loginUser, this);
				elvGroupList.setAdapter(groupAdapter);
			}
		}
	}

	/**
	 * characterParser and pinyinComparator are set here, and filledData, filterData and
	 * getContactsList use them, so those methods rely on initData having run at least once. The
	 * contacts are cached and sorted in AsyncTaskConstact.
	 */
	private void initData() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar.setTextView(indexDialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A position of -1 is skipped, leaving the list where it is when no entry matches
				// the touched letter.
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}
		});

		new AsyncTaskConstact(mLoadingView).execute(0);
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param conList
	 * @return 设置了首字母的同一列表
	 */
	private List<Contacts> filledData(List<Contacts> conList) {
		// Changes each contact in place and returns the same list. Each contact's sort letter is
		// the first pinyin letter in upper case, or "#" when that is not A–Z. For example, a name
		// whose pinyin starts with "w" gets "W", and a name starting with a digit gets "#".
		for (Contacts contact : conList) {
			// 汉字转换成拼音
			String sortString = characterParser.getSelling(
					contact.getUserName()).substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				contact.setSortLetters(sortString.toUpperCase());
			} else {
				contact.setSortLetters("#");
			}
		}
		return conList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<Contacts> filterDateList = new ArrayList<Contacts>();

		// An empty filter shows SourceDateList itself, so the sort below reorders the source list
		// in place rather than a copy.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			// A contact matches when its name contains the text, or when its pinyin starts with
			// it. For example, "li" matches a name whose pinyin begins "li…" even when the name
			// has no Latin letters.
			for (Contacts sortModel : SourceDateList) {
				String name = sortModel.getUserName();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// 获取联系人
	private void getContact() {
		// When online, this posts the user as JSON to the contact-version endpoint, and
		// getContactsHandler applies the reply. When offline, it skips the server and shows the
		// locally stored contacts straight away.
		if (new HttpConnectManager(this).checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			params.add(new BasicNameValuePair("userInfo", userInfo));
			String URL = HttpPaths.WEB_URL + "/contacts/contacts_getContactCurVer.action";
			AsyRequestObject aro = new AsyRequestObject(this, URL,
					getContactsHandler, params);
			aro.start();
		} else {
			refreshAdapter();
			dispb();
		}
	}

	// 删除联系人
	@Override
	public void onDelContact(Contacts contact) {
		// Called from ContactsAdapter's long-press callback; this is how contacts get deleted,
		// because onItemLongClick handles only the group tab.
		contacts = contact;
		getpb();
		// The delete needs the network; nothing is removed locally until delContactLocalHandler
		// gets a reply with no error.
		if (new HttpConnectManager(this).checkNetworkInfo()) {
			String contactJSON = JSON.toJSONString(contacts);
			String userJSON = JSON.toJSONString(loginUser);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			BasicNameValuePair bnvp_conList = new BasicNameValuePair(
					"contacts", contactJSON);
			BasicNameValuePair bnvp_user = new BasicNameValuePair("userInfo",
					userJSON);
			params.add(bnvp_conList);
			params.add(bnvp_user);
			String URL = HttpPaths.WEB_URL + "/contacts/contacts_delete.action";
			AsyRequestObject aro = new AsyRequestObject(this, URL,
					delContactLocalHandler, params);
			aro.start();
		} else {
			dispb();
			Toast.makeText(this, getResources().getString(R.string.no_webnet),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the existing contact names that the add-contact dialog receives along with the
	 * con_alreadhave message.
	 */
	private List<String> getContactNames() {
		List<String> list = new ArrayList<String>();
		for (Contacts contact : contactsList) {
			list.add(contact.getUserName());
		}
		return list;
	}

	private void getGroup() {
		// Sends the user and the groups currently in the local store; getGroupHandler passes the
		// reply to groupInfoDao.getGroupVer. When offline, it falls back to local data as
		// getContact does.
		if (new HttpConnectManager(this).checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			groupInfos = groupInfoDao.getGroupInfoList(loginUser.getUserID());
			String userInfo = JSON.toJSONString(loginUser);
			String groupInfoJSON = JSON.toJSONString(groupInfos);
			BasicNameValuePair bnvp_user = new BasicNameValuePair("userInfo",
					userInfo);
			BasicNameValuePair bnvp_group = new BasicNameValuePair("groupInfos",
					groupInfoJSON);
			params.add(bnvp_user);
			params.add(bnvp_group);
			String URL = HttpPaths.WEB_URL + "/groupInfo/groupInfo_getGroupVer.action";
			AsyRequestObject aro = new AsyRequestObject(this, URL,
					getGroupHandler, params);
			aro.start();
		} else {
			refreshAdapter();
			dispb();
		}
	}

	/**
	 * Reached only through getContactsHandler when opeFlag is FRIEND_ADDMEM, so the contact list
	 * has just been synced. The dialog's result goes to handler.
	 */
	private void showSelectContacts() {
		getContactsList();
		contactDiaog = new ContactListViewDialog(mContext, getResources()
				.getString(R.string.select_mem_user), unMemList,
				handler);
		contactDiaog.showDialog();
	}

	/**
	 * Contacts that can still be added to groupInfo. getContactsList replaces this list on each
	 * call.
	 */
	public List<Contacts> unMemList = new ArrayList<Contacts>();

	/**
	 * Picks the contacts whose user ID is not already a member of groupInfo, sets their sort
	 * letters, and sorts them. For example, with members u1 and u2 and contacts u1 and u3, only u3
	 * remains.
	 */
	private void getContactsList() {
		unMemList.clear();
		List<Contacts> conList = new ArrayList<Contacts>();
		List<GroupDetail> gdList = groupInfo.getDetails();
		List<String> gdIds = new ArrayList<String>();
		for (GroupDetail groupDetail : gdList) {
			gdIds.add(groupDetail.getUserID());
		}
		for (Contacts contact : contactsList) {
			if(!gdIds.contains(contact.getUserID()))
			conList.add(contact);
		}
		unMemList = filledData(conList);
		Collections.sort(unMemList, pinyinComparator);
	}

	/**
	 * Changes only the look of the tab bar, the add icon and which list is visible; data loading
	 * is left to getData.
	 */
	private void changeTitle() {
		if (friendType.equals(StaticUtil.FRIEND_CONTACT)) {
			llLefttitle.setBackgroundResource(R.drawable.share_leftborder);
			llRighttitle.setBackgroundResource(R.drawable.share_rightborder);
			tvContact.setTextColor(getResources().getColor(R.color.white));
			tvGroup.setTextColor(getResources().getColor(R.color.blueword));
			ivAdd.setBackgroundResource(R.drawable.mem_add);
			llContact.setVisibility(View.VISIBLE);
			elvGroupList.setVisibility(View.GONE);
		} else {
			llLefttitle.setBackgroundResource(R.drawable.share_leftborderwhite);
			llRighttitle.setBackgroundResource(R.drawable.share_rightborderblue);
			tvContact.setTextColor(getResources().getColor(R.color.blueword));
			tvGroup.setTextColor(getResources().getColor(R.color.white));
			ivAdd.setBackgroundResource(R.drawable.group_add);
			llContact.setVisibility(View.GONE);
			elvGroupList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		case R.id.ll_lefttitle:
			// The tab is switched and reloaded only when it actually changes, so tapping the
			// active tab does nothing.
			if (!friendType.equals(StaticUtil.FRIEND_CONTACT)) {
				friendType = StaticUtil.FRIEND_CONTACT;
				changeTitle();
				getData();
			}
			break;
		case R.id.ll_righttitle:
			if (!friendType.equals(StaticUtil.FRIEND_GROUP)) {
				friendType = StaticUtil.FRIEND_GROUP;
				changeTitle();
				getData();
			}
			break;
		case R.id.iv_add:
			// The add button depends on the tab. On the contact tab the dialog gets the existing
			// names; on the group tab it gets none, and addGroupHandler creates the group.
			if (friendType.equals(StaticUtil.FRIEND_CONTACT)) {
				EditTextDialog addContact = new EditTextDialog(this,
						getResources().getString(R.string.add_con_title),
						getResources().getString(R.string.add_mem_hint),
						getContactNames(), getResources().getString(
								R.string.con_alreadhave), true,
						addContactHandler);
				addContact.showDialog();
			} else {
				EditTextDialog addGroup = new EditTextDialog(this,
						getResources().getString(R.string.new_group_title),
						getResources().getString(R.string.new_group_hint),
						null, "", true, addGroupHandler);
				addGroup.showDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every reply handler reads a "result" object with an "error" flag, an "errorMessage" and
	 * "data"; when "result" is missing, a network error is shown instead. Here "data" holds the
	 * server user and contact list, and the list is passed to contactDao.getContactsVer only when
	 * it is non-empty.
	 */
	Handler getContactsHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					if (dataJSON != null) {
						JSONObject userJSON = dataJSON
								.getJSONObject("userServer");
						String contactsListStr = dataJSON.getString("contactsServer");
						User user = JSON.parseObject(userJSON.toString(),
								User.class);

						List<Contacts> contactsList = JSON.parseArray(
								contactsListStr, Contacts.class);
						if(contactsList!=null && contactsList.size()>0){
							contactDao.getContactsVer(user,contactsList);
						}			
					}
				}

				// This step also runs after a server error message, once a result object exists,
				// so the local list still appears. A missing result skips it.
				if (opeFlag == StaticUtil.FRIEND_ADDMEM) {
					showSelectContacts();
				} else {
					// Records one use of the shared-contacts feature for this user and phone
					// before the list is refreshed.
					usedCount = new UsedCount();
					usedCount.setUserID(loginUser.getUserID());
					usedCount.setPhoneIdentify(getPhoneIdentity());
					usedCount
							.setFuncName(StaticUtil.USED_SHARE_CONTACTS);
					getUsedCountDao(FriendActivity.this).addOrUpdate(usedCount,
							false);
					refreshAdapter();
				}

			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Gets the entered name from the dialog's "content" key and sends a new contact, created by
	 * the login user, to the add endpoint.
	 */
	Handler addContactHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			getpb();
			if (new HttpConnectManager(FriendActivity.this)
					.checkNetworkInfo()) {
				String contactName = msg.getData().getString("content");
				Contacts contact = new Contacts();
				contact.setUserName(contactName);
				contact.setCreateUserID(loginUser.getUserID());
				String contactJSON = JSON.toJSONString(contact);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair bnvp_contact = new BasicNameValuePair(
						"contact", contactJSON);
				params.add(bnvp_contact);
				String URL = HttpPaths.WEB_URL + "/contacts/contacts_add.action";
				AsyRequestObject aro = new AsyRequestObject(FriendActivity.this,
						URL, addContactLoaclHandler, params);
				aro.start();
			} else {
				dispb();
				Toast.makeText(FriendActivity.this,
						getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
	/**
	 * Stores the contact and user returned by the server, not the object that was sent. The list
	 * refreshes only when contactDao.add reports success.
	 */
	Handler addContactLoaclHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject userJSON = dataJSON
							.getJSONObject("userServer");
					JSONObject contactJSON = dataJSON
							.getJSONObject("contactServer");		
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					Contacts contact = JSON.parseObject(contactJSON.toString(),
							Contacts.class);
					boolean res = contactDao.add(contact, user);
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.add_con_success, Toast.LENGTH_SHORT).show();
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * The delete reply also carries the server's group list, which contactDao.delete receives
	 * together with the contact saved in the contacts field.
	 */
	Handler delContactLocalHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject userJSON = dataJSON
							.getJSONObject("userServer");
					String groupInfosStr = dataJSON.getString("groupInfosServer");
						
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					List<GroupInfo> groupInfosList = JSON.parseArray(groupInfosStr, GroupInfo.class);
					boolean res =  contactDao.delete(contacts,groupInfosList, user);
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.del_mem_success, Toast.LENGTH_SHORT).show();
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Passes the server's groups, group members and sync entries together to
	 * groupInfoDao.getGroupVer. Then, as for contacts, it records a usage count and refreshes,
	 * even after a server error message.
	 */
	Handler getGroupHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					if (dataJSON != null) {
						JSONObject userJSON = dataJSON
								.getJSONObject("userServer");
						String groupListStr = dataJSON.getString("groupsServer");
						String groupDetailsStr = dataJSON.getString("detailsServer");
						String synsStr = dataJSON.getString("synsServer");
						
						User user = JSON.parseObject(userJSON.toString(),
								User.class);

						List<GroupInfo> groupList = JSON.parseArray(groupListStr,
								GroupInfo.class);
						List<GroupDetail> details = JSON.parseArray(groupDetailsStr, GroupDetail.class);
						List<SynEntity> synList = JSON.parseArray(synsStr, SynEntity.class); 
						groupInfoDao.getGroupVer(user,groupList,details,synList);			
					}
				}
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_SHARE_GROUP);
				getUsedCountDao(FriendActivity.this).addOrUpdate(usedCount,
						false);
				refreshAdapter();

			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * A new group is sent together with one GroupDetail for the login user, so the creator is sent
	 * as the group's first member.
	 */
	Handler addGroupHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			getpb();
			if (new HttpConnectManager(FriendActivity.this)
					.checkNetworkInfo()) {
				String groupName = msg.getData().getString("content");
				GroupInfo group = new GroupInfo();
				group.setGroupName(groupName);
				group.setCreateUserID(loginUser.getUserID());
				String groupJSON = JSON.toJSONString(group);
				GroupDetail groupDetail = new GroupDetail();
				groupDetail.setUserID(loginUser.getUserID());
				groupDetail.setUserName(loginUser.getUserName());
				String groupDetailJSON = JSON.toJSONString(groupDetail);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair bnvp_group = new BasicNameValuePair(
						"groupInfo", groupJSON);
				BasicNameValuePair bnvp_member = new BasicNameValuePair("groupDetail",
						groupDetailJSON);
				params.add(bnvp_group);
				params.add(bnvp_member);
				String URL = HttpPaths.WEB_URL + "/groupInfo/groupInfo_add.action";
				AsyRequestObject aro = new AsyRequestObject(FriendActivity.this,
						URL, addGroupLocalHandler, params);
				aro.start();
			} else {
				dispb();
				Toast.makeText(FriendActivity.this,
						getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
	/**
	 * The local groupInfo here hides the field, so saving the new group does not change which
	 * group is selected for later long-press actions.
	 */
	Handler addGroupLocalHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject groupJSON =  dataJSON.getJSONObject("groupServer");
					JSONObject groupDetailJSON =  dataJSON.getJSONObject("groupDetailServer");
						
					GroupInfo groupInfo = JSON.parseObject(groupJSON.toString(),
							GroupInfo.class);
					GroupDetail groupDetail = JSON.parseObject(groupDetailJSON.toString(), GroupDetail.class);
					boolean res = groupInfoDao.add(groupInfo, groupDetail, loginUser);
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.new_group_success, Toast.LENGTH_SHORT).show();
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 群组-添加成员
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The selection dialog puts a list into the bundle under "checkContact", and the
			// checked contacts are its first element. A "what" value of 1 means the dialog was
			// confirmed; any other value does nothing.
			ArrayList list = msg.getData()
					.getParcelableArrayList("checkContact");
			ArrayList<Contacts> checkedGroupUser = (ArrayList<Contacts>) list
					.get(0);
			if (msg.what == 1) {
				getpb();
				if (new HttpConnectManager(FriendActivity.this)
						.checkNetworkInfo()) {
					// An empty selection sends no request and shows the no_contactUser message
					// instead.
					if (checkedGroupUser != null && checkedGroupUser.size() > 0) {
						String groupJSON = JSON.toJSONString(groupInfo);
						String contactsJSON = JSON.toJSONString(checkedGroupUser);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						BasicNameValuePair bnvp_group = new BasicNameValuePair(
								"groupInfo", groupJSON);
						BasicNameValuePair bnvp_contactName = new BasicNameValuePair(
								"contacts", contactsJSON);
						params.add(bnvp_group);
						params.add(bnvp_contactName);
						String URL = HttpPaths.WEB_URL + "/groupDetail/groupDetail_add.action";
						AsyRequestObject aro = new AsyRequestObject(
								FriendActivity.this, URL, addMemLoaclHandler,
								params);
						aro.start();
					} else {
						dispb();
						Toast.makeText(FriendActivity.this,
								getResources().getString(R.string.no_contactUser),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					dispb();
					Toast.makeText(FriendActivity.this,
							getResources().getString(R.string.no_webnet),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	// 群组-添加成员
	Handler addMemeberHandler = new Handler() {
		// Builds a single member from a typed name and the current group's ID, then posts it to
		// the same member-add endpoint as handler.
		@Override
		public void handleMessage(android.os.Message msg) {
			getpb();
			if (new HttpConnectManager(FriendActivity.this)
					.checkNetworkInfo()) {
				String memberName = msg.getData().getString("content");
				GroupDetail groupdetail = new GroupDetail();
				groupdetail.setGroupID(groupInfo.getGroupID());
				groupdetail.setUserName(memberName);
				String groupDetailJSON = JSON.toJSONString(groupdetail);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair bnvp_contact = new BasicNameValuePair(
						"groupDetail", groupDetailJSON);
				params.add(bnvp_contact);
				String URL = HttpPaths.WEB_URL + "/groupDetail/groupDetail_add.action";
				AsyRequestObject aro = new AsyRequestObject(FriendActivity.this,
						URL, addMemLoaclHandler, params);
				aro.start();
			} else {
				dispb();
				Toast.makeText(FriendActivity.this,
						getResources().getString(R.string.no_webnet),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Stores the members the server created for the group, then adds them to groupInfo's in-memory
	 * list. refreshAdapter swaps in newly loaded group objects, but the field still points to the
	 * old one, and getContactsList reads that object to exclude existing members.
	 */
	Handler addMemLoaclHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject userJSON = dataJSON
							.getJSONObject("userServer");
					JSONObject groupInfoJSON =  dataJSON.getJSONObject("groupServer");
					String detailJSON =  dataJSON.getString("groupDetailsServer");
						
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					GroupInfo group = JSON.parseObject(groupInfoJSON.toString(),
							GroupInfo.class);
					List<GroupDetail> details = JSON.parseArray(detailJSON.toString(), GroupDetail.class);
					boolean res = groupDetailDao.add(details, group, user);
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.add_mem_success, Toast.LENGTH_SHORT).show();
						groupInfo.getDetails().addAll(details);
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	// 群组编辑
	Handler editGroupHandler = new Handler() {
		// The new name is set on the field groupInfo before the request is sent, and the whole
		// group goes out with the user to the rename endpoint.
		@Override
		public void handleMessage(android.os.Message msg) {
			getpb();
			if (new HttpConnectManager(FriendActivity.this)
					.checkNetworkInfo()) {
				String groupName = msg.getData().getString("content");
				groupInfo.setGroupName(groupName);
				String groupInfoJSON = JSON.toJSONString(groupInfo);
				String userJSON = JSON.toJSONString(loginUser);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				BasicNameValuePair bnvp_group = new BasicNameValuePair(
						"groupInfo", groupInfoJSON);
				BasicNameValuePair bnvp_user = new BasicNameValuePair(
						"userInfo", userJSON);
				params.add(bnvp_group);
				params.add(bnvp_user);
				String URL = HttpPaths.WEB_URL + "/groupInfo/groupInfo_reName.action";
				AsyRequestObject aro = new AsyRequestObject(FriendActivity.this,
						URL, editGroupLocalHandler, params);
				aro.start();
			} else {
				dispb();
				Toast.makeText(FriendActivity.this,
						getResources().getString(R.string.no_webnet),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Updates the local group with the server's copy; the local variable hides the field here too.
	 */
	Handler editGroupLocalHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject userJSON = dataJSON
							.getJSONObject("userServer");
					JSONObject groupInfoJSON =  dataJSON.getJSONObject("groupServer");
						
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					GroupInfo groupInfo = JSON.parseObject(groupInfoJSON.toString(),
							GroupInfo.class);
					boolean res = groupInfoDao.update(groupInfo, user);
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.edit_group_success, Toast.LENGTH_SHORT)
								.show();
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 群组删除
	Handler delGroupHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// A "what" value of 1 is the confirm result from TextViewDialog; any other value
			// leaves the group as it is.
			if (msg.what == 1) {
				getpb();
				if (new HttpConnectManager(FriendActivity.this)
						.checkNetworkInfo()) {
					String groupInfoJSON = JSON.toJSONString(groupInfo);
					String userJSON = JSON.toJSONString(loginUser);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					BasicNameValuePair bnvp_group = new BasicNameValuePair(
							"groupInfo", groupInfoJSON);
					BasicNameValuePair bnvp_user = new BasicNameValuePair(
							"userInfo", userJSON);
					params.add(bnvp_group);
					params.add(bnvp_user);
					String URL = HttpPaths.WEB_URL + "/groupInfo/groupInfo_delete.action";
					AsyRequestObject aro = new AsyRequestObject(
							FriendActivity.this, URL, delGroupLocalHandler, params);
					aro.start();
				} else {
					dispb();
					Toast.makeText(FriendActivity.this,
							getResources().getString(R.string.no_webnet),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * The local delete uses the field groupInfo chosen at long-press, and the user the server
	 * returned.
	 */
	Handler delGroupLocalHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject userJSON = dataJSON
							.getJSONObject("userServer");
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					boolean res = groupInfoDao.delete(groupInfo,user);
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.del_group_success, Toast.LENGTH_SHORT)
								.show();
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 群组退出
	Handler exitGroupHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Leaving a group is sent as a one-item member list for the login user. It goes to the
			// same member-delete endpoint that delMemberHandler uses, under the same
			// "groupDetails" key.
			if (msg.what == 1) {
				getpb();
				if (new HttpConnectManager(FriendActivity.this)
						.checkNetworkInfo()) {
					GroupDetail detail = new GroupDetail();
					detail.setGroupID(groupInfo.getGroupID());
					detail.setUserID(loginUser.getUserID());
					detail.setUserName(loginUser.getUserName());
					List<GroupDetail> groupDetails = new ArrayList<GroupDetail>();
					groupDetails.add(detail);
					String groupDetailJSON = JSON.toJSONString(groupDetails);
					String userJSON = JSON.toJSONString(loginUser);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					BasicNameValuePair bnvp_groupDetail = new BasicNameValuePair(
							"groupDetails", groupDetailJSON);
					BasicNameValuePair bnvp_user = new BasicNameValuePair(
							"userInfo", userJSON);
					params.add(bnvp_groupDetail);
					params.add(bnvp_user);
					String URL = HttpPaths.WEB_URL + "/groupDetail/groupDetail_delete.action";
					AsyRequestObject aro = new AsyRequestObject(
							FriendActivity.this, URL, exitGroupLocalHandler,
							params);
					aro.start();
				} else {
					dispb();
					Toast.makeText(FriendActivity.this,
							getResources().getString(R.string.no_webnet),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Removes the returned members locally with the DataUtil.OPRA_EXIST flag; member removal in
	 * delMemLocalHandler passes an empty string here instead.
	 */
	Handler exitGroupLocalHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject userJSON = dataJSON
							.getJSONObject("userServer");
					JSONObject groupInfoJSON =  dataJSON.getJSONObject("groupServer");
					String detailJSON =  dataJSON.getString("groupDetailsServer");
						
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					GroupInfo groupInfo = JSON.parseObject(groupInfoJSON.toString(),
							GroupInfo.class);
					List<GroupDetail> details = JSON.parseArray(detailJSON, GroupDetail.class);
					boolean res = groupDetailDao.delete(details, user, groupInfo,DataUtil.OPRA_EXIST);
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.exit_group_success, Toast.LENGTH_SHORT)
								.show();
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 群组-删除成员
	Handler delMemberHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only the confirm result (what == 1) sends the member saved in groupDetail, wrapped
			// in a list as the endpoint expects.
			if (msg.what == 1) {
				getpb();
				if (new HttpConnectManager(FriendActivity.this)
						.checkNetworkInfo()) {
					List<GroupDetail> dlist = new ArrayList<GroupDetail>();
					dlist.add(groupDetail);
					String groupDetailJSON = JSON.toJSONString(dlist);
					String userJSON = JSON.toJSONString(loginUser);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					BasicNameValuePair bnvp_groupDetail = new BasicNameValuePair(
							"groupDetails", groupDetailJSON);
					BasicNameValuePair bnvp_user = new BasicNameValuePair(
							"userInfo", userJSON);
					params.add(bnvp_groupDetail);
					params.add(bnvp_user);
					String URL = HttpPaths.WEB_URL + "/groupDetail/groupDetail_delete.action";
					AsyRequestObject aro = new AsyRequestObject(
							FriendActivity.this, URL, delMemLocalHandler, params);
					aro.start();
				} else {
					dispb();
					Toast.makeText(FriendActivity.this,
							getResources().getString(R.string.no_webnet),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Deletes the returned members locally, then removes them from groupInfo's in-memory list and
	 * from the adapter's checked children before refreshing.
	 */
	Handler delMemLocalHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dispb();
			JSONObject resultJSON = JSONObject.parseObject(msg.obj.toString())
					.getJSONObject("result");
			if (resultJSON != null) {
				Boolean flag = resultJSON.getBoolean("error");
				if (flag) {
					String errorMessage = resultJSON.getString("errorMessage");
					Toast.makeText(FriendActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject dataJSON = resultJSON.getJSONObject("data");
					JSONObject userJSON = dataJSON
							.getJSONObject("userServer");
					JSONObject groupInfoJSON =  dataJSON.getJSONObject("groupServer");
					String detailJSON =  dataJSON.getString("groupDetailsServer");
						
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					GroupInfo group = JSON.parseObject(groupInfoJSON.toString(),
							GroupInfo.class);
					List<GroupDetail> details = JSON.parseArray(detailJSON, GroupDetail.class);
					boolean res = groupDetailDao.delete(details, user, group,"");
					if (res) {
						Toast.makeText(FriendActivity.this,
								R.string.del_mem_success, Toast.LENGTH_SHORT)
								.show();
						// Members are matched by groupDetailID, not by object identity, because
						// the server's copies are new objects. Iterator.remove is used so the
						// lists can be changed while they are being walked.
						Iterator<GroupDetail> keys= groupInfo.getDetails().iterator();
						while( keys.hasNext()) {
							GroupDetail detail = keys.next();
							for (GroupDetail groupDetail : details)
							{
								if (groupDetail.getGroupDetailID().equals(detail.getGroupDetailID()))
								{
									keys.remove();
								}
							}
						 }
						Iterator<GroupDetail> childrens = groupAdapter.getCheckedChildren().iterator();
						while( childrens.hasNext()) {
							GroupDetail detail = childrens.next();
							for (GroupDetail groupDetail : details)
							{
								if (groupDetail.getGroupDetailID().equals(detail.getGroupDetailID()))
								{
									childrens.remove();
								}
							}
						 }
						refreshAdapter();
					}
				}
			} else {
				Toast.makeText(FriendActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Menu for a member row of a group the user created; item 0 opens the delete-member
	 * confirmation, which leads to delMemberHandler.
	 */
	Handler groupMemEditHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what >= 0) {
				msg.getData();
				if (msg.what == 0) { // 删除成员
					TextViewDialog delMember = new TextViewDialog(
							FriendActivity.this, getResources().getString(
									R.string.tips),
							getResources().getString(R.string.del_mem), false,
							delMemberHandler);
					delMember.showDialog();
				}
			}
		}
	};

	/**
	 * Menu for a group the user created. Item 0 sets FRIEND_ADDMEM and resyncs contacts before the
	 * selection dialog opens; item 1 opens rename with the current name; item 2 asks to confirm
	 * deleting the group.
	 */
	Handler groupSelfEditHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what >= 0) {
				msg.getData();
				if (msg.what == 0) { // 添加成员
					opeFlag = StaticUtil.FRIEND_ADDMEM;
					getContact();
				} else if (msg.what == 1) { // 编辑群名字
					EditTextDialog editGroup = new EditTextDialog(
							FriendActivity.this, getResources().getString(
									R.string.edit_group_title),
							groupInfo.getGroupName(), null, "", false,
							editGroupHandler);
					editGroup.showDialog();
				} else if (msg.what == 2) { // 删除(解散)群
					TextViewDialog delGroup = new TextViewDialog(
							FriendActivity.this, getResources().getString(
									R.string.tips),
							getResources().getString(R.string.del_group), false,
							delGroupHandler);
					delGroup.showDialog();
				}
			}
		}
	};

	/**
	 * Menu for a group created by someone else; item 0 asks to confirm leaving, which leads to
	 * exitGroupHandler.
	 */
	Handler groupOtherEditHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what >= 0) {
				msg.getData();
				if (msg.what == 0) { // 退出群
					TextViewDialog exitGroup = new TextViewDialog(
							FriendActivity.this, getResources().getString(
									R.string.tips),
							getResources().getString(R.string.exit_group),
							false, exitGroupHandler);
					exitGroup.showDialog();
				}
			}
		}
	};

	/**
	 * Acts only on the group tab. The flat row position is turned into a packed position to find
	 * the group, and the result is stored in groupInfo for the menu handlers. For a member row,
	 * only the group's creator gets a menu. For a group row, the creator gets the edit menu and
	 * other users get the leave menu.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		if (friendType.equals(StaticUtil.FRIEND_GROUP)) {
			ExpandableListView listView = (ExpandableListView) parent;
			long pos = listView.getExpandableListPosition(position);
			int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
			groupInfo = groupInfos.get(groupPosition);
			int itemType = ExpandableListView.getPackedPositionType(id);
			if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int childPosition = ExpandableListView
						.getPackedPositionChild(pos);
				groupDetail = groupInfo.getDetails().get(childPosition);
				if (groupInfo.getCreateUserID().equals(loginUser.getUserID())) {
					String[] list = getResources().getStringArray(
							R.array.friend_member);
					ListView2Dialog lvDialog = new ListView2Dialog(
							FriendActivity.this, "长按群组成员", list, childPosition,
							groupMemEditHandler);
					lvDialog.showDialog();
				}
			} else {
				if (groupInfo.getCreateUserID().equals(loginUser.getUserID())) {
					String[] list = getResources().getStringArray(
							R.array.friend_selfgroup);
					ListView2Dialog lvDialog = new ListView2Dialog(
							FriendActivity.this, "长按自己创建的群组", list,
							groupPosition, groupSelfEditHandler);
					lvDialog.showDialog();
				} else {
					String[] list = getResources().getStringArray(
							R.array.friend_othergroup);
					ListView2Dialog lvDialog = new ListView2Dialog(
							FriendActivity.this, "长按他人创建的群组", list,
							groupPosition, groupOtherEditHandler);
					lvDialog.showDialog();
				}
			}

		}
		// Returns false, so the long-press is never marked as consumed.
		return false;
	}

	/**
	 * 后台缓存联系人，完成后排序并绑定联系人列表与搜索框
	 */
	private class AsyncTaskConstact extends AsyncTaskBase {
		public AsyncTaskConstact(LoadingView loadingView) {
			super(loadingView);
		}

		/**
		 * Indexes every contact by user name into callRecords; when two contacts share a name, the
		 * later one replaces the earlier.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			for (Contacts contact : contactsList) {
				callRecords.put(contact.getUserName(),contact);
			}
			return 1;
		}

		/**
		 * Runs on the main thread after the background loop, so the views can be touched here. It
		 * sets sort letters, sorts, binds a new adapter with the delete callback, and connects the
		 * search box to filterData.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				SourceDateList = filledData(contactsList);
				Collections.sort(SourceDateList, pinyinComparator);
				adapter = new ContactsAdapter(FriendActivity .this,mContext, SourceDateList, loginUser);
				adapter.addOnMyItemLongClickListener(FriendActivity.this);
				sortListView.setAdapter(adapter);
				mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
				mClearEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						filterData(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			}
		}
	}

	/**
	 * Removes this activity from the application's stack, matching the push in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.finishActivity(this);
	}
}
