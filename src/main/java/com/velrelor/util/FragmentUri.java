/*
 * Lists the app's pages in a fixed order, each with the string resource for its title.
 */
package com.velrelor.util;

import com.velrelor.app.ibobarpro.R;

/**
 * 各个页面，及其标题
 */
public enum FragmentUri {
	Guide(R.string.title_guide), Category(R.string.title_category), Search(R.string.title_search), History(
			R.string.title_history), News(R.string.title_news), Paid(R.string.title_paid), Download(
			R.string.title_download), User(R.string.title_user);

	/**
	 * A string resource id, turned into text with Context.getString, as ResourceManager does.
	 */
	private int mTitleRes;

	private FragmentUri(int titleRes) {
		mTitleRes = titleRes;
	}

	public int getTitleRes() {
		return mTitleRes;
	}
}
