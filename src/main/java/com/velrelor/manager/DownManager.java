/*
 * Keeps the context it is created with.
 */
package com.velrelor.manager;

import android.content.Context;

/**
 * 下载管理
 */
public class DownManager {
	private Context mContext;

	public DownManager(Context context) {
		mContext = context;
	}
}
