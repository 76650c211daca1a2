/*
 * Describes the request a proxy test sends, and is built only through Builder. The builder
 * collects the URL, the timeout and the response size cap. build checks the URL, then the private
 * constructor copies the three values into final fields, so a built instance never changes.
 */
package com.melneza.webkit;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The request a proxy test sends through the proxy and the limits on its answer.
 */
public final class ProxyTestOptions {
    private final String url;
    private final long timeoutMillis;
    private final int maxResponseBytes;

    private ProxyTestOptions(Builder builder) {
        this.url = builder.url;
        this.timeoutMillis = builder.timeoutMillis;
        this.maxResponseBytes = builder.maxResponseBytes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getMaxResponseBytes() {
        return maxResponseBytes;
    }

    public static final class Builder {
        private String url;
        /**
         * The defaults apply when a setter is never called: 30,000 ms is 30 seconds. Neither limit
         * is range-checked, so a zero or negative value passes build unchanged.
         */
        private long timeoutMillis = 30_000L;
        /**
         * 1 << 20 is 1,048,576 bytes.
         */
        private int maxResponseBytes = 1 << 20;

        private Builder() {
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setMaxResponseBytes(int maxResponseBytes) {
            this.maxResponseBytes = maxResponseBytes;
            return this;
        }

        /**
         * Throws IllegalArgumentException unless the URL is an absolute http or https URL with a
         * host.
         */
        public ProxyTestOptions build() {
            if (url == null) {
                throw new IllegalArgumentException("url is required");
            }
            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) || uri.getHost() == null) {
                    throw new IllegalArgumentException("not an http(s) URL: " + url);
                }
            } catch (URISyntaxException e) {
                // Any malformed URL surfaces as IllegalArgumentException, and the parser's
                // exception is kept as the cause.
                throw new IllegalArgumentException("invalid URL: " + url, e);
            }
            return new ProxyTestOptions(this);
        }
    }
}
