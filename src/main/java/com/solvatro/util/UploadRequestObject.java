/*
 * Runs a network job on its own thread. It first uploads each file in the list, one at a time,
 * through UploadFileService with the same params. Only if none of the uploads failed does it send
 * the params as UTF-8 multipart text fields in a POST to url and parse the response body as JSON.
 * Results reach the caller only as Handler messages: what 0 when an exception escapes post, what 2
 * when a file upload fails, and what 1 carrying the parsed JSONObject, which may be null, after
 * the POST. The constructor does no work, so start() must be called.
 */
package com.solvatro.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solvatro.controller.WelApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求及多文件上传
 */
public class UploadRequestObject extends Thread {
	private Handler handler;
	private Map<String, String> params;
	private String url;
	private Context context;
	private List<File> files;
	private UploadFileService service;

	/**
	 * 网络请求
	 * @param context
	 * @param handler
	 * @param params
	 * @param url
	 * @param files
	 */
	public UploadRequestObject(Context context,Handler handler, Map<String, String> params,
			String url ,List<File> files) {
		this.context = context;
		this.handler = handler;
		this.params = params;
		this.url = url;
		this.files = files;
	}

	@Override
	public void run() {
		try {
			// Exceptions that post does not catch itself, such as connection or timeout errors
			// from execute, end up here as a what 0 message.
			post();
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 0;
			String errormsg =  "笔记同步异常，退出同步，错误信息：\n";
			// Outside debug builds only the prefix changes; the exception text is still appended
			// in both cases.
			if(!WelApplication.DEBUG){
				errormsg = "网络异常，请稍后重试\n";
			}
			msg.obj =  errormsg + e.toString() + "\n" ;
			handler.sendMessage(msg);
			e.printStackTrace();			
		}
		super.run();
	}

	private JSONObject post() throws ClientProtocolException, IOException,
			JSONException {
		HttpClient httpClient = new DefaultHttpClient();
		try {
		// Both the connect timeout and the socket read timeout are 10000 ms, so a stalled server
		// fails after about 10 seconds.
		httpClient.getParams().setParameter(
				"http.protocol.version", HttpVersion.HTTP_1_1);
		// 连接超时
		httpClient.getParams().setParameter(
				"http.connection.timeout", 10000);
		//请求超时
		httpClient.getParams().setParameter(
				"http.socket.timeout", 10000);		
		HttpPost httpPost = new HttpPost(url);
		MultipartEntity mpEntity = new MultipartEntity();// 文件传输
		boolean uploadresult = true;
		// A false return from upload stops the loop at that file. An exception also marks failure,
		// but the loop then goes on to the next file, so several what 2 messages can be sent.
		if(files!=null && files.size()>0){
			for (File file : files) {
				try {
					service = new UploadFileService(file.getAbsolutePath(),params);
					if(!service.upload()){
						uploadresult = false;
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
						break;						
					}					
				} catch (Exception e) {
					uploadresult = false;
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
					service.stop();						
				}
			}
		}

		JSONObject result = null;
		// When any file failed, no POST is made, no what 1 message is sent, and null is returned.
		if(uploadresult){
			if (params != null && params.size() > 0) {
				Set<String> keySet = params.keySet();
				for (String key : keySet) {
					mpEntity.addPart(key,	new StringBody(params.get(key), Charset.forName("UTF-8")));
				}
			}
			httpPost.setEntity(mpEntity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			
			if (resEntity != null) {
				String json = EntityUtils.toString(resEntity, "utf-8");
				try {
					// result is set from the whole body before the nested lookups. If "result" or
					// "data" is missing, the exception is swallowed and result still holds the
					// top-level object. If the body is not JSON at all, result stays null.
					result = new JSONObject(json);
					JSONObject playlists = new JSONObject(json).getJSONObject("result");
					JSONObject data = playlists.getJSONObject("data");
					if(data!=null){
						String uploaded_pics = (String)data.get("path");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (resEntity != null) {
				// Consuming the entity releases the response stream before the message is sent.
				resEntity.consumeContent();
			}
			// The what 1 message is sent whenever execute returns, even if the body was missing or
			// could not be parsed.
			Message msg = new Message();
			msg.what = 1;
			msg.obj = result;
			handler.sendMessage(msg);
		}
		return result;
		} finally {
			// Shutting down in finally releases the connection on every exit path; exceptions
			// still propagate to run.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
