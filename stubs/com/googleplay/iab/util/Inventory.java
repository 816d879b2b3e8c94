// Stand-in for Google Play in-app billing (not reachable here); only the members GooglePlayHelper uses.
package com.googleplay.iab.util;

import java.util.List;

import org.json.JSONArray;

// The purchases owned and not yet consumed.
public class Inventory {
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) {
		mPurchases = purchases;
	}

	public int getPurchaseCount() { return mPurchases.size(); }
	public List<Purchase> getAllPurchases() { return mPurchases; }

	public JSONArray getAllPurchaseJsonArray() {
		JSONArray array = new JSONArray();
		for (Purchase purchase : mPurchases) {
			array.put(purchase.toJsonObject());
		}
		return array;
	}
}
