/*
 * Every screen inherits a cached connectivity flag, refreshed in onCreate and onResume, one
 * progress dialog slot, OK-only alerts, and a logout that restarts the app at the sign-up screen
 * in a fresh task. Subclasses check isInternetConnected before a request and hide the progress
 * dialog in both the success and the failure callback. newAddressId is static, so all screens
 * share it for the life of the process.
 */
package com.elrolix.igshoutoutapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Base of every screen: the connection state, alerts, the progress dialog and the logout that a
 * stale session or the user asks for.
 */
public class AppBaseActivity extends Activity {

	public AppContext mAppContext;
	/**
	 * A snapshot taken at creation and at each resume; it is not updated while the screen stays in
	 * front.
	 */
	public boolean isInternetConnected;
	private ProgressDialog mProgressDialog;
	// The id of the address created last, so the address list can pre-select it.
	private static String newAddressId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppContext = (AppContext) getApplication();
		isInternetConnected = checkInternetConnection();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInternetConnected = checkInternetConnection();
	}

	private boolean checkInternetConnection() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		return info != null && info.isConnected();
	}

	/**
	 * Shows the message with an OK button. With shouldFinish the screen closes once it is dismissed.
	 */
	public void showDismissiveAlerts(String message, final boolean shouldFinish) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (shouldFinish) {
							finish();
						}
					}
				}).show();
	}

	public void showProgressDialog(String message) {
		// Any dialog already open is dismissed first, so two calls in a row leave only the second
		// one showing.
		hideProgressDialog();
		// The dialog is indeterminate and not cancelable, so the user cannot back out of it and
		// every path must hide it.
		mProgressDialog = ProgressDialog.show(this, "", message, true, false);
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	/**
	 * Clears the user's state and returns to the start screen, showing the message if there is one.
	 */
	public void sessionLogOut(String message) {
		hideProgressDialog();
		AppContext.clearOffAllValues();
		Intent intent = new Intent(this, AppSignUpActivity.class);
		// CLEAR_TASK with NEW_TASK empties the back stack, so back from the sign-up screen cannot
		// reach a signed-in screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		if (message != null && message.length() > 0) {
			// The application context is used because it outlives this activity, which finishes
			// right after.
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
		finish();
	}

	public SharedPreferences getGCMPreferences() {
		return getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static void setNewAddressId(String addressId) {
		newAddressId = addressId;
	}

	public static String getNewAddressId() {
		return newAddressId;
	}
}
