/*
 * Holds the app-wide SharedPreferences in a static field so the service can read and write
 * settings without a Context. On startup it starts NewsListener.
 */
package me.raldavel.news;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class RaldavelNews extends Application {

	private static SharedPreferences prefs;

	public static String getString(String key) {
		// A missing key reads as an empty string, and NewsListener treats that as "no news seen
		// yet".
		return prefs.getString(key, "");
	}

	public static void setString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public static boolean isNotify(){
		// Notifications are on unless the user turns them off.
		return prefs.getBoolean("notifications_new_message", true);
	}
	
	public static String getRingtone(){
		return prefs.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent listenerIntent = new Intent(this, NewsListener.class);
		// Must be assigned before startService, because the service's poll calls these static
		// accessors.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		startService(listenerIntent);
	}
}
