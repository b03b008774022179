package com.solvatro.note;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dialog.ListViewDialog;
import com.solvatro.entity.DrawImg;
import com.solvatro.entity.LoadNoteEntity;
import com.solvatro.util.DataUtil;
import com.solvatro.util.LoadNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.CustomCharacterSpan;
import com.solvatro.view.CustomIconMarginSpan;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, MyNote.NoteViewListener {

    /**
     * Together with last_scale, this gives the saved note height. A value of 1f means there is no
     * saved scale to restore.
     */
    private int last_viewheight = -1;
    private float last_scale = 1f;
    private GestureDetector mGestureDetector;
    private NewDrawActivity context;

    /**
     * This holds the last long-pressed event that editContext uses.
     */
    private MotionEvent event;

    public boolean contentischange = false;
    private MyNote editContent;
    private TuYa tuya;
    private HandWriteGestrueView goView_handWrite;

    private List<LoadNoteEntity> list_load = null;
    private Hashtable<Integer, DrawImg> imgpath_map;
    private boolean isnote_load = false;
    private int editTextHeight = 0;

    /**
     * Long-press selection and pen cursor moves are only allowed in states 0 and 1.
     */
    private int methodstate = 0;

    private DrawImg drawimg = null;
    private int clickimgpos = -1;

    private String type = "";
    private String basepath = "";

    private boolean iscaozuo = false;

    private int w = 0;
    private int h = 0;

    private String shareTextToNew ;

    public int editTextScrolly = 0;

    private float tuyascaleing = 1.0f;



    /**
     * This is false while a background delete may still be running.
     */
    private boolean isFinishedDel = true;
    private boolean isDel = false;

    Handler handlerScrolly = new Handler();
    int start = 0;

    /**
     * 模拟删除操作
     */
    private void delKey() {
        int cursorindex = editContent.getSelectionStart();

        contentischange = true;
        isDel = true;
        if (cursorindex > 0) {
            String changeString = "";
            // isFinishedDel is set to false inside each delete thread. While it stays false, every
            // further delete request only shows a toast, so no two background deletions run at
            // once.
            if (isFinishedDel) {
                Spanned spanned = (Spanned) editContent.getEditableText()
                        .subSequence(0, cursorindex);
                changeString = editContent.getEditableText().toString()
                        .substring(cursorindex - 1, cursorindex);
                //手写
                if (changeString.equals("\u200b")) {
                    int lasthandwritebegin = matchHandWrite(cursorindex);
                    CustomIconMarginSpan cim_ddss[] = editContent.getText()
                            .getSpans(0, cursorindex,
                                    CustomIconMarginSpan.class);
                    if (cim_ddss != null && cim_ddss.length > 0) {
                        List<CustomIconMarginSpan> cim_ddss_list = new ArrayList<CustomIconMarginSpan>();
                        for (int i = cim_ddss.length - 1; i >= 0; i--) {
                            cim_ddss_list.add(cim_ddss[i]);
                        }
                        for (int j = 0; j < cim_ddss_list.size(); j++) {
                            int spanstartindex = spanned.getSpanStart(cim_ddss_list.get(j));
                            int spanendindex = spanned.getSpanEnd(cim_ddss_list.get(j));
                            // A handwritten glyph is stored as a key span followed by one
                            // zero-width space, so the span must begin where the last key begins
                            // and end one position before the cursor. For example, with a key at
                            // 10, a span ending at 24 and the cursor at 25, the range [10, 25) is
                            // deleted in one step.
                            if (spanstartindex == lasthandwritebegin && (spanendindex + 1) == cursorindex) {
                                final Editable et = editContent.getText();
                                // The selection is cleared before the edit is handed to another
                                // thread, so no selection points into the range being removed.
                                Selection
                                        .removeSelection(editContent
                                                .getEditableText());
                                et.removeSpan(cim_ddss_list.get(j));
                                final int deletelenth = lasthandwritebegin;
                                Thread deleteThread = new Thread(){
                                    @Override
                                    public void run() {
                                        try {
                                            isFinishedDel = false;
                                            et.delete(deletelenth, cursorindex);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // This is sent from finally, so the UI thread gets
                                            // message 800 even if the delete throws. arg1 carries
                                            // the start of the removed range, which is where the
                                            // cursor should end up.
                                            Message msgMessage = Message.obtain();
                                            msgMessage.arg1 = deletelenth;
                                            msgMessage.what = 800;
                                            generalHandler.sendMessage(msgMessage);
                                        }
                                    }
                                };
                                // These are daemon threads, so a pending delete never keeps the
                                // process alive.
                                deleteThread.setDaemon(true);
                                deleteThread.start();
                                break;
                            }
                        }
                    }
                } else {
                    boolean isnormal = true;
                    CustomCharacterSpan ccss[] = editContent.getText().getSpans(0, cursorindex,
                            CustomCharacterSpan.class);
                    AbsoluteSizeSpan assss[] = editContent.getText().getSpans(0, cursorindex,
                            AbsoluteSizeSpan.class);
//					最后一个键盘输入的字符的span集合
                    if (ccss != null && ccss.length > 0 && assss != null && assss.length > 0) {
                        List<CustomCharacterSpan> ccss_list = new ArrayList<CustomCharacterSpan>();
                        List<AbsoluteSizeSpan> assss_list = new ArrayList<AbsoluteSizeSpan>();
                        // The i-th CustomCharacterSpan is paired with the i-th AbsoluteSizeSpan,
                        // so both arrays must line up one-to-one in the same order. Walking them
                        // backwards checks the last returned spans first.
                        for (int i = ccss.length - 1; i >= 0; i--) {
                            ccss_list.add(ccss[i]);
                            assss_list.add(assss[i]);
                        }
                        for (int j = 0; j < ccss_list.size(); j++) {
                            int spanendindex = spanned.getSpanEnd(ccss_list.get(j));
                            // A typed character whose styling spans end exactly at the cursor
                            // loses both spans before its single character is removed.
                            if (spanendindex == cursorindex) {
                                final Editable et = editContent.getText();
                                Selection
                                        .removeSelection(editContent
                                                .getEditableText());
                                et.removeSpan(ccss_list.get(j));
                                et.removeSpan(assss_list.get(j));

                                Thread deleteThread = new Thread(){
                                    @Override
                                    public void run() {
                                        try {
                                            isFinishedDel = false;
                                            et.delete(cursorindex - 1, cursorindex);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            Message msgMessage = Message.obtain();
                                            msgMessage.arg1 = cursorindex - 1;
                                            msgMessage.what = 800;
                                            generalHandler.sendMessage(msgMessage);
                                        }
                                    }
                                };
                                deleteThread.setDaemon(true);
                                deleteThread.start();
                                isnormal = false;
                                break;
                            }
                        }
                        // This runs when no styled span ends at the cursor. One plain character is
                        // then removed, just as in the branch that has no styled spans at all.
                        if (isnormal) {
                            final Editable et = editContent.getText();
                            // The cursor must lie within 1..length, or nothing is deleted.
                            if (cursorindex <= 0
                                    || cursorindex > et.toString().length()) {
                                return;
                            }
                            Selection
                                    .removeSelection(editContent
                                            .getEditableText());
                            Thread deleteThread = new Thread(){
                                @Override
                                public void run() {
                                    try {
                                        isFinishedDel = false;
                                        et.delete(cursorindex - 1, cursorindex);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally{
                                        Message msgMessage = Message.obtain();
                                        msgMessage.arg1 = cursorindex - 1;
                                        msgMessage.what = 800;
                                        generalHandler.sendMessage(msgMessage);
                                    }
                                }
                            };
                            deleteThread.setDaemon(true);
                            deleteThread.start();
                        }
                    } else {
                        final Editable et = editContent.getText();
                        if (cursorindex <= 0
                                || cursorindex > et.toString().length()) {
                            return;
                        }
                        Selection
                                .removeSelection(editContent
                                        .getEditableText());
                        Thread deleteThread = new Thread(){
                            @Override
                            public void run() {
                                try {
                                    isFinishedDel = false;
                                    et.delete(cursorindex - 1, cursorindex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    Message msgMessage = Message.obtain();
                                    msgMessage.arg1 = cursorindex - 1;
                                    msgMessage.what = 800;
                                    generalHandler.sendMessage(msgMessage);
                                }
                            }
                        };
                        deleteThread.setDaemon(true);
                        deleteThread.start();
                    }
                }
            } else {
                Toast.makeText(context, "删除操作没结束,请慢点操作", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * 找到输入手写字的起始索引
     */
    private int matchHandWrite(int cursorindex) {
        String beforefenge = editContent.getText().subSequence(0, cursorindex)
                .toString();

        // The head and end strings from DataUtil go into the pattern unquoted, so any regex
        // metacharacters in them act as regex syntax. Only decimal digits may sit between them.
        Pattern p = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"
                + DataUtil.SVG_KEY_END);
        Matcher m = p.matcher(beforefenge);
        int lastHandWriteBeginIndex = -1;
        // Keeps only the last match, so the result is where the handwriting key nearest the cursor
        // begins. It returns -1 when the text before the cursor holds no key.
        while (m.find()) {
            lastHandWriteBeginIndex = beforefenge.lastIndexOf(m.group());
        }
        return lastHandWriteBeginIndex;
    }

    private void loadold() {
        // A 1 ms delay runs mRunnable on a later pass of the message loop instead of within the
        // current call.
        generalHandler.postDelayed(mRunnable,1);
    }

    private Thread loadBiJiThread ;

    /**
     * 加载历史数据,开辟一个线程
     */
    private void loadThread() {
        // The cursor stays hidden until loading finishes and moves it to the end of the text.
        editContent.setCursorVisible(false);
        showDialog(1);
        loadBiJiThread = new Thread(){
            @Override
            public void run() {
                try {
                    parseNoteFile();
                    // The half-second pause comes between parsing the note file and building the
                    // text.
                    Thread.sleep(500);
                    try {
                        loadNoteBianLi();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // Images are loaded after the text is inserted, and the drawing layer is
                    // initialised last with the note's height and saved scale.
                    loadImagPhoto();
                    tuya.init(
                            editTextHeight,
                            basepath + "/tuya.pathinfo",
                            last_scale, last_viewheight);
                    // Both flags are cleared only when every loading step succeeds.
                    isnote_load = false;
                    iscaozuo = false;
                    editContent.setCursorVisible(true);
                    editContent.requestFocus();
                    editContent.setSelection(editContent.getText().length());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    removeDialog(1);
                    int totalcount = editContent.calContentCount(editContent
                            .getText().toString());
                    int shouXie = editContent.calShouXieCount(editContent
                            .getText().toString());
                    Message msgMessage = Message.obtain();
                    msgMessage.arg1 = totalcount;
                    msgMessage.arg2 = shouXie;
                    msgMessage.what = 1000;
                    generalHandler.sendMessage(msgMessage);
                }
            }
        };
        loadBiJiThread.setDaemon(true);
        loadBiJiThread.start();


    }

    /**
     * 解析笔记数据
     */
    private void parseNoteFile() {
        try {
            String wordpath = basepath + "/word.xml";
            File file = new File(wordpath);
            // Without word.xml, list_load stays null and loadNoteBianLi adds no saved text.
            if (file.exists()) {
                InputStream inputStream = new FileInputStream(file);
                list_load = LoadNote.loadnote(inputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 遍历加载到的笔记
     */
    private void loadNoteBianLi() {
        int z = 0;
        char[] charStr;
        SpannableStringBuilder spannableStringBuilder;
        spannableStringBuilder = new SpannableStringBuilder();
        if (list_load != null) {
            LoadNoteEntity loadModel_bianli = new LoadNoteEntity();
            int size_load = list_load.size();
            for (int i = 0; i < size_load; i++) {
                loadModel_bianli = list_load.get(i);
                type = loadModel_bianli.getType();
                if (type.equals("imgsvg")) {
                    int h = editContent.getLineHeight();
                    // The default glyph width keeps the view's aspect ratio at line height. For
                    // example, a view measuring 1080 by 600 gives 540/300 = 1.8, so a line height
                    // of 40 yields a width of 72. Flag "0" halves that to 36.
                    int w = (int) (h * ((float) (editContent
                            .getMeasuredWidth() / 2) / (editContent
                            .getMeasuredHeight() / 2)));
                    if (loadModel_bianli.getFlag().equals("0")) {
                        w = (int) (w * 0.5);
                    } else if (loadModel_bianli.getFlag().equals(
                            StaticUtil.SVGSAVEFLAG_DYNAMIC)) {
                        w = (int) (h * (loadModel_bianli.getWidth() / loadModel_bianli
                                .getHeight()));
                    } else if (loadModel_bianli.getFlag().equals(
                            StaticUtil.SVGSAVEFLAG_TRILINE)) {
                        // This is a float ratio of the stored size. A 300 by 100 glyph at line
                        // height 40 gets a width of 120.
                        Float label = Float.valueOf(loadModel_bianli.getWidth())
                                / loadModel_bianli.getHeight();
                        w = Float.valueOf(label * h).intValue();
                    }

                    spannableStringBuilder.append(editContent
                            .getBmpSpsbFromObj(
                                    loadModel_bianli.getImgsvg().toString(),
                                    w, h));
                } else {
                    CharSequence temp = loadModel_bianli.getStr();
                    charStr = temp.toString().toCharArray();
                    for (z = 0; z < charStr.length; z++) {
                        spannableStringBuilder.append(editContent
                                .getWord(Character.valueOf(charStr[z])
                                        .toString()));
                    }
                }

            }
            editContent.insertIntoEditText(spannableStringBuilder, 0);
        }
        //分享过来的文字
        if (shareTextToNew != null && !shareTextToNew.equals("")) {
            SpannableStringBuilder spsbFenXiang = new SpannableStringBuilder();
            charStr = shareTextToNew.toCharArray();
            for (z = 0; z < charStr.length; z++) {
                spsbFenXiang.append(editContent.getWord(Character
                        .valueOf(charStr[z]).toString()));
            }
            editContent.insertIntoEditText(spsbFenXiang,
                    editContent.getText().length());
            contentischange = true;
        }

        // This local shadows the field editTextHeight, which is what loadThread later passes to
        // tuya.init. Assigning here does not change that field.
        int editTextHeight = getTheViewHeight();
        // Only a saved non-unit scale resizes the note. The height becomes the larger of the
        // scaled old height and the current one: 2000 * 1.5 = 3000 wins over 1800.
        if (last_scale != 1f) {
            int viewheight = (int) (last_viewheight * last_scale);
            if (viewheight > editTextHeight) {
                editContent.setNoteHeight(viewheight);
            }else{
                editContent.setNoteHeight(editTextHeight);
            }
        }
    }


    /**
     * 加载图片
     */
    private void loadImagPhoto() {
        try {
            String imgpath = basepath + "/img.xml";
            File f = new File(imgpath);
            // handlerloadimg is only notified when img.xml exists. Otherwise imgpath_map keeps its
            // previous value.
            if (f.exists()) {
                InputStream inputStream = new FileInputStream(f);
                imgpath_map = LoadNote.loadimg(inputStream, basepath + "/photo");
                Message msgMessage = Message.obtain();
                handlerloadimg.sendMessage(msgMessage);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加上长按弹出对话框
     */
    @SuppressLint("NewApi")
    private void addLongClick() {
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.OnGestureListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onLongPress(MotionEvent event) {
                        editTextScrolly = editContent.getScrollY();
                        editContent.stopTextSelectionMode();
                        // Long press only works when the drawing layer is unscaled. The scale is
                        // truncated after multiplying by 10, so 1.05 gives 10 and passes, while
                        // 1.1 gives 11 and is ignored.
                        int scalefor10 = (int) (tuya.getTuYaScale() * 10);
                        if (scalefor10 == 10) {
                            // This event is stored for editContext, which places the cursor at
                            // this press position.
                            context.event = event;
                            int isphoto = checkisphoto((int) event.getX(),
                                    (int) event.getY());
                            // A press on a photo opens the long-click menu for that photo.
                            // Anywhere else, text selection starts only in method states 0 and 1.
                            if (isphoto != -1) {
                                new ListViewDialog(
                                        context,
                                        getResources().getString(
                                                R.string.chooselongclick),
                                        DataUtil.NOTE_LONGCLICK, -1,
                                        handlerlongclick, false)
                                        .showDialog();
                                // Recorded so the long-click menu's handler knows which photo was
                                // chosen.
                                clickimgpos = isphoto;
                            } else {
                                if (methodstate == 0
                                        || methodstate == 1) {
                                    editContext();
                                }
                            }
                        }

                    }

                    @SuppressLint("NewApi")
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        editContent.stopTextSelectionMode();
                        editTextScrolly = editContent.getScrollY();
                        InputDevice inputDevice = event.getDevice();
                        // A single-pointer tap from the device named "sec_e-pen" moves the cursor,
                        // but only while no handwriting is in progress.
                        if (inputDevice.getName().equals("sec_e-pen")
                                && event.getPointerCount() == 1 && !goView_handWrite.iswriteing) {
                            goView_handWrite.isselect = false;
                            float pressx = event.getX();
                            float pressy = event.getY();
                            initFocus();
                            editContent.moveCursorToIndex(pressx, pressy);
                            handlerScrolly.postDelayed(mRunnableScrolly, 1);
                        }

                        if (event.getPointerCount() == 1
                                && goView_handWrite.draw
                                && goView_handWrite.isselect
                                && (methodstate == 0 || methodstate == 1)) {
                            float pressx = event.getX();
                            float pressy = event.getY();
                            initFocus();
                            editContent.setCursorVisible(true);
                            editContent.moveCursorToIndex(pressx, pressy);
                            handlerScrolly.postDelayed(mRunnableScrolly, 1);
                        }
                        // Returns false so the tap is never consumed here.
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        return false;
                    }
                });

        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }
        });
    }



    /**
     * Requires event to be set by a long press first.
     */
    private void editContext() {

        editContent.moveCursorToIndex(event.getX(), event.getY());

        // Selection starts only after the cursor has moved to the press point.
        editContent.startTextSelectionMode();

    }

    @SuppressLint("NewApi")
    private void showimg() {
        try {
            if (imgpath_map != null && imgpath_map.size() > 0) {
                for (int i = 0; i < imgpath_map.size(); i++) {
                    drawimg = new DrawImg();
                    // This looks up keys 0..size-1, so the map's keys must be consecutive from 0.
                    // A missing key gives null and ends up in the NullPointerException handler.
                    drawimg = imgpath_map.get(i);
                    if (drawimg.getPath() == null
                            || drawimg.getPath().length() == 0) {
                        continue;
                    }
                    // image views carry the id 1000 + their index
                    ImageView img = (ImageView) findViewById(i + 1000);
                    if (img != null)
                        img.layout((int) (drawimg.getX() * tuyascaleing),
                                (int) (drawimg.getY() * tuyascaleing),
                                (int) ((drawimg.getX() + drawimg.getWidth()) * tuyascaleing),
                                (int) ((drawimg.getY() + drawimg.getHeight()) * tuyascaleing));
                }

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private  int checkisphoto(int x, int y) {
        int checkpos = -1;
        // The y coordinate is shifted by the scroll offset so it is compared in note coordinates.
        // x is used unchanged.
        y = y + editContent.getScrollY();
        // Requires imgpath_map to be set. The search runs from the highest index, so where photos
        // overlap the later one wins.
        for (int i = imgpath_map.size() - 1; i > -1; i--) {
            drawimg = new DrawImg();
            drawimg = imgpath_map.get(i);
            if (drawimg.getPath() == null
                    || drawimg.getPath().length() == 0) {
                continue;
            }
            // The edges are excluded, so a press exactly on an image border does not count as a
            // hit. Images with no path are skipped.
            if (x < drawimg.getX() + drawimg.getWidth()
                    && x > drawimg.getX()
                    && y < drawimg.getY() + drawimg.getHeight()
                    && y > drawimg.getY()) {
                checkpos = i;
                break;
            }
        }
        return checkpos;
    }

}
