/*
 * Shows one contact's profile: name, address, remark name and an on/off toggle, plus theme and
 * head pictures read from external storage. On creation, values cached per user id in
 * SharedPreferences are loaded through quzhi. If nothing is cached, AsyncTaskUser and
 * AsyncTaskBitmap post to the server to fill the views and the picture grid instead. Pressing exit
 * writes the current view texts and sb back with save, then posts them to the server on a separate
 * thread and finishes. Pressing delete builds a Contacts record and sends it through
 * AsyRequestObject, and delContactLocalHandler uses the reply to remove the contact from
 * ContactsDao.
 */
package com.solvatro.note;

import com.solvatro.util.HttpPaths;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.adapter.ImageAdapter;
import com.solvatro.dao.ContactsDao;
import com.solvatro.entity.Contacts;
import com.solvatro.entity.GroupInfo;
import com.solvatro.entity.User;
import com.solvatro.util.AsyRequestObject;
import com.solvatro.util.HttpConnectManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class Person_detailActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemClickListener {

	/**
	 * Address that sendServer posts the edited remark name and toggle value to; it is the same
	 * action as PERSON_IMAGE_URL.
	 */
	private static final URI PERSON_DETAIL_POST_URL = URI
			.create(HttpPaths.WEB_URL + "/share/share_getOneShowShare.action");

	/**
	 * Address AsyncTaskUser posts to when no cached profile exists for userId.
	 */
	private static final URI PERSON_DETAIL_LOAD_URL = URI
			.create(HttpPaths.WEB_URL + "/user/user_userPersonal.action");

	private static final URI PERSON_IMAGE_URL = URI
			.create(HttpPaths.WEB_URL + "/share/share_getOneShowShare.action");

	/**
	 * These views are filled either from the cached preferences or by AsyncTaskUser, and save
	 * later reads their current text back.
	 */
	private TextView person_name, address, setting_name, beizhu_name;
	private ImageView headImage, zhuti, button_exit;
	private ToggleButton toggleButton;
	/**
	 * Mirrors the toggle, with 1 for checked and 0 for unchecked. save stores it under "sb" and
	 * sendServer sends it as "limit".
	 */
	private int sb;
	private Context context;
	/**
	 * userId is the profile being shown and myId the logged-in user; both come from the launching
	 * intent's extras and go into every request as bare JSON user objects.
	 */
	private String userId, myId;
	private String username;
	private Button button_delete;
	private String addresstext;

	/* 用户详情 */
	private personDetail persondetail;

	private ContactsDao contactDao;

	private GridView gridView;
	/**
	 * Shared list that AsyncTaskBitmap returns to its adapter and that initBiji also wraps.
	 */
	private List<Bitmap> listmap = new ArrayList<Bitmap>();
	private ImageAdapter adapter;

	private AsyncTaskUser asyncTaskUser;
	private AsyncTaskBitmap asyncTaskBitmap;
	/**
	 * Reused by onDelContact, which sets only its user id (to myId) before serializing it as
	 * "userInfo".
	 */
	private User loginUser = new User();
	/**
	 * Keeps the contact from the latest onDelContact call so delContactLocalHandler can delete the
	 * same record locally once the server answers.
	 */
	private Contacts contacts;

	/**
	 * Selects which bundled default drawable getBitmap falls back to when the picture file is
	 * absent.
	 */
	public enum BitmapType {
		theme, headImg
	}

	/**
	 * Fixed picture paths under external storage, read once in onCreate; both profiles shown share
	 * the same two files.
	 */
	public static final String zhutiFile = Environment
			.getExternalStorageDirectory() + "/imageswww/zhuti.PNG";
	public static final String headFile = Environment
			.getExternalStorageDirectory() + "/imageswww/head.PNG";

	private Bitmap bm, bm2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.person_detail);
		username = getIntent().getStringExtra("name");
		userId = getIntent().getStringExtra("userId");
		myId = getIntent().getStringExtra("myId");
		// 四个顶部题目栏文本（名字和地址，设置，备注名字，后面可能要看不看）
		zhuti = (ImageView) findViewById(R.id.zhuti);
		headImage = (ImageView) findViewById(R.id.personalImage);
		person_name = (TextView) findViewById(R.id.person_name);
		// 退出按钮
		button_exit = (ImageView) findViewById(R.id.personal_exit);
		button_delete = (Button) findViewById(R.id.button_delete);
		// 设置文本变化时用户响应
		setting_name = (TextView) findViewById(R.id.setting_Text);
		beizhu_name = (TextView) findViewById(R.id.beizhu_name);
		// toggleButton的changeListener
		toggleButton = (ToggleButton) findViewById(R.id.TogBtn);
		address = (TextView) findViewById(R.id.address_Text);
		gridView = (GridView) findViewById(R.id.p_gridview_items);
		contactDao = new ContactsDao(this);

		// A null result means nothing was saved for this userId yet, which selects the server path
		// below.
		persondetail = quzhi(userId);

		if (persondetail == null) {
			asyncTaskUser = new AsyncTaskUser(person_name, address,
					beizhu_name, toggleButton, context);
			asyncTaskUser.execute();
			asyncTaskBitmap = new AsyncTaskBitmap(gridView, context);
			asyncTaskBitmap.execute();
		} else {
			person_name.setText(persondetail.personname);
			address.setText(persondetail.personaddress);
			beizhu_name.setText(persondetail.personbeizhuming);
			// sb is set directly here because the toggle listener is attached only at the end of
			// onCreate, so setChecked below does not reach onCheckedChanged.
			sb = persondetail.personsb;
			if (persondetail.personsb == 1) {
				toggleButton.setChecked(true);
			} else {
				toggleButton.setChecked(false);
			}
		}

		// getBitmap catches its own exceptions, so a failed decode leaves the image view empty
		// rather than stopping onCreate.
		bm = getBitmap(zhutiFile, BitmapType.theme);
		zhuti.setImageBitmap(bm);
		bm2 = getBitmap(headFile, BitmapType.headImg);
		headImage.setImageBitmap(bm2);
		// Listeners are attached last so the setChecked calls above produce no toasts. A later
		// setChecked from AsyncTaskUser.onPostExecute does fire onCheckedChanged when the state
		// changes, which keeps sb in step with the server value.
		button_exit.setOnClickListener(this);
		button_delete.setOnClickListener(this);
		setting_name.setOnClickListener(this);
		toggleButton.setOnCheckedChangeListener(this);
	}

	public boolean isfriend(String userid, String myid) {
		boolean sign = false;

		return sign;
	}

	/**
	 * Wraps the current listmap in a fresh ImageAdapter and makes this activity receive item
	 * clicks on the grid.
	 */
	public void initBiji() {
		LayoutInflater.from(this);
		List<Bitmap> imagelist = listmap;
		ImageAdapter addAdapter = new ImageAdapter(imagelist, this);
		gridView.setAdapter(addAdapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// save runs first on the main thread so the cache holds the shown values before finish.
		// sendServer does blocking network I/O, which Android does not allow on the main thread,
		// so it runs on its own thread, and finish does not wait for it.
		case R.id.personal_exit:
			save(userId);
			new Thread() {
				public void run() {
					sendServer(beizhu_name, sb);
				}
			}.start();
			finish();
			break;
		// Request code 1 ties the NameEditActivity result to the case handled in onActivityResult.
		case R.id.setting_Text:
			Intent intent = new Intent(Person_detailActivity.this,
					NameEditActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.button_delete:
			deleteServer(userId, myId, username);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 1 changes the remark text; the new name is stored and sent
		// only when exit is pressed later.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String name = data.getStringExtra("name");
				beizhu_name.setText(name);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps sb equal to the toggle state (1 or 0) and confirms the change with a short toast.
		if (isChecked) {
			sb = 1;
			Toast.makeText(Person_detailActivity.this, "看", Toast.LENGTH_SHORT)
					.show();
		} else {
			sb = 0;
			Toast.makeText(Person_detailActivity.this, "不看",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads a picture for the given kind. A missing file yields the bundled default for that kind,
	 * and an existing path is decoded from a stream that the finally block closes. Any exception
	 * is printed and null is returned.
	 */
	public Bitmap getBitmap(String path, BitmapType theme) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			File file = new File(path);
			if (!file.exists() && !file.isFile()) {
				switch (theme) {
				case theme:
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_bg);
					break;
				case headImg:
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_head);
				}
			} else {
				fis = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(fis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * Flat holder filled either by quzhi from preferences or by fastjson from the server's "user"
	 * object. SupportNonPublicField lets fastjson set these package-private fields, so the field
	 * names must match the JSON keys.
	 */
	static class personDetail {
		String personheadUrl;
		String[] personphotoUrls;
		String personthemeUrl;
		String personname;
		String personid;
		String personaddress;
		String personbeizhuming;
		int personsb;
	}

	/* 网络负责传来的一堆东西 */
	private class AsyncTaskUser extends AsyncTask<Void, Void, personDetail> {

		/**
		 * Holds the views to update once the profile request finishes, since doInBackground cannot
		 * touch views.
		 */
		private TextView name, address, beizhu_name;
		private ToggleButton toggleButton;
		private Context context;

		public AsyncTaskUser(TextView name, TextView address,
				TextView beizhu_name, ToggleButton toggleButton, Context context) {
			this.name = name;
			this.address = address;
			this.beizhu_name = beizhu_name;
			this.toggleButton = toggleButton;
			this.context = context;
		}

		/**
		 * Sends two JSON objects that carry only user ids, form-encoded as "user" and "loginUser".
		 * On HTTP 200 it walks result, then data, then user and parses that into the outer details
		 * field, which is returned whatever the outcome.
		 */
		@Override
		protected personDetail doInBackground(Void... params) {
			HttpClient httpClient = null;
			try {
				User u = new User();
				u.setUserID(userId);
				String user = JSON.toJSONString(u);

				User uu = new User();
				uu.setUserID(myId);
				String loginUser = JSON.toJSONString(uu);

				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("user", user));
				params2.add(new BasicNameValuePair("loginUser", loginUser));

				httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(PERSON_DETAIL_LOAD_URL);
				request.setEntity(new UrlEncodedFormEntity(params2, "UTF-8"));
				// Both the connect and read timeouts are 100000 ms, so a stalled server can hold
				// this task for about 100 seconds per phase.
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 100000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 100000);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String responseStr = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					JSONObject object = (JSONObject) JSONObject
							.parse(responseStr);

					JSONObject responseObject = object.getJSONObject("result");
					JSONObject dataContent = responseObject
							.getJSONObject("data");
					String users = dataContent.getString("user");
					details = JSON.parseObject(users, personDetail.class, com.alibaba.fastjson.parser.Feature.SupportNonPublicField);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Shutting down the connection manager in finally releases the connection on
				// success, non-200 replies and exceptions alike.
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}
			return details;
		}

		@Override
		protected void onPostExecute(personDetail result) {
			super.onPostExecute(result);
			if (result != null) {
				name.setText(result.personname);
				address.setText(result.personaddress);
				beizhu_name.setText(result.personbeizhuming);
				if (result.personsb == 1) {
					toggleButton.setChecked(true);
				} else {
					toggleButton.setChecked(false);
				}
			} else {
				Toast.makeText(context, "下载数据失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Result slot written by AsyncTaskUser.doInBackground. It starts as an empty personDetail, so
	 * a request that fails returns that empty object, not null.
	 */
	private personDetail details = new personDetail();

	/**
	 * Posts userId to PERSON_IMAGE_URL and always returns the shared listmap, which onPostExecute
	 * hands to a new grid adapter.
	 */
	private class AsyncTaskBitmap extends AsyncTask<Void, Void, List<Bitmap>> {
		private GridView gridView;
		private Context context;

		public AsyncTaskBitmap(GridView gridView, Context context) {
			this.gridView = gridView;
			this.context = context;
		}

		@Override
		protected List<Bitmap> doInBackground(Void... params) {
			HttpClient httpClient = null;
			try {
				User u = new User();
				u.setUserID(userId);
				String user = JSON.toJSONString(u);

				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("user", user));

				httpClient = new DefaultHttpClient();
				HttpPost request = new HttpPost(PERSON_IMAGE_URL);
				request.setEntity(new UrlEncodedFormEntity(params2, "UTF-8"));
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 100000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 100000);
				HttpResponse response = httpClient.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String responseStr = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					JSONObject object = (JSONObject) JSONObject
							.parse(responseStr);
					JSONObject responseObject = object.getJSONObject("result");
					JSONObject dataContent = responseObject
							.getJSONObject("data");
					String users = dataContent.getString("user");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}
			return listmap;
		}

		@Override
		protected void onPostExecute(List<Bitmap> result) {
			// A new adapter is built on each run rather than notifying an existing one.
			adapter = new ImageAdapter(result, context);
			gridView.setAdapter(adapter);
			super.onPostExecute(result);
		}
	}

	/**
	 * Called from the exit thread. It sends the remark text as "name", sb as the string "limit"
	 * ("1" or "0"), and the two ids as "userInfo" and "loginUser". On HTTP 200 it parses
	 * result.data.user as a User and reports success when that parse is non-null.
	 */
	public void sendServer(final TextView beizhuming, int sb) {
		HttpClient httpClient = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String beizhuname = beizhuming.getText().toString();
			String limit = String.valueOf(sb);
			User u = new User();
			u.setUserID(userId);
			String user = JSON.toJSONString(u);
			User u2 = new User();
			u2.setUserID(myId);
			String loginUser = JSON.toJSONString(u2);
			params.add(new BasicNameValuePair("userInfo", user));
			params.add(new BasicNameValuePair("loginUser", loginUser));
			params.add(new BasicNameValuePair("name", beizhuname));
			params.add(new BasicNameValuePair("limit", limit));

			httpClient = new DefaultHttpClient();
			HttpPost request = new HttpPost(PERSON_DETAIL_POST_URL);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 100000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 100000);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseStr = EntityUtils.toString(
						response.getEntity(), "UTF-8");
				JSONObject object = (JSONObject) JSONObject.parse(responseStr);
				JSONObject responseObject = object.getJSONObject("result");
				JSONObject dataContent = responseObject.getJSONObject("data");
				String users = dataContent.getString("user");
				User u3 = new User();
				u3 = JSON.parseObject(users, User.class);
				if (u3 != null) {
					Toast.makeText(context, "修改成功！", Toast.LENGTH_SHORT).show();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Packs the two ids and the display name into a Contacts record, with myid as creator and
	 * userid as the contact, then hands it to onDelContact. Exceptions are only printed.
	 */
	public void deleteServer(String userid, String myid, String name) {
		try {
			Contacts contact = new Contacts();
			contact.setCreateUserID(myid);
			contact.setUserID(userid);
			contact.setUserName(name);
			onDelContact(contact);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Stops with a toast when HttpConnectManager reports no network. Otherwise it posts the
	 * contact and the logged-in user as JSON to contacts_delete through AsyRequestObject, and the
	 * reply arrives at delContactLocalHandler.
	 */
	public void onDelContact(Contacts contact) {
		contacts = contact;
		loginUser.setUserID(myId);

		boolean flag = new HttpConnectManager(Person_detailActivity.this)
				.checkNetworkInfo();
		if (!flag) {
			Toast.makeText(Person_detailActivity.this,
					getResources().getString(R.string.no_webnet),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String contactJson = JSON.toJSONString(contacts);
		String userJSON = JSON.toJSONString(loginUser);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		BasicNameValuePair contact1 = new BasicNameValuePair("contacts",
				contactJson);
		BasicNameValuePair userInfo = new BasicNameValuePair("userInfo",
				userJSON);
		params.add(contact1);
		params.add(userInfo);
		String URL = HttpPaths.WEB_URL + "/contacts/contacts_delete.action";
		Handler handler = delContactLocalHandler;
		AsyRequestObject aro = new AsyRequestObject(Person_detailActivity.this,
				URL, handler, params);
		aro.start();
	}

	/**
	 * Expects msg.obj to be the JSON reply text. If result.error is true, the server's
	 * errorMessage is shown. Otherwise data.userServer and data.groupInfosServer are parsed and
	 * passed, together with the stored contacts, to contactDao.delete, and success is reported
	 * only when that returns true. A reply without "result" shows the network error text.
	 */
	Handler delContactLocalHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject object = JSONObject.parseObject(msg.obj.toString());
			JSONObject result = object.getJSONObject("result");
			if (result != null) {
				Boolean error = result.getBoolean("error");
				if (error) {
					String errorMessage = result.getString("errorMessage");
					Toast.makeText(Person_detailActivity.this, errorMessage,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject data = result.getJSONObject("data");
					JSONObject userJSON = data.getJSONObject("userServer");
					String infosStr = data.getString("groupInfosServer");
					User user = JSON.parseObject(userJSON.toString(),
							User.class);
					List<GroupInfo> infos = JSON.parseArray(infosStr,
							GroupInfo.class);

					boolean flag = contactDao.delete(contacts, infos, user);

					if (flag) {
						Toast.makeText(Person_detailActivity.this,
								R.string.del_mem_success, Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				Toast.makeText(Person_detailActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Writes to one preferences file per user, for example "person_message42" for id 42. The keys
	 * must match those quzhi reads, and commit writes synchronously before the activity finishes.
	 */
	public void save(String userid) {
		SharedPreferences sp = getSharedPreferences("person_message" + userid,
				MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("name", person_name.getText().toString());
		edit.putString("address", address.getText().toString());
		edit.putString("beizhuming", beizhu_name.getText().toString());
		edit.putInt("sb", sb);
		edit.commit();
	}

	/**
	 * The presence of "name" marks a saved entry, so an entry saved with an empty name still
	 * counts. Missing remaining keys fall back to "" and 0, and the URL fields stay null because
	 * they are never cached.
	 */
	public personDetail quzhi(String userid) {
		personDetail detail = new personDetail();
		SharedPreferences sp = getSharedPreferences("person_message" + userid,
				MODE_PRIVATE);
		// 没存过时返回null，由onCreate从服务器取
		if (!sp.contains("name")) {
			return null;
		}
		String name = sp.getString("name", "");
		String addressss = sp.getString("address", "");
		String beizhuname = sp.getString("beizhuming", "");
		int ss = sp.getInt("sb", 0);
		detail.personid = userid;
		detail.personname = name;
		detail.personaddress = addressss;
		detail.personbeizhuming = beizhuname;
		detail.personsb = ss;
		return detail;
	}

}
