/*
 * Holds the news sources; each carries the regex that link extraction applies to a fetched page.
 */
package com.velrelor.fragment;

/**
 * 资讯页面
 */
public class NewsFragment {

	/**
	 * 资讯来源，各有其页面里链接的写法：第一组为地址，第二组为标题
	 */
	public enum NewsType {
		YouKu("<a href=\"([^\"]+)\" title=\"([^\"]+)\"");

		private String mLinkPattern;

		private NewsType(String linkPattern) {
			mLinkPattern = linkPattern;
		}

		public String getLinkPattern() {
			return mLinkPattern;
		}
	}
}
