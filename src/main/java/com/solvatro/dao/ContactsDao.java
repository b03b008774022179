/*
 * Reads and writes the Contacts table for one owning user through the db handle and helper methods
 * inherited from BaseDao, which turn cursors into lists of column-to-string maps and write beans
 * into named tables. Listing filters by createUserID and sorts by userName. Adding and bulk
 * replacing also copy the user's contactsCurVer into the User row, so the stored contacts and the
 * version change together. Deleting first removes the contact from each given group's detail rows
 * and rewrites those groups, and getShareContacts turns a share's flagged detail rows into
 * contacts matched by userID.
 */
package com.solvatro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Local store for the contacts each user has created. Every method runs its steps in one
 * transaction on db, so a failure rolls back all of them.
 */
public class ContactsDao extends BaseDao{

	public ContactsDao(Context context) {
		super(context);
	}
	
	/**
	 * Returns the given user's contacts ordered by userName, or an empty list when there are none;
	 * if mapping throws partway, the list keeps the rows already added and the error is only
	 * printed.
	 */
	public List<Contacts> getContactsList(User user){
		List<Contacts> list=new ArrayList<Contacts>();
		Cursor cursor=null;
		db.beginTransaction();
		try{
			String sql="select CONTACTS.* from " + BaseBean.CONTACTS;
			String whereParms=" where Contacts.createUserID = ? order by Contacts.userName ";
			cursor=db.rawQuery(sql+whereParms,new String[] {user.getUserID()});
			List<HashMap<String,String>> result=super.cursorToBeanList(cursor);
			for(int i=0;i<result.size();i++){
				HashMap<String,String> oneRow=result.get(i);
				Contacts contacts=new Contacts();
				// 初始化对象
				columnToField(contacts, oneRow);
				list.add(contacts);
			}
			db.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			db.endTransaction();
		}
		return list;
	}
	
	/**
	 * Returns false when the insert or the version update throws, and the exception is discarded
	 * without logging; contactsCurVer is taken from the passed user, so the caller must set the
	 * new version on it before calling.
	 */
	public boolean add(Contacts contacts,User user){
		boolean falg=true;
		db.beginTransaction();
		try{
			super.insertBybean(contacts, BaseBean.CONTACTS);
			ContentValues cv=new ContentValues();
			cv.put("contactsCurVer", user.getContactsCurVer());
			// 更新当前用户数据
			db.update(BaseBean.USER, cv, " userID = ? ", new String[] {user.getUserID() });		
			db.setTransactionSuccessful();
		}catch(Exception ex){
			falg=false;
		}finally{
			db.endTransaction();
		}
		
		return falg;
	}
	
	/**
	 * For each group, removes the detail rows keyed by that groupID and the contact's userID, then
	 * writes the groupInfo bean back by groupID, so the beans must already hold the values to
	 * store; an empty groupList deletes only the contact row.
	 */
	public boolean delete(Contacts contacts,List<GroupInfo> groupList,User user){
		boolean falg=true;
		db.beginTransaction();
		try{
			for (GroupInfo groupInfo : groupList) {
				// 删除组明细中的数据
				db.delete(BaseBean.GROUPDETAIL, "groupID =? and userID = ? ",
						new String[] { groupInfo.getGroupID(),contacts.getUserID() });
				// 更新组信息数据
				super.updateBybean(groupInfo, BaseBean.GROUPINFO,"groupID");
			}
			// 删除联系人
			super.deleteById(BaseBean.CONTACTS,"contactsID",contacts.getContactsID());
			db.setTransactionSuccessful();
		}catch(Exception ex){
			falg=false;
		}finally{
			db.endTransaction();
		}
		
		return falg;
	}
	
	/**
	 * Replaces every contact created by this user with the given list: it deletes them by
	 * createUserID, inserts each bean, then stores the user's contactsCurVer; the caller gets no
	 * result, and errors are only printed.
	 */
	public void getContactsVer(User user,List<Contacts> list){
		db.beginTransaction();
		try{
			// 删除联系人
			super.deleteById(BaseBean.CONTACTS,"createUserID",user.getUserID());
			
			for (Contacts contacts : list) {
				super.insertBybean(contacts, BaseBean.CONTACTS);
			}

			// 更新版本号
			ContentValues cv=new ContentValues();
			cv.put("contactsCurVer", user.getContactsCurVer());
			// 更新当前用户数据
			db.update(BaseBean.USER, cv, " userID = ? ", new String[] {user.getUserID() });
			db.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			db.endTransaction();
		}	
		
	}
	
	/**
	 * For each ShareDetail row with this shareID and flag = 1, looks up contacts whose userID
	 * equals that row's groupUserID and keeps only the first match; a row with no matching contact
	 * adds nothing.
	 */
	public List<Contacts> getShareContacts(Share share){
		List<Contacts> list=new ArrayList<Contacts>();
		Cursor cursor=null;
		db.beginTransaction();
		try{
			String sql0="select groupID,groupUserID from "+ BaseBean.SHAREDETAIL+" where shareID = ? and flag = 1 ";
			cursor=db.rawQuery(sql0,new String[] {String.valueOf(share.getShareID())});
			List<HashMap<String, String>> result=super.cursorToBeanList(cursor);
			for(int i=0;i<result.size();i++){
				HashMap<String, String> ggResult=result.get(i);
				String sql1="select * from "+ BaseBean.CONTACTS+" where userID = ?";
				// The outer cursor can be closed here because its rows were already copied into
				// result; later passes close the previous inner cursor instead, and the finally
				// block closes whichever cursor was opened last.
				cursor.close();
				cursor=db.rawQuery(sql1,new String[] {String.valueOf(ggResult.get("groupUserID"))});
				if (cursor.moveToFirst()) {
					HashMap<String,String> gdMap=super.cursorToBean1(cursor);
					Contacts contacts=new Contacts();
					columnToField(contacts, gdMap);
					list.add(contacts);
				}				
			}
			db.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}		
		return list;		
	}
}
