package com.weltaria.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.weltaria.common.db.DBTStatisticsAgent;
import com.weltaria.common.db.StatisticSQLiteHelper;
import com.weltaria.common.db.StatisticsBean;
import com.weltaria.common.db.StatisticsDao;
import com.weltaria.common.onlineconfig.DBTOnlineConfigAgent;
import com.weltaria.stub.StatsServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part, under Robolectric: the values its manifest would give, the stats server's
 * stand-in, a Volley queue whose rewriter sends all three server bases to the stand-in, and init.
 */
public class HostApp implements AutoCloseable {

	/**
	 * Every base the agent may choose, the debug one included. rewrite returns null for a URL
	 * outside them.
	 */
	private static final String[] BASES = { DBTStatisticsAgent.webUrlBase, DBTStatisticsAgent.webUrlBase_foreign,
			DBTStatisticsAgent.webUrlBase_bebug };

	public final UserApp app = (UserApp) RuntimeEnvironment.getApplication();
	public final PackageInfo packageInfo;
	public final StatsServer server = new StatsServer(0);
	/** The URLs that the agent asked for, before they were sent to the stand-in. */
	public final List<String> urls = new CopyOnWriteArrayList<String>();
	/** Put before the path of each request; a path the stand-in does not serve makes the upload fail. */
	public volatile String pathPrefix = "";
	public final ExecutorService pool = Executors.newSingleThreadExecutor();
	private final ExecutorService delivery = Executors.newSingleThreadExecutor();
	private final RequestQueue queue;
	private int polls;

	public HostApp() throws Exception {
		// Tests change this mutable package info later, for example the versionName and the
		// meta-data, and the agent reads the new values.
		packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		packageInfo.versionName = "1.0";
		packageInfo.applicationInfo.metaData = new Bundle();
		packageInfo.applicationInfo.metaData.putString("UMENG_APPKEY", "app-key");
		packageInfo.applicationInfo.metaData.putString("UMENG_CHANNEL", "channel");
		// A known poll period to begin with; tests set their own before polling.
		setOnlineParam("eventfreq", "60");
		// Responses go to the delivery executor, not to the main looper, which advances only when
		// a test idles it.
		queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(this::rewrite)), 1,
				new ExecutorDelivery(delivery));
		queue.start();
		DBTStatisticsAgent.init(app, queue, pool);
	}

	private String rewrite(String url) {
		urls.add(url);
		for (String base : BASES) {
			if (url.startsWith(base)) {
				return server.url() + pathPrefix + url.substring(base.length());
			}
		}
		return null;
	}

	public void setOnlineParam(String key, String value) {
		app.getSharedPreferences(DBTOnlineConfigAgent.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value)
				.commit();
	}

	/**
	 * Runs one poll and waits until it has ended. A poll runs 30 s after init; from the second on,
	 * init starts a new chain for it.
	 */
	public void poll() throws Exception {
		// The first poll uses the chain started by the constructor's init. Later polls stop the
		// old chain first, so two chains never run at once.
		if (polls++ > 0) {
			stopPolling();
			DBTStatisticsAgent.init(app, queue, pool);
		}
		// The end messages are counted before idling, so only a new one ends the wait.
		int ended = logged("等待下一次轮询");
		// Idling past FIRST_DELAY fires the poll. Its upload runs on other threads, so the wait
		// below is in real time.
		shadowOf(Looper.getMainLooper()).idleFor(DBTStatisticsAgent.FIRST_DELAY + 1000, TimeUnit.MILLISECONDS);
		// Twice TIME_OUT leaves room for a request that times out before the poll ends.
		long deadline = System.currentTimeMillis() + 2L * DBTStatisticsAgent.TIME_OUT;
		while (logged("等待下一次轮询") == ended) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no poll ended");
			}
			Thread.sleep(20);
		}
	}

	public int logged(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DBTStatisticsAgent.TAG)) {
			n += item.msg.contains(text) ? 1 : 0;
		}
		return n;
	}

	/** The event id with that label (null for none) in the reports that the stand-in received. */
	public JsonObject event(String id, String label) {
		for (StatsServer.Report report : server.reports()) {
			for (JsonElement element : report.json.getAsJsonArray("data")) {
				JsonObject event = element.getAsJsonObject();
				JsonElement eventLabel = event.get("label");
				if (event.get("event").getAsString().equals(id)
						&& Objects.equals(label, eventLabel == null ? null : eventLabel.getAsString())) {
					return event;
				}
			}
		}
		return null;
	}

	/** The rows of the SQLite store. */
	public List<StatisticsBean> rows() {
		// A second helper on the same file. CREATE TABLE IF NOT EXISTS leaves the agent's table as
		// it is.
		try (StatisticSQLiteHelper store = new StatisticSQLiteHelper(app, null)) {
			store.init(store.getWritableDatabase(), new StatisticsDao());
			return store.queryBuilder(DBTStatisticsAgent.STATUS_NEW, 1000);
		}
	}

	/** Stops the agent's polling chain, so that it cannot run into another test. */
	private void stopPolling() throws Exception {
		Field timer = DBTStatisticsAgent.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((ExecutorService) timer.get(DBTStatisticsAgent.instance())).shutdownNow();
	}

	@Override
	public void close() throws Exception {
		// New polls stop first; the static debug flag is reset for the next test before the queue,
		// server and threads are shut down.
		stopPolling();
		DBTStatisticsAgent.setDebug(false);
		queue.stop();
		server.close();
		pool.shutdownNow();
		delivery.shutdownNow();
	}
}
