/*
 * Pairs a NoteBook with an int synFlag through plain getters and setters; neither field is
 * checked, and synFlag starts at 0.
 */
package com.solvatro.model;

import com.solvatro.entity.NoteBook;

public class NoteBookSynInfo {

	
	private NoteBook noteBook;
	
	private  int  synFlag;

	public NoteBook getNoteBook() {
		return noteBook;
	}

	public void setNoteBook(NoteBook noteBook) {
		this.noteBook = noteBook;
	}

	public int getSynFlag() {
		return synFlag;
	}

	public void setSynFlag(int synFlag) {
		this.synFlag = synFlag;
	}

	
}
