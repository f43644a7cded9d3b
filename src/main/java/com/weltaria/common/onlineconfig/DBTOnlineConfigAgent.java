package com.weltaria.common.onlineconfig;

import android.content.Context;

import com.weltaria.common.UserApp;

/**
 * The online parameters as kept on the device.
 */
public class DBTOnlineConfigAgent {

	public static final String PREFS_NAME = "DBTOnlineConfig";

	/**
	 * Returns the parameter kept for key, "" when there is none.
	 */
	public static String getConfigParams(String key) {
		// A missing key gives "", so callers have to handle the empty string.
		return UserApp.curApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}
}
