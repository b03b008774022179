/*
 * Runs one page of a handwriting note. A MyNote text field holds typed characters and handwritten
 * glyphs, which are SVG strings drawn as bitmap spans. A HandWriteGestrueView overlay turns
 * strokes into those glyphs, a TuYa layer holds freehand annotations, and frame_img holds placed
 * photos; the scrollbar and sync helpers keep all three layers on one vertical offset.
 * getBundleData decides whether the page is new or loaded; for a loaded page, loadold waits for
 * the first layout and loadThread then reads word.xml, img.xml and the annotation file on a
 * background thread. save writes those files, a page snapshot and the database row through
 * SaveNote, and is called from onPause, the back key, page navigation, the more menu and an
 * optional timer thread. Background threads post their results to handlers, chiefly
 * generalHandler, whose codes place the cursor (670, 800) and publish the content counts (1000);
 * sharing passes through a chain of handlers that checks, zips, uploads and submits.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.AttachmentsAdapter;
import com.solvatro.adapter.DrawStyleAdapter;
import com.solvatro.adapter.NoteChangeAdapter;
import com.solvatro.adapter.RemindersAdapter;
import com.solvatro.adapter.ShareToAdapter;
import com.solvatro.adapter.TitlePopOpenListAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.ContactsDao;
import com.solvatro.dao.GroupInfoDao;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ReminderDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dialog.AddAttachmentDialog;
import com.solvatro.dialog.RecordDialog;
import com.solvatro.dialog.ShareMemDialog;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.DrawImg;
import com.solvatro.entity.LoadNoteEntity;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.model.AttachmentModel;
import com.solvatro.model.PageModelInfo;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.CharacterParser;
import com.solvatro.util.DrawUtil;
import com.solvatro.util.FilePaths;
import com.solvatro.util.FileUtil;
import com.solvatro.util.HttpConnectManager;
import com.solvatro.util.PinyinComparator;
import com.solvatro.view.AudioRecordView;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MarqueeText;
import com.solvatro.view.MyNote;
import com.solvatro.view.PhotoImageView;
import com.solvatro.view.TuYa;
import com.tencent.mm.sdk.openapi.IWXAPI;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.Share;
import com.solvatro.entity.ShareDetail;
import com.solvatro.util.AsyncImageLoaderByPath;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.UploadRequestObject;
import com.solvatro.view.MyNote.NoteViewListener;
import com.solvatro.view.TuYa.TuYaViewChangeListener;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import com.solvatro.dialog.TextViewDialog;
import com.solvatro.util.GetSuoLueBitmap;
import com.solvatro.stub.hwr.HwrRecognizer;
import java.util.Timer;
import android.gesture.Gesture;
import android.graphics.RectF;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import com.solvatro.util.DataUtil;
import com.solvatro.util.SVGStringBuilder;
import java.util.LinkedList;
import android.content.DialogInterface;
import android.view.KeyEvent;
import com.solvatro.view.LoadingView;
import java.util.TimerTask;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.os.Environment;
import android.view.Window;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.model.TranslationInfo;
import com.solvatro.util.SaveNote;
import com.solvatro.entity.BaseBean;
import com.solvatro.util.MyDateAndTime;
import java.util.UUID;
import android.view.Gravity;
import com.solvatro.dialog.EditTextHaveListDialog;
import com.solvatro.dialog.ReminderDialog;
import com.solvatro.util.ZipUtil;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import android.graphics.BitmapFactory;
import com.solvatro.dialog.NoteShareDialog;
import com.solvatro.dialog.NoteTextDialog;
import com.solvatro.note.wxapi.Util;
import com.solvatro.util.ImageUtil;
import com.solvatro.util.ListViewHeight;
import com.solvatro.view.ColorPickerDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.InputDevice;
import com.solvatro.dialog.ListViewDialog;
import com.solvatro.util.LoadNote;
import com.solvatro.view.CustomCharacterSpan;
import com.solvatro.view.CustomIconMarginSpan;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import com.solvatro.model.OpenType;
import java.util.Iterator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import com.solvatro.dialog.HandWriteTranslationDialog;




@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, MyNote.NoteViewListener{

	int start = 0;
	// 手机分享List集合
	private ShareToAdapter adapter;
	private List<Contacts> SourceDateList;
	/**
	 * Set in showSelectGroupUser before filledData runs; filledData calls it for the first pinyin
	 * letter of each contact name, so it must not be used before a share dialog is opened.
	 */
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	/**
	 * Feeds getContactsList, which returns the logged-in user's contacts for the share member
	 * dialog.
	 */
	private ContactsDao contactDao;// 联系人Dao

	// 属性
	private WelApplication application;
	/**
	 * Adapter
	 */
	private AttachmentsAdapter adapt_attachment;
	/**
	 * Lists the input modes shown in pop_shouxie; onItemClick reads positions 0, 1 and 2 of this
	 * list as handwriting, keyboard and annotation.
	 */
	private NoteChangeAdapter adapter_model_change;
	/**
	 * Backs the more menu, where onItemClick treats position 0 as delete and position 1 as save.
	 */
	private NoteChangeAdapter adapter_note_more;
	private DrawStyleAdapter adapter_note_style;
	private TitlePopOpenListAdapter openAdapter;

	/**
	 * PopupWindow
	 */
	private PopupWindow pop_more, pop_attachment;
	/**
	 * pop_shouxie is the input-mode menu opened from the pen button; pop_style is the
	 * background-template grid opened from the add menu.
	 */
	private PopupWindow pop_shouxie, pop_style;
	/**
	 * View
	 */
	private View pop_more_view, pop_attachment_view;
	private View pop_shouxie_view, pop_style_view;

	/**
	 * 打开笔记和新增笔记PopupWindow和PopupWindow布局
	 */
	private PopupWindow title_openpop, title_addpop;
	/**
	 * Shared by initOpenPop and initAddPop; each call inflates a fresh layout and overwrites this
	 * field and lv_draw_titlepop, so the last pop built owns them.
	 */
	private View title_openpop_view;

	/**
	 * TextView的布局定义
	 */
	private EditText draw_title;// 标题
	private TextView goback;// 返回按钮
	private TextView xianyin;// 摘要
	private TextView note_head_open;// 打开笔记和新增按钮
	private TextView note_head_add;
	private TextView note_head_share;
	/**
	 * A TextView dragged by hand as the text scrollbar. viewChangeScroll places it from the scroll
	 * offset, and onTouch plus scrollChangeView turn a drag back into a scroll offset.
	 */
	private TextView note_scrollbar;
	private LinearLayout note_bottom_shouxie_ll;// 手1
	private TextView note_bottom_more;// 更多2
	private TextView note_bottom_space;// 空格3
	private TextView note_bottom_qingkong;// 清空4
	private TextView note_bottom_enter;// 回车5
	private TextView note_bottom_del;// 删除6
	private TextView note_bottom_font;// 字7
	private LinearLayout note_bottom_tuya_ll;

	/**
	 * Reused by several dialogs (share result, move-to, copy-to). The index a ListView2Dialog
	 * returns in msg.what is looked up in whatever list was assigned here last, so each dialog
	 * assigns it just before showing.
	 */
	private List<NoteBook> noteBooks;// notebook的集合
	/**
	 * Notebooks that have shares, loaded at the end of onCreate for the ShareToAdapter that
	 * shareHandler later refreshes.
	 */
	private List<NoteBook> noteBookss;// notebook的集合
	private NoteBookDao noteBookDao; // notebook数据库
	private NoteInfoDao noteInfoDao;
	private GroupInfoDao groupInfoDao;
	private ShareDao shareDao;
	private TagDao tagDao;
	private List<Tag> tags;
	/**
	 * The note list last offered in a picker dialog; showNoteInfoHandler, shareToInfoHandler and
	 * showInfoHandler index into it with msg.what.
	 */
	private List<NoteInfo> noteInfos;
	/**
	 * All pages of the current notebook; currentPageNum is a 1-based position in this list, and
	 * the next and previous buttons step through it.
	 */
	private List<NoteInfo> currentInfos;
	/**
	 * Notes acted on by delete and tag operations. For delete it stays empty when the page was
	 * never saved.
	 */
	private Set<NoteInfo> editList;
	private User loginUser;
	/**
	 * Database row of this page; stays null for a new page until the share or save paths reload it
	 * by noteInfoId.
	 */
	private NoteInfo noteinfo = null;
	private ListView lv_draw_titlepop;
	private ListView note_more_lv;
	private ListView note_shouxie_lv;
	private AddAttachmentDialog addAttachmentDialog;// 添加附件
	/**
	 * 手写面板的布局
	 */
	private HandWriteGestrueView goView_handWrite;
	/**
	 * Annotation layer drawn over the text. It is initialised with the text height, the path file
	 * under basepath and the saved scale, and saved by tuya.save(basepath).
	 */
	private TuYa tuya;
	private ListView attachment_lv;// 附件列表
	/**
	 * Built by initAttachmentData from the four media folders and extended as files are captured
	 * or picked; the attachment adapter is handed this same list.
	 */
	private List<AttachmentModel> attachmentlist;
	// 父目录
	private String basepath = "";
	private String noteinfopath;// 笔记信息
	private String audiopath;
	private String videopath;
	private String photopath; // 照片存放目录
	private String otherpath;
	/**
	 * Target file that camera() hands to the capture intent; onActivityResult request 1 reads it,
	 * and on cancel deletes it if it is still empty.
	 */
	private File photoFile; // 照片
	/**
	 * Compared with the newest gallery id after capture, so only a gallery row created by this
	 * capture is removed.
	 */
	private int latestImageIdBeforeCapture; // the newest gallery row when the camera was started
	/**
	 * 接受广播的Action
	 */
	private static final String ACTION = "com.solvatro.note.newdrawactivity";
	private static final int MENU_ATTACHMENT_AUDIO = 4;
	private static final int MENU_ATTACHMENT_OTHER = 6;
	private static final int MENU_ATTACHMENT_PIC = 3;
	private static final int MENU_ATTACHMENT_VIDEO = 5;
	private static final int MENU_TOP_SHIPIN = 2;
	private static final int MENU_TOP_ZHAOXIANG = 1;
	private static final int THUMB_SIZE = 100;
	private static final int TIMELINE_SUPPORTED_VERSION = 553779201;

	/**
	 * TextView
	 */
	private MarqueeText tv_bookname;
	private TextView note_bottom_chexiao;// 撤销批注
	private TextView note_bottom_huifu;// 恢复批注
	private TextView note_bottom_tuya;// 批注
	private TextView attachment_tips;
	private TextView reminderTips;
	private TextView tv_add;
	private TextView note_bottom_huabi;// 画笔
	private TextView note_bottom_pen;// 钢笔
	private TextView note_bottom_tiaoseban;// 调色板
	private TextView tv_pre;
	private TextView tv_next;
	private TextView tv_pagenum;

	// 缩放手势对象
	private ScaleGestureDetector mScaleGestureDetector;
	private GridView note_style_gv;

	private AudioRecordView recordview;
	private RecordDialog addRecord;
	private PhotoImageView photoView;
	/**
	 * The "user" preferences: sync state, user id, and the last view height and scale stored while
	 * loading.
	 */
	private SharedPreferences sp;
	/**
	 * Screen preferences: width, height, tablet flag, handwriting model and autosave interval.
	 */
	private SharedPreferences spSC;

	/**
	 * other parameter
	 */
	private float matrix;
	private int scroll_audio_width;
	private int scroll_audio_height;
	private boolean ispad;
	private int scrollx_audio;
	private int scrolly_audio;
	private NewDrawActivity context;
	private ClipboardManager cm;
	private DrawUtil drawutil;
	private IWXAPI wxapi;
	/**
	 * Last long-press event; editContext uses its coordinates to place the cursor before starting
	 * text selection.
	 */
	private MotionEvent event;
	private int[] ff;
	private int copystart;
	private int copyend;
	private boolean isSyning;
	private float svgSize;
	private String newText;
	private String shareText;
	private String shareTextToNew;
	private RelativeLayout frame_img;
	private RelativeLayout frame_photo;
	private RelativeLayout framelayout;
	/**
	 * The insert thread of the most recent handwriting batch or enter/space key; each new insert
	 * replaces the reference.
	 */
	Thread insertThread;
	/**
	 * These JSON strings are filled by the share member handler and consumed later by
	 * submitDatabase and zipHandler, so they carry one share request across several asynchronous
	 * steps.
	 */
	String contactUsers;
	String groups;
	String noteBookList;
	String noteInfoss;
	String share;
	String translationContent;
	String uploadNoteinfos;
	String userInfo;

	/**
	 * Observer of editContent, kept so onGlobalLayoutListener stays registered for every layout
	 * pass.
	 */
	private ViewTreeObserver vto;
	// 手势捕捉接口
	private GestureDetector mGestureDetector;
	private Handler myLoadHandler;
	private Thread loadBiJiThread;
	/**
	 * Read from the screen preferences in getDisplayParaAndOther, with 600 by 800 as defaults; pop
	 * sizes, scrollbar limits and last_scale all derive from these.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	// 最后的屏幕宽高
	private int last_screenwidth = -1;
	private int last_screenheight = -1;
	/**
	 * Content height saved with the note, in the coordinates of the screen that saved it;
	 * multiplied by last_scale to size the page on load.
	 */
	private int last_viewheight = -1; // 实际页面Y轴持续坐标点

	/**
	 * screenWidth / last_screenwidth, for example a page saved at 720 wide opened at 1080 gives
	 * 1.5. Saved image geometry and view height are multiplied by it when loading.
	 */
	private float last_scale = 1.0f;// 上次的缩放比例
	/**
	 * Dirty flag. save writes files and the database only when it is set (or the title or
	 * annotations changed), and clears it after a successful save.
	 */
	public boolean contentischange = false;// 内容是否改
	/**
	 * 1-based position of this page in currentInfos, shown as "current/total" in tv_pagenum.
	 */
	private int currentPageNum = 0;


	private String title = "";// 标题
	private int posBackground = 0;// 书的模板

	/**
	 * Entries parsed from word.xml, each either a text run or an imgsvg glyph with its size flag;
	 * null when the file does not exist.
	 */
	private List<LoadNoteEntity> list_load = null;

	private MyNote editContent;
	/**
	 * True while a saved page is being loaded; the text watcher ignores changes and the autosave
	 * thread skips while it is set.
	 */
	private boolean isnote_load = false;
	/**
	 * Polling flag of mRunnable: true while editContent has not been measured yet.
	 */
	private boolean note_load = false;
	/**
	 * Measured height of editContent, 0 until the first layout; mRunnable waits for it before
	 * loading, and the scrollbar math divides by it.
	 */
	private int editTextHeight = 0;
	/**
	 * Current input mode: 0 handwriting, 1 keyboard, 2 annotation. Scrolling code, scrollbars and
	 * tap handling branch on it.
	 */
	private int methodstate = 0;// 判断是哪个页面的
	private boolean isjianpanfocus = false;// 键盘是否获得焦点
	private boolean mRunning = false;

	/**
	 * 图片相关的
	 */
	private String media_type = "";
	public int numimg = 0;// 图片的个数
	/**
	 * Highest index used in imgpath_map. A newly captured photo takes pos_img + 1, and its
	 * ImageView gets id 1000 + that index.
	 */
	private int pos_img = -1;// 图片在editText中的位置
	/**
	 * Scratch reference used by most image loops; each loop overwrites it with the map entry it
	 * works on.
	 */
	private DrawImg drawimg = null;// 图片
	private Bitmap showbt = null;// 显示的Bitmap
	/**
	 * Index in imgpath_map of the image under the last long press; the edit, close and delete
	 * handlers all act on it.
	 */
	private int clickimgpos = -1;// 中单击的时候
	/**
	 * One-shot guard so the layout listener added when an image edit closes relayouts the
	 * ImageView only once.
	 */
	private boolean refushposition = false;


	/**
	 * True while an image is open in the PhotoImageView editor; delete, space, enter and font
	 * buttons, and the repeated delete message, do nothing while it is set.
	 */
	public boolean editpic = false;// 修改图片
	private String userid = "";
	/**
	 * Whether this page has no database row yet. save passes it to SaveNote.save and clears it
	 * after the first successful save.
	 */
	private boolean isnew = false;
	/**
	 * islist and isopenselect choose where quit and the back button go: MainTab when isopenselect,
	 * otherwise the notebook's note list when islist, otherwise just finish.
	 */
	private boolean islist = false;
	private boolean isopenselect = true;// 是否能点击打开笔记列表
	private String type = "";
	private String noteBookId = "";
	private String noteBookName = "";
	/**
	 * Version passed to SaveNote.save; incremented after every successful save.
	 */
	private int subCurSynVer = 1;
	private String noteInfoId = "";
	/**
	 * Type codes stored in AttachmentModel; the photo code "2" is also compared literally in
	 * generalHandler cases 20 and 21.
	 */
	private static String ATTACHMENT_TYPE_AUDIO = "0";
	private static String ATTACHMENT_TYPE_VIDEO = "1";
	private static String ATTACHMENT_TYPE_PHOTO = "2";
	private static String ATTACHMENT_TYPE_OTHER = "3";
	private boolean insertok = false;
	private String yazhanString;
	/**
	 * Number of glyphs in the last handwriting batch; a positive value makes text changes in
	 * handwriting mode count as edits.
	 */
	private int writelen = 0;
	private int startlocation = 0;
	private int changelen = 0;
	private boolean readmode = false;
	/**
	 * Text before the latest change, taken in beforeTextChanged or beforeTextChange, and used to
	 * tell insertion from deletion and to read the removed characters.
	 */
	private String beforechangeStr = "";
	/**
	 * "del" right after one zero-width character has been removed and a second delete issued, ""
	 * otherwise; the toggle stops the second delete from triggering a third. The enter button
	 * inserts only while it is empty.
	 */
	private String isdelStr = "";
	/**
	 * The autosave thread skips a cycle while this is set; the load thread clears it when loading
	 * ends.
	 */
	private boolean iscaozuo = false;
	private int chexiaocaozuo = 0;
	/**
	 * Set while a selection is being replaced by pasted or translated text.
	 */
	private boolean isFuGai = false;
	/**
	 * Static loop condition of the autosave thread. Leaving the page clears it; onCreate sets it
	 * again, so a new page restarts autosave.
	 */
	public static boolean isSave = true;
	private UsedCount usedCount;// 统计
	/**
	 * Tracks focus of the title field; while the title has focus, the bottom text buttons do
	 * nothing.
	 */
	private boolean istitle = false;
	/**
	 * Set when onCreate closes at once because a sync is running; onDestroy then skips closing the
	 * annotation layer, which was never set up.
	 */
	private boolean isSyncClose = false;


	// 笔记临时保存
	public static Thread timerThread = null;


	private boolean isLongTouchDel = false;
	/*************** 图片处理 ******************/
	private Hashtable<Integer, DrawImg> imgpath_map;
	/**
	 * Decoded image bitmaps keyed like imgpath_map. They are soft references, so a cleared entry
	 * is decoded again from its path when needed.
	 */
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft;
	/**
	 * Paint colour and model name of handwriting, taken from DataUtil.NOTE_COLOR and
	 * DataUtil.WRITE_MODEL by pos_color and pos_model.
	 */
	private String svg_paintcolor = "black";
	private String svg_writemodel = "全屏手写";

	private int pos_color = 0;
	/**
	 * Handwriting model index; 2 matches the default that initWidget reads from the screen
	 * preferences.
	 */
	private int pos_model = 2;
	/**
	 * Handwriting stroke width passed to the gesture view.
	 */
	private int cuxi = 10;
	/**
	 * w and h are the bitmap size of one glyph in the text; svgWidth and svgHeight are the SVG
	 * viewport the strokes are drawn into.
	 */
	private int w = 0;
	private int h = 0;
	private int svgWidth = 0;
	private int svgHeight = 0;
	/**
	 * Current annotation paint colour, changed through the colour picker.
	 */
	private int tuyaPaintColor = Color.RED;

	/**
	 * Content height of the annotation layer, used as the denominator of its scrollbar math.
	 */
	private int tuyaviewheight = 0;
	/**
	 * True until the first global layout, which records the measured heights and (for a new page)
	 * initialises the annotation layer.
	 */
	private boolean firsttuya = true;
	/**
	 * One-shot flag set when leaving annotation mode, so the next viewChangeScroll copies the
	 * annotation scrollbar position onto the text scrollbar.
	 */
	private boolean tuyatowrite = false;


	/**
	 * Views of the floating recording indicator: a toast whose label shows elapsed time while the
	 * recording dialog is hidden.
	 */
	private TextView audio_tv;
	private TextView audio_window_tv;
	private View audio_view;
	private TextView AudioRecord_MinView;
	private TextView AudioRecord_SecondsView;

	/**
	 * Visibility of the text scrollbar, remembered so returning to handwriting mode restores it.
	 */
	private boolean edittextScrollybarisshow = false;
	/**
	 * Visibility of the annotation vertical scrollbar; when set, the pinch handler keeps resizing
	 * it.
	 */
	private boolean tuyaScrollybarisshow = false;
	private int tuyaScrollyTop = 0;
	private boolean issuofangscrolly = false;

	/**
	 * Scroll offset the text should keep. mRunnableedittextScrolly puts it back when a layout pass
	 * moves the text, and the capture paths record it before leaving.
	 */
	public int editTextScrolly = 0;
	private boolean istuyaScrolly = false;
	private int tuyaScrolly = 0;
	/**
	 * Polling flag of mRunnableScrolly; false makes the next run resync immediately.
	 */
	public boolean isScrolly = false;


	/**
	 * True while the text is being pinch-zoomed; the text watchers skip their scroll sync during
	 * the zoom.
	 */
	private boolean issuofang = false;
	private float beforeLenght;
	private float afterLenght;
	/**
	 * Marks a long-press operation (insert date, cut, paste, delete, translate) so the following
	 * text change counts as an edit in any mode.
	 */
	private boolean isLongCaozuo = false;// 是否是长按模式
	/**
	 * Snapshot of framelayout taken when a zoom gesture starts; shown scaled in a PhotoImageView
	 * during the gesture and recycled when the zoom ends.
	 */
	private Bitmap gestureCaptureBitmap = null;

	/**
	 * Text scrollbar length, view height squared over content height; for example 800 * 800 / 1600
	 * = 400.
	 */
	private int scrollbar_height;
	/**
	 * Glyph bitmaps and their SVG strings for one handwriting batch, built in finishedHandWrite
	 * and emptied by the insert thread.
	 */
	List<Bitmap> bitmapList = null;
	List<StringBuilder> svgList = null;
	/**
	 * tuyascale is the annotation scale when a pinch starts; tuyascaleing is the live scale, kept
	 * within 1 to 3.
	 */
	private float tuyascale = 1.0f;
	private float tuyascaleing = 1.0f;
	private int scrolly;
	private int scrollx;

	/**
	 * Length of the annotation vertical scrollbar and width of its horizontal one, recomputed from
	 * the scale.
	 */
	private int tuya_scrolly_height;
	private int tuya_scrolly_width;

	// 批注的滚动条
	private TextView tuya_vertical_scrollbar;
	private TextView tuya_horizontal_scrollbar;
	private int scrollx_tuya;
	private int scrolly_tuya;
	/**
	 * Cursor position saved when a zoom gesture starts and restored, clamped to the text length,
	 * when it ends.
	 */
	private int zmBgSelection = 0;
	private Hashtable<String, PageModelInfo> zoombitmapTables = new Hashtable<String, PageModelInfo>();// 放大的Bitmap
	private int scrollx_audio_click;
	private int scrolly_audio_click;
	private Toast toast_audio = null;
	/**
	 * Y offset of the recording toast; replaced by the measured height of the bottom bar on the
	 * first layout.
	 */
	private int bottomheight = 70;
	/**
	 * False when external storage is not mounted; onPause and most of onDestroy then do nothing.
	 */
	private boolean checksdcardok = true;
	private boolean isZooming = false;
	// 画批注的相关
	private float lasttuyascale = 1.0f;
	/**
	 * True while a paste runs on its thread; the autosave thread skips during it.
	 */
	private boolean isZhanTie = false;
	/**
	 * False while a delete thread runs; delKey refuses another delete until message 800 sets it
	 * back.
	 */
	private boolean isFinishedDel = true;
	/**
	 * Total and handwritten counts last published through message 1000; save stores them with the
	 * note.
	 */
	private int textCountSt = 0;
	private int shouXieCount = 0;
	/**
	 * Marks that the page is being left on purpose; onDestroy then stops the autosave loop.
	 */
	private boolean isfinish = false;
	/**
	 * Set once the page is deleted so onPause and the autosave thread no longer save it.
	 */
	private boolean isDeleteNote = false;

	// 分享面板
	private ShareMemDialog dialog = null;


	// 提醒类
	private ReminderDao reminderDao;
	private RemindersAdapter reminderAdapter;

	// 提醒列表
	private List<ReminderInfo> reminderList;


	/**
	 * Receives the cursor target of a handwriting insert in msg.what and applies it on the UI
	 * thread, then recounts the content and publishes the counts through message 1000.
	 */
	Handler selectionHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				xianyin.setVisibility(View.VISIBLE);
				xianyin.setVisibility(View.GONE);
				// MyNote converts the requested offset into the cursor position it will accept.
				int selectionposition = editContent.caculateselectionPostion(msg.what);
				editContent.setSelection(selectionposition);
				editContent.requestFocus();
				// 便利editText的内容来计算内容
				int totalcount = editContent.calContentCount(editContent.getText().toString());
				int shouXie = editContent.calShouXieCount(editContent.getText().toString());
				Message msgMessage = Message.obtain();
				msgMessage.arg1 = totalcount;
				msgMessage.arg2 = shouXie;
				msgMessage.what = 1000;
				NewDrawActivity.this.generalHandler.sendMessage(msgMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	

	boolean isfirstload = true;
	/**
	 * Keeps istitle in step with the title field's focus, which decides whether the bottom buttons
	 * edit the note text.
	 */
	View.OnFocusChangeListener titleFousChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			istitle = hasFocus;
		}

	};

	/**
	 * Runs on every layout of editContent. The first pass records the measured heights and, for a
	 * new page, initialises the annotation layer (a loaded page does that in loadThread); later
	 * passes relayout the photos. Every pass then resyncs the scroll layers.
	 */
	ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			editTextHeight = editContent.getMeasuredHeight();
			// The bottom bar height measured here later positions the recording toast above it.
			if (firsttuya) {
				if (isnew) {
					tuya.init(editTextHeight, basepath + "/tuya.pathinfo", last_scale, last_viewheight);
				}
				bottomheight = note_bottom_shouxie_ll.getMeasuredHeight();
				firsttuya = false;
				editContent.setNoteHeight(editTextHeight);
				tuyaviewheight = editTextHeight;
			} else {
				showimg();
			}
			viewChangeScroll();
			// In annotation mode the text scrollbar stays hidden and the annotation bars are
			// recomputed from the content height instead.
			if (methodstate == 2) {
				tuyaScrollyChange(tuyaviewheight);
				tuyaHorizontalScrollyChange();
				// 隐藏文字的竖向滚动条
				note_scrollbar.setVisibility(View.INVISIBLE);
			}
		}
	};
	/**
	 * Runs when the delete confirmation returns 1. A page that has shares must be deleted on the
	 * server, which needs network; other pages are only marked deleted locally before the page
	 * closes.
	 */
	Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				boolean isShare = noteInfoDao.isHaveShare(editList);
				if (isShare) {
					HttpConnectManager manager = new HttpConnectManager(NewDrawActivity.this);
					boolean wangFlag = manager.checkNetworkInfo();
					// Without network the shared page is left untouched and the user is told.
					if (wangFlag) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String userInfo = JSON.toJSONString(loginUser);
						String noteInfoStr = JSON.toJSONString(editList);
						NameValuePair param_userInfo = new BasicNameValuePair("userInfo", userInfo);
						NameValuePair param_noteInfoStr = new BasicNameValuePair("noteInfoStr", noteInfoStr);
						params.add(param_userInfo);
						params.add(param_noteInfoStr);
						String URL = HttpPaths.WEB_URL + "/note/note_deleteNoteInfo.action";
						AsyRequestObject aro = new AsyRequestObject(NewDrawActivity.this, URL, getDeleteNoteInfoHandler, params);
						aro.start();
					} else {
						Toast.makeText(NewDrawActivity.this, R.string.delete_haveshare_nonet, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Empty for a never-saved page, which then needs no database change; the flags
					// below still close the page.
					if (editList.size() > 0) {
						for (NoteInfo info : editList) {
							info.setIsDel(1);
							// Raising curSynVer marks the row as changed, so the deletion is
							// carried to the server by the next sync.
							info.setCurSynVer(info.getCurSynVer() + 1);
						}
						noteInfoDao.updateNoteInfoList(editList);
					}

					// isDeleteNote stops onPause and the autosave thread from writing the page
					// back; isSave false ends the autosave loop.
					isDeleteNote = true;
					islist = true;
					isSave = false;
					isfinish = true;
					quit();
					dispb();

					Toast.makeText(NewDrawActivity.this, "删除笔记成功", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Handles the server reply {result:{error, errorMessage, data:{userStr}}} to a delete request.
	 * On success it takes the returned user, removes the rows and deletes each page folder, then
	 * closes; a reply without result shows a network error.
	 */
	Handler getDeleteNoteInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			String resultStr = msg.obj.toString();
			JSONObject resultObj = JSONObject.parseObject(resultStr);
			JSONObject result = resultObj.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(NewDrawActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					if (data != null) {
						String userStr = data.getString("userStr");
						User u = JSON.parseObject(userStr, User.class);
						loginUser = u;
						for (NoteInfo info : editList) {
							info.setIsDel(1);
							info.setCurSynVer(info.getCurSynVer() + 1);
						}
						noteInfoDao.delete(editList, loginUser);

						// Each folder follows the NOTE/user/notebook/note layout used by basepath.
						for (NoteInfo noteinfo : editList) {
							String path = FilePaths.NOTE + File.separator + noteinfo.getUserID() + File.separator + noteinfo.getNoteBookID() + File.separator
									+ noteinfo.getNoteID();
							File file = new File(path);
							if (file.exists()) {
								FileUtil.deleteDirectory(path);
							}
						}
						isDeleteNote = true;
						islist = true;
						isSave = false;
						isfinish = true;
						quit();
						dispb();

						Toast.makeText(NewDrawActivity.this, "删除笔记成功", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			} else {
				Toast.makeText(NewDrawActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}


		}

	};
	/**
	 * Sent as the share request's remark; always empty here.
	 */
	String remark = "";
	/**
	 * Zip files to upload for a share, collected by getNeedUploadFileList and
	 * getNeedUploadHandler.
	 */
	List<File> files = new ArrayList<File>();
	/**
	 * Cleared by any failed zip job; zipFileNum counts the zip jobs still running.
	 */
	private Boolean isZipSuccess = true;
	private int zipFileNum = 0;
	
	/**
	 * Handler holding its activity weakly; its own handleMessage returns early once the activity
	 * has been collected.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;

		public MyHandler(Activity activity)
		{
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (mActivity.get() == null)
			{
				return;
			}
		}
	}

	/**
	 * Result of the share-type dialog. 1 shares to contacts or groups (visitors are sent to log
	 * in, pages already shared are refused). 2 and 3 send the page image through the WeChat SDK
	 * after recording usage; 2 calls SendImg(1), the timeline, and 3 calls SendImg(0), a chat
	 * session.
	 */
	Handler ShareTypeHandler = new MyHandler(context) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:{
					if(loginUser.getUserID().equals(StaticUtil.USER_VISITOR)){
						Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.login_foruse), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(NewDrawActivity.this, LoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("isExit", false);
						intent.putExtras(bundle);
						startActivity(intent);
						return;
					}
					boolean isShareNote=noteInfoDao.GetIsShareNote(noteinfo.getNoteID());
					if(isShareNote){
						Toast.makeText(NewDrawActivity.this, "该笔记已分享到朋友圈，无需再次分享。", Toast.LENGTH_SHORT).show();
						return;
					}
					showSelectGroupUser();
					break;
				}
				case 2:{
					wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
					wxapi.registerApp("YOUR_WECHAT_APP_ID");
					// CheckInit shows its own toast and stops the share when the client is absent
					// or too old.
					if(CheckInit(wxapi)){
						/**
						 * 统计使用次数
						 * */
						usedCount = new UsedCount();
						usedCount.setUserID(loginUser.getUserID());
						usedCount.setPhoneIdentify(getPhoneIdentity());
						usedCount.setFuncName(StaticUtil.USED_NOTEINFO_SHAREWX);
						getUsedCountDao(NewDrawActivity.this).addOrUpdate(usedCount,false);
						SendImg(1);
					}
					break;
				}
				case 3:{
					wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
					wxapi.registerApp("YOUR_WECHAT_APP_ID");
					if(CheckInit(wxapi)){
						/**
						 * 统计使用次数
						 * */
						usedCount = new UsedCount();
						usedCount.setUserID(loginUser.getUserID());
						usedCount.setPhoneIdentify(getPhoneIdentity());
						usedCount.setFuncName(StaticUtil.USED_NOTEINFO_SHAREWXFD);
						getUsedCountDao(NewDrawActivity.this).addOrUpdate(usedCount,false);
						SendImg(0);
					}
					break;
				}
			}
		}
	};
	/**
	 * Clears all annotations after the confirmation dialog returns 1, and marks the page changed
	 * so the empty layer is saved.
	 */
	Handler handlercleartuya = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
					tuya.clearn();
					contentischange = true;
					if(tuya_vertical_scrollbar.getVisibility() != View.VISIBLE){
						tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
					}
			}
		}
		
	};
	/**
	 * Polls every 10 ms until editContent has a measured height, because the loader sizes glyphs
	 * and the page from it. It then sets the note height to the saved height rescaled, for example
	 * 1200 * 1.5 + 1 = 1801, and starts loadThread.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			note_load = true;
			if(editTextHeight!=0){
				note_load = false;
			}
    		if(note_load ){
    			generalHandler.postDelayed(mRunnable,10);
    		}else{
    			generalHandler.removeCallbacks(mRunnable);
    			isnote_load = true;
    			editContent.setNoteHeight((int)(last_viewheight*last_scale)+1);
    		    loadThread();
    		}
		}
	};
	/**
	 * Decodes photo files off the UI thread and calls back with the bitmap and the target
	 * ImageView.
	 */
	AsyncImageLoaderByPath asy = new AsyncImageLoaderByPath(this);
	/**
	 * Posted by loadImagPhoto once img.xml has been read. It rescales every stored image by
	 * last_scale, for example x 100 at scale 1.5 becomes 150, decodes each one, and adds it to
	 * frame_img as an ImageView with id 1000 + index.
	 */
	Handler handlerloadimg = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(imgpath_map!=null){
				// New photos taken later continue after the highest loaded index.
				pos_img = imgpath_map.size()-1;
				
				for (int i = 0; i < imgpath_map.size(); i++) {
					final int num = i;
					
					int viewHeight = getTheViewHeight();
		        	drawimg = new DrawImg();
		        	drawimg = imgpath_map.get(i);
		        	// Empty entries keep their index but have no view.
		        	if(drawimg.getPath()==null || drawimg.getPath().length()==0){
		        		continue;
		        	}
		            drawimg.setWidth((int) (drawimg.getWidth() * last_scale));
		            drawimg.setHeight((int) (drawimg.getHeight() * last_scale));
		            drawimg.setX((int) (drawimg.getX() * last_scale));
		            drawimg.setY((int) (drawimg.getY() * last_scale));
		            drawimg.setSfwidth((int) (drawimg.getSfwidth() * last_scale));
		            final DrawImg loadedimg = drawimg;
		            ImageView imgview = new ImageView(context);
		            asy.loadBitmapByPath(drawimg.getPath(), imgview, drawimg.getWidth(), drawimg.getHeight(), new AsyncImageLoaderByPath.ImageCallback() {		//根据路径加载图片
		                @Override
		                public void imageLoaded(Bitmap imageBitmap,ImageView imageView, String imagePath) {
		                	if(imageBitmap != null){
		                		imageView.setId(num+1000);
		                		imageView.setImageBitmap(imageBitmap);
		                		frame_img.addView(imageView);
		                		bitmap_list_soft.put(num, new SoftReference<Bitmap>(imageBitmap));

		                		// An image whose bottom lies below the current content makes the
		                		// page taller and shortens the scrollbar, e.g. view 800 and image
		                		// bottom 2000 give 800 * 800 / 2000 = 320.
		                		int imgheight = (loadedimg.getY()+loadedimg.getHeight());
		                		if(imgheight > viewHeight){
		                			scrollbar_height = editTextHeight*editTextHeight / imgheight;
		                			editTextScrollChange(true);
		                			editContent.setNoteHeight(imgheight);
		                			viewChangeScroll();
		                		}
		                	}
		                }
		           });
					
				}
			}
			
			// Snaps the note height to the saved height when the two differ by 5 px or less,
			// absorbing rounding from the rescale.
			float viewheight = (last_viewheight*last_scale);
			if(Math.abs(viewheight - getTheViewHeight())<=5){
				editContent.setNoteHeight((int)viewheight);
			}
			// The scrollbar is shown only when content and view heights differ by at least 3 px.
			if(Math.abs(getTheViewHeight()-editTextHeight)>=3){
				scrollbar_height = editTextHeight*editTextHeight / getTheViewHeight();
				editTextScrollChange(true);
			}else{
				editTextScrollChange(false);
			}
			viewChangeScroll();
		}
	};
	List<NoteInfo> uploadNoteInfos = new ArrayList<NoteInfo>();
	
	/**
	 * Receives the member dialog result: isPublic, and lists checkContact and checkedGroup whose
	 * first element is the chosen ArrayList. With network and at least one target it serialises
	 * the request fields and starts the upload chain; every early exit closes the progress shown
	 * by getpb.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				int publicFlag = msg.getData().getInt("isPublic");
				List<Parcelable> ll_ContactList = bundle.getParcelableArrayList("checkContact");
				List<Parcelable> ll_GroupInfoList = bundle.getParcelableArrayList("checkedGroup");
				ArrayList<Contacts> checkedContacts = new ArrayList<Contacts>();
				ArrayList<GroupInfo> checkedGroups = new ArrayList<GroupInfo>();
				if(ll_ContactList != null && ll_ContactList.size()>0){
					checkedContacts = (ArrayList<Contacts>) ll_ContactList.get(0);
				}
				if(ll_GroupInfoList != null && ll_GroupInfoList.size()>0)
					checkedGroups = (ArrayList<GroupInfo>) ll_GroupInfoList.get(0);
				getpb();
				HttpConnectManager connectManager = new HttpConnectManager(NewDrawActivity.this);
				if(connectManager.checkNetworkInfo()){
					List<NoteInfo> checkedNoteInfos = new ArrayList<NoteInfo>();
					checkedNoteInfos.add(noteinfo);
					// The page's notebooks travel with the request as noteBookList.
					List<NoteBook> noteBooks = noteBookDao.getNoteBookList(checkedNoteInfos);

					if(publicFlag!=0 
							|| (checkedGroups!=null && checkedGroups.size()>0)
							|| (checkedContacts!=null && checkedContacts.size()>0)){
						userInfo = JSON.toJSONString(loginUser);
						noteInfoss = JSON.toJSON(checkedNoteInfos).toString();
						groups = JSON.toJSONString(checkedGroups);
						noteBookList = JSON.toJSONString(noteBooks);
						contactUsers = JSON.toJSONString(checkedContacts);
						share = JSON.toJSONString(publicFlag);
						// Decides which files must be uploaded before the share record can be
						// submitted.
						getNeedUploadFileList(checkedNoteInfos);
					}else{
						dispb();
						Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.no_groupUser),0).show();
					}
				}else{
					dispb();
					Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.no_webnet), Toast.LENGTH_SHORT).show();
				}
			}
		};
	};

	/**
	 * Server answer listing the pages whose files must be uploaded. Each zip path is kept only if
	 * it resolves inside the share folder, then beforeUpload zips and uploads them.
	 */
	Handler getNeedUploadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject result = JSONObject.parseObject(msg.obj.toString()).getJSONObject("result");
			if(result == null){
				Toast.makeText(NewDrawActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				dispb();
				return;
			}
			Boolean error = result.getBoolean("error");
			if (error) {
				String errorMessage = result.getString("errorMessage");
				Toast.makeText(NewDrawActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				dispb();
			} else {
				String noteInfos = result.getJSONObject("data").getString("noteInfos");
				List<NoteInfo> noteInfoList = JSON.parseArray(noteInfos, NoteInfo.class);
				if(noteInfoList != null && noteInfoList.size()>0){
					File shareNoteDir = new File(FilePaths.SHARE_NOTE);
					for (NoteInfo ni : noteInfoList) {
						File file = new File(FilePaths.SHARE_NOTE+"/"+ni.getNoteID()+".zip");
						// A page id that would place the zip outside SHARE_NOTE is skipped instead
						// of added.
						if (!isInsideFolder(shareNoteDir, file)) {
							continue;
						}
						uploadNoteInfos.add(ni);
						files.add(file);
					}
				}
				beforeUpload();
			}
		}};

	/**
	 * Each ZipUtil job posts 1 on success or 0 on failure; zipFileNum counts down, and when the
	 * last job reports, the zips are uploaded only if none failed.
	 */
	Handler zipHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				zipFileNum--;
				if(zipFileNum == 0){
					if(!isZipSuccess){
						dispb();
						Toast.makeText(NewDrawActivity.this, R.string.zip_failed, Toast.LENGTH_SHORT).show();
						return;
					}
					Map<String, String> map = new HashMap<String, String>();
					map.put("userInfo", userInfo);
					map.put("uploadNoteinfos", uploadNoteinfos);
					final String UPLOAD_URL = HttpPaths.WEB_URL + "/upload/upload.action";
					// With no files collected, no upload request is started.
					if(files.size() > 0){
						UploadRequestObject reqo = new UploadRequestObject(NewDrawActivity.this, uploadFilehandler, map, UPLOAD_URL, files);
						reqo.start();
					}
				}
			}else if(msg.what==0){
				isZipSuccess = false;
				zipFileNum--;
				if(zipFileNum == 0){
					dispb();
					Toast.makeText(NewDrawActivity.this, R.string.zip_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	};
	/**
	 * Upload outcome: 1 goes on to submit the share record, 2 is an upload failure, anything else
	 * a network error.
	 */
	Handler uploadFilehandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				submitDatabase();
			} else if(msg.what == 2) {
				dispb();
				Toast.makeText(NewDrawActivity.this, R.string.upload_failed,
						Toast.LENGTH_SHORT).show();
			}else{
				dispb();
				Toast.makeText(NewDrawActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Share request reply. On success it stores the returned shares, share details and pages
	 * through shareDao, refreshes the shared notebook list in the share adapter and records usage;
	 * the progress is closed at the end either way.
	 */
	Handler shareHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject result = JSONObject.parseObject(msg.obj.toString()).getJSONObject("result");
			if(result == null){
				Toast.makeText(NewDrawActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				dispb();
				return;
			}
			Boolean error = result.getBoolean("error");
			if (error) {
				String errorMessage = result.getString("errorMessage");
				Toast.makeText(NewDrawActivity.this, errorMessage,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject data = result.getJSONObject("data");
				String shares = data.getString("shares");
				String shareDetails = data.getString("shareDetails");
				String user = data.getString("user");
				String noteInfos = data.getString("noteInfos");

				List<Share> shareList = JSON.parseArray(shares, Share.class);
				List<ShareDetail> shareDetailList = JSON.parseArray(
						shareDetails, ShareDetail.class);
				User userInfo = JSON.parseObject(user, User.class);
				List<NoteInfo> noteInfoList = JSON.parseArray(noteInfos,
						NoteInfo.class);
				
				// The adapter list is refreshed only when the local store accepted the data.
				boolean flag = shareDao.share(shareList, shareDetailList,
						userInfo, noteInfoList);
				if (flag) {
					noteBooks = shareDao.getShareNoteBook(userInfo);
					adapter.noteBooks = noteBooks;
					adapter.clearCheckedChildren();
					adapter.notifyDataSetChanged();
				}
				/**
				 * 统计使用次数
				 * */
				usedCount = new UsedCount();
				usedCount.setUserID(loginUser.getUserID());
				usedCount.setPhoneIdentify(getPhoneIdentity());
				usedCount.setFuncName(StaticUtil.USED_SHARE_NEWSHARE);
				getUsedCountDao(NewDrawActivity.this).addOrUpdate(
						usedCount, false);
				Toast.makeText(NewDrawActivity.this, R.string.share_success,
						Toast.LENGTH_SHORT).show();
			}
			dispb();
		};
	};
	/**
	 * Annotation layer callbacks. When the drawn content grows past the visible height, the note
	 * grows with it and the vertical scrollbar is shown and resized; otherwise the bar is hidden.
	 */
	private TuYaViewChangeListener tuyaViewChangeListener = new TuYaViewChangeListener() {
		
		@Override
		public void zoomView(float zoom) {
		}

		@Override
		public void viewHeightChange(int viewheigth) {
			tuyaviewheight = viewheigth;
			if(viewheigth <= tuya.getHeight()){
				tuyaScrollyChange(false);
			}else{
				editContent.setNoteHeight(viewheigth);
				tuyaScrollyChange(true);
				tuyaScrollyChange(viewheigth);
			}
			
		}
	};

	/**
	 * Compares canonical paths, which resolve ".." and links, and requires the base plus a
	 * separator as prefix, so "/sd/share2/a.zip" is not accepted for base "/sd/share". For example
	 * "/sd/share/../a.zip" becomes "/sd/a.zip" and is rejected; an IOException also rejects.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
    Handler handleredittextScrolly = new Handler();
    @SuppressLint("HandlerLeak")
    Handler handlerlongclick = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                drawimg = new DrawImg();
                drawimg = imgpath_map.get(clickimgpos);
                Bitmap bt = bitmap_list_soft.get(clickimgpos).get();
                if (drawimg != null && drawimg.getPath() != null
                        && drawimg.getPath().length() > 0) {
                    contentischange = true;
                    // The soft reference may have been cleared; the bitmap is decoded again at its
                    // stored size and cached.
                    if (bt == null) {
                        bt = GetSuoLueBitmap.getBitmapByWidthHeight(
                                drawimg.getPath(), drawimg.getWidth(),
                                drawimg.getHeight());
                        bitmap_list_soft.put(clickimgpos,
                                new SoftReference<Bitmap>(bt));
                    }
                    if (bt != null) {
                        handleredittextScrolly.postDelayed(
                                mRunnableedittextScrolly, 1);
                        ImageView img = (ImageView) findViewById(clickimgpos + 1000);
                        img.setVisibility(View.INVISIBLE);
                        photoView = new PhotoImageView(context);
                        photoView.scrolly(editContent.getScrollY());
                        photoView.setScreenW(screenWidth);
                        photoView.setScreenH(editTextHeight);
                        photoView.addListener(monPhotoClickListener);
                        photoView.setStartWidth(drawimg.getSfwidth());
                        photoView.init(context, bt, 1.0F, drawimg.getX(),
                                drawimg.getY()
                                        - editContent.getScrollY());
                        photoView.isDrawBoard = true;
                        frame_photo.addView(photoView);
                        frame_photo.setVisibility(View.VISIBLE);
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

    /**
     * Callbacks of the image editor: 0 asks to delete, 1 ends editing and stores the new geometry,
     * 3 scrolls all layers so the image top is at the view top, 4 scrolls so its bottom is visible
     * and grows the page when needed.
     */
    private PhotoImageView.onPhotoClickListener monPhotoClickListener = new PhotoImageView.onPhotoClickListener() {

        @Override
        @SuppressLint("NewApi")
        public void onClose(int type) {
            if (type == 0) {
                new TextViewDialog(context, getResources().getString(
                        R.string.tupianbianji), getResources().getString(
                        R.string.deltupian), false, handlerdelpic)
                        .showDialog();
            } else if (type == 1) {
                editpic = false;
                refushposition = false;
                // Decodes at the edited display size, so the ImageView gets a bitmap of exactly
                // that size.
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
                    // The display rect is relative to the view; adding the text scroll stores the
                    // position in content coordinates, which img.xml keeps.
                    drawimg.setY(photoView.displayRect.top + editContent.getScrollY());
                    editTextScrolly = editContent.getScrollY();
                    ViewTreeObserver vto = img.getViewTreeObserver();
                    // The next layout pass would put the view back at its old place, so the new
                    // rect is applied once inside the layout listener.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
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
                // Content y of the image top; every layer is scrolled there.
                int photoTopScrollY = photoView.displayRect.top;
                photoTopScrollY += editContent.getScrollY();
                editContent.setScrollY(photoTopScrollY);
                tuya.setScrollY(photoTopScrollY);
                if (methodstate == 2) {
                    tuyaScrollyChange(true);
                    tuyaScrollyChange(tuya.getDrawHeight());
                } else {
                    viewChangeScroll();
                }
                photoView.scrolly(photoTopScrollY);
                photoView.changerectTop();
            } else if (type == 4) {// 下移
                // boto is how far the image bottom extends past the view, e.g. bottom 900 and view
                // 800 give 100.
                int boto = photoView.displayRect.bottom;
                boto -= editTextHeight;
                int top = editContent.getScrollY();
                int hh = getTheViewHeight();
                // Content is tall enough, so all layers just scroll down by boto.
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
                    if (boto > 0) {
                        // Outside annotation mode the page grows by boto so the image can be
                        // scrolled fully into view.
                        if (methodstate != 2) {
                            hh += boto;
                            editContent.setNoteHeight(hh);
                            editTextScrolly = editContent.getScrollY() + boto;
                            editContent.setScrollY(editTextScrolly);
                            frame_img.setScrollY(editTextScrolly);
                            scrollbar_height = editTextHeight * editTextHeight
                                    / hh;

                            tuya.onResume(hh, editTextScrolly);
                            photoView.scrolly(editTextScrolly);
                            editTextScrollChange(true);
                            viewChangeScroll();
                        } else {
                            // In annotation mode the page is not grown; the layers scroll only to
                            // the current end of the content.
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

    /**
     * Confirmed image delete: closes the editor, removes the matching photo attachment and file,
     * and leaves an empty DrawImg at the index so later ids stay aligned.
     */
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
                String paths = imgpath_map.get(clickimgpos).getPath();
                goView_handWrite.iswriteing = true;
                goView_handWrite.draw = true;

                delAttachmentPhoto(paths);
                if (paths == null) {
                    drawimg = new DrawImg();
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
    Handler handlersuofangScrolly = new Handler();
    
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
		    w = (int) (h *((float)(editContent.getWidth()/2)/(editContent.getHeight()/2)));
		    // The SVGSAVEFLAG_TRUE form is drawn at half the width.
		    if (flag.equals(StaticUtil.SVGSAVEFLAG_TRUE))
			w = (int) (w * 0.5);
		    // The branch depends on the gesture cell count the view reports: 0 uses half the edit
		    // view with triple stroke width, 1 uses a third of height and screen width with double
		    // width, 3 computes a rect per gesture later, and any other count uses the first
		    // dynamic rect.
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
			// Real size subtracts the extension margins the gesture view added around the first
			// rect.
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
			    
			    // tianHeight is one grid cell, a third of the edit height. chaHeight measures how
			    // far the writing height is from one or two cells, and each size band below picks
			    // a multiplier by which third of a cell that distance falls in.
			    int tianHeight = editContent.getHeight() / 3;//一个方格 高
			    
			    int referenceHeight=0;
			    // Writing at least two cells tall is measured against two cells, anything shorter
			    // against one.
			    if(realSvgHeight >= editContent.getHeight() / 3 *2)
			    {
				referenceHeight=editContent.getHeight() / 3 *2;
			    }
			    else 
			    {
				referenceHeight=editContent.getHeight() / 3;
			    }
			    int chaHeight = Math.abs(realSvgHeight - referenceHeight);
			    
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
		    // A page holds at most 1500 counted units. Overflow is the existing count plus the new
		    // gestures minus 1500, e.g. 1495 plus 10 new gives 5, so the last 5 gestures are
		    // dropped.
		    int beforecount = editContent.calContentCount(editContent.getText().toString());
		    int aftercount = beforecount + size - 1500;// 加还有手写的字是否大于指定的
		    if (aftercount > 0 && aftercount <= size) {
			for (int j = 1; j <= aftercount; j++) {
			    ges.remove(ges.get(ges.size() - 1));
			}

		    } else if (aftercount > size) {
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
				    svgWidth = Float.valueOf(rectF.right  -rectF.left+goView_handWrite.myDynaSize / 2.0f).intValue();
				    svgHeight = Float.valueOf(rectF.bottom - rectF.top).intValue();
				    rectLeft = -(rectF.left)+goView_handWrite.myDynaSize   / 4.0f;
				    rectTop = -(rectF.top);
				    
				    
				    h = editContent.getLineHeight();
				    w = Float.valueOf((float) svgWidth*h/ svgHeight).intValue();
				} else {
				    // Without a rect the gesture is drawn into a third-of-screen cell.
				    svgHeight = editContent.getHeight() / 3;
				    svgWidth = screenWidth / 3;
				}
				
				imgsvg = SVGStringBuilder.getSvg(svgWidth,svgHeight, ges.get(i), svg_paintcolor,
						svgSize, rectLeft, rectTop, flag);
			    } else
				imgsvg = SVGStringBuilder.getSvg(svgWidth, svgHeight,
						ges.get(i), svg_paintcolor, svgSize,
						listX.get(i), listY.get(i), flag);

			    // MyNote renders the SVG string into a w by h bitmap that becomes the glyph span.
			    Bitmap bitmap =  editContent.createBitmap(imgsvg.toString(), w, h);
			    bitmapList.add(bitmap);
			    svgList.add(imgsvg);
			}

			// A non-zero count makes the coming text change count as an edit in handwriting mode.
			writelen = svgList.size();
		    } catch (NullPointerException e) {
			e.printStackTrace();
		    }
		    if (bitmapList != null && svgList != null&& bitmapList.size() > 0 && svgList.size() > 0) {
			// Runs the insert off the UI thread. It snapshots the text for the change bookkeeping,
			// inserts the spans at the cursor, sends the cursor target to selectionHandler, and
			// then runs the same bookkeeping the TextWatcher would with the inserted length as
			// count.
			insertThread = new Thread() {

			    @Override
			    public void run() {
				// 把手写的内容 插入到当前光标
				    try {
					beforeTextChange(editContent.getText()
							.toString());
					int pos = editContent.getSelectionStart();
					SpannableStringBuilder ss = editContent.getBmpSpsbFromList(bitmapList, svgList);
				
					contentischange = true;
					editContent.insertFromCursor(ss);
					// The cursor target is the insert position plus the inserted length. It is
					// sent through selectionHandler instead of being set from this thread.
					selectionHandler.obtainMessage(
							pos + ss.toString().length())
							.sendToTarget();
					Selection.removeSelection(editContent
							.getEditableText());

					onTextChange(editContent.getText()
								.toString(), pos, 0, ss
										.toString().length());
					afterTextChange(editContent.getText());
					// The lists are emptied and released so the next batch starts with new ones.
					bitmapList.clear();
					svgList.clear();

					bitmapList = null;
					svgList = null;
					
				    } catch (Exception e) {
					e.printStackTrace();
				    }
			    }
			};
			insertThread.setDaemon(true);
			insertThread.start();
		    } else if (bitmapList.size() != 0 && ((svgList.size() != 0) || aftercount <= 0)) {
			Toast.makeText(context, "\u624b\u5199\u51fa\u9519\u4e86!",
				Toast.LENGTH_SHORT).show();
		    } else
			Toast.makeText(context, "\u6b64\u9875\u6587\u672c\u5185\u5bb9\u5df2\u7ecf\u6ee1\u4e86!",
				Toast.LENGTH_SHORT).show();
		} else {
		    // Without a gesture view the flag value itself is shown.
		    Toast.makeText(getBaseContext(), String.valueOf(flag), Toast.LENGTH_SHORT).show();
		}
	    }
	}

	// 开始手写
    @Override
    public void beginHandWrite() {
	// Starting to write ends any text selection in progress.
	editContent.stopTextSelectionMode();
    }

	// 放大或缩小完成
    @Override
    public void finishedZoom(final boolean isHtc) {
	// Ends a pinch zoom: removes the snapshot overlay, scales the text size by the overlay's
	// factor unless it would pass the size limits, restores the cursor, shows the new percentage
	// and frees the snapshot.
	goView_handWrite.isselect = true;
	
	// 移除编辑框上的截图
	framelayout.removeView(photoView);
	int textSize = (int) editContent.getTextSize();
	final float mtrx = getZoomImgMatrix();

	// New size is text size times factor, e.g. 30 * 1.5 = 45; a zoom past MAXTEXTSIZE or below
	// MINTEXTSIZE is refused with a toast.
	int textscale = (int) (textSize * mtrx);
	if (textSize >= DataUtil.MAXTEXTSIZE && textscale > textSize) {
	    Toast.makeText(context, "\u5df2\u7f29\u653e\u5230\u6700\u5927\u6bd4\u4f8b", Toast.LENGTH_SHORT).show();
	} else if (textSize <= DataUtil.MINTEXTSIZE && textscale < textSize) {
	    Toast.makeText(context, "\u5df2\u7f29\u653e\u5230\u6700\u5c0f\u6bd4\u4f8b", Toast.LENGTH_SHORT).show();
	} else {
	    goView_handWrite.matrix = mtrx;
	    try {
		editContent.zoom(mtrx); // 编辑框洁面放大缩小
		// The text can be shorter after zooming, so the saved cursor is clamped to its length.
		if (zmBgSelection < 0 || zmBgSelection > editContent.getText().length()) {
			zmBgSelection = editContent.getText().length();
		}
		editContent.setSelection(zmBgSelection);
	    } catch (Exception e) {
		e.printStackTrace();
		Toast.makeText(context, "\u5f88\u62b1\u6b49,\u653e\u5927\u7f29\u5c0f\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d\u7b14\u8bb0\u518d\u8bd5!", Toast.LENGTH_SHORT).show();
	    } finally {

		// Percentage of the default size, cut at the decimal point, e.g. factor 1.5 gives "150.0"
		// and shows "150%".
		float factor = editContent.getTextSize()/ editContent.getDefaulttextSize();
		String percentText = factor * 100 + "";
		Toast.makeText(NewDrawActivity.this, getResources().getString(R.string.draw_amplify_handwrite)+ percentText.substring(0, percentText.indexOf(".")) + "%",
				Toast.LENGTH_SHORT).show();
	    }
	    issuofangscrolly = true;
	    // Waits for the text to be laid out again before recomputing the scrollbar.
	    handlersuofangScrolly.postDelayed(mRunnablesuofangScrolly, 1);
	    
	    issuofang = false;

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
	// Starts a pinch zoom by capturing the frame as a bitmap and showing it in a PhotoImageView
	// that the gesture scales, and saves pending changes first. Errors, including out-of-memory
	// while copying the cache, are logged and leave the zoom without a snapshot.
	try {
	    isZooming = true;
	    editContent.stopTextSelectionMode();

	    zmBgSelection = editContent.getSelectionStart();// 记录当前光标

	    issuofang = true;// 放大
	    framelayout.setDrawingCacheEnabled(false);
	    framelayout.buildDrawingCache();
	    gestureCaptureBitmap =  Bitmap.createBitmap(framelayout
                        .getDrawingCache());

	    add2Editphotorelatelayout(gestureCaptureBitmap);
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
	    // Zoom steps act on the overlay only while a snapshot exists.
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

	private LoadingView loadingView = null;
	int maxtime = 0;
	/**
	 * Restores editTextScrolly once a layout pass has moved the text away from it. Polls every 10
	 * ms while the offset is unchanged and stops after 150 polls, about 1.5 s.
	 */
	Runnable mRunnableedittextScrolly = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			if (maxtime > 150) {
				maxtime = 0;
				handleredittextScrolly.removeCallbacks(mRunnableedittextScrolly);
			} else {

				if (editContent.getScrollY() == editTextScrolly) {
					handleredittextScrolly.postDelayed(
							mRunnableedittextScrolly, 10);
					maxtime++;
				} else {
					maxtime = 0;
					istuyaScrolly = true;
					handleredittextScrolly
							.removeCallbacks(mRunnableedittextScrolly);
					editContent.setScrollY(editTextScrolly);
				}
			}
		}
	};

	/**
	 * 缩放是否完成
	 */
	private boolean suofangscrolly = false;
	int maxtime_s = 0;
	/**
	 * Waits until the zoomed text has lines again, polling every 10 ms for up to 150 tries, then
	 * recomputes the scrollbar.
	 */
	Runnable mRunnablesuofangScrolly = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			suofangscrolly = true;
			if (maxtime_s > 150) {
				maxtime_s = 0;
				handlersuofangScrolly
						.removeCallbacks(mRunnablesuofangScrolly);
			} else {
				if (editContent.getLineCount() != 0) {
					suofangscrolly = false;
				}
				if (suofangscrolly) {
					handlersuofangScrolly.postDelayed(
							mRunnablesuofangScrolly, 10);
					maxtime_s++;
				} else {
					maxtime_s = 0;
					handlersuofangScrolly
							.removeCallbacks(mRunnablesuofangScrolly);
					checkScrolly(true);
				}
			}
		}
	};

	/**
	 * 延迟监听TuYa的y轴是否移止
	 */
	Handler handlertuyaScrolly = new Handler();
	int maxtime_y = 0;
	/**
	 * Polls while istuyaScrolly holds and the annotation offset still equals tuyaScrolly, for at
	 * most 150 runs; once either changes, all layers are resynced.
	 */
	Runnable mRunnabletuyaScrolly = new Runnable() {

		@Override
		public void run() {
			if (maxtime_y > 150) {
				maxtime_y = 0;
				handlertuyaScrolly.removeCallbacks(mRunnabletuyaScrolly);
			} else {

				if (tuya.getScrollY() != tuyaScrolly) {
					istuyaScrolly = false;
				}
				if (istuyaScrolly) {
					handlertuyaScrolly.postDelayed(mRunnabletuyaScrolly, 10);
					maxtime_y++;
				} else {
					maxtime_y = 0;
					istuyaScrolly = true;
					handlertuyaScrolly.removeCallbacks(mRunnabletuyaScrolly);
					viewChangeScroll();
				}
			}
		}
	};

	/**
	 * 延迟监听EditText的y轴是否移止
	 */
	Handler handlerScrolly = new Handler();
	int maxtime_m = 0;
	/**
	 * Polls while isScrolly holds and the text offset equals editTextScrolly; when either changes,
	 * or after 150 runs, viewChangeScroll resyncs the layers. Setting isScrolly false makes the
	 * next run resync at once.
	 */
	Runnable mRunnableScrolly = new Runnable() {

		@Override
		public void run() {
			if (maxtime_m > 150) {
				maxtime_m = 0;
				handlerScrolly.removeCallbacks(mRunnableScrolly);
			} else {

				if (editContent.getScrollY() != editTextScrolly) {
					isScrolly = false;
				}
				if (isScrolly) {
					handlerScrolly.postDelayed(mRunnableScrolly, 10);
					maxtime_m++;
				} else {
					maxtime_m = 0;
					isScrolly = true;
					handlerScrolly.removeCallbacks(mRunnableScrolly);
					viewChangeScroll();
				}
			}
		}
	};

	/**
	 * Recorder tick: shows the elapsed time in the floating label and shows the toast again while
	 * the dialog is hidden, since a toast disappears on its own.
	 */
	public AudioRecordView.addMyTextChange audiolistener = new AudioRecordView.addMyTextChange() {

		@Override
		public void change(String time) {
			try {
				audio_tv.setText(time);
				if (addRecord != null) {
					if (toast_audio != null) {
						if (!addRecord.isIsshowing()) {
							toast_audio.show();
						} else {
							audio_view.setVisibility(View.INVISIBLE);
						}
					}
				}
			} catch (NullPointerException e) {
				// views not ready yet; ignore this tick
			}
		}
	};

	/**
	 * Timer and task that keep the recording toast on screen, started by startTimerAudio and
	 * discarded by cancelTimerAudio.
	 */
	Timer t = null;
	TimerTask task = null;
	Handler handleraudio = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (addRecord != null) {
				if (toast_audio != null) {
					if (!addRecord.isIsshowing()) {
						toast_audio.show();
					} else {
						audio_view.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

	};

	/**
	 * Back on the recording dialog does not stop recording: it hides the dialog and shows the
	 * floating toast with its timer, and tapping audio_window_tv reopens the dialog.
	 */
	DialogInterface.OnKeyListener dialoglistener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				if (addRecord.isshowing) {
					if (addRecord != null) {
						createaudio();

						tvsetMargin();
						startTimerAudio();
						audio_window_tv.setVisibility(View.VISIBLE);
						addRecord.alert.cancel();
						addRecord.setIsshowing(false);
						toast_audio.show();
						audio_view.setVisibility(View.VISIBLE);
					}
					return true;
				}

			}
			return false;
		}
	};

	/*********** handler_0 Start *************/
	Handler generalHandler = new MyHandler(context) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd;
			switch (msg.what) {
			// Case 10: delete the reminder whose id is in obj, reload the list, and cancel its
			// alarm. The PendingIntent uses the numeric id as request code, matching how case 11
			// created it.
			case 10:
				String id = msg.obj.toString();
				boolean flag = reminderDao.deleteReminder(id);
				if (flag) {
					ReminderInfo info = new ReminderInfo();
					info.setNoteID(noteInfoId);
					reminderAdapter.reminderlist = reminderDao
							.getReminderList(info);
					reminderAdapter.notifyDataSetChanged();
					reminderList = reminderDao.getReminderList(info);
					reminderTipShowOrHide();

					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intentn = new Intent();
					intentn.setClass(context, ReminderReceiver.class);
					PendingIntent pi = PendingIntent.getBroadcast(context,
							Integer.parseInt(id), intentn,
							PendingIntent.FLAG_CANCEL_CURRENT);
					am.cancel(pi);
				}

				break;
			// Case 11 builds the id from the timestamp characters at 7 to 13, the day's second
			// digit plus hour, minute and second, so at most 7 digits fit an int; it doubles as
			// the alarm request code.
			case 11:// 新建提醒并设置闹钟
				bd = msg.getData();
				String content = bd.getString("content");
				String date = bd.getString("date");
				String time = bd.getString("time");
				Toast.makeText(context, date + "____" + time,
						Toast.LENGTH_LONG).show();
				Date date1 = new Date();
				SimpleDateFormat tempDate = new SimpleDateFormat("yyyyMMddHHmmss");
				String reminderId = tempDate.format(date1);
				int reminderIntId = Integer.parseInt(reminderId.substring(7, 14), 10);
				ReminderInfo remiInfo = new ReminderInfo();
				remiInfo.setReminderID(String.valueOf(reminderIntId));
				remiInfo.setReminderContent(content);
				remiInfo.setReminderTime(date + time);
				remiInfo.setUserID(loginUser.getUserID());
				remiInfo.setNoteID(noteInfoId);
				if (reminderDao.save(remiInfo)) {
					reminderList.add(remiInfo);
					reminderAdapter.reminderlist = reminderList;
					reminderAdapter.notifyDataSetChanged();
					reminderTipShowOrHide();
					contentischange = true;

					AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					Intent intentnew = new Intent();
					intentnew.setClass(context, ReminderReceiver.class);
					intentnew.putExtra("guid", String.valueOf(reminderIntId));
					PendingIntent pi = PendingIntent.getBroadcast(context,
							reminderIntId, intentnew,
							PendingIntent.FLAG_CANCEL_CURRENT);
					try {
						// Fires at the time parsed from date plus time by getTime's pattern.
						am.set(AlarmManager.RTC_WAKEUP, getTime(date + time), pi);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				break;
			// Case 20: an attachment was deleted; for a photo its image is also cleared from the
			// page.
			case 20:// 删除附件
				contentischange = true;
				attachmentTipsShowOrHide();

				bd = msg.getData();
				String type = bd.getString("type");
				String path = bd.getString("path");
				if ("2".equals(type)) {
					DelPhotoBySya(path, null);
				}
				break;
			// Case 21: an attachment was renamed; a photo's image is pointed at the new path.
			case 21:// 更换附件
				contentischange = true;
				bd = msg.getData();
				String oldpath = bd.getString("oldpath");
				String newpath = bd.getString("newpath");
				String type1 = bd.getString("type");
				if ("2".equals(type1)) {
					DelPhotoBySya(oldpath, newpath);
				}
				break;
			// Case 30: handwriting style dialog result. Colour, model and stroke width take effect
			// at once, the model is persisted, and usage is recorded only when the model changed.
			case 30:
				bd = msg.getData();
				pos_color = bd.getInt("color");
				pos_model = bd.getInt("model");
				cuxi = bd.getInt("cuxi");

				svg_paintcolor = DataUtil.NOTE_COLOR[pos_color];
				svg_writemodel = DataUtil.WRITE_MODEL[pos_model];
				goView_handWrite.setGestureStrokeWidth(cuxi);

				SharedPreferences.Editor editor = spSC.edit();

				int oldHandWriteModel = spSC.getInt(
						StaticUtil.SETTINGS_HANDWRITENUM, 2);
				if (oldHandWriteModel != pos_model) {// 如果现在的手写和以前的手写进行比较，如果不相等 那么就new 一个新的手写模式
					usedCount = new UsedCount();
					usedCount.setUserID(loginUser.getUserID());
					usedCount.setPhoneIdentify(getPhoneIdentity());
					if (pos_model == 0) {
						usedCount
								.setFuncName(StaticUtil.USED_HANDWRITINGMODE_FOURGRIDS);
					} else if (pos_model == 1) {
						usedCount
								.setFuncName(StaticUtil.USED_HANDWRITINGMODE_NINEGRIDS);
					} else if (pos_model == 2) {
						usedCount
								.setFuncName(StaticUtil.USED_HANDWRITINGMODE_ALLSCREEN);
					} else if (pos_model == 3) {
						usedCount
								.setFuncName(StaticUtil.USED_HANDWRITINGMODE_THREELINE);
					}
					getUsedCountDao(NewDrawActivity.this).addOrUpdate(
							usedCount, false);
				}
				editor.putInt(StaticUtil.SETTINGS_HANDWRITENUM, pos_model);
				editor.commit();

				goView_handWrite.setGestureNum(pos_model);
				goView_handWrite.invalidate();
				break;
			// Case 40: recording dialog result. "1" means finished: a named file becomes an audio
			// attachment and the floating indicator and its timer are removed; "2" means hidden
			// while recording: the floating indicator takes over.
			case 40:
				contentischange = true;
				bd = msg.getData();
				String type2 = bd.getString("type");
				if (type2.equals("1")) {

					String audioname = bd.getString("audioname");
					if (audioname == null || "".equals(audioname)) {

					} else {
						AttachmentModel model = new AttachmentModel(audioname,
								audiopath + audioname, ATTACHMENT_TYPE_AUDIO,
								null);
						attachmentlist.add(model);

						adapt_attachment.attachmentlist = attachmentlist;
						adapt_attachment.notifyDataSetChanged();
						attachmentTipsShowOrHide();
					}

					addRecord = null;
					audio_window_tv.setVisibility(View.INVISIBLE);
					if (toast_audio != null) {
						toast_audio.cancel();
						toast_audio = null;
					}
					cancelTimerAudio();
				} else if (type2.equals("2")) {
					createaudio();
					tvsetMargin();
					startTimerAudio();
					audio_window_tv.setVisibility(View.VISIBLE);
					toast_audio.show();
					audio_view.setVisibility(View.VISIBLE);
				}
				break;
			// Case 50: tag dialog result. The tag at pos is reused if its name matches, otherwise
			// an existing tag with that name, otherwise a new one is created; only success marks
			// the page changed.
			case 50:
				bd = msg.getData();
				String temp = bd.getString("content");
				String tagM = temp.trim();
				int pos = bd.getInt("pos");
				Tag tag = null;
				if (tags != null && tags.size() > pos) {
					tag = tags.get(pos);
				}
				boolean flag1 = false;
				if (tag != null && tag.getTagName() != null
						&& tag.getTagName().equals(tagM)) {
					flag1 = tagDao.updateTags(tag, editList);
				} else {
					tag = tagDao.getTagByName(tagM);
					if (tag != null) {
						flag1 = tagDao.updateTags(tag, editList);
					} else {
						Tag tag1 = new Tag();
						tag1.setTagName(tagM);
						tag1.setUserID(loginUser.getUserID());
						clicknum(StaticUtil.USED_TAG_NEWTAG);
						flag1 = tagDao.addTags(tag1, editList);
					}
				}
				if (flag1) {
					clicknum(StaticUtil.USED_TAG_BIAOJITAG);
					contentischange = true;
					Toast.makeText(context,
							getResources().getString(R.string.set_tagsuccess),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 60:
				showJianpan(editContent);
				break;
			// Case 100: the loader hands over either an SVG glyph with its bitmap or a string to
			// insert.
			case 100:
				if (msg.arg1 == DataUtil.LOAD_NOTE_CONTENT_SVG) {
					Bundle bundle = msg.getData();
					if (bundle != null) {
						editContent.insertBitmap(bundle.getParcelable("bitmap"),
								bundle.getString("svg"));
					}
				} else if (msg.arg1 == DataUtil.LOAD_NOTE_CONTENT_STR) {
					Bundle bundle = msg.getData();
					if (bundle != null && bundle.getString("str") != null) {
						editContent.insertStrIntoEditText(bundle.getString("str"));
					}
				}
				break;
			case 110:
				getpb();
				showPbText("正在加载笔记信息...");
				break;
			case 111:
				dispb();
				break;
			case 650:
				xianyin.setVisibility(View.VISIBLE);
				xianyin.setVisibility(View.GONE);
				break;
			case 660:
				// Case 660: inserts keyboard text at the cursor on a thread, then posts 670 with
				// the position just after it, e.g. cursor 10 and 3 characters give 13.
				if (msg.getData() != null) {
					final CharSequence contentInsert;
					contentInsert = msg.getData().getCharSequence(
								"contentInsert");
					Thread insertThread = new Thread() {
						@Override
						public void run() {
							super.run();
							contentischange = true;
							int jianpanIndex = editContent
									.getSelectionStart();
							editContent.insertIntoEditText(
									editContent.getWord(contentInsert
											.toString()), jianpanIndex);
							editContent.setCursorVisible(false);
							Selection.removeSelection(editContent
									.getEditableText());
							Message msg = Message.obtain();
							msg.what = 670;
							msg.arg1 = contentInsert.length() + jianpanIndex;
							generalHandler.sendMessageDelayed(msg, 1);
						}
					};
					insertThread.setDaemon(true);
					insertThread.start();
				}
				break;
			// Case 670: places the cursor at arg1 (a negative result means the end), resyncs the
			// image and annotation layers unless zooming, and recounts.
			case 670:
				contentischange = true;
				xianyin.setVisibility(View.VISIBLE);
				xianyin.setVisibility(View.GONE);
				int selection = editContent
						.caculateselectionPostion(msg.arg1);
				if (selection < 0) {
					Selection.setSelection(editContent.getText(),
							editContent.getText().length());
				} else {
					Selection.setSelection(editContent.getText(),
							selection);
				}
				editContent.requestFocus();
				if (!issuofang) {
					editTextScrolly = editContent.getScrollY();
					frame_img.setScrollY(editTextScrolly);
					tuya.setScrollY(editTextScrolly);
					isScrolly = false;
					checkScrolly(false);
				}

				int totalcount3 = editContent.calContentCount(editContent.getText().toString());
				int shouXie3 = editContent.calShouXieCount(editContent.getText().toString());

				Message msgMessage3 = Message.obtain();
				msgMessage3.arg1 = totalcount3;
				msgMessage3.arg2 = shouXie3;
				msgMessage3.what = 1000;
				generalHandler.sendMessage(msgMessage3);
				break;
			// Case 700: appends text shared into a new page character by character through
			// getWord, then recounts.
			case 700:// 加载要分享过来的数据
				if (shareTextToNew != null && !shareTextToNew.equals("")) {
					SpannableStringBuilder spsbFenXiang = new SpannableStringBuilder();
					char[] charStr = shareTextToNew.toCharArray();
					for (int j = 0; j < charStr.length; j++) {
						spsbFenXiang.append(editContent.getWord(Character
								.valueOf(charStr[j]).toString()));
					}
					editContent.insertIntoEditText(spsbFenXiang, editContent
							.getText().length());
					contentischange = true;
				}

				// 加载完成之后 .计算一下内容的字数
				int totalcount4 = editContent.calContentCount(editContent.getText().toString());
				int shouXie4 = editContent.calShouXieCount(editContent.getText().toString());

				Message msgMessage4 = Message.obtain();
				msgMessage4.arg1 = totalcount4;
				msgMessage4.arg2 = shouXie4;
				msgMessage4.what = 1000;
				generalHandler.sendMessage(msgMessage4);
				break;
			// Case 800: posted when a delete thread ends; places the cursor at the delete point
			// and allows the next delete.
			case 800:
				xianyin.setVisibility(View.VISIBLE);
				xianyin.setVisibility(View.GONE);
				int selectionposition = editContent.caculateselectionPostion(msg.arg1);
				editContent.setSelection(selectionposition);
				editContent.requestFocus();
				isFinishedDel = true;
				isDel = false;
				// 计算完回退的字数的字数

				int totalcount2 = editContent.calContentCount(editContent.getText().toString());
				int shouXie2 = editContent.calShouXieCount(editContent.getText().toString());

				Message msgMessage2 = Message.obtain();
				msgMessage2.arg1 = totalcount2;
				msgMessage2.arg2 = shouXie2;
				msgMessage2.what = 1000;
				generalHandler.sendMessage(msgMessage2);
				break;
			case 900:
				Toast.makeText(context, "粘贴的内容过多,请重新复制!", Toast.LENGTH_SHORT)
						.show();
				break;
			case 980:
				Toast.makeText(context, "此页文本内容已经满了!", Toast.LENGTH_SHORT)
						.show();
				break;
			// Case 1000: arg1 is the total and arg2 the handwritten count; save stores both, and
			// over 1500 the page-full toast is shown.
			case 1000:
				if (msg.arg1 > 1500) {
					Toast.makeText(context, "此页文本内容已经满了!", Toast.LENGTH_SHORT)
							.show();
				}
				textCountSt = msg.arg1;
				shouXieCount = msg.arg2;
				break;
			// Case 1500: a delete request, ignored while the title has focus or an image is being
			// edited.
			case 1500:
				if (!istitle && !editpic) {
					delKey();
				}
				break;
			}
		}
	};
	/*********** handler_0 end *************/

	/*********** 添加附件 ************/
	Handler addAttachmentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos = msg.what;
			if (pos >= 0 && pos <= 3) {
				editTextScrolly = editContent.getScrollY();
			}
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			switch (pos) {
			case 0:
				intent.setType("image/*");
				startActivityForResult(intent, 3);
				break;
			case 1:
				intent.setType("audio/*");
				startActivityForResult(intent, 4);
				break;
			case 2:
				intent.setType("video/*");
				startActivityForResult(intent, 5);
				break;
			case 3:
				Intent it = new Intent();
				it.setClass(context, FileManagementActivity.class);
				startActivityForResult(it, 6);
				break;
			}
		}
	};

	/**
	 * Choice for text shared into the app: 0 appends it to this page, 1 lets the user pick a
	 * notebook and then a page.
	 */
	Handler fromShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 将分享的文字插入到笔记末尾
				if (shareText != null && !shareText.equals("")) {
					SpannableStringBuilder spsbFenXiang = new SpannableStringBuilder();
					char[] charStr = shareText.toCharArray();
					for (int j = 0; j < charStr.length; j++) {
						spsbFenXiang.append(editContent.getWord(Character.valueOf(charStr[j]).toString()));
					}
					editContent.insertIntoEditText(spsbFenXiang, editContent.getText().length());
					contentischange = true;

					int totalcount = editContent.calContentCount(editContent.getText().toString());
					int shouXie = editContent.calShouXieCount(editContent.getText().toString());
					Message msgMessage = Message.obtain();
					msgMessage.arg1 = totalcount;
					msgMessage.arg2 = shouXie;
					msgMessage.what = 1000;
					generalHandler.sendMessage(msgMessage);
				}
			} else if (msg.what == 1) {
				// 选择要移动到的笔记本
				noteBooks = noteBookDao.getNoteBookList(loginUser);
				String[] names = getNoteNames();
				ListView2Dialog lvDialog = new ListView2Dialog(context,
						getResources().getString(R.string.noteinfo_move), names, 0, showNoteInfoHandler);
				lvDialog.showDialog();
			}
		}
	};

	/**
	 * Notebook chosen for shared text: its pages are offered, or, if it has none, a new page is
	 * opened in it carrying the text and this page closes.
	 */
	Handler showNoteInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int chosePos = msg.what;
			NoteBook shareNoteBook = noteBooks.get(chosePos);
			NoteInfo info = new NoteInfo();
			info.setNoteBookID(shareNoteBook.getNoteBookID());
			noteInfos = noteInfoDao.getNoteInfoList(info);
			if (noteInfos != null && noteInfos.size() > 0) {
				ListView2Dialog shareToDialog = new ListView2Dialog(context, shareNoteBook.getNoteBookName(),
						getNoteInfoNames(noteInfos), 0, shareToInfoHandler);
				shareToDialog.showDialog();
			} else {
				Intent intent = new Intent(context, NewDrawActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNew", true);
				bundle.putString("type", "");
				bundle.putString("noteBookId", shareNoteBook.getNoteBookID()); // 分享到这个笔记本
				bundle.putInt("subCurSynVer", shareNoteBook.getSubCurSynVer());
				bundle.putBoolean("isopenselect", false);
				bundle.putBoolean("islist", true);
				bundle.putString("shareTextToNew", shareText);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}

	};

	/**
	 * Opens the chosen page with the shared text, which loadNoteBianLi appends after loading, and
	 * closes this page.
	 */
	Handler shareToInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int chosePos = msg.what;
			NoteInfo shareToNoteInfo = noteInfos.get(chosePos);
			Intent intent = new Intent(context, NewDrawActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNew", false);
			bundle.putString("noteBookId", shareToNoteInfo.getNoteBookID()); // 分享到这个笔记本
			bundle.putString("noteInfoId", shareToNoteInfo.getNoteID());
			bundle.putInt("subCurSynVer", shareToNoteInfo.getCurSynVer());
			bundle.putBoolean("isopenselect", false);
			bundle.putBoolean("islist", true);
			bundle.putString("shareTextToNew", shareText);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	};

	List<TranslationInfo> translationInfoList = new ArrayList<>();

	int len = 0;
	int end = 0;
	int mydel = 0;

	private String tempCopyContent = null;

	private String caozupType = "copy";
	private boolean isCopy = true;

	/**
	 * Target notebook for copy-to or cut-to. Its pages other than this one are listed; if there
	 * are none, SaveNote.saveNewPage creates one so there is always a target.
	 */
	Handler showNoteBooksHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String title = getResources().getString(R.string.copyto_noteinfo);
			if (caozupType.equals("cut")) {
				title = getResources().getString(R.string.cutto_noteinfo);
			}

			NoteBook noteBook = noteBooks.get(msg.what);
			NoteInfo info = new NoteInfo();
			info.setNoteBookID(noteBook.getNoteBookID());
			info.setNoteID(noteInfoId); // 不显示当前笔记

			noteInfos = noteInfoDao.getNoteInfoList(info, true);
			if (noteInfos == null || noteInfos.size() <= 0) {
				if (noteInfos == null) {
					noteInfos = new ArrayList<>();
				}
				NoteInfo noteInfo = SaveNote.saveNewPage(context, noteBook, userid, screenWidth, screenHeight,
						getTheViewHeight());
				noteInfos.add(noteInfo);
			}

			ListView2Dialog copyToDialog = new ListView2Dialog(context, title, getNoteInfoNames(noteInfos), 0,
					showInfoHandler);
			copyToDialog.showDialog();

		}

	};

	/**
	 * Target page chosen: the selection, in forward order, is copied, and a cut also removes it
	 * here. The target's word count grows by the counted units, and the glyph bitmap tables are
	 * passed along so handwriting can be rebuilt there.
	 */
	Handler showInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 复制内容粘贴到选中笔记
			int copystart = editContent.getSelectionStart();
			int copyend = editContent.getSelectionEnd();
			if (copystart > copyend) {
				int temp = copystart;
				copystart = copyend;
				copyend = temp;
			}
			String copyContent = editContent.getText().subSequence(copystart, copyend).toString();

			// 如果是剪切操作
			if (caozupType.equals("cut")) {
				editContent.getText().delete(copystart, copyend);
			}

			NoteInfo toNoteInfo = noteInfos.get(msg.what);
			int wordCount = toNoteInfo.getWordCount();
			toNoteInfo.setWordCount(wordCount + editContent.calContentCount(copyContent));

			boolean isok = SaveNote.saveToOtherNote(NewDrawActivity.this, toNoteInfo, editContent.bitmapTables,
					copyContent);
			if (isok) {
				if (caozupType.equals("cut")) {
					Toast.makeText(context, getResources().getString(R.string.cutto_success), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, getResources().getString(R.string.copyto_success), Toast.LENGTH_SHORT)
							.show();
				}
			}

		}

	};

	/**
	 * Number of recognition results still awaited, a flag cleared by any failure, and results
	 * keyed by glyph.
	 */
	int translationSize = 0;
	boolean translationFlag = true;
	Hashtable<String, String> translationStr = new Hashtable<>();

	/**
	 * Counts down one per recognition reply; when the last arrives transationStr shows the result
	 * or the failure.
	 */
	Handler hwrHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 转码失败
				translationFlag = false;
			} else if (msg.what == 1) {
				// 转码成功
				Bundle bundle = msg.getData();
				String key = bundle.getString("key");
				String resultStr = bundle.getString("resultStr");
				translationStr.put(key, resultStr);
			}

			translationSize--;
			if (translationSize == 0) {
				transationStr();
			}
		}

	};

	/**
	 * save can run on the autosave thread; posting the title here applies it on the UI thread,
	 * where this handler was created.
	 */
	Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String titleStr = msg.obj.toString();
			draw_title.setText(titleStr);
		}
	};

	/**
	 * Posts toasts from save, which can run off the UI thread.
	 */
	Handler showHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgStr = msg.obj.toString();
			Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Builds the page. The order is needed: spSC before initWidget, which reads the handwriting
	 * model; screen size and DAOs before getBundleData, which computes last_scale and loads the
	 * row; getBundleData before initPop, whose reminder and attachment pops need noteInfoId and
	 * the attachment list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.draw);
		context = this;
		application = (WelApplication) getApplication();
		// 添加activity到栈
		application.addActivityToStack(context);
		isSave = true;

		// Without mounted storage nothing can be loaded or saved, so the page closes.
		if (!checkSdCard()) {
			finish();
			return;
		}

		sp = getSharedPreferences("user", 0);
		spSC = getSharedPreferences(StaticUtil.SCREEN_SP, 0);

		isSyning = sp.getBoolean("is_syning", false);
		// While a sync runs the page does not open; isSyncClose tells onDestroy that the widgets
		// were never built.
		if (isSyning) {
			Toast.makeText(context, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
			isSyncClose = true;
			context.finish();
			return;
		} else {
			initWidget();
			addListenerToWgt();
			addEditTextListener();
			initDrawRelated();
			initFocus();
			getDisplayParaAndOther();
			initSqlDao();
			getBundleData();
			addLongClick();
			addlistener();
			initPop();

			initTimer();
		}

		User user = new User();
		user.setUserID(loginUser.getUserID());
		noteBookss = shareDao.getShareNoteBook(user);
		adapter = new ShareToAdapter(this, noteBookss);
	}

	/**
	 * 检测SD卡是否存在
	 */
	private boolean checkSdCard() {
		boolean flag = true;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			flag = false;
			checksdcardok = false;
			Toast.makeText(this, "SD卡存在异常,请检查", Toast.LENGTH_SHORT).show();
		}

		return flag;
	}

	/**
	 * 按设置的间隔定时自动保存
	 */
	private void initTimer() {
		// Autosaves every interval minutes from the screen preferences, e.g. 5 sleeps 300000 ms; 0
		// disables it. A cycle is skipped while loading, deleting, pasting or other operations
		// run, and the loop ends once isSave is false.
		final SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		final int saveTime = sp.getInt(StaticUtil.SETTINGS_SAVETIME, 0);

		if (saveTime > 0) {
			timerThread = new Thread() {
				@Override
				public void run() {
					while (isSave) {
						try {
							Thread.sleep(saveTime * 60 * 1000);
							if (iscaozuo) {
								continue;
							}
							if (isnote_load) {
								continue;
							}

							if (isDel) {
								continue;
							}
							if (isZhanTie) {
								continue;
							}

							if (isDeleteNote) {
								continue;
							}
							
							save(false);

						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
						}
					}
				}
			};
			timerThread.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * When the system restores the page with text already present, the text is cleared and the
	 * page is reopened from the note id SaveNote recorded, then this instance finishes.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (editContent != null) {
			if (editContent.getText().length() > 0) {
				editContent.setText(""); // 清除全部内容

				String noteInfoId = SaveNote.getNoteInfoId(context);
				if (noteInfoId != null && !noteInfoId.equals("")) {

					NoteInfo noteInfo = noteInfoDao.getNoteInfoById(noteInfoId);

					// 重新加载笔记
					Intent intent = new Intent(context, NewDrawActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isNew", false);
					bundle.putString("noteBookId", noteInfo.getNoteBookID());
					bundle.putString("noteInfoId", noteInfo.getNoteID());
					bundle.putInt("subCurSynVer", noteInfo.getCurSynVer());
					bundle.putBoolean("islist", true);
					bundle.putBoolean("isopenselect", false);
					intent.putExtras(bundle);
					startActivity(intent);
					context.finish();
				}
			}
		}
	}

	/**
	 * Checks the launching intent for shared text, and brings back the recording indicator and its
	 * timer if recording continues with the dialog hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		getFromShare();

		if (toast_audio != null) {
			if (addRecord != null) {
				if (!addRecord.isIsshowing()) {
					toast_audio.show();
					audio_view.setVisibility(View.VISIBLE);
					startTimerAudio();
				}
			}
		}
	}

	/**
	 * Saves on pause unless an external capture or picker is pending or the page was deleted; in
	 * those cases it only keeps the text scroll to be restored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!checksdcardok) {
			return;
		}

		if (toast_audio != null) {
			if (addRecord != null) {
				if (!addRecord.isIsshowing()) {
					audio_view.setVisibility(View.INVISIBLE);
					cancelTimerAudio();
				}
			}
		}

		if ((media_type.length() == 0) && !isDeleteNote) {
			save(false);
		} else {
			editTextScrolly = editContent.getScrollY();
			handleredittextScrolly.postDelayed(mRunnableedittextScrolly, 1);
		}
	}

	/**
	 * Releases what the page holds: annotation layer, recording toast, glyph bitmap tables,
	 * gesture view and the clipboard entry, then removes the activity from the application stack.
	 * Exceptions are logged so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (checksdcardok) {
				// 关闭手绘部分
				if (!isSyncClose) {
					tuya.onClose();
				}

				if (toast_audio != null) {
					toast_audio.cancel();
					toast_audio = null;
				}

				if (isfinish) {
					isSave = false;
				}

				if (editContent != null) {
					if (editContent.bitmapTables != null && editContent.bitmapTables.size() > 0
							&& !editContent.bitmapTables.isEmpty()) {
						editContent.bitmapTables.clear();
						editContent.bitmapTables = null;
					}

					if (editContent.tempbitmapTables != null && editContent.tempbitmapTables.size() > 0
							&& !editContent.tempbitmapTables.isEmpty()) {
						editContent.tempbitmapTables.clear();
						editContent.tempbitmapTables = null;
					}
				}

				if (goView_handWrite != null) {
					goView_handWrite.destroy();
					goView_handWrite = null;
				}
			}

			if (cm != null) {
				if (cm.hasPrimaryClip()) {
					cm.setPrimaryClip(null);
					cm = null;
				}
			}

			if (loadBiJiThread != null) {
				loadBiJiThread = null;
			}

			editContent.ClearShowBitMaps();
			application.finishActivity(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	
	/**
	 * Binds the layout views and starts the three scrollbars hidden; the handwriting model is read
	 * from the screen preferences, with 2 as default.
	 */
	private void initWidget() {
		pb(this);
		
		framelayout = (RelativeLayout) findViewById(R.id.framelayout);
		goView_handWrite = (HandWriteGestrueView) findViewById(R.id.gesture);
		tuya = (TuYa) findViewById(R.id.tuya);
		editContent = (MyNote) findViewById(R.id.editcontent);
		frame_img = (RelativeLayout) findViewById(R.id.frame_img);
		frame_photo = (RelativeLayout) findViewById(R.id.frame_photo);
		
		note_bottom_tuya_ll = (LinearLayout) findViewById(R.id.note_bottom_tuya_ll);
		note_bottom_shouxie_ll = (LinearLayout) findViewById(R.id.note_bottom_shouxie_ll);
		
		note_bottom_del = (TextView) findViewById(R.id.note_bottom_del);
		note_bottom_pen = (TextView) findViewById(R.id.note_bottom_pen);
		note_bottom_font = (TextView) findViewById(R.id.note_bottom_font);
		note_bottom_enter = (TextView) findViewById(R.id.note_bottom_enter);
		note_bottom_space = (TextView) findViewById(R.id.note_bottom_space);
		note_bottom_more = (TextView) findViewById(R.id.note_bottom_more);
		
		note_bottom_tuya = (TextView) findViewById(R.id.note_bottom_tuya);
		note_bottom_huabi = (TextView) findViewById(R.id.note_bottom_huabi);
		note_bottom_chexiao = (TextView) findViewById(R.id.note_bottom_chexiao);
		note_bottom_huifu = (TextView) findViewById(R.id.note_bottom_huifu);
		note_bottom_qingkong = (TextView) findViewById(R.id.note_bottom_qingkong);
		note_bottom_tiaoseban = (TextView) findViewById(R.id.note_bottom_tiaoseban);
		
		goback = (TextView) findViewById(R.id.goback);
		tv_bookname = (MarqueeText) findViewById(R.id.tv_bookname);
		note_head_add = (TextView) findViewById(R.id.note_head_add);
		note_head_share = (TextView) findViewById(R.id.note_head_share);
		note_head_open = (TextView) findViewById(R.id.note_head_open);
		draw_title = (EditText) findViewById(R.id.draw_title);
		tv_pre = (TextView) findViewById(R.id.tv_pre);
		tv_pagenum = (TextView) findViewById(R.id.tv_pagenum);
		tv_next = (TextView) findViewById(R.id.tv_next);
		tv_add = (TextView) findViewById(R.id.tv_add);
		audio_window_tv = (TextView) findViewById(R.id.audio_window_tv);
		audio_window_tv.setVisibility(View.INVISIBLE);

		note_scrollbar = (TextView) findViewById(R.id.note_scrollbar);
		tuya_vertical_scrollbar = (TextView) findViewById(R.id.tuya_vertical_scrollbar);
		tuya_horizontal_scrollbar = (TextView) findViewById(R.id.tuya_horizontal_scrollbar);
		note_scrollbar.setVisibility(View.INVISIBLE);
		tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
		tuya_horizontal_scrollbar.setVisibility(View.INVISIBLE);
		
		goView_handWrite.setGestureStrokeWidth(cuxi);
		svg_paintcolor = DataUtil.NOTE_COLOR[0];
		
		pos_model = spSC.getInt(StaticUtil.SETTINGS_HANDWRITENUM, 2);
		svg_writemodel = DataUtil.WRITE_MODEL[pos_model];

		xianyin = (TextView) findViewById(R.id.xianyin);
	}

	private void addListenerToWgt() {

		// The handwriting view gets the line height to size its input, and its finished strokes
		// arrive in mHandWriteGestrueViewListener.
		goView_handWrite.AddHandWriteGestrueViewListener(mHandWriteGestrueViewListener, editContent.getLineHeight());
		tuya.addTuYaViewChangeListener(tuyaViewChangeListener);
		
		note_bottom_pen.setOnClickListener(this);
		note_bottom_del.setOnClickListener(this);
		note_bottom_font.setOnClickListener(this);
		note_bottom_enter.setOnClickListener(this);
		note_bottom_space.setOnClickListener(this);
		note_bottom_more.setOnClickListener(this);
		
		note_bottom_tuya.setOnClickListener(this);
		note_bottom_huabi.setOnClickListener(this);
		note_bottom_chexiao.setOnClickListener(this);
		note_bottom_huifu.setOnClickListener(this);
		note_bottom_qingkong.setOnClickListener(this);
		note_bottom_tiaoseban.setOnClickListener(this);
		
		goback.setOnClickListener(this);
		note_head_open.setOnClickListener(this);
		note_head_add.setOnClickListener(this);
		note_head_share.setOnClickListener(this);
		tv_pre.setOnClickListener(this);
		tv_next.setOnClickListener(this);
		tv_add.setOnClickListener(this);
		draw_title.setOnFocusChangeListener(titleFousChangeListener);
		editContent.addNoteViewListener(this);
		
		note_scrollbar.setClickable(true);
		tuya_vertical_scrollbar.setClickable(true);
		tuya_horizontal_scrollbar.setClickable(true);
		note_scrollbar.setOnTouchListener(this);
		tuya_vertical_scrollbar.setOnTouchListener(this);
		tuya_horizontal_scrollbar.setOnTouchListener(this);
		
		audio_window_tv.setOnClickListener(this);
		editContent.setLongClickable(true);
		// MyNote posts its own messages (loads, deletes, counts) to generalHandler.
		editContent.setHandler(generalHandler);

	}
	//手势事件
	private void addlistener() {
		
		// Taps on the handwriting overlay go to the gesture detector built in addLongClick.
		goView_handWrite.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		// On the annotation layer two-pointer touches drive the pinch zoom and single touches go
		// to the gesture detector.
		tuya.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //判断是否有两个点在屏幕上
                if (event.getPointerCount() == 2)
                    return mScaleGestureDetector.onTouchEvent(event);
                return mGestureDetector.onTouchEvent(event);
            }
        });
		mScaleGestureDetector = new ScaleGestureDetector(this, 
			new ScaleGestureDetector.OnScaleGestureListener() {
			//缩放手势事件结束
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if(methodstate == 2){ //methodstate=2是涂鸦模式的时候
					String scale = ""+(int)(tuyascaleing * 100);
    				Toast.makeText(NewDrawActivity.this, 
    					getResources().getString(R.string.fangdabeishu)+scale+"%", 
    					Toast.LENGTH_SHORT).show();
				}
			}
			//缩放手势事件开始
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if(methodstate == 2){
					tuyascale = tuya.getTuYaScale();
					tuya.setIsScale(true);
				}
				return true;
			}
			//缩放手势事件中
			@SuppressLint("NewApi")
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling only applies in annotation mode. Growing (new scale at least the current
				// one) always passes; shrinking is refused while the vertical bar sits at the
				// bottom or the layer is scrolled further right than the smaller scale allows.
				if(methodstate == 2){
					float scale = detector.getScaleFactor();
					//这一串的意思就是：【已经缩小之后继续缩小】或者【已经缩小到底部再继续下拉】的时候，不能再使tuyascafeing变小了
					// 下面的条件意思是，当有垂直滚动条&&正在下拉&&已比最小还要小了
					if((tuya_vertical_scrollbar.getVisibility()!=View.VISIBLE||
							tuya_vertical_scrollbar.getBottom()<editTextHeight||
							(tuyascale * scale)>=tuyascaleing)&&
							//或者正在水平拉&&已经缩小到看不见非底部了，即拉到最右边了
					   (tuya.getScrollX()<=((screenWidth * tuyascaleing) - screenWidth)||
							(tuyascale * scale)>=tuyascaleing)){
						//tuyascaleing是一直变化的tuyascale*scale
						tuyascaleing = tuyascale * scale;
						// Values outside 1 to 3 are clamped but not applied, e.g. 2.5 * 1.4 = 3.5
						// becomes 3.
						if(tuyascaleing >= 1 && tuyascaleing <= 3){
							tuya.setTuYaScale(tuyascaleing);
							editContent.setScale(tuyascaleing);
							tuya.invalidate();
							editContent.invalidate();
							showimg();
						}else{
							if(tuyascaleing < 1) tuyascaleing = 1;
							if(tuyascaleing > 3) tuyascaleing = 3;
						}
						lasttuyascale = tuyascaleing;
						
						// Back at 1x the horizontal bar goes; the vertical bar stays only if
						// content and view heights differ by 8 px or more.
						if(tuyascaleing == 1){
							tuyaHorizontalScrollyChange(false);
							int hh = getTheViewHeight();
							if(Math.abs(hh - editTextHeight) < 8){ //hh与editTextHeight相差不过8像素，则为一样的，如果相差过8，则scrollbar可知
								tuyaScrollyChange(false);
							}else{//相差过8，则从会scrollbar可知
								tuyaScrollyChange(true);
							}
						}else{
							tuyaScrollyChange(true);
							tuyaHorizontalScrollyChange(true);
						}
						// A visible vertical bar is resized to the new scaled content height.
						if(tuyaScrollybarisshow==true){
							tuyaviewheight = tuya.getDrawHeight();
							tuyaScrollyChange(tuyaviewheight);
							tuyaHorizontalScrollyChange();
						}
					}
				}
				return false;
			}
		});	
	}
	//涂鸦需要的cavans以及库的初始化
	private void initDrawRelated(){
		//用于保存图片路径
		imgpath_map = new Hashtable<Integer, DrawImg>();
		bitmap_list_soft = new Hashtable<Integer, SoftReference<Bitmap>>();
		drawutil = new DrawUtil(NewDrawActivity.this);
	}

	private void initPop() {
		initModelPop();
		initMorePop();
		initThemePop();
		initOpenPop();
		initAddPop();
		initAttachmentPop();
		initReminderPop();
	}

	/**
	 * The user DAO is set up before the login user is read, and the DAOs before getBundleData
	 * queries them.
	 */
	private void initSqlDao() {
		SetUserDao(context);
		this.loginUser = getLoginUser();
		this.reminderDao = new ReminderDao(context);
		this.noteBookDao = new NoteBookDao(context);
		this.noteInfoDao = new NoteInfoDao(context);
		this.tagDao = new TagDao(this);
		this.groupInfoDao = new GroupInfoDao(context);
		this.contactDao = new ContactsDao (context);
		this.shareDao = new ShareDao (context); 
	}
	 
	private void initFocus() {
		draw_title.clearFocus();
		editContent.setFocusable(true);
		editContent.setFocusableInTouchMode(true);
		editContent.requestFocus();
	}
	//路径的布置,autio为音频，video为视频，photo为相片，other为其它
	private void initPath(){
		
		noteinfopath = FilePaths.NOTE + File.separator + userid + File.separator + 
		(noteBookId == null ? "" : noteBookId) + File.separator + noteInfoId + File.separator;
		
		audiopath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "audio" + File.separator;
		videopath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "video" + File.separator;
		photopath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "photo" + File.separator;
		otherpath = FilePaths.NOTE + File.separator + userid + File.separator + ((noteBookId == null ? "" : noteBookId )) +
				File.separator + noteInfoId + File.separator + "other" + File.separator;
	}

	/**
	 * Decides what page to show. A text share or a VIEW intent makes a new page in the default
	 * notebook; otherwise the extras say whether it is new, the notebook, the page id and where
	 * back leads. Without extras nothing is set up.
	 */
	private void getBundleData() {
		
		Bundle bd = getIntent().getExtras();

		SharedPreferences sp = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// Only login and registration write user_id, so the guest falls back to the logged-in user.
		userid = sp.getString("user_id", getLoginUser().getUserID());

		if (bd != null) {
			Intent intent = getIntent();
			String action = intent.getAction();
			String actionType = intent.getType();
			if (Intent.ACTION_SEND.equals(action)
					&& ("text/plain".equals(actionType) || "text/*"
							.equals(actionType))) {
				NoteBook noteBook = noteBookDao.getNoteBookByName(
						getResources().getString(R.string.RecordBookUtil_default),loginUser.getUserID());
				isnew = true;
				islist = false;
				isopenselect = true;
				type = "";

				noteBookId = noteBook.getNoteBookID();
				subCurSynVer = noteBook.getSubCurSynVer();
				noteBookName = noteBook.getNoteBookName();
			} else if (Intent.ACTION_VIEW.equals(action)) {
				NoteBook noteBook = noteBookDao.getNoteBookByName(
						getResources().getString(R.string.RecordBookUtil_default),loginUser.getUserID());
				isnew = true;
				islist = false;
				isopenselect = true;
				type = "";
				noteBookId = noteBook.getNoteBookID();
				subCurSynVer = noteBook.getSubCurSynVer();
				noteBookName = noteBook.getNoteBookName();
				
			} else {
				isopenselect = bd.getBoolean("isopenselect");
				isnew = bd.getBoolean("isNew");
				islist = bd.getBoolean("islist");
				noteBookId = bd.getString("noteBookId");
				subCurSynVer = bd.getInt("subCurSynVer");
				type = bd.getString("type");
				
				NoteBook noteBook = noteBookDao.getNoteBook(noteBookId);
				noteBookName = noteBook.getNoteBookName();
		
			}

			tv_bookname.setText(noteBookName);

			NoteInfo info = new NoteInfo();
			info.setNoteBookID(noteBookId);
			currentInfos = noteInfoDao.getNoteInfoList(info);

			int size = 0;
			if (currentInfos != null && currentInfos.size() > 0) {
				size = currentInfos.size();
			}

			// A new page gets a random id and is numbered after the existing pages, e.g. 4 pages
			// show "5/5".
			if (isnew) {
				noteInfoId = UUID.randomUUID().toString();
				framelayout.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);
				size++;
				tv_pagenum.setText(size + "" + "/" + size);
				currentPageNum = size;
			} else {
				noteInfoId = bd.getString("noteInfoId");
				noteinfo = noteInfoDao.getById(noteInfoId);
				// A missing row is reported but loading continues with defaults.
				if (noteinfo == null) {
					Toast.makeText(context,
							getResources().getString(R.string.getnotemessageerror), 0).show();
				} else {
					last_screenwidth = noteinfo.getScreenWidth();
					last_screenheight = noteinfo.getScreenHeight();
					last_viewheight = noteinfo.getViewHeight();
					if (last_screenwidth != 0) {
						// e.g. saved at 720 wide and shown at 1080 gives 1.5; an unknown saved
						// width keeps 1.
						last_scale = (float) screenWidth
								/ (float) last_screenwidth;
						tuya.setIssave(true);
					} else {
						last_scale = 1.0f;
					}

					// The view height and scale are also stored in the "user" preferences.
					SharedPreferences.Editor ed = sp.edit();
					ed.putInt(StaticUtil.LAST_VIEWHEIGHT, last_viewheight);
					ed.putFloat(StaticUtil.LAST_SCALE, last_scale);
					ed.commit();
					String time_str = MyDateAndTime.nowTimeStr();
					noteinfo.setLastViewDate(time_str);
					noteInfoDao.updateBybean(noteinfo,BaseBean.NOTEINFO,"noteID");
					title = noteinfo.getTitle();
					draw_title.setText(title);
					// The background index stored with the page selects the template drawable.
					posBackground = Integer.parseInt(noteinfo.getBackGround());
					framelayout.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);

					currentPageNum = getCurrentPageNum();
					tv_pagenum.setText(currentPageNum + "" + "/" + size);
				}
			}
			// The layout listener must be in place before the first layout so the heights are
			// recorded.
			basepath = FilePaths.NOTE+"/"+userid+"/"+noteBookId+"/"+noteInfoId;
			vto = editContent.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
			File dir = new File(basepath);
			// An existing page whose folder is gone cannot be loaded, so the page closes; a new
			// page creates its folder.
			if (!dir.exists()) {//若不存在该路径，且不是新的笔记
				if(!isnew){
					Toast.makeText(context,
							getResources().getString(R.string.diushi), 0).show();
					application.finishActivity(this);
					return;
				}
			
				dir.mkdirs();
			}
			
			// Paths come before reading the attachments and before any capture, since camera()
			// writes into photopath.
			initPath();
			// 进行附件有效性判断（在拍照等开始之前）
			initAttachmentData();
			shareTextToNew = bd.getString("shareTextToNew");
			if (!isnew) {
				loadold();
			} else {
				// Launch types start a capture at once. media_type marks the pending capture so
				// onPause does not save meanwhile; audio leaves it empty because recording runs in
				// a dialog inside this page.
				if ("audio".equals(type)) {
					media_type = "";
					recordAudio();	
				} else if ("video".equals(type)) {
					media_type = "video";
					recordVideo();
				} else if ("photo".equals(type)) {
					media_type = "camera";
					camera();
				}
				// Shared text for a new page is appended through case 700; for a loaded page
				// loadNoteBianLi appends it.
				if(shareTextToNew != null && !shareTextToNew.equals(""))
					generalHandler.sendEmptyMessage(700);
			}
		} 
	}

    /**
     * Drags the three hand-made scrollbars. DOWN records the raw position; MOVE shifts the bar by
     * the offset, clamps it, and converts the bar position into a scroll offset for every layer.
     * Returns false so click handling still runs.
     */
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
                // e.g. bar top 100 and finger moved 30 give 130; with view 800 and bar 200 the top
                // is capped at 600.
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
                // The annotation bar is limited by the annotation layer's height.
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
                // The horizontal bar is limited by the screen width.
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

    
    /**
     * Opens the member dialog with the user's groups and contacts sorted by pinyin; the static
     * openFlag keeps a second dialog from opening, and the choice returns through handler.
     */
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
    /**
     * Returns the logged-in user's contacts with sort letters filled in, sorted by
     * PinyinComparator.
     */
    private List<Contacts> getContactsList(List<Contacts> contacts) {
        contacts.clear();
        List<Contacts> dialogContantsList = filledData(contactDao.getContactsList(loginUser));
        Collections.sort(dialogContantsList, pinyinComparator);
        return dialogContantsList;
    }
    
    /**
     * Sets each contact's sort letter to the upper-case first pinyin letter, or "#" when that is
     * not A to Z, such as a name starting with a digit.
     */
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
    
    /**
     * Sorts the pages to share: lastSynVer 0 means never synced, so the whole folder is zipped;
     * differing versions ask the server which files changed; equal versions need no upload. Clears
     * the previous request's lists first.
     */
    private void getNeedUploadFileList(List<NoteInfo> checkedNoteInfos) {
        // 已同步过但有改动的笔记，需向服务器查询哪些文件需要上传
        List<NoteInfo> isSyncNoteInfos = new ArrayList<NoteInfo>();
        uploadNoteInfos.clear();
        files.clear();
        isZipSuccess = true;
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
            String URL = HttpPaths.WEB_URL + "/note/note_getNeedUploadInfo.action";
            AsyRequestObject aro = new AsyRequestObject(this, URL, getNeedUploadHandler, params);
            aro.start();
        } else {
            beforeUpload();
        }
    }
    
    /**
     * Zips each page folder to SHARE_NOTE/<id>.zip on its own ZipUtil thread; zipHandler counts
     * them down through zipFileNum. With nothing to upload the share record is submitted directly.
     */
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
    
    /**
     * Sends the prepared JSON fields to the share endpoint; shareHandler handles the reply.
     */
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
        String URL = HttpPaths.WEB_URL + "/share/share_share.action";
        AsyRequestObject aro = new AsyRequestObject(this, URL, shareHandler, params);
        aro.start();
    }
    
    /**
     * Dispatches list clicks by parent id. lv_draw_titlepop belongs to both title pops, so the pop
     * that is showing decides what a position means.
     */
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

            // Open pop: position 0 shows attachments and 1 reminders, both in pop_attachment,
            // which each init call rebuilds with its own list.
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
                // Add pop: 0 photo, 1 audio, 2 video, 3 file attachment, 4 reminder, 5 insert the
                // current time, 6 tag, 7 background template.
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
                    // A new page with no changes cannot be tagged; an unsaved page is tagged
                    // through a NoteInfo carrying only its id.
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
            // More pop: 0 deletes after confirmation, 1 saves and reloads the row.
            if (pop_more.isShowing()) {// 删除和保存
                switch (position) {
                case 0://删除
                    pop_more.dismiss();
                    editList = new HashSet<NoteInfo>();
                    // 未保存的笔记不进 editList；确认删除后由 isDeleteNote 阻止再保存
                    if (null != noteinfo && noteinfo.getNoteID() != null) {
                        editList.add(noteinfo);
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
                        // Annotation mode is entered only if the layer opens at the current height
                        // and scroll; its bar takes the text bar's place, the template background
                        // is removed and the handwriting overlay is hidden.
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

                // Choosing keyboard posts KEYBOARD_OUT to generalHandler after the pop has closed.
                if (isjianpanfocus) {
                    isjianpanfocus = false;
                    Message msg = new Message();
                    msg.what = DataUtil.KEYBOARD_OUT;
                    generalHandler.sendMessage(msg);
                }
            }
            break;
        }
    }

    /**
     * Records one use of the named function for the logged-in user and this device.
     */
    public void clicknum(String name) {
        usedCount = new UsedCount();
        usedCount.setUserID(loginUser.getUserID());
        usedCount.setPhoneIdentify(getPhoneIdentity());
        usedCount.setFuncName(name);
        getUsedCountDao(context).addOrUpdate(usedCount, false);
    }

    /**
     * Checks the wxapi field: returns false with a toast when the WeChat client is absent or does
     * not support the API.
     */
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

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		editContent.stopTextSelectionMode();// 停止文本选择模式
		
		switch (v.getId()) {
		case R.id.note_head_share:
			// Sharing needs a saved row; the page is saved and the row reloaded so the share
			// carries the current version.
			noteinfo = noteInfoDao.getById(noteInfoId);
			if (noteinfo == null  || noteinfo.getNoteID()==null) {
				Toast.makeText(this, "请先保存后才可分享！", 0).show();
			}else{
			
			save(false);
			
			noteinfo = noteInfoDao.getById(noteInfoId);
			if (!editpic) {// 不是图片类型
				new NoteShareDialog(context, ShareTypeHandler, getResources()
						.getString(R.string.noteshareto_type)).showDialog();
			}
			}
				
			break;

	   case R.id.note_head_add:
			initAddPop();
			if (title_addpop.isShowing()) {
				title_addpop.dismiss();
			} else {
				note_head_add.setFocusable(true);
				int openwidth = note_head_add.getMeasuredWidth();
				title_addpop.showAsDropDown(note_head_add, -openwidth, 0);
			}
			
		    break;
	   case R.id.note_head_open:
			initOpenPop();
			if (title_openpop.isShowing()) {
				title_openpop.dismiss();
			} else {
				note_head_open.setFocusable(true);
				int openwidth = note_head_open.getMeasuredWidth();
				title_openpop.showAsDropDown(note_head_open, -openwidth, 0);
			}

		    break;

		case R.id.note_bottom_pen:

			// Bottom text buttons do nothing while the title has focus or an image is being
			// edited.
			if (istitle || editpic) {

			} else {
				if (pop_shouxie.isShowing()) {
					pop_shouxie.dismiss();
				} else {
					pop_shouxie.setFocusable(true);// 立即获取焦点,可继续操作其它控件
					int hv = note_bottom_pen.getMeasuredHeight();// 获取按钮高度
					int lvheight = ListViewHeight.getHeight(note_shouxie_lv);
					// Opens the pop above the button: offset minus list height minus button
					// height, e.g. 300 and 60 give -360.
					int h = -(lvheight + hv);
					pop_shouxie.showAsDropDown(note_bottom_pen, 0, h);
				}
			}

			break;
		case R.id.note_bottom_del:
			if (istitle || editpic) {

			} else {
				delKey();
			}

			break;
		case R.id.note_bottom_space:
			if (istitle || editpic) {

			} else {
				enty("\t", editContent.getSelectionStart());
			}

			break;
		case R.id.note_bottom_enter:
			if (istitle || editpic) {

			} else {
				// Enter inserts only when no zero-width delete is pending.
				if (isdelStr.equals("")) {
					enty("\n", editContent.getSelectionStart());
				}

			}

			break;
		case R.id.note_bottom_font:
			if (istitle || editpic) {

			} else {
				new NoteTextDialog(context, generalHandler, getResources()
						.getString(R.string.shouxizitiset), pos_color, pos_model,
						cuxi).showDialog();
			}

			break;
		case R.id.note_bottom_more:

			if (pop_more.isShowing()) {
				pop_more.dismiss();
			} else {
				int hv = note_bottom_more.getMeasuredHeight();// 获取按钮高度
				int lvheight = ListViewHeight.getHeight(note_more_lv);
				int h = -(lvheight + hv);
				// Shifted left by a fifth minus a sixth of the screen, e.g. 600 gives 100 - 120 =
				// -20.
				pop_more.showAsDropDown(note_bottom_more, screenWidth / 6
						- screenWidth / 5, h);
			}

			break;
		// Leaves annotation mode for handwriting: restores the template and overlay, resets the
		// scale to 1, moves the text to the annotation scroll, and sets tuyatowrite so the next
		// sync copies the bar position.
		case R.id.note_bottom_tuya:
			tuyaHorizontalScrollyChange(false);
			tuyatowrite = true;

			methodstate = 0;
			note_bottom_tuya_ll.setVisibility(View.GONE);
	
			note_bottom_shouxie_ll.setVisibility(View.VISIBLE);
			framelayout.setBackgroundResource(DataUtil.DRAW_IMG[posBackground]);
			
			editContent.isdrawline=true;
			goView_handWrite.setVisibility(View.VISIBLE);

			if (tuya_vertical_scrollbar.getVisibility() == View.VISIBLE) {
				// The text bar takes the annotation bar length at the current scale, e.g. 200 at
				// 1.5 gives 300.
				scrollbar_height = (int) (tuya_scrolly_height * tuyascaleing);
				if (tuyascaleing != 1) {
					tuyascaleing = 1;
					tuyaScrollyChange(tuyaviewheight);
					tuyascrollChangeView();
				}
				tuyaScrollyTop = tuya_vertical_scrollbar.getTop();
				editContent.setScrollY(tuya.getScrollY());// 将editcontent的Y
															// 轴位置设置成和画板一样的
				editTextScrolly = editContent.getScrollY();// 获取当前编辑框的Y轴
															// 位置
				if (Math.abs(tuya.getDrawHeight() - tuya.getMeasuredHeight()) < 5) {
					editTextScrollChange(false);
				} else {
					editTextScrollChange(true);
				}

			} else if (tuya_vertical_scrollbar.getVisibility() == View.INVISIBLE) {

				editTextScrollChange(false);
			}
			restart();
			initFocus();
			tuyaScrollyChange(false);
			break;
		case R.id.note_bottom_huabi:
			// Toggles the eraser and the button icon.
			if (tuya.isclearpaint) {
				tuya.enderaser();
				note_bottom_huabi.setBackgroundResource(R.drawable.bottom_huabi);
			} else {
				tuya.starteraser();
				note_bottom_huabi.setBackgroundResource(R.drawable.bottom_eraser);
			}
			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}

			break;
		case R.id.note_bottom_chexiao:
			tuya.chexiao();
			contentischange = true;
			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}

			break;

		case R.id.note_bottom_huifu:
			tuya.huifu();
			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}

			break;
		case R.id.note_bottom_qingkong:
			new TextViewDialog(context, getResources().getString(
					R.string.youqingtishi), getResources().getString(
					R.string.cleartuya), false, handlercleartuya).showDialog();

			if (tuya_vertical_scrollbar.getVisibility() != View.VISIBLE) {
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.note_bottom_tiaoseban:
			ColorPickerDialog dialog = new ColorPickerDialog(context,
					R.style.EditDialog, tuyaPaintColor,
					new ColorPickerDialog.OnColorChangedListener() {

						@Override
						public void colorChanged(int color) {
							tuyaPaintColor = color;
							tuya.setPaintColor(color);
						}
					});
			dialog.show();

			break;

		// Leaves to MainTab or the notebook list like quit; onPause saves on the way out.
		case R.id.goback:
			isfinish = true;
			if (isopenselect) {
				startActivity(new Intent(context, MainTab.class));
			} else {
				if (islist) {
					startActivity(new Intent(context,
							NoteInfoListActivity.class).putExtra("noteBookName",
							noteBookName).putExtra("noteBookID", noteBookId));
				}
			}
			context.finish();
			break;

		case R.id.audio_window_tv:
			if (audio_view != null
					&& audio_view.getVisibility() == View.VISIBLE) {
				recordAudio();
				audio_view.setVisibility(View.INVISIBLE);
				cancelTimerAudio();
			}
			break;
		// New page in this notebook. The autosave thread is stopped, playback and recording end,
		// the new page starts, and this page is saved if changed and no capture is pending, then
		// removed.
		case R.id.tv_add:
			try {
				if (timerThread != null && !timerThread.isInterrupted()) {

					timerThread.interrupt();

				}
				isSave = false;
				Thread.sleep(10);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
				adapt_attachment.playfinish();
			}
			if (addRecord != null) {
				recordview.setIsstop(true);
				recordview.stopRecorder(true);
			}
			Intent in_add = new Intent(context, NewDrawActivity.class);
			Bundle b_add = new Bundle();
			b_add.putBoolean("isNew", true);
			b_add.putString("type", "");
			b_add.putString("noteBookId", noteBookId);
			b_add.putInt("subCurSynVer", subCurSynVer);

			b_add.putBoolean("isopenselect", false);
			in_add.putExtras(b_add);
			isSave = true;
			startActivity(in_add);
			isfinish = false;
			if (media_type.length() == 0 && contentischange) {
				save(false);
			}
			application.finishActivity(this);
			break;
		case R.id.tv_next:
			try {
				if (timerThread != null && !timerThread.isInterrupted()) {

					timerThread.interrupt();

				}
				isSave = false;
				Thread.sleep(10);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			// currentPageNum is 1-based, so index currentPageNum is the next page, e.g. page 2 of
			// 5 opens index 2.
			if (currentPageNum < currentInfos.size()) {
				if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
					adapt_attachment.playfinish();
				}
				if (addRecord != null) {
					recordview.setIsstop(true);
					recordview.stopRecorder(true);
				}
				NoteInfo n = currentInfos.get(currentPageNum);

				Intent in_next = new Intent(context, NewDrawActivity.class);
				Bundle b_next = new Bundle();
				b_next.putBoolean("isNew", false);
				b_next.putString("noteBookId", n.getNoteBookID());
				b_next.putString("noteInfoId", n.getNoteID());
				b_next.putInt("subCurSynVer", n.getCurSynVer());
				b_next.putBoolean("isopenselect", false);
				b_next.putBoolean("islist", true);
				in_next.putExtras(b_next);
				isfinish = false;
				startActivity(in_next);
				if (media_type.length() == 0 && contentischange) {
					save(false);
				}
				application.finishActivity(this);

			} else {
				Toast.makeText(context, getResources().getString(R.string.no_next),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_pre:
			try {
				if (timerThread != null && !timerThread.isInterrupted()) {

					timerThread.interrupt();

				}
				isSave = false;
				Thread.sleep(10);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			// The previous page is at index currentPageNum - 2, e.g. page 2 opens index 0.
			if (currentPageNum - 2 >= 0) {
				if (adapt_attachment.mPlayer != null && adapt_attachment.isplay) {
					adapt_attachment.playfinish();
				}
				if (addRecord != null) {
					recordview.setIsstop(true);
					recordview.stopRecorder(true);
				}
				NoteInfo n = currentInfos.get(currentPageNum - 2);
				Intent in_pre = new Intent(context, NewDrawActivity.class);
				Bundle b_pre = new Bundle();
				b_pre.putBoolean("isNew", false);
				b_pre.putString("noteBookId", n.getNoteBookID());
				b_pre.putString("noteInfoId", n.getNoteID());
				b_pre.putInt("subCurSynVer", n.getCurSynVer());
				b_pre.putBoolean("isopenselect", false);
				b_pre.putBoolean("islist", true);
				in_pre.putExtras(b_pre);
				isfinish = false;
				startActivity(in_pre);
				if (media_type.length() == 0 && contentischange) {
					save(false);
				}
				application.finishActivity(this);
			} else {
				Toast.makeText(context, getResources().getString(R.string.no_pre),
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Sends the page image to WeChat: uses NOTE_PIC_NAMESS if present, otherwise decodes the
	 * NOTE_PIC_NAME snapshot that save writes and stores it under NOTE_PIC_NAMESS. The thumbnail
	 * is scaled to 100x100; type 0 goes to a session, anything else to the timeline.
	 */
	private void SendImg(int type) {
		String imgpath;
		File file = new File(FilePaths.NOTE + "/" + noteinfo.getUserID() + "/"
				+ noteinfo.getNoteBookID() + "/" + noteinfo.getNoteID()
				+ "/" + DataUtil.NOTE_PIC_NAMESS);
		if (file.exists()) {
			imgpath = FilePaths.NOTE + "/" + noteinfo.getUserID() + "/"
					+ noteinfo.getNoteBookID() + "/" + noteinfo.getNoteID()
					+ "/" + DataUtil.NOTE_PIC_NAMESS;
		} else {
			Bitmap noteBitmap = BitmapFactory
					.decodeFile(FilePaths.NOTE
							+ "/" + noteinfo.getUserID() + "/"
							+ noteinfo.getNoteBookID() + "/"
							+ noteinfo.getNoteID() + "/"
							+ DataUtil.NOTE_PIC_NAME);
			imgpath = ImageUtil.saveBmpToSd(noteBitmap, FilePaths.NOTE
					+ "/" + noteinfo.getUserID() + "/"
					+ noteinfo.getNoteBookID() + "/" + noteinfo.getNoteID(),
					DataUtil.NOTE_PIC_NAMESS);
		}

		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(imgpath);

		Bitmap bmp = BitmapFactory.decodeFile(imgpath);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxapi.sendReq(req);
	}

	/**
	 * Request id: the type followed by the current milliseconds.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

    /**
     * 模拟删除操作
     */
    private void delKey() {
        int cursorindex = editContent.getSelectionStart();

        contentischange = true;
        isDel = true;
        if (cursorindex > 0) {
            String changeString = "";
            if (isFinishedDel) {
                Spanned spanned = (Spanned) editContent.getEditableText()
                        .subSequence(0, cursorindex);
                changeString = editContent.getEditableText().toString()
                        .substring(cursorindex - 1, cursorindex);
                //手写
                if (changeString.equals("\u200b")) {
                    // Start of the last glyph key before the cursor, or -1.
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
                            // The glyph's icon span ends one before the cursor because the
                            // zero-width character follows it.
                            if (spanstartindex == lasthandwritebegin && (spanendindex + 1) == cursorindex) {
                                final Editable et = editContent.getText();
                                Selection
                                        .removeSelection(editContent
                                                .getEditableText());
                                et.removeSpan(cim_ddss_list.get(j));
                                // Holds the glyph start: e.g. key at 10 and cursor 26 delete 10 to
                                // 26 and the cursor goes to 10.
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
                                            Message msgMessage = Message.obtain();
                                            msgMessage.arg1 = deletelenth;
                                            msgMessage.what = 800;
                                            generalHandler.sendMessage(msgMessage);
                                        }
                                    }
                                };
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
                        // Reversed so the spans nearest the cursor come first; the two arrays are
                        // paired by index.
                        for (int i = ccss.length - 1; i >= 0; i--) {
                            ccss_list.add(ccss[i]);
                            assss_list.add(assss[i]);
                        }
                        for (int j = 0; j < ccss_list.size(); j++) {
                            int spanendindex = spanned.getSpanEnd(ccss_list.get(j));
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
                        // No character span ends at the cursor, so one plain character is deleted.
                        if (isnormal) {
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

        Pattern p = Pattern.compile(DataUtil.SVG_KEY_HEAD + "[0-9]+"
                + DataUtil.SVG_KEY_END);
        Matcher m = p.matcher(beforefenge);
        int lastHandWriteBeginIndex = -1;
        while (m.find()) {
            lastHandWriteBeginIndex = beforefenge.lastIndexOf(m.group());
        }
        return lastHandWriteBeginIndex;
    }

    /**
     * Defers loading until the first layout through mRunnable.
     */
    private void loadold() {
        generalHandler.postDelayed(mRunnable,1);
    }

    /**
     * 加载历史数据,开辟一个线程
     */
    private void loadThread() {
        editContent.setCursorVisible(false);
        showDialog(1);
        loadBiJiThread = new Thread(){
            @Override
            public void run() {
                try {
                    parseNoteFile();
                    Thread.sleep(500);
                    try {
                        loadNoteBianLi();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    loadImagPhoto();
                    tuya.init(
                            editTextHeight,
                            basepath + "/tuya.pathinfo",
                            last_scale, last_viewheight);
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

        int editTextHeight = getTheViewHeight();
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
                        int scalefor10 = (int) (tuya.getTuYaScale() * 10);
                        if (scalefor10 == 10) {
                            context.event = event;
                            int isphoto = checkisphoto((int) event.getX(),
                                    (int) event.getY());
                            if (isphoto != -1) {
                                new ListViewDialog(
                                        context,
                                        getResources().getString(
                                                R.string.chooselongclick),
                                        DataUtil.NOTE_LONGCLICK, -1,
                                        handlerlongclick, false)
                                        .showDialog();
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
     * Uses the last long-press event, which onLongPress stores before calling this.
     */
    private void editContext() {

        editContent.moveCursorToIndex(event.getX(), event.getY());

        editContent.startTextSelectionMode();

    }

    @SuppressLint("NewApi")
    private void showimg() {
        try {
            if (imgpath_map != null && imgpath_map.size() > 0) {
                for (int i = 0; i < imgpath_map.size(); i++) {
                    drawimg = new DrawImg();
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

    /**
     * Returns the index of the image under a point, or -1. y becomes a content coordinate by
     * adding the scroll; the highest index is tested first so the topmost image wins; edges do not
     * count.
     */
    private  int checkisphoto(int x, int y) {
        int checkpos = -1;
        y = y + editContent.getScrollY();
        for (int i = imgpath_map.size() - 1; i > -1; i--) {
            drawimg = new DrawImg();
            drawimg = imgpath_map.get(i);
            if (drawimg.getPath() == null
                    || drawimg.getPath().length() == 0) {
                continue;
            }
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

   /**
    * Both branches leave the table holding exactly the given entries.
    */
   public void setZoomBitMapTablesData(Hashtable<String, PageModelInfo> bitmapTables){
	   if(zoombitmapTables.size()==0||zoombitmapTables.isEmpty()){
		   zoombitmapTables.putAll(bitmapTables);
	   }else{
		   zoombitmapTables.clear();
		   zoombitmapTables.putAll(bitmapTables);
	   }
   }

	@SuppressLint("NewApi")
	private void restart() {
		tuya.setTuYaScale(1.0f);
		tuya.setScrollX(0);
		tuya.invalidate();

		editContent.setScale(1.0f);
		editContent.invalidate();

		frame_img.setScrollX(0);
		frame_img.invalidate();
	}

	/**
	 * 添加图片
	 * 
	 * @param bitmap
	 */
	public void add2Editphotorelatelayout(Bitmap bitmap) {
		photoView = new PhotoImageView(context);
		photoView.init(this, bitmap, 1, 0, 0);
		framelayout.addView(photoView);
	}

	/**
	 * Zoom factor of the overlay, 1 when none exists.
	 */
	public float getZoomImgMatrix() {
		if (photoView == null) {
			return 1;
		} else {
			return photoView.getMatrix_number4Zoom();
		}
	}

	@SuppressLint("NewApi")
	private void checkScrolly(boolean isanimate) {
		int hh = getTheViewHeight();
		if (hh > editTextHeight) {
			scrollbar_height = editTextHeight * editTextHeight / hh;

			editTextScrollChange(true);
			editTextScrolly = editContent.getScrollY();

			if (isanimate) {
				isScrolly = false;
			}
			handlerScrolly.postDelayed(mRunnableScrolly, 1);

		} else {
			editTextScrollChange(false);
			isScrolly = false;
			handlerScrolly.postDelayed(mRunnableScrolly, 1);
		}
	}

	/**
	 * 文本框里面的滚动条
	 * 
	 * @param ischange
	 */
	private void editTextScrollChange(boolean ischange) {
		if (methodstate == 2) {
			ischange = false;
		}
		if (ischange) {
			edittextScrollybarisshow = true;
			note_scrollbar.setVisibility(View.VISIBLE);
		} else {
			edittextScrollybarisshow = false;
			note_scrollbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 触摸时面板里面的滚动条
	 * 
	 * @param ischange
	 */
	private void tuyaScrollyChange(boolean ischange) {
		if (ischange) {
			tuyaScrollybarisshow = true;
			tuya_vertical_scrollbar.setVisibility(View.VISIBLE);
		} else {
			if (tuyascaleing > 1) {
			} else {
				tuyaScrollybarisshow = false;
				tuya_vertical_scrollbar.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void tuyaHorizontalScrollyChange(boolean ischange) {
		if (ischange) {
			tuya_horizontal_scrollbar.setVisibility(View.VISIBLE);
		} else {
			tuya_horizontal_scrollbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 面板里面的滚动条
	 * 
	 * @param viewheight
	 */
	@SuppressLint("NewApi")
	private void tuyaScrollyChange(int viewheight) {
		int viewScrollY = tuya.getScrollY();// 面板当前的滚动的位置
		int tuyaheight = tuya.getMeasuredHeight(); // 面板的高度
		tuya_scrolly_height = tuyaheight * tuyaheight
				/ ((int) (viewheight * tuyascaleing));
		// 滚动条的中心位置
		int scrolly_pos = (tuyaheight / 2 + viewScrollY) * tuyaheight
				/ ((int) (viewheight * tuyascaleing));
		int bottom = scrolly_pos + tuya_scrolly_height / 2;
		int top = scrolly_pos - tuya_scrolly_height / 2;
		if (bottom > tuyaheight) {
			bottom = tuyaheight;
			top = tuyaheight - tuya_scrolly_height;
		}
		if (top < 0) {
			top = 0;
			bottom = tuya_scrolly_height;
		}

		// 编写板同步
		editContent.setScrollY(viewScrollY);

		frame_img.setScrollY(viewScrollY);

		tuya_vertical_scrollbar.layout(tuya_vertical_scrollbar.getLeft(), top,
				tuya_vertical_scrollbar.getRight(), bottom);

		int hh = getTheViewHeight();

		if (viewheight > hh) {
			editContent.setNoteHeight(viewheight);
			viewChangeScroll();
		}

	}

	@SuppressLint("NewApi")
	private void tuyaHorizontalScrollyChange() {
		int viewScrollX = tuya.getScrollX();// 面板当前的滚动的位置
		tuya_scrolly_width = (int) (screenWidth / tuyascaleing);
		int scrolly_pos = (int) ((screenWidth / 2 + viewScrollX) / tuyascaleing);
		int left = scrolly_pos - tuya_scrolly_width / 2;
		int right = scrolly_pos + tuya_scrolly_width / 2;

		if (left < 0) {
			left = 0;
			right = tuya_scrolly_width;
		}
		if (right > screenWidth) {
			right = screenWidth;
			left = screenWidth - tuya_scrolly_width;
		}
		tuya_horizontal_scrollbar.layout(left,
				tuya_horizontal_scrollbar.getTop(), right,
				tuya_horizontal_scrollbar.getBottom());
	}

	/**
	 * 文本框滚动位置和图片位置调整
	 */
	@SuppressLint("NewApi")
	private void viewChangeScroll() {
		try {
			editContent.setMovementMethod(ScrollingMovementMethod.getInstance()); // 让文本框有滚动效果
			if (methodstate == 2) {
				editContent.setScrollY(tuya.getScrollY()); // edittext滚动位置改变
				editTextScrolly = tuya.getScrollY();
				handleredittextScrolly.postDelayed(mRunnableedittextScrolly, 1);
			} else {
				// Remainder of the view height over a line plus one pixel, e.g. 800 % 41 = 21,
				// added to the bar position.
				int hintdep = editTextHeight
						% (editContent.getLineHeight() + 1); // 滚动条的可滚动区域和编写区域高度差
				int hh = getTheViewHeight();

				// 图片同步,不同于触摸方法的滚动而是edittext真实的向上滚动
				int etscrolly = editContent.getScrollY();
				// Right after leaving annotation mode the stored scroll and bar top are used once,
				// and the runnable restores the text scroll.
				if (tuyatowrite) {
					etscrolly = editTextScrolly;
					note_scrollbar.layout(tuya_vertical_scrollbar.getLeft(),
							tuyaScrollyTop, tuya_vertical_scrollbar.getRight(),
							tuyaScrollyTop + scrollbar_height);
				}
				frame_img.setScrollY(etscrolly); // 图片同步
				tuya.setScrollY(etscrolly);
				if (tuyatowrite) {
					tuyatowrite = false;
					handleredittextScrolly.postDelayed(mRunnableedittextScrolly,
							1);
				} else {
					int scrollybar;
					// 滚动条位置
					if (editContent.getScrollY() != 0) {
						note_scrollbar.setVisibility(View.VISIBLE);
					}
					// Bar centre tracks the view centre, e.g. scroll 400 in an 800 view of 1600
					// content gives centre 400 and, with length 400 and remainder 21, top 221.
					etscrolly += editTextHeight / 2;
					if (hh == 0) {
						hh = 1;
					}
					scrollybar = editTextHeight * etscrolly / hh;
					int top = scrollybar - scrollbar_height / 2 + hintdep;
					int bottom = scrollbar_height / 2 + scrollybar + hintdep;
					if (top < 0) {
						top = 0;
					}
					if (top > editTextHeight - scrollbar_height) {
						top = editTextHeight - scrollbar_height;
					}
					if (bottom > editTextHeight) {
						bottom = editTextHeight;
					}
					if (bottom < scrollbar_height) {
						bottom = scrollbar_height;
					}
					int height = bottom - top;
					int line = editContent.getLayout().getLineForOffset(
							editContent.getSelectionStart());
					// With the cursor on the first line or no scroll, the bar is pinned to the top
					// at its length.
					if (line == 0 || editContent.getScrollY() == 0) {
						if (editContent.getLineCount() != 1) {
							top = 0;
							bottom = height;
						}

					}

					note_scrollbar.layout(note_scrollbar.getLeft(), top,
							note_scrollbar.getRight(), bottom);
					if (issuofangscrolly) {
						issuofangscrolly = false;
						scrollChangeView();
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the annotation bar position back into a scroll offset, e.g. bar centre 400, layer 800,
	 * content 1600 at scale 1 give 400; clamped between 0 and scaled content minus the layer.
	 */
	@SuppressLint("NewApi")
	private void tuyascrollChangeView() {
		int tuyaheight = tuya.getMeasuredHeight();// 面板的高度
		int scrollybar_pos = (tuya_vertical_scrollbar.getBottom() - tuya_vertical_scrollbar
				.getTop()) / 2 + tuya_vertical_scrollbar.getTop();
		int viewpos = (int) (tuyaviewheight * scrollybar_pos * tuyascaleing)
				/ tuyaheight;
		int viewScrollY = viewpos - tuyaheight / 2;

		if (viewScrollY > tuyaviewheight * tuyascaleing - tuyaheight) {
			viewScrollY = (int) (tuyaviewheight * tuyascaleing - tuyaheight);
		}
		if (viewScrollY < 0) {
			viewScrollY = 0;
		}

		tuya.setScrollY(viewScrollY);

		editContent.setScrollY(viewScrollY);

		frame_img.setScrollY(viewScrollY);
	}

	@SuppressLint("NewApi")
	private void tuyahorizontalChangeView() {
		int hScrollybar_pos = (tuya_horizontal_scrollbar.getRight() - tuya_horizontal_scrollbar
				.getLeft()) / 2 + tuya_horizontal_scrollbar.getLeft();
		int hViewpos = (int) (hScrollybar_pos * tuyascaleing);
		int hViewpos_scrolly = hViewpos - screenWidth / 2;
		if (hViewpos_scrolly < 0)
			hViewpos_scrolly = 0;
		if (hViewpos_scrolly > screenWidth * tuyascaleing - screenWidth) {
			hViewpos_scrolly = (int) (screenWidth * tuyascaleing - screenWidth);
		}
		tuya.setScrollX(hViewpos_scrolly);

		editContent.setScrollX(hViewpos_scrolly);

		frame_img.setScrollX(hViewpos_scrolly);
	}

	@SuppressLint("NewApi")
	private void scrollChangeView() {
		try {
			int hintdep = editTextHeight % (editContent.getLineHeight() + 1); // 滚动条的可滚动区域和编写区域高度差

			int scrollpos = note_scrollbar.getBottom() - scrollbar_height / 2;
			int hh = getTheViewHeight();
			int y = scrollpos * hh / editTextHeight;

			y -= editTextHeight / 2;

			if (y < -hintdep) {
				y = -hintdep;
			}
			if (y > hh - scrollbar_height + hintdep) {
				y = hh - scrollbar_height + hintdep;
			}

			editContent.setScrollY(y);

			frame_img.setScrollY(y);
			tuya.setScrollY(y);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Content height: lines times line height plus one, or note height minus 2 if larger, e.g. 30
	 * lines of 40 give 1230, and a 1600 note gives 1598.
	 */
	public int getTheViewHeight() {
		int hh = editContent.getLineCount() * (editContent.getLineHeight() + 1);
		if (hh < editContent.getNoteHeight()) {
			hh = editContent.getNoteHeight() - 2;
		}
		return hh;
	}

	/**
	 * The more menu is a fifth of the screen wide.
	 */
	private void initMorePop() {
		pop_more_view = LayoutInflater.from(context).inflate(R.layout.note_change, null);
		note_more_lv = (ListView) pop_more_view.findViewById(R.id.note_change_lv);
		adapter_note_more = new NoteChangeAdapter(DataUtil.NOTE_DELORSAVE, null, this);
		note_more_lv.setAdapter(adapter_note_more);
		note_more_lv.setOnItemClickListener(this);
		int w = screenWidth / 5;
		pop_more = new PopupWindow(pop_more_view, w, LayoutParams.WRAP_CONTENT, false);
		pop_more.setBackgroundDrawable(new BitmapDrawable());
		pop_more.setOutsideTouchable(true);
		pop_more.setFocusable(true);

	}

	/**
	 * The input-mode menu is a fifth of the screen wide on tablets and a third on phones.
	 */
	private void initModelPop() {
		pop_shouxie_view = LayoutInflater.from(context).inflate(R.layout.note_change, null);
		note_shouxie_lv = (ListView) pop_shouxie_view.findViewById(R.id.note_change_lv);
		adapter_model_change = new NoteChangeAdapter(DataUtil.NOTE_TUYA_SOFT,DataUtil.NOTE_TUYA_SOFT_DRAWABLE, context);
		note_shouxie_lv.setAdapter(adapter_model_change);
		note_shouxie_lv.setOnItemClickListener(this);
		int w_shouxie;//手写模式图标排列宽度
		if (ispad) {
			w_shouxie = screenWidth / 5;
		} else {
			w_shouxie = screenWidth / 3;
		}
		pop_shouxie = new PopupWindow(pop_shouxie_view, w_shouxie, LayoutParams.WRAP_CONTENT, false);
		pop_shouxie.setBackgroundDrawable(new BitmapDrawable());
		pop_shouxie.setOutsideTouchable(true);
		pop_shouxie.setFocusable(true);

	}

	/**
	 * The template grid is half the screen wide on tablets and two thirds on phones.
	 */
	private void initThemePop() {
		int w_style;//风格图标排列宽度
		if (ispad) {
			w_style = screenWidth / 2;
		} else {
			w_style = screenWidth * 2 / 3;
		}
		pop_style_view = LayoutInflater.from(context).inflate(R.layout.draw_style_pop, null);
		note_style_gv = (GridView) pop_style_view.findViewById(R.id.draw_style_pop_gv);
		adapter_note_style = new DrawStyleAdapter(context, DataUtil.getDrawStyle(), w_style);
		note_style_gv.setAdapter(adapter_note_style);
		note_style_gv.setOnItemClickListener(this);
		pop_style = new PopupWindow(pop_style_view, w_style, LayoutParams.WRAP_CONTENT, false);
		pop_style.setBackgroundDrawable(new BitmapDrawable());
		pop_style.setOutsideTouchable(true);
		pop_style.setFocusable(true);
	}

	/**
	 * Builds the reminder list into pop_attachment and attachment_lv, the same fields the
	 * attachment pop uses, so the window last built is the one shown.
	 */
	private void initReminderPop() {
		ReminderInfo info = new ReminderInfo();
		info.setNoteID(noteInfoId);
		reminderList = reminderDao.getReminderList(info);
		pop_attachment_view = LayoutInflater.from(context).inflate(R.layout.draw_attachment, null);
		TextView title = (TextView) pop_attachment_view.findViewById(R.id.edittextdialog_title);
		title.setText(getResources().getString(R.string.draw_reminder));
		reminderTips = (TextView) pop_attachment_view.findViewById(R.id.tips);
		attachment_lv = (ListView) pop_attachment_view.findViewById(R.id.list_attachment);
		reminderTipShowOrHide();
		reminderAdapter = new RemindersAdapter(context, reminderList,generalHandler);
		attachment_lv.setAdapter(reminderAdapter);
		int w = screenWidth * 9 / 10;
		int h = screenHeight / 2;
		pop_attachment = new PopupWindow(pop_attachment_view, w, h,false);
		pop_attachment.setBackgroundDrawable(new BitmapDrawable());
		pop_attachment.setOutsideTouchable(true);
		pop_attachment.setFocusable(true);
	}

	/**
	 * Open pop entries are marked when attachments or reminders exist; it is three times the
	 * button width.
	 */
	private void initOpenPop() {

		title_openpop_view = LayoutInflater.from(context).inflate(R.layout.draw_titlepop_style, null);
		lv_draw_titlepop = (ListView) title_openpop_view.findViewById(R.id.lv_draw_titlepop);
		openAdapter = new TitlePopOpenListAdapter(context, getOpenTypes());
		lv_draw_titlepop.setAdapter(openAdapter);
		lv_draw_titlepop.setOnItemClickListener(this);

		int w = note_head_open.getMeasuredWidth() * 3;
		title_openpop = new PopupWindow(title_openpop_view, w, LayoutParams.WRAP_CONTENT, false);
		title_openpop.setBackgroundDrawable(new BitmapDrawable());
		title_openpop.setOutsideTouchable(true);
		title_openpop.setFocusable(true);
	}

	/**
	 * Change bookkeeping for the text field. A change counts as an edit in keyboard mode, in
	 * handwriting mode after a written batch, or during a long-press operation. A shorter text is
	 * a delete; deleting a single zero-width character issues one more delete in keyboard mode so
	 * the glyph before it goes too, and isdelStr stops that from repeating.
	 */
	private void addEditTextListener() {
		// TextView内文本内容改变事件
		editContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!issuofang) {

					if ((methodstate == 1)
							|| (methodstate == 0 && writelen > 0)
							|| isLongCaozuo) {

						contentischange = true;
					}
					if (!iscaozuo && !isnote_load) {
						if (s.length() > beforechangeStr.length()) {
							isDel = false;
						} else {
							contentischange = true;
							isDel = true;
							// The characters removed are the before-length run from the snapshot
							// taken just before the change.
							String changestr = beforechangeStr.substring(start,
									start + before);

							if (isdelStr.length() == 0
									&& changestr.equals("\u200b")) {
								isdelStr = "del";
								if (methodstate == 1) {
									KeyEvent keyEventDown = new KeyEvent(
											KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_DEL);

									editContent.onKeyDown(KeyEvent.KEYCODE_DEL,
											keyEventDown);
								}
							} else {
								isdelStr = "";

							}

						}
					}

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforechangeStr = s.toString();
			}

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable s) {
				// Each change keeps photos and annotations on the text scroll, except during a
				// zoom.
				if (!issuofang) {
					editTextScrolly = editContent.getScrollY();
					frame_img.setScrollY(editTextScrolly);
					tuya.setScrollY(editTextScrolly);
					isScrolly = false;
					checkScrolly(false);
				}

			}
		});
	}

	/**
	 * Same bookkeeping as the TextWatcher, called with explicit arguments by the handwriting
	 * insert thread.
	 */
	private void beforeTextChange(String changestr) {
		beforechangeStr = changestr;
	}

	private void onTextChange(String changestr, int start, int before, int count) {
		if ((methodstate == 1) || (methodstate == 0 && writelen > 0)
				|| isLongCaozuo) {

			contentischange = true;
		}
		if (!iscaozuo && !isnote_load) {
			if (changestr.length() > beforechangeStr.length()) {
				isDel = false;
			} else {
				contentischange = true;
				isDel = true;
				String changestr2 = beforechangeStr.substring(start, start
						+ before);

				if (isdelStr.length() == 0 && changestr2.equals("\u200b")) {
					isdelStr = "del";
					if (methodstate == 1) {
						KeyEvent keyEventDown = new KeyEvent(
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

						editContent.onKeyDown(KeyEvent.KEYCODE_DEL,
								keyEventDown);
					}
				} else {
					isdelStr = "";
				}
			}
		}
	}

	private void afterTextChange(Editable changestr) {
		if (!issuofang) {
			editTextScrolly = editContent.getScrollY();
			frame_img.setScrollY(editTextScrolly);
			tuya.setScrollY(editTextScrolly);
			isScrolly = false;
			checkScrolly(false);
		}
	}

	/**
	 * 功能：获取当前光标的行列
	 * 
	 * @return
	 */

	private int getCurrentCursorLine() {
		int selectionStart = Selection.getSelectionStart(editContent
				.getEditableText());

		Layout layout = editContent.getLayout();
		int line = -1;
		if (selectionStart != -1) {
			line = layout.getLineForOffset(selectionStart) + 1;
		}
		return line;
	}

	
	/**
	 * Builds the add pop in the shared title layout; it is three times the add button's width.
	 */
	private void initAddPop(){
		title_openpop_view = LayoutInflater.from(context).inflate(
			R.layout.draw_titlepop_style, null);
		lv_draw_titlepop=(ListView)title_openpop_view.findViewById(R.id.lv_draw_titlepop);
		String[] title_openList=getResources().getStringArray(R.array.draw_titlepop_add);
		TitlePopOpenListAdapter addAdapter=new TitlePopOpenListAdapter(context, title_openList);
		lv_draw_titlepop.setAdapter(addAdapter);
		lv_draw_titlepop.setOnItemClickListener(this);
		int w = note_head_add.getMeasuredWidth()*3;
		title_addpop = new PopupWindow(title_openpop_view, w,
			ViewGroup.LayoutParams.WRAP_CONTENT, false);
		title_addpop.setBackgroundDrawable(new BitmapDrawable());
		title_addpop.setOutsideTouchable(true);
		title_addpop.setFocusable(true);
	}
	
	/**
	 * Starts a video capture with request code 2; the text scroll is recorded for the return.
	 */
	private void recordVideo(){
		editTextScrolly=editContent.getScrollY();
		Intent intent = new Intent();
		intent.setAction("android.media.action.VIDEO_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,70000);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Creates the recorder view and dialog once and reuses them until case 40 clears addRecord;
	 * the floating indicator is prepared before the dialog is shown.
	 */
	private void recordAudio() {
		this.audio_window_tv.setVisibility(View.INVISIBLE);
		if (addRecord == null) {
			recordview = new AudioRecordView(context, audiopath, true);
			AudioRecord_MinView = (TextView) recordview
					.findViewById(R.id.AudioRecord_MinView);
			AudioRecord_SecondsView = (TextView) recordview
					.findViewById(R.id.AudioRecord_SecondsView);
			
			recordview.showRecord();
			recordview.addListener(audiolistener);

			addRecord = new RecordDialog(context,getResources().getString(R.string.draw_recordaudiotitle),
					generalHandler, recordview, dialoglistener);
		}
		createaudio();
		addRecord.setIsshowing(true);
		addRecord.showDialog();
	}
	
	//录音
		private void createaudio() {
			if (toast_audio == null) {
				audio_view = LayoutInflater.from(context).inflate(R.layout.draw_audio,
						null);
				audio_tv = (TextView) audio_view.findViewById(R.id.audio_window_timea);
				toast_audio = new Toast(context);
				toast_audio.setGravity(Gravity.LEFT | Gravity.BOTTOM, 0,bottomheight);
				toast_audio.setView(audio_view);
				audio_tv.setText(AudioRecord_MinView.getText()+":"+AudioRecord_SecondsView.getText());
				audio_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(audio_view!=null){
							if(audio_view.getVisibility()==View.VISIBLE){
								recordAudio();
								audio_view.setVisibility(View.INVISIBLE);
								cancelTimerAudio();
							}
						}
					}
				});
			}
		}

		/**
		 * Sizes audio_window_tv to the toast view, or screen/6 by 70 px while that view is
		 * unmeasured.
		 */
		private void tvsetMargin(){
			RelativeLayout.LayoutParams lp=(android.widget.RelativeLayout.LayoutParams) audio_window_tv.getLayoutParams();
			lp.width=audio_view.getMeasuredWidth()==0?(screenWidth/6):audio_view.getMeasuredWidth();
			lp.height=audio_view.getMeasuredHeight()==0?70:audio_view.getMeasuredHeight();
			audio_window_tv.setLayoutParams(lp);
		}
	    
	    private void addTimerWithAudio() {
			
	        task = new TimerTask() {
	            
	            @Override
	            public void run() {
	            	handleraudio.sendEmptyMessage(1);
	            }
	        };
	    }
	    	    
	    
	    /**
	     * Shows the toast again every 2 s after 1 s; scheduling a cancelled timer or task throws
	     * IllegalStateException, which is caught.
	     */
	    private void startTimerAudio(){
	    	try{
	    		if(t==null){
	    			t=new Timer();
	    		}
	    		if(task==null){
	    			addTimerWithAudio();
	    		}
	    		t.schedule(task, 1000, 2000);
	    	}catch(IllegalStateException e){
	    		e.printStackTrace();
	    	}
	    }
	    
	    /**
	     * A cancelled Timer cannot be reused, so the timer and task are dropped and rebuilt on the
	     * next start.
	     */
	    private void cancelTimerAudio(){
	    	if(t!=null){
				t.cancel();
				t=null;
				task=null;
			}
	    }    
	    	   
	
	/**
	 * Request codes: 1 camera, 2 video capture, 3 image, 4 audio, 5 video, 6 file from the file
	 * manager. Any result clears media_type.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		media_type="";
		if (resultCode != RESULT_OK) {
			switch (requestCode) {
			// When a capture is cancelled, camera() may already have made the photo folder, and the
			// platform the empty photo file. The empty file goes; if the then empty photo folder is
			// the only thing in the note folder, both are removed so no empty note directory is left.
			case 1:
				if(photoFile.length()==0)photoFile.delete();
				File infoFile=new File(noteinfopath);
				if(infoFile.exists()){
					
					File[] files = infoFile.listFiles();
					if(files.length==1&&files[0].getName().equals("photo")){
						File photoFile=new File(photopath);
						if(photoFile.listFiles().length==0){
							photoFile.delete();
							infoFile.delete();
						}
					}
				}
				break;
			default:
				break;
			}
			return;
		}
		String path="";
		Uri uri;
		Bitmap bt;
		switch (requestCode) {
		// A captured photo becomes an attachment and is also placed on the page at 0,0, decoded at
		// half the screen width, with the next index and id 1000 + index.
		case 1:
			try {
				if(photoFile.exists()){
					path=photoFile.getPath();
					AttachmentModel model=new AttachmentModel(photoFile.getName(), 
							photopath+photoFile.getName(), ATTACHMENT_TYPE_PHOTO, null);
					attachmentlist.add(model);
					adapt_attachment.attachmentlist=attachmentlist;
					adapt_attachment.notifyDataSetChanged();
					attachmentTipsShowOrHide();
					// Removes the newest image row from the shared MediaStore so the capture is
					// kept only under photopath. Only a row added since the camera was started is
					// deleted; an older one is the user's own picture.
					int photoid=new FileUtil(this).getLatestImageId();
					if(photoid>latestImageIdBeforeCapture){
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{Long.toString(photoid)});
					}
					bt=GetSuoLueBitmap.getBitmapByPath(path, screenWidth/2);
					if(bt!=null){
						contentischange=true;
						pos_img++;
						ImageView imgview=new ImageView(context);
						imgview.setId(pos_img+1000);
						imgview.setImageBitmap(bt);
						frame_img.addView(imgview);
						drawimg=new DrawImg();
						drawimg.setWidth(bt.getWidth());
						drawimg.setHeight(bt.getHeight());
						drawimg.setPath(path);
						drawimg.setX(0);
						drawimg.setY(0);
						drawimg.setSfwidth(bt.getWidth());
						drawimg.setIshow(true);
						imgpath_map.put(pos_img,drawimg);
						bitmap_list_soft.put(pos_img,new SoftReference<Bitmap>(bt));
					}
					
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				Toast.makeText(context, R.string.addimg_fail, Toast.LENGTH_SHORT).show();
			}
			
			break;
		case 2:
			// The recorded video is copied into the note and then deleted where the recorder left
			// it.
			if(data!=null){
				try {
					path=new FileUtil(context).getPathFromUri(data.getData());
					copyAttachment(path, videopath, ATTACHMENT_TYPE_VIDEO);
					FileUtil.deleteFiles(path);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.video_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 3:
			if(data!=null){
				try {
					uri=data.getData();
					path=new FileUtil(context).getPathFromUri(uri);
					if(path!=null&&!"".equals(path)){
						// Picked images must have an image file type; audio and video are checked
						// by their own type tests below.
						String imgType=FileUtil.getFileType(path);
						if(FileUtil.isImage(imgType)){
							copyAttachment(path, photopath, ATTACHMENT_TYPE_PHOTO);
						}else{
							Toast.makeText(context, R.string.draw_addimg_fail, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context, R.string.draw_addimage_fail, Toast.LENGTH_SHORT).show();
					}
					
					
				} catch (Exception e) {
					Toast.makeText(context, R.string.draw_addimage_fail, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}			
			break;
		case 4:
			if(data!=null){
				try {
					uri=data.getData();
					path=new FileUtil(context).getPathFromUri(uri);
					if(path!=null&&!"".equals(path)){
						if(FileUtil.isAudioFileStyle(path)){
							copyAttachment(path, audiopath, ATTACHMENT_TYPE_AUDIO);
						}else{
							Toast.makeText(context, R.string.draw_addrecoed_fail, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context, R.string.addaudio_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.addaudio_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;	
		case 5:
			if(data!=null){
				try {
					uri=data.getData();
					path=new FileUtil(context).getPathFromUri(uri);
					if(path!=null&&!"".equals(path)){
						if(FileUtil.isVedioFileStyle(path)){
							copyAttachment(path, videopath, ATTACHMENT_TYPE_VIDEO);
						}else{
							Toast.makeText(context, R.string.draw_addmedia_fail, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context, R.string.addvideo_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.addvideo_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 6:
			try {
				path=data.getStringExtra("attachPath");
				if(path!=null&&!"".equals(path)){
					// Files whose name test fails are refused.
					if(FileUtil.noPointStartFile(path)){
						copyAttachment(path, otherpath, ATTACHMENT_TYPE_OTHER);
					}else{
						Toast.makeText(context, R.string.draw_addattach_fail, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, R.string.addother_fail, Toast.LENGTH_SHORT).show();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				Toast.makeText(context, R.string.addother_fail, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Lists the files already in the four media folders as attachments of their type.
	 */
	private void initAttachmentData(){
		attachmentlist=new ArrayList<AttachmentModel>();
		FileUtil.getFileList(new File(audiopath), attachmentlist, ATTACHMENT_TYPE_AUDIO);
		FileUtil.getFileList(new File(videopath), attachmentlist, ATTACHMENT_TYPE_VIDEO);
		FileUtil.getFileList(new File(photopath), attachmentlist, ATTACHMENT_TYPE_PHOTO);
		FileUtil.getFileList(new File(otherpath), attachmentlist, ATTACHMENT_TYPE_OTHER);
	}
	
	/**
	 * Rebuilds the attachment pop around the current list; closing it stops any playback.
	 */
	private void initAttachmentPop(){
		try {
			pop_attachment_view = LayoutInflater.from(context).inflate(
					R.layout.draw_attachment, null);
			TextView title=(TextView)pop_attachment_view.findViewById(R.id.edittextdialog_title);
			title.setText(getResources().getString(R.string.draw_attachment));
			attachment_tips=(TextView)pop_attachment_view.findViewById(R.id.tips);
			attachment_lv=(ListView)pop_attachment_view.findViewById(R.id.list_attachment);
			attachmentTipsShowOrHide();
			adapt_attachment = new AttachmentsAdapter(this, attachmentlist,true, generalHandler, null);
			attachment_lv.setAdapter(adapt_attachment);
			int w = (screenWidth * 9) / 10;
			int h = screenHeight / 2;
			pop_attachment = new PopupWindow(pop_attachment_view,w, h,false);
			pop_attachment.setBackgroundDrawable(new BitmapDrawable());
			pop_attachment.setOutsideTouchable(true);
			pop_attachment.setOnDismissListener(new PopupWindow.OnDismissListener() {				
				@Override
				public void onDismiss() {
					if(adapt_attachment.mPlayer!=null&&adapt_attachment.isplay){
						adapt_attachment.playfinish();
					}
				}
			});
			pop_attachment.setFocusable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One entry per open-menu title; 0 is marked when there are attachments and 1 when there are
	 * reminders.
	 */
	private List<OpenType> getOpenTypes(){
		List<OpenType> openTypes=new ArrayList<OpenType>();
		String[] title_openList = context.getResources().getStringArray(R.array.draw_titlepop_open);
		for (int i = 0; i < title_openList.length; i++) {
			OpenType openType=new OpenType();
			openType.setTitle(title_openList[i]);
			if(i==0){
				if(attachmentlist!=null&&attachmentlist.size()>0){
					openType.setHaveContent(true);
				}else{
					openType.setHaveContent(false);
				}
			}else if(i==1){
				if(reminderList!=null&&reminderList.size()>0){
					openType.setHaveContent(true);
				}else{
					openType.setHaveContent(false);
				}
			}
			openTypes.add(openType);
		}
		return openTypes;
	}
	
	/**
	 * The open button uses the marked icon when the page has attachments or reminders.
	 */
	private void showOrHideRedOpen(){
		if((attachmentlist!=null&&attachmentlist.size()>0)||(reminderList!=null&&reminderList.size()>0)){
			note_head_open.setBackgroundResource(R.drawable.top_open_new);
		}else{
			note_head_open.setBackgroundResource(R.drawable.top_open);
		}
	}
	
	
	
	private void reminderTipShowOrHide(){
		if(reminderList==null||reminderList.size()==0){
			reminderTips.setVisibility(View.VISIBLE);
			reminderTips.setText(getResources().getString(R.string.draw_reminder_tips));
		}else{
			reminderTips.setVisibility(View.GONE);
		}
		showOrHideRedOpen();
	}
	
	private void attachmentTipsShowOrHide(){
		if(attachmentlist==null||attachmentlist.size()<=0){
			attachment_tips.setVisibility(View.VISIBLE);
			attachment_tips.setText(getResources().getString(R.string.draw_attachment_tips));
		}else{
			attachment_tips.setVisibility(View.GONE);
		}
		showOrHideRedOpen();
	}
	
	/**
	 * Copies a file into despath under its own name and lists it. Returns false without copying
	 * when the source is absent, or with a toast when a file of that name exists.
	 */
	private boolean copyAttachment(String srcpath,String despath,String type){
		File srcpathFile=new File(srcpath);
		boolean flag=false;
		if(srcpathFile.exists()){
			File desfile=new File(despath);
			if(!desfile.exists()){
				desfile.mkdirs();
			}
			File newfile=new File(despath+File.separator+srcpathFile.getName());
			if(!newfile.exists()){
				FileUtil.copyFile(srcpathFile, newfile);
				AttachmentModel model=new AttachmentModel(srcpathFile.getName(), 
						despath+srcpathFile.getName(), type, null);
				attachmentlist.add(model);
				adapt_attachment.attachmentlist=attachmentlist;
				adapt_attachment.notifyDataSetChanged();
				attachmentTipsShowOrHide();
				contentischange=true;
				flag=true;
			}else{
				Toast.makeText(this, R.string.draw_attachment_exists, Toast.LENGTH_SHORT).show();
				flag=false;
			}
		}
		return flag;
	}
	
	/**
	 * Removes the first attachment with this path and refreshes the list; returns whether one was
	 * found.
	 */
	private boolean delAttachmentPhoto(String photopath){
		boolean flag=false;
		if(photopath!=null&&!"".equals(photopath)){
			Iterator<AttachmentModel> it=attachmentlist.iterator();
			while(it.hasNext()){
				AttachmentModel model=it.next();
				if(photopath.equals(model.attachmentPath)){
					it.remove();
					flag=true;
					break;
				}
			}
		}else{
			flag=false;
		}
		
		if(flag){
			adapt_attachment.attachmentlist=attachmentlist;
			adapt_attachment.notifyDataSetChanged();
			attachmentTipsShowOrHide();
			contentischange=true;
		}
		return flag;
	}
	
	/**
	 * 1-based position of this page in currentInfos, or 0 when not found.
	 */
	private int getCurrentPageNum(){
		if(currentInfos!=null&&currentInfos.size()>0&&noteinfo!=null&&noteinfo.getNoteID()!=null){
			for(int i=0;i<currentInfos.size();i++){
				NoteInfo info=currentInfos.get(i);
				if(info.getNoteID().equals(noteinfo.getNoteID())){
					return (i+1);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Screen size and tablet flag come from the screen preferences; the title is 22 on tablets and
	 * 18 on phones.
	 */
	private void getDisplayParaAndOther(){
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP,MODE_PRIVATE);
		screenWidth = sp.getInt(StaticUtil.SCREEN_WIDTH, 600);
		screenHeight = sp.getInt(StaticUtil.SCREEN_HEIGHT, 800);
		ispad = sp.getBoolean(StaticUtil.IS_PAD, false);
		if(ispad){
			draw_title.setTextSize(22);
		}else{
			draw_title.setTextSize(18);
		}
		cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	/**
	 * Captures into photopath under a name from MyDateAndTime and records the newest gallery id
	 * before starting, so only the row this capture adds is removed later.
	 */
	private void camera() {
		String name = MyDateAndTime.getStringToday();
		File mainFile=new File(photopath);
		if(!mainFile.exists()){
			mainFile.mkdirs();
		}
		editTextScrolly=editContent.getScrollY();
		photoFile = new File(mainFile,name + ".jpg");  
		Uri u = Uri.fromFile(photoFile);
		Intent intent = new Intent();
		intent.setAction("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		latestImageIdBeforeCapture=new FileUtil(this).getLatestImageId();
		startActivityForResult(intent, 1);
	}
	
	/**
	 * For a text share, keeps the text before the first "http:" and offers the share choices.
	 */
	private void getFromShare() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String actionType = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && actionType != null) {
			if ("text/plain".equals(actionType)||"text/*".equals(actionType)) {
				shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if(shareText.indexOf("http:")!=-1){
					shareText=shareText.substring(0, shareText.indexOf("http:"));
				}
				String[] list = getResources().getStringArray(
						R.array.handler_fromshares);
				ListView2Dialog lvDialog = new ListView2Dialog(context,getResources()
						.getString(R.string.shareto_sujiwang), list, 0, fromShareHandler);
				lvDialog.showDialog();
			}
		}
	}

	private String[] getNoteInfoNames(List<NoteInfo> noteInfos) {
		String[] names = new String[noteInfos.size()];
		for (int i = 0; i < noteInfos.size(); i++) {
			names[i] = noteInfos.get(i).getTitle();
		}
		return names;
	}

	private String[] getNoteNames() {
		String[] names = new String[noteBooks.size()];
		for (int i = 0; i < noteBooks.size(); i++) {
			names[i] = noteBooks.get(i).getNoteBookName();
		}
		return names;
	}

    private String[] getNoteNames(List<NoteBook> list) {
        String[] temp = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            temp[i] = list.get(i).getNoteBookName();
        }
        return temp;
    }

    /**
     * Sends a key to the text field; for 67 (KEYCODE_DEL), if the character removed was
     * zero-width, a second delete follows so the glyph before it goes too.
     */
    @SuppressLint("ServiceCast")
    private void clickKey(int keycode) {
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

    /**
     * Inserts a string at the cursor on a thread and posts 670 to put the cursor one past it; a
     * negative cursor is ignored.
     */
    private void enty(final String state, final int selection) {
        if (selection >= 0) {
            Selection.removeSelection(editContent.getText());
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

    /**
     * Back stops playback and saves with quit, which finishes the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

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
     * Saves the page. An empty title is replaced by one made from the notebook's existing names.
     * If anything changed, it writes img.xml, a snapshot of the frame, the annotations and the row
     * with counts; success clears the dirty flag and raises the version. Otherwise only the last
     * view time of a saved page is updated.
     */
    private void save(boolean quit) {
        try {
            if (!checkSdCard()) {
                return;
            }

            String titlestr = draw_title.getText().toString().trim();
            if (!this.title.equals(titlestr)) {
                contentischange = true;
            }
            if (titlestr.length() == 0) {
                NoteInfoDao dao = new NoteInfoDao(this);
                List<String> list = dao.getNewName(this.noteBookId);
                String mttitle = drawutil.createTitle(list, 0);
                titlestr = mttitle;
            }
            this.title = titlestr;
            Message saveMessage = Message.obtain();
            saveMessage.obj = titlestr;
            saveHandler.sendMessage(saveMessage);
            // Unsaved annotations count as a change even without text edits.
            if (!(tuya.isIssave())) {
                contentischange = true;
            }
            if (contentischange) {
                Message showMessage = Message.obtain();
                showMessage.obj = getResources().getString(R.string.saveing);
                showHandler.sendMessage(showMessage);
                saveimg();
                try {
                    // The frame snapshot saved as NOTE_PIC_NAME is what SendImg sends.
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
                if (!isnew && noteInfoId != null) {
                    SaveNote.savelastLookTime(this.noteInfoId, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
            imgpath = imgpath.substring(imgpath.lastIndexOf("/"),
                    imgpath.length());

            str_xml.append("<name>" + imgpath + "</name>");
            str_xml.append("</img>");
        }
        str_xml.append("</bitmaps>");
        SaveNote.savefile(path, str_xml.toString());
    }

    /**
     * Opens MainTab, the notebook list or nothing, finishes the page, and stops a running
     * recording.
     */
    private void quit() {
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
        boolean isok = false;
        for (int i = 0; i < imgpath_map.size(); i++) {
            drawimg = new DrawImg();
            drawimg = imgpath_map.get(i);
            if (drawimg.getPath() == null || drawimg.getPath().length() == 0) {
                continue;
            }
            String mPath = drawimg.getPath();
            mPath = mPath.substring(mPath.lastIndexOf("/"), mPath.length());
            path = path.substring(path.lastIndexOf("/"), path.length());
            if (mPath.equals(path)) {
                if (reName != null) {
                    drawimg.setPath(reName);
                } else {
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
     * Names of the loaded tags, or null when none were loaded.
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
     * Counts photo attachments for save; the video and audio counters work the same way.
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
                    Toast.makeText(context, "复制内容为空,请重新复制", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    StaticUtil.publicBitmapTables.putAll(editContent
                            .getTempBitmap(tempCopyContent));
                    ClipData clipData = ClipData.newPlainText("copycontent",
                            tempCopyContent);
                    cm.setPrimaryClip(clipData);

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
                            for (int i = 0, count = clipData.getItemCount(); i < count; i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                CharSequence str = item
                                        .coerceToText(NewDrawActivity.this.context);// 取出内容并转为文本
                                resultSb.append(str);// 拼接添加到sb中
                            }
                            String resultSbstr = resultSb.toString();
                            // The limit counts both the clip and the current text.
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
                            editContent.tempbitmapTables
                                    .putAll(StaticUtil.publicBitmapTables);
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
        Toast.makeText(context, "粘贴", Toast.LENGTH_SHORT)
                .show();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                ProgressDialog progressdialog = new ProgressDialog(context);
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

    @Override
    public void cutTo(){
        isLongCaozuo = true;
        Toast.makeText(context, "剪切内容至", 0).show();
        int copystart=editContent.getSelectionStart();
        int copyend=editContent.getSelectionEnd();
        if(copystart==copyend){
            Toast.makeText(context, "移动内容为空,请重新复制", 0).show();
        }else{
            caozupType  = "cut";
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
        // 选中内容里的每个手写字交给识别,结果经 hwrHandler 带 key/resultStr 回来,
        // translationSize 计未回的个数,全部回来后 transationStr 弹出对照框
        copystart = editContent.getSelectionStart();
        copyend = editContent.getSelectionEnd();
        if (copystart > copyend) {
            int temp = copystart;
            copystart = copyend;
            copyend = temp;
        }
        translationContent = editContent.getText()
                .subSequence(copystart, copyend).toString()
                .replaceAll("\u200b", "");
        translationStr.clear();
        final Hashtable<String, short[]> words = editContent
                .handwriteTranslation(translationContent);
        translationSize = words.size();
        getpb();
        // 没有手写字时没有要等的回复,直接弹出
        if (translationSize == 0) {
            transationStr();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                for (String key : words.keySet()) {
                    String resultStr = HwrRecognizer.recognize(words.get(key));
                    Message msg = hwrHandler.obtainMessage();
                    if (resultStr == null) {
                        msg.what = 0;
                    } else {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("key", key);
                        bundle.putString("resultStr", resultStr);
                        msg.setData(bundle);
                    }
                    hwrHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * With every recognition succeeded, pairs results with the selection and shows the comparison;
     * confirm replaces the selected range with the result. On failure, resets the flag and shows
     * an error.
     */
    private void transationStr() {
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
                            isFuGai = true;
                            isLongCaozuo = true;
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
        if(cm == null){
            Toast.makeText(context, "暂时不可用!", 0).show();
        }else{
            try {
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

    /**
     * Parses the reminder string with the year-month-day pattern into epoch milliseconds; only
     * android.net.ParseException is caught here, java.text.ParseException is passed to the caller.
     */
    public static long getTime(String useTime)throws ParseException{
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

}
