/*
 * Checks a JSON manifest against a fixed set of expected values and turns it into an
 * ArtifactManifest, or throws EngineInitializationException with a failure category and message.
 * parseManifest first compares several top-level string fields and a format number, then checks
 * each entry of an artifact array through checkEntryName and checkHash. It then reads one or two
 * pair entries into a required primary and an optional secondary. Last it checks a signature
 * object and an optional group object whose presence must agree with the secondary. Every key,
 * expected value and message comes from a decode call over slices of one shared short array, and
 * the first failed check ends the parse.
 */
package com.melneza.webkit.internal.chromium;

import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.EngineInitializationException;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;
import com.melneza.webkit.internal.delivery.DeliveryTextTable;
import com.melneza.webkit.internal.delivery.DeliveryStringTable;
import com.melneza.webkit.internal.system.SystemStrings;
import com.melneza.webkit.internal.system.MessageDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsB;

final class ArtifactManifestParser {

    /**
     * Shared source for every key, expected value and message in this class. Each decode call
     * reads one slice by start and count with its own numeric argument. Slices sit next to each
     * other (0 for 10, then 10 for 20, then 30 for 13), so changing one slice's length shifts
     * every later start. Some message slices, such as the one at 962, are read by many checks.
     */
    private static final short[] encodedStrings = {717, 711, 721, 704, 720, 712, 650, 704, 709, 720, 2969, 2948, 2955, 2970,
            2969, 2946, 2949, 2974, 2997, 2952, 2950, 2949, 2952, 2997, 3036, 3038, 3012, 2952, 2947, 2948, 3029, 3010,
            3028, 3016, 3026, 3029, 3012, 3010, 3028, 2953, 3031, 3014, 3020, 2118, 2125, 2135, 2122, 2120, 2112, 2170,
            2068, 2069, 2069, 2170, 2133, 2112, 2135, 2118, 2112, 2123, 2129, 2059, 2133, 2116, 2126, 494, 500, 485,
            448, 499, 484, 485, 511, 505, 504, 2642, 2637, 2650, 2637, 2642, 1625, 1626, 1617, 704, 723, 716, 663, 661,
            652, 727, 665, 704, 1179, 1168, 1162, 1175, 1173, 1169, 1165, 1173, 1198, 1181, 1162, 1163, 1169, 1175,
            1174, 1343, 1339, 1338, 1312, 1342, 1312, 1334, 1342, 1341, 1337, 1312, 1343, 1340, 1336, 588, 583, 605,
            576, 578, 582, 602, 578, 620, 576, 578, 578, 582, 603, 1641, 1588, 1584, 1584, 1591, 1584, 1587, 1587, 1637,
            1638, 1591, 1632, 1635, 1635, 1632, 1633, 1589, 1636, 1635, 1637, 1591, 1639, 1637, 1641, 1587, 1638, 1641,
            1587, 1586, 1588, 1633, 1638, 1637, 1591, 1584, 1634, 1586, 1641, 1634, 1588, 2682, 2669, 2673, 2676, 2684,
            2641, 2684, 2636, 2646, 2631, 2585, 2565, 2586, 2564, 2586, 2564, 2585, 2647, 2652, 2630, 2651, 2649, 2653,
            2625, 2649, 2585, 2565, 2561, 2560, 2586, 2564, 2586, 2572, 2564, 2567, 2563, 2586, 2565, 2566, 2562, 2585,
            2645, 2630, 2649, 2562, 2560, 1765, 1770, 1791, 1762, 1789, 1774, 1738, 1787, 1762, 1757, 1774, 1785, 1784,
            1762, 1764, 1765, 756, 742, 742, 752, 737, 742, 814, 821, 828, 879, 872, 875, 645, 660, 641, 669, 1189,
            1207, 1207, 1185, 1200, 3084, 3083, 3088, 3085, 3098, 3099, 3154, 3091, 3088, 3100, 3102, 3091, 3098, 3084,
            3152, 1177, 1223, 1238, 1244, 1283, 1332, 1320, 1325, 1317, 1377, 1324, 1312, 1327, 1320, 1319, 1316, 1330,
            1333, 1377, 1314, 1326, 1327, 1333, 1312, 1320, 1327, 1330, 1377, 1317, 1332, 1329, 1325, 1320, 1314, 1312,
            1333, 1316, 1377, 1312, 1330, 1330, 1316, 1333, 1377, 621, 602, 582, 579, 587, 527, 578, 590, 577, 582, 585,
            586, 604, 603, 527, 588, 576, 577, 603, 590, 582, 577, 604, 527, 590, 527, 578, 590, 579, 585, 576, 605,
            578, 586, 587, 527, 590, 604, 604, 586, 603, 527, 605, 586, 588, 576, 605, 587, 1490, 1501, 1480, 1493,
            1482, 1497, 1520, 1493, 1502, 1486, 1501, 1486, 1493, 1497, 1487, 2025, 2022, 2026, 2018, 3050, 3056, 3043,
            3068, 2837, 2832, 2843, 2817, 2843, 2826, 2854, 2844, 2839, 2846, 2832, 2839, 2844, 2903, 2826, 2838, 983,
            978, 985, 986, 969, 984, 980, 969, 990, 996, 968, 991, 976, 996, 984, 917, 968, 980, 3081, 3118, 3126, 3105,
            3116, 3113, 3108, 3168, 3073, 3090, 3075, 3119, 3122, 3109, 3168, 3116, 3113, 3106, 3122, 3105, 3122, 3129,
            3168, 3123, 3113, 3130, 3109, 2915, 2904, 2899, 2894, 2886, 2899, 2901, 2882, 2899, 2898, 2838, 2905, 2884,
            2838, 2898, 2883, 2886, 2906, 2911, 2901, 2903, 2882, 2899, 2838, 2926, 2932, 2917, 2838, 2904, 2903, 2882,
            2911, 2880, 2899, 2838, 2906, 2911, 2900, 2884, 2903, 2884, 2895, 2838, 1076, 1027, 1055, 1050, 1042, 1110,
            1051, 1047, 1048, 1055, 1040, 1043, 1029, 1026, 1110, 1045, 1049, 1048, 1026, 1047, 1055, 1048, 1029, 1110,
            1047, 1110, 1051, 1047, 1050, 1040, 1049, 1028, 1051, 1043, 1042, 1110, 1048, 1047, 1026, 1055, 1024, 1043,
            1115, 1050, 1055, 1044, 1028, 1047, 1028, 1039, 1110, 1028, 1043, 1045, 1049, 1028, 1042, 953, 934, 930,
            959, 953, 952, 951, 954, 910, 932, 900, 931, 952, 930, 959, 955, 947, 1724, 1707, 1727, 1723, 1703, 1724,
            1707, 1725, 3093, 3103, 3116, 3096, 3093, 3076, 3073, 3076, 3084, 3103, 3092, 3118, 3074, 3075, 3097, 3103,
            3084, 3086, 3097, 3131, 3080, 3103, 3102, 3076, 3074, 3075, 858, 848, 802, 865, 867, 876, 876, 877, 886,
            802, 864, 871, 802, 880, 871, 883, 887, 875, 880, 871, 870, 802, 868, 877, 880, 802, 865, 877, 880, 871,
            802, 875, 876, 875, 886, 875, 867, 878, 875, 888, 867, 886, 875, 877, 876, 1905, 1917, 1916, 1894, 1888,
            1907, 1905, 1894, 1860, 1911, 1888, 1889, 1915, 1917, 1916, 577, 598, 578, 582, 602, 577, 598, 599, 629,
            604, 577, 634, 605, 602, 583, 602, 594, 607, 602, 585, 594, 583, 602, 604, 605, 981, 986, 975, 978, 973,
            990, 1015, 978, 985, 969, 986, 969, 962, 1758, 1745, 1732, 1753, 1734, 1749, 1695, 1745, 1730, 1757, 1670,
            1668, 1693, 1734, 1672, 1745, 1695, 1756, 1753, 1746, 1745, 1730, 1747, 1759, 1730, 1749, 1775, 1731, 1748,
            1755, 1775, 1747, 1694, 1731, 1759, 3324, 3291, 3267, 3284, 3289, 3292, 3281, 3221, 3290, 3269, 3265, 3292,
            3290, 3291, 3284, 3289, 3221, 3309, 3303, 3221, 3286, 3290, 3291, 3265, 3271, 3284, 3286, 3265, 2363, 2332,
            2321, 2333, 2335, 2306, 2334, 2327, 2310, 2327, 2386, 2327, 2332, 2325, 2331, 2332, 2327, 2397, 2346, 2336,
            2386, 2321, 2323, 2310, 2323, 2334, 2333, 2325, 3042, 3029, 3017, 3020, 3012, 2944, 3021, 3009, 3022, 3017,
            3014, 3013, 3027, 3028, 2944, 3021, 3029, 3027, 3028, 2944, 3012, 3013, 3027, 3011, 3026, 3017, 3010, 3013,
            2944, 3028, 3016, 3013, 2944, 3013, 3022, 3015, 3017, 3022, 3013, 2944, 3009, 3022, 3012, 2944, 3023, 3024,
            3028, 3017, 3023, 3022, 3009, 3020, 2944, 3041, 3058, 3043, 3023, 3026, 3013, 2944, 3020, 3017, 3010, 3026,
            3009, 3026, 3033, 2432, 2487, 2475, 2478, 2470, 2530, 2479, 2467, 2476, 2475, 2468, 2471, 2481, 2486, 2530,
            2475, 2481, 2530, 2479, 2475, 2481, 2481, 2475, 2476, 2469, 2530, 2480, 2471, 2483, 2487, 2475, 2480, 2471,
            2470, 2530, 2433, 2474, 2480, 2477, 2479, 2475, 2487, 2479, 2530, 2480, 2487, 2476, 2486, 2475, 2479, 2471,
            2530, 2467, 2481, 2481, 2471, 2486, 2481, 2929, 2886, 2906, 2911, 2903, 2835, 2910, 2898, 2909, 2906, 2901,
            2902, 2880, 2887, 2835, 2903, 2908, 2902, 2880, 2835, 2909, 2908, 2887, 2835, 2903, 2902, 2880, 2896, 2881,
            2906, 2897, 2902, 2835, 2928, 2907, 2881, 2908, 2910, 2906, 2886, 2910, 2835, 2898, 2880, 2880, 2902, 2887,
            2880, 889, 840, 842, 834, 840, 846, 844, 845, 777, 874, 833, 859, 838, 836, 832, 860, 836, 777, 843, 860,
            832, 837, 845, 777, 836, 840, 839, 832, 847, 844, 858, 861, 777, 845, 838, 844, 858, 777, 839, 838, 861,
            777, 836, 840, 861, 842, 833, 777, 861, 833, 844, 777, 867, 840, 863, 840, 777, 890, 877, 866, 746, 515,
            2034, 2034, 2035, 2862, 2862, 2908, 3098, 3133, 3109, 3122, 3135, 3130, 3127, 3187, 3188, 3108, 3125, 3104,
            3132, 3188, 3133, 3130, 3188, 3126, 3105, 3133, 3128, 3120, 3188, 3129, 3125, 3130, 3133, 3122, 3121, 3111,
            3104, 3182, 3188, 2152, 2175, 2089, 2153, 2075, 2160, 2157, 2169, 2081, 2157, 2086, 2077, 2107, 2166, 2164,
            2109, 2694, 2721, 2745, 2734, 2723, 2726, 2731, 2799, 2716, 2695, 2702, 2786, 2813, 2810, 2809, 2799, 2726,
            2721, 2799, 2733, 2746, 2726, 2723, 2731, 2799, 2722, 2734, 2721, 2726, 2729, 2730, 2748, 2747, 2799, 2729,
            2720, 2749, 2799};

    /**
     * Names built once at class load; parseManifest fails unless every one of them appears among
     * the artifact entry names. A HashSet, so order does not matter and repeated names would
     * collapse.
     */
    private static final Set<String> requiredNames = new HashSet<>(Arrays.asList(
            SimpleStringsA.decode(encodedStrings, 0, 10, 676),
            XzStringsC.decode(encodedStrings, 10, 20, 3050),
            SystemStrings.decode(encodedStrings, 30, 13, 2983),
            CommonStringsC.decode(encodedStrings, 43, 22, 2085)
    ));

    /**
     * Only static members, so no instance is ever made.
     */
    private ArtifactManifestParser() {
    }

    /**
     * Builds the exception without throwing it; each caller writes throw newFailure(...) so the
     * compiler sees the method exit there.
     */
    private static EngineInitializationException newFailure(InitializationFailure failure, String message) {
        return new EngineInitializationException(failure, message);
    }

    /**
     * Works in a fixed order: top-level fields, artifact entries, required names, pairs, group
     * object, then signature object, all on the manifest passed in. A missing key reads as an
     * empty string, -1 or null, and then fails the check that follows.
     */
    static ArtifactManifest parseManifest(JSONObject manifest) throws EngineInitializationException {
        // org.json optString yields an empty string for a missing key, and the expected value is
        // the receiver of equals, so an absent field simply fails the comparison.
        String product = manifest.optString(RangeCoderStringsB.decode(encodedStrings, 65, 10, 406));
        if (!CheckStringsA.decode(encodedStrings, 75, 5, 2659).equals(product)) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, AnalyticsStringsB.decode(encodedStrings, 962, 60, 809));
        }

        String platform = manifest.optString(XzStringsA.decode(encodedStrings, 80, 3, 1592));
        if (!DeliveryStringTable.decode(encodedStrings, 83, 9, 673).equals(platform)) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, AnalyticsStringsB.decode(encodedStrings, 962, 60, 809));
        }

        String level = manifest.optString(RangeCoderStringsB.decode(encodedStrings, 92, 15, 1272));
        if (!CheckStringsB.decode(encodedStrings, 107, 14, 1294).equals(level)) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, AnalyticsStringsB.decode(encodedStrings, 962, 60, 809));
        }

        String integrity = manifest.optString(LzStringsC.decode(encodedStrings, 121, 14, 559));
        if (!CommonStringsA.decode(encodedStrings, 135, 40, 1617).equals(integrity)) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, AnalyticsStringsB.decode(encodedStrings, 962, 60, 809));
        }

        String variant = manifest.optString(MessageDecoder.decode(encodedStrings, 175, 7, 2584));
        if (!DeliveryStringTable.decode(encodedStrings, 182, 39, 2612).equals(variant)) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, AnalyticsStringsB.decode(encodedStrings, 962, 60, 809));
        }

        // A missing key gives the default -1, which fails like any value other than 13.
        int format_version_number = manifest.optInt(LzStringsB.decode(encodedStrings, 221, 16, 1675), -1);
        if (format_version_number != 13) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, AnalyticsStringsB.decode(encodedStrings, 962, 60, 809));
        }

        // optJSONArray gives null both when the key is missing and when the value is not an array,
        // and both cases end as MISSING_ARTIFACT, as does an empty array.
        JSONArray artifacts_array = manifest.optJSONArray(DeliveryTextTable.decode(encodedStrings, 237, 6, 661));
        if (artifacts_array == null || artifacts_array.length() == 0) {
            throw newFailure(InitializationFailure.MISSING_ARTIFACT, IndexStrings.decode(encodedStrings, 914, 48, 2867));
        }

        // The same key reads the digest from artifact entries and from pair entries further down.
        String hash_key = IndexStrings.decode(encodedStrings, 243, 6, 861);
        List<ArtifactEntry> artifacts = new ArrayList<>();
        Set<String> seen_names = new HashSet<>();
        // non-zero once an entry name has both the expected prefix and suffix
        int suffix_count = 0;

        // Entries are handled in array order; the first bad entry throws and later entries are
        // never looked at.
        for (int i = 0; i < artifacts_array.length(); i++) {
            // A non-object element, such as a number or a string in the array, comes back as null
            // here.
            JSONObject entry = artifacts_array.optJSONObject(i);
            if (entry == null) {
                throw newFailure(InitializationFailure.MISSING_ARTIFACT, RangeCoderStringsB.decode(encodedStrings, 317, 48, 559));
            }

            // A missing name reads as an empty string, which checkEntryName rejects first.
            String name = entry.optString(CheckStringsB.decode(encodedStrings, 249, 4, 757));
            String digest = entry.optString(hash_key);
            // The second argument is used only inside the error message.
            checkEntryName(name, ChromiumStrings.decode(encodedStrings, 253, 5, 1220));
            // A bad digest is reported as HASH_MISMATCH before the duplicate test, so a repeated
            // name with a bad digest gets the hash error.
            checkHash(digest, name);

            // Set.add returns false when the name is already present, so the second entry with a
            // given name throws and its name goes into the message.
            if (!seen_names.add(name)) {
                throw newFailure(InitializationFailure.VERSION_MISMATCH, new StringBuilder(CommonStringsB.decode(encodedStrings, 277, 40, 1345)).append(name).toString());
            }

            // Only an entry that has both the prefix and the suffix sets the flag; one such entry
            // anywhere in the array is enough.
            if (name.startsWith(ExtraKeyDecoder.decode(encodedStrings, 258, 15, 3199))) {
                if (name.endsWith(CheckStringsA.decode(encodedStrings, 273, 4, 1207))) {
                    suffix_count |= 1;
                }
            }

            // The two-argument constructor records size as -1.
            artifacts.add(new ArtifactEntry(name, digest));
        }

        // Runs only after the whole array has been read. Extra names beyond the required ones are
        // allowed.
        if (!seen_names.containsAll(requiredNames)) {
            throw newFailure(InitializationFailure.MISSING_ARTIFACT, SimpleStringsB.decode(encodedStrings, 856, 58, 2498));
        }

        // Gives the same message as the required-name check, so the two cases differ only by which
        // test failed.
        if (suffix_count == 0) {
            throw newFailure(InitializationFailure.MISSING_ARTIFACT, SimpleStringsB.decode(encodedStrings, 856, 58, 2498));
        }

        // The pair array must hold one or two objects. Missing, empty and longer arrays all give
        // the same MISSING_ARTIFACT message.
        String pairs_key = XzStringsB.decode(encodedStrings, 365, 15, 1468);
        JSONArray pairs = manifest.optJSONArray(pairs_key);
        if (pairs == null || pairs.length() < 1) {
            throw newFailure(InitializationFailure.MISSING_ARTIFACT, LzmaStringsB.decode(encodedStrings, 789, 67, 2976));
        }

        if (pairs.length() > 2) {
            throw newFailure(InitializationFailure.MISSING_ARTIFACT, LzmaStringsB.decode(encodedStrings, 789, 67, 2976));
        }

        ArtifactEntry primary = null;
        ArtifactEntry secondary = null;

        // Each pair either becomes the primary or must be the single secondary. With two pairs in
        // either order, one must match each name.
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject pair = pairs.optJSONObject(i);
            if (pair == null) {
                throw newFailure(InitializationFailure.MISSING_ARTIFACT, LzmaStringsA.decode(encodedStrings, 492, 57, 1142));
            }

            String primary_name = pair.optString(XzStringsC.decode(encodedStrings, 380, 4, 1927));
            String primary_hash = pair.optString(hash_key);
            // Pair digests use the same pattern check as artifact entries.
            checkHash(primary_hash, primary_name);

            String size_key = LzmaStringsB.decode(encodedStrings, 384, 4, 2969);
            // Read as long with default -1. This value is what gets stored, for the primary and
            // also, after the checks below, for the secondary.
            long primary_size = pair.optLong(size_key, -1L);
            // Only the first pair with this name is taken. A second pair with the same name falls
            // through to the secondary test below.
            if (ChromiumStrings.decode(encodedStrings, 388, 16, 2937).equals(primary_name) && primary == null) {
                primary = new ArtifactEntry(primary_name, primary_hash, primary_size);
                continue;
            }

            // anything else must be the single secondary entry
            if (!DeltaStrings.decode(encodedStrings, 404, 18, 955).equals(primary_name) || secondary != null) {
                // Also reached when a second pair matches the secondary name, because secondary is
                // already set.
                throw newFailure(InitializationFailure.VERSION_MISMATCH, new StringBuilder(ExtraKeyDecoder.decode(encodedStrings, 449, 43, 2870)).append(primary_name).toString());
            }

            // optLong would turn a string or a decimal into a number, so the raw value's type is
            // checked separately: only JSON integers stored as Integer or Long pass. A missing
            // size is null and fails here.
            Object size_value = pair.opt(size_key);
            if (!(size_value instanceof Integer) && !(size_value instanceof Long)) {
                throw newFailure(InitializationFailure.MISSING_ARTIFACT, RangeCoderStringsB.decode(encodedStrings, 422, 27, 3136));
            }

            // Inclusive range from 64 to 33554432 bytes (32 MiB). For example 64 and 33554432
            // pass, while 63 and 33554433 throw.
            if (primary_size < 64L || primary_size > 33554432L) {
                throw newFailure(InitializationFailure.MISSING_ARTIFACT, RangeCoderStringsB.decode(encodedStrings, 422, 27, 3136));
            }

            secondary = new ArtifactEntry(primary_name, primary_hash, primary_size);
        }

        // Happens when the only pairs present matched the secondary name.
        if (primary == null) {
            throw newFailure(InitializationFailure.MISSING_ARTIFACT, IndexStrings.decode(encodedStrings, 761, 28, 2418));
        }

        String xz_signature_key = LzStringsB.decode(encodedStrings, 549, 17, 982);
        // Only the key's presence matters here; its value is checked later, and only when a
        // secondary exists.
        boolean xz_signature_value = manifest.has(xz_signature_key);
        // Parsed as (secondary != null) != present, so both must be there or both absent. For
        // example, a secondary with no signature key gives true != false and throws, and a
        // signature key without a secondary throws too.
        if (secondary != null != xz_signature_value) {
            throw newFailure(InitializationFailure.MISSING_ARTIFACT, IndexStrings.decode(encodedStrings, 761, 28, 2418));
        }

        String artifact_group_key = DeliveryStringTable.decode(encodedStrings, 566, 8, 1742);
        // optJSONObject is null when the value is not an object, so a present key with, say, a
        // string value fails the test inside.
        JSONObject artifact_group = manifest.optJSONObject(artifact_group_key);
        if (manifest.has(artifact_group_key)) {
            // When present it must be an object with exactly one member. Since that member must be
            // the version key checked below, no other keys can appear.
            if (artifact_group == null || artifact_group.length() != 1) {
                throw newFailure(InitializationFailure.VERSION_MISMATCH, MessageDecoder.decode(encodedStrings, 600, 45, 770));
            }

            String artifact_group_version_key = AnalyticsStringsA.decode(encodedStrings, 574, 26, 3181);
            // Must be a JSON integer equal to 0; a decimal 0.0, a string, or a value stored as
            // Long fails the instanceof test.
            if (artifact_group.opt(artifact_group_version_key) instanceof Integer) {
                if (artifact_group.optInt(artifact_group_version_key, -1) != 0) {
                    throw newFailure(InitializationFailure.VERSION_MISMATCH, MessageDecoder.decode(encodedStrings, 600, 45, 770));
                }
            } else {
                throw newFailure(InitializationFailure.VERSION_MISMATCH, MessageDecoder.decode(encodedStrings, 600, 45, 770));
            }
        }

        if (secondary != null) {
            JSONObject xz_signature = manifest.optJSONObject(xz_signature_key);
            // Exactly three members; the three keys checked below must all be present with the
            // right types, so nothing else can appear.
            if (xz_signature == null || xz_signature.length() != 3) {
                throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsA.decode(encodedStrings, 733, 28, 3253));
            }

            String signature_version_key = LzStringsB.decode(encodedStrings, 645, 15, 1810);
            if (xz_signature.opt(signature_version_key) instanceof Integer) {
                // The version must be the integer 1.
                if (xz_signature.optInt(signature_version_key, -1) != 1) {
                    throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsA.decode(encodedStrings, 733, 28, 3253));
                }
            } else {
                throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsA.decode(encodedStrings, 733, 28, 3253));
            }

            String xz_signature_secondary_key = RangeCoderStringsB.decode(encodedStrings, 660, 25, 563);
            if (xz_signature.opt(xz_signature_secondary_key) instanceof Boolean) {
                // The type test above already ensures a Boolean, so the default true is never used
                // here. A stored true throws, and only false passes.
                if (xz_signature.optBoolean(xz_signature_secondary_key, true)) {
                    throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsA.decode(encodedStrings, 733, 28, 3253));
                }
            } else {
                throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsA.decode(encodedStrings, 733, 28, 3253));
            }

            // A missing member reads as an empty string and fails the equals test.
            String primary_signature = xz_signature.optString(CheckStringsA.decode(encodedStrings, 685, 13, 955));
            if (!XzStringsA.decode(encodedStrings, 698, 35, 1712).equals(primary_signature)) {
                throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsA.decode(encodedStrings, 733, 28, 3253));
            }

            // a secondary entry also requires the artifact group
            if (artifact_group == null) {
                // The group was already checked above whenever its key was present, so at this
                // point only its absence is rejected.
                throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsA.decode(encodedStrings, 733, 28, 3253));
            }
        }

        // Reached only with a non-null primary; secondary is null when a single pair was given.
        return new ArtifactManifest(artifacts, primary, secondary);
    }

    /**
     * Rejects, in order, an empty name, two forbidden prefixes and two forbidden fragments
     * anywhere in the name, all with the same VERSION_MISMATCH message built from label and name.
     * Names come from optString, so they are never null here.
     */
    private static void checkEntryName(String name, String label) throws EngineInitializationException {
        boolean invalid = name.isEmpty();
        if (invalid) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsB.decode(encodedStrings, 1030, 8, 3155) + label + AnalyticsStringsA.decode(encodedStrings, 1038, 25, 3156) + name);
        }

        // The empty check above runs first, so these tests only ever see names with at least one
        // character.
        invalid = name.startsWith(ChromiumKeyTable.decode(encodedStrings, 1022, 1, 709));
        if (invalid) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsB.decode(encodedStrings, 1030, 8, 3155) + label + AnalyticsStringsA.decode(encodedStrings, 1038, 25, 3156) + name);
        }

        invalid = name.startsWith(DeliveryStringTable.decode(encodedStrings, 1023, 1, 607));
        if (invalid) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsB.decode(encodedStrings, 1030, 8, 3155) + label + AnalyticsStringsA.decode(encodedStrings, 1038, 25, 3156) + name);
        }

        invalid = name.contains(XzStringsA.decode(encodedStrings, 1024, 3, 2012));
        if (invalid) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsB.decode(encodedStrings, 1030, 8, 3155) + label + AnalyticsStringsA.decode(encodedStrings, 1038, 25, 3156) + name);
        }

        invalid = name.contains(LzStringsA.decode(encodedStrings, 1027, 3, 2816));
        if (invalid) {
            throw newFailure(InitializationFailure.VERSION_MISMATCH, CheckStringsB.decode(encodedStrings, 1030, 8, 3155) + label + AnalyticsStringsA.decode(encodedStrings, 1038, 25, 3156) + name);
        }
    }

    /**
     * String.matches needs the whole string to match the pattern, not just part of it. A failure
     * is reported as HASH_MISMATCH with the name added, for artifact entries and pair entries
     * alike.
     */
    private static void checkHash(String hash, String name) throws EngineInitializationException {
        if (!hash.matches(RangeCoderStringsA.decode(encodedStrings, 1063, 16, 2112))) {
            throw newFailure(InitializationFailure.HASH_MISMATCH, new StringBuilder(ChromiumStrings.decode(encodedStrings, 1079, 38, 2767)).append(name).toString());
        }
    }

    /**
     * Holds one entry's name, digest and size with final fields. Size -1 means no size was read:
     * this holds for every artifact-array entry, and for a primary pair whose size key was
     * missing.
     */
    static final class ArtifactEntry {
        final String name;
        final String hash;
        final long size;

        /**
         * Used for artifact-array entries, which carry no size.
         */
        ArtifactEntry(String name, String hash) {
            this(name, hash, -1L);
        }

        ArtifactEntry(String name, String hash, long size) {
            this.name = name;
            this.hash = hash;
            this.size = size;
        }
    }

    /**
     * Result of parseManifest. When built there, primary is non-null and secondary is null unless
     * a second pair and a signature object were accepted.
     */
    static final class ArtifactManifest {
        final ArtifactEntry primary;
        final List<ArtifactEntry> artifacts;
        final ArtifactEntry secondary;

        ArtifactManifest(List<ArtifactEntry> artifacts, ArtifactEntry primary, ArtifactEntry secondary) {
            // The list is copied before being wrapped, so later changes to the caller's list do
            // not show, and users of the manifest cannot add or remove entries.
            this.artifacts = Collections.unmodifiableList(new ArrayList<>(artifacts));
            this.primary = primary;
            this.secondary = secondary;
        }
    }
}
