/*
 * Reads and writes a user's notebook rows in the local database and keeps the sync version
 * counters that decide what gets exchanged with the server. Local changes in add, update and
 * delete raise the user row's noteBookCurSynVer and, where a notebook's notes carry tags, those
 * tags' subCurSynVer. getSynNoteBookList picks the rows to send, and updateLocalNoteBook and
 * initNoteBook store server results with lastSynVer equal to curSynVer so they count as synced.
 * All methods share the db handle and the bean and cursor helpers inherited from BaseDao.
 */
package com.solvatro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.SynBook;
import com.solvatro.entity.User;
import com.solvatro.util.HttpPaths;
import com.solvatro.util.MyDateAndTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Notebook table access. Every method runs in its own transaction on db. An exception is
 * caught, so the transaction rolls back and the method returns its default value.
 */
@SuppressWarnings("unchecked")
public class NoteBookDao extends BaseDao{

	public NoteBookDao(Context context){
		super(context);
	}
	
	
	//获取笔记本列表
	public List<NoteBook> getNoteBookList(User user){
		
		db.beginTransaction();
		Cursor cursor = null;
		List<NoteBook> noteBooks = new ArrayList<NoteBook>();
		NoteBook noteBook = null;
		try {
			
			// The "1=1" lets each condition be appended with a leading " and", and isDel=0 hides
			// soft-deleted notebooks.
			String sql = "select * from "+BaseBean.NOTEBOOK+" where 1=1 and isDel=0";
			String conditionsql = " and userID = ?";
			// Rows come back in showIndex order, which add keeps growing by one per new notebook.
			cursor = db.rawQuery(sql + conditionsql + " order by showIndex", new String[]{user.getUserID()});
			List<HashMap<String, String>> cursorlist = super.cursorToBeanList(cursor); 
			for(int i = 0; i < cursorlist.size(); i++){
				HashMap<String, String> map = cursorlist.get(i);
				noteBook = new NoteBook();
				this.columnToField(noteBook, map);
				noteBooks.add(noteBook);
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return noteBooks;
	}

    /**
     * 添加笔记本
     * @param noteBook
     * @return
     */
	public boolean add(NoteBook noteBook){
		
		db.beginTransaction();
		Cursor cursor = null;
		boolean flag = true;
		try {
			
			// max(showIndex) is an aggregate and so always yields one row, even when the user has
			// no notebooks; the starting value of 5 is then replaced by whatever that column
			// holds.
			int max = 5;
			String maxSql = "select max(showIndex) maxShow from "+ BaseBean.NOTEBOOK +" where userID =?";
			cursor = db.rawQuery(maxSql, new String[]{noteBook.getUserID()});
			if(cursor.moveToFirst()){
				max = cursor.getInt(cursor.getColumnIndex("maxShow"));
			}
			// The cursor is closed here because the variable is reused for the user query below,
			// and the finally block closes only the last cursor assigned.
			cursor.close();
			
			noteBook.setCreateDate(MyDateAndTime.nowTimeStr());
			// A new notebook starts with curSynVer 1 and lastSynVer 0, so it satisfies curSynVer >
			// lastSynVer and getSynNoteBookList picks it up under FLAG_TERMSYNNEW.
			noteBook.setCurSynVer(1);
			noteBook.setLastSynVer(0);
			noteBook.setSubCurSynVer(0);
			noteBook.setSubLastSynVer(0);
			noteBook.setIsDel(0);
			// For example, if the user's highest showIndex is 3, the new notebook gets 4 and sorts
			// last.
			noteBook.setShowIndex(max+1);
			// The key is generated here, so any noteBookID already set on the bean is overwritten.
			noteBook.setNoteBookID(UUID.randomUUID().toString());
			super.insertBybean(noteBook, BaseBean.NOTEBOOK);
			
			cursor = db.rawQuery("select * from " + BaseBean.USER + " where userID =?", new String[]{noteBook.getUserID()});
			// If no user row exists, the counter is not raised, but the notebook insert still
			// commits.
			if(cursor.moveToFirst()){
				HashMap<String, String> map = super.cursorToBean1(cursor);
				User u = new User();
				this.columnToField(u, map);
				// Raising the user's notebook version marks that user as having notebook changes
				// waiting to sync.
				u.setNoteBookCurSynVer(u.getNoteBookCurSynVer() + 1);
				super.updateBybean(u, BaseBean.USER, "userID");
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return flag;
	}
	
	/**
	 * 修改笔记本
	 * 
	 */
	public boolean update(NoteBook noteBook){
		
		db.beginTransaction();
		Cursor cursor = null;
		boolean flag = true;
		try {
			
			User u = null;
			// The user row is loaded first so that its counters can be raised and written back
			// once at the end.
			cursor = db.rawQuery("select * from " + BaseBean.USER + " where userID =?", new String[]{noteBook.getUserID()});
			if(cursor.moveToFirst()){
				HashMap<String, String> map = super.cursorToBean1(cursor);
				u = new User();
				this.columnToField(u, map);
			}
			
			//修改笔记本
			super.updateBybean(noteBook, BaseBean.NOTEBOOK, "noteBookID");
			
			//处理该笔记本的删除
			if (noteBook.getIsDel() == 1) {
				// 标记该笔记本下的笔记为删除
				String sql = "update " + BaseBean.NOTEINFO + " set isDel=1 where noteBookID = ?";
				// A soft delete only flags the notebook's notes with isDel=1; the note rows stay
				// in place, so the subqueries below can still find them by noteBookID.
				db.execSQL(sql, new Object[]{noteBook.getNoteBookID()});
				
				//删除笔记本下的笔记标签
				String sql4 = "select tagID from " + BaseBean.NOTETAG + " where noteID in(select noteID from " + BaseBean.NOTEINFO + " where noteBookID = ?)";
				// The user cursor is closed before the variable is reused for the tag lookup.
				cursor.close();
				cursor = db.rawQuery(sql4, new String[]{noteBook.getNoteBookID()});
				
				// Tag versions are raised only when at least one note in the notebook has a tag
				// link.
				if(cursor.getCount() > 0){
					if(u!=null){
						u.setTagShareCurVer(u.getTagShareCurVer()+1);
					}
					// The tag versions must be raised before the NoteTag rows are deleted, because
					// this subquery reads NoteTag. In the reverse order it would match no tags.
					String sql5 = "update " + BaseBean.TAG + " set subCurSynVer = subCurSynVer+1 where tagID in(select tagID from " + BaseBean.NOTETAG + " where noteID in(select noteID from " + BaseBean.NOTEINFO + " where noteBookID=?))";
					db.execSQL(sql5, new Object[]{noteBook.getNoteBookID()});
					db.delete(BaseBean.NOTETAG, "noteID in( select noteID from " + BaseBean.NOTEINFO + " where noteBookID=?)", new String[]{noteBook.getNoteBookID()});
				}
			}

			// The notebook version is raised on every update, deleted or not, and the same write
			// also stores any tagShareCurVer change made above.
			if (u != null) {
				u.setNoteBookCurSynVer(u.getNoteBookCurSynVer()+1);				
				super.updateBybean(u, BaseBean.USER, "userID");
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			flag = false;
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return flag;
	}
	
	/**
     * 获取笔记本
	 * @param noteBookID
	 * @return
	 */

	public NoteBook getNoteBook(String noteBookID){
		db.beginTransaction();
		Cursor cursor = null;
		// When no row matches, the caller gets an empty NoteBook rather than null, unlike
		// getNoteBookByName.
		NoteBook noteBook = new NoteBook();
		try {
			String sql = "select * from "+BaseBean.NOTEBOOK+" where noteBookID = ?";
			cursor = db.rawQuery(sql + " order by showIndex",new String[]{noteBookID});
			if(cursor.moveToFirst()){
				HashMap<String, String> map = super.cursorToBean1(cursor);
				this.columnToField(noteBook, map);
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return noteBook;
	}

    /**
     * 根据名称获取笔记本
     * @param noteBookName
     * @param userID
     * @return
     */
	public NoteBook getNoteBookByName(String noteBookName,String userID){
		db.beginTransaction();
		Cursor cursor = null;
		NoteBook noteBook = null;
		try {
			String sql = "select * from "+BaseBean.NOTEBOOK+" where noteBookName = ?";
			cursor = db.rawQuery(sql + " and userID = ? order by showIndex",new String[]{noteBookName,userID});
			// Only the first row in showIndex order is used if several notebooks share the name.
			if(cursor.moveToFirst()){
				noteBook = new NoteBook();
				HashMap<String, String> map = super.cursorToBean1(cursor);
				this.columnToField(noteBook, map);
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return noteBook;
	}

    /**
     * 当前笔记本下的笔记是否有分享
     * @param noteBook
     * @return
     */
    public boolean isNoteShare(NoteBook noteBook){
        db.beginTransaction();

        Cursor cursor = null;
        int count = 0;
        try {

            // Counts Share rows whose note belongs to this notebook, so any single shared note
            // makes the method return true. A query failure leaves count at 0 and returns false.
            String sql = "select count(1) count from Share s,NoteInfo n where s.noteID=n.noteID and n.noteBookID=?";
            cursor = db.rawQuery(sql, new String[]{noteBook.getNoteBookID()});

            if(cursor.moveToFirst()){
                HashMap<String, String> cursor2Bean = super.cursorToBean1(cursor);
                count = Integer.parseInt(cursor2Bean.get("count"));
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
            db.endTransaction();
        }

        return count>0;
    }
	
	/**
	 * 删除笔记本
	 * 
	 */
	public boolean delete(NoteBook noteBook,User loginUser){
		db.beginTransaction();
		Cursor cursor = null;
		boolean flag = true;
		try {
			
			User u = null;
			// The user row is looked up by loginUser, not by the notebook's userID.
			cursor = db.rawQuery("select * from " + BaseBean.USER + " where userID =?", new String[]{loginUser.getUserID()});
			if(cursor.moveToFirst()){
				HashMap<String, String> map = super.cursorToBean1(cursor);
				u = new User();
				this.columnToField(u, map);
			}

			cursor.close();

			// Share and ShareDetail rows are removed first, while the notebook's notes can still
			// be matched through NoteInfo.noteBookID.
			String sql2 = "delete from " + BaseBean.SHARE + " where noteID in(select s.noteID from Share s,NoteInfo n where s.noteID=n.noteID and n.noteBookID = ?)";
			db.execSQL(sql2, new Object[]{noteBook.getNoteBookID()});

			String sql3 = "delete from " + BaseBean.SHAREDETAIL + " where noteID in(select s.noteID from ShareDetail s,NoteInfo n where s.noteID=n.noteID and n.noteBookID = ?)";
			db.execSQL(sql3, new Object[]{noteBook.getNoteBookID()});

			// This is a hard delete of the notebook row only; NoteInfo rows are not touched here,
			// which is why the tag queries below still find the notebook's notes.
			String sql = "delete from " + BaseBean.NOTEBOOK + " where noteBookID = ?";
			db.execSQL(sql, new Object[]{noteBook.getNoteBookID()});

			//删除笔记本下的笔记标签
			String sql4 = "select tagID from " + BaseBean.NOTETAG + " where noteID in(select noteID from " + BaseBean.NOTEINFO + " where noteBookID = ?)";
			cursor = db.rawQuery(sql4, new String[]{noteBook.getNoteBookID()});
			
			if(cursor.getCount() > 0){
				if(u!=null){
					u.setTagShareCurVer(u.getTagShareCurVer()+1);
				}
				// As in update, the tag versions are raised before the NoteTag rows that the
				// subquery depends on are removed.
				String sql5 = "update " + BaseBean.TAG + " set subCurSynVer = subCurSynVer+1 where tagID in(select tagID from " + BaseBean.NOTETAG + " where noteID in(select noteID from " + BaseBean.NOTEINFO + " where noteBookID=?))";
				db.execSQL(sql5, new Object[]{noteBook.getNoteBookID()});
				db.delete(BaseBean.NOTETAG, "noteID in( select noteID from " + BaseBean.NOTEINFO + " where noteBookID=?)", new String[]{noteBook.getNoteBookID()});
			}
			
			if (u != null) {
				// myShareCurVer is taken from the caller's loginUser object rather than from the
				// stored row.
				u.setMyShareCurVer(loginUser.getMyShareCurVer());
				u.setNoteBookCurSynVer(u.getNoteBookCurSynVer()+1);
				super.updateBybean(u, BaseBean.USER, "userID");
			}

			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return flag;
	}
	
    /**
     * 同步时获取笔记本
     * @param user
     * @param flag
     * @return
     */
	public List<NoteBook> getSynNoteBookList(User user,int flag){
		
		db.beginTransaction();
		Cursor cursor = null;
		List<NoteBook> noteBooks = new ArrayList<NoteBook>();
		NoteBook noteBook = null;
		try {
			StringBuilder sb = new StringBuilder();
			// FLAG_TERMSYNNEW selects only rows changed since the last sync or soft-deleted, while
			// FLAG_SERSYNNEW selects all of the user's rows, deleted ones included.
			if(flag == HttpPaths.FLAG_TERMSYNNEW) {
				sb.append("select * from "+BaseBean.NOTEBOOK+" where (curSynVer > lastSynVer or isDel = 1)");
				sb.append(" and userID = ?");
			} else if(flag == HttpPaths.FLAG_SERSYNNEW) {
				sb.append("select * from "+BaseBean.NOTEBOOK+" where 1=1 ");
				sb.append(" and userID = ?");
			}
			// The user ID is bound only when one of the two flags produced a query.
			String[] args = sb.length() > 0 ? new String[]{user.getUserID()} : null;
			cursor = db.rawQuery(sb.toString(), args);
			List<HashMap<String, String>> cursorlist = super.cursorToBeanList(cursor);
			for(int i = 0; i < cursorlist.size(); i++){
				HashMap<String, String> map = cursorlist.get(i);
				noteBook = new NoteBook();
				this.columnToField(noteBook, map);
				noteBooks.add(noteBook);
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return noteBooks;
	}
	
	/**
	 * 同步服务端数据到客户端
	 * @param user
	 * @param synBookList
	 * @param list
	 * @return
	 */
	public boolean updateLocalNoteBook(User user,List<SynBook> synBookList,List<NoteBook> list){
		db.beginTransaction();
		boolean flag = true;
		try{
			// Each SynBook is the server's answer for a local notebook: a deleted one is removed
			// for good together with its notes, and any other is marked synced by copying its
			// curSynVer into lastSynVer.
			for(SynBook book : synBookList){
				if(book.getIsDel()==1){
					super.deleteById(BaseBean.NOTEBOOK, "noteBookID", book.getNoteBookID());
					super.deleteById(BaseBean.NOTEINFO, "noteBookID", book.getNoteBookID());
				}else{
					ContentValues values = new ContentValues();
					values.put("curSynVer", book.getCurSynVer());
					values.put("lastSynVer", book.getCurSynVer());
					db.update(BaseBean.NOTEBOOK, values, " noteBookID = ? ",
							new String[]{book.getNoteBookID()});
				}
			}
			// list holds notebooks from the server, and isDel=1 on an entry here marks one missing
			// locally that must be inserted.
			if(list != null && list.size() > 0){
				for(NoteBook book : list){
					// lastSynVer is set before both the insert and the update, so the stored row
					// counts as synced.
					book.setLastSynVer(book.getCurSynVer());
					if(book.getIsDel()==1){
						//本地没有的笔记本，插入本地
						book.setIsDel(0);
						book.setSubCurSynVer(0);
						book.setSubLastSynVer(0);
						super.insertBybean(book, BaseBean.NOTEBOOK);
					}else{
						ContentValues values = new ContentValues();
						values.put("noteBookName", book.getNoteBookName());
						values.put("showIndex", book.getShowIndex());
						values.put("curSynVer", book.getCurSynVer());
						values.put("lastSynVer", book.getCurSynVer());
						db.update(BaseBean.NOTEBOOK, values, " noteBookID = ? ",
								new String[]{book.getNoteBookID()});
					}
				}
			}
			// Setting the user's last version equal to its current version records that no
			// notebook changes are waiting. A failure anywhere in the method rolls back every
			// step.
			ContentValues values = new ContentValues();
			values.put("noteBookCurSynVer", user.getNoteBookCurSynVer());
			values.put("noteBookLastSynVer", user.getNoteBookCurSynVer());
			db.update(BaseBean.USER, values, " userID = ? "
					, new String[]{user.getUserID()});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally{
			db.endTransaction();
		}
		return flag;
	}
	
    /**
     * 获取笔记对应的笔记本对象
     * @param checkedNoteInfos
     * @return
     */
	public List<NoteBook> getNoteBookList(List<NoteInfo> checkedNoteInfos){
		
		db.beginTransaction();
		Cursor cursor = null;
		List<NoteBook> noteBooks = new ArrayList<NoteBook>();

		try {
			
			StringBuilder ids = new StringBuilder();
			List<String> args = new ArrayList<String>();
			// One placeholder is added per note, so two notes give ",?,?". Duplicate notebook IDs
			// are harmless inside IN.
			for(NoteInfo nf : checkedNoteInfos){
				ids.append(",?");
				args.add(String.valueOf(nf.getNoteBookID()));
			}
			String sql = "select * from "+BaseBean.NOTEBOOK+" where 1=1 and isDel=0";
			// substring(1) drops the leading comma, turning ",?,?" into "?,?". An empty note list
			// makes substring throw, which is caught, so an empty list is returned.
			String conditionsql = " and noteBookID in("+ids.substring(1)+")";
			cursor = db.rawQuery(sql + conditionsql + " order by showIndex", args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor); 

			for(int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteBook noteBook = new NoteBook();
				this.columnToField(noteBook, map);
				noteBooks.add(noteBook);
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}			
			db.endTransaction();
		}
		return noteBooks;
	}
	
	/**
	 * 初始化笔记本，将笔记本数据插入本地
	 * @param noteBook
	 * @return
	 */
	public boolean initNoteBook(NoteBook noteBook){
		db.beginTransaction();
		boolean flag = true;
		try{
			// A notebook received from the server is stored as already synced and not deleted,
			// with its sub counters reset.
			noteBook.setLastSynVer(noteBook.getCurSynVer());
			noteBook.setSubCurSynVer(0);
			noteBook.setSubLastSynVer(0);
			noteBook.setIsDel(0);
			super.insertBybean(noteBook, BaseBean.NOTEBOOK);
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			flag = false;
		}finally{
			db.endTransaction();
		}
		return flag;
	}
	
	/**
	 * 获取笔记本数量
	 * @param loginUser
	 * @return
	 */
	public Long getNoteBookCount(User loginUser){
		db.beginTransaction();
		Cursor cursor = null;
		Long count = 0l;
		try{
			cursor = db.rawQuery("select count(*) from NoteBook where userID = ? and isDel=0"
					, new String[]{loginUser.getUserID()});
			// count(*) always returns one row, so moveToFirst succeeds even for a user with no
			// notebooks.
			cursor.moveToFirst();
			count = cursor.getLong(0);
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
			db.endTransaction();
		}
		return count;
	}
	
	/**
	 * 笔记本转移到指定用户
	 * @param noteBookList
	 * @param user
	 */
	public void moveNoteBookToUser(List<NoteBook> noteBookList,User user){
		db.beginTransaction();
		try{
			// Each bean's userID is changed in memory before it is written. No version counter is
			// raised, and a failure rolls back every move.
			for(NoteBook noteBook : noteBookList){
				noteBook.setUserID(user.getUserID());
				super.updateBybean(noteBook, BaseBean.NOTEBOOK, "noteBookID");
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
}
