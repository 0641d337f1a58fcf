/*
 * Declares the callbacks a player engine makes about track changes, progress, buffering, pauses,
 * stops and stream errors.
 */
package com.velrelor.media;

import com.velrelor.entity.Album;

/**
 * 播放引擎的回调
 */
public interface PlayerEngineListener {

	/**
	 * 开始播放前调用，返回false时不播放
	 */
	public boolean onTrackStart();

	public void onTrackChanged(Album album);

	public void onTrackProgress(int seconds);

	public void onTrackBuffering(int percent);

	public void onTrackPause();

	public void onTrackStop();

	public void onTrackStreamError();
}
