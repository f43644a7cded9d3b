/*
 * Prints the reports of one simulated game session. It calls the public WKData and WKDataExt
 * methods in order and advances the main looper clock between them, so page and payment durations
 * get values. It asserts nothing; the output shows how the calls merge into events with their
 * times and du.
 */
package com.zennora.openapi.data;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltaria.common.HostApp;
import com.weltaria.common.UserApp;
import com.weltaria.stub.StatsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * Runs the library as a game would, against the stats server's stand-in, and prints what the
 * server received: mvn -B test -Dtest=WKDataExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserApp.class)
public class WKDataExample {

	@Test
	public void playOneSession() throws Exception {
		try (HostApp host = new HostApp()) {
			WKData.setAppDeviceId("player-42");
			WKDataExt.onProfileSignIn("guest", "user-7");
			WKData.onPageStart("menu");
			// Idling the main looper moves SystemClock forward, so menu is timed at 2000 ms.
			play(2);
			WKData.onPageEnd("menu");
			WKData.onPageStart("battle");
			WKData.onEvent("level_start");
			WKData.onEvent("level_start", Collections.singletonMap("level", "3"));
			// The two properties go into the label sorted as boss, then level, with du 42000.
			WKData.onEvent("boss_fight", Map.of("boss", "dragon", "level", "3"), 42000);
			play(5);
			WKData.onPageEnd("battle");
			WKData.onPageEnd("shop"); // a mistake: never started, so nothing is reported
			WKDataExt.onPayStart("pay-1", 6.0, "USD", WKDataExt.PaySource.GooglePlay, 1);
			play(3);
			// pay-1 is reported with du 3000, the 3 s played since its onPayStart.
			WKDataExt.onPaySuccess("pay-1");
			WKDataExt.onPayStart("pay-2", 30.0, "USD", WKDataExt.PaySource.Paypal, 1);
			// Cancelled straight after its start, so its du is 0.
			WKDataExt.onPayCancel("pay-2");
			WKDataExt.onPurchase("sword", 2, 10.0);
			// Both purchases share one label, so they merge into times 3.
			WKDataExt.onPurchase("sword", 1, 10.0);
			WKDataExt.onUse("potion", 3);

			host.poll();
			for (StatsServer.Report report : host.server.reports()) {
				JsonObject request = report.json.deepCopy();
				// data is removed from a copy, so the request line shows only the app fields.
				request.remove("data");
				System.out.println("statVer " + report.statVer + ", request " + request);
				for (JsonElement element : report.json.getAsJsonArray("data")) {
					JsonObject event = element.getAsJsonObject();
					System.out.println("  " + event.get("event").getAsString() + " label=" + (event.has("label") ? event.get("label").getAsString() : "(none)")
							+ " times=" + event.get("times") + " du=" + event.get("du"));
				}
			}
		}
	}

	private static void play(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
