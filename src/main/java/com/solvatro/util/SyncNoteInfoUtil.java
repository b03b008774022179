/*
 * Syncs a user's local notes with a server one notebook at a time, as a chain of asynchronous
 * requests whose replies arrive in Android handlers. run checks the total size of the local note
 * folders, then sends the local notebook list; the reply gives a sync flag per notebook, and
 * startSynNoteInfo walks that list through the shared index pos. Local-newer notebooks are zipped,
 * uploaded and closed with an end request; server-newer ones also download and unzip the notes the
 * server names before the local database is updated. Each successful end reply moves to the next
 * notebook, and after the last one a SyncNoteTagUtil thread starts.
 */
package com.solvatro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.NoteBookDao;
import com.solvatro.dao.NoteInfoDao;
import com.solvatro.entity.NoteBook;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.User;
import com.solvatro.model.NoteBookSynInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Progress of a run lives in instance fields: pos, the zip and unzip counters, currentNoteBook,
 * the request strings and the server lists. The handlers read and write these same fields, so each
 * step relies on values left by the step before it.
 */
@SuppressLint("HandlerLeak")
public class SyncNoteInfoUtil implements Runnable {
	private static final String NOTEINFO = "SyncNoteInfoUtil";
	// 用户信息
	private User loginuser;
	// 当前用户信息
	private String userInfo;
	// 当前上传操作的笔记本
	private NoteBook currentNoteBook;
	// 当前终端标志
	private String synTermID;
	// 需要同步文件列表
	private List<File> files;
	// 向服务器传递信息
	private String syncnoteinfos;
	// 要上传的笔记本信息
	private String nbinfo;
	// 要上传的笔记信息
	private String uploadnoteinfos;
	// 服务器返回的更新列表
	private List<NoteInfo> updatelist;
	// 服务器返回的删除列表
	private List<NoteInfo> dellist;
	// 服务器返回的添加列表
	private List<NoteInfo> addlist;
	// 服务返回的更新所有列表
	private List<NoteInfo> updatealllist;
	// 服务器返回的所有笔记列表
	private List<NoteInfo> all;
	// 需要同步的笔记本信息
	private List<NoteBookSynInfo> notebooksyninfos;
	// 初始化压缩计数器
	private int zipFileNum = 0;
	// 初始化解压计数器
	private int unzipFileNum = 0;
	// 初始化当前上传的笔记本的index
	private int pos = 0;
	// 数据查询
	private NoteInfoDao noteInfoDao;
	// 笔记本查询
	private NoteBookDao noteBookDao;
	// 控制同步方式:1为本地较新时的同步；2为服务器较新时的同步
	private String filesavetype = "1";
	// 更新地址
	private String UPLOAD_URL;
	// 请求使用的context
	private Context mcontext;
	/**
	 * Handler supplied by the caller. showTipsAndExistSync posts what = 2 to it on every exit, and
	 * it is handed on to SyncNoteTagUtil when all notebooks are done.
	 */
	private Handler handler;
	// 允许同步的本地文件最大大小（M）
	public float filesize = 200;
	// 同步进度
	public SyncNoteBookUtil.addListener listener;

	/**
	 * The handler fields are built with new Handler() during construction, so they bind to the
	 * Looper of the constructing thread. The object must be created on a thread that has a Looper,
	 * and every callback below then runs on that thread, not on the thread executing run.
	 */
	public SyncNoteInfoUtil(Context context, User u, Handler mHandler,
			SyncNoteBookUtil.addListener listener) {
		super();
		mcontext = context;
		noteInfoDao = new NoteInfoDao(mcontext);
		noteBookDao = new NoteBookDao(mcontext);
		loginuser = u;
		handler = mHandler;
		this.listener = listener;
		// The context must be a BaseActivity, because the terminal ID is read through this cast.
		synTermID = ((BaseActivity) mcontext).getPhoneIdentity();
	}

	@Override
	public void run() {
		// Serialized once per run and reused by the check request and by every upload in
		// SynFileAndDataToServer.
		userInfo = JSON.toJSONString(loginuser);
		// 同步前检查本地笔记文件夹大小
		boolean can_sync = checkCustomFileSize();
		if (can_sync) {
			// 检查是否需要同步笔记
			checkIsNeedSyncNoteInfo();
		}
	}

	/**
	 * Sums the size of every local note folder of this user and allows sync only if the total fits
	 * within filesize megabytes. A refusal is reported through showTipsAndExistSync, so the
	 * caller's handler still receives its what = 2 message.
	 */
	public boolean checkCustomFileSize() {
		String m = "正在检测您本地所有笔记大小，请稍后...";
		if (listener != null) {
			listener.returnlistener(m + "\n");
		}
		NoteInfo vo = new NoteInfo();
		vo.setUserID(loginuser.getUserID());
		// 获取本地用户的所有数据库记录信息
		List<NoteInfo> noteinfos = noteInfoDao.getNoteInfoList(vo);
		String path = null;
		long size = 0;
		// 累加每条笔记目录下所有文件的大小
		for (NoteInfo noteinfo : noteinfos) {
			// Each note's files live under NOTE/userID/notebookID/noteID, the same layout that
			// zipfile and downLoadFile use.
			path = new StringBuilder().append(FilePaths.NOTE).append("/")
					.append(noteinfo.getUserID()).append("/")
					.append(noteinfo.getNoteBookID()).append("/")
					.append(noteinfo.getNoteID()).toString();
			size = size + FileUtil.getDirSize(new File(path));
		}
		boolean can_sync = false;
		// Bytes to megabytes, e.g. 262,144,000 bytes / 1024 / 1024 = 250.00 M, which is over the
		// default 200 and blocks the sync.
		double size_m = size / 1024.0 / 1024.0;
		DecimalFormat df = new DecimalFormat("###0.00");
		// The comparison is strict, so a total of exactly 200.00 M is still allowed.
		if (size_m > filesize) {
			String msg = "";
			msg = "您本地文件大小：" + df.format(size_m) + "M," + "超过文件最大限制："
					+ filesize + "M,不能进行同步！\n";
			// The flag is false here because no notebook has been marked for sync yet, so no sync
			// state needs resetting.
			showTipsAndExistSync(msg, false);
			can_sync = false;
		} else {
			String msg = "";
			msg = "您本地文件大小：" + df.format(size_m) + "M,开始笔记同步...\n";
			if (listener != null) {
				listener.returnlistener(msg);
			}
			can_sync = true;
		}
		return can_sync;
	}

	/**
	 * Handles the reply to the pre-sync check. msg.obj must hold JSON whose result object carries
	 * error, errorMessage and data.notebooksyninfos; a null obj is treated as a network failure.
	 */
	@SuppressLint("HandlerLeak")
	Handler chekSyncHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.obj != null) {
				String result = msg.obj.toString();
				JSONObject jsonobj = JSONObject.parseObject(result);
				JSONObject json = jsonobj.getJSONObject("result");
				if (json != null) {
					Boolean error = json.getBoolean("error");
					if (error == true) {
						// 返回错误提示
						String errorMessage = json
								.getString("errorMessage");
						String msg1 = "";
						if (WelApplication.DEBUG) {
							msg1 = "笔记同步失败，" + errorMessage + "（错误号：2004)\n";
							showTipsAndExistSync(msg1, false);
						} else {
							showTipsAndExistSync(null, false);
						}
					} else {
						// 检测结果正确，根据服务端返回的数据进行笔记同步
						JSONObject result1 = json.getJSONObject("data");
						if (result1 != null) {
							// 需要同步的笔记本
							JSONArray notebooksyninfosjson = result1
									.getJSONArray("notebooksyninfos");
							if (notebooksyninfosjson != null) {
								notebooksyninfos = JSON.parseArray(
										notebooksyninfosjson.toString(),
										NoteBookSynInfo.class);
								// Both branches make the same call. With an empty list, pos 0 is
								// not below size 0, so startSynNoteInfo goes straight to the tag
								// sync.
								if (notebooksyninfos.size() > 0) {
									startSynNoteInfo(pos);
								} else {
									startSynNoteInfo(pos);
								}
							}
						}
					}
				} else {
					String msg1 = "";
					if (WelApplication.DEBUG) {
						msg1 = "笔记同步失败（错误号：2005)\n";
						showTipsAndExistSync(msg1, false);
					} else {
						showTipsAndExistSync(null, false);
					}
				}
			} else {
				String msg1 = "";
				if (WelApplication.DEBUG) {
					msg1 = "网络连接异常（错误号：2006）\n";
					showTipsAndExistSync(msg1, false);
				} else {
					showTipsAndExistSync(null, false);
				}
			}
		};
	};

	/**
	 * 笔记同步前检测
	 */
	public void checkIsNeedSyncNoteInfo() {
		// Sends every local notebook of the user plus userInfo. The answer comes back
		// asynchronously in chekSyncHandler; this catch only covers failures while building and
		// starting the request.
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<NoteBook> list = new ArrayList<NoteBook>();
			list = noteBookDao.getNoteBookList(loginuser);
			String nbinfos = JSON.toJSONString(list);
			params.add(new BasicNameValuePair("notebookinfos",
					nbinfos));
			// 请求服务器,判断是否要数据同步
			params.add(new BasicNameValuePair("userInfo", userInfo));
			String URL = HttpPaths.WEB_URL + "/syncnoteinfo/syncnoteinfo_startNoteInfoSyn.action";
			AsyRequestObject aro = new AsyRequestObject(mcontext, URL,
					chekSyncHandler, params);
			aro.start();
		} catch (Exception e) {
			String msg = "";
			if (WelApplication.DEBUG) {
				msg = "笔记同步失败（错误号：2001)\n";
				showTipsAndExistSync(msg, false);
			} else {
				showTipsAndExistSync(null, false);
			}
			e.printStackTrace();
		}
	}

	/**
	 * 开始同步笔记
	 */
	@SuppressLint("HandlerLeak")
	private void startSynNoteInfo(int p) {
		try {
			// 如果笔记本全部同步完成
			if (p >= notebooksyninfos.size()) {
				if (listener != null) {
					listener.returnlistener("笔记同步成功,开始收藏同步...\n");
				}
				SyncNoteTagUtil syncNoteTagUtil = new SyncNoteTagUtil(
						loginuser, mcontext, handler, listener);
				// 同步收藏夹
				new Thread(syncNoteTagUtil).start();
				// Resets the shared index so a later run on this object starts again from the
				// first notebook.
				pos = 0;
			} else {
				// 取出当前笔记本的同步信息
				NoteBookSynInfo noteBookSynInfo = notebooksyninfos.get(pos);
				int synflag = noteBookSynInfo.getSynFlag();
				currentNoteBook = noteBookSynInfo.getNoteBook();
				nbinfo = JSONObject.toJSONString(currentNoteBook);
				// Advanced before any asynchronous work starts, so that endSyncNoteInfoHandler, or
				// the unchanged-notebook branch below, continues with the next notebook.
				pos++;
				if (synflag == HttpPaths.FLAG_NOTEINFO_CUSTOMNEW) {
					if (listener != null) {
						listener.returnlistener("笔记本"
								+ currentNoteBook.getNoteBookName()
								+ "中的笔记正在同步...\n");
					}
					// Sent to the server with the upload. The value "2" also tells
					// showTipsAndExistSync to clear the sync state set in the server-newer branch.
					filesavetype = "1";
					List<NoteInfo> syncnoteinfolist = new ArrayList<NoteInfo>();
					List<NoteInfo> uploadNoteInfos = new ArrayList<NoteInfo>();
					files = new ArrayList<File>();
					// The three lists are filled by the DAO as output arguments: notes to report,
					// notes whose folders are uploaded, and the files to send.
					noteInfoDao.getSyncNoteInfoList(
							currentNoteBook, syncnoteinfolist, uploadNoteInfos,
							files);
					// Equals the number of ZipUtil threads zipfile starts, one per upload note.
					// zipHandler counts it down to decide when uploading can begin.
					zipFileNum = uploadNoteInfos.size();
					syncnoteinfos = JSON.toJSONString(syncnoteinfolist);
					uploadnoteinfos = JSON.toJSON(uploadNoteInfos).toString();
					UPLOAD_URL = HttpPaths.WEB_URL + "/syncnoteinfo/syncnoteinfo_updateServiceDateSync.action";
					// With no files, the zip step is skipped and the data is posted at once.
					if (files != null && files.size() > 0) {
						zipfile(uploadNoteInfos, synflag);
					} else {
						SynFileAndDataToServer(UPLOAD_URL, customUpdateHandler);
					}

				}
				// 同步状态为服务器最新
				else if (synflag == HttpPaths.FLAG_NOTEINFO_SERVERNEW) {
					if (listener != null) {
						listener.returnlistener("笔记本"
								+ currentNoteBook.getNoteBookName()
								+ "中的笔记正在同步...\n");
					}
					filesavetype = "2";
					List<NoteInfo> infos = new ArrayList<NoteInfo>();
					infos = noteInfoDao.getNoteInfoListByNoteBookID(currentNoteBook);
					List<NoteInfo> uploadNoteInfos = new ArrayList<NoteInfo>();
					files = new ArrayList<File>();
					noteInfoDao.getCustomUpdateFileList(currentNoteBook,
							uploadNoteInfos, files);
					// 更新同步编辑状态
					noteInfoDao.updateNoteInfoSynState(currentNoteBook, 1);
					syncnoteinfos = JSON.toJSONString(infos);
					uploadnoteinfos = JSON.toJSON(uploadNoteInfos).toString();
					zipFileNum = uploadNoteInfos.size();
					UPLOAD_URL = HttpPaths.WEB_URL + "/syncnoteinfo/syncnoteinfo_compareNoteInfoData.action";
					if (files != null && files.size() > 0) {
						zipfile(uploadNoteInfos, synflag);
					} else {
						SynFileAndDataToServer(UPLOAD_URL, serReturnHandler);
					}
				}
				// 笔记没有更新，无需同步
				else if (synflag == HttpPaths.FLAG_NOTEINFO_NOTSYN) {
					if (listener != null) {
						listener.returnlistener("笔记本"
								+ currentNoteBook.getNoteBookName()
								+ "中的笔记没有更新不需要同步\n");
					}
					// Unchanged notebooks are skipped by recursing straight to the next index; no
					// request is made for them.
					startSynNoteInfo(pos);
				}
			}

		} catch (Exception e) {
			// Exits with flag true so a server-newer notebook gets its sync state cleared.
			String msg = "";
			if (WelApplication.DEBUG) {
				msg = "笔记本" + currentNoteBook.getNoteBookName()
						+ "下的笔记同步失败（错误号：2003)\n";
				showTipsAndExistSync(msg, true);
			} else {
				showTipsAndExistSync(null, true);
			}
			e.printStackTrace();
		}

	}

	/**
	 * Receives one message per ZipUtil. what == 1 means one archive finished; the upload starts
	 * only when the last of the zipFileNum archives reports.
	 */
	@SuppressLint("HandlerLeak")
	Handler zipHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				zipFileNum--;
				if (zipFileNum == 0) {
					if (listener != null) {
						listener.returnlistener(currentNoteBook
								.getNoteBookName() + "中的笔记压缩完成，开始上传...\n");
					}
					// The handlertype in the message data selects the reply handler. zipfile
					// received the sync flag as this value, so it matches the branch that started
					// the zipping.
					int hanldertype = msg.getData().getInt(
							"handlertype");
					if (hanldertype == HttpPaths.FLAG_NOTEINFO_CUSTOMNEW) {
						// 执行上传
						SynFileAndDataToServer(UPLOAD_URL, customUpdateHandler);
					} else if (hanldertype == HttpPaths.FLAG_NOTEINFO_SERVERNEW) {
						// 执行上传
						SynFileAndDataToServer(UPLOAD_URL, serReturnHandler);
					}
				}
			} else {
				// Any result other than 1 aborts the whole sync and drops the partly built upload
				// folder.
				deleteUploadDir();
				String msg1 = "";
				if (WelApplication.DEBUG) {
					msg1 = "笔记本" + currentNoteBook.getNoteBookName()
							+ "下的笔记压缩失败，退出同步（错误号：2002)\n";
					showTipsAndExistSync(msg1, true);
				} else {
					showTipsAndExistSync(null, true);
				}
			}

		}
	};

	/**
	 * 
	 * 压缩文件
	 * 
	 * */
	private void zipfile(List<NoteInfo> uploadNoteInfos, int handlertype) {
		// A latch sized to the note count is handed to every ZipUtil. This method does not wait on
		// it; completion is tracked through zipHandler's counter instead.
		CountDownLatch threadSignal = new CountDownLatch(
				uploadNoteInfos.size());
		if (listener != null) {
			listener.returnlistener(currentNoteBook.getNoteBookName()
					+ "中的笔记压缩中...\n");
		}
		for (NoteInfo ni : uploadNoteInfos) {
			if (listener != null) {
				listener.returnlistener(currentNoteBook.getNoteBookName()
						+ "中的笔记:‘" + ni.getTitle() + "’正在压缩中..." + "\n");
			}
			// Zips NOTE/user/notebook/noteID into NOTE/user/notebook/upload/noteID.zip, the folder
			// that deleteUploadDir later removes.
			ZipUtil ziputil = new ZipUtil(new StringBuilder()
					.append(FilePaths.NOTE).append("/").append(ni.getUserID())
					.append("/").append(ni.getNoteBookID()).append("/")
					.append(ni.getNoteID()).toString(),
					new StringBuilder().append(FilePaths.NOTE).append("/")
							.append(ni.getUserID()).append("/")
							.append(ni.getNoteBookID()).append("/")
							.append("upload").append("/")
							.append(ni.getNoteID()).append(".zip").toString(),
					zipHandler, threadSignal, handlertype);
			ziputil.start();
		}
	}

	/**
	 * Handles the result of one UnZipUtil. The data carries the archive path and note title, and
	 * the archive is deleted whether or not extraction worked.
	 */
	@SuppressLint("HandlerLeak")
	Handler unZipSuccessHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			String zippath = bundle.getString("unzipfilepath");
			String title = bundle.getString("title");
			File zipfile = new File(zippath);
			if (zipfile.exists()) {
				zipfile.delete();
			}
			if (msg.what == 1) {
				// For zippath .../7/12/abc.zip this yields .../7/12/abc_rename, the backup
				// downLoadHandler made of the previous note folder. On success the backup is no
				// longer needed.
				String rnameoldpath = new StringBuilder()
						.append(zippath.substring(0,
								zippath.lastIndexOf("."))).append("_rename")
						.toString();
				File rnfile = new File(rnameoldpath);
				if (rnfile.exists()) {
					FileUtil.deleteDirectory(rnameoldpath);
				}
				if (listener != null) {
					listener.returnlistener("笔记：" + "‘" + title + "’" + "解压成功"
							+ "\n");
				}
				unzipFileNum--;
				// Only the last of the unzipFileNum extractions applies the server's lists to the
				// database, clears the sync state, removes the upload folder and sends the end
				// request.
				if (unzipFileNum == 0) {
					if (listener != null) {
						listener.returnlistener(currentNoteBook.getNoteBookName()
								+ "下的所有笔记解压成功" + "\n");
					}
					noteInfoDao.updateLocalNoteInfo(currentNoteBook, updatelist,
							dellist, addlist, updatealllist, all);
					noteInfoDao.updateNoteInfoSynState(currentNoteBook, 0);
					deleteUploadDir();
					endsyn();
				}
			} else {
				// On failure the partly extracted folder .../abc is removed and the .../abc_rename
				// backup is renamed back, restoring the note as it was before the download.
				String unzipfilepath = zippath.substring(0,
						zippath.lastIndexOf("."));
				File unzipfile = new File(unzipfilepath);
				if (unzipfile.exists()) {
					FileUtil.deleteDirectory(unzipfilepath);
				}
				String rnameoldpath = new StringBuilder()
						.append(zippath.substring(0,
								zippath.lastIndexOf("."))).append("_rename")
						.toString();
				File rnfile = new File(rnameoldpath);
				if (rnfile.exists()) {
					rnfile.renameTo(unzipfile);
				}
				deleteUploadDir();
				showTipsAndExistSync(currentNoteBook.getNoteBookName()
						+ "下的笔记解压失败，退出同步", true);
				return;
			}
		};
	};

	/**
	 * what == 2 is a finished download, carrying title, the saved archive path and the target
	 * folder. what == 0 is a failed download and ends the sync.
	 */
	@SuppressLint("HandlerLeak")
	Handler downLoadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2) {
				Bundle bd = msg.getData();
				String title = bd.getString("title");
				String newFileName = bd.getString("newFileName");
				String savePath = bd.getString("savePath");
				if (listener != null) {
					listener.returnlistener("笔记：" + "‘" + title + "’"
							+ "下载成功，开始解压...\n");
				}
				// Strips the extension, so .../12/abc.zip gives the note folder .../12/abc that
				// the archive will replace.
				String fpath = newFileName.substring(0,
						newFileName.lastIndexOf("."));
				File old = new File(fpath);
				// An existing note folder is moved aside to fpath_rename, so a failed unzip can
				// restore it.
				if (old.exists()) {
					String newfpath = new StringBuilder().append(fpath)
							.append("_rename").toString();
					old.renameTo(new File(newfpath));
				}
				UnZipUtil unZipUtil = new UnZipUtil(newFileName, savePath,
						unZipSuccessHandler, title);
				unZipUtil.start();
			} else if (msg.what == 0) {
				String title = msg.getData().getString(
						"title");
				deleteUploadDir();
				showTipsAndExistSync(currentNoteBook.getNoteBookName() + "下的笔记："
						+ "‘" + title + "’" + "下载失败，退出同步\n", true);
			}

		}
	};

	/**
	 * 
	 * 处理服务器较新时的上传结果：下载服务器返回的笔记文件并更新本地数据库
	 * 
	 * */
	@SuppressLint("HandlerLeak")
	Handler serReturnHandler = new Handler() {
		// what == 2 means the upload itself failed. what == 1 carries the server's JSON reply in
		// obj, and what == 0 carries a message text in obj.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2) {
				deleteUploadDir();
				showTipsAndExistSync("文件上传失败，退出同步\n", true);
			} else if (msg.what == 1) {
				if (msg.obj != null) {
					String result = msg.obj.toString();
					JSONObject jsonobj = JSONObject.parseObject(result);
					JSONObject json = jsonobj.getJSONObject("result");
					if (json != null) {
						Boolean error = json.getBoolean("error");
						String msg1 = "";
						if (error == true) {
							// 返回错误提示
							String errorMessage = json
									.getString("errorMessage");
							if (WelApplication.DEBUG) {
								msg1 = "笔记同步失败，" + errorMessage + "（错误号：2007)\n";
								showTipsAndExistSync(msg1, true);
							} else {
								showTipsAndExistSync(null, true);
							}
							deleteUploadDir();
						} else {
							try {
								JSONObject result1 = json
										.getJSONObject("data");
								if (result1 != null) {
									// 当前笔记本
									JSONObject notebookJSON = result1
											.getJSONObject("notebook");
									// currentNoteBook is replaced by the server's version, so
									// later paths and the end request use the server's notebook
									// data.
									currentNoteBook = JSON.parseObject(
											notebookJSON.toString(),
											NoteBook.class);
									// 服务器返回的更新列表
									JSONArray updateJSON = result1
											.getJSONArray("update");
									updatelist = JSON.parseArray(
											updateJSON.toString(),
											NoteInfo.class);
									// 服务器返回的删除列表
									JSONArray delJSON = result1
											.getJSONArray("del");
									dellist = JSON.parseArray(
											delJSON.toString(), NoteInfo.class);
									// 服务器返回的添加列表
									JSONArray addJSON = result1
											.getJSONArray("add");
									addlist = JSON.parseArray(
											addJSON.toString(), NoteInfo.class);
									// 服务返回的更新所有列表
									JSONArray updateallJSON = result1
											.getJSONArray("updateall");
									updatealllist = JSON.parseArray(
											updateallJSON.toString(),
											NoteInfo.class);
									// 全新采取全部覆盖
									JSONArray allJSON = result1
											.getJSONArray("noteinfos");
									all = JSON.parseArray(allJSON.toString(),
											NoteInfo.class);
									// 提交服务器的vo
									nbinfo = JSON.toJSONString(currentNoteBook);
									// One download and one unzip per added or fully updated note,
									// e.g. 2 added + 1 updateall = 3. The database update waits
									// until all three extractions succeed.
									unzipFileNum = addlist.size()
											+ updatealllist.size();
									if (unzipFileNum != 0) {
										downLoadFile(addlist);
										downLoadFile(updatealllist);
									} else {
										// With nothing to download, the lists are applied at once
										// and the notebook is closed with endsyn.
										noteInfoDao.updateLocalNoteInfo(
												currentNoteBook, updatelist,
												dellist, addlist, updatealllist,
												all);
										noteInfoDao
												.updateNoteInfoSynState(
														currentNoteBook,
														0);
										deleteUploadDir();
										endsyn();
									}
								}
							} catch (Exception e) {
								deleteUploadDir();
								if (WelApplication.DEBUG) {
									msg1 = "笔记同步失败（错误号：2008)\n";
									showTipsAndExistSync(msg1, true);
								} else {
									showTipsAndExistSync(null, true);
								}
								e.printStackTrace();
							}
						}
					} else {
						deleteUploadDir();
						String msg1 = "";
						if (WelApplication.DEBUG) {
							msg1 = "笔记同步失败（错误号：2009)\n";
							showTipsAndExistSync(msg1, true);
						} else {
							showTipsAndExistSync(null, true);
						}
					}
				} else {
					deleteUploadDir();
					String tips = "";
					if (WelApplication.DEBUG) {
						tips = "网络连接异常（错误号：2010）\n";
						showTipsAndExistSync(tips, true);
					} else {
						showTipsAndExistSync(null, true);
					}
				}
			} else if (msg.what == 0) {
				deleteUploadDir();
				if (WelApplication.DEBUG) {
					// In debug builds the text that came with the failure in obj is shown;
					// otherwise the generic busy text is used.
					showTipsAndExistSync(msg.obj.toString() + "\n", true);
				} else {
					showTipsAndExistSync(null, true);
				}
			}
		};
	};

	/**
	 * 
	 * 处理本地较新时的上传结果：更新本地数据库后结束当前笔记本的同步
	 * 
	 * */
	@SuppressLint("HandlerLeak")
	Handler customUpdateHandler = new Handler() {
		// Same message codes as serReturnHandler. The reply lists are applied to the local
		// database directly, with no downloads in this case.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2) {
				deleteUploadDir();
				showTipsAndExistSync("文件上传失败，退出同步\n", false);
			} else if (msg.what == 1) {
				if (msg.obj != null) {

					String result = msg.obj.toString();
					JSONObject jsonobj = JSONObject.parseObject(result);
					JSONObject json = jsonobj.getJSONObject("result");
					if (json != null) {
						Boolean error = json.getBoolean("error");
						String msg1 = "";
						if (error == true) {
							// 返回错误提示
							String errorMessage = json
									.getString("errorMessage");
							deleteUploadDir();
							if (WelApplication.DEBUG) {
								msg1 = "笔记同步失败，" + errorMessage + "（错误号：2011)\n";
								showTipsAndExistSync(msg1, false);
							} else {
								showTipsAndExistSync(null, false);
							}
						} else {
							try {
								JSONObject result1 = json
										.getJSONObject("data");
								if (result1 != null) {
									// 当前笔记本
									JSONObject notebookJSON = result1
											.getJSONObject("notebook");
									// Kept local; currentNoteBook is not replaced here, so the
									// upload-folder path below still uses the notebook the upload
									// started with.
									NoteBook notebook = JSON.parseObject(
											notebookJSON.toString(),
											NoteBook.class);
									// 服务器返回的更新列表
									JSONArray synuplistJSON = result1
											.getJSONArray("cupnoteinfos");
									// 笔记本中的服务器比本地新的笔记列表
									updatelist = JSON.parseArray(
											synuplistJSON.toString(),
											NoteInfo.class);
									// 服务器返回的删除列表
									JSONArray syndellistJSON = result1
											.getJSONArray("cdelnoteinfos");
									dellist = JSON.parseArray(
											syndellistJSON.toString(),
											NoteInfo.class);
									// 全新采取全部覆盖
									JSONArray allJSON = result1
											.getJSONArray("noteinfos");
									all = JSON.parseArray(allJSON.toString(),
											NoteInfo.class);
									// Add and update-all lists are passed as null because a
									// local-newer sync downloads nothing.
									noteInfoDao.updateLocalNoteInfo(notebook,
											updatelist, dellist, null, null, all);
									// The end request reports the server's notebook, not the
									// stored nbinfo that endsyn would send.
									String notebookinfo = JSON
											.toJSONString(notebook);
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair(
											"notebookinfo",
											notebookinfo));
									StringBuilder sb = new StringBuilder();
									String curnotebookuploadpath = sb
											.append(FilePaths.NOTE)
											.append("/")
											.append(currentNoteBook.getUserID())
											.append("/")
											.append(currentNoteBook
													.getNoteBookID())
											.append("/")
											.append("upload")
											.append("/").toString();
									// Deletes the upload folder only when its canonical path lies
									// under the note root.
									if (isInsideNoteDir(curnotebookuploadpath)) {
										FileUtil.deleteDirectory(curnotebookuploadpath);
									}
									String URL = HttpPaths.WEB_URL + "/syncnoteinfo/syncnoteinfo_endNoteInfoSync.action";
									AsyRequestObject aro = new AsyRequestObject(
											mcontext, URL,
											endSyncNoteInfoHandler, params);
									aro.start();
								}
							} catch (Exception e) {
								deleteUploadDir();
								if (WelApplication.DEBUG) {
									msg1 = "笔记同步失败（错误号：2012)\n";
									showTipsAndExistSync(msg1, false);
								} else {
									showTipsAndExistSync(null, false);
								}
								e.printStackTrace();
							}
						}
					} else {
						deleteUploadDir();
						String msg1 = "";
						if (WelApplication.DEBUG) {
							msg1 = "笔记同步失败（错误号：2013)\n";
							showTipsAndExistSync(msg1, false);
						} else {
							showTipsAndExistSync(null, false);
						}
					}
				} else {
					deleteUploadDir();
					String tips = "";
					if (WelApplication.DEBUG) {
						tips = "网络连接异常（错误号：2014）\n";
						showTipsAndExistSync(tips, false);
					} else {
						showTipsAndExistSync(null, false);
					}
				}
			} else if (msg.what == 0) {
				deleteUploadDir();
				if (WelApplication.DEBUG) {
					showTipsAndExistSync(msg.obj.toString() + "\n", false);
				} else {
					showTipsAndExistSync(null, false);
				}
			}

		};
	};

	/**
	 * 
	 * 当前笔记本同步结束后，继续同步下一个笔记本
	 * 
	 * */
	@SuppressLint("HandlerLeak")
	Handler endSyncNoteInfoHandler = new Handler() {
		// Reply to the end request for the current notebook. Only a reply with error false
		// continues the chain.
		public void handleMessage(android.os.Message msg) {
			String msg1 = "";
			if (msg.obj != null) {
				String result = msg.obj.toString();
				JSONObject jsonobj = JSONObject.parseObject(result);
				JSONObject json = jsonobj.getJSONObject("result");
				if (json != null) {
					Boolean error = json.getBoolean("error");
					if (error == true) {
						// 返回错误提示
						String errorMessage = json
								.getString("errorMessage");
						if (WelApplication.DEBUG) {
							msg1 = "笔记同步失败，" + errorMessage + "（错误号：2015)\n";
							showTipsAndExistSync(msg1, false);
						} else {
							showTipsAndExistSync(null, false);
						}
					} else {
						if (listener != null) {
							listener.returnlistener(currentNoteBook
									.getNoteBookName() + "下的笔记同步成功" + "\n");
						}
						// Reset before the next notebook so a later exit does not clear sync state
						// for a local-newer notebook.
						filesavetype = "1";
						startSynNoteInfo(pos);
					}
				} else {
					if (WelApplication.DEBUG) {
						msg1 = "笔记同步失败（错误号：2016)\n";
						showTipsAndExistSync(msg1, false);
					} else {
						showTipsAndExistSync(null, false);
					}
				}
			} else {
				if (WelApplication.DEBUG) {
					msg1 = "网络连接异常（错误号：2017）\n";
					showTipsAndExistSync(msg1, false);
				} else {
					showTipsAndExistSync(null, false);
				}
			}

		}
	};

	/**
	 * 从服务器下载同步笔记
	 */
	private void downLoadFile(List<NoteInfo> addlist) {
		// Starts one SyncDownLoadFile thread per note, fetching
		// WEB_URL/notes/user/notebook/noteID.zip into the notebook's local folder. Results come
		// back in downLoadHandler.
		for (NoteInfo noteInfo : addlist) {
			if (listener != null) {
				listener.returnlistener("笔记：" + "‘" + noteInfo.getTitle() + "’"
						+ "正在下载中..." + "\n");
			}
			StringBuilder sb = new StringBuilder();
			String url = sb
					.append(HttpPaths.WEB_URL + "/notes/")
					.append(noteInfo.getUserID())
					.append("/")
					.append(noteInfo.getNoteBookID())
					.append("/")
					.append(noteInfo.getNoteID())
					.append(".zip")
					.toString();
			sb = new StringBuilder();
			String savePath = sb.append(FilePaths.NOTE).append("/")
					.append(noteInfo.getUserID()).append("/")
					.append(noteInfo.getNoteBookID()).toString();
			String zipPath = new StringBuilder().append(savePath).append("/")
					.append(noteInfo.getNoteID()).append(".zip").toString();
			// If either path resolves outside the note root, the sync ends and the notes after
			// this one in the list are not requested.
			if (!isInsideNoteDir(savePath) || !isInsideNoteDir(zipPath)) {
				deleteUploadDir();
				showTipsAndExistSync("笔记‘" + noteInfo.getTitle() + "’下载失败，退出同步\n",
						true);
				return;
			}
			try {
				SyncDownLoadFile downLoadFile = new SyncDownLoadFile(mcontext,
						url, savePath, downLoadHandler, noteInfo.getTitle());
				new Thread(downLoadFile).start();
			} catch (Exception e) {
				deleteUploadDir();
				showTipsAndExistSync("笔记‘" + noteInfo.getTitle() + "’下载失败，退出同步\n",
						true);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Removes NOTE/user/notebook/upload/ for currentNoteBook, where the zipped archives are
	 * written.
	 */
	private void deleteUploadDir() {
		String curnotebookuploadpath = new StringBuilder()
				.append(FilePaths.NOTE).append("/")
				.append(currentNoteBook.getUserID()).append("/")
				.append(currentNoteBook.getNoteBookID()).append("/")
				.append("upload").append("/").toString();
		File file = new File(curnotebookuploadpath);
		// Deletes only an existing folder whose canonical path is under the note root.
		if (file.exists() && isInsideNoteDir(curnotebookuploadpath)) {
			FileUtil.deleteDirectory(curnotebookuploadpath);
		}
	}

	/**
	 * 判断路径是否位于笔记根目录之下
	 */
	private static boolean isInsideNoteDir(String path) {
		// Compares canonical paths, which resolves ".." and symbolic links. With root /x/note, the
		// path /x/note/7/../../y becomes /x/y and is rejected. An IOException also counts as
		// outside.
		try {
			String base = new File(String.valueOf(FilePaths.NOTE))
					.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator means the root itself, or a sibling such as /x/notes, does
			// not count as inside.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Closes the current notebook with nbinfo. On the server-newer path this holds the server's
	 * notebook, set in serReturnHandler.
	 */
	private void endsyn() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("notebookinfo", nbinfo));
		String URL = HttpPaths.WEB_URL + "/syncnoteinfo/syncnoteinfo_endNoteInfoSync.action";
		AsyRequestObject aro = new AsyRequestObject(mcontext, URL,
				endSyncNoteInfoHandler, params);
		aro.start();
	}

	/**
	 * 上传文件及同步数据到服务器
	 */
	private void SynFileAndDataToServer(String UPLOAD_URL, Handler handler) {
		// The values come from the fields set in startSynNoteInfo, so that branch must run before
		// each upload. files holds the attachments, and the reply goes to the given handler.
		Map<String, String> parammap = new HashMap<String, String>();
		parammap.put("syncnoteinfos", syncnoteinfos);
		parammap.put("notebook", nbinfo);
		parammap.put("userInfo", userInfo);
		parammap.put("uploadNoteinfos", uploadnoteinfos);
		parammap.put("synTermID", synTermID);
		parammap.put("filesavetype", filesavetype);
		UploadRequestObject upload = new UploadRequestObject(mcontext, handler,
				parammap, UPLOAD_URL, files);
		upload.start();
	}

	/**
	 * 显示同步信息及终止同步
	 */
	private void showTipsAndExistSync(String message, boolean flag) {
		// A null message means the generic busy text is shown instead of a specific one.
		if (listener != null) {
			if (message == null) {
				listener.returnlistener("网络繁忙，请稍后重试" + "\n");
			} else {
				listener.returnlistener(message);
			}
		}
		if (flag) {
			// flag true plus filesavetype "2" resets the state-1 mark from the server-newer branch
			// back to 0.
			if (filesavetype.equals("2")) {
				// 更新同步编辑状态
				noteInfoDao.updateNoteInfoSynState(currentNoteBook, 0);
			}
		}
		// Every exit posts what = 2 to the caller's handler, whether the cause was a refusal, an
		// error or a failed step.
		Message m = new Message();
		m.what = 2;
		handler.sendMessage(m);
	}

}
