package com.melneza.webkit.internal;

import java.util.List;

/**
 * The proxy rules an engine applies or tests, in order. ProxyConfig is the public form.
 */
public interface ProxyOverride {
    List<String> getRules();
}
