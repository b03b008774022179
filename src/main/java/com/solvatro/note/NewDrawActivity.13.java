package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.solvatro.adapter.AttachmentsAdapter;
import com.solvatro.adapter.TitlePopListAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.RecordDialog;
import com.solvatro.entity.DrawImg;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.model.AttachmentModel;
import com.solvatro.model.OpenType;
import com.solvatro.util.FileUtil;
import com.solvatro.util.GetSuoLueBitmap;
import com.solvatro.util.MyDateAndTime;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.AudioRecordView;
import com.solvatro.view.MyNote;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener ,View.OnTouchListener, MyNote.NoteViewListener {
	
	private NewDrawActivity context;
	private EditText draw_title;
	private MyNote editContent;
	private RelativeLayout frame_img;
	private TextView audio_window_tv;
	
	private ListView lv_draw_titlepop;
	private TextView note_head_add,note_head_open;
	private PopupWindow title_addpop;

	private AttachmentsAdapter adapt_attachment;
	private ListView attachment_lv;
	private List<AttachmentModel> attachmentlist;
	private PopupWindow pop_attachment;
	private View pop_attachment_view;
	private TextView attachment_tips;
	private View  title_openpop_view;	
	
	private List<ReminderInfo> reminderList;
	private TextView reminderTips;
	
	private List<NoteBook> noteBooks;
	private List<NoteInfo> noteInfos;
	private List<NoteInfo> currentInfos;
	private NoteInfo noteinfo=null;
	
	private Hashtable<Integer, DrawImg> imgpath_map;
	/**
	 * Soft references let the preview bitmaps be reclaimed under memory pressure, so get() can
	 * return null later.
	 */
	private Hashtable<Integer, SoftReference<Bitmap>> bitmap_list_soft;
	/**
	 * Index of the most recently added image. It is -1 while none exist.
	 */
	private int pos_img=-1;
	
	private ClipboardManager cm;
	private boolean ispad;
	private String shareText;
	private String title="";
	private String media_type="";
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	public boolean contentischange=false;
	
	/**
	 * Type codes stored in AttachmentModel. They are also passed to FileUtil.getFileList to tag
	 * files by folder.
	 */
	private static String ATTACHMENT_TYPE_AUDIO="0";
	private static String ATTACHMENT_TYPE_VIDEO="1";
	private static String ATTACHMENT_TYPE_PHOTO="2";
	private static String ATTACHMENT_TYPE_OTHER="3";
	
	private String noteinfopath,audiopath,videopath,photopath,otherpath;
	private File photoFile;
	
	private DrawImg drawimg=null;
	
	private int w=0,h=0;
	public int editTextScrolly=0;
	
	private Toast toast_audio=null;
	private View audio_view;
	private TextView audio_tv;
	

	private RecordDialog addRecord;
	private AudioRecordView recordview;
	private TextView AudioRecord_MinView;
	private TextView AudioRecord_SecondsView;

	private int bottomheight=70;
	
	List<File> files=new ArrayList<File>();
	
	Timer t=null;

    TimerTask task = null;

	
	/**
	 * Builds the dropdown for the add button. Its width is three times the button's measured
	 * width, so it is 0 if this runs before the button has been laid out.
	 */
	private void initAddPop(){
		title_openpop_view = LayoutInflater.from(context).inflate(
			R.layout.draw_titlepop_style, null);
		lv_draw_titlepop=(ListView)title_openpop_view.findViewById(R.id.lv_draw_titlepop);
		String[] title_openList=getResources().getStringArray(R.array.draw_titlepop_add);
		TitlePopListAdapter addAdapter=new TitlePopListAdapter(context, title_openList);
		lv_draw_titlepop.setAdapter(addAdapter);
		lv_draw_titlepop.setOnItemClickListener(this);
		int w = note_head_add.getMeasuredWidth()*3;
		title_addpop = new PopupWindow(title_openpop_view, w,
			ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// On older Android versions, a PopupWindow only closes on an outside touch if it has a
		// background, so an empty drawable is set.
		title_addpop.setBackgroundDrawable(new BitmapDrawable());
		title_addpop.setOutsideTouchable(true);
		title_addpop.setFocusable(true);
	}
	
	private void recordVideo(){
		// Scroll position is saved before leaving so the editor can be restored on return.
		editTextScrolly=editContent.getScrollY();
		Intent intent = new Intent();
		intent.setAction("android.media.action.VIDEO_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,70000);
		startActivityForResult(intent, 2);
	}
	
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
				// The toast is anchored bottom-left, bottomheight px above the bottom edge.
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

		private void tvsetMargin(){
			RelativeLayout.LayoutParams lp=(android.widget.RelativeLayout.LayoutParams) audio_window_tv.getLayoutParams();
			// Before the toast view is measured, the size falls back to a sixth of the screen
			// width by 70 px, for example 100x70 at a width of 600.
			lp.width=audio_view.getMeasuredWidth()==0?(screenWidth/6):audio_view.getMeasuredWidth();
			lp.height=audio_view.getMeasuredHeight()==0?70:audio_view.getMeasuredHeight();
			audio_window_tv.setLayoutParams(lp);
		}
	    
	    private void addTimerWithAudio() {
			
	        task = new TimerTask() {
	            
	            @Override
	            public void run() {
	            	// run() executes on the Timer's own thread, so it only posts to the handler
	            	// instead of touching views.
	            	handleraudio.sendEmptyMessage(1);
	            }
	        };
	    }
	    	    
	    
	    private void startTimerAudio(){
	    	try{
	    		if(t==null){
	    			t=new Timer();
	    		}
	    		if(task==null){
	    			addTimerWithAudio();
	    		}
	    		// First tick after 1 s, then every 2 s. Scheduling a task that is already
	    		// scheduled, or using a cancelled Timer, throws IllegalStateException, which is
	    		// caught here.
	    		t.schedule(task, 1000, 2000);
	    	}catch(IllegalStateException e){
	    		e.printStackTrace();
	    	}
	    }
	    
	    private void cancelTimerAudio(){
	    	if(t!=null){
				// A cancelled Timer cannot be reused, so both it and its task are cleared. The
				// next start then creates fresh ones.
				t.cancel();
				t=null;
				task=null;
			}
	    }    
	    	   
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared on every result, including cancelled ones.
		media_type="";
		if (resultCode != RESULT_OK) {
			switch (requestCode) {
			// When a capture is cancelled, camera() may already have made the photo folder. If
			// that empty photo folder is the only thing in the note folder, both are removed so no
			// empty note directory is left behind.
			case 1:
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
					// kept only under photopath. An id of 0 means nothing was found, and nothing
					// is deleted.
					int photoid=new FileUtil(this).getLatestImageId();
					if(photoid!=0){
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{Long.toString(photoid)});
					}
					// The preview is scaled against half the screen width, for example 300 px when
					// screenWidth is 600.
					bt=GetSuoLueBitmap.getBitmapByPath(path, screenWidth/2);
					if(bt!=null){
						contentischange=true;
						// pos_img starts at -1, so the first image gets index 0 and view id 1000.
						// imgpath_map and bitmap_list_soft must stay keyed by this same index.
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
						String imgType=FileUtil.getFileType(path);
						if(FileUtil.isImage(imgType)){
							copyAttachment(path, photopath, ATTACHMENT_TYPE_PHOTO);
							contentischange=false;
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
				// No null check on data here, unlike the other cases; a cancelled result never
				// reaches this switch.
				path=data.getStringExtra("attachPath");
				if(path!=null&&!"".equals(path)){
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
	 * Rebuilds the list from the four folders in a fixed order: audio, video, photo, other.
	 */
	private void initAttachmentData(){
		attachmentlist=new ArrayList<AttachmentModel>();
		FileUtil.getFileList(new File(audiopath), attachmentlist, ATTACHMENT_TYPE_AUDIO);
		FileUtil.getFileList(new File(videopath), attachmentlist, ATTACHMENT_TYPE_VIDEO);
		FileUtil.getFileList(new File(photopath), attachmentlist, ATTACHMENT_TYPE_PHOTO);
		FileUtil.getFileList(new File(otherpath), attachmentlist, ATTACHMENT_TYPE_OTHER);
	}
	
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
			// The popup is 90% of the screen width and half its height, for example 540x400 with
			// the default 600x800.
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
	 * Entry 0 of the open menu is marked when attachments exist, and entry 1 when reminders exist.
	 * Any later entries keep OpenType's default.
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
	
	private void showOrHideRedOpen(){
		// The "new" icon shows if either list is non-empty. Both tip methods call this, so it
		// stays in sync after every change.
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
	 * Copies srcpath into despath under the same file name. It returns false without a message if
	 * the source is missing. It returns false with a toast if a file of that name is already
	 * there, and never overwrites it.
	 */
	private boolean copyAttachment(String srcpath,String despath,String type){
		File srcpathFile=new File(srcpath);
		boolean flag=false;
		if(srcpathFile.exists()){
			File desfile=new File(despath);
			if(!desfile.exists()){
				desfile.mkdirs();
			}
			// The file is written at despath + separator + name, but the model records despath +
			// name.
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
	 * Removes only the first list entry whose path matches. The file on disk is left in place.
	 * Null or empty input returns false and changes nothing.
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
	 * Returns the 1-based position of the open note in currentInfos, or 0 if it is not found or
	 * there is no note id.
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
	
	private void getDisplayParaAndOther(){
		SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP,MODE_PRIVATE);
		// 600x800 and phone mode are used when the sizes were never stored.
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
	
	private void camera() {
		// The file name comes from the current date string, so two captures that produce the same
		// string target the same file.
		String name = MyDateAndTime.getStringToday();
		File mainFile=new File(photopath);
		if(!mainFile.exists()){
			mainFile.mkdirs();
		}
		// Scroll position is saved before leaving so the editor can be restored on return.
		editTextScrolly=editContent.getScrollY();
		photoFile = new File(mainFile,name + ".jpg");  
		Uri u = Uri.fromFile(photoFile);
		Intent intent = new Intent();
		intent.setAction("android.media.action.IMAGE_CAPTURE");
		// EXTRA_OUTPUT makes the camera write the full image straight to photoFile. With it,
		// request code 1 reads photoFile rather than the returned Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(intent, 1);
	}
	
	private void getFromShare() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String actionType = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && actionType != null) {
			if ("text/plain".equals(actionType)||"text/*".equals(actionType)) {
				shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
				// Everything from the first "http:" onward is cut from the shared text.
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

	/**
	 * Names come back in list order, so an index chosen from them maps to the same entry in
	 * noteInfos.
	 */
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
}
