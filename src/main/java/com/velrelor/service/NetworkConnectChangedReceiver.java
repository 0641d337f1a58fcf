/*
 * Shows a toast when Wi-Fi is turning off or has turned off, but only while the stored "wifi_open"
 * value equals 1. The preference is read afresh through SharedPreManager on every broadcast.
 */
package com.velrelor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.velrelor.app.ibobarpro.R;
import com.velrelor.manager.SharedPreManager;
import com.velrelor.manager.ShowManager;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

	/**
	 * Rebuilt on each broadcast from the receiving context, so nothing carries over between
	 * broadcasts.
	 */
	private SharedPreManager mPreManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Don't try to do any job if Wi-Fi switch is not
		// turned on.
		mPreManager = new SharedPreManager(context);
		boolean isCheck = mPreManager.getInt("wifi_open") == 1;

		if (isCheck) {
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				// A broadcast without the state extra falls back to WIFI_STATE_DISABLING and so
				// shows the same toast as a real disabling event.
				int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLING);

				switch (status) {
				case WifiManager.WIFI_STATE_DISABLING:
					ShowManager.showToast(context, R.string.str_3Gunconnect);
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					ShowManager.showToast(context, R.string.str_3Gconnect);
					break;
				// Enabling, enabled and unknown states show nothing.
				default:
					break;
				}
			}
		}
	}
}
