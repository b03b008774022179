/*
 * Uploads the locally recorded usage counts in one request: run() reads every UsedCount from the
 * dao, serialises the list to JSON and posts it as usedCountStr. The reply handler does nothing,
 * so success or failure is never reported and nothing here clears the local counts.
 */
package com.solvatro.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.solvatro.dao.UsedCountDao;
import com.solvatro.entity.UsedCount;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 上传使用频次
 * 
 */
public class SyncUsedCountUtil implements Runnable {
	private Context context;
	private UsedCountDao usedCountDao;

	public SyncUsedCountUtil(Context context) {
		this.context = context;
		this.usedCountDao = new UsedCountDao(context);
	}

	/**
	 * 同步数据
	 */
	public void run() {
		syncUsedCount();
	}

	/**
	 * 同步记录
	 */
	private void syncUsedCount() {
		List<UsedCount> usedCounts = usedCountDao.getUsedCountList();
		String usedCountStr = JSON.toJSONString(usedCounts);
		List<NameValuePair> bookParams = new ArrayList<NameValuePair>();
		BasicNameValuePair usedCountStrPair = new BasicNameValuePair(
				"usedCountStr", usedCountStr);
		bookParams.add(usedCountStrPair);
		String URL = HttpPaths.WEB_URL + "/used/used_updateUsed.action";
		// The reply goes to endSyncUsedCount, a no-argument Handler created during construction,
		// so the constructing thread needs a Looper.
		AsyRequestObject aro = new AsyRequestObject(context, URL,
				endSyncUsedCount, bookParams);
		aro.start();
	}

	// 服务器的返回结果不做处理
	Handler endSyncUsedCount = new Handler() {
		public void handleMessage(Message msg) {
		}
	};
}
