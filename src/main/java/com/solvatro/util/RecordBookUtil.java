/*
 * Creates a user's default notebooks from five localized names loaded in the constructor, skipping
 * any name NoteBookDao already finds for that user. createDefaultRecordBooksNoSyn adds the missing
 * books straight away, while createDefaultRecordBooks only builds them with random UUIDs and
 * display order, leaving insertDefaultRecordBooks to write such a list through initNoteBook.
 */
package com.solvatro.util;

import android.content.Context;

import com.solvatro.dao.NoteBookDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.User;
import com.solvatro.note.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * @description 添加默认账本至数据库
 */
public class RecordBookUtil {
	/**
	 * This order sets the showIndex values assigned in createDefaultRecordBooks.
	 */
	private List<String> RECORD_BOOKS = new ArrayList<String>();
	private NoteBookDao noteBookDao;
	public RecordBookUtil(Context context){
		RECORD_BOOKS.add(context.getResources().getString(R.string.RecordBookUtil_default));
		RECORD_BOOKS.add(context.getResources().getString(R.string.RecordBookUtil_instruction));
		RECORD_BOOKS.add(context.getResources().getString(R.string.RecordBookUtil_work));
		RECORD_BOOKS.add(context.getResources().getString(R.string.RecordBookUtil_life));
		RECORD_BOOKS.add(context.getResources().getString(R.string.RecordBookUtil_journey));
		noteBookDao = new NoteBookDao(context);
	}
	
	public void createDefaultRecordBooksNoSyn(Context context,User loginUser) {
		// Unlike createDefaultRecordBooks, no ID or showIndex is set on these books.
		for(String name : RECORD_BOOKS) {
			NoteBook noteBook = noteBookDao.getNoteBookByName(name, loginUser.getUserID());
			if(noteBook == null){
				noteBook = new NoteBook();
				noteBook.setNoteBookName(name);
				noteBook.setUserID(loginUser.getUserID());
				noteBookDao.add(noteBook);
			}
		}
	}
	
	/**
	 * 创建默认账本
	 * @param context
	 * @param loginUser
	 */
	public List<NoteBook> createDefaultRecordBooks(Context context,
			User loginUser) {
		List<NoteBook> noteBooks = new ArrayList<NoteBook>();
		// Counts only books created in this call: if the first two names already exist, the third
		// gets 0.
		int showIndex = 0;
		for(String name : RECORD_BOOKS) {
			NoteBook noteBook = noteBookDao.getNoteBookByName(name, loginUser.getUserID());
			if(noteBook == null){
				noteBook = new NoteBook();
				noteBook.setNoteBookID(UUID.randomUUID().toString());
				noteBook.setNoteBookName(name);
				noteBook.setUserID(loginUser.getUserID());
				noteBook.setShowIndex(showIndex++);
				noteBooks.add(noteBook);
			}
		}
		return noteBooks;
	}
	/**
	 * 插入默认账本
	 * @param noteBooks
	 */
	public void insertDefaultRecordBooks(List<NoteBook> noteBooks) {
		// No existence check is repeated here.
		for(NoteBook noteBook : noteBooks) {
			noteBookDao.initNoteBook(noteBook);
		}
	}
}
