/*
 * Reads and writes values in the app's default shared preferences.
 */
package com.velrelor.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 本地保存的设置
 */
public class SharedPreManager {
	// 登录用户的ID
	public static final String USER_KEY = "user_id";

	private SharedPreferences mPreferences;

	public SharedPreManager(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getInt(String key) {
		// Returns 0 when the key is absent, which callers get as the user id when none is stored.
		return mPreferences.getInt(key, 0);
	}

	public String getString(String key) {
		return mPreferences.getString(key, null);
	}

	public void saveString(String key, String value) {
		// commit writes synchronously, so this blocks the calling thread until the value is saved.
		mPreferences.edit().putString(key, value).commit();
	}
}
