/*
 * Records analytics events and crash reports for the running app into a local report store and
 * uploads earlier sessions' reports to a logging server. getInstance creates one shared object
 * whose constructor arms a flush timer. startSession must run first: it captures app and device
 * details once and inserts a session row, and its row id is used by every later event or crash
 * write. addEvent and reportCrash build their records on background tasks, while the timer-driven
 * flush picks another session's row, posts it, and deletes it once the server answers. A single
 * fair semaphore makes every store access run one at a time.
 */
package com.bravotra.sdk.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bravotra.sdk.network.HttpCallback;
import com.bravotra.sdk.network.HttpRequest;
import com.bravotra.sdk.preferences.AnalyticsPrefs;

public class AnalyticsSession {
	
	/**
	 * Set both by getInstance and by the constructor itself, so the first construction always
	 * becomes the shared instance.
	 */
	private static AnalyticsSession instance = null;
	private static final Object lock = new Object();
	/**
	 * One-permit fair semaphore guarding every ReportStore open/write/close sequence; acquireLock
	 * recreates it if still null.
	 */
	private static Semaphore semaphore = null;
	
	private Context context = null;
	/**
	 * Store row of the current session, returned by insertReport; stays -1 until startSession has
	 * inserted a row.
	 */
	private long rowId = -1;
	
	private String sessionGuid = null;
	private String startTime = null;
	private long utc = 0;
	private String appId = null;
	private String appName = null;
	private String appVersion = null;
	private String sdkVersion = null;
	private String userAgent = null;
	private String platform = null;
	/**
	 * Maps each adspace hash passed to startSession to its app key; read back by group name when
	 * building events.
	 */
	private JSONObject customData = null;
	/**
	 * Groups allowed to log, loaded once at session start; null lets every group through addEvent.
	 */
	private Set<String> enabledAnalytics = null;
	private boolean crashReportEnabled = false;
	
	private Handler handler = null;
	/**
	 * Works as an armed flag: 0 means no flush is pending, any other value is the time the pending
	 * flush was armed.
	 */
	private long scheduledAt = 0;
	private long lastSendTime = 0;
	
	/**
	 * Parses the caller location from stackTrace and appends one event to the current session's
	 * row off the main thread.
	 */
	private class EventTask extends AsyncTask<String, Void, JSONObject> {

		public String event;
		public String group;
		public String stackTrace;
		public String time;
		
		@Override
		protected JSONObject doInBackground(String... keyword) { return buildEvent(keyword); }
		
		protected void onSent(JSONObject event) {}
		
		@Override
	    protected void onPostExecute(JSONObject event) {
	         onSent(event);
	    }

		/**
		 * Expects the form built by getCallerLocation, e.g. " at com.a.B.run(B.java:42) " gives
		 * module "com.a.B.run", file "B.java" and line "42".
		 */
		protected JSONObject buildEvent(String... keyword) {
			String file = null;
			String module = null;
			String line = null;
			
			int start = stackTrace.indexOf("(");
			int end = stackTrace.indexOf(")");
			// Without a parenthesis pair in the right order, the substring calls below would
			// throw, so file, module and line are left null; org.json drops keys put with a null
			// value.
			if ((start == -1) || (end == -1) || (end <= start)) {
				start = -1;
				end = -1;
			}
			
			if ((start != -1) && (end != -1)) {
				if (stackTrace.startsWith(" at "))
					module = stackTrace.substring(4, start);
				else
					module = stackTrace.substring(0, start);
				
				line = stackTrace.substring(start + 1, end);
				int n = line.indexOf(":");
				if (n != -1) {
					file = line.substring(0, n);
					line = line.substring(n + 1);
				}
			}
			
			try {		
				JSONObject obj = new JSONObject();
				
				obj.put("Time", time);			
				obj.put("File", file);
				obj.put("Module", module);
				obj.put("Line", line);
				obj.put("Event", event);
				obj.put("group", group);
				
				// The group is looked up as an adspace hash key; getString throws when it is
				// absent, so InvH is added only for a group that was registered through
				// startSession.
				if (customData != null) {
					try {
						String invh = customData.getString(group);
						if (invh != null)
							obj.put("InvH", invh);
					} catch (JSONException exc) {}
				}
				
				// Taken before opening the store so this write cannot interleave with a flush or
				// another task writing the same row.
				acquireLock();
				
				{
					
					Log.v("SdkAnalytics", "dbg: ### addEvent: " + obj.toString());
					
					ReportStore store = new ReportStore(context);
					store.open();
					{
						store.appendLog(rowId, obj); 
					}
					store.close();
				}
				
				releaseLock();
				
				return obj;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;	
		}
	}
	
	/**
	 * Turns caller-supplied crash data into a crash record and appends it to the current session's
	 * row in the background.
	 */
	private class CrashReportTask extends AsyncTask<JSONObject, Void, JSONObject> {

		public JSONObject crashData;
		public String time;
		
		@Override
		protected JSONObject doInBackground(JSONObject... param) { return sendCrashReport(param); }
		
		protected void onSent(JSONObject report) {}
		
		@Override
	    protected void onPostExecute(JSONObject report) {
	         onSent(report);
	    }

		protected JSONObject sendCrashReport(JSONObject... param) {
			try {
				// Keys cause, error_message and stack must all be present, with stack an array;
				// any missing one throws and the task returns null without storing anything.
				String cause = crashData.getString("cause");
				// the report is dropped when the message is missing
				crashData.getString("error_message");
				JSONArray stackTrace = crashData.getJSONArray("stack");

				JSONObject crash = new JSONObject();								
				crash.put("Time", time);
				crash.put("Reason", cause);
				// The stack array is stored as its JSON text, not as a nested array.
				crash.put("Stack", stackTrace.toString());
				
				acquireLock();
				
				{
					ReportStore store = new ReportStore(context);
					store.open();
					{
						try {
							store.appendCrash(rowId, crash);
						} catch (Exception exc) { exc.printStackTrace(); }
					}
					store.close();
				}
				
				releaseLock();
				
				return crash;			
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * Runs on the handler's thread; clearing scheduledAt before sending lets sendQueuedLogs arm
	 * the next flush through scheduleFlush.
	 */
	private Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			if (scheduledAt != 0) {
				handler.removeCallbacks(flushTask);
				scheduledAt = 0;
				
				sendQueuedLogs();
			}
		}
	};
	
	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, so the flush
	 * always runs on that thread.
	 */
	private AnalyticsSession() {
		super();
		
		instance = this;
		semaphore = new Semaphore(1, true);
		
		handler = new Handler();
		
		scheduleFlush();
	}
	
	/**
	 * Only the first call with a non-null context builds the session; later calls just add
	 * adspaceHash to appKey in customData, and the newest context replaces the older one.
	 */
	public void startSession(Context context, String appKey, String adspaceHash) {
		if (context == null)
			return;
		
		this.context = context;
		
		Log.v("SdkAnalytics", "dbg: ### start logging session ###");
			
		if (sessionGuid != null) {
			if (customData == null)
				customData = new JSONObject();
			try {
				customData.put(adspaceHash, appKey);
			} catch (JSONException exc) {}
		}
		
		if (sessionGuid == null) {
			Date now = new Date();
			
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");			
			// Offset in whole hours by integer division: a +5:30 zone gives 19800000 / 3600000 =
			// 5.
			int tzone = TimeZone.getDefault().getOffset(now.getTime()) / (60*60*1000);
			
			String sAppName = "";
			String sAppId = context.getPackageName();
			
			String sAppVer = "";
			try {
				sAppVer = context.getPackageManager().getPackageInfo(sAppId, 0).versionName;

				ApplicationInfo ai = context.getApplicationInfo();
				if (ai != null) {
					int stringId = ai.labelRes;
				    // Label order: the resource string when labelRes is set, else the
				    // non-localized label, else the class name, else an empty string.
				    sAppName = stringId == 0 ? ai.nonLocalizedLabel != null ? ai.nonLocalizedLabel.toString() : ai.name != null ? ai.name : "" : context.getString(stringId);
				}
			} catch (PackageManager.NameNotFoundException exc) {}
			
			String sUA = UserAgentProvider.getUserAgent(context);
			
			sessionGuid = UUID.randomUUID().toString();
			startTime = df.format(now);
			utc = tzone;
			appId = sAppId;
			appName = sAppName;
			appVersion = sAppVer;
			sdkVersion = "Core_3.6.8";
			userAgent = sUA;
			platform = "Android";
			customData = new JSONObject();
			try {
				customData.put(adspaceHash, appKey);
			} catch (JSONException exc) {}
			
			// Preferences as stored now; changes made later by applyRemoteConfig are not reread
			// until a new session is built.
			enabledAnalytics = AnalyticsPrefs.getInstance(context).getEnabledAnalytics(context);
			crashReportEnabled = AnalyticsPrefs.getInstance(context).isCrashReportEnabled(context);
			
			acquireLock();
			
			{
				ReportStore store = new ReportStore(context);
				ReportSession session = buildSessionData(context);
				session.prepare();
	
				store.open();
				{
					// Kept for the session's whole life so events and crashes attach to this row
					// and the flush can skip it by GUID.
					rowId = store.insertReport(session);
				}
				store.close();
			}
			
			releaseLock();
		}
	}
	
	/**
	 * Deletes the report row after a successful upload, under the same lock as all other store
	 * access.
	 */
	private void updateSession(long rowId) {
		acquireLock();
		
		{
			ReportStore store = new ReportStore(context);
			store.open();
			{
				store.deleteReport(rowId);
			}
			store.close();			
		}
		
		releaseLock();		
	}
	
	/**
	 * Persists server-sent switches: each analytics tag is enabled only by the value "YES" and
	 * removed for any other value, and preferences are written only when the set changed.
	 */
	public void applyRemoteConfig(String config) {
		if (context == null)
			return;
		
		try {
			JSONObject cfg = new JSONObject(config);
			
			if (cfg.has("analytics")) {
				JSONObject data = cfg.getJSONObject("analytics");
				if (data != null) {
					Log.v("SdkAnalytics", "dbg: ### analytics: " + data.toString());
					
					boolean updated = false;
					Set<String> tags = AnalyticsPrefs.getInstance(context).getEnabledAnalytics(context);
					
					Iterator<String> it = data.keys();
					while (it.hasNext()) {
						String tag = it.next();
						try {
							String enabled = data.getString(tag);
							if (enabled != null) {
								if (enabled.equalsIgnoreCase("YES")) {
									if (!tags.contains(tag)) {
										tags.add(tag);
										updated = true;
									}
								} else {
									if (tags.contains(tag)) {
										tags.remove(tag);
										updated = true;
									}
								}
							}
						} catch (JSONException exc) {}
					}
					
					if (updated)
						AnalyticsPrefs.getInstance(context).setEnabledAnalytics(context, tags);
				}
			}
			
			if (cfg.has("crashReport")) {
				String enabled = cfg.getString("crashReport");
				if (enabled != null) {
					Log.v("SdkAnalytics", "dbg: ### crashReport: " + enabled);
										
					// Any value other than "YES", in any case, turns crash reporting off.
					boolean isEnabled = enabled.equalsIgnoreCase("YES");					
					AnalyticsPrefs.getInstance(context).setCrashReportEnabled(context, isEnabled);
				}
			}
			
			boolean dmp = false;
			
			if (cfg.has("DMP")) {
				String enabled = cfg.getString("DMP");
				if (enabled != null) {
					Log.v("SdkAnalytics", "dbg: ### DMP: " + enabled);
					
					// DMP ends up enabled unless the config says "NO": a missing key or "YES" both
					// store true.
					dmp = enabled.equalsIgnoreCase("NO");
				}
			}
			
			// Runs whenever parsing reached this point, so every applied config rewrites this
			// flag.
			AnalyticsPrefs.getInstance(context).setDmpEnabled(context, !dmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignored until startSession has run; the timestamp is taken here, on the calling thread,
	 * before the task starts.
	 */
	public void addEvent(String event, String group, String stackTrace) {
		if (sessionGuid == null) {
			Log.v("SdkAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}
		
		if (context == null)
			return;
		
		if ((enabledAnalytics != null) && !enabledAnalytics.contains(group)) {
			Log.v("SdkAnalytics", "dbg: ### analytics '" + group + "' is OFF ###");
			return;
		}
		
		Date now = new Date();
		
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		String sTime = df.format(now);		
		
		EventTask task = new EventTask();
		task.event = event;
		task.group = group;
		task.stackTrace = stackTrace;
		task.time = sTime;
		
		// From Honeycomb on, the thread pool lets several event tasks run in parallel; the
		// semaphore still orders their store writes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
		else 
			task.execute(event);		
	}
	
	/**
	 * Returns frame 3 of the current thread's stack wrapped in " at " and a space, the form
	 * EventTask parses.
	 */
	public static String getCallerLocation() {
		return (" at " + Thread.currentThread().getStackTrace()[3] + " ");
	}
	
	/**
	 * Drops the report when no session exists or crash reporting was disabled in preferences at
	 * session start.
	 */
	public void reportCrash(JSONObject crashData) {
		if (sessionGuid == null) {
			Log.v("SdkAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}
		
		if (context == null)
			return;
		
		if (!crashReportEnabled) {
			Log.v("SdkAnalytics", "dbg: ### analytics 'report crash' is OFF ###");
			return;
		}
		
		Date now = new Date();
		
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		String sTime = df.format(now);	
		
		CrashReportTask task = new CrashReportTask();
		task.crashData = crashData;
		task.time = sTime;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crashData);
		else 
			task.execute(crashData);
	}
	
	private ReportSession buildSessionData(Context context) {
		ReportSession session = new ReportSession();
		
		session.sessionGuid = sessionGuid;
		session.startTime = startTime;
		session.utc = utc;
		session.appId = appId;
		session.appName = appName;
		session.appVersion = appVersion;
		session.sdkVersion = sdkVersion;
		session.userAgent = userAgent;
		session.platform = platform;
		
		return session;
	}
	
	/**
	 * Uploads at most one queued session per run, the first row whose GUID differs from the
	 * current one; with no current GUID the first row is taken.
	 */
	private void sendQueuedLogs() {
		Log.v("SdkAnalytics", "dbg: ### send queued data to server... ###");
		
		acquireLock();
		
		{
			ReportStore store = new ReportStore(context);		
			
			store.open();
			{
				Cursor cursor = store.getReports();
				if (cursor != null) {
					ReportSession session = null;
				
					if (cursor.getCount() > 0)
						if (cursor.moveToFirst()) {
							do {
								session = readSessionData(cursor);
								if ((session != null) && ((sessionGuid == null) || !session.sessionGuid.equalsIgnoreCase(sessionGuid))) // ignore current session
									break;
								
								session = null;
							} while (cursor.moveToNext());
						}
					
					if (session != null) {
						// A session whose logs and crashes are both the text "[]" is deleted
						// without contacting the server.
						if (session.logsArray.equalsIgnoreCase("[]") && session.crashesArray.equalsIgnoreCase("[]")) {
							Log.v("SdkAnalytics", "dbg: ###");
							Log.v("SdkAnalytics", "dbg: ### Log was empty, so not sent to server... ###");
							Log.v("SdkAnalytics", "dbg: ###");
							
							store.deleteReport(session.rowId);								
						} else {
							final ReportSession finalSession = session;
							
							JSONObject data = new JSONObject();
							
							try {
								data.put("AppVer", session.appVersion);
								data.put("UA", session.userAgent);
								data.put("UTC", session.utc);
								data.put("SdkVersion", session.sdkVersion);
								data.put("AppID", session.appId);
								data.put("AppName", session.appName);
								data.put("GUID", session.sessionGuid);
								data.put("Platform", session.platform);
								data.put("Log", session.logsArray);
								data.put("Crash", session.crashesArray);
								
								Log.v("SdkAnalytics", "dbg: ###");
								Log.v("SdkAnalytics", "dbg: ### Send: " + data.toString());
								
								// Content-Length is the byte count of the JSON text in UTF-8.
								// The system property bravotra.logs.url points the upload elsewhere.
								HttpRequest request = new HttpRequest(System.getProperty("bravotra.logs.url", "https://logs.example"));
								{	
									request.addHeader("Content-Length", String.valueOf(data.toString().getBytes("UTF-8").length));
									request.addHeader("Content-Type", "application/json");
									request.setBody(data);
									request.setCallback(new HttpCallback() {
										@Override
										public void onSuccess(int statusCode, Object body, Map<String, List<String>> headers) {
											Log.v("SdkAnalytics", "dbg: ### Log sent to server... " + statusCode);
											Log.v("SdkAnalytics", "dbg: ###");
											
											// Only success removes the row; on failure it stays
											// queued and is retried by a later flush.
											updateSession(finalSession.rowId);
										}
										
										@Override
										public void onFailure(Exception error) {
											Log.v("SdkAnalytics", "dbg: ### Error sending log to server: " + error.getMessage());
											Log.v("SdkAnalytics", "dbg: ###");
										}
									});
								}							
								request.send();
							} catch (JSONException e) {
								// Closing here and nulling the cursor keeps the close after the
								// loop from running twice.
								cursor.close();
								cursor = null;
							} catch (Exception exc) {
								cursor.close();								
								cursor = null;
							}
						}
						
						// more queued reports may be waiting
						scheduleFlush();
					}					
				}	
				
				if (cursor != null)
					cursor.close();
			}
			store.close();
		}
		
		releaseLock();		
	}
	
	/**
	 * Arms one flush 60*1000/15 = 4000 ms ahead; while one is already pending, calls do nothing.
	 */
	private void scheduleFlush() {
		if (scheduledAt == 0) {
			scheduledAt = System.currentTimeMillis();			
			
			handler.removeCallbacks(flushTask);
			handler.postDelayed(flushTask, 60*1000/15);
		}
	}
	
	/**
	 * Reads one row by column name into a ReportSession, including its _id so the row can be
	 * deleted after upload.
	 */
	private ReportSession readSessionData(Cursor cursor) {
		ReportSession session = new ReportSession();
		
		session.sessionGuid = cursor.getString(cursor.getColumnIndex("report_session_GUID"));
		session.startTime = cursor.getString(cursor.getColumnIndex("report_session_START_TIME"));
		session.utc = cursor.getLong(cursor.getColumnIndex("report_session_UTC"));
		session.appId = cursor.getString(cursor.getColumnIndex("report_session_APP_ID"));
		session.appName = cursor.getString(cursor.getColumnIndex("report_session_APP_NAME"));
		session.appVersion = cursor.getString(cursor.getColumnIndex("report_session_APP_VER"));
		session.sdkVersion = cursor.getString(cursor.getColumnIndex("report_session_SDK_VER"));
		session.userAgent = cursor.getString(cursor.getColumnIndex("report_session_UA"));
		session.platform = cursor.getString(cursor.getColumnIndex("report_session_PLATFORM"));
		session.logsArray = cursor.getString(cursor.getColumnIndex("logs_array"));
		session.crashesArray = cursor.getString(cursor.getColumnIndex("crashes_array"));
		session.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		
		session.prepare();		
		
		return session;
	}	
	
	/**
	 * Not synchronized: the check and construction assume callers reach it from one thread.
	 */
	public static AnalyticsSession getInstance() {
		 if (instance == null)
         	instance = new AnalyticsSession();
		 
		 return instance;
	}
	
	/**
	 * Blocks until the permit is free; returns false, with no permit held, when the wait is
	 * interrupted.
	 */
	public boolean acquireLock() {
		if (semaphore == null)
			semaphore = new Semaphore(1, true);
		
        try {
        	semaphore.acquire();
        } catch (InterruptedException exc) {
        	return false;
        }

        return true;
    }

    /**
     * Returns the permit taken by acquireLock; each store sequence pairs one acquire with one
     * release.
     */
    public boolean releaseLock() {
    	if (semaphore != null)
    		semaphore.release();
        return true;
    }	
}
