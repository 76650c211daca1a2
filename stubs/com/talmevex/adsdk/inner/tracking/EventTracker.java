/*
 * Stand-in for the ad network's event reporting (an ad service, not rebuilt here): it sends
 * nothing and keeps each event it is given, in order.
 */
package com.talmevex.adsdk.inner.tracking;

import android.content.Context;

import com.talmevex.adsdk.inner.config.AdConfig;

import java.util.ArrayList;
import java.util.List;

public class EventTracker {

    public record Event(Context context, AdConfig.AdSlot slot, String eventId) {
    }

    public final List<Event> events = new ArrayList<>();

    public void trackEvent(Context context, AdConfig.AdSlot slot, String eventId) {
        events.add(new Event(context, slot, eventId));
    }
}
