/*
 * Fills a map with each page's title text, looked up from the resource id its FragmentUri carries.
 */
package com.velrelor.manager;

import android.content.Context;

import com.velrelor.util.FragmentUri;

import java.util.HashMap;

/**
 * 资源管理
 */
public class ResourceManager {
	private Context mContext;

	public ResourceManager(Context context) {
		mContext = context;
	}

	/**
	 * 每个页面的标题
	 */
	public void setTitles(Context context, HashMap<FragmentUri, String> titles) {
		// Pages are visited in enum order, and an existing entry for the same page is overwritten.
		for (FragmentUri uri : FragmentUri.values()) {
			titles.put(uri, context.getString(uri.getTitleRes()));
		}
	}
}
