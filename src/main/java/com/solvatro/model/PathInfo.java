/*
 * Saves doodle strokes and restores them. Each stroke is stored as a list of points plus its
 * colour, width and flags, and the whole object is written with Java serialization to
 * tuya.pathinfo in a note folder. The usual order is create, then add for each stroke, then save;
 * on reading back it is load, then transfer(scale), which rebuilds a Path and Paint per stroke.
 */
package com.solvatro.model;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvatro.entity.TuYaStackEntity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 涂鸦的保存对象,每一笔存为一组点和画笔属性,序列化到笔记目录的tuya.pathinfo
 */
public class PathInfo implements Serializable {
	/** 所有笔画,下标就是笔画的index */
	public List<SerPath> mSerPaths;

	/** 开始记录笔画 */
	public void create() {
		// Only builds the list when it is still null. Calling it again keeps the strokes already
		// recorded, and add relies on it having run first.
		if (mSerPaths == null) {
			mSerPaths = new ArrayList<SerPath>();
		}
	}

	/**
	 * 记录一笔
	 * 
	 * @param points
	 *            笔画经过的点
	 * @param color
	 *            画笔颜色
	 * @param width
	 *            画笔宽度
	 * @param state
	 *            1:隐藏(已撤销);2:显示
	 * @param index
	 *            第几笔
	 * @param position
	 *            所在屏的位置
	 * @param isClear
	 *            是否是橡皮擦
	 */
	public void add(List<SerPointser> points, int color, float width,
			int state, int index, int position, boolean huiFu, boolean isClear) {
		// Appends to mSerPaths, which create must have made non-null. The index argument is saved
		// but does not choose the slot, because strokes always go to the end of the list.
		SerPath serPath = new SerPath();
		serPath.points = points;
		serPath.color = color;
		serPath.width = width;
		serPath.state = state;
		serPath.index = index;
		serPath.position = position;
		serPath.huiFu = huiFu;
		serPath.isClear = isClear;
		mSerPaths.add(serPath);
	}

	/** 保存到笔记目录下的tuya.pathinfo(TuYa.save传入的是笔记目录) */
	public void save(String dir) {
		// Writes to dir + "/tuya.pathinfo", replacing any earlier file. An IOException is printed
		// and swallowed, so the caller cannot tell that the save failed.
		try (ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(dir + "/tuya.pathinfo"))) {
			out.writeObject(this);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 从文件读出 */
	public static PathInfo load(String file) {
		// Starts from a fresh PathInfo so a failed read still returns an object. That object's
		// mSerPaths is null, and transfer then gives an empty map.
		PathInfo pathInfo = new PathInfo();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					file))) {
			// Any failure lands in the catch and leaves the empty default, including a missing
			// file, a read error or a stored object of the wrong class.
			pathInfo = (PathInfo) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pathInfo;
	}

	/**
	 * 把保存的笔画还原成可以画的Path和Paint
	 * 
	 * @param scale
	 *            缩放比例
	 * @return 以笔画index为key的笔画集合
	 */
	public Hashtable<Integer, TuYaStackEntity> transfer(float scale) {
		// The map is keyed by list position i, not by the saved index field, and the entity's
		// index is also set to i.
		Hashtable<Integer, TuYaStackEntity> list = new Hashtable<Integer, TuYaStackEntity>();
		if (mSerPaths == null) {
			return list;
		}
		for (int i = 0; i < mSerPaths.size(); i++) {
			SerPath serPath = mSerPaths.get(i);
			Path path = new Path();
			// Each point is multiplied by scale. With points (10,20) and (30,40) at scale 2, the
			// path is moveTo(20,40) followed by quadTo(20,40,60,80). A stroke with no points gives
			// an empty Path.
			for (int j = 0; j < serPath.points.size(); j++) {
				SerPointser p = serPath.points.get(j);
				if (j == 0) {
					path.moveTo(p.x * scale, p.y * scale);
				} else {
					// 与TuYa画线一致:上一个点做控制点,当前点做终点
					SerPointser last = serPath.points.get(j - 1);
					path.quadTo(last.x * scale, last.y * scale, p.x * scale, p.y
							* scale);
				}
			}
			Paint paint = new Paint();
			paint.setColor(serPath.color);
			if (serPath.isClear) {
				// DST_OUT makes the stroke erase whatever is already drawn under it instead of
				// adding colour.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			}
			paint.setAntiAlias(true);
			// The width scales with the points, so a width of 3 at scale 2 draws 6 pixels wide.
			// Round joins and caps smooth the stroke ends.
			paint.setStrokeWidth(serPath.width * scale);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setDither(true);
			list.put(i, new TuYaStackEntity(path, paint, serPath.position,
					serPath.state, i, serPath.huiFu, serPath.isClear));
		}
		return list;
	}

	/** 保存的一笔 */
	public static class SerPath implements Serializable {
		/**
		 * Each stroke keeps its own point list in drawing order. The first point is the starting
		 * point and each later point ends one segment.
		 */
		public List<SerPointser> points;
		public int color;
		public float width;
		/** 1:隐藏(已撤销);2:显示 */
		public int state;
		public int index;
		public int position;
		public boolean huiFu;
		public boolean isClear;
	}
}
