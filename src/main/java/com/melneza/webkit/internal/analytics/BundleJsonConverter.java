/*
 * Turns an Android Bundle of event parameters into a JSONObject that maps each key to a small
 * nested object holding a type tag and the value. bundleToJson first checks the entry count, then
 * passes each key through validateKey and checks each value by its runtime class before writing
 * it. Every rejection, including a JSONException raised while writing, surfaces as
 * InvalidArgumentException. All messages, tags, nested field names and the key pattern come from
 * decode calls that read the one shared short table at run time, and the class keeps no mutable
 * state.
 */
package com.melneza.webkit.internal.analytics;

import android.os.Bundle;

import com.melneza.webkit.internal.system.MessageDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;

/**
 * Converts the scalar parameters of a {@link Bundle} into a JSON object, storing each value
 * in its own object together with a tag for its type.
 *
 * <p>Only String, Long, Double and Boolean values are accepted; anything else is rejected.</p>
 */
final class BundleJsonConverter {
    /**
     * A bundle with 101 entries is refused before any key is looked at.
     */
    private static final int MAX_EVENT_PARAMETERS = 100;
    /**
     * A String of 1024 characters passes and one of 1025 is rejected.
     */
    private static final int MAX_STRING_VALUE_LENGTH = 1024;
    /**
     * Applied in validateKey before the pattern match, so an overlong key is refused without
     * running the regex.
     */
    private static final int MAX_EVENT_PARAMETER_NAME_LENGTH = 128;

    /**
     * Static helpers only, so no instances.
     */
    private BundleJsonConverter() {}

    static JSONObject bundleToJson(Bundle params) {
        JSONObject json = new JSONObject();
        // a missing bundle yields an empty object
        if (params == null) {
            return json;
        }
        // Checked before the loop, so an oversized bundle is rejected without writing anything
        // into json.
        if (params.size() > MAX_EVENT_PARAMETERS) {
            throw new InvalidArgumentException(TableStringDecoder.decode(encodedTable, 146, 20, 2412));
        }
        try {
            for (String key : params.keySet()) {
                validateKey(key);
                Object value = params.get(key);
                // Every branch below either assigns a tag or throws, so no entry is ever written
                // with a null tag.
                String type = null;
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (stringValue.length() > MAX_STRING_VALUE_LENGTH) {
                        throw new InvalidArgumentException(MessageDecoder.decode(encodedTable, 41, 19, 955));
                    }
                    type = RangeCoderStringsA.decode(encodedTable, 35, 6, 1039);
                } else if (value instanceof Long) {
                    type = XzStringsB.decode(encodedTable, 60, 4, 2802);
                    // longs are stored in their text form
                    value = value.toString();
                } else if (value instanceof Double) {
                    // NaN and both infinities are refused here, because JSON has no form for them.
                    if (!Double.isFinite((Double) value)) {
                        throw new InvalidArgumentException(RangeCoderStringsD.decode(encodedTable, 70, 17, 2709));
                    }
                    type = RangeCoderStringsD.decode(encodedTable, 64, 6, 1068);
                } else if (value instanceof Boolean) {
                    type = RangeCoderStringsA.decode(encodedTable, 87, 7, 1992);
                } else {
                    // This also catches keys mapped to null, since null fails every instanceof
                    // test above.
                    throw new InvalidArgumentException(RangeCoderStringsC.decode(encodedTable, 103, 25, 2350));
                }
                // The nested object holds the tag and the value under two field names, both
                // decoded from the table.
                json.put(key, new JSONObject()
                        .put(IndexStrings.decode(encodedTable, 94, 4, 1474), type)
                        .put(LzmaStringsB.decode(encodedTable, 98, 5, 511), value));
            }
        } catch (JSONException exception) {
            // Rethrown as the converter's own exception, so callers only need to handle one
            // exception type.
            throw new InvalidArgumentException(ShortTableDecoder.decode(encodedTable, 128, 18, 2825));
        }
        return json;
    }

    /**
     * Returns the key unchanged so a caller can validate it inline; String.matches requires the
     * whole key to fit the pattern.
     */
    static String validateKey(String key) {
        if (key == null || key.length() > MAX_EVENT_PARAMETER_NAME_LENGTH
                || !key.matches(LzStringsC.decode(encodedTable, 0, 24, 2022))) {
            throw new InvalidArgumentException(RangeCoderStringsB.decode(encodedTable, 24, 11, 420));
        }
        return key;
    }

    /**
     * The second and third arguments of the decode calls mark consecutive, non-overlapping runs of
     * this table, starting at index 0.
     */
    private static final short[] encodedTable = {1981, 1959, 1995, 1980, 1927, 1995, 1948, 1977, 1979, 1981, 1959, 1995, 1980, 1927, 1995, 1948, 2006, 1995, 2015, 1977, 1992, 1995, 1979, 1996, 493, 490, 498, 485, 488, 493, 480, 507, 495, 481, 509, 1116, 1147, 1149, 1126, 1121, 1128, 1000, 1007, 1001, 1010, 1013, 1020, 996, 1015, 1022, 1013, 1020, 1007, 1011, 996, 1015, 1010, 1014, 1010, 1007, 2750, 2717, 2716, 2709, 1128, 1091, 1113, 1102, 1088, 1097, 2779, 2778, 2779, 2762, 2771, 2780, 2779, 2780, 2753, 2768, 2762, 2779, 2752, 2776, 2775, 2768, 2759, 1930, 1959, 1959, 1956, 1965, 1961, 1958, 1462, 1467, 1458, 1447, 393, 414, 403, 394, 410, 2427, 2400, 2429, 2427, 2430, 2430, 2401, 2428, 2426, 2411, 2410, 2417, 2430, 2428, 2401, 2430, 2411, 2428, 2426, 2423, 2417, 2426, 2423, 2430, 2411, 2880, 2887, 2911, 2888, 2885, 2880, 2893, 2902, 2905, 2907, 2886, 2905, 2892, 2907, 2909, 2880, 2892, 2906, 2364, 2366, 2339, 2364, 2345, 2366, 2360, 2357, 2355, 2351, 2339, 2361, 2338, 2360, 2355, 2336, 2341, 2337, 2341, 2360};
    static final class InvalidArgumentException extends IllegalArgumentException {
        /**
         * Keeps the message passed to the constructor in its own field, alongside the copy held by
         * the superclass.
         */
        final String message;

        InvalidArgumentException(String message) {
            super(message);
            this.message = message;
        }
    }
}
