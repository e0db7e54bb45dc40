/*
 * A Volley string request that also keeps the response headers, so its listener receives the body
 * and the headers together. parseNetworkResponse runs first and stores the headers in a field, and
 * deliverResponse later passes them to the listener with the body.
 */
package com.bravotra.sdk.javascript;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.sdk.request.CacheHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeaderStringRequest extends StringRequest{
    private Map<String, String> responseHeaders;
    StringResponseListener listener;

    public HeaderStringRequest(int method, String url, StringResponseListener listener, Response.ErrorListener
            errorListener) {
        // No plain success listener is passed because deliverResponse is overridden to call the
        // two-argument listener.
        super(method, url, null, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry entry = CacheHeaderParser.parseCacheHeaders(response);
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8; an unknown
            // charset becomes a ParseError.
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            responseHeaders = response.headers;
            return Response.success(parsed, entry);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    interface StringResponseListener {
        public void onResponse(String response, Map<String, String> headers);
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response, responseHeaders);
    }
}
