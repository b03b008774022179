/*
 * Records where one image in a note sits and how big it is, along with its scaled width, file path
 * and a show flag. Every value is stored exactly as given.
 */
package com.solvatro.entity;

/**
 * 说明:笔记中一张图片的位置和大小<br>
 */
public class DrawImg {
	/**
	 * These four are plain ints that nothing here keeps non-negative or ties to sfwidth. A caller
	 * that scales the image must set sfwidth itself, because it is never derived from width.
	 */
	private int x;
	private int y;
	private int width;
	private int height;
	/** 缩放后的宽度 */
	private int sfwidth;
	/** 图片路径 */
	private String path;
	/** 是否显示 */
	private boolean ishow;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** 缩放后的宽度 */
	public int getSfwidth() {
		return sfwidth;
	}

	/** 缩放后的宽度 */
	public void setSfwidth(int sfwidth) {
		this.sfwidth = sfwidth;
	}

	/** 图片路径 */
	public String getPath() {
		return path;
	}

	/** 图片路径 */
	public void setPath(String path) {
		this.path = path;
	}

	/** 是否显示 */
	public void setIshow(boolean ishow) {
		this.ishow = ishow;
	}
}
