package com.solvatro.note;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dao.ContactsDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dialog.AddAttachmentDialog;
import com.solvatro.dialog.EditTextHaveListDialog;
import com.solvatro.dialog.ReminderDialog;
import com.solvatro.dialog.ShareMemDialog;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.CharacterParser;
import com.solvatro.util.DataUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.PinyinComparator;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.ZipUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener, MyNote.NoteViewListener {

    private int scrollx, scrolly;
    private int scrollx_tuya, scrolly_tuya;

    private TextView note_scrollbar, tuya_vertical_scrollbar;

    private PopupWindow pop_more;

    private PopupWindow pop_attachment;
    private AddAttachmentDialog addAttachmentDialog;

    private TuYa tuya;

    private int tuya_scrolly_width, tuya_scrolly_height;

    private LinearLayout note_bottom_shouxie_ll, note_bottom_tuya_ll;

    private PopupWindow pop_shouxie;

    private PopupWindow title_openpop, title_addpop;

    private PopupWindow pop_style;

    private int screenWidth = 0, scrollbar_height;

    public boolean contentischange = false;

    private int posBackground = 0;

    private RelativeLayout framelayout;

    private int editTextHeight = 0;

    private EditText draw_title;

    private HandWriteGestrueView goView_handWrite;

    private MyNote editContent;

    private int methodstate = 0;// 0是手写 1是键盘 2是涂鸦

    private boolean isjianpanfocus = false;

    private String media_type = "";

    private NoteInfo noteinfo = null;

    private boolean isnew = false;

    private List<Tag> tags;

    private Set<NoteInfo> editList;

    private User loginUser;

    private UsedCount usedCount;

    private TagDao tagDao;

    private NoteInfoDao noteInfoDao;

    private NewDrawActivity context;

    private String noteInfoId = "";

    private ContactsDao contactDao;

    private GroupInfoDao groupInfoDao;

    private CharacterParser characterParser;

    private PinyinComparator pinyinComparator;

    private ShareMemDialog dialog = null;

    private int tuyaviewheight = 0;

    private boolean edittextScrollybarisshow = false ;

    private boolean tuyaScrollybarisshow = false ;

    private IWXAPI wxapi;

    private boolean isLongCaozuo = false ;

    private int zipFileNum = 0;

    String contactUsers;
    String groups;
    String noteBookList;
    String noteInfoss;
    String share;
    String uploadNoteinfos;
    String userInfo;
    String remark = "";
    List<File> files = new ArrayList<>();
    List<NoteInfo> uploadNoteInfos = new ArrayList<>();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        editContent.stopTextSelectionMode();
        switch (v.getId()) {
        case R.id.note_scrollbar:// 文本滚动条
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下的位置
                scrollx = (int) event.getRawX();
                scrolly = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                // 记录移动的偏移量后改变view的具体位置
                editContent.stopTextSelectionMode();
                int offsetY = (int) event.getRawY() - scrolly;
                int top = v.getTop() + offsetY;
                if (top < 0) {
                    top = 0;
                }
                if (top > editTextHeight - scrollbar_height) {
                    top = editTextHeight - scrollbar_height;
                }
                v.layout(v.getLeft(), top, v.getRight(), top + scrollbar_height);
                // 记录新的位置
                scrollx = (int) event.getRawX();
                scrolly = (int) event.getRawY();
                scrollChangeView();
                break;
            default:
                break;
            }
            break;
        case R.id.tuya_vertical_scrollbar:// 涂鸦竖直滚动条
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrolly_tuya = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                // 记录移动的偏移量后改变view的具体位置
                int offsetY = (int) event.getRawY() - scrolly_tuya;
                int top = v.getTop() + offsetY;
                if (top < 0) {
                    top = 0;
                }
                if (top > tuya.getMeasuredHeight() - tuya_scrolly_height) {
                    top = tuya.getMeasuredHeight() - tuya_scrolly_height;
                }
                v.layout(v.getLeft(), top, v.getRight(), top + tuya_scrolly_height);
                // 记录新的位置
                scrolly_tuya = (int) event.getRawY();
                tuyascrollChangeView();
                break;
            default:
                break;
            }
            break;

        case R.id.tuya_horizontal_scrollbar:// 涂鸦水平方向滚动条
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrollx_tuya = (int) event.getRawX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                // 记录移动的偏移量后改变view的具体位置
                int offsetX = (int) event.getRawX() - scrollx_tuya;
                int left = v.getLeft() + offsetX;
                if (left < 0) {
                    left = 0;
                }
                if (left > screenWidth - tuya_scrolly_width) {
                    left = screenWidth - tuya_scrolly_width;
                }
                v.layout(left, v.getTop(), left + tuya_scrolly_width, v.getBottom());
                // 记录新的位置
                scrollx_tuya = (int) event.getRawX();
                tuyahorizontalChangeView();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return false;
    }

    
    private void showSelectGroupUser() {
        List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
        
        groupInfos = groupInfoDao.getGroupInfoList(loginUser.getUserID());
        List<Contacts>  contacts = new ArrayList<Contacts>();
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();
        contacts = getContactsList(contacts);
        if (!ShareMemDialog.openFlag) {
            dialog = new ShareMemDialog(this, getResources().getString(R.string.select_share_user), contacts, groupInfos, handler, false, "" , 0);
            dialog.showDialog();
        }
    }
    private List<Contacts> getContactsList(List<Contacts> contacts) {
        contacts.clear();
        List<Contacts> dialogContantsList = filledData(contactDao.getContactsList(loginUser));
        Collections.sort(dialogContantsList, pinyinComparator);
        return dialogContantsList;
    }
    
    private List<Contacts> filledData(List<Contacts> conList) {
        for (Contacts contact : conList) {
            // 汉字转换成拼音
           
            String sortString = characterParser.getSelling(contact.getUserName()).substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                contact.setSortLetters(sortString.toUpperCase());
            } else {
                contact.setSortLetters("#");
            }
        }
        return conList;
    }
    
    private void getNeedUploadFileList(List<NoteInfo> checkedNoteInfos) {
        // 已同步过但有改动的笔记，需向服务器查询哪些文件需要上传
        List<NoteInfo> isSyncNoteInfos = new ArrayList<NoteInfo>();
        File file = null;
        for (NoteInfo ni : checkedNoteInfos) {
            if (ni.lastSynVer == 0) {// 需要全部上传
                uploadNoteInfos.add(ni);
                file = new File(FilePaths.SHARE_NOTE + "/" + ni.getNoteID() + ".zip");
                files.add(file);
            } else if (ni.lastSynVer != ni.curSynVer) {
                // 需要查看哪一个文件需要上传
                isSyncNoteInfos.add(ni);
            }
        }
        if (isSyncNoteInfos != null && isSyncNoteInfos.size() > 0) {
            String needCheckNoteInfo = JSON.toJSONString(isSyncNoteInfos);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            BasicNameValuePair userInfoParam = new BasicNameValuePair("userInfo", userInfo);
            BasicNameValuePair needCheckNoteInfoParam = new BasicNameValuePair("needCheckNoteInfo", needCheckNoteInfo);
            params.add(userInfoParam);
            params.add(needCheckNoteInfoParam);
            String URL = "http://203.0.113.10:8080/SJW/note/note_getNeedUploadInfo.action";
            AsyRequestObject aro = new AsyRequestObject(this, URL, getNeedUploadHandler, params);
            aro.start();
        } else {
            beforeUpload();
        }
    }
    
    private void beforeUpload() {
        if (uploadNoteInfos.size() > 0) {
            uploadNoteinfos = JSON.toJSON(uploadNoteInfos).toString();
            zipFileNum = uploadNoteInfos.size();
            final CountDownLatch threadSignal = new CountDownLatch(uploadNoteInfos.size());
            for (NoteInfo ni : uploadNoteInfos) {
                File file = new File(FilePaths.SHARE_NOTE);
                if (!file.exists()) {
                    file.mkdirs();
                }
                ZipUtil ziputil = new ZipUtil(FilePaths.NOTE + "/" + ni.getUserID() + "/" + ni.getNoteBookID() + "/" + ni.getNoteID(), FilePaths.SHARE_NOTE + "/" + ni.getNoteID() + ".zip", zipHandler, threadSignal, 0);
                ziputil.start();
            }
        } else {
            submitDatabase();
        }
    }
    
    private void submitDatabase() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair noteInfosParam = new BasicNameValuePair("noteInfos", noteInfoss);
        BasicNameValuePair groupsParam = new BasicNameValuePair("groups", groups);
        BasicNameValuePair remarkParam = new BasicNameValuePair("remark", remark);
        BasicNameValuePair loginUserParam = new BasicNameValuePair("userInfo", userInfo);
        BasicNameValuePair noteBookListParam = new BasicNameValuePair("noteBookList", noteBookList);
        BasicNameValuePair contactUsersParam = new BasicNameValuePair("contactUsers", contactUsers);
        BasicNameValuePair shareParam = new BasicNameValuePair("share", share);
        params.add(noteInfosParam);
        params.add(groupsParam);
        params.add(remarkParam);
        params.add(loginUserParam);
        params.add(noteBookListParam);
        params.add(contactUsersParam);
        params.add(shareParam);
        String URL = "http://203.0.113.10:8080/SJW/share/share_share.action";
        AsyRequestObject aro = new AsyRequestObject(this, URL, shareHandler, params);
        aro.start();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.draw_style_pop_gv://样式
            clicknum(StaticUtil.USED_NOTEINFO_THEME);
            posBackground = position;
            framelayout.setBackgroundResource(DataUtil.DRAW_IMG[position]);
            pop_style.dismiss();
            contentischange = true;
            break;

        case R.id.lv_draw_titlepop:

            if (title_openpop.isShowing()) {// 附件和提醒
                switch (position) {
                case 0: {// 附件
                    initAttachmentPop();
                    if (pop_attachment.isShowing()) {
                        pop_attachment.dismiss();
                    } else {
                        pop_attachment.showAtLocation(framelayout, Gravity.CENTER, 0, 0);
                    }
                }
                    break;
                case 1: {// 提醒
                    initReminderPop();
                    if (pop_attachment.isShowing()) {
                        pop_attachment.dismiss();
                    } else {
                        pop_attachment.showAtLocation(framelayout, Gravity.CENTER, 0, 0);
                    }
                }
                    break;
                }
                title_openpop.dismiss();
            } else if (title_addpop.isShowing()) {// 插入拍摄录像等按钮
                switch (position) {
                case 0://拍照
                    clicknum(StaticUtil.USED_NOTEINFO_PHOTO);
                    media_type = "camera";
                    camera();
                    break;
                case 1://录音
                    clicknum(StaticUtil.USED_NOTEINFO_RECORD);
                    media_type = "";
                    recordAudio();
                    break;
                case 2://视频
                    clicknum(StaticUtil.USED_NOTEINFO_VIDEO);
                    media_type = "video";
                    recordVideo();
                    break;
                case 3://附件
                    clicknum(StaticUtil.USED_NOTEINFO_ATTACHMENT);
                    //存为fujian，以免下次视频图片录音等无法进入
                    media_type = "fujian";
                    String[] list = getResources().getStringArray(R.array.draw_add_attachment);
                    addAttachmentDialog = new AddAttachmentDialog(context, "请选择附件", list, addAttachmentHandler);
                    addAttachmentDialog.showDialog();
                    break;
                case 4: {// 长提醒
                    clicknum(StaticUtil.USED_NOTEINFO_LONGTIXING);
                    Toast.makeText(context, "添加提醒", Toast.LENGTH_SHORT).show();
                    ReminderDialog reminderDialog = new ReminderDialog(getResources().getString(R.string.edit_reminder_title), context, generalHandler);
                    reminderDialog.showDialog();
                }
                    break;
                case 5: {// 时间
                    clicknum(StaticUtil.USED_NOTEINFO_DATE);
                    Date date = new Date();
                    SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String nowDateStr = tempDate.format(date);
                    // 插入日期也记为一次插入操作
                    isLongCaozuo = true;
                    editContent.insertStrIntoEditText(nowDateStr);
                }
                    break;
                case 6: {// 标签
                    if (isnew && !contentischange) {
                        Toast.makeText(context, getResources().getString(R.string.no_info_settagname), Toast.LENGTH_SHORT).show();
                    } else {
                        editList = new HashSet<NoteInfo>();
                        if (null == noteinfo || null == noteinfo.getNoteID()) {// 笔记未保存
                            noteinfo = new NoteInfo();
                            noteinfo.setNoteID(noteInfoId);
                        }
                        editList.add(noteinfo);
                        Tag tag = new Tag();
                        tag.setUserID(loginUser.getUserID());
                        tags = tagDao.getTagList(tag);
                        new EditTextHaveListDialog(context, context.getResources().getString(R.string.set_tags),
                                context.getResources().getString(R.string.set_tagname), getTagNames(), true, generalHandler).showDialog();
                    }
                }
                    break;
                case 7: {// 样式
                    if (methodstate != 2) {// 涂鸦模式下不能改变样式
                        if (pop_style.isShowing()) {
                            pop_style.dismiss();
                        } else {
                            pop_style.showAtLocation(framelayout, Gravity.CENTER, 0, 0);
                        }
                    }
                }
                    break;
                }
                title_addpop.dismiss();
            }
            break;
        case R.id.note_change_lv:
            if (pop_more.isShowing()) {// 删除和保存
                switch (position) {
                case 0://删除
                    pop_more.dismiss();
                    editList = new HashSet<NoteInfo>();
                    if (null != noteinfo && noteinfo.getNoteID() != null) {
                        editList.add(noteinfo);
                    } else {//如果点删除的时候笔记还未保存到数据库则不保存
                        draw_title = null;
                    }
                    TextViewDialog deleteDialog = new TextViewDialog(this, getResources().getString(R.string.tips), getResources().getString(R.string.noteinfo_delete), false, deleteHandler);
                    deleteDialog.showDialog();
                    break;
                case 1://保存
                    pop_more.dismiss();
                    save(false);
                    noteinfo = noteInfoDao.getById(noteInfoId);
                    break;
                }
            } else if (pop_shouxie.isShowing()) {
                editContent.stopTextSelectionMode();
                switch (position) {
                case 0://手写
                    if (methodstate != 0) {
                        methodstate = 0;
                        note_bottom_tuya_ll.setVisibility(View.GONE);//涂鸦
                        note_bottom_shouxie_ll.setVisibility(View.VISIBLE);//手写
                        // 隐藏涂鸦滚动条
                        tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
                        editTextScrollChange(edittextScrollybarisshow);
                        editContent.isdrawline = true;// 控制画线
                        goView_handWrite.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1://键盘
                    clicknum(StaticUtil.USED_NOTEINFO_JIANPAN);
                    methodstate = 1;
                    isjianpanfocus = true;
                    break;
                case 2://涂鸦
                    clicknum(StaticUtil.USED_NOTEINFO_TUYA);
                    if (methodstate != 2) {
                        int hh = getTheViewHeight();
                        if (tuya.onResume(hh, editContent.getScrollY())) {
                            methodstate = 2;
                            note_bottom_shouxie_ll.setVisibility(View.GONE);//手写
                            note_bottom_tuya_ll.setVisibility(View.VISIBLE);//涂鸦
                            // 按文本滚动条的状态显示涂鸦滚动条
                            tuyaScrollyChange(tuyaScrollybarisshow);
                            if(note_scrollbar.getVisibility()==View.VISIBLE){
                                tuyaScrollyChange(true);
                            }else if(note_scrollbar.getVisibility()==View.INVISIBLE){
                                tuyaScrollyChange(false);
                            }
                            editContent.clearFocus();

                            tuyaviewheight = hh;
                            // 将编辑框的滚动条放到画笔上面
                            tuya_scrolly_height = scrollbar_height;
                            tuya_vertical_scrollbar.layout(note_scrollbar.getLeft(), note_scrollbar.getTop(), note_scrollbar.getRight(), note_scrollbar.getBottom());
                            note_scrollbar.setVisibility(View.INVISIBLE);

                            framelayout.setBackgroundResource(0);
                            editContent.isdrawline = false;// 控制不画
                            goView_handWrite.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(context, "涂鸦打开失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    break;
                }
                pop_shouxie.dismiss();

                if (isjianpanfocus) {
                    isjianpanfocus = false;
                    Message msg = new Message();
                    msg.what = 60;
                    generalHandler.sendMessage(msg);
                }
            }
            break;
        }
    }

    public void clicknum(String name) {
        usedCount = new UsedCount();
        usedCount.setUserID(loginUser.getUserID());
        usedCount.setPhoneIdentify(getPhoneIdentity());
        usedCount.setFuncName(name);
        getUsedCountDao(context).addOrUpdate(usedCount, false);
    }

    protected boolean CheckInit(IWXAPI api) {
        boolean isPaySupported = true;
        if (!wxapi.isWXAppInstalled()) {
            Toast.makeText(context, "您的设备未安装微信客户端。", Toast.LENGTH_LONG).show();
            isPaySupported = false;
        } else if (!wxapi.isWXAppSupportAPI()) {
            Toast.makeText(context, "您的设备安装的微信客户端版本不支持。", Toast.LENGTH_LONG).show();
            isPaySupported = false;
        }
        return isPaySupported;
    }
    
  
}
