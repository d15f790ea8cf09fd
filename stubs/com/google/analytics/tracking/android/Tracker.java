/*
 * Stand-in for the Google Analytics v2 SDK's Tracker: it logs each transaction and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendTransaction(Transaction transaction) {
		Log.i(EasyTracker.TAG, "sendTransaction " + transaction);
	}
}
