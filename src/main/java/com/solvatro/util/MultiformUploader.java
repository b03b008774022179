/*
 * Builds a multipart/form-data body from a list of named fields when constructed, then sends it by
 * POST to the given URL when doPost is called. Callers describe each field with a Filed built
 * through chained setters. Its FiledType picks the part kind: string, file, byte array or stream.
 * The client comes from createClient, with a one-connection pool, a 5-second connect timeout and a
 * 2-minute read timeout.
 */
package com.solvatro.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 自定义上传类
 */
public class MultiformUploader {

	private static final String UTF8_ENCODE = "utf-8";

	/**
	 * The pool allows one connection in total.
	 */
	private static final int MAX_CONN_NUM = 1;

	/**
	 * Read timeout is 120000 ms, which is 2 minutes. The connect timeout below is 5000 ms, which
	 * is 5 seconds.
	 */
	private static final int SOKET_TIMEOUT = 120000;

	private static final int CONNECT_TIMEOUT = 5000;

	public static enum FiledType{
		text, file, byteArray, inputStream;
	}
	
	private HttpClient httpClient;
	
	private MultipartEntity mEntity;
	
	/**
	 * Keeps the last response from doPost, which also returns it to the caller.
	 */
	private HttpResponse httpResponse;
	
	private String url;
	
	/**
	 * 参数初始化
	 * 传入url地址和参数列表
	 * @param url		要上传的地址
	 * @param fileds	要上传的参数列表
	 * @throws Exception
	 */
	public MultiformUploader(String url, List<Filed> fileds) throws Exception {
		this.url = url;
		mEntity = new MultipartEntity();

		for(Filed filed : fileds){
			// Fields without a type or a name are dropped silently. A value of the wrong class for
			// its type throws ClassCastException out of the constructor.
			if(filed.type == null || filed.name == null)
				continue;
			switch (filed.type) {
			case text:
				// A null text value becomes an empty string; anything else is sent as its
				// toString() encoded in UTF-8.
				String value = filed.value == null ? "" : filed.value.toString();
				mEntity.addPart(filed.name,  new StringBody(value, Charset.forName(UTF8_ENCODE)));
				break;
			case file:
				File file = filed.value == null ? new File("") : (File)filed.value;
				mEntity.addPart(filed.name, new FileBody(file));
				break;
			case byteArray:
				byte[] bytes = filed.value == null ? new byte[0] : (byte[])filed.value;
				// Byte-array and stream parts use the field name as their file name.
				mEntity.addPart(filed.name, new ByteArrayBody(bytes, filed.name));
				break;
			case inputStream:
				InputStream is = filed.value == null ? new ByteArrayInputStream(new byte[0]) : (InputStream)filed.value;
				mEntity.addPart(filed.name, new InputStreamBody(is, filed.name));
				break;

			default:
				break;
			}
		}
		
		httpClient = createClient();
	}
	
	/**
	 * 开始上传数据
	 * @return
	 * @throws Exception
	 */
	public HttpResponse doPost() throws Exception{
		
		
		HttpPost post = new HttpPost(url);
		post.setEntity(mEntity);
		
		// The response is returned without any status check, so the caller must inspect the status
		// and read the entity.
		httpResponse = httpClient.execute(post);
		
		return httpResponse;
	}
	
	private HttpClient createClient(){
		
		PoolingClientConnectionManager ccm = new PoolingClientConnectionManager();
		ccm.setMaxTotal(MAX_CONN_NUM);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOKET_TIMEOUT);
		
		HttpClient httpClient = new DefaultHttpClient(ccm, params);
		return httpClient;
	}
	
	/**
	 * 参数类型 name\type\value
	 */
	public static class Filed{
		public String name;
		public FiledType type;
		public Object value;
		
		public FiledType getType() {
			return type;
		}
		/**
		 * Setters return this so a field can be built in one chain, e.g. new
		 * Filed().setName("img").setType(FiledType.file).setValue(f).
		 */
		public Filed setType(FiledType type) {
			this.type = type;
			return this;
		}
		public String getName() {
			return name;
		}
		public Filed setName(String name) {
			this.name = name;
			return this;
		}
		public Object getValue() {
			return value;
		}
		public Filed setValue(Object value) {
			this.value = value;
			return this;
		}
		
		
	}
}
