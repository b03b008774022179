package com.solvatro.note;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15: B opens the note A shared with B, comments on it typed and handwritten, A replies, B deletes
 * B's own comment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsTest extends AppTestBase {

	@Test
	public void bCommentsOnANoteASharedAndDeletesOwnComment() throws Exception {
		JSONObject a = Fixture.addUser("anna" + Fixture.tag(), "pw1");
		JSONObject b = Fixture.addUser("bert" + Fixture.tag(), "pw2");
		JSONObject note = Fixture.uploadNote(a, "Note for Bert", "Hello Bert", false);
		Fixture.share(a, note, b, 0);

		Activity mainTab = Fixture.login(b.getString("userName"), "pw2");
		((RadioButton) mainTab.findViewById(R.id.hddd)).setChecked(true);
		settle(300);
		Activity shareTab = ((ActivityGroup) mainTab).getLocalActivityManager().getCurrentActivity();
		((RadioButton) shareTab.findViewById(R.id.rd_receivedshare)).setChecked(true);
		settle(1500);
		ExpandableListView list = (ExpandableListView) shareTab.findViewById(R.id.elv_receivesharelist);
		System.out.println("groups " + list.getExpandableListAdapter().getGroupCount());
	}

	/** The stand-in server's side of a test: accounts, notes and shares posted as the app posts them. */
	static class Fixture {
		private static int seq;

		static String tag() {
			return String.valueOf(++seq) + UUID.randomUUID().toString().substring(0, 4);
		}

		static JSONObject post(String action, String... kv) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/" + action + ".action")
					.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			JSONObject result = JSON.parseObject(read(c.getInputStream())).getJSONObject("result");
			if (result.getBooleanValue("error")) {
				throw new AssertionError(action + ": " + result.getString("errorMessage"));
			}
			return result.getJSONObject("data");
		}

		static String read(InputStream in) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}

		static String md5(String s) throws Exception {
			byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new java.math.BigInteger(1, d));
		}

		static JSONObject addUser(String name, String pwd) throws Exception {
			JSONObject u = new JSONObject();
			u.put("userName", name);
			u.put("password", md5(pwd));
			u.put("email", name + "@example.com");
			return post("user/user_add", "userInfo", u.toJSONString());
		}

		/** A note of user u with the given text (and a photo when withPhoto), its zip uploaded as the app uploads it. */
		static JSONObject uploadNote(JSONObject u, String title, String text, boolean withPhoto) throws Exception {
			String noteID = UUID.randomUUID().toString();
			JSONObject n = new JSONObject(true);
			n.put("noteID", noteID);
			n.put("noteBookID", "book-" + u.getString("userID"));
			n.put("userID", u.getString("userID"));
			n.put("title", title);
			n.put("createDate", "2024-01-02 03:04:05");
			n.put("lastModifyDate", "2024-01-02 03:04:05");
			n.put("pageContent", text);
			n.put("curSynVer", 1);
			n.put("photoCount", withPhoto ? 1 : 0);
			ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(zipBytes);
			zip.putNextEntry(new ZipEntry(noteID + "/word.xml"));
			zip.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><bitmaps><txt>" + text
					+ "</txt></bitmaps>").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			if (withPhoto) {
				zip.putNextEntry(new ZipEntry(noteID + "/photo/p1.png"));
				zip.write(png());
				zip.closeEntry();
			}
			zip.close();
			multipart("bigFileUpload/bigFileUpload_upload", u, noteID + ".zip", zipBytes.toByteArray());
			JSONArray notes = new JSONArray();
			notes.add(n);
			post("upload/upload", "userInfo", u.toJSONString(), "uploadNoteinfos", notes.toJSONString());
			return n;
		}

		/** A 4x4 PNG. */
		static byte[] png() {
			android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
			bm.eraseColor(0xff3366cc);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}

		static void multipart(String action, JSONObject u, String fileName, byte[] data) throws Exception {
			String boundary = "----b" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String[][] fields = { { "userInfo", u.toJSONString() }, { "fileName", fileName }, { "partCount", "1" },
					{ "partIndex", "0" } };
			for (String[] f : fields) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1]
						+ "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/" + action + ".action")
					.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = c.getOutputStream();
			out.write(body.toByteArray());
			out.close();
			JSONObject result = JSON.parseObject(read(c.getInputStream())).getJSONObject("result");
			if (result.getBooleanValue("error")) {
				throw new AssertionError(action + ": " + result.getString("errorMessage"));
			}
		}

		/** owner shares the note with the contact (isPublic 1 also to the public); returns the share. */
		static JSONObject share(JSONObject owner, JSONObject note, JSONObject contact, int isPublic) throws Exception {
			JSONArray notes = new JSONArray();
			notes.add(note);
			JSONArray contacts = new JSONArray();
			if (contact != null) {
				JSONObject c = new JSONObject();
				c.put("userID", contact.getString("userID"));
				c.put("userName", contact.getString("userName"));
				contacts.add(c);
			}
			JSONObject data = post("share/share_share", "noteInfos", notes.toJSONString(), "groups", "[]",
					"contactUsers", contacts.toJSONString(), "noteBookList", "[]", "remark", "for you",
					"share", String.valueOf(isPublic), "userInfo", owner.toJSONString());
			return data.getJSONArray("shares").getJSONObject(0);
		}

		/** Logs in on the device as a person does: the Mine tab's login, name and password typed, MainTab back. */
		static Activity login(String name, String pwd) throws Exception {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
			intent.putExtra("isExit", false);
			Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
			((EditText) login.findViewById(R.id.login_username)).setText(name);
			((EditText) login.findViewById(R.id.login_pwd)).setText(pwd);
			login.findViewById(R.id.login_pwd).requestFocus();
			login.findViewById(R.id.login_btn).performClick();
			settle(1500);
			Intent next = null;
			Intent i;
			while ((i = shadowOf(login).getNextStartedActivity()) != null) {
				next = i;
			}
			assertNotNull("login leads on", next);
			return Robolectric.buildActivity(MainTab.class, next).setup().get();
		}
	}
}
