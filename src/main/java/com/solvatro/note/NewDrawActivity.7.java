package com.solvatro.note;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;
import com.solvatro.adapter.ShareToAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.dao.ShareDao;
import com.solvatro.dialog.ListView2Dialog;
import com.solvatro.dialog.RecordDialog;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;
import com.solvatro.model.TranslationInfo;
import com.solvatro.util.SaveNote;
import com.solvatro.util.StaticUtil;
import com.solvatro.view.HandWriteGestrueView;
import com.solvatro.view.MyNote;
import com.solvatro.view.TuYa;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@SuppressLint("NewApi")
public class NewDrawActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		View.OnTouchListener, MyNote.NoteViewListener {

	private NewDrawActivity context;

	/**
	 * Static, so it is shared by every instance; the timer loop of any instance stops once it
	 * turns false.
	 */
	public static boolean isSave = true;// 隐藏在后台时 将定时保存 中断
	public static Thread timerThread = null;
	private WelApplication application; // 程序的全局对象

	private TuYa tuya;

	private EditText draw_title;

	private MyNote editContent;
	private ShareDao shareDao;

	private RecordDialog addRecord;
	private View audio_view;
	private ClipboardManager cm;
	private boolean isSyning;
	private Thread loadBiJiThread;
	private SharedPreferences sp;
	private SharedPreferences spSC;
	private int screenWidth = 0;
	private int screenHeight = 0;
	public boolean contentischange = false;
	private String title = "";
	private boolean isnote_load = false;
	private String media_type = "";
	private String userid = "";
	private String noteInfoId = "";
	private boolean iscaozuo = false;
	private boolean isSyncClose = false;
	private Toast toast_audio = null;
	private boolean checksdcardok = true;
	private boolean isZhanTie = false;
	private boolean isfinish = false;
	private boolean isDeleteNote = false;
	private boolean isDel = false;

	// 复制粘贴操作
	private int copystart;
	private int copyend;

	public int editTextScrolly = 0;

	private String shareText;

	private NoteInfoDao noteInfoDao;
	private NoteBookDao noteBookDao;

	private ShareToAdapter adapter;

	private User loginUser;
	private List<NoteBook> noteBooks;
	private List<NoteInfo> noteInfos;

	Handler handleredittextScrolly = new Handler();

	Handler fromShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 将分享的文字插入到笔记末尾
				if (shareText != null && !shareText.equals("")) {
					SpannableStringBuilder spsbFenXiang = new SpannableStringBuilder();
					// Each shared character is turned into the editor's own word form one at a
					// time, then all of them are appended at the end of the text.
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
					// Message 1000 sends the new total and handwritten counts to generalHandler.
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

	Handler showNoteInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the row picked in the move dialog and indexes noteBooks as reloaded just
			// before that dialog was built.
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
				// The chosen notebook has no notes, so a new note is opened in it, carrying the
				// shared text in "shareTextToNew", and this screen closes.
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

	Handler shareToInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int chosePos = msg.what;
			// noteInfos still holds the list loaded for the notebook picked in the previous
			// dialog, so msg.what indexes that same list.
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

	// 手写板
	private HandWriteGestrueView goView_handWrite;

	List<TranslationInfo> translationInfoList = new ArrayList<>();

	int len = 0;
	int start = 0;
	int end = 0;
	int mydel = 0;

	private String tempCopyContent = null;

	private String caozupType = "copy";
	private boolean isCopy = true;

	private List<NoteBook> noteBookss;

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
			// Setting the current note id makes the query leave this note out, so text is never
			// copied into itself.
			info.setNoteID(noteInfoId); // 不显示当前笔记

			noteInfos = noteInfoDao.getNoteInfoList(info, true);
			// When no other note exists, a new page is saved first so the target dialog always
			// offers at least one entry.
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

	Handler showInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 复制内容粘贴到选中笔记
			int copystart = editContent.getSelectionStart();
			int copyend = editContent.getSelectionEnd();
			// A selection made backwards has start after end; swapping keeps subSequence and
			// delete from failing on a reversed range.
			if (copystart > copyend) {
				int temp = copystart;
				copystart = copyend;
				copyend = temp;
			}
			String copyContent = editContent.getText().subSequence(copystart, copyend).toString();

			// 如果是剪切操作
			if (caozupType.equals("cut")) {
				// For a cut, the text leaves this note before the target is saved, whether or not
				// saving succeeds.
				editContent.getText().delete(copystart, copyend);
			}

			NoteInfo toNoteInfo = noteInfos.get(msg.what);
			int wordCount = toNoteInfo.getWordCount();
			// The target's word count grows by the count of the moved text, e.g. 120 plus 15 gives
			// 135.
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

	int translationSize = 0;
	boolean translationFlag = true;
	Hashtable<String, String> translationStr = new Hashtable<>();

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

			// translationSize counts pending recognition replies; failures count down too, so
			// transationStr runs once after the last reply.
			translationSize--;
			if (translationSize == 0) {
				transationStr();
			}
		}

	};

	Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String titleStr = msg.obj.toString();
			draw_title.setText(titleStr);
		}
	};

	Handler showHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgStr = msg.obj.toString();
			Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
		}
	};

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

		// Without mounted external storage the screen closes at once; checksdcardok then stops
		// onPause and onDestroy from touching widgets that were never set up.
		if (!checkSdCard()) {
			finish();
			return;
		}

		sp = getSharedPreferences("user", 0);
		spSC = getSharedPreferences(StaticUtil.SCREEN_SP, 0);

		// While a sync is running the note is not opened and the screen closes, so the note cannot
		// be edited during the sync.
		isSyning = sp.getBoolean("is_syning", false);
		if (isSyning) {
			Toast.makeText(context, getResources().getString(R.string.syncing_wait), Toast.LENGTH_SHORT).show();
			isSyncClose = true;
			context.finish();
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
			// 进行附件有效性判断
			initAttachmentData();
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
		final SharedPreferences sp = getSharedPreferences(StaticUtil.SCREEN_SP, Context.MODE_PRIVATE);
		final int saveTime = sp.getInt(StaticUtil.SETTINGS_SAVETIME, 0);

		// A saved interval of 0 turns auto-save off and no thread is started.
		if (saveTime > 0) {
			timerThread = new Thread() {
				@Override
				public void run() {
					while (isSave) {
						try {
							// saveTime is in minutes, e.g. 5 gives a 300000 ms sleep between
							// saves.
							Thread.sleep(saveTime * 60 * 1000);
							// A save is skipped while a note is loading, an edit is in progress,
							// or text is being pasted or deleted, so no half-done content is
							// written.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (editContent != null) {
			if (editContent.getText().length() > 0) {
				// On restore the editor is emptied and the stored note is opened in a new
				// instance, so its content is reloaded from storage rather than shown twice.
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

	@Override
	protected void onResume() {
		super.onResume();

		getFromShare();

		// Brings back the recording indicator and its timer that onPause hid, unless the recording
		// dialog is showing.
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

		// Only plain notes that are not being deleted are saved on pause; otherwise just the
		// scroll position is kept and restored by a posted runnable.
		if ((media_type.length() == 0) && !isDeleteNote) {
			save(false);
		} else {
			editTextScrolly = editContent.getScrollY();
			handleredittextScrolly.postDelayed(mRunnableedittextScrolly, 1);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (checksdcardok) {
				// 关闭手绘部分
				if (!isSyncClose) {
					// Skipped after a sync-triggered close, because the drawing view was never
					// initialised then.
					tuya.onClose();
				}

				if (toast_audio != null) {
					toast_audio.cancel();
					toast_audio = null;
				}

				if (isfinish) {
					// The timer only stops when this screen is closed on purpose; other teardowns
					// leave it running.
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

		// Called outside the try block, so the superclass teardown always runs even if the cleanup
		// above throws.
		super.onDestroy();
	}

}
