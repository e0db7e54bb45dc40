package com.bravotra.sdk.request;

import android.net.Uri;

import org.json.JSONObject;

/**
 * An ad request: its parameters, and the address the ad scripts are served from.
 */
public class AdRequest {
    private final JSONObject params;
    private final String scriptsUrl;

    public AdRequest(JSONObject params, String scriptsUrl) {
        this.params = params;
        this.scriptsUrl = scriptsUrl;
    }

    public JSONObject getParams() {
        return params;
    }

    public String getScriptUrl(String script) {
        return Uri.withAppendedPath(Uri.parse(scriptsUrl), script).toString();
    }
}
