/*
 * Sends one HTTP request over HttpURLConnection and returns the body as UTF-8 text, or null on an
 * I/O error or any status other than 200. Parameters are encoded once by encode, then added to the
 * address for GET or written as the form body for POST.
 */
package com.velrelor.manager;

import com.velrelor.util.HttpMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 网络请求
 */
public class HttpManager {

	/**
	 * Milliseconds, applied to both connecting and reading, so each phase gives up after 10
	 * seconds.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * 发送请求，参数在GET时拼在地址后，POST时作为表单提交
	 * 
	 * @return 返回的内容，请求失败时为null
	 */
	public String getParseResult(HttpMode mode, String url, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			String query = encode(params);
			if (mode == HttpMode.GET && query.length() > 0) {
				// Uses & when the address already has a query; books?x=1 with id=5 becomes
				// books?x=1&id=5.
				url += (url.contains("?") ? "&" : "?") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (mode == HttpMode.POST) {
				// Output must be enabled before getOutputStream, and the body is written before
				// the response code is read, because reading it sends the request.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, even another 2xx, counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}

	private String encode(List<NameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				// The separator goes only between pairs, so a single pair gives id=5 with no
				// leading &.
				if (query.length() > 0) {
					query.append('&');
				}
				// Names and values are form-encoded in UTF-8, so a space becomes +.
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}
}
