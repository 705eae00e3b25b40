/*
 * Stand-in for the in-app billing helper: no store is reached. It answers later on the main
 * looper. Setup and inventory queries succeed, with the SKUs owned so far kept in this app's
 * private preferences as a store would keep them. A purchase fails as billing unavailable unless
 * a test has called setPaid(true); then it succeeds and its SKU stays owned.
 */
package com.zenreto.memoco.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static boolean paid = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SharedPreferences owned;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The key is ignored here, whereas the sample billing helper keeps it to verify each
	 * purchase's signature.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		owned = context.getSharedPreferences("iab_stand_in_owned", Context.MODE_PRIVATE);
	}

	/**
	 * For tests only: true makes purchases succeed.
	 */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Map<String, Purchase> purchases = new HashMap<String, Purchase>();
				for (Map.Entry<String, ?> e : owned.getAll().entrySet()) {
					purchases.put(e.getKey(), new Purchase(e.getKey(), (String) e.getValue()));
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Inventory refresh successful."), new Inventory(purchases));
			}
		});
	}

	/**
	 * No state is checked here, whereas the sample helper throws IllegalStateException when setup
	 * has not finished or another async operation is still under way.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String payload) {
		handler.post(new Runnable() {
			public void run() {
				if (!paid) {
					listener.onIabPurchaseFinished(new IabResult(
							BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
					return;
				}
				owned.edit().putString(sku, payload).commit();
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Success"), new Purchase(sku, payload));
			}
		});
	}

	/**
	 * No purchase screen is started, so no activity result is ever this helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Answers still pending are dropped.
	 */
	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}
}
