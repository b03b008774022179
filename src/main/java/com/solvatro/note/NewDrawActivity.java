package com.solvatro.note;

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

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, MyNote.NoteViewListener{

	int start = 0;
	// 手机分享List集合
	private ShareToAdapter adapter;
	private List<Contacts> SourceDateList;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private ContactsDao contactDao;// 联系人Dao

	// 属性
	private WelApplication application;
	/**
	 * Adapter
	 */
	private AttachmentsAdapter adapt_attachment;
	private NoteChangeAdapter adapter_model_change;
	private NoteChangeAdapter adapter_note_more;
	private DrawStyleAdapter adapter_note_style;
	private TitlePopOpenListAdapter openAdapter;

	/**
	 * PopupWindow
	 */
	private PopupWindow pop_more, pop_attachment;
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
	private TextView note_scrollbar;
	private LinearLayout note_bottom_shouxie_ll;// 手1
	private TextView note_bottom_more;// 更多2
	private TextView note_bottom_space;// 空格3
	private TextView note_bottom_qingkong;// 清空4
	private TextView note_bottom_enter;// 回车5
	private TextView note_bottom_del;// 删除6
	private TextView note_bottom_font;// 字7
	private LinearLayout note_bottom_tuya_ll;

	private List<NoteBook> noteBooks;// notebook的集合
	private List<NoteBook> noteBookss;// notebook的集合
	private NoteBookDao noteBookDao; // notebook数据库
	private NoteInfoDao noteInfoDao;
	private GroupInfoDao groupInfoDao;
	private ShareDao shareDao;
	private TagDao tagDao;
	private List<Tag> tags;
	private List<NoteInfo> noteInfos;
	private List<NoteInfo> currentInfos;
	private Set<NoteInfo> editList;
	private User loginUser;
	private NoteInfo noteinfo = null;
	private ListView lv_draw_titlepop;
	private ListView note_more_lv;
	private ListView note_shouxie_lv;
	private AddAttachmentDialog addAttachmentDialog;// 添加附件
	/**
	 * 手写面板的布局
	 */
	private HandWriteGestrueView goView_handWrite;
	private TuYa tuya;
	private ListView attachment_lv;// 附件列表
	private List<AttachmentModel> attachmentlist;
	// 父目录
	private String basepath = "";
	private String noteinfopath;// 笔记信息
	private String audiopath;
	private String videopath;
	private String photopath; // 照片存放目录
	private String otherpath;
	private File photoFile; // 照片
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
	private SharedPreferences sp;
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
	Thread insertThread;
	String contactUsers;
	String groups;
	String noteBookList;
	String noteInfoss;
	String share;
	String translationContent;
	String uploadNoteinfos;
	String userInfo;

	private ViewTreeObserver vto;
	// 手势捕捉接口
	private GestureDetector mGestureDetector;
	private Handler myLoadHandler;
	private Thread loadBiJiThread;
	private int screenWidth = 0;
	private int screenHeight = 0;
	// 最后的屏幕宽高
	private int last_screenwidth = -1;
	private int last_screenheight = -1;
	private int last_viewheight = -1; // 实际页面Y轴持续坐标点

	private float last_scale = 1.0f;// 上次的缩放比例
	public boolean contentischange = false;// 内容是否改
	private int currentPageNum = 0;


	private String title = "";// 标题
	private int posBackground = 0;// 书的模板

	private List<LoadNoteEntity> list_load = null;

	private MyNote editContent;
	private boolean isnote_load = false;
	private boolean note_load = false;
	private int editTextHeight = 0;
	private int methodstate = 0;// 判断是哪个页面的
	private boolean isjianpanfocus = false;// 键盘是否获得焦点
	private boolean mRunning = false;

	/**
	 * 图片相关的
	 */
	private String media_type = "";
	public int numimg = 0;// 图片的个数
	private int pos_img = -1;// 图片在editText中的位置
	private DrawImg drawimg = null;// 图片
	private Bitmap showbt = null;// 显示的Bitmap
	private int clickimgpos = -1;// 中单击的时候
	private boolean refushposition = false;


	public boolean editpic = false;// 修改图片
	private String userid = "";
	private boolean isnew = false;
	private boolean islist = false;
	private boolean isopenselect = true;// 是否能点击打开笔记列表
	private String type = "";
	private String noteBookId = "";
	private String noteBookName = "";
	private int subCurSynVer = 1;
	private String noteInfoId = "";
	private static String ATTACHMENT_TYPE_AUDIO = "0";
	private static String ATTACHMENT_TYPE_VIDEO = "1";
	private static String ATTACHMENT_TYPE_PHOTO = "2";
	private static String ATTACHMENT_TYPE_OTHER = "3";
	private boolean insertok = false;
	private String yazhanString;
	private int writelen = 0;
	private int startlocation = 0;
	private int changelen = 0;
	private boolean readmode = false;
	private String beforechangeStr = "";
	private String isdelStr = "";
	private boolean iscaozuo = false;
	private int chexiaocaozuo = 0;
	private boolean isFuGai = false;
	public static boolean isSave = true;
	private UsedCount usedCount;// 统计
	private boolean istitle = false;
	private boolean isSyncClose = false;


	// 笔记临时保存
	public static Thread timerThread = null;


	private boolean isLongTouchDel = false;
	/*************** 图片处理 ******************/
	private Hashtable<Integer, DrawImg> imgpath_map;
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft;
	private String svg_paintcolor = "black";
	private String svg_writemodel = "全屏手写";

	private int pos_color = 0;
	private int pos_model = 2;
	private int cuxi = 10;
	private int w = 0;
	private int h = 0;
	private int svgWidth = 0;
	private int svgHeight = 0;
	private int tuyaPaintColor = Color.RED;

	private int tuyaviewheight = 0;
	private boolean firsttuya = true;
	private boolean tuyatowrite = false;


	private TextView audio_tv;
	private TextView audio_window_tv;
	private View audio_view;
	private TextView AudioRecord_MinView;
	private TextView AudioRecord_SecondsView;

	private boolean edittextScrollybarisshow = false;
	private boolean tuyaScrollybarisshow = false;
	private int tuyaScrollyTop = 0;
	private boolean issuofangscrolly = false;

	public int editTextScrolly = 0;
	private boolean istuyaScrolly = false;
	private int tuyaScrolly = 0;
	public boolean isScrolly = false;


	private boolean issuofang = false;
	private float beforeLenght;
	private float afterLenght;
	private boolean isLongCaozuo = false;// 是否是长按模式
	private Bitmap gestureCaptureBitmap = null;

	private int scrollbar_height;
	List<Bitmap> bitmapList = null;
	List<StringBuilder> svgList = null;
	private float tuyascale = 1.0f;
	private float tuyascaleing = 1.0f;
	private int scrolly;
	private int scrollx;

	private int tuya_scrolly_height;
	private int tuya_scrolly_width;

	// 批注的滚动条
	private TextView tuya_vertical_scrollbar;
	private TextView tuya_horizontal_scrollbar;
	private int scrollx_tuya;
	private int scrolly_tuya;
	private int zmBgSelection = 0;
	private Hashtable<String, PageModelInfo> zoombitmapTables = new Hashtable<String, PageModelInfo>();// 放大的Bitmap
	private int scrollx_audio_click;
	private int scrolly_audio_click;
	private Toast toast_audio = null;
	private int bottomheight = 70;
	private boolean checksdcardok = true;
	private boolean isZooming = false;
	// 画批注的相关
	private float lasttuyascale = 1.0f;
	private boolean isZhanTie = false;
	private boolean isFinishedDel = true;
	private int textCountSt = 0;
	private int shouXieCount = 0;
	private boolean isfinish = false;
	private boolean isDeleteNote = false;

	// 分享面板
	private ShareMemDialog dialog = null;


	// 提醒类
	private ReminderDao reminderDao;
	private RemindersAdapter reminderAdapter;

	// 提醒列表
	private List<ReminderInfo> reminderList;


	Handler hhhh = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				xianyin.setVisibility(View.VISIBLE);
				xianyin.setVisibility(View.GONE);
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
	View.OnFocusChangeListener titleFousChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			istitle = hasFocus;
		}

	};

	ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			editTextHeight = editContent.getMeasuredHeight();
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
			if (methodstate == 2) {
				tuyaScrollyChange(tuyaviewheight);
				tuyaHorizontalScrollyChange();
				// 隐藏文字的竖向滚动条
				note_scrollbar.setVisibility(View.INVISIBLE);
			}
		}
	};
	Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				boolean isShare = noteInfoDao.isHaveShare(editList);
				if (isShare) {
					HttpConnectManager manager = new HttpConnectManager(NewDrawActivity.this);
					boolean wangFlag = manager.checkNetworkInfo();
					if (wangFlag) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String userInfo = JSON.toJSONString(loginUser);
						String noteInfoStr = JSON.toJSONString(editList);
						NameValuePair param_userInfo = new BasicNameValuePair("userInfo", userInfo);
						NameValuePair param_noteInfoStr = new BasicNameValuePair("noteInfoStr", noteInfoStr);
						params.add(param_userInfo);
						params.add(param_noteInfoStr);
						String URL = "http://203.0.113.65:8080/SJW/note/note_deleteNoteInfo.action";
						AsyRequestObject aro = new AsyRequestObject(NewDrawActivity.this, URL, getDeleteNoteInfoHandler, params);
						aro.start();
					} else {
						Toast.makeText(NewDrawActivity.this, R.string.delete_haveshare_nonet, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (editList.size() > 0) {
						for (NoteInfo info : editList) {
							info.setIsDel(1);
							info.setCurSynVer(info.getCurSynVer() + 1);
						}
						noteInfoDao.updateNoteInfoList(editList);
					}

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
	String remark = "";
	List<File> files = new ArrayList<File>();
	private Boolean isZipSuccess = true;
	private int zipFileNum = 0;

}
