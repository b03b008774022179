package com.solvatro.note;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.solvatro.adapter.AttachmentsAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.entity.DrawImg;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.Tag;
import com.solvatro.entity.User;
import com.solvatro.model.AttachmentModel;
import com.solvatro.util.DataUtil;
import com.solvatro.util.DrawUtil;
import com.solvatro.util.ImageUtil;
import com.solvatro.util.SaveNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.AudioRecordView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

/**
 * 笔记撰写类，提供多媒体输入（比如文字、附件等），保存笔记等功能
 */
@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, MyNote.NoteViewListener {

    /**
     * 画板工具类
     */
    private DrawUtil drawutil = null;
    /**
     * 创建剪切板
     */
    private ClipboardManager cm;
    /**
     * 当前Activity
     */
    private NewDrawActivity context;
    /**
     * 判断是否是创建新的 笔记
     */
    private boolean isnew = false;
    /**
     * 笔记标题一直为空
     */
    private String title = "";
    /**
     * 设置笔记编辑文本框EditText
     */
    private MyNote editContent;
    /**
     * 退出时是否打开主界面
     */
    private boolean isopenselect = true;
    /**
     * 是否打开笔记列表界面
     */
    private boolean islist = false;
    /**
     * 当前笔记相关类
     * 笔记本id
     */
    private String noteBookId = "";
    /**
     * 笔记本名称
     */
    private String noteBookName = "";
    /**
     * 笔记同步版本
     * 默认为1
     */
    private int subCurSynVer = 1;
    /**
     * 笔记当前id 用于在编辑已存在的笔记的时候
     */
    private String noteInfoId = "";
    /**
     * 撰写画板
     */
    private TuYa tuya = null;
    /**
     * 记录文本框实际的宽度
     */
    private int screenWidth = 0;
    /**
     * 记录文本框实际的高度
     */
    private int screenHeight = 0;
    /**
     * 基本的文件夹路径
     */
    private String basepath = "";
    /**
     * 用于辅助记录笔记背景
     */
    private int posBackground = 0;

    private List<NoteBook> noteBooks;
    private List<Tag> tags;
    private AudioRecordView recordview = null;
    private RelativeLayout framelayout = null;
    private EditText draw_title = null;

    private AttachmentsAdapter adapt_attachment = null;
    private List<AttachmentModel> attachmentlist = null;
    private static String ATTACHMENT_TYPE_AUDIO = "0";
    private static String ATTACHMENT_TYPE_VIDEO = "1";
    private static String ATTACHMENT_TYPE_PHOTO = "2";
    private NoteBookDao noteBookDao;
    private User loginUser;
    private boolean isFuGai = false;
    private boolean istitle = false;
    private boolean isLongCaozuo = false;
    private boolean isZhanTie = false;
    private int textCountSt = 0;
    private int shouXieCount = 0;
    private int copyend;
    private int copystart;
    /**
     * 图片序号与图片信息的对应表
     */
    private Hashtable<Integer, DrawImg> imgpath_map;
    private DrawImg drawimg = null;
    private String userid = "";
    public boolean contentischange = false;

    /**
     * Names keep the list order, so a position picked in the dialog indexes straight into
     * noteBooks.
     */
    private String[] getNoteNames(List<NoteBook> list) {
        String[] temp = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            temp[i] = list.get(i).getNoteBookName();
        }
        return temp;
    }

    @SuppressLint("ServiceCast")
    private void clickKey(int keycode) {
        // Keys are forwarded only while the title is not active, and every forwarded key marks the
        // note changed.
        if (!istitle) {
            contentischange = true;
            //获取当前文本框并显示
            int startPosition = editContent.getSelectionStart();
            //按下模拟键盘
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
            editContent.onKeyDown(keycode, keyEventDown);

            if (keycode == 67) {
                String tempString = editContent.getEditableText().toString();
                int endPositiondel = editContent.getSelectionStart();
                if (endPositiondel!=startPosition) {
                    // 零宽字符需要再删除一次
                    if (tempString.substring(endPositiondel,startPosition).equals("\u200b")) {
                        KeyEvent keyEventDown1 = new KeyEvent(
                                KeyEvent.ACTION_DOWN, keycode);
                        editContent.onKeyDown(keycode, keyEventDown1);
                    }

                }

            }
        }
    }

    Thread insertThread;

    private void enty(final String state, final int selection) {
        // A negative selection inserts nothing and posts no message.
        if (selection >= 0) {
            Selection.removeSelection(editContent.getText());
            // The insert runs on a daemon thread, so it never keeps the process alive. The finally
            // block posts message 670 whether or not the insert threw, with arg1 = selection + 1
            // (selection 4 gives 5).
            insertThread = new Thread() {
                @Override
                public void run() {
                    try {
                        contentischange = true;
                        editContent.insertIntoEditText(
                                new SpannableStringBuilder(state), selection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Message msg = Message.obtain();
                        msg.what = 670;
                        msg.arg1 = selection + 1;
                        generalHandler.sendMessage(msg);
                    }
                }

            };
            insertThread.setDaemon(true);
            insertThread.start();
        }
    }

    private String tempCopyContent = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back-key event is handled (repeat count 0), so holding the key does not
        // save repeatedly. Audio playback is stopped before the save and quit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
                adapt_attachment.playfinish();
            }
            isfinish = true;
            isSave = false;
            save(true);
        }

        return false;
    }

    /**
     * This flag is static, so it is shared by every instance. The back key sets it false.
     */
    public static boolean isSave = true;



    private void save(boolean quit) {
        try {
            // Without an SD card the method returns here, before quit() and dispb(), so the back
            // key leaves the screen open.
            if (!checkSdCard()) {
                return;
            }

            String titlestr = draw_title.getText().toString().trim();
            if (!this.title.equals(titlestr)) {
                contentischange = true;
            }
            // An empty title is replaced by one built from the names already used in this
            // notebook.
            if (titlestr.length() == 0) {
                NoteInfoDao dao = new NoteInfoDao(this);
                List<String> list = dao.getNewName(this.noteBookId);
                String mttitle = drawutil.createTitle(list, 0);
                titlestr = mttitle;
            }
            this.title = titlestr;
            // The final title is written back to draw_title through saveHandler, on that handler's
            // looper.
            Message saveMessage = Message.obtain();
            saveMessage.obj = titlestr;
            saveHandler.sendMessage(saveMessage);
            // An unsaved drawing forces a full save even if text and title are unchanged.
            if (!(tuya.isIssave())) {
                contentischange = true;
            }
            if (contentischange) {
                Message showMessage = Message.obtain();
                showMessage.obj = getResources().getString(R.string.saveing);
                showHandler.sendMessage(showMessage);
                // Steps in order: img.xml, then a snapshot of framelayout saved as NOTE_PIC_NAME,
                // then the drawing, then the note record.
                saveimg();
                try {
                    // A null drawing cache skips the snapshot. Snapshot errors, OutOfMemoryError
                    // included, are only logged, so the note itself is still saved.
                    framelayout.setDrawingCacheEnabled(false);
                    framelayout.buildDrawingCache();
                    Bitmap bgbt = framelayout.getDrawingCache();
                    if (bgbt != null) {
                        Bitmap bt = Bitmap.createBitmap(bgbt);// 绘制缓存转换成Bitmap
                        ImageUtil.saveBmpToSd(bt, basepath,
                                DataUtil.NOTE_PIC_NAME);
                    }

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tuya.save(basepath);
                if (SaveNote.save(context, this.editContent.getText()
                                .toString(), this.title, this.editContent.bitmapTables,
                        this.isnew, this.noteInfoId, this.noteBookId,
                        this.subCurSynVer, this.userid,this.posBackground, tuya.isHaveTuYa(), screenWidth,
                        screenHeight, getTheViewHeight(),
                        textCountSt, shouXieCount, calPhotCount(), calAudioCount(),
                        calVideoCount())) {
                    Message showMessage1 = Message.obtain();
                    showMessage1.obj = getResources().getString(
                            R.string.save_success);
                    showHandler.sendMessage(showMessage1);
                    // After a successful save, later saves pass isnew false. The sync version goes
                    // 1, 2, 3 with each success. Clearing both change flags means an untouched
                    // note next time only updates its last-look time.
                    this.isnew = false;
                    subCurSynVer++;
                    tuya.issave = true;
                    contentischange = false;
                } else {
                    Message showMessage2 = Message.obtain();
                    showMessage2.obj = getResources().getString(
                            R.string.save_faile);
                    showHandler.sendMessage(showMessage2);
                }
            } else {
                // For an unchanged note, only an existing note gets its last-look time recorded.
                if (!isnew && noteInfoId != null) {
                    SaveNote.savelastLookTime(this.noteInfoId, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception or OutOfMemoryError shows the failure toast. quit() still runs
            // afterwards when requested.
            Message showMessage = Message.obtain();
            showMessage.obj = getResources().getString(R.string.save_faile);
            showHandler.sendMessage(showMessage);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Message showMessage = Message.obtain();
            showMessage.obj = getResources().getString(R.string.save_faile);
            showHandler.sendMessage(showMessage);
        }

        if (quit) {
            quit();
        }
        dispb();

    }

    /*
     * 保存图片信息到 img.xml
     */

    private void saveimg() {
        File f = new File(this.basepath);
        if (!f.exists()) {
            f.mkdirs();
        }
        StringBuilder str_xml = new StringBuilder();
        str_xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps>");
        String path = basepath + "/" + "img.xml";
        // Keys are read as 0 to size - 1, so imgpath_map must hold contiguous integer keys from 0.
        // Entries with an empty path are skipped but keep their slot.
        for (int i = 0; i < imgpath_map.size(); i++) {
            drawimg = new DrawImg();
            drawimg = imgpath_map.get(i);
            if (drawimg.getPath() == null || drawimg.getPath().length() == 0) {
                continue;
            }
            str_xml.append("<img>");
            str_xml.append("<x>" + drawimg.getX() + "</x>");
            str_xml.append("<y>" + drawimg.getY() + "</y>");
            str_xml.append("<width>" + drawimg.getWidth() + "</width>");
            str_xml.append("<height>" + drawimg.getHeight() + "</height>");
            str_xml.append("<sfwidth>" + drawimg.getSfwidth() + "</sfwidth>");
            String imgpath = drawimg.getPath();
            // Only the part from the last '/' is kept, leading slash included: "/a/b/c.png" is
            // written as "/c.png". The path must contain '/'.
            imgpath = imgpath.substring(imgpath.lastIndexOf("/"),
                    imgpath.length());

            str_xml.append("<name>" + imgpath + "</name>");
            str_xml.append("</img>");
        }
        str_xml.append("</bitmaps>");
        SaveNote.savefile(path, str_xml.toString());
    }

    private void quit() {
        // MainTab opens when isopenselect is set. Otherwise the notebook list opens only if islist
        // is set; with neither set, the screen just closes. A running recorder is stopped after
        // finish().
        if (isopenselect) {
            startActivity(new Intent(context, MainTab.class));
        } else {
            if (islist) {
                startActivity(new Intent(context, NoteInfoListActivity.class)
                        .putExtra("noteBookName", noteBookName).putExtra(
                                "noteBookID", noteBookId));
            }
        }
        context.finish();
        if (recordview != null) {
            if (!recordview.isIsstop()) {
                recordview.setIsstop(true);
                recordview.stopRecorder(true);
            }
        }
    }

    private void showJianpan(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /*
     * 按路径查找照片：reName 不为空时重命名，否则删除并隐藏对应的图片控件
     */
    public boolean DelPhotoBySya(String path, String reName) {
        // Only file names are compared, not folders. The first match wins. A non-null reName
        // renames the entry; a null reName blanks it and hides its view.
        boolean isok = false;
        for (int i = 0; i < imgpath_map.size(); i++) {
            drawimg = new DrawImg();
            drawimg = imgpath_map.get(i);
            if (drawimg.getPath() == null || drawimg.getPath().length() == 0) {
                continue;
            }
            String mPath = drawimg.getPath();
            mPath = mPath.substring(mPath.lastIndexOf("/"), mPath.length());
            // path is cut down to its last "/name" segment on every pass. Cutting "/c.png" again
            // gives "/c.png", so repeated passes are harmless.
            path = path.substring(path.lastIndexOf("/"), path.length());
            if (mPath.equals(path)) {
                if (reName != null) {
                    drawimg.setPath(reName);
                } else {
                    // A removed photo gets a blank DrawImg under the same key rather than losing
                    // its key, so the 0 to size - 1 walk in saveimg still works. The image view
                    // for entry i has id i + 1000.
                    drawimg = new DrawImg();
                    imgpath_map.put(i, drawimg);
                    ImageView img = (ImageView) findViewById(i + 1000);
                    img.setImageBitmap(null);
                    img.setVisibility(View.GONE);
                }
                isok = true;
                break;
            }

        }
        return isok;
    }



    /**
     * Returns null when tags were never loaded.
     */
    private String[] getTagNames() {
        if (tags != null) {
            String[] temp = new String[tags.size()];
            for (int i = 0; i < tags.size(); i++) {
                temp[i] = tags.get(i).getTagName();
            }
            return temp;
        }
        return null;
    }

    /**
     * Counts attachments whose type is "2". The other counters use "1" and "0". attachmentlist
     * must not be null.
     */
    private int calPhotCount() {
        int photoCount = 0;
        if (attachmentlist.isEmpty() || attachmentlist.size() <= 0) {
            return photoCount;
        }
        for (int i = 0; i < attachmentlist.size(); i++) {
            if (attachmentlist.get(i).getType().equals(ATTACHMENT_TYPE_PHOTO)) {
                photoCount++;
            }
        }
        return photoCount;
    }

    private int calVideoCount() {
        int videoCount = 0;
        if (attachmentlist.isEmpty() || attachmentlist.size() <= 0) {
            return videoCount;
        }
        for (int i = 0; i < attachmentlist.size(); i++) {
            if (attachmentlist.get(i).getType().equals(ATTACHMENT_TYPE_VIDEO)) {
                videoCount++;
            }
        }
        return videoCount;
    }

    private int calAudioCount() {
        int audioCount = 0;
        if (attachmentlist.isEmpty() || attachmentlist.size() <= 0) {
            return audioCount;
        }
        for (int i = 0; i < attachmentlist.size(); i++) {
            if (attachmentlist.get(i).getType().equals(ATTACHMENT_TYPE_AUDIO)) {
                audioCount++;
            }
        }
        return audioCount;
    }

    /*
     * 复制选中的文本内容到剪切板
     */
    @SuppressLint("NewApi")
    @Override
    public void copy() {

        contentischange = true;
        if (cm == null) {
            Toast.makeText(context, "暂时不可用!", Toast.LENGTH_SHORT).show();
        } else {
            try {

                // A selection made backwards has its ends swapped, so subSequence gets start <=
                // end.
                int copystart = editContent.getSelectionStart();
                int copyend = editContent.getSelectionEnd();
                // 简单的交换位置
                if (copystart > copyend) {
                    int temp = copystart;
                    copystart = copyend;
                    copyend = temp;
                }
                // Zero-width spaces are stripped. A selection made only of them counts as empty.
                tempCopyContent = editContent.getText()
                        .subSequence(copystart, copyend).toString()
                        .replaceAll("\u200b", "");
           if (StaticUtil.publicBitmapTables != null) {
                StaticUtil.publicBitmapTables.clear();
            }
                if (tempCopyContent.equals("") || tempCopyContent.length() <= 0) {
                    Toast.makeText(context, "复制内容为空,请重新复制", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The shared image table is refilled with the images found in the copied text,
                    // for later paste.
                    StaticUtil.publicBitmapTables.putAll(editContent
                            .getTempBitmap(tempCopyContent));
                    ClipData clipData = ClipData.newPlainText("copycontent",
                            tempCopyContent);
                    cm.setPrimaryClip(clipData);

                    // The selection is collapsed and the caret placed at its end.
                    editContent.clearSelection(copystart);
                    editContent.setSelection(copyend);

                    Toast.makeText(context, "复制", Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "复制内容出错", Toast.LENGTH_SHORT).show();

            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void cut() {
        try {
            // This works like copy but deletes the range afterwards.
            contentischange = true;
            isLongCaozuo = true;
            if (cm == null) {
                Toast.makeText(context, "暂时不可用!", Toast.LENGTH_SHORT).show();
            } else {

                this.isCopy = false;
                int copystart = editContent.getSelectionStart();
                int copyend = editContent.getSelectionEnd();
                // 简单的交换位置
                if (copystart > copyend) {
                    int temp = copystart;
                    copystart = copyend;
                    copyend = temp;
                }
                tempCopyContent = editContent.getText()
                        .subSequence(copystart, copyend).toString()
                        .replaceAll("\u200b", "");
                if (StaticUtil.publicBitmapTables != null) {
                    StaticUtil.publicBitmapTables.clear();
                }
                if (tempCopyContent.equals("") || tempCopyContent.length() <= 0) {
                    Toast
                            .makeText(context, "剪切内容为空,请重新剪切",
                                    Toast.LENGTH_SHORT).show();
                } else {
                    StaticUtil.publicBitmapTables.putAll(editContent
                            .getTempBitmap(tempCopyContent));

                    ClipData clipData = ClipData.newPlainText("copycontent",
                            tempCopyContent);
                    cm.setPrimaryClip(clipData);

                    editContent.getText().delete(copystart, copyend);
                    Toast.makeText(context, "剪切", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(context, "剪切内容出错", Toast.LENGTH_SHORT).show();
        } finally {
            // The finally block always recounts total and handwriting content and posts message
            // 1000, with arg1 as the total and arg2 as the handwriting count.
            int totalcount2 = editContent.calContentCount(editContent.getText()
                    .toString());
            int shouXie2 = editContent.calShouXieCount(editContent.getText()
                    .toString());
            Message msgMessage2 = Message.obtain();
            msgMessage2.arg1 = totalcount2;
            msgMessage2.arg2 = shouXie2;
            msgMessage2.what = 1000;
            generalHandler.sendMessage(msgMessage2);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void past() {
        this.isZhanTie = true;
        this.isLongCaozuo = true;
        this.contentischange  =true ;
        // Progress dialog 1 is shown before the worker starts. The finally block removes it
        // however the worker ends, including early returns.
        showDialog(1);
        Thread insertThread = new Thread() {
            public void run() {
                try {

                    if (cm == null) {
                        Toast.makeText(context, "暂时不可用!", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else {
                        int copystart = editContent.getSelectionStart();
                        int copyend = editContent.getSelectionEnd();
                        if (copystart > copyend) {
                            int temp = copystart;
                            copystart = copyend;
                            copyend = temp;
                        }
                        if (cm.hasPrimaryClip()) {
                            ClipData clipData = cm.getPrimaryClip();// 得到剪切板数据
                            StringBuilder resultSb = new StringBuilder();
                            // Every clipboard item is turned into text with coerceToText and
                            // joined in order.
                            for (int i = 0, count = clipData.getItemCount(); i < count; i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                CharSequence str = item
                                        .coerceToText(NewDrawActivity.this.context);// 取出内容并转为文本
                                resultSb.append(str);// 拼接添加到sb中
                            }
                            String resultSbstr = resultSb.toString();
                            // The paste is refused when calContentCount of the clipboard text plus
                            // that of the current text exceeds 1500. For example, 1000 + 600 =
                            // 1600 is refused, and message 900 is posted.
                            if (editContent.calContentCount(resultSbstr)
                                    + editContent.calContentCount(editContent
                                    .getText().toString()) > 1500) {
                                NewDrawActivity.this.generalHandler
                                        .sendEmptyMessage(900);
                                return;
                            }
                            if( editContent.tempbitmapTables!=null &&   editContent.tempbitmapTables.size() >0){
                                editContent.tempbitmapTables.clear();
                            }
                            // The editor's image table is emptied and refilled from the shared
                            // table filled by copy or cut, so images follow the pasted text.
                            editContent.tempbitmapTables
                                    .putAll(StaticUtil.publicBitmapTables);
                            // With an empty selection the clipboard text is inserted at the caret.
                            // Otherwise the range is deleted first and the text is inserted at its
                            // start, with isFuGai true during the swap.
                            if (copystart == copyend) {
                                editContent.insert(resultSbstr, copystart);
                            } else {
                                isFuGai = true;
                                editContent.delete(copystart, copyend);
                                isLongCaozuo = true;
                                editContent.insert(resultSbstr, copystart);
                                isFuGai = false;
                            }
                        } else {
                            Toast.makeText(NewDrawActivity.this.context,
                                    "剪切板内容为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                    isZhanTie = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Toast.makeText(context, "粘贴内容出错", Toast.LENGTH_SHORT).show();

                    }catch (RuntimeException ee) {
                    	ee.printStackTrace();
					}  catch (Exception e2) {
                    	e2.printStackTrace();
					}
                } finally {
                    removeDialog(1);
                }
            }
        };
        insertThread.setDaemon(true);
        insertThread.start();
        // This toast appears at once, before the paste thread has finished.
        Toast.makeText(context, "粘贴", Toast.LENGTH_SHORT)
                .show();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1 builds a dialog; any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case 1:
                ProgressDialog progressdialog = new ProgressDialog(context);
                // setContentView is called after show(), so cust_progressdialog replaces the
                // default progress layout.
                progressdialog.show();
                progressdialog.setContentView(R.layout.cust_progressdialog);
                progressdialog.setCancelable(false);
                ProgressBar pbar = (ProgressBar) progressdialog
                        .findViewById(R.id.progress);
                pbar.setIndeterminateDrawable(getBaseContext().getResources()
                        .getDrawable(R.anim.loading));
                TextView custprogressmsg = (TextView) progressdialog
                        .findViewById(R.id.custprogressmsg);
                custprogressmsg.setText(R.string.draw_handing);
                dialog = progressdialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void copyTo() {
        Toast.makeText(context, "复制内容至", Toast.LENGTH_SHORT).show();
        // An empty selection is refused. Otherwise the notebook chooser opens and the chosen item
        // goes to showNoteBooksHandler.
        int copystart = editContent.getSelectionStart();
        int copyend = editContent.getSelectionEnd();
        if (copystart == copyend) {
            Toast.makeText(context, "复制内容为空,请重新复制",
                    Toast.LENGTH_SHORT).show();
        } else {
            caozupType = "copy";
            noteBooks = noteBookDao.getNoteBookList(loginUser);
            ListView2Dialog copyToDialog = new ListView2Dialog(context,
                    getResources().getString(R.string.copyto_notebook),
                    getNoteNames(noteBooks), 0, showNoteBooksHandler);
            copyToDialog.showDialog();
        }
    }

    private String caozupType = "copy";//copy;cut
    private boolean isCopy = true;
    private boolean isfinish = false;

    Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj must be non-null; its string becomes the title.
            String titleStr = msg.obj.toString();
            draw_title.setText(titleStr);

        }
    };

    Handler showHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj must be non-null; its string is shown as a short toast.
            String msgStr = msg.obj.toString();
            Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();

        }
    };
    int start = 0;

}
