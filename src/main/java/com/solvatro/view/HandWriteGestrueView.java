/*
 * Captures finger handwriting on a gesture overlay and hands finished characters to a listener as
 * Gesture objects, with either per-gesture offsets or rectangles. init reads the layout mode from
 * shared preferences: 0 splits the view into four quadrants, 1 into a three-by-three grid, 3 into
 * three horizontal bands, and any other value (2 by default) uses a box that grows around the
 * strokes. The overlay listener tracks areas and bounds while a stroke is drawn. On stroke end it
 * posts HandWriteEnded after 500 ms, or ClearGesture after 10 ms for a short tap. The runnables
 * report through fromGestureToBitmap and finishedHandWrite, then revityDate resets the shared
 * per-cell lists and bounds.
 */
package com.solvatro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.solvatro.util.StaticUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The GestureOverlayView superclass collects the stroke path and raises the start, move and end
 * callbacks; this class adds the per-cell bookkeeping on top of those callbacks.
 */
public class HandWriteGestrueView extends GestureOverlayView {
	/**
	 * Last stroke of the overlay gesture, taken in onGestureEnded and split into cells by
	 * booleanPathRectF.
	 */
	private GestureStroke gs;
	/**
	 * Touch-down position of the stroke being started; gestureMethod and putGestureIntoText use it
	 * to find the area and to seed a fresh path.
	 */
	public float ges_cursor_x;
	public float ges_cursor_y;
	/**
	 * Overlay gesture as last seen in onGesture or onGestureEnded; the delayed runnables read it
	 * after the stroke has ended.
	 */
	private Gesture ges;
	private HandWriteGestrueViewListener mHandWriteGestrueViewListener;
	public Paint mGesturePaint;
	/**
	 * Posts the end-of-writing runnables; gestureMethod removes a pending HandWriteEnded when a
	 * new stroke starts within the delay, so several strokes join into one character.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Single runnable instances are kept so that removeCallbacks can find and cancel the same
	 * objects that were posted.
	 */
	private HandWriteEnded handWriteEnded = new HandWriteEnded();
	private ClearGesture clearGesture = new ClearGesture();
	private OverlayMessage overlayMesage;
	/**
	 * When false, runcleanGustrue neither reports nor resets, and onGestureEnded skips the
	 * per-cell split.
	 */
	public boolean writeModel = true;
	public float matrix = 1f;

	/**
	 * Cell width in pixels: half the view width in mode 0 and a third of it in mode 1; zero until
	 * initRectF, initRectF9 or onGestureEnded sets it.
	 */
	private int width_line = 0;
	/**
	 * Cell height, derived like width_line; runcleanGustrue and ClearGesture compare gesture
	 * bounds against a quarter of it.
	 */
	private int height_line = 0;

	/** the dynamic hangdraw box */
	private final static float MAX_DYNASIZE = 65f;
	/**
	 * Ordered area codes that received stroke points; fromGestureToBitmap walks it to choose and
	 * order the reported gestures, and adds its own higher codes for cells reached only by
	 * crossing points.
	 */
	private ArrayList<Integer> gesList = new ArrayList<Integer>();
	/**
	 * True once a second finger has turned the current stroke into a zoom; onGestureEnded then
	 * clears the overlay instead of recording the stroke.
	 */
	private boolean controlSize = false;

	/**
	 * Device display width from DisplayMetrics rather than the view width; it picks strokwidth and
	 * gives one corner of the centre-right clip path.
	 */
	private int screenWidth;
	/**
	 * Gestures gathered for one report; fromGestureToBitmap empties and refills it on every call.
	 */
	private List<Gesture> listGesture = new ArrayList<Gesture>();
	/**
	 * Per-gesture x offsets appended by toMoveGesture; the call to toMoveGesture comes just before
	 * each listGesture.add, so index i of listX, listY and listGesture belong together.
	 */
	private List<Float> listX = new ArrayList<Float>();
	private List<Float> listY = new ArrayList<Float>();
	boolean isHTC = false;
	boolean recordFlag = false;
	boolean photoflag = false;
	/**
	 * Number of onGesture calls in the current stroke; a second pointer is treated as a zoom only
	 * while this stays below 20.
	 */
	private int pointCount = 0;
	/**
	 * True from stroke start until the character is reported or a tap is detected; ClearGesture
	 * does nothing while it is set.
	 */
	public boolean iswriteing = false;
	/**
	 * When false, all three overlay callbacks ignore input and draw() does not repaint the
	 * gesture.
	 */
	public boolean draw = true;
	/**
	 * Cleared on every move and set again by runcleanGustrue and ClearGesture.
	 */
	public boolean isselect = true;
	/**
	 * Area of the latest move point; draw uses it to choose the clip path.
	 */
	int currAreaChange = 0;
	/**
	 * Current and previous area during a stroke; booleanPath turns each change between them into a
	 * crossing entry.
	 */
	int currAreaq = 0;
	int oldAreaq = 0;
	/**
	 * Crossing entries written as "entered,left" area numbers for the current stroke;
	 * booleanPathRectF reads them only when there is at most one entry.
	 */
	private ArrayList<String> gesListArea = new ArrayList<String>();
	/**
	 * Areas that earlier strokes of the current character have left; gestureMethod treats touching
	 * down in one of them again as the start of a new character.
	 */
	private List<Integer> gesListl = new ArrayList<Integer>();
	/**
	 * Area of the current stroke's touch-down and of the previous one, maintained by gesListl.
	 */
	private int currArea = 0;
	private int oldArea = 0;
	/**
	 * Dashed paint for the main guide lines; m1Paint draws the secondary lines with the same dash
	 * effect.
	 */
	Paint mpaint = new Paint();
	Paint m1Paint = new Paint();
	/**
	 * Dash of 5 px on and 5 px off, starting one pixel into the pattern.
	 */
	PathEffect effect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
	public boolean isdrawline = true;
	/**
	 * Layout mode loaded by init; every branch in the class switches on it, so changing it
	 * requires setGestureNum to reallocate the matching fields.
	 */
	private int gestureNum = 0;
	/**
	 * Only value 0 draws the two extra horizontal lines in mode 0.
	 */
	private int gestureLine = 0;
	/**
	 * Stroke width chosen from the screen width in init; updateXY also uses it as horizontal
	 * padding for the band rectangle.
	 */
	public float strokwidth;
	/**
	 * Horizontal tolerance in dynamic mode, a sixth of the view width; a new stroke starting
	 * farther than this beyond the character's x range starts a new character.
	 */
	private float dynaSize = 0;
	/**
	 * Base size from the listener registration; changeRectFDynamic derives all minimum box sizes
	 * from it.
	 */
	private int lineHeight = 0;

	/**
	 * Bounds of the current character in dynamic mode; zero means not set yet, and revityDate
	 * returns them to zero after each report.
	 */
	private float maxX = 0;
	private float minX = 0;
	private float maxY = 0;
	private float minY = 0;
	private boolean isReload = false;
	private Context context;

	/**
	 * Band mode: true after runcleanGustrue, so the next stroke starts a fresh rectangle without
	 * storing the old one again.
	 */
	protected boolean writeFinished;

	/**
	 * Band mode: per-stroke decision whether the current rectangle is closed and a new one begun.
	 */
	protected boolean newStartWriting = true;

	/**
	 * Band mode: set once a stroke touches more than one band, which stops updateXY from growing
	 * the rectangle for that stroke.
	 */
	protected boolean crossRegion = false;

	/**
	 * 11.init Path,1.reset Path
	 */
	public int pathFlag = 11;

	/**
	 * Distance between the two fingers at the latest point and at the last accepted zoom step.
	 */
	float lengthEnd;
	float lengthStart;
	/**
	 * Clip paths for the four quadrants, each traced around the three quadrants other than the one
	 * being written.
	 */
	Path pathltp = new Path();
	Path pathrtp = new Path();
	Path pathlbp = new Path();
	Path pathrbp = new Path();
	/**
	 * Points of the current run inside each quadrant; a run is flushed into that quadrant's
	 * gesture as one stroke as soon as the stroke moves to another quadrant.
	 */
	ArrayList<GesturePoint> left_top_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> right_top_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> left_bottom_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> right_bottom_points = new ArrayList<GesturePoint>();
	/**
	 * Collect the non-empty crossing-point lists after each split; revityDate empties them.
	 */
	private List listltpPoints = new ArrayList();
	private List listrtpPoints = new ArrayList();
	private List listlbpPoints = new ArrayList();
	private List listrbpPoints = new ArrayList();

	/**
	 * Points of a quadrant that the stroke entered through its single recorded crossing; they are
	 * also added to the normal run so they still become strokes.
	 */
	ArrayList<GesturePoint> left_top_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> right_top_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> left_bottom_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> right_bottom_hpoints = new ArrayList<GesturePoint>();

	/**
	 * Nine-cell counterparts of the quadrant run lists, flushed the same way.
	 */
	ArrayList<GesturePoint> top_left_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> top_center_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> top_right_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> center_left_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> center_center_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> center_right_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> bottom_left_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> bottom_center_points = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> bottom_right_points = new ArrayList<GesturePoint>();
	private List listtplPoints = new ArrayList();
	private List listtpcPoints = new ArrayList();
	private List listtprPoints = new ArrayList();
	private List listcplPoints = new ArrayList();
	private List listcpcPoints = new ArrayList();
	private List listcprPoints = new ArrayList();
	private List listbplPoints = new ArrayList();
	private List listbpcPoints = new ArrayList();
	private List listbprPoints = new ArrayList();
	/**
	 * Nine-cell counterparts of the crossing-point lists; fromGestureToBitmap clears them after
	 * each report.
	 */
	ArrayList<GesturePoint> top_left_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> top_center_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> top_right_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> center_left_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> center_center_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> center_right_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> bottom_left_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> bottom_center_hpoints = new ArrayList<GesturePoint>();
	ArrayList<GesturePoint> bottom_right_hpoints = new ArrayList<GesturePoint>();

	/**
	 * Run and crossing lists for the dynamic box, flushed into dyna_ges_frist.
	 */
	ArrayList<GesturePoint> dynmic_points_frist = new ArrayList<GesturePoint>();
	private List listdynaFristPoints = new ArrayList();
	ArrayList<GesturePoint> dynmic_hpoints_frist = new ArrayList<GesturePoint>();

	/**
	 * Clip paths for the nine cells, each tracing the view outline with a notch around the cell
	 * being written.
	 */
	Path pathtopleft = new Path();
	Path pathtopcenter = new Path();
	Path pathtopright = new Path();
	Path pathcenterleft = new Path();
	Path pathcentercenter = new Path();
	Path pathcenterright = new Path();
	Path pathbottomleft = new Path();
	Path pathbottomcenter = new Path();
	Path pathbottomright = new Path();
	/**
	 * Clip path for dynamic mode; Pathdyna leaves it empty.
	 */
	Path pathdyna = new Path();
	/**
	 * Per-quadrant gestures built from split strokes; only allocated by init when the mode is 0.
	 */
	private Gesture left_top_ges;
	private Gesture right_top_ges;
	private Gesture left_bottom_ges;
	private Gesture right_bottom_ges;
	/**
	 * Quadrant rectangles used for hit testing, built by initRectF.
	 */
	private RectF left_top;
	private RectF right_top;
	private RectF left_bottom;
	private RectF right_bottom;

	/**
	 * Per-cell gestures for the nine-cell mode; only allocated by init when the mode is 1.
	 */
	private Gesture top_left_ges;
	private Gesture top_center_ges;
	private Gesture top_right_ges;
	private Gesture center_left_ges;
	private Gesture center_center_ges;
	private Gesture center_right_ges;
	private Gesture bottom_left_ges;
	private Gesture bottom_center_ges;
	private Gesture bottom_right_ges;
	/**
	 * Nine-cell rectangles for hit testing, built by initRectF9.
	 */
	private RectF top_left;
	private RectF top_center;
	private RectF top_right;
	private RectF center_left;
	private RectF center_center;
	private RectF center_right;
	private RectF bottom_left;
	private RectF bottom_center;
	private RectF bottom_right;
	/** dynamics handwrite **/
	private Gesture dyna_ges_frist;
	/**
	 * Box around the current character in dynamic mode, recomputed by changeRectFDynamic.
	 */
	private RectF dynaFrist;
	/**
	 * Holds four padding amounts (left, top, right, bottom) that changeRectFDynamic added around
	 * the ink, stored in RectF fields rather than as a rectangle.
	 */
	private RectF extendRectF;

	/**
	 * Preferences holding the layout mode and line setting read by init.
	 */
	private SharedPreferences sp;

	/**
	 * beginHandWrite fires at each stroke start, singleup on a tap, gestureControlGraffitiAndPhoto
	 * with 0 during a two-finger move and 1 when it ends, gestureBringBackToView after each normal
	 * stroke end outside band mode, and finishedHandWrite with each non-empty report.
	 */
	public interface HandWriteGestrueViewListener {
		abstract void finishedHandWrite(List<Gesture> ges, List<Float> x, List<Float> y, String cellState,
				RectF dynaFirstRectF, RectF extendRectF, List<RectF> gestureRectF);

		abstract void singleup(MotionEvent e);

		abstract void beginHandWrite();

		abstract void gestureZoomBegin();

		abstract void gestureZoomIn();

		abstract void gestureZoomOut();

		abstract void finishedZoom(boolean flag);

		abstract void gestureBringBackToView();

		abstract void gestureControlGraffitiAndPhoto(int intBookType);
	}

	/**
	 * lineHeight sizes the dynamic box in changeRectFDynamic, so it should be set before dynamic
	 * strokes arrive; with zero every minimum size collapses to zero.
	 */
	public void AddHandWriteGestrueViewListener(HandWriteGestrueViewListener listener, int lineHeight) {
		mHandWriteGestrueViewListener = listener;
		this.lineHeight = lineHeight;
	}

	/**
	 * Reports the current character and resets state once writing has paused; it runs from
	 * HandWriteEnded 500 ms after a stroke end that no new stroke cancelled.
	 */
	public void runcleanGustrue() {
		Log.e("debug", "HandWriteEnded runcleanGustrue");
		// Band mode stores the open rectangle with a snapshot of the gesture before reporting, so
		// the last character is included in rectFGesture.
		if (gestureNum == 3) {
			if (!myDynamicRectF.isEmpty()) {
				rectFGesture.put(new RectF(myDynamicRectF), (Gesture) ges.clone());
			}
			newStartWriting = true;
			writeFinished = true;
		}
		iswriteing = false;
		// A gesture with total length under 15 is not reported; only the overlay clear and
		// isselect reset below run.
		if (ges == null || !(ges.getLength() < 15.0F)) {
			String shapeFlag;
			RectF rect;
			if (writeModel) {
				rect = ges.getBoundingBox();
				shapeFlag = StaticUtil.SVGSAVEFLAG_FALSE;
				// A small gesture is flagged as TRUE. Example: a 1080 by 1600 view in mode 0 gives
				// cells of 540 by 800, so a box under 180 by 200 (integer thirds and quarters)
				// qualifies.
				if (rect.width() < width_line / 3 && rect.height() < height_line / 4) {
					shapeFlag = StaticUtil.SVGSAVEFLAG_TRUE;
				}
				// The dynamic and band modes always replace the size-based flag with their own.
				if (gestureNum == 2) {
					shapeFlag = StaticUtil.SVGSAVEFLAG_DYNAMIC;
				}
				if (gestureNum == 3) {
					shapeFlag = StaticUtil.SVGSAVEFLAG_TRILINE;
				}
				// Reporting must precede revityDate, which empties the gesture lists and gesList
				// that fromGestureToBitmap reads.
				fromGestureToBitmap(shapeFlag);
				revityDate();
			}
		}
		// Removes the drawn stroke from the overlay without the fade animation.
		clear(false);
		isselect = true;
	}

	/**
	 * Reads the mode, allocates only the gestures and structures that mode uses, and sets up
	 * paints; the fields of the other modes stay null.
	 */
	private void init() {
		sp = context.getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		// Mode 2, the dynamic box, is the default when nothing is stored.
		gestureNum = sp.getInt(StaticUtil.SETTINGS_HANDWRITENUM, 2);
		gestureLine = sp.getInt(StaticUtil.SETTINGS_HANDWRITELINE, 0);

		if (gestureNum == 1) {
			top_left_ges = new Gesture();
			top_center_ges = new Gesture();
			top_right_ges = new Gesture();
			center_left_ges = new Gesture();
			center_center_ges = new Gesture();
			center_right_ges = new Gesture();
			bottom_left_ges = new Gesture();
			bottom_center_ges = new Gesture();
			bottom_right_ges = new Gesture();
		} else if (gestureNum == 0) {
			left_top_ges = new Gesture();
			right_top_ges = new Gesture();
			left_bottom_ges = new Gesture();
			right_bottom_ges = new Gesture();
		} else if (gestureNum == 3) {
			// Band mode keeps rectangles and their gesture snapshots in write order, with a
			// horizontal tolerance of a ninth of the screen width capped at 65 px. Example: 1080
			// px gives 120, capped to 65; 480 px gives about 53.3.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int widthPixels = dm.widthPixels;

			rectFGesture = new LinkedHashMap<RectF, Gesture>();
			myDynaSize = Math.min((widthPixels / 9f), MAX_DYNASIZE);
			myDynamicRectF = new RectF();
			gestureRegion = new ArrayMap<Integer, Integer>();
			crossRegion = false;
		} else {
			dyna_ges_frist = new Gesture();
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		// Stroke width grows with the screen width in steps. Example: 480 px gives 3, 720 or wider
		// gives 6.
		if (screenWidth <= 320) {
			strokwidth = 1f;
		} else if (screenWidth <= 480) {
			strokwidth = 3f;
		} else if (screenWidth <= 540) {
			strokwidth = 4f;
		} else if (screenWidth <= 640) {
			strokwidth = 5f;
		} else if (screenWidth <= 720) {
			strokwidth = 6f;
		} else if (screenWidth <= 800) {
			strokwidth = 6f;
		} else {
			strokwidth = 6f;
		}

		mGesturePaint = new Paint();
		mGesturePaint.setStyle(Paint.Style.STROKE);
		mGesturePaint.setStrokeJoin(Paint.Join.ROUND);
		mGesturePaint.setStrokeCap(Paint.Cap.ROUND);
		mGesturePaint.setDither(true);
		// Starts from the overlay's own stroke width; onGestureStarted raises it by 2 for the
		// repaint in draw.
		mGesturePaint.setStrokeWidth(getGestureStrokeWidth());

		// set the line coordinate Paint
		mpaint.setColor(Color.BLUE);
		mpaint.setAntiAlias(true); // set antialia true
		mpaint.setPathEffect(effect); // dotted line
		// Second dashed paint, used for the secondary guide lines in mode 0.
		m1Paint.setColor(-16181);
		m1Paint.setAntiAlias(true); // set antialia true
		m1Paint.setPathEffect(effect); // dotted line
	}

	/**
	 * context must be stored before init, which reads preferences and display metrics through it;
	 * init also creates mGesturePaint, which the gesture listener uses.
	 */
	public HandWriteGestrueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
		addOnGestureListener();
	}

	/**
	 * Draws the overlay, then the guide lines of the current mode, then repaints the gesture with
	 * mGesturePaint clipped to the area outside the cell being written.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (isdrawline) {
			switch (gestureNum) {
			default:
				break;
			// Quadrant guides: a centre cross, plus with gestureLine 0 two lines one fifth of half
			// the height above the middle line and the bottom. Example: height 1600 gives h 160,
			// lines at 640 and 1440.
			case 0:
				canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), mpaint);
				canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, mpaint);
				if (gestureLine == 0) {
					int h = getHeight() / 2 / 5;
					canvas.drawLine(0, getHeight() / 2 - h, getWidth(), getHeight() / 2 - h, m1Paint);
					canvas.drawLine(0, getHeight() - h, getWidth(), getHeight() - h, m1Paint);
				} else if (gestureNum == 1) {
					canvas.drawLine(0, getHeight() / 4, getWidth(), getHeight() / 4, m1Paint);
					canvas.drawLine(0, getHeight() / 4 * 3, getWidth(), getHeight() / 4 * 3, m1Paint);
					canvas.drawLine(getWidth() / 4, 0, getWidth() / 4, getHeight(), m1Paint);
					canvas.drawLine(getWidth() / 4 * 3, 0, getWidth() / 4 * 3, getHeight(), m1Paint);
				}
				break;
			// Nine-cell guides at thirds of width and height, using integer division.
			case 1:
				canvas.drawLine(getWidth() / 3, 0, getWidth() / 3, getHeight(), mpaint);
				canvas.drawLine(getWidth() * 2 / 3, 0, getWidth() * 2 / 3, getHeight(), mpaint);
				canvas.drawLine(0, getHeight() / 3, getWidth(), getHeight() / 3, mpaint);
				canvas.drawLine(0, getHeight() * 2 / 3, getWidth(), getHeight() * 2 / 3, mpaint);
				break;
			// Band guides: two horizontal lines at one and two thirds of the height.
			case 3:
				float oneThild = getHeight() * (1f / 3);
				float twoThild = getHeight() * (2f / 3);
				float[] pts_3 = new float[] { 0f, oneThild, getWidth(), oneThild, 0f, twoThild, getWidth(), twoThild };
				canvas.drawLines(pts_3, mpaint);
				break;
			}
		}
		// booleanPath sets mGesturePaint to light grey on every move, so this repaint shows the
		// stroke in grey outside the current cell.
		if (draw && getGesture() != null) {
			if (gestureNum == 0) {
				if (currAreaChange == 1) {
					canvas.clipPath(pathltp);
				} else if (currAreaChange == 2) {
					canvas.clipPath(pathrtp);
				} else if (currAreaChange == 3) {
					canvas.clipPath(pathlbp);
				} else {
					canvas.clipPath(pathrbp);
				}
			} else if (gestureNum == 1) {
				if (currAreaChange == 1) {
					canvas.clipPath(pathtopleft);
				} else if (currAreaChange == 2) {
					canvas.clipPath(pathtopcenter);
				} else if (currAreaChange == 3) {
					canvas.clipPath(pathtopright);
				} else if (currAreaChange == 4) {
					canvas.clipPath(pathcenterleft);
				} else if (currAreaChange == 5) {
					canvas.clipPath(pathcentercenter);
				} else if (currAreaChange == 6) {
					canvas.clipPath(pathcenterright);
				} else if (currAreaChange == 7) {
					canvas.clipPath(pathbottomleft);
				} else if (currAreaChange == 8) {
					canvas.clipPath(pathbottomcenter);
				} else if (currAreaChange == 9) {
					canvas.clipPath(pathbottomright);
				}
			} else if (gestureNum == 3) {
				// DIFFERENCE removes the current band rectangle from the clip, so only ink outside
				// it is repainted.
				canvas.clipRect(myDynamicRectF, Region.Op.DIFFERENCE);
			} else {
				canvas.clipPath(pathdyna);
			}
			canvas.drawPath(getGesture().toPath(), mGesturePaint);
		}
	}

	/**
	 * Rebuilds the hit-test geometry of the current mode from the view size; it runs at every
	 * stroke start, so a size change is picked up on the next stroke.
	 */
	public void initPath() {
		if (gestureNum == 0) {
			// Quadrant geometry is built only on the first stroke (sizes still zero) or after
			// setGestureNum set pathFlag to 1; other strokes reuse it.
			if ((pathFlag == 11) && (width_line == 0 || height_line == 0)) {
				System.err.println("1111111111111111111111111111111111=" + getHeight() / 3);
				initRectF();
				Pathrbp();// 右下
				Pathlbp();// 左下
				Pathrtp();// 右上
				Pathltp();// 左上
			} else if (pathFlag == 1) {
				System.err.println("qqqqqqqqqqqqqqqqqqqqqqqqqqq=" + getHeight() / 3);
				initRectF();
				pathFlag = 11;
				Pathrbp();
				Pathlbp();
				Pathrtp();
				Pathltp();
			}
		} else if (gestureNum == 1) {
			initRectF9();
			Pathtopleft();
			Pathtopcenter();
			Pathtopright();
			Pathcenterleft();
			Pathcentercenter();
			Pathcenterright();
			Pathbottomleft();
			Pathbottomcenter();
			Pathbottomright();
		} else if (gestureNum == 3) {
			// Three full-width bands, each a third of the height; getPointPosition numbers them 1
			// to 3 from the top.
			regionA = new Region(0, 0, getWidth(), (int) (getHeight() * (1f / 3)));
			regionB = new Region(0, (int) (getHeight() * (1f / 3)), getWidth(), (int) (getHeight() * (2f / 3)));
			regionC = new Region(0, (int) (getHeight() * (2f / 3)), getWidth(), getHeight());
		} else {
			// Resets the dynamic box to the whole view; onGestureStarted then shrinks it with
			// changeRectFDynamic.
			initRectFDynamic();
			Pathdyna();
		}
	}

	/**
	 * Integer halves of the view size; with an odd width the rightmost pixel column falls outside
	 * all four rectangles.
	 */
	private void initRectF() {
		width_line = getWidth() / 2;
		height_line = getHeight() / 2;
		left_top = new RectF(0, 0, width_line, height_line);
		right_top = new RectF(width_line, 0, width_line * 2, height_line);
		left_bottom = new RectF(0, height_line, width_line, height_line * 2);
		right_bottom = new RectF(width_line, height_line, width_line * 2, height_line * 2);
	}

	/**
	 * The right column and bottom row extend to the real view edge so integer-division remainders
	 * still fall in a cell. Example: width 1000 gives 333 and a right column from 666 to 1000.
	 */
	private void initRectF9() {
		width_line = getWidth() / 3;
		height_line = getHeight() / 3;
		top_left = new RectF(0, 0, width_line, height_line);
		top_center = new RectF(width_line, 0, width_line * 2, height_line);
		top_right = new RectF(width_line * 2, 0, getWidth(), height_line);
		center_left = new RectF(0, height_line, width_line, height_line * 2);
		center_center = new RectF(width_line, height_line, width_line * 2, height_line * 2);
		center_right = new RectF(width_line * 2, height_line, getWidth(), height_line * 2);
		bottom_left = new RectF(0, height_line * 2, width_line, getHeight());
		bottom_center = new RectF(width_line, height_line * 2, width_line * 2, getHeight());
		bottom_right = new RectF(width_line * 2, height_line * 2, getWidth(), getHeight());
	}

	/**
	 * One contour visiting the top-right, bottom-left and bottom-right quadrants, leaving out the
	 * top-left one.
	 */
	private void Pathltp() {
		pathltp = new Path();

		pathltp.moveTo(width_line, 0);
		pathltp.lineTo(width_line * 2, 0);
		pathltp.lineTo(width_line * 2, height_line);
		pathltp.lineTo(width_line, height_line);
		pathltp.lineTo(width_line, 0);
		pathltp.lineTo(width_line, height_line);
		pathltp.lineTo(width_line, height_line * 2);
		pathltp.lineTo(0, height_line * 2);
		pathltp.lineTo(0, height_line);
		pathltp.lineTo(width_line * 2, height_line);
		pathltp.lineTo(width_line * 2, height_line * 2);
		pathltp.lineTo(width_line, height_line * 2);
		pathltp.lineTo(width_line, height_line);
	}

	/**
	 * One contour visiting the top-left, bottom-left and bottom-right quadrants, leaving out the
	 * top-right one.
	 */
	private void Pathrtp() {
		pathrtp = new Path();
		pathrtp.moveTo(0, 0);
		pathrtp.lineTo(width_line, 0);
		pathrtp.lineTo(width_line, height_line);
		pathrtp.lineTo(0, height_line);
		pathrtp.lineTo(0, 0);
		pathrtp.lineTo(width_line, height_line);
		pathrtp.lineTo(width_line, height_line * 2);
		pathrtp.lineTo(0, height_line * 2);
		pathrtp.lineTo(0, height_line);
		pathrtp.lineTo(width_line * 2, height_line);
		pathrtp.lineTo(width_line * 2, height_line * 2);
		pathrtp.lineTo(width_line, height_line * 2);
		pathrtp.lineTo(width_line, height_line);
	}

	/**
	 * One contour visiting the top-left, top-right and bottom-right quadrants, leaving out the
	 * bottom-left one.
	 */
	private void Pathlbp() {
		pathlbp = new Path();
		pathlbp.moveTo(0, 0);
		pathlbp.lineTo(width_line, 0);
		pathlbp.lineTo(width_line, height_line);
		pathlbp.lineTo(0, height_line);
		pathlbp.lineTo(0, 0);
		pathlbp.lineTo(width_line * 2, 0);
		pathlbp.lineTo(width_line * 2, height_line);
		pathlbp.lineTo(width_line, height_line);
		pathlbp.lineTo(width_line, 0);
		pathlbp.lineTo(width_line * 2, height_line);
		pathlbp.lineTo(width_line * 2, height_line * 2);
		pathlbp.lineTo(width_line, height_line * 2);
		pathlbp.lineTo(width_line, height_line);
	}

	/**
	 * One contour visiting the top-left, top-right and bottom-left quadrants, leaving out the
	 * bottom-right one.
	 */
	private void Pathrbp() {
		pathrbp = new Path();
		pathrbp.moveTo(0, 0);
		pathrbp.lineTo(width_line, 0);
		pathrbp.lineTo(width_line, height_line);
		pathrbp.lineTo(0, height_line);
		pathrbp.lineTo(0, 0);
		pathrbp.lineTo(width_line * 2, 0);
		pathrbp.lineTo(width_line * 2, height_line);
		pathrbp.lineTo(width_line, height_line);
		pathrbp.lineTo(width_line, 0);
		pathrbp.lineTo(width_line, height_line);
		pathrbp.lineTo(width_line, height_line * 2);
		pathrbp.lineTo(0, height_line * 2);
		pathrbp.lineTo(0, height_line);
	}

	/**
	 * Runs at each stroke start except when a dynamic stroke lands out of range. It records the
	 * touch-down area, clears the crossing record, hides the soft keyboard and cancels any pending
	 * HandWriteEnded so the stroke joins the current character.
	 */
	private void gestureMethod(MotionEvent event) {
		currArea = getPointPosition(ges_cursor_x, ges_cursor_y);
		gesListl(event);
		gesListArea.removeAll(gesListArea);
		currAreaq = 0;
		oldAreaq = 0;
		iswriteing = true;
		setGestureVisible(true);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		mHandler.removeCallbacks(handWriteEnded);
		// Touching down in an area an earlier stroke already left flushes the character first.
		// Example: strokes in cell 1, then cell 2 (which puts 1 in gesListl), then cell 1 again
		// report the first character. revityDate empties gesListl, so the loop stops after one
		// match.
		for (int i = 0; i < gesListl.size(); i++) {
			if (currArea == gesListl.get(i)) {
				putGestureIntoText();
				currArea = getPointPosition(ges_cursor_x, ges_cursor_y);
				gesListl(event);
			}
		}
	}

	/**
	 * Ends the current character: the overlay gets a new empty gesture whose path starts at the
	 * touch-down point, the collected cell gestures are reported with the mode's flag, and the
	 * character state is reset.
	 */
	private void putGestureIntoText() {
		if (gestureNum == 2) {
			// The dynamic box is recomputed from the bounds before the report, because
			// finishedHandWrite receives dynaFrist and extendRectF.
			changeRectFDynamic();
		}
		setGesture(new Gesture());
		Path path = getGesturePath();
		path.moveTo(ges_cursor_x, ges_cursor_y);
		if (gestureNum == 2) {
			fromGestureToBitmap(StaticUtil.SVGSAVEFLAG_DYNAMIC);
		} else if (gestureNum == 3) {
			fromGestureToBitmap(StaticUtil.SVGSAVEFLAG_TRILINE);
		} else {
			fromGestureToBitmap(StaticUtil.SVGSAVEFLAG_FALSE);
		}
		revityDate();
	}

	/**
	 * One listener drives the whole capture cycle; its callbacks share all fields of the view, and
	 * every callback does nothing while draw is false.
	 */
	public void addOnGestureListener() {

		GestureOverlayView.OnGestureListener listener = new GestureOverlayView.OnGestureListener() {
			@Override
			public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
				// Stroke start: notify the listener, rebuild geometry for the current size, reset
				// the move count and widen the repaint stroke.
				if (draw) {
					if (mHandWriteGestrueViewListener != null) {
						mHandWriteGestrueViewListener.beginHandWrite();
					}

					initPath();
					pointCount = 0;
					mGesturePaint.setStrokeWidth(getGestureStrokeWidth() + 2);
					ges_cursor_x = event.getX();
					ges_cursor_y = event.getY();
					// Dynamic mode: maxX of zero marks the first stroke of a character, whose
					// touch point seeds all four bounds.
					if (gestureNum == 2) {
						if (maxX == 0) {
							maxX = ges_cursor_x;
							minX = ges_cursor_x;
							maxY = ges_cursor_y;
							minY = ges_cursor_y;
							changeRectFDynamic();
							gestureMethod(event);
						} else {
							// Tolerance edges are clamped to the view. Example: width 1080 gives
							// dynaSize 180; with ink from x 300 to 420 the edges are 120 and 600,
							// so a touch at 650 starts a new character and one at 500 extends the
							// current box.
							float maxLine;
							if (maxX + dynaSize > getWidth()) {
								maxLine = getWidth();
							} else {
								maxLine = maxX + dynaSize;
							}

							float minLine;
							if (minX - dynaSize > 0) {
								minLine = minX - dynaSize;
							} else {
								minLine = 0;
							}
							// Out of range: the pending end is cancelled and the current character
							// reported at once, and the new stroke's point seeds fresh bounds.
							if (ges_cursor_x > maxLine) {
								mHandler.removeCallbacks(handWriteEnded);
								putGestureIntoText();
								maxX = ges_cursor_x;
								minX = ges_cursor_x;
								maxY = ges_cursor_y;
								minY = ges_cursor_y;
								changeRectFDynamic();
							} else if (ges_cursor_x < minLine) {
								mHandler.removeCallbacks(handWriteEnded);
								putGestureIntoText();
								maxX = ges_cursor_x;
								minX = ges_cursor_x;
								maxY = ges_cursor_y;
								minY = ges_cursor_y;
								changeRectFDynamic();
							} else {
								if (ges_cursor_x > maxX) {
									maxX = ges_cursor_x;
								}
								// Zero counts as unset here, matching the reset values from
								// revityDate.
								if (minX == 0) {
									minX = ges_cursor_x;
								} else if (ges_cursor_x < minX) {
									minX = ges_cursor_x;
								}
								if (ges_cursor_y > maxY) {
									maxY = ges_cursor_y;
								}
								if (minY == 0) {
									minY = ges_cursor_y;
								} else if (ges_cursor_y < minY) {
									minY = ges_cursor_y;
								}
								changeRectFDynamic();
								gestureMethod(event);
							}
						}
					} else if (gestureNum == 3) {
						// Band mode: decide whether this stroke continues the open rectangle or
						// starts a new one.
						gestureMethod(event);
						startRegion = getPointPosition(event.getX(), event.getY());
						// After a report the rectangle is reset and the new stroke's band
						// remembered without storing anything.
						if (writeFinished) {
							myDynamicRectF.setEmpty();
							myMinX = myMaxX = event.getX();
							myMinY = myMaxY = event.getY();
							writeFinished = false;
							newStartWriting = false;
							lastStartRegion = startRegion;
						} else if (lastStartRegion != startRegion) {
							newStartWriting = true;
						} else {
							// In the same band, a touch more than myDynaSize outside the x range
							// starts anew. Example: range 200 to 300 with 65: a touch at 380 is 80
							// past and closes it; one at 340 continues.
							if ((event.getX() > myMaxX && Math.abs(event.getX() - myMaxX) > myDynaSize)
									|| (event.getX() < myMinX && Math.abs(event.getX() - myMinX) > myDynaSize)) {
								newStartWriting = true;
							} else {
								newStartWriting = false;
							}
						}

						// A closed rectangle is saved with a clone of the gesture so later strokes
						// do not change the stored snapshot.
						if (newStartWriting) {
							if (!myDynamicRectF.isEmpty()) {
								rectFGesture.put(new RectF(myDynamicRectF), (Gesture) ges.clone());
							}
							myDynamicRectF.setEmpty();
							myMinX = myMaxX = event.getX();
							myMinY = myMaxY = event.getY();
						}
						// Crossing state belongs to each stroke, so it is reset here after being
						// used for the touch point.
						if (!crossRegion) {
							updateXY(event.getX(), event.getY());
						}
						crossRegion = false;
						gestureRegion.clear();
						lastStartRegion = startRegion;
					} else {
						gestureMethod(event);
					}
				}
			}

			@Override
			public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
			}

			@Override
			public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
				if (draw) {
					if (gestureNum == 2) {
						if (event.getX() > maxX) {
							maxX = event.getX();
						}
						if (minX == 0) {
							minX = event.getX();
						} else if (event.getX() < minX) {
							minX = event.getX();
						}
						if (event.getY() > maxY) {
							maxY = event.getY();
						}
						if (minY == 0) {
							minY = event.getY();
						} else if (event.getY() < minY) {
							minY = event.getY();
						}
						changeRectFDynamic();
					}

					// A zoom leaves nothing to record; the overlay is cleared, made visible again
					// and the listener told the two-finger action ended.
					if (controlSize) {
						controlSize = false;
						lengthEnd = 0;
						lengthStart = 0;
						clear(false);
						setVisibility(VISIBLE);
						if (mHandWriteGestrueViewListener != null) {
							mHandWriteGestrueViewListener.gestureControlGraffitiAndPhoto(1);
						}

						if (!isHTC) {
						}
					} else if (gestureNum == 3) {
						endRegion = getPointPosition(event.getX(), event.getY());
						if (!crossRegion) {
							updateXY(event.getX(), event.getY());
						}
						ges = overlay.getGesture();
						gs = ges.getStrokes().get(ges.getStrokesCount() - 1);
						// A single stroke shorter than 20 counts as a tap: it goes to singleup and
						// is cleared 10 ms later. Longer writing waits 500 ms for a following
						// stroke.
						if (ges.getStrokes().size() < 2 && ges.getLength() < 20.0F) {
							iswriteing = false;
							if (mHandWriteGestrueViewListener != null) {
								mHandWriteGestrueViewListener.singleup(event);
							}

							mHandler.postDelayed(clearGesture, 10);
						} else {
							mHandler.postDelayed(handWriteEnded, 500);
						}
					} else {
						pointCount = 0;
						ges = overlay.getGesture();
						gs = ges.getStrokes().get(ges.getStrokesCount() - 1);
						if (gestureNum == 0) {
							// Fallback cell sizes in case initPath left them at zero before the
							// split below.
							if (width_line == 0 || height_line == 0) {
								width_line = getWidth() / 2;
								height_line = getHeight() / 2;
							}
						} else if (gestureNum == 1) {
							if (width_line == 0 || width_line * 2 == 0 || height_line == 0 || height_line * 2 == 0) {
								width_line = getWidth() / 3;
								height_line = getHeight() / 3;
							}
						}
						if (writeModel) {
							// Distributes the points of the last stroke over the cells' gestures.
							booleanPathRectF(gs);
						}
						// Same tap rule as band mode; the report delay lets a following stroke
						// within 500 ms cancel it in gestureMethod.
						if (ges.getStrokes().size() < 2 && ges.getLength() < 20.0F) {
							iswriteing = false;

							if (mHandWriteGestrueViewListener != null) {
								mHandWriteGestrueViewListener.singleup(event);
							}

							mHandler.postDelayed(clearGesture, 10);
						} else {
							mHandler.postDelayed(handWriteEnded, 500);
						}
						photoflag = false;
						if (mHandWriteGestrueViewListener != null) {
							mHandWriteGestrueViewListener.gestureBringBackToView();
						}
					}
				}
			}

			@Override
			public void onGesture(GestureOverlayView overlay, MotionEvent event) {
				if (draw) {
					if (gestureNum == 2) {
						if (event.getX() > maxX) {
							maxX = event.getX();
						}
						if (minX == 0) {
							minX = event.getX();
						} else if (event.getX() < minX) {
							minX = event.getX();
						}
						if (event.getY() > maxY) {
							maxY = event.getY();
						}
						if (minY == 0) {
							minY = event.getY();
						} else if (event.getY() < minY) {
							minY = event.getY();
						}
						changeRectFDynamic();
					}

					isselect = false;
					pointCount++;
					int pointnumber = event.getPointerCount();
					if (event != null) {
						ges = overlay.getGesture();
						// The area of every move point feeds booleanPath, which records
						// transitions between areas.
						currAreaChange = getPointPosition(event.getX(), event.getY());
						currAreaq = currAreaChange;
						booleanPath(event);
					}
					// gestureRegion is used as a set of bands touched by this stroke; a second key
					// marks the stroke as crossing, and updateXY then stops growing the rectangle.
					if (gestureNum == 3) {
						int location = getPointPosition(event.getX(), event.getY());
						gestureRegion.put(location, location);
						if (gestureRegion.size() > 1) {
							crossRegion = true;
						}

						if (!crossRegion) {
							updateXY(event.getX(), event.getY());
						}
					}
					// A second pointer within the first 20 moves of a stroke turns the gesture into
					// a zoom: the overlay is hidden and the starting finger distance is kept.
					if (pointCount < 20 && pointnumber == 2 && !controlSize) {
						controlSize = true;
						setVisibility(INVISIBLE);
						lengthStart = spacing(event);
						String cellphoneBrand = Build.MODEL;
						if (cellphoneBrand.startsWith("htc") || cellphoneBrand.startsWith("HTC")) {
							if (screenWidth > 320) {
								isHTC = true;
							}
						}
					}

					// While zooming, lengthStart follows the finger distance only in steps over 10
					// px. Example: start 200, now 215 gives a gap of 15, so lengthStart becomes
					// 215; at 208 it stays 200.
					if (controlSize && pointnumber == 2) {
						if (mHandWriteGestrueViewListener != null) {
							mHandWriteGestrueViewListener.gestureControlGraffitiAndPhoto(0);
						}
						lengthEnd = spacing(event);
						float gapLength = lengthEnd - lengthStart;
						if (gapLength != 0 && Math.abs(gapLength) > 10.0F) {
							lengthStart = lengthEnd;
						}
					}
				}
			}
		};
		addOnGestureListener(listener);
	}

	RectF myDynamicRectF;
	Region regionA;
	Region regionB;
	Region regionC;

	protected int startRegion;

	protected int endRegion;

	protected int lastStartRegion;

	protected ArrayMap<Integer, Integer> gestureRegion;

	public float myDynaSize;
	private float myMaxX;
	private float myMaxY;
	private float myMinX;
	private float myMinY;

	/**
	 * Grows the band-mode x and y range and sets the rectangle to the full height of the
	 * touch-down band, padded by strokwidth. Example: band 2 of a 900 px view, x 100 to 180, width
	 * 6 gives (94, 300, 186, 600). Any other area leaves the rectangle unchanged.
	 */
	protected void updateXY(float x, float y) {
		myMinX = Math.min(x, myMinX);
		myMinY = Math.min(y, myMinY);
		myMaxX = Math.max(x, myMaxX);
		myMaxY = Math.max(y, myMaxY);
		switch (currArea) {
		case 1:
			myDynamicRectF.set(myMinX - strokwidth, 0f, myMaxX + strokwidth, getHeight() * (1f / 3f));
			break;
		case 2:
			myDynamicRectF.set(myMinX - strokwidth, getHeight() * (1f / 3f), myMaxX + strokwidth,
					getHeight() * (2f / 3f));
			break;
		case 3:
			myDynamicRectF.set(myMinX - strokwidth, getHeight() * (2f / 3f), myMaxX + strokwidth, getHeight());
			break;

		default:
			break;
		}
	}

	/**
	 * Maps a point to a 1-based area number of the current mode, or 0 when none matches.
	 * RectF.contains excludes the right and bottom edges, so points on the far edges also give 0.
	 */
	private int getPointPosition(float x, float y) {
		if (gestureNum == 0) {
			// Points exactly on a quadrant dividing line give 0.
			if (x != width_line && y != height_line) {
				if (left_top.contains(x, y)) {
					return 1;
				} else if (right_top.contains(x, y)) {
					return 2;
				} else if (left_bottom.contains(x, y)) {
					return 3;
				} else {
					if (right_bottom.contains(x, y)) {
						return 4;
					}
				}
			}
		} else if (gestureNum == 1) {
			// Points exactly on a grid line give 0.
			if (y != height_line && y != height_line * 2) {
				if (x != width_line && x != width_line * 2) {
					if (top_left.contains(x, y)) {
						return 1;
					} else if (top_center.contains(x, y)) {
						return 2;
					} else if (top_right.contains(x, y)) {
						return 3;
					} else if (center_left.contains(x, y)) {
						return 4;
					} else if (center_center.contains(x, y)) {
						return 5;
					} else if (center_right.contains(x, y)) {
						return 6;
					} else if (bottom_left.contains(x, y)) {
						return 7;
					} else if (bottom_center.contains(x, y)) {
						return 8;
					} else if (bottom_right.contains(x, y)) {
						return 9;
					}
				}
			}
		} else if (gestureNum == 3) {
			// Band bounds come from the regions built in initPath, so this needs initPath to have
			// run in band mode.
			if (new RectF(regionA.getBounds()).contains(x, y)) {
				return 1;
			} else if (new RectF(regionB.getBounds()).contains(x, y)) {
				return 2;
			} else if (new RectF(regionC.getBounds()).contains(x, y)) {
				return 3;
			}
		} else {
			// Dynamic mode: 1 inside the current box, 2 outside it, 0 on the right or bottom view
			// edge.
			if (x != getWidth() && y != getHeight()) {
				if (!dynaFrist.contains(x, y)) {
					return 2;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * When the touch-down area is new to the list and differs from the previous stroke's area, the
	 * previous area is recorded as left. Areas already listed change nothing, and oldArea keeps
	 * its value.
	 */
	private void gesListl(MotionEvent e) {
		if (!gesListl.contains(currArea)) {
			if (currArea != oldArea && oldArea != 0) {
				gesListl.add(oldArea);
			}
			oldArea = currArea;
		}
	}

	/**
	 * Resets all per-character state after a report: crossing lists, report lists, the cell
	 * gestures' strokes, area lists and, through the zero bounds, the dynamic character.
	 */
	private void revityDate() {
		if (gestureNum == 0) {
			listltpPoints.clear();
			listrtpPoints.clear();
			listlbpPoints.clear();
			listrbpPoints.clear();
		} else if (gestureNum == 1) {
			listtplPoints.clear();
			listtpcPoints.clear();
			listtprPoints.clear();
			listcplPoints.clear();
			listcpcPoints.clear();
			listcprPoints.clear();
			listbplPoints.clear();
			listbpcPoints.clear();
			listbprPoints.clear();
		} else if (gestureNum == 3) {
			rectFGesture.clear();
		} else {
			listdynaFristPoints.clear();
		}
		gesListArea.removeAll(gesListArea);
		currAreaq = 0;
		oldAreaq = 0;
		listGesture.removeAll(listGesture);
		listX.clear();
		listY.clear();
		if (gestureNum == 0) {
			left_top_ges.getStrokes().removeAll(left_top_ges.getStrokes());
			right_top_ges.getStrokes().removeAll(right_top_ges.getStrokes());
			left_bottom_ges.getStrokes().removeAll(left_bottom_ges.getStrokes());
			right_bottom_ges.getStrokes().removeAll(right_bottom_ges.getStrokes());
		} else if (gestureNum == 1) {
			top_left_ges.getStrokes().removeAll(top_left_ges.getStrokes());
			top_center_ges.getStrokes().removeAll(top_center_ges.getStrokes());
			top_right_ges.getStrokes().removeAll(top_right_ges.getStrokes());
			center_left_ges.getStrokes().removeAll(center_left_ges.getStrokes());
			center_center_ges.getStrokes().removeAll(center_center_ges.getStrokes());
			center_right_ges.getStrokes().removeAll(center_right_ges.getStrokes());
			bottom_left_ges.getStrokes().removeAll(bottom_left_ges.getStrokes());
			bottom_center_ges.getStrokes().removeAll(bottom_center_ges.getStrokes());
			bottom_right_ges.getStrokes().removeAll(bottom_right_ges.getStrokes());
		} else if (gestureNum == 3) {
			rectFGesture.clear();
		} else {
			dyna_ges_frist.getStrokes().removeAll(dyna_ges_frist.getStrokes());
		}
		gesList.removeAll(gesList);
		gesListl.removeAll(gesListl);
		currArea = 0;
		oldArea = 0;

		// Zero bounds make the next dynamic stroke seed a new character in onGestureStarted.
		maxX = 0;
		minX = 0;
		maxY = 0;
		minY = 0;
	}

	/**
	 * Splits one stroke's flat x,y point array into runs per cell: points go to the run of their
	 * cell, and landing in a cell flushes the other cells' runs as strokes into their gestures, so
	 * a stroke visiting several cells yields one stroke per visit. A final flush stores what
	 * remains.
	 */
	public void booleanPathRectF(GestureStroke ss) {
		float[] localPoints = ss.points;
		int count = localPoints.length;
		if (gestureNum == 0) {
			String ltpqy = "";
			String rtpqy = "";
			String lbpqy = "";
			String rbpqy = "";
			try {
				// With at most one crossing in this stroke, the cell it entered is tagged, and
				// that cell's points also go to its crossing list. Example: a stroke from top-left
				// into top-right records "2,1", which tags top-right.
				if (gesListArea != null && gesListArea.size() <= 1) {
					for (int i = 0; gesListArea != null && i < gesListArea.size(); i++) {
						if (gesListArea.get(i).split(",")[0].equals("1")) {
							ltpqy = "1," + gesListArea.get(i).split(",")[1];
						}
						if (gesListArea.get(i).split(",")[0].equals("2")) {
							rtpqy = "2," + gesListArea.get(i).split(",")[1];
						}
						if (gesListArea.get(i).split(",")[0].equals("3")) {
							lbpqy = "3," + gesListArea.get(i).split(",")[1];
						}
						if (gesListArea.get(i).split(",")[0].equals("4")) {
							rbpqy = "4," + gesListArea.get(i).split(",")[1];
						}
					}
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < count; i += 2) {
				float x = localPoints[i];
				float y = localPoints[i + 1];
				GesturePoint point = new GesturePoint(x, y, 1);
				// Points exactly on a dividing line belong to no cell and are dropped.
				if (x != width_line && y != height_line) {
					if (left_top.contains(x, y)) {
						// An untagged cell is listed in gesList, which decides report order; a
						// tagged cell is not, and fromGestureToBitmap adds a higher code for it
						// later.
						if ("".equals(ltpqy)) {
							left_top_points.add(point);
							if (!gesList.contains(1)) {
								gesList.add(1);
							}
							addStrokeToGesture(null, right_top_points, left_bottom_points, right_bottom_points, false);
						} else {
							left_top_hpoints.add(point);
							left_top_points.add(point);
							addStrokeToGesture(null, right_top_points, left_bottom_points, right_bottom_points, true);
						}
					} else if (right_top.contains(x, y)) {
						if ("".equals(rtpqy)) {
							right_top_points.add(point);
							if (!gesList.contains(2)) {
								gesList.add(2);
							}
							addStrokeToGesture(left_top_points, null, left_bottom_points, right_bottom_points, false);
						} else {
							right_top_hpoints.add(point);
							right_top_points.add(point);
							addStrokeToGesture(left_top_points, null, left_bottom_points, right_bottom_points, true);
						}
					} else if (left_bottom.contains(x, y)) {
						if ("".equals(lbpqy)) {
							left_bottom_points.add(point);
							if (!gesList.contains(3)) {
								gesList.add(3);
							}
							addStrokeToGesture(left_top_points, right_top_points, null, right_bottom_points, false);
						} else {
							left_bottom_hpoints.add(point);
							left_bottom_points.add(point);
							addStrokeToGesture(left_top_points, right_top_points, null, right_bottom_points, true);
						}
					} else if (right_bottom.contains(x, y)) {
						if ("".equals(rbpqy)) {
							right_bottom_points.add(point);
							if (!gesList.contains(4)) {
								gesList.add(4);
							}
							addStrokeToGesture(left_top_points, right_top_points, left_bottom_points, null, false);
						} else {
							right_bottom_hpoints.add(point);
							right_bottom_points.add(point);
							addStrokeToGesture(left_top_points, right_top_points, left_bottom_points, null, true);
						}
					}
				}
			}
			// Flushes the runs left open when the stroke ended, so the last visited cell keeps its
			// points.
			addStrokeToGesture(left_top_points, right_top_points, left_bottom_points, right_bottom_points, true);
			if (left_top_hpoints != null && left_top_hpoints.size() > 0) {
				listltpPoints.add(left_top_hpoints);
			}
			if (right_top_hpoints != null && right_top_hpoints.size() > 0) {
				listrtpPoints.add(right_top_hpoints);
			}
			if (left_bottom_hpoints != null && left_bottom_hpoints.size() > 0) {
				listlbpPoints.add(left_bottom_hpoints);
			}
			if (right_bottom_hpoints != null && right_bottom_hpoints.size() > 0) {
				listrbpPoints.add(right_bottom_hpoints);
			}
		} else if (gestureNum == 1) {
			String toplqy = "";
			String topcqy = "";
			String toprqy = "";
			String centerlqy = "";
			String centercqy = "";
			String centerrqy = "";
			String bottomlqy = "";
			String bottomcqy = "";
			String bottomrqy = "";
			// Same tagging rule as the quadrant mode, for nine cells.
			if (gesListArea != null && gesListArea.size() <= 1) {
				for (int i = 0; gesListArea != null && i < gesListArea.size(); i++) {
					if (gesListArea.get(i).split(",")[0].equals("1")) {
						toplqy = "1," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("2")) {
						topcqy = "2," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("3")) {
						toprqy = "3," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("4")) {
						centerlqy = "4," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("5")) {
						centercqy = "5," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("6")) {
						centerrqy = "6," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("7")) {
						bottomlqy = "7," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("8")) {
						bottomcqy = "8," + gesListArea.get(i).split(",")[1];
					}
					if (gesListArea.get(i).split(",")[0].equals("9")) {
						bottomrqy = "9," + gesListArea.get(i).split(",")[1];
					}
				}
			}
			for (int i = 0; i < count; i += 2) {
				float x = localPoints[i];
				float y = localPoints[i + 1];
				GesturePoint point = new GesturePoint(x, y, 1);
				// Grid-line points are dropped, compared against integer thirds of the view size.
				if (x != getWidth() / 3 && x != getWidth() * 2 / 3 && y != getHeight() / 3
						&& y != getHeight() * 2 / 3) {
					if (top_left.contains(x, y)) {
						if ("".equals(toplqy)) {
							top_left_points.add(point);
							if (!gesList.contains(1)) {
								gesList.add(1);
							}
							addStrokeToGesture(null, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						} else {
							top_left_hpoints.add(point);
							top_left_points.add(point);
							addStrokeToGesture(null, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						}
					} else if (top_center.contains(x, y)) {
						if ("".equals(topcqy)) {
							top_center_points.add(point);
							if (!gesList.contains(2)) {
								gesList.add(2);
							}
							addStrokeToGesture(top_left_points, null, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						} else {
							top_center_hpoints.add(point);
							top_center_points.add(point);
							addStrokeToGesture(top_left_points, null, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						}
					} else if (top_right.contains(x, y)) {
						if ("".equals(toprqy)) {
							top_right_points.add(point);
							if (!gesList.contains(3)) {
								gesList.add(3);
							}
							addStrokeToGesture(top_left_points, top_center_points, null, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						} else {
							top_right_hpoints.add(point);
							top_right_points.add(point);
							addStrokeToGesture(top_left_points, top_center_points, null, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						}
					} else if (center_left.contains(x, y)) {
						if ("".equals(centerlqy)) {
							center_left_points.add(point);
							if (!gesList.contains(4)) {
								gesList.add(4);
							}
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, null,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						} else {
							center_left_hpoints.add(point);
							center_left_points.add(point);
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, null,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						}
					} else if (center_center.contains(x, y)) {
						if ("".equals(centercqy)) {
							center_center_points.add(point);
							if (!gesList.contains(5)) {
								gesList.add(5);
							}
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									null, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						} else {
							center_center_hpoints.add(point);
							center_center_points.add(point);
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									null, center_right_points, bottom_left_points, bottom_center_points,
									bottom_right_points);
						}
					} else if (center_right.contains(x, y)) {
						if ("".equals(centerrqy)) {
							center_right_points.add(point);
							if (!gesList.contains(6)) {
								gesList.add(6);
							}
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, null, bottom_left_points, bottom_center_points,
									bottom_right_points);
						} else {
							center_right_hpoints.add(point);
							center_right_points.add(point);
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, null, bottom_left_points, bottom_center_points,
									bottom_right_points);
						}
					} else if (bottom_left.contains(x, y)) {
						if ("".equals(bottomlqy)) {
							bottom_left_points.add(point);
							if (!gesList.contains(7)) {
								gesList.add(7);
							}
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, null, bottom_center_points,
									bottom_right_points);
						} else {
							bottom_left_hpoints.add(point);
							bottom_left_points.add(point);
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, null, bottom_center_points,
									bottom_right_points);
						}
					} else if (bottom_center.contains(x, y)) {
						if ("".equals(bottomcqy)) {
							bottom_center_points.add(point);
							if (!gesList.contains(8)) {
								gesList.add(8);
							}
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, null,
									bottom_right_points);
						} else {
							bottom_center_hpoints.add(point);
							bottom_center_points.add(point);
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, null,
									bottom_right_points);
						}
					} else if (bottom_right.contains(x, y)) {
						if ("".equals(bottomrqy)) {
							bottom_right_points.add(point);
							if (!gesList.contains(9)) {
								gesList.add(9);
							}
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									null);
						} else {
							bottom_right_hpoints.add(point);
							bottom_right_points.add(point);
							addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
									center_center_points, center_right_points, bottom_left_points, bottom_center_points,
									null);
						}
					}
				}
			}
			// Flushes the open runs; the clear calls below then empty the run lists again.
			addStrokeToGesture(top_left_points, top_center_points, top_right_points, center_left_points,
					center_center_points, center_right_points, bottom_left_points, bottom_center_points,
					bottom_right_points);
			if (top_left_hpoints != null && top_left_hpoints.size() > 0) {
				listtplPoints.add(top_left_hpoints);
			}
			if (top_center_hpoints != null && top_center_hpoints.size() > 0) {
				listtpcPoints.add(top_center_hpoints);
			}
			if (top_right_hpoints != null && top_right_hpoints.size() > 0) {
				listtprPoints.add(top_right_hpoints);
			}
			if (center_left_hpoints != null && center_left_hpoints.size() > 0) {
				listcplPoints.add(center_left_hpoints);
			}
			if (center_center_hpoints != null && center_center_hpoints.size() > 0) {
				listcpcPoints.add(center_center_hpoints);
			}
			if (center_right_hpoints != null && center_right_hpoints.size() > 0) {
				listcprPoints.add(center_right_hpoints);
			}
			if (bottom_left_hpoints != null && bottom_left_hpoints.size() > 0) {
				listbplPoints.add(bottom_left_hpoints);
			}
			if (bottom_center_hpoints != null && bottom_center_hpoints.size() > 0) {
				listbpcPoints.add(bottom_center_hpoints);
			}
			if (bottom_right_hpoints != null && bottom_right_hpoints.size() > 0) {
				listbprPoints.add(bottom_right_hpoints);
			}
			top_left_points.clear();
			top_center_points.clear();
			top_right_points.clear();
			center_left_points.clear();
			center_center_points.clear();
			center_right_points.clear();
			bottom_left_points.clear();
			bottom_center_points.clear();
			bottom_right_points.clear();
		} else if (gestureNum == 3) {

		} else {
			// fristpqy is never assigned here, so every point inside the box takes the first
			// branch; points outside the box are dropped.
			String fristpqy = "";
			for (int i = 0; i < count; i += 2) {
				float x = localPoints[i];
				float y = localPoints[i + 1];
				GesturePoint point = new GesturePoint(x, y, 1);
				if (x != getWidth() && y != getHeight()) {
					if (dynaFrist.contains(x, y)) {
						if ("".equals(fristpqy)) {
							dynmic_points_frist.add(point);
							if (!gesList.contains(1)) {
								gesList.add(1);
							}
							addStrokeToGesture(null, false);
						} else {
							dynmic_hpoints_frist.add(point);
							dynmic_points_frist.add(point);
							addStrokeToGesture(null, true);
						}
					}
				}
			}
			addStrokeToGesture(dynmic_points_frist, true);
			if (dynmic_hpoints_frist != null && dynmic_hpoints_frist.size() > 0) {
				listdynaFristPoints.add(dynmic_hpoints_frist);
			}
		}
	}

	/**
	 * Sets the repaint colour and records each new transition between areas as "entered,left". A
	 * pair already present in either order is skipped and oldAreaq then keeps its value; a point
	 * on a line gives area 0 and is recorded like any other area.
	 */
	private void booleanPath(MotionEvent e) {
		mGesturePaint.setColor(Color.LTGRAY);
		if (!gesListArea.contains(currAreaq + "," + oldAreaq)
				&& !gesListArea.contains(oldAreaq + "," + currAreaq)) {
			if (currAreaq != oldAreaq && oldAreaq != 0) {
				gesListArea.add(currAreaq + "," + oldAreaq);
				oldAreaq = currAreaq;
			} else {
				oldAreaq = currAreaq;
			}
		}
	}

	/** add strokegesture */
	private void addStrokeToGesture(ArrayList<GesturePoint> left_top_points1,
			ArrayList<GesturePoint> right_top_points1, ArrayList<GesturePoint> left_bottom_points1,
			ArrayList<GesturePoint> right_bottom_points1, boolean flag) {
		try {
			if (left_top_points1 != null && left_top_points1.size() > 0) {
				left_top_ges.addStroke(new GestureStroke(left_top_points1));
				left_top_points1.clear();
			}
			if (right_top_points1 != null && right_top_points1.size() > 0) {
				right_top_ges.addStroke(new GestureStroke(right_top_points1));
				right_top_points1.clear();
			}
			if (left_bottom_points1 != null && left_bottom_points1.size() > 0) {
				left_bottom_ges.addStroke(new GestureStroke(left_bottom_points1));
				left_bottom_points1.clear();
			}
			if (right_bottom_points1 != null && right_bottom_points1.size() > 0) {
				right_bottom_ges.addStroke(new GestureStroke(right_bottom_points1));
				right_bottom_points1.clear();
			}
		} catch (NullPointerException e) {

		}
	}

	/**
	 * Nine-cell version of the flush: each non-empty list becomes a stroke in the matching cell
	 * gesture and is emptied, and a null argument leaves that cell's run open.
	 */
	private void addStrokeToGesture(ArrayList<GesturePoint> top_left_points1,
			ArrayList<GesturePoint> top_center_points1, ArrayList<GesturePoint> top_right_points1,
			ArrayList<GesturePoint> center_left_points1, ArrayList<GesturePoint> center_center_points1,
			ArrayList<GesturePoint> center_right_points1, ArrayList<GesturePoint> bottom_left_points1,
			ArrayList<GesturePoint> bottom_center_points1, ArrayList<GesturePoint> bottom_right_points1) {
		if (top_left_points1 != null && top_left_points1.size() > 0) {
			top_left_ges.addStroke(new GestureStroke(top_left_points1));
			top_left_points1.clear();
		}
		if (top_center_points1 != null && top_center_points1.size() > 0) {
			top_center_ges.addStroke(new GestureStroke(top_center_points1));
			top_center_points1.clear();
		}
		if (top_right_points1 != null && top_right_points1.size() > 0) {
			top_right_ges.addStroke(new GestureStroke(top_right_points1));
			top_right_points1.clear();
		}
		if (center_left_points1 != null && center_left_points1.size() > 0) {
			center_left_ges.addStroke(new GestureStroke(center_left_points1));
			center_left_points1.clear();
		}
		if (center_center_points1 != null && center_center_points1.size() > 0) {
			center_center_ges.addStroke(new GestureStroke(center_center_points1));
			center_center_points1.clear();
		}
		if (center_right_points1 != null && center_right_points1.size() > 0) {
			center_right_ges.addStroke(new GestureStroke(center_right_points1));
			center_right_points1.clear();
		}
		if (bottom_left_points1 != null && bottom_left_points1.size() > 0) {
			bottom_left_ges.addStroke(new GestureStroke(bottom_left_points1));
			bottom_left_points1.clear();
		}
		if (bottom_center_points1 != null && bottom_center_points1.size() > 0) {
			bottom_center_ges.addStroke(new GestureStroke(bottom_center_points1));
			bottom_center_points1.clear();
		}
		if (bottom_right_points1 != null && bottom_right_points1.size() > 0) {
			bottom_right_ges.addStroke(new GestureStroke(bottom_right_points1));
			bottom_right_points1.clear();
		}
	}

	/**
	 * Dynamic version: the run becomes a stroke of dyna_ges_frist and the list is emptied.
	 */
	private void addStrokeToGesture(ArrayList<GesturePoint> dyna_points1st, boolean flag) {
		try {
			if (dyna_points1st != null && dyna_points1st.size() > 0) {
				dyna_ges_frist.addStroke(new GestureStroke(dyna_points1st));
				dyna_points1st.clear();
			}
		} catch (NullPointerException e) {

		}
	}

	/**
	 * Band-mode rectangles with gesture snapshots, kept in insertion order so reports follow
	 * writing order; RectF compares by value, so an equal rectangle replaces its earlier entry.
	 */
	LinkedHashMap<RectF, Gesture> rectFGesture;

	/**
	 * Collects the cell gestures of the current character and passes them to finishedHandWrite
	 * together with offsets or rectangles and the shape flag. Gestures of length 20 or less are
	 * left out, and an empty result sends nothing.
	 */
	public void fromGestureToBitmap(String shapeFlag) {
		listGesture.removeAll(listGesture);
		listX.clear();
		listY.clear();
		if (gestureNum == 0) {
			// A quadrant filled only through crossing points is not in gesList yet, so it is added
			// under a code 6 higher, which selects the same gesture after the directly written
			// ones.
			if (left_top_hpoints != null && left_top_hpoints.size() > 0 && !gesList.contains(1)) {
				gesList.add(7);
			}
			if (right_top_hpoints != null && right_top_hpoints.size() > 0 && !gesList.contains(2)) {
				gesList.add(8);
			}
			if (left_bottom_hpoints != null && left_bottom_hpoints.size() > 0 && !gesList.contains(3)) {
				gesList.add(9);
			}
			if (right_bottom_hpoints != null && right_bottom_hpoints.size() > 0 && !gesList.contains(4)) {
				gesList.add(10);
			}
			for (int i : gesList) {
				if (i == 1) {
					if (left_top_ges.getLength() > 20.0F) {
						toMoveGesture(left_top_ges, strokwidth);
						listGesture.add(left_top_ges);
					}
				} else if (i == 2) {
					if (right_top_ges.getLength() > 20.0F) {
						toMoveGesture(right_top_ges, strokwidth);
						listGesture.add(right_top_ges);
					}
				} else if (i == 3) {
					if (left_bottom_ges.getLength() > 20.0F) {
						toMoveGesture(left_bottom_ges, strokwidth);
						listGesture.add(left_bottom_ges);
					}
				} else if (i == 4) {
					if (right_bottom_ges.getLength() > 20.0F) {
						toMoveGesture(right_bottom_ges, strokwidth);
						listGesture.add(right_bottom_ges);
					}
				} else if (i == 7) {
					if (left_top_ges.getLength() > 20.0F) {
						toMoveGesture(left_top_ges, strokwidth);
						listGesture.add(left_top_ges);
					}
				} else if (i == 8) {
					if (right_top_ges.getLength() > 20.0F) {
						toMoveGesture(right_top_ges, strokwidth);
						listGesture.add(right_top_ges);
					}
				} else if (i == 9) {
					if (left_bottom_ges.getLength() > 20.0F) {
						toMoveGesture(left_bottom_ges, strokwidth);
						listGesture.add(left_bottom_ges);
					}
				} else if (i == 10) {
					if (right_bottom_ges.getLength() > 20.0F) {
						toMoveGesture(right_bottom_ges, strokwidth);
						listGesture.add(right_bottom_ges);
					}
				}
			}
			finishedHandWrite(listGesture, listX, listY, shapeFlag, dynaFrist, extendRectF, null);
		} else if (gestureNum == 1) {
			// Nine-cell codes 10 to 18 stand for cells 1 to 9 filled only through crossing points,
			// placed after the directly written cells.
			if (top_left_hpoints != null && top_left_hpoints.size() > 0 && !gesList.contains(1)) {
				gesList.add(10);
			}
			if (top_center_hpoints != null && top_center_hpoints.size() > 0 && !gesList.contains(2)) {
				gesList.add(11);
			}
			if (top_right_hpoints != null && top_right_hpoints.size() > 0 && !gesList.contains(3)) {
				gesList.add(12);
			}
			if (center_left_hpoints != null && center_left_hpoints.size() > 0 && !gesList.contains(4)) {
				gesList.add(13);
			}
			if (center_center_hpoints != null && center_center_hpoints.size() > 0 && !gesList.contains(5)) {
				gesList.add(14);
			}
			if (center_right_hpoints != null && center_right_hpoints.size() > 0 && !gesList.contains(6)) {
				gesList.add(15);
			}
			if (bottom_left_hpoints != null && bottom_left_hpoints.size() > 0 && !gesList.contains(7)) {
				gesList.add(16);
			}
			if (bottom_center_hpoints != null && bottom_center_hpoints.size() > 0 && !gesList.contains(8)) {
				gesList.add(17);
			}
			if (bottom_right_hpoints != null && bottom_right_hpoints.size() > 0 && !gesList.contains(9)) {
				gesList.add(18);
			}
			for (int i : gesList) {
				if (i == 1) {
					if (top_left_ges.getLength() > 20.0F) {
						toMoveGesture(top_left_ges, strokwidth);
						listGesture.add(top_left_ges);
					}
				} else if (i == 2) {
					if (top_center_ges.getLength() > 20.0F) {
						toMoveGesture(top_center_ges, strokwidth);
						listGesture.add(top_center_ges);
					}
				} else if (i == 3) {
					if (top_right_ges.getLength() > 20.0F) {
						toMoveGesture(top_right_ges, strokwidth);
						listGesture.add(top_right_ges);
					}
				} else if (i == 4) {
					if (center_left_ges.getLength() > 20.0F) {
						toMoveGesture(center_left_ges, strokwidth);
						listGesture.add(center_left_ges);
					}
				} else if (i == 5) {
					if (center_center_ges.getLength() > 20.0F) {
						toMoveGesture(center_center_ges, strokwidth);
						listGesture.add(center_center_ges);
					}
				} else if (i == 6) {
					if (center_right_ges.getLength() > 20.0F) {
						toMoveGesture(center_right_ges, strokwidth);
						listGesture.add(center_right_ges);
					}
				} else if (i == 7) {
					if (bottom_left_ges.getLength() > 20.0F) {
						toMoveGesture(bottom_left_ges, strokwidth);
						listGesture.add(bottom_left_ges);
					}
				} else if (i == 8) {
					if (bottom_center_ges.getLength() > 20.0F) {
						toMoveGesture(bottom_center_ges, strokwidth);
						listGesture.add(bottom_center_ges);
					}
				} else if (i == 9) {
					if (bottom_right_ges.getLength() > 20.0F) {
						toMoveGesture(bottom_right_ges, strokwidth);
						listGesture.add(bottom_right_ges);
					}
				} else if (i == 10) {
					if (top_left_ges.getLength() > 20.0F) {
						toMoveGesture(top_left_ges, strokwidth);
						listGesture.add(top_left_ges);
					}
				} else if (i == 11) {
					if (top_center_ges.getLength() > 20.0F) {
						toMoveGesture(top_center_ges, strokwidth);
						listGesture.add(top_center_ges);
					}
				} else if (i == 12) {
					if (top_right_ges.getLength() > 20.0F) {
						toMoveGesture(top_right_ges, strokwidth);
						listGesture.add(top_right_ges);
					}
				} else if (i == 13) {
					if (center_left_ges.getLength() > 20.0F) {
						toMoveGesture(center_left_ges, strokwidth);
						listGesture.add(center_left_ges);
					}
				} else if (i == 14) {
					if (center_center_ges.getLength() > 20.0F) {
						toMoveGesture(center_center_ges, strokwidth);
						listGesture.add(center_center_ges);
					}
				} else if (i == 15) {
					if (center_right_ges.getLength() > 20.0F) {
						toMoveGesture(center_right_ges, strokwidth);
						listGesture.add(center_right_ges);
					}
				} else if (i == 16) {
					if (bottom_left_ges.getLength() > 20.0F) {
						toMoveGesture(bottom_left_ges, strokwidth);
						listGesture.add(bottom_left_ges);
					}
				} else if (i == 17) {
					if (bottom_center_ges.getLength() > 20.0F) {
						toMoveGesture(bottom_center_ges, strokwidth);
						listGesture.add(bottom_center_ges);
					}
				} else if (i == 18) {
					if (bottom_right_ges.getLength() > 20.0F) {
						toMoveGesture(bottom_right_ges, strokwidth);
						listGesture.add(bottom_right_ges);
					}
				}
			}
			finishedHandWrite(listGesture, listX, listY, shapeFlag, dynaFrist, extendRectF, null);
			// The crossing lists are emptied after the report so the next character starts without
			// them.
			top_left_hpoints.clear();
			top_center_hpoints.clear();
			top_right_hpoints.clear();
			center_left_hpoints.clear();
			center_center_hpoints.clear();
			center_right_hpoints.clear();
			bottom_left_hpoints.clear();
			bottom_center_hpoints.clear();
			bottom_right_hpoints.clear();
		} else if (gestureNum == 3) {
			// Band mode reports each stored snapshot with its rectangle and no offsets.
			List<RectF> gestureRectF = new ArrayList<RectF>();
			Iterator<Map.Entry<RectF, Gesture>> pg = rectFGesture.entrySet().iterator();
			while (pg.hasNext()) {
				Map.Entry<RectF, Gesture> entry = pg.next();
				gestureRectF.add(entry.getKey());
				listGesture.add(entry.getValue());
			}
			finishedHandWrite(listGesture, null, null, shapeFlag, null, null, gestureRectF);
		} else {
			// gesList holds a single entry in this mode, 1 or the added 3, so the box gesture is
			// added at most once.
			if (!gesList.contains(1)) {
				gesList.add(3);
			}
			for (Integer area : gesList) {
				if (dyna_ges_frist.getLength() > 20.0F) {
					toMoveGesture(dyna_ges_frist, strokwidth);
					listGesture.add(dyna_ges_frist);
				}
			}
			finishedHandWrite(listGesture, listX, listY, shapeFlag, dynaFrist, extendRectF, null);
		}
	}

	/**
	 * Nothing is sent without a listener or when every cell gesture was 20 or shorter.
	 */
	private void finishedHandWrite(List<Gesture> ges, List<Float> listX, List<Float> listY, String cellState,
			RectF dynaFristRectF, RectF extendRectF, List<RectF> gestureRectF) {
		if (mHandWriteGestrueViewListener != null) {
			if (ges.size() > 0) {
				mHandWriteGestrueViewListener.finishedHandWrite(ges, listX, listY, cellState, dynaFristRectF,
						extendRectF, gestureRectF);
			}
		}
	}

	/**
	 * Appends to listX and listY the shift that moves a cell's content to the top-left cell. The
	 * bounds expression reduces to width_line or height_line. Example: 540 by 800 quadrants and
	 * ink in the bottom-right give (-540, -800); ink spanning a line gives (0, 0).
	 */
	public void toMoveGesture(Gesture ges, float strokewidth) {
		Path path = ges.toPath();
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		float m = 0.0F;
		float n = 0.0F;
		if (gestureNum == 0) {
			if (bounds.right < width_line && bounds.bottom < height_line) {
				listX.add(0.0F);
				listY.add(0.0F);
			} else if (bounds.left > width_line && bounds.bottom < height_line) {
				m = bounds.left - (bounds.left - width_line);
				// The shift is applied to the Path built by toPath, a separate object; the
				// Gesture's points stay where they are and only the listX and listY values carry
				// the shift.
				path.offset(-m, n);
				listX.add(-m);
				listY.add(n);
			} else if (bounds.right < width_line && bounds.top > height_line) {
				n = bounds.top - (bounds.top - height_line);
				path.offset(m, -n);
				listX.add(m);
				listY.add(-n);
			} else if (bounds.left > width_line && bounds.top > height_line) {
				m = bounds.left - (bounds.left - width_line);
				n = bounds.top - (bounds.top - height_line);
				path.offset(-m, -n);
				listX.add(-m);
				listY.add(-n);
			} else {
				listX.add(0.0F);
				listY.add(0.0F);
			}
		} else if (gestureNum == 1) {
			// Each branch tests the bounds against one grid cell, from top-left to bottom-right.
			// Example: 360 by 540 cells and ink in the centre cell give (-360, -540).
			if (bounds.right < width_line && bounds.bottom < height_line) {
				listX.add(0.0F);
				listY.add(0.0F);
			} else if (bounds.left > width_line && bounds.right < width_line * 2 && bounds.bottom < height_line) {
				m = bounds.left - (bounds.left - width_line);
				path.offset(-m, n);
				listX.add(-m);
				listY.add(n);
			} else if (bounds.left > width_line * 2 && bounds.bottom < height_line) {
				m = bounds.left - (bounds.left - width_line * 2);
				path.offset(-m, n);
				listX.add(-m);
				listY.add(n);
			} else if (bounds.right < width_line && bounds.top > height_line && bounds.bottom < height_line * 2) {
				n = bounds.top - (bounds.top - height_line);
				path.offset(m, -n);
				listX.add(m);
				listY.add(-n);
			} else if (bounds.left > width_line && bounds.right < width_line * 2 && bounds.top > height_line
					&& bounds.bottom < height_line * 2) {
				m = bounds.left - (bounds.left - width_line);
				n = bounds.top - (bounds.top - height_line);
				path.offset(-m, -n);
				listX.add(-m);
				listY.add(-n);
			} else if (bounds.left > width_line * 2 && bounds.top > height_line && bounds.bottom < height_line * 2) {
				m = bounds.left - (bounds.left - width_line * 2);
				n = bounds.top - (bounds.top - height_line);
				path.offset(-m, -n);
				listX.add(-m);
				listY.add(-n);
			} else if (bounds.left < width_line && bounds.top > height_line * 2 && bounds.bottom < getHeight()) {
				n = bounds.top - (bounds.top - height_line * 2);
				path.offset(m, -n);
				listX.add(m);
				listY.add(-n);
			} else if (bounds.left > width_line && bounds.right < width_line * 2 && bounds.top > height_line * 2
					&& bounds.bottom < getHeight()) {
				m = bounds.left - (bounds.left - width_line);
				n = bounds.top - (bounds.top - height_line * 2);
				path.offset(-m, -n);
				listX.add(-m);
				listY.add(-n);
			} else if (bounds.left > width_line * 2 && bounds.top > height_line * 2 && bounds.bottom < getHeight()) {
				m = bounds.left - (bounds.left - width_line * 2);
				n = bounds.top - (bounds.top - height_line * 2);
				path.offset(-m, -n);
				listX.add(-m);
				listY.add(-n);
			} else {
				listX.add(0.0F);
				listY.add(0.0F);
			}
		} else {
			if (gestureNum == 3) {
			} else {
				// Dynamic mode: the offset is the negated top-left corner of the current box.
				listX.add(-dynaFrist.left);
				listY.add(-dynaFrist.top);
			}
		}
	}

	/**
	 * Draws a watermark over a copy of src at the bottom-right, placed 5 px past both edges so its
	 * last 5 px are cut off. Example: a 400 by 300 source and a 50 by 20 mark put it at (355,
	 * 285).
	 */
	public Bitmap compoundBitmap(Bitmap src, Bitmap watermark) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int ww = watermark.getWidth();
		int wh = watermark.getHeight();
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);// src
		cv.drawBitmap(watermark, w - ww + 5, h - wh + 5, null);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();

		return newb;
	}

	/** get distance between two fingers */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// bitmap recycle
	public void destory(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Releases the overlay message and drops the paths and rectangles of the current mode; init
	 * and initPath recreate them, as setGestureNum does.
	 */
	public void destroy() {
		if (overlayMesage != null) {
			overlayMesage.destroy();
		}

		if (gestureNum == 0) {
			pathltp = null;
			pathrtp = null;
			pathlbp = null;
			pathrbp = null;
			left_top = null;
			right_top = null;
			left_bottom = null;
			right_bottom = null;
		} else if (gestureNum == 1) {
			pathtopleft = null;
			pathtopcenter = null;
			pathtopright = null;
			pathcenterleft = null;
			pathcentercenter = null;
			pathcenterright = null;
			pathbottomleft = null;
			pathbottomcenter = null;
			pathbottomright = null;
			top_left = null;
			top_center = null;
			top_right = null;
			center_left = null;
			center_center = null;
			center_right = null;
			bottom_left = null;
			bottom_center = null;
			bottom_right = null;
		} else {
			pathdyna = null;
			dynaFrist = null;
			extendRectF = null;
		}
	}

	public void showToast(String s, int x, int y) {
		showToast(s, x, y, Gravity.BOTTOM | Gravity.LEFT);
	}

	/**
	 * The first call creates the message 20 px below y; later calls reuse it at the given position
	 * without that shift.
	 */
	public void showToast(String s, int x, int y, int gravity) {
		if (overlayMesage == null) {
			overlayMesage = OverlayMessage.getInstance(context, x, y + 20, gravity);
			overlayMesage.ShowMessage(s);
		} else {
			overlayMesage.ShowMessage(s, x, y, gravity);
		}
	}

	public boolean getIswriteing() {
		return iswriteing;
	}

	public int getHeight_line() {
		return height_line;
	}

	public void setHeight_line(int height_line) {
		this.height_line = height_line;
	}

	/**
	 * Traces the whole view with the top-left cell cut out, so clipping to it leaves every cell
	 * but top-left. width_line times 3 can fall up to 2 px short of the view width after integer
	 * division.
	 */
	private void Pathtopleft() {
		pathtopleft = new Path();
		pathtopleft.moveTo(width_line, 0);
		pathtopleft.lineTo(width_line * 3, 0);
		pathtopleft.lineTo(width_line * 3, height_line * 3);
		pathtopleft.lineTo(0, height_line * 3);
		pathtopleft.lineTo(0, height_line);
		pathtopleft.lineTo(width_line, height_line);
		pathtopleft.lineTo(width_line, 0);
	}

	/**
	 * View outline with the top-centre cell cut out.
	 */
	private void Pathtopcenter() {
		pathtopcenter = new Path();
		pathtopcenter.moveTo(width_line * 2, 0);
		pathtopcenter.lineTo(width_line * 3, 0);
		pathtopcenter.lineTo(width_line * 3, height_line * 3);
		pathtopcenter.lineTo(0, height_line * 3);
		pathtopcenter.lineTo(0, 0);
		pathtopcenter.lineTo(width_line, 0);
		pathtopcenter.lineTo(width_line, height_line);
		pathtopcenter.lineTo(width_line * 2, height_line);
		pathtopcenter.lineTo(width_line * 2, 0);
	}

	/**
	 * View outline with the top-right cell cut out.
	 */
	private void Pathtopright() {
		pathtopright = new Path();
		pathtopright.moveTo(0, 0);
		pathtopright.lineTo(width_line * 2, 0);
		pathtopright.lineTo(width_line * 2, height_line);
		pathtopright.lineTo(width_line * 3, height_line);
		pathtopright.lineTo(width_line * 3, height_line * 3);
		pathtopright.lineTo(0, height_line * 3);
		pathtopright.lineTo(0, 0);
	}

	/**
	 * View outline with the centre-left cell cut out.
	 */
	private void Pathcenterleft() {
		pathcenterleft = new Path();
		pathcenterleft.moveTo(0, 0);
		pathcenterleft.lineTo(width_line * 3, 0);
		pathcenterleft.lineTo(width_line * 3, height_line * 3);
		pathcenterleft.lineTo(0, height_line * 3);
		pathcenterleft.lineTo(0, height_line * 2);
		pathcenterleft.lineTo(width_line, height_line * 2);
		pathcenterleft.lineTo(width_line, height_line);
		pathcenterleft.lineTo(0, height_line);
		pathcenterleft.lineTo(0, 0);
	}

	/**
	 * The notch here runs from height_line down to the bottom edge between the two column lines.
	 */
	private void Pathcentercenter() {
		pathcentercenter = new Path();
		pathcentercenter.moveTo(0, 0);
		pathcentercenter.lineTo(width_line * 3, 0);
		pathcentercenter.lineTo(width_line * 3, height_line * 3);
		pathcentercenter.lineTo(width_line * 2, height_line * 3);
		pathcentercenter.lineTo(width_line * 2, height_line);
		pathcentercenter.lineTo(width_line, height_line);
		pathcentercenter.lineTo(width_line, height_line * 3);
		pathcentercenter.lineTo(0, height_line * 3);
		pathcentercenter.lineTo(0, 0);
	}

	/**
	 * View outline with a centre-right notch; one corner uses screenWidth instead of width_line
	 * times 3.
	 */
	private void Pathcenterright() {
		pathcenterright = new Path();
		pathcenterright.moveTo(0, 0);
		pathcenterright.lineTo(width_line * 3, 0);
		pathcenterright.lineTo(screenWidth, height_line);
		pathcenterright.lineTo(width_line * 2, height_line);
		pathcenterright.lineTo(width_line * 2, height_line * 2);
		pathcenterright.lineTo(width_line * 3, height_line * 2);
		pathcenterright.lineTo(width_line * 3, height_line * 3);
		pathcenterright.lineTo(0, height_line * 3);
		pathcenterright.lineTo(0, 0);
	}

	/**
	 * View outline with the bottom-left cell cut out.
	 */
	private void Pathbottomleft() {
		pathbottomleft = new Path();
		pathbottomleft.moveTo(0, 0);
		pathbottomleft.lineTo(width_line * 3, 0);
		pathbottomleft.lineTo(width_line * 3, height_line * 3);
		pathbottomleft.lineTo(width_line, height_line * 3);
		pathbottomleft.lineTo(width_line, height_line * 2);
		pathbottomleft.lineTo(0, height_line * 2);
		pathbottomleft.lineTo(0, 0);
	}

	/**
	 * View outline with the bottom-centre cell cut out.
	 */
	private void Pathbottomcenter() {
		pathbottomcenter = new Path();
		pathbottomcenter.moveTo(0, 0);
		pathbottomcenter.lineTo(width_line * 3, 0);
		pathbottomcenter.lineTo(width_line * 3, height_line * 3);
		pathbottomcenter.lineTo(width_line * 2, height_line * 3);
		pathbottomcenter.lineTo(width_line * 2, height_line * 2);
		pathbottomcenter.lineTo(width_line, height_line * 2);
		pathbottomcenter.lineTo(width_line, height_line * 3);
		pathbottomcenter.lineTo(0, height_line * 3);
		pathbottomcenter.lineTo(0, 0);
	}

	/**
	 * View outline with the bottom-right cell cut out.
	 */
	private void Pathbottomright() {
		pathbottomright = new Path();
		pathbottomright.moveTo(0, 0);
		pathbottomright.lineTo(width_line * 3, 0);
		pathbottomright.lineTo(width_line * 3, height_line * 2);
		pathbottomright.lineTo(width_line * 2, height_line * 2);
		pathbottomright.lineTo(width_line * 2, height_line * 3);
		pathbottomright.lineTo(0, height_line * 3);
		pathbottomright.lineTo(0, 0);
	}

	/**
	 * An empty clip path leaves nothing to draw, so draw repaints no gesture in dynamic mode.
	 */
	private void Pathdyna() {
		pathdyna = new Path();
	}

	/**
	 * The box starts as the whole view; dynaSize is an integer sixth of the width, e.g. 1080 gives
	 * 180.
	 */
	private void initRectFDynamic() {
		dynaFrist = new RectF(0, 0, getWidth(), getHeight());
		extendRectF = new RectF(0, 0, getWidth(), getHeight());
		dynaSize = getWidth() / 6;
	}

	/**
	 * Sizes the dynamic box from the ink bounds and lineHeight, and records the added padding in
	 * extendRectF. Small ink is padded to a fixed size; larger ink gets 18% of its height on top,
	 * 5% below and proportional width.
	 */
	private void changeRectFDynamic() {
		float realWidth = maxX - minX;
		float realHeight = maxY - minY;
		float signWidth = lineHeight * 2;
		float signHeight = lineHeight * 2;
		float minWidth = lineHeight;
		float minHeight = lineHeight * 3;
		float topH = realHeight * 0.18f;
		float btmH = realHeight * 0.05f;
		float f = (minWidth - realWidth) / 2;

		float blockW = (((topH + btmH + realHeight) * realWidth / realHeight) - realWidth) / 2;
		// Ink smaller than 2 lineHeight each way gets a box 2 lineHeight wide and a third of the
		// view tall, placed by which third maxY is in. Example: lineHeight 40, ink 30 by 50, maxY
		// 200, height 900: pad 25 each side, 21.6 above, 228.4 below, total height 300.
		if (maxX - minX < signWidth && maxY - minY < signHeight) {
			float thirdHeight = getHeight() / 3;
			float mw = (2 * lineHeight - realWidth) / 2;
			topH = minHeight * 0.18f;
			btmH = minHeight * 0.05f;
			if (maxY < getHeight() / 3) {
				float eY = thirdHeight - realHeight - topH;
				dynaFrist.set(minX - mw, minY - topH, maxX + mw, maxY + eY);
				extendRectF.set(mw, topH, mw, eY);
			} else if (maxY >= getHeight() / 3 && maxY < getHeight() / 3 * 2) {
				float eY = (thirdHeight - realHeight - topH - btmH) / 2;
				dynaFrist.set(minX - mw, minY - eY - topH, maxX + mw, maxY + eY + btmH);
				extendRectF.set(mw, eY + topH, mw, eY + btmH);
			} else {
				float eY = thirdHeight - realHeight - btmH;
				dynaFrist.set(minX - mw, minY - eY, maxX + mw, maxY + btmH);
				extendRectF.set(mw, eY, mw, btmH);
			}
		} else if (maxX - minX < minWidth && maxY - minY < minHeight) {
			topH = minHeight * 0.18f;
			btmH = minHeight * 0.05f;
			float minEH = Math.abs((minHeight - realHeight - topH - btmH) / 2);
			blockW = (topH + btmH) / 2;
			dynaFrist.set(minX - blockW, minY - minEH - topH, maxX + blockW, maxY + minEH + btmH);
			extendRectF.set(blockW, topH + minEH, blockW, btmH + minEH);
		} else if (maxX - minX > minWidth && maxY - minY < minHeight) {
			topH = minHeight * 0.18f;
			btmH = minHeight * 0.05f;
			float minEH = Math.abs((minHeight - realHeight - topH - btmH) / 2);
			blockW = (topH + btmH) / 2;
			dynaFrist.set(minX - blockW, minY - minEH - topH, maxX + blockW, maxY + minEH + btmH);
			extendRectF.set(blockW, topH + minEH, blockW, btmH + minEH);
		} else if (maxX - minX < minWidth && maxY - minY > minHeight) {
			float minEW = (realHeight - realWidth) / 2;
			dynaFrist.set(minX - minEW, minY - topH, maxX + minEW, maxY + btmH);
			extendRectF.set(minEW, topH, minEW, btmH);
		} else {
			// Default: blockW works out to 11.5% of the ink width per side, matching the 23%
			// height growth. Example: 200 px wide ink gets 23 px on each side.
			dynaFrist.set(minX - blockW, minY - topH, maxX + blockW, maxY + btmH);
			extendRectF.set(blockW, topH, blockW, btmH);
		}
	}

	/**
	 * Returns the layout mode loaded by init.
	 */
	public int getGestureCellNum() {
		return gestureNum;
	}

	/** clears a short tap gesture once writing has stopped */
	public final class ClearGesture implements Runnable {
		/**
		 * Runs 10 ms after a tap and does nothing if a new stroke has begun. Otherwise gesList is
		 * emptied first, so only codes fromGestureToBitmap adds for crossing points can be
		 * reported, and revityDate then resets the character.
		 */
		public void run() {
			Log.e("debug", "ClearGesture run");
			if (iswriteing) {
			} else {
				if (ges.getLength() < 20.0F) {
					gesList.removeAll(gesList);
					clear(false);
					if (ges != null) {
						RectF rect = ges.getBoundingBox();
						String shapeFlag = StaticUtil.SVGSAVEFLAG_FALSE;
						if (rect.width() < width_line / 3 && rect.height() < height_line / 4) {
							shapeFlag = StaticUtil.SVGSAVEFLAG_TRUE;
						}
						if (gestureNum == 2) {
							shapeFlag = StaticUtil.SVGSAVEFLAG_DYNAMIC;
						}
						fromGestureToBitmap(shapeFlag);
						revityDate();
					}
				}
			}
			isselect = true;
		}
	}

	/**
	 * Posted 500 ms after each non-tap stroke end and cancelled by gestureMethod when another
	 * stroke starts first.
	 */
	private final class HandWriteEnded implements Runnable {

		@Override
		public void run() {
			runcleanGustrue();
        }

    }
    
    /**
     * Rebuilds state for the mode stored in preferences: init reads the mode from there and the
     * argument is not assigned. destroy and init recreate the mode's fields, and pathFlag 1 makes
     * the next initPath rebuild the quadrant geometry.
     */
    public void setGestureNum(int gestureNum) { 
    	destroy();
    	init();
    	pathFlag=1;
    }
}
