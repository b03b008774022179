/*
 * A drawing view that records finger strokes into an offscreen ARGB_4444 bitmap, shown scaled by
 * tuyascale and scrolled vertically. init must run first: it sets up the paint, the stroke table,
 * the bitmap and its canvas, then replays strokes saved at the given path. Each finished stroke is
 * drawn into the bitmap and kept twice: as a Path/Paint copy in list_path and as points in
 * PathInfo for saving. chexiao and huifu flip a stroke's state, then rebuild a blank bitmap and
 * replay every stroke whose state is not 1. The bitmap grows by 300 px when a stroke ends at the
 * visible bottom edge.
 */
package com.solvatro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.solvatro.entity.TuYaStackEntity;
import com.solvatro.model.PathInfo;
import com.solvatro.model.SerPointser;
import com.solvatro.util.StaticUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TuYa extends View {
	private int tuyaheight;
	private float cur_x, cur_y;
	private Canvas canvas;
	private Path path;
	private Paint paint;
	private PathInfo mPathInfo;
	/**
	 * Strokes keyed by sequence number from 0. draw and isHaveTuYa read keys 0 to size-1, so keys
	 * must stay contiguous. State 1 hides a stroke, and huifu sets state 2.
	 */
	private Hashtable<Integer, TuYaStackEntity> list_path;
	private List<SerPointser> mPoints;
	private Bitmap bitmap = null;
	private int scrolly, h;
	private static final int MAXLENTH = 4000;
	private TuYaViewChangeListener tuyaViewChangeListener = null;
	private boolean draw = false, isdraw = true;
	/**
	 * Key of the stroke that chexiao would hide next; huifu moves it forward.
	 */
	private int indexchexiao;
	private int positionscreen = 0, numpath = 0;
	private TuYaStackEntity stack;
	private String type = "";
	public boolean isclearpaint = false;
	private int color = Color.RED;
	public boolean issave = true;
	private float scale = 1.0f;
	/**
	 * Number of strokes loaded from file. chexiao stops at this key, so loaded strokes cannot be
	 * hidden.
	 */
	private int oldsize = 0;
	private boolean isPointerDown = false;
	@SuppressLint("NewApi")
	private LruCache<String, Bitmap> lrucache = new LruCache<String, Bitmap>(100);
	private float tuyascale = 1.0f;
	private Context context;
	private int w;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In eraser mode the live path goes straight into the offscreen bitmap, because DST_OUT
		// only clears pixels there. Otherwise it is only a screen preview until ACTION_UP commits
		// it.
		if (bitmap != null && isdraw) {
			canvas.scale(tuyascale, tuyascale);
			canvas.drawBitmap(bitmap, 0, 0, null);
			if (isclearpaint) {
				this.canvas.drawPath(path, paint);
			} else {
				canvas.drawPath(path, paint);
			}
			// draw() leaves path pointing at the last replayed stored stroke. Replacing it here
			// stops that stroke from being treated as the live preview on later frames.
			if (draw) {
				this.invalidate();
				path = new Path();
				type = "";
				draw = false;
			}
		}
	}

	public TuYa(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		SharedPreferences sp = context.getSharedPreferences(StaticUtil.SCREEN_SP,
				Context.MODE_PRIVATE);

		// Bitmap width, read from the screen preferences, falling back to 900 px.
		this.w = sp.getInt(StaticUtil.SCREEN_WIDTH, 900);
	}

	public boolean isIssave() {
		return issave;
	}

	public void setIssave(boolean issave) {
		this.issave = issave;
	}

	@SuppressLint("NewApi")
	public void init(int height, String url, float scale, int last_viewheight) {
		try {
			this.scale = scale;
			if (last_viewheight < 0) {
				h = height;
			} else {
				h = (int) (last_viewheight * scale) + 1;
			}
			mPathInfo = new PathInfo();
			enderaser();
			path = new Path();
			list_path = new Hashtable<Integer, TuYaStackEntity>();
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			lrucache.put("tuya", bitmap);
			canvas = new Canvas(lrucache.get("tuya"));
			canvas.drawBitmap(lrucache.get("tuya"), 0, 0, null);

			ViewTreeObserver vto = this.getViewTreeObserver();
			// Keeps tuyaheight equal to the view's measured height, which the bottom-edge growth
			// test uses.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					tuyaheight = TuYa.this.getMeasuredHeight();
				}
			});
			load(url);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public void setIsDraw(boolean flag) {
		this.isdraw = flag;
	}

	@SuppressLint("NewApi")
	public boolean onResume(int height, int scrolly) {
		if (h != height) {
			try {
				if (!lrucache.get("tuya").isRecycled()) {
					lrucache.get("tuya").recycle();
					System.gc();
				}
				h = height;
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
				lrucache.put("tuya", bitmap);
				canvas = new Canvas(lrucache.get("tuya"));
				canvas.drawBitmap(lrucache.get("tuya"), 0, 0, null);
				draw();
				setScrollY(scrolly);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public void setPaintColor(int color) {
		this.color = color;
		paint.setColor(color);
	}

	public void addTuYaViewChangeListener(
			TuYaViewChangeListener tuyaViewChangeListener) {
		this.tuyaViewChangeListener = tuyaViewChangeListener;
	}

	public void tuYaScale(float s) {
		// The factor multiplies the current scale: 1.0, then ×2, then ×0.5 gives 1.0 again.
		tuyascale = tuyascale * s;
		invalidate();
	}

	public float getTuYaScale() {
		return tuyascale;
	}

	public void setTuYaScale(float tuyascale) {
		this.tuyascale = tuyascale;
	}

	public void setIsScale(boolean isscalev) {
		this.isPointerDown = isscalev;
	}

	float lastmovex = 0;
	float lastmovey = 0;

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Screen to bitmap coordinates: divide by the zoom, then add the scroll, also divided by
		// it. At zoom 2, a touch at y 400 with scrollY 600 maps to 200 + 300 = 500.
		float x = event.getX() / tuyascale;
		float y = event.getY() / tuyascale;
		// The paint is rebuilt on every event: width 10 with DST_OUT for the eraser, width 4 in
		// the current colour otherwise.
		if (!isclearpaint) {
			enderaser();
		} else {
			starteraser();
		}
		int topscrolly = (int) (this.getScrollY() / tuyascale);
		int leftscrolly = (int) (this.getScrollX() / tuyascale);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			isPointerDown = false;
			path = new Path();
			tuyaheight = this.getMeasuredHeight();

			cur_x = leftscrolly + x;
			cur_y = topscrolly + y;
			path.moveTo(cur_x, cur_y);
			if (mPathInfo != null) {
				mPoints = new ArrayList<SerPointser>();
				mPoints.add(new SerPointser(cur_x, cur_y));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isPointerDown) {
				float mx = cur_x - x;
				float my = cur_y - y;
				// Counts moves whose offset from the previous point changed. ACTION_UP keeps the
				// stroke only if this count exceeds 1, so taps and one-step touches are dropped.
				if (mx != lastmovex || my != lastmovey) {
					isfirstmove++;
					ismove = true;
				}
				if (mPathInfo != null) {
					mPoints.add(new SerPointser(cur_x, cur_y));
				}
				lastmovex = mx;
				lastmovey = my;
				// Uses the previous point as the control point and the new point as the end point.
				path.quadTo(cur_x, cur_y, leftscrolly + x, topscrolly + y);
				cur_x = leftscrolly + x;
				cur_y = topscrolly + y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!isPointerDown) {
				if (mPathInfo != null && ismove)
					mPoints.add(new SerPointser(cur_x, cur_y));
				if (isfirstmove > 1 && ismove) {
					mPathInfo.create();
					mPathInfo.add(mPoints, paint.getColor(),
							paint.getStrokeWidth(), 0, numpath,
							positionscreen, false, isclearpaint);
					this.canvas.drawPath(path, paint);
					// Copies are stored because path is reset just below and paint is replaced on
					// the next event.
					list_path.put(numpath, new TuYaStackEntity(new Path(path),
							new Paint(paint), positionscreen, 0, numpath,
							false, isclearpaint));
					indexchexiao = numpath;
					numpath++;
					issave = false;
					path.reset();
					// grow the drawing area when a stroke ends near the bottom edge
					if (y > tuyaheight - 50
							&& Math.abs(tuyaheight + this.getScrollY()
									- this.canvas.getHeight()) <= 5
							&& !isclearpaint) {
						h += 300;
						creatbitmap();
						setScrollY(this.getScrollY());
						draw();
						if (tuyaViewChangeListener != null) {
							tuyaViewChangeListener
									.viewHeightChange(this.canvas.getHeight());
						}
					}
				}
				// Per-gesture counters are cleared whether or not a stroke was kept.
				ismove = false;
				isfirstmove = 0;
				lastmovex = 0;
				lastmovey = 0;
			}
			break;
		// A second finger blocks ACTION_MOVE and ACTION_UP handling until the next ACTION_DOWN;
		// the case falls through to the break.
		case MotionEvent.ACTION_POINTER_1_DOWN:
			this.isPointerDown = true;
		default:
			break;
		}
		this.invalidate();
		return true;
	}

	public int getDrawHeight() {
		return this.canvas.getHeight();
	}

	public void chexiao() {
		// After a load, indexchexiao equals size, so nothing happens until a new stroke exists.
		// With 3 loaded strokes, new stroke 3 can be hidden, then the index drops to 2, which is
		// below oldsize, and it stops.
		if (indexchexiao > -1 && list_path.size() > indexchexiao
				&& indexchexiao >= oldsize) {
			type = "chexiao";
			change();
			indexchexiao--;
		}
	}

	public void huifu() {
		// Moves forward, at most to the last key.
		if (indexchexiao < list_path.size() - 1) {
			type = "huifu";
			indexchexiao++;
			change();
		}
	}

	@SuppressLint("NewApi")
	private void change() {
		stack = new TuYaStackEntity();
		stack = list_path.get(indexchexiao);
		int state = stack.getState();
		int index = stack.getIndex();
		if (index <= list_path.size()) {
			if ("huifu".equals(type)) {
				changestate(index, 2);
			} else {
				changestate(index, 1);
			}
			// 撤销/恢复也改了笔画,下次保存要写出
			issave = false;

			creatbitmap();
			draw();
			if (tuyaViewChangeListener != null) {
				tuyaViewChangeListener.viewHeightChange(this.canvas.getHeight());
			}
			this.invalidate();
		}
	}

	@SuppressLint("NewApi")
	private void creatbitmap() {
		// Recycles the current bitmap and makes a blank w × h one. Callers replay the strokes
		// afterwards with draw().
		lrucache.get("tuya").recycle();
		System.gc();
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		lrucache.put("tuya", bitmap);
		canvas = new Canvas(lrucache.get("tuya"));
		canvas.drawBitmap(lrucache.get("tuya"), 0, 0, null);
		this.invalidate();
	}

	private void changestate(int index, int state) {
		try {
			// Updates the view entry and the saved record under the same index, so the two must
			// stay aligned. Any exception is ignored.
			list_path.get(index).setState(state);
			mPathInfo.mSerPaths.get(index).state = state;
		} catch (Exception e) {
		}
	}

	public void clearn() {
		// Sets issave to false so that the emptied drawing is written on the next save.
		issave = false;
		creatbitmap();
		mPathInfo = new PathInfo();
		list_path.clear();
		numpath = 0;
		oldsize = 0;
		indexchexiao = 0;
		path.reset();
		this.invalidate();
	}

	public void starteraser() {
		this.isclearpaint = true;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		// DST_OUT clears the bitmap's alpha wherever the stroke passes, so only the paint's alpha
		// matters, not its colour.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(10);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);
	}

	public void enderaser() {
		this.isclearpaint = false;
		paint = new Paint();
		paint.setColor(color);
		paint.setXfermode(null);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(4);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);
	}

	private void checkpointpos(float y) {
		if (y <= tuyaheight) {
			positionscreen = 0;
		} else {
			positionscreen = (int) ((y - tuyaheight) / 300) + 1;
		}
	}

	@SuppressLint("NewApi")
	public void tuyaclear() {
		// Rebuilds the bitmap, scrolls to the top and replays the strokes.
		creatbitmap();
		setScrollY(0);
		draw();
		this.invalidate();
	}

	public void draw() {
		// Setting the draw flag makes the next onDraw discard the path reference left by this
		// loop.
		draw = true;
		for (int i = 0; i < list_path.size(); i++) {
			if (list_path.get(i).getState() != 1) {
				path = new Path();
				paint = new Paint();
				paint = new Paint(list_path.get(i).getPaint());
				path = list_path.get(i).getPath();
				this.canvas.drawPath(path, paint);
			}
		}
		this.invalidate();
	}

	public void save(String path) {
		// Writes only after a stroke, a state change or a clear has set issave to false.
		if (mPathInfo != null && !issave) {
			mPathInfo.save(path);
		}
	}

	public int isHaveTuYa() {
		// Returns 1 if any stroke is not hidden, and 0 otherwise, including when there are no
		// strokes.
		for (int index = 0; index < list_path.size(); index++) {
			if (list_path.get(index).getState() != 1) {
				return 1;
			}
		}
		return 0;
	}

	public void load(String path) {
		// Loaded strokes are converted with the current scale. numpath continues after them so new
		// strokes never overwrite a loaded key. When the file is missing, any existing PathInfo is
		// kept.
		File f = new File(path);
		if (f.exists()) {
			mPathInfo = PathInfo.load(path);
			list_path = mPathInfo.transfer(scale);
			if (list_path.size() != 0) {
				numpath = list_path.size();
				indexchexiao = numpath;
			}
			oldsize = list_path.size();
			draw();
		} else if (mPathInfo == null) {
			mPathInfo = new PathInfo();
		}
	}

	/**
	 * viewHeightChange receives the bitmap height after a growth or a state change.
	 */
	public interface TuYaViewChangeListener {
		void viewHeightChange(int height);

		void zoomView(float scale);
	}

	int isfirstmove = 0;
	boolean ismove = false;

	@SuppressLint("NewApi")
	public void onClose() {
		try {
			if (lrucache != null && lrucache.get("tuya") != null) {
				lrucache.get("tuya").recycle();
				this.lrucache = null;
				System.gc();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
