package com.bravotra.sdk.mediation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom event's config as a script hands it over: the network's class name, its parameters
 * and the url to request once its ad is ready.
 */
public class CustomEventData {
    public String className;
    public JSONObject networkParams;
    public String trackingUrl;

    public static CustomEventData fromJson(JSONObject json) throws JSONException {
        CustomEventData data = new CustomEventData();
        // getString throws JSONException when className or trackingUrl is missing. networkParams
        // is optional and is null when absent or not an object.
        data.className = json.getString("className");
        data.networkParams = json.optJSONObject("networkParams");
        data.trackingUrl = json.getString("trackingUrl");
        return data;
    }
}
