/*
 * Holds one ad placement's settings, fixed at construction: a position type, a splash style and
 * the slots. BaseUtils.isStyleEnabled reads the splash style and enables type-4 slots only when it
 * is 4.
 */
package com.talmevex.adsdk.inner.config;

/** 广告配置：位置类型、开屏样式和 slot 列表。 */
public final class AdConfig {

    private final int positionType;
    private final int splashStyle;
    private final AdSlot[] slots;

    public AdConfig(int positionType, int splashStyle, AdSlot[] slots) {
        this.positionType = positionType;
        this.splashStyle = splashStyle;
        // The array is stored as given, and getSlots returns that same array, so the caller and
        // this object share it.
        this.slots = slots;
    }

    public int getPositionType() {
        return positionType;
    }

    public int getSplashStyle() {
        return splashStyle;
    }

    public AdSlot[] getSlots() {
        return slots;
    }

    /** 一个广告位：id、类型（1-4）和状态（1 为启用）。 */
    public static final class AdSlot {

        public final String id;
        public final int type;
        public final int state;

        public AdSlot(String id, int type, int state) {
            this.id = id;
            this.type = type;
            this.state = state;
        }
    }
}
