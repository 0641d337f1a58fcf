/*
 * Keeps an ordered list of chapters, a selected index and a playback mode; next and previous wrap
 * around the ends, and shuffle picks at random.
 */
package com.velrelor.entity;

import java.util.ArrayList;
import java.util.Random;

/**
 * 播放列表：章节、选中的位置和播放模式
 */
public class Playlists {

	public enum PlaylistPlaybackMode {
		NORMAL, REPEAT, REPEAT_LIST, SHUFFLE
	}

	private ArrayList<Album> mAlbums;
	/**
	 * Must stay within 0 to size-1; select stores the value as given.
	 */
	private int mSelected = 0;
	private PlaylistPlaybackMode mPlaybackMode = PlaylistPlaybackMode.NORMAL;

	public Playlists(ArrayList<Album> albums) {
		mAlbums = albums;
	}

	public boolean isEmpty() {
		return mAlbums.isEmpty();
	}

	public void select(int index) {
		mSelected = index;
	}

	public int getSelectedIndex() {
		return mSelected;
	}

	/**
	 * Returns null for an empty list instead of indexing it.
	 */
	public Album getSelectedTrack() {
		return isEmpty() ? null : mAlbums.get(mSelected);
	}

	/**
	 * 下一章：随机模式任选一章，其他模式到最后一章后回到第一章
	 */
	public void selectNext() {
		if (mPlaybackMode == PlaylistPlaybackMode.SHUFFLE) {
			// Any index may come up, including the current one.
			mSelected = new Random().nextInt(mAlbums.size());
		} else {
			// Wraps around: with 5 chapters, index 4 goes to (4+1)%5 = 0. The list must be
			// non-empty.
			mSelected = (mSelected + 1) % mAlbums.size();
		}
	}

	/**
	 * 上一章：在第一章时回到最后一章
	 */
	public void selectPrev() {
		// Adding size before subtracting keeps the value non-negative: with 5 chapters, index 0
		// gives (0+5-1)%5 = 4.
		mSelected = (mSelected + mAlbums.size() - 1) % mAlbums.size();
	}

	public boolean isLastTrackOnList() {
		return mSelected == mAlbums.size() - 1;
	}

	public PlaylistPlaybackMode getPlaylistPlaybackMode() {
		return mPlaybackMode;
	}

	public void setPlaylistPlaybackMode(PlaylistPlaybackMode aMode) {
		mPlaybackMode = aMode;
	}
}
