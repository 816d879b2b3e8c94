/*
 * Process-wide holder through which the game registers one callback to hear how a payment ended.
 * PlatformOnPayEnd forwards the code and message to it, and a later setPayEndCallback replaces the
 * earlier callback.
 */
package com.almevia;

public class PlatformHelper {
	private static PlatformHelper sInstance = new PlatformHelper();

	// Set by the game to learn how a payment ended.
	public interface PayEndCallback {
		void onPayEnd(int code, String msg);
	}

	private PayEndCallback mPayEndCallback = null;

	public static PlatformHelper getsInstance()
	{
		return sInstance;
	}

	public void setPayEndCallback(PayEndCallback callback){
		mPayEndCallback = callback;
	}

	public void PlatformOnPayEnd(int code, String msg){
		// With no callback registered, the result is dropped and not queued for later.
		if(mPayEndCallback != null){
			mPayEndCallback.onPayEnd(code, msg);
		}
	}
}
