/*
 * Plays a playlist of Album tracks through one Android MediaPlayer at a time and reports progress,
 * buffering, track changes, pauses, stops and stream errors to a single PlayerEngineListener.
 * play() builds a player for the selected track when needed. build() asks the server for the
 * stream URL on a worker thread, then attaches the player callbacks and starts asynchronous
 * preparation, and playAfterPrepare holds back the start until preparation ends. Track changes and
 * several completion paths first call checkIsNeedToPay(); when no server check confirms payment,
 * playback stops and a toast is shown. The Handler made in the constructor runs the rest of build(),
 * the loading-dialog work and the once-per-second progress task, so the engine must be created on
 * a thread with a Looper.
 */
package com.velrelor.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.velrelor.VelrelorApplication;
import com.velrelor.app.ibobarpro.R;
import com.velrelor.dialog.LoadFragmentDataDialog;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.entity.Playlists;
import com.velrelor.http.API;
import com.velrelor.manager.HttpManager;
import com.velrelor.manager.PayManager;
import com.velrelor.manager.SaveJsonManager;
import com.velrelor.manager.SharedPreManager;
import com.velrelor.manager.ShowManager;
import com.velrelor.util.Const;
import com.velrelor.util.HttpMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerEngineImpl implements PlayerEngine {

	private static final boolean enableLog = false;
	private static final String TAG = "PlayerEngineImpl";
	
	/**
	 * Time window in milliseconds in which successive player errors count toward the same streak.
	 */
	private static final long FAIL_TIME_FRAME = 1000;
	/**
	 * A streak above this count, meaning the third error inside the window, makes the engine give
	 * up on the stream.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	
	private PlayerEngineListener 	mPlayerEngineListener;
	private Playlists				mPlaylist = null;
	private Handler					mHandler;
	
	/**
	 * The only player the engine owns. It is null before the first build and after cleanUp(), and
	 * play() replaces it when the selected track is no longer its entry.
	 */
	private InternalMediaPlayer		mCurrentMediaPlayer;
	
	private ProgressDialog			mProgressDialog;
	
	private Context		mContext;
	
	private SaveJsonManager 		mJsonManager;
	private SharedPreManager 		mPreManager;
	private int 					mUserId;
	/**
	 * Rebuilt before every server request in checkIsNeedToPay().
	 */
	private List<NameValuePair> 	params = null;
	
	private LoadFragmentDataDialog mDataDialog;

	public PlayerEngineImpl(Context c) {
		this.mContext = c;
		mHandler = new Handler();
		mJsonManager = new SaveJsonManager(c);
		mPreManager = new SharedPreManager(c);
		// Cancelling the shared loading dialog calls stop(), which releases a player that is still
		// preparing.
		mProgressDialog = VelrelorApplication.getLoadingDialog();
		
		if (mProgressDialog != null) {
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					stop();
				}
			});
		}
	}
	
	/**
	 * Reposts itself every 1000 ms while a listener is set and reports the position in whole
	 * seconds, so 65400 ms becomes 65. The chain ends on its own once the listener is null.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		
		@Override
		public void run() {
			
			if (mPlayerEngineListener != null) {
				
				if (mCurrentMediaPlayer != null) {
					mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition() / 1000);
				}
				mHandler.postDelayed(this, 1000);
			}
		}
	};
	
	
	/**
	 * The payment check uses the book of the track being left, before the selection moves.
	 */
	public void next() {
		if (mPlaylist != null){
			if(checkIsNeedToPay(mPlaylist.getSelectedTrack().getBook())){
				mPlaylist.selectNext();
				play();
			}else{
				ShowManager.showToast(mContext, R.string.book_str_shiting_over);
				stop();
			}
			
		}
		
	}
	
	public void openPlaylist(Playlists playlist) {
		
		// An empty playlist is stored as null, so every method guarded by mPlaylist != null does
		// nothing.
		if (playlist.isEmpty()) {
			mPlaylist = null;
		} else {
			mPlaylist = playlist;
		}
	}
	
	public void pause() {
		if (mCurrentMediaPlayer != null) {
			// A player that is still preparing cannot be paused. Clearing the flag stops
			// onPrepared from starting it.
			if (mCurrentMediaPlayer.preparing) {
				mCurrentMediaPlayer.playAfterPrepare = false;
			} else {
				if (mCurrentMediaPlayer.isPlaying()) {
					mCurrentMediaPlayer.pause();
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackPause();
					}
				}
			}
		}
	}
	
	public void play() {
		
		// The listener can veto the start. It is called without a null check, so setListener()
		// must come before the first play().
		if (!mPlayerEngineListener.onTrackStart()) {
			return;
		}
		
		if (mPlaylist != null) {
			if (mCurrentMediaPlayer == null) {
				mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
			}
			
			// Tracks are compared by reference. When a different track has been selected, the old
			// player is released before the new one is built.
			if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.entry != mPlaylist.getSelectedTrack()) {
				cleanUp();
				mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
			}
			
			if (mCurrentMediaPlayer != null) {
				if (!mCurrentMediaPlayer.preparing) {
					if (!mCurrentMediaPlayer.isPlaying()) {
						// Removing the task before posting it keeps only one progress chain
						// running.
						mHandler.removeCallbacks(mUpdateTimeTask);
						mHandler.postDelayed(mUpdateTimeTask, 0);
						mCurrentMediaPlayer.start();
						// The selected track is persisted as JSON under "play_store", and a null
						// serialization is stored as an empty string.
						String albumJson = mJsonManager.getJsonFromAlbum(mPlaylist.getSelectedTrack());
						if (albumJson == null) {
							albumJson = "";
						}
						mPreManager.saveString("play_store", albumJson);
					}
				} else {
					// The start is deferred. onPrepared sees this flag and calls play() again.
					mCurrentMediaPlayer.playAfterPrepare = true;
				}
			}
		}
	}
	
	public void prev() {
		if(mPlaylist!=null){
			if(checkIsNeedToPay(mPlaylist.getSelectedTrack().getBook())){
				mPlaylist.selectPrev();
				play();
			}else{
				ShowManager.showToast(mContext, R.string.book_str_shiting_over);
				stop();
			}
			
		}
	
	}
	
	public void skipTo(int aIndex) {
		mPlaylist.select(aIndex);
		// The first track, at index 0, plays without a payment check. Any other selected track
		// needs checkIsNeedToPay() on its book.
		if(mPlaylist.getSelectedIndex() == 0){
			play();
		}else{
			
			if(checkIsNeedToPay(mPlaylist.getSelectedTrack().getBook())){
				play();
			}else{
				ShowManager.showToast(mContext, R.string.book_str_shiting_over);
				stop();
			}
		}
	}
	
	public void stop() {
		cleanUp();
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
	}
	
	private void cleanUp() {
		if (mCurrentMediaPlayer != null) {
			
			// release() and clearing the field sit in finally, so the player is freed and the
			// field nulled even when stop() throws.
			try {
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				return;
			} finally {
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}
	
	/**
	 * Returns at once a player that is preparing for the entry, so play() leaves its start to
	 * onPrepared. The HTTP request runs on a worker thread, as it would block the main thread. The
	 * response is parsed as JSON and its "url" field is stored on the entry; if parsing fails, the
	 * entry keeps its earlier URL. The rest runs back on the handler's thread, and only while this
	 * player is still mCurrentMediaPlayer. Returns null with no notice when the entry is null; a
	 * null URL releases the player with no notice.
	 */
	private InternalMediaPlayer build(final Album aEntry) {
		
		if (aEntry == null){
			return null;
		}
		final InternalMediaPlayer result = new InternalMediaPlayer();
		result.entry = aEntry;
		// Set before the request so play(), pause() and isPlaying() treat the player as not ready
		// until onPrepared clears it.
		result.preparing = true;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Ask the server for the stream URL of this track
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mainkey", "MAIN_KEY_PLACEHOLDER"));
				params.add(new BasicNameValuePair("id", aEntry.getId()+""));
				String result_url = new HttpManager().getParseResult(HttpMode.POST, API.URL_MP3_RES, params);
				Log.d("Lu", "result="+result_url);
				if(result_url != null){
					try {
						JSONObject jsonobject = new JSONObject(result_url);
						aEntry.setUrl(jsonobject.getString("url"));
						Log.d("Lu", "result2="+jsonobject.getString("url"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A stop or another track has already released this player.
						if (mCurrentMediaPlayer != result) {
							return;
						}
						String streamUrl = aEntry.getUrl();
						if (streamUrl == null) {
							result.release();
							mCurrentMediaPlayer = null;
							return;
						}
		
						// An empty URL is reported as a stream error and a track change before playback stops.
						if (streamUrl.length() == 0) {
							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackStreamError();
								mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
							}
							stop();
							return;
						}
		
						try {
							result.setDataSource(streamUrl);
							result.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
								public void onCompletion(MediaPlayer mp) {
									// NORMAL stops after the last track. SHUFFLE and REPEAT_LIST always advance.
									// Any other mode replays the selected track, with a payment check unless it is
									// at index 0.
									switch (mPlaylist.getPlaylistPlaybackMode()) {
					
									case NORMAL:
										if (mPlaylist.isLastTrackOnList()) {
											stop();
										} else {
											next();
										}
										break;
						
									case SHUFFLE:
									case REPEAT_LIST:
										next();
										break;
									default:
										if(mPlaylist.getSelectedIndex() == 0){
											play();
										}else{
							
											if(checkIsNeedToPay(mPlaylist.getSelectedTrack().getBook())){
												play();
											}else{
												ShowManager.showToast(mContext, R.string.book_str_shiting_over);
												stop();
											}
										}
										break;
									}
								}
							});
			
							// The dialog is shown through the handler, and onPrepared later dismisses it the same
							// way.
							mHandler.post(new Runnable() {
				
								@Override
								public void run() {
									mProgressDialog = VelrelorApplication.getLoadingDialog();
									if (mProgressDialog != null && !mProgressDialog.isShowing()) {
										mProgressDialog.show();
									}
								}
							});
			
							result.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
								@Override
								public void onPrepared(MediaPlayer mp) {
									mHandler.post(new Runnable() {
						
										@Override
										public void run() {
											if (mProgressDialog != null && mProgressDialog.isShowing()) {
												mProgressDialog.dismiss();
											}
										}
									});
					
									if(mPlaylist.getSelectedTrack().getStartPosition() > 0) {
										//跳转到上次播放的音轨
										mCurrentMediaPlayer.seekTo(mPlaylist.getSelectedTrack().getStartPosition() * 1000);
									}
					
									// Cleared before play() may be re-entered below, because play() would
									// otherwise only set playAfterPrepare again.
									result.preparing = false;
									if (mPlayerEngineListener != null) {
										Album n = mPlaylist.getSelectedTrack();
										// The duration is converted from milliseconds to seconds before the
										// listener sees the track.
										n.setDuration(result.getDuration() / 1000);
										mPlayerEngineListener.onTrackChanged(n);
									}
									if (result.playAfterPrepare) {
										// Starts only if the selection has not moved to another track since this
										// player was built.
										if (mPlaylist.getSelectedTrack() == result.entry) {
											result.playAfterPrepare = false;
											if(mPlaylist.getSelectedIndex() == 0){
												play();
											}else{
								
												if(checkIsNeedToPay(mPlaylist.getSelectedTrack().getBook())){
													play();
												}else{
													ShowManager.showToast(mContext, R.string.book_str_shiting_over);
													stop();
												}
											}
										}
									}
								}
							});
			
							result.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

								public void onBufferingUpdate(MediaPlayer mp, int percent){
									if (mPlayerEngineListener != null) {
										mPlayerEngineListener.onTrackBuffering(percent);
									}
								}
							});
			
			
							result.setOnErrorListener(new MediaPlayer.OnErrorListener(){

								@Override
								public boolean onError(MediaPlayer mp, int what, int extra) {
					
									// Returning true tells MediaPlayer the error was handled. Returning false
									// makes it call the OnCompletionListener.
									boolean result = true;
					
									if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
										if (mPlayerEngineListener != null) {
											mPlayerEngineListener.onTrackStreamError();
										}
										stop();
										return result;
									} else if (what == -1) {
										// Give up only after repeated failures within a short time frame
										long current = System.currentTimeMillis();
										// mLastFailTime changes only when a streak resets, so the window is
										// measured from the first error. With errors at 0, 400 and 800 ms the
										// count goes 1, 2, 3, and 3 > 2 stops playback. An error at 1500 ms would
										// reset the count to 1.
										if (current - mLastFailTime > FAIL_TIME_FRAME) {
											mTimesFailed = 1;
											mLastFailTime = current;
										} else {
											mTimesFailed++;
											if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
												if (mPlayerEngineListener != null) {
													mPlayerEngineListener.onTrackStreamError();
												}
												stop();
												return result;
											}
										}
						
									}
					
									result = false;
					
									return result;
								}

							});
			
							result.prepareAsync();
			
							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
							}
							return;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The data source or preparation failed: the player is freed.
						result.release();
						mCurrentMediaPlayer = null;
					}
				});
			}
		}).start();
		return result;
	}

	/**
	 * Shared by every player built, so an error streak carries across rebuilds.
	 */
	private long mLastFailTime = 0;
	private long mTimesFailed = 0;
	
	public Playlists getPlaylist() {
		return mPlaylist;
	}

	public boolean isPlaying() {
		boolean result = false;
		
		// Reports false while preparing instead of asking the MediaPlayer.
		if (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.preparing) {
			result = mCurrentMediaPlayer.isPlaying();
		}
		
		return result;
	}

	public void setListener(PlayerEngineListener aPlayerEngineListener) {
		mPlayerEngineListener = aPlayerEngineListener;
	}
	
	@Override
	public void setPlaybackMode(Playlists.PlaylistPlaybackMode aMode) {
		// Requires an open, non-empty playlist, because mPlaylist is not checked for null.
		mPlaylist.setPlaylistPlaybackMode(aMode);
	}
	
	@Override
	public Playlists.PlaylistPlaybackMode getPlaybackMode() {
		return mPlaylist.getPlaylistPlaybackMode();
	}
	
	@Override
	public void forward(int time) {
		if (mCurrentMediaPlayer != null) {
			// The offset is in milliseconds and is not clamped here, unlike seekBarChange().
			mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() + time);
		}
	}

	@Override
	public void rewind(int time) {
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() - time);
		}
	}

	@Override
	public void seekBarChange(int seek_time) {
		if (mCurrentMediaPlayer != null){
			
			// Negative positions are clamped to 0.
			mCurrentMediaPlayer.seekTo((seek_time > -1)? seek_time : 0);
			
		}
	}
	

	/**
	 * Returns true when payment is not required globally, the book is null or all its prices and
	 * cash values are zero. Otherwise it runs three blocking server checks in order: version
	 * purchase, category by cid, then book by gid. The first that PayManager.isReturnVerify
	 * accepts allows playback, and false comes back only when all three fail.
	 */
	public boolean checkIsNeedToPay(Book book){
		boolean isCanPlay = true;
		// The user id is read again on every call, so a change of login is picked up.
		mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
		if (Const.IS_NEED_PAY && book != null &&
				(book.getCate_price_lifetime() > 0 || book.getCate_price_year() > 0 || book.getCate_price_season() > 0 || book.getCate_price_month() > 0 || 
				book.getCate_cash_lifetime() > 0 || book.getCate_cash_month() > 0 || book.getCate_cash_season() > 0 || book.getCate_cash_year() > 0)) {

			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", mUserId+""));
			params.add(new BasicNameValuePair("mainkey", "MAIN_KEY_PLACEHOLDER"));
			HttpManager httpManager = new HttpManager();
			String payVersionResult = httpManager.getParseResult(HttpMode.POST, API.VERSION_PAY_POST, params);
			boolean isVersionPaid = PayManager.isReturnVerify(payVersionResult);
			if (!isVersionPaid) {

				//通过类别验证
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", mUserId+""));
				params.add(new BasicNameValuePair("mainkey", "MAIN_KEY_PLACEHOLDER"));
				params.add(new BasicNameValuePair("cid", book.getCategoryId()+""));
				HttpManager hm = new HttpManager();
				String payCatagoryResult = hm.getParseResult(HttpMode.POST, API.CATEGORY_PAY_POST, params);
				boolean isCateGoryPaid = PayManager.isReturnVerify(payCatagoryResult);
				if (!isCateGoryPaid) {

					//通过图书ID验证
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", mUserId+""));
					params.add(new BasicNameValuePair("mainkey", "MAIN_KEY_PLACEHOLDER"));
					params.add(new BasicNameValuePair("gid", book.getId()+""));
					HttpManager httpManager2 = new HttpManager();
					String payResult = httpManager2.getParseResult(HttpMode.POST, API.BOOK_PAY_POST, params);
					boolean isPaid = PayManager.isReturnVerify(payResult);
					if (!isPaid) {
						isCanPlay = false;
					}
				}
			} 
		}

		return isCanPlay;
	} 


}
