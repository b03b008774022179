/*
 * Holds four ints and one float, descent, each starting at 0 and passed through plain getters and
 * setters. Unlike most entities here it does not extend BaseBean, so it has neither the table name
 * constants nor Serializable.
 */
package com.solvatro.entity;

public class NoteTextSizeInfo {
	private int fmascent = 0;
	private int fmdescent = 0;
	private int fmtop = 0;
	private int fmbottom = 0;
	private float descent = 0;

	public int getFmascent() {
		return fmascent;
	}

	public void setFmascent(int fmascent) {
		this.fmascent = fmascent;
	}

	public int getFmdescent() {
		return fmdescent;
	}

	public void setFmdescent(int fmdescent) {
		this.fmdescent = fmdescent;
	}

	public int getFmtop() {
		return fmtop;
	}

	public void setFmtop(int fmtop) {
		this.fmtop = fmtop;
	}

	public int getFmbottom() {
		return fmbottom;
	}

	public void setFmbottom(int fmbottom) {
		this.fmbottom = fmbottom;
	}

	public float getDescent() {
		return descent;
	}

	public void setDescent(float descent) {
		this.descent = descent;
	}

}
