/*
 * Shows one bitmap inside a full-size view, drawing it into displayRect and scaling the whole
 * canvas by pscale. When isDrawBoard is set, touch input drags the image (ACTION_MOVE in DRAG
 * mode) or pinch-steps its size through setScale, and it reports taps and drops to the registered
 * listener through onClose codes. init must run first, because displayRect, scrollRect and
 * showWidth/showHeight are set only there. After that, the drag, zoom and scroll paths (translate,
 * translateTo) share x, y, sx, sy and displayRect, and each rebuilds the rect from the others.
 */
package com.solvatro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * x and y hold the image's position before the scroll offsets sx and sy are subtracted;
 * displayRect holds where it is drawn now.
 */
public class PhotoImageView extends View {
    /**
     * Rebuilt on each onDraw while isDrawBoard is true, as the 45 by 45 box holding the red cross.
     */
    private Rect rect;// 右上图标区域
    /**
     * Set to the same object as displayRect in onDraw, so changes to either show in both.
     */
    private Rect rec;// 边框区域
    private float x; // 默认显示图片的X坐标
    private float y; // 默认显示图片的Y坐标

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private float matrixNumber; // 转换矩阵的值
    private String photoName; // 图片名称
    private String photoFlag; // 图片标识
    public onPhotoClickListener monPhotoClickListener;

    static final int NONE = 0; // 初始状态
    static final int DRAG = 1; // 图片拖动状态
    static final int ZOOM = 2;// 缩放状态
    static final int BIGGER = 3;
    static final int SMALLER = 4;

    private float beforeLenght; // 两触点距离
    private float afterLenght; // 两触点距离

    private int mode = NONE;// 当前状态

    private int screenW = 0, screenH = 0; // 屏幕宽高
    private int showHeight, showWidth; // 图像显示高宽
    /**
     * Fraction of the current size added to or taken from each side per zoom step: with showWidth
     * 500, each side moves 20 px, so the width goes to 540 or 460.
     */
    private float scale = (float) 0.04; // 缩放(放大缩小)比例

    /**
     * 源图的区域 Rect.top,Rect.bottom 指定了Bitmap源图在位图中的起始跟终止的位置，
     * Rect.left,Rect.right 指定了Bitmap源图在位图中的起始跟终止的位置
     * setRect指定的就是从Bitmap中哪个区域进行选取bitmap
     */
    private Rect scrollRect;
    /**
     * displayRect 在屏幕上显示的区域 判断图片是否在屏幕内
     */
    public Rect displayRect = null;
    /**
     * 重新调整大小的图片
     */
    public Bitmap changeBitmap = null;

    public Bitmap originalBitmap = null;

    /**
     * On-screen top of this view, used to turn raw touch y into view y; 0 means not yet measured.
     */
    private int topheight = 0;

    public boolean isPhotoMove = false;

    public boolean isPhotoZoom = false;

    public boolean isDrawBoard = false;

    private int edittextheight;
    /**
     * Limits how far up a drag may go: the top edge may reach -scrolly but no higher.
     */
    private int scrolly;
    /**
     * Reference width for getMatrix_number; 0 means the original bitmap's width is used.
     */
    private int startWidth = 0;

    public PhotoImageView(Context context) {
        super(context);
    }

    public PhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
	 * 右上角关闭图标区域
	 */
    public Rect getRect() {
        return rect;
    }

    public Rect getRec() {
        return rec;
    }

    /**
     * These x/y accessors store the image's logical position in fields and do not call View's
     * versions, so the view itself is not moved.
     */
    @Override
    public float getX() {
        return x;
    }

    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public void setY(float y) {
        this.y = y;
    }

    public float getMatrixNumber() {
        return matrixNumber;
    }

    public void setMatrixNumber(float matrixNumber) {
        this.matrixNumber = matrixNumber;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(String photoFlag) {
        this.photoFlag = photoFlag;
    }

    public int getScreenH() {
        return screenH;
    }

    public void setScreenH(int screenH) {
        this.screenH = screenH;
    }

    public int getScreenW() {
        return screenW;
    }

    public void setScreenW(int screenW) {
        this.screenW = screenW;
    }

    public void addListener(onPhotoClickListener monPhotoClickListener) {
        this.monPhotoClickListener = monPhotoClickListener;
    }

    public void removeListener() {
        this.monPhotoClickListener = null;
    }

    public int getShowHeight() {
        return showHeight;
    }

    public void setShowHeight(int showHeight) {
        this.showHeight = showHeight;
    }

    public int getShowWidth() {
        return showWidth;
    }

    public void setShowWidth(int showWidth) {
        this.showWidth = showWidth;
    }

    public boolean init(Context context, Bitmap bp, float editmatrix_number,
                        int edit_photox, int edit_photoy, int w, int h) {
        // Returns false and changes nothing when bp is null or the factor is exactly 0, because a
        // zero scale would give an empty bitmap.
        if (bp != null) {
            setX(edit_photox);
            setY(edit_photoy);
            originalBitmap = bp;
            setPadding(0, 0, 0, 0);
            Matrix matrix = new Matrix();
            if (editmatrix_number != (float) 0) {
                matrix.setScale(editmatrix_number, editmatrix_number);
                // Filtered scaling of the whole source: a 400x300 bitmap at factor 0.5 becomes
                // 200x150, and displayRect then spans (x, y) to (x+200, y+150).
                changeBitmap = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(),
                        bp.getHeight(), matrix, true);
                screenW = w;
                screenH = h;
                showHeight = changeBitmap.getHeight();
                showWidth = changeBitmap.getWidth();
                // The view is sized to the given w by h, so it can cover the whole area the image
                // may be dragged over.
                FrameLayout.LayoutParams mparam = new FrameLayout.LayoutParams(
                        screenW, screenH);
                this.setLayoutParams(mparam);
                // Source rect is the whole scaled bitmap; zooming later changes only the
                // destination rect.
                scrollRect = new Rect(0, 0, showWidth, showHeight);
                displayRect = new Rect(edit_photox, edit_photoy, showWidth
                        + edit_photox, showHeight + edit_photoy);
                invalidate();
                return true;
            } else
                return false;
        }
        return false;
    }

    public void scrolly(int scrolly) {
        this.scrolly = scrolly;

    }

    /**
     * Moves the image to the top edge while keeping its left and right; x and y are not updated,
     * so a later translate rebuilds from the earlier position.
     */
    public void changerectTop() {
        displayRect.set(displayRect.left, 0, displayRect.right, showHeight);

    }

    /**
     * Pins the image 5 px above the bottom of screenH, as the drop handling in ACTION_UP does.
     */
    public void changerectBottom() {
        displayRect.set(displayRect.left, screenH - showHeight - 5,
                displayRect.right, screenH - 5);

    }

    /**
     * Uses the bitmap at its own size and ignores editmatrix_number; screenW, screenH and the
     * layout params stay as they were, so they must come from the setters.
     */
    public boolean init(Context context, Bitmap bp, float editmatrix_number,
                        int edit_photox, int edit_photoy) {
        if (bp != null) {
            setX(edit_photox);
            setY(edit_photoy);
            originalBitmap = bp;
            changeBitmap = bp;
            setPadding(0, 0, 0, 0);
            showHeight = changeBitmap.getHeight();
            showWidth = changeBitmap.getWidth();
            scrollRect = new Rect(0, 0, showWidth, showHeight);
            displayRect = new Rect(edit_photox, edit_photoy, showWidth
                    + edit_photox, showHeight + edit_photoy);
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * 计算触屏时的两指的距离
     */
    private float spacing(MotionEvent event) {
        // 两触点的x、y差值
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Distance between the first two pointers; callers check that a second pointer is down
        // first.
        return FloatMath.sqrt(x * x + y * y);
    }

    public void setStartWidth(int startWidth) {
        this.startWidth = startWidth;
    }

    private boolean ismove = false;

    /**
     * Vertical scroll offset, set by translate or translateTo and added back when x/y are taken
     * from displayRect.
     */
    private int sy = 0;

    public void touchDown(MotionEvent event) {
        mode = DRAG;
        stop_x = (int) event.getRawX();
        stop_y = (int) event.getRawY();

        // getX is view-relative and getRawX is screen-relative; when they are equal, start_x is
        // recomputed as the finger's offset from the image's left edge.
        start_x = (int) event.getX();
        if (start_x == stop_x) {
            start_x = stop_x - displayRect.left;
        }
        // Finger offset inside the image, so a drag keeps the same grab point: top 100 with a
        // touch at raw y 250 gives start_y 150.
        start_y = stop_y - displayRect.top;
        change_x = (int) event.getRawX();
        // Equals the image top at touch-down; ACTION_UP compares it against stop_y - start_y to
        // tell a tap from a drag.
        change_y = stop_y - start_y;
        if (topheight == 0) {
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            // A location of 0 is treated as not yet laid out, and a fixed 100 px offset is used
            // instead.
            if (location[1] == 0) {
                topheight = 100;
            } else {
                topheight = location[1];
            }
        }
        // Only y is shifted by topheight; x is compared raw. A touch outside the image leaves
        // ismove false, so moves are ignored and the release reports onClose(1).
        if (stop_y - topheight > displayRect.top
                && stop_y - topheight < displayRect.bottom
                && stop_x > displayRect.left && stop_x < displayRect.right) {
            ismove = true;
        } else {
            ismove = false;
        }
    }

    private int start_x;// 鼠标起始位置
    private int start_y;
    private int stop_x; // 鼠标移动位置
    private int stop_y;
    private int change_x;// 鼠标点击X位置
    private int change_y;// 鼠标点击Y位置

    int oldx = 0;
    int oldy = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed whether or not isDrawBoard is set, because both branches return
        // true.
        if (isDrawBoard) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    touchDown(event);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // 当有两个手指按在屏幕上时，计算两指之间的距离
                    if (spacing(event) > 10f) {
                        mode = ZOOM;
                        beforeLenght = spacing(event);
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    if (!ismove) {
                        if (monPhotoClickListener != null) {
                            monPhotoClickListener.onClose(1);
                        }
                        mode = NONE;
                        break;
                    }
                    // stop_x/stop_y change only during a drag, so equality here means the finger
                    // never moved the image: a tap.
                    if ((stop_y - start_y) == change_y && change_x == stop_x) {

                        // Tap within 55 px of the top-right corner, slightly larger than the 45 px
                        // drawn cross, reports onClose(0).
                        if (change_x > displayRect.right - 55
                                && stop_y - topheight < displayRect.top + 55) {
                            if (monPhotoClickListener != null) {
                                monPhotoClickListener.onClose(0);
                            }
                            mode = NONE;
                            break;
                        }
                    } else {
                        // After a drag, a top above the view reports 3; a bottom past screenH
                        // reports 4 and snaps the image back inside.
                        if (displayRect.top < 0) {
                            if (monPhotoClickListener != null) {
                                monPhotoClickListener.onClose(3);
                            }
                            mode = NONE;
                            break;
                        }
                        if (displayRect.bottom > screenH) {
                            if (monPhotoClickListener != null) {
                                monPhotoClickListener.onClose(4);
                            }
                            displayRect.set(displayRect.left, screenH
                                            - showHeight - 5, displayRect.right,
                                    screenH - 5);

                            setX(displayRect.left);
                            // Keeps y as displayRect.top + sy so that translate, which subtracts
                            // sy from getY(), lands on the same spot.
                            setY(displayRect.top + sy);
                            invalidate();
                        }
                    }

                // ACTION_UP reaches here by falling through unless it broke out earlier, so mode
                // is reset to NONE in both cases.
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (ismove) {

                        isPhotoMove = true;
                        if (mode == DRAG) {
                            // Updated before the rect is computed, so this move measures from the
                            // latest raw position.
                            stop_x = (int) event.getRawX();
                            stop_y = (int) event.getRawY();
                            // left/right keep the grab offset: start_x 50 with the finger at raw x
                            // 300 gives left 250.
                            int left = stop_x - start_x;
                            int right = stop_x + showWidth - start_x;

                            int top = stop_y - start_y;
                            int bottom = stop_y - start_y + showHeight;

                            // Left is clamped first and right second, so for an image wider than
                            // screenW the right edge is the one kept.
                            if (left < 0) {
                                left = 0;
                                right = showWidth;
                            }
                            if (right > screenW) {
                                right = screenW;
                                left = screenW - showWidth;
                            }
                            // There is no bottom clamp while moving; overshoot past screenH is
                            // handled on release.
                            if (top < -scrolly) {
                                top = -scrolly;
                                bottom = showHeight - scrolly;
                            }
                            displayRect.set(left, top, right, bottom);

                            setX(displayRect.left);
                            setY(displayRect.top + sy);

                            invalidate();
                            break;
                        } else if (mode == ZOOM) {
                            if (spacing(event) > 10f) {
                                afterLenght = spacing(event);
                                // Changes of 5 px or less are not applied, and beforeLenght is
                                // kept so they add up: 200 to 203 does nothing, then 208 gives a
                                // gap of 8 and one BIGGER step.
                                float gapLenght = afterLenght - beforeLenght;
                                if (gapLenght == 0) {
                                    break;
                                } else if (Math.abs(gapLenght) > 5f) {
                                    {
                                        if (gapLenght > 0) {
                                            setScale(scale, BIGGER);
                                        } else {
                                            setScale(scale, SMALLER);
                                        }
                                        // Resetting the base means each further step needs more
                                        // than 5 px of new pinch.
                                        beforeLenght = afterLenght;
                                    }
                                    break;
                                }
                            }
                            break;

                        }
                    }
                    break;
            }
            return true;
        }
        return true;

    }

    /**
     * 图片换放大小
     */
    public void setScale(float temp, int flag) {
        isPhotoZoom = true;
        // Growth stops at twice startWidth and is also refused if the grown rect would leave the
        // screen at left, right or top; shrinking stops at 0.8 times startWidth.
        if (flag == BIGGER && getMatrix_number() < 2.0f) {
            int left = displayRect.left - (int) (showWidth * temp);
            int right = displayRect.right + (int) (showWidth * temp);
            int top = displayRect.top - (int) (showHeight * temp);
            if (left < 0 || right > screenW || top < 0) {
                return;
            }
            displayRect.set(displayRect.left - (int) (showWidth * temp),
                    displayRect.top - (int) (showHeight * temp),
                    displayRect.right + (int) (showWidth * temp),
                    displayRect.bottom + (int) (showHeight * temp));

        } else if (flag == SMALLER && getMatrix_number() > (float) 0.8) {
            displayRect.set(displayRect.left + (int) (showWidth * temp),
                    displayRect.top + (int) (showHeight * temp),
                    displayRect.right - (int) (showWidth * temp),
                    displayRect.bottom - (int) (showHeight * temp));
        }
        // x, y and the show sizes are taken from displayRect even when no step was applied, so
        // they always match what is drawn.
        setX(displayRect.left);
        setY(displayRect.top + sy);

        showWidth = displayRect.right - displayRect.left;
        showHeight = displayRect.bottom - displayRect.top;
        invalidate();
    }

    @Override
    /**
     * 画该photoView控件
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        // pscale zooms everything drawn, while displayRect is in unscaled coordinates.
        canvas.scale(pscale, pscale);
        if (changeBitmap != null) {
            canvas.drawBitmap(changeBitmap, scrollRect, displayRect, p);
        }

        rec = displayRect;

        if (isDrawBoard) {
            p.setColor(Color.RED);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);

            // Two diagonals from (right-50, top+5) to (right-5, top+50) form the red cross marking
            // the close area.
            canvas.drawLine(rec.right - 50, rec.top + 5, rec.right - 5,
                    rec.top + 50, p);
            canvas.drawLine(rec.right - 50, rec.top + 50, rec.right - 5,
                    rec.top + 5, p);

            rect = new Rect(rec.right - 50, rec.top + 5, rec.right - 5,
                    rec.top + 50);

            canvas.drawRect(rect, p);
            // Intervals of 5 on and 5 off, phase 1, give the dashed border drawn around the whole
            // image.
            PathEffect effects = new DashPathEffect(
                    new float[]{5.0f, 5.0f, 5.0f, 5.0f}, 1);
            p.setPathEffect(effects);
            canvas.drawRect(rec, p);
        }
    }

    /**
     * 获取缩放比
     */
    public float getMatrix_number() {
        // Result is current width over startWidth: showWidth 600 against startWidth 500 gives 1.2.
        // Needs originalBitmap when startWidth is still 0.
        if (startWidth == 0) {
            startWidth = originalBitmap.getWidth();
        }
        float result = (float) showWidth / (float) startWidth;
        return result;
    }

    public float getMatrix_number4Zoom() {
        // 100 is returned when there is no original bitmap, and setScale4Zoom skips any step on
        // that value.
        float result = (float) 100;
        if (this != null) {
            if (originalBitmap != null) {
                result = (float) showWidth / originalBitmap.getWidth();
            }
        }
        return result;
    }

    /**
     * Zoom anchored at the top-left: the rect is moved to (0,0) and grows or shrinks only at right
     * and bottom, between 0.6 and 3 times the original width.
     */
    public void setScale4Zoom(float temp, int flag) {
        if (flag == BIGGER && getMatrix_number4Zoom() < 3.0f
                && getMatrix_number4Zoom() != (float) 100) {
            displayRect.set(0, 0, displayRect.right
                            + (int) (showWidth * temp),
                    displayRect.bottom + (int) (showHeight * temp));

        } else if (flag == SMALLER && getMatrix_number4Zoom() > 0.6f
                && getMatrix_number4Zoom() != (float) 100) {
            displayRect.set(0, 0, displayRect.right
                            - (int) (showWidth * temp),
                    displayRect.bottom - (int) (showHeight * temp));
        }
        showWidth = displayRect.right - displayRect.left;
        showHeight = displayRect.bottom - displayRect.top;
        invalidate();
    }

    /**
     * 页面中缩放级别参数s 缩放级别就是该photoView中图片被画出来的倍数 不是本控件长宽变化的倍数
     */
    private float pscale = 1.0f;

    /**
     * 缩放到s倍
     */
    public void scale(float s) {
        pscale = s;
        invalidate();
    }

    /**
     * @return the sx
     */
    public int getSx() {
        return sx;
    }

    /**
     * @param sx the sx to set
     */
    public void setSx(int sx) {
        this.sx = sx;
    }

    /**
     * @return the sy
     */
    public int getSy() {
        return sy;
    }

    /**
     * @param sy the sy to set
     */
    public void setSy(int sy) {
        this.sy = sy;
    }

    /**
     * 平移到相应的位置并且重新计算displayRect
     */
    public void translateTo(float scrollToY) {
        // Sets the vertical offset absolutely, where translate adds to it; the rect is rebuilt
        // from x, y and the current size.
        sy = (int) scrollToY;
        int scalexlen = showWidth;
        int scaleylen = showHeight;
        int sax = (int) getX() - sx;
        int say = (int) getY() - sy;
        int right = scalexlen + sax;
        int bottom = scaleylen + say;
        displayRect.set(sax, say, right, bottom);
        invalidate();
    }

    private int sx = 0;

    /**
     * 平移scrollx，scrolly的距离 并且计算displayRect
     */
    public void translate(float scrollx, float scrolly, int h) {
        sx += (int) scrollx;
        sy += (int) scrolly;
        int scalexlen = showWidth;
        int scaleylen = showHeight;
        if (sx < 0) {
            sx = 0;
        }
        // When drawn at pscale, screenW/pscale of the content is visible, so sx may go up to the
        // rest: screenW 1000 at pscale 2 gives a maximum of 500.
        if (sx > (int) (screenW - (float) screenW / pscale)) {
            sx = (int) (screenW - (float) screenW / pscale);
        }
        if (sy < 0) {
            sy = 0;
        }
        // h sets the vertical limit the same way, so at pscale 1 sy is held at 0.
        if (sy > h - (float) h / pscale) {
            sy = (int) (h - (float) h / pscale);
        }
        int sax = (int) getX() - sx;
        int say = (int) getY() - sy;
        int right = scalexlen + sax;
        int bottom = scaleylen + say;
        displayRect.set(sax, say, right, bottom);
        invalidate();
    }

    /**
     * When the five-argument init shares one bitmap for both fields, the second check finds it
     * already recycled and skips it.
     */
    public void destroy() {
        if (changeBitmap != null) {
            if (!changeBitmap.isRecycled()) {
                changeBitmap.recycle();
                changeBitmap = null;
            }
        }
        if (originalBitmap != null) {
            if (!originalBitmap.isRecycled()) {
                originalBitmap.recycle();
                originalBitmap = null;
            }
        }

    }

    /**
     * Codes passed to onClose: 0 is a tap on the close corner, 1 a touch outside the image, 3 a
     * drop above the top and 4 a drop below screenH.
     */
    public interface onPhotoClickListener {
        public abstract void onClose(int type);
    }
}
