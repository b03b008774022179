/*
 * Reads and writes note rows in a local SQLite database and keeps the version counters that drive
 * sync in step with each change. Queries add optional userID, noteBookID, content and tag filters
 * to a base statement and bind the values as ? arguments. Each row is mapped into a NoteInfo bean
 * through the BaseDao helpers. The update, copy and move methods also raise the owning notebook's
 * subCurSynVer, and flagging or deleting a note raises the subCurSynVer of its linked tags, so a
 * later sync sees those parents as changed. Several writers call other methods here that open
 * nested transactions, so a failure in an inner call rolls back the outer one. Directories under
 * FilePaths.NOTE/userID/noteBookID/noteID mirror the rows; they are copied, renamed or removed
 * alongside them, outside the transaction.
 */
package com.solvatro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.solvatro.entity.BaseBean;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.ShareDetail;
import com.solvatro.entity.User;
import com.solvatro.note.R;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.StaticUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data access for NoteInfo rows and the tag, share and notebook counters they affect. Each method
 * opens its own transaction on db. Exceptions are printed. Readers then return an empty
 * list, null or 0, and writers return false or nothing.
 */
public class NoteInfoDao extends BaseDao {
	/**
	 * Kept only so getNewName can read a string resource.
	 */
	private Context context;

	public NoteInfoDao(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Lists live notes (isDel=0) that match whichever fields of info are non-null, in pageNumber
	 * order. A null info, or one with every filter field null, returns every live note. The
	 * content filter matches the text anywhere in pageContent or in title, so "plan" finds a note
	 * titled "Weekly planning".
	 */
	public List<NoteInfo> getNoteInfoList(NoteInfo info) {
		db.beginTransaction();
		List<NoteInfo> infos = new ArrayList<NoteInfo>();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			// 1=1 lets each optional filter below begin with " and ", whichever of them are
			// present.
			sb.append("select * from " + BaseBean.NOTEINFO
					+ " where 1=1 and isDel=0");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
				if (info.getPageContent() != null) {
					sb.append(" and (pageContent like ? or title like ?)");
					// The same pattern is bound twice, once for each ? in the clause. Entries in
					// args must stay in the same order as the ? marks appended to sb.
					args.add("%" + info.getPageContent() + "%");
					args.add("%" + info.getPageContent() + "%");
				}
			}
			sb.append(" order by pageNumber");
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				infos.add(noteInfo);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return infos;
	}

	/**
	 * Same query as getNoteInfoList(info). In addition, when haveSelf is true and info has a
	 * noteID, that one note is left out of the result. With haveSelf true and info null, the
	 * getNoteID call throws, the catch prints it, and the empty list is returned.
	 */
	public List<NoteInfo> getNoteInfoList(NoteInfo info, boolean haveSelf) {
		db.beginTransaction();
		List<NoteInfo> infos = new ArrayList<NoteInfo>();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sb.append("select * from " + BaseBean.NOTEINFO
					+ " where 1=1 and isDel=0");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
				if (info.getPageContent() != null) {
					sb.append(" and (pageContent like ? or title like ?)");
					args.add("%" + info.getPageContent() + "%");
					args.add("%" + info.getPageContent() + "%");
				}
			}
			if (haveSelf && info.getNoteID() != null) {
				sb.append(" and noteID != ?");
				args.add(info.getNoteID());
			}
			sb.append(" order by pageNumber");
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				infos.add(noteInfo);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return infos;
	}

	/*
	 * 获取同步信息
	 */
	public void getSyncNoteInfoList(NoteBook info, List<NoteInfo> infos,
			List<NoteInfo> uploadinfos, List<File> files) {
		// Fills three lists owned by the caller instead of returning one; nothing is cleared
		// first, so rows are appended to whatever the lists already hold.
		db.beginTransaction();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			// The base clause has no isDel filter; the sync condition below decides which rows are
			// taken.
			sb.append("select * from " + BaseBean.NOTEINFO + " where 1=1 ");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
			}
			// Takes rows changed since the last sync (curSynVer > lastSynVer), rows flagged
			// deleted, and rows never synced (lastSynVer=0).
			sb.append(" and (curSynVer > lastSynVer or isDel=1 or lastSynVer=0)");
			sb.append(" order by pageNumber");
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				infos.add(noteInfo);
				// Every selected row goes to infos, but only live ones go to uploadinfos and
				// files, one entry each. This keeps uploadinfos.get(k) and files.get(k) describing
				// the same note.
				if (noteInfo.isDel == 0) {
					uploadinfos.add(noteInfo);
					String uploadpath = FilePaths.NOTE + "/"
							+ noteInfo.getUserID() + "/"
							+ noteInfo.getNoteBookID() + "/" + "upload";
					// Only the upload directory is created on disk. The zip File is just a path
					// such as NOTE/u1/b2/upload/n3.zip, for the caller to write.
					File tempdir = new File(uploadpath);
					if (!tempdir.exists()) {
						tempdir.mkdirs();
					}
					File file = new File(uploadpath + "/"
							+ noteInfo.getNoteID() + ".zip");
					files.add(file);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
	}

	/*
	 * 获取需上传的笔记及其上传文件
	 */
	public void getCustomUpdateFileList(NoteBook info,
			List<NoteInfo> uploadinfos, List<File> files) {
		// Like getSyncNoteInfoList, but it skips the all-rows list. It takes only live notes whose
		// lastSynVer is 0 or differs from curSynVer in either direction. uploadinfos and files
		// again grow in step, one entry per note.
		db.beginTransaction();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sb.append("select * from " + BaseBean.NOTEINFO + " where 1=1 ");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
			}
			sb.append(" and  (lastSynVer=0 or lastSynVer!=curSynVer) and isDel = 0");
			sb.append(" order by pageNumber");
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				uploadinfos.add(noteInfo);
				String uploadpath = FilePaths.NOTE + "/" + noteInfo.getUserID()
						+ "/" + noteInfo.getNoteBookID() + "/" + "upload";
				File tempdir = new File(uploadpath);
				if (!tempdir.exists()) {
					tempdir.mkdirs();
				}
				File file = new File(uploadpath + "/" + noteInfo.getNoteID()
						+ ".zip");
				files.add(file);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
	}

	/**
	 * Unlike the other list readers, this one keeps rows flagged isDel=1, so the caller gets every
	 * note of the notebook in pageNumber order, deleted markers included. Only the NoteBook's
	 * userID and noteBookID filter the rows.
	 */
	public List<NoteInfo> getNoteInfoListByNoteBookID(NoteBook info) {
		db.beginTransaction();
		List<NoteInfo> infos = new ArrayList<NoteInfo>();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sb.append("select * from " + BaseBean.NOTEINFO + " where 1=1 ");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
			}
			sb.append(" order by pageNumber");
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				infos.add(noteInfo);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return infos;
	}

	/**
	 * Returns one page of live notes. TOTAL_PAGE is the 1-based page index and PAGE_NUM is the
	 * page size. totalNum should be the result of getTotal with the same info, because it seeds
	 * the display numbers in descending order. Unlike the unpaged reader, the content filter
	 * checks pageContent only, and a tagID keeps only notes linked to that tag in NOTETAG.
	 */
	public List<NoteInfo> getNoteInfoList(NoteInfo info, int PAGE_NUM,
			int TOTAL_PAGE, boolean isDesc, int totalNum) {
		db.beginTransaction();
		List<NoteInfo> infos = new ArrayList<NoteInfo>();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sb.append("select * from " + BaseBean.NOTEINFO
					+ " where 1=1 and isDel=0");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
				if (info.getPageContent() != null) {
					sb.append(" and pageContent like ?");
					args.add("%" + info.getPageContent() + "%");
				}
				if (info.getTagID() != null) {
					sb.append(" and noteID in(select noteID from "
							+ BaseBean.NOTETAG + " where tagID=?)");
					args.add(info.getTagID());
				}
			}
			sb.append(" order by pageNumber ");
			if (isDesc) {
				sb.append(" desc");
			} else {
				sb.append(" asc");
			}
			// The offset is (page-1)*size. PAGE_NUM=10 and TOTAL_PAGE=3 give limit 20,10, which is
			// rows 21 to 30 of the sorted result.
			sb.append(" limit " + (TOTAL_PAGE - 1) * PAGE_NUM + "," + PAGE_NUM);
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			// Ascending, row i1 gets offset+i1+1, so the example page shows 21 to 30. Descending,
			// numbering starts at totalNum minus the offset and counts down. With totalNum=45,
			// page 1 shows 45 down to 36 and page 3 shows 25 down to 16.
			int i = totalNum - (TOTAL_PAGE - 1) * PAGE_NUM;
			for (int i1 = 0; i1 < list.size(); i1++) {
				HashMap<String, String> map = list.get(i1);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				if (isDesc) {
					noteInfo.setNumber(i--);
				} else {
					int num = (TOTAL_PAGE - 1) * PAGE_NUM + i1 + 1;
					noteInfo.setNumber(num);
				}
				infos.add(noteInfo);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return infos;
	}

	/**
	 * Counts live notes using the same filters as the paged getNoteInfoList, so the two agree on
	 * the total. The order by has no effect on a count. The method returns 0 when the query fails.
	 */
	public int getTotal(NoteInfo info) {
		db.beginTransaction();
		int count = 0;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sb.append("select count(*) total from " + BaseBean.NOTEINFO
					+ " where 1=1 and isDel=0");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
				if (info.getPageContent() != null) {
					sb.append(" and pageContent like ?");
					args.add("%" + info.getPageContent() + "%");
				}
				if (info.getTagID() != null) {
					sb.append(" and noteID in(select noteID from "
							+ BaseBean.NOTETAG + " where tagID=?)");
					args.add(info.getTagID());
				}
			}
			sb.append(" order by pageNumber");
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("total"));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return count;
	}

	/**
	 * Pages through live notes that are not yet linked to info's tagID in NOTETAG. With tagID null
	 * it pages every matching live note. The offset rule is the same as in the paged
	 * getNoteInfoList, but no display numbers are set.
	 */
	public List<NoteInfo> getTagNoteInfoList(NoteInfo info, int PAGE_NUM,
			int TOTAL_PAGE) {
		db.beginTransaction();
		List<NoteInfo> infos = new ArrayList<NoteInfo>();
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sb.append("select * from " + BaseBean.NOTEINFO
					+ " where 1=1 and isDel=0");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
				if (info.getTagID() != null) {
					sb.append(" and noteID not in(select noteID from "
							+ BaseBean.NOTETAG + " where tagID=?)");
					args.add(info.getTagID());
				}
			}
			sb.append(" order by pageNumber");
			sb.append(" limit " + (TOTAL_PAGE - 1) * PAGE_NUM + "," + PAGE_NUM);
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				infos.add(noteInfo);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return infos;
	}

	/**
	 * Count to pair with getTagNoteInfoList. It uses the identical not-in filter, so page counts
	 * derived from it match the pages returned.
	 */
	public int getTagNoteTotal(NoteInfo info) {
		db.beginTransaction();
		int count = 0;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			List<String> args = new ArrayList<String>();
			sb.append("select count(*) total from " + BaseBean.NOTEINFO
					+ " where 1=1 and isDel=0");
			if (info != null) {
				if (info.getUserID() != null) {
					sb.append(" and userID = ?");
					args.add(info.getUserID());
				}
				if (info.getNoteBookID() != null) {
					sb.append(" and noteBookID = ?");
					args.add(info.getNoteBookID());
				}
				if (info.getTagID() != null) {
					sb.append(" and noteID not in(select noteID from "
							+ BaseBean.NOTETAG + " where tagID=?)");
					args.add(info.getTagID());
				}
			}
			sb.append(" order by pageNumber");
			cursor = db.rawQuery(sb.toString(),
					args.toArray(new String[args.size()]));
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("total"));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return count;
	}

	/**
	 * Writes the bean over its row by noteID, then raises the notebook's subCurSynVer by one. When
	 * the bean is flagged isDel=1 and the note has tag links, the linked tags' subCurSynVer and
	 * the owner's tagShareCurVer are raised and the links are removed. If any step throws,
	 * everything is rolled back and false is returned.
	 */
	public boolean updateNoteInfo(NoteInfo noteInfo) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			super.updateBybean(noteInfo, BaseBean.NOTEINFO, "noteID");
			if (noteInfo.isDel == 1) {
				String s = "select tagID from " + BaseBean.NOTETAG
						+ " where noteID =?";
				cursor = db.rawQuery(s,
						new String[] { noteInfo.getNoteID() });
				if (cursor.getCount() > 0) {
					// This must run before the NOTETAG delete below, because its subquery finds
					// the tags through those same links.
					String s1 = "update "
							+ BaseBean.TAG
							+ " set subCurSynVer = subCurSynVer+1 where tagID in(select tagID from "
							+ BaseBean.NOTETAG + " where noteID ="
							+ quote(noteInfo.getNoteID()) + ")";
					db.execSQL(s1);
					db.delete(BaseBean.NOTETAG, "noteID=?",
							new String[] { noteInfo.getNoteID() });
					// tagShareCurVer goes up once per deleted note, however many tags the note
					// had.
					String s2 = "update " + BaseBean.USER
							+ " set tagShareCurVer=tagShareCurVer+1 where userID="
							+ quote(noteInfo.getUserID());
					db.execSQL(s2);
				}
			}
			// The tag cursor is closed here because the variable is reused for the notebook query.
			if (cursor != null)
				cursor.close();
			// The notebook counter is read, incremented on the bean and written back, so
			// subCurSynVer 4 becomes 5. If no notebook row has this noteBookID, no counter is
			// raised.
			cursor = db.rawQuery("select * from " + BaseBean.NOTEBOOK
					+ " where noteBookID =?",
					new String[] { noteInfo.getNoteBookID() });
			if (cursor.moveToFirst()) {
				HashMap<String, String> map = super.cursorToBean1(cursor);
				NoteBook noteBook = new NoteBook();
				super.columnToField(noteBook, map);
				noteBook.setSubCurSynVer(noteBook.getSubCurSynVer() + 1);
				super.updateBybean(noteBook, BaseBean.NOTEBOOK, "noteBookID");
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Applies the single-note update to each note in the set within one transaction, so one
	 * failure rolls back every note. A notebook that holds n of the notes has its subCurSynVer
	 * raised n times; three notes in one notebook take it from 4 to 7.
	 */
	public boolean updateNoteInfoList(Set<NoteInfo> editList) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			for (NoteInfo info : editList) {
				super.updateBybean(info, BaseBean.NOTEINFO, "noteID");
				if (info.isDel == 1) {
					String s = "select tagID from " + BaseBean.NOTETAG
							+ " where noteID =?";
					// Closes the cursor left from the previous note before the variable is
					// reassigned.
					if (cursor != null)
						cursor.close();
					cursor = db.rawQuery(s,
							new String[] { info.getNoteID() });
					if (cursor.getCount() > 0) {
						String s1 = "update "
								+ BaseBean.TAG
								+ " set subCurSynVer = subCurSynVer+1 where tagID in(select tagID from "
								+ BaseBean.NOTETAG + " where noteID ="
								+ quote(info.getNoteID()) + ")";
						db.execSQL(s1);
						db.delete(BaseBean.NOTETAG, "noteID=?",
								new String[] { info.getNoteID() });
						String s2 = "update " + BaseBean.USER
								+ " set tagShareCurVer=tagShareCurVer+1 where userID="
								+ quote(info.getUserID());
						db.execSQL(s2);
					}
				}
				if (cursor != null)
					cursor.close();
				cursor = db.rawQuery("select * from "
						+ BaseBean.NOTEBOOK + " where noteBookID =?",
						new String[] { info.getNoteBookID() });
				if (cursor.moveToFirst()) {
					HashMap<String, String> map = super.cursorToBean1(cursor);
					NoteBook noteBook = new NoteBook();
					super.columnToField(noteBook, map);
					noteBook.setSubCurSynVer(noteBook.getSubCurSynVer() + 1);
					super.updateBybean(noteBook, BaseBean.NOTEBOOK,
							"noteBookID");
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Same as updateNoteInfoList, except that a note flagged deleted keeps its NOTETAG rows: the
	 * tag and user counters are raised but the links stay. moveNoteInfo relies on this, because it
	 * repoints those links to the new note ID after calling here.
	 */
	public boolean updateNoteInfo(Set<NoteInfo> editList) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			for (NoteInfo info : editList) {
				super.updateBybean(info, BaseBean.NOTEINFO, "noteID");
				if (info.isDel == 1) {
					String s = "select tagID from " + BaseBean.NOTETAG
							+ " where noteID =?";
					if (cursor != null)
						cursor.close();
					cursor = db.rawQuery(s,
							new String[] { info.getNoteID() });
					if (cursor.getCount() > 0) {
						String s1 = "update "
								+ BaseBean.TAG
								+ " set subCurSynVer = subCurSynVer+1 where tagID in(select tagID from "
								+ BaseBean.NOTETAG + " where noteID ="
								+ quote(info.getNoteID()) + ")";
						db.execSQL(s1);
						String s2 = "update " + BaseBean.USER
								+ " set tagShareCurVer=tagShareCurVer+1 where userID="
								+ quote(info.getUserID());
						db.execSQL(s2);
					}
				}
				if (cursor != null)
					cursor.close();
				cursor = db.rawQuery("select * from "
						+ BaseBean.NOTEBOOK + " where noteBookID =?",
						new String[] { info.getNoteBookID() });
				if (cursor.moveToFirst()) {
					HashMap<String, String> map = super.cursorToBean1(cursor);
					NoteBook noteBook = new NoteBook();
					super.columnToField(noteBook, map);
					noteBook.setSubCurSynVer(noteBook.getSubCurSynVer() + 1);
					super.updateBybean(noteBook, BaseBean.NOTEBOOK,
							"noteBookID");
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Moves a note to another notebook under a new ID. It inserts a copy and keeps the old row as
	 * a deleted marker for sync. The files are first copied into the target notebook under the old
	 * ID, then renamed to newNoteInfoId. File work happens outside the database transaction and is
	 * not undone when the method returns false.
	 */
	public boolean moveNoteInfo(NoteInfo editNoteInfo, NoteBook toNoteBook,
			String newNoteInfoId) {
		db.beginTransaction();
		try {
			String oldNoteInfoId = editNoteInfo.getNoteID();
			FileUtil.copyDirectiory(FilePaths.NOTE + "/"
					+ editNoteInfo.getUserID() + "/"
					+ editNoteInfo.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID(), FilePaths.NOTE + "/"
					+ editNoteInfo.getUserID() + "/"
					+ toNoteBook.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID());
			String path = FilePaths.NOTE + "/" + editNoteInfo.getUserID() + "/"
					+ toNoteBook.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID();
			File file = new File(path);
			String newPath = FilePaths.NOTE + "/" + editNoteInfo.getUserID()
					+ "/" + toNoteBook.getNoteBookID() + "/" + newNoteInfoId;
			File nfile = new File(newPath);
			file.renameTo(nfile);

			// Reads the stored row rather than editNoteInfo, so the copy carries the saved fields.
			// A missing or already deleted note gives null: the row steps are then skipped, but
			// the links and files are still moved.
			NoteInfo oldnoteinfo = getNoteInfoById(oldNoteInfoId);

			if (oldnoteinfo != null) {
				oldnoteinfo.setNoteID(newNoteInfoId);
				// copy, and updateNoteInfo below, open nested transactions. If either ends without
				// success, the outer endTransaction rolls back too, so on this early return
				// nothing is committed.
				if (!copy(oldnoteinfo, toNoteBook, false)) {
					return false;
				}
				// The ID is reset so the update targets the original row. That row is kept with
				// isDel=1 and its curSynVer raised, for example from 3 to 4, so the next sync
				// reports it as deleted.
				editNoteInfo.setNoteID(oldNoteInfoId);
				editNoteInfo.setIsDel(1);
				editNoteInfo.setCurSynVer(editNoteInfo.getCurSynVer() + 1);
				Set<NoteInfo> editList = new HashSet<NoteInfo>();
				editList.add(editNoteInfo);
				if (!updateNoteInfo(editList)) {
					return false;
				}
			}

			// Tag links and reminders follow the note to its new ID. The tag links still exist at
			// this point because the Set overload of updateNoteInfo does not delete them.
			String s = "update " + BaseBean.NOTETAG + " set noteID = "
					+ quote(newNoteInfoId) + " where noteID=" + quote(oldNoteInfoId);
			db.execSQL(s);
			String s1 = "update " + BaseBean.REMINDERINFO
					+ " set noteID = " + quote(newNoteInfoId) + " where noteID="
					+ quote(oldNoteInfoId);
			db.execSQL(s1);
			// editNoteInfo still holds the source notebook ID, because copy changed oldnoteinfo, a
			// separate object. This call therefore removes the source directory.
			FileUtil.deleteDirectory(FilePaths.NOTE + "/"
					+ editNoteInfo.getUserID() + "/"
					+ editNoteInfo.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Variant of moveNoteInfo for shared notes. The files and the new row are made the same way,
	 * but the old row is deleted outright instead of being kept as a deleted marker. Share,
	 * ShareDetail, Comment, NoteTag and ReminderInfo rows are all repointed to newNoteInfoId.
	 */
	public boolean moveShareNoteInfo(NoteInfo editNoteInfo,
			NoteBook toNoteBook, String newNoteInfoId) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String oldNoteInfoId = editNoteInfo.getNoteID();
			FileUtil.copyDirectiory(FilePaths.NOTE + "/"
					+ editNoteInfo.getUserID() + "/"
					+ editNoteInfo.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID(), FilePaths.NOTE + "/"
					+ editNoteInfo.getUserID() + "/"
					+ toNoteBook.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID());
			String path = FilePaths.NOTE + "/" + editNoteInfo.getUserID() + "/"
					+ toNoteBook.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID();
			File file = new File(path);
			String newPath = FilePaths.NOTE + "/" + editNoteInfo.getUserID()
					+ "/" + toNoteBook.getNoteBookID() + "/" + newNoteInfoId;
			File nfile = new File(newPath);
			file.renameTo(nfile);

			NoteInfo oldnoteinfo = getNoteInfoById(oldNoteInfoId);

			if (oldnoteinfo != null) {
				oldnoteinfo.setNoteID(newNoteInfoId);
				if (!copy(oldnoteinfo, toNoteBook, false)) {
					return false;
				}
				super.deleteById(BaseBean.NOTEINFO, "noteID", oldNoteInfoId);
				// copy raised the target notebook's counter; this raises the source notebook's
				// counter, since that notebook lost a row.
				cursor = db
						.rawQuery("select * from " + BaseBean.NOTEBOOK
								+ " where noteBookID =?",
								new String[] { editNoteInfo.getNoteBookID() });
				if (cursor.moveToFirst()) {
					HashMap<String, String> map = super.cursorToBean1(cursor);
					NoteBook noteBook = new NoteBook();
					super.columnToField(noteBook, map);
					noteBook.setSubCurSynVer(noteBook.getSubCurSynVer() + 1);
					super.updateBybean(noteBook, BaseBean.NOTEBOOK,
							"noteBookID");
				}
			}
			// These updates also run when no stored row was found, so references are repointed in
			// either case.
			String s = "update " + BaseBean.SHARE + " set noteID = "
					+ quote(newNoteInfoId) + " where noteID=" + quote(oldNoteInfoId);
			db.execSQL(s);
			String s1 = "update " + BaseBean.SHAREDETAIL
					+ " set noteID = " + quote(newNoteInfoId) + " where noteID="
					+ quote(oldNoteInfoId);
			db.execSQL(s1);

			String s2 = "update " + BaseBean.COMMENT + " set noteID = "
					+ quote(newNoteInfoId) + " where noteID=" + quote(oldNoteInfoId);
			db.execSQL(s2);

			StringBuilder sb5 = new StringBuilder();
			sb5.append("update " + BaseBean.NOTETAG + " set noteID = "
					+ quote(newNoteInfoId) + " where noteID=" + quote(oldNoteInfoId));
			db.execSQL(sb5.toString());

			String s3 = "update " + BaseBean.REMINDERINFO
					+ " set noteID = " + quote(newNoteInfoId) + " where noteID="
					+ quote(oldNoteInfoId);
			db.execSQL(s3);
			FileUtil.deleteDirectory(FilePaths.NOTE + "/"
					+ editNoteInfo.getUserID() + "/"
					+ editNoteInfo.getNoteBookID() + "/"
					+ editNoteInfo.getNoteID());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Inserts editNoteInfo as a new row in toNoteBook and changes the bean in place. It is marked
	 * as never synced (curSynVer 1, lastSynVer 0), gets the target noteBookID, and is placed after
	 * the highest page there. The target notebook's subCurSynVer is then raised. The noteID is
	 * inserted as given, so callers set a fresh one first.
	 */
	public boolean copy(NoteInfo editNoteInfo, NoteBook toNoteBook,
			boolean isreset) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			// The max covers every row of the notebook, deleted ones included. With pages 1 to 7
			// where page 7 is deleted, the new note still gets page 8.
			String s = "select max(pageNumber) maxpagenumber from "
					+ BaseBean.NOTEINFO + " where noteBookID = ?";
			cursor = db.rawQuery(s,
					new String[] { toNoteBook.getNoteBookID() });
			int maxpagenumber = 0;
			if (cursor.moveToFirst()) {
				maxpagenumber = cursor.getInt(cursor
						.getColumnIndex("maxpagenumber"));
			}
			editNoteInfo.setCurSynVer(1);
			editNoteInfo.setLastSynVer(0);
			editNoteInfo.setNoteBookID(toNoteBook.getNoteBookID());
			editNoteInfo.setPageNumber(maxpagenumber + 1);

			// Returning here ends the transaction without success, so nothing from this call is
			// committed.
			if (!super.insertBybean(editNoteInfo, BaseBean.NOTEINFO)) {
				return false;
			}

			cursor.close();
			cursor = db.rawQuery("select * from " + BaseBean.NOTEBOOK
					+ " where noteBookID =?",
					new String[] { toNoteBook.getNoteBookID() });
			if (cursor.moveToFirst()) {
				HashMap<String, String> map = super.cursorToBean1(cursor);
				NoteBook noteBook = new NoteBook();
				super.columnToField(noteBook, map);
				noteBook.setSubCurSynVer(noteBook.getSubCurSynVer() + 1);
				super.updateBybean(noteBook, BaseBean.NOTEBOOK, "noteBookID");
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Lists the user's most recently viewed live notes, at most StaticUtil.HISTORYNUM of them,
	 * each with its notebook name taken from the join. Because of the inner join, notes whose
	 * notebook row is missing are left out.
	 */
	public List<NoteInfo> getHistoryList(User loginUser) {
		db.beginTransaction();
		List<NoteInfo> infos = new ArrayList<NoteInfo>();
		Cursor cursor = null;
		try {
			String s = "select n.*,nb.noteBookName noteBookName from "
					+ BaseBean.NOTEINFO + " n," + BaseBean.NOTEBOOK + " nb"
					+ " where nb.noteBookID=n.noteBookID and n.userID = ?"
					+ " and n.isDel=0 ";
			int i = StaticUtil.HISTORYNUM;
			// The T in lastViewDate is replaced by a space before sorting, so timestamps stored
			// with either separator sort together as text.
			cursor = db
					.rawQuery(
							s
									+ " order by REPLACE(n.lastViewDate,'T',' ') desc "
									+ " limit " + i,
							new String[] { loginUser.getUserID() });
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i1 = 0; i1 < list.size(); i1++) {
				HashMap<String, String> map = list.get(i1);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				noteInfo.setNoteBookName(map.get("noteBookName"));
				infos.add(noteInfo);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return infos;
	}

	/**
	 * Passes the three lists straight to BaseDao.updateBybeanList; no transaction is opened here.
	 */
	public boolean upData(List<BaseBean> bean, List<String> tablename,
			List<String> id) {
		return super.updateBybeanList(bean, tablename, id);
	}

	/**
	 * Inserts a new note at the end of its notebook, then writes beannotebook back using id as the
	 * key column name. The transaction commits only when both the insert and the notebook update
	 * report success. Otherwise both are rolled back and false is returned.
	 */
	public boolean insertData(NoteInfo beannote, BaseBean beannotebook,
			String id) {
		db.beginTransaction();
		Cursor cursor = null;
		boolean isok = false;
		try {
			String s = "select max(pageNumber) maxIndex from "
					+ BaseBean.NOTEINFO + " where noteBookID = ?";
			cursor = db.rawQuery(s,
					new String[] { beannote.getNoteBookID() });
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("maxIndex"));
			}
			// The page number is the notebook's highest page plus one, counting deleted rows as
			// well.
			beannote.setPageNumber(count + 1);
			isok = super.insertBybean(beannote, BaseBean.NOTEINFO);
			if (isok)
				isok = super.updateBybean(beannotebook, BaseBean.NOTEBOOK, id);
			if (isok)
				db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return isok;
	}

	/**
	 * Returns true when at least one Share row refers to any of the given notes. This method opens
	 * no transaction. An empty set makes substring(1) throw; the exception is caught and the
	 * result is false.
	 */
	public boolean isHaveShare(Set<NoteInfo> editList) {
		int count = 0;
		Cursor cursor = null;
		try {
			String ids = "";
			for (NoteInfo nf : editList) {
				// Each ID is escaped by quote, and the leading comma is cut off below, so IDs a
				// and b become 'a','b'.
				ids += "," + quote(nf.getNoteID());
			}
			ids = ids.substring(1);
			cursor = db
					.rawQuery(
							"select count(1) count from Share s,NoteInfo n where s.noteID=n.noteID and n.noteID in("
									+ ids + ")", null);
			if (cursor.moveToFirst()) {
				HashMap<String, String> noteinfomap = super
						.cursorToBean1(cursor);
				count = Integer.parseInt(noteinfomap.get("count"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count > 0 ? true : false;
	}

	/**
	 * Hard-deletes every note row of the user, whatever its isDel or share state. No counters are
	 * raised and no files are removed.
	 */
	public boolean deleteShareNoteInfo(User loginUser) {
		db.beginTransaction();
		try {
			db.delete(BaseBean.NOTEINFO, "userID =?",
					new String[] { loginUser.getUserID() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Hard-deletes the given notes and their Share and ShareDetail rows in one transaction. If the
	 * notes had tag links, it then raises those tags' subCurSynVer and removes the links. An empty
	 * set throws at substring and the method returns false. Notebook and user counters are not
	 * changed here, and the files stay on disk.
	 */
	public boolean delete(Set<NoteInfo> editList, User loginUser) {
		Cursor cursor = null;
		db.beginTransaction();
		try {
			StringBuilder sb = new StringBuilder();
			for (NoteInfo ni : editList) {
				sb.append("," + quote(ni.getNoteID()));
			}
			db.delete(BaseBean.SHARE, "noteID in(" + sb.substring(1)
					+ ")", null);
			db.delete(BaseBean.SHAREDETAIL, "noteID in("
					+ sb.substring(1) + ")", null);
			db.delete(BaseBean.NOTEINFO, "noteID in(" + sb.substring(1)
					+ ")", null);
			String s = "select tagID from " + BaseBean.NOTETAG
					+ " where noteID in(" + sb.substring(1) + ")";
			cursor = db.rawQuery(s, null);
			// As in updateNoteInfo, the tag update runs before NOTETAG is cleared, because its
			// subquery needs the links.
			if (cursor.getCount() > 0) {
				String s1 = "update "
						+ BaseBean.TAG
						+ " set subCurSynVer = subCurSynVer+1 where tagID in(select tagID from "
						+ BaseBean.NOTETAG + " where noteID in("
						+ sb.substring(1) + "))";
				db.execSQL(s1);
				db.delete(BaseBean.NOTETAG, "noteID in("
						+ sb.substring(1) + ")", null);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Returns the live note with this ID. It returns null when the note is missing, flagged
	 * isDel=1, or the query fails. getById is the variant that also returns deleted rows.
	 */
	public NoteInfo getNoteInfoById(String noteID) {
		db.beginTransaction();
		Cursor cursor = null;
		NoteInfo noteInfo = null;
		try {
			String s = "select * from " + BaseBean.NOTEINFO
					+ " where 1=1 and isDel=0";
			s += " and noteID = ?";
			cursor = db.rawQuery(s, new String[] { noteID });
			if (cursor.moveToFirst()) {
				noteInfo = new NoteInfo();
				HashMap<String, String> map = super.cursorToBean1(cursor);
				super.columnToField(noteInfo, map);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return noteInfo;
	}

	/**
	 * Applies a notebook sync result to the local rows in one transaction. synuplist marks
	 * uploaded notes as synced, and updatealllist overwrites content with downloaded values.
	 * syndellist removes notes and their directories, addlist inserts new notes, and all
	 * re-applies page numbers. Null or empty lists are skipped. An exception rolls back every row
	 * change, but directories already removed stay gone.
	 */
	public boolean updateLocalNoteInfo(NoteBook notebook,
			List<NoteInfo> synuplist, List<NoteInfo> syndellist,
			List<NoteInfo> addlist, List<NoteInfo> updatealllist,
			List<NoteInfo> all) {
		db.beginTransaction();
		try {
			if (synuplist != null && synuplist.size() > 0) {
				for (NoteInfo upinfo : synuplist) {
					ContentValues values = new ContentValues();
					values.put("curSynVer", upinfo.getCurSynVer());
					// lastSynVer is set equal to curSynVer (for example 5 and 5), so the sync
					// readers above no longer select this note.
					values.put("lastSynVer", upinfo.getCurSynVer());
					values.put("pageNumber", upinfo.getPageNumber());
					db.update(BaseBean.NOTEINFO, values, " noteID = ? ",
							new String[] { upinfo.getNoteID() });
				}
			}
			if (updatealllist != null && updatealllist.size() > 0) {
				for (NoteInfo info : updatealllist) {
					ContentValues values = new ContentValues();
					// Each listed column is overwritten with the bean's value. isDel, userID and
					// isSyn are not in the set, so they keep their local values.
					values.put("title", info.getTitle());
					values.put("pageNumber", info.getPageNumber());
					values.put("pageContent", info.getPageContent());
					values.put("isHandWriteExist", info.getIsHandWriteExist());
					values.put("isAudioRecordExist",
							info.getIsAudioRecordExist());
					values.put("isTuYaExist", info.getIsTuYaExist());
					values.put("isVedioExist", info.getIsVedioExist());
					values.put("picPath", info.getPicPath());
					values.put("backGround", info.getBackGround());
					values.put("createDate", info.getCreateDate());
					values.put("lastViewDate", info.getLastViewDate());
					values.put("screenHeight", info.getScreenHeight());
					values.put("screenWidth", info.getScreenWidth());
					values.put("viewHeight", info.getViewHeight());
					values.put("noteBookID", info.getNoteBookID());
					values.put("lastModifyDate", info.getLastModifyDate());
					values.put("curSynVer", info.getCurSynVer());
					values.put("lastSynVer", info.getCurSynVer());
					db.update(BaseBean.NOTEINFO, values, " noteID = ? ",
							new String[] { info.getNoteID() });
				}
			}
			if (syndellist != null && syndellist.size() > 0) {
				for (NoteInfo delinfo : syndellist) {
					super.deleteById(BaseBean.NOTEINFO, "noteID",
							delinfo.getNoteID());
					// This path has the same layout as the slash-joined note paths elsewhere,
					// built with File.separator.
					String path = FilePaths.NOTE + File.separator
							+ delinfo.getUserID() + File.separator
							+ delinfo.getNoteBookID() + File.separator
							+ delinfo.getNoteID();
					File file = new File(path);
					if (file.exists()) {
						FileUtil.deleteDirectory(path);
					}
				}
			}
			if (addlist != null && addlist.size() > 0) {
				for (NoteInfo addinfo : addlist) {
					// New rows start as synced, with lastSynVer equal to curSynVer.
					addinfo.setLastSynVer(addinfo.curSynVer);
					super.insertBybean(addinfo, BaseBean.NOTEINFO);
				}
			}
			// Runs after the inserts, so notes just added can be found. If a note in all is
			// missing or flagged deleted, getNoteInfoById returns null and setPageNumber throws.
			// The whole method then returns false with nothing committed.
			if (all != null && all.size() > 0) {
				for (NoteInfo noteInfo : all) {
					NoteInfo info = getNoteInfoById(noteInfo.getNoteID());
					info.setPageNumber(noteInfo.getPageNumber());
					super.updateBybean(info, BaseBean.NOTEINFO, "noteID");
				}
			}
			// Setting both notebook sub-counters to the same value makes the notebook read as
			// fully synced.
			ContentValues values = new ContentValues();
			values.put("subCurSynVer", notebook.getSubCurSynVer());
			values.put("subLastSynVer", notebook.getSubCurSynVer());
			db.update(BaseBean.NOTEBOOK, values, " noteBookID = ? ",
					new String[] { notebook.getNoteBookID() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Sets isSyn to issyn on every note row of the notebook, deleted ones included. Errors are
	 * only printed.
	 */
	public void updateNoteInfoSynState(NoteBook notebook, int issyn) {
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("isSyn", issyn);
			db.update(BaseBean.NOTEINFO, values, " noteBookID = ? ",
					new String[] { notebook.getNoteBookID() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Like getNoteInfoById but without the isDel filter, so deleted-marker rows are returned too.
	 */
	public NoteInfo getById(String id) {
		db.beginTransaction();
		Cursor cursor = null;
		NoteInfo noteinfo = null;
		try {
			String sql = "select * from NoteInfo where noteID = ?";
			cursor = db.rawQuery(sql, new String[] { id });
			if (cursor.moveToFirst()) {
				noteinfo = new NoteInfo();
				super.columnToField(noteinfo, super.cursorToBean1(cursor));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return noteinfo;
	}

	/**
	 * Returns the titles in the notebook that begin with the localized notemytitle text, including
	 * titles of rows flagged deleted. Any % or _ in that text acts as a LIKE wildcard.
	 */
	public List<String> getNewName(String notebookId) {
		db.beginTransaction();
		Cursor cursor = null;
		List<String> list = new ArrayList<String>();
		try {
			String like = context.getResources().getString(R.string.notemytitle)
					+ "%";
			String sql = "select title from NoteInfo where title like ?"
					+ " and noteBookID = ?";
			cursor = db.rawQuery(sql, new String[] { like, notebookId });
			// Column 0 is title, the only selected column.
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return list;
	}

	/**
	 * Returns the count of the user's live notes as a Long. count(*) always yields one row, so
	 * moveToFirst is not checked. The method returns 0 when the query fails.
	 */
	public Long getNoteInfoCount(User loginUser) {
		db.beginTransaction();
		Cursor cursor = null;
		Long count = 0L;
		try {
			cursor = db
					.rawQuery(
							"select count(*) from NoteInfo where userID = ? and isDel=0",
							new String[] { loginUser.getUserID() });
			cursor.moveToFirst();
			count = cursor.getLong(0);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return count;
	}

	/**
	 * Clears locally held share data for all users. Note rows referenced by ShareDetail are
	 * deleted when their note directory does not exist on disk. After that, every Share,
	 * ShareDetail and Comment row is deleted.
	 */
	public void deleteReceiveNoteIds(User loginUser) {
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String s = "select * from " + BaseBean.SHAREDETAIL;
			cursor = db.rawQuery(s, null);
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			List<String> noteids = new ArrayList<String>();
			String noteidsStr = "";
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				ShareDetail shareDetail = new ShareDetail();
				super.columnToField(shareDetail, map);
				noteids.add(shareDetail.getNoteID());
				// noteids only serves the emptiness test below. noteidsStr holds the quoted IDs
				// for the in(...) clause.
				noteidsStr += ("," + quote(shareDetail.getNoteID()));
			}
			if (noteids != null && noteids.size() > 0) {
				StringBuilder sbsql = new StringBuilder();
				sbsql.append("select * from " + BaseBean.NOTEINFO + " where noteID in("
								+ noteidsStr.substring(1)
								+ ")");
				// The ShareDetail cursor is closed before the variable is reused for the note
				// query.
				cursor.close();
				cursor = db.rawQuery(sbsql.toString(), null);
				List<HashMap<String, String>> ls = super
						.cursorToBeanList(cursor);
				for (int i = 0; i < ls.size(); i++) {
					HashMap<String, String> map = ls.get(i);
					NoteInfo info = new NoteInfo();
					super.columnToField(info, map);
					String path = FilePaths.NOTE + File.separator + info.getUserID() + File.separator + info.getNoteBookID() + File.separator + info.getNoteID();
					File file = new File(path);
					// 本地无笔记文件时删除记录
					if (!file.exists()) {
						super.deleteById(BaseBean.NOTEINFO, "noteID",
								info.getNoteID());
					}
				}
			}

			// SQLiteDatabase.delete with an empty where clause removes every row of the table.
			db.delete(BaseBean.SHARE, "", null);
			db.delete(BaseBean.SHAREDETAIL, "", null);
			db.delete(BaseBean.COMMENT, "", null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
	}

	/**
	 * Finds the neighbouring live note in the notebook for a move up or down in a list shown in
	 * isDesc order. It returns null at either end. Take pages 3, 5 and 8 with the note on page 5:
	 * isDesc with isup gives 8, isDesc without isup gives 3, and ascending with isup gives 3.
	 */
	public NoteInfo getMoveNoteInfo(NoteInfo info, boolean isup, boolean isDesc) {
		db.beginTransaction();
		Cursor cursor = null;
		NoteInfo noteinfo = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from " + BaseBean.NOTEINFO
					+ " where 1=1 and noteBookID=?"
					+ " and isDel=0 and pageNumber");
			// The two conditions are exact complements, so exactly one comparison and ordering is
			// appended and the statement is always complete.
			if ((isDesc && isup) || (!isDesc && !isup)) {
				sb.append(" > ");
				// pageNumber is an int, so it is appended directly instead of being bound.
				sb.append(info.getPageNumber());
				sb.append(" order by pageNumber asc");
			}
			if ((isDesc && !isup) || (!isDesc && isup)) {
				sb.append(" < ");
				sb.append(info.getPageNumber());
				sb.append(" order by pageNumber desc");
			}
			cursor = db.rawQuery(sb.toString(),
					new String[] { info.getNoteBookID() });
			if (cursor.moveToFirst()) {
				noteinfo = new NoteInfo();
				super.columnToField(noteinfo, super.cursorToBean1(cursor));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return noteinfo;
	}

	/**
	 * Swaps the page numbers of two notes, so 5 and 8 become 8 and 5. It raises each note's
	 * curSynVer so both are picked up by sync, and raises the subCurSynVer of src's notebook once.
	 * On error the change is rolled back and only printed.
	 */
	public void moveNoteInfo(NoteInfo srcinfo, NoteInfo desinfo) {
		db.beginTransaction();
		try {
			// Both numbers are read before either bean changes. Otherwise the second set would
			// copy the value that was already swapped.
			int srcPageNum = srcinfo.getPageNumber();
			int desPageNum = desinfo.getPageNumber();

			srcinfo.setPageNumber(desPageNum);
			srcinfo.setCurSynVer(srcinfo.getCurSynVer() + 1);
			super.updateBybean(srcinfo, BaseBean.NOTEINFO, "noteID");

			desinfo.setPageNumber(srcPageNum);
			desinfo.setCurSynVer(desinfo.getCurSynVer() + 1);
			super.updateBybean(desinfo, BaseBean.NOTEINFO, "noteID");

			String s = "update " + BaseBean.NOTEBOOK
					+ " set subCurSynVer = subCurSynVer+1 where noteBookID ="
					+ quote(srcinfo.getNoteBookID());
			db.execSQL(s);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns all note rows of the user, deleted ones included, in no defined order.
	 */
	public List<NoteInfo> getNoteInfoByUser(User user) {
		db.beginTransaction();
		List<NoteInfo> niList = new ArrayList<NoteInfo>();
		Cursor cursor = null;
		try {
			String s = "select * from " + BaseBean.NOTEINFO + " where 1=1 ";
			s += " and userID = ?";
			cursor = db.rawQuery(s, new String[] { user.getUserID() });
			List<HashMap<String, String>> list = super.cursorToBeanList(cursor);
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				NoteInfo noteInfo = new NoteInfo();
				super.columnToField(noteInfo, map);
				niList.add(noteInfo);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return niList;
	}

	/**
	 * Sets each bean's userID and writes the whole bean back, all in one transaction. Directories
	 * under FilePaths.NOTE that are keyed by the old userID are not touched here.
	 */
	public void moveNoteInfoToUser(List<NoteInfo> noteInfoList, User user) {
		db.beginTransaction();
		try {
			for (NoteInfo noteInfo : noteInfoList) {
				noteInfo.setUserID(user.getUserID());
				super.updateBybean(noteInfo, BaseBean.NOTEINFO, "noteID");
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * <p>查看本地是否存在共享项</p>
	 * @param noteID - 笔记ID
	 * @return 是否存在共享项
	 */
	public boolean GetIsShareNote(String noteID) {
		// The first row is enough to decide. A query error leaves the result false.
		db.beginTransaction();
		Cursor cursor = null;
		boolean isShare = false;
		try {
			String sql = "select * from Share where noteID = ?";
			cursor = db.rawQuery(sql, new String[] { noteID });
			if (cursor.moveToFirst()) {
				isShare = true;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
		}
		return isShare;
	}

	/**
	 * Turns a value into a single-quoted SQL literal with embedded quotes doubled, so a'b becomes
	 * 'a''b'. String.valueOf turns a null ID into the literal 'null'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

}
