/*
 * Runs background audio playback around a PlayerEngine. Intents sent to onStart either stop the
 * service, reload the app-wide listener, or sync the engine's playlist with the one held by
 * VelrelorApplication and then run play, next or prev. Engine events arrive on
 * mLocalEngineListener, which keeps the Wi-Fi lock and the ongoing notification (id 667669) in
 * step and passes each event on to the remote listener when one is set. Taps on the notification's
 * play and next buttons come back as broadcasts to onClickReceiver, which drives the same engine.
 * onCreate builds the engine, managers, lock, receiver and preferences that every other method
 * relies on.
 */
package com.velrelor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.velrelor.VelrelorApplication;
import com.velrelor.MainActivity;
import com.velrelor.app.ibobarpro.R;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.http.API;
import com.velrelor.manager.FileManager;
import com.velrelor.manager.HttpManager;
import com.velrelor.manager.PayManager;
import com.velrelor.manager.SharedPreManager;
import com.velrelor.media.PlayerEngine;
import com.velrelor.media.PlayerEngineImpl;
import com.velrelor.media.PlayerEngineListener;
import com.velrelor.util.Const;
import com.velrelor.util.HttpMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PlayerService extends Service {

	/**
	 * action
	 */
	public static final String ACTION_STOP = "stop667669";
	/**
	 * Makes onStart reload mRemoteEngineListener from VelrelorApplication without touching
	 * playback.
	 */
	public static final String ACTION_BIND_LISTENER = "bind_listener667669";
	/**
	 * Serves both as a start-intent action, which onStart answers by playing, and as the play
	 * button's broadcast action, which onClickReceiver answers by toggling.
	 */
	public static final String ACTION_PLAY = "play667669";
	public static final String ACTION_NEXT = "next667669";
	public static final String ACTION_PREV = "prev667669";

	/**
	 * Created in onCreate and published through VelrelorApplication; stopped and set to null in
	 * onDestroy.
	 */
	private PlayerEngine mPlayerEngine;
	/**
	 * Made non-reference-counted in onCreate, so one release in onTrackStop undoes any number of
	 * acquires from onTrackStart.
	 */
	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;
	private NotificationManager mNotificationManager = null;
	private static final String SIMPLEFM_INTENT = "com.adam.aslfms.notify.playstatechanged";
	private static final String LASTFM_INTENT = "fm.last.android.metachanged";
	/**
	 * Listener supplied through VelrelorApplication. It can be null, so every forward checks it
	 * first.
	 */
	private PlayerEngineListener mRemoteEngineListener;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Book of the track last shown in the notification; displayNotification takes the reader shown
	 * on the second text line from it.
	 */
	private Book mBook;
	private int mUserId;
	/**
	 * Working state for checkIsNeedToPay; each server query replaces params with a fresh list.
	 */
	private List<NameValuePair> params = null;

	/**
	 * Handles every engine event: it updates the notification and Wi-Fi lock first, then passes
	 * the event on to the remote listener.
	 */
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

		public void onTrackPause() {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackPause();
			}
		}

		public void onTrackChanged(Album entry) {
			// The notification is rebuilt before the remote listener hears about the new track.
			displayNotification(entry);
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged(entry);
			}
			boolean scrobblingEnabled = PreferenceManager
					.getDefaultSharedPreferences(PlayerService.this).getBoolean(
							"scrobbling_enabled", false);
			if (scrobblingEnabled == true) {
				scrobblerMetaChanged();
			}

		}

		public void onTrackBuffering(int percent) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackBuffering(percent);
			}

		}

		public void onTrackProgress(int seconds) {
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackProgress(seconds);
			}
		}

		public void onTrackStop() {

			// Stopping releases the Wi-Fi lock and removes the notification that FLAG_NO_CLEAR and
			// FLAG_ONGOING_EVENT otherwise keep on screen.
			mWifiLock.release();
			mNotificationManager.cancel(667669);
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStop();
			}
		}

		// Returns whether playback may start. The remote listener can refuse, and an approval then
		// becomes false if wifi_only is on while Wi-Fi is off, or if roaming_protection (default
		// true) is on while Wi-Fi is off and the phone is roaming. Example: wifi_only false, Wi-Fi
		// off and roaming gives false.
		public boolean onTrackStart() {
			// The lock is acquired before the checks below decide the result.
			mWifiLock.acquire();
			boolean result = mRemoteEngineListener == null ? true
					: mRemoteEngineListener.onTrackStart();
			if (result == true) {
				// 如果设置了只用wifi，则检查wifi是否打开
				boolean wifionly = PreferenceManager
						.getDefaultSharedPreferences(PlayerService.this)
						.getBoolean("wifi_only", false);
				// isWifiEnabled reports whether the radio is switched on, not whether a network is
				// connected.
				if (wifionly == true && mWifiManager.isWifiEnabled() == false) {
					result = false;
				} else {
					boolean roamingprotection = PreferenceManager
							.getDefaultSharedPreferences(PlayerService.this)
							.getBoolean("roaming_protection", true);
					if (roamingprotection == true
							&& mWifiManager.isWifiEnabled() == false
							&& mTelephonyManager.isNetworkRoaming() == true) {
						result = false;
					}
				}
			}

			return result;
		}

		public void onTrackStreamError() {

			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStreamError();
			}
		}
	};
	/**
	 * Registered in onCreate for the notification button broadcasts: ACTION_PLAY toggles between
	 * pause and play, and ACTION_NEXT advances.
	 */
	private BroadcastReceiver onClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(ACTION_PLAY)) {
				// The button shows what a tap does next: play when paused, pause when playing.
				if (mPlayerEngine.isPlaying()) {
					// mNotification is only built by displayNotification, so this relies on a
					// track change having been shown already.
					mNotification.contentView.setImageViewResource(
							R.id.imgview_play_notifi,
							R.drawable.icon_play_player_light);
					mPlayerEngine.pause();
				} else {
					mNotification.contentView.setImageViewResource(
							R.id.imgview_play_notifi,
							R.drawable.icon_pause_player_light);
					mPlayerEngine.play();
				}
				// Posting again under the same id replaces the shown notification, so the swapped
				// icon appears.
				mNotificationManager.notify(667669, mNotification);

			} else if (intent.getAction().equals(ACTION_NEXT)) {
				mPlayerEngine.next();
			}
		}
	};
	private Notification mNotification;
	private SharedPreManager mPreManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The engine is linked to the local listener before anything can drive it.
		mPlayerEngine = new PlayerEngineImpl(getApplicationContext());
		mPlayerEngine.setListener(mLocalEngineListener);

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// A ringing or off-hook call pauses playback; returning to idle does not resume
				// it.
				if (state != TelephonyManager.CALL_STATE_IDLE
						&& mPlayerEngine != null) {
					mPlayerEngine.pause();
				}
			}
		};

		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock(VelrelorApplication.TAG);
		mWifiLock.setReferenceCounted(false);

		// Publishing the engine lets other components reach it. The listener is fetched at the
		// same time so that events reach it from the first track.
		VelrelorApplication.getInstance().setConcretePlayerEngine(mPlayerEngine);
		mRemoteEngineListener = VelrelorApplication.getInstance()
				.fetchPlayerEngineListener();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_PLAY);
		intentFilter.addAction(ACTION_NEXT);
		registerReceiver(onClickReceiver, intentFilter);
		mPreManager = new SharedPreManager(this);
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			final String action = intent.getAction();

			// stopSelfResult stops the service only if startId is still the most recent start
			// request.
			if (action.equals(ACTION_STOP)) {
				stopSelfResult(startId);
			} else if (action.equals(ACTION_BIND_LISTENER)) {
				mRemoteEngineListener = VelrelorApplication.getInstance()
						.fetchPlayerEngineListener();
			} else {
				// Every other action syncs the playlist first; an action that matches none of the
				// three commands syncs but starts nothing.
				updatePlaylist();

				if (action.equals(ACTION_PLAY)) {
					mPlayerEngine.play();
				} else if (action.equals(ACTION_NEXT)) {
					mPlayerEngine.next();
				} else if (action.equals(ACTION_PREV)) {
					mPlayerEngine.prev();
				}
			}
		}
	}

	private void updatePlaylist() {
		// The comparison is by reference, so the engine reopens the playlist only when the
		// application holds a different list object; changes inside the same object do not cause a
		// reopen.
		if (mPlayerEngine.getPlaylist() != VelrelorApplication.getInstance()
				.fetchPlaylist()) {
			mPlayerEngine.openPlaylist(VelrelorApplication.getInstance()
					.fetchPlaylist());
		}
	}

	@Override
	public void onDestroy() {
		// The engine is unpublished before it is stopped and dropped, so other components stop
		// reaching it first.
		VelrelorApplication.getInstance().setConcretePlayerEngine(null);
		mPlayerEngine.stop();
		mPlayerEngine = null;
		// LISTEN_NONE ends the call-state callbacks.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
			mNotificationManager = null;
		}
		// After this field is set to null, a repeated onDestroy skips unregisterReceiver.
		if (onClickReceiver != null)
			unregisterReceiver(onClickReceiver);
		onClickReceiver = null;
		super.onDestroy();
	}

	private void scrobblerMetaChanged() {
		// Reads the playlist's current selection rather than the entry passed to onTrackChanged.
		final Album entry = mPlayerEngine.getPlaylist().getSelectedTrack();
		if (entry != null) {
			final String app = PreferenceManager.getDefaultSharedPreferences(
					PlayerService.this).getString("scrobbler_app", "");
			assert app.length() > 0;

			Log.isLoggable(VelrelorApplication.TAG, Log.INFO);
		}
	}

	/**
	 * Shows the ongoing playback notification for the given track.
	 * 
	 * @param entry
	 */
	private void displayNotification(final Album entry) {

		// Builds a new Notification on each call: the cover comes from the cached image file, or
		// from def_item when there is no cover, the file is missing or decoding fails. It also
		// sets the name and reader text and the broadcast intents for the play and next buttons.
		final String title = entry.getName();
		mBook = entry.getBook();
		mNotification = new Notification(R.drawable.ic_notification, title,
				System.currentTimeMillis());

		final Intent intent = new Intent(PlayerService.this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("onResume", true);

		final PendingIntent pendingIntent = PendingIntent.getActivity(this,
				667669, intent, 667669);

		mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification
				.setLatestEventInfo(this, title,
						entry.getBook().getAuther(), pendingIntent);
		mNotification.contentIntent = pendingIntent; // Clicking the
														// notification opens
														// the main activity

		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.layout_noify_play);

		// These calls change the default content view made by setLatestEventInfo, which rv
		// replaces further down.
		mNotification.contentView.setTextViewText(R.id.txtview_name_notifi,
				entry.getName());
		mNotification.contentView.setTextViewText(R.id.txtview_auther_notifi,
				entry.getBook().getAuther());

		rv.setTextViewText(R.id.txtview_name_notifi, entry.getName());
		// The custom view's second line shows the reader, while the default view above shows the
		// author.
		rv.setTextViewText(R.id.txtview_auther_notifi, mBook.getReader());

		Bitmap coverBitmap = null;
		try {
			if (entry.getBook() != null
					&& entry.getBook().getCover() != null) {
				// The cache file is named by the decimal hash code of the cover string; for
				// example, a cover whose hashCode is -42 is read from the file "-42" under
				// API.ROOT_IMG.
				FileInputStream cover = new FileInputStream(
						FileManager.getFile(API.ROOT_IMG,
								String.valueOf(entry.getBook()
										.getCover().hashCode())));
				coverBitmap = BitmapFactory.decodeStream(cover);
				cover.close();
			}
		} catch (final FileNotFoundException e) {

		} catch (final IOException e) {

		}

		if (coverBitmap == null) {

			coverBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.def_item);
		}

		rv.setImageViewBitmap(R.id.imgview_cover__notifi, coverBitmap);

		// After this swap, the button intents below and onClickReceiver's icon changes apply to
		// this custom layout.
		mNotification.contentView = rv;

		mNotification.contentView.setOnClickPendingIntent(
				R.id.imgview_play_notifi, playIntent(ACTION_PLAY));
		mNotification.contentView.setOnClickPendingIntent(
				R.id.imgview_next_notifi, playIntent(ACTION_NEXT));

		// Send the notification
		mNotificationManager.notify(667669, mNotification);

	}

	/**
	 * Builds the playback notification with NotificationCompat.Builder.
	 * 
	 * @param entry
	 */
	private void displayCompatNotification(final Album entry) {

		// Builds a simpler variant with only the default cover, the book name as the second line
		// and no button intents, posted under the same id 667669.
		final NotificationCompat.Builder b = new NotificationCompat.Builder(PlayerService.this);
		// 图标
		b.setSmallIcon(R.drawable.icon_app);
		Bitmap coverBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.def_item);

		final Intent intent = new Intent(PlayerService.this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("onResume", true);

		final PendingIntent pendingIntent = PendingIntent.getActivity(this,
				667669, intent, 667669);
		b.setContentIntent(pendingIntent);
		new NotificationCompat.BigPictureStyle();
		final RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.layout_noify_play);

		b.setTicker(entry.getName());
		rv.setTextViewText(R.id.txtview_name_notifi, entry.getName());
		rv.setTextViewText(R.id.txtview_auther_notifi,
				entry.getBook().getName());
		b.setWhen(System.currentTimeMillis());
		rv.setImageViewBitmap(R.id.imgview_cover__notifi, coverBitmap);
		b.setContent(rv);
		mNotificationManager.notify(667669, b.build());
	}

	/**
	 * Broadcast intent fired by a notification button.
	 * 
	 * @param type
	 * @return pendingIntent
	 */
	public PendingIntent playIntent(final String type) {
		// All button intents share request code 667669 and differ only by action; intent matching
		// compares actions, so play and next stay separate PendingIntents.
		Intent playIntent = new Intent();
		playIntent.setAction(type);
		return PendingIntent.getBroadcast(
				getApplicationContext(), 667669, playIntent, 667669);
	}

	/**
	 * Checks the version, category and book purchases on the server.
	 * 
	 * @param book
	 */
	@SuppressWarnings("unused")
	public boolean checkIsNeedToPay(final Book book) {
		// Returns false when Const.IS_NEED_PAY is off. Otherwise it returns true for a null book,
		// when any server check verifies, or when the version and category checks fail for a book
		// priced 0 or less. The checks run in order (version, category, then book for a priced
		// book) and stop at the first success. Example: price 5 with all three failing gives
		// false.
		boolean result = true;

		// Uses the SharedPreManager created in onCreate, so the service must be created before
		// this is called.
		mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
		if (Const.IS_NEED_PAY) {
			if (book != null) {
				// 1.检查是否有版本购买
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", "" + mUserId));

				String temp = new HttpManager().getParseResult(HttpMode.POST,
						API.VERSION_PAY_POST, params);
				// A successful version check ends the chain with true.
				boolean isReturn = PayManager.isReturnVerify(temp);

				if (!isReturn) {
					// 2.检查是否有分类购买
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", mUserId + ""));
					params.add(new BasicNameValuePair("cid", book
							.getCategoryId() + ""));

					temp = new HttpManager().getParseResult(HttpMode.POST,
							API.CATEGORY_PAY_POST, params);
					isReturn = PayManager.isReturnVerify(temp);
					if (!isReturn) {

						// 如果收费
						if (book.getPrice() > 0) {
							// 3.检查是否有有声书购买
							params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("uid", mUserId
									+ ""));
							params.add(new BasicNameValuePair("gid", book
									.getId() + ""));
							temp = new HttpManager().getParseResult(
									HttpMode.POST, API.BOOK_PAY_POST, params);
							isReturn = PayManager.isReturnVerify(temp);
							if (!isReturn) {
								result = false;
							}
						}
					}
				}

			}
		} else {
			result = false;
		}
		return result;
	}
}
