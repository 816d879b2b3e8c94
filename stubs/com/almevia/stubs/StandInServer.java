// Stand-in for the game's pay server and for Aliyun Log Service's web tracking, neither reachable here.
// Runs and tests reach it with the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=getPort().
package com.almevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
	// Each log's parameters, and each purchase the pay server was sent, in the order they arrived.
	public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<JSONObject> purchases = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final HttpServer mServer;

	public StandInServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() { return mServer.getAddress().getPort(); }

	public void stop() { mServer.stop(0); }

	private void handle(HttpExchange exchange) throws IOException {
		String answer = "";
		if ("POST".equals(exchange.getRequestMethod())) {
			answer = pay(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else if (exchange.getRequestURI().getPath().matches("/logstores/[^/]+/track")) {
			Map<String, String> log = parse(exchange.getRequestURI().getRawQuery());
			logs.add(log);
			System.out.println("log service: " + log);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
	}

	// Approves (orderState 1) each purchase whose purchaseState is 0 (purchased); others get orderState 0.
	private String pay(String form) {
		try {
			JSONArray sent = new JSONArray(parse(form).get("json"));
			JSONArray data = new JSONArray();
			for (int i = 0; i < sent.length(); i++) {
				JSONObject purchase = sent.getJSONObject(i);
				purchases.add(purchase);
				data.put(new JSONObject().put("orderId", purchase.optString("orderId"))
						.put("orderState", purchase.optInt("purchaseState", -1) == 0 ? 1 : 0)
						.put("developerPayload", purchase.optString("developerPayload")));
			}
			return new JSONObject().put("code", 1).put("data", data).toString();
		} catch (Exception e) {
			return "{\"code\":0,\"msg\":\"no readable json field\"}";
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}
}
