// Stand-in for the app's backend server, which cannot be had (see StubServer and the README): form and multipart request parsing.
package com.solvatro.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 一个请求的参数：表单（urlencoded）或 multipart，以及查询串。
 * 取实体参数时按 fastjson JSON 文本解析。
 */
final class Req {
	final String action;
	final Map<String, String> fields = new HashMap<String, String>();
	/** multipart 的每个部分（二进制原样）；不带 filename 的部分也同时在 fields 里 */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Req(String action) {
		this.action = action;
	}

	static Req parse(String action, String query, String contentType, InputStream in) throws IOException {
		Req r = new Req(action);
		if (query != null) {
			r.parseUrlEncoded(query);
		}
		byte[] body = readAll(in);
		String ct = contentType == null ? "" : contentType;
		if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
			r.parseMultipart(body, boundaryOf(ct));
		} else if (body.length > 0) {
			r.parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1));
		}
		return r;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void parseUrlEncoded(String s) throws UnsupportedEncodingException {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static String boundaryOf(String ct) {
		for (String p : ct.split(";")) {
			p = p.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				String b = p.substring(9);
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		throw new Fail("multipart 缺少 boundary");
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next - 2; // CRLF before the delimiter
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd < 0 || hdrEnd > end) {
				pos = next;
				continue;
			}
			String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
			int dataStart = hdrEnd + 4;
			byte[] data = new byte[Math.max(0, end - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = null;
			String fileName = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
					name = param(line, "name");
					fileName = param(line, "filename");
				}
			}
			if (name != null) {
				files.put(name, data);
				if (fileName == null) {
					fields.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String param(String line, String key) {
		for (String p : line.split(";")) {
			p = p.trim();
			if (p.startsWith(key + "=")) {
				String v = p.substring(key.length() + 1);
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** 原样字符串，没有时为 null */
	String s(String key) {
		return fields.get(key);
	}

	boolean has(String key) {
		return fields.containsKey(key);
	}

	/** JSON 对象参数；缺省、空串或 "null" 时为 null。值本身是 JSON 字符串时再解析一次。 */
	JSONObject o(String key) {
		String v = fields.get(key);
		if (v == null || v.trim().isEmpty() || "null".equals(v.trim())) {
			return null;
		}
		Object parsed;
		try {
			parsed = JSON.parse(v);
		} catch (RuntimeException e) {
			throw new Fail("参数错误：" + key);
		}
		if (parsed instanceof String) {
			parsed = JSON.parse((String) parsed);
		}
		if (parsed instanceof JSONObject) {
			return (JSONObject) parsed;
		}
		throw new Fail("参数错误：" + key);
	}

	/** JSON 数组参数；缺省时为空数组 */
	JSONArray a(String key) {
		String v = fields.get(key);
		if (v == null || v.trim().isEmpty() || "null".equals(v.trim())) {
			return new JSONArray();
		}
		try {
			Object parsed = JSON.parse(v);
			if (parsed instanceof JSONArray) {
				return (JSONArray) parsed;
			}
		} catch (RuntimeException e) {
			// 落到下面的错误
		}
		throw new Fail("参数错误：" + key);
	}

	int i(String key, int def) {
		String v = fields.get(key);
		if (v == null) {
			return def;
		}
		v = v.trim();
		if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
			v = v.substring(1, v.length() - 1);
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
