/*
 * Reads the running UserApp's manifest meta-data through its PackageManager, so
 * getAdsContantValueInt returns defaultValue whenever the key is absent.
 */
package com.weltaria.common;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the values that the app's manifest gives as meta-data.
 */
public class ContantReader {

	public static int getAdsContantValueInt(String key, int defaultValue) {
		return getMetaData().getInt(key, defaultValue);
	}

	static Bundle getMetaData() {
		UserApp app = UserApp.curApp();
		try {
			Bundle metaData = app.getPackageManager()
					.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Both a package without meta-data and a package that cannot be found give
			// Bundle.EMPTY, so getMetaData never returns null.
			return metaData == null ? Bundle.EMPTY : metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return Bundle.EMPTY;
		}
	}
}
