package com.bravotra.sdk.javascript;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeaderStringRequest extends com.android.volley.toolbox.StringRequest{
    private Map<String, String> responseHeaders;
    StringResponseListener listener;

    public HeaderStringRequest(int method, String url, StringResponseListener listener, com.android.volley.Response.ErrorListener
            errorListener) {
        super(method, url, null, errorListener);
        this.listener = listener;
    }

    @Override
    protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        com.android.volley.Cache.Entry entry = com.bravotra.sdk.request.CacheHeaderParser.parseCacheHeaders(response);
        try {
            String parsed = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            responseHeaders = response.headers;
            return com.android.volley.Response.success(parsed, entry);
        } catch (UnsupportedEncodingException e) {
            return com.android.volley.Response.error(new com.android.volley.ParseError(e));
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
