/*
 * Implements a note editor view in which typed characters are mixed with handwriting keys, and
 * each key maps to an entry in bitmapTables. zoom rescales the font and rebuilds the whole content
 * from the stored SVG of each key. handwriteTranslation, separateRecognizeContent and
 * getTranslation turn content that holds keys into stroke arrays, or into fixed-width rows ready
 * for translation. Touch-driven cursor placement goes through caculateselectionPostion, which
 * moves the caret off zero-width spaces and out of key text. Selection runs through
 * SelectionModifierCursorController, which owns two HandleView popups and an action menu.
 * startTextSelectionMode must run before any handle is positioned, because it takes the layout
 * snapshot the handles read.
 */
package com.solvatro.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.solvatro.controller.WelApplication;
import com.solvatro.model.PageModelInfo;
import com.solvatro.model.TranslationInfo;
import com.solvatro.note.R;
import com.solvatro.util.DataUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyNote extends BaseNote {
	/**
	 * Last raw layout offset computed by CursorToIndex or moveCursorToIndex, before
	 * caculateselectionPostion adjusted it.
	 */
	public int startPoint;
	NoteViewListener mNoteViewListener;
    /**
     * Set by startTextSelectionMode and cleared on the first over-limit drag, so the "maximum
     * range" toast appears once per selection session.
     */
    private boolean showToastOfSelect = false;
	/**
	 * Static, so every MyNote instance shares the line found by the last moveCursorToIndex;
	 * CursorToIndex uses a local variable of the same name instead.
	 */
	public static int pointY = -1;
	private Context context ;
	/**
	 * Layout snapshot that HandleView.positionAtCursor and getVerticalOffset read;
	 * startTextSelectionMode is the only code here that assigns it.
	 */
	private Layout mLayout;
	private WelApplication myApp ;
	Rect mTempRect;
	final int[] mTempCoords = new int[2];
	SpannableStringBuilder contentEdit = null;
	/**
	 * Row buffers shared across getTranslation calls: globalSSB holds renumbered keys, globalSSB2
	 * holds the translated text in the same cells.
	 */
	private SpannableStringBuilder globalSSB = new SpannableStringBuilder();
	private SpannableStringBuilder globalSSB2 = new SpannableStringBuilder();
	/**
	 * Cells still free in the current row; it drops by one per character or key and resets to
	 * jianpanNum when a row is emitted.
	 */
	private int globalNum = 0;
	private float jianpanNum=5;
	/**
	 * Counter used to number keys in transationBitmapTables; only getTranslation changes it, and
	 * only by incrementing, so numbers keep rising across calls on this view.
	 */
	private int j=0;
	public Hashtable<String, PageModelInfo> transationBitmapTables = new Hashtable<String, PageModelInfo>();
	/**
	 * Lazily caches the application object, although the constructor already assigns it.
	 */
	public WelApplication getMyApp() {
		if(myApp == null ){
			myApp = (WelApplication)getContext().getApplicationContext();
			return myApp;
		}else{
			return myApp;
		}
	}

	public MyNote(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		myApp = (WelApplication)getContext().getApplicationContext();
	}
	
	/**
	 * Rebuilds the whole text at a new font size because embedded handwriting images do not resize
	 * with the font; it ends by clearing the text and reinserting the rebuilt builder.
	 */
	public void zoom(float scale) {
		try {
			contentEdit = new SpannableStringBuilder();
			// The new size is truncated to int and clamped, e.g. size 40 with scale 1.5 gives 60,
			// or DataUtil.MAXTEXTSIZE if 60 is larger.
			int currentTextSize = (int) (getTextSize() * scale);
			if(currentTextSize>DataUtil.MAXTEXTSIZE){
				currentTextSize = DataUtil.MAXTEXTSIZE;
			}else if(currentTextSize<DataUtil.MINTEXTSIZE){
				currentTextSize = DataUtil.MINTEXTSIZE;
			}
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
			setFontMetricsInt(currentTextSize);
			//放大缩小系统自动改变了字体大小，所以所有的字符也应该自动变为相同大小的字体
			// 更改历史笔迹,清空了以前的bitmap图片
			if (bitmapTables == null || bitmapTables.size() == 0) {
				char[] charStr = getText().toString().toCharArray();
				for (int j = 0; j < charStr.length; j++) {
					contentEdit.append(getWord(Character.valueOf(charStr[j]).toString()));
				}
			}else{
				// Zero-width spaces are stripped before key scanning so that they are not copied
				// back between characters.
				String copyContent = this.getText().toString().replaceAll("\u200b", "");
				this.setText("");
				this.ClearShowBitMaps();
				// Each match is a handwriting key; the text between matches is re-added character
				// by character through getWord.
				Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"+ DataUtil.SVG_KEY_END).matcher(copyContent);
				// 记录上次字符的结束位置
				int index = 0;
				int h = currentTextSize;
				// The image width follows the view's aspect ratio: a 1080x1920 view gives 540/960
				// = 0.5625, so h = 60 yields w = 33.
				int w = (int) (h * ((float) (getWidth()/2) / (getHeight()/2)));
				while (m.find()) {
					//获取当前找到的svg字符起始位置
					int pos = copyContent.indexOf(m.group());
					if (index < pos) {
						char[] charStr = copyContent.substring(index, pos).toCharArray();
						for (int j = 0; j < charStr.length; j++) {
							contentEdit.append(getWord(Character.valueOf(charStr[j]).toString()));
						}
					}
					// index moves past the key so the next gap, or the tail after the loop, starts
					// right after it.
					index = pos + m.group().length();
					String strsvg = "";
					// A key missing from bitmapTables shows a toast and still inserts an image
					// span built from an empty SVG string.
					if(bitmapTables.get(m.group())==null){
						Toast.makeText(context, "很抱歉,放大缩小失败，请重新加载笔记再试!", Toast.LENGTH_SHORT).show();
					}else{
						strsvg = bitmapTables.get(m.group()).imgSvg;
					}
					SpannableString txt = getZoomBmpSpsbFromObj(strsvg, w, h, m.group());
					contentEdit.append(txt);
				}
				if (index < copyContent.length()) {
					String strcontext = copyContent.substring(index,copyContent.length());
					char[] charStr = strcontext.toString().toCharArray();
					for (int j = 0; j < charStr.length; j++) {
						contentEdit.append(getWord(Character.valueOf(charStr[j]).toString()));
					}
				}
				
			}
			// The old controller is unregistered and dropped so that getSelectionController builds
			// a fresh one bound to the new text.
			if (mSelectionModifierCursorController != null) {
				mSelectionModifierCursorController.hide();
				ViewTreeObserver oldObserver = getViewTreeObserver();
				if (oldObserver != null) {
					oldObserver.removeOnTouchModeChangeListener(mSelectionModifierCursorController);
				}
			}
			mSelectionModifierCursorController = null;
			insertIntoEditText(contentEdit, 0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Places a collapsed caret at view point (x, y): it adds the scroll to y to get a line, maps x
	 * to an offset on that line, then snaps the offset with caculateselectionPostion.
	 */
	public void CursorToIndex(float x, float y) {
		Layout layout = this.getLayout();
		if (layout != null) {
			try {
				
				int pointY = layout.getLineForVertical(getScrollY()+ (int) y);
				Editable ed = this.getEditableText();
				startPoint = layout.getOffsetForHorizontal(pointY, x);
				int selectionposition = caculateselectionPostion(startPoint);
				Selection.setSelection(ed, selectionposition);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		
	}

	public void moveCursorToIndexNew(float x2, float y2) {
		
	}
	/**
	 * Same as CursorToIndex, but it also records the line in the static pointY and catches every
	 * exception.
	 */
	public void moveCursorToIndex(float x, float y) {
		try {
			Layout layout = this.getLayout();
			if (layout != null) {
				
				pointY = layout.getLineForVertical(getScrollY()+ (int) y);
				Editable ed = this.getEditableText();
				if(layout == null)
					Selection.setSelection(ed, 0);
				startPoint = layout.getOffsetForHorizontal(pointY, x);
				int selectionposition = caculateselectionPostion(startPoint);
				Selection.setSelection(ed, selectionposition);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Clamps the offset to 0..length, then applies the first matching rule that keeps the caret
	 * out of special text. A leading zero-width space is skipped. Digits followed by "uvn" send
	 * the caret back to where SVG_KEY_HEAD and its digits begin. A leading "uvn" is jumped over by
	 * three characters.
	 */
	public int caculateselectionPostion(int selectionPosition) {
		int selectionIndex = selectionPosition;
		final Editable ed = this.getEditableText();
		if(selectionIndex<0){
			selectionIndex=0;
		}else if(selectionIndex>this.length()){
			selectionIndex = this.length();
		}
		String beforeContent = getText().subSequence(0, selectionIndex).toString();
		String afterContent = getText().subSequence(selectionIndex, ed.length()).toString();
		//对几种异常 情况的处理
		if(afterContent.startsWith("\u200b")&&!(afterContent.equals("\u200b"))){
			selectionIndex++;
		}else if(afterContent.length()==1&&afterContent.equals("\u200b")){
			selectionIndex++;
		}else if(Pattern.compile("[0-9]+uvn").matcher(afterContent).lookingAt()){
			// Inside a key's digits: back to the key's start, however many digits precede.
			selectionIndex = beforeContent.replaceFirst(DataUtil.SVG_KEY_HEAD + "[0-9]*$", "").length();
		}else if(afterContent.startsWith("uvn")){
			selectionIndex += 3;
		}else if(beforeContent.endsWith("a")&&Pattern.compile("pz+[0-9]").matcher(afterContent).lookingAt()){
			selectionIndex--;
		}else if(beforeContent.endsWith("p")&&Pattern.compile("z+[0-9]").matcher(afterContent).lookingAt()){
			selectionIndex -= 2;
		}else if(beforeContent.equals("")&&afterContent.equals("")){
			selectionIndex = 0;
		}
		return selectionIndex;
	}

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void addNoteViewListener(NoteViewListener listener) {
    	mNoteViewListener = listener;
	}
	
	/**
	 * Order matters: the toast flag and the layout snapshot are set before the controller exists;
	 * the selection is then snapped and the handles and menu are shown.
	 */
	public void startTextSelectionMode() {
		showToastOfSelect = true;
		mLayout = getLayout();
		getSelectionController();
		Selection.setSelection(getEditableText(), caculateselectionPostion(getSelectionStart()), caculateselectionPostion(getSelectionEnd()));
		mSelectionModifierCursorController.show();
	}
	
	public void stopTextSelectionMode() {
		if (mSelectionModifierCursorController != null) {
			mSelectionModifierCursorController.hide();
		}
	}
	
	// 将子对象与父对象的监听绑定在 一起
	CursorController getSelectionController() {
		// Built on first use and registered for touch-mode changes; zoom removes the registration
		// before discarding it.
		if (mSelectionModifierCursorController == null) {
			mSelectionModifierCursorController = new SelectionModifierCursorController();

			ViewTreeObserver observer = getViewTreeObserver();
			if (observer != null) {
				observer.addOnTouchModeChangeListener(mSelectionModifierCursorController);
			}
		}

		return mSelectionModifierCursorController;
	}
	/**
	 * Converts the SVG path of each key in copyContent into a short array of points. For example,
	 * "M111.0,222.0 M10.5,20.5" becomes [111,222,-1,0,10,20,-1,0,-1,-1]. Keys without a
	 * PageModelInfo are left out of the result.
	 */
	public Hashtable<String,short[]>  handwriteTranslation(String copyContent){
		Hashtable<String,short[]>  translationWords = new Hashtable<String,short[]>();
		Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"+ DataUtil.SVG_KEY_END).matcher(copyContent);
		while (m.find()) {
			PageModelInfo pageModelInfo = bitmapTables.get(m.group());
			if(pageModelInfo!=null){
				StringBuffer sb = new StringBuffer();
				// Java treats the nested brackets as a union, so this matches an M followed by a
				// run of digits, dots, commas, spaces or asterisks.
				Pattern pattern = Pattern.compile("M[[0-9]*.*[0-9]*,* *]*");  
		        Matcher matcher = pattern.matcher(pageModelInfo.imgSvg);
				while (matcher.find()) {
					sb.append(matcher.group().replace("M", "").replace(" ", "")).append(",-1,0,");
				}
				sb.append("-1,-1");
				// Tokens that are not "-1" or "0" are cut at their first dot, so 111.0 becomes
				// 111; an empty token leaves its slot at the array default 0.
				String[] sbString = sb.toString().split(",");
				short[] res = new short[sbString.length];
				for(int i=0;i<sbString.length;i++){
					String s = sbString[i];
					if(!s.equals("")){
						if(!s.equals("-1")&&!s.equals("0")){
							//对于坐标都是整型，后面的统统去尾，进行存储
							s = s.substring(0, s.indexOf("."));
						}
						res[i] = Short.valueOf(s);
					}
				}
				//会将像是M111.0,2222.0 这种格式的值保存成一个数组，每笔之后跟-1,0，末尾为-1,-1
				translationWords.put(m.group(), res);
			}
		}
		return translationWords;
	}
	
	/**
	 * Splits content into rows of at most jianpanNum cells, so each TranslationInfo pairs a row of
	 * renumbered keys with the same row in translated text.
	 */
	public List<TranslationInfo> separateRecognizeContent(String translationContent,Hashtable<String,String> translationStr){
		//组装图片宽度
		getDefaultTextHeight();
		int handWidhth = getDefaultTextWidth();
		// Cells per row are the window width divided by the text width, minus two: a window width
		// of 1080 and a text width of 60 give 16.
		jianpanNum = windowWidth/handWidhth-2;
		globalNum = (int)jianpanNum;
		//按换行拆分
		globalSSB.clear();
		globalSSB2.clear();
		List<TranslationInfo> translationInfos = new ArrayList<TranslationInfo>();
		// The matcher scans the original string while indexOf looks in the shrinking remainder.
		// "A\nB\nC" yields "A" and "B" as lines ending in a newline, then "C" in the final call.
		Matcher m2 = Pattern.compile("[\n]+.*").matcher(translationContent);
		List<TranslationInfo> translations = null;
		while (m2.find()) {
			int enterNum = translationContent.indexOf(m2.group());
			String initString = translationContent.substring(0, enterNum);
			translations = getTranslation(initString,translationStr,true);
			translationInfos.addAll(translations);
			// Exactly one newline character is dropped, then the next line is at the front.
			translationContent = translationContent.substring(enterNum+"\n".length());
		}
		if(!translationContent.equals("")){
			translations = getTranslation(translationContent,translationStr,false);
			translationInfos.addAll(translations);
		}
		return translationInfos;
	}
	
	/**
	 * Fills rows from initString, carrying partial rows over through globalNum. With jianpanNum 4
	 * and "abcdefKgh", where K is a key, the rows are "abcd", "ef"+key+"g", then "h".
	 */
	public List<TranslationInfo> getTranslation(String initString,Hashtable<String,String> translationStr,boolean isEnter){
		List<TranslationInfo> infos = new ArrayList<TranslationInfo>();
		Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"+ DataUtil.SVG_KEY_END).matcher(initString);
		while (m.find()) {
			String key = m.group();
			int start=0;
			int end = initString.indexOf(key);
			String subString = initString.substring(start, end);
			if(!subString.equals("")){
				// Uses <=, so text that fills the row exactly is emitted before the key is placed,
				// which starts the key on a fresh row.
				while(globalNum<=subString.length()){
					globalSSB.append(subString.substring(0, globalNum));
					globalSSB2.append(subString.substring(0, globalNum));
					SpannableStringBuilder ssb = new SpannableStringBuilder(globalSSB);
					SpannableStringBuilder ssb2 = new SpannableStringBuilder(globalSSB2);
					TranslationInfo translationInfo = new TranslationInfo(ssb, ssb2,"");
					infos.add(translationInfo);
					globalSSB.clear();globalSSB2.clear();
					subString = subString.substring(globalNum);
					globalNum = (int)jianpanNum;
				}
				globalSSB.append(subString);
				globalSSB2.append(subString);
				// The leftover text stays in the buffers and uses up cells of the current row.
				globalNum -= subString.length();
			}
			int h = getLineHeight();
			int w = (int) (h * ((float) (getWidth()/2) / (getHeight()/2)));
			// The line height and the view's aspect ratio size the bitmap, as in zoom.
			createBitmap(bitmapTables.get(key).imgSvg.toString(), w, h);					
			// A full row is emitted only once the key needs a cell, so a key taking the last cell
			// stays on its row.
			if (globalNum <= 0) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(globalSSB);
				SpannableStringBuilder ssb2 = new SpannableStringBuilder(globalSSB2);
				TranslationInfo translationInfo = new TranslationInfo(ssb, ssb2,"");
				infos.add(translationInfo);
				globalSSB.clear();globalSSB2.clear();
				globalNum = (int)jianpanNum;
			}
			globalNum--;
			// The key gets a new number from j and shares the original PageModelInfo, so the
			// output rows refer to transationBitmapTables instead of bitmapTables.
			String strkey = DataUtil.SVG_KEY_HEAD+j+DataUtil.SVG_KEY_END;
			transationBitmapTables.put(strkey, bitmapTables.get(key));
			 j++;
			globalSSB.append(strkey);
			// The second buffer gets the translation text for the original key in the same cell
			// position.
			globalSSB2.append(translationStr.get(key));
			initString = initString.substring(initString.indexOf(key) + key.length());
		}
		if (!initString.equals("")) {
			// Uses <, unlike the pre-key loop; text that fills the row exactly is emitted by the
			// final block below.
			while(globalNum<initString.length()){
				globalSSB.append(initString.substring(0, globalNum));
				globalSSB2.append(initString.substring(0, globalNum));
				SpannableStringBuilder ssb = new SpannableStringBuilder(globalSSB);
				SpannableStringBuilder ssb2 = new SpannableStringBuilder(globalSSB2);
				TranslationInfo translationInfo = new TranslationInfo(ssb, ssb2,"");
				infos.add(translationInfo);
				globalSSB.clear();globalSSB2.clear();
				initString = initString.substring(globalNum);
				globalNum = (int)jianpanNum;
			}
			globalSSB.append(initString);
			globalSSB2.append(initString);
		}

		// globalSSB is never reassigned, so this block always runs; even an empty line yields a
		// row, holding only "\n" when isEnter is true.
		if (globalSSB != null) {
			SpannableStringBuilder ssb = null;
			SpannableStringBuilder ssb2 = null;
			if(isEnter){
				ssb = new SpannableStringBuilder(globalSSB+"\n");
				ssb2 = new SpannableStringBuilder(globalSSB2+"\n");
			}else{
				ssb = new SpannableStringBuilder(globalSSB);
				ssb2 = new SpannableStringBuilder(globalSSB2);
			}
			TranslationInfo translationInfo = new TranslationInfo(ssb, ssb2,"");
			infos.add(translationInfo);
			globalSSB.clear();globalSSB2.clear();
			globalNum = (int)jianpanNum;
		}
		return infos;
	}
	
	//取出内容中各笔迹key对应的图片信息
	public Hashtable<String, PageModelInfo> getTempBitmap(String tempCopyContent) {
		// Copies the bitmapTables entry of each key found in the content; a repeated key simply
		// overwrites itself.
		Hashtable<String, PageModelInfo> tempBitmapTables = new Hashtable<String, PageModelInfo>();
		Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"+ DataUtil.SVG_KEY_END).matcher(tempCopyContent);
		while (m.find()) {
			tempBitmapTables.put(m.group(), bitmapTables.get(m.group()));
		}
		return tempBitmapTables;
	}
	
	/**
	 * Implemented by SelectionModifierCursorController; it extends the touch-mode listener so that
	 * it can be registered with the ViewTreeObserver.
	 */
	public interface CursorController extends ViewTreeObserver.OnTouchModeChangeListener {
		public void show();
		public void hide();
		public boolean isShowing();
		public void updatePosition(HandleView handle, int x, int y);
		public void updatePosition();
		boolean onTouchEvent(MotionEvent event);
		void onDetached();
		void finishSelection();
	}
	
	private SelectionModifierCursorController mSelectionModifierCursorController;

	/**
	 * Callbacks for the selection action menu; each menu button calls one method and then hides
	 * the selection UI.
	 */
	public interface NoteViewListener{
		public void cut();
		public void copy();
		public void past();
		public void selectAllSelection();
		public void deleteSelection();
		public void copyTo();
		public void cutTo();
		public void translateSelection();
		public void addReminderSelection();
	}
	
	/**
	 * A selection handle drawn inside its own PopupWindow. Calls such as getExtendedPaddingTop and
	 * getGravity are not View methods, so they resolve to the enclosing MyNote.
	 */
	public class HandleView extends View {
		private Drawable mDrawable;
		private PopupWindow mContainer;
		// Position with respect to the parent TextView  
		private int mPositionX, mPositionY;
		/**
		 * The last window coordinates at which the handle was shown; calPopupMenuPosition reads
		 * them to place the menu.
		 */
		private int currentPositionY,currentPositionX,boundsTop;
		private boolean isleft = false;
		private int mHeight;
		private CursorController mController;
		private boolean mIsDragging;
		// Offset from touch position to mPosX and mPosY
		private float mTouchToWindowOffsetX, mTouchToWindowOffsetY;
		// Offset from mPosX and mPosY to the point above the hotspot
		private float mHotspotX, mHotspotY;
		// Where the touch position should be on the handle to ensure a maximum cursor visibility
		private float mTouchOffsetY;
		// Parent's (TextView) previous position in window
		private int mLastParentX, mLastParentY;  
		/**
		 * Never assigned here, so it stays 0 and the vertical hysteresis in onTouchEvent pulls
		 * toward an offset of 0.
		 */
		private float mIdealVerticalOffset;  
		private boolean mPositionOnTop = false;
		
		public static final int LEFT = 0;
		public static final int CENTER = 1;
		public static final int RIGHT = 2;

		public HandleView(CursorController controller, int pos) {
			super(MyNote.this.mContext);
			mController = controller;
			mContainer = new PopupWindow(context, null,
			        android.R.attr.textSelectHandleWindowStyle);
			
			mContainer.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			mContainer.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Clipping is off so the handle can draw past the edge of the view.
			mContainer.setClippingEnabled(false);
			
			setOrientation(pos);
		}

   		/**
   		 * LEFT and RIGHT put the hotspot at a fifth of the drawable width, CENTER at half; a
   		 * 50px-wide drawable gives 10 or 25.
   		 */
   		public void setOrientation(int pos) {
        	int handleWidth = 0;
        	switch (pos) {
            	case LEFT: 
            		mDrawable = MyNote.this.mContext.getResources().getDrawable( R.drawable.text_select_handle_left);
		        	handleWidth = mDrawable.getIntrinsicWidth();
		        	mHotspotX = handleWidth / 5 ;
		        	break;

            	case RIGHT:
		          	mDrawable = MyNote.this.mContext.getResources().getDrawable( R.drawable.text_select_handle_right);
		          	handleWidth = mDrawable.getIntrinsicWidth();
		          	mHotspotX = handleWidth / 5 ;
		          	break;
		          	
            	case CENTER:
		          	mDrawable = MyNote.this.mContext.getResources().getDrawable( R.drawable.text_select_handle_right);
		          	handleWidth = mDrawable.getIntrinsicWidth();
		          	mHotspotX = handleWidth / 2;
		          	break;
            	default:
            		break;
        	}
	
			int handleHeight = mDrawable.getIntrinsicHeight();
        	// Shifts the target point up by 30% of the handle height, so a 60px handle aims 18px
        	// above the finger.
        	mTouchOffsetY = -handleHeight * 0.3f;
        	mHotspotY = 0 ;
  			mHeight = handleHeight;
			invalidate();
		}
		
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
		}
		
		public int getCurrentPositinonY(){
		    return currentPositionY;
        }
		
		public int getCurrentPositionX(){
		    return currentPositionX;
        }
		
		public int getHandleHeight(){
		    return mHeight;
		}
		
		/**
		 * Hidden instead of shown when the hotspot falls outside the visible text area; the window
		 * position is stored for the menu layout.
		 */
		public void show() {
			if (!isPositionVisible()) {
				hide();
				return;
			}
			mContainer.setContentView(this);
			final int[] coords = mTempCoords;
			MyNote.this.getLocationInWindow(coords);
			coords[0] += mPositionX;
			coords[1] += mPositionY;
			currentPositionY = coords[1];
			currentPositionX= coords[0];
			mContainer.showAtLocation(MyNote.this, 0, coords[0], coords[1]);
		}
		
		public void hide() {
			mIsDragging = false;
			mContainer.dismiss();
		}
		
		public boolean isShowing() {
			return mContainer.isShowing();
		}
		
		/**
		 * Builds the text area inside the padding, narrows it through the ancestors with
		 * getChildVisibleRect, and then checks that the hotspot in window coordinates falls inside
		 * it.
		 */
		private boolean isPositionVisible() {
			if (mIsDragging) {
                //拖动的时候总是视为可见
                return true;
            }

			final int extendedPaddingTop = getExtendedPaddingTop();
			final int extendedPaddingBottom = getExtendedPaddingBottom();
			final int compoundPaddingLeft = getCompoundPaddingLeft();

			final int compoundPaddingRight = getCompoundPaddingRight();

			final MyNote hostView = MyNote.this;
			final int right = hostView.getWidth();
			final int bottom = hostView.getHeight();

			if (mTempRect == null) mTempRect = new Rect();
			final Rect clip = mTempRect;
			clip.left = compoundPaddingLeft;
			clip.top = extendedPaddingTop;
			clip.right = right - compoundPaddingRight;
			clip.bottom = bottom - extendedPaddingBottom;

			final ViewParent parent = hostView.getParent();
			
			// Without a parent, or with nothing visible, the handle counts as off-screen.
			if (parent == null || !parent.getChildVisibleRect(hostView, clip, null)) {
				return false;
			}
			
			final int[] coords = mTempCoords;
			hostView.getLocationInWindow(coords);
			final int posX = coords[0] + mPositionX + (int) mHotspotX;
			final int posY = coords[1] + mPositionY + (int) mHotspotY;

			//起始坐标与末尾坐标是根据TextView的可见矩形来判断的
			return posX >= clip.left && posX <= clip.right
			&& posY >= clip.top && posY <= clip.bottom;
		}

		/**
		 * Stores a position relative to the scroll and replaces negative values with fixed
		 * offsets, then moves, shows or hides the popup.
		 */
		private void moveTo(int x, int y) {
			mPositionX = x - MyNote.this.getScrollX();
			mPositionY = y - MyNote.this.getScrollY();
			if(mPositionX<0){
				mPositionX=-20;
			}
			if(mPositionY<0){
				mPositionY=-10;
			}
			if (isPositionVisible()) {
				int[] coords = null;
				if (mContainer.isShowing()) {
					coords = mTempCoords;
					MyNote.this.getLocationInWindow(coords);
					currentPositionY = coords[1] + mPositionY;
					currentPositionX = coords[0] + mPositionX;
					final int x1 = coords[0] + mPositionX;
					final int y1 = coords[1] + mPositionY;
					mContainer.update(x1, y1,
							getWidth(), getHeight());
					
				} else {
					show();
				}
				
				// While dragging, any movement of the view in the window is added to the touch
				// offsets so the handle stays under the finger as the view scrolls.
				if (mIsDragging) {
					if (coords == null) {
						coords = mTempCoords;
						MyNote.this.getLocationInWindow(coords);
					}
					if (coords[0] != mLastParentX || coords[1] != mLastParentY) {
						mTouchToWindowOffsetX += coords[0] - mLastParentX;
						mTouchToWindowOffsetY += coords[1] - mLastParentY;
						mLastParentX = coords[0];
						mLastParentY = coords[1];
					}
				}
				
			} else {
				hide();
			}
		}
		
		@Override
		public void onDraw(Canvas c) {
			// The measured size is the intrinsic size, so the drawable is painted at a third of
			// it, e.g. 30x30 for a 90x90 image.
			mDrawable.setBounds(0, 0, getWidth()/3, getHeight()/3);
			if (mPositionOnTop) {
				c.save();
				c.rotate(180, getWidth()/3,getHeight()/3);
				mDrawable.draw(c);
				c.restore();
			} else {
				mDrawable.draw(c);
			}
		}
		
		/**
		 * Always consumes the event. On down it records the finger's offset from the handle, on
		 * move it reports the new point to the controller, and on up or cancel it ends the
		 * selection.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					//按下的时候获取 到点击事件,
					final float rawX = ev.getRawX();
					final float rawY = ev.getRawY();
					//从开始点击的到现在屏幕上坐标位置的差距。偏移量
					mTouchToWindowOffsetX = rawX - mPositionX;
					mTouchToWindowOffsetY = rawY - mPositionY;
					// The starting window location of the view is kept so that moveTo can detect
					// scrolling during the drag.
					final int[] coords = mTempCoords;
					MyNote.this.getLocationInWindow(coords);
					mLastParentX = coords[0];
					mLastParentY = coords[1];
					mIsDragging = true;
					break;
				}
				
				case MotionEvent.ACTION_UP:   //松开时结束选择
				case MotionEvent.ACTION_CANCEL:
					mIsDragging = false;
					mController.finishSelection();
					break;
				
				case MotionEvent.ACTION_MOVE: {
					final float rawX = ev.getRawX();
					final float rawY = ev.getRawY();

					// Vertical hysteresis: vertical down movement tends to snap to ideal offset
                    //垂直滞后：垂直向下运动往往会与理想的临界值相一致
					final float previousVerticalOffset = mTouchToWindowOffsetY - mLastParentY;
					// The new vertical offset is clamped between the previous one and the ideal
					// one, so it only moves toward the ideal: with ideal 0 and previous 30, a
					// current value of 50 stays at 30 while 10 becomes 10.
					final float currentVerticalOffset = rawY - mPositionY - mLastParentY;
					float newVerticalOffset;
					if (previousVerticalOffset < mIdealVerticalOffset) {
						newVerticalOffset = Math.min(currentVerticalOffset, mIdealVerticalOffset);
						newVerticalOffset = Math.max(newVerticalOffset, previousVerticalOffset);
					} else {
						newVerticalOffset = Math.max(currentVerticalOffset, mIdealVerticalOffset);
						newVerticalOffset = Math.min(newVerticalOffset, previousVerticalOffset);
					}
					
					mTouchToWindowOffsetY = newVerticalOffset + mLastParentY;

					// Half the hotspot is added to x, and mTouchOffsetY lifts y, before rounding
					// for the controller.
					final float newPosX = rawX - mTouchToWindowOffsetX +  mHotspotX / 2 ;  //这部分是对象触点到中心点的偏移量修正
					float newPosY = rawY - mTouchToWindowOffsetY + mTouchOffsetY ;
					int moveY = 0;
					mController.updatePosition(this, Math.round(newPosX), Math.round(newPosY) + moveY);
					break;
				}
				default:
					break;
			}
			
			return true;
		}
	
   		public boolean isDragging() {
   			return mIsDragging;
		}

		/**
		 * Maps a text offset to a handle position: the start handle, with isleft, sits at the line
		 * top; the end handle, with bottom, sits at the line bottom. If both flags are false, the
		 * top stays 0.
		 */
		void positionAtCursor(final int offset, boolean bottom, boolean isleft) {
			final int width = mDrawable.getIntrinsicWidth();
			final int height = mDrawable.getIntrinsicHeight();
            //getLineForOffset返回的是对应当前偏移位置所在的行数
			int line = mLayout.getLineForOffset(offset);
			final int lineTop = mLayout.getLineTop(line);
			final int lineBottom = mLayout.getLineBottom(line);
			final Rect bounds = new Rect();
			// The scroll added here is removed again by the content conversion and by moveTo, so
			// the result is relative to the view.
			bounds.left = (int) (mLayout.getPrimaryHorizontal(offset) - mHotspotX) + MyNote.this.getScrollX();
            //左边界不能为负
			 if(bounds.left<0){
				bounds.left = 0;
			}
			 bounds.right = bounds.left + width;
			 final int scrolly = MyNote.this.getScrollY();
			 if(isleft){
		            bounds.top = lineTop + scrolly;
			        bounds.bottom += height;
	            	}
		     if(bottom){
		    	 	final int top = lineBottom + scrolly;
			        bounds.top = top;
			        bounds.bottom = bounds.top + height;
     			}
            //设置一下变量，光标要显示上下位置了
			this.isleft = isleft;
			boundsTop = bounds.top;
			// For example, lineBottom 200, scroll 50 and top padding 10 give 250, then 210 after
			// conversion, then a position of 160 in moveTo.
			convertFromViewportToContentCoordinates(bounds);
			moveTo(bounds.left, bounds.top);
		}

		private void convertFromViewportToContentCoordinates(Rect r) {
			final int horizontalOffset = viewportToContentHorizontalOffset();
			r.left += horizontalOffset;
			r.right += horizontalOffset;

			final int verticalOffset = viewportToContentVerticalOffset();
			r.top += verticalOffset;
			r.bottom += verticalOffset;
		}

		private int viewportToContentHorizontalOffset() {
			return getCompoundPaddingLeft() - MyNote.this.getScrollX();
		}

		/**
		 * Adds the gap left by bottom or center gravity, since the layout's coordinates assume the
		 * text starts at the top padding.
		 */
		private int viewportToContentVerticalOffset() {
			int offset = getExtendedPaddingTop() - MyNote.this.getScrollY();
			if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
				offset += getVerticalOffset(false);
			}
			return offset;
		}

		/**
		 * Box height is the measured height minus the extended padding. With a 500px box and 300px
		 * of text, BOTTOM gives 200 and any other non-top gravity gives 100.
		 */
		private int getVerticalOffset(boolean forceNormal) {
	        int voffset = 0;
	        final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
	        final Layout l =  mLayout;
	        if (gravity != Gravity.TOP) {
	            int boxht = MyNote.this.getMeasuredHeight() - getExtendedPaddingTop() -
	                        getExtendedPaddingBottom();
	            int textht;

                textht = l.getHeight();

     			if (textht < boxht) {
    				if (gravity == Gravity.BOTTOM)
    					voffset = boxht - textht;
    				else // (gravity == Gravity.CENTER_VERTICAL)
    					voffset = (boxht - textht) >> 1;
     			}
	        }
	        return voffset;
     	}
		
	}
	
	/**
	 * Owns the two handles and the action menu. Dragging a handle changes the selection, which
	 * re-places both handles; lifting the finger snaps the selection and shows the menu again.
	 */
	public class SelectionModifierCursorController implements CursorController {
		// The two selection handles
		private HandleView mStartHandle, mEndHandle;
		/**
		 * Starts at 0, so the first tap can never fall within the double-tap timeout.
		 */
		private long mPreviousTapUpTime = 0;
		
		private boolean mIsShowing;
		private PopupWindow popupmenu;
		View view = null;
		private int mPreviousTapPositionX;
		private int mPreviousTapPositionY;
		int [] mTempCoords = new int[2];
		/**
		 * Lowest and highest text offsets touched during the current gesture; -1 means none yet.
		 */
		private int mMinTouchOffset, mMaxTouchOffset;

		SelectionModifierCursorController() {
			resetTouchOffsets();
			mStartHandle = new HandleView(this, HandleView.LEFT);
			mEndHandle = new HandleView(this, HandleView.RIGHT);
		}
		
		public void show() {
			mIsShowing = true;
			updatePosition();
			mStartHandle.show();
			mEndHandle.show();
			showPopupMenu();
		}
		
		public void hide() {
			mStartHandle.hide();
			mEndHandle.hide();
			popupmenu.dismiss();
			mIsShowing = false;
		}  
		
		public boolean isShowing() {
			return mIsShowing;
		}
		
		/**
		 * Turns a drag point into a new selection while the other end stays fixed. The dragged end
		 * may not reach the other end (it steps back or forward by one), so the selection is never
		 * empty.
		 */
		public void updatePosition(HandleView handle, int x, int y) {
		
			final int selectionStart = getSelectionStart();
			final int selectionEnd = getSelectionEnd();
			//计算左右游标内容,及内容长度
			int minIndex = Math.min(selectionStart, selectionEnd);
			int maxIndex = Math.max(selectionStart, selectionEnd);
			// The previous offset of the dragged handle provides the line used for hysteresis.
			int previousOffset = (handle == mStartHandle) ? selectionStart : selectionEnd;
			int offset = getHysteresisOffset(x, y, previousOffset);
			
			int start = selectionStart;
			int end = selectionEnd;
			
			if(handle == mStartHandle) {
				// We are handling the start handle
				if (minIndex == offset || offset > maxIndex) return;
				// The anchor becomes the start, so the selection may run backwards, e.g. start 10
				// and end 4.
				if (offset == maxIndex) {
					offset--;
				}
				start = maxIndex;
				end = offset;
			} else {
				// We are handling the end handle
				if (maxIndex == offset || offset < minIndex) return;
				if (offset == minIndex) {
					offset++;
				}

				start = minIndex;
				end = offset;
			}

			// The -1 returned when there is no layout fails this check, so the drag is ignored.
			if (start>=0&&end>=0) {
				// This resolves to the controller's own caculateselectionPostion, which skips only
				// a leading zero-width space, not the outer rules for keys.
				start = caculateselectionPostion(start);
				end = caculateselectionPostion(end);
				String selectcontent = "";
				if(start>end){
					selectcontent = getText().toString().substring(end, start);
				}else{
					selectcontent = getText().toString().substring(start, end);
				}
				// Over 100 by calContentCount, the selection stays unchanged; otherwise the menu
				// hides during the drag and the handles follow.
				if(calContentCount(selectcontent)>100){
			        if(showToastOfSelect){
                        showToastOfSelect = false;
                        Toast.makeText(mContext, "已经到选择的最大范围了", Toast.LENGTH_SHORT).show();
			        }
				}else{
				    Selection.setSelection(getEditableText(), caculateselectionPostion(start), caculateselectionPostion(end));
                    hidePopupMenu();
                    updatePosition();
				}
			}
		}

		/**
		 * Snaps the current selection to ascending order and repositions the handles, for use
		 * after a select-all.
		 */
		public void updatePositionSelAll(HandleView handle) {
			
			if(handle != mStartHandle && handle == mEndHandle) {
				length();
				length();
			}
			final int selectionStart = getSelectionStart();
			final int selectionEnd = getSelectionEnd();
			int minIndex = Math.min(selectionStart, selectionEnd);
			int maxIndex = Math.max(selectionStart, selectionEnd);
			int start = minIndex;
			int end = maxIndex;
			if (start>=0&&end>=0) {
				start = caculateselectionPostion(start);
				end = caculateselectionPostion(end);
				String selectcontent = "";
				if(start>end){
					selectcontent = getText().toString().substring(end, start);
				}else{
					selectcontent = getText().toString().substring(start, end);
				}
				calContentCount(selectcontent);
				Selection.setSelection(getEditableText(), caculateselectionPostion(start), caculateselectionPostion(end));
				updatePosition();
			}
		}
		
		/**
		 * Does nothing while hidden; a negative end hides everything.
		 */
		public void updatePosition() {
			if (!isShowing()) return;
			final int selectionStart = getSelectionStart();
			final int selectionEnd = getSelectionEnd();
			if (selectionStart >= 0 && selectionEnd >= 0) {
				final int offsetStart =  Math.min(selectionStart, selectionEnd);
				final int offsetEnd = Math.max(selectionStart, selectionEnd);
				
				mStartHandle.positionAtCursor(offsetStart, false,true);
				mEndHandle.positionAtCursor(offsetEnd, true, false);
			} else {
					hide();
			}
		}
		
		public boolean onTouchEvent(MotionEvent event) {
			// This is done even when the View does not have focus, so that long presses can start selection and 
			// tap can move cursor from this tap position.
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: 
					final int x = (int) event.getX();
					final int y = (int) event.getY();
					// Both bounds start at the offset under the first finger.
					mMinTouchOffset = mMaxTouchOffset = getOffset(x, y);
					final long duration = SystemClock.uptimeMillis() - mPreviousTapUpTime;
					
					// A second down within the double-tap timeout and slop counts as a double tap:
					// with slop 100, a move of (30,40) gives 2500 < 10000.
					if (duration <= ViewConfiguration.getDoubleTapTimeout()) {
						final int deltaX = x - mPreviousTapPositionX;
						final int deltaY = y - mPreviousTapPositionY;
						final int distanceSquared = deltaX * deltaX + deltaY * deltaY;
						int doubleTapSlop = ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
						int slopSquared = doubleTapSlop * doubleTapSlop;
						if (distanceSquared < slopSquared) {

							// Double tap detected
							show();
						}
					}

					mPreviousTapPositionX = x;
					mPreviousTapPositionY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    mPreviousTapUpTime = SystemClock.uptimeMillis();
                    break;
                
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // Handle multi-point gestures. Keep min and max offset positions.
                    // Only activated for devices that correctly handle multi-touch.
                    if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
                        updateMinAndMaxOffsets(event);
                    }
                    break;
                default:
                    break;
            }

            // Returns false so the host view still processes the event.
            return false;
        }
        
		private void updateMinAndMaxOffsets(MotionEvent event) {
			int pointerCount = event.getPointerCount();
			for (int index = 0; index < pointerCount; index++) {
				int x = (int) event.getX(index);
				int y = (int) event.getY(index);
				int offset = getOffset(x, y);
				if (offset < mMinTouchOffset) mMinTouchOffset = offset;
				if (offset > mMaxTouchOffset) mMaxTouchOffset = offset;
			}
		}
		
		public int getMinTouchOffset() {
			return mMinTouchOffset;
		}
		
		public int getMaxTouchOffset() {
			return mMaxTouchOffset;
		}
		
		/**
		 * -1 marks the touch offsets as unset.
		 */
		public void resetTouchOffsets() {
			mMaxTouchOffset = mMinTouchOffset = -1;
		}
		
		/**
		 * @return true iff this controller is currently used to move the selection start.
		 */
		public boolean isSelectionStartDragged() {
			return mStartHandle.isDragging();
		}
	
		/**
		 * Leaving touch mode, e.g. for keyboard navigation, hides the handles and the menu.
		 */
		public void onTouchModeChanged(boolean isInTouchMode) {
			if (!isInTouchMode) {
				hide();
			}
		}
		
		public void onDetached() {} 

		private void hidePopupMenu() {
			if (popupmenu != null)
				popupmenu.dismiss();
		}
		
		/**
		 * The menu view is inflated and wired once and then reused; only its position is
		 * recalculated on each call.
		 */
		private void showPopupMenu() {
			if (popupmenu == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.mynote_popup_menu, null);
				view.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);

				// 创建PopupWindow对象，其中：
				// 第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽度，
				// 第三个参数是PopupWindow的高度
				popupmenu = new PopupWindow(view,
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				ColorDrawable cd = new ColorDrawable(0);
				popupmenu.setBackgroundDrawable(cd);
				// Outside touches are allowed, with a transparent ColorDrawable as the background.
				popupmenu.setOutsideTouchable(true);
				
				Button btnCopy = (Button) view.findViewById(R.id.btn_MyNote_Copy);
				btnCopy.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// With no listener set, the button does nothing, and the handles and menu
						// stay visible.
						if(mNoteViewListener!=null){
							mNoteViewListener.copy();
							hide();
						}
					}
				});
				LinearLayout mynoteLL = (LinearLayout) view.findViewById(R.id.mynotelayout);
				// Alpha 230 of 255 makes the menu background slightly translucent.
				mynoteLL.getBackground().setAlpha(230);
				Button btnCut = (Button) view.findViewById(R.id.btn_MyNote_Cut);
				btnCut.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mNoteViewListener!=null){
							mNoteViewListener.cut();
							hide();
						}
						
					}
				});
				Button btnPast = (Button) view.findViewById(R.id.btn_MyNote_Past);
				btnPast.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mNoteViewListener!=null){
							mNoteViewListener.past();
							hide();
						}
						
					}
				});
				Button btnCopyTo = (Button) view.findViewById(R.id.btn_MyNote_CopyTO);
				btnCopyTo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mNoteViewListener!=null){
							mNoteViewListener.copyTo();
							hide();
						}
						
					}
				});
				Button btnCutTo = (Button) view.findViewById(R.id.btn_MyNote_CutTO);
				btnCutTo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mNoteViewListener!=null){
							mNoteViewListener.cutTo();
							hide();
						}
						
					}
				});
				Button btndeleteSelection = (Button) view.findViewById(R.id.btn_MyNote_DeleteSelection);
				btndeleteSelection.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mNoteViewListener!=null){
							mNoteViewListener.deleteSelection();
							hide();
						}
						
					}
				});
				Button btnAddReminder = (Button) view.findViewById(R.id.btn_MyNote_AddReminder);
				btnAddReminder.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mNoteViewListener!=null){
							mNoteViewListener.addReminderSelection();
							hide();
						}
						
					}
				});
			}

			final int pos[] = new int[2];
		
			calPopupMenuPosition(pos);
			popupmenu.showAtLocation(MyNote.this, 0, pos[0], pos[1]);
		}

		/**
		 * Places the menu above the start handle. If that handle sits within two line heights of
		 * the view's top, the menu goes below the end handle instead, or above it when below would
		 * pass windowHeight.
		 */
		private void calPopupMenuPosition(int pos[]) {
			
			// The screen location is cached on first use; a view at y 0 is queried again each
			// time.
			if(mTempCoords[1] == 0){
				MyNote.this.getLocationOnScreen(mTempCoords);
			}

			// For example, a view top of 100 with 40px lines gives 180; a start handle at 150
			// sends the menu to the end handle.
			final int titleBarHeight = mTempCoords[1] + MyNote.this.getLineHeight() * 2;
			
			int posy = mStartHandle.getCurrentPositinonY() - view.getMeasuredHeight();
			int posx = mStartHandle.getCurrentPositionX();
			if(titleBarHeight > mStartHandle.getCurrentPositinonY()){
				posx = mEndHandle.getCurrentPositionX();
				posy = mEndHandle.getCurrentPositinonY() + MyNote.this.getLineHeight();

				if(mEndHandle.getCurrentPositinonY() + view.getMeasuredHeight() + MyNote.this.getLineHeight() > windowHeight)
					posy = mEndHandle.getCurrentPositinonY() - view.getMeasuredHeight();
			}
			
			pos[0] = posx;
			pos[1] = posy;
		}

		/**
		 * Snaps both ends with the controller's zero-width-space rule, then shows the menu again
		 * after the drag.
		 */
		public void finishSelection() {
			//点击结束时重新计算选择位置,并弹出菜单
			Selection.setSelection(getEditableText(), caculateselectionPostion(getSelectionStart()), caculateselectionPostion(getSelectionEnd()));
			showPopupMenu();
		}
		
        //根据坐标取得偏移,靠近上一次所在行时保持在上一行
		int getHysteresisOffset(int x, int y, int previousOffset) {
            // Returns -1 when there is no layout yet; otherwise y is clamped into the text area
            // and shifted by the scroll.
            Layout layout = getLayout();
			if (layout == null) return -1;
			int offset;
			int line;
            //得到当前所点坐标变换在内容范围位置
			y = Math.max(0,y - getTotalPaddingTop());
			int innery = getHeight() - getTotalPaddingBottom() - 1;
			//得到二者的最小值,相当于固定了一个范围
			y = Math.min(innery, y);

			y = y + getScrollY();
			
			// Line rather than y will be used, but keep the y computation above to
			// avoid a regression if this line throws an exception.
            //由内容坐标换算到行号
            line = getLayout().getLineForVertical(y);
            //上一次选择点所在的行号
			final int previousLine = layout.getLineForOffset(previousOffset);
			//得到上次行的上下范围
			final int previousLineTop = layout.getLineTop(previousLine);
			final int previousLineBottom = layout.getLineBottom(previousLine);

			// Keeps the old line if the finger is within an eighth of a line height past its edge:
			// with a 48px line (0 to 48), y = 52 stays on the old line because 4 < 6.
			int hysteresis = (previousLineBottom - previousLineTop) / 8;

			// If new line is just before or after previous line and y position is less than
			// hysteresis away from previous line, keep cursor on previous line.
			if ((line == previousLine + 1 &&
					((y - previousLineBottom) < hysteresis)) ||
						(line == previousLine - 1 &&
								((previousLineTop - y) < hysteresis))) {
				line = previousLine;
			}
			offset = getOffsetForHorizontal(line, x);
			return offset;

		}
		
		/**
		 * Clamps x into the text area and adds the horizontal scroll before asking the layout for
		 * an offset.
		 */
		private int getOffsetForHorizontal(int line, int x) {
			x = Math.max(0,x - getTotalPaddingLeft());
			//得到真实x点最大坐标
			int horizontalX = getWidth() - getTotalPaddingRight() - 1;
			//取两者的最小值,防止超越界限
			x = Math.min(horizontalX, x);

			x = x + getScrollX();
			return getLayout().getOffsetForHorizontal(line, x);
		}

		/**
		 * Skips one leading zero-width space; unlike the outer method, it does no clamping and has
		 * no rules for keys.
		 */
		private int caculateselectionPostion(int selectionoffsetIndex) {
			int selectionIndex = selectionoffsetIndex;
			getEditableText();
			String afterContent = getText().subSequence(selectionIndex, getText().toString().length()).toString();
			//对几种异常情况的处理
			if(afterContent.startsWith("\u200b")){
				selectionIndex += 1;
			}
			return selectionIndex;
		}

		/**
		 * Maps a touch point to a text offset with the same clamping as getHysteresisOffset but
		 * with no line hysteresis; returns -1 without a layout.
		 */
		public int getOffset(int x, int y) 
		{
			int offset = 0;
			Layout layout = getLayout();
			if (layout == null) return -1;

		    // Work around the operation order
			y = Math.max(0,y - getTotalPaddingTop());
			y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
			y = y + getScrollY();
			int line = getLayout().getLineForVertical(y);
            //由行号和x坐标取得偏移
            offset = getOffsetForHorizontal(line, x);
			return offset;
		}
	}

}
