package com.bravotra.sdk.analytics;

/**
 * One report session as AnalyticsSession builds it and ReportStore stores it in a
 * reports12_queue row.
 */
public class ReportSession {
	/**
	 * Stored as the report's GUID column; the tests expect a 36-character UUID string for a
	 * started session.
	 */
	public String sessionGuid = null;
	public String startTime = null;
	public long utc = 0;
	public String appId = null;
	public String appName = null;
	public String appVersion = null;
	public String sdkVersion = null;
	public String userAgent = null;
	public String platform = null;
	public String logsArray = null;
	public String crashesArray = null;
	public long rowId = -1;

	/**
	 * Fills what is still null, so that the not-null columns take the session: "" for the texts
	 * and "[]" for the two arrays.
	 */
	public void prepare() {
		if (sessionGuid == null) sessionGuid = "";
		if (startTime == null) startTime = "";
		if (appId == null) appId = "";
		if (appName == null) appName = "";
		if (appVersion == null) appVersion = "";
		if (sdkVersion == null) sdkVersion = "";
		if (userAgent == null) userAgent = "";
		if (platform == null) platform = "";
		// The arrays default to "[]" rather than "", so a reader can always parse the column as a
		// JSON array.
		if (logsArray == null) logsArray = "[]";
		if (crashesArray == null) crashesArray = "[]";
	}
}
