/*
 * A Volley string request that parses the body as a JSON object and adds the response headers to
 * it under a "headers" key before delivery. Bodies that are not a JSON object, or that fail
 * charset decoding, become a ParseError and go to the error listener. For example, body {"a":1}
 * with header X: y is delivered as {"a":1,"headers":{"X":"y"}}.
 */
package com.bravotra.sdk.javascript;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.sdk.request.CacheHeaderParser;

import org.json.JSONObject;

public class JsonHeadersRequest extends StringRequest {

    JsonHeadersRequest(int method, String url,
                       Response.Listener<String> successListener,
                       Response.ErrorListener errorListener){
        super(method, url, successListener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry entry = CacheHeaderParser.parseCacheHeaders(response);
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject jobj = new JSONObject(jsonString);
            // A "headers" field already in the body is replaced by the response headers.
            jobj.put("headers", new JSONObject(response.headers));
            return Response.success(jobj.toString(), entry);
        } catch (Exception je) {
            return Response.error(new ParseError(je));
        }
    }
}
