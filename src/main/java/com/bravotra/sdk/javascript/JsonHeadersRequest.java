package com.bravotra.sdk.javascript;

import org.json.JSONObject;

public class JsonHeadersRequest extends com.android.volley.toolbox.StringRequest {

    JsonHeadersRequest(int method, String url,
                       com.android.volley.Response.Listener<String> successListener,
                       com.android.volley.Response.ErrorListener errorListener){
        super(method, url, successListener, errorListener);
    }

    @Override
    protected com.android.volley.Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        com.android.volley.Cache.Entry entry = com.bravotra.sdk.request.CacheHeaderParser.parseCacheHeaders(response);
        try {
            String jsonString = new String(response.data,
                    com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject jobj = new JSONObject(jsonString);
            jobj.put("headers", new JSONObject(response.headers));
            return com.android.volley.Response.success(jobj.toString(), entry);
        } catch (Exception je) {
            return com.android.volley.Response.error(new com.android.volley.ParseError(je));
        }
    }
}
