/*
 * Mirrors shares, share details, comments and their notes and notebooks between callers and the
 * local SQLite store, and reads them back as nested beans. Read methods map query rows to beans
 * through cursorToBeanList or cursorToBean1 and columnToField, then attach child lists such as the
 * shares under each notebook or sharer. Write methods upsert by primary key: they select by ID,
 * insert when no row exists and update otherwise. Several of them also delete local rows missing
 * from the incoming lists. Most finish by reading the stored user row and writing back one share
 * version counter taken from the passed user. All methods use the inherited db handle and leave no
 * cursor open when they return.
 */
package com.solvatro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.Comment;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.ShareDetail;
import com.solvatro.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Local access to shares, share details and comments. Every method runs in one transaction on
 * db. An exception is printed and ends the transaction without success, so its writes are
 * rolled back.
 */
public class ShareDao extends BaseDao {
	public ShareDao(Context context) {
		super(context);
	}

	// 获取分享的笔记 笔记本--shareBook
	public List<NoteBook> getMyShares(Share share) {
		// Returns notebooks that contain at least one share of an undeleted note, each carrying
		// its shares with their note titles, ordered by notebook creation date.
		List<NoteBook> noteBooks = new ArrayList<NoteBook>();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			StringBuilder sbu = new StringBuilder();
			// 获取笔记本
			sbu.append("select * from " + BaseBean.NOTEBOOK
					+ " where 1=1 and isDel=0");

			List<String> args = new ArrayList<String>();
			// With no owner ID the subquery filter is skipped and every undeleted notebook is
			// examined; the size check further down still drops notebooks that have no shares.
			if (share != null && share.getNoteOwnerID() != null) {
				sbu.append(" and noteBookID in(");
				sbu.append("select n.[noteBookID] ");
				// Keeps only notebooks that hold a note shared by the given owner; the bracketed
				// names are SQLite quoted identifiers.
				sbu.append("from Share s,NoteInfo n where s.[noteID]=n.[noteID] and s.[noteOwnerID]=?");
				args.add(share.getNoteOwnerID());
				sbu.append(")");
			}
			// REPLACE turns a 'T' separator into a space, so dates stored with either separator
			// sort together as text.
			sbu.append(" order by REPLACE(createDate,'T',' ')");

			cursor = db.rawQuery(sbu.toString(),
					args.toArray(new String[args.size()]));
			// All notebook rows are copied into maps here, which is what lets the loop close this
			// cursor and reuse the variable for the per-notebook share queries.
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> params = list.get(i);
				NoteBook noteBook = new NoteBook();
				columnToField(noteBook, params);
				// 获取share中获取当前查询的笔记
				List<Share> shares = new ArrayList<Share>();
				// Selects every share of an undeleted note in this notebook, whatever its owner;
				// the aliased title column becomes the share's noteTitle.
				String shareSql = "select s.*,n.title title from share s,NoteInfo n where "
						+ "s.[noteID]=n.[noteID] and n.isDel=0 and n.[noteBookID]=?";
				// Closes the notebook cursor on the first pass and the previous notebook's share
				// cursor afterwards, so only one cursor is open at a time; the finally block
				// closes the last one.
				cursor.close();
				cursor = db.rawQuery(shareSql,
						new String[] { String.valueOf(noteBook.getNoteBookID()) });
				List<HashMap<String, String>> shareList = super
						.cursorToBeanList(cursor);
				for (int j = 0; j < shareList.size(); j++) {
					HashMap<String, String> shareParams = shareList.get(j);
					Share s = new Share();
					columnToField(s, shareParams);
					s.setNoteTitle(shareParams.get("title"));
					shares.add(s);
				}
				// shares is never null at this point, so only the size test decides; notebooks
				// whose notes have no shares are left out of the result.
				if (shares != null && shares.size() > 0) {
					noteBook.setShares(shares);
					noteBooks.add(noteBook);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return noteBooks;
	}

	// 更新分享数据 新建分享
	public boolean putMyShares(List<NoteBook> noteBooks,
			List<NoteInfo> noteInfos, List<Share> shares,
			List<ShareDetail> shareDetails, User loginUser,
			List<NoteInfo> needDownLoadNoteInfos) {
		// Replaces the local copy of the login user's own shares with the lists passed in. Order:
		// clear this owner's Share and ShareDetail rows, add notebooks and notes missing locally,
		// write shares and details, then store myShareCurVer.
		boolean isSuccess = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			// Clearing both tables for this owner first means a later lookup by shareID or
			// shareDetailID only finds rows stored under another owner value; everything else
			// takes the insert branch.
			db.delete(BaseBean.SHARE, "noteOwnerID = ?",
					new String[] { String.valueOf(loginUser.getUserID()) });

			db.delete(BaseBean.SHAREDETAIL, "noteOwnerID = ?",
					new String[] { String.valueOf(loginUser.getUserID()) });
			// 将本地没有的笔记本保存
			if (noteBooks != null && noteBooks.size() > 0) {
				StringBuilder sbu2 = new StringBuilder();// 查询笔记本
				sbu2.append("select * from " + BaseBean.NOTEBOOK
						+ " where noteBookID=?");
				for (NoteBook noteBook : noteBooks) {
					cursor = db.rawQuery(sbu2.toString(),
							new String[] { noteBook.getNoteBookID() });
					// Notebooks already stored are left untouched; a new one starts with
					// lastSynVer and subLastSynVer set to 1.
					if (!cursor.moveToFirst()) {
						noteBook.setLastSynVer(1);
						noteBook.setSubLastSynVer(1);
						super.insertBybean(noteBook, BaseBean.NOTEBOOK);
					}
					cursor.close();
				}
			}

			// 保存需要更新的笔记
			if (noteInfos != null && noteInfos.size() > 0) {
				StringBuilder sbu4 = new StringBuilder(); // 查询笔记
				sbu4.append("select * from " + BaseBean.NOTEINFO
						+ " where noteID=?");
				for (NoteInfo noteInfo : noteInfos) {
					cursor = db.rawQuery(sbu4.toString(),
							new String[] { noteInfo.getNoteID() });
					// A note absent locally is appended to the caller's needDownLoadNoteInfos,
					// which must be non-null, and stored with lastSynVer equal to its curSynVer.
					// Notes already present are neither updated nor queued.
					if (!cursor.moveToFirst()) {// 空的
						needDownLoadNoteInfos.add(noteInfo);// 添加到需下载 list中
						noteInfo.setLastSynVer(noteInfo.getCurSynVer());// 存储 curSynVer 数据
						super.insertBybean(noteInfo, BaseBean.NOTEINFO);
					}
					cursor.close();
				}
			}

			StringBuilder sbu6 = new StringBuilder();// 查询share
			sbu6.append("select * from " + BaseBean.SHARE
					+ " where shareID=?");
			// shares and shareDetails must be non-null; a null list throws inside the try, so the
			// whole sync rolls back and false is returned.
			for (Share share : shares) {
				cursor = db.rawQuery(sbu6.toString(),
						new String[] { share.getShareID() });
				// 自带评论 curCommentVer需减1
				if (share.getCurCommentVer() > 0) {
					share.setCurCommentVer(share.getCurCommentVer() - 1);
				}

				if (!cursor.moveToFirst()) {// 空的
					super.insertBybean(share, BaseBean.SHARE);
				} else {
					super.updateBybean(share, BaseBean.SHARE, "shareID");
				}
				cursor.close();
			}

			StringBuilder sbu8 = new StringBuilder();// 查询shareDetail
			sbu8.append("select * from " + BaseBean.SHAREDETAIL
					+ " where shareDetailID=?");
			for (ShareDetail shareDetail : shareDetails) {
				cursor = db.rawQuery(sbu8.toString(),
						new String[] { shareDetail.getShareDetailID() });
				if (!cursor.moveToFirst()) {// 空的
					super.insertBybean(shareDetail, BaseBean.SHAREDETAIL);
				} else {
					super.updateBybean(shareDetail, BaseBean.SHAREDETAIL,
							"shareDetailID");
				}
				cursor.close();
			}

			// 更新用户curVer
			cursor = db.rawQuery("select * from " + BaseBean.USER
					+ " where userID=?", new String[] { loginUser.getUserID() });
			User userInfo = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				userInfo = new User();
				columnToField(userInfo, param);
			}
			userInfo.setMyShareCurVer(loginUser.getMyShareCurVer());

			super.updateBybean(userInfo, BaseBean.USER, "userID");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return isSuccess;
	}

	// 获取收到的分享 分享人--shareNotes
	public List<User> getReceiveShares(Share share, User loginUser) {
		// Groups received shares by sharer. The first query lists sharers, and a second query per
		// sharer loads that sharer's shares with note title and read flag.
		List<User> users = new ArrayList<>();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			StringBuilder sbu = new StringBuilder();

			// 查询资源添加人id
			sbu.append("select s.noteOwnerID userID,s.noteOwnerName userName from "
					+ BaseBean.SHARE + " s ");
			List<String> args = new ArrayList<String>();
			// When share is null no where clause is added, so every owner in Share is listed.
			if (share != null) {
				sbu.append(" where s.noteOwnerID != ?");
				// String.valueOf turns a null owner ID into the text "null", so the != filter
				// still has a bound value while the inner branch below is skipped.
				args.add(String.valueOf(share.getNoteOwnerID()));
				if (share.getNoteOwnerID() != null) {
					sbu.append(" and shareID in (");
					// Keeps shares with a detail addressed to this user (flag 1, groupUserID) or
					// any detail with flag 0, whichever group it names.
					sbu.append(" select shareID from ShareDetail where "
							+ "(groupUserID = ? and flag = 1 ) or (flag = 0) )");
					args.add(share.getNoteOwnerID());
					// Grouping by noteOwnerID yields one row per sharer; the ordering clause that
					// follows applies to those grouped rows.
					sbu.append(" group by s.noteOwnerID");
				}
			}
			sbu.append(" order by REPLACE(createDate,'T',' ')");

			cursor = db.rawQuery(sbu.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> params = list.get(i);// 分享人
				User user = new User();
				columnToField(user, params);
				// 获取share中获取当前查询的笔记
				List<Share> shares = new ArrayList<Share>();
				// The join with ShareDetail gives one row per detail, so a share with several
				// details appears several times, and isRead comes from whichever of those rows is
				// kept.
				String shareSql = "select s.*,n.title title,sd.isRead isRead from Share s,NoteInfo n,ShareDetail sd where "
						+ "s.[noteID]=n.[noteID] and s.[shareID]=sd.[shareID] and s.[noteOwnerID]=?";
				shareSql += " order by n.pageNumber";

				cursor.close();
				cursor = db.rawQuery(shareSql,
						new String[] { String.valueOf(user.getUserID()) });
				List<HashMap<String, String>> shareList = super
						.cursorToBeanList(cursor);
				for (int j = 0; j < shareList.size(); j++) {
					HashMap<String, String> shareParams = shareList.get(j);
					Share s = new Share();
					columnToField(s, shareParams);
					s.setNoteTitle(shareParams.get("title"));
					s.setIsRead(Integer.parseInt(shareParams.get("isRead")));
					// contains relies on Share.equals, so repeated rows are dropped only as far as
					// that method treats them as equal.
					if (!shares.contains(s)) {
						shares.add(s);
					}
				}
				if (shares != null && shares.size() > 0) {
					user.setShares(shares);
					users.add(user);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return users;
	}

	// 更新收到的分享资源 删除其不包含的资源 -- ShareNotes
	public boolean putReceiveShares(List<Share> shares,
			List<ShareDetail> shareDetails, List<NoteInfo> noteInfos,
			List<GroupInfo> groupInfos, User loginUser) {
		// Reconciles shares received by the login user. Steps: load the user's groups, read the
		// local details addressed to the user or those groups, delete details and shares missing
		// from the incoming lists, then delete everything matching the addressing filter. Incoming
		// shares and details are then reinserted with preserved read state, notes are upserted,
		// changed notes are marked unread, and recShareCurVer is stored.
		boolean isSuccess;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String groupSql = "select gi.* from " + BaseBean.GROUPINFO + " gi, "
					+ BaseBean.GROUPDETAIL + " gd where gi.groupID = gd.groupID and gd.userID = ?";
			cursor = db.rawQuery(groupSql,
					new String[] { String.valueOf(loginUser.getUserID()) });
			List<HashMap<String, String>> groupMap = super
					.cursorToBeanList(cursor);
			cursor.close();
			// Groups found locally are appended to the caller's groupInfos, so that list is both
			// input and output; whatever it already held also ends up in the placeholder list
			// built below.
			for (int i = 0; i < groupMap.size(); i++) {
				HashMap<String, String> params = groupMap.get(i);
				GroupInfo gi = new GroupInfo();
				columnToField(gi, params);
				groupInfos.add(gi);
			}
			StringBuilder strGroupID = new StringBuilder();
			List<String> detailArgs = new ArrayList<String>();
			// The argument order matches every filter built below: the user ID for groupUserID = ?
			// first, then one value per group. For example, groups g1 and g2 give strGroupID " ? ,
			// ? " and arguments [userID, g1, g2].
			detailArgs.add(String.valueOf(loginUser.getUserID()));
			if (groupInfos != null && groupInfos.size() > 0) {
				for (int i = 0; i < groupInfos.size(); i++) {
					GroupInfo gi = groupInfos.get(i);
					strGroupID.append(" ? ");
					detailArgs.add(String.valueOf(gi.getGroupID()));
					if (i + 1 != groupInfos.size()) {
						strGroupID.append(", ");
					}
				}
			}
			StringBuilder sbu10 = new StringBuilder();
			String[] detailArgsArray = detailArgs.toArray(new String[detailArgs.size()]);
			// sbu10 becomes the where clause for deleting Share rows: shares referenced by a
			// matching detail.
			sbu10.append("shareID in (select shareID from ShareDetail where " +
					"(groupUserID = ?");
			sbu10.append(" and flag = 1 )");
			if (groupInfos != null && groupInfos.size() > 0) {
				sbu10.append(" or (groupID in (").append(strGroupID).append(") and flag =0 ) ");
			} else {
				sbu10.append(" or (flag =0 ) ");
			}			
			sbu10.append(")");
			// sbu13 applies the same addressing condition directly to ShareDetail rows.
			StringBuilder sbu13 = new StringBuilder();
			sbu13.append("(groupUserID = ?");
			sbu13.append(" and flag = 1 )");
			if (groupInfos != null && groupInfos.size() > 0) {
				sbu13.append(" or (groupID in (").append(strGroupID).append(") and flag =0 ) ");
			} else {
				sbu13.append(" or (flag =0 ) ");
			}			
			StringBuilder sbu2 = new StringBuilder();
			sbu2.append("select * from " + BaseBean.SHAREDETAIL + " where (groupUserID = ?"
					+ " and flag = 1)");
			// Without groups, sbu2 has no flag 0 branch, so group-wide details are not read here
			// even though sbu10 and sbu13 still match them when deleting.
			if (groupInfos != null && groupInfos.size() > 0) {
				sbu2.append(" or (flag = 0 and groupID in ( ");
				sbu2.append(strGroupID);
				sbu2.append("))");
			}
			// detailArgsArray fits this query because it reuses the strGroupID placeholders built
			// from the same group list.
			cursor = db.rawQuery(sbu2.toString(), detailArgsArray);
			
			List<ShareDetail> list = new ArrayList<>();
			List<ShareDetail> list1 = new ArrayList<>();
			List<HashMap<String, String>> listMap = super.cursorToBeanList(cursor);
			cursor.close();
			HashMap<String, Integer> idIsRead = new HashMap<String, Integer>();

			for (int i = 0; i < listMap.size(); i++) {
				HashMap<String, String> params = listMap.get(i);
				ShareDetail shareDetail = new ShareDetail();
				columnToField(shareDetail, params);
				list.add(shareDetail);
				// Membership uses ShareDetail.equals. Local details absent from the incoming list
				// are deleted now; kept ones are recorded with their isRead value.
				if (!shareDetails.contains(shareDetail)) {
					db.delete(BaseBean.SHAREDETAIL, "shareDetailID = ?",
							new String[] { String.valueOf(shareDetail.getShareDetailID()) });
				} else {
					list1.add(shareDetail);
					idIsRead.put(shareDetail.getShareDetailID(), shareDetail.getIsRead());
				}
			}
			List<Share> list2 = new ArrayList<>();

			// 获取本地存储shareDetail中分享数据
			StringBuilder sbu12 = new StringBuilder(); // 查询本地分享数据
			// list holds every matched local detail, including those just deleted, so the shares
			// behind removed details are checked as well.
			if (list != null && list.size() > 0) {
				List<String> shareIDArgs = new ArrayList<String>();
				// One placeholder per detail; a shareID repeated by several details simply repeats
				// inside IN.
				sbu12.append("select * from " + BaseBean.SHARE + " where shareID in ( ");
				for (int i = 0; i < list.size(); i++) {
					ShareDetail sd = list.get(i);
					sbu12.append(" ? ");
					shareIDArgs.add(String.valueOf(sd.getShareID()));
					if (i + 1 != list.size()) {
						sbu12.append(", ");
					}
				}
				sbu12.append(")");
				cursor = db.rawQuery(sbu12.toString(),
						shareIDArgs.toArray(new String[shareIDArgs.size()]));
				List<HashMap<String, String>> listMap1 = super
						.cursorToBeanList(cursor);
				cursor.close();
				for (int i = 0; i < listMap1.size(); i++) {
					HashMap<String, String> params1 = listMap1.get(i);
					Share share1 = new Share();
					columnToField(share1, params1);
					// Local shares absent from the incoming list are deleted. Kept ones go to
					// list2 with their stored cmtIsRead and curCommentVer, which the comparison
					// below needs.
					if (!shares.contains(share1)) {
						db.delete(BaseBean.SHARE, "shareID = ?",
								new String[] { String.valueOf(share1.getShareID()) });
					} else {
						list2.add(share1);
					}
				}
			}

			// Every share and detail matching the addressing filter is now removed, so the loops
			// below write fresh rows. The stored read state was captured in list and list2 before
			// this point, which is why those reads must come first.
			db.delete(BaseBean.SHARE, sbu10.toString(), detailArgsArray);
			db.delete(BaseBean.SHAREDETAIL, sbu13.toString(), detailArgsArray);
			
			StringBuilder sbu5 = new StringBuilder();// 查询分享
			sbu5.append("select * from " + BaseBean.SHARE + " where shareID=?");
			for (Share share : shares) {
				
				// For a share already stored locally, the stored cmtIsRead is kept when
				// curCommentVer is unchanged, and otherwise reset to 0. For example, stored 4 and
				// incoming 4 keep the flag, while incoming 5 gives 0.
				if(list2.contains(share)) {
					for(Share s : list2) {
						if(s.getShareID().equals(share.getShareID())) {
							if(s.getCurCommentVer() == share.getCurCommentVer()) {
								share.setCmtIsRead(s.getCmtIsRead());
							} else {
								share.setCmtIsRead(0);
							}
						}
					}
				} else {
					// For a share not stored before, curCommentVer 1 counts as read (1) and any
					// other value as unread (0); for example, 0 or 2 give 0.
					if (share.getCurCommentVer()!=1) {
						share.setCmtIsRead(0);
					} else {
						share.setCmtIsRead(1);
					}
				}
				
				
				// After the delete above most IDs are gone and take the insert branch; the update
				// covers shares the addressing filter did not match.
				cursor = db.rawQuery(sbu5.toString(),
						new String[] { share.getShareID() });
				if (!cursor.moveToFirst()) {// 空的
					super.insertBybean(share, BaseBean.SHARE);
				} else {
					super.updateBybean(share, BaseBean.SHARE, "shareID");
				}
				cursor.close();
			}
			
			StringBuilder sbu6 = new StringBuilder();// 查询分享明细
			sbu6.append("select * from " + BaseBean.SHAREDETAIL
					+ " where shareDetailID=?");
			for (ShareDetail shareDetail : shareDetails) {
				
				// Copies the isRead saved from the matching local detail, so read marks survive
				// the delete-and-insert cycle.
				if(list.contains(shareDetail)){
					for(ShareDetail sd : list) {
						if(sd.getShareDetailID().equals(shareDetail.getShareDetailID())) {
							shareDetail.setIsRead(sd.getIsRead());
						}
					}
				}
				
					cursor = db.rawQuery(sbu6.toString(),
							new String[] { shareDetail.getShareDetailID() });
					if (!cursor.moveToFirst()) {// 空的
						super.insertBybean(shareDetail, BaseBean.SHAREDETAIL);
					} else {
						super.updateBybean(shareDetail, BaseBean.SHAREDETAIL,
								"shareDetailID");
					}
					cursor.close();
			}
			
			StringBuilder sbu8 = new StringBuilder(); // 查询新的笔记
			sbu8.append("select * from " + BaseBean.NOTEINFO + " where noteID=?");
			String updateInfoIds ="";
			List<String> updateInfoArgs = new ArrayList<String>();
			// noteInfos must be non-null; a null list throws and rolls back the whole
			// reconciliation.
			for (NoteInfo noteInfo : noteInfos) {
				cursor = db.rawQuery(sbu8.toString(),
						new String[] { noteInfo.getNoteID() });
				// A new note is stored with lastSynVer equal to curSynVer, so it counts as up to
				// date.
				if (!cursor.moveToFirst()) {// 空的
					noteInfo.setLastSynVer(noteInfo.getCurSynVer());
					super.insertBybean(noteInfo, BaseBean.NOTEINFO);
				} else {// 非空
					int lastSynVer = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("lastSynVer")));
					// A differing version queues the note for the unread reset. The bean then
					// takes the stored lastSynVer and curSynVer, so the update refreshes other
					// fields but keeps the local versions. For example, stored lastSynVer 3 with
					// incoming curSynVer 4 is queued and saved still carrying 3.
					if (noteInfo.getCurSynVer() != lastSynVer) {// 需更新
						updateInfoIds += ",?";
						updateInfoArgs.add(String.valueOf(noteInfo.getNoteID()));
					}
					noteInfo.setLastSynVer(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("lastSynVer"))));
					noteInfo.setCurSynVer(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("curSynVer"))));
					super.updateBybean(noteInfo, BaseBean.NOTEINFO, "noteID");
				}
				cursor.close();
			}
			if (updateInfoIds != null && !updateInfoIds.equals("")) {// 需更新笔记
				// Drops the leading comma, turning ",?,?" into "?,?".
				updateInfoIds = updateInfoIds.substring(1);
				String sql = "update " + BaseBean.SHAREDETAIL
						+ " set isRead=0 where noteID in("
						+ updateInfoIds + ")";
				// Sets isRead back to 0 on every local ShareDetail row of the listed notes, for
				// every recipient row stored here.
				cursor = db.rawQuery(sql,
						updateInfoArgs.toArray(new String[updateInfoArgs.size()]));
				// 读取结果时才执行更新语句
				cursor.getCount();
				cursor.close();
			}

			// 更新用户curVer
			cursor = db.rawQuery("select * from " + BaseBean.USER
					+ " where userID=?",
					new String[] { loginUser.getUserID() });
			User userInfo = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				userInfo = new User();
				columnToField(userInfo, param);
			}
			// Only recShareCurVer changes on the stored row, and the result of that update becomes
			// the method's return value.
			userInfo.setRecShareCurVer(loginUser.getRecShareCurVer());

			isSuccess = super.updateBybean(userInfo, BaseBean.USER, "userID");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return isSuccess;

	}

	/**
	 * 获取指定用户分享的笔记
	 * */
	public List<Share> getPublicShares(User loginuser) {
		// Lists every share owned by the given user with note title and a read flag, in
		// page-number order. The inner join with ShareDetail leaves out shares without a detail
		// row, and repeats are filtered through Share.equals.
		List<Share> list2 = new ArrayList<>();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			String shareSql = "select s.*,n.title title,sd.isRead isRead from Share s,NoteInfo n,ShareDetail sd where "
					+ "s.[noteID]=n.[noteID] and s.[shareID]=sd.[shareID] and s.[noteOwnerID]=?";
			shareSql += " order by n.pageNumber";
			cursor = db.rawQuery(shareSql,
					new String[] { String.valueOf(loginuser.getUserID()) });
			List<HashMap<String, String>> shareList = super
					.cursorToBeanList(cursor);
			for (int j = 0; j < shareList.size(); j++) {
				HashMap<String, String> shareParams = shareList.get(j);
				Share s = new Share();
				columnToField(s, shareParams);
				s.setNoteTitle(shareParams.get("title"));
				s.setIsRead(Integer.parseInt(shareParams.get("isRead")));
				if (!list2.contains(s)) {	
					list2.add(s);
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return list2;
	}

	/**
	 * 获取用户的笔记本及其下未分享的笔记
	 * 
	 * @param user
	 * @return
	 */
	public List<NoteBook> getShareNoteBook(User user) {
		// Returns the user's undeleted notebooks in showIndex order, each holding its undeleted
		// notes that this user has not yet shared, in page order. Unlike getMyShares, notebooks
		// with an empty note list are still returned.
		List<NoteBook> noteBooks = new ArrayList<NoteBook>();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			StringBuilder sb1 = new StringBuilder();
			sb1.append("select * from " + BaseBean.NOTEBOOK
					+ " where 1=1 and isDel=0");

			String querybooks = "";
			querybooks += " and userID = ?";

			sb1.append(querybooks);
			sb1.append(" order by showIndex");

			cursor = db.rawQuery(sb1.toString(),
					new String[] { String.valueOf(user.getUserID()) });
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> params = list.get(i);

				NoteBook noteBook = new NoteBook();
				columnToField(noteBook, params);
				List<NoteInfo> noteInfos = new ArrayList<NoteInfo>();
				String noteSql = "select * from " + BaseBean.NOTEINFO
						+ " where isDel=0 and noteBookID=?";
				String noteWhere = "";
				// Excludes any note that already has a Share row owned by this user.
				noteWhere += " and noteID not in(select noteID from "
						+ BaseBean.SHARE + " where noteOwnerID =?)";
				noteSql = noteSql + noteWhere;
				noteSql += " order by pageNumber";

				// The notebook rows are already copied into maps, so this cursor can be closed and
				// the variable reused for each notebook's notes.
				cursor.close();
				cursor = db.rawQuery(noteSql, new String[] {
						String.valueOf(noteBook.getNoteBookID()),
						String.valueOf(user.getUserID()) });
				List<HashMap<String, String>> shareList = super
						.cursorToBeanList(cursor);
				for (int j = 0; j < shareList.size(); j++) {
					HashMap<String, String> shareParams = shareList.get(j);
					NoteInfo s = new NoteInfo();
					columnToField(s, shareParams);
					noteInfos.add(s);
				}
				noteBook.setNoteInfos(noteInfos);
				noteBooks.add(noteBook);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return noteBooks;

	}

	/**
	 * 分享笔记
	 * 
	 * @param shares
	 * @param shareDetails
	 * @param user
	 * @param noteInfos
	 * @return
	 */
	public boolean share(List<Share> shares, List<ShareDetail> shareDetails,
			User user, List<NoteInfo> noteInfos) {
		// Inserts the new shares and details, updates the given notes, and stores the user's
		// myShareCurVer. The result becomes true only after the transaction is marked successful.
		boolean isSuccess = false;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			// Shares and details are inserted without an existence check, unlike the upsert loops
			// elsewhere in this class.
			for (Share share : shares) {
				super.insertBybean(share, BaseBean.SHARE);
			}
			for (ShareDetail shareDetail : shareDetails) {
				super.insertBybean(shareDetail, BaseBean.SHAREDETAIL);
			}
			if (noteInfos != null && noteInfos.size() > 0) {
				for (NoteInfo noteInfo : noteInfos) {
					super.updateBybean(noteInfo, BaseBean.NOTEINFO, "noteID");
				}
			}

			cursor = db.rawQuery("select * from " + BaseBean.USER
					+ " where userID=?", new String[] { user.getUserID() });
			User userInfo1 = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				userInfo1 = new User();
				columnToField(userInfo1, param);
			}
			userInfo1.setMyShareCurVer(user.getMyShareCurVer());
			super.updateBybean(userInfo1, BaseBean.USER, "userID");
			db.setTransactionSuccessful();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return isSuccess;
	}

	/**
	 * 取消分享笔记
	 * 
	 * @param noteID
	 * @param user
	 * @return
	 */
	public boolean cancelShare(String noteID, User user) {
		// Removes every share, share detail and comment tied to the note, then stores the user's
		// myShareCurVer.
		boolean flag = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			deleteById(BaseBean.SHARE, "noteID", noteID);
			deleteById(BaseBean.SHAREDETAIL, "noteID", noteID);

			cursor = db.rawQuery("select * from " + BaseBean.USER
					+ " where userId=?", new String[] { user.getUserID() });
			User userInfo2 = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				userInfo2 = new User();
				columnToField(userInfo2, param);
			}
			userInfo2.setMyShareCurVer(user.getMyShareCurVer());
			super.updateBybean(userInfo2, BaseBean.USER, "userID");

			cursor.close();
			cursor = db.rawQuery("select count(*) count from "
					+ BaseBean.COMMENT + " where noteID = ?",
					new String[] { noteID });
			// count stays 0 when no row is returned, in which case the comment delete is skipped.
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}

			if (count > 0) {
				deleteById(BaseBean.COMMENT, "noteID", noteID);
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * Alter the Share status of the note
	 * 
	 * @param share
	 * @param shareDetails
	 * @param user
	 * @return
	 */
	public boolean updateShare(Share share, List<ShareDetail> shareDetails,
			User user) {
		// Updates the share row, deletes all of its details, then inserts the given details and
		// stores the user's myShareCurVer.
		boolean flag = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			super.updateBybean(share, BaseBean.SHARE, "shareID");

			deleteById(BaseBean.SHAREDETAIL, "shareID", share.getShareID());

			StringBuilder sbu8 = new StringBuilder(); // 查询share detail
			sbu8.append("select * from " + BaseBean.SHAREDETAIL
					+ " where shareDetailID=?");

			// Since this share's details were just deleted, the existence check only skips IDs
			// stored under another share or repeated earlier in the list.
			for (ShareDetail sd : shareDetails) {
				cursor = db.rawQuery(sbu8.toString(),
						new String[] { sd.getShareDetailID() });
				if (!cursor.moveToFirst()) {// 空的
					super.insertBybean(sd, BaseBean.SHAREDETAIL);
				}
				cursor.close();
			}

			cursor = db.rawQuery("select * from " + BaseBean.USER
					+ " where userID=?", new String[] { user.getUserID() });
			User userInfo2 = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				userInfo2 = new User();
				columnToField(userInfo2, param);
			}
			userInfo2.setMyShareCurVer(user.getMyShareCurVer());
			super.updateBybean(userInfo2, BaseBean.USER, "userID");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * 查询share下所有评论
	 * 
	 * @param share
	 * @param user
	 * @return
	 */
	public List<Comment> getComments(Share share, User user, boolean isChange) {
		// Loads the comments of the share's note, newest first. When isChange is set and the user
		// owns the share, the share's comment flag is first set to 1.
		List<Comment> list = new ArrayList<>();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			String s = "select * from " + BaseBean.SHARE + " where shareID=?";
			cursor = db.rawQuery(s, new String[] { share.getShareID() });
			Share share1 = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				share1 = new Share();
				columnToField(share1, param);
			}
			if (isChange) {
				// The share row must exist locally; otherwise share1 stays null and this call
				// throws, which rolls back and yields an empty list.
				if(share1.getNoteOwnerID().equals(user.getUserID())) {
					share1.setCmtIsRead(1);
					super.updateBybean(share1, BaseBean.SHARE, "shareID");
				}
			}
			// Comments are selected by the note ID, not by the share ID.
			String sql = "select * from " + BaseBean.COMMENT;
			String where = " where 1=1";

			where += " and noteID = ?";

			sql = sql + where;
			sql += " order by REPLACE(createDate,'T',' ') desc";

			cursor.close();
			cursor = db.rawQuery(sql,
					new String[] { String.valueOf(share.getNoteID()) });
			List<HashMap<String, String>> commentList = super
					.cursorToBeanList(cursor);
			for (int j = 0; j < commentList.size(); j++) {
				HashMap<String, String> params = commentList.get(j);
				Comment c = new Comment();
				columnToField(c, params);
				list.add(c);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return list;
	}

	/**
	 * publish comment
	 * 
	 * @param comment
	 * @return
	 */
	public boolean publishComment(Comment comment, Share share) {
		// Inserts the comment, then writes the passed share's curCommentVer and commentCount onto
		// the stored share row, keeping its other columns.
		boolean flag = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			super.insertBybean(comment, BaseBean.COMMENT);

			cursor = db.rawQuery("select * from " + BaseBean.SHARE
					+ " where shareID=?", new String[] { share.getShareID() });
			Share share1 = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				share1 = new Share();
				columnToField(share1, param);
			}

			share1.setCurCommentVer(share.getCurCommentVer());
			share1.setCommentCount(share.getCommentCount());
			super.updateBybean(share1, BaseBean.SHARE, "shareID");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * update the comments
	 * 
	 * @param list
	 * @param share
	 * @param user
	 * @return
	 */
	public boolean putComments(List<Comment> list, Share share, User user) {
		// Makes the stored comments for this share match the given list. The list is upserted,
		// every comment with this shareID is then deleted, and the list is inserted again. Finally
		// the share row takes the new version and count and is marked read.
		boolean flag = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			StringBuilder sbu8 = new StringBuilder(); // 查询comment
			sbu8.append("select * from " + BaseBean.COMMENT
					+ " where commentID=?");

			for (Comment comment : list) {
				cursor = db.rawQuery(sbu8.toString(),
						new String[] { comment.getCommentID() });
				if (cursor.moveToFirst()) {// 已存在
					super.updateBybean(comment, BaseBean.COMMENT, "commentID");
				} else {
					super.insertBybean(comment, BaseBean.COMMENT);
				}
				cursor.close();
			}

			String sql = "select * from " + BaseBean.COMMENT;
			String where = " where shareID = ";
			where += "?";

			sql = sql + where;

			// The cursor from the last loop pass was already closed, so reassigning it here leaks
			// nothing.
			cursor = db.rawQuery(sql,
					new String[] { String.valueOf(share.getShareID()) });
			List<HashMap<String, String>> commentList = super
					.cursorToBeanList(cursor);
			for (int j = 0; j < commentList.size(); j++) {
				HashMap<String, String> params = commentList.get(j);
				Comment c = new Comment();
				columnToField(c, params);
				// Removes comments just upserted from the list as well; the insert loop that
				// follows puts them back.
				db.delete(BaseBean.COMMENT, "commentID = ?",
						new String[] { String.valueOf(c.getCommentID()) });
			}

			for (Comment comment : list) {
				super.insertBybean(comment, BaseBean.COMMENT);
			}

			String s = "select * from " + BaseBean.SHARE + " where shareID=?";
			cursor.close();
			cursor = db.rawQuery(s, new String[] { share.getShareID() });
			Share share1 = null;
			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				share1 = new Share();
				columnToField(share1, param);
			}

			share1.setCurCommentVer(share.getCurCommentVer());
			share1.setCommentCount(share.getCommentCount());
			// Sets the comment flag to 1, matching the value the other methods treat as read.
			share1.setCmtIsRead(1);
			super.updateBybean(share1, BaseBean.SHARE, "shareID");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return flag;
	}

	/**
	 * get a share
	 * 
	 * @param share
	 * @return
	 */
	public Share getShare(Share share) {
		// Fills the passed share in place from its stored row and returns the same object; if no
		// row exists, it comes back unchanged.
		Cursor cursor = null;
		db.beginTransaction();
		try {

			String s = "select * from " + BaseBean.SHARE + " where shareID = ?";
			cursor = db.rawQuery(s, new String[] { share.getShareID() });

			if (cursor.moveToFirst()) {
				HashMap<String, String> param = super.cursorToBean1(cursor);
				columnToField(share, param);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return share;
	}

	/**
	 * increase the read count and mark the share details as read
	 * 
	 * @param share
	 * @param user
	 * @return
	 */
	public boolean updateShareDetail(Share share, User user) {
		boolean flag = true;
		db.beginTransaction();
		try {
			// The passed bean's readCount goes up by one, for example 7 to 8, and the whole bean
			// is written. The bean keeps the new count even if the transaction rolls back.
			int number = share.getReadCount() + 1;
			share.setReadCount(number);
			super.updateBybean(share, BaseBean.SHARE, "shareID");

			ContentValues cv = new ContentValues();
			cv.put("isRead", 1);

			// Marks every ShareDetail row of this note as read, whichever recipient it addresses.
			db.update(BaseBean.SHAREDETAIL, cv, "noteID=?",
					new String[] { share.getNoteID() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {

			db.endTransaction();
		}
		return flag;
	}

	/**
	 * put public share
	 * 
	 * @param flag
	 *            1 时删除本地不在列表中的他人公开分享
	 * @param shares
	 * @param noteInfos
	 * @param user
	 * @return
	 */
	public boolean putPublicShares(int flag, List<Share> shares,
			List<NoteInfo> noteInfos, User user) {

		// Stores the public shares passed in, upserts their notes, and marks the details of notes
		// with a changed version as unread. With flag 1, local public shares of other owners that
		// are missing from the list are deleted first.
		boolean isSuccess = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			
			if(flag == 1) {
				String sql = "select * from " + BaseBean.SHARE
						+ " where noteOwnerID != ? and isPublic = 1";
				cursor = db.rawQuery(sql,
						new String[] { String.valueOf(user.getUserID()) });

				List<Share> tempShares = new ArrayList<>();
				List<HashMap<String, String>> tempSharesMap = super
						.cursorToBeanList(cursor);
				cursor.close();
				for (int j = 0; j < tempSharesMap.size(); j++) {
					HashMap<String, String> params = tempSharesMap.get(j);
					Share share = new Share();
					columnToField(share, params);

					// Membership uses Share.equals; the shares kept are gathered in tempShares.
					if (!shares.contains(share)) {
						db.delete(BaseBean.SHARE, "shareID = ?",
								new String[] { String.valueOf(share.getShareID()) });
					} else {
						tempShares.add(share);
					}
				}
			}

			// 保存需要更新的分享笔记
			StringBuilder sbu3 = new StringBuilder(); // 查询分享
			sbu3.append("select * from " + BaseBean.SHARE + " where shareID= ?");
			// shares must be non-null even when flag is not 1; a null list throws and returns
			// false.
			for (Share share : shares) {
				cursor = db.rawQuery(sbu3.toString(),
						new String[] { share.getShareID() });
				if (!cursor.moveToFirst()) {// 空的
					super.insertBybean(share, BaseBean.SHARE);
				} else {// 非空
					super.updateBybean(share, BaseBean.SHARE, "shareID");
				}
				cursor.close();
			}

			StringBuilder sbu2 = new StringBuilder();
			sbu2.append("select * from " + BaseBean.NOTEINFO
					+ " where noteID=?");

			// 保存需要更新的笔记
			String updateNoteIds = "";
			List<String> updateNoteArgs = new ArrayList<String>();
			for (NoteInfo noteInfo : noteInfos) {
				cursor = db.rawQuery(sbu2.toString(),
						new String[] { noteInfo.getNoteID() });
				if (!cursor.moveToFirst()) {// 空的
					noteInfo.setLastSynVer(noteInfo.getCurSynVer());// 存储 curSynVer 数据
					super.insertBybean(noteInfo, BaseBean.NOTEINFO);
				} else {// 非空
					// Same version rule as putReceiveShares: a curSynVer different from the stored
					// lastSynVer queues the note, and the stored versions are written back with
					// the other fields.
					int lastSynVer = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("lastSynVer")));// 最新版本
					if (noteInfo.getCurSynVer() != lastSynVer) {// 非最新版本
						updateNoteIds += ",?";
						updateNoteArgs.add(String.valueOf(noteInfo.getNoteID()));
					}
					noteInfo.setLastSynVer(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("lastSynVer"))));
					noteInfo.setCurSynVer(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("curSynVer"))));
					super.updateBybean(noteInfo, BaseBean.NOTEINFO, "noteID");
				}
				cursor.close();
			}
			if (updateNoteIds != null && !updateNoteIds.equals("")) {// 需更新笔记
				updateNoteIds = updateNoteIds.substring(1);
				String sql = "update " + BaseBean.SHAREDETAIL
						+ " set isRead=0 where noteID in(" + updateNoteIds + ")";
				cursor = db.rawQuery(sql,
						updateNoteArgs.toArray(new String[updateNoteArgs.size()]));
				// Reading the count makes the UPDATE run. isSuccess is already true here, so the
				// return value depends only on whether an exception occurred.
				if (cursor.getCount() > 0) {
					isSuccess = true;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return isSuccess;
	}

	/**
	 * delete comment
	 * 
	 * @param comment
	 * @param share
	 * @param user
	 * @return
	 */
	public boolean delete(Comment comment, Share share, User user) {
		// Deletes the comment, then writes only commentCount and curCommentVer from the passed
		// share into its row. The ContentValues update leaves every other column alone, unlike the
		// whole-bean updates used elsewhere.
		boolean isSuccess = true;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			db.delete(BaseBean.COMMENT, "commentID = ?",
					new String[] { String.valueOf(comment.getCommentID()) });
			
			ContentValues shareValues = new ContentValues();
			shareValues.put("commentCount", share.getCommentCount());
			shareValues.put("curCommentVer", share.getCurCommentVer());
			db.update(BaseBean.SHARE, shareValues, "shareID = ?",
					new String[] { String.valueOf(share.getShareID()) });
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return isSuccess;
	}

}
