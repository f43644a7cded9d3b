/*
 * Checks the JSON event that each WKData and WKDataExt call produces after one poll, matching
 * events by id and by the exact label string. Time is advanced with the main looper, so durations
 * come out as exact multiples of 1000 ms.
 */
package com.zennora.openapi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.weltaria.common.HostAppTestBase;
import com.weltaria.common.db.DBTStatisticsAgent;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

public class WKDataTest extends HostAppTestBase {

	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Fails with the id and label when no event matches; otherwise times and du must equal the
	 * merged totals.
	 */
	private void assertEvent(String id, String label, int times, long du) {
		JsonObject event = host.event(id, label);
		assertNotNull(id + " " + label, event);
		assertEquals(times, event.get("times").getAsInt());
		assertEquals(du, event.get("du").getAsLong());
	}

	@Test
	public void pagesAreTimedFromStartToEnd() throws Exception {
		WKData.onPageStart("menu");
		wait(2);
		WKData.onPageEnd("menu");
		// shop was never started, so no event may exist for it.
		WKData.onPageEnd("shop");
		host.poll();

		assertEvent("onPageEnd", "{\"page\":\"menu\"}", 1, 2000);
		assertNull(host.event("onPageEnd", "{\"page\":\"shop\"}"));
	}

	@Test
	public void customEventsCarryTheirPropertiesAndDuration() throws Exception {
		WKData.onEvent("quest");
		WKData.onEvent("quest", Map.of("step", "2", "id", "7"));
		// The same keys in another order give the same sorted label, so the two calls merge into
		// times 2, with du 500 from the only timed call.
		WKData.onEvent("quest", Map.of("id", "7", "step", "2"), 500);
		host.poll();

		// An event without a duration is reported with du 0.
		assertEvent("quest", null, 1, 0);
		assertEvent("quest", "{\"id\":\"7\",\"step\":\"2\"}", 2, 500);
	}

	@Test
	public void appDeviceIdIsReported() throws Exception {
		WKData.setAppDeviceId("device-9");
		host.poll();

		// The label is the raw id, not JSON.
		assertEvent("setAppDeviceId", "device-9", 1, 0);
	}

	@Test
	public void debugModeSwitchesToTheDebugServer() throws Exception {
		WKData.setDebugMode(true);
		WKData.onEvent("debug");
		host.poll();
		WKData.setDebugMode(false);
		WKData.onEvent("debug");
		host.poll();

		// urls keeps requests in order: the first poll went to the debug base and the second,
		// after debug was turned off, to the default base.
		assertEquals(DBTStatisticsAgent.webUrlBase_bebug + DBTStatisticsAgent.actionUrl, host.urls.get(0));
		assertEquals(DBTStatisticsAgent.webUrlBase + DBTStatisticsAgent.actionUrl, host.urls.get(1));
	}

	@Test
	public void registerSignInAndSignOffAreReported() throws Exception {
		WKDataExt.onRegister("invite", "friend");
		WKDataExt.onProfileSignIn("guest", "user-1");
		WKDataExt.onProfileSignOff();
		host.poll();

		assertEvent("onRegister", "{\"keyword\":\"friend\",\"type\":\"invite\"}", 1, 0);
		assertEvent("onProfileSignIn", "{\"loginMethod\":\"guest\",\"userId\":\"user-1\"}", 1, 0);
		assertEvent("onProfileSignOff", null, 1, 0);
	}

	@Test
	public void paymentsAreJoinedByPayId() throws Exception {
		// p1 starts at 0 s, p2 is cancelled at 1 s and p1 succeeds at 3 s, which gives du 1000 and
		// 3000.
		WKDataExt.onPayStart("p1", 6.0, "USD", WKDataExt.PaySource.GooglePlay, 2);
		WKDataExt.onPayStart("p2", 1.5, "EUR", WKDataExt.PaySource.Paypal, 1);
		wait(1);
		WKDataExt.onPayCancel("p2");
		wait(2);
		WKDataExt.onPaySuccess("p1");
		// p3 was never started, so it is reported with du 0.
		WKDataExt.onPayError("p3", "declined");
		host.poll();

		assertEvent("onPayStart",
				"{\"currency\":\"USD\",\"payId\":\"p1\",\"paySDKType\":\"2\",\"price\":\"6.0\",\"source\":\"1\"}", 1, 0);
		assertEvent("onPaySuccess", "{\"payId\":\"p1\"}", 1, 3000);
		assertEvent("onPayCancel", "{\"payId\":\"p2\"}", 1, 1000);
		assertEvent("onPayError", "{\"errorMsg\":\"declined\",\"payId\":\"p3\"}", 1, 0);
	}

	@Test
	public void virtualCurrencyAndItemsAreReported() throws Exception {
		WKDataExt.onCharge(100);
		WKDataExt.onReward(5, "login");
		WKDataExt.onPurchase("sword", 2, 10.0);
		WKDataExt.onPurchase("sword", 1, 10.0);
		WKDataExt.onUse("potion", 3);
		host.poll();

		// Amounts are doubles turned into text, so 100 becomes "100.0".
		assertEvent("onCharge", "{\"amount\":\"100.0\"}", 1, 0);
		assertEvent("onReward", "{\"amount\":\"5.0\",\"reason\":\"login\"}", 1, 0);
		// The item counts add up, 2 + 1 = 3, under one label that keeps the unit price.
		assertEvent("onPurchase", "{\"item\":\"sword\",\"price\":\"10.0\"}", 3, 0);
		assertEvent("onUse", "{\"item\":\"potion\"}", 3, 0);
	}
}
