package com.talmevex.adsdk.api.base;

public final class BaseUtils {

    private BaseUtils() {
    }

    /** 样式 4 才启用 type=4 的 slot。 */
    public static boolean isStyleEnabled(int splashStyle) {
        return splashStyle == 4;
    }
}
