/*
 * Persists a kernel update status as JSON under one base directory and reads it back. Saving and
 * loading both go through FileLockGuard.withFileLock with one static lock, a directory supplier
 * and a decoded name. The save callback reloads the stored status, moves the revision past both
 * the stored and the supplied one, then serializes and writes the result atomically. Loading reads
 * at most 65536 bytes through an AtomicFile and falls back to a NOT_STARTED status when no file
 * exists or parsing fails. serializeStatus writes the value 2 that parseStatus checks as its
 * version; parseStatus accepts 1 or 2, and errors and the last upgrade result are nested objects
 * or JSON null.
 */
package com.melneza.webkit.internal.delivery;

import android.util.AtomicFile;

import com.melneza.webkit.KernelUpdateError;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.StringDecoder;
import com.melneza.webkit.internal.analytics.AnalyticsStringDecoder;
import com.melneza.webkit.internal.analytics.MaskedStringDecoder;
import com.melneza.webkit.internal.analytics.ShortArrayDecoder;
import com.melneza.webkit.internal.system.SystemStringDecoder;

import java.io.File;
import java.io.InputStream;

import kotlin.KotlinStrings;

import org.json.JSONObject;
import org.tukaani.xz.XzStringsB;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsB;
import org.tukaani.xz.simple.SimpleStringsC;

final class KernelUpdateStore {
    /**
     * One lock is shared by every instance of this class, whatever its baseDir, and is handed to
     * each FileLockGuard call made by saveStatus and loadStatusLocked.
     */
    private static final java.util.concurrent.locks.ReentrantLock lock =
        new java.util.concurrent.locks.ReentrantLock();

    /**
     * The directory that holds both the file persistStatus writes and the files loadStatus checks
     * and reads.
     */
    private final File baseDir;

    KernelUpdateStore(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Returns the status as stored, with its revision replaced, rather than the argument itself,
     * so callers should keep the returned object.
     */
    KernelUpdateStatus saveStatus(KernelUpdateStatus status) throws Exception {
        return FileLockGuard.withFileLock(lock, this::getStorageDir, RangeCoderStringsA.decode(stringTable, 558, 11, 2685), file -> persistStatus(status, file));
    }

    KernelUpdateStatus loadStatusLocked() throws Exception {
        // The callback ignores the File it is given, because loadStatus builds its own paths from
        // baseDir.
        return FileLockGuard.withFileLock(lock, this::getBaseDir, CommonStringsB.decode(stringTable, 569, 11, 894), this::loadStatusFrom);
    }

    /**
     * Both this supplier and getBaseDir return the same field; each is passed to withFileLock as a
     * method reference.
     */
    private File getStorageDir() {
        return baseDir;
    }

    private File getBaseDir() {
        return baseDir;
    }

    /**
     * Reads the stored status first so the new revision is computed against what is on disk, not
     * only against the caller's copy.
     */
    private KernelUpdateStatus persistStatus(KernelUpdateStatus current, File file) throws Exception {
        KernelUpdateStatus base = loadStatus();
        // The larger of the two revisions plus one keeps revisions increasing even when the caller
        // holds a stale copy: stored 5 and supplied 3 give 6, stored 5 and supplied 7 give 8; with
        // no file or a corrupt one the base is 0, so supplied 3 gives 4.
        long nextRevision = Math.max(base.getRevision(), current.getRevision()) + 1L;
        // Every field except the revision is copied unchanged from the caller's status.
        KernelUpdateStatus persisted = new KernelUpdateStatus(current.getStage(), nextRevision, current.getOperationId(), current.getInstalledBuildId(), current.getTargetBuildId(), current.getDownloadedBytes(), current.getTotalBytes(), current.getError(), current.getLastUpgradeResult());
        File primary = new File(baseDir, ShortArrayDecoder.decode(stringTable, 70, 11, 2143));
        KernelInstaller.writeAtomically(primary, serializeStatus(persisted));
        return persisted;
    }

    /**
     * The File argument is not read; this method only adapts loadStatus to the callback shape that
     * withFileLock expects.
     */
    private KernelUpdateStatus loadStatusFrom(File primary) throws Exception {
        return loadStatus();
    }

    private KernelUpdateStatus loadStatus() throws Exception {
        AtomicFile primary = new AtomicFile(new File(baseDir, XzStringsC.decode(stringTable, 532, 11, 327)));
        // The atomic file is read when either its base file or the second file exists.
        if (primary.getBaseFile().exists() || new File(baseDir, XzStringsB.decode(stringTable, 543, 15, 2404)).exists()) {
            try (InputStream in = primary.openRead()) {
                // The read is capped at 65536 bytes, and any parse failure is absorbed by
                // parseStatusSafely instead of propagating.
                return parseStatusSafely(KernelInstaller.readLimited(in, 65536));
            }
        }
        // When neither file exists, the result is a fresh NOT_STARTED status with revision 0, zero
        // byte counts and no ids or error.
        return new KernelUpdateStatus(KernelUpdateStatus.Stage.NOT_STARTED, 0L, null, null, null, 0L, 0L, null);
    }

    /**
     * Any exception during parsing, such as malformed JSON, an unsupported version, a missing key
     * or an unknown enum name, is logged as a warning and turned into the same NOT_STARTED default
     * that loadStatus uses.
     */
    static KernelUpdateStatus parseStatusSafely(byte[] statusBytes) {
        try {
            return parseStatus(statusBytes);
        } catch (Exception ex) {
            android.util.Log.w(XzStringsC.decode(stringTable, 452, 9, 1520), RangeCoderStringsD.decode(stringTable, 461, 71, 1465));
            return new KernelUpdateStatus(KernelUpdateStatus.Stage.NOT_STARTED, 0L, null, null, null, 0L, 0L, null);
        }
    }

    static byte[] serializeStatus(KernelUpdateStatus status) throws Exception {
        JSONObject root = new JSONObject();
        // Writes the constant 2, which parseStatus accepts as a version along with 1.
        root.put(DeltaStrings.decode(stringTable, 307, 7, 3238), 2);
        root.put(CommonStringsA.decode(stringTable, 314, 5, 1830), status.getStage().name());
        root.put(KotlinStrings.decode(stringTable, 319, 8, 2256), status.getRevision());
        // The three id fields go through stringOrNull so a null id is kept as an explicit JSON
        // null instead of the key being dropped.
        root.put(SimpleStringsA.decode(stringTable, 327, 11, 1183), stringOrNull(status.getOperationId()));
        root.put(LzStringsC.decode(stringTable, 338, 16, 651), stringOrNull(status.getInstalledBuildId()));
        root.put(XzStringsB.decode(stringTable, 354, 13, 2008), stringOrNull(status.getTargetBuildId()));
        root.put(LzmaStringsA.decode(stringTable, 367, 15, 1692), status.getDownloadedBytes());
        root.put(LzmaStringsB.decode(stringTable, 382, 10, 1224), status.getTotalBytes());
        // errorToJson yields either a nested object or JSON null, so this key is always present in
        // the output.
        root.put(CheckStringsA.decode(stringTable, 392, 5, 1883), errorToJson(status.getError()));
        // A missing upgrade result is stored as JSON null.
        com.melneza.webkit.KernelUpgradeResult upgrade = status.getLastUpgradeResult();
        Object upgradeJson = JSONObject.NULL;
        if (upgrade != null) {
            upgradeJson = new JSONObject()
                .put(XzStringsB.decode(stringTable, 397, 7, 1671), upgrade.getOutcome().name())
                .put(LzmaStringsB.decode(stringTable, 404, 9, 2362), upgrade.getAttemptId())
                .put(AnalyticsStringDecoder.decode(stringTable, 413, 7, 1111), upgrade.getBuildId())
                .put(AnalyticsStringDecoder.decode(stringTable, 420, 15, 1148), stringOrNull(upgrade.getPreviousBuildId()))
                .put(CheckStringsA.decode(stringTable, 392, 5, 1883), errorToJson(upgrade.getError()));
        }
        root.put(DeliveryStringDecoder.decode(stringTable, 435, 17, 2319), upgradeJson);
        // The canonical JSON text is encoded as US-ASCII, and parseStatus reads those bytes back
        // as UTF-8.
        return SignedManifest.toCanonicalJson(root).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    static KernelUpdateStatus parseStatus(byte[] statusBytes) throws Exception {
        // Fields are then read with get, getString or readLong, which throw when a key is absent;
        // parseStatusSafely depends on that to reject incomplete documents.
        JSONObject root = new JSONObject(new String(statusBytes, java.nio.charset.StandardCharsets.UTF_8));
        long version = readLong(root, SimpleStringsC.decode(stringTable, 81, 7, 854));
        // Only versions 1 and 2 are accepted; 3, 0 or a non-integer version throws here.
        if (version != 1L && version != 2L) {
            throw new IllegalArgumentException(IndexStrings.decode(stringTable, 88, 35, 862));
        }
        // JSON null maps to a null error; any other value must be an object, or getJSONObject
        // throws.
        KernelUpdateError error = root.get(SystemStringDecoder.decode(stringTable, 123, 5, 964)) == JSONObject.NULL ? null : parseError(root.getJSONObject(SystemStringDecoder.decode(stringTable, 123, 5, 964)));
        // Only schema version 2 carries the last upgrade result.
        com.melneza.webkit.KernelUpgradeResult lastUpgradeResult = null;
        // For a version 1 document this key is never read, so lastUpgradeResult stays null even if
        // the key is present.
        if (version == 2L && root.get(RangeCoderStringsC.decode(stringTable, 128, 17, 2067)) != JSONObject.NULL) {
            JSONObject u = root.getJSONObject(RangeCoderStringsC.decode(stringTable, 128, 17, 2067));
            lastUpgradeResult = new com.melneza.webkit.KernelUpgradeResult(
                com.melneza.webkit.KernelUpgradeResult.Outcome.valueOf(u.getString(MaskedStringDecoder.decode(stringTable, 145, 7, 2493))),
                u.getString(SimpleStringsC.decode(stringTable, 152, 9, 3213)),
                u.getString(DeliveryStringDecoder.decode(stringTable, 161, 7, 2512)),
                getOptionalString(u, SimpleStringsA.decode(stringTable, 168, 15, 430)),
                u.get(SystemStringDecoder.decode(stringTable, 123, 5, 964)) == JSONObject.NULL
                    ? null : parseError(u.getJSONObject(SystemStringDecoder.decode(stringTable, 123, 5, 964))));
        }
        return new KernelUpdateStatus(
                KernelUpdateStatus.Stage.valueOf(root.getString(CommonStringsA.decode(stringTable, 183, 5, 861))),
                readLong(root, StringDecoder.decode(stringTable, 188, 8, 2323)),
                getOptionalString(root, IndexStrings.decode(stringTable, 196, 11, 1847)),
                getOptionalString(root, SimpleStringsA.decode(stringTable, 207, 16, 2706)),
                getOptionalString(root, RangeCoderStringsA.decode(stringTable, 223, 13, 1564)),
                readLong(root, SimpleStringsA.decode(stringTable, 236, 15, 1769)),
                readLong(root, LzStringsA.decode(stringTable, 251, 10, 1348)),
                error,
                lastUpgradeResult);
    }

    /**
     * Accepts only Integer or Long values, so 12 yields 12L, while 12.5 or the string "12" throws.
     */
    private static long readLong(JSONObject root, String key) throws Exception {
        Object value = root.get(key);
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        throw new IllegalArgumentException(AnalyticsStringDecoder.decode(stringTable, 0, 24, 2029));
    }

    /**
     * org.json's isNull is true both for a missing key and for JSON null, so either case yields
     * null here.
     */
    private static String getOptionalString(JSONObject root, String name) throws Exception {
        return root.isNull(name) ? null : root.getString(name);
    }

    /**
     * org.json's put removes the key when given a Java null, so JSONObject.NULL is used to keep
     * the key present.
     */
    private static Object stringOrNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    static Object errorToJson(KernelUpdateError error) throws Exception {
        // The error is written as its three enum constants by name plus the diagnostic message; a
        // null error becomes JSON null.
        return error == null ? JSONObject.NULL : new JSONObject()
                .put(SimpleStringsA.decode(stringTable, 261, 4, 3012), error.getCode().name())
                .put(SimpleStringsB.decode(stringTable, 265, 11, 1040), error.getFailedStage().name())
                .put(CheckStringsB.decode(stringTable, 276, 14, 2445), error.getRecoveryAction().name())
                .put(RangeCoderStringsC.decode(stringTable, 290, 17, 2074), error.getDiagnosticMessage());
    }

    /**
     * A null argument yields null, but parseStatus only calls this after it has already checked
     * for JSON null.
     */
    static KernelUpdateError parseError(JSONObject root) throws Exception {
        if (root == null) {
            return null;
        }
        // Each enum is rebuilt by name with valueOf, so a name unknown to the current enum throws,
        // and getString throws on a missing key.
        return new KernelUpdateError(
                KernelUpdateError.Code.valueOf(root.getString(SystemStringDecoder.decode(stringTable, 24, 4, 3118))),
                KernelUpdateStatus.Stage.valueOf(root.getString(AnalyticsStringDecoder.decode(stringTable, 28, 11, 2781))),
                KernelUpdateError.RecoveryAction.valueOf(root.getString(XzStringsC.decode(stringTable, 39, 14, 2050))),
                root.getString(LzmaStringsB.decode(stringTable, 53, 17, 1398)));
    }

    /**
     * Shared data that every decode call in this class reads, each call with its own numeric
     * arguments; the key names, file names and log text used above all come from these calls.
     */
    private static final short[] stringTable = {
        1956, 1923, 1947, 1932, 1921, 1924, 1929, 1997, 1950, 1923, 1932, 1949, 1950, 1925, 1922, 1945, 1997, 1924, 1923, 1945, 1928, 1930, 1928, 1951, 3149, 3137, 3146, 3147, 2747, 2748, 2740, 2737, 2744, 2745, 2702, 2729, 2748, 2746, 2744, 2160, 2151,
        2145, 2157, 2164, 2151, 2160, 2171, 2115, 2145, 2166, 2155, 2157, 2156, 1298, 1311, 1303, 1297, 1304, 1305, 1285, 1282, 1311, 1301, 1339, 1299, 1285, 1285, 1303, 1297, 1299, 2092, 2091, 2110, 2091, 2090, 2092, 2161, 2101, 2092, 2096, 2097, 800, 819,
        804, 805, 831, 825, 824, 779, 816, 813, 811, 814, 814, 817, 812, 810, 827, 826, 894, 811, 814, 826, 831, 810, 827, 894, 813, 816, 831, 814, 813, 822, 817, 810, 894, 808, 827, 812, 813, 823, 817, 816, 929, 950, 950, 939, 950, 2175, 2162, 2144, 2151,
        2118, 2147, 2164, 2145, 2162, 2167, 2166, 2113, 2166, 2144, 2150, 2175, 2151, 2514, 2504, 2505, 2526, 2514, 2512, 2520, 3308, 3321, 3321, 3304, 3296, 3325, 3321, 3268, 3305, 2482, 2469, 2489, 2492, 2484, 2457, 2484, 478, 476, 459, 472, 455, 449, 475, 477, 492, 475,
        455, 450, 458, 487, 458, 814, 809, 828, 826, 824, 2401, 2422, 2405, 2426, 2400, 2426, 2428, 2429, 1880, 1863, 1874, 1861, 1878, 1859, 1886, 1880, 1881, 1918, 1875, 2811, 2812, 2785, 2790, 2803, 2814, 2814, 2807, 2806, 2768, 2791, 2811, 2814, 2806, 2779, 2806, 1640, 1661,
        1646, 1659, 1657, 1640, 1630, 1641, 1653, 1648, 1656, 1621, 1656, 1677, 1670, 1694, 1671, 1669, 1670, 1672, 1677, 1676, 1677, 1707, 1680, 1693, 1676, 1690, 1328, 1323, 1328, 1317, 1320, 1286, 1341, 1328, 1313, 1335, 2983, 2987, 2976, 2977, 1142, 1137, 1145, 1148, 1141, 1140,
        1091, 1124, 1137, 1143, 1141, 2559, 2536, 2542, 2530, 2555, 2536, 2559, 2548, 2508, 2542, 2553, 2532, 2530, 2531, 2174, 2163, 2171, 2173, 2164, 2165, 2153, 2158, 2163, 2169, 2135, 2175, 2153, 2153, 2171, 2173, 2175, 3280, 3267, 3284, 3285, 3279, 3273, 3272, 1877, 1874,
        1863, 1857, 1859, 2210, 2229, 2214, 2233, 2211, 2233, 2239, 2238, 1264, 1263, 1274, 1261, 1278, 1259, 1270, 1264, 1265, 1238, 1275, 738, 741, 760, 767, 746, 743, 743, 750, 751, 713, 766, 738, 743, 751, 706, 751, 1964, 1977, 1962, 1983, 1981, 1964,
        1946, 1965, 1969, 1972, 1980, 1937, 1980, 1784, 1779, 1771, 1778, 1776, 1779, 1789, 1784, 1785, 1784, 1758, 1765, 1768, 1785, 1775, 1212, 1191, 1212, 1193, 1188, 1162, 1201, 1212, 1197, 1211, 1854, 1833, 1833, 1844, 1833, 1768, 1778, 1779, 1764, 1768, 1770,
        1762, 2395, 2382, 2382, 2399, 2391, 2378, 2382, 2419, 2398, 1077, 1058, 1086, 1083, 1075, 1054, 1075, 1036, 1038, 1049, 1034, 1045, 1043, 1033, 1039, 1086, 1033, 1045, 1040, 1048, 1077, 1048, 2403, 2414, 2428, 2427, 2394, 2431, 2408, 2429, 2414, 2411, 2410, 2397,
        2410, 2428, 2426, 2403, 2427, 1448, 1426, 1411, 1467, 1429, 1410, 1438, 1429, 1436, 1520, 1502, 1495, 1494, 1483, 1488, 1495, 1502, 1433, 1492, 1496, 1493, 1503, 1494, 1483, 1492, 1500, 1501, 1433, 1490, 1500, 1483, 1495, 1500, 1493, 1433, 1484, 1481, 1501, 1496,
        1485, 1500, 1433, 1481, 1483, 1494, 1502, 1483, 1500, 1482, 1482, 1410, 1433, 1493, 1488, 1503, 1500, 1498, 1472, 1498, 1493, 1500, 1433, 1482, 1485, 1496, 1485, 1500, 1433, 1488, 1482, 1433, 1484, 1495, 1498, 1489, 1496, 1495, 1502, 1500, 1501, 308, 307, 294,
        307, 306, 308, 361, 301, 308, 296, 297, 2327, 2320, 2309, 2320, 2321, 2327, 2378, 2318, 2327, 2315, 2314, 2378, 2310, 2309, 2319, 2574, 2569, 2588, 2569, 2568, 2574, 2643, 2577, 2578, 2590, 2582, 781, 778, 799, 778, 779, 781,
        848, 786, 785, 797, 789
    };
}
