// Stand-in for Google Play in-app billing (not reachable here); only the members GooglePlayHelper uses.
package com.googleplay.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the purchase JSON from Google Play describes it.
public class Purchase {
	private final JSONObject mJson;

	public Purchase(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() { return mJson.optString("productId"); }
	public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
	public JSONObject toJsonObject() { return mJson; }
}
