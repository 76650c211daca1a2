/*
 * Groups the configured ad slots by type and reports each type's slots to the event tracker at
 * most once. The constructor builds the index, and callers then either call loadType to report a
 * type at once or call tryLoadType on each timer tick. On the first ready tick, tryLoadType
 * records a start time, and it reports once minWait has elapsed. The per-type loaded flags and
 * start times are the shared state, and allLoaded tells callers when every type 1–4 is absent or
 * reported.
 */
package com.talmevex.adsdk.ad;

import android.content.Context;
import android.text.TextUtils;

import com.talmevex.adsdk.api.base.BaseUtils;
import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.tracking.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告 slot 上报调度器：把配置中的 slot 按类型索引，并维护每个类型的
 * "已上报事件"标记 + 计时起点。
 */
final class AdSlotScheduler {

    private final Context context;
    private final EventTracker tracker;
    final boolean type4Enabled; // type=4 广告是否启用

    /** 按类型分组的 slot 列表（仅包含状态为 1、id 非空且已被识别的类型）。 */
    private final Map<Integer, List<AdConfig.AdSlot>> slotsByType;

    /** 各 slot 类型的"已上报过事件"标记。 */
    private boolean loaded1;
    private boolean loaded2;
    private boolean loaded3;
    private boolean loaded4;

    /**
     * Start times use the same units as the now and minWait passed to tryLoadType; 0 means no
     * timer is running, so a real now of 0 also counts as not started. Type 1 has no field here.
     */
    private long lastTimeType2;
    private long lastTimeType3;
    private long lastTimeType4;

    AdSlotScheduler(Context context, AdConfig config, EventTracker tracker) {
        this.context = context;
        this.tracker = tracker;
        this.slotsByType = new HashMap<>();
        // Must be set before indexSlots runs, because the slot filter reads it to decide whether
        // type 4 slots are kept.
        this.type4Enabled = BaseUtils.isStyleEnabled(config.getSplashStyle());
        indexSlots(config);
    }

    /**
     * Example: type 2, index 0 gives "event2_1", because the suffix is one-based.
     */
    private static String eventId(int adType, int index) {
        return "event" + adType + "_" + (index + 1);
    }

    /** 记录指定类型的计时起点（0 表示未开始计时）。 */
    private void setTimeForType(int type, long now) {
        switch (type) {
            case 2: lastTimeType2 = now; break;
            case 3: lastTimeType3 = now; break;
            case 4: lastTimeType4 = now; break;
            default: break;
        }
    }

    private void indexSlots(AdConfig config) {
        int positionType = config.getPositionType();
        int splashStyle = config.getSplashStyle();

        boolean slotsLocationMatched = (positionType == 1 || positionType == 2);
        boolean splashStyleMatched = (splashStyle == 2 || splashStyle == 4);
        // 位置类型 1/2 需样式 2/4；位置类型 4 需样式 1/2/4；其余情况不建立索引
        if (!(slotsLocationMatched && splashStyleMatched)) {
            // Example: position type 4 with style 1 passes and is indexed, while position type 1
            // with style 1 returns here and leaves the index empty.
            if (positionType != 4 || !(splashStyleMatched || splashStyle == 1)) return;
        }

        AdConfig.AdSlot[] slots = config.getSlots();
        if (slots == null || slots.length == 0) return;

        for (AdConfig.AdSlot slot : slots) {
            if (slot == null) continue;
            // Slots with a non-1 state or an empty id are dropped; unlisted types are dropped by
            // the following check.
            if (slot.state != 1) continue;
            if (TextUtils.isEmpty(slot.id)) continue;
            // 只接受 1/2/3 + type=4（且 type4Enabled）
            if (slot.type != 1 && slot.type != 2 && slot.type != 3
                    && !(slot.type == 4 && type4Enabled)) {
                continue;
            }
            List<AdConfig.AdSlot> list = slotsByType.get(slot.type);
            if (list == null) {
                list = new ArrayList<>();
                slotsByType.put(slot.type, list);
            }
            list.add(slot);
        }
    }

    /** 该类型是否已无需处理：没有该类型的 slot，或已上报过。 */
    private boolean isSettled(int type, boolean loaded) {
        // Types with no indexed slots count as settled, so an empty index makes allLoaded true at
        // once.
        return !slotsByType.containsKey(type) || loaded;
    }

    private boolean isLoaded(int type) {
        switch (type) {
            case 1: return loaded1;
            case 2: return loaded2;
            case 3: return loaded3;
            case 4: return loaded4;
            // Unknown types report as loaded, so loadType and tryLoadType ignore them.
            default: return true;
        }
    }

    private void markLoaded(int type) {
        switch (type) {
            case 1: loaded1 = true; break;
            case 2: loaded2 = true; break;
            case 3: loaded3 = true; break;
            case 4: loaded4 = true; break;
            default: break;
        }
    }

    private long getTimeForType(int type) {
        switch (type) {
            case 2: return lastTimeType2;
            case 3: return lastTimeType3;
            case 4: return lastTimeType4;
            default: return 0L;
        }
    }

    /** 立即把指定类型的所有 slot 上报一遍。idempotent：第二次调用直接 return。 */
    final void loadType(int type) {
        if (isLoaded(type)) return;
        List<AdConfig.AdSlot> slots = slotsByType.get(type);
        if (slots == null || slots.isEmpty()) {
            markLoaded(type);
            return;
        }
        // The flag is set before tracking, so a repeated call from within trackEvent cannot report
        // the same slots twice.
        markLoaded(type);
        for (int i = 0; i < slots.size(); i++) {
            tracker.trackEvent(context, slots.get(i), eventId(type, i));
        }
    }

    /**
     * 定时器驱动：
     * <ul>
     *   <li>未就绪：计时起点清零。</li>
     *   <li>首跳（时间轴为 0）：仅记起点时间，不埋点。</li>
     *   <li>二跳（时间差 ≥ minWait）：上报本类型。</li>
     * </ul>
     */
    final void tryLoadType(int type, boolean globalReady, long minWait, long now) {
        // For type 1, the stored start time always reads 0 and is never set, so this method never
        // reports it; only a direct loadType call does.
        if (!slotsByType.containsKey(type)) return; // 该 type 没有 slot
        if (isLoaded(type)) return;
        if (!globalReady) {
            // Losing readiness resets the timer, so the wait restarts from the next ready tick.
            setTimeForType(type, 0L);
            return;
        }
        long last = getTimeForType(type);
        if (last == 0L) {
            setTimeForType(type, now);
            return;
        }
        // The wait spans at least two ticks: the tick that records the start never reports, even
        // when minWait is 0.
        if (now - last >= minWait) loadType(type);
    }

    /**
     * Each type counts as done when it has no slots or has been reported, by either loadType or
     * tryLoadType.
     */
    final boolean allLoaded() {
        return isSettled(1, loaded1) && isSettled(2, loaded2) &&
                isSettled(3, loaded3) && isSettled(4, loaded4);
    }
}
