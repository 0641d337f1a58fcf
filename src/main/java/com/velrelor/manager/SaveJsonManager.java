/*
 * Serialises a chapter and its book to JSON under the same keys parseAlbum and parseBook read, so
 * the same parsing code can read the text back.
 */
package com.velrelor.manager;

import android.content.Context;

import com.velrelor.entity.Album;
import com.velrelor.entity.Book;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把章节转为JSON保存，格式与服务器返回的一致
 */
public class SaveJsonManager {
	private Context mContext;

	public SaveJsonManager(Context context) {
		mContext = context;
	}

	/**
	 * @return 章节及其书的JSON，失败时为null
	 */
	public String getJsonFromAlbum(Album album) {
		try {
			JSONObject json = new JSONObject();
			// url and duration are not written, so they come back unset after a round trip.
			json.put("id", album.getId());
			json.put("name", album.getName());
			json.put("startPosition", album.getStartPosition());
			Book book = album.getBook();
			// Without a book there is no book key, and parsing the text back with no book argument
			// then throws.
			if (book != null) {
				JSONObject jsonBook = new JSONObject();
				jsonBook.put("id", book.getId());
				jsonBook.put("name", book.getName());
				jsonBook.put("auther", book.getAuther());
				jsonBook.put("reader", book.getReader());
				// put with a null value leaves the key out, and parseBook reads a missing cover
				// back as null.
				jsonBook.put("cover", book.getCover());
				jsonBook.put("categoryId", book.getCategoryId());
				jsonBook.put("price", book.getPrice());
				jsonBook.put("cate_price_lifetime", book.getCate_price_lifetime());
				jsonBook.put("cate_price_year", book.getCate_price_year());
				jsonBook.put("cate_price_season", book.getCate_price_season());
				jsonBook.put("cate_price_month", book.getCate_price_month());
				jsonBook.put("cate_cash_lifetime", book.getCate_cash_lifetime());
				jsonBook.put("cate_cash_year", book.getCate_cash_year());
				jsonBook.put("cate_cash_season", book.getCate_cash_season());
				jsonBook.put("cate_cash_month", book.getCate_cash_month());
				json.put("book", jsonBook);
			}
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
