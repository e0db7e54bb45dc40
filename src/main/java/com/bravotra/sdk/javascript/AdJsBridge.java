/*
 * Runs one ad request through the WebView script engine and reports the outcome to an AdListener.
 * loadAd downloads and evaluates an ad script, then calls its fetchAd function with the request
 * parameters. The script answers through the JavaScript-exposed methods onResponse, onError,
 * fetchCustomEvent and fetchCustomEventDone, and each answer is posted to the main thread before
 * it reaches the listener. For mediated ads, fetchCustomEvent loads an interstitial by class name
 * and stores it with its config. A later fetchCustomEventDone fires the tracking request and hands
 * the stored interstitial to the listener. loadAd must run first, because it sets the listener and
 * clears any earlier custom event.
 */
package com.bravotra.sdk.javascript;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.sdk.analytics.AnalyticsSession;
import com.bravotra.sdk.mediation.CustomEventData;
import com.bravotra.sdk.mediation.CustomEventInterstitial;
import com.bravotra.sdk.mediation.CustomEventInterstitialListener;
import com.bravotra.sdk.request.AdRequest;
import com.bravotra.sdk.runnables.SafeRunnable;
import com.bravotra.sdk.utils.ResponseUtils;
import com.bravotra.sdk.utils.VideoCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdJsBridge extends JavascriptEngine {
    private AdListener listener;
    private final Context context;
    /**
     * Set only when a custom event interstitial loads, and reset to null by each loadAd so an
     * earlier interstitial is not handed over again.
     */
    protected CustomEventInterstitial customEvent;
    protected CustomEventData adConfig;
    /**
     * May be null; cacheVideoURL then returns the URL unchanged.
     */
    VideoCache videoCache;

    public AdJsBridge(final Context context, EngineReadyListener engineListener) throws JavascriptException {
        super(context, engineListener);
        this.context = context;
        videoCache = VideoCache.getInstance(context);

        // Exposes a SystemInterface to page scripts as the global "System", alongside the
        // "Android" and "mfLocalStorage" objects the base constructor registers.
        addInterface(new SystemInterface(context), "System");
    }

    /**
     * In this class every callback is invoked from a runnable posted to the main-thread handler.
     */
    public interface AdListener {
        void onFailed(Exception e);
        void onAdReceived(String payload, String type, String moat, Double price);
        void onCustomEventReady(CustomEventInterstitial customEvent);
    }

    /**
     * The listener set here is the one every later script callback reports to, so a second loadAd
     * redirects results of a still-running first request.
     */
    public void loadAd(String script, final AdRequest config, final AdListener listener) {
        this.listener = listener;
        customEvent = null;
        adConfig = null;
        final AdJsBridge bridge = this;
        loadScript(config.getScriptUrl(script), new ResponseCallback() {
            @Override
            public void onEvalResult(final Exception error, final String result) {
                // The evaluation result arrives from the WebView, and the work is moved to the
                // main thread before evaluate touches the WebView again.
                handler.post(new SafeRunnable(context) {
                    @Override
                    public void runSafely() {
                        if (error != null) {
                            bridge.listener.onFailed(error);
                            return;
                        }
                        // The parameters' string form is inlined as the call argument, so it must
                        // be a JavaScript literal, e.g. a JSON object {"w":320} gives
                        // fetchAd({"w":320});.
                        String fetchJs = String.format("fetchAd(%s);", config.getParams().toString());
                        bridge.evaluate(fetchJs);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void onResponse(final String response) {
        handler.post(new SafeRunnable(context) {
            @Override
            public void runSafely() {
                try {
                    // The remote config is applied from the raw response before parsing, so it
                    // takes effect even when the response holds no ad.
                    AnalyticsSession.getInstance().applyRemoteConfig(response);
                    JSONObject jsonObject = new JSONObject(response);
                    String adUnit = null;
                    String adType = null;
                    String adMoat = null;
                    // A response without an "ad" key triggers neither onAdReceived nor onFailed.
                    if (jsonObject.has("ad")) {
                        adUnit = jsonObject.get("ad").toString();
                        // A missing "type" throws JSONException here and is reported through
                        // onFailed.
                        adType = jsonObject.getString("type");
                        // moat defaults to the string "0" when absent.
                        adMoat = jsonObject.has("moat") ? jsonObject.getString("moat") : "0";
                    }
                    if(adUnit != null) listener.onAdReceived(adUnit, adType, adMoat, ResponseUtils.getPrice(jsonObject));
                } catch (JSONException e) {
                    listener.onFailed(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void fetchCustomEvent(String configJson, String paramsText, final String cbFunc) {
        try {
            final CustomEventData config = CustomEventData.fromJson(new JSONObject(configJson));
            JSONObject paramsJson = new JSONObject(paramsText);
            final Map<String,Object> params = new HashMap<>();
            // width and height are required; if either is missing the exception goes to the catch
            // block, which passes its message to the script callback.
            params.put("width", paramsJson.getInt("width"));
            params.put("height", paramsJson.getInt("height"));
            if (paramsJson.has("demo_age")) {
                params.put("demo_age", paramsJson.getInt("demo_age"));
            }
            if (paramsJson.has("yob")) {
                params.put("yob", paramsJson.getInt("yob"));
            }
            if (paramsJson.has("demo_gender")) {
                params.put("demo_gender", paramsJson.getString("demo_gender"));
            }

            // The class name is assembled from the config, e.g. className "Foo" loads
            // com.bravotra.sdk.customevents.FooInterstitial, which needs a public no-argument
            // constructor.
            Class<?> clazz = Class.forName("com.bravotra.sdk.customevents." + config.className + "Interstitial");
            final CustomEventInterstitial event = (CustomEventInterstitial)clazz.getConstructor().newInstance();

            final AdJsBridge bridge = this;
            handler.post(new SafeRunnable(context) {
                @Override
                public void runSafely() {
                    event.loadInterstitial(context, new CustomEventInterstitialListener() {
                        @Override
                        public void onInterstitialLoaded(CustomEventInterstitial interstitial) {
                            // The result is stored first so that fetchCustomEventDone, which the
                            // script calls after this callback, finds it; the success callback
                            // gets no arguments.
                            bridge.customEvent = interstitial;
                            bridge.adConfig = config;
                            bridge.invokeCallback(cbFunc);
                        }

                        @Override
                        public void onInterstitialFailed(Exception error) {
                            // On failure the callback's first argument is the quoted error
                            // message.
                            bridge.invokeCallbackWithArgs(cbFunc, quoteString(error.getLocalizedMessage()));
                        }
                    }, config.networkParams, params);
                }
            });

        } catch (Exception e) {
            // Bad JSON, a missing class and a failed cast all end here and reach the script as one
            // quoted message.
            invokeCallbackWithArgs(cbFunc, quoteString(e.getLocalizedMessage()));
        }
    }

    @JavascriptInterface
    public void fetchCustomEventDone() {
        // Does nothing unless a custom event has loaded since the last loadAd.
        if (customEvent == null) {
            return;
        }

        final AdJsBridge bridge = this;
        handler.post(new SafeRunnable(context) {
            @Override
            public void runSafely() {
                // Fires the tracking URL as a GET with no query parameters; the null callback id
                // means no script callback is invoked for its result.
                bridge.request(bridge.adConfig.trackingUrl, "{}", "GET", null);
                listener.onCustomEventReady(customEvent);
            }
        });

    }

    @JavascriptInterface
    public void onError(final String message) {
        handler.post(new SafeRunnable(context) {
            @Override
            public void runSafely() {
                AdJsBridge.this.listener.onFailed(new Exception(message));
            }
        });

    }

    @JavascriptInterface
    public String cacheVideoURL(String videoURL){
        // Returns synchronously to the calling script, so the script receives the cache's URL
        // directly.
        if(videoCache != null) return videoCache.getCachedUrl(videoURL, false);
        return videoURL;
    }
}
