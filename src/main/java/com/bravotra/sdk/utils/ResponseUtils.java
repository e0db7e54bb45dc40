package com.bravotra.sdk.utils;

import org.json.JSONObject;

public class ResponseUtils {

    /**
     * The ad response's "price", or null when it has none.
     */
    public static Double getPrice(JSONObject json) {
        // optDouble gives NaN when "price" is present but not a number.
        return json.has("price") ? json.optDouble("price") : null;
    }
}
