/*
 * Declares the playback operations the app calls: opening and reading a playlist, play control,
 * track skipping, playback mode, seeking, and an event listener.
 */
package com.velrelor.media;

import com.velrelor.entity.Playlists;

/**
 * 播放引擎接口
 */
public interface PlayerEngine {

	public void openPlaylist(Playlists playlist);

	public Playlists getPlaylist();

	public void play();

	public boolean isPlaying();

	public void stop();

	public void pause();

	public void next();

	public void prev();

	public void skipTo(int index);

	public void setListener(PlayerEngineListener playerEngineListener);

	/**
	 * MainActivity copies this mode into each new playlist before opening it.
	 */
	public void setPlaybackMode(Playlists.PlaylistPlaybackMode aMode);

	public Playlists.PlaylistPlaybackMode getPlaybackMode();

	public void forward(int time);

	public void rewind(int time);

	public void seekBarChange(int progress);
}
