/*
 * Tests DBTStatisticsAgent end to end under Robolectric. Events are recorded through its static
 * calls, HostApp.poll drives one timed upload against the local StatsServer, and the assertions
 * read the received JSON reports, the SQLite rows left behind and the URLs that were requested.
 * Each test starts from a fresh HostApp, so counts and reports begin empty.
 */
package com.weltaria.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltaria.common.HostAppTestBase;
import com.weltaria.stub.StatsServer;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DBTStatisticsAgentTest extends HostAppTestBase {

	@Test
	public void countsAndDurationsAddUpPerEventAndLabel() throws Exception {
		// Expected merges: open with no label gets 1 + 2 = 3, open with shop gets 3, and load gets
		// two counts with durations 100 + 50 = 150.
		DBTStatisticsAgent.onEvent("open");
		DBTStatisticsAgent.onEvent("open", 2);
		DBTStatisticsAgent.onEvent("open", "shop", 3);
		DBTStatisticsAgent.onEventDuration("load", 100);
		DBTStatisticsAgent.onEventDuration("load", 50);
		host.poll();

		assertEquals(3, host.event("open", null).get("times").getAsInt());
		assertEquals(3, host.event("open", "shop").get("times").getAsInt());
		JsonObject load = host.event("load", null);
		assertEquals(2, load.get("times").getAsInt());
		assertEquals(150, load.get("du").getAsLong());
	}

	@Test
	public void pollingStarts30sAfterInitEveryEventfreqMinutes() throws Exception {
		host.setOnlineParam("eventfreq", "5");
		// 29 s is just before the first poll at 30 s, so no poll may have started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(0, host.logged("子线程轮询开始"));
		host.poll();
		// An eventfreq of 5 minutes is logged as 5 × 60000 = 300000 ms.
		assertEquals(1, host.logged("频率：300000"));

		host.setOnlineParam("eventfreq", "soon");
		host.poll();
		host.setOnlineParam("eventfreq", "");
		host.poll();
		// A non-number and an empty value both fall back to 180000 ms, which is three minutes, so
		// that frequency is logged twice.
		assertEquals(2, host.logged("频率：180000"));
	}

	@Test
	public void uploadPostsOneBatchWithAppFieldsAndDeletesItsRows() throws Exception {
		DBTStatisticsAgent.onEvent("start", "level1");
		host.poll();

		assertEquals(1, host.server.reports().size());
		StatsServer.Report report = host.server.reports().get(0);
		assertEquals("2.0", report.statVer);
		JsonObject json = report.json;
		assertEquals("app-key", json.get("appId").getAsString());
		assertEquals(host.app.getPackageName(), json.get("pkg").getAsString());
		assertEquals("channel", json.get("chnl").getAsString());
		assertEquals("1", json.get("devType").getAsString());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), json.get("osVer").getAsString());
		assertEquals("1.0", json.get("appVer").getAsString());
		JsonObject event = host.event("start", "level1");
		// The request uuid is also stamped on each uploaded event as its upid, which ties a batch
		// to its rows.
		assertEquals(json.get("uuid").getAsString(), event.get("upid").getAsString());
		// A successful upload deletes its rows, so the next poll has nothing to send and the
		// report count stays at 1.
		assertTrue(host.rows().isEmpty());

		host.poll();
		assertEquals(1, host.server.reports().size());
	}

	@Test
	public void failedUploadKeepsRowsAndIsResentUnderTheSameUpid() throws Exception {
		// First attempt: the path is not served, so nothing arrives, and the row must survive with
		// an upid already assigned.
		host.pathPrefix = "/missing";
		DBTStatisticsAgent.onEvent("retry");
		host.poll();
		assertTrue(host.server.reports().isEmpty());
		List<StatisticsBean> rows = host.rows();
		assertEquals(1, rows.size());
		String upid = rows.get(0).getUpid();
		assertNotNull(upid);

		host.pathPrefix = "";
		// Second attempt: the request reaches the server but gets HTTP 500, and the row keeps the
		// upid from the first try.
		host.server.refuseWith = 500;
		host.poll();
		assertEquals(upid, host.rows().get(0).getUpid());

		host.server.refuseWith = 0;
		host.poll();
		// Third attempt: it succeeds, the report's uuid is the upid fixed on the first try, and
		// the event's uuid is the row's own uuid.
		assertEquals(upid, host.server.reports().get(0).json.get("uuid").getAsString());
		assertEquals(rows.get(0).getUuid(), host.event("retry", null).get("uuid").getAsString());
		assertTrue(host.rows().isEmpty());
	}

	@Test
	public void offlineSavesTheCacheAndEvery11thEventAfterAPollWritesIt() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) host.app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network the poll sends no request and writes the in-memory count to SQLite
		// instead.
		shadowOf(connectivity).clearAllNetworks();
		DBTStatisticsAgent.onEvent("offline");
		host.poll();
		assertTrue(host.urls.isEmpty());
		assertEquals("offline", host.rows().get(0).getEvent());

		for (int i = 0; i < 10; i++) {
			DBTStatisticsAgent.onEvent("tap");
		}
		// The pool has one thread and runs its tasks in order, so waiting on an empty task means
		// all earlier work has finished.
		host.pool.submit(() -> {}).get();
		// The ten taps after the poll are only counted in memory, so the store still holds just
		// the offline row.
		assertEquals(1, host.rows().size());
		DBTStatisticsAgent.onEvent("tap");
		host.pool.submit(() -> {}).get();
		StatisticsBean tap = host.rows().stream().filter(row -> row.getEvent().equals("tap")).findFirst().get();
		// The 11th tap triggers the write, and the row carries all 11 counts.
		assertEquals(Integer.valueOf(11), tap.getTimes());
	}

	@Test
	public void olderAppVersionsGoFirstOneVersionPerRequest() throws Exception {
		// Changing versionName between events yields three app versions. Three polls send one
		// version per request, with the current 2.0 last and 1.0 and 1.1 before it in either
		// order.
		DBTStatisticsAgent.onEvent("v1");
		host.packageInfo.versionName = "1.1";
		DBTStatisticsAgent.onEvent("v11");
		host.packageInfo.versionName = "2.0";
		DBTStatisticsAgent.onEvent("v2");
		host.poll();
		host.poll();
		host.poll();

		List<String> appVers = new ArrayList<String>();
		for (StatsServer.Report report : host.server.reports()) {
			String appVer = report.json.get("appVer").getAsString();
			appVers.add(appVer);
			for (JsonElement event : report.json.getAsJsonArray("data")) {
				// Every event in a report must have the report's appVer, so versions never mix
				// within one batch.
				assertEquals(appVer, event.getAsJsonObject().get("ver").getAsString());
			}
		}
		assertEquals(3, appVers.size());
		assertEquals("2.0", appVers.get(2));
		assertTrue(appVers.containsAll(List.of("1.0", "1.1")));
	}

	@Test
	public void serverIsDebugThenForeignForAppLocation1ElseDefault() throws Exception {
		// Debug mode wins. Otherwise AppLocation 1 picks the foreign base and 0 the default, and a
		// debuggable app also selects the debug base.
		DBTStatisticsAgent.setDebug(true);
		assertEquals(DBTStatisticsAgent.webUrlBase_bebug, baseOfNextUpload());
		DBTStatisticsAgent.setDebug(false);
		host.packageInfo.applicationInfo.metaData.putInt("AppLocation", 1);
		assertEquals(DBTStatisticsAgent.webUrlBase_foreign, baseOfNextUpload());
		host.packageInfo.applicationInfo.metaData.putInt("AppLocation", 0);
		assertEquals(DBTStatisticsAgent.webUrlBase, baseOfNextUpload());
		host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertEquals(DBTStatisticsAgent.webUrlBase_bebug, baseOfNextUpload());
	}

	private String baseOfNextUpload() throws Exception {
		DBTStatisticsAgent.onEvent("where");
		host.poll();
		// Removing the action path from the last requested URL leaves the server base that was
		// chosen.
		return host.urls.get(host.urls.size() - 1).replace(DBTStatisticsAgent.actionUrl, "");
	}
}
