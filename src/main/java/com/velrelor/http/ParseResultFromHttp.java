/*
 * Turns server responses into entity objects. Each public method fetches through
 * LoadResultFromHttp, parses JSON or HTML, and returns null when the request fails or the content
 * does not parse. The private load turns a null body into a JSONException, so one catch covers
 * both. Books and chapters share parseBook and parseAlbum, and requests about the current user get
 * a uid parameter from saved preferences.
 */
package com.velrelor.http;

import android.app.Activity;

import com.velrelor.VelrelorApplication;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.entity.CDNEntity;
import com.velrelor.entity.Category;
import com.velrelor.entity.Notice;
import com.velrelor.entity.User;
import com.velrelor.fragment.NewsFragment;
import com.velrelor.manager.SharedPreManager;
import com.velrelor.util.HttpMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求服务器并把结果解析为实体类；请求失败或无法解析时返回null
 */
public class ParseResultFromHttp {

	/**
	 * 书的详细信息
	 */
	public static Book getBookInfo(String url, List<NameValuePair> params) {
		// A failed request and a JSON object lacking id or name both end here as null.
		try {
			return parseBook(new JSONObject(load(HttpMode.GET, url, params)));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 书的列表
	 */
	public static ArrayList<Book> getBooks(String url, List<NameValuePair> params) {
		return getBooks(HttpMode.GET, url, params);
	}

	/**
	 * 收听历史：最近播放的章节(保存在"play_store")所在的书，放在最前
	 */
	public static ArrayList<Book> getHistoryBooks(Activity activity) {
		// The saved chapter's book goes first, and entries with the same id are removed so that
		// book appears only once.
		ArrayList<Book> history = VelrelorApplication.getBooksOfHistory();
		String played = new SharedPreManager(activity).getString("play_store");
		try {
			if (played != null && played.length() > 0) {
				// No book is passed, so parseAlbum reads the embedded book object; malformed text
				// or a missing book throws before anything is removed, leaving the history as it
				// was.
				Book book = parseAlbum(new JSONObject(played), null).getBook();
				// Walks backwards so a removal does not shift indices still to be visited; with
				// ids [3,7,3] and book 3, indices 2 and 0 go, leaving [7], then the add gives
				// [3,7].
				for (int i = history.size() - 1; i >= 0; i--) {
					if (history.get(i).getId() == book.getId()) {
						history.remove(i);
					}
				}
				history.add(0, book);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return history;
	}

	/**
	 * Reads a JSON array of objects with id and name; one element lacking either turns the whole
	 * result into null.
	 */
	public static ArrayList<Category> getCategoryList(String url, List<NameValuePair> params) {
		try {
			JSONArray array = new JSONArray(load(HttpMode.GET, url, params));
			ArrayList<Category> list = new ArrayList<Category>();
			for (int i = 0; i < array.length(); i++) {
				Category category = new Category();
				category.setId(array.getJSONObject(i).getInt("id"));
				category.setName(array.getJSONObject(i).getString("name"));
				list.add(category);
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 用户信息
	 */
	public static User getUsers(String url, List<NameValuePair> params) {
		return getUser(HttpMode.GET, url, params);
	}

	/**
	 * 书的章节，每章都带上这本书
	 */
	public static ArrayList<Album> getAlbums(String url, List<NameValuePair> params, Book book) {
		try {
			// Every chapter gets the same book instance that was passed in, since parseAlbum reads
			// the JSON book only when book is null.
			JSONArray array = new JSONArray(load(HttpMode.GET, url, params));
			ArrayList<Album> list = new ArrayList<Album>();
			for (int i = 0; i < array.length(); i++) {
				list.add(parseAlbum(array.getJSONObject(i), book));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 含有关键字的书名
	 */
	public static ArrayList<String> getSearchTitle(String url, List<NameValuePair> params) {
		try {
			// Expects a JSON array of strings; an empty array gives an empty list, not null.
			JSONArray array = new JSONArray(load(HttpMode.GET, url, params));
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 推荐的书
	 */
	public static ArrayList<Book> getRecommentBars(String url, List<NameValuePair> params) {
		return getBooks(HttpMode.GET, url, params);
	}

	/**
	 * 从网页中取出资讯的链接：章节的名称为标题，地址为链接
	 */
	public static ArrayList<Album> getListFromHtml(String url, NewsFragment.NewsType type) {
		// Only a failed request gives null; a page with no matching links gives an empty list.
		String html = LoadResultFromHttp.load(HttpMode.GET, url, null);
		if (html == null) {
			return null;
		}
		ArrayList<Album> list = new ArrayList<Album>();
		// Each match becomes a chapter with the link in url and the title in name, in page order;
		// id, book and positions keep their defaults.
		Matcher matcher = Pattern.compile(type.getLinkPattern()).matcher(html);
		while (matcher.find()) {
			Album news = new Album();
			news.setUrl(matcher.group(1));
			news.setName(matcher.group(2));
			list.add(news);
		}
		return list;
	}

	public static Book getExtendBookInfo(String url, List<NameValuePair> params) {
		return getBookInfo(url, params);
	}

	/**
	 * 当前用户已购买的书
	 */
	public static ArrayList<Book> getPaidList(String url, List<NameValuePair> params,
			Activity activity) {
		// uid is the saved user id, or 0 when none is stored.
		return getBooks(HttpMode.GET, url, withUser(params, activity));
	}

	public static Notice getNotice(String url, List<NameValuePair> params) {
		try {
			Notice notice = new Notice();
			// A body without a content field gives null, not an empty notice.
			notice.setContent(new JSONObject(load(HttpMode.GET, url, params)).getString("content"));
			return notice;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 当前用户的订单
	 */
	public static ArrayList<Book> getOrder(String url, List<NameValuePair> params, Activity activity) {
		// Sent as POST, so this list is never served from the request cache.
		return getBooks(HttpMode.POST, url, withUser(params, activity));
	}

	/**
	 * 独家的书
	 */
	public static ArrayList<Book> getExclusiveContains() {
		return getBooks(HttpMode.GET, API.EXCLUSIVE, null);
	}

	/**
	 * 最新的版本号
	 */
	public static String getVersion(String url, List<NameValuePair> params) {
		try {
			return new JSONObject(load(HttpMode.GET, url, params)).getString("version");
		} catch (JSONException e) {
			return null;
		}
	}

	public static User getRegisters(String url, List<NameValuePair> params) {
		// Registration and login use POST, so their replies are never cached.
		return getUser(HttpMode.POST, url, params);
	}

	public static User getLogin(String url, List<NameValuePair> params) {
		return getUser(HttpMode.POST, url, params);
	}

	/**
	 * 图片CDN的地址头
	 */
	public static CDNEntity getCDNHeader(String url) {
		try {
			CDNEntity header = new CDNEntity();
			// No parameters are sent, so the cache key is the URL followed by "null".
			header.setImageHeader(new JSONObject(load(HttpMode.GET, url, null))
					.getString("imageHeader"));
			return header;
		} catch (JSONException e) {
			return null;
		}
	}

	private static String load(HttpMode mode, String url, List<NameValuePair> params)
			throws JSONException {
		String result = LoadResultFromHttp.load(mode, url, params);
		if (result == null) {
			throw new JSONException("request failed: " + url);
		}
		return result;
	}

	private static ArrayList<Book> getBooks(HttpMode mode, String url, List<NameValuePair> params) {
		try {
			JSONArray array = new JSONArray(load(mode, url, params));
			ArrayList<Book> list = new ArrayList<Book>();
			for (int i = 0; i < array.length(); i++) {
				// One bad element makes the whole list null rather than being skipped.
				list.add(parseBook(array.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 登录、注册失败时返回的内容没有id，结果为null
	 */
	private static User getUser(HttpMode mode, String url, List<NameValuePair> params) {
		try {
			JSONObject json = new JSONObject(load(mode, url, params));
			User user = new User();
			user.setId(json.getInt("id"));
			user.setName(json.getString("name"));
			return user;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 加上当前用户的ID
	 */
	private static List<NameValuePair> withUser(List<NameValuePair> params, Activity activity) {
		// Builds a new list so the caller's params stay unchanged; null params give a list holding
		// only uid.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (params != null) {
			list.addAll(params);
		}
		list.add(new BasicNameValuePair("uid", new SharedPreManager(activity)
				.getInt(SharedPreManager.USER_KEY) + ""));
		return list;
	}

	/**
	 * 章节；book为null时用JSON里保存的书
	 */
	private static Album parseAlbum(JSONObject json, Book book) throws JSONException {
		Album album = new Album();
		album.setId(json.getInt("id"));
		album.setName(json.getString("name"));
		// A missing startPosition is read as 0.
		album.setStartPosition(json.optInt("startPosition"));
		// When a book is given, the JSON book is not read, so server chapter lists need no
		// embedded book.
		album.setBook(book == null ? parseBook(json.getJSONObject("book")) : book);
		return album;
	}

	private static Book parseBook(JSONObject json) throws JSONException {
		Book book = new Book();
		book.setId(json.getInt("id"));
		// id and name are required: if either is missing the parse throws; the other fields fall
		// back to defaults.
		book.setName(json.getString("name"));
		book.setAuther(json.optString("auther"));
		book.setReader(json.optString("reader"));
		// isNull is checked first so a missing or JSON null cover stays null; author and reader
		// use optString and become empty text when missing.
		book.setCover(json.isNull("cover") ? null : json.getString("cover"));
		book.setCategoryId(json.optInt("categoryId"));
		book.setPrice(json.optInt("price"));
		book.setCate_price_lifetime(json.optInt("cate_price_lifetime"));
		book.setCate_price_year(json.optInt("cate_price_year"));
		book.setCate_price_season(json.optInt("cate_price_season"));
		book.setCate_price_month(json.optInt("cate_price_month"));
		book.setCate_cash_lifetime(json.optInt("cate_cash_lifetime"));
		book.setCate_cash_year(json.optInt("cate_cash_year"));
		book.setCate_cash_season(json.optInt("cate_cash_season"));
		book.setCate_cash_month(json.optInt("cate_cash_month"));
		return book;
	}
}
