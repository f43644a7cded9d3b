package com.zennora.openapi.data;

import com.zennora.analytics.WkAnalyticsAgent;

import java.util.Map;

/**
 * WKData 数据分析常见接口
 */
public class WKData {
	
	/**
	 * 页面开始
	 *
	 * @param className 自定义名称
	 */
	public static void onPageStart(final String className) {
		WkAnalyticsAgent.onPageStart(className);
	}
	
	/**
	 * 页面结束
	 *
	 * @param className 自定义名称
	 */
	public static void onPageEnd(final String className) {
		WkAnalyticsAgent.onPageEnd(className);
	}
    
	/**
	 * on event
	 * 
	 * @param eventKey
	 */
	public static void onEvent(String eventKey) {
		// Delegates with null properties, so the event is sent with no attribute map and a
		// duration of -1.
		onEvent(eventKey, null);
	}

	/**
	 * on event
	 * 
	 * @param eventKey
	 * @param properties
	 */
	public static void onEvent(String eventKey, Map<String, String> properties) {
		// -1 is passed as the duration when the caller gives none; callers of the three-argument
		// form should use -1 the same way to mean no duration.
		onEvent(eventKey, properties, -1);
	}
	
	/**
	 * on event
	 * 
	 * @param eventKey
	 * @param properties
	 * @param du
	 */
	public static void onEvent(String eventKey, Map<String, String> properties, long du) {
		// All overloads end here; this class only forwards to WkAnalyticsAgent and keeps no state.
		WkAnalyticsAgent.onEvent(eventKey, properties, du);
	}
	
    /**
     * 关联应用内标识符
     * 
     * @param deviceID
     */
    public static void setAppDeviceId(String deviceID) {
        WkAnalyticsAgent.setAppDeviceId(deviceID);
    }
    
	/**
	 * Set debug mode
	 * 
	 * @param isDebug
	 */
	public static void setDebugMode(boolean isDebug) {
		WkAnalyticsAgent.setDebugMode(isDebug);
	}
}
