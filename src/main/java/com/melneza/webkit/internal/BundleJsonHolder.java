/*
 * Serializes an Android Bundle into a string and keeps the latest result in a shared atomic
 * reference that getJson reads. store walks the Bundle with the nested JsonWriter, which recurses
 * through nested Bundles and arrays and checks entry counts, nesting depth, key length, surrogate
 * pairing and total output size as it appends. Every rejection, and any other runtime failure
 * during the walk, surfaces as one IllegalArgumentException built by malformedError. A failed
 * store leaves the previously stored string unchanged.
 */
package com.melneza.webkit.internal;

import android.os.Bundle;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.simple.SimpleStringsB;

public final class BundleJsonHolder {

    private BundleJsonHolder() {}

    /**
     * Null until a store succeeds, and reset to null by store(null); shared by every thread
     * calling store or getJson.
     */
    private static final AtomicReference<String> json = new AtomicReference<>();

    /**
     * Upper bound on entries in one Bundle and on elements in one array, both enforced through
     * checkLimits.
     */
    private static final int MAX_BUNDLE_SIZE = 256;
    private static final int MAX_KEY_LENGTH = 128;
    /**
     * The top Bundle is depth 1 and each nested Bundle or array adds one, so Bundles nest at
     * depths 1 to 4, while an array inside a depth-4 Bundle is checked at depth 5 and rejected.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * 8192, checked in chars by append and in UTF-8 bytes after the whole Bundle is written.
     */
    private static final int MAX_OUTPUT_LENGTH = 8 * 1024;

    private static final short[] ENCODED_MESSAGE = {1338, 1309, 1285, 1298, 1311, 1306, 1303, 1363, 1286, 1280, 1302,
            1281, 1363, 1283, 1281, 1308, 1301, 1306, 1311, 1302, 1363, 1287, 1290, 1283, 1302, 1375, 1363, 1318, 1309,
            1306, 1296, 1308, 1303, 1302, 1375, 1363, 1280, 1306, 1289, 1302, 1363, 1308, 1281, 1363, 1303, 1302, 1283,
            1287, 1307};

    /**
     * Every rejection uses this one exception, so callers cannot tell which limit failed.
     */
    private static IllegalArgumentException malformedError() {
        return new IllegalArgumentException(IndexStrings.decode(ENCODED_MESSAGE, 0, 49, 1395));
    }

    /**
     * Serialize the Bundle to a JSON string and store it in the static field.
     * Supported values are null, String, Boolean, Byte, Short, Integer, Long, finite Float and Double,
     * nested Bundles, primitive arrays and String arrays; anything else is rejected.
     */
    public static void store(Bundle bundle) {
        if (bundle == null) {
            json.set(null);
            return;
        }
        // The catch also replaces exceptions thrown by malformedError itself or by Bundle access
        // with a fresh one that carries no cause.
        try {
            JsonWriter writer = new JsonWriter();
            writer.writeBundle(bundle, 1);
            String result = writer.buffer.toString();
            // Chars can undercount bytes: 3000 three-byte characters pass append but encode to
            // 9000 bytes and are rejected here.
            if (result.getBytes(StandardCharsets.UTF_8).length > MAX_OUTPUT_LENGTH) {
                throw malformedError();
            }
            // Set only after all checks, so partial output is never published.
            json.set(result);
        } catch (RuntimeException e) {
            throw malformedError();
        }
    }

    /**
     * Get the stored JSON string, or null if no Bundle has been stored.
     */
    public static String getJson() {
        return json.get();
    }

    // --- Manual JSON writer ---

    private static final class JsonWriter {

        final StringBuilder buffer = new StringBuilder();

        /**
         * Each decode call reads its own slice: single entries at 0 to 3 and 8 to 10, and four
         * entries from 4.
         */
        private static final short[] ENCODED_TEXT = {1842,1461,2167,415,314,289,312,312,1019,2938,3181};

        void checkLimits(int count, int depth) {
            if (count > MAX_BUNDLE_SIZE || depth > MAX_DEPTH) {
                throw malformedError();
            }
        }

        void append(String s) {
            // buffer never exceeds the limit, so the subtraction is never negative; with 8190
            // chars buffered, a 3-char string throws.
            if (s.length() > MAX_OUTPUT_LENGTH - buffer.length()) {
                throw malformedError();
            }
            buffer.append(s);
        }

        void writeBundle(Bundle bundle, int depth) {
            // Limits are checked before anything is appended for this Bundle.
            checkLimits(bundle.size(), depth);
            append(XzStringsC.decode(ENCODED_TEXT, 0, 1, 1865));
            Iterator<String> it = bundle.keySet().iterator();
            boolean first = true;
            while (it.hasNext()) {
                String key = it.next();
                if (key == null) {
                    throw malformedError();
                }
                if (key.length() > MAX_KEY_LENGTH) {
                    throw malformedError();
                }
                // This token goes only before the second and later entries.
                if (!first) append(RangeCoderStringsA.decode(ENCODED_TEXT, 1, 1, 1433));
                first = false;
                writeString(key);
                append(RangeCoderStringsC.decode(ENCODED_TEXT, 2, 1, 2125));
                // Depth is passed unchanged; writeValue adds one only when it meets a nested
                // Bundle or array.
                writeValue(bundle.get(key), depth);
            }
            append(RangeCoderStringsA.decode(ENCODED_TEXT, 3, 1, 482));
        }

        void writeValue(Object value, int depth) {
            if (value == null) {
                append(AnalyticsStringsB.decode(ENCODED_TEXT, 4, 4, 340));
            } else if (value instanceof String) {
                writeString((String) value);
            } else if (value instanceof Integer
                    || value instanceof Boolean
                    || value instanceof Byte
                    || value instanceof Short
                    || value instanceof Long) {
                append(value.toString());
            } else if (value instanceof Float || value instanceof Double) {
                // NaN and infinities are rejected; finite values are appended with their toString
                // form.
                if (!Double.isFinite(((Number) value).doubleValue())) {
                    throw malformedError();
                }
                append(value.toString());
            } else if (value instanceof Bundle) {
                writeBundle((Bundle) value, depth + 1);
            } else if (value instanceof boolean[]
                    || value instanceof byte[]
                    || value instanceof short[]
                    || value instanceof int[]
                    || value instanceof long[]
                    || value instanceof float[]
                    || value instanceof double[]
                    || value instanceof String[]) {
                // Array.get boxes primitives, so each element re-enters writeValue through a
                // scalar branch, and null String[] elements take the null branch.
                int len = Array.getLength(value);
                checkLimits(len, depth + 1);
                append(SimpleStringsB.decode(ENCODED_TEXT, 8, 1, 928));
                for (int i = 0; i < len; i++) {
                    if (i != 0) append(ExtraKeyDecoder.decode(ENCODED_TEXT, 9, 1, 2902));
                    writeValue(Array.get(value, i), depth + 1);
                }
                append(CommonStringsA.decode(ENCODED_TEXT, 10, 1, 3120));
            } else {
                throw malformedError();
            }
        }

        void writeString(String s) {
            int len = s.length();
            // Rejects oversized strings before the per-character scan.
            if (len > MAX_OUTPUT_LENGTH) {
                throw malformedError();
            }
            // Reject unpaired surrogates
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if (Character.isHighSurrogate(c)) {
                    i++;
                    if (i >= s.length() || !Character.isLowSurrogate(s.charAt(i))) {
                        throw malformedError();
                    }
                } else if (Character.isLowSurrogate(c)) {
                    throw malformedError();
                }
            }
            // JSONObject.quote adds the surrounding quotes and escapes the contents.
            append(JSONObject.quote(s));
        }
    }
}
