/*
 * A ruled EditText for a note editor that mixes typed characters with handwritten glyphs. Each
 * glyph lives in the text as a key, built from DataUtil.SVG_KEY_HEAD, the running counter i and
 * DataUtil.SVG_KEY_END, and is followed by a zero-width space. The key text carries a
 * CustomIconMarginSpan holding the rendered bitmap, and bitmapTables maps the key to a
 * PageModelInfo with its SVG. Typed text goes through getWord, which adds a scaled size span and a
 * CustomCharacterSpan built from the metrics that setFontMetricsInt stores in mNoteTextSizeInfo.
 * insert and getContent rebuild content from plain strings by regex-matching keys, and the count
 * methods tally keys against other characters. onDraw zooms the canvas and draws ruled lines
 * before the text.
 */
package com.solvatro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.solvatro.controller.WelApplication;
import com.solvatro.entity.NoteTextSizeInfo;
import com.solvatro.model.PageModelInfo;
import com.solvatro.note.NewDrawActivity;
import com.solvatro.note.R;
import com.solvatro.service.SvgParse;
import com.solvatro.util.DataUtil;
import com.solvatro.util.StaticUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseNote extends EditText{
	//屏幕宽高；
	protected int windowWidth=480,windowHeight=800;
	/**
	 * Handwrite size read in setHandWriteSize with a default of 0, while getInit reads the same
	 * key with a default of 69; ratio is rate divided by 100.
	 */
	private int rate=100;
	protected float ratio=1f;
	private boolean is_pad=false;
	/**
	 * Number put into the next handwritten key; the key builders read it with getI() and call
	 * incrementI() afterwards, so successive keys get successive numbers until setI resets it.
	 */
	private int i = 0;
	/**
	 * Key to SVG lookup for handwritten glyphs; insert looks in tempbitmapTables first and falls
	 * back to this table.
	 */
	public Hashtable<String, PageModelInfo> bitmapTables = new Hashtable<String, PageModelInfo>();;
	public Hashtable<String, PageModelInfo> tempbitmapTables = new Hashtable<String, PageModelInfo>();;
	Context mContext;
	/**
	 * Default text size in pixels, loaded from preferences and used by setDefaultTextSize(0).
	 */
	public float textSize = 0f;
	public boolean isdrawline = true;
	private Paint mPaint;
	private Rect mRect;
	/**
	 * Minimum height of the ruled area; onDraw and getNoteHeight use the larger of this and the
	 * view height.
	 */
	private int maxHeight = 0;
	private int height=0;
	/**
	 * Cumulative zoom factor applied to the canvas in onDraw.
	 */
	private float scale=1.0f;
	public int linecount;
	/**
	 * Hold the last PageModelInfo and span built by the key builders and are overwritten on each
	 * call.
	 */
	PageModelInfo pageModelInfo = null;
	CustomIconMarginSpan customIconMarginSpan  = null;
	/**
	 * Reset to false by insertIntoEditText once an insert or append returns without throwing.
	 */
	public boolean isInserting = false;
	private WelApplication myApp;
	/**
	 * Caches for getDefaultTextHeight and getDefaultTextWidth; zero means not yet computed.
	 */
	int defaulatTextheight = 0;
	int defaultTextWidth = 0;
	/**
	 * Soft references to bitmaps handed to spans, so ClearShowBitMaps can recycle any that are
	 * still reachable.
	 */
	private ArrayList<SoftReference<Bitmap>> showBitMaps = new ArrayList<SoftReference<Bitmap>>();
	/**
	 * Read by the runnable posted from insert when it runs, so they hold whatever insert last
	 * stored.
	 */
	int insertStart = 0;
	SpannableStringBuilder content4Edit = null;
	
	/** NoteText 大小信息 **/
	public NoteTextSizeInfo mNoteTextSizeInfo;
	/**
	 * Scale factor for typed-text size, e.g. a stored 70 (percent) gives 0.7.
	 */
	private float smallwordmatrix;//正常状态缩放矩阵
		
	public BaseNote(Context context) {
		super(context);
		mContext =context;
		myApp = (WelApplication) getContext().getApplicationContext();
		this.setGravity(Gravity.NO_GRAVITY);
		mRect = new Rect();
		mPaint = new Paint();
		mPaint.setStyle(Style.FILL_AND_STROKE);
		mPaint.setColor(mContext.getResources().getColor(R.color.note_hengxian));
		// getInit must run before setDefaultTextSize(0), because size 0 falls back to the textSize
		// that getInit loads.
		getInit();	
		setDefaultTextSize(0);//初始化文字大小
		setHandWriteSize();
	}
	public BaseNote(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext =context;
		myApp = (WelApplication) getContext().getApplicationContext();
		this.setGravity(Gravity.NO_GRAVITY);
		mRect = new Rect();
		mPaint = new Paint();
		mPaint.setStyle(Style.FILL_AND_STROKE);
		mPaint.setColor(mContext.getResources().getColor(R.color.note_hengxian));
		getInit();		
		setDefaultTextSize(0);	
		setHandWriteSize();
	}
	private Handler handler;
	
	/**
	 * The handler receives message 1000 from insert's posted runnable and is passed to
	 * LimitInputConnection; insert needs it set before that runnable runs.
	 */
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	private void getInit(){
		SharedPreferences sp=mContext.getSharedPreferences(StaticUtil.SCREEN_SP,Context.MODE_PRIVATE);		
		windowWidth=sp.getInt(StaticUtil.SCREEN_WIDTH, 480);
		windowHeight=sp.getInt(StaticUtil.SCREEN_HEIGHT, 800);		
		is_pad=sp.getBoolean(StaticUtil.IS_PAD, false);
		// Stored as an int; 69 is used when the preference is absent.
		textSize = sp.getInt(StaticUtil.SETTING_HANDWRITE_SIZE, 69);
	}	    
    public float getDefaulttextSize()
    {
    	return textSize;
    }
	/***
	 * 设置默认TextSize
	 */
	public void setDefaultTextSize(float size)
	{
		
		// Zero means use the preference-loaded textSize.
		if(size==0){
			size = textSize;
		}
		// Metrics are computed for the same size given to setTextSize, so spans built later match
		// the view's text.
		setFontMetricsInt(size);
    	setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    	//调整激活文本颜色    	
		setHighlightColor(getResources().getColor(R.color.software_mynote_unselected));	
	}
	
	/***
	 * 获取默认TextHeight
	 * @return
	 */
	public int getDefaultTextHeight(){
		// Computed once from the default size and cached; getFontMetrics(null) returns the
		// recommended line spacing, truncated here to an int.
		if(defaulatTextheight == 0){
			TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setTextSize(getDefaulttextSize()); 
			defaulatTextheight = (int) mTextPaint.getFontMetrics(null); 
		}
		return defaulatTextheight;
	}
	
	/***
	 * 获取默认TextWidth
	 * @return
	 */
	public int getDefaultTextWidth(){
		// Width is the default text height scaled by windowWidth over the view height, e.g. 80 *
		// 480 / 960 = 40; it stays 0 and is retried on later calls until the view has a height.
		if(defaultTextWidth == 0){
			if(defaulatTextheight == 0){
				getDefaultTextHeight();
			}
			if(getHeight() > 0){
				defaultTextWidth = defaulatTextheight*windowWidth/getHeight();
			}
			
		}
		return defaultTextWidth;
	}
	
	
	public float getSmallwordmatrix() {
		return smallwordmatrix;
	}

	private void setHandWriteSize() {
		SharedPreferences sp=mContext.getSharedPreferences(StaticUtil.SCREEN_SP,Context.MODE_PRIVATE);		
		// Each call rereads both preferences, so it reflects the latest saved settings.
		rate=sp.getInt(StaticUtil.SETTING_HANDWRITE_SIZE, 0);
		ratio=rate/100f;
		//小字缩放率
		int yinshuaSize = sp.getInt(StaticUtil.SETTINGS_YINSHUA_SIZE, 70); //新设置单位为：%		
	    smallwordmatrix = yinshuaSize / 100f;
	}
	
	public void setFontMetricsInt(float textsize)
	{
		
		// Builds a fresh NoteTextSizeInfo from a TextPaint at the given size; its descent field is
		// set to 0, while the font's ascent, descent, top and bottom are copied in for the spans.
		TextPaint tp = new TextPaint();
    	tp.setTextSize(textsize);    	
    	FontMetricsInt fm = new FontMetricsInt();
    	fm = tp.getFontMetricsInt();    	
    	mNoteTextSizeInfo = new NoteTextSizeInfo();
    	mNoteTextSizeInfo.setDescent(0);
    	mNoteTextSizeInfo.setFmdescent(fm.descent);
    	mNoteTextSizeInfo.setFmascent(fm.ascent);
    	mNoteTextSizeInfo.setFmtop(fm.top);
    	mNoteTextSizeInfo.setFmbottom(fm.bottom);
    	
	}
	
	/**
	 * Multiplies the current zoom, so scale(2) twice gives 4; setScale replaces it without
	 * invalidating, so the caller must trigger a redraw.
	 */
	public void scale(float s){
		scale=scale*s;
		invalidate();
	}
	public float getScale(){
		return scale;
	}
	public void setScale(float scale){
		this.scale=scale;
		
	}

    /** Notes Height **/
    public int getNoteHeight() 
	{
	    return Math.max(maxHeight,getHeight());
	}
    
    public void setNoteHeight( int value ) 
	{
    	maxHeight = value;
    	// Needs a nonzero line height; e.g. 1000 px with 50 px lines gives 20 lines.
    	linecount = maxHeight/getLineHeight();
	}
	
    public int getI(){
    	return i;
    }
    public void incrementI(){
    	i++;
    }

    public void setI(int num){
    	i=num;
    }
	
	/**
	 * 获取字符高度
	 * @return
	 */
	public int getLeHeight(){
		return getLineHeight();
	}
	/**
	 * 获取缩放后的字符宽度
	 * @return
	 */
	public int getLeWeight(){
		// The width and height are halved with integer division before the float divide, e.g.
		// width 481 and height 801 give 240/400 = 0.6, so a line height of 50 yields 30.
		return (int) ((getLeHeight()*((float)(getWidth()/2)/(getHeight()/2))));
	}

	/**
	 * 获取 横向缩放率
	 */
	public float getEtrate(){
		// Ratio of half the screen width to half the view height, e.g. 240/400 = 0.6 for 480 and
		// 800; every CustomIconMarginSpan built here receives it.
		return (float)(windowWidth/2)/((getHeight()/2));
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// mContext must be an Activity, or the cast throws; only an Activity whose class is
		// exactly NewDrawActivity gets the wrapping LimitInputConnection.
		Activity instance = (Activity)mContext;
		if(instance.getClass().equals(NewDrawActivity.class))
		{
			return new LimitInputConnection(super.onCreateInputConnection(outAttrs), false,this,handler,mContext);
		}
		else
		{
			return super.onCreateInputConnection(outAttrs);
		}
		
		
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		try {
			int[] location = new int[2];//当前View所在原始位置
			this.getLocationOnScreen(location);
			// Scales about the view's screen position: after scaling, translating by
			// -location*(scale-1) puts that point back, e.g. y 100 at scale 2 maps to 200 and then
			// back to 100.
			Matrix matrix = canvas.getMatrix();
			matrix.postScale(scale, scale);
			matrix.postTranslate(-location[0]*(scale-1), -location[1]*(scale-1));
			canvas.setMatrix(matrix);
			if(this.isdrawline)
			{
				int line_height = getLineHeight();
				height = Math.max(maxHeight,getHeight());
				// At least as many lines as fit the height, and more if the text itself has more
				// lines.
				linecount = height/line_height; //试图测量高度所能容纳的行数，超过行数显示更多行
				if(this.getLineCount()>linecount)
				{
					linecount = this.getLineCount();
				}				
				// Rules start at the first line's baseline plus the font descent, and the loop
				// draws linecount + 1 lines one line height apart, e.g. 11 rules for 10 lines.
				int baseline = getLineBounds(0, mRect);			
				baseline += mNoteTextSizeInfo.getFmdescent();
				for(int i = 0; i<= linecount; i++) {
					canvas.drawLine(mRect.left, baseline, mRect.right, baseline, mPaint);
					baseline += line_height;
				}
			}
		} catch (Exception e) {
			// A failure while ruling is swallowed so the text below is still drawn.
			e.printStackTrace();
		}
		try {
			// Drawing a span whose bitmap was recycled, such as after ClearShowBitMaps, throws
			// here; the exception is caught and the text is skipped for that frame.
			super.onDraw(canvas);	
		} catch (Exception e) {
			System.out.println("Canvas trying to use a recycled bitmap");
		}
	}
	
	public void AddBitMapCache(Bitmap map)
	{
		// A null bitmap can be added, as getBmpSpsbFromObj does when rendering fails; the
		// reference may also be cleared by the garbage collector.
		showBitMaps.add(new SoftReference<Bitmap>(map));    		
	}
	
	public void ClearShowBitMaps()
	{
		// Recycles every still-referenced bitmap that is not yet recycled, then empties the list;
		// spans still holding those bitmaps reach the catch in onDraw.
		int mapcounts = showBitMaps.size();
		if( mapcounts > 0)
		{
			for(int i = mapcounts - 1 ; i >= 0; i--) {  
				Bitmap tempBmp = showBitMaps.get(i).get();
				if (tempBmp != null && !tempBmp.isRecycled()) {
					tempBmp.recycle();
				}            		
			}
			showBitMaps.clear();
		}
	}
	
	/**
	 * 在指定的位置插入字符串
	 * @param ss
	 * @param position
	 */
	public void insertIntoEditText(SpannableStringBuilder ss ,int position){
		Editable editor =  getEditableText();
		try {
			// Only a position inside [0, length) inserts; anything else appends, e.g. with length
			// 5, positions 5, 7 or -1 all append.
			if(position >= 0 && position < editor.length()){
				editor.insert(position, ss);//第一个参数为插入位置
			}else{
				editor.append(ss);
			}
			isInserting = false;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
    
	
	public void insertBitmap(List<Bitmap> bitmapList,List<StringBuilder> svgList){
		// Keys and table entries are made by getBmpSpsbFromList, and the result goes in at the
		// cursor.
		insertFromCursor(getBmpSpsbFromList(bitmapList , svgList));
	}
	public void insertBitmap(Bitmap bitmap,String svg){
        PageModelInfo pageModelInfo = new PageModelInfo(null, null, svg.toString());
        // The table key is built from getI() before getBitmapSps increments it, so the stored key
        // matches the key text in the span; swapping these two steps would pair them with
        // different numbers.
        this.bitmapTables.put(DataUtil.SVG_KEY_HEAD + getI() +DataUtil.SVG_KEY_END, pageModelInfo);

		insertSpsIntoEditText(getBitmapSps(bitmap));

		AddBitMapCache(bitmap);
	}

	public void insertFromCursor(SpannableStringBuilder spannableStringBuilder) {
			try {
				int start = getSelectionStart();
				insertIntoEditText(spannableStringBuilder, start);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Uses the caller's id as the key text, without a table entry or counter change.
	 */
	public void insertCaoZuo(Bitmap bitmap,String id,int position) {
    	insertIntoEditText(new SpannableStringBuilder(getBmpSpsById(bitmap, id)),position);
	}
		
	/**
	 * 当光标位置插入字符串
	 * @param ss
	 */
	public void insertStrIntoEditText(String ss){
		int start = getSelectionStart();
		// Null or empty strings are ignored.
		if(ss!= null && !ss.equals("")){
    		SpannableStringBuilder txt = getWord(ss);
    		insertIntoEditText(txt,start);
    	}
	}
	
	/**
	 * 在指定的位置插入字符串
	 * @param ss
	 * @param start
	 */
	public void insertStrIntoFrom(String ss, int start){
		if(ss!= null && !ss.equals("")){
    		SpannableStringBuilder txt = getWord(ss);
    		insertIntoEditText(txt,start);
    	}
	}
	
	/**
	 * 在指定的位置插入字符
	 * @param ss
	 * @param start
	 */
	public void insertCharIntoFrom(CharSequence ss, int start){
		// There is no empty check here; an empty string gives an empty builder, which is then
		// inserted or appended.
		SpannableStringBuilder txt = getWord(ss.toString());
		insertIntoEditText(txt,start);
	}
	
	/**
	 * 当光标位置插入字符
	 * @param ss
	 */
	public void insertCharIntoEditText(CharSequence ss){
		int start = getSelectionStart();
		String newStr = ss.toString();
		if( newStr != null && !newStr.equals("")){		
    		SpannableStringBuilder txt = getWord(ss.toString());
    		insertIntoEditText(txt,start);
    	}	
	}
	
	/**
	 * 当光标位置插入SpannableString
	 * @param ss
	 */
	public void insertSpsIntoEditText(SpannableString spannableString){
		int start = getSelectionStart();
		SpannableStringBuilder txt = new SpannableStringBuilder(spannableString);  
		insertIntoEditText(txt,start);	
	}
	
    /*
     * 通过post延后在UI线程删除字符
     */
    public void delete(int copystart,int copyend)
    {
            // The delete runs later on the UI thread, so the indexes apply to the text as it is at
            // that moment.
            post (new Runnable() {
                public void run() {	
                	getText().delete(copystart, copyend);
                }
            	});
    }
    
    /**
     * 返回手写内容
     */
	public SpannableStringBuilder getBmpSpsbFromList(List<Bitmap> bitmapList, List<StringBuilder> svgList) {

    	SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // svgList needs at least as many entries as bitmapList; a null bitmapList yields an empty
        // builder. With i at 3 and two bitmaps, keys 3 and 4 are made and i ends at 5.
        for(int i = 0; bitmapList != null&&i < bitmapList.size();i++){
            
            pageModelInfo = new PageModelInfo(null, null, svgList.get(i).toString());
            this.bitmapTables.put(DataUtil.SVG_KEY_HEAD + getI() +DataUtil.SVG_KEY_END, pageModelInfo);
            SpannableString ss = new SpannableString(DataUtil.SVG_KEY_HEAD + getI() + DataUtil.SVG_KEY_END+"\u200b");
            customIconMarginSpan = new CustomIconMarginSpan(bitmapList.get(i),mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom(),getEtrate());
			// The span covers only the key, leaving the trailing zero-width space outside it.
			ss.setSpan(customIconMarginSpan, 0, (DataUtil.SVG_KEY_HEAD + getI() + DataUtil.SVG_KEY_END).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableStringBuilder.append(ss);
			incrementI();
		}
        return spannableStringBuilder;		
    }
    public SpannableString getBmpSpsbFromObj(String strsvg,int weight,int height) {
		Bitmap bitmap = null;
		try {
			// If rendering fails the bitmap stays null, but the key, table entry and span are
			// still made and the counter still advances.
			bitmap = createBitmap(strsvg,weight,height);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		AddBitMapCache(bitmap);
            
        	PageModelInfo pageModelInfo = new PageModelInfo(null, null, strsvg,getI());
            this.bitmapTables.put( DataUtil.SVG_KEY_HEAD + getI() +DataUtil.SVG_KEY_END, pageModelInfo);
            SpannableString ss = new SpannableString(DataUtil.SVG_KEY_HEAD + getI() + DataUtil.SVG_KEY_END+"\u200b");
            customIconMarginSpan = new CustomIconMarginSpan(bitmap,mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom(),getEtrate());
		    ss.setSpan(customIconMarginSpan, 0, (DataUtil.SVG_KEY_HEAD + getI() + DataUtil.SVG_KEY_END).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	incrementI();    	
    	return ss;
    }


    /**
     * 根据SVG返回指定高宽的展示内容
     * @param strsvg
     * @param weight
     * @param height
     * @return
     */
    public SpannableString getZoomBmpSpsbFromObj(String strsvg,int weight,int height ,String id) {
		Bitmap bitmap = null;
		try {
			bitmap = createBitmap(strsvg,weight,height);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		AddBitMapCache(bitmap);            
        	SpannableString ss = new SpannableString(id+"\u200b");
            customIconMarginSpan = new CustomIconMarginSpan(bitmap,mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom(),getEtrate());
			ss.setSpan(customIconMarginSpan, 0, id.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	    	
    	return ss;
    }
    /*
     * 操作部分，放置bitmap
     */
    public SpannableString getBmpSpsById(Bitmap bitmap,String key) {
            SpannableString ss = new SpannableString(key+"\u200b");
            customIconMarginSpan = new CustomIconMarginSpan(bitmap,mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom(),getEtrate());
			ss.setSpan(customIconMarginSpan, 0, key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return ss;
    }
    /*
     * 生成带手写图片的SpannableString，并递增编号
     */
    public SpannableString getBitmapSps(Bitmap bitmap) {
            // Numbers the key from the counter and increments it after building the span.
            SpannableString ss = new SpannableString(DataUtil.SVG_KEY_HEAD + getI() +DataUtil.SVG_KEY_END+"\u200b");
            customIconMarginSpan = new CustomIconMarginSpan(bitmap,mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom(),getEtrate());
			ss.setSpan(customIconMarginSpan, 0, (DataUtil.SVG_KEY_HEAD + getI() + DataUtil.SVG_KEY_END).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	incrementI();    	
    	return ss;
    }
	/**
	 * Rebuilds copyContent with every key replaced by a newly numbered key, so inserted keys do
	 * not keep their source numbers; text between keys is styled one character at a time through
	 * getWord. The pattern matches the key only, so a following zero-width space is treated as
	 * plain text.
	 */
	public void insert(String copyContent,int position) {

		insertStart = position;
		content4Edit = new SpannableStringBuilder();
		
		Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+" + DataUtil.SVG_KEY_END)// 匹配的模式
        .matcher(copyContent);
        while (m.find()) {
            // Reset on each pass because copyContent is cut after each key at the end of the loop,
            // so the next key is searched for from its start; e.g. "ab"+key+"c" yields "a" and
            // "b", a new key, then "c" from the remainder.
            int index = 0; // 匹配的指针，copyContent每次截断后从头开始
			int pos = copyContent.indexOf(m.group());
        	if (index < pos) { // 如果两个字符之间存在内容，那么将其内容提出
        		String strcontext = copyContent.substring(index, pos);
                char[] charStr = strcontext.toString().toCharArray();
                for (int j = 0; j < charStr.length; j++) {
                	content4Edit.append(getWord(String.valueOf(charStr[j])));
                }
			}
        	index = pos + m.group().length();
            // The key bitmap gets one line height and a width from the view's aspect ratio, as in
            // getLeWeight.
            int h = getLineHeight();
			int w = ((int) (h*((float)(getWidth()/2)/(getHeight()/2))));     
        	String strsvg = "";
        	// A key in tempbitmapTables takes precedence over the same key in bitmapTables. A key in
        	// neither table is still rebuilt, with an empty svg string.
        	if(tempbitmapTables.get(m.group())==null){
        		if(bitmapTables.get(m.group())!=null){
        			strsvg = bitmapTables.get(m.group()).imgSvg;
        		}
        	}else{
        		strsvg = tempbitmapTables.get(m.group()).imgSvg;
        	}    

        	content4Edit.append(getBmpSpsbFromObj(strsvg,w,h));
        	copyContent=copyContent.substring(m.group().length()+pos);
        }
        if (!copyContent.equals("")) { // 将剩余的内容加到编辑器里面
        	char[] charStr = copyContent.toString().toCharArray();
            for (int j = 0; j < charStr.length; j++) {
            	content4Edit.append(getWord(String.valueOf(charStr[j])));
            }
        }
        
    	// After the insert, the whole text is recounted and the handler gets what=1000 with arg1
    	// as the total count and arg2 as the handwritten count.
    	post (new Runnable() {
	        public void run() {	            
			insertIntoEditText(content4Edit, insertStart);
			int totalcount2 = calContentCount(getText().toString());
			int shouXie2 = calShouXieCount(getText().toString());
            Message msgMessage2 = Message.obtain();
            msgMessage2.arg1=totalcount2;
            msgMessage2.arg2=shouXie2;
            msgMessage2.what=1000;
            handler.sendMessage(msgMessage2); 
        }
    });
	}

	public void clearSelection(int firstPoint) {
		// Collapses any selection to a caret at firstPoint.
		Selection.setSelection(getEditableText(),firstPoint );
	}

    /**
     * Unlike insert, it keeps each matched key as it is, adds no table entry, leaves the counter
     * alone and adds plain text without spans; every key must be in transationBitmapTables, or the
     * lookup yields null and throws.
     */
    public SpannableStringBuilder getContent(String beforeStr,Hashtable<String, PageModelInfo> transationBitmapTables) {    	
    	SpannableStringBuilder content4Edit = new SpannableStringBuilder();
        int index = 0; // 匹配的指针        
        Bitmap bitmap = null;
        Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+" + DataUtil.SVG_KEY_END)// 匹配的模式
        .matcher(beforeStr);
		
        while (m.find()) {
        	int pos = beforeStr.indexOf(m.group()); 
        	if (index < pos) { // 如果两个字符之间存在内容，那么将其内容提出
        		
        		String strContKeyBoard = beforeStr.substring(index, pos);
        		SpannableString sps = new SpannableString(strContKeyBoard);
        		content4Edit.append(sps);	
			}
        	index = pos + m.group().length(); // 下一个指针，小+1
        	bitmap = createBitmap(transationBitmapTables.get(m.group()).imgSvg.toString(), getLeWeight(), getLeHeight());  
        	content4Edit.append(getBmpSpsById(bitmap,m.group()));
        	beforeStr=beforeStr.substring(m.group().length()+pos);
        	// beforeStr was just cut past the key, so the pointer restarts at its beginning.
        	index = 0;
        }
        if (!beforeStr.equals("")) { // 将剩余的内容加到编辑器里面

    		SpannableString sps = new SpannableString(beforeStr);
       		content4Edit.append(sps);
        }
    	return content4Edit;
    }
    /**
     * 计算保存的字符个数
     * @param beforeChange
     * @return
     */
    public int calContentCount(String beforeChange) {
    	int index = 0; // 匹配的指针
        int shouxieCount = 0;    // 手写量
        int jianpanCount = 0; 	// 键盘量
        
		String copyContent = beforeChange.replaceAll("\u200b", "");
		
        Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+" + DataUtil.SVG_KEY_END)// 匹配的模式
        .matcher(copyContent);
        while (m.find()) {
            int pos = copyContent.indexOf(m.group());
        	if (index < pos) { // 两个手写字符之间的内容计入键盘量
        		jianpanCount = jianpanCount + copyContent.substring(index, pos).length() ;
			}
        	index = pos + m.group().length(); // 下一个指针，小+1
            // Each key counts as one character, whatever its length.
            shouxieCount ++;
        }
        if (index < copyContent.length()) { // 剩余的内容计入键盘量
        	jianpanCount = jianpanCount + copyContent.substring(index, copyContent.length()).length();
        }
        int totalCount = shouxieCount + jianpanCount; //总数=手写量+键盘量
        return totalCount;
	}

    
    /**
     * 计算手写字符个数
     * @param beforeChange
     * @return
     */
    public int calShouXieCount(String beforeChange) {
    	int index = 0; // 匹配的指针
        int shouxieCount = 0;    // 手写量
        int jianpanCount = 0; 	// 键盘量
        
		String copyContent = beforeChange.replaceAll("\u200b", "");
		
        Matcher m = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+" + DataUtil.SVG_KEY_END)// 匹配的模式
        .matcher(copyContent);
        while (m.find()) {
            int pos = copyContent.indexOf(m.group());
        	if (index < pos) { // 两个手写字符之间的内容计入键盘量
        		jianpanCount = jianpanCount + copyContent.substring(index, pos).length() ;
			}
        	index = pos + m.group().length(); // 下一个指针，小+1
            shouxieCount ++;
        }
        if (index < copyContent.length()) { // 剩余的内容计入键盘量
        	jianpanCount = jianpanCount + copyContent.substring(index, copyContent.length()).length();
        }
        // Only the number of keys is returned.
        return shouxieCount;
	}
	    
    public SpannableStringBuilder spanJianPan(String text){
		
		SpannableStringBuilder contentEdit = new SpannableStringBuilder();
		char[] charStr = text.toCharArray();
        // Each character gets its own spans, including newlines, unlike getWord.
        for (int i = 0; i < charStr.length; i++) {
        	String temp = String.valueOf(charStr[i]);
			SpannableStringBuilder txt = new SpannableStringBuilder(temp);  
            // Size is the view's text size times smallwordmatrix, e.g. 69 * 0.7 = 48.3, truncated
            // to 48.
            AbsoluteSizeSpan sizespan = new AbsoluteSizeSpan((int) (getTextSize()*getSmallwordmatrix()));
            txt.setSpan(sizespan, 0, txt.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.setSpan( new CustomCharacterSpan(mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom()), 0, txt.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentEdit.append(txt);
        }
        return contentEdit;
	}
     
    public Bitmap createBitmap(String svg,int width,int height){
    	// Rendering is handed to SvgParse with this view's context.
    	return SvgParse.getBitmapFromSvgString(mContext, svg, width, height);
    }
	/**
	 * 拿到一串键盘敲入的字符串，按换行拆分并为文字设置字号样式
	 * @param copyContent
	 * @return
	 */
	public SpannableStringBuilder getWord(String copyContent){
		
		SpannableStringBuilder contentEdit = new SpannableStringBuilder();
    	// Each match stands for one newline, and each pass takes the first one left in the
    	// shortened string, so the counts line up; "ab\n\ncd" gives styled "ab", two bare
    	// newlines, then styled "cd".
    	Matcher m1 = Pattern .compile("\n").matcher(copyContent);
    	while (m1.find()) {
    		int startHuanhang = copyContent.indexOf(m1.group());
    		String temp = copyContent.substring(0, startHuanhang);
    		if(temp != null && !temp.equals("")){
    			SpannableStringBuilder txt = new SpannableStringBuilder(temp);  
                AbsoluteSizeSpan sizespan = new AbsoluteSizeSpan((int) (getTextSize()*getSmallwordmatrix()));
                txt.setSpan(sizespan, 0, txt.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txt.setSpan( new CustomCharacterSpan(mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom()), 0, txt.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			contentEdit.append(txt);
    		}
    		// The newline itself gets no spans.
    		SpannableStringBuilder txt = new SpannableStringBuilder("\n");
    		contentEdit.append(txt);		
    		copyContent = copyContent.substring(startHuanhang+1);
    	}
    	// Text after the last newline, or the whole input if it has none, gets the same size and
    	// character spans.
    	if(copyContent != null && !copyContent.equals("")){
    		SpannableString txt = new SpannableString(copyContent);
            AbsoluteSizeSpan sizespan = new AbsoluteSizeSpan((int) (getTextSize()*getSmallwordmatrix()));
            txt.setSpan(sizespan, 0, txt.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt.setSpan( new CustomCharacterSpan(mNoteTextSizeInfo.getFmdescent(),mNoteTextSizeInfo.getFmascent(),mNoteTextSizeInfo.getFmtop(),mNoteTextSizeInfo.getFmbottom()), 0, txt.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentEdit.append(txt);  			
		}
    	return contentEdit;
	}
		
	
}
