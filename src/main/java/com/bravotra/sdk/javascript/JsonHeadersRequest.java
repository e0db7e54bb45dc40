package com.bravotra.sdk.javascript;

import org.json.JSONObject;

public class JsonHeadersRequest extends com.b.b.a.m {

    JsonHeadersRequest(int method, String url,
                       com.b.b.p.b_2<String> successListener,
                       com.b.b.p.a_2 errorListener){
        super(method, url, successListener, errorListener);
    }

    @Override
    protected com.b.b.p<String> a(com.b.b.k response) {
        com.b.b.b_2.a_2 entry = com.bravotra.sdk.request.CacheHeaderParser.parseCacheHeaders(response);
        try {
            String jsonString = new String(response.b,
                    com.b.b.a.g.a(response.c, "utf-8"));
            JSONObject jobj = new JSONObject(jsonString);
            jobj.put("headers", new JSONObject(response.c));
            return com.b.b.p.a(jobj.toString(), entry);
        } catch (Exception je) {
            return com.b.b.p.a(new com.b.b.m(je));
        }
    }
}
