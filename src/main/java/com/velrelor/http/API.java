/*
 * Builds every server address from one host whose port comes from the velrelor.port system
 * property, defaulting to 18765, so all endpoints move together when it is set.
 */
package com.velrelor.http;

import android.os.Environment;

/**
 * 服务器接口地址
 */
public class API {
	// 服务器地址：本机上的服务器替身(stubs/)，端口可由velrelor.port设置
	public static final String HOST = "http://localhost:"
			+ System.getProperty("velrelor.port", "18765") + "/";

	// 付费验证：版本、分类、书目
	public static final String VERSION_PAY_POST = HOST + "pay/version";
	public static final String CATEGORY_PAY_POST = HOST + "pay/category";
	public static final String BOOK_PAY_POST = HOST + "pay/book";
	// 章节的播放地址
	public static final String URL_MP3_RES = HOST + "mp3";

	/**
	 * The start screen requests these three; albums is sent the book id as its id parameter.
	 */
	public static final String NOTICE = HOST + "notice";
	public static final String BOOKS = HOST + "books";
	public static final String ALBUMS = HOST + "albums";
	public static final String EXCLUSIVE = HOST + "exclusive";

	// 封面图片的本地目录
	public static final String ROOT_IMG = Environment.getExternalStorageDirectory()
			.getPath() + "/velrelor/img";
}
