/*
 * Launcher activity that creates the Google Play payment helper with the pay server's callback URL
 * and starts event logging for the googleplay channel. It then passes every activity result to
 * that helper so the answer from the buy screen reaches it.
 */
package com.almevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppActivity extends Activity {
	// Placeholder for the game's pay server, in the spirit of JediDataHelper's "YOUR_APP_ID".
	public static final String URL_PAY_CALLBACK = "http://pay.example.com/googleplay/callback";
	public static final String CHANNEL_ID = "googleplay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GooglePlayHelper(this, URL_PAY_CALLBACK);
		JediDataHelper.getsInstance().init(this, CHANNEL_ID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Called after super for every result, including canceled ones. The billing flow decides
		// which request codes are its own.
		GooglePlayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
