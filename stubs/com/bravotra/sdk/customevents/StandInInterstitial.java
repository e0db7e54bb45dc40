// Stand-in for an ad network's interstitial, so that mediation can run here: it reaches no
// network and reports itself loaded at once. Scripts name it with the className "StandIn".
package com.bravotra.sdk.customevents;

import android.content.Context;

import com.bravotra.sdk.mediation.CustomEventInterstitial;
import com.bravotra.sdk.mediation.CustomEventInterstitialListener;

import java.util.Map;

import org.json.JSONObject;

public class StandInInterstitial implements CustomEventInterstitial {

    @Override
    public void loadInterstitial(Context context, CustomEventInterstitialListener listener,
                                 JSONObject networkParams, Map<String, Object> params) {
        listener.onInterstitialLoaded(this);
    }
}
