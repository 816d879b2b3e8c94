/*
 * Builds one GET URL per game event and hands it to a background worker that calls the log
 * service's track endpoint. init stores app, channel, endpoint and project in static fields that
 * every later send reads, so it has to run before any event. Each public event method passes its
 * own name/value pairs to send. send fixes the common fields on the caller's thread, and the
 * worker builds and sends the request.
 */
package com.almevia.jedidata;

import android.app.Activity;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Sends game events to Aliyun Log Service through its web tracking API, off the main thread and in call order.
public class JediData {
	private static final String TAG = "JediData";
	private static final String LOGSTORE = "game-events";
	/**
	 * There is only one worker, so a slow or hanging request delays every event queued after it.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	private static String sAppId, sChannelId, sEndpoint, sProject, sPushId;

	public static void init(Activity activity, String appId, String channelId, String endpoint, String project){
		sAppId = appId;
		sChannelId = channelId;
		sEndpoint = endpoint;
		sProject = project;
	}

	public static void setPushId(String pushId){
		sPushId = pushId;
	}

	public static void JediDataPlatformLogin(String accountId){
		send("PlatformLogin", "accountId", accountId);
	}

	public static void JediDataCreateRole(String accountId, String serverId, String roleId, String level){
		send("CreateRole", "accountId", accountId, "serverId", serverId, "roleId", roleId, "level", level);
	}

	public static void JediDataEnterGame(String accountId, String serverId, String roleId, String level, String vipLevel){
		send("EnterGame", "accountId", accountId, "serverId", serverId, "roleId", roleId, "level", level,
				"vipLevel", vipLevel);
	}

	public static void JediDataUpdateLevel(String accountId, String serverId, String roleId, String level){
		send("UpdateLevel", "accountId", accountId, "serverId", serverId, "roleId", roleId, "level", level);
	}

	// fields holds the event's own names and values, alternating.
	private static void send(String event, final String... fields){
		// These values are captured here rather than inside run(). An event therefore keeps the
		// push id that was set when it was sent, even if setPushId changes it while the request
		// waits in the queue.
		final String[] common = {"event", event, "appId", sAppId, "channelId", sChannelId, "pushId", sPushId};
		final String base = "http://" + sProject + "." + sEndpoint + "/logstores/" + LOGSTORE + "/track?APIVersion=0.6.0";
		sExecutor.execute(new Runnable() {
			public void run() {
				try {
					StringBuilder url = new StringBuilder(base);
					append(url, common);
					append(url, fields);
					HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					// Calling getResponseCode is what sends the request. The response body is
					// never read.
					int code = conn.getResponseCode();
					conn.disconnect();
					if (code != HttpURLConnection.HTTP_OK) {
						Log.e(TAG, "log service answered " + code);
					}
				} catch (Exception e) {
					// Any failure, such as a refused connection or a bad URL, is only logged. The
					// event is lost and is not retried.
					Log.e(TAG, "log not sent", e);
				}
			}
		});
	}

	private static void append(StringBuilder url, String[] fields) throws Exception {
		// fields must hold an even count. An odd count throws ArrayIndexOutOfBoundsException,
		// which run() catches and logs, so nothing is sent for that event.
		for (int i = 0; i < fields.length; i += 2) {
			// A null value becomes empty, so pushId before setPushId gives &pushId=. Names are
			// appended as they are, and only values are encoded; "push 9&x" becomes push+9%26x.
			String value = fields[i + 1] == null ? "" : fields[i + 1];
			url.append('&').append(fields[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
	}
}
