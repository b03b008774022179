package com.solvatro.note;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.DrawImg;
import com.solvatro.util.FileUtil;
import com.solvatro.util.GetSuoLueBitmap;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.PhotoImageView;
import com.solvatro.view.TuYa;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Timer;

/**
 * Screen for a note that stacks a text view, a drawing layer, handwriting input and placed images;
 * images are keyed by an integer position shared by the maps below.
 */
@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener,
        MyNote.NoteViewListener {
    private NewDrawActivity context;
    private int screenWidth = 0;
    private Hashtable<Integer, DrawImg> imgpath_map;
    /**
     * Soft references let the collector drop cached bitmaps under memory pressure, so a lookup can
     * return null and the bitmap is then reloaded from the DrawImg path.
     */
    private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft;
    public boolean contentischange = false;
    private int editTextHeight = 0;
    private RelativeLayout frame_img;
    private RelativeLayout frame_photo;
    private int methodstate = 0;
    private DrawImg drawimg = null;
    private int clickimgpos = -1;
    private TuYa tuya;
    private MyNote editContent;
    private HandWriteGestrueView goView_handWrite;
    private PhotoImageView photoView;
    private int scrolly;
    private boolean refushposition = false;
    public boolean editpic = false;
    private String type = "";
    private int scrollbar_height;
    private ViewTreeObserver vto;
    public int editTextScrolly = 0;
    Handler handleredittextScrolly = new Handler();
    @SuppressLint("HandlerLeak")
    Handler handlerlongclick = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 opens the image at clickimgpos in a movable overlay; what 0 calls
            // editContext.
            if (msg.what == 1) {
                drawimg = new DrawImg();
                drawimg = imgpath_map.get(clickimgpos);
                // Needs an entry for clickimgpos in bitmap_list_soft; only the referenced bitmap,
                // not the entry, may be missing.
                Bitmap bt = bitmap_list_soft.get(clickimgpos).get();
                // Entries with no path are what deletion leaves behind, so they are skipped here.
                if (drawimg != null && drawimg.getPath() != null
                        && drawimg.getPath().length() > 0) {
                    contentischange = true;
                    if (bt == null) {
                        bt = GetSuoLueBitmap.getBitmapByWidthHeight(
                                drawimg.getPath(), drawimg.getWidth(),
                                drawimg.getHeight());
                        bitmap_list_soft.put(clickimgpos,
                                new SoftReference<Bitmap>(bt));
                    }
                    if (bt != null) {
                        // Queued rather than run inline, so it runs after this message has been
                        // handled.
                        handleredittextScrolly.postDelayed(
                                mRunnableedittextScrolly, 1);
                        // Each placed image's view id is its map key plus 1000, so keys and view
                        // ids must stay in step.
                        ImageView img = (ImageView) findViewById(clickimgpos + 1000);
                        // Hidden, not removed, so the overlay is the only copy on screen while
                        // editing; closing shows it again.
                        img.setVisibility(View.INVISIBLE);
                        photoView = new PhotoImageView(context);
                        photoView.scrolly(editContent.getScrollY());
                        photoView.setScreenW(screenWidth);
                        photoView.setScreenH(editTextHeight);
                        photoView.addListener(monPhotoClickListener);
                        photoView.setStartWidth(drawimg.getSfwidth());
                        // Stored Y is in content coordinates, the overlay wants screen
                        // coordinates: Y 900 with scroll 400 gives 500.
                        photoView.init(context, bt, 1.0F, drawimg.getX(),
                                drawimg.getY()
                                        - editContent.getScrollY());
                        photoView.isDrawBoard = true;
                        frame_photo.addView(photoView);
                        frame_photo.setVisibility(View.VISIBLE);
                        // Handwriting stays off while a picture is being edited and comes back on
                        // when the overlay closes or the picture is deleted.
                        goView_handWrite.iswriteing = false;
                        goView_handWrite.draw = false;
                        editpic = true;
                    }
                }
            } else if (msg.what == 0) {
                editContext();
            }
        }
    };

    private PhotoImageView.onPhotoClickListener monPhotoClickListener = new PhotoImageView.onPhotoClickListener() {

        @Override
        @SuppressLint("NewApi")
        public void onClose(int type) {
            // Deletion only happens once the dialog answers handlerdelpic with what 1.
            if (type == 0) {
                new TextViewDialog(context, getResources().getString(
                        R.string.tupianbianji), getResources().getString(
                        R.string.deltupian), false, handlerdelpic)
                        .showDialog();
            } else if (type == 1) {
                editpic = false;
                refushposition = false;
                // Reloaded at the size the user left it, e.g. rect left 40, right 340 gives width
                // 300.
                Bitmap bt = GetSuoLueBitmap.getBitmapByWidthHeight(
                        imgpath_map.get(clickimgpos).getPath(),
                        photoView.displayRect.right - photoView.displayRect.left,
                        photoView.displayRect.bottom - photoView.displayRect.top);
                final ImageView img = (ImageView) findViewById(clickimgpos + 1000);
                if (bt != null) {
                    img.setVisibility(View.VISIBLE);
                    img.setImageBitmap(bt);
                    frame_img.bringChildToFront(img);
                    drawimg = new DrawImg();
                    drawimg = imgpath_map.get(clickimgpos);
                    drawimg.setWidth(photoView.displayRect.right
                            - photoView.displayRect.left);
                    drawimg.setHeight(photoView.displayRect.bottom
                            - photoView.displayRect.top);
                    drawimg.setX(photoView.displayRect.left);
                    // Back to content coordinates by adding the scroll that was subtracted when
                    // opening.
                    drawimg.setY(photoView.displayRect.top + editContent.getScrollY());
                    editTextScrolly = editContent.getScrollY();
                    ViewTreeObserver vto = img.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener stays registered; this flag limits it to the first
                            // layout pass after a close, and the next close clears it.
                            if (!refushposition) {
                                refushposition = true;
                                img.layout(photoView.displayRect.left,
                                        photoView.displayRect.top + editContent.getScrollY(),
                                        photoView.displayRect.right,
                                        photoView.displayRect.bottom + editContent.getScrollY());
                                handleredittextScrolly.postDelayed(
                                        mRunnableedittextScrolly, 1);
                                showimg();
                            }
                        }
                    });

                    imgpath_map.put(clickimgpos, drawimg);
                    bitmap_list_soft.put(clickimgpos, new SoftReference<Bitmap>(
                            bt));

                    photoView.removeListener();
                    frame_photo.removeAllViews();
                    frame_photo.setVisibility(View.INVISIBLE);
                    goView_handWrite.iswriteing = true;
                    goView_handWrite.draw = true;
                }
            } else if (type == 3) {// 上移
                // Scrolls so the photo's top meets the view's top: scroll 300 and rect top -50
                // give 250.
                int iop = photoView.displayRect.top;
                iop += editContent.getScrollY();
                editContent.setScrollY(iop);
                tuya.setScrollY(iop);
                if (methodstate == 2) {
                    tuyaScrollyChange(true);
                    tuyaScrollyChange(tuya.getDrawHeight());
                } else {
                    viewChangeScroll();
                }
                photoView.scrolly(iop);
                photoView.changerectTop();
            } else if (type == 4) {// 下移
                // How far the photo's bottom reaches past the visible height: bottom 1100, height
                // 1000 gives 100.
                int boto = photoView.displayRect.bottom;
                boto -= editTextHeight;
                int top = editContent.getScrollY();
                int hh = getTheViewHeight();
                // If the content is tall enough to hold the photo's bottom, scrolling is enough;
                // otherwise the note must grow first.
                if (hh > photoView.displayRect.bottom + top) {
                    tuya.setScrollY(top + boto);
                    editContent.setScrollY(top + boto);
                    frame_img.setScrollY(top + boto);
                    if (methodstate == 2) {
                        tuyaScrollyChange(true);
                        tuyaScrollyChange(tuya.getDrawHeight());
                    } else {
                        editTextScrollChange(true);
                        viewChangeScroll();
                    }
                    photoView.scrolly(top + boto);
                } else {
                    // Nothing happens unless the photo actually overflows the bottom.
                    if (boto > 0) {
                        if (methodstate != 2) {
                            hh += boto;
                            editContent.setNoteHeight(hh);
                            editTextScrolly = editContent.getScrollY() + boto;
                            editContent.setScrollY(editTextScrolly);
                            frame_img.setScrollY(editTextScrolly);
                            // Scrollbar length is proportional to the visible share: 1000 * 1000 /
                            // 4000 gives 250.
                            scrollbar_height = editTextHeight * editTextHeight
                                    / hh;

                            tuya.onResume(hh, editTextScrolly);
                            photoView.scrolly(editTextScrolly);
                            editTextScrollChange(true);
                            viewChangeScroll();
                        } else {
                            // In this mode the note does not grow; when both scrolls match, this
                            // lands at hh minus the visible height, the last full screen.
                            boto = hh - tuya.getScrollY() - editTextHeight;
                            tuya.setScrollY(top + boto);
                            editContent.setScrollY(top + boto);
                            frame_img.setScrollY(top + boto);
                            tuyaScrollyChange(true);
                            tuyaScrollyChange(tuya.getDrawHeight());
                            photoView.scrolly(top + boto);
                        }
                    }
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handlerdelpic = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                editpic = false;
                frame_photo.removeAllViews();
                frame_photo.setVisibility(View.INVISIBLE);
                photoView.removeListener();
                // Read before the entry is replaced below.
                String paths = imgpath_map.get(clickimgpos).getPath();
                goView_handWrite.iswriteing = true;
                goView_handWrite.draw = true;

                delAttachmentPhoto(paths);
                if (paths == null) {
                    drawimg = new DrawImg();
                    // The key is kept with an empty DrawImg rather than removed, so later lookups
                    // by clickimgpos still find an entry.
                    imgpath_map.put(clickimgpos, drawimg);
                } else {
                    File f = new File(paths);
                    if (f.exists()) {
                        FileUtil.deleteFiles(imgpath_map.get(clickimgpos)
                                .getPath());
                    }
                    drawimg = new DrawImg();
                    imgpath_map.put(clickimgpos, drawimg);
                }
            }

        }
    };

    private int startText = 0;
    private int endText = 0;
    private boolean isDel = false;

    Message writemsg = new Message();
    Timer writet = new Timer();

}
