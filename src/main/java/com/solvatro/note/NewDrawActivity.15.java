package com.solvatro.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dialog.HandWriteTranslationDialog;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.ReminderDialog;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.User;
import com.solvatro.model.TranslationInfo;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.MyNote;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener, MyNote.NoteViewListener {
	
	private NewDrawActivity context;
	private User loginUser;
	private NoteBookDao noteBookDao;
	
	private MyNote editContent;

    private int copystart,copyend;

    private List<NoteBook> noteBooks;

    String translationContent;

	public boolean contentischange = false;

    private boolean isFuGai = false;
    private boolean isLongCaozuo = false;

    private String caozupType  = "copy";

    boolean translationFlag = true;
    Hashtable<String, String> translationStr = new Hashtable<>();
    List<TranslationInfo> translationInfoList = new ArrayList<>();
	
	private ClipboardManager cm;

    @Override
    public void cutTo(){
        isLongCaozuo = true;
        Toast.makeText(context, "剪切内容至", 0).show();
        int copystart=editContent.getSelectionStart();
        int copyend=editContent.getSelectionEnd();
        // A collapsed selection (start equals end) has nothing to move, so no notebook dialog
        // opens.
        if(copystart==copyend){
            Toast.makeText(context, "移动内容为空,请重新复制", 0).show();
        }else{
            // Switches the pending operation from the default "copy" to "cut".
            caozupType  = "cut";
            // The notebook list is reloaded on every call, so the dialog shows the notebooks as
            // they are now.
            noteBooks = noteBookDao.getNoteBookList(loginUser);
            ListView2Dialog copyToDialog = new ListView2Dialog(context,
                    getResources().getString(R.string.cutto_notebook), getNoteNames(noteBooks),
                    0, showNoteBooksHandler);
            copyToDialog.showDialog();
        }
    }

    @Override
    public void deleteSelection(){
        isLongCaozuo = true;
        Toast.makeText(context, "删除", 0).show();
        int copystart=editContent.getSelectionStart();
        int copyend=editContent.getSelectionEnd();
        // selection may run backwards; order the bounds before deleting
        if(copystart>copyend){
            int temp=copystart;
            copystart=copyend;
            copyend=temp;
        }
        editContent.getText().delete(copystart, copyend);
    }

    @Override
    public void translateSelection(){
    }

    private void transationStr() {
        // When the flag is false, no dialog is shown. The error is reported and the flag is set
        // back to true, so the next attempt runs normally.
        if (translationFlag) {
            translationInfoList = editContent
                    .separateRecognizeContent(translationContent,
                            translationStr);
            dispb();
            final HandWriteTranslationDialog translationDialog = new HandWriteTranslationDialog(
                    context, R.style.Dialog_Fullscreen, translationContent,
                    editContent.transationBitmapTables, translationInfoList,editContent);
            translationDialog.show();
            translationDialog
                    .setSrueButtonOnclickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            translationDialog.hide();
                            String afterTranslation = translationDialog
                                    .getResult();
                            // isFuGai is true only while the selected range is deleted and the
                            // translation is inserted. It is cleared right after the insert.
                            isFuGai = true;
                            isLongCaozuo = true;
                            // The old range is deleted first. The result is then inserted at
                            // copystart, so it takes the place of the removed text.
                            editContent.getText().delete(copystart,
                                    copyend);
                            isLongCaozuo = true;
                            editContent.insert(afterTranslation,
                                    copystart);
                            isFuGai = false;
                        }
                    });

            translationDialog
                    .setCancelButtonOnclickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            translationDialog.hide();
                        }
                    });
        } else {
            dispb();
            translationFlag = true;
            Toast.makeText(context, getResources().getString(R.string.translation_error), 0).show();
        }
    }

    @Override
    public void addReminderSelection() {
        clicknum(StaticUtil.USED_NOTEINFO_LONGTIXING);
        Toast.makeText(context, "添加提醒", 0).show();
        ReminderDialog reminderDialog = new ReminderDialog(getResources().getString(R.string.edit_reminder_title),
                context, generalHandler);
		reminderDialog.showDialog();
    }


    @Override
	public void selectAllSelection(){
        contentischange = true;
        // Select-all is refused while no clipboard manager is available.
        if(cm == null){
            Toast.makeText(context, "暂时不可用!", 0).show();
        }else{
            try {
                // The shared bitmap table is emptied before everything is selected. It may not
                // have been created yet, hence the null check.
                if(StaticUtil.publicBitmapTables != null){
                    StaticUtil.publicBitmapTables.clear();
                }
                editContent.selectAll();
                editContent.setSelectAllOnFocus(true);
                Toast.makeText(context, "全选", 0).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "全选内容出错", 0).show();
            }

        }
	}

    public static long getTime(String useTime)throws ParseException{
        // The pattern expects a four-digit year, then 年, month, 月, day, 日 and a 24-hour HH:mm
        // time, with no seconds. The result is epoch milliseconds in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm");
        Date dat = null;
        try {
            dat = sdf.parse(useTime);
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        long time = dat.getTime();
        return time;
    }
	
	/**
	 * The handler holds the activity only weakly, so queued messages do not keep it alive. Once
	 * the activity is collected, messages are ignored.
	 */
	private static class MyHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mActivity.get() == null) {
                return;
            }
        }
    }

}
