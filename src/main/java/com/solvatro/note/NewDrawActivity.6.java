package com.solvatro.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.solvatro.adapter.AttachmentsAdapter;
import com.solvatro.adapter.RemindersAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.dao.ReminderDao;
import com.solvatro.dao.TagDao;
import com.solvatro.dialog.RecordDialog;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.ReminderInfo;
import com.solvatro.entity.Tag;
import com.solvatro.entity.UsedCount;
import com.solvatro.entity.User;
import com.solvatro.model.AttachmentModel;
import com.solvatro.util.DataUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, MyNote.NoteViewListener {

	private HandWriteGestrueView goView_handWrite;
	private MyNote editContent;
	private TextView xianyin;
	private TagDao tagDao;
	private ReminderDao reminderDao;
	private TuYa tuya;
	private RemindersAdapter reminderAdapter;
	private AttachmentsAdapter adapt_attachment;
	private List<AttachmentModel> attachmentlist;
	private List<ReminderInfo> reminderList;
	private View audio_view;
	private TextView audio_window_tv;
	private NewDrawActivity context;
	public boolean contentischange = false;
	public boolean editpic = false;
	private String type = "";
	private String noteInfoId = "";
	private boolean istitle = false;
	private SharedPreferences spSC;
	private static String ATTACHMENT_TYPE_AUDIO = "0";
	private String audiopath;
	private User loginUser;
	private RecordDialog addRecord;
	private String svg_paintcolor = "black";
	private String svg_writemodel = "全屏手写";
	private int pos_color = 0;
	private int pos_model = 2;
	private int cuxi = 10;
	public int editTextScrolly = 0;
	public boolean isScrolly = false;

	private RelativeLayout frame_img;
	private boolean issuofang = false;
	private Toast toast_audio = null;
	private List<Tag> tags;
	private boolean isFinishedDel = true;
	private int textCountSt = 0;
	private int shouXieCount = 0;
	private UsedCount usedCount;
	private Set<NoteInfo> editList;
	private boolean isDel = false;
	private String shareTextToNew;
	Thread insertThread;
	int start = 0;
	
	private static class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mActivity.get() == null) {
			}
		}
	}

	/*********** handler_0 Start *************/
	Handler generalHandler = new MyHandler(context) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd;
			switch (msg.what) {
			case 10:
				String id = msg.obj.toString();
				boolean flag = reminderDao.deleteReminder(id);
				// The alarm is cancelled only after the database delete succeeds. The adapter and
				// the reminderList field each receive their own freshly loaded list.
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
					// The request code must equal the reminder id used when the alarm was set in
					// case 11. The Intent extras are not part of the match, so this Intent without
					// "guid" still cancels that alarm.
					PendingIntent pi = PendingIntent.getBroadcast(context,
							Integer.parseInt(id), intentn,
							PendingIntent.FLAG_CANCEL_CURRENT);
					am.cancel(pi);
				}

				break;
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
				// Seven digits taken from "yyyyMMddHHmmss": the second digit of the day plus
				// HHmmss. For example, a day ending in 5 at 14:25:30 gives 5142530. This fits in
				// an int and doubles as the alarm request code. Two reminders made in the same
				// second get the same id.
				int reminderIntId = Integer.parseInt(reminderId.substring(7, 14), 10);
				ReminderInfo remiInfo = new ReminderInfo();
				remiInfo.setReminderID(String.valueOf(reminderIntId));
				remiInfo.setReminderContent(content);
				remiInfo.setReminderTime(date + time);
				remiInfo.setUserID(loginUser.getUserID());
				remiInfo.setNoteID(noteInfoId);
				// The list, the adapter and the alarm are touched only after the database save
				// succeeds.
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
					// The receiver gets the reminder id through "guid".
					intentnew.putExtra("guid", String.valueOf(reminderIntId));
					PendingIntent pi = PendingIntent.getBroadcast(context,
							reminderIntId, intentnew,
							PendingIntent.FLAG_CANCEL_CURRENT);
					try {
						// If date + time cannot be parsed, the reminder stays saved and shown, but
						// no alarm is scheduled.
						am.set(AlarmManager.RTC_WAKEUP, getTime(date + time), pi);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				break;
			case 20:// 删除附件
				contentischange = true;
				attachmentTipsShowOrHide();

				bd = msg.getData();
				String type = bd.getString("type");
				String path = bd.getString("path");
				// Only type "2" attachments go through DelPhotoBySya; other types just mark the
				// note changed.
				if ("2".equals(type)) {
					DelPhotoBySya(path, null);
				}
				break;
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
			case 30:
				bd = msg.getData();
				pos_color = bd.getInt("color");
				pos_model = bd.getInt("model");
				cuxi = bd.getInt("cuxi");

				// pos_color and pos_model index these arrays directly, so values out of range
				// throw here.
				svg_paintcolor = DataUtil.NOTE_COLOR[pos_color];
				svg_writemodel = DataUtil.WRITE_MODEL[pos_model];
				goView_handWrite.setGestureStrokeWidth(cuxi);

				SharedPreferences.Editor editor = spSC.edit();

				// The default of 2 matches the initial pos_model. Usage is recorded only when the
				// mode actually changes, which is why the old value is read before the new one is
				// written.
				int oldHandWriteModel = spSC.getInt(
						StaticUtil.SETTINGS_HANDWRITENUM, 2);
				if (oldHandWriteModel != pos_model) {// 如果现在的手写和以前的手写进行比较，如果不相等 那么就new 一个新的手写模式
					usedCount = new UsedCount();
					usedCount.setUserID(loginUser.getUserID());
					usedCount.setPhoneIdentify(getPhoneIdentity());
					// Only models 0 to 3 set a function name; any other value saves the count
					// without one.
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
			case 40:
				contentischange = true;
				bd = msg.getData();
				String type2 = bd.getString("type");
				// "1" ends a recording and "2" starts one. An empty audio name adds no attachment,
				// but the recording UI and timer are still torn down.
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
			case 50:
				bd = msg.getData();
				String temp = bd.getString("content");
				String tagM = temp.trim();
				int pos = bd.getInt("pos");
				Tag tag = null;
				// pos may lie beyond the tag list. In that case the tag is looked up by name, and
				// an existing tag is reused so no duplicate name is created.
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
						// The new-tag use is counted before addTags reports whether it succeeded.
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
			case 100:
				if (msg.arg1 == 101) {
					Bundle bundle = msg.getData();
					if (bundle != null) {
						editContent.insertBitmap(bundle.getParcelable("bitmap"),
								bundle.getString("svg"));
					}
				} else if (msg.arg1 == 102) {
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
							// arg1 is the raw end offset of the inserted text. Case 670 converts
							// it to a cursor position with caculateselectionPostion.
							msg.arg1 = contentInsert.length() + jianpanIndex;
							// This posts back to the handler, so the cursor and scroll work in
							// case 670 runs there rather than on this thread.
							generalHandler.sendMessageDelayed(msg, 1);
						}
					};
					insertThread.setDaemon(true);
					insertThread.start();
				}
				break;
			case 670:
				contentischange = true;
				xianyin.setVisibility(View.VISIBLE);
				xianyin.setVisibility(View.GONE);
				int selection = editContent
						.caculateselectionPostion(msg.arg1);
				// A negative position puts the cursor at the end of the text.
				if (selection < 0) {
					Selection.setSelection(editContent.getText(),
							editContent.getText().length());
				} else {
					Selection.setSelection(editContent.getText(),
							selection);
				}
				editContent.requestFocus();
				// Unless issuofang is set, frame_img and tuya follow the text's scroll so the
				// drawing layers stay aligned with it.
				if (!issuofang) {
					editTextScrolly = editContent.getScrollY();
					frame_img.setScrollY(editTextScrolly);
					tuya.setScrollY(editTextScrolly);
					isScrolly = false;
					checkScrolly(false);
				}

				// The counts are recomputed after each edit and sent to case 1000, which stores
				// them.
				int totalcount3 = editContent.calContentCount(editContent.getText().toString());
				int shouXie3 = editContent.calShouXieCount(editContent.getText().toString());

				Message msgMessage3 = Message.obtain();
				msgMessage3.arg1 = totalcount3;
				msgMessage3.arg2 = shouXie3;
				msgMessage3.what = 1000;
				generalHandler.sendMessage(msgMessage3);
				break;
			case 700:// 加载要分享过来的数据
				if (shareTextToNew != null && !shareTextToNew.equals("")) {
					SpannableStringBuilder spsbFenXiang = new SpannableStringBuilder();
					char[] charStr = shareTextToNew.toCharArray();
					// Each character goes through getWord on its own, and the result is appended
					// after the existing text.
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
			case 800:
				xianyin.setVisibility(View.VISIBLE);
				xianyin.setVisibility(View.GONE);
				int selectionposition = editContent.caculateselectionPostion(msg.arg1);
				editContent.setSelection(selectionposition);
				editContent.requestFocus();
				// These flags are reset only here, once the cursor has been placed after a
				// deletion.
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
			case 1000:
				// Above 1500 the user is warned, but the counts are still stored.
				if (msg.arg1 > 1500) {
					Toast.makeText(context, "此页文本内容已经满了!", Toast.LENGTH_SHORT)
							.show();
				}
				textCountSt = msg.arg1;
				shouXieCount = msg.arg2;
				break;
			case 1500:
				// Deletion is skipped while the title or a picture is being edited.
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
			// The scroll offset is saved before leaving for any picker, so it is available when
			// the result comes back.
			if (pos >= 0 && pos <= 3) {
				editTextScrolly = editContent.getScrollY();
			}
			// This Intent is built for every message but is used only by cases 0 to 2. Case 3
			// opens FileManagementActivity instead.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			switch (pos) {
			case 0:
				intent.setType("image/*");
				// Request codes 3 to 6 tell the returned result apart by picker: image, audio,
				// video or file manager.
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
}
