package com.melneza.webkit;

import com.melneza.webkit.internal.ProxyOverride;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Proxy rules for a profile or a proxy test, such as "http://proxy.example:8080", tried in order.
 */
public final class ProxyConfig implements ProxyOverride {
    private final List<String> rules;

    public ProxyConfig(List<String> rules) {
        this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
    }

    @Override
    public List<String> getRules() {
        return rules;
    }
}
