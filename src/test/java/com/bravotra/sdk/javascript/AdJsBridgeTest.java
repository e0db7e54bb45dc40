/*
 * Robolectric tests of the bridge between ad scripts in a WebView and native code, run against a
 * local HTTP server whose routes echo the method and query back. Results are checked through the
 * last JavaScript the WebView evaluated, the bodies kept by getResponse, the events the listener
 * records and the paths the server saw. Asynchronous work is awaited by idling the main looper
 * while polling.
 */
package com.bravotra.sdk.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.bravotra.sdk.analytics.AnalyticsSession;
import com.bravotra.sdk.customevents.StandInInterstitial;
import com.bravotra.sdk.mediation.CustomEventInterstitial;
import com.bravotra.sdk.preferences.AnalyticsPrefs;
import com.bravotra.sdk.request.AdRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdJsBridgeTest {

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Request paths with their query, in the order the server got them.
     */
    private final List<String> tracked = new ArrayList<>();
    /**
     * What the listener received, in order: exceptions, custom events, or payload|type|moat|price
     * strings.
     */
    private final List<Object> events = new ArrayList<>();
    private int ready;
    private AdJsBridge bridge;

    private final AdJsBridge.AdListener listener = new AdJsBridge.AdListener() {
        @Override
        public void onFailed(Exception e) {
            events.add(e);
        }

        @Override
        public void onAdReceived(String payload, String type, String moat, Double price) {
            // A missing price appears as null, as in <b>|video|1|null.
            events.add(payload + "|" + type + "|" + moat + "|" + price);
        }

        @Override
        public void onCustomEventReady(CustomEventInterstitial customEvent) {
            events.add(customEvent);
        }
    };

    private void serve(String path, int status, String contentType, String body) {
        server.createContext(path, exchange -> {
            tracked.add(exchange.getRequestURI().toString());
            // $query becomes the raw query, or null when there is none, and $method the HTTP
            // method, so a reply shows what the bridge sent.
            byte[] data = body.replace("$query", String.valueOf(exchange.getRequestURI().getRawQuery()))
                    .replace("$method", exchange.getRequestMethod()).getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A marker header that lets tests check that response headers reach the script side.
            exchange.getResponseHeaders().add("Served", "yes");
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // The request queue is shared by all engines: each test starts with a new one.
        Field queue = JavascriptEngine.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // Stops the queue left by an earlier test before dropping it, so no test shares it.
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/echo", 200, "text/plain", "$method $query");
        serve("/json", 200, "application/json", "{\"query\":\"$query\",\"method\":\"$method\"}");
        serve("/fail", 500, "text/plain", "");
        serve("/scripts/ad.js", 200, "application/javascript", "var ad = 1;");
        serve("/video.mp4", 200, "video/mp4", "video bytes");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        bridge = new AdJsBridge(app, engine -> ready++);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private WebView webView() throws Exception {
        Field field = JavascriptEngine.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(bridge);
    }

    private String lastJs() throws Exception {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 200 && !condition.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits until the last evaluated JavaScript starts with prefix and returns it; reflection
     * errors are rethrown unchecked because the supplier cannot throw checked ones.
     */
    private String waitForJs(final String prefix) throws Exception {
        waitFor(() -> {
            try {
                return lastJs() != null && lastJs().startsWith(prefix);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return lastJs();
    }

    /** Hands the listener to the bridge, as loadAd does. */
    private void listen() throws Exception {
        bridge.loadAd("ad.js", new AdRequest(new JSONObject(), base + "/scripts"), listener);
        // The load is done once the script, behind its typeof guard, has been evaluated.
        waitForJs("if(typeof(bravotraCBMap)");
    }

    /** The value behind the first Android.getResponse("key") of a callback. */
    private String response(String js) {
        // Callbacks name their result through Android.getResponse(key): the regex takes the first
        // key and the bridge is asked for its value directly.
        Matcher m = Pattern.compile("getResponse\\(\"([^\"]+)\"\\)").matcher(js);
        assertTrue(m.find());
        return bridge.getResponse(m.group(1));
    }

    @Test
    public void engineIsReadyOncePageLoadsOrAfter200ms() throws Exception {
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        // With a page load, 300 ms of idling yields exactly one ready call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, ready);

        ready = 0;
        bridge = new AdJsBridge(app, engine -> ready++);
        // Without a page load, no ready call comes within 150 ms, but one comes by 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(0, ready);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, ready);
    }

    @Test
    public void scriptsFetchOverHttpAndSetTimers() throws Exception {
        // GET turns the JSON params into a query, so /echo answers GET a=b; the callback's first
        // argument is null on success.
        bridge.request(base + "/echo", "{\"a\":\"b\"}", "GET", "cb1");
        String js = waitForJs("bravotraCBMap[\"cb1\"](null,\"GET a=b\",");
        assertEquals("yes", new JSONObject(response(js)).getString("Served"));

        bridge.requestJSON(base + "/json", "{\"n\":\"1\"}", "GET", "cb2");
        js = waitForJs("bravotraCBMap[\"cb2\"](null,");
        JSONObject json = new JSONObject(response(js));
        assertEquals("n=1", json.getString("query"));
        assertEquals("yes", json.getJSONObject("headers").getString("Served"));

        bridge.request(base + "/echo", "{\"a\":\"b\"}", "POST", "cb6");
        waitForJs("bravotraCBMap[\"cb6\"](null,\"POST a=b\",");
        bridge.requestJSON(base + "/json", "{}", "POST", "cb7");
        assertEquals("POST", new JSONObject(response(waitForJs("bravotraCBMap[\"cb7\"](null,"))).getString("method"));
        bridge.requestJSON(base + "/fail", "{}", "GET", "cb8");
        // The 500 from /fail gives a callback whose first argument is a string, the error.
        waitForJs("bravotraCBMap[\"cb8\"](\"");

        bridge.request(base + "/echo", "not json", "GET", "cb3");
        // Params that are not JSON fail before any request, so this callback is checked at once
        // without waiting.
        assertTrue(lastJs().startsWith("bravotraCBMap[\"cb3\"](\"unable to build URL"));
        bridge.request("http://127.0.0.1:1/", "{}", "GET", "cb4");
        // Nothing listens on port 1; the error text is expected to mention connect or Connect.
        assertTrue(waitForJs("bravotraCBMap[\"cb4\"](\"").contains("onnect"));

        // require runs on a pool thread so this thread can keep idling the main looper until the
        // script text comes back.
        CompletableFuture<String> script = CompletableFuture.supplyAsync(() -> bridge.require(base + "/scripts/ad.js"));
        waitFor(script::isDone);
        assertEquals("var ad = 1;", script.get());

        bridge.MFTimeout("cb5", 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("bravotraCBMap[\"cb5\"]()", lastJs());
    }

    @Test
    public void loadAdRunsTheScriptThenFetchesTheAd() throws Exception {
        AdRequest request = new AdRequest(new JSONObject("{\"zone\":\"z1\"}"), base + "/scripts");
        bridge.loadAd("ad.js", request, listener);
        String js = waitForJs("if(typeof(bravotraCBMap)");
        assertTrue(js.endsWith("var ad = 1;"));
        // Finishing the script's evaluation, as the WebView would, makes the bridge call fetchAd
        // with the request's params.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs().endsWith("fetchAd({\"zone\":\"z1\"});"));

        bridge.loadAd("none.js", request, listener);
        waitFor(() -> !events.isEmpty());
        // none.js is not served, so the listener gets an exception.
        assertTrue(events.get(0) instanceof Exception);
    }

    @Test
    public void responsesAndErrorsReachTheListener() throws Exception {
        listen();
        AnalyticsSession.getInstance().startSession(app, "key", "hash");
        // The first response must reach onAdReceived with its ad object as JSON text, a moat of 0
        // and a price of 1.5, and its crashReport YES must switch crash reports on.
        bridge.onResponse("{\"ad\":{\"html\":\"x\"},\"type\":\"banner\",\"price\":1.5,\"crashReport\":\"YES\"}");
        bridge.onResponse("{\"ad\":\"<b>\",\"type\":\"video\",\"moat\":\"1\"}");
        // Malformed JSON reaches onFailed as a JSONException, and onError as an exception carrying
        // its message.
        bridge.onResponse("{not json");
        bridge.onError("no fill");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{\"html\":\"x\"}|banner|0|1.5", events.get(0));
        assertEquals("<b>|video|1|null", events.get(1));
        assertTrue(events.get(2) instanceof org.json.JSONException);
        assertEquals("no fill", ((Exception) events.get(3)).getMessage());
        assertTrue(AnalyticsPrefs.getInstance(app).isCrashReportEnabled(app));
    }

    @Test
    public void customEventLoadsThroughMediation() throws Exception {
        listen();
        String config = "{\"className\":\"StandIn\",\"trackingUrl\":\"" + base + "/echo\"}";
        // A successful load calls cb1 with no arguments.
        bridge.fetchCustomEvent(config, "{\"width\":320,\"height\":480}", "cb1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bravotraCBMap[\"cb1\"]()", lastJs());

        // Once the script reports it done, the tracking url is requested and the listener gets the
        // loaded interstitial.
        bridge.fetchCustomEventDone();
        waitFor(() -> tracked.contains("/echo"));
        assertTrue(events.get(0) instanceof StandInInterstitial);

        bridge.fetchCustomEvent(config.replace("StandIn", "Unknown"), "{\"width\":1,\"height\":1}", "cb2");
        // An unknown class fails at once, the callback getting the full class name that was looked
        // for.
        assertEquals("bravotraCBMap[\"cb2\"](\"com.bravotra.sdk.customevents.UnknownInterstitial\")", lastJs());
    }

    @Test
    public void videoUrlIsCachedInTheBackground() throws Exception {
        String url = base + "/video.mp4";
        // The first call starts the download and gives the url back unchanged.
        assertEquals(url, bridge.cacheVideoURL(url));
        waitFor(() -> !bridge.cacheVideoURL(url).equals(url));
        String cached = bridge.cacheVideoURL(url);
        assertNotEquals(url, cached);
        // The cached url is a file url whose file holds exactly the served bytes.
        assertEquals("video bytes", new String(Files.readAllBytes(new File(Uri.parse(cached).getPath()).toPath()), "UTF-8"));
    }
}
