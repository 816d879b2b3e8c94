// Stand-in for Google Play in-app billing (not reachable here); only the members GooglePlayHelper uses.
// It answers unpaid: a purchase exists only when the buy screen's result carries one.
package com.googleplay.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	// Owned and not consumed, by sku.
	private final Map<String, Purchase> mOwned = new LinkedHashMap<String, Purchase>();
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context) {
	}

	/**
	 * Answers success at once on the calling thread, whereas the real IabHelper binds to the Play
	 * billing service and reports setup only once it is connected.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	// Nothing runs asynchronously here, so there is nothing to end.
	public void flagEndAsync() {
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mOwned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(7, "Item Already Owned"), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		// No purchase signature is checked here, whereas the real helper verifies the data
		// signature against the app's key before reporting success.
		if (resultCode == Activity.RESULT_OK && json != null) {
			try {
				Purchase purchase = new Purchase(json);
				mOwned.put(purchase.getSku(), purchase);
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
				return true;
			} catch (org.json.JSONException e) {
				// Unreadable data is no purchase.
			}
		}
		listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
				new Inventory(new ArrayList<Purchase>(mOwned.values())));
	}

	/**
	 * Consumes synchronously on the caller's thread, whereas the real helper consumes on a
	 * background thread and posts the callback.
	 */
	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(mOwned.remove(purchase.getSku()) != null
					? new IabResult(0, "Successful consume of sku " + purchase.getSku())
					: new IabResult(8, "Item not owned"));
		}
		listener.onConsumeMultiFinished(purchases, results);
	}
}
