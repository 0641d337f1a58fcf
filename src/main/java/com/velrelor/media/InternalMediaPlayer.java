/*
 * Extends the platform media player with the chapter it holds and two flags about preparation.
 */
package com.velrelor.media;

import android.media.MediaPlayer;

import com.velrelor.entity.Album;

/**
 * MediaPlayer 加上正在播放的章节和准备状态
 */
public class InternalMediaPlayer extends MediaPlayer {

	public Album entry;

	public boolean preparing = false;

	public boolean playAfterPrepare = false;
}
