package com.melneza.webkit.internal.system;

/**
 * Checks a permission grant against what the page asked for.
 */
final class ResourceMatcher {

    private ResourceMatcher() {}

    /**
     * True when every granted resource is one of the requested ones. A null array or a null entry
     * never matches; an empty grant does.
     */
    static boolean isSubset(String[] granted, String[] requested) {
        if (granted == null || requested == null) {
            return false;
        }
        outer:
        for (String resource : granted) {
            if (resource == null) {
                return false;
            }
            for (String candidate : requested) {
                if (resource.equals(candidate)) {
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }
}
