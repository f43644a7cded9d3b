package com.weltaria.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;

/**
 * The host app's Application, or the base of it: keeps the running app for the library's static
 * calls.
 */
public class UserApp extends Application {

	private static UserApp app;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, curApp returns null, and isDebugVersion and getDeviceId throw.
		app = this;
	}

	public static UserApp curApp() {
		return app;
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static boolean isDebugVersion() {
		// True only for a build whose manifest marks it debuggable.
		return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The app's meta-data UMENG_CHANNEL.
	 */
	public static String getAppChannelStatic() {
		return ContantReader.getMetaData().getString("UMENG_CHANNEL");
	}

	/**
	 * The device's ANDROID_ID, which stays the same while the app runs, so refresh changes nothing.
	 */
	public static String getDeviceId(boolean refresh) {
		return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
