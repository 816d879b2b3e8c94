package com.almevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.almevia.stubs.StandInServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private StandInServer server;
	private Activity activity;
	/**
	 * Holds each pay end as "code msg"; code 1 with msg gems gives "1 gems".
	 */
	private final List<String> payEnds = new ArrayList<String>();

	@Before
	public void launch() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back through getPort().
		server = new StandInServer(0);
		proxyTo(server.getPort());
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// PlatformHelper is one per process, so each test's registration replaces the callback
		// left by the previous test.
		PlatformHelper.getsInstance().setPayEndCallback((code, msg) -> payEnds.add(code + " " + msg));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void manifestLaunchesAppActivity() {
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.almevia");
		assertEquals(AppActivity.class.getName(), launcher.getComponent().getClassName());
	}

	@Test
	public void paidPurchaseIsApprovedConsumedAndReported() {
		GooglePlayHelper.getInstance().doPay("order-1", "gems", "Gems");
		answerBuyScreen(Activity.RESULT_OK, purchase("order-1", "gems", 0));
		waitFor(() -> !payEnds.isEmpty());
		assertEquals(Arrays.asList("1 gems"), payEnds);
		assertEquals("order-1", server.purchases.get(0).optString("developerPayload"));
	}

	@Test
	public void canceledBuyScreenReportsFail() {
		GooglePlayHelper.getInstance().doPay("order-2", "gems", "Gems");
		answerBuyScreen(Activity.RESULT_CANCELED, null);
		// This is checked without waitFor, because the test expects the canceled result to be
		// reported while receiveResult runs.
		assertEquals(Arrays.asList("0 fail"), payEnds);
		assertTrue(server.purchases.isEmpty());
	}

	@Test
	public void ownedPurchaseIsRecoveredAfterNetworkFailure() throws Exception {
		// Binding a socket and closing it leaves a port with nothing listening, so requests sent
		// through the proxy are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxyTo(closed.getLocalPort());
		}
		GooglePlayHelper.getInstance().doPay("order-3", "sword", "Sword");
		answerBuyScreen(Activity.RESULT_OK, purchase("order-3", "sword", 0));
		waitFor(() -> ShadowToast.showedToast("network connect error!"));
		assertTrue(payEnds.isEmpty());

		proxyTo(server.getPort());
		// The sword from order-3 is still owned and unconsumed. The test expects this pay to
		// finish with order-3's payload and without a new buy screen.
		GooglePlayHelper.getInstance().doPay("order-4", "sword", "Sword");
		waitFor(() -> !payEnds.isEmpty());
		assertEquals(Arrays.asList("1 sword"), payEnds);
		assertEquals("order-3", server.purchases.get(0).optString("developerPayload"));
	}

	@Test
	public void unapprovedPurchaseIsNotConsumed() {
		GooglePlayHelper.getInstance().doPay("order-5", "shield", "Shield");
		answerBuyScreen(Activity.RESULT_OK, purchase("order-5", "shield", 2));
		// The dialog is hidden only after the pay server's answer was handled.
		waitFor(() -> !server.purchases.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(payEnds.isEmpty());
	}

	@Test
	public void gameEventsAreLogged() {
		JediDataHelper jedi = JediDataHelper.getsInstance();
		// The space and & check that the value is URL-encoded on the way out and decoded intact by
		// the server.
		jedi.setPushId("push 9&x");
		jedi.PlatformLoginSuccess("acc");
		jedi.createRole("acc", "s1", "r1", 1);
		jedi.enterGame("acc", "s1", "r1", 5, "v0");
		// The test expects that a repeated EnterGame at the same level (5) or at a lower level (3)
		// sends nothing. A higher level for the same role (6) sends UpdateLevel, and a new role
		// (r2) sends EnterGame.
		jedi.enterGame("acc", "s1", "r1", 5, "v0");
		jedi.enterGame("acc", "s1", "r1", 3, "v0");
		jedi.enterGame("acc", "s1", "r1", 6, "v0");
		jedi.enterGame("acc", "s1", "r2", 2, "v1");
		jedi.roleUpdate("acc", "s1", "r2", 4);
		waitFor(() -> server.logs.size() >= 6);
		assertEquals(Arrays.asList(log("PlatformLogin", ""),
				log("CreateRole", ", serverId=s1, roleId=r1, level=1"),
				log("EnterGame", ", serverId=s1, roleId=r1, level=5, vipLevel=v0"),
				log("UpdateLevel", ", serverId=s1, roleId=r1, level=6"),
				log("EnterGame", ", serverId=s1, roleId=r2, level=2, vipLevel=v1"),
				log("UpdateLevel", ", serverId=s1, roleId=r2, level=4")).toString(), server.logs.toString());
	}

	private static String log(String event, String fields) {
		// Key order follows the query string: APIVersion from the base URL, then event, appId,
		// channelId and pushId, then the event's own fields, as the server's LinkedHashMap keeps
		// them.
		return "{APIVersion=0.6.0, event=" + event + ", appId=YOUR_APP_ID, channelId=googleplay, pushId=push 9&x, "
				+ "accountId=acc" + fields + "}";
	}

	private static void proxyTo(int port) {
		// HttpURLConnection reads these properties for http URLs, so both pay and log requests go
		// to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static Intent purchase(String orderId, String sku, int purchaseState) {
		// For example, purchase("order-1", "gems", 0) gives
		// {"orderId":"GPA.order-1","productId":"gems","purchaseState":0,"developerPayload":"order-1"}.
		return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA." + orderId + "\",\"productId\":\"" + sku
				+ "\",\"purchaseState\":" + purchaseState + ",\"developerPayload\":\"" + orderId + "\"}");
	}

	private void answerBuyScreen(int resultCode, Intent data) {
		Intent buyScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(buyScreen, resultCode, data);
	}

	private static void waitFor(BooleanSupplier condition) {
		// The loop runs at most 500 rounds of 10 ms, about five seconds. Each round idles the main
		// looper so that posted UI work and callbacks run before the condition is checked again.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
