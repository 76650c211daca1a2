package com.melneza.webkit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What came back through the proxy: status, headers, body (at most the options' limit), the URL
 * after redirects, the time taken and the index of the rule that carried the request (negative
 * when none did).
 */
public final class ProxyTestResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    private final byte[] body;
    private final String finalUrl;
    private final long durationMs;
    private final int matchedRule;

    /**
     * Header names and values come as two parallel arrays; a length mismatch is rejected.
     */
    ProxyTestResponse(int statusCode, String[] headerNames, String[] headerValues, byte[] body, String finalUrl, long durationMs, int matchedRule) {
        int count = headerNames == null ? 0 : headerNames.length;
        if (count != (headerValues == null ? 0 : headerValues.length)) {
            throw new IllegalArgumentException("header names and values differ in count");
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            map.put(headerNames[i], headerValues[i]);
        }
        this.statusCode = statusCode;
        this.headers = Collections.unmodifiableMap(map);
        this.body = body == null ? new byte[0] : body.clone();
        this.finalUrl = finalUrl;
        this.durationMs = durationMs;
        this.matchedRule = matchedRule;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body.clone();
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getMatchedRule() {
        return matchedRule;
    }
}
