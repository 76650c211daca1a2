package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.UUID;

/**
 * DeliveryManager's persistent side: the installation's session id and token, and the queue of
 * reports waiting to reach the control service. The queue survives restarts, so a report that
 * could not be sent is tried again on a later run.
 */
final class DeliveryCache {
    /** Key under which snapshots carry their digest. */
    private static final String DIGEST = "digest";
    /** Key under which queued reports carry their id; the service echoes it back. */
    static final String REPORT_ID = "reportId";
    private static final String OWNER = "reportOwner";
    private final SharedPreferences prefs;

    DeliveryCache(Context context) {
        prefs = context.getSharedPreferences("kernel_delivery", Context.MODE_PRIVATE);
    }

    synchronized String getSessionId() {
        String id = prefs.getString("sessionId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("sessionId", id).commit();
        }
        return id;
    }

    /** The token the control service handed out last, or null. */
    String getToken() {
        return prefs.getString("token", null);
    }

    JSONObject wrapResult(String digest, JSONObject result) throws Exception {
        return result.put(DIGEST, digest);
    }

    /** Base64 of the SHA-256 of the object's JSON text. */
    static String digestOf(JSONObject object) throws Exception {
        return Base64Util.encodeBase64(MessageDigest.getInstance("SHA-256")
                .digest(object.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static JSONObject deepCopy(JSONObject object) throws Exception {
        return new JSONObject(object.toString());
    }

    static Object nullToJsonNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /** A copy without the digest, which only this cache reads. */
    static JSONObject copyWithoutDigest(JSONObject object) throws Exception {
        JSONObject copy = deepCopy(object);
        copy.remove(DIGEST);
        return copy;
    }

    /** The request, completed by the earlier state's fields that it does not set itself. */
    JSONObject mergeJson(JSONObject payload, JSONObject request, JSONObject extras) throws Exception {
        JSONObject merged = deepCopy(request);
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!merged.has(key)) {
                    merged.put(key, extras.get(key));
                }
            }
        }
        return merged;
    }

    synchronized void queueReport(JSONObject deviceInfo, JSONObject report) throws Exception {
        JSONArray queue = queue();
        queue.put(deepCopy(report).put(REPORT_ID, UUID.randomUUID().toString()).put(OWNER, getSessionId()));
        saveQueue(queue);
    }

    /** The oldest queued report of the given owner, or null when none waits. */
    synchronized JSONObject nextReport(String owner) throws Exception {
        JSONArray queue = queue();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject report = queue.getJSONObject(i);
            if (owner.equals(report.optString(OWNER))) {
                return report;
            }
        }
        return null;
    }

    /** A 2xx answer removes the report; any other keeps it for the next run. */
    synchronized void completeReport(JSONObject report, int status, String detail) throws Exception {
        if (status / 100 != 2) {
            return;
        }
        JSONArray queue = queue();
        JSONArray rest = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject entry = queue.getJSONObject(i);
            if (!entry.optString(REPORT_ID).equals(report.optString(REPORT_ID))) {
                rest.put(entry);
            }
        }
        saveQueue(rest);
    }

    static boolean matchesRequest(JSONObject report, JSONObject body) {
        return body != null && report.optString(REPORT_ID).equals(body.optString(REPORT_ID));
    }

    static boolean isChanged(Object before, Object after) {
        return !String.valueOf(before).equals(String.valueOf(after));
    }

    /** Adds the answer's items that the report's array lacks. */
    void mergeArrays(JSONArray target, JSONArray source, JSONObject report, boolean replace) throws Exception {
        if (source == null) {
            return;
        }
        for (int i = 0; i < source.length(); i++) {
            Object item = source.get(i);
            boolean present = false;
            for (int j = 0; j < target.length() && !present; j++) {
                present = String.valueOf(target.get(j)).equals(String.valueOf(item));
            }
            if (!present) {
                target.put(item);
            }
        }
    }

    /** Queues the install task's state as a report once per distinct state. */
    synchronized void queueTaskState(JSONObject taskState) throws Exception {
        if (taskState == null) {
            return;
        }
        String digest = digestOf(taskState);
        if (!digest.equals(prefs.getString("lastTaskState", null))) {
            queueReport(null, taskState);
            prefs.edit().putString("lastTaskState", digest).commit();
        }
    }

    void saveEntry(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    static boolean isSameSnapshot(JSONObject snapshot, JSONObject other) {
        String digest = snapshot.optString(DIGEST);
        return !digest.isEmpty() && digest.equals(other.optString(DIGEST));
    }

    /** Only the digest identifies a snapshot once it was applied. */
    JSONObject normalizeJson(JSONObject snapshot) throws Exception {
        return new JSONObject().put(DIGEST, snapshot.optString(DIGEST));
    }

    /** Keeps the applied snapshot's identity and the token the service answered with. */
    void mergeState(JSONObject snapshot, JSONObject normalized, JSONObject metadata) {
        SharedPreferences.Editor editor = prefs.edit().putString("appliedSnapshot", normalized.toString());
        if (metadata.has("token")) {
            editor.putString("token", metadata.optString("token"));
        }
        editor.commit();
    }

    private JSONArray queue() throws Exception {
        return new JSONArray(prefs.getString("queue", "[]"));
    }

    private void saveQueue(JSONArray queue) {
        prefs.edit().putString("queue", queue.toString()).commit();
    }
}
