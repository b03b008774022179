/*
 * A ListView that passes scroll and touch events to an AutoLoadHelper and calls onRefresh or
 * onLoad when the helper says so. Unlike AutoExpandableListView, curPage is a static field shared
 * by every AutoListView, and it is never reset in this class. Callers set it on refresh. pageSize
 * is 10 per instance and can be read with getPageSize.
 */
package com.solvatro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新、滑到底部自动加载更多的ListView
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	/** 已加载的页码，下拉刷新时由调用者置0，加载更多时先加1再回调 */
	public static int curPage = 1;

	/** 每页条数 */
	private int pageSize = 10;

	private AutoLoadHelper auto;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadListener {
		public void onLoad(int curPage);
	}

	public AutoListView(Context context) {
		super(context);
		init();
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		auto = new AutoLoadHelper(this);
		// The view is its own scroll listener; replacing it with another setOnScrollListener call
		// stops automatic loading.
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public int getPageSize() {
		return pageSize;
	}

	/** 刷新结束，收起头部 */
	public void onRefreshComplete() {
		// The helper's return value is ignored here, and curPage is left unchanged.
		auto.onRefreshComplete();
	}

	/** 加载更多结束 */
	public void onLoadComplete() {
		auto.onLoadComplete();
	}

	/**
	 * 本次取到的条数，少于一页说明没有更多数据
	 */
	public void setResultSize(int resultSize) {
		auto.setResultSize(resultSize, pageSize);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		auto.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动且已到最后一行时加载下一页
		if (auto.startLoad(view, scrollState, onLoadListener != null)) {
			// Because curPage is static, loads in any AutoListView advance it; if the caller set
			// it to 0 on refresh, the next load asks for page 1.
			onLoadListener.onLoad(++curPage);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (auto.onTouchEvent(ev, onRefreshListener != null)) {
			onRefreshListener.onRefresh();
		}
		// The event still goes to the base class, so normal scrolling continues.
		return super.onTouchEvent(ev);
	}
}
