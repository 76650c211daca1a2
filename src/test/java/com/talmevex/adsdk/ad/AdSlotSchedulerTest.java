/*
 * Tests which slots AdSlotScheduler reports to EventTracker. Each scheduler gets an AdConfig built
 * from a position type, a splash style and slots, plus a recording tracker. The tracker belongs to
 * one test instance, so every scheduler made in a test adds to the same ordered list. Counts
 * therefore include earlier schedulers' events. The tests cover plain loadType calls, timer-gated
 * tryLoadType calls, and filtering by position type, style, activity, id and slot type.
 */
package com.talmevex.adsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talmevex.adsdk.inner.config.AdConfig;
import com.talmevex.adsdk.inner.config.AdConfig.AdSlot;
import com.talmevex.adsdk.inner.tracking.EventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdSlotSchedulerTest {

    private final EventTracker tracker = new EventTracker();

    /**
     * Every scheduler shares the one tracker, so events from several schedulers in one test land
     * in one list.
     */
    private AdSlotScheduler scheduler(int positionType, int splashStyle, AdSlot... slots) {
        return new AdSlotScheduler(RuntimeEnvironment.getApplication(),
                new AdConfig(positionType, splashStyle, slots), tracker);
    }

    private List<String> events() {
        List<String> out = new ArrayList<>();
        // Each event becomes "slotId:eventId", for example "a:event1_1", kept in the order
        // reported.
        for (EventTracker.Event e : tracker.events) out.add(e.slot().id + ":" + e.eventId());
        return out;
    }

    @Test
    public void reportsEachTypeOnceThenByTimerUntilAllLoaded() {
        // Slots a and b have type 1 and c has type 2.
        AdSlotScheduler s = scheduler(1, 2,
                new AdSlot("a", 1, 1), new AdSlot("b", 1, 1), new AdSlot("c", 2, 1));
        // Each loadType call is expected to report the next unreported slot of that type. The
        // numeric suffix counts up within the type: a gets event1_1, then b gets event1_2.
        s.loadType(1);
        s.loadType(1);
        assertEquals(List.of("a:event1_1", "b:event1_2"), events());
        // Slot c, of type 2, is still unreported.
        assertFalse(s.allLoaded());

        // The first ready call at 5000 starts a 1000 ms wait. At 5999 only 999 ms have passed, so
        // nothing is reported.
        s.tryLoadType(2, true, 1000, 5000);
        s.tryLoadType(2, true, 1000, 5999);
        assertEquals(2, tracker.events.size());
        // At 6000 the full 1000 ms has passed, so c is reported as event2_1.
        s.tryLoadType(2, true, 1000, 6000);
        assertEquals("c:event2_1", events().get(2));
        assertTrue(s.allLoaded());
    }

    @Test
    public void indexesOnlyMatchingPositionTypesAndStyles() {
        // Position 1 or 2 takes style 2 or 4; position 4 also takes style 1.
        scheduler(1, 2, new AdSlot("a", 1, 1)).loadType(1);
        // Position 4 with style 1 is accepted, giving the second event.
        scheduler(4, 1, new AdSlot("a", 1, 1)).loadType(1);
        assertEquals(2, tracker.events.size());
        // Position 1 with style 1, and position 4 with style 3, match no accepted pair. The slot
        // is never indexed.
        AdSlotScheduler wrongStyle = scheduler(1, 1, new AdSlot("a", 1, 1));
        AdSlotScheduler position4WrongStyle = scheduler(4, 3, new AdSlot("a", 1, 1));
        wrongStyle.loadType(1);
        position4WrongStyle.loadType(1);
        // With nothing indexed, both schedulers count as fully loaded at once.
        assertTrue(wrongStyle.allLoaded());
        assertTrue(position4WrongStyle.allLoaded());
        assertEquals(2, tracker.events.size());
    }

    @Test
    public void keepsOnlyActiveSlotsWithIdsAndType4WhenEnabled() {
        // These slots should all be dropped except t4: "off" has 0 as its third argument, the next
        // has an empty id, one is null and t5 has type 5.
        AdSlot[] slots = {new AdSlot("off", 1, 0), new AdSlot("", 1, 1), null,
                new AdSlot("t5", 5, 1), new AdSlot("t4", 4, 1)};
        AdSlotScheduler disabled = scheduler(4, 2, slots);
        assertFalse(disabled.type4Enabled);
        // No type yields an event, because with style 2 even t4 is left out.
        for (int type = 1; type <= 5; type++) disabled.loadType(type);
        assertTrue(tracker.events.isEmpty());

        // Style 4 turns type 4 on, so t4 is indexed and still waits to load.
        AdSlotScheduler enabled = scheduler(4, 4, slots);
        assertFalse(enabled.allLoaded());
        enabled.loadType(4);
        assertEquals(List.of("t4:event4_1"), events());
    }

    @Test
    public void readinessDroppingRestartsTheWait() {
        AdSlotScheduler s = scheduler(1, 2, new AdSlot("c", 3, 1));
        // Readiness at 1000 starts the wait and false at 1500 clears it. True at 2000 starts it
        // again. Without the reset, 2000 would already be 1000 ms after the first start and c
        // would be reported there. Instead 2999 is still short and 3000 reports it.
        s.tryLoadType(3, true, 1000, 1000);
        s.tryLoadType(3, false, 1000, 1500);
        s.tryLoadType(3, true, 1000, 2000);
        s.tryLoadType(3, true, 1000, 2999);
        assertTrue(tracker.events.isEmpty());
        s.tryLoadType(3, true, 1000, 3000);
        assertEquals(List.of("c:event3_1"), events());
    }
}
