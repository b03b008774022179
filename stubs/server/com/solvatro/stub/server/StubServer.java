// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): HTTP routing, the reply envelope, static files, start/stop and main.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台的替身服务器：/SJW/&lt;area&gt;/&lt;entity&gt;_&lt;method&gt;.action 表单请求，
 * 回复 {"result":{"error":..,"errorMessage":..,"data":{..}}}；另有静态 GET /SJW/notes/...、/SJW/personfile/... 与 /SJW/apk/...。
 * 数据在内存里，文件在构造时给定的目录里；一把全局锁串行处理所有请求。
 */
public class StubServer {

	/** 一个 action：返回 data（可为 null），业务错误抛 Fail */
	interface Action {
		Object run(Req r) throws Exception;
	}

	final Store store;
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private HttpServer http;
	private ExecutorService pool;
	private boolean ownsDir;

	public StubServer(File dir) {
		this.store = new Store(dir);
		Accounts.register(this);
		Uploads.register(this);
		Sync.register(this);
		Tags.register(this);
		Notes.register(this);
		Contacts.register(this);
		Shares.register(this);
	}

	/** 在 127.0.0.1 的给定端口（0 = 任一空闲端口）启动，文件放在新的临时目录里（stop 时删除） */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(Files.createTempDirectory("stub-server").toFile());
		s.ownsDir = true;
		s.listen(port);
		return s;
	}

	public void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/SJW/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
	}

	/** 应用读取的服务器根地址（System property solvatro.web_url 的值） */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/SJW";
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
		}
		if (ownsDir) {
			synchronized (store) {
				Uploads.deleteTree(store.dir);
			}
		}
	}

	/** version_getVersion 返回的版本；默认 verNum = 1（应用自己的 versionCode），flag = 0 */
	public void setVersion(int verNum, int flag) {
		synchronized (store) {
			store.versionNum = verNum;
			store.versionFlag = flag;
		}
	}

	/** 服务端记下的某用户的推送绑定（副本） */
	public List<JSONObject> pushMessagesOf(String userID) {
		synchronized (store) {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject pm : store.pushMessages.values()) {
				if (Store.eq(pm.getString("userID"), userID)) {
					l.add(pm.clone());
				}
			}
			return l;
		}
	}

	/** 新版本安装包：GET /SJW/apk/&lt;fileName&gt; 返回这些字节（UpdateService 下载） */
	public void setApk(String fileName, byte[] bytes) throws IOException {
		synchronized (store) {
			File f = new File(store.dir, "files/apk/" + fileName);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
		}
	}

	/** 收到的记录的副本："feedback"、"openCounts" 或 "usedCounts" */
	public List<JSONObject> kept(String what) {
		synchronized (store) {
			if (what.equals("feedback")) {
				return new ArrayList<JSONObject>(store.feedback);
			}
			if (what.equals("openCounts")) {
				return new ArrayList<JSONObject>(store.openCounts);
			}
			return new ArrayList<JSONObject>(store.usedCounts.values());
		}
	}

	/** 存放 notes/、personfile/ 与 staging/ 的目录 */
	public File dir() {
		return store.dir;
	}

	void on(String name, Action a) {
		actions.put(name, a);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/SJW/".length());
			if (path.endsWith(".action")) {
				String name = path.substring(0, path.length() - ".action".length());
				Action a = actions.get(name);
				if (a == null) {
					send(ex, 404, envelope(true, "没有这个接口：" + name, null));
					return;
				}
				String reply;
				try {
					Req r = Req.parse(name, ex.getRequestURI().getRawQuery(),
							ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
					synchronized (store) {
						reply = envelope(false, null, a.run(r));
					}
				} catch (Fail f) {
					reply = envelope(true, f.getMessage(), null);
				} catch (Exception e) {
					e.printStackTrace();
					reply = envelope(true, "服务器错误：" + e, null);
				}
				send(ex, 200, reply);
			} else if (path.startsWith("notes/") || path.startsWith("personfile/") || path.startsWith("apk/")) {
				serveFile(ex, path);
			} else {
				send(ex, 404, envelope(true, "not found", null));
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		File root = path.startsWith("notes/") ? store.notesDir
				: path.startsWith("apk/") ? new File(store.dir, "files/apk") : store.personDir;
		String rel = path.substring(path.indexOf('/') + 1);
		File f = new File(root, rel);
		boolean ok = !rel.isEmpty();
		for (String seg : rel.split("/")) {
			if (seg.equals("..")) {
				ok = false;
			}
		}
		byte[] bytes = null;
		synchronized (store) {
			if (ok && f.isFile()) {
				bytes = Files.readAllBytes(f.toPath());
			}
		}
		if (bytes == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String envelope(boolean error, String message, Object data) {
		JSONObject result = new JSONObject(true);
		result.put("error", error);
		result.put("errorType", null);
		result.put("errorMessage", message);
		result.put("errorDetailMessage", null);
		result.put("data", data);
		JSONObject root = new JSONObject();
		root.put("result", result);
		return JSON.toJSONString(root, SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect);
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** 手动运行：java ... StubServer [port] [dir] */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer s;
		if (args.length > 1) {
			s = new StubServer(new File(args[1]));
			s.listen(port);
		} else {
			s = start(port);
		}
		System.out.println("stub server at " + s.baseUrl() + " files in " + s.dir());
		Thread.currentThread().join();
	}
}
