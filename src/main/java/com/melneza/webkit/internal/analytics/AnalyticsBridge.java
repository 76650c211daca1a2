package com.melneza.webkit.internal.analytics;

import android.content.Context;
import android.os.Bundle;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.KernelDeliveryConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Joins analytics: schedules the periodic upload through AnalyticsScheduler, records events into
 * the EventStore and uploads each one through AnalyticsUploader to the control service.
 */
public final class AnalyticsBridge {
    private static AnalyticsBridge instance;

    private final EventStore store;
    /** The events of this process. */
    private final EventStore.Batch batch = EventStore.newBatch();
    /** Runs every record and upload step in turn. */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, AnalyticsBridge.class.getName());
        thread.setDaemon(true);
        return thread;
    });
    /** Null until a start brings a delivery config; events wait in the store until then. */
    volatile URI endpoint;

    AnalyticsBridge(Context context) {
        store = new EventStore(context);
    }

    public enum InitResult {
        COMPLETED,
        WORK_MANAGER_NOT_INITIALIZED,
        NO_CONFIGURATION_PROVIDER
    }

    /** A deferred step that runs on the bridge's thread. */
    public interface EventTask extends Runnable {
    }

    /** One recorded event: its name, its parameters as converted from a Bundle, and its time. */
    public static final class EventPayload {
        final String name;
        final JSONObject params;
        final long timeMillis;

        EventPayload(String name, JSONObject params, long timeMillis) {
            this.name = name;
            this.params = params;
            this.timeMillis = timeMillis;
        }

        /** The form that is stored and posted. */
        JSONObject toJson() {
            try {
                return new JSONObject().put("name", name).put("params", params).put("time", timeMillis);
            } catch (JSONException e) {
                // only a null name throws, and validateKey lets none through
                throw new IllegalStateException(e);
            }
        }

        static EventPayload fromJson(JSONObject json) {
            return new EventPayload(json.optString("name"), json.optJSONObject("params"), json.optLong("time"));
        }
    }

    public static CompletableFuture<InitResult> start(Context context, KernelDeliveryConfig config) {
        return start(context, config, null);
    }

    /**
     * With a delivery config the periodic upload is scheduled, without one it is cancelled;
     * WorkManager is set up on demand only once an engine runs (info given), whose start is then
     * recorded as an event.
     */
    public static CompletableFuture<InitResult> start(Context context, KernelDeliveryConfig config, EngineInfo info) {
        AnalyticsBridge bridge;
        synchronized (AnalyticsBridge.class) {
            if (instance == null) {
                instance = new AnalyticsBridge(context.getApplicationContext());
            }
            bridge = instance;
        }
        CompletableFuture<InitResult> result =
                AnalyticsScheduler.ensureWorkManagerInitialized(context, config != null, info != null);
        if (config != null) {
            bridge.endpoint = URI.create(config.getControlServiceUrl());
        }
        if (info != null) {
            Bundle params = new Bundle();
            if (info.getEngineVersion() != null) {
                params.putString("version", info.getEngineVersion());
            }
            if (info.getBuildId() != null) {
                params.putString("build", info.getBuildId());
            }
            // An event that cannot be recorded is only logged, so the result is still returned.
            try {
                bridge.recordEvent(info.getEngineType().name(), params);
            } catch (IllegalArgumentException e) {
                AnalyticsLogger.logThrottled(info.getEngineType().name(), e);
            }
        }
        return result;
    }

    /**
     * Name and parameters are checked and converted on the caller's thread, so invalid ones throw
     * there; storing and uploading follow on the bridge's thread.
     */
    void recordEvent(String name, Bundle params) {
        String eventName = BundleJsonConverter.validateKey(name);
        EventPayload eventPayload = new EventPayload(eventName, BundleJsonConverter.bundleToJson(params),
                System.currentTimeMillis());
        executor.execute(new RecordEventTask(this, batch, UUID.randomUUID().toString(), eventPayload.toJson(),
                eventPayload, eventName));
    }

    /** Stores the event, then uploads it; an event the store could not keep is still uploaded. */
    void storeAndUpload(EventStore.Batch batch, String key, JSONObject payload, EventPayload eventPayload,
                        String eventName) {
        if (!store.put(batch, key, payload)) {
            AnalyticsLogger.logThrottled(eventName, null);
        }
        upload(eventPayload, batch, key, payload);
    }

    /** Run by the periodic work: uploads every stored event, also those of earlier processes. */
    static void uploadPending() {
        AnalyticsBridge bridge;
        synchronized (AnalyticsBridge.class) {
            bridge = instance;
        }
        if (bridge != null) {
            bridge.executor.execute(() -> {
                for (EventStore.Entry entry : bridge.store.entries()) {
                    bridge.upload(EventPayload.fromJson(entry.event()), entry.batch(), entry.key(), entry.event());
                }
            });
        }
    }

    private void upload(EventPayload eventPayload, EventStore.Batch batch, String key, JSONObject payload) {
        URI target = endpoint;
        if (target == null) {
            return;
        }
        processUploadResult(eventPayload, batch, AnalyticsUploader.post(target, payload, AnalyticsUploader.DEFAULT_OPENER),
                key);
    }

    private void processUploadResult(EventPayload eventPayload, EventStore.Batch batch,
                                     AnalyticsUploader.UploadResult result, String key) {
        executor.execute(new UploadEventTask(this, eventPayload, batch, result, key));
    }

    /**
     * A 200 takes the event out of the store, and so does a 413, since it will never fit. A retry
     * delay uploads it again once the delay has passed; any other answer leaves it stored for the
     * periodic upload.
     */
    void handleUploadResult(EventPayload eventPayload, EventStore.Batch batch,
                            AnalyticsUploader.UploadResult result, String key) {
        AnalyticsLogger.logDebug(eventPayload.name, result.statusCode,
                (int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - eventPayload.timeMillis));
        if (result.statusCode == HttpURLConnection.HTTP_OK || result.statusCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
            store.remove(batch, key);
        } else if (result.retryAfterMillis > 0) {
            executor.schedule(() -> upload(eventPayload, batch, key, eventPayload.toJson()),
                    result.retryAfterMillis, TimeUnit.MILLISECONDS);
        }
    }
}
