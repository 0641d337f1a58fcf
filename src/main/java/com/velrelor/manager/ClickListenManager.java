/*
 * Declares the callback a chapter list uses to report which chapter of which list was tapped.
 */
package com.velrelor.manager;

import com.velrelor.entity.Album;

import java.util.ArrayList;

/**
 * 点击回调
 */
public class ClickListenManager {

	/**
	 * 章节列表中点击了一章
	 */
	public interface OnVelrelorChapterListListen {
		public void setOnChapterClick(ArrayList<Album> list, int position);
	}
}
