package com.melneza.webkit.internal.system;

import java.util.Arrays;

/**
 * Checks a permission grant against what the page asked for.
 */
final class ResourceMatcher {

    private ResourceMatcher() {}

    /** True when every granted resource is one of the requested ones; a null grant never matches. */
    static boolean isSubset(String[] granted, String[] requested) {
        return granted != null && Arrays.asList(requested).containsAll(Arrays.asList(granted));
    }
}
