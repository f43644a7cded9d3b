/*
 * Stand-in for the maker's stats server, which cannot be had here: it serves
 * POST /EventStatServ/report.do on 127.0.0.1 as DBTStatisticsAgent calls it, reverses
 * EncryptUtil.DBT_DynamicEncrypt, reads the JSON report with Gson and keeps each report it
 * received for its caller to read. A readable report gets code 0; any other a non-zero code.
 * While refuseWith is not 0, it refuses each report with that code, as a failing server does.
 */
package com.weltaria.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weltaria.common.db.DBTStatisticsAgent;
import com.weltaria.common.utils.EncryptUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer implements AutoCloseable {

	/** One report as received: the form's statVer and the decoded JSON. */
	public static class Report {
		public final String statVer;
		public final JsonObject json;

		Report(String statVer, JsonObject json) {
			this.statVer = statVer;
			this.json = json;
		}
	}

	private final HttpServer server;
	private final List<Report> reports = new CopyOnWriteArrayList<Report>();
	public volatile int refuseWith;

	/** Listens on the given port of 127.0.0.1, or on a free one for port 0. */
	public StatsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(DBTStatisticsAgent.actionUrl, this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<Report> reports() {
		return reports;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String reply;
		try {
			Map<String, String> form = readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JsonObject json = JsonParser.parseString(decrypt(form.get("ENCODE_DATA"))).getAsJsonObject();
			if (refuseWith != 0) {
				reply = "{\"code\":" + refuseWith + ",\"msg\":\"refused\"}";
			} else {
				reports.add(new Report(form.get("statVer"), json));
				reply = "{\"code\":0,\"msg\":\"ok\"}";
			}
		} catch (RuntimeException e) {
			reply = "{\"code\":-1,\"msg\":\"unreadable report\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> readForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The key is the first KEY_LENGTH bytes; each byte after it is XORed with the key's. */
	private static String decrypt(String encoded) {
		byte[] data = Base64.getDecoder().decode(encoded);
		byte[] text = new byte[data.length - EncryptUtil.KEY_LENGTH];
		for (int i = 0; i < text.length; i++) {
			text[i] = (byte) (data[EncryptUtil.KEY_LENGTH + i] ^ data[i % EncryptUtil.KEY_LENGTH]);
		}
		return new String(text, StandardCharsets.UTF_8);
	}
}
