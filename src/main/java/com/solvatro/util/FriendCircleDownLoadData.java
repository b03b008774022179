/*
 * Fetches pages of shared notes with an HTTP POST on a background AsyncTask. It parses the JSON
 * reply into shares, note pages and comments, writes them through FriendCircleProvider content
 * URIs, and reports the outcome to the caller's Handler as message codes. refresh asks for page 0.
 * loadMore asks for a given page and, from page 1 on, also sends the showIndex of the last cached
 * share. destory sets a volatile flag that the parse loops poll between items, then cancels the
 * current task; a stopped run inserts nothing. Every run ends with a FINISHED message from the
 * finally block, whatever happened before it.
 */
package com.solvatro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.provider.FriendCircleProvider;
import com.solvatro.provider.JSON2ContentValues;
import com.solvatro.note.FriendCircleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FriendCircleDownLoadData {
	public static final boolean DEBUG = false;
	/**
	 * Number of items requested per page. It is posted with both refresh and load-more requests.
	 */
	private static final int PAGESIZE = 10;
	private static final int PUBLIC_FLAG = 0;
	
	/**
	 * Both URIs name the same server action. A refresh and a load-more differ only in the posted
	 * parameters and in the task type, which picks the completion message.
	 */
	private static final URI REFRESH_URL = URI.create(HttpPaths.WEB_URL + "/share/share_getALLShowShare.action");
	private static final URI LOADMORE_URL = URI.create(HttpPaths.WEB_URL + "/share/share_getALLShowShare.action");
	private Handler handler;
	private Context context;
	/**
	 * Holds only the most recently started task, so destory cancels that one alone.
	 */
	private MyAsyncTask task;
	/**
	 * Volatile because destory writes it on the calling thread while doInBackground reads it on
	 * the worker thread.
	 */
	private volatile boolean stopTask = false;
	public FriendCircleDownLoadData(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		stopTask = false;
	}
	/**
	 * Always requests page 0 and sends no share cursor. The user is serialized to JSON and posted
	 * as a form field.
	 */
	public void refresh(User user){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userInfo = JSON.toJSONString(user);
		params.add(new BasicNameValuePair("userInfo", userInfo));
		params.add(new BasicNameValuePair("page", String.valueOf(0)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(PAGESIZE)));
		params.add(new BasicNameValuePair("publicFlag", String.valueOf(PUBLIC_FLAG)));
		task = new MyAsyncTask(REFRESH_URL, params, TaskType.REFRESH);
		task.execute();
	}
	public void loadMore(User user, int curPage){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String userInfo = JSON.toJSONString(user);
		// Page 0 sends no share parameter, so loadMore(user, 0) posts the same fields as refresh
		// and differs only in the task type.
		if(curPage > 0){
			Cursor cursor = context.getContentResolver().query(FriendCircleProvider.QUERY_SHARE_URI, null, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				// Takes the last row in the provider's default order and wraps its showIndex in a
				// fresh Share serialized to JSON. A null or non-numeric showIndex makes
				// Integer.valueOf throw NumberFormatException on the caller's thread.
				cursor.moveToLast();
				String showIndex = cursor.getString(cursor.getColumnIndex("showIndex"));
				Share share = new Share();
				share.setShowIndex(Integer.valueOf(showIndex));
				String shareInfo = JSON.toJSONString(share);
				params.add(new BasicNameValuePair("share", shareInfo));
			}
			// Closed whether or not it had rows. A null cursor skips both the share parameter and
			// the close.
			if(cursor != null){
				cursor.close();
			}
		}

		params.add(new BasicNameValuePair("userInfo", userInfo));
		params.add(new BasicNameValuePair("page", String.valueOf(curPage)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(PAGESIZE)));
		params.add(new BasicNameValuePair("publicFlag", String.valueOf(PUBLIC_FLAG)));
		task = new MyAsyncTask(LOADMORE_URL, params, TaskType.LOAD_MORE);
		task.execute();
	}
	/**
	 * destory the Object
	 */
	public void destory(){
		stopTask = true;
		if(task != null){
			// cancel(true) asks for the worker thread to be interrupted. The stopTask flag set
			// above is what the parse loops actually check.
			task.cancel(true);
		}
	}
	public enum TaskType{
		REFRESH, LOAD_MORE
	}
	private class MyAsyncTask extends AsyncTask<Void, Void, Void>{
		private List<NameValuePair> params;
		private URI url;
		private TaskType taskType;
		public MyAsyncTask(URI url, List<NameValuePair> params, TaskType type){
			this.url = url;
			this.params = params;
			this.taskType = type;
		}
		@Override
		protected Void doInBackground(Void... unused) {
			// A new client is created per run and its connection manager is shut down in finally.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost request = new HttpPost(url);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				request.setEntity(entity);
				// Both the connect timeout and the read timeout are 100000 ms, which is 100
				// seconds.
				httpClient.getParams().setParameter("http.connection.timeout", 100000);
				httpClient.getParams().setParameter("http.socket.timeout", 100000);
				HttpResponse response = httpClient.execute(request);
				// A non-200 status sends neither a result nor an error message; only FINISHED
				// reaches the handler.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					String json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					// Expects {"result":{"data":{...}}}. A missing level makes a later call throw
					// NullPointerException, which the catch below reports as NET_ERROR.
					JSONObject rootObj = (JSONObject) JSONObject.parse(json);
					JSONObject results = rootObj.getJSONObject("result");
					JSONObject data = results.getJSONObject("data");
					String nodata = data.getString("noData");
					// noData is compared as the string "-1". Any other value, including an absent
					// key, is treated as a page with data.
					if("-1".equals(nodata)){
						// no data
						Message.obtain(handler, FriendCircleActivity.NODATA).sendToTarget();
					}else{
						JSONArray shares = data.getJSONArray("shares");
						JSONArray noteInfos = data.getJSONArray("noteInfos");
						JSONObject commentsMap = data.getJSONObject("commentsMap");

						List<ContentValues> cvShareList = new ArrayList<ContentValues>();
						List<ContentValues> cvNoteInfoList = new ArrayList<ContentValues>();
						List<ContentValues> cvCommentList = new ArrayList<ContentValues>();
						
						//parse the share data
						if(shares != null){
							Iterator<Object> itShare = shares.iterator();
							while(itShare.hasNext()){
								JSONObject json_share = (JSONObject) itShare.next();
								ContentValues cvShare = JSON2ContentValues.parseShare(json_share);
								cvShareList.add(cvShare);
								// Returning here skips every insert and notification, but finally
								// still sends FINISHED.
								if(stopTask)
									return null;
							}
							// On a refresh, TRUNCATE_NOTEINFO_URI is hit only after all shares
							// have parsed and before note infos are parsed. It is skipped when the
							// shares array is absent. A stop during the later loops leaves it
							// already applied.
							if(taskType == TaskType.REFRESH)
								context.getContentResolver().delete(FriendCircleProvider.TRUNCATE_NOTEINFO_URI, null, null);
						}
						//parse the noteinfo data
						if(noteInfos != null){
							Iterator<Object> itNoteInfo = noteInfos.iterator();
							while(itNoteInfo.hasNext()){
								JSONObject json_noteInfo = (JSONObject) itNoteInfo.next();
								ContentValues cvNoteInfo = JSON2ContentValues.parseNoteInfo(json_noteInfo);
								cvNoteInfoList.add(cvNoteInfo);
								if(stopTask)
									return null;
							}
						}
						//parse the comment data
						if(commentsMap != null){
							Iterator<Map.Entry<String, Object>> it_CommentMap = commentsMap.entrySet().iterator();
							while(it_CommentMap.hasNext()){
								Map.Entry<String, Object> entry = it_CommentMap.next();
								String noteID = entry.getKey();
								// Each map value must be a JSON array of comment objects, or the
								// cast throws and the run reports NET_ERROR.
								JSONArray comments = (JSONArray) entry.getValue();
								Iterator<Object> ints_comments = comments.iterator();
								while(ints_comments.hasNext()){
									JSONObject cmt = (JSONObject) ints_comments.next();
									ContentValues cv = JSON2ContentValues.parseComment(cmt);
									cvCommentList.add(cv);
									if(stopTask)
										return null;
								}
							}
						}
						// Inserts happen in a fixed order: shares, then note infos, then comments.
						// Empty lists still reach bulkInsert as zero-length arrays. Each array is
						// presized, so toArray fills it in place.
						ContentValues[] values = new ContentValues[cvShareList.size()];
						context.getContentResolver().bulkInsert(FriendCircleProvider.INSERT_SHARE_URI, cvShareList.toArray(values));
						
						values = new ContentValues[cvNoteInfoList.size()];
						context.getContentResolver().bulkInsert(FriendCircleProvider.INSERT_NOTEINFO_URI, cvNoteInfoList.toArray(values));
						
						values = new ContentValues[cvCommentList.size()];
						context.getContentResolver().bulkInsert(FriendCircleProvider.INSERT_COMMENT_URI, cvCommentList.toArray(values));
						
						// Notifies the share and comment query URIs so observers of those cursors
						// reload after the inserts.
						context.getContentResolver().notifyChange(FriendCircleProvider.QUERY_SHARE_URI, null);
						context.getContentResolver().notifyChange(FriendCircleProvider.QUERY_COMMENT_URI, null);
						switch (taskType) {
						case REFRESH:
							// refresh succeeded
							Message.obtain(handler, FriendCircleActivity.REFRESH_COMPLETE).sendToTarget();
							break;
						case LOAD_MORE:
							// load more succeeded
							Message.obtain(handler, FriendCircleActivity.LOAD_COMPLETE).sendToTarget();
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// download failed
				Message.obtain(handler, FriendCircleActivity.NET_ERROR).sendToTarget();
			}finally{
				// loading finished
				Message.obtain(handler, FriendCircleActivity.FINISHED).sendToTarget();
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
		
	}
}
