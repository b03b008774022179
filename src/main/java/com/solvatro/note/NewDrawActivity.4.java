package com.solvatro.note;

import android.annotation.SuppressLint;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.solvatro.controller.BaseActivity;
import com.solvatro.util.DataUtil;
import com.solvatro.util.SVGStringBuilder;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.PhotoImageView;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements
	View.OnClickListener, AdapterView.OnItemClickListener,
	View.OnTouchListener, MyNote.NoteViewListener {
    private NewDrawActivity context;
    private MyNote editContent;
    private RelativeLayout framelayout;
    private HandWriteGestrueView goView_handWrite;
    Thread insertThread;
    private float matrix;
    private PhotoImageView photoView;
    private float svgSize;
    private int screenWidth = 0;
    public boolean contentischange = false;
    private int writelen = 0; // 写字包含的图片个数
    private String svg_paintcolor = "black";// 手写颜色
    private int w = 0;// 每个手写汉字的宽
    private int h = 0;// 每个手写汉字的高
    private int svgWidth = 0;
    private int svgHeight = 0;
    private boolean issuofangscrolly = false;
    private boolean issuofang = false;
    private Bitmap gestureCaptureBitmap = null;
    List<Bitmap> bitmapList = null;
    List<StringBuilder> svgList = null;
    private int zmBgSelection = 0;
    private boolean isZooming = false;
    Handler handlersuofangScrolly = new Handler();
    int start = 0;
    
 // 插入手写的图片到EditText
    private HandWriteGestrueView.HandWriteGestrueViewListener mHandWriteGestrueViewListener = new HandWriteGestrueView.HandWriteGestrueViewListener() {
	@Override
	public void finishedHandWrite(
		List<Gesture> ges, List<Float> listX,
		List<Float> listY, String flag, RectF dynaFrist,
		RectF extendRectF, List<RectF> gestureRectF) {
	    if (goView_handWrite != null) {
		goView_handWrite.isselect = true;
		if (editContent != null) {
		    bitmapList = new LinkedList<Bitmap>();
		    svgList = new LinkedList<StringBuilder>();
		    h = editContent.getLineHeight();
		    // The handwriting cell's aspect ratio is taken from half the editor size. Each half is
		    // integer-divided before the float division. Example: line height 40 in an 800×1200
		    // editor gives 40 * (400/600) = 26.
		    w = (int) (h *((float)(editContent.getWidth()/2)/(editContent.getHeight()/2)));
		    if (flag.equals(StaticUtil.SVGSAVEFLAG_TRUE))
			w = (int) (w * 0.5);
		    // The cell count chooses how the SVG canvas and stroke width are sized. Count 3 sizes
		    // each gesture later in the loop, so only matrix and stroke are set here.
		    if (goView_handWrite.getGestureCellNum() == 0) {
			matrix = goView_handWrite.matrix;
			svgWidth = editContent.getWidth()/2;
			svgHeight = editContent.getHeight()/2;
			
			svgSize = goView_handWrite.strokwidth*3;
		    } else if (goView_handWrite.getGestureCellNum() == 1) {
			matrix = goView_handWrite.matrix;
			svgHeight = editContent.getHeight() / 3;
			svgWidth = screenWidth / 3;
			
			svgSize = goView_handWrite.strokwidth*2;
		    } else if (goView_handWrite.getGestureCellNum() == 3) {
			matrix = goView_handWrite.matrix;
			svgSize = goView_handWrite.strokwidth*2;
		    } else {// 其他
			matrix = goView_handWrite.matrix;
			// 只看第一个 手写区域
			svgHeight = (int) (dynaFrist.bottom - dynaFrist.top);
			svgWidth = (int) (dynaFrist.right - dynaFrist.left);
			// The extension insets are subtracted so the stroke tiers below compare only the area
			// actually written in.
			int realSvgHeight = (int) (dynaFrist.bottom- dynaFrist.top - extendRectF.bottom - extendRectF.top);
			int realSvgWidth = (int) (dynaFrist.right - dynaFrist.left - extendRectF.right - extendRectF.left);
			int mylineh =  editContent.getLineHeight()*2;
			h = editContent.getLineHeight();
			w = (int) (h*((float)(svgWidth/2)/(svgHeight/2)));
			// 最小笔锋
			if (realSvgHeight < mylineh&& realSvgWidth  < mylineh) {
				svgSize = goView_handWrite.strokwidth*2;
			}
			else {
			    
			    int tianHeight = editContent.getHeight() / 3;//一个方格 高
			    
			    int bbb=0;
			    // This is the reference height, either one or two thirds of the editor. chaHeight
			    // measures how far the writing is from it, and each tier below uses that distance
			    // to pick its multiplier.
			    if(realSvgHeight >= editContent.getHeight() / 3 *2)
			    {
				bbb=editContent.getHeight() / 3 *2;
			    }
			    else 
			    {
				bbb=editContent.getHeight() / 3;
			    }
			    int chaHeight = Math.abs(realSvgHeight - bbb);
			    
			    // The tiers test height and width against line heights and thirds of editor height
			    // and screen width. If no branch matches, svgSize keeps the value from the
			    // previous call.
			    if (realSvgHeight< mylineh)
			    {
				svgSize = goView_handWrite.strokwidth * 1.5f;
			    }
		
			    else if (realSvgHeight >= mylineh && realSvgHeight < editContent.getLineHeight()*3)
			    {
				svgSize = goView_handWrite.strokwidth * 1.8f;
			    }
		
			    else if (realSvgHeight >= editContent.getLineHeight()*3 &&
				    realSvgHeight < editContent.getHeight() / 3 && realSvgWidth  < screenWidth / 3)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth* 2.1f;
				}
		
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth* 1.6f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth* 0.5f;
				}
		
			    }
		
			    else if (realSvgWidth  >= screenWidth / 3 && realSvgWidth  < screenWidth / 3 * 2 &&
				    realSvgHeight < editContent.getHeight() / 3)
			    {
		
				if (chaHeight < tianHeight / 3 )
				{
				    svgSize = goView_handWrite.strokwidth* 2.3f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 2.2f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth  * 1.9f;
				}
			    }
		
			    else if (realSvgHeight >= editContent.getHeight() / 3 &&
				    realSvgHeight < editContent.getHeight() / 3 * 2 && realSvgWidth  < screenWidth / 3)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth * 3.0f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 3.5f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth * 4.0f;
				}
			    }
			    
			    else if (realSvgWidth  >= screenWidth / 3*2 &&
				    realSvgHeight < editContent.getHeight() / 3)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth * 2.4f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 2.3f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth * 1.5f;
				}
			    }
			    
			    else if (realSvgHeight >= editContent.getHeight() / 3*2 &&  realSvgWidth <screenWidth / 3)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth * 4.7f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 5.1f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth * 5.4f;
				}
			    }
			    else if (realSvgWidth  >= screenWidth / 3 && realSvgWidth  < screenWidth / 3*2&&
				    realSvgHeight >= editContent.getHeight() / 3&& realSvgHeight< editContent.getHeight() / 3*2)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth * 3.0f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 3.7f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth * 4.5f;
				}
			    }
		
			    else if (realSvgWidth  >= screenWidth / 3 * 2 &&
				    realSvgHeight >= editContent.getHeight() / 3 && realSvgHeight< editContent.getHeight() / 3 * 2)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth * 3.2f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 4.0f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth * 4.5f;
				}
			    }
			    else if (realSvgHeight >= editContent.getHeight() / 3 * 2 && realSvgWidth  >= screenWidth / 3 &&
				    realSvgWidth  < screenWidth / 3 * 2)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth * 5.5f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 5.7f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth * 6.0f;
				}
			    }
			    else if (realSvgWidth  >= screenWidth / 3 * 2 && realSvgHeight >= editContent.getHeight() / 3 * 2)
			    {
				if (chaHeight < tianHeight / 3)
				{
				    svgSize = goView_handWrite.strokwidth * 6.0f;
				}
				else if (chaHeight >= tianHeight / 3 && chaHeight < tianHeight / 3 * 2)
				{
				    svgSize = goView_handWrite.strokwidth * 6.2f;
				}
				else
				{
				    svgSize = goView_handWrite.strokwidth  * 6.5f;
				}
			    }
			}
		    }

		    int size = ges.size();
		    int beforecount = editContent.calContentCount(editContent.getText().toString());
		    // Content is capped at 1500 counted characters. Example: 1495 existing plus 10
		    // gestures gives 5, so the last 5 gestures are dropped and 5 are inserted.
		    int aftercount = beforecount + size - 1500;// 加还有手写的字是否大于指定的
		    // This trims the caller's gesture list in place.
		    if (aftercount > 0 && aftercount <= size) {
			for (int j = 1; j <= aftercount; j++) {
			    ges.remove(ges.get(ges.size() - 1));
			}

		    } else if (aftercount > size) {
			// The page was already over the cap before this input, so nothing is inserted and no
			// toast is shown.
			return;
		    }
		    size = ges.size();
		    try {
			for (int i = 0; i < size; i++) {
			    StringBuilder imgsvg = null;
			    if (goView_handWrite.getGestureCellNum() == 3) {
				   
				RectF rectF = gestureRectF.get(i);
				float rectLeft = 0;
				float rectTop = 0;
				if (rectF != null) {
				    // The canvas is widened by half the dynamic stroke size and shifted by a
				    // quarter of it. That leaves equal padding on both sides. Example: 100 wide
				    // with myDynaSize 20 gives 110, with 5 on each side.
				    svgWidth = Float.valueOf(rectF.right  -rectF.left+goView_handWrite.myDynaSize / 2.0f).intValue();
				    svgHeight = Float.valueOf(rectF.bottom - rectF.top).intValue();
				    rectLeft = -(rectF.left)+goView_handWrite.myDynaSize   / 4.0f;
				    rectTop = -(rectF.top);
				    
				    
				    h = editContent.getLineHeight();
				    // The output keeps the gesture's aspect ratio at one line height.
				    w = Float.valueOf((float) svgWidth*h/ svgHeight).intValue();
				} else {
				    // Without a rect, a one-third cell is used, and w and h keep their earlier
				    // values.
				    svgHeight = editContent.getHeight() / 3;
				    svgWidth = screenWidth / 3;
				}
				
				imgsvg = SVGStringBuilder.getSvg(svgWidth,svgHeight, ges.get(i), svg_paintcolor,
						svgSize, rectLeft, rectTop, flag);
			    } else
				imgsvg = SVGStringBuilder.getSvg(svgWidth, svgHeight,
						ges.get(i), svg_paintcolor, svgSize,
						listX.get(i), listY.get(i), flag);

			    Bitmap bitmap =  editContent.createBitmap(imgsvg.toString(), w, h);
			    bitmapList.add(bitmap);
			    svgList.add(imgsvg);
			}

			// writelen is recorded only after every gesture has been converted.
			writelen = svgList.size();
		    } catch (NullPointerException e) {
			e.printStackTrace();
		    }
		    if (bitmapList != null && svgList != null&& bitmapList.size() > 0 && svgList.size() > 0) {
			insertThread = new Thread() {

			    @Override
			    public void run() {
				// 把手写的内容 插入到当前光标
				    try {
					// The text before the insert is captured first, so the later onTextChange call
					// can describe it as a pure insertion: pos, 0 removed, inserted length.
					beforeTextChange(editContent.getText()
							.toString());
					int pos = editContent.getSelectionStart();
					SpannableStringBuilder ss = editContent.getBmpSpsbFromList(bitmapList, svgList);
				
					contentischange = true;
					editContent.insertFromCursor(ss);
					// The cursor target is the insert position plus the inserted length. It is
					// sent through the hhhh handler instead of being set from this thread.
					hhhh.obtainMessage(
							pos + ss.toString().length())
							.sendToTarget();
					Selection.removeSelection(editContent
							.getEditableText());

					onTextChange(editContent.getText()
								.toString(), pos, 0, ss
										.toString().length());
					afterTextChange(editContent.getText());
					bitmapList.clear();
					svgList.clear();

					// The lists are nulled so the next handwrite allocates fresh ones.
					bitmapList = null;
					svgList = null;
					
				    } catch (Exception e) {
					e.printStackTrace();
				    }
			    }
			};
			// As a daemon, this thread does not keep the process alive.
			insertThread.setDaemon(true);
			insertThread.start();
		    } else if (bitmapList.size() != 0 && ((svgList.size() != 0) || aftercount <= 0)) {
			Toast.makeText(context, "\u624b\u5199\u51fa\u9519\u4e86!",
				Toast.LENGTH_SHORT).show();
		    } else
			Toast.makeText(context, "\u6b64\u9875\u6587\u672c\u5185\u5bb9\u5df2\u7ecf\u6ee1\u4e86!",
				Toast.LENGTH_SHORT).show();
		} else {
		    // This is reached only when editContent is null, and it shows the raw flag.
		    Toast.makeText(getBaseContext(), String.valueOf(flag), Toast.LENGTH_SHORT).show();
		}
	    }
	}

	// 开始手写
    @Override
    public void beginHandWrite() {
	editContent.stopTextSelectionMode();
    }

	// 放大或缩小完成
    @Override
    public void finishedZoom(final boolean isHtc) {
	goView_handWrite.isselect = true;
	
	// 移除编辑框上的截图
	framelayout.removeView(photoView);
	int textSize = (int) editContent.getTextSize();
	final float mtrx = getZoomImgMatrix();

	int textscale = (int) (textSize * mtrx);
	// At the size limit, a zoom that would go further only shows a toast. The matrix and text size
	// stay unchanged.
	if (textSize >= DataUtil.MAXTEXTSIZE && textscale > textSize) {
	    Toast.makeText(context, "\u5df2\u7f29\u653e\u5230\u6700\u5927\u6bd4\u4f8b", Toast.LENGTH_SHORT).show();
	} else if (textSize <= DataUtil.MINTEXTSIZE && textscale < textSize) {
	    Toast.makeText(context, "\u5df2\u7f29\u653e\u5230\u6700\u5c0f\u6bd4\u4f8b", Toast.LENGTH_SHORT).show();
	} else {
	    goView_handWrite.matrix = mtrx;
	    try {
		editContent.zoom(mtrx); // 编辑框洁面放大缩小
		// The cursor saved at zoom start is clamped to the current text length before it is
		// restored.
		if (zmBgSelection < 0 || zmBgSelection > editContent.getText().length()) {
			zmBgSelection = editContent.getText().length();
		}
		editContent.setSelection(zmBgSelection);
	    } catch (Exception e) {
		e.printStackTrace();
		Toast.makeText(context, "\u5f88\u62b1\u6b49,\u653e\u5927\u7f29\u5c0f\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d\u7b14\u8bb0\u518d\u8bd5!", Toast.LENGTH_SHORT).show();
	    } finally {

		// The percent label is built from the float string with the fraction cut off. Example: 30
		// / 20 gives "150.0", shown as "150%". Because it runs in finally, it appears even after a
		// failed zoom.
		float factor = editContent.getTextSize()/ editContent.getDefaulttextSize();
		String sfa = factor * 100 + "";
		Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.draw_amplify_handwrite)+ sfa.substring(0, sfa.indexOf(".")) + "%",
				Toast.LENGTH_SHORT).show();
	    }
	    issuofangscrolly = true;
	    // The scroll runnable runs on a later message-loop turn rather than inline.
	    handlersuofangScrolly.postDelayed(mRunnablesuofangScrolly, 1);
	    
	    issuofang = false;

	    // The screenshot is released only once a zoom has been applied.
	    if (gestureCaptureBitmap != null && !gestureCaptureBitmap.isRecycled()) {
		    gestureCaptureBitmap.recycle();
		    gestureCaptureBitmap = null;
		    System.gc(); // 回收图片
	    }
	    isZooming = false;
	}

    }

    @Override
    public void gestureControlGraffitiAndPhoto(int type) {

    }

	// 手势开始--放大
    @Override
    public void gestureZoomBegin() {
	try {
	    isZooming = true;
	    editContent.stopTextSelectionMode();

	    // The cursor is recorded here because finishedZoom restores it after the text is rescaled.
	    zmBgSelection = editContent.getSelectionStart();// 记录当前光标

	    issuofang = true;// 放大
	    framelayout.setDrawingCacheEnabled(false);
	    // The frame's current drawing is captured and copied into a bitmap so the preview can be
	    // scaled during the gesture.
	    framelayout.buildDrawingCache();
	    gestureCaptureBitmap =  Bitmap.createBitmap(framelayout
                        .getDrawingCache());

	    add2Editphotorelatelayout(gestureCaptureBitmap);
	    // Pending edits are saved before the zoom changes the text size.
	    if (contentischange)
	    	save(false);
	} catch (Exception e) {
	    e.printStackTrace();
	} catch (OutOfMemoryError e) {
	    e.printStackTrace();
	}
    }

	// 手势进入--变大
    @Override
    public void gestureZoomIn() {

	if (gestureCaptureBitmap != null) {
	    photoView.setScale4Zoom(0.1f, 4);
	}
    }

	// 手势进入--变小
    @Override
    public void gestureZoomOut() {

	if (gestureCaptureBitmap != null) {
	    photoView.setScale4Zoom(0.1f, 3);
	}
    }

	// 手势结束
    @Override
    public void gestureBringBackToView() {
	Log.e("process", "gestureBringBackToView");
    }

    @Override
    public void singleup(MotionEvent event) {
    }
};
}
