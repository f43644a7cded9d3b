/*
 * A static facade that maps each analytics call to DBTStatisticsAgent.onEvent or onEventDuration,
 * using the call name as the event id and a label built from key/value pairs. Page and payment
 * timings are kept in two concurrent maps keyed by class name and payId. A start call records
 * SystemClock.elapsedRealtime, and the matching end call removes that entry and reports the
 * difference in milliseconds. Purchases and uses pass their item count as the event count instead
 * of as a label field.
 */
package com.zennora.analytics;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.weltaria.common.db.DBTStatisticsAgent;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns each WKData and WKDataExt call into a DBTStatisticsAgent event, so that it is counted, kept
 * and uploaded by the agent. The label of an event is its properties as JSON, sorted by key.
 */
public class WkAnalyticsAgent {

	/**
	 * Start times by page name. A second onPageStart for the same name overwrites the first, so
	 * only the latest start is timed.
	 */
	private static final Map<String, Long> pageStarts = new ConcurrentHashMap<String, Long>();
	/**
	 * Start times by payId. The first outcome call removes the entry, so a later outcome for the
	 * same payId is reported with du -1, which means no duration.
	 */
	private static final Map<String, Long> payStarts = new ConcurrentHashMap<String, Long>();
	private static final Gson gson = new Gson();

	/**
	 * du < 0 reports the event with no duration.
	 */
	public static void onEvent(String eventKey, Map<String, String> properties, long du) {
		String label = label(properties);
		// A du of 0 still takes the duration path, so an instant outcome is reported with du 0.
		if (du < 0) {
			DBTStatisticsAgent.onEvent(eventKey, label);
		} else {
			DBTStatisticsAgent.onEventDuration(eventKey, label, du);
		}
	}

	public static void onPageStart(String className) {
		pageStarts.put(className, SystemClock.elapsedRealtime());
	}

	/**
	 * Reports nothing for a page that was never started.
	 */
	public static void onPageEnd(String className) {
		Long start = pageStarts.remove(className);
		if (start != null) {
			// Example: a page started at 10000 ms and ended at 12000 ms is reported with du 2000
			// and the label {"page":"menu"}.
			report("onPageEnd", SystemClock.elapsedRealtime() - start, "page", className);
		}
	}

	public static void setAppDeviceId(String deviceID) {
		// The id itself is the label, not JSON, so each distinct id is counted separately.
		DBTStatisticsAgent.onEvent("setAppDeviceId", deviceID);
	}

	public static void setDebugMode(boolean isDebug) {
		DBTStatisticsAgent.setDebug(isDebug);
	}

	public static void onRegister(String type, String keyword) {
		report("onRegister", -1, "type", type, "keyword", keyword);
	}

	public static void onProfileSignIn(String loginMethod, String userId) {
		report("onProfileSignIn", -1, "loginMethod", loginMethod, "userId", userId);
	}

	public static void onProfileSignOff() {
		report("onProfileSignOff", -1);
	}

	public static void onPayStart(String payId, double price, String currency, int source, int paySDKType) {
		payStarts.put(payId, SystemClock.elapsedRealtime());
		// Numbers are turned into text, so a price of 6.0 appears in the label as "6.0".
		report("onPayStart", -1, "payId", payId, "price", String.valueOf(price), "currency", currency, "source",
				String.valueOf(source), "paySDKType", String.valueOf(paySDKType));
	}

	public static void onPaySuccess(String payId) {
		payEnd("onPaySuccess", properties("payId", payId));
	}

	public static void onPayCancel(String payId) {
		payEnd("onPayCancel", properties("payId", payId));
	}

	public static void onPayError(String payId, String errorMsg) {
		payEnd("onPayError", properties("payId", payId, "errorMsg", errorMsg));
	}

	public static void onCharge(double amount) {
		report("onCharge", -1, "amount", String.valueOf(amount));
	}

	public static void onReward(double amount, String reason) {
		report("onReward", -1, "amount", String.valueOf(amount), "reason", reason);
	}

	/**
	 * itemNumber adds to the event's count; the label keeps the unit price.
	 */
	public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
		DBTStatisticsAgent.onEvent("onPurchase", label(properties("item", item, "price",
				String.valueOf(priceInVirtualCurrency))), itemNumber);
	}

	public static void onUse(String item, int itemNumber) {
		DBTStatisticsAgent.onEvent("onUse", label(properties("item", item)), itemNumber);
	}

	/**
	 * Reports the outcome of the payment with the time since its onPayStart, -1 when none is known.
	 */
	private static void payEnd(String call, Map<String, String> properties) {
		// The payId is read back from the same map that becomes the label, so the key has to match
		// the one onPayStart stored.
		Long start = payStarts.remove(properties.get("payId"));
		onEvent(call, properties, start == null ? -1 : SystemClock.elapsedRealtime() - start);
	}

	private static void report(String call, long du, String... keysAndValues) {
		onEvent(call, properties(keysAndValues), du);
	}

	private static String label(Map<String, String> properties) {
		// The TreeMap copy sorts the keys, so {step,id} and {id,step} give the same label and are
		// counted together. A null or empty map gives a null label.
		return properties == null || properties.isEmpty() ? null
				: gson.toJson(new TreeMap<String, String>(properties));
	}

	private static Map<String, String> properties(String... keysAndValues) {
		Map<String, String> properties = new TreeMap<String, String>();
		// Keys and values alternate in the array; if a key repeats, its last value is kept.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}
}
