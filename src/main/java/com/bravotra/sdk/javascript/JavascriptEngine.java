/*
 * Runs a hidden WebView as a JavaScript runtime and exposes itself to scripts as the "Android"
 * object, giving them HTTP requests, timers, script loading and an in-memory key-value store. Each
 * evaluation is prefixed with a bridge script. That script defines wrappers such as request and
 * MFTimeout, which store the JavaScript callback in bravotraCBMap under a random 16-character id
 * and pass the id to Java. Java finishes the work on a shared Volley queue, then calls back by
 * evaluating bravotraCBMap[id](...) on the main thread, with the error as the first argument.
 * Response headers and parsed JSON bodies are placed in responseCache under a random key, and the
 * callback expression reads them back through getResponse.
 */
package com.bravotra.sdk.javascript;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bravotra.sdk.request.CacheHeaderParser;
import com.bravotra.sdk.runnables.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptEngine {

    /**
     * Static, so all engines share one queue; getRequestQueue creates it lazily under the class
     * lock.
     */
    private static RequestQueue requestQueue;
    private Context context;
    /**
     * Static, so every engine's "mfLocalStorage" reads and writes the same in-memory map, which
     * lasts only as long as the process.
     */
    private static LocalStorage localStorage = new LocalStorage();
    /**
     * Lets only the first of page-finish or the delayed fallback call onEngineReady.
     */
    boolean ready;
    EngineReadyListener engineListener;
    /**
     * Bound to the main looper; WebView calls and the callbacks in this class are routed through
     * it.
     */
    protected final Handler handler;

    /**
     * The typeof guard keeps callbacks already registered when the script is prepended again on a
     * later evaluation; require evaluates the source returned by Android.require in the same call.
     */
    private String bridgeScript = "" +
            "if(typeof(bravotraCBMap)===\"undefined\") bravotraCBMap = {};\n" +
            "\n" +
            "getCallbackId = function(callback){\n" +
            "  var key = \"\";\n" +
            "  var possible = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\";\n" +
            "\n" +
            "  for (var i = 0; i < 16; i++)\n" +
            "    key += possible.charAt(Math.floor(Math.random() * possible.length));\n" +
            "\n" +
            "  bravotraCBMap[key] = callback;\n" +
            "  return key;\n" +
            "};\n" +
            "\n" +
            "require = function(str){eval(Android.require(str))};\n" +
            "requestJSON = function(url, params, method,callback){\n" +
            "    Android.requestJSON(url,JSON.stringify(params),method,getCallbackId(callback));\n" +
            "};\n" +
            "request = function(url, params, method, callback){\n" +
            "    Android.request(url,JSON.stringify(params),method,getCallbackId(callback));\n" +
            "};\n" +
            "MFTimeout = function(callback,timeout){\n" +
            "    Android.MFTimeout(getCallbackId(callback),timeout);\n" +
            "};";

    /**
     * Builds 16 random lowercase letters, since 97 is 'a' and nextInt(26) adds 0 to 25.
     */
    protected static String randomId() {
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i=0; i<16; i++) {
            builder.append((char)(97 + random.nextInt(26)));
        }
        return builder.toString();
    }

    protected RequestQueue getRequestQueue() {
        // The request queue is shared by all engines and created on first use.
        synchronized (JavascriptEngine.class) {
            if (requestQueue == null) {
                // The application context keeps the static queue from holding the caller's
                // context.
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            return requestQueue;
        }
    }

    public interface EngineReadyListener {
        void onEngineReady(JavascriptEngine engine);
    }

    private WebView webView;
    private Map<String, String> responseCache = Collections.synchronizedMap(new HashMap<String, String>());

    public JavascriptEngine(Context context, EngineReadyListener engineListener) throws JavascriptException {
        this.context = context;
        this.engineListener = engineListener;
        ready = false;
        handler = new Handler(this.context.getMainLooper());
        try {
            webView = new WebView(this.context);
        } catch (Throwable e) {
            // Any failure to create the WebView, including an Error, is turned into this checked
            // exception.
            throw new JavascriptException("unable to init js engine, webview engine probably too old");
        }
        // Remote WebView debugging is switched on only for debuggable app builds on KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Both objects are registered before the page is loaded.
        webView.addJavascriptInterface(this, "Android");
        webView.addJavascriptInterface(localStorage, "mfLocalStorage");
        final JavascriptEngine engine = this;

        webView.setWebViewClient(new WebViewClient() {
           @Override
           public void onPageFinished(WebView view, String url) {
               // Whichever of page-finish or the 200 ms fallback runs first sets ready and
               // notifies; the later one returns here.
               if(engine.ready) return;
               engine.ready = true;
               JavascriptEngine.this.engineListener.onEngineReady(engine);
           }
        });
        // Reports the engine as ready after a short delay even if the page never finishes loading.
        handler.postDelayed(new SafeRunnable(this.context) {
            @Override
            public void runSafely() {
                if(engine.ready) return;
                engine.ready = true;
                JavascriptEngine.this.engineListener.onEngineReady(engine);
            }
        }, 200);
        // Each request gets a 5000 ms initial timeout and one retry with a backoff multiplier of
        // 1, so the second attempt also waits 5000 ms.
        retryPolicy = new DefaultRetryPolicy(5000, 1, 1f);
        // Loading this page produces the onPageFinished event that marks the engine ready.
        webView.loadData("<html><body></body></html", "text/html", "UTF-8");
    }

    protected void invokeCallback(String callbackId) {
        if(callbackId == null) return;
        // For id "abc" this evaluates bravotraCBMap["abc"](); a null id means nothing is invoked.
        final String js = String.format("bravotraCBMap[\"%s\"]()", callbackId);
        // Evaluates directly when already on the main thread, and otherwise posts, because script
        // callbacks may arrive from other threads.
        if(Thread.currentThread() == handler.getLooper().getThread()) {
            webView.evaluateJavascript(js, null);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }

    protected void invokeCallbackWithArgs(String callbackId, final String... args) {
        if(callbackId == null) return;
        // Arguments are joined as raw JavaScript expressions, so strings must go through
        // quoteString first; id "k" with args null and "ok" gives bravotraCBMap["k"](null,"ok").
        final String js = String.format("bravotraCBMap[\"%s\"](%s)", callbackId, TextUtils.join(",", args));
        if(Thread.currentThread() == handler.getLooper().getThread()) {
            webView.evaluateJavascript(js, null);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        }
    }

    protected String getResponseJs(String key) {
        return buildResponseJs(key, null);
    }

    protected String buildResponseJs(String key, String path) {
        // Key "abc" with path "headers" gives JSON.parse(Android.getResponse("abc")).headers; a
        // null path leaves off the property access.
        if (path == null) return String.format("JSON.parse(Android.getResponse(\"%s\"))", key);
        return String.format("JSON.parse(Android.getResponse(\"%s\")).%s", key, path);
    }

    // Wraps a value in double quotes as a JavaScript string literal.
    protected String quoteString(String in) {

        String out = in;
        // A null input yields the literal "null" in quotes and an empty one yields "", with no
        // escaping.
        if (in ==null || in.length() <= 0) return String.format("\"%s\"", in);
        // Backslashes are escaped first so that the backslashes added by the later replacements
        // are not doubled; a"b plus a newline becomes "a\"b\n".
        out = out.replace("\\", "\\\\");
        out = out.replace("\r", "\\r");
        out = out.replace("\n", "\\n");
        out = out.replace("\"", "\\\"");
        return String.format("\"%s\"",out);
    }


    /**
     * A plain in-memory map exposed to scripts as "mfLocalStorage"; nothing is written to disk.
     */
    static class LocalStorage {
        private HashMap<String, String> store = new HashMap<String, String>();

        @JavascriptInterface
        public void setItem(String key, String item) {
            store.put(key, item);
        }

        @JavascriptInterface
        public String getItem(String key) {
            if (store != null) {
                return store.get(key);
            }
            return null;
        }
    }

    @JavascriptInterface
    public String require(String src) {
        // Blocks the calling bridge thread until the download completes; the future has no timeout
        // of its own, so the retry policy bounds the wait.
        RequestQueue queue = getRequestQueue();
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest getRequest = new StringRequest(Request.Method.GET, src, future, future);
        getRequest.setRetryPolicy(retryPolicy);
        queue.add(getRequest);
        String res = "";
        try {
            // Any failure is logged and the empty string is returned, so the script-side require
            // evaluates empty code.
            res = future.get();
        } catch (Throwable e) {
            Log.e("BravoTra.JavascriptEngine", "failed", e);
        }

        return res;
    }

    @JavascriptInterface
    public String getResponse(String key) {
        // Entries stay in the cache after being read.
        return responseCache.get(key);
    }

    @JavascriptInterface
    public void log(String message) {
        Log.d("BravoTra.JavascriptEngine", message);
    }


    public boolean isReady() {
        return ready;
    }

    /**
     * Every key of the JSON payload becomes a query parameter; a payload of {"w":320,"t":"b"}
     * appends w=320 and t=b to src, and non-JSON input returns null.
     */
    String buildUrl(String src, String payload) {
        Uri.Builder bobj = Uri.parse(src).buildUpon();
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(payload);
        } catch (JSONException e) {
            return null;
        }
        for(Iterator<String> iter = jobj.keys(); iter.hasNext(); ) {
            String key = iter.next();
            String value = "";
            try {
                value = jobj.getString(key);
            } catch (JSONException e) {

            }
            bobj.appendQueryParameter(key, value);
        }
        return bobj.build().toString();
    }

    protected RetryPolicy retryPolicy;

    @JavascriptInterface
    public void request(String src, String payload, String method, final String callbackId) {
        RequestQueue queue = getRequestQueue();
        String url = buildUrl(src, payload);
        if (url == null) {
            // A URL that cannot be built is reported to the script as a single quoted message,
            // with no network call.
            invokeCallbackWithArgs(callbackId, quoteString( String.format("unable to build URL %s,%s", src, payload)));
            return;
        }
        // Only "POST", in any letter case, selects POST; every other method string, including
        // null, selects GET.
        HeaderStringRequest req = new HeaderStringRequest("POST".equalsIgnoreCase(method) ? Request.Method.POST : Request.Method.GET, url, new HeaderStringRequest.StringResponseListener() {
            @Override
            public void onResponse(String response, Map<String, String> headers) {
                JSONObject jobj = mapToJson(headers);
                // The headers are put in the cache under a fresh key, and the script reads them
                // through the expression that getResponseJs builds.
                String key = randomId();
                responseCache.put(key, jobj.toString());
                // The success callback receives null for the error, the quoted body, and an
                // expression that evaluates to the headers object.
                invokeCallbackWithArgs(callbackId, "null", quoteString(response), getResponseJs(key));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures pass just one argument, the quoted error message.
                invokeCallbackWithArgs(callbackId, quoteString(error.getLocalizedMessage()));
            }
        });
        req.setRetryPolicy(retryPolicy);
        queue.add(req);
    }

    public static JSONObject mapToJson(Map<String,String> result) {
        JSONObject jsonObject = new JSONObject();
        // A null map yields an empty JSON object.
        if (result!=null) {
            jsonObject = new JSONObject(result);
        }
        return jsonObject;
    }

    @JavascriptInterface
    public void requestJSON(String src, String payload, String method, final String callbackId) {
        RequestQueue queue = getRequestQueue();
        String url = buildUrl(src, payload);

        if (url == null) {
            invokeCallbackWithArgs(callbackId, quoteString(String.format("Error: Unable to build URL %s,%s", src, payload)));
            return;
        }
        JsonHeadersRequest req = new JsonHeadersRequest("POST".equalsIgnoreCase(method) ? Request.Method.POST : Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String key = randomId();
                // The cached response is the body with headers merged in by JsonHeadersRequest, so
                // the callback receives (null, parsed body, parsed headers).
                responseCache.put(key, response);
                invokeCallbackWithArgs(callbackId, "null", buildResponseJs(key, null), buildResponseJs(key, "headers"));
            }
        }, new Response.ErrorListener(){
            @Override public void onErrorResponse(VolleyError error) {
                // A null error produces no callback.
                if(error != null){
                    invokeCallbackWithArgs(callbackId, quoteString(error.getLocalizedMessage()));
                }
            }
        });

        req.setRetryPolicy(retryPolicy);

        queue.add(req);
    }
    @JavascriptInterface
    public void MFTimeout(final String callbackId, int timeout){
        final JavascriptEngine engine = this;
        handler.postDelayed(new SafeRunnable(context) {
            @Override
            public void runSafely() {
                engine.invokeCallback(callbackId);
            }
        }, timeout);
    }

    @SuppressLint("JavascriptInterface")
    public void addInterface(Object obj, String name){
        webView.addJavascriptInterface(obj, name);
    }

    /**
     * Delivers the raw NetworkResponse so loadScript can decode the bytes itself, using the
     * response headers.
     */
    private class RawRequest extends Request<NetworkResponse> {

        private final Response.Listener<NetworkResponse> successListener;
        private final Response.ErrorListener errorListener;

        @Override
        protected void deliverResponse(NetworkResponse response) {
            onBytesResponse(response);
        }

        public RawRequest(int method, String url, Response.Listener<NetworkResponse> successListener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.successListener = successListener;
            this.errorListener = errorListener;
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            // Caching follows CacheHeaderParser for the response, as the other request types in
            // this package do.
            return Response.success(response, CacheHeaderParser.parseCacheHeaders(response));
        }

        protected void onBytesResponse(NetworkResponse response) {
            successListener.onResponse(response);
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            return super.parseNetworkError(volleyError);
        }

        @Override
        public void deliverError(VolleyError error) {
            errorListener.onErrorResponse(error);
        }
    }

    public void loadScript(final String src, final ResponseCallback callback) {
        RequestQueue queue = getRequestQueue();
        final JavascriptEngine engine = this;

        RawRequest req = new RawRequest(Request.Method.GET, src, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    // With no charset in Content-Type, Volley's parseCharset falls back to
                    // ISO-8859-1.
                    String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    engine.evaluateScript(data, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String o) {
                            // evaluateJavascript passes the value of the last expression,
                            // JSON-encoded, and that value is forwarded as the result.
                            deliver(o);
                        }

                        public void deliver(String result) {
                            if(callback != null)callback.onEvalResult(null, result);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // A download or decode failure reaches the callback as (error, null); a null
                    // callback makes loadScript fire-and-forget.
                    if(callback != null)callback.onEvalResult(e, null);
                }
            }
        }, new Response.ErrorListener(){
            @Override public void onErrorResponse(VolleyError error) {
                if(callback != null)callback.onEvalResult(error, null);
            }
        });
        req.setRetryPolicy(retryPolicy);
        queue.add(req);
    }

    public void evaluate(String js) {
        evaluateScript(js, null);
    }

    /**
     * The bridge script is prepended to every evaluation so the wrapper functions exist; WebView
     * calls like this one belong on the main thread.
     */
    public void evaluateScript(String js, ValueCallback<String> callback) {
        webView.evaluateJavascript(bridgeScript + js, callback);
    }
}
