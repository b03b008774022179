/*
 * Sends a form POST on its own thread and passes the response body back through a Handler. The
 * parameters are URL-encoded as UTF-8. Any exception, or a response with no body, is reported as
 * the text "{}", so the receiver always gets a non-null string in msg.obj and what left at 0.
 */
package com.solvatro.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求：在后台线程中以表单(UTF-8)方式POST参数，
 * 完成后向handler发送Message，obj为响应正文；任何失败时obj为"{}"
 */
public class AsyRequestObject extends Thread {
	private Context context;
	private String url;
	private Handler handler;
	private List<NameValuePair> params;

	/**
	 * 网络请求
	 * @param context
	 * @param url
	 * @param handler
	 * @param params 表单参数
	 */
	public AsyRequestObject(Context context, String url, Handler handler,
			List<NameValuePair> params) {
		this.context = context;
		this.url = url;
		this.handler = handler;
		this.params = params;
	}

	@Override
	public void run() {
		// Both the initial value and the catch fall back to "{}". A timeout or network error
		// therefore looks the same to the handler as an empty JSON object.
		String result = "{}";
		try {
			result = post();
		} catch (Exception e) {
			e.printStackTrace();
			result = "{}";
		}
		Message msg = new Message();
		msg.obj = result;
		// The message goes to the handler's own thread. The handler passed in must be non-null,
		// because a null handler would throw here.
		handler.sendMessage(msg);
		super.run();
	}

	/**
	 * 以表单方式POST，返回响应正文；无正文时返回"{}"
	 */
	private String post() throws Exception {
		// A new client is made for each request with HTTP/1.1, a 10-second connect timeout and a
		// 100-second read timeout.
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				"http.protocol.version", HttpVersion.HTTP_1_1);
		// 连接超时
		httpClient.getParams().setParameter(
				"http.connection.timeout", 10000);
		//请求超时
		httpClient.getParams().setParameter(
				"http.socket.timeout", 100000);
		try {
			HttpPost httpPost = new HttpPost(url);
			// With null params the POST is sent without a body.
			if (params != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			String json = "{}";
			if (resEntity != null) {
				// The body is read as UTF-8 text whatever the response's status code, so error
				// pages are returned as the result too.
				json = EntityUtils.toString(resEntity, "utf-8");
			}
			return json;
		} finally {
			// The connection manager is shut down in finally so that connections are released even
			// when execute or reading the body throws.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
