/*
 * Robolectric tests of the process-wide analytics session, each starting from a cleared singleton
 * and checking its effects through the rows a ReportStore gives back and through AnalyticsPrefs.
 * Work the session does later is awaited by idling the main looper while polling. The cases cover
 * one row per session, table upgrade, event and crash logging gated by the switches, remote
 * config, and flushing older reports to a local HTTP server that can be told to fail.
 */
package com.bravotra.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.bravotra.sdk.preferences.AnalyticsPrefs;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {

    private Application app;
    private AnalyticsSession session;

    @Before
    public void freshSession() throws Exception {
        // The session is process-wide: each test starts with a new one.
        Field instance = AnalyticsSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new session, so no state
        // carries over between tests.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        session = AnalyticsSession.getInstance();
    }

    /** Each stored report as {GUID, logs_array, crashes_array}. */
    private List<String[]> reports() {
        // Holds the session's lock around the whole read, opening and closing the store included.
        session.acquireLock();
        List<String[]> rows = new ArrayList<>();
        ReportStore store = new ReportStore(app).open();
        Cursor cursor = store.getReports();
        while (cursor.moveToNext()) {
            rows.add(new String[] {cursor.getString(0), cursor.getString(9), cursor.getString(10)});
        }
        cursor.close();
        store.close();
        session.releaseLock();
        return rows;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about five seconds, then
        // a last check that fails the test if the condition is still false.
        for (int n = 0; n < 100 && !condition.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String here() {
        return AnalyticsSession.getCallerLocation();
    }

    private static void enable(Application app, String... tags) {
        AnalyticsPrefs.getInstance(app).setEnabledAnalytics(app, new HashSet<>(Arrays.asList(tags)));
    }

    @Test
    public void startSessionStoresOneRowForTheSession() {
        session.startSession(app, "key1", "hash1");
        // A second startSession adds no row: the test expects exactly one, with a 36-character
        // GUID and an empty log array.
        session.startSession(app, "key2", "hash2");
        List<String[]> rows = reports();
        assertEquals(1, rows.size());
        assertEquals(36, rows.get(0)[0].length());
        assertEquals("[]", rows.get(0)[1]);
    }

    @Test
    public void upgradeRecreatesTheReportTable() throws Exception {
        ReportStore store = new ReportStore(app).open();
        store.insertReport(new ReportSession());
        Field helper = ReportStore.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        SQLiteOpenHelper dbHelper = (SQLiteOpenHelper) helper.get(store);
        // Calls onUpgrade from version 1 to 2 directly on the open database, after which the
        // inserted row must be gone.
        dbHelper.onUpgrade(dbHelper.getWritableDatabase(), 1, 2);
        store.close();
        assertEquals(0, reports().size());
    }

    @Test
    public void addEventLogsCallerLocationAndInvHWhileGroupIsOn() throws Exception {
        // Logged before any tag is enabled and before a session exists, so it must not appear.
        session.addEvent("early", "hash2", here());
        enable(app, "hash2", "other");
        session.startSession(app, "key1", "hash1");
        session.startSession(app, "key2", "hash2");
        // hash1 is not among the enabled tags, so this event is left out too; only other and shown
        // are expected.
        session.addEvent("off", "hash1", here());
        session.addEvent("other", "other", here());
        session.addEvent("shown", "hash2", here());
        // Events reach the stored row some time later, hence the wait; their order in the array is
        // not fixed, so at picks the index of shown.
        waitFor(() -> reports().get(0)[1].contains("shown") && reports().get(0)[1].contains("other"));

        JSONArray logs = new JSONArray(reports().get(0)[1]);
        assertEquals(2, logs.length());
        int at = logs.getJSONObject(0).getString("Event").equals("shown") ? 0 : 1;
        JSONObject shown = logs.getJSONObject(at);
        JSONObject other = logs.getJSONObject(1 - at);
        assertEquals("shown", shown.getString("Event"));
        // Only the event whose tag matches the current session's hash, hash2, carries that
        // session's key as InvH.
        assertEquals("key2", shown.getString("InvH"));
        assertFalse(other.has("InvH"));
        // File, Module and Line come from the caller location passed in; parseInt fails the test
        // if Line is not a number.
        assertEquals("AnalyticsSessionTest.java", shown.getString("File"));
        assertTrue(shown.getString("Module").contains("AnalyticsSessionTest."));
        Integer.parseInt(shown.getString("Line"));
    }

    @Test
    public void reportCrashStoresWellFormedCrashesWhileOn() throws Exception {
        AnalyticsPrefs.getInstance(app).setCrashReportEnabled(app, true);
        session.startSession(app, "key", "hash");
        // This crash has no error_message; the test expects only the second one to be stored.
        session.reportCrash(new JSONObject("{\"cause\":\"NPE\",\"stack\":[\"a\"]}"));
        session.reportCrash(new JSONObject("{\"cause\":\"NPE\",\"error_message\":\"m\",\"stack\":[\"a\",\"b\"]}"));
        waitFor(() -> !reports().get(0)[2].equals("[]"));
        // Gives a late write of the first crash time to land before the count is checked.
        Thread.sleep(200);

        JSONArray crashes = new JSONArray(reports().get(0)[2]);
        assertEquals(1, crashes.length());
        assertEquals("NPE", crashes.getJSONObject(0).getString("Reason"));
        // Reason comes from cause, and Stack keeps the stack array as JSON text.
        assertEquals("[\"a\",\"b\"]", crashes.getJSONObject(0).getString("Stack"));
    }

    @Test
    public void applyRemoteConfigSwitchesTagsCrashReportsAndDmp() {
        enable(app, "video");
        session.startSession(app, "key", "hash");
        AnalyticsPrefs prefs = AnalyticsPrefs.getInstance(app);
        // The result has ads on and video off, so the tag set is replaced rather than merged;
        // crashReport YES switches crash reports on.
        session.applyRemoteConfig("{\"analytics\":{\"ads\":\"yes\",\"video\":\"off\"},\"crashReport\":\"YES\",\"DMP\":\"no\"}");
        assertEquals(new HashSet<>(Arrays.asList("ads")), prefs.getEnabledAnalytics(app));
        assertTrue(prefs.isCrashReportEnabled(app));
        // dmpEnabled has no getter in AnalyticsPrefs, so it is read from the same file with a
        // default opposite to the expected value.
        assertFalse(app.getSharedPreferences("bravotra_analytics", 0).getBoolean("dmpEnabled", true));

        session.applyRemoteConfig("{\"crashReport\":\"no\",\"DMP\":\"off\"}");
        assertFalse(prefs.isCrashReportEnabled(app));
        assertTrue(app.getSharedPreferences("bravotra_analytics", 0).getBoolean("dmpEnabled", false));
    }

    @Test
    public void flushSendsOlderReportsAndDeletesThemOnceAccepted() throws Exception {
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        // The status is read at each request, so setting it later switches the server from failing
        // with 500 to accepting.
        final AtomicInteger status = new AtomicInteger(500);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int answer = status.get();
            try (InputStream in = exchange.getRequestBody()) {
                received.add(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        // Port 0 above bound a free port; this property points the session's uploads at it.
        System.setProperty("bravotra.logs.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ReportStore store = new ReportStore(app).open();
            // Two reports from before this session: oldEmpty with an empty log array and oldFull
            // with one event.
            for (String logs : new String[] {"[]", "[{\"Event\":\"old\"}]"}) {
                ReportSession old = new ReportSession();
                old.sessionGuid = logs.equals("[]") ? "oldEmpty" : "oldFull";
                old.logsArray = logs;
                store.insertReport(old);
            }
            store.close();
            session.startSession(app, "key", "hash");

            // The empty report goes without a request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Two rows: oldFull and the new session's, so oldEmpty was deleted.
            assertEquals(2, reports().size());

            // The server fails: the report stays for the next flush.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            JSONObject sent = received.poll(5, TimeUnit.SECONDS);
            assertEquals("oldFull", sent.getString("GUID"));
            assertEquals("[{\"Event\":\"old\"}]", sent.getString("Log"));
            assertEquals(2, reports().size());

            status.set(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals("oldFull", received.poll(5, TimeUnit.SECONDS).getString("GUID"));
            // Once the server answers 200, oldFull is deleted, leaving only the current session's
            // row, whose GUID does not start with old.
            waitFor(() -> reports().size() == 1);
            assertFalse(reports().get(0)[0].startsWith("old"));
        } finally {
            // Clears the property and stops the server even when an assert fails, so later tests
            // do not upload to it.
            System.clearProperty("bravotra.logs.url");
            server.stop(0);
        }
    }
}
