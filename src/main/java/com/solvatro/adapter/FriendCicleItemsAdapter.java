/*
 * Binds a friend-circle feed to an expandable list. Each group row is a shared note from the group
 * cursor, and each child row is a comment on it. Group rows hold their views in a cached holder
 * and show the avatar, name, a trimmed date, a shortened description, up to six image thumbnails
 * and up to two audio items. Binding puts a tag (an Intent, Share, Comment or Bundle) on each
 * click target, and onClick reads that tag to open a screen or start a deletion. Child cursors
 * come from loaders started on the hosting FriendCircleActivity. DeleteNoteTask does the deletion,
 * and only one can run at a time.
 */
package com.solvatro.adapter;

import com.solvatro.util.HttpPaths;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solvatro.bitmaputils.ImageFetcher;
import com.solvatro.entity.Comment;
import com.solvatro.entity.Share;
import com.solvatro.entity.User;
import com.solvatro.note.FriendCircleActivity;
import com.solvatro.note.FriendCircleCommentActivity;
import com.solvatro.note.LoginActivity;
import com.solvatro.note.PersonNoteListActivity;
import com.solvatro.note.R;
import com.solvatro.note.TmpShareDetailActivity;
import com.solvatro.provider.FriendCircleProvider;
import com.solvatro.util.RichWordUtil;
import com.solvatro.util.StaticUtil;
import com.solvatro.util.Utils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FriendCicleItemsAdapter extends CursorTreeAdapter implements View.OnClickListener {
	
	/**
	 * commentType values for child rows, compared as strings in bindChildView; COMMENT is also
	 * parsed to the int 0 for the template in setCommentTag.
	 */
	public static final String COMMENT = "0";
	public static final String COMMENT_REPLY = "1";
	private static final boolean DEBUG = false;

	/**
	 * Limit on the description: the XML span handed to getXMLWords, or the character count kept
	 * from plain pageContent.
	 */
	private static final int SHOW_WORDS_NUM = 85;

	/**
	 * Limit on thumbnails: with imgUrls "a,b,c,d,e,f,g,h" the split gives 8 names, and only the
	 * first 6 become URLs.
	 */
	private static final int SHOW_IMG_NUM = 6;

	/**
	 * Limit on audio entries passed to AudioAdapter.
	 */
	private static final int SHOW_AUDIO_NUM = 2;
	
	/**
	 * Raw sizes, replaced in the constructor by Utils.getScaledSize so rich text is sized for this
	 * device.
	 */
	private float comment_fontsize  = 36f;
	private float note_desc_fontsize = 50f;
	
	
	
	private Context context;
	
	/**
	 * Logged-in user, possibly null; it decides whether delete is shown and whether commenting
	 * needs login, and it is serialized into the delete request.
	 */
	private User my;
	

	private ImageFetcher mImageFetcher;

	private Handler handler;
	
	/**
	 * Non-null while a deletion is running; onClick refuses a second one, and onPostExecute clears
	 * it.
	 */
	private DeleteNoteTask deleteNoteTask;
	
	
	/**
	 * context is later cast to FriendCircleActivity in getChildrenCursor, and handler receives
	 * INVALID_VIEW after each deletion attempt.
	 */
	public FriendCicleItemsAdapter(Cursor cursor, Context context,
			ImageFetcher mImageFetcher, Handler handler, User my) {
		
		super(cursor, context);
		this.context = context;
		this.mImageFetcher = mImageFetcher;
		this.handler = handler;
		this.my = my;
		
		note_desc_fontsize = Utils.getScaledSize(context, note_desc_fontsize);
		comment_fontsize = Utils.getScaledSize(context, comment_fontsize);
	}
	

	//评论由加载器按分组位置异步加载，此处返回null
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// The group position is the loader id, so each row's comments are tied to its position;
		// restarting an existing loader makes it reload with this row's current shareID.
		String shareID = groupCursor.getString(groupCursor.getColumnIndex("shareID"));
		
		int groupPosition = groupCursor.getPosition();
		
		Bundle b = new Bundle();
		b.putString("shareID", shareID);
		
		FriendCircleActivity fca = (FriendCircleActivity)context;
		
		LoaderManager lm = fca.getSupportLoaderManager();
		
		Loader<Cursor> l = lm.getLoader(groupPosition);
		
		if(l == null) {//初始化加载器
			lm.initLoader(groupPosition, b, fca);
		} else {//重启加载器
			lm.restartLoader(groupPosition, b, fca);
		}
		return null;
	}

	
	@Override
	protected View newGroupView(Context context, Cursor c, boolean isExpanded,
			ViewGroup vg) {
		// Inflated without attaching, because the list attaches the row itself.
		View view = LayoutInflater.from(context).inflate(R.layout.friend_circle_item, vg, false);
		GroupViewCache groupCache = new GroupViewCache();
		
		
		groupCache.userIcon = (ImageView)view.findViewById(R.id.userImage);
		groupCache.userName = (TextView)view.findViewById(R.id.userName);
		groupCache.noteTitle = (TextView)view.findViewById(R.id.noteTitle);
		groupCache.attachIcon = (ImageView)view.findViewById(R.id.attachIcon);
		groupCache.userMark = (TextView)view.findViewById(R.id.userMark);
		groupCache.publishDate = (TextView)view.findViewById(R.id.publishDate);
		groupCache.noteDesc = (TextView)view.findViewById(R.id.noteDesc);
		groupCache.noteImages = (GridView)view.findViewById(R.id.noteImages);


		groupCache.mutiMedia = (GridView)view.findViewById(R.id.mutiMedia);
		groupCache.commentNum = (TextView)view.findViewById(R.id.commentNum);
		groupCache.viewNum = (TextView)view.findViewById(R.id.viewNum);


		groupCache.delete = (TextView)view.findViewById(R.id.delete_note);
		groupCache.comment = (ImageButton)view.findViewById(R.id.comment);
		
		
		
		// The holder rides on the view so bindGroupView can reuse these lookups when a row is
		// recycled.
		view.setTag(groupCache);
		return view;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = super.getGroupView(groupPosition, isExpanded, convertView,
				parent);
		return v;
	}
	
	@Override
	protected void bindGroupView(View view, Context context, Cursor c,
			boolean isExpanded) {
		GroupViewCache groupCache	= (GroupViewCache)view.getTag();	
		
		view.getTag(R.id.GROUP_POSITION);	
		// Tags are reset on every bind because rows are recycled; a stale tag would make a click
		// act on whatever note the view showed before.
		setCommentTag(groupCache.comment,c);
		setNoteTitleTag(groupCache.noteTitle,c);
		setUserIconTag(groupCache.userIcon, c);
		setDeleteTag(groupCache.delete, c);
		
		// The adapter is the single listener, and onClick tells targets apart by view id.
		groupCache.userIcon.setOnClickListener(this);
		groupCache.noteTitle.setOnClickListener(this);
		groupCache.comment.setOnClickListener(this);
		groupCache.delete.setOnClickListener(this);

		// Delete shows only when the logged-in user's ID equals the row's userID; with a null user
		// it stays hidden.
		if(my != null && my.getUserID().equals(c.getString(c.getColumnIndex("userID")))){
			groupCache.delete.setVisibility(View.VISIBLE);

		} else {
			groupCache.delete.setVisibility(View.GONE);
		}



		// The avatar URL is WEB_URL + "/personfile/" + userID + userhead, with no separator added,
		// so userhead is appended exactly as stored.
		String userhead = c.getString(c.getColumnIndex("userhead"));
		if(userhead != null){
			String userIconURL = HttpPaths.WEB_URL + "/personfile/"
					+c.getString(c.getColumnIndex("userID"))
					+ userhead;
			mImageFetcher.setImageSize(600);
			mImageFetcher.loadImage(userIconURL, groupCache.userIcon);
		} else {
			// Without a head image the default is set, so a recycled row does not keep the
			// previous user's avatar.
			groupCache.userIcon.setImageResource(R.drawable.default_head);
		}	
		
		// A remark name, when present, takes precedence over the account's userName.
		String remarkName = c.getString(c.getColumnIndex("remarkname"));
		if(remarkName != null){
			groupCache.userName.setText(remarkName);			
		}else{
			groupCache.userName.setText(c.getString(c.getColumnIndex("userName")));
		}
		groupCache.noteTitle.setText(c.getString(c.getColumnIndex("noteTitle")));
		groupCache.userMark.setText(c.getString(c.getColumnIndex("userMark")));

		
		// For a value shaped like "yyyy-MM-dd HH:mm:ss", characters 5 to 15 remain, giving "MM-dd
		// HH:mm"; values of 16 characters or fewer are shown unchanged.
		String pubDate = c.getString(c.getColumnIndex("publishDate"));
		if(pubDate != null && pubDate.length() > 16)
			pubDate = pubDate.substring(5,16);
		groupCache.publishDate.setText(pubDate);
		
		
		/**只要有图片或音频附件，就显示附件标识*/
		
		String attachBaseURL = HttpPaths.WEB_URL + "/notes/"
				+ c.getString(c.getColumnIndex("noteOwnerID")) + File.separator
				+ c.getString(c.getColumnIndex("noteBookID")) + File.separator
				+ c.getString(c.getColumnIndex("noteID")) + File.separator;
		
		// A comma-separated list of file names, each appended to attachBaseURL
		// (WEB_URL/notes/owner/book/note/).
		String imgUrls = c.getString(c.getColumnIndex("imgUrls"));
		String[] urlImageSets = null;
		String url = null;
		if(imgUrls != null){
			urlImageSets = imgUrls.split(",");		
			int tmp = Math.min(urlImageSets.length, SHOW_IMG_NUM);
			String imageUrls[] = new String[tmp];
			for(int i = 0; i < tmp; i++){
				url = attachBaseURL + urlImageSets[i];
				imageUrls[i] = url;
			}
			// A new ImagesAdapter is built on each bind with only the capped URL array.
			groupCache.noteImages.setAdapter(
					new ImagesAdapter(context,mImageFetcher, imageUrls));
			groupCache.noteImages.setVisibility(View.VISIBLE);

		}
		else{
			// Hidden when there are no images, so a recycled row does not show the previous note's
			// thumbnails.
			groupCache.noteImages.setVisibility(View.GONE);
		}
		
		groupCache.commentNum.setText(c.getString(c.getColumnIndex("commentNum")));
		groupCache.viewNum.setText(c.getString(c.getColumnIndex("viewNum")));
		
		
		String audioUrls = c.getString(c.getColumnIndex("audioUrls"));
		if(audioUrls != null){
			// Map keys are the file names, so duplicate names collapse into one entry and fewer
			// than SHOW_AUDIO_NUM items may appear.
			urlImageSets = audioUrls.split(",");
			ArrayMap<String, String> items = new ArrayMap<String, String>();
			int minLenth = Math.min(urlImageSets.length, SHOW_AUDIO_NUM);
			for(int i = 0; i < minLenth; i++){
				url = attachBaseURL + urlImageSets[i];
				items.put(urlImageSets[i], url);
			}
			groupCache.mutiMedia.setAdapter(new AudioAdapter(context, items));
			groupCache.mutiMedia.setVisibility(View.VISIBLE);
		} else {
			groupCache.mutiMedia.setVisibility(View.GONE);
		}
		
		// Any failure while building the description leaves the field empty, so the rest of the
		// row still binds.
		try{
			String noteDescXML = c.getString(c.getColumnIndex("noteDesc"));
			
			SpannableStringBuilder data = null;
			if(noteDescXML != null){
				// The XML is cut to the span 0..SHOW_WORDS_NUM before parsing, and then rendered
				// at the scaled description size, passed here truncated to an int.
				RichWordUtil.XmlWords xmlWords = new RichWordUtil.XmlWords(noteDescXML,
						Float.valueOf(note_desc_fontsize).intValue());
				
				noteDescXML = xmlWords.getXMLWords(0, SHOW_WORDS_NUM);
				data = RichWordUtil.parseXML(noteDescXML, note_desc_fontsize).getWords();
			}else{
				String cnt = c.getString(c.getColumnIndex("pageContent"));
				if(cnt != null){
					// Plain content is cut to 85 characters first, and whitespace is stripped
					// afterwards, so the shown text can be shorter than 85.
					if(cnt.length() > SHOW_WORDS_NUM){
						cnt = cnt.substring(0, SHOW_WORDS_NUM);
					}
					// Removes every whitespace run, including newlines, so the preview is one
					// unbroken line.
					cnt = cnt.replaceAll("\\s*", "");
				}
				data = new SpannableStringBuilder(cnt);
			}
			groupCache.noteDesc.setText(data);
			
		}catch(Exception e){
			e.printStackTrace();
			groupCache.noteDesc.setText(null);
		}
		if(audioUrls == null && imgUrls == null){
			// INVISIBLE rather than GONE keeps the icon's space, so row layout stays the same with
			// or without attachments.
			groupCache.attachIcon.setVisibility(View.INVISIBLE);
		} else {
			groupCache.attachIcon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The Bundle carries the two values the DeleteNoteTask constructor reads: the serialized login
	 * user and the noteID.
	 */
	private void setDeleteTag(TextView delete, Cursor c) {
		Bundle b = new Bundle();
		b.putSerializable("loginUser", my);
		b.putString("noteID", c.getString(c.getColumnIndex("noteID")));
		delete.setTag(b);
	}


	/**
	 * Builds the complete Intent that onClick starts unchanged; the userhead and usertheme URLs
	 * are added only when the row has them, so the target sees those extras as absent otherwise.
	 */
	private void setUserIconTag(ImageView userIcon, Cursor c) {
		
		Intent uIntent = new Intent();
		
		
		
		uIntent.putExtra("myId", my == null ? null : my.getUserID());
		uIntent.putExtra("username", c.getString(c.getColumnIndex("userName")));
		uIntent.putExtra("noteOwnerID", c.getString(c.getColumnIndex("noteOwnerID")));
		uIntent.putExtra("noteBookID", c.getString(c.getColumnIndex("noteBookID")));
		uIntent.putExtra("noteID", c.getString(c.getColumnIndex("noteID")));
		String userhead = c.getString(c.getColumnIndex("userhead"));
		if(userhead != null){
			String userIconURL = HttpPaths.WEB_URL + "/personfile/"
					+c.getString(c.getColumnIndex("userID"))
					+userhead;
			uIntent.putExtra("userhead", userIconURL);	
		}
		String usertheme = c.getString(c.getColumnIndex("usertheme"));
		if(usertheme !=null){
			String themeIconURL = HttpPaths.WEB_URL + "/personfile/"
					+c.getString(c.getColumnIndex("userID"))
					+usertheme;
			uIntent.putExtra("usertheme", themeIconURL);
		}
		
		uIntent.setClass(context, PersonNoteListActivity.class);
		
		userIcon.setTag(uIntent);
	}


	/**
	 * The tag is a Share holding the owner, note and share IDs; onClick wraps it as the "share"
	 * extra with type "publicshare".
	 */
	private void setNoteTitleTag(TextView tv, Cursor c){
		String noteOwnerID = c.getString(c.getColumnIndex("noteOwnerID"));
		String noteBookID = c.getString(c.getColumnIndex("noteBookID"));
		String noteID = c.getString(c.getColumnIndex("noteID"));
		String noteTitle = c.getString(c.getColumnIndex("noteTitle"));
		String createDate = c.getString(c.getColumnIndex("publishDate"));
		
		
		String shareID = c.getString(c.getColumnIndex("shareID"));
		
		Bundle b = new Bundle();
		b.putString("noteOwnerID", noteOwnerID);
		b.putString("noteBookID", noteBookID);
		b.putString("noteID", noteID);
		b.putString("noteTitle", noteTitle);
		b.putString("createDate", createDate);
		
		Share s = new Share();
		s.setNoteOwnerID(noteOwnerID);
		s.setNoteID(noteID);
		s.setShareID(shareID);
		
		tv.setTag(s);
	}
	
	/**
	 * Template for a new top-level comment on this share: an empty pid and type 0. onClick passes
	 * it as "cmt" to FriendCircleCommentActivity.
	 */
	private void setCommentTag(ImageButton btn,Cursor c){
		
		Comment cmt = new Comment();

		
		String shareID = c.getString(c.getColumnIndex("shareID"));
		String noteOwnerID = c.getString(c.getColumnIndex("noteOwnerID"));
		String noteID = c.getString(c.getColumnIndex("noteID"));
		
		cmt.setShareID(shareID);
		cmt.setNoteOwnerID(noteOwnerID);
		cmt.setNoteID(noteID);
		cmt.setPid("");
		cmt.setCommentType(Integer.valueOf(COMMENT));
		

		
		btn.setTag(cmt);

	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup vg) {
		
		// One view holds both the comment layout and the reply layout; bindChildView shows one and
		// hides the other.
		View view = LayoutInflater.from(context).inflate(R.layout.friend_circle_comment, vg, false);
		ChildViewCache childCache = new ChildViewCache();
				
		childCache.cmt = (RelativeLayout)view.findViewById(R.id.friend_circle_comment_item);
		childCache.cmtReplyer = (TextView) childCache.cmt.findViewById(R.id.replyer);
		childCache.cmtReplyText = (TextView) childCache.cmt.findViewById(R.id.replyText);
		
		childCache.reply = (RelativeLayout)view.findViewById(R.id.friend_circle_comment_reply_item);
		
		childCache.replyReplyer = (TextView) childCache.reply.findViewById(R.id.replyer);
		childCache.replyReplyText = (TextView) childCache.reply.findViewById(R.id.replyText);
		childCache.replyReplyTo = (TextView) childCache.reply.findViewById(R.id.replyTo);
		
		view.setTag(childCache);
		
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View v = super.getChildView(groupPosition, childPosition, isLastChild,
				convertView, parent);
		// Group and child positions are stored under keyed tags after super returns, so recycled
		// child views always carry their current positions.
		v.setTag(R.id.GROUP_POSITION, groupPosition);
		v.setTag(R.id.CHILD_POSITION, childPosition);
		return v;
	}
	


	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		
		ChildViewCache childCache = (ChildViewCache) view.getTag();
		
		String commentType = cursor.getString(cursor.getColumnIndex("commentType"));
		String commentInfo = cursor.getString(cursor.getColumnIndex("commentInfo"));
		String userName = cursor.getString(cursor.getColumnIndex("userName"));
		String replyTo = cursor.getString(cursor.getColumnIndex("replyTo"));
		SpannableStringBuilder replyContent = null;
		// Comment text is rich XML rendered at the scaled comment size; a parse error leaves the
		// text null instead of aborting the bind.
		if(commentInfo != null){
			try{
				RichWordUtil.RichWords xmlWords = RichWordUtil.parseXML(commentInfo,comment_fontsize);
				replyContent = xmlWords.getWords();
			}catch(Exception e){
				e.printStackTrace();
				replyContent = null;
			}
		}
		
		
		// A reply also shows the replyTo name. A commentType other than "0" or "1" matches neither
		// branch, so both layouts keep their previous visibility and text.
		if(COMMENT_REPLY.equals(commentType)){
			
			childCache.cmt.setVisibility(View.GONE);
			childCache.reply.setVisibility(View.VISIBLE);
			
			childCache.replyReplyer.setText(userName);
			childCache.replyReplyText.setText(replyContent);
			childCache.replyReplyTo.setText(replyTo);
		}
		else if(COMMENT.equals(commentType)){
			
			childCache.reply.setVisibility(View.GONE);
			childCache.cmt.setVisibility(View.VISIBLE);
			
			childCache.cmtReplyer.setText(userName);
			childCache.cmtReplyText.setText(replyContent);
		}
	}
	
	/**
	 * Holds view lookups done once per inflated group row.
	 */
	private class GroupViewCache{

		public ImageView userIcon;
		public TextView userName;
		public TextView noteTitle;
		public ImageView attachIcon;
		public TextView userMark;
		public TextView publishDate;
		public TextView noteDesc;
		public GridView noteImages;
		
		public GridView mutiMedia;
		public TextView commentNum;
		public TextView viewNum;
		public ImageButton comment;
		public TextView delete;
	}
	
	/**
	 * Two sets of fields, one for the plain-comment layout and one for the reply layout.
	 */
	private class ChildViewCache{
		public RelativeLayout cmt;
		public TextView cmtReplyer;
		public TextView cmtReplyText;
		
		public RelativeLayout reply;
		public TextView replyReplyer;
		public TextView replyReplyText;
		public TextView replyReplyTo;
	}

	@Override
	public void onClick(View v) {
		// Offline, every click only shows the network error toast.
		if(!Utils.isNetworkAvailable(context)){
			Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT).show();
		} else {
			switch (v.getId()) {
			case R.id.userImage:
				Intent uIntent = (Intent) v.getTag();
				context.startActivity(uIntent);
				break;
				
			case R.id.noteTitle:
				Share s = (Share) v.getTag();
				Intent itnt = new Intent(context, TmpShareDetailActivity.class);
				Bundle bd = new Bundle();
				bd.putSerializable("share", s);
				bd.putString("type", "publicshare");
				itnt.putExtras(bd);
				context.startActivity(itnt);
				break;
			case R.id.delete_note:
				Bundle b = (Bundle) v.getTag();
				// If a deletion is already running, the new request is dropped and a "deleting"
				// toast is shown.
				if(deleteNoteTask == null){
					deleteNoteTask = new DeleteNoteTask(context, b);
					deleteNoteTask.execute();
				} else{
					Toast.makeText(context, R.string.deleting, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.comment:
				// A null user or the visitor ID sends the user to login with isExit false instead
				// of opening the comment screen.
				if(my==null || StaticUtil.USER_VISITOR.equals(my.getUserID())){
					Toast.makeText(context, R.string.login_foruse, Toast.LENGTH_SHORT).show();		
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isExit", false);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}else{
					Intent intent = new Intent();
					
					Bundle bundle = new Bundle();
					Comment c = (Comment)v.getTag();
					
					bundle.putSerializable("cmt", c);
					
					intent.setClass(context, FriendCircleCommentActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
				break;
				
			default:
				break;
			}
		}
		
	}
	
	/**
	 * An inner class, so it can clear the adapter's deleteNoteTask and post to its handler when it
	 * finishes.
	 */
	public  class DeleteNoteTask extends AsyncTask<Void, Void, Boolean>{
		
		private ProgressDialog progDialog;
		private Context ctx;
		/**
		 * Filled in the constructor with userInfo (the user as JSON) and noteID; sent as a UTF-8
		 * form body.
		 */
		private List<NameValuePair> params=new ArrayList<NameValuePair>();
		
		private User loginUser;
		private String noteID;
		
		/**
		 * Stays false unless the server reports no error and both local deletes run.
		 */
		private boolean deleteResult=false;

		public DeleteNoteTask(Context ctx, Bundle b) {
			super();
			this.ctx = ctx;
			this.loginUser = (User) b.getSerializable("loginUser");
			this.noteID = b.getString("noteID");
			String userInfo = JSON.toJSONString(loginUser);
			params.add(new BasicNameValuePair("userInfo",userInfo));
			params.add(new BasicNameValuePair("noteID",noteID));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = ProgressDialog.show(ctx, ctx.getResources().getString(R.string.delete),
					ctx.getResources().getString(R.string.deleting));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(progDialog != null){
				progDialog.dismiss();
			}
			// The guard is cleared and INVALID_VIEW is sent for both outcomes, so a failed attempt
			// does not block later deletions.
			deleteNoteTask = null;
			handler.obtainMessage(FriendCircleActivity.INVALID_VIEW).sendToTarget();
			if(result){
				Toast.makeText(ctx, R.string.delete_success, Toast.LENGTH_SHORT).show();
				
			}else{
				Toast.makeText(ctx, R.string.delete_failed, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			
			String URL = HttpPaths.WEB_URL + "/share/share_cancelShare.action";  
			HttpClient httpClient = null ;  
			try {   
				httpClient=new DefaultHttpClient();  
				
				HttpPost request = new HttpPost(new URI(URL));
				if (params != null) {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}
				// Connection and socket timeouts are both 100000 ms.
				httpClient.getParams().setParameter("http.connection.timeout", 100000);
				httpClient.getParams().setParameter("http.socket.timeout", 100000);
				
				HttpResponse response = httpClient.execute(request); 
				// Any status other than 200 leaves deleteResult false.
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseStr = EntityUtils.toString(response.getEntity(),"UTF-8");
					
					JSONObject jobject = new JSONObject(responseStr);
					// A reply is expected shaped like {"result":{"error":...}}; a missing key
					// throws JSONException, which the catch below turns into a false result.
					JSONObject result = jobject.getJSONObject("result");
					if(result!=null){
						Boolean error = result.getBoolean("error");
						// When the server reports an error, its message is read and the local rows
						// are kept.
						if(error){
							result.getString("errorMessage");
							deleteResult = false;
						}else{
							
							/**删除本地分享记录*/
							ctx.getContentResolver().delete(
									FriendCircleProvider.DELETE_SHARE_URI, 
									"noteOwnerID = ? and noteID = ? ",
									new String[]{loginUser.getUserID(),noteID});
							
							/**删除本地分享所对应的评论记录*/
							ctx.getContentResolver().delete(
									FriendCircleProvider.DELETE_COMMENT_URI, 
									"noteOwnerID = ? and noteID = ? ", 
									new String[]{loginUser.getUserID(),noteID});
							
							// Local share and comment rows are matched by the logged-in user's ID
							// as noteOwnerID plus noteID.
							deleteResult = true;
						}
					}
				}
			} catch (Exception e) {
				// Network and parse failures are only printed, so the caller just sees false.
				e.printStackTrace();
			}finally {
				// Runs whatever the outcome, so the connection is released and observers of
				// QUERY_SHARE_URI re-query the feed.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				//更新友圈
				ctx.getContentResolver().notifyChange(
						FriendCircleProvider.QUERY_SHARE_URI, null);
			}
			return deleteResult;
		}
	}

}
