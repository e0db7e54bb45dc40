package com.bravotra.sdk.mediation;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * An ad network's interstitial, loaded through mediation. Implementations live in
 * com.bravotra.sdk.customevents as &lt;className&gt;Interstitial, with a public no-argument
 * constructor.
 */
public interface CustomEventInterstitial {
    /**
     * The result goes back through the listener: onInterstitialLoaded with this object once ready,
     * or onInterstitialFailed.
     */
    void loadInterstitial(Context context, CustomEventInterstitialListener listener,
                          JSONObject networkParams, Map<String, Object> params);
}
