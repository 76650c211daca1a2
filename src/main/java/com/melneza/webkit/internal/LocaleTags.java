/*
 * Validates and canonicalizes short identifier strings, throwing IllegalArgumentException on
 * rejected input and otherwise returning a normalized or unchanged string. Language tags are
 * checked for length and pattern, parsed through Locale.Builder, and re-cased subtag by subtag,
 * and normalizeAll applies that to a list and drops duplicates. normalizeVersion pads or checks
 * dotted numeric values to a fixed component count, and both buildLookupKey and parse reuse it.
 * parse also runs the input through two compiled patterns and sanitize before filling a
 * ParsedLocale. Every pattern, separator and error message is produced at run time from slices of
 * the shared encodedData array.
 */
package com.melneza.webkit.internal;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;
import com.melneza.webkit.internal.chromium.ChromiumStrings;
import com.melneza.webkit.internal.delivery.DeliveryStringTable;

import java.util.ArrayList;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.KotlinStrings;

import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsB;
import org.tukaani.xz.simple.SimpleStringsC;

public final class LocaleTags {

    /**
     * Never instantiated; every member is static.
     */
    private LocaleTags() {
    }

    /**
     * Returns the canonical form of one language tag. Null fails with NullPointerException, while
     * empty, over-64-character or pattern-mismatched input fails with IllegalArgumentException
     * before any Locale parsing is tried.
     */
    public static String normalizeLanguageTag(String input) {
        // The separator serves two roles: String.split reads it as a regular expression, while
        // String.join below inserts it literally. Both uses must agree for the rejoined tag to
        // keep its subtag boundaries.
        String separator = LzStringsA.decode(encodedData, 271, 1, 3139);
        Objects.requireNonNull(input, ExtraKeyDecoder.decode(encodedData, 272, 8, 546));
        if (input.isEmpty()) {
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 367, 29, 2162));
        }
        if (input.length() > 64) {
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 367, 29, 2162));
        }

        // String.matches requires the whole input to match, not just a substring of it.
        if (!input.matches(SimpleStringsA.decode(encodedData, 280, 30, 1000))) {
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 367, 29, 2162));
        }

        try {
            // setLanguageTag parses case-insensitively and throws IllformedLocaleException on a
            // syntactically invalid tag, which is wrapped below; toLanguageTag then yields the
            // library's canonical spelling that the loop re-cases.
            Locale parsed = new Locale.Builder().setLanguageTag(input).build();
            String normalized = parsed.toLanguageTag();
            String[] segments = normalized.split(separator);

            // From the first single-character subtag on, subtags keep their lowercase form
            boolean afterSingleton = segments[0].length() == 1;

            // Each segment is lowercased first. For example, with segments [a, bb, x, cc], index 0
            // stays lowercase because both re-casing branches need i > 0, and bb may be
            // title-cased or upper-cased if it matches one of the two patterns. x and cc stay
            // lowercase because x has length 1.
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i].toLowerCase(Locale.ROOT);
                if (segment.length() == 1) {
                    afterSingleton = true;
                }

                // The title-case pattern is tested first, so a segment matching both patterns only
                // has its first letter raised.
                if (i > 0 && !afterSingleton && segment.matches(CheckStringsA.decode(encodedData, 310, 8, 2740))) {
                    segment = segment.substring(0, 1).toUpperCase(Locale.ROOT) + segment.substring(1);
                } else if (i > 0 && !afterSingleton && segment.matches(LzmaStringsB.decode(encodedData, 318, 8, 2227))) {
                    segment = segment.toUpperCase(Locale.ROOT);
                }

                segments[i] = segment;
            }

            // Rejoins the re-cased segments in their original order.
            return String.join(separator, segments);
        } catch (IllformedLocaleException e) {
            // The IllformedLocaleException is kept as the cause, so its error index and message
            // stay available to callers.
            throw new IllegalArgumentException(LzStringsA.decode(encodedData, 326, 41, 557), e);
        }
    }

    /**
     * Turns a list of decimal numbers into exactly maxSegments numbers joined by '.', each in
     * 0..4294967295. With maxSegments 4 the input must already have four components; with any
     * other value it may have fewer and is padded.
     */
    public static String normalizeVersion(String input, int maxSegments) {
        Objects.requireNonNull(input, SimpleStringsC.decode(encodedData, 396, 7, 2765));
        if (input.length() > 43) {
            throw new IllegalArgumentException(DeliveryStringTable.decode(encodedData, 552, 39, 2888));
        }

        if (!input.matches(SimpleStringsA.decode(encodedData, 403, 19, 740))) {
            throw new IllegalArgumentException(DeliveryStringTable.decode(encodedData, 552, 39, 2888));
        }

        // Components come from splitting on a decoded regular expression, but the output always
        // uses '.' whatever that expression matched.
        String[] components = input.split(RangeCoderStringsC.decode(encodedData, 422, 2, 612));
        // With maxSegments 3, two components ["1","2"] are accepted and yield "1.2.0". With
        // maxSegments 4 the same input is rejected here, and five components are rejected by the
        // next check.
        if (maxSegments == 4 && components.length != 4) {
            throw new IllegalArgumentException(AnalyticsStringsB.decode(encodedData, 488, 64, 2353));
        }
        if (components.length > maxSegments) {
            throw new IllegalArgumentException(AnalyticsStringsB.decode(encodedData, 488, 64, 2353));
        }

        // Missing components are filled with zeros up to maxSegments
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < maxSegments; i++) {
            // Long.parseLong discards leading zeros, so a component "007" is emitted as 7.
            long number = i < components.length ? Long.parseLong(components[i]) : 0;
            // 4294967295 is the largest unsigned 32-bit value.
            if (number > 4294967295L) {
                throw new IllegalArgumentException(CommonStringsA.decode(encodedData, 458, 30, 2029));
            }
            // Only the first of four components is further limited to Integer.MAX_VALUE, so
            // 3000000000 is rejected in first place but accepted in second.
            if (i == 0 && maxSegments == 4 && number > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(CheckStringsB.decode(encodedData, 424, 34, 1714));
            }
            if (i > 0) {
                builder.append('.');
            }
            builder.append(number);
        }

        return builder.toString();
    }

    /**
     * Concatenates a decoded prefix, the first number of the four-part normalized input, and a
     * decoded infix. A further decoded piece follows only when isVersion is true, and a decoded
     * tail comes last.
     */
    public static String buildLookupKey(boolean isVersion, String input) {
        String normalized = normalizeVersion(input, 4);
        // normalizeVersion with 4 always returns four numbers joined by '.', so indexOf('.') is
        // non-negative and the substring is the first number; for components 12, 0, 3, 4 it is
        // "12".
        StringBuilder builder = new StringBuilder(KotlinStrings.decode(encodedData, 591, 81, 956))
                .append(normalized.substring(0, normalized.indexOf('.')))
                .append(RangeCoderStringsC.decode(encodedData, 672, 7, 2271));

        String suffix = isVersion ? RangeCoderStringsA.decode(encodedData, 679, 7, 771) : "";
        return builder.append(suffix)
                .append(RangeCoderStringsC.decode(encodedData, 686, 13, 1948)).toString();
    }

    /**
     * Normalizes each tag in input order and keeps only the first occurrence of each normalized
     * result. The first invalid tag aborts the whole call with its exception.
     */
    public static List<String> normalizeAll(List<String> input) {
        Objects.requireNonNull(input, RangeCoderStringsD.decode(encodedData, 699, 9, 2725));
        // Caps the list at 32 entries, which also bounds the linear contains scan below.
        if (input.size() > 32)
            throw new IllegalArgumentException(KotlinStrings.decode(encodedData, 708, 34, 369));

        List<String> result = new ArrayList<>();
        for (String tag : input) {
            String normalized = normalizeLanguageTag(tag);
            // Duplicates are found on normalized forms, so two accepted tags that differ only in
            // letter case collapse into one entry.
            if (!result.contains(normalized)) {
                result.add(normalized);
            }
        }
        return result;
    }

    /**
     * Returns the input unchanged when it passes every check. There is no null check here, so null
     * fails with NullPointerException at isEmpty.
     */
    public static String sanitize(String input) {
        if (input.isEmpty()) throw new IllegalArgumentException(SimpleStringsA.decode(encodedData, 755, 82, 940));
        if (input.length() > 256) throw new IllegalArgumentException(SimpleStringsA.decode(encodedData, 755, 82, 940));

        if (!input.matches(SimpleStringsB.decode(encodedData, 742, 12, 2376)))
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedData, 755, 82, 940));

        // trim removes leading and trailing characters at or below U+0020, so any such padding
        // makes the input differ from its trimmed form and be rejected.
        if (!input.equals(input.trim())) throw new IllegalArgumentException(SimpleStringsA.decode(encodedData, 755, 82, 940));
        if (input.contains(SimpleStringsC.decode(encodedData, 754, 1, 1690)))
            throw new IllegalArgumentException(SimpleStringsA.decode(encodedData, 755, 82, 940));

        return input;
    }

    /**
     * Splits input with fullPattern into four groups. Group 1 becomes a three-part number, group 2
     * an optional sanitized region and group 3 a four-part number, while group 4 only decides the
     * strict flag.
     */
    public static ParsedLocale parse(String input) {
        Objects.requireNonNull(input, LzStringsB.decode(encodedData, 837, 9, 1890));
        if (input.length() > 2048) throw new IllegalArgumentException(SimpleStringsC.decode(encodedData, 885, 48, 843));

        // partPattern is searched with find, so a match anywhere in the input rejects it before
        // the whole-input match against fullPattern.
        if (partPattern.matcher(input).find())
            throw new IllegalArgumentException(SimpleStringsC.decode(encodedData, 885, 48, 843));

        Matcher matcher = fullPattern.matcher(input);
        if (!matcher.matches())
            throw new IllegalArgumentException(RangeCoderStringsD.decode(encodedData, 860, 25, 2067));

        boolean strict = true;
        // normalizeVersion throws NullPointerException on null, so a match that leaves group 1 or
        // group 3 unset fails here instead of yielding a null field.
        String lang = normalizeVersion(matcher.group(1), 3);
        // group returns null when group 2 did not take part in the match, which leaves region null
        // and skips the block below.
        String region = matcher.group(2);

        // The region is cut at the first occurrence of a decoded marker before sanitizing. If the
        // marker sits at index 0, the region becomes empty and sanitize rejects it.
        if (region != null) {
            int p = region.indexOf(DeltaStrings.decode(encodedData, 846, 7, 2334));
            if (p >= 0) {
                region = region.substring(0, p);
            }
            region = sanitize(region);
        }

        // Only one specific pairing of decoded language and region values clears both to null.
        // region may be null here, and equals then returns false.
        if (LzStringsB.decode(encodedData, 853, 6, 2440).equals(lang)) {
            if (XzStringsC.decode(encodedData, 859, 1, 358).equals(region)) {
                region = null;
                lang = null;
            }
        }

        String script = normalizeVersion(matcher.group(3), 4);
        String ext = matcher.group(4);
        // strict stays true only when group 4 took part in the match.
        if (ext == null) strict = false;

        // The arguments follow the constructor order: script first, then language, region and
        // strict.
        return new ParsedLocale(script, lang, region, strict);
    }

    /**
     * Immutable result holder for parse, where language and region may be null. The
     * package-private constructor means only code in this package creates instances.
     */
    public static final class ParsedLocale {
        public final String script;
        public final String language;
        public final String region;
        public final boolean strict;

        ParsedLocale(String script, String language, String region, boolean strict) {
            this.script = script;
            this.language = language;
            this.region = region;
            this.strict = strict;
        }
    }

    /**
     * Returns the input unchanged when every check passes, and every failure throws the same
     * message. Null fails with NullPointerException at the length check.
     */
    public static String stripSuffix(String input) {
        if (input.length() > 128)
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 1008, 43, 1196));
        // The input must fully match one pattern and must not fully match a second one. It is then
        // screened for two forbidden substrings and two forbidden endings.
        if (!input.matches(AnalyticsStringsA.decode(encodedData, 933, 46, 2402)))
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 1008, 43, 1196));
        if (input.matches(ChromiumStrings.decode(encodedData, 979, 17, 2520)))
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 1008, 43, 1196));
        if (input.contains(AnalyticsLogStrings.decode(encodedData, 996, 4, 2870)))
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 1008, 43, 1196));
        if (input.endsWith(CheckStringsA.decode(encodedData, 1000, 3, 2064)))
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 1008, 43, 1196));
        if (input.contains(CommonStringsC.decode(encodedData, 1003, 3, 2474)))
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 1008, 43, 1196));
        if (input.endsWith(SimpleStringsB.decode(encodedData, 1006, 2, 2898)))
            throw new IllegalArgumentException(CheckStringsA.decode(encodedData, 1008, 43, 1196));
        return input;
    }

    /**
     * Backing data for every decoded string above. Each call passes an offset and a length into
     * this array plus a further number, and the slices used are consecutive and do not overlap.
     */
    private static final short[] encodedData = {571, 537, 524, 543, 538, 538, 535, 601, 579, 554, 600, 582, 598, 554, 606,
            570, 543, 536, 515, 526, 589, 598, 567, 536, 530, 516, 537, 543, 530, 598, 606, 557, 582, 603, 591, 555,
            605, 606, 585, 588, 554, 600, 557, 582, 603, 591, 555, 605, 607, 525, 582, 602, 580, 523, 607, 606, 585,
            588, 589, 598, 606, 557, 552, 607, 555, 605, 607, 607, 585, 554, 607, 598, 567, 518, 518, 538, 531, 545,
            531, 532, 573, 543, 514, 601, 579, 581, 577, 554, 600, 581, 576, 598, 554, 606, 573, 574, 546, 571, 570,
            602, 598, 538, 543, 541, 531, 598, 561, 531, 533, 541, 537, 554, 607, 598, 565, 542, 516, 537, 539, 531,
            601, 606, 557, 582, 603, 591, 555, 605, 606, 585, 588, 554, 600, 557, 582, 603, 591, 555, 605, 607, 525,
            581, 523, 607, 598, 606, 571, 537, 532, 543, 538, 531, 598, 607, 585, 549, 535, 528, 535, 516, 543, 601,
            579, 581, 577, 554, 600, 581, 576, 606, 585, 588, 598, 557, 554, 526, 580, 582, 603, 554, 526, 577, 531,
            555, 604, 607, 585, 2368, 2391, 2386, 2358, 2324, 2355, 2376, 2387, 2357, 2369, 2368, 2391, 2386, 2335,
            2334, 2324, 2366, 2317, 2330, 2331, 2305, 2311, 2310, 2375, 2324, 2349, 2316, 2319, 2345, 2375, 2324, 2349,
            2316, 2319, 2375, 2324, 2343, 2360, 2362, 2375, 2324, 2363, 2313, 2309, 2331, 2333, 2310, 2319, 2346, 2330,
            2311, 2335, 2331, 2317, 2330, 2375, 2324, 2350, 2305, 2330, 2317, 2318, 2311, 2320, 2375, 2324, 2347, 2330,
            2305, 2343, 2363, 2375, 2324, 2365, 2347, 2346, 2330, 2311, 2335, 2331, 2317, 2330, 2375, 2369, 3182, 590,
            579, 588, 581, 599, 579, 581, 583, 947, 937, 965, 946, 905, 965, 914, 984, 965, 977, 949, 963, 960, 983,
            978, 965, 947, 937, 965, 946, 905, 965, 914, 984, 965, 977, 949, 963, 961, 962, 2799, 2773, 2713, 2766,
            2793, 2767, 2688, 2761, 2280, 2258, 2206, 2249, 2286, 2248, 2177, 2254, 609, 588, 579, 586, 600, 588, 586,
            584, 525, 576, 600, 606, 601, 525, 591, 584, 525, 588, 525, 602, 584, 577, 577, 512, 587, 578, 607, 576,
            584, 585, 525, 623, 622, 637, 525, 537, 538, 525, 601, 588, 586, 2110, 2067, 2076, 2069, 2055, 2067, 2069,
            2071, 2130, 2079, 2055, 2049, 2054, 2130, 2064, 2071, 2130, 2067, 2130, 2096, 2097, 2082, 2130, 2118, 2117,
            2130, 2054, 2067, 2069, 2747, 2728, 2751, 2750, 2724, 2722, 2723, 703, 724, 713, 733, 697, 719, 716, 731,
            734, 696, 714, 703, 724, 713, 733, 697, 719, 717, 718, 568, 586, 1776, 1728, 1757, 1733, 1729, 1751, 1728,
            1682, 1759, 1747, 1752, 1757, 1728, 1682, 1732, 1751, 1728, 1729, 1755, 1757, 1756, 1682, 1755, 1729, 1682,
            1734, 1757, 1757, 1682, 1758, 1747, 1728, 1749, 1751, 1979, 1928, 1951, 1950, 1924, 1922, 1923, 1997, 1934,
            1922, 1920, 1949, 1922, 1923, 1928, 1923, 1945, 1997, 1924, 1950, 1997, 1945, 1922, 1922, 1997, 1921, 1932,
            1951, 1930, 1928, 2419, 2371, 2398, 2374, 2370, 2388, 2371, 2321, 2375, 2388, 2371, 2370, 2392, 2398, 2399,
            2321, 2371, 2388, 2368, 2372, 2392, 2371, 2388, 2370, 2321, 2309, 2321, 2369, 2384, 2371, 2373, 2370, 2314,
            2321, 2369, 2397, 2384, 2373, 2391, 2398, 2371, 2396, 2321, 2375, 2388, 2371, 2370, 2392, 2398, 2399, 2321,
            2371, 2388, 2368, 2372, 2392, 2371, 2388, 2370, 2321, 2304, 2335, 2335, 2306, 2846, 2861, 2874, 2875, 2849,
            2855, 2854, 2920, 2853, 2877, 2875, 2876, 2920, 2859, 2855, 2854, 2876, 2857, 2849, 2854, 2920, 2854, 2877,
            2853, 2861, 2874, 2849, 2859, 2920, 2859, 2855, 2853, 2872, 2855, 2854, 2861, 2854, 2876, 2875, 1009, 979,
            966, 981, 976, 976, 989, 915, 905, 914, 908, 924, 916, 1008, 981, 978, 969, 964, 903, 924, 1021, 978, 984,
            974, 979, 981, 984, 924, 909, 908, 903, 924, 1015, 917, 924, 1021, 972, 972, 976, 985, 1003, 985, 990, 1015,
            981, 968, 915, 905, 911, 907, 914, 911, 906, 924, 916, 1015, 1012, 1000, 1009, 1008, 912, 924, 976, 981,
            983, 985, 924, 1019, 985, 991, 983, 979, 917, 924, 1023, 980, 974, 979, 977, 985, 915, 2289, 2287, 2289,
            2287, 2289, 2287, 2303, 846, 876, 865, 874, 879, 870, 803, 1999, 2045, 2042, 2045, 2030, 2037, 1971, 1961,
            1967, 1963, 1970, 1967, 1962, 2761, 2756, 2763, 2754, 2768, 2756, 2754, 2752, 2774, 304, 261, 337, 284, 286,
            258, 261, 337, 322, 323, 337, 285, 272, 287, 278, 260, 272, 278, 276, 258, 337, 272, 259, 276, 337, 258,
            260, 257, 257, 286, 259, 261, 276, 277, 2323, 2324, 2352, 2426, 2424, 2405, 2324, 2352, 2431, 2349, 2325,
            2403, 1697, 993, 963, 968, 969, 960, 908, 961, 985, 991, 984, 908, 974, 969, 908, 925, 898, 898, 926, 921,
            922, 908, 988, 990, 965, 962, 984, 973, 974, 960, 969, 908, 1005, 1023, 1007, 997, 997, 908, 975, 964, 973,
            990, 973, 975, 984, 969, 990, 991, 908, 987, 965, 984, 964, 963, 985, 984, 908, 991, 969, 961, 965, 975,
            963, 960, 963, 962, 991, 908, 963, 990, 908, 963, 985, 984, 969, 990, 908, 991, 988, 973, 975, 969, 991,
            1815, 1809, 1799, 1808, 1827, 1797, 1799, 1804, 1814, 2366, 2396, 2411, 2423, 2418, 2426, 2353, 2489, 2488,
            2470, 2488, 2470, 2488, 301, 2138, 2173, 2149, 2162, 2175, 2170, 2167, 2099, 2130, 2173, 2167, 2145, 2172,
            2170, 2167, 2099, 2128, 2171, 2145, 2172, 2174, 2166, 2099, 2118, 2130, 772, 805, 807, 818, 875, 778, 805,
            815, 825, 804, 802, 815, 875, 776, 803, 825, 804, 806, 814, 875, 827, 803, 804, 805, 814, 868, 831, 810,
            809, 807, 814, 831, 875, 798, 778, 875, 802, 824, 875, 824, 830, 827, 827, 804, 825, 831, 814, 815, 2361,
            2339, 2383, 2360, 2307, 2383, 2328, 2367, 2361, 2339, 2383, 2360, 2307, 2383, 2328, 2386, 2383, 2395, 2365,
            2377, 2380, 2383, 2367, 2376, 2378, 2397, 2392, 2381, 2361, 2339, 2383, 2360, 2307, 2383, 2328, 2386, 2383,
            2395, 2365, 2377, 2380, 2383, 2367, 2377, 2379, 2376, 2544, 2535, 2530, 2463, 2453, 2444, 2468, 2445, 2444,
            2459, 2545, 2435, 2547, 2549, 2437, 2550, 2546, 2841, 2840, 2840, 2841, 2111, 2110, 2110, 2437, 2436, 2437,
            2941, 2940, 1272, 1221, 1217, 1225, 1164, 1238, 1219, 1218, 1225, 1164, 1217, 1241, 1247, 1240, 1164, 1230,
            1225, 1164, 1229, 1218, 1164, 1253, 1261, 1250, 1261, 1164, 1221, 1224, 1225, 1218, 1240, 1221, 1226, 1221,
            1225, 1246, 1164, 1219, 1246, 1164, 1273, 1272, 1263};

    /**
     * Declared after encodedData because static initializers run in textual order; if declared
     * earlier, the array would still be null when these patterns are built. A decoded string that
     * is not a valid regular expression makes class initialization fail.
     */
    private static final Pattern fullPattern = Pattern.compile(CheckStringsB.decode(encodedData, 0, 187, 630));
    private static final Pattern partPattern = Pattern.compile(XzStringsB.decode(encodedData, 187, 84, 2408));

}
