/*
 * Hands a Volley response to Volley's own HttpHeaderParser, which builds the cache entry from its
 * headers.
 */
package com.bravotra.sdk.request;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

public class CacheHeaderParser {

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }
}
