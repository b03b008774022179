/*
 * Feeds an expandable list in which each group is a notebook and each child is one of that
 * notebook's shares, marking unread items through each share's read flag. Cancelling a share opens
 * a confirm dialog whose handler passes the stored note ID to the registered listener. Editing a
 * share runs a fixed chain: group data is fetched from the server and merged locally, then
 * contacts are fetched and merged, and only then does the member dialog open with the share's
 * current groups and contacts pre-checked. The dialog result goes back to the listener through
 * onUpdateShare. The fields noteInfoID and editShare carry the clicked share across these
 * asynchronous steps, so a later click overwrites them.
 */
package com.solvatro.adapter;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.dao.ContactsDao;
import com.solvatro.dao.GroupDetailDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.dialog.ShareMemDialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupDetail;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.Share;
import com.solvatro.entity.SynEntity;
import com.solvatro.entity.User;
import com.solvatro.note.R;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.CharacterParser;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("HandlerLeak")
public class MyShareAdapter extends BaseExpandableListAdapter {

	/**
	 * Group positions index this list directly, and each notebook's getShares() supplies the
	 * children, so every notebook must return a non-null share list. The adapter reads the list
	 * live on every call.
	 */
	public List<NoteBook> noteBooks;
	/**
	 * Set by a cancel click and read later by cancelHandler, because the dialog's message carries
	 * no note ID.
	 */
	private String noteInfoID;
	private Activity context;
	private User loginUser;

	/**
	 * Set by an edit click and read only at the end of the server chain, in showUpdateShare and
	 * updateShareUserHandler.
	 */
	private Share editShare;
	/**
	 * Created only when ShareMemDialog.openFlag is false, so it may still hold an earlier dialog.
	 */
	ShareMemDialog dialog = null;
	private MyOnClickListener mListener;

	// 确认取消共享后通知监听器
	Handler cancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 reaches the listener. Any other value, or having no listener
			// registered, does nothing.
			if (msg.what == 1)
				if(mListener!=null)
				mListener.onCancleShare(noteInfoID);
		}
	};
	/**
	 * These DAOs are built once in the constructor from the activity and shared by the sync
	 * handlers and showUpdateShare.
	 */
	private GroupInfoDao groupInfoDao;
	private GroupDetailDao groupDetailDao;
	private ContactsDao contactsDao;
	
	/**
	 * loginUser must be non-null: its user ID drives the group queries, and it is sent as JSON in
	 * both requests.
	 */
	public MyShareAdapter(Activity context, List<NoteBook> noteBooks,User loginUser) {
		super();
		this.context = context;
		this.noteBooks = noteBooks;
		this.loginUser = loginUser;
		groupInfoDao = new GroupInfoDao(context);
		groupDetailDao = new GroupDetailDao(context);
		contactsDao = new ContactsDao(context);
	}

	@Override
	public int getGroupCount() {

		return noteBooks.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return noteBooks.get(groupPosition).getShares().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return noteBooks.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return noteBooks.get(groupPosition).getShares().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Standard holder reuse: a row is inflated and its views looked up only when no recycled
		// view is offered.
		GroupHolder groupHolder = null;
		NoteBook noteBook = noteBooks.get(groupPosition);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.share_item, null);
			groupHolder = new GroupHolder();
			groupHolder.tvSharePeople = (TextView) convertView
					.findViewById(R.id.tv_sharepeople);
			groupHolder.ivArrows = (ImageView) convertView
					.findViewById(R.id.iv_arrows);
			groupHolder.ivTag = (ImageView) convertView
					.findViewById(R.id.iv_tag);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		// The label is the notebook name plus its share count; for example, a notebook "Work" with
		// 3 shares shows "Work(3)".
		groupHolder.tvSharePeople.setText(noteBook.getNoteBookName() + "("
				+ noteBook.getShares().size() + ")");
		if (isExpanded)
			groupHolder.ivArrows
					.setBackgroundResource(R.drawable.share_arrowsdown);
		else
			groupHolder.ivArrows
					.setBackgroundResource(R.drawable.share_arrows);
		// The "new" tag icon is shown when at least one share in the notebook is unread.
		if (checkNoteBook(noteBook)) {
			groupHolder.ivTag.setBackgroundResource(R.drawable.newshare_notebook);
		}else{
			groupHolder.ivTag.setBackgroundResource(R.drawable.share_notebooknew);
		}

		return convertView;
	}

	/**
	 * Returns true at the first share whose cmtIsRead is 0. An empty share list returns false.
	 */
	private boolean checkNoteBook(NoteBook noteBook) {
		boolean hasUnread=false;
		for (Share share : noteBook.getShares()) {
			if(share.getCmtIsRead()==0){
				hasUnread = true;
				break;
			}
		}
		return hasUnread;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ItemHolder itemHolder = null;
		final Share share = noteBooks.get(groupPosition).getShares()
				.get(childPosition);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.share_child_item, null);
			itemHolder = new ItemHolder();
			itemHolder.tvShareNote = (TextView) convertView
					.findViewById(R.id.tv_sharenote);
			itemHolder.tvViewNum = (TextView) convertView
					.findViewById(R.id.tv_viewnum);
			itemHolder.tvCommentNum = (TextView) convertView
					.findViewById(R.id.tv_commentnum);
			itemHolder.tvDesc = (TextView) convertView
					.findViewById(R.id.tv_desc);
			itemHolder.tvDescTxt = (TextView) convertView
					.findViewById(R.id.tv_desctxt);
			itemHolder.ivShareCancel = (TextView) convertView
					.findViewById(R.id.iv_sharecancel);
			itemHolder.ivShareTrue = (TextView) convertView
					.findViewById(R.id.iv_sharetrue);
			itemHolder.imageView1=(ImageView) convertView.findViewById(R.id.imageView1);
			itemHolder.ll_caozuo=(LinearLayout) convertView.findViewById(R.id.ll_caozuo);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}
		// The same read flag picks the per-note icon, so the child marker agrees with the notebook
		// tag.
		if(share.getCmtIsRead()==0){
			itemHolder.imageView1.setBackgroundResource(R.drawable.newshare_note);
		}else{
			itemHolder.imageView1.setBackgroundResource(R.drawable.share_notenew);
		}
		itemHolder.ll_caozuo.setVisibility(View.VISIBLE);
		itemHolder.tvShareNote.setText(share.getNoteTitle());
		itemHolder.tvViewNum.setText(String.valueOf(share.getReadCount()));
		itemHolder.tvCommentNum.setText(String.valueOf(share.getCommentCount()));
		itemHolder.tvDesc.setText(share.getShareDescription());
		// tvDesc always receives the text. Only the tvDescTxt label is hidden, when the
		// description is null or empty.
		if(share.getShareDescription()==null||share.getShareDescription().equals("")){
			itemHolder.tvDescTxt.setVisibility(View.GONE);
		}else{
			itemHolder.tvDescTxt.setVisibility(View.VISIBLE);
		}
		// Listeners are replaced on every bind and capture the final share, so a recycled row
		// always acts on the share it currently shows.
		itemHolder.ivShareCancel
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The ID is stored before the dialog opens, because cancelHandler has no
						// other way to learn which note was confirmed.
						noteInfoID = share.getNoteID();
						TextViewDialog cancleDialog = new TextViewDialog(
								context, context.getResources().getString(
										R.string.tips), context
										.getResources().getString(
												R.string.cancel_share), false,
								cancelHandler);
						cancleDialog.showDialog();
					}
				});
		itemHolder.ivShareTrue
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts the groups-then-contacts sync. editShare is read only when the
						// later reply reaches showUpdateShare.
						getGropUser();
						editShare = share;
					}
				});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class GroupHolder {
		public TextView tvSharePeople;
		public ImageView ivArrows;
		public ImageView ivTag;
	}

	class ItemHolder {
		public LinearLayout ll_caozuo;
		public TextView tvShareNote;
		public TextView tvViewNum;
		public TextView tvCommentNum;
		public TextView tvDesc;
		public TextView tvDescTxt;
		public TextView ivShareCancel;
		public TextView ivShareTrue;
		public ImageView imageView1;
	}

	/**
	 * 
	 * 添加事件
	 */
	public void addOnMyClickListener(MyOnClickListener mListener) {
		// Only one listener is kept; a second call replaces the first.
		this.mListener = mListener;
	}

	/**
	 * 
	 * 自定义点击事件
	 * 
	 */
	public interface MyOnClickListener {
		/**
		 * Return values from both callbacks are ignored by this adapter.
		 */
		public abstract String onCancleShare(String noteId);

		public abstract String onUpdateShare(List<GroupInfo> groupInfos, List<Contacts> contacts,Share share,String remark,int isPublic);
	}
	
	/**
	 * Sends the login user and the locally stored group list as JSON to the group-version action.
	 * getGroupHandler receives the reply. Without a network the user sees a toast and the edit
	 * chain stops here.
	 */
	private void getGropUser() {
		HttpConnectManager hcm = new HttpConnectManager(context);
		if (hcm.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<GroupInfo> groupInfos = groupInfoDao.getGroupInfoList(loginUser.getUserID());
			String userInfo = JSON.toJSONString(loginUser);
			String groupInfoJSON = JSON.toJSONString(groupInfos);
			NameValuePair user = new BasicNameValuePair("userInfo", userInfo);
			NameValuePair userPass = new BasicNameValuePair("groupInfos",groupInfoJSON);
			params.add(user);
			params.add(userPass);
			String URL = HttpPaths.WEB_URL + "/groupInfo/groupInfo_getGroupVer.action";
			AsyRequestObject aro = new AsyRequestObject(context, URL,getGroupHandler, params);
			aro.start();
		} else {
			Toast.makeText(context,
					context.getResources().getString(R.string.no_webnet),
					Toast.LENGTH_SHORT).show();
		}
	}
	Handler getGroupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Expects msg.obj to be JSON text with a "result" object.
			JSONObject JsonRseult = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = JsonRseult.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						JSONObject users = data.getJSONObject("userServer");
						String groups = data.getString("groupsServer");
						String details = data.getString("detailsServer");
						String syns = data.getString("synsServer");
						User user = JSON.parseObject(users.toString(),
								User.class);
						List<GroupInfo> groupInfos = JSON
								.parseArray(groups, GroupInfo.class);
						List<GroupDetail> groupDetails = JSON
								.parseArray(details, GroupDetail.class);
						List<SynEntity> synEntitys = JSON.parseArray(syns,
								SynEntity.class);
						// Hands the server's user, groups, details and sync entries to the DAO to
						// bring local group data up to date.
						groupInfoDao.getGroupVer(user, groupInfos,
								groupDetails, synEntitys);
					}

				}
				// The chain moves on to contacts whenever a result object exists, even after the
				// error toast above.
				getContact();
			} else {
				// A reply without "result" shows a network error and ends the chain, so the dialog
				// never opens.
				Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	
	/**
	 * Second step of the chain: requests the current contact version for the login user.
	 * getContactsHandler receives the reply.
	 */
	private void getContact() {
		HttpConnectManager hcm = new HttpConnectManager(
				context);
		if (hcm.checkNetworkInfo()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String userInfo = JSON.toJSONString(loginUser);
			NameValuePair user = new BasicNameValuePair("userInfo", userInfo);
			params.add(user);
			String URL = HttpPaths.WEB_URL + "/contacts/contacts_getContactCurVer.action";
			AsyRequestObject aro = new AsyRequestObject(context, URL,
					getContactsHandler, params);
			aro.start();
		} else {
			Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	Handler getContactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject JsonRseult = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = JsonRseult.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
							.show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						JSONObject users = data.getJSONObject("userServer");
						String contacts = data.getString("contactsServer");
						User user = JSON.parseObject(users.toString(),
								User.class);
						List<Contacts> contactsList = JSON.parseArray(contacts,
								Contacts.class);
						// Local contacts are merged only when the server sends a non-empty list.
						if (contactsList!=null&&contactsList.size()>0)
							contactsDao.getContactsVer(user, contactsList);
					}
				}
				// Reached after both syncs, so the dialog shows the merged local data.
				showUpdateShare();
			} else {
				Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Clears the list it is given and returns a new sorted list built from the DAO's contacts.
	 * characterParser and pinyinComparator must already be set, which showUpdateShare does just
	 * before calling this.
	 */
	private List<Contacts> getContactsList(
			List<Contacts> contactsList) {
		contactsList.clear();
		List<Contacts> dialogContantsList = filledData(contactsDao
				.getContactsList(loginUser));
		// 根据a-z进行排序源数据
		Collections.sort(dialogContantsList, pinyinComparator);
		return dialogContantsList;
	}

	/**
	 * Sets each contact's sort letter from the first character of its spelled name, uppercased.
	 * For example, a spelling starting "zhang" gives "Z", and one starting with a digit gives "#".
	 * The same objects are returned, changed in place.
	 */
	private List<Contacts> filledData(List<Contacts> conList) {
		for (Contacts con : conList) {
			// 汉字转换成拼音
			String sortString = characterParser.getSelling(con.getUserName())
					.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				con.setSortLetters(sortString.toUpperCase());
			} else {
				con.setSortLetters("#");
			}
		}
		return conList;
	}
	/**
	 * Both stay null until showUpdateShare assigns them, and getContactsList depends on them.
	 */
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	// 设置共享用户dialog界面
	Handler updateShareUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each bundle list, when present and non-empty, holds the whole selected list as its
			// first element. Missing selections fall back to empty lists, so the listener never
			// receives null lists.
			if (msg.what == 1) {
				Bundle param = msg.getData();
				ArrayList<Parcelable> checkedContact = param.getParcelableArrayList("checkContact");
				ArrayList<Parcelable> CheckedGroup = param.getParcelableArrayList("checkedGroup");
				ArrayList<Contacts> shareContactsDatas = new ArrayList<Contacts>();
				ArrayList<GroupInfo> shareGroupDatas = new ArrayList<GroupInfo>();
				if(checkedContact!=null&&checkedContact.size()>0)
					shareContactsDatas = (ArrayList<Contacts>) checkedContact.get(0);
				if(CheckedGroup!=null&&CheckedGroup.size()>0)
					shareGroupDatas = (ArrayList<GroupInfo>) CheckedGroup.get(0);
				String remark = msg.getData().getString("remark");
				int isPublic = msg.getData().getInt("isPublic");
				// Reports the dialog's choices for the share saved by the last edit click.
				if(mListener!=null)
					mListener.onUpdateShare(shareGroupDatas,shareContactsDatas,editShare,remark,isPublic);
				
			}
		}
	};
	/**
	 * Marks as checked each local group whose ID appears in the share's groups, and does the same
	 * for contacts, then opens the member dialog with the share's description and public flag.
	 */
	private void showUpdateShare() {
		List<GroupInfo> infos = groupInfoDao.getGroupInfoList(loginUser.getUserID());
		List<GroupInfo> checkedInfos = groupInfoDao.getShareGroupInfos(editShare);
		List<String> ckGroupIds =new ArrayList<String>();
		if(checkedInfos!=null&&checkedInfos.size()>0){
			for (GroupInfo groupInfo : checkedInfos) {
				ckGroupIds.add(groupInfo.getGroupID());
			}
			for (GroupInfo groupInfo : infos) {
				if(ckGroupIds.contains(groupInfo.getGroupID())){
					groupInfo.setChecked(true);
				}
			}
		}
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		List<Contacts> contants = new ArrayList<Contacts>();
		List<Contacts> contactLsit = getContactsList(contants);
		List<Contacts> checkedcontact = contactsDao.getShareContacts(editShare);
		List<String> ckContactIds =new ArrayList<String>();
		if(checkedcontact!=null&&checkedcontact.size()>0){
			for (Contacts contacts : checkedcontact) {
				ckContactIds.add(contacts.getContactsID());
			}
			for (Contacts contacts : contactLsit) {
				if(ckContactIds.contains(contacts.getContactsID())){
					contacts.setChecked(true);
				}
			}
		}
		// The static open flag keeps a second member dialog from opening while one is showing.
		if(!ShareMemDialog.openFlag){
			dialog = new ShareMemDialog(context, context.getResources()
					.getString(R.string.update_share_user),contactLsit,infos,updateShareUserHandler,true,editShare.getShareDescription(),editShare.getIsPublic());
			// A remark longer than 50 characters returns the "too long" message, for example a
			// 51-character remark. null means the remark is accepted.
			dialog.addOnShareCheckClickListener(new ShareMemDialog.OnShareCheckClickListener(){

				@Override
				public String onShareCheck(String seachStr) {
					String result=null;
					if(seachStr.length()>50){
						result=context.getResources().getString(R.string.remark_tolong);
					}
					return result;
				}
				
			});
			dialog.showDialog();
		}
	}
}
