/*
 * Uploads one file in parts. upload reads the file in order into arrays of at most Config.partSize
 * bytes. uploadPart posts each array as a multipart form through MultiformUploader, and the loop
 * stops at the first part that fails. stop may be called from another thread; the volatile flag is
 * checked before each part and again at the end.
 */
package com.solvatro.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 大文件分块上传：按Config.partSize切块，逐块经MultiformUploader POST到Config.url
 * 每块的表单：file(分块数据)、fileName(文件名)、partCount(块数)、partIndex(块序号,从0起)及params中的全部参数
 */
public class UploadFileService {
	/** 分块序号的表单字段 */
	private static final String KEY_PART_INDEX = "partIndex";

	private String filePath;
	private Map<String, String> params;
	/**
	 * volatile, so a stop() on another thread is seen by the upload loop.
	 */
	private volatile boolean isStop = false;

	public UploadFileService(String filePath, Map<String, String> params) {
		this.filePath = filePath;
		this.params = params;
	}

	/**
	 * 上传文件，全部分块成功时返回true
	 * @return
	 * @throws Exception
	 */
	public boolean upload() throws Exception {
		File file = new File(filePath);
		long length = file.length();
		// Ceiling division: with a partSize of 1000, a 2500-byte file gives 3 parts.
		int partCount = (int) ((length + Config.partSize - 1) / Config.partSize);
		// An empty file still sends one part holding an empty array.
		if (partCount == 0) {
			partCount = 1;
		}
		InputStream in = new FileInputStream(file);
		try {
			for (int i = 0; i < partCount; i++) {
				if (isStop) {
					return false;
				}
				// The last part takes the remainder: i = 2 in that example gives min(1000, 2500 −
				// 2000) = 500.
				int size = (int) Math.min(Config.partSize, length - (long) i * Config.partSize);
				byte[] bytes = new byte[size];
				int read = 0;
				// read may return fewer bytes than asked, so this loops until the array is full;
				// an early end of stream ends the upload with false.
				while (read < size) {
					int len = in.read(bytes, read, size - read);
					if (len == -1) {
						return false;
					}
					read += len;
				}
				if (!uploadPart(file.getName(), bytes, partCount, i)) {
					return false;
				}
			}
		} finally {
			in.close();
		}
		// false when stop arrived while the last part was being sent.
		return !isStop;
	}

	/**
	 * 上传一个分块，服务端返回 result.error 为false 时成功
	 */
	private boolean uploadPart(String fileName, byte[] bytes, int partCount, int partIndex) throws Exception {
		List<MultiformUploader.Filed> fileds = new ArrayList<MultiformUploader.Filed>();
		// Fields go in this order: data, file name, part count, part index, then params; a param
		// with a fixed field's key is added as another field.
		fileds.add(new MultiformUploader.Filed().setName(Config.keyFile)
				.setType(MultiformUploader.FiledType.byteArray).setValue(bytes));
		fileds.add(new MultiformUploader.Filed().setName(Config.keyFileName)
				.setType(MultiformUploader.FiledType.text).setValue(fileName));
		fileds.add(new MultiformUploader.Filed().setName(Config.keyPartCount)
				.setType(MultiformUploader.FiledType.text).setValue(String.valueOf(partCount)));
		fileds.add(new MultiformUploader.Filed().setName(KEY_PART_INDEX)
				.setType(MultiformUploader.FiledType.text).setValue(String.valueOf(partIndex)));
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				fileds.add(new MultiformUploader.Filed().setName(entry.getKey())
						.setType(MultiformUploader.FiledType.text).setValue(entry.getValue()));
			}
		}
		MultiformUploader uploader = new MultiformUploader(Config.url, fileds);
		HttpResponse response = uploader.doPost();
		HttpEntity entity = response.getEntity();
		String body = entity == null ? null : EntityUtils.toString(entity, "utf-8");
		// A status other than 200, or no body, fails without parsing.
		if (response.getStatusLine().getStatusCode() != 200 || body == null) {
			return false;
		}
		// Success needs a JSON "result" object whose "error" is explicitly false; a missing key
		// gives null and counts as failure, and a body that is not JSON throws out of upload.
		JSONObject result = JSONObject.parseObject(body).getJSONObject("result");
		return result != null && Boolean.FALSE.equals(result.getBoolean("error"));
	}

	/**
	 * 停止上传：当前分块结束后不再继续，upload()返回false
	 */
	public void stop() {
		isStop = true;
	}
}
