/*
 * Stand-in for the Google Play in-app billing helper: the store is not on these machines, so it
 * answers unpaid. Setup succeeds, the inventory holds no purchase and a purchase flow fails, unless
 * a test has marked a SKU bought with setBoughtForTest. Each answer is posted to the main thread's
 * message queue and arrives after the call has returned, as the real service's answers do.
 */
package com.lanvavel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final Set<String> boughtSkus = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String packageName;

	public IabHelper(Context context, String base64PublicKey) {
		packageName = context.getPackageName();
	}

	/** Only a test calls this: it marks a SKU bought, or no longer bought. */
	public static void setBoughtForTest(String sku, boolean bought) {
		if (bought) {
			boughtSkus.add(sku);
		} else {
			boughtSkus.remove(sku);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final List<Purchase> purchases = new ArrayList<Purchase>();
		for (String sku : boughtSkus) {
			purchases.add(newPurchase(sku));
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
						new Inventory(purchases));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final boolean bought = boughtSkus.contains(sku);
		handler.post(new Runnable() {
			public void run() {
				if (bought) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), newPurchase(sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"No store on this machine: " + sku + " is not bought."), null);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	private Purchase newPurchase(String sku) {
		long time = System.currentTimeMillis();
		return new Purchase(sku, "order." + sku + "." + time, time, packageName);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
}
