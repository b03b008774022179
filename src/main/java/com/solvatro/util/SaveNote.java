/*
 * Persists a note page as word.xml under FilePaths.NOTE/userid/notebookid/noteid and keeps the
 * NoteInfo and NoteBook rows and their sync counters in step. Editor text is scanned for
 * handwriting keys (SVG_KEY_HEAD, digits, SVG_KEY_END). Text between keys becomes escaped txt
 * elements, and each key with a non-empty imgSvg becomes an imgsvg element, all inside one bitmaps
 * root. save writes a page and its row, saveToOtherNote appends content to another page,
 * getXmlString only builds the XML, and saveNewPage creates an empty page. The DAOs and beans sit
 * in static fields that these calls overwrite.
 */
package com.solvatro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.BaseBean;
import com.solvatro.entity.LoadNoteEntity;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.model.PageModelInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 笔记保存类
 * 
 */

public class SaveNote {

	/**
	 * Shared by all static methods; save, saveToOtherNote and saveNewPage replace it, while
	 * savelastLookTime reuses it when already set.
	 */
	private static NoteInfoDao noteinfoDao = null;
	/**
	 * Holds the bean last built or loaded by save, savelastLookTime or saveNewPage; saveNewPage
	 * returns this same object.
	 */
	private static NoteInfo noteInfo = null;
	private static NoteBookDao notebookdao = null;
	private static NoteBook noteBook = null;
	/**
	 * Entries parsed from the target word.xml in saveToOtherNote, replaced on each call.
	 */
	private static List<LoadNoteEntity> list_load=null;
	/**
	 * 
	 * @param content 编辑好的笔记内容
	 * @param bitmapTables
	 *            传递进来的是记录用户手写笔记的hashtable，
	 * @param isnew
	 *            如果输入的是false，表示笔记已经有笔记id，通过该ID来更新笔记的相关的内容
	 */
	public static boolean save(Context context, String content,
			String title, Hashtable<String, PageModelInfo> bitmapTables,
			boolean isnew, String noteinfoid, String notebookid, int subCurSynVer,
			String userid, int posbackground, int ishavatuya, int width,
			int height, int viewHeight, int textCountSt, int shouXieCount,
			int photoCount, int audioCount, int videoCount) {
		// Returns true only when the file is written and the database insert or update reports
		// success; a write failure returns false before the database is touched.
		boolean isok = false;
		noteinfoDao = new NoteInfoDao(context);
		notebookdao = new NoteBookDao(context);
		// An existing note is loaded by id so its version counter and media flags carry over; a
		// new one starts from a blank bean.
		if (isnew) {
			noteInfo = new NoteInfo();
		} else {
			noteInfo = noteinfoDao.getNoteInfoById(noteinfoid);
		}
		noteBook = notebookdao.getNoteBook(notebookid);
		StringBuilder str_content = new StringBuilder();
		StringBuilder str_xml = new StringBuilder();
		str_xml
				.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps>");
		// Zero-width spaces are removed before matching, so they appear in neither the saved XML
		// nor the plain text.
		String copyContent = content.replaceAll("\u200b", "");
		Pattern p = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"
				+ DataUtil.SVG_KEY_END);
		Matcher m = p.matcher(copyContent);
		ArrayList<String> mypatrn = new ArrayList<String>();
		FileWriter fw = null;
		try {
			// FileWriter fails if the note directory does not exist yet, so it must be created
			// beforehand; otherwise nothing is saved and false is returned.
			fw = new FileWriter(FilePaths.NOTE+"/"+userid+"/"+notebookid+"/"+noteinfoid+"/word.xml");
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		int index = 0;
		int numofbuilder = 1;
		boolean handwriteexist = false;
		while (m.find()) {
			// 每10段写入一次文件
			if (numofbuilder!=1&&numofbuilder%10 == 0) {
				try {
					fw.write(str_xml.toString());
				} catch (IOException e) {
					e.printStackTrace();
					closeQuietly(fw);
					isok=false;
					return isok;
				}
				str_xml=new StringBuilder();
			}
			// Set on any key match, even when the table has no drawing for that key.
			handwriteexist = true;
			int pos = copyContent.indexOf(m.group());
			// Text before the key goes to both the plain text and a txt element; "ab"+key+"c"
			// gives <txt>ab</txt><imgsvg>…</imgsvg><txt>c</txt> and plain text "abc".
			if (index < pos) {
				str_content.append(copyContent.substring(index, pos));
				str_xml
						.append("<txt>").append(escape(copyContent
								.substring(index, pos))).append("</txt>");
			}
			// index moves past the key so the next text segment starts right after it.
			index = pos + m.group().length();
			// save handwrite
			if (bitmapTables.get(m.group()) == null
					|| bitmapTables.get(m.group()).imgSvg == null
					|| "".equals(bitmapTables.get(m.group()).imgSvg)) {
				
			} else {
				// Keys with no entry or an empty imgSvg add nothing to the XML, though the text
				// around them is kept.
				String strsvg = bitmapTables.get(m.group()).imgSvg;
				str_xml.append("<imgsvg>").append(strsvg).append("</imgsvg>");
			}
			numofbuilder++;

		}
		if (handwriteexist) {
			noteInfo.setIsHandWriteExist(1);
		} else {
			noteInfo.setIsHandWriteExist(0);
		}
		
		// Trailing text after the last key, or the whole content when there is no key, becomes the
		// final txt element.
		if (index < copyContent.length()) {
			str_content.append(copyContent.substring(index, copyContent.length()));
			str_xml.append("<txt>")
			.append(escape(copyContent.substring(index, copyContent.length())))
			.append("</txt>");
		}
		str_xml.append("</bitmaps>");
		try {
			fw.write(str_xml.toString());
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fw);
			isok=false;
			return isok;
		}
		// One timestamp serves as last view, last modify and, for new notes, create date.
		String time_str = MyDateAndTime.nowTimeStr();
		noteInfo.setTitle(title);
		noteInfo.setNoteBookID(notebookid);
		noteInfo.setPageContent(str_content.toString());
		noteInfo.setPicPath(DataUtil.NOTE_PIC_NAME);
		noteInfo.setNoteID(noteinfoid);
		noteInfo.setUserID(userid);
		noteInfo.setLastViewDate(time_str);
		noteInfo.setIsTuYaExist(ishavatuya);
		noteInfo.setScreenWidth(width);
		noteInfo.setScreenHeight(height);
		noteInfo.setViewHeight(viewHeight);
		noteInfo.setBackGround(posbackground+"");
		noteInfo.setLastModifyDate(time_str);
	
		
		noteInfo.setWordCount(textCountSt);
		noteInfo.setWriteCount(shouXieCount);
		noteInfo.setPhotoCount(photoCount);
		noteInfo.setAudioCount(audioCount);
		noteInfo.setVideoCount(videoCount);

		// Records this id as the last saved note, read back by getNoteInfoId.
		saveNoteInfoId(context, noteinfoid);
		// 判断是否有录音和录像
		File videoDir = new File(FilePaths.NOTE + "/" + userid + "/"
				+ notebookid + "/" + noteinfoid + "/" + "video");
		// When the video or audio folder is absent the flag stays as loaded, or at its default for
		// a new note; when present, the flag tells whether the folder holds any file.
		if (videoDir.exists()) {
		
			if (videoDir.listFiles().length > 0) {
				noteInfo.setIsVedioExist(1);
			} else {
				
				noteInfo.setIsVedioExist(0);
			}
		}
		File audioDir = new File(FilePaths.NOTE + "/" + userid + "/"
				+ notebookid + "/" + noteinfoid + "/" + "audio");
		if (audioDir.exists()) {
		
			if (audioDir.listFiles().length > 0) {
				noteInfo.setIsAudioRecordExist(1);
			} else {
				noteInfo.setIsAudioRecordExist(0);
			}
		}
		// Every save advances the notebook's sub version; a new note starts at version 0, while an
		// update adds one to its stored version.
		noteBook.setSubCurSynVer(noteBook.getSubCurSynVer() + 1);
		if (isnew){//新建一个笔记，将笔记保存到数据库
			noteInfo.setCurSynVer(0);
			noteInfo.setCreateDate(time_str);
			if(noteinfoDao.insertData(noteInfo,noteBook,"noteBookID")){
				isok=true;
			}
		}
		else {//更新笔记
			noteInfo.setCurSynVer(noteInfo.getCurSynVer()+1);
			List<BaseBean> list_bean=new ArrayList<BaseBean>();
			list_bean.add(noteInfo);
			list_bean.add(noteBook);
			List<String> list_tablename=new ArrayList<String>();
			list_tablename.add(BaseBean.NOTEINFO);
			list_tablename.add(BaseBean.NOTEBOOK);
			List<String> list_id=new ArrayList<String>();
			list_id.add("noteID");
			list_id.add("noteBookID");
			// Note and notebook rows are updated together, each matched by the id column at the
			// same list position.
			if(noteinfoDao.updateBybeanList(list_bean, list_tablename, list_id)){
				isok=true;
			}
		}
		return isok ;
	}

	/**
	 * 专门为了更新最后一次看的笔记时间
	 * 
	 * @param noteinfoid
	 * @param context
	 * @return
	 */
	public static boolean savelastLookTime(String noteinfoid, Context context) {
		// Reuses the shared DAO if an earlier call created one; the loaded bean replaces the
		// shared noteInfo.
		if (noteinfoDao == null) {
			noteinfoDao = new NoteInfoDao(context);
		}
		noteInfo = noteinfoDao.getNoteInfoById(noteinfoid);
		String time_str = MyDateAndTime.nowTimeStr();
		noteInfo.setLastViewDate(time_str);
		boolean is = noteinfoDao.updateBybean(noteInfo, BaseBean.NOTEINFO, "noteID");
		return is;
	}

	// 将String 字符串写入到特定的目录中去
	public static void savefile(String path, String str) {
		// Failures are only printed, so the caller cannot tell whether the file was written;
		// writeFile is the variant that reports it.
		FileWriter fw = null;
		try {
			fw = new FileWriter(path);
			fw.write(str);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fw);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			closeQuietly(fw);
		}
	}

	// 将String 字符串写入到特定的目录中去，返回是否成功
	private static boolean writeFile(String path, String str) {
		// Same as savefile but returns false on an IO error or out-of-memory error;
		// saveToOtherNote uses its result.
		FileWriter fw = null;
		try {
			fw = new FileWriter(path);
			fw.write(str);
			fw.flush();
			fw.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(fw);
			return false;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			closeQuietly(fw);
			return false;
		}
	}

	// Typed & and < are written as entities, which the pull parser reads back as text.
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

	/**
	 * Close attempt after a failed write; a second IOException is printed and ignored.
	 */
	private static void closeQuietly(FileWriter fw) {
		if (fw != null) {
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 将String 字符串写入到特定的目录中去
	public static void savefile(String path,List<StringBuilder> listOfBuilder) {
		// Writes the builders in list order into one file, replacing its contents; errors are
		// printed and not passed on.
		try {
			FileWriter fw = new FileWriter(path);
			for (StringBuilder str:listOfBuilder) {
				fw.write(str.toString());
			
			}
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	/**
	 * Overwrites the single noteInfoId entry in the private "noteInfo" preferences.
	 */
	private static void saveNoteInfoId(Context context,String noteInfoId) {
		SharedPreferences myshPreferences= context.getSharedPreferences("noteInfo",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=myshPreferences.edit();
		editor.putString("noteInfoId", noteInfoId);
		editor.commit();
	}
	/**
	 * Returns the id last stored by save, or an empty string if none has been stored.
	 */
	public static  String getNoteInfoId (Context context) {
		SharedPreferences myshPreferences= context.getSharedPreferences("noteInfo",Context.MODE_PRIVATE);
		String noteInfoId=myshPreferences.getString("noteInfoId","");
		return noteInfoId;
	}

	/**
	 * Appends content to the end of another page: the target's existing entries are written out
	 * first, then the new text and drawings, and the whole file is rewritten. Returns false if the
	 * target word.xml is missing.
	 */
	public static boolean saveToOtherNote(Context context, NoteInfo toNoteInfo,
			Hashtable<String, PageModelInfo> bitmapTables, String content) {
		if (!new File(FilePaths.NOTE+"/"+toNoteInfo.getUserID()+"/"+toNoteInfo.getNoteBookID()+"/"+toNoteInfo.getNoteID()+"/word.xml").exists()) {
			return false;
		}
		//更新目标笔记的数据库和缓存
		noteinfoDao = new NoteInfoDao(context);
		notebookdao = new NoteBookDao(context);
		noteBook=notebookdao.getNoteBook(toNoteInfo.getNoteBookID());
		noteBook.setSubCurSynVer(noteBook.getSubCurSynVer() + 1);
		toNoteInfo.setCurSynVer(toNoteInfo.getCurSynVer()+1);
		List<BaseBean> list_bean=new ArrayList<BaseBean>();
		list_bean.add(toNoteInfo);
		list_bean.add(noteBook);
		List<String> list_tablename=new ArrayList<String>();
		list_tablename.add(BaseBean.NOTEINFO);
		list_tablename.add(BaseBean.NOTEBOOK);
		List<String> list_id=new ArrayList<String>();
		list_id.add("noteID");
		list_id.add("noteBookID");
		noteinfoDao.updateBybeanList(list_bean, list_tablename, list_id);
		//更新目标笔记的存储文件
		String path=FilePaths.NOTE+"/"+toNoteInfo.getUserID()+"/"+toNoteInfo.getNoteBookID()+"/"+toNoteInfo.getNoteID()+"/word.xml";
		boolean isok = true;
		File file=new File(path);
		if (!file.exists()) {
			isok=false;
		}else {
			try {
				InputStream inputStream=new FileInputStream(file);
				list_load = LoadNote.loadnote(inputStream);
				StringBuilder str_xml = new StringBuilder();
				str_xml
						.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps>");
				if (list_load!= null) {
					int size=list_load.size();
					for (int i=0;i<size;i++) {
						LoadNoteEntity entity=new LoadNoteEntity();
						entity=list_load.get(i);
						// Drawing entries are copied as stored; text entries are escaped again on
						// the way out, matching how save writes them.
						if(entity.getType().equals("imgsvg")){
							str_xml.append("<imgsvg>").append(entity.getImgsvg()).append("</imgsvg>");
						}else{
							CharSequence str=entity.getStr();
							str_xml.append("<txt>").append(escape(str.toString())).append("</txt>");
						}
					}
				}
				//根据传递进来的内容，更新到笔记中去
				String copyContent = content.replaceAll("\u200b", "");
				Pattern p = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"
						+ DataUtil.SVG_KEY_END);
				Matcher m = p.matcher(copyContent);
				int index = 0;
				while (m.find()) {
					int pos = copyContent.indexOf(m.group());
					if (index < pos) {
						str_xml
								.append("<txt>").append(escape(copyContent
										.substring(index, pos))).append("</txt>");
					}
					index = pos + m.group().length();
					if (bitmapTables.get(m.group()) != null && bitmapTables.get(m.group()).imgSvg != null
							&& !"".equals(bitmapTables.get(m.group()).imgSvg)) {
						String strsvg = bitmapTables.get(m.group()).imgSvg;
						str_xml.append("<imgsvg>").append(strsvg).append("</imgsvg>");
					}
				}
				if (index < copyContent.length()) {
					str_xml.append("<txt>")
					.append(escape(copyContent.substring(index, copyContent.length())))
					.append("</txt>");
				}
				str_xml.append("</bitmaps>");
				// isok becomes the result of the rewrite, so a failed write returns false.
				isok = writeFile(path, str_xml.toString());
			} catch (FileNotFoundException e) {
				isok=false;
				e.printStackTrace();
			}
		}
		return isok;
	}
	//得到要更新的数据xml
	public static String getXmlString(String content,Hashtable<String, PageModelInfo> bitmapTables){
		// Builds the same bitmaps XML as save from the given content, without the ten-key
		// flushing, the plain text or any file or database write.
		StringBuilder str_xml = new StringBuilder();
		str_xml
				.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps>");
		//根据传递进来的内容，更新到笔记中去
		String copyContent = content.replaceAll("\u200b", "");
		Pattern p = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"
				+ DataUtil.SVG_KEY_END);
		Matcher m = p.matcher(copyContent);
		int index = 0;
		while (m.find()) {
			int pos = copyContent.indexOf(m.group());
			if (index < pos) {
				str_xml
						.append("<txt>").append(escape(copyContent
								.substring(index, pos))).append("</txt>");
			}
			index = pos + m.group().length();
			if (bitmapTables.get(m.group()) != null && bitmapTables.get(m.group()).imgSvg != null
					&& !"".equals(bitmapTables.get(m.group()).imgSvg)) {
				String strsvg = bitmapTables.get(m.group()).imgSvg;
				str_xml.append("<imgsvg>").append(strsvg).append("</imgsvg>");
			}
		}
		if (index < copyContent.length()) {
			str_xml.append("<txt>")
			.append(escape(copyContent.substring(index, copyContent.length())))
			.append("</txt>");
		}
		str_xml.append("</bitmaps>");
		return str_xml.toString();
	}
	//保存新建的笔记页面到数据库和缓存中
	public static NoteInfo saveNewPage(Context context,NoteBook noteBook,String userid,int width,int height,int viewHeight){
		// Creates a blank page with a random UUID id, a default title, background "0", last sync
		// version 0 and current version 1; the notebook's sub version rises by one before the row
		// is inserted.
		noteinfoDao=new NoteInfoDao(context);
		String time_str = MyDateAndTime.nowTimeStr();
		String noteinfoId = UUID.randomUUID().toString();
		noteInfo = new NoteInfo();
		noteInfo.setTitle("\u672a\u547d\u540d1");
		noteInfo.setNoteBookID(noteBook.getNoteBookID());
		noteInfo.setPageContent("");
		noteInfo.setPicPath(DataUtil.NOTE_PIC_NAME);
		noteInfo.setNoteID(noteinfoId);
		noteInfo.setCreateDate(time_str);
		noteInfo.setUserID(userid);
		noteInfo.setLastViewDate(time_str);
		noteInfo.setBackGround("0");
		noteInfo.setLastSynVer(0);
		noteInfo.setCurSynVer(1);
		noteInfo.setScreenWidth(width);
		noteInfo.setScreenHeight(height);
		noteInfo.setViewHeight(viewHeight);
		noteInfo.setLastModifyDate(time_str);
		noteBook.setSubCurSynVer(noteBook.getSubCurSynVer()+1);
		//更新数据库
		noteinfoDao.insertData(noteInfo,noteBook,"noteBookID");
		//更新笔记缓存文件
		// 更新前要插入的内容为空
		StringBuilder str_xml = new StringBuilder();
		str_xml
				.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps>");
		// The new page's word.xml holds an empty bitmaps root, so saveToOtherNote finds an
		// existing file to append to.
		str_xml.append("</bitmaps>");
		String path=FilePaths.NOTE+"/"+userid+"/"+noteBook.getNoteBookID()+"/"+noteinfoId;
		File f=new File(path);
		if (!f.exists()) {
			// mkdirs creates the user, notebook and page folders as needed, which save's
			// FileWriter relies on.
			f.mkdirs();
		}
		// 保存到本地
		savefile(FilePaths.NOTE+"/"+userid+"/"+noteBook.getNoteBookID()+"/"+noteinfoId+"/word.xml",  str_xml
				.toString());
		// The returned bean is also left in the shared noteInfo field.
		return noteInfo;
	}

}
