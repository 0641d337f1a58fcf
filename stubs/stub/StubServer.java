// Stand-in for the app's server (which can't be had here): answers the endpoints the app calls from stubs/data/data.json, stubs/data/news.html and each request's parameters; its pay checks are a billing stand-in that always answers unpaid, and login/register a sign-in stand-in.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
	public static final int PORT = Integer.getInteger("velrelor.port", 18765);
	private static final String DIR = "stubs/data/";
	private static HttpServer mServer;
	private static JSONObject mData;
	private static final List<JSONObject> mUsers = new ArrayList<>();

	public static synchronized void start() {
		if (mServer != null) return;
		try {
			JSONObject data = new JSONObject(read("data.json"));
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			mData = data;
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) mUsers.add(users.getJSONObject(i));
			server.createContext("/", StubServer::handle);
			server.start();
			mServer = server;
		} catch (BindException e) {
			// another copy already serves on this port
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("stub server on http://localhost:" + PORT + "/");
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(DIR + name)), StandardCharsets.UTF_8);
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		Object out;
		try {
			out = answer(path, p);
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = out == null ? new byte[0] : out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "/news".equals(path) ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(out == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Object answer(String path, Map<String, String> p) throws Exception {
		String id = p.get("id");
		JSONArray books = mData.getJSONArray("books");
		JSONArray out = new JSONArray();
		JSONObject book = find(books, id);
		switch (path) {
		case "/pay/version": case "/pay/category": case "/pay/book":
			return new JSONObject().put("verify", false);
		case "/mp3":
			for (int i = 0; i < books.length(); i++) if (find(books.getJSONObject(i).getJSONArray("chapters"), id) != null) return new JSONObject().put("url", "http://localhost:" + PORT + "/audio/" + id + ".mp3");
			return null;
		case "/books":
			for (int i = 0; i < books.length(); i++) {
				JSONObject b = books.getJSONObject(i);
				if (p.get("cid") == null || b.optString("categoryId").equals(p.get("cid"))) out.put(plain(b));
			}
			return out;
		case "/book": case "/extend":
			return book == null ? null : plain(book);
		case "/albums":
			return book == null ? null : book.getJSONArray("chapters");
		case "/category":
			return mData.getJSONArray("categories");
		case "/search":
			for (int i = 0; i < books.length(); i++) {
				String name = books.getJSONObject(i).getString("name");
				if (name.contains(p.getOrDefault("keyword", ""))) out.put(name);
			}
			return out;
		case "/guide": case "/exclusive":
			JSONArray ids = mData.getJSONArray(path.substring(1));
			for (int i = 0; i < ids.length(); i++) {
				JSONObject b = find(books, ids.optString(i));
				if (b != null) out.put(plain(b));
			}
			return out;
		case "/news":
			return read("news.html");
		case "/paid": case "/order":
			return out;
		case "/notice":
			return mData.getJSONObject("notice");
		case "/version":
			return new JSONObject().put("version", mData.getString("version"));
		case "/cdn":
			return new JSONObject().put("imageHeader", mData.getString("imageHeader"));
		default:
			return users(path, p);
		}
	}

	private static synchronized Object users(String path, Map<String, String> p) throws Exception {
		String name = p.getOrDefault("username", "");
		JSONObject found = null;
		for (JSONObject u : mUsers) if ("/user".equals(path) ? u.optString("id").equals(p.get("uid")) : u.getString("name").equals(name)) found = u;
		switch (path) {
		case "/user":
			return found == null ? null : pub(found);
		case "/login":
			if (found == null || !found.getString("password").equals(p.get("password"))) return new JSONObject().put("error", "wrong username or password");
			return pub(found);
		case "/regist":
			if (found != null) return new JSONObject().put("error", "username taken");
			int next = 1;
			for (JSONObject u : mUsers) next = Math.max(next, u.getInt("id") + 1);
			JSONObject u = new JSONObject().put("id", next).put("name", name).put("password", p.getOrDefault("password", ""));
			mUsers.add(u);
			return pub(u);
		}
		return null;
	}

	private static JSONObject find(JSONArray a, String id) throws Exception {
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("id").equals(id)) return a.getJSONObject(i);
		return null;
	}

	private static JSONObject plain(JSONObject b) throws Exception {
		JSONObject copy = new JSONObject(b.toString());
		copy.remove("chapters");
		return copy;
	}

	private static JSONObject pub(JSONObject u) throws Exception {
		return new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"));
	}
}
