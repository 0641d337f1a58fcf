/*
 * Shows short messages: a brief toast from a string resource, and an alert saying a chapter must
 * be bought first.
 */
package com.velrelor.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.velrelor.app.ibobarpro.R;

/**
 * 提示
 */
public class ShowManager {

	public static void showToast(Context context, int res) {
		Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 提示该章节需要先购买
	 */
	public static void showNeedpayDialog(Activity activity, Handler handler) {
		// The OK button has no listener, so tapping it only closes the alert.
		new AlertDialog.Builder(activity).setMessage(R.string.need_pay)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
