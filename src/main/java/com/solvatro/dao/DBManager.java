/*
 * Opens the app's SQLite file at DB_PATH/DB_NAME, copying a bundled raw resource into place when
 * no file exists yet, and then brings the schema up to date on every open. For each expected
 * column it queries the table's CREATE text in sqlite_master and runs the matching ALTER TABLE
 * only when the name is absent; it also runs CREATE TABLE IF NOT EXISTS for UsedCount, Contacts
 * and PushMessage. When all of that succeeds, it sets the DB_CHECK flag in the "user" shared
 * preferences. closeDatabase relies on the handle that openDatabase stores, so openDatabase must
 * run first.
 */
package com.solvatro.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.solvatro.note.R;
import com.solvatro.util.StaticUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 数据库管理类
 */
public class DBManager {
	// 判断字段是否存在
	private static final String ALTER_USERCONCRUVER_CHECK = " select *  from sqlite_master where tbl_name='User' and type='table' and sql Like '%contactsCurVer%'";
	
	/**
	 * Each check query returns the table's sqlite_master row only when its stored CREATE text
	 * contains the name; SQLite LIKE ignores ASCII case, and the % wildcards let the name match
	 * anywhere in that text, so a count of 0 means the column is missing.
	 */
	private static final String ALTER_SHAREDETAILADDFLAG_CHECK = " select *  from sqlite_master where tbl_name='ShareDetail' and type='table' and sql Like '%flag%'";
	
	private static final String ALTER_SHAREADDISPUBLIC_CHECK = " select *  from sqlite_master where tbl_name='Share' and type='table' and sql Like '%isPublic%'";
	
	private static final String ALTER_ShareDetailAddContent_check= " select *  from sqlite_master where tbl_name='ShareDetail' and type='table' and sql Like '%isRead%'";
	private static final String ALTER_ShareAddContent_check=" select *  from sqlite_master where tbl_name='Share' and type='table' and sql Like '%cmtIsRead%'";
	
	private static final String ALERT_NOTEINFO_SCREENWIDTH_CHECK="select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%screenWidth%'";
	private static final String ALERT_NOTEINFO_SCREENHEIGHT_CHECK="select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%screenHeight%'";
	private static final String ALERT_NOTEINFO_SCREENVIEWHEIGHT_CHECK="select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%viewHeight%'";
	
	private static final String ALERT_NOTEINFO_LASTMODIFYDATE_CHECK="select * from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%lastModifyDate%'";
	private static final String ALTER_SHAREADDINDEX_CHECK=" select *  from sqlite_master where tbl_name='Share' and type='table' and sql Like '%showIndex%'";
	private static final String ALTER_NOTEINFOWRITECOUNT_CHECK=" select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%writeCount%'";
	private static final String ALTER_NOTEINFOPHOTOCOUNT_CHECK=" select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%photoCount%'";
	private static final String ALTER_NOTEINFOWORDCOUNT_CHECK=" select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%wordCount%'";
	private static final String ALTER_NOTEINFOAUDIOCOUNT_CHECK=" select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%audioCount%'";
	private static final String ALTER_NOTEINFOVIDEOCOUNT_CHECK=" select *  from sqlite_master where tbl_name='NoteInfo' and type='table' and sql Like '%videoCount%'";
	private static final String ALTER_USEDCOUNTUSERID_CHECK=" select *  from sqlite_master where tbl_name='UsedCount' and type='table' and sql Like '%userID%'";
	private static final String ALTER_USEDCOUNTUSEDDATE_CHECK=" select *  from sqlite_master where tbl_name='UsedCount' and type='table' and sql Like '%usedDate%'";
	// 创建表
	private static final String CREATE_USEDCOUNT="create table if not exists "
			+ " UsedCount(usedCountID varchar(64) primary key not null, "
			+ "phoneIdentify varchar(32),funcName varchar(64),funcCount int default 0)";
	
	/**
	 * IF NOT EXISTS leaves an existing table and its data untouched, which is why these statements
	 * can run on every open.
	 */
	private static final String CREATE_CONTACTS="create table if not exists Contacts "
			+ "(contactsID varchar(64) primary key not null, "
			+ "createUserID varchar(64), "
			+ "userID varchar(64),"
			+ "userName varchar(64))";
	
	private static final String CREATE_PUSHMESSAGE="create table if not exists PushMessage"
			+ " (pushID varchar(64) primary key not null, "
			+ "userID varchar(64), "
			+ "pushUserID varchar(64),"
			+ "pushChannelid varchar(64))";
	
	/**
	 * SQLite applies a column's DEFAULT to existing rows, so those rows read 0 for the int columns
	 * that have one; columns added without a default, such as screenWidth, lastModifyDate and the
	 * two UsedCount columns, read null for existing rows.
	 */
	private static final String ALTER_USERCONCRUVER="alter table User add column contactsCurVer int default 0";
	private static final String ALTER_SHAREDETAILADDFLAG="alter table ShareDetail add column flag int default 0";
	private static final String ALTER_SHAREADDISPUBLIC="alter table Share add column isPublic int default 0";
	private static final String ALTER_ShareDetailAddContent="alter table ShareDetail add column isRead int default 0";
	private static final String ALTER_ShareAddContent="alter table Share add column cmtIsRead int default 0"; 
	private static final String ALERT_NOTEINFO_SCREENWIDTH="alter table NoteInfo add column screenWidth int";
	private static final String ALERT_NOTEINFO_SCREENHEIGHT="alter table NoteInfo add column screenHeight int";
	private static final String ALERT_NOTEINFO_SCREENVIEWHEIGHT="alter table NoteInfo add column viewHeight int";
	private static final String ALERT_NOTEINFO_LASTMODIFYDATE="alter table NoteInfo add column lastModifyDate varchar(20)";
	private static final String ALTER_SHAREADDINDEX="alter table Share add column showIndex int default 0";
	private static final String ALTER_NOTEINFOWRITECOUNT="alter table NoteInfo add column writeCount int default 0";
	private static final String ALTER_NOTEINFOPHOTOCOUNT="alter table NoteInfo add column photoCount int default 0";
	private static final String ALTER_NOTEINFOWORDCOUNT="alter table NoteInfo add column wordCount int default 0";
	private static final String ALTER_NOTEINFOAUDIOCOUNT="alter table NoteInfo add column audioCount int default 0";
	private static final String ALTER_NOTEINFOVIDEOCOUNT="alter table NoteInfo add column videoCount int default 0";
	private static final String ALTER_USEDCOUNTUSERID="alter table UsedCount add column userID varchar(64)";
	private static final String ALTER_USEDCOUNTUSEDDATE="alter table UsedCount add column usedDate varchar(20)";
	/**
	 * Size in bytes of the chunk used when copying the bundled database; each read fills at most
	 * this many bytes.
	 */
	private final int BUFFER_SIZE = 400000;
	public static final String PACKAGE_NAME = "com.solvatro.note";
	/**
	 * With a data directory of "/data", this gives "/data" + "/data" + "/" + PACKAGE_NAME =
	 * "/data/data/com.solvatro.note".
	 */
	public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/"
			+ PACKAGE_NAME;
	public static final String DB_NAME = "sujiwang.db";
	private SQLiteDatabase database;
	private Context context;

	/**
	 * Only keeps the context, which is later used for the raw resource and the shared preferences;
	 * nothing is opened until openDatabase is called.
	 */
	DBManager(Context context) {
		this.context = context;
	}

	/**
	 * Stores null when copying, opening or upgrading fails, and closeDatabase then has no handle
	 * to close.
	 */
	public void openDatabase() {
		this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
	}

	/**
	 * @param dbfile
	 *            数据库文件路径
	 */
	private SQLiteDatabase openDatabase(String dbfile) {
		Cursor cur = null;
		try {
			// Runs only when no file exists at the path, so an existing database is never
			// overwritten by the bundled copy, and later schema changes reach it only through the
			// checks below.
			if (!(new File(dbfile).exists())) {
				InputStream is = this.context.getResources().openRawResource(R.raw.sujiwang);
				FileOutputStream fos = null;
				try {
				fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// read returns -1 at end of stream, so the loop ends when count is no longer
				// positive.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
				} catch (IOException e) {
					// Deletes the partial file so the next open copies again instead of opening a
					// truncated database; the rethrown exception reaches the IOException handler,
					// and the method returns null.
					new File(dbfile).delete();
					throw e;
				} finally {
					is.close();
					if (fos != null) {
						fos.close();
					}
				}
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile,
					null);
			// 用于处理版本升级判断字段是否存在
			cur = db.rawQuery(ALTER_ShareDetailAddContent_check, new String[] {});
			// Example: if ShareDetail's CREATE text lacks isRead, the count is 0 and isRead is
			// added; on the next open the count is 1 and the ALTER is skipped. Without the check,
			// adding an existing column would throw, and the open would return null.
			if(cur.getCount()==0){
				db.execSQL(ALTER_ShareDetailAddContent);
			}
			cur.close();
			cur = db.rawQuery(ALTER_ShareAddContent_check, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_ShareAddContent);
			}
			cur.close();
			cur = db.rawQuery(ALERT_NOTEINFO_SCREENWIDTH_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALERT_NOTEINFO_SCREENWIDTH);
			}
			cur.close();
			cur = db.rawQuery(ALERT_NOTEINFO_SCREENHEIGHT_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALERT_NOTEINFO_SCREENHEIGHT);
			}
			cur.close();
			cur = db.rawQuery(ALERT_NOTEINFO_SCREENVIEWHEIGHT_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALERT_NOTEINFO_SCREENVIEWHEIGHT);
			}
			cur.close();
			cur = db.rawQuery(ALTER_SHAREDETAILADDFLAG_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_SHAREDETAILADDFLAG);
			}
			cur.close();
			cur = db.rawQuery(ALTER_SHAREADDISPUBLIC_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_SHAREADDISPUBLIC);
			}
			cur.close();
			cur = db.rawQuery(ALTER_USERCONCRUVER_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_USERCONCRUVER);
			}
			cur.close();
			cur = db.rawQuery(ALERT_NOTEINFO_LASTMODIFYDATE_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALERT_NOTEINFO_LASTMODIFYDATE);
			}
			cur.close();
			cur = db.rawQuery(ALTER_SHAREADDINDEX_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_SHAREADDINDEX);
			}
			cur.close();
			cur = db.rawQuery(ALTER_NOTEINFOPHOTOCOUNT_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_NOTEINFOPHOTOCOUNT);
			}
			cur.close();
			cur = db.rawQuery(ALTER_NOTEINFOWORDCOUNT_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_NOTEINFOWORDCOUNT);
			}
			cur.close();
			cur = db.rawQuery(ALTER_NOTEINFOAUDIOCOUNT_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_NOTEINFOAUDIOCOUNT);
			}
			cur.close();
			cur = db.rawQuery(ALTER_NOTEINFOVIDEOCOUNT_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_NOTEINFOVIDEOCOUNT);
			}
			cur.close();
			// UsedCount must exist before its userID and usedDate checks, because an ALTER on a
			// missing table throws.
			db.execSQL(CREATE_USEDCOUNT);
			cur = db.rawQuery(ALTER_USEDCOUNTUSERID_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_USEDCOUNTUSERID);
			}
			cur.close();
			cur = db.rawQuery(ALTER_USEDCOUNTUSEDDATE_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_USEDCOUNTUSEDDATE);
			}
			cur.close();
			cur = db.rawQuery(ALTER_NOTEINFOWRITECOUNT_CHECK, new String[] {});
			if(cur.getCount()==0){
				db.execSQL(ALTER_NOTEINFOWRITECOUNT);
			}
			// The cursor from the writeCount check is still open here and is closed by the finally
			// block; creating UsedCount again does nothing because the table now exists.
			db.execSQL(CREATE_USEDCOUNT);
			db.execSQL(CREATE_CONTACTS);
			db.execSQL(CREATE_PUSHMESSAGE);
			// 当打开数据库后，修改标志
			SharedPreferences mySharedPreferences = context.getSharedPreferences("user",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			// Reached only after every check, ALTER and CREATE above has succeeded, so any failure
			// leaves the flag unset.
			editor.putBoolean(StaticUtil.DB_CHECK, true);
			editor.commit();
			return db;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cur!=null){
				cur.close();
			}
		}
		return null;
	}

	/**
	 * Closes the handle stored by openDatabase; with no successful open, database is null and this
	 * call throws.
	 */
	public void closeDatabase() {
		this.database.close();
	}
}
