/*
 * Drives the player engine and PlayerService together under Robolectric. Engine calls record
 * service starts, which runService hands to a ServiceController, and ShadowMediaPlayer gives every
 * source a 5000 ms length, so a track completes after 5000 ms of looper time. The listener set
 * before each test records pause, stop and error events and the last progress in seconds, while
 * the create listener keeps the newest MediaPlayer in mPlayer for the shadow checks. Tests cover
 * the actions sent with no service running, starting a stream, transport and notification
 * controls, completion in each playback mode, calls, Wi-Fi-only and roaming checks, repeated
 * errors and refusal of a priced book's later chapters.
 */
package com.velrelor.service;

import static com.velrelor.entity.Playlists.PlaylistPlaybackMode.NORMAL;
import static com.velrelor.entity.Playlists.PlaylistPlaybackMode.REPEAT;
import static com.velrelor.entity.Playlists.PlaylistPlaybackMode.REPEAT_LIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrelor.AppTestBase;
import com.velrelor.app.ibobarpro.R;
import com.velrelor.entity.Album;
import com.velrelor.entity.Book;
import com.velrelor.entity.Playlists;
import com.velrelor.http.API;
import com.velrelor.http.ParseResultFromHttp;
import com.velrelor.manager.SharedPreManager;
import com.velrelor.media.PlayerEngine;
import com.velrelor.media.PlayerEngineListener;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class PlayerServiceTest extends AppTestBase {
	/**
	 * Controller of the running service, or null before the first start or after the service
	 * stopped itself.
	 */
	private ServiceController<PlayerService> mController;
	/**
	 * Newest MediaPlayer, replaced each time one is created; ready() treats null as nothing to
	 * wait for.
	 */
	private MediaPlayer mPlayer;
	private final List<String> mEvents = new ArrayList<String>();
	/**
	 * Last seconds value from onTrackProgress; -1 until the first report.
	 */
	private int mProgress = -1;

	@Before
	public void listen() {
		// MediaInfo takes duration 5000 ms and preparation delay 0, so preparing finishes without
		// advancing the clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
		app().setPlayerEngineListener(new PlayerEngineListener() {
			public boolean onTrackStart() {
				return true;
			}

			public void onTrackChanged(Album album) {
			}

			public void onTrackProgress(int seconds) {
				mProgress = seconds;
			}

			public void onTrackBuffering(int percent) {
			}

			public void onTrackPause() {
				mEvents.add("pause");
			}

			public void onTrackStop() {
				mEvents.add("stop");
			}

			public void onTrackStreamError() {
				mEvents.add("error");
			}
		});
	}

	private PlayerEngine engine() {
		return app().getPlayerEngineInterface();
	}

	private int index() {
		return engine().getPlaylist().getSelectedIndex();
	}

	/**
	 * Opens a book's chapters as the app's playlist and plays, as the app does.
	 */
	private void play(int bookId, int index, Playlists.PlaylistPlaybackMode mode)
			throws InterruptedException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", bookId + ""));
		Book book = ParseResultFromHttp.getBookInfo(API.HOST + "book", params);
		// The chapters use the same id parameter, with API.ALBUMS taken as the whole URL.
		Playlists playlist = new Playlists(ParseResultFromHttp.getAlbums(API.ALBUMS, params, book));
		playlist.select(index);
		playlist.setPlaylistPlaybackMode(mode);
		// Selection and mode are set before the playlist is opened; play() only records a service
		// start here, which runService then delivers.
		engine().openPlaylist(playlist);
		engine().play();
		runService();
		ready();
	}

	/**
	 * Waits while the newest player waits for its stream URL, which is asked for off the main thread.
	 */
	private void ready() throws InterruptedException {
		idle();
		// A player still in IDLE has no data source yet; any later state means the stream URL has
		// been set.
		waitFor(() -> mPlayer == null || shadowOf(mPlayer).getState() != ShadowMediaPlayer.State.IDLE);
	}

	/**
	 * Hands the service each intent the app started it with, and destroys it once it stops itself.
	 */
	private void runService() {
		Intent intent;
		// Intents are taken in the order they were started, and any started while handling one are
		// drained in the same loop.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (mController == null) {
				// The first intent both creates the service and is then delivered as its first
				// command.
				mController = Robolectric.buildService(PlayerService.class, intent).create();
			}
			// startCommand passes flags 0 and start id 1 to onStartCommand.
			mController.withIntent(intent).startCommand(0, 1);
			// A service that called stopSelf is destroyed and the controller dropped, so the next
			// intent builds a fresh service.
			if (shadowOf(mController.get()).isStoppedBySelf()) {
				mController.destroy();
				mController = null;
			}
		}
		idle();
	}

	private void idleFor(int millis) {
		// Moves the main looper's clock forward, running everything that falls due, which drives
		// progress reports and track completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(667669);
	}

	private <T> T service(String name) {
		// Unchecked cast: T comes from the caller's variable, and a wrong type fails with
		// ClassCastException at the assignment.
		return (T) app().getSystemService(name);
	}

	@Test
	public void withNoServiceControlsStartItWithTheirAction() {
		// With no service running, each call is expected to start it with its own action, after
		// one ACTION_BIND_LISTENER start.
		engine().next();
		engine().prev();
		engine().stop();
		List<String> actions = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			actions.add(intent.getAction());
		}
		assertEquals(Arrays.asList(PlayerService.ACTION_BIND_LISTENER, PlayerService.ACTION_NEXT,
				PlayerService.ACTION_PREV, PlayerService.ACTION_STOP), actions);
	}

	@Test
	public void playGetsStreamShowsNotificationSavesAndReportsProgress() throws InterruptedException {
		play(1, 0, NORMAL);
		assertTrue(engine().isPlaying());
		// The selected track's URL is expected to be filled from the stream URL request for
		// chapter 101.
		assertEquals(API.HOST + "audio/101.mp3", engine().getPlaylist().getSelectedTrack().getUrl());
		// Applying the RemoteViews into a throwaway FrameLayout makes the notification's text and
		// image views readable.
		View view = notification().contentView.apply(app(), new FrameLayout(app()));
		assertEquals("第一回", ((TextView) view.findViewById(R.id.txtview_name_notifi)).getText());
		assertEquals("李扬", ((TextView) view.findViewById(R.id.txtview_auther_notifi)).getText());
		assertNotNull(((ImageView) view.findViewById(R.id.imgview_cover__notifi)).getDrawable());
		// The play_store JSON is expected to name the playing chapter, id 101.
		assertTrue(new SharedPreManager(app()).getString("play_store").contains("\"id\":101"));
		// At least one Wi-Fi lock is expected to be held while streaming.
		assertTrue(shadowOf((WifiManager) service(Context.WIFI_SERVICE)).getActiveLockCount() > 0);
		idleFor(2000);
		// 2000 ms of looper time is expected to yield a last progress report of 2 seconds.
		assertEquals(2, mProgress);
	}

	@Test
	public void streamUrlIsAskedOffTheMainThread() throws InterruptedException {
		final Thread[] asker = new Thread[1];
		// The default selector is kept and restored in finally, so later tests get normal proxy
		// handling even if play throws.
		ProxySelector proxies = ProxySelector.getDefault();
		// every request asks the proxy selector on its own thread
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// The whole URI string must equal API.URL_MP3_RES, so only the stream URL request
				// records its thread.
				if (uri.toString().equals(API.URL_MP3_RES)) {
					asker[0] = Thread.currentThread();
				}
				return Arrays.asList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			play(1, 0, NORMAL);
		} finally {
			ProxySelector.setDefault(proxies);
		}
		assertTrue(engine().isPlaying());
		assertNotNull(asker[0]);
		assertNotSame(Looper.getMainLooper().getThread(), asker[0]);
	}

	@Test
	public void controlsActOnThePlayingChapter() throws InterruptedException {
		play(1, 0, NORMAL);
		engine().pause();
		assertFalse(engine().isPlaying());
		assertTrue(mEvents.contains("pause"));
		engine().play();
		assertTrue(engine().isPlaying());
		// Forward 3000 then rewind 1000 from 0 leaves 2000 ms; a negative seek-bar value is then
		// expected to land at 0.
		engine().forward(3000);
		idle();
		engine().rewind(1000);
		idle();
		assertEquals(2000, mPlayer.getCurrentPosition());
		engine().seekBarChange(-5);
		idle();
		assertEquals(0, mPlayer.getCurrentPosition());
		// Each track change needs ready() so the new player has its stream before checking: skipTo
		// gives 2, prev 1, next 2 again.
		engine().skipTo(2);
		ready();
		assertEquals(2, index());
		assertEquals("第三回", engine().getPlaylist().getSelectedTrack().getName());
		engine().prev();
		ready();
		assertEquals(1, index());
		engine().next();
		ready();
		assertEquals(2, index());
		assertTrue(engine().isPlaying());
		engine().stop();
		// runService delivers any intents stop() queued, after which the notification is expected
		// gone.
		runService();
		assertFalse(engine().isPlaying());
		assertTrue(mEvents.contains("stop"));
		assertNull(notification());
	}

	@Test
	public void notificationButtonsTogglePlayAndGoNext() throws Exception {
		play(1, 0, NORMAL);
		PlayerService service = mController.get();
		// Sending ACTION_PLAY twice is expected to pause and then resume; ACTION_NEXT moves from 0
		// to 1 and keeps playing.
		service.playIntent(PlayerService.ACTION_PLAY).send();
		idle();
		assertFalse(engine().isPlaying());
		service.playIntent(PlayerService.ACTION_PLAY).send();
		idle();
		assertTrue(engine().isPlaying());
		service.playIntent(PlayerService.ACTION_NEXT).send();
		ready();
		assertEquals(1, index());
		assertTrue(engine().isPlaying());
	}

	@Test
	public void completionFollowsPlaybackMode() throws InterruptedException {
		// From index 1 in NORMAL, one 5000 ms track ends at index 2, and the end of that last
		// track stops playback; REPEAT keeps index 1 playing, and REPEAT_LIST from the last index
		// 2 wraps to 0.
		play(1, 1, NORMAL);
		idleFor(5000);
		assertEquals(2, index());
		ready();
		idleFor(5000);
		assertTrue(mEvents.contains("stop"));
		assertFalse(engine().isPlaying());
		play(1, 1, REPEAT);
		idleFor(5000);
		assertEquals(1, index());
		assertTrue(engine().isPlaying());
		play(1, 2, REPEAT_LIST);
		idleFor(5000);
		ready();
		assertEquals(0, index());
		assertTrue(engine().isPlaying());
	}

	@Test
	public void ringingCallPauses() throws InterruptedException {
		play(1, 0, NORMAL);
		// The ringing state is expected to pause playback once the main looper has run.
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setCallState(
				TelephonyManager.CALL_STATE_RINGING, "1");
		idle();
		assertFalse(engine().isPlaying());
	}

	@Test
	public void wifiOnlyAndRoamingProtectionVetoStart() throws InterruptedException {
		((WifiManager) service(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// With Wi-Fi off and wifi_only set, play is expected to be refused; with wifi_only
		// cleared, roaming refuses it while roaming_protection is unset, and playback starts once
		// that is false.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("wifi_only", true)
				.commit();
		play(1, 0, NORMAL);
		assertFalse(engine().isPlaying());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("wifi_only", false)
				.commit();
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		engine().play();
		idle();
		assertFalse(engine().isPlaying());
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("roaming_protection", false).commit();
		engine().play();
		ready();
		assertTrue(engine().isPlaying());
	}

	@Test
	public void threeErrorsWithinASecondStopTheStream() throws InterruptedException {
		play(1, 0, NORMAL);
		// The first two errors are expected to restart the stream without an error event, ready()
		// waiting for each new player; the third is expected to report the error and stop.
		shadowOf(mPlayer).invokeErrorListener(-1, 0);
		ready();
		shadowOf(mPlayer).invokeErrorListener(-1, 0);
		ready();
		assertFalse(mEvents.contains("error"));
		shadowOf(mPlayer).invokeErrorListener(-1, 0);
		assertTrue(mEvents.contains("error"));
		assertTrue(mEvents.contains("stop"));
		assertFalse(engine().isPlaying());
	}

	@Test
	public void laterChapterOfPricedBookIsRefused() throws InterruptedException {
		// In book 2, chapter 0 plays, but moving to chapter 1 is expected to be refused with the
		// book_str_shiting_over toast, leaving index 0 and playback stopped.
		play(2, 0, NORMAL);
		assertTrue(engine().isPlaying());
		engine().next();
		idle();
		assertEquals(app().getString(R.string.book_str_shiting_over),
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, index());
		assertFalse(engine().isPlaying());
	}
}
