/*
 * Application subclass that keeps a static reference to itself, installs CrashHandler at start-up,
 * and tracks activities on a stack so they can be finished together. An activity is tracked only
 * after it calls addActivityToStack, and finishActivity, finishOther and appExit act on that stack
 * alone. It also holds in-memory lists of public shares, notes and comments, which the getters
 * hand out by reference for callers to fill.
 */
package com.solvatro.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.solvatro.entity.Comment;
import com.solvatro.entity.NoteInfo;
import com.solvatro.entity.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 应用程序：管理Activity栈，缓存公开分享，并设置异常捕捉
 */
public class WelApplication extends Application {
	// 为false时只给用户显示简短的提示
	public static final boolean DEBUG = false;

	private static WelApplication instance;
	private Stack<Activity> activityStack = new Stack<Activity>();
	// 公开分享的缓存
	private List<Share> publicshares = new ArrayList<Share>();
	private List<NoteInfo> publicNoteInfos = new ArrayList<NoteInfo>();
	private Map<String, List<Comment>> publicComments = new HashMap<String, List<Comment>>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before CrashHandler starts, so getActivity returns this instance from then on; it is
		// null before onCreate runs.
		instance = this;
		CrashHandler.getInstance().init(getApplicationContext());
	}

	public static WelApplication getActivity() {
		return instance;
	}

	public void addActivityToStack(Activity activity) {
		activityStack.add(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// An activity that is already finishing isn't finished again, but it is still dropped
			// from the stack.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 关闭除了activity以外的所有Activity
	 */
	public void finishOther(Activity activity) {
		// Loops over a copy because finishActivity removes from the stack while the loop runs,
		// which would otherwise throw ConcurrentModificationException.
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			if (a != activity) {
				finishActivity(a);
			}
		}
	}

	public Activity getCurrentActivity() {
		// Null on an empty stack; otherwise the activity added most recently that is still on the
		// stack.
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/**
	 * 退出程序
	 */
	public void appExit(Context context) {
		for (Activity a : new ArrayList<Activity>(activityStack)) {
			finishActivity(a);
		}
		// Ends the process right after finishing, so no code after this call runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public List<Share> getPublicshares() {
		return publicshares;
	}

	public List<NoteInfo> getPublicNoteInfos() {
		return publicNoteInfos;
	}

	public Map<String, List<Comment>> getPublicComments() {
		return publicComments;
	}

	/**
	 * Replaces the map reference; maps handed out earlier by getPublicComments keep their old
	 * contents.
	 */
	public void setPublicComments(Map<String, List<Comment>> publicComments) {
		this.publicComments = publicComments;
	}
}
