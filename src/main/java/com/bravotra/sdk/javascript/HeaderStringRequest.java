package com.bravotra.sdk.javascript;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeaderStringRequest extends com.b.b.a.m{
    private Map<String, String> responseHeaders;
    StringResponseListener listener;

    @Override
    protected void a(Object response) {
        c((String)response);
    }

    public HeaderStringRequest(int method, String url, StringResponseListener listener, com.b.b.p.a_2
            errorListener) {
        super(method, url, null, errorListener);
        this.listener = listener;
    }

    @Override
    protected com.b.b.p<String> a(com.b.b.k response) {
        com.b.b.b_2.a_2 entry = com.bravotra.sdk.request.CacheHeaderParser.parseCacheHeaders(response);
        try {
            String parsed = new String(response.b, com.b.b.a.g.a(response.c, "UTF-8"));
            responseHeaders = response.c;
            return com.b.b.p.a(parsed, entry);
        } catch (UnsupportedEncodingException e) {
            return com.b.b.p.a(new com.b.b.m(e));
        }
    }

    interface StringResponseListener {
        public void onResponse(String response, Map<String, String> headers);
    }

    @Override
    protected void c(String response) {
        listener.onResponse(response, responseHeaders);
    }
}
