/*
 * Reads and writes three analytics switches in one private SharedPreferences file: the set of
 * enabled tags, the crash-report flag and the DMP flag, which has only a setter here.
 */
package com.bravotra.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The analytics switches, kept in the app's SharedPreferences.
 */
public class AnalyticsPrefs {

	private static AnalyticsPrefs instance = null;

	/**
	 * The context is not kept; every method takes its own and opens the file through it, so one
	 * shared instance serves any context.
	 */
	public static synchronized AnalyticsPrefs getInstance(Context context) {
		if (instance == null)
			instance = new AnalyticsPrefs();
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("bravotra_analytics", Context.MODE_PRIVATE);
	}

	/**
	 * The enabled tags, empty until set. The set is a copy, so a caller may change it.
	 */
	public Set<String> getEnabledAnalytics(Context context) {
		return new HashSet<String>(prefs(context).getStringSet("enabledAnalytics", new HashSet<String>()));
	}

	public void setEnabledAnalytics(Context context, Set<String> tags) {
		// apply() updates memory at once and writes to disk in the background.
		prefs(context).edit().putStringSet("enabledAnalytics", tags).apply();
	}

	public boolean isCrashReportEnabled(Context context) {
		return prefs(context).getBoolean("crashReportEnabled", false);
	}

	public void setCrashReportEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("crashReportEnabled", enabled).apply();
	}

	public void setDmpEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("dmpEnabled", enabled).apply();
	}
}
