/*
 * Verifies an RSA-signed JSON delivery manifest and builds an immutable SignedManifest holding the
 * payload, the signature, the parsed JSON and a path-keyed map of file entries. parseSigned checks
 * the payload size, key strength, signature length and signature first. It then requires the
 * payload bytes to equal toCanonicalJson's re-serialization of the parsed object. Only after that
 * does it validate identity fields, the schema-specific blocks, build data, file entries, counters
 * and an optional legacy declaration. checkPlatform and load run parseSigned first, then compare
 * the manifest's requirements with an API level and raise PlatformException with a specific
 * InitializationFailure. Key names, messages and patterns are read from s_table through the decode
 * helpers.
 */
package com.melneza.webkit.internal.delivery;

import android.os.Build;

import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;
import com.melneza.webkit.internal.chromium.ChromiumStrings;
import com.melneza.webkit.internal.chromium.ChromiumKeyTable;
import com.melneza.webkit.internal.system.SystemStrings;
import com.melneza.webkit.internal.system.MessageDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.KotlinStrings;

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
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsB;
import org.tukaani.xz.simple.SimpleStringsC;

/**
 * Signed delivery manifest: the verified payload, its signature and the
 * validated file entries it declares.
 */
final class SignedManifest {

    /** Hard ceiling on the signed manifest document (bytes). */
    static final int MAX_PAYLOAD_SIZE = 65_536;

    /** Upper bound on the size of the legacy file entry (bytes): 32 MiB. */
    static final long MAX_FILE_SIZE = 32L << 20;

    /** Hard ceiling on the declared payload total (bytes): 768 MiB. */
    static final long MAX_TOTAL_SIZE = 768L << 20;

    /** Hard ceiling on a single file entry (bytes): 512 MiB. */
    static final long MAX_ENTRY_SIZE = 512L << 20;

    // Encoded string table read by the string decoders.
    private static final short[] s_table = {2846, 2841, 2818, 2840, 2821, 2817, 2825, 2883, 2823, 2825, 2846, 2818, 2825,
            2816, 2882, 2829, 2844, 2823, 1608, 1607, 1618, 1615, 1616, 1603, 1545, 1607, 1620, 1611, 1552, 1554, 1547,
            1616, 1566, 1607, 1545, 1610, 1615, 1604, 1630, 1604, 1621, 1657, 1603, 1608, 1601, 1615, 1608, 1603, 1544,
            1621, 1609, 3076, 3083, 3102, 3075, 3100, 3087, 3141, 3083, 3096, 3079, 3164, 3166, 3143, 3100, 3154, 3083,
            3141, 3078, 3075, 3080, 3083, 3096, 3081, 3077, 3096, 3087, 3125, 3097, 3086, 3073, 3125, 3081, 3140, 3097,
            3077, 650, 669, 641, 644, 652, 673, 652, 1732, 1741, 1744, 1743, 1731, 1750, 1780, 1735, 1744, 1745, 1739,
            1741, 1740, 3050, 3052, 3066, 3053, 3035, 3070, 3051, 3070, 3017, 3066, 3053, 3052, 3062, 3056, 3057, 2601,
            2605, 2605, 2598, 2571, 2574, 2597, 2602, 2598, 2563, 2575, 2581, 2572, 2575, 2573, 2595, 2653, 2579, 2644,
            2598, 2597, 2613, 2593, 2594, 2597, 2597, 2603, 2599, 2597, 2621, 2652, 2597, 2601, 2605, 2605, 2598, 2573,
            2563, 2607, 2599, 2597, 2621, 2593, 2597, 2583, 2593, 2644, 2606, 2569, 2561, 2575, 2622, 2635, 2595, 2582,
            2620, 2614, 2653, 2653, 2615, 2622, 2647, 2590, 2642, 2620, 2597, 2589, 2589, 2645, 2646, 2571, 2563, 2615,
            2606, 2652, 2568, 2597, 2598, 2563, 2569, 2597, 2602, 2605, 2653, 2601, 2579, 2605, 2574, 2588, 2598, 2590,
            2576, 2590, 2601, 2645, 2570, 2642, 2645, 2578, 2613, 2575, 2621, 2603, 2611, 2566, 2620, 2605, 2579, 2592,
            2647, 2604, 2612, 2561, 2592, 2563, 2579, 2598, 2577, 2641, 2605, 2598, 2607, 2607, 2594, 2566, 2592, 2607,
            2608, 2590, 2583, 2639, 2570, 2601, 2620, 2582, 2568, 2599, 2646, 2620, 2570, 2578, 2570, 2572, 2567, 2577,
            2580, 2600, 2645, 2582, 2595, 2573, 2609, 2572, 2574, 2580, 2595, 2571, 2588, 2573, 2588, 2592, 2572, 2641,
            2640, 2608, 2595, 2592, 2594, 2597, 2613, 2635, 2595, 2598, 2577, 2570, 2576, 2600, 2653, 2590, 2635, 2615,
            2604, 2615, 2605, 2611, 2613, 2604, 2647, 2561, 2602, 2593, 2600, 2602, 2562, 2592, 2566, 2643, 2605, 2642,
            2565, 2600, 2609, 2640, 2579, 2581, 2621, 2589, 2594, 2639, 2610, 2601, 2582, 2646, 2575, 2589, 2652, 2565,
            2588, 2580, 2602, 2644, 2573, 2563, 2580, 2571, 2581, 2599, 2635, 2608, 2581, 2571, 2599, 2576, 2598, 2565,
            2592, 2562, 2604, 2603, 2576, 2613, 2612, 2577, 2642, 2579, 2606, 2598, 2612, 2566, 2561, 2581, 2635, 2565,
            2565, 2647, 2581, 2599, 2622, 2653, 2569, 2589, 2593, 2575, 2599, 2581, 2635, 2614, 2575, 2613, 2569, 2599,
            2603, 2602, 2652, 2571, 2601, 2560, 2567, 2565, 2612, 2568, 2568, 2570, 2571, 2620, 2611, 2621, 2621, 2642,
            2635, 2566, 2571, 2560, 2646, 2594, 2599, 2621, 2620, 2599, 2610, 2572, 2598, 2578, 2610, 2609, 2571, 2589,
            2641, 2594, 2608, 2641, 2620, 2583, 2581, 2580, 2597, 2621, 2620, 2635, 2614, 2581, 2635, 2597, 2573, 2575,
            2567, 2606, 2605, 2612, 2604, 2576, 2653, 2644, 2641, 2643, 2612, 2588, 2599, 2635, 2590, 2593, 2607, 2569,
            2606, 2640, 2582, 2581, 2579, 2588, 2635, 2646, 2614, 2576, 2597, 2590, 2561, 2572, 2580, 2573, 2599, 2640,
            2653, 2610, 2645, 2605, 2599, 2602, 2593, 2583, 2605, 2574, 2612, 2641, 2577, 2646, 2593, 2635, 2613, 2605,
            2595, 2597, 2574, 2593, 2568, 2592, 2652, 2600, 2574, 2576, 2575, 2622, 2594, 2590, 2635, 2605, 2581, 2653,
            2562, 2569, 2588, 2582, 2566, 2600, 2635, 2613, 2645, 2579, 2562, 2567, 2576, 2609, 2612, 2604, 2574, 2590,
            2622, 2590, 2601, 2641, 2573, 2575, 2579, 2582, 2593, 2605, 2609, 2581, 2641, 2578, 2639, 2578, 2607, 2588,
            2604, 2605, 2569, 2566, 2609, 2568, 2611, 2603, 2571, 2620, 2589, 2641, 2560, 2575, 2610, 2570, 2604, 2567,
            2604, 2600, 2614, 2578, 2572, 2647, 2614, 2653, 2647, 2574, 2577, 2589, 2571, 2577, 2643, 2652, 2653, 2642,
            2644, 2644, 2621, 2590, 2589, 2615, 2581, 2579, 2604, 2644, 2562, 2571, 2642, 2597, 2621, 2581, 2567, 2589,
            2613, 2607, 2579, 2566, 2560, 2597, 2588, 2615, 2580, 2562, 2583, 2611, 2601, 2581, 2590, 2609, 2639, 2575,
            2611, 2646, 2642, 2565, 2589, 2602, 2569, 2561, 2603, 2594, 2640, 2603, 2644, 2645, 2562, 2645, 2567, 2563,
            2607, 2635, 2580, 2642, 2592, 2571, 2582, 2566, 2593, 2604, 2590, 2602, 2613, 2621, 2595, 2614, 2570, 2622,
            2582, 2595, 2639, 2577, 2595, 2614, 2622, 2640, 2600, 2569, 2566, 2608, 2571, 2568, 2560, 2597, 2563, 2601,
            2598, 2597, 2597, 2593, 2649, 2650, 2648, 2629, 2638, 2655, 2633, 2654, 2627, 2629, 2628, 1401, 1405, 1402,
            1365, 1402, 1392, 1382, 1403, 1405, 1392, 1365, 1380, 1405, 2389, 2390, 2397, 2220, 2239, 2208, 2299, 2297,
            2272, 2235, 2293, 2220, 2512, 2551, 2538, 2541, 2552, 2549, 2549, 2556, 2557, 2489, 2497, 2523, 2506, 2489,
            2546, 2556, 2539, 2551, 2556, 2549, 2489, 2548, 2540, 2538, 2541, 2489, 2555, 2556, 2489, 2540, 2537, 2557,
            2552, 2541, 2556, 2557, 2489, 2559, 2550, 2539, 2489, 2541, 2545, 2544, 2538, 2489, 2506, 2525, 2514, 2556,
            2555, 2535, 2528, 2521, 2549, 2554, 2557, 2546, 2545, 2535, 2528, 2498, 2545, 2534, 2535, 2557, 2555, 2554,
            1096, 1091, 1108, 1091, 1132, 1091, 1110, 1099, 1108, 1095, 1138, 1091, 1099, 1104, 798, 777, 797, 793, 773,
            798, 777, 799, 1679, 1669, 1718, 1666, 1679, 1694, 1691, 1694, 1686, 1669, 1678, 1716, 1688, 1689, 1667,
            1669, 1686, 1684, 1667, 1697, 1682, 1669, 1668, 1694, 1688, 1689, 3162, 3174, 3175, 3197, 3118, 3165, 3146,
            3141, 3118, 3197, 3195, 3198, 3198, 3169, 3196, 3194, 3197, 3118, 3169, 3168, 3170, 3191, 3118, 3169, 3198,
            3194, 3175, 3169, 3168, 3183, 3170, 3118, 3158, 3164, 3118, 3183, 3195, 3190, 3175, 3170, 3175, 3183, 3196,
            3191, 3118, 3170, 3175, 3180, 3196, 3183, 3196, 3175, 3179, 3197, 1790, 1775, 1782, 1737, 1786, 1773, 1772,
            1782, 1776, 1777, 1881, 1918, 1891, 1892, 1905, 1916, 1916, 1909, 1908, 1840, 1864, 1874, 1859, 1840, 1915,
            1909, 1890, 1918, 1909, 1916, 1840, 1908, 1919, 1909, 1891, 1840, 1918, 1919, 1892, 1840, 1891, 1893, 1888,
            1888, 1919, 1890, 1892, 1840, 1892, 1912, 1913, 1891, 1840, 1908, 1909, 1894, 1913, 1907, 1909, 1840, 1873,
            1874, 1881, 1839, 1800, 1813, 1810, 1799, 1802, 1802, 1795, 1794, 1862, 1854, 1828, 1845, 1862, 1805, 1795,
            1812, 1800, 1795, 1802, 1862, 1794, 1801, 1795, 1813, 1862, 1800, 1801, 1810, 1862, 1813, 1811, 1814, 1814,
            1801, 1812, 1810, 1862, 1810, 1806, 1807, 1813, 1862, 1831, 1800, 1794, 1812, 1801, 1807, 1794, 1862, 1808,
            1795, 1812, 1813, 1807, 1801, 1800, 1868, 1879, 1870, 1870, 1880, 792, 810, 2582, 2622, 3323, 3269, 2262,
            2303, 2520, 2520, 1349, 1339, 2908, 2930, 1888, 1882, 3165, 1838, 1830, 887, 3110, 1309, 1054, 1061, 1080,
            1086, 1083, 1083, 1060, 1081, 1087, 1070, 1071, 1131, 1064, 1066, 1061, 1060, 1061, 1058, 1064, 1066, 1063,
            1131, 1025, 1048, 1028, 1029, 1131, 1085, 1066, 1063, 1086, 1070, 1459, 1448, 1441, 1485, 1490, 1493, 1494,
            1710, 1716, 1752, 1711, 1684, 1752, 1679, 1733, 1752, 1740, 1704, 1710, 1716, 1752, 1711, 1684, 1752, 1679,
            1733, 1752, 1740, 1755, 1706, 1752, 1704, 1678, 1733, 1753, 1732, 1735, 1730, 1672, 1394, 1374, 1361, 1370,
            1364, 1350, 1372, 1350, 1344, 1299, 1360, 1372, 1374, 1347, 1362, 1351, 1370, 1361, 1370, 1375, 1370, 1351,
            1354, 1299, 1367, 1366, 1360, 1375, 1362, 1345, 1362, 1351, 1370, 1372, 1373, 1413, 1464, 1443, 1445, 1459,
            1459, 1449, 1462, 1445, 1504, 1443, 1455, 1453, 1456, 1441, 1460, 1449, 1442, 1449, 1452, 1449, 1460, 1465,
            1504, 1456, 1441, 1460, 1448, 1459, 1138, 1128, 1028, 1139, 1096, 1028, 1107, 1049, 1028, 1040, 1142, 1031,
            1030, 1028, 1140, 1026, 2064, 370, 450, 450, 818, 822, 822, 829, 784, 789, 830, 817, 829, 792, 788, 782,
            791, 788, 790, 824, 838, 776, 847, 829, 830, 814, 826, 825, 830, 830, 816, 828, 830, 806, 839, 830, 818,
            822, 822, 829, 790, 792, 820, 828, 830, 806, 826, 830, 780, 826, 847, 821, 786, 794, 788, 805, 848, 824,
            781, 807, 813, 838, 838, 812, 805, 844, 773, 841, 807, 830, 774, 774, 846, 845, 784, 792, 812, 821, 839,
            787, 830, 829, 792, 786, 830, 817, 822, 838, 818, 776, 822, 789, 775, 829, 773, 779, 773, 818, 846, 785,
            841, 846, 777, 814, 788, 806, 816, 808, 797, 807, 822, 776, 827, 844, 823, 815, 794, 827, 792, 776, 829,
            778, 842, 822, 829, 820, 820, 825, 797, 827, 820, 811, 773, 780, 852, 785, 818, 807, 781, 787, 828, 845,
            807, 785, 777, 785, 791, 796, 778, 783, 819, 846, 781, 824, 790, 810, 791, 789, 783, 824, 784, 775, 790,
            775, 827, 791, 842, 843, 811, 824, 827, 825, 830, 814, 848, 824, 829, 778, 785, 779, 819, 838, 773, 848,
            812, 823, 812, 822, 808, 814, 823, 844, 794, 817, 826, 819, 817, 793, 827, 797, 840, 822, 841, 798, 819,
            810, 843, 776, 782, 806, 774, 825, 852, 809, 818, 781, 845, 788, 774, 839, 798, 775, 783, 817, 847, 790,
            792, 783, 784, 782, 828, 848, 811, 782, 784, 828, 779, 829, 798, 827, 793, 823, 816, 779, 814, 815, 778,
            841, 776, 821, 829, 815, 797, 794, 782, 848, 798, 798, 844, 782, 828, 805, 838, 786, 774, 826, 788, 828,
            782, 848, 813, 788, 814, 786, 828, 816, 817, 839, 784, 818, 795, 796, 798, 815, 787, 787, 785, 784, 807,
            808, 806, 806, 841, 848, 797, 784, 795, 845, 825, 828, 806, 807, 828, 809, 791, 829, 777, 809, 810, 784,
            774, 842, 825, 811, 842, 807, 780, 782, 783, 830, 806, 807, 848, 813, 782, 848, 830, 790, 788, 796, 821,
            822, 815, 823, 779, 838, 847, 842, 840, 815, 775, 828, 848, 773, 826, 820, 786, 821, 843, 781, 782, 776,
            775, 848, 845, 813, 779, 830, 773, 794, 791, 783, 790, 828, 843, 838, 809, 846, 822, 828, 817, 826, 780,
            822, 789, 815, 842, 778, 845, 826, 848, 814, 822, 824, 830, 789, 826, 787, 827, 839, 819, 789, 779, 788,
            805, 825, 773, 848, 822, 782, 838, 793, 786, 775, 781, 797, 819, 848, 814, 846, 776, 793, 796, 779, 810,
            815, 823, 789, 773, 805, 773, 818, 842, 790, 788, 776, 781, 826, 822, 810, 782, 842, 777, 852, 777, 820,
            775, 823, 822, 786, 797, 810, 787, 808, 816, 784, 807, 774, 842, 795, 788, 809, 785, 823, 796, 823, 819,
            813, 777, 791, 844, 813, 838, 844, 789, 778, 774, 784, 778, 840, 839, 838, 841, 847, 847, 806, 773, 774,
            812, 782, 776, 823, 847, 793, 784, 841, 830, 806, 782, 796, 774, 814, 820, 776, 797, 795, 830, 775, 812,
            783, 793, 780, 808, 818, 782, 773, 810, 852, 788, 808, 845, 841, 798, 774, 817, 786, 794, 816, 825, 843,
            816, 847, 846, 793, 846, 796, 792, 820, 848, 783, 841, 827, 784, 781, 797, 826, 823, 773, 817, 814, 806,
            824, 813, 785, 805, 781, 824, 852, 778, 824, 813, 805, 843, 819, 786, 797, 811, 784, 787, 795, 830, 792,
            818, 829, 830, 830, 826, 834, 653, 655, 658, 665, 648, 670, 649, 660, 658, 659, 3010, 3011, 3025, 2309,
            2334, 2327, 2404, 2403, 2400, 2337, 2367, 2338, 2366, 2308, 2309, 2327, 1347, 1354, 1367, 1352, 1348, 1361,
            1395, 1344, 1367, 1366, 1356, 1354, 1355, 910, 904, 911, 905, 910, 941, 931, 959, 911, 930, 856, 847, 832,
            873, 857, 834, 847, 844, 846, 893, 846, 857, 856, 834, 836, 837, 737, 748, 748, 759, 752, 759, 753, 738,
            755, 725, 742, 753, 752, 746, 748, 749, 276, 275, 271, 264, 305, 285, 274, 277, 282, 281, 271, 264, 298,
            281, 270, 271, 277, 275, 274, 1674, 1678, 1673, 1702, 1673, 1667, 1685, 1672, 1678, 1667, 1702, 1687, 1678,
            1160, 1163, 1152, 1360, 1354, 1318, 1361, 1386, 1318, 1393, 1339, 1318, 1330, 1364, 1318, 1366, 1392, 1338,
            1319, 1341, 1343, 1398, 2110, 2089, 2101, 2096, 2104, 2069, 2104, 428, 438, 474, 429, 406, 474, 397, 455,
            474, 462, 426, 428, 438, 474, 429, 406, 474, 397, 455, 474, 462, 473, 424, 474, 426, 396, 455, 475, 454,
            453, 448, 394, 697, 700, 681, 700, 670, 690, 688, 685, 700, 681, 692, 703, 692, 689, 692, 681, 676, 1497,
            1503, 1481, 1502, 1512, 1485, 1496, 1485, 1530, 1481, 1502, 1503, 1477, 1475, 1474, 1528, 1507, 1507, 1524,
            1511, 1524, 1507, 1506, 1528, 1523, 1533, 1524, 1500, 1528, 1526, 1507, 1520, 1509, 1528, 1534, 1535, 2180,
            2195, 2176, 2207, 2195, 2177, 2227, 2176, 2207, 2194, 2195, 2200, 2197, 2195, 2415, 2410, 2431, 2410, 2381,
            2404, 2425, 2406, 2410, 2431, 2370, 2415, 2287, 2293, 2276, 2234, 2214, 2233, 2215, 2233, 2215, 2234, 2292,
            2303, 2277, 2296, 2298, 2302, 2274, 2298, 2234, 2214, 2210, 2212, 2234, 2302, 2297, 2302, 2275, 2302, 2294,
            2299, 1642, 1640, 1640, 1646, 1659, 1663, 1646, 1647, 1624, 1636, 1662, 1657, 1640, 1646, 1609, 1662, 1634,
            1639, 1647, 1602, 1647, 1656, 2863, 2872, 2878, 2866, 2859, 2872, 2863, 2876, 2879, 2865, 2872, 2830, 2866,
            2856, 2863, 2878, 2872, 2847, 2856, 2868, 2865, 2873, 2836, 2873, 2862, 1112, 1123, 1126, 1123, 1122, 1146,
            1123, 1069, 1121, 1128, 1130, 1132, 1134, 1140, 1069, 1144, 1150, 1128, 1151, 1069, 1129, 1132, 1145, 1132,
            1069, 1130, 1128, 1123, 1128, 1151, 1132, 1145, 1124, 1122, 1123, 2378, 2403, 2401, 2407, 2405, 2431, 2342,
            2411, 2407, 2408, 2415, 2400, 2403, 2421, 2418, 2342, 2405, 2407, 2408, 2408, 2409, 2418, 2342, 2420, 2403,
            2402, 2403, 2400, 2415, 2408, 2403, 2342, 2419, 2421, 2403, 2420, 2342, 2402, 2407, 2418, 2407, 2342, 2416,
            2403, 2420, 2421, 2415, 2409, 2408, 1491, 1496, 1487, 1496, 1527, 1496, 1485, 1488, 1487, 1500, 1513, 1496,
            1488, 1483, 1995, 2010, 1987, 2044, 1999, 2008, 2009, 1987, 1989, 1988, 2526, 2517, 2511, 2514, 2512, 2516,
            2504, 2512, 2539, 2520, 2511, 2510, 2516, 2514, 2515, 3092, 3199, 3170, 3190, 3090, 3172, 3175, 3184, 3189,
            3091, 3169, 3092, 3199, 3170, 3190, 3090, 3172, 3174, 3124, 3196, 3122, 2622, 2613, 2607, 2610, 2608, 2612,
            2600, 2608, 2590, 2610, 2608, 2608, 2612, 2601, 1588, 1631, 1602, 1622, 1550, 1602, 1545, 1586, 1556, 1627,
            1631, 1554, 569, 560, 575, 565, 546, 569, 560, 570, 564, 536, 565, 2011, 2009, 1988, 1999, 2014, 1992, 2015,
            1986, 1988, 1989, 856, 867, 870, 867, 866, 890, 867, 813, 865, 872, 874, 876, 878, 884, 813, 872, 885, 872,
            878, 888, 889, 868, 866, 867, 813, 874, 872, 867, 872, 895, 876, 889, 868, 866, 867, 1850, 1845, 1840, 1849,
            1839, 1704, 1703, 1714, 1711, 1712, 1699, 1769, 1703, 1716, 1707, 1776, 1778, 1771, 1712, 1790, 1703, 1769,
            1706, 1711, 1700, 1726, 1700, 1717, 1689, 1699, 1704, 1697, 1711, 1704, 1699, 1768, 1717, 1705, 2606, 2593,
            2612, 2601, 2614, 2597, 2671, 2593, 2610, 2605, 2678, 2676, 2669, 2614, 2680, 2593, 2671, 2604, 2601, 2594,
            2593, 2610, 2595, 2607, 2610, 2597, 2591, 2611, 2596, 2603, 2591, 2595, 2670, 2611, 2607, 1952, 1969, 1956,
            1976, 924, 915, 902, 923, 900, 919, 989, 1982, 1925, 1920, 1925, 1924, 1948, 1925, 1995, 1920, 1934, 1945,
            1925, 1934, 1927, 1995, 1925, 1930, 1951, 1922, 1949, 1934, 1995, 1927, 1922, 1929, 1945, 1930, 1945, 1938,
            784, 778, 793, 774, 1781, 1746, 1738, 1757, 1744, 1749, 1752, 1692, 1754, 1749, 1744, 1753, 1692, 1743,
            1749, 1734, 1753, 2987, 2992, 3001, 3050, 3053, 3054, 2486, 2490, 2485, 2482, 2493, 2494, 2472, 2479, 2549,
            1228, 1191, 1210, 1198, 1270, 1210, 1265, 1226, 1260, 1185, 1187, 1258, 2396, 2427, 2403, 2420, 2425, 2428,
            2417, 2357, 2406, 2428, 2418, 2427, 2416, 2417, 2357, 2419, 2428, 2425, 2416, 2357, 2422, 2426, 2427, 2406,
            2401, 2407, 2420, 2428, 2427, 2401, 2406, 2238, 2233, 2210, 2232, 2213, 2209, 2217, 2275, 2215, 2217, 2238,
            2210, 2217, 2208, 2274, 2221, 2236, 2215, 2950, 2947, 2953, 2959, 2948, 2969, 2959, 2969, 3013, 2982, 2979,
            2985, 2991, 2980, 3001, 2991, 2930, 2935, 2941, 2939, 2928, 2925, 2939, 2925, 2865, 2896, 2897, 2890, 2903,
            2909, 2907, 1660, 1643, 1663, 1659, 1639, 1660, 1643, 1661, 2456, 2450, 2465, 2453, 2456, 2441, 2444, 2441,
            2433, 2450, 2457, 2467, 2447, 2446, 2452, 2450, 2433, 2435, 2452, 2486, 2437, 2450, 2451, 2441, 2447, 2446,
            1473, 1510, 1534, 1513, 1508, 1505, 1516, 1448, 1515, 1511, 1530, 1517, 1448, 1488, 1498, 1448, 1530, 1517,
            1529, 1533, 1505, 1530, 1517, 1509, 1517, 1510, 1532, 1531, 1152, 1183, 1179, 1158, 1152, 1153, 1166, 1155,
            1207, 1181, 1213, 1178, 1153, 1179, 1158, 1154, 1162, 1851, 1847, 1846, 1836, 1834, 1849, 1851, 1836, 1806,
            1853, 1834, 1835, 1841, 1847, 1846, 1573, 1586, 1574, 1570, 1598, 1573, 1586, 1587, 1553, 1592, 1573, 1566,
            1593, 1598, 1571, 1598, 1590, 1595, 1598, 1581, 1590, 1571, 1598, 1592, 1593, 292, 299, 318, 291, 316, 303,
            262, 291, 296, 312, 299, 312, 307, 3318, 3281, 3273, 3294, 3283, 3286, 3291, 3231, 3280, 3279, 3275, 3286,
            3280, 3281, 3294, 3283, 3231, 3303, 3309, 3231, 3294, 3274, 3271, 3286, 3283, 3286, 3294, 3277, 3270, 3231,
            3292, 3280, 3281, 3275, 3277, 3294, 3292, 3275, 1956, 1966, 2012, 1949, 1929, 1924, 1941, 1936, 1941, 1949,
            1934, 1925, 2012, 1936, 1941, 1950, 1934, 1949, 1934, 1925, 2012, 1949, 1938, 1944, 2012, 1935, 1941, 1947,
            1938, 1945, 1944, 2012, 1951, 1939, 1938, 1928, 1934, 1949, 1951, 1928, 2012, 1937, 1929, 1935, 1928, 2012,
            1937, 1949, 1928, 1951, 1940, 2762, 2797, 2784, 2796, 2798, 2803, 2799, 2790, 2807, 2790, 2723, 2796, 2801,
            2723, 2796, 2805, 2790, 2801, 2800, 2794, 2809, 2790, 2791, 2723, 2792, 2790, 2801, 2797, 2790, 2799, 2723,
            2794, 2797, 2805, 2790, 2797, 2807, 2796, 2801, 2810, 2555, 2524, 2500, 2515, 2526, 2523, 2518, 2450, 2523,
            2524, 2500, 2519, 2524, 2502, 2525, 2496, 2507, 2450, 2497, 2523, 2504, 2519, 2533, 2498, 2522, 2509, 2496,
            2501, 2504, 2444, 2527, 2501, 2507, 2498, 2505, 2504, 2444, 2534, 2509, 2522, 2509, 2435, 2498, 2509, 2520,
            2501, 2522, 2505, 2444, 2505, 2522, 2501, 2504, 2505, 2498, 2511, 2505, 2581, 2610, 2602, 2621, 2608, 2613,
            2616, 2684, 2601, 2607, 2617, 2606, 2684, 2616, 2621, 2600, 2621, 2684, 2602, 2617, 2606, 2607, 2613, 2611,
            2610, 2684, 2616, 2617, 2623, 2608, 2621, 2606, 2621, 2600, 2613, 2611, 2610, 2328, 2367, 2354, 2366, 2364,
            2337, 2352, 2341, 2360, 2355, 2365, 2356, 2417, 2362, 2356, 2339, 2367, 2356, 2365, 2417, 2341, 2339, 2340,
            2338, 2341, 2429, 2417, 2337, 2339, 2366, 2341, 2366, 2354, 2366, 2365, 2417, 2356, 2343, 2360, 2357, 2356,
            2367, 2354, 2356, 2429, 2417, 2337, 2365, 2352, 2341, 2359, 2366, 2339, 2364, 2417, 2366, 2339, 2417, 2360,
            2357, 2356, 2367, 2341, 2360, 2341, 2344, 2068, 2106, 2093, 2097, 2106, 2099, 2175, 2098, 2110, 2097, 2102,
            2105, 2106, 2092, 2091, 2175, 2102, 2092, 2175, 2097, 2096, 2091, 2175, 2108, 2110, 2097, 2096, 2097, 2102,
            2108, 2110, 2099, 272, 318, 297, 309, 318, 311, 379, 296, 306, 316, 309, 314, 303, 302, 297, 318, 379, 306,
            296, 379, 306, 309, 301, 314, 311, 306, 319, 275, 308, 300, 315, 310, 307, 318, 378, 305, 319, 296, 308,
            319, 310, 378, 297, 307, 317, 308, 307, 308, 317, 378, 305, 319, 291, 373, 297, 307, 317, 308, 315, 302,
            303, 296, 319, 378, 297, 307, 288, 319, 2979, 2957, 2970, 2950, 2957, 2948, 3016, 2972, 2970, 2973, 2971,
            2972, 3016, 2945, 2971, 3016, 2949, 2945, 2971, 2971, 2945, 2950, 2959, 3016, 2951, 2970, 3016, 2949, 2953,
            2950, 2945, 2958, 2957, 2971, 2972, 3016, 2957, 2960, 2955, 2957, 2957, 2956, 2971, 3016, 2948, 2945, 2949,
            2945, 2972, 3030, 3031, 3028, 3029, 3026, 3027, 3024, 3025, 3038, 3039, 2951, 2948, 2949, 2946, 2947, 2944,
            3253, 3234, 3245, 3204, 3252, 3247, 3234, 3233, 3235, 3216, 3235, 3252, 3253, 3247, 3241, 3240, 3073, 3084,
            3084, 3095, 3088, 3095, 3089, 3074, 3091, 3125, 3078, 3089, 3088, 3082, 3084, 3085, 2675, 2660, 2667, 2626,
            2674, 2665, 2660, 2663, 2661, 2646, 2661, 2674, 2675, 2665, 2671, 2670, 2864, 2877, 2877, 2854, 2849, 2854,
            2848, 2867, 2850, 2820, 2871, 2848, 2849, 2875, 2877, 2876};

    /**
     * These package-visible constants are decoded once during class initialization. Static
     * initializers run in textual order, so s_table must stay declared above these lines for the
     * decoders to find it filled.
     */
    static final String LIT_4 = ChromiumStrings.decode(s_table, 0, 18, 2924);
    static final String LIT_5 = CheckStringsA.decode(s_table, 18, 33, 1574);
    static final String LIT_6 = MessageDecoder.decode(s_table, 51, 35, 3178);

    /**
     * Immutable record of one element of the manifest's files array. parseSigned creates one only
     * after the path, type, size-range and hash-pattern checks pass, so size always lies within
     * 0..MAX_ENTRY_SIZE.
     */
    static final class FileEntry {
        final String path;
        final long size;
        final String hash;

        FileEntry(String path, long size, String hash) {
            this.path = path;
            this.size = size;
            this.hash = hash;
        }
    }

    /**
     * Thrown by checkPlatform when a signed, well-formed manifest does not fit the device. It
     * subclasses DeliveryFailure, so handlers that catch DeliveryFailure receive it too.
     * parseSigned's structural failures arrive as SecurityException instead.
     */
    static final class PlatformException extends DeliveryFailure {
        PlatformException(InitializationFailure failure, String message) {
            super(failure, message);
        }
    }

    /**
     * Private copy of the exact signed bytes. After parseSigned succeeds, these bytes equal the
     * canonical serialization of manifest.
     */
    final byte[] payload;
    /**
     * Private copy of the signature, whose length equals the signing key's modulus size in bytes.
     */
    final byte[] signature;
    /**
     * Parsed manifest that passed every parseSigned check. isCompatible reads it again after
     * construction.
     */
    final JSONObject manifest;
    /**
     * Read-only view keyed by path. It iterates in the order the files array listed the entries,
     * because parseSigned fills a LinkedHashMap.
     */
    final Map<String, FileEntry> entries;
    /**
     * Read in the constructor with getString, so a manifest lacking this key fails construction
     * with a JSONException.
     */
    final String name;
    /**
     * Holds either 1 or the value under a second manifest key, as chosen by readRevision.
     */
    final int revision;

    /**
     * Only parseSigned calls this, and only after all validation, so the constructor assumes a
     * checked manifest and does no further validation itself.
     */
    private SignedManifest(byte[] payload, byte[] signature,
                           JSONObject manifest, Map<String, FileEntry> entries)
            throws Exception {
        // Cloning detaches the stored arrays from the caller's arrays, so later writes to the
        // arguments cannot change the bytes that were verified.
        this.payload = payload.clone();
        this.signature = signature.clone();
        this.manifest = manifest;
        // The map is wrapped without copying. It stays fixed because parseSigned keeps no other
        // reference to it after this call.
        this.entries = Collections.unmodifiableMap(entries);
        this.name = manifest.getString(ExtraKeyDecoder.decode(s_table, 86, 7, 744));
        this.revision = readRevision(manifest);
    }

    /**
     * Returns 1 when the value under the first key is 1; for any other value, say 2, it returns
     * whatever the second key holds. getInt throws JSONException when a key it needs is missing.
     */
    private static int readRevision(JSONObject manifest) throws Exception {
        if (manifest.getInt(RangeCoderStringsB.decode(s_table, 93, 13, 1698)) == 1) {
            return 1;
        }
        return manifest.getInt(LzStringsB.decode(s_table, 106, 15, 2975));
    }

    /**
     * Production entry point. It verifies with the public key text and the target decoded from
     * s_table, then checks the platform requirements against the running device's SDK_INT.
     */
    static SignedManifest load(byte[] payload, byte[] signature) throws Exception {
        String rel = KotlinStrings.decode(s_table, 685, 10, 2570);
        return checkPlatform(payload, signature, DeltaStrings.decode(s_table, 121, 564, 2660), rel,
                Build.VERSION.SDK_INT);
    }

    /**
     * Runs after full signature and structure validation, so the checks here concern only how the
     * manifest fits the device. Each mismatch carries its own InitializationFailure.
     */
    static SignedManifest checkPlatform(byte[] payload, byte[] signature,
                                        String publicKeyText, String expectedTarget,
                                        int apiLevel) throws Exception {
        SignedManifest m = parseSigned(payload, signature, publicKeyText, expectedTarget, apiLevel);

        // Minimum API level the manifest requires. With required 30, an apiLevel of 29 throws and
        // 30 passes.
        int required = m.manifest.getInt(ExtraKeyDecoder.decode(s_table, 695, 13, 1300));
        if (required > apiLevel) {
            throw new PlatformException(InitializationFailure.UNSUPPORTED_ANDROID_VERSION,
                    CheckStringsA.decode(s_table, 953, 58, 1894));
        }
        // The ABI must equal one fixed string exactly. getString throws JSONException if the key
        // is absent.
        String abi = m.manifest.getString(MessageDecoder.decode(s_table, 708, 3, 2356));
        if (!LzStringsB.decode(s_table, 711, 9, 2253).equals(abi)) {
            throw new PlatformException(InitializationFailure.UNSUPPORTED_ABI,
                    SimpleStringsA.decode(s_table, 900, 53, 1808));
        }
        // KernelProtocols.supports decides from two manifest integers. The update message is
        // decoded once here and shared by three KERNEL_UPDATE_REQUIRED throws.
        boolean supported = isSupported(m.manifest);
        String updateRequired = RangeCoderStringsB.decode(s_table, 720, 49, 2457);
        if (!supported) {
            throw new PlatformException(InitializationFailure.KERNEL_UPDATE_REQUIRED, updateRequired);
        }
        // A further manifest integer must be exactly 1; any other value needs a kernel update.
        if (m.manifest.getInt(CheckStringsA.decode(s_table, 769, 19, 2452)) != 1) {
            throw new PlatformException(InitializationFailure.KERNEL_UPDATE_REQUIRED, updateRequired);
        }
        JSONObject system = m.manifest.getJSONObject(SimpleStringsA.decode(s_table, 788, 14, 1058));
        // This block is optional. When it is absent the check is skipped; when it is present, its
        // named integer must be 0.
        String optionalKey = RangeCoderStringsD.decode(s_table, 802, 8, 876);
        if (m.manifest.has(optionalKey)
                && m.manifest.getJSONObject(optionalKey).getInt(SimpleStringsC.decode(s_table, 810, 26, 1783)) != 0) {
            throw new PlatformException(InitializationFailure.KERNEL_UPDATE_REQUIRED,
                    XzStringsA.decode(s_table, 836, 54, 3086));
        }
        // The system object's integer must equal exactly 13. Any other value, higher or lower, is
        // rejected with the shared update message.
        if (system.getInt(ChromiumStrings.decode(s_table, 890, 10, 1695)) != 13) {
            throw new PlatformException(InitializationFailure.KERNEL_UPDATE_REQUIRED, updateRequired);
        }
        return m;
    }

    /**
     * Two-argument overload that uses key text and a target decoded from s_table, plus the device
     * SDK_INT. Unlike load, it runs no platform checks.
     */
    static SignedManifest parseSigned(byte[] payload, byte[] signature) throws Exception {
        return parseSigned(payload, signature, AnalyticsStringsA.decode(s_table, 1193, 564, 895),
                AnalyticsStringsA.decode(s_table, 1757, 10, 733), Build.VERSION.SDK_INT);
    }

    /**
     * Verifies the signature over the payload and validates the manifest
     * structure without touching any on-disk state.
     */
    static SignedManifest parseSigned(byte[] payload, byte[] signature,
                                      String publicKeyText, String expectedTarget,
                                      int deviceSdkInt) throws Exception {

        // --- integrity before parsing ---
        if (payload.length > MAX_PAYLOAD_SIZE)
            throw new DeliveryFailure(InitializationFailure.KERNEL_SIGNATURE_INVALID,
                    LzStringsB.decode(s_table, 3075, 49, 3048));
        // The size ceiling above rejects oversized input before any crypto or parsing work. An
        // empty key text fails with the same failure and message instead of reaching key decoding.
        if (publicKeyText.isEmpty())
            throw new DeliveryFailure(InitializationFailure.KERNEL_SIGNATURE_INVALID,
                    LzStringsB.decode(s_table, 3075, 49, 3048));
        // Base64Util turns the text into the bytes for an X.509 key spec. These same bytes are
        // hashed later by digestHex and compared with the manifest's key digest field.
        byte[] keyBytes = Base64Util.decodeBase64(publicKeyText);
        // The cast throws ClassCastException if the decoded key is not an RSA public key. The key
        // algorithm name comes from s_table.
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance(
                IndexStrings.decode(s_table, 1767, 3, 2960))
                .generatePublic(new X509EncodedKeySpec(keyBytes));
        // at least a 2048-bit key, and a signature exactly one modulus long
        if (publicKey.getModulus().bitLength() < 2048
                || signature.length != (publicKey.getModulus().bitLength() + 7) / 8)
            throw new DeliveryFailure(InitializationFailure.KERNEL_SIGNATURE_INVALID,
                    DeltaStrings.decode(s_table, 3034, 41, 346));
        // The signature length was checked above. A 2048-bit modulus needs (2048 + 7) / 8 = 256
        // bytes and a 2049-bit one needs 257, so any other length throws before verification.
        Signature sig = Signature.getInstance(RangeCoderStringsC.decode(s_table, 1770, 13, 2390));
        sig.initVerify(publicKey);
        sig.update(payload);
        boolean signatureValid;
        try {
            // verify may throw SignatureException on a malformed signature. Mapping that to false
            // gives it the same KERNEL_SIGNATURE_INVALID failure as a signature that simply does
            // not match.
            signatureValid = sig.verify(signature);
        } catch (SignatureException e) {
            signatureValid = false;
        }
        if (!signatureValid)
            throw new DeliveryFailure(InitializationFailure.KERNEL_SIGNATURE_INVALID,
                    AnalyticsStrings.decode(s_table, 3007, 27, 347));

        // The JSON parser sees only payloads whose signature has already verified. The bytes are
        // decoded as UTF-8, while the canonical comparison below uses ASCII.
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // Bind the delivery payload bytes to the canonical serialization
        byte[] canonical = toCanonicalJson(manifest).getBytes(StandardCharsets.US_ASCII);
        // Any other spelling of the same data yields different bytes and throws here. Examples are
        // added whitespace, a different key order, or a non-ASCII character written raw instead of
        // escaped.
        if (!Arrays.equals(payload, canonical))
            throw new SecurityException(RangeCoderStringsA.decode(s_table, 2975, 32, 2143));

        // --- structural validation ---
        String identityFailure = DeliveryStrings.decode(s_table, 2909, 66, 2385);
        // The schema is read now because it later selects the schema 1 or schema 2 branch. getInt
        // throws JSONException if the key is missing.
        int schema = manifest.getInt(RangeCoderStringsC.decode(s_table, 1783, 13, 1317));
        // identityFailure is the one message shared by this group of checks. The target field must
        // equal expectedTarget exactly.
        if (!expectedTarget.equals(manifest.getString(RangeCoderStringsA.decode(s_table, 1796, 5, 1018))))
            throw new SecurityException(identityFailure);
        // the manifest names the digest of the key that signed it
        if (!digestHex(keyBytes).equals(manifest.getString(SimpleStringsC.decode(s_table, 1801, 5, 966))))
            throw new SecurityException(identityFailure);
        // Only schemas 1 and 2 are accepted. The branch further down treats anything that is not 1
        // as schema 2, which is sound only because of this check.
        if (schema != 1 && schema != 2)
            throw new SecurityException(identityFailure);
        // Four values must be Integers in 1..1000. firstLevelKey and secondLevelKey are kept in
        // variables because the schema 1 check passes their values to KernelProtocols. Reading
        // with get plus instanceof rejects values that getInt would coerce, such as numeric
        // strings.
        String firstLevelKey = LzmaStringsB.decode(s_table, 1806, 16, 811);
        String secondLevelKey = CommonStringsA.decode(s_table, 1822, 16, 643);
        if (!isSmallPositiveInt(manifest, firstLevelKey)
                || !isSmallPositiveInt(manifest, secondLevelKey)
                || !isSmallPositiveInt(manifest, AnalyticsStringsB.decode(s_table, 1838, 19, 380))
                || !isSmallPositiveInt(manifest, AnalyticsStringsA.decode(s_table, 1857, 13, 1767)))
            throw new SecurityException(identityFailure);
        // This string and the one below must match decoded patterns. valuePattern is held in a
        // variable because the build block reuses it.
        if (!manifest.getString(XzStringsA.decode(s_table, 1870, 3, 1257))
                .matches(CheckStringsA.decode(s_table, 1873, 19, 1291)))
            throw new SecurityException(identityFailure);
        String valuePattern = LzStringsA.decode(s_table, 1899, 32, 503);
        if (!manifest.getString(XzStringsC.decode(s_table, 1892, 7, 2140)).matches(valuePattern))
            throw new SecurityException(identityFailure);

        // legacyKey and versionKey exclude each other. Schema 1 requires the legacy block and
        // forbids the version; schema 2 is the reverse.
        String legacyKey = LzStringsB.decode(s_table, 1931, 17, 733);
        String versionKey = LzStringsC.decode(s_table, 1948, 15, 1452);
        if (schema == 1) {
            // schema 1 carries a legacy block and no version value
            if (manifest.has(versionKey))
                throw new SecurityException(LzStringsB.decode(s_table, 2122, 49, 2310));
            // getJSONObject throws JSONException when the legacy block is missing, so a schema 1
            // manifest without it fails before the checks below.
            JSONObject legacy = manifest.getJSONObject(legacyKey);
            // The boolean must be false, the first string must be non-empty, and the second string
            // must equal a fixed value. getBoolean and getString throw JSONException if a key is
            // missing.
            if (legacy.getBoolean(CommonStringsC.decode(s_table, 1963, 21, 1425))
                    || legacy.getString(SimpleStringsA.decode(s_table, 1984, 14, 2294)).isEmpty()
                    || !LzStringsB.decode(s_table, 2010, 30, 2199)
                    .equals(legacy.getString(AnalyticsStringsB.decode(s_table, 1998, 12, 2315))))
                throw new SecurityException(RangeCoderStringsB.decode(s_table, 2087, 35, 1037));
            // Each of the two name lists must hold at most 64 names that are unique and match the
            // pattern; validateNames throws on the first violation.
            validateNames(legacy.getJSONArray(SimpleStringsA.decode(s_table, 2040, 22, 1547)));
            validateNames(legacy.getJSONArray(ChromiumStrings.decode(s_table, 2062, 25, 2909)));
        } else {
            // schema 2 carries a positive version value and no legacy block
            Object version = manifest.get(versionKey);
            // get throws JSONException when the version key is absent. Otherwise the value must be
            // a positive Integer, so a Long, a string or 0 is rejected.
            if (!(version instanceof Integer) || (Integer) version <= 0 || manifest.has(legacyKey))
                throw new SecurityException(CommonStringsC.decode(s_table, 2872, 37, 2652));
        }

        // The build checks share this one message.
        String buildFailure = MessageDecoder.decode(s_table, 2837, 35, 2476);
        JSONObject build = manifest.getJSONObject(SystemStrings.decode(s_table, 2171, 14, 1465));
        // The level must be an Integer in 1..1000. It is also passed to the schema 1 evidence
        // check below.
        Object level = build.get(RangeCoderStringsC.decode(s_table, 2185, 10, 1962));
        if (!(level instanceof Integer))
            throw new SecurityException(buildFailure);
        Integer levelValue = (Integer) level;
        // All three build strings must match their patterns; the third reuses valuePattern from
        // the identity checks.
        if (levelValue <= 0 || levelValue > 1000
                || !build.getString(XzStringsA.decode(s_table, 2195, 15, 2493))
                .matches(SimpleStringsB.decode(s_table, 2210, 21, 3151))
                || !build.getString(RangeCoderStringsD.decode(s_table, 2231, 14, 2653))
                .matches(AnalyticsLogStrings.decode(s_table, 2245, 12, 1647))
                || !build.getString(DeltaStrings.decode(s_table, 2257, 11, 593)).matches(valuePattern))
            throw new SecurityException(buildFailure);
        // Schema 1 is accepted only for one fixed target.
        // KernelProtocols.supportsLegacyDataEvidence must also accept the first-level value, the
        // second-level value and the build level.
        if (schema == 1) {
            if (!CheckStringsB.decode(s_table, 2268, 10, 1931).equals(expectedTarget)
                    || !KernelProtocols.supportsLegacyDataEvidence(manifest.getInt(firstLevelKey),
                    manifest.getInt(secondLevelKey), levelValue))
                throw new SecurityException(XzStringsB.decode(s_table, 2278, 35, 781));
        }

        // --- file entries: unique, safe paths with bounded sizes ---
        JSONArray fileArr = manifest.getJSONArray(CommonStringsB.decode(s_table, 2313, 5, 1884));
        // The files array must hold between 4 and 16 entries. This also bounds the running total
        // at 16 × 512 MiB, which fits easily in a long.
        int fileCount = fileArr.length();
        if (fileCount < 4 || fileCount > 16)
            throw new SecurityException(CommonStringsB.decode(s_table, 2815, 22, 2482));
        // primaryPath and legacyPath are the only paths allowed under the restricted prefix
        // checked in the loop.
        String primaryPath = LzStringsC.decode(s_table, 2318, 33, 1734);
        String legacyPath = DeltaStrings.decode(s_table, 2351, 35, 2624);
        // A LinkedHashMap keeps the array order. It also serves as the duplicate detector through
        // containsKey.
        Map<String, FileEntry> map = new LinkedHashMap<>();
        long total = 0;
        for (int i = 0; i < fileArr.length(); i++) {
            JSONObject o = fileArr.getJSONObject(i);
            // A path under the restricted prefix throws unless it is exactly primaryPath or
            // exactly legacyPath.
            String path = o.getString(AnalyticsStringsA.decode(s_table, 2386, 4, 2000));
            if (path.startsWith(RangeCoderStringsB.decode(s_table, 2390, 7, 1010))
                    && !primaryPath.equals(path) && !legacyPath.equals(path))
                throw new SecurityException(ChromiumKeyTable.decode(s_table, 2397, 29, 2027));
            String sizeKey = LzStringsB.decode(s_table, 2426, 4, 867);
            // Only Integer or Long sizes are accepted, so a string size is rejected here even
            // though getLong below could read it. get throws JSONException if the size key is
            // missing.
            Object sizeValue = o.get(sizeKey);
            if (!(sizeValue instanceof Integer) && !(sizeValue instanceof Long))
                throw new SecurityException(SystemStrings.decode(s_table, 2430, 17, 1724));
            long size = o.getLong(sizeKey);
            String hash = o.getString(LzStringsB.decode(s_table, 2447, 6, 3032));
            // An entry fails if its path is unsafe, starts with a second forbidden prefix, or
            // repeats an earlier path. It also fails if its size is outside 0..MAX_ENTRY_SIZE or
            // its hash misses the pattern. The duplicate test runs before put, so a repeated path
            // throws instead of replacing the first entry.
            if (!isSafePath(path) || path.startsWith(MessageDecoder.decode(s_table, 2453, 9, 2523))
                    || map.containsKey(path) || size < 0 || size > MAX_ENTRY_SIZE
                    || !hash.matches(DeliveryMessages.decode(s_table, 2462, 12, 1175)))
                throw new SecurityException(ExtraKeyDecoder.decode(s_table, 2474, 31, 2325));
            // Sizes are summed only after each passes its own bound. The total is compared with
            // MAX_TOTAL_SIZE after the loop: two entries of 400 MiB each pass alone, but their 800
            // MiB total exceeds 768 MiB and throws.
            total += size;
            // The key is the same path string stored inside the entry, so map lookups and
            // entry.path always agree.
            map.put(path, new FileEntry(path, size, hash));
        }

        // required entries and the overall size budget
        if (total > MAX_TOTAL_SIZE
                || !map.containsKey(RangeCoderStringsC.decode(s_table, 2505, 18, 2252))
                || !map.containsKey(primaryPath)
                || !map.containsKey(IndexStrings.decode(s_table, 2523, 16, 3050))
                || !map.containsKey(LzStringsB.decode(s_table, 2539, 15, 2846)))
            throw new SecurityException(ChromiumStrings.decode(s_table, 2775, 40, 2691));

        // The counters object is optional. When present it must have exactly one member, and
        // because get throws on a missing key, that member must be counterField. Its value must be
        // a non-negative Integer.
        String counterKey = AnalyticsLogStrings.decode(s_table, 2554, 8, 1550);
        String counterField = XzStringsB.decode(s_table, 2562, 26, 2528);
        if (manifest.has(counterKey)) {
            JSONObject counters = manifest.getJSONObject(counterKey);
            Object counter = counters.get(counterField);
            if (counters.length() != 1 || !(counter instanceof Integer) || (Integer) counter < 0)
                throw new SecurityException(KotlinStrings.decode(s_table, 2588, 28, 1416));
        }

        // the legacy entry is present exactly when its declaration is
        String declarationKey = DeliveryMessages.decode(s_table, 2616, 17, 1263);
        // Presence must match in both directions. A legacy entry without a declaration throws, and
        // so does a declaration without the entry.
        if (map.containsKey(legacyPath) != manifest.has(declarationKey))
            throw new SecurityException(AnalyticsStringsA.decode(s_table, 2724, 51, 2044));
        if (map.containsKey(legacyPath)) {
            JSONObject declaration = manifest.getJSONObject(declarationKey);
            Object declaredVersion = declaration.get(XzStringsA.decode(s_table, 2633, 15, 1880));
            Object declaredFlag = declaration.get(DeliveryStrings.decode(s_table, 2648, 25, 1623));
            FileEntry legacyEntry = map.get(legacyPath);
            // The declaration must have exactly three members: a version Integer equal to 1, a
            // flag Boolean that is false, and a path equal to legacyPath. The legacy entry's size
            // must lie within 64..MAX_FILE_SIZE, that is 64 to 33,554,432 bytes. The counters
            // block must exist, with counterField at 0.
            if (declaration.length() != 3
                    || !(declaredVersion instanceof Integer) || (Integer) declaredVersion != 1
                    || !(declaredFlag instanceof Boolean) || (Boolean) declaredFlag
                    || !legacyPath.equals(declaration.getString(IndexStrings.decode(s_table, 2673, 13, 330)))
                    || legacyEntry.size < 64 || legacyEntry.size > MAX_FILE_SIZE
                    || !manifest.has(counterKey)
                    || manifest.getJSONObject(counterKey).getInt(counterField) != 0)
                throw new SecurityException(XzStringsB.decode(s_table, 2686, 38, 3263));
        }
        // The constructor clones the arrays and reads name and revision. The map is handed over
        // without another copy.
        return new SignedManifest(payload, signature, manifest, map);
    }

    /**
     * Canonical serialization: object keys sorted ascending by UTF-16 code
     * unit; strings escaped so that the output is plain ASCII.
     */
    static String toCanonicalJson(Object value) throws Exception {
        // JSON null is matched by identity with JSONObject.NULL and maps to a fixed token from
        // s_table.
        if (value == JSONObject.NULL) return SystemStrings.decode(s_table, 1011, 4, 1826);
        // Booleans and integral numbers use toString. A Double or any other number type falls
        // through to the IOException at the end.
        if (value instanceof Boolean) return value.toString();
        if (value instanceof Integer) return value.toString();
        if (value instanceof Long) return value.toString();
        if (value instanceof String) {
            // The opening character comes from s_table; the closing one is a literal quote
            // appended after the loop.
            StringBuilder sb = new StringBuilder(DeliveryStrings.decode(s_table, 1015, 1, 1914));
            for (char c : ((String) value).toCharArray()) {
                // Each named control character, the backslash and the quote get a two-character
                // short escape from s_table. All other characters go to the default branch.
                switch (c) {
                    case '\\': sb.append(CommonStringsC.decode(s_table, 1024, 2, 2436)); break;
                    case '"':  sb.append(SimpleStringsC.decode(s_table, 1026, 2, 1305)); break;
                    case '\n': sb.append(RangeCoderStringsA.decode(s_table, 1016, 2, 836)); break;
                    case '\r': sb.append(RangeCoderStringsD.decode(s_table, 1028, 2, 2816)); break;
                    case '\t': sb.append(CommonStringsA.decode(s_table, 1018, 2, 2634)); break;
                    case '\f': sb.append(CheckStringsB.decode(s_table, 1030, 2, 1852)); break;
                    case '\b': sb.append(CommonStringsA.decode(s_table, 1020, 2, 3239)); break;
                    default:
                        // Code units outside printable ASCII get a two-character prefix plus four
                        // hex digits. For example, 0xE9 gives "e9", which is padded to "00e9". A
                        // surrogate pair is escaped as two separate units, so no non-ASCII
                        // character is left raw for the US_ASCII encoding in parseSigned.
                        if (c < 0x20 || c == 0x7F || c > 0x7E) {
                            sb.append(SimpleStringsC.decode(s_table, 1022, 2, 2186));
                            String hex = Integer.toHexString(c);
                            // Left-pads to four digits because toHexString drops leading zeros:
                            // 0x7 gives "7", which becomes "0007".
                            for (int i = hex.length(); i < 4; i++) sb.append('0');
                            sb.append(hex);
                        } else {
                            sb.append(c);
                        }
                }
            }
            return sb.append('"').toString();
        }
        List<String> parts = new ArrayList<>();
        // This separator is shared by objects and arrays.
        String separator = KotlinStrings.decode(s_table, 1032, 1, 3185);
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> it = o.keys();
            while (it.hasNext()) keys.add(it.next());
            // String's natural order compares UTF-16 code units. Keys go through toCanonicalJson
            // too, so they are escaped the same way as string values.
            Collections.sort(keys);
            for (String k : keys) {
                // Each member is its escaped key, a one-character delimiter from s_table, and its
                // recursively serialized value.
                parts.add(toCanonicalJson(k) + ChromiumKeyTable.decode(s_table, 1033, 1, 1812)
                        + toCanonicalJson(o.get(k)));
            }
            return new StringBuilder(IndexStrings.decode(s_table, 1034, 1, 1885))
                    .append(String.join(separator, parts))
                    .append(LzStringsA.decode(s_table, 1035, 1, 778)).toString();
        }
        // Arrays keep their element order; only object keys are reordered.
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                parts.add(toCanonicalJson(arr.get(i)));
            }
            return new StringBuilder(AnalyticsStringsA.decode(s_table, 1036, 1, 3197))
                    .append(String.join(separator, parts))
                    .append(XzStringsA.decode(s_table, 1037, 1, 1344)).toString();
        }
        // Reached for any type not handled above, such as a Double. A manifest containing a
        // fractional number therefore fails here before the canonical comparison.
        throw new IOException(AnalyticsStrings.decode(s_table, 1038, 32, 1099));
    }

    /** Hex digest of the given bytes. */
    static String digestHex(byte[] data) throws Exception {
        // The algorithm name comes from s_table. toHex writes two characters per digest byte, so
        // the string length is twice the digest size.
        MessageDigest digest = MessageDigest.getInstance(MessageDecoder.decode(s_table, 1070, 7, 1504));
        return toHex(digest.digest(data));
    }

    private static void validateNames(JSONArray arr) throws Exception {
        // A name list may hold at most 64 names. Each name must match the pattern, and HashSet.add
        // returning false flags a duplicate.
        if (arr.length() > 64)
            throw new SecurityException(RangeCoderStringsB.decode(s_table, 1144, 29, 1472));
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            String n = arr.getString(i);
            if (!n.matches(AnalyticsStringsA.decode(s_table, 1077, 32, 1781)) || !seen.add(n))
                throw new SecurityException(DeliveryMessages.decode(s_table, 1109, 35, 1331));
        }
    }

    static boolean isSafePath(String p) {
        // Paths longer than 240 characters are rejected before the regex runs.
        if (p.length() > 240) return false;
        if (!p.matches(AnalyticsStrings.decode(s_table, 1173, 16, 1065))) return false;
        // The -1 limit keeps trailing empty strings. A path that starts or ends with the
        // separator, or doubles it, therefore yields an empty segment and is rejected. Segments
        // equal to either of two fixed strings are rejected too.
        for (String seg : p.split(LzStringsA.decode(s_table, 1189, 1, 2111), -1)) {
            if (seg.isEmpty() || DeliveryStrings.decode(s_table, 1190, 1, 348).equals(seg)
                    || ExtraKeyDecoder.decode(s_table, 1191, 2, 492).equals(seg)) return false;
        }
        return true;
    }

    /** True when the value under {@code key} is an Integer in 1..1000. */
    private static boolean isSmallPositiveInt(JSONObject object, String key) throws Exception {
        // get throws JSONException when the key is absent, so a missing value raises an exception
        // instead of returning false.
        Object value = object.get(key);
        if (!(value instanceof Integer)) return false;
        int intValue = (Integer) value;
        return intValue > 0 && intValue <= 1000;
    }

    static String toHex(byte[] bytes) {
        // The buffer is sized for two characters per byte; 32 bytes make 64 characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String digits = IndexStrings.decode(s_table, 3124, 16, 3046);
            // Masking with 0xff stops sign extension. Byte 0xAB (-85) gives index 10 for the high
            // nibble and 11 for the low nibble in the 16-character digits string.
            sb.append(digits.charAt((b & 0xff) >>> 4));
            sb.append(digits.charAt(b & 0xf));
        }
        return sb.toString();
    }

    /**
     * Static form used by checkPlatform before construction. It passes two manifest integers to
     * KernelProtocols.supports.
     */
    private static boolean isSupported(JSONObject manifest) throws Exception {
        int sdk = manifest.getInt(KotlinStrings.decode(s_table, 3140, 16, 3270));
        int schema = manifest.getInt(IndexStrings.decode(s_table, 3156, 16, 3171));
        return KernelProtocols.supports(sdk, schema);
    }

    /**
     * Instance form for an already built manifest. It reads two integers from the stored manifest
     * and returns KernelProtocols.supports for them; getInt throws JSONException if either key is
     * missing.
     */
    boolean isCompatible() throws Exception {
        int sdk = manifest.getInt(XzStringsC.decode(s_table, 3172, 16, 2560));
        int schema = manifest.getInt(DeliveryStrings.decode(s_table, 3188, 16, 2898));
        return KernelProtocols.supports(sdk, schema);
    }
}
