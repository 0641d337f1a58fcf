/*
 * Checks VelrelorApplication's static state and helpers: titles, vendor and version set at start,
 * the pay check it shares with PlayerService, clear() dropping notifications and the loading
 * dialog, which activity owns that dialog, and toasts on Wi-Fi state broadcasts gated by the
 * wifi_open preference. Books are fetched with the app's own HTTP parser, and Wi-Fi changes are
 * made by sending the system broadcast and idling the main looper.
 */
package com.velrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.velrelor.app.ibobarpro.R;
import com.velrelor.entity.Book;
import com.velrelor.http.API;
import com.velrelor.http.ParseResultFromHttp;
import com.velrelor.service.PlayerService;
import com.velrelor.util.FragmentUri;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class VelrelorApplicationTest extends AppTestBase {

	@Test
	public void startFillsTitlesVendorAndVersion() {
		assertEquals(FragmentUri.values().length, VelrelorApplication.getTitles().size());
		assertEquals("推荐", VelrelorApplication.getTitles().get(FragmentUri.Guide));
		assertEquals("ibobarpro", VelrelorApplication.getVender());
		assertEquals("1.0", VelrelorApplication.VERSION_NAME);
		// clear() is expected to leave the titles map at one entry per FragmentUri value.
		app().clear();
		assertEquals(FragmentUri.values().length, VelrelorApplication.getTitles().size());
	}

	@Test
	public void onlyFreeBooksNeedNoPayment() {
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		Book free = book(1), priced = book(2);
		// The application and the service must agree for each book: true for the book held in
		// free, false for the one in priced.
		assertTrue(app().checkIsNeedToPay(free));
		assertFalse(app().checkIsNeedToPay(priced));
		assertTrue(service.checkIsNeedToPay(free));
		assertFalse(service.checkIsNeedToPay(priced));
	}

	@Test
	public void clearCancelsNotificationsAndLoadingDialog() {
		NotificationManager manager = (NotificationManager) app().getSystemService(
				Context.NOTIFICATION_SERVICE);
		manager.notify(1, new Notification());
		// The dialog must be shown before clear() so the test sees clear() dismiss it and reset
		// the static to null.
		VelrelorApplication.setLoadingDialog(Robolectric.setupActivity(Activity.class));
		ProgressDialog dialog = VelrelorApplication.getLoadingDialog();
		dialog.show();
		app().clear();
		// The shadow counts notifications still posted, so 0 means clear() cancelled the one
		// posted with id 1.
		assertEquals(0, shadowOf(manager).size());
		assertFalse(dialog.isShowing());
		assertNull(VelrelorApplication.getLoadingDialog());
	}

	@Test
	public void loadingDialogIsMadeForTheLatestActivity() {
		VelrelorApplication.setLoadingDialog(Robolectric.setupActivity(Activity.class));
		Activity second = Robolectric.setupActivity(Activity.class);
		// The second call replaces the dialog; getBaseContext unwraps the theme wrapper Dialog
		// puts around its context, so the check proves the dialog belongs to the latest activity.
		VelrelorApplication.setLoadingDialog(second);
		assertSame(second, ((ContextWrapper) VelrelorApplication.getLoadingDialog().getContext())
				.getBaseContext());
	}

	@Test
	public void wifiChangesToastOnlyWhenWifiOpenIsOne() {
		// With wifi_open at 2 a disabling broadcast gives no toast; at 1, DISABLING toasts
		// str_3Gunconnect and DISABLED toasts str_3Gconnect.
		wifiOpen(2);
		wifi(WifiManager.WIFI_STATE_DISABLING);
		assertEquals(0, ShadowToast.shownToastCount());
		wifiOpen(1);
		wifi(WifiManager.WIFI_STATE_DISABLING);
		assertEquals(app().getString(R.string.str_3Gunconnect), ShadowToast.getTextOfLatestToast());
		wifi(WifiManager.WIFI_STATE_DISABLED);
		assertEquals(app().getString(R.string.str_3Gconnect), ShadowToast.getTextOfLatestToast());
	}

	private Book book(int id) {
		// Loads the book through the app's parser, so whatever decides payment comes from the
		// fetched book, not from fields set by the test.
		return ParseResultFromHttp.getBookInfo(API.HOST + "book",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("id", id + "")));
	}

	private void wifiOpen(int value) {
		// commit() writes synchronously, so the receiver sees the new value when the following
		// broadcast is handled.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("wifi_open", value)
				.commit();
	}

	private void wifi(int state) {
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(
				WifiManager.EXTRA_WIFI_STATE, state));
		// The broadcast is delivered on the main looper, so idling runs the receiver before the
		// toast is checked.
		idle();
	}
}
