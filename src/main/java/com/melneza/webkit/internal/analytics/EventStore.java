package com.melneza.webkit.internal.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Events waiting for upload, one entry each in the app's private preferences, so they outlive
 * the process until an upload takes them out.
 */
final class EventStore {
    private final SharedPreferences preferences;

    EventStore(Context context) {
        preferences = context.getSharedPreferences(EventStore.class.getName(), Context.MODE_PRIVATE);
    }

    /** The events of one bridge session; its id and the event key name an entry. */
    static final class Batch {
        final String id;

        Batch(String id) {
            this.id = id;
        }
    }

    /** One stored event. */
    record Entry(Batch batch, String key, JSONObject event) {
    }

    static Batch newBatch() {
        return new Batch(UUID.randomUUID().toString());
    }

    boolean put(Batch batch, String key, JSONObject event) {
        return preferences.edit().putString(entryName(batch, key), event.toString()).commit();
    }

    boolean remove(Batch batch, String key) {
        return preferences.edit().remove(entryName(batch, key)).commit();
    }

    /** Every stored event. */
    List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, ?> stored : preferences.getAll().entrySet()) {
            String name = stored.getKey();
            int split = name.indexOf('/');
            try {
                entries.add(new Entry(new Batch(name.substring(0, split)), name.substring(split + 1),
                        new JSONObject((String) stored.getValue())));
            } catch (JSONException e) {
                // only put writes entries, so each holds a JSON object
            }
        }
        return entries;
    }

    private static String entryName(Batch batch, String key) {
        return batch.id + '/' + key;
    }
}
