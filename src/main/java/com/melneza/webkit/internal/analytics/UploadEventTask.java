/*
 * Holds an upload outcome together with its event payload, batch and key, so the bridge can
 * process the result later as an `EventTask`. When run, it only calls `handleUploadResult` with
 * these captured values in a fixed argument order.
 */
package com.melneza.webkit.internal.analytics;

public final class UploadEventTask implements AnalyticsBridge.EventTask {
    public final AnalyticsBridge bridge;
    public final AnalyticsBridge.EventPayload eventPayload;
    public final EventStore.Batch batch;
    public final AnalyticsUploader.UploadResult result;
    public final String key;

    public UploadEventTask(AnalyticsBridge bridge, AnalyticsBridge.EventPayload eventPayload,
                    EventStore.Batch batch, AnalyticsUploader.UploadResult result,
                    String key) {
        this.bridge = bridge;
        this.eventPayload = eventPayload;
        this.batch = batch;
        this.result = result;
        this.key = key;
    }

    @Override
    public void run() {
        // The argument order here (payload, batch, result, key) differs from the constructor's
        // field order.
        bridge.handleUploadResult(eventPayload, batch, result, key);
    }
}
