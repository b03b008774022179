/*
 * Full-screen help pager. It stacks a ViewFlipper of the five guide images and a row of dot
 * indicators in a FrameLayout, and moves between pages on horizontal swipes. onTouchEvent compares
 * the X of the up event with the X saved at the down event, picks the matching slide animations,
 * moves mCurrentIndex and swaps the selected dot bitmap. Swiping forward past the last page
 * finishes the hosting Activity, which is why the constructors take an Activity. destoryBitMap
 * recycles helpImg and the two dot bitmaps.
 */
package com.solvatro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.solvatro.note.R;

import java.io.IOException;
import java.io.InputStream;

/**
 *AppHelp Page
 */
public class ExtendsFrameLayoutView extends FrameLayout {

	/** Animation are used when switching between Views*/
	private Animation mLeft2RightInAnimation ;

	/**Animation are used when switching between Views*/
	private Animation mLeft2RightOutAnimation ;

	/**Animation are used when switching between Views*/
	private Animation mRight2LeftInAnimation ;

	/**Animation are used when switching between Views*/
	private Animation mRight2LeftOutAnimation ;

	/**View conversion between views*/
	private ViewFlipper mViewFlipper;

	/**Position Indicators*/
	private LinearLayout mTipLinearLayout;

	/**Position Indicators Normal*/
	private Bitmap mPointNorBitmap;

	/**Position Indicators Selected*/
	private Bitmap mPointSelectBitmap;

	/**Resources accessing Bitmap*/
	private Bitmap helpImg;

	/**mCurrentIndex*/
	private int mCurrentIndex = 0;

	/**length of time to display View*/
	private long duration = 500;
	
	/**X coordinate where the touch started*/
	private float startX;
	/**Help guide pictures*/
	private int [] imgResids = {R.drawable.help_quick_recorder,
			R.drawable.help_network_extract,
			R.drawable.help_stronglyrecommend,
			R.drawable.help_tuya, R.drawable.help_more_functions
	};

	/** Screen width and height*/
	private int mDisplayWidth, mDisplayHeight;

	/**Context*/
	private Activity context;
	
	public ExtendsFrameLayoutView(Activity context) {
		super(context);
		this.context = context;
		initView();
	}

	public ExtendsFrameLayoutView(Activity  context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public ExtendsFrameLayoutView(Activity context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public void initView(){
		
		// The screen size in pixels sets the page size, the dot-row padding and the slide distance
		// of every animation.
		mDisplayWidth = getResources().getDisplayMetrics().widthPixels;
		mDisplayHeight = getResources().getDisplayMetrics().heightPixels;
		mViewFlipper = new ViewFlipper(context);
		mTipLinearLayout = new LinearLayout(context);
		mPointNorBitmap = readBitMap(context, R.drawable.btn_normal);
		mPointSelectBitmap = readBitMap(context, R.drawable.btn_focus); 

		// Each page fills the whole screen, and FIT_XY stretches the image to it whatever its
		// aspect ratio.
		for(int i = 0, ii = imgResids.length ; i<ii ; i++){
			ImageView imageView = new ImageView(context);			
			// helpImg is reassigned on every pass, so after the loop it holds the last guide image
			// decoded.
			helpImg = readBitMap(context, imgResids[i]);
			imageView.setImageBitmap(helpImg);						
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			mDisplayWidth, mDisplayHeight);
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(0, 0, 0, 0);
			mViewFlipper.addView(imageView);
		}

		// One dot is made per image, so the dot count matches the page count. The first dot starts
		// selected to match mCurrentIndex 0.
		for(int i = 0, ii = imgResids.length ; i<ii ; i++){
			ImageView imageView = new ImageView(context);
			// Each dot is 11 by 11 pixels.
			Gallery.LayoutParams gl = new Gallery.LayoutParams(11,11);
			imageView.setLayoutParams(gl);
			imageView.setPadding(5, 2, 0, 0);
			if(i==0){
				imageView.setImageBitmap(mPointSelectBitmap);
			}else{
				imageView.setImageBitmap(mPointNorBitmap);
			}
			mTipLinearLayout.addView(imageView);
		}

		// The flipper is added first, so the dot row is drawn on top of the pages.
		addView(mViewFlipper);
		addView(mTipLinearLayout);

		mTipLinearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// The padding pushes the dots to the bottom centre. For example, on a 1080x1920 screen it
		// is 360 left and right, 960 at the top and 87 at the bottom (1920/22 truncated).
		mTipLinearLayout.setPadding(mDisplayWidth / 3, mDisplayHeight / 2,
				mDisplayWidth / 3, mDisplayHeight / 22);

		// Animation left into the right
		mLeft2RightInAnimation = new TranslateAnimation(-mDisplayWidth,
				0.0f, 0.0f, 0.0f);
		// Each slide covers the full screen width in 500 ms, so the pages move in from and out to
		// the screen edges.
		mLeft2RightInAnimation.setDuration(duration);

		// Animation left out the right
		mLeft2RightOutAnimation = new TranslateAnimation(0.0f,
				mDisplayWidth, 0.0f, 0.0f);
		mLeft2RightOutAnimation.setDuration(duration);

		// Animation right into the left
		mRight2LeftInAnimation = new TranslateAnimation(mDisplayWidth, 0.0f,
				0.0f, 0.0f);
		mRight2LeftInAnimation.setDuration(duration);

		// Animation right out the left
		mRight2LeftOutAnimation = new TranslateAnimation(0.0f,
				-mDisplayWidth, 0.0f, 0.0f);
		mRight2LeftOutAnimation.setDuration(duration);

	}

	/**
	 * Read a picture which takes up memory smaller 
	 */
	public Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel and has no alpha, which halves memory compared with
		// ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		// Get the resource image stream
		InputStream is = getResources().openRawResource(resId);
		try {
			// The stream is closed in finally whether decoding succeeds or throws; a failure to
			// close is ignored.
			return BitmapFactory.decodeStream(is,null,opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Nothing more to do if closing fails.
			}
		}
	}
	
	public void destoryBitMap(){
	
		if(!helpImg.isRecycled()){
			helpImg.recycle();
		}
		if(!mPointSelectBitmap.isRecycled()){
			mPointSelectBitmap.recycle();
		}
		if(!mPointNorBitmap.isRecycled()){
			mPointNorBitmap.recycle();
		}
	}	

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning true consumes ACTION_DOWN, which the view needs in order to receive the
		// matching ACTION_UP.
		boolean result = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			break;

		case MotionEvent.ACTION_UP:
			
			// The dot of the page shown before the swipe is kept so it can be reset once the index
			// changes.
			ImageView lastImageView = (ImageView)mTipLinearLayout.getChildAt(mCurrentIndex);
			
			// A finger moving right means going back one page.
			if(event.getX()>startX){
				
				mViewFlipper.setInAnimation(mLeft2RightInAnimation);
				mViewFlipper.setOutAnimation(mLeft2RightOutAnimation);					
				
				mCurrentIndex--;
				
				// On the first page the index is clamped back to 0 and its dot is reselected, but
				// the flipper does not move.
				if(mCurrentIndex < 0){
					mCurrentIndex = 0;
					ImageView imageView = (ImageView) mTipLinearLayout.getChildAt(mCurrentIndex);
					imageView.setImageBitmap(mPointSelectBitmap);
					break;
				}
				mViewFlipper.showPrevious();
					
			}else if(event.getX()<startX){
					
				mViewFlipper.setInAnimation(mRight2LeftInAnimation);
				mViewFlipper.setOutAnimation(mRight2LeftOutAnimation);					
					
				mCurrentIndex++;
				
				// A forward swipe on the last page makes the index 5 with five images. This ends
				// the Activity and returns false, and the dots are not touched.
				if(mCurrentIndex > imgResids.length -1 ){
					context.finish();
					result = false;
					break;
				}
				mViewFlipper.showNext();									
			}else{
				// An up event at the same X as the down event, such as a tap, changes nothing.
				break;
			}
		
			// The new page's dot is selected and the previous one is set back to the normal
			// bitmap.
			ImageView imageView = (ImageView) mTipLinearLayout.getChildAt(mCurrentIndex);
			imageView.setImageBitmap(mPointSelectBitmap);
			if(lastImageView != null){
				lastImageView.setImageBitmap(mPointNorBitmap);
			}
			
			break;
		}
		return result;
	}
}
