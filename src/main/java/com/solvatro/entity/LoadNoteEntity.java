package com.solvatro.entity;

/**
 * 说明:笔记xml中的一段内容,手写(imgsvg)或文字(soft)<br>
 */
public class LoadNoteEntity {
	/** 类型:imgsvg 手写;soft 文字 */
	private String type;
	/** 手写字的标志 */
	private String flag;
	/** 手写字的宽 */
	private float width;
	/** 手写字的高 */
	private float height;
	/** 手写字的svg */
	private StringBuilder imgsvg;
	/** 文字内容 */
	private CharSequence str;

	/** 类型:imgsvg 手写;soft 文字 */
	public String getType() {
		return type;
	}

	/** 类型:imgsvg 手写;soft 文字 */
	public void setType(String type) {
		this.type = type;
	}

	/** 手写字的标志 */
	public String getFlag() {
		return flag;
	}

	/** 手写字的标志 */
	public void setFlag(String flag) {
		this.flag = flag;
	}

	/** 手写字的宽 */
	public float getWidth() {
		return width;
	}

	/** 手写字的宽 */
	public void setWidth(float width) {
		this.width = width;
	}

	/** 手写字的高 */
	public float getHeight() {
		return height;
	}

	/** 手写字的高 */
	public void setHeight(float height) {
		this.height = height;
	}

	/** 手写字的svg */
	public StringBuilder getImgsvg() {
		return imgsvg;
	}

	/** 手写字的svg */
	public void setImgsvg(StringBuilder imgsvg) {
		this.imgsvg = imgsvg;
	}

	/** 文字内容 */
	public CharSequence getStr() {
		return str;
	}

	/** 文字内容 */
	public void setStr(CharSequence str) {
		this.str = str;
	}
}
