/*
 * Holds one drawable doodle stroke: its Path and Paint, the screen position it belongs to, whether
 * it is hidden by undo, its stroke number, and whether it is an eraser stroke. Only the path,
 * paint, state and index can be read back, and only state can change after construction.
 */
package com.solvatro.entity;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * 说明:涂鸦的一笔,见view.TuYa<br>
 */
public class TuYaStackEntity {
	private Path path;
	private Paint paint;
	/** 所在屏的位置 */
	private int position;
	/** 1:隐藏(已撤销);2:显示 */
	private int state;
	/** 第几笔 */
	private int index;
	/** 是否是撤销/恢复出来的 */
	private boolean huiFu;
	/** 是否是橡皮擦 */
	private boolean isClear;

	public TuYaStackEntity() {
	}

	/**
	 * Keeps the given Path and Paint objects themselves rather than copies, so later changes to
	 * them show up in this stroke.
	 */
	public TuYaStackEntity(Path path, Paint paint, int position, int state,
			int index, boolean huiFu, boolean isClear) {
		this.path = path;
		this.paint = paint;
		this.position = position;
		this.state = state;
		this.index = index;
		this.huiFu = huiFu;
		this.isClear = isClear;
	}

	public Path getPath() {
		return path;
	}

	public Paint getPaint() {
		return paint;
	}

	/** 1:隐藏(已撤销);2:显示 */
	public int getState() {
		return state;
	}

	/** 1:隐藏(已撤销);2:显示 */
	public void setState(int state) {
		this.state = state;
	}

	/** 第几笔 */
	public int getIndex() {
		return index;
	}
}
