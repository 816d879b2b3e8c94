/*
 * Drives an in-app purchase through Google Play billing and a game server. doPay sets up IabHelper
 * once and then launches the purchase flow, and onActivityResult must be forwarded here so that
 * flow can finish. A successful purchase, or the inventory queried after failure response 7, is
 * posted as JSON to the callback URL on a background thread. The server's reply picks which held
 * purchases to consume, and each successful consume reports its SKU through PlatformHelper.
 * mPurchaseList is shared state: it is set by the purchase or inventory step and read by the
 * server reply that matches against it.
 */
package com.almevia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.googleplay.iab.util.IabHelper;
import com.googleplay.iab.util.IabResult;
import com.googleplay.iab.util.Inventory;
import com.googleplay.iab.util.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayHelper {
	/**
	 * Set by the most recent constructor call, so getInstance returns null until a helper is built
	 * and the newest helper after that.
	 */
	private static GooglePlayHelper sInstance;

	/**
	 * Null until doPay creates it, and set back to null when setup fails so the next doPay retries
	 * setup; queryInventory and the inventory listener treat null as nothing to do.
	 */
	private IabHelper mHelper = null;
	/**
	 * Purchases that the server reply is matched against by developer payload; each new purchase
	 * or inventory query replaces the list.
	 */
	private List<Purchase> mPurchaseList;
	private Activity mAppActivity;//主activity
	private String mUrlCallback = null;
	private String TAG = "google play helper";
	/**
	 * Created lazily on the UI thread and then reused for every request.
	 */
	private ProgressDialog m_pDialog = null;
	
	public GooglePlayHelper(Activity activity, String URL_PAY_CALLBACK){
		mAppActivity = activity;
		mUrlCallback = URL_PAY_CALLBACK;
		sInstance = this;
	}

	//发送购买数据到服务器的回调接口
	interface HttpPostCallback {
		void onSuccess(String result);
		void onError(String result);
	}

	//发送购买数据到服务器
	private void sendPurchaseToServer(JSONArray purchaseAr, HttpPostCallback callback){
		// Shown before the thread starts and hidden in finally, so it clears on success, on an
		// HTTP error and on an exception alike.
		showProgressDialog();
		new Thread(){
			public void run(){
				try {
					StringBuilder buf = new StringBuilder();
					// The body is form-encoded as a single json field holding the URL-encoded
					// array, for example [{...}] becomes json=%5B%7B...
					buf.append("json=").append(URLEncoder.encode(purchaseAr.toString(), "UTF-8"));
					URL url = new URL(mUrlCallback);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					// This setting is required because we are writing with the connection
					conn.setDoOutput(true);
					//Writes out the string to the underlying output stream
					OutputStream out = conn.getOutputStream();
					out.write(buf.toString().getBytes("UTF-8"));
					int responseCode = conn.getResponseCode();
					// Both callbacks run on this background thread, not the UI thread; only HTTP
					// 200 reads the response body.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						String jsonString = readInputStream(conn.getInputStream(), "UTF-8");
						callback.onSuccess(jsonString);
					}else {
						callback.onError(String.format("http status code:%d", responseCode));
					}
				}catch(Exception e){
					// Any failure, including a bad URL or an encoding error, shows a toast and
					// still reaches onError with the exception message.
					e.printStackTrace();
					showToast("network connect error!");
					callback.onError(String.format("%s", e.getMessage()));
				}finally {
					hideProgressDialog();
				}
			}
		}.start();
	}

	private static String readInputStream(InputStream inputStream,
											String encode) throws IOException {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		// Copies in 1024-byte chunks until read returns -1, then decodes all bytes at once, so a
		// multibyte character split across two chunks stays intact.
		while ((len = inputStream.read(data)) != -1) {
			outputStream.write(data, 0, len);
		}
		String jsonString = new String(outputStream.toByteArray(), encode);
		inputStream.close();

		return jsonString;

	}


	private static void showAlert(final Activity activity, final String msg){
		activity.runOnUiThread(new Runnable(){
			public void run(){
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	private void showProgressDialog() {
		mAppActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (m_pDialog == null) {
					m_pDialog = new ProgressDialog(mAppActivity);
					m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_pDialog.setMessage("in buying...");
					m_pDialog.setIndeterminate(false);
					m_pDialog.setCancelable(false);
				}
				m_pDialog.show();
			}
		});
	}

	private void hideProgressDialog() {
		mAppActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Guards against a hide that runs before any show has created the dialog.
				if (m_pDialog != null) {
					m_pDialog.hide();
				}
			}
		});
	}

	public static GooglePlayHelper getInstance() {
		return sInstance;
	}

	public void doPay(final String orderId, final String sku, final String productName){
		//helper不存在时先创建并setup,成功后再发起购买
		if (mHelper == null){
			mHelper = new IabHelper(mAppActivity);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// Setup finishes asynchronously, so the purchase is launched only from this
					// callback.
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						showToast("Problem setting up in-app billing: " + result);
						mHelper = null;
						// A setup failure ends the payment with code 0.
						PlatformHelper.getsInstance().PlatformOnPayEnd(0, "fail");
					} else {
						_doPay(orderId, sku, productName);
					}
				}
			});
		}else{
			//已经setup过的情况
			mHelper.flagEndAsync();
			// The preceding flagEndAsync clears the helper's in-progress flag so this launch is
			// not refused because an earlier operation never finished.
			_doPay(orderId, sku, productName);
		}
	}

	public void _doPay(String orderId, String sku, String productName){
		// orderId goes in as the developer payload, which the server later echoes back to pick
		// purchases; 10001 is the request code that onActivityResult must forward.
		mHelper.launchPurchaseFlow(mAppActivity, sku, 10001,
				mPurchaseFinishedListener, orderId);
	}

	//支付完毕回调接口
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
										  Purchase purchase) {
			Log.d(TAG, "===================" + result.getResponse() + result.getMessage());
			if (result.isFailure()) {
				// Response 7 goes to an inventory query instead of reporting failure, so a
				// purchase that is already held can still be verified and consumed.
				if(result.getResponse() == 7){
					//查询下,可能是失败了,因为本地已经有了库存了
					queryInventory();
				}else {
					switch (result.getResponse()){
						case 1:
						case 3:
						case 5:
							break;
						default:
							String errMsg = "purchase error code:" + result.getResponse();
							break;
					}
					// Every failure response other than 7 ends here with code 0, whichever case
					// the switch matched.
					PlatformHelper.getsInstance().PlatformOnPayEnd(0, "fail");
				}
			} else {
				// A fresh single-item list, so the server reply can match only this purchase.
				mPurchaseList = new ArrayList<Purchase>();
				mPurchaseList.add(purchase);
				JSONArray jsonAr = new JSONArray();
				JSONObject ob = purchase.toJsonObject();
				jsonAr.put(ob);
				sendPurchaseToServer(jsonAr, mPurchaseSendServerBack);
			}
		}
	};

	//从服务器返回的已购买数据，开始消耗的回调
	HttpPostCallback mPurchaseSendServerBack = new HttpPostCallback() {
		@Override
		public void onSuccess(String result) {
			try {
				JSONObject info = new JSONObject(result);
				// Code 0 means msg carries an error to show; any other code means data carries an
				// array of orders.
				int code = info.getInt("code");
				if (code == 0) {
					// 返回的错误信息，显示在界面上
					String msg = info.getString("msg");
					showToast(msg);
				} else {
					// 返回购买成功的订单信息
					JSONArray data = info.getJSONArray("data");
					int len = data.length();
					List<Purchase> purchases = new ArrayList<Purchase>();
					for (int i = 0; i < len; i++){
						JSONObject ob = data.getJSONObject(i);
						String orderId = ob.getString("orderId");
						int orderState = ob.getInt("orderState");
						String developerPayload = ob.getString("developerPayload");
						// Keeps held purchases whose payload equals the order's payload, but only
						// for order states 1 and 1002; a purchase can be added once for each order
						// that matches it.
						if(orderState == 1 || orderState == 1002){ //Order Id、Order State、Developer Payload
							for(Purchase purchase: mPurchaseList){
								if(purchase.getDeveloperPayload().equals(developerPayload)){
									purchases.add(purchase);
								}
							}
						}
					}
					// When nothing matches, nothing is consumed and no pay end is reported.
					if(purchases.size() > 0) {
						// 消耗校验通过的商品，消耗成功后再通知游戏
						consumePurchase(purchases);
					}
				}
			} catch (JSONException e) {
				// A reply that is not the expected JSON is only logged, with no toast and no pay
				// end.
				e.printStackTrace();
			}
		}

		@Override
		public void onError(String result) {
			// 显示错误信息「result」
			showToast(result);
		}
	};

	//没消耗的订单进行消耗
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener(){
		public void onConsumeMultiFinished(List<Purchase> purchases,
										   List<IabResult> results){
			// Results are read at the same index as purchases; only successful consumes report
			// their SKU, and failures are silent.
			int count  = purchases.size();
			for(int i=0; i<count; i++){
				if(results.get(i).isSuccess()){
					PlatformHelper.getsInstance().PlatformOnPayEnd(1, purchases.get(i).getSku());
				}
			}
		}
	};

	private void showToast(final String msg){
		mAppActivity.runOnUiThread(new Runnable(){
			public void run(){
				Toast.makeText(mAppActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Before the first doPay there is no helper, so the result is dropped.
		if(mHelper != null){
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	//更新当前库存状态，查找满足条件的订单
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;
			// Is it a failure?
			if (result.isFailure()) {
				showToast("Failed to query inventory: " + result);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");

			int countPurchase = inventory.getPurchaseCount();
			// With no held purchases the query ends quietly, without any server call.
			if (countPurchase > 0){
				// 找到满足条件的购买订单数据
				mPurchaseList = inventory.getAllPurchases();

				// 把这些数据发给服务器再做验证
				sendPurchaseToServer(inventory.getAllPurchaseJsonArray(),
						mPurchaseSendServerBack);
			}

		}
	};

	// 查询当前库存
	public void queryInventory() {
		// The query starts on the UI thread, and the null check runs there too, so a reset between
		// posting and running is seen.
		mAppActivity.runOnUiThread(new Runnable(){
			public void run(){
				if (mHelper != null)
					mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// 消耗购买数据
	private void consumePurchase(final List<Purchase> consumePurchases) {
		if (mPurchaseList != null) {
			mAppActivity.runOnUiThread(new Runnable( ) {
				@Override
				public void run() {
					try {
						// Results arrive in mConsumeMultiFinishedListener, which reports each SKU
						// that was consumed.
						mHelper.consumeAsync(consumePurchases,
								mConsumeMultiFinishedListener);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	//消耗成功的回调接口
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){
		public void onConsumeFinished(Purchase purchase,
				IabResult result) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				// 通知游戏支付完成
				showToast("pay finished!");
				PlatformHelper.getsInstance().PlatformOnPayEnd(1, purchase.getSku());

			}
			else {
				showToast("Error while consuming: " + result);
			}
		}
	};
}
