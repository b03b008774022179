/*
 * Shows the given LoadingView before the background work runs and hides it with GONE once
 * onPostExecute gets a result; a null view is allowed and skipped. The work itself and its Integer
 * parameters are left to subclasses.
 */
package com.solvatro.util;

import android.os.AsyncTask;
import android.view.View;

import com.solvatro.view.LoadingView;

/**
 * 带加载提示的后台任务：执行前显示LoadingView，结束后隐藏
 */
public abstract class AsyncTaskBase extends AsyncTask<Integer, Integer, Integer> {
	private LoadingView mLoadingView;

	public AsyncTaskBase(LoadingView loadingView) {
		this.mLoadingView = loadingView;
	}

	@Override
	protected void onPreExecute() {
		// Subclasses that override these hooks must call super, or the loading view keeps its old
		// visibility.
		super.onPreExecute();
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
	}
}
