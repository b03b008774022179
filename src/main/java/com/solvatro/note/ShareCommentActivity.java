/*
 * Shows the comments on one share, fetching them from the server each time the screen resumes and
 * then listing them. onCreate binds the views and reads the "share" and "shareType" extras.
 * onResume calls getData, which posts the share, the user and the local comment count
 * asynchronously; getShareCommentsHandler applies the reply. For "publicshare" the returned list
 * goes into the application's public comment map; otherwise it is stored through ShareDao. Deletes
 * run from commentDeleteHandler, which the adapter receives, to the server and back into
 * getDeleteCommentHandler, which removes the comment locally and reloads through getData.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ShareCommentAdapter;
import com.solvatro.controller.BaseActivity;
import com.solvatro.controller.WelApplication;
import com.solvatro.dao.ShareDao;
import com.solvatro.entity.Comment;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.HttpConnectManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 类描述：共享Tag评论
 *
 */
@SuppressLint("HandlerLeak")
public class ShareCommentActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private TextView tvNotename;
	private ImageView iv_logo,ivSync,ivAdd;
	private TextView tv_nocomment;
	private ListView lv_showcomment;
	private ShareCommentAdapter adapter;
	private List<Comment> comments;
	private WelApplication application;
	
	private Share share;
	private User loginUser;
	/**
	 * Comment the user tapped in onItemClick; it is forwarded to PublishCommentActivity as the
	 * comment being replied to.
	 */
	private Comment replyComment;
	private ShareDao shareDao;
	/**
	 * Only the value "publicshare" changes behaviour, in getShareCommentsHandler; null or any
	 * other value routes comments through ShareDao.
	 */
	private String shareType;

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sharecomment);
		application=(WelApplication) getApplication();
		application.addActivityToStack(this);
		findview();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here, not in onCreate, refreshes the list after returning from
		// PublishCommentActivity.
		getData();
	};
	/**
	 * 
	 * 导向：findview
	 */
	private void findview() {
		pb(this);
		tvNotename = (TextView) findViewById(R.id.tv_notename);
		ivSync = (ImageView) findViewById(R.id.iv_sync);
		ivAdd= (ImageView) findViewById(R.id.iv_add);
		iv_logo=(ImageView) findViewById(R.id.iv_logo);
		iv_logo.setBackgroundResource(R.drawable.back_arrow);
		ivSync.setVisibility(View.GONE);
		tvNotename.setVisibility(View.VISIBLE);
		tvNotename.setText(getResources().getString(R.string.comment));
		
		iv_logo.setOnClickListener(this);
		ivAdd.setOnClickListener(this);

		lv_showcomment=(ListView) findViewById(R.id.lv_showcomment);
		tv_nocomment=(TextView) findViewById(R.id.tv_nocomment);
		
		lv_showcomment.setOnItemClickListener(this);
		
		//以下页面信息为页面传递过来的
		Bundle bundle = getIntent().getExtras();
		// The extras must carry a Share under "share", because getData passes it straight to
		// ShareDao and serializes it.
		share = (Share)bundle.getSerializable("share");
		shareType=bundle.getString("shareType");
		
		
		//获取数据操作类
		shareDao=new ShareDao(this);		
		//登陆用户
		SetUserDao(this);
		// loginUser is sent with every request and compared against comment authors in
		// onItemClick.
		loginUser=getLoginUser();
	}

	
	/**
	 * 导向：getData
	 */
	private void getData() {
		//获取当前共享tag
		share = shareDao.getShare(share);
		// The share was first re-read through ShareDao, so the posted JSON reflects the locally
		// stored copy; when offline only a toast is shown and the list is not refreshed.
		if (new HttpConnectManager(this).checkNetworkInfo()) {
			getpb();
			
			// The server gets the number of comments already known locally; a null or empty DAO
			// result sends 0.
			int commentSize = 0;
			comments = shareDao.getComments(share, loginUser, false);
			if (comments != null && comments.size() > 0) {
				commentSize = comments.size();
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			//序列化share和用户信息
			String shareStr = JSON.toJSONString(share);
			String userStr = JSON.toJSONString(loginUser);
			//参数
			BasicNameValuePair shareBasic = new BasicNameValuePair("shareStr", shareStr);
			BasicNameValuePair commentSizeBasic = new BasicNameValuePair("commentSize",String.valueOf(commentSize));
			BasicNameValuePair userBasic = new BasicNameValuePair("userStr",userStr);
			params.add(shareBasic);
			params.add(commentSizeBasic);
			params.add(userBasic);
			//URL
			String URL = HttpPaths.WEB_URL + "/share/share_getShareComments.action";
			//异步请求
			AsyRequestObject aro = new AsyRequestObject(this, URL,getShareCommentsHandler, params);
			aro.start();		
		} else {
			Toast.makeText(this, this.getResources().getString(R.string.no_webnet),
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 
	 * 描述：获取共享评论handler
	 *
	 */
	Handler getShareCommentsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is expected to be JSON text with a "result" object holding "error",
			// "errorMessage" and "data"; a missing "result" shows net_error.
			JSONObject jb = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = jb.getJSONObject("result");
			if(result!=null){
				Boolean error = result.getBoolean("error");
				//如果处理错误
				if (error) {
					// 错误信息
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(ShareCommentActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					dispb();
				}else {
					JSONObject data = result.getJSONObject("data");
					if(data!=null){
						String commentsStr = data.getString("comments");
						String shareStr = data.getString("shareStr");
						//反序列化
						List<Comment> commentList = JSON.parseArray(commentsStr,Comment.class);
						// The field is replaced by the server's copy, so the comment count copied
						// below is the server's count.
						share = JSON.parseObject(shareStr,Share.class);
						if(shareType!=null&&shareType.equals("publicshare")){
							//缓存公共共享的评论
							if(application.getPublicComments().containsKey(share.getShareID())){
								application.getPublicComments().remove(share.getShareID());
							}
							Map<String,List<Comment>> publicComments= application.getPublicComments();
							publicComments.put(share.getShareID(), (ArrayList<Comment>)commentList);
							application.setPublicComments(publicComments);
							
							// The loop variable shadows the share field, hence the qualified
							// ShareCommentActivity.this.share; this keeps the count shown in the
							// application's cached public share list in step with the server.
							for(Share share:application.getPublicshares()){
								if(share.getShareID().equals(ShareCommentActivity.this.share.getShareID())){
									share.setCommentCount(ShareCommentActivity.this.share.getCommentCount());
								}
							}
						}else{
							// Shares that are not public store the received comments locally so
							// the DAO read below includes them.
							shareDao.putComments(commentList,share,loginUser);
							for(Share share:application.getPublicshares()){
								if(share.getShareID().equals(ShareCommentActivity.this.share.getShareID())){
									share.setCommentCount(ShareCommentActivity.this.share.getCommentCount());
								}
							}
							
						}
					}
					// The shown list is always re-read from the DAO, in both branches and even
					// when "data" is absent.
					comments=shareDao.getComments(share, loginUser,true);
					//刷新adapter
					refreshAdapter();
					dispb();
				}
			}else{
				Toast.makeText(ShareCommentActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				dispb();
			}

		}
	};
	/**
	 * 
	 * 导向：刷新adapter
	 */
	private void refreshAdapter(){
		// An existing adapter is reused by swapping its comments list; the first non-empty load
		// creates it and hands it commentDeleteHandler. An empty list hides the ListView and shows
		// tv_nocomment.
		if (comments != null && comments.size() > 0) {
   			lv_showcomment.setVisibility(View.VISIBLE);
   			tv_nocomment.setVisibility(View.GONE);
			if(adapter!=null&&adapter.comments!=null){
				adapter.comments=comments;
				adapter.notifyDataSetChanged();
			}else{
				adapter = new ShareCommentAdapter(comments, this, commentDeleteHandler,loginUser);
				lv_showcomment.setAdapter(adapter);
			}
		} else {
			lv_showcomment.setVisibility(View.GONE);
			tv_nocomment.setVisibility(View.VISIBLE);
		}
	}
	/** 
	 * 导向：点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:{
			finish();
			break;
		}
		case R.id.iv_add:{
			//进入发表评论界面
			Intent intent = new Intent(this,PublishCommentActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("share", share);
			// Publishing a new comment receives the same share and shareType as this screen.
			bundle.putString("shareType",shareType);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
		}
	}
	
	/**
	 * 导向：点击评论条目事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes comments, the same list last given to the adapter in refreshAdapter.
		replyComment = comments.get(position);
		// 如果是自己的评论不能回复自己
		if (loginUser.getUserID().equals(replyComment.getUserID())) {
			Toast.makeText(
					this,
					getResources().getString(R.string.norecomment_self),
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this,
					PublishCommentActivity.class);
			Bundle bundle = new Bundle();
			// Replies carry the share and the target comment but no shareType.
			bundle.putSerializable("share", share);
			bundle.putSerializable("replyComment", replyComment);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the entry that onCreate added with addActivityToStack.
		application.finishActivity(this);
	}
	/**
	 * 
	 * 描述：删除评论后接受返回信息的handler
	 *
	 */
	Handler getDeleteCommentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jb = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = jb.getJSONObject("result");
			if(result!=null){
				Boolean error = result.getBoolean("error");
				//如果处理错误
				if (error) {
					// 错误信息
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(ShareCommentActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					dispb();
				}else {
					JSONObject data = result.getJSONObject("data");
					if(data!=null){
						String commentStr = data.getString("comment");
						String shareStr = data.getString("share");
						//反序列化
						Comment comment = JSON.parseObject(commentStr,Comment.class);
						// This local share shadows the field; the field is replaced only after the
						// local delete succeeds.
						Share share = JSON.parseObject(shareStr,Share.class);
						// The local delete uses the share currently held by the screen, not the
						// one the server returned.
						boolean flag = shareDao.delete(comment, ShareCommentActivity.this.share, loginUser);
						if(flag){
							ShareCommentActivity.this.share=share;
							//刷新数据
							getData();
							for(Share s:application.getPublicshares()){
								if(s.getShareID().equals(ShareCommentActivity.this.share.getShareID())){
									s.setCommentCount(s.getCommentCount()-1);
								}
							}
							Toast.makeText(ShareCommentActivity.this, R.string.comment_delete_success, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ShareCommentActivity.this, R.string.comment_delete_fail, Toast.LENGTH_SHORT).show();
						}
					}
					// Runs before getData's reply arrives, so it redraws with the current comments
					// list.
					refreshAdapter();
					dispb();
				}
			}else{
				Toast.makeText(ShareCommentActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Handler commentDeleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The sender must put the Comment to delete in msg.obj.
			final Comment comment = (Comment)msg.obj;
			// Offline, a net_error toast is shown and no request is sent.
			if(new HttpConnectManager(ShareCommentActivity.this).checkNetworkInfo()){
				//参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				//序列化用户和评论信息
				String  userInfo= JSON.toJSONString(loginUser);
				String commentStr = JSON.toJSONString(comment);
				//参数
				BasicNameValuePair userBasic = new BasicNameValuePair("userInfo", userInfo);
				BasicNameValuePair commentBasic = new BasicNameValuePair("comment",commentStr);
				params.add(userBasic);
				params.add(commentBasic);
				//URL
				String URL = HttpPaths.WEB_URL + "/share/share_commentDelete.action";
				//异步请求
				AsyRequestObject aro = new AsyRequestObject(ShareCommentActivity.this, URL,ShareCommentActivity.this.getDeleteCommentHandler, params);
				aro.start();
			}else{
				Toast.makeText(ShareCommentActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	};	
}
