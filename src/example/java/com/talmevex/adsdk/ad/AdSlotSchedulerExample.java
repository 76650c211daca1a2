package com.talmevex.adsdk.ad;

import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.config.AdConfig.AdSlot;
import com.talmevex.adsdk.inner.tracking.EventTracker;

/**
 * Does the ad SDK's part: builds a config, loads type 1 at once and lets a timer tick types 2-4.
 * The scheduler only hands the Context on to the tracker, so none is given.
 */
public final class AdSlotSchedulerExample {

    public static void main(String[] args) {
        AdConfig config = new AdConfig(1, 4, new AdSlot[] {
                new AdSlot("splash-a", 1, 1), new AdSlot("splash-b", 1, 1),
                new AdSlot("banner-a", 2, 1), new AdSlot("banner-off", 2, 0),
                new AdSlot("feed-a", 3, 1), new AdSlot("feed-b", 3, 1),
                new AdSlot("reward-a", 4, 1)});
        EventTracker tracker = new EventTracker();
        AdSlotScheduler scheduler = new AdSlotScheduler(null, config, tracker);

        scheduler.loadType(1);
        scheduler.loadType(1);
        print("loadType(1) twice", tracker);
        long wait = 3000;
        for (long now = 1000; now <= 4000; now += 1000) {
            for (int type = 2; type <= 4; type++) {
                scheduler.tryLoadType(type, type != 3 || now > 1000, wait, now);
            }
            print("tick at " + now + " ms (type 3 ready from 2000 ms)", tracker);
        }
        scheduler.tryLoadType(3, true, wait, 5000);
        print("tick at 5000 ms", tracker);
        System.out.println("allLoaded: " + scheduler.allLoaded());
    }

    private static int printed;

    /** Prints the events reported since the last step. */
    private static void print(String step, EventTracker tracker) {
        System.out.println(step + ": " + (tracker.events.size() - printed) + " new events");
        for (; printed < tracker.events.size(); printed++) {
            EventTracker.Event e = tracker.events.get(printed);
            System.out.println("  " + e.slot().id + " (type " + e.slot().type + ") -> " + e.eventId());
        }
    }
}
