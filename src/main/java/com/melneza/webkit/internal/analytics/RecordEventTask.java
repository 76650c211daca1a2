/*
 * Captures everything `storeAndUpload` needs so that storing and uploading an event can run later
 * as an `EventTask`. When run, it forwards the six fields unchanged to the bridge, so the bridge
 * decides all behaviour.
 */
package com.melneza.webkit.internal.analytics;

import org.json.JSONObject;

public final class RecordEventTask implements AnalyticsBridge.EventTask {
    public final AnalyticsBridge bridge;
    public final EventStore.Batch batch;
    public final String key;
    public final JSONObject payload;
    public final AnalyticsBridge.EventPayload eventPayload;
    public final String eventName;

    public RecordEventTask(AnalyticsBridge bridge, EventStore.Batch batch,
                    String key, JSONObject payload,
                    AnalyticsBridge.EventPayload eventPayload, String eventName) {
        this.bridge = bridge;
        this.batch = batch;
        this.key = key;
        this.payload = payload;
        this.eventPayload = eventPayload;
        this.eventName = eventName;
    }

    @Override
    public void run() {
        // Each call to `run` repeats the store-and-upload with the same captured values; this
        // class does not guard against running more than once.
        bridge.storeAndUpload(batch, key, payload, eventPayload, eventName);
    }
}
