/*
 * Fetches a URL's body, reusing a cached body for a repeated GET once a cache has been set; POST
 * replies and failed requests are never cached.
 */
package com.velrelor.http;

import com.velrelor.manager.HttpManager;
import com.velrelor.util.HttpMode;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 加载请求结果，GET请求的结果保存在缓存里，再次请求时直接使用
 */
public class LoadResultFromHttp {
	private static RequestCache mRequestCache;

	public static void setRequestCache(RequestCache cache) {
		mRequestCache = cache;
	}

	/**
	 * @return 返回的内容，请求失败时为null
	 */
	public static String load(HttpMode mode, String url, List<NameValuePair> params) {
		// The key is the URL plus the list's toString, so the same parameters in another order
		// make another key; null params give the URL followed by "null".
		String key = url + params;
		boolean cached = mode == HttpMode.GET && mRequestCache != null;
		if (cached && mRequestCache.containsKey(key)) {
			return mRequestCache.get(key);
		}
		String result = new HttpManager().getParseResult(mode, url, params);
		if (cached && result != null) {
			mRequestCache.put(key, result);
		}
		return result;
	}
}
