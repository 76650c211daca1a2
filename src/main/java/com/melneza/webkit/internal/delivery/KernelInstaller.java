/*
 * Installs signed kernel packages from zip bundles into a private no-backup directory and reports
 * which kernel the stored delivery state names as current. An install passes through a readiness
 * check and an Android 10 minimum, then either ModuleInstaller for apex bundles or
 * extractAndInstall. extractAndInstall verifies the zip's manifest, signature and exact file set,
 * extracts into a uniquely named temp directory with size and digest checks, and has commitInstall
 * move that directory into place and update DeliveryState. Every load-change-write of
 * DeliveryState runs inside one withDeliveryLock call, which pairs the shared ReentrantLock with a
 * file lock. Most path helpers refuse any path whose absolute and canonical forms differ.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.KernelUpgradeResult;
import com.melneza.webkit.internal.SecurityChecks;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.chromium.ChromiumKeyTable;
import com.melneza.webkit.internal.chromium.ChromiumStrings;
import com.melneza.webkit.internal.system.MessageDecoder;
import com.melneza.webkit.internal.system.SystemStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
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
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsB;
import org.tukaani.xz.simple.SimpleStringsC;

/**
 * Installs signed kernel packages and resolves the currently installed kernel.
 */
public final class KernelInstaller {
    /**
     * Text table read only through the decode(STRINGS, start, length, n) calls; each call takes a
     * slice by start index and length, so (0, 43) covers indices 0 to 42 and (43, 56) begins right
     * after it. Inserting or removing values shifts every later slice.
     */
    private static final short[] STRINGS = {2038, 1997, 1986, 1985, 1999, 1990, 1923, 2007, 1996, 1923, 2001, 1990, 2000,
            1990, 2001, 2005, 1990, 1923, 2006, 1997, 1994, 2002, 2006, 1990, 1923, 1994, 1997, 2000, 2007, 1986, 1999,
            1999, 1986, 2007, 1994, 1996, 1997, 1923, 1996, 2004, 1997, 1990, 2001, 850, 840, 857, 810, 865, 879, 888,
            868, 879, 870, 810, 867, 868, 889, 894, 875, 870, 870, 875, 894, 867, 869, 868, 810, 888, 879, 891, 895,
            867, 888, 879, 889, 810, 843, 868, 878, 888, 869, 867, 878, 810, 843, 858, 835, 810, 824, 819, 810, 869,
            888, 810, 868, 879, 893, 879, 888, 701, 696, 685, 696, 666, 694, 692, 681, 696, 685, 688, 699, 688, 693,
            688, 685, 672, 3160, 3165, 3144, 3165, 3194, 3155, 3150, 3153, 3165, 3144, 3189, 3160, 2174, 2143, 2064,
            2140, 2143, 2131, 2129, 2140, 2064, 2139, 2133, 2114, 2142, 2133, 2140, 2064, 2137, 2115, 2064, 2137, 2142,
            2115, 2116, 2129, 2140, 2140, 2133, 2132, 1864, 1887, 1859, 1862, 1870, 1891, 1870, 1802, 1859, 1881, 1802,
            1859, 1863, 1863, 1887, 1886, 1867, 1864, 1862, 1871, 910, 909, 897, 899, 910, 975, 3132, 3131, 3104, 3133,
            3114, 3169, 3107, 3104, 3116, 3108, 1848, 1855, 1826, 1829, 1840, 1853, 1853, 1840, 1829, 1848, 1854, 1855,
            1838, 1844, 1831, 1848, 1845, 1844, 1855, 1842, 1844, 1838, 1826, 1829, 1854, 1827, 1840, 1846, 1844, 490,
            465, 478, 477, 467, 474, 415, 459, 464, 415, 476, 461, 474, 478, 459, 474, 415, 463, 461, 470, 457, 478,
            459, 474, 415, 475, 470, 461, 474, 476, 459, 464, 461, 454, 718, 748, 759, 744, 767, 746, 763, 702, 762,
            759, 748, 763, 765, 746, 753, 748, 743, 702, 765, 758, 767, 752, 761, 763, 762, 702, 762, 747, 748, 759,
            752, 761, 702, 765, 748, 763, 767, 746, 759, 753, 752, 1300, 1337, 1314, 1333, 1331, 1316, 1343, 1314, 1321,
            1392, 1331, 1343, 1342, 1316, 1329, 1337, 1342, 1315, 1392, 1329, 1392, 1340, 1337, 1342, 1339, 1265, 1247,
            1224, 1236, 1247, 1238, 1178, 1243, 1224, 1230, 1235, 1244, 1243, 1241, 1230, 1178, 1226, 1243, 1230, 1234,
            1173, 1225, 1235, 1216, 1247, 1178, 1239, 1235, 1225, 1239, 1243, 1230, 1241, 1234, 1152, 1178, 749, 713,
            723, 723, 713, 718, 711, 640, 715, 709, 722, 718, 709, 716, 640, 705, 722, 724, 713, 710, 705, 707, 724,
            666, 640, 2956, 3001, 2978, 2976, 2980, 2990, 3053, 3006, 3001, 2988, 3001, 2984, 3053, 2990, 2978, 2976,
            2976, 2980, 3001, 3053, 2985, 2980, 2985, 3053, 2979, 2978, 3001, 3053, 3005, 2984, 3007, 3006, 2980, 3006,
            3001, 2237, 2184, 2195, 2193, 2197, 2207, 2268, 2191, 2184, 2205, 2184, 2201, 2268, 2188, 2205, 2184, 2196,
            2268, 2207, 2195, 2194, 2184, 2205, 2197, 2194, 2191, 2268, 2205, 2268, 2192, 2197, 2194, 2199, 1519, 1524,
            1533, 1425, 1422, 1417, 1418, 1377, 1359, 1368, 1348, 1359, 1350, 1290, 1356, 1347, 1350, 1359, 1290, 1359,
            1362, 1353, 1359, 1359, 1358, 1369, 1290, 1369, 1347, 1357, 1348, 1359, 1358, 1290, 1369, 1347, 1360, 1359,
            1207, 1177, 1166, 1170, 1177, 1168, 1244, 1172, 1181, 1167, 1172, 1244, 1169, 1173, 1167, 1169, 1181, 1160,
            1183, 1172, 1204, 1199, 1190, 1226, 1237, 1234, 1233, 3285, 3323, 3308, 3312, 3323, 3314, 3262, 3323, 3312,
            3306, 3308, 3303, 3262, 3323, 3302, 3325, 3323, 3323, 3322, 3309, 3262, 3309, 3319, 3321, 3312, 3323, 3322,
            3262, 3309, 3319, 3300, 3323, 2479, 2433, 2454, 2442, 2433, 2440, 2500, 2444, 2437, 2455, 2444, 2500, 2441,
            2445, 2455, 2441, 2437, 2448, 2439, 2444, 915, 936, 935, 932, 938, 931, 998, 946, 937, 998, 939, 935, 948,
            941, 998, 941, 931, 948, 936, 931, 938, 998, 928, 943, 938, 931, 998, 948, 931, 935, 930, 1003, 937, 936,
            938, 959, 1432, 1492, 1495, 1501, 2671, 2627, 2625, 2625, 2629, 2648, 2648, 2633, 2632, 2572, 2655, 2626,
            2637, 2652, 2655, 2628, 2627, 2648, 2572, 2649, 2626, 2637, 2650, 2637, 2629, 2624, 2637, 2638, 2624, 2633,
            841, 892, 871, 869, 865, 875, 808, 891, 870, 873, 888, 891, 864, 871, 892, 808, 875, 871, 870, 892, 873,
            865, 870, 891, 808, 873, 808, 868, 865, 870, 867, 1151, 1112, 1094, 1091, 1090, 1046, 1107, 1102, 1109,
            1107, 1107, 1106, 1093, 1046, 1093, 1119, 1105, 1112, 1107, 1106, 1046, 1114, 1119, 1115, 1119, 1090, 1626,
            1662, 1636, 1636, 1662, 1657, 1648, 1592, 1656, 1633, 1650, 1637, 1636, 1662, 1645, 1650, 1651, 1591, 1482,
            1478, 1481, 1486, 1473, 1474, 1492, 1491, 1417, 1485, 1492, 1480, 1481, 2220, 2208, 2223, 2216, 2215, 2212,
            2226, 2229, 2287, 2226, 2216, 2214, 2923, 2919, 2920, 2927, 2912, 2915, 2933, 2930, 2856, 2933, 2927, 2913,
            1137, 1149, 1138, 1141, 1146, 1145, 1135, 1128, 1074, 1142, 1135, 1139, 1138, 451, 452, 465, 471, 469, 413,
            1066, 846, 884, 890, 883, 888, 889, 829, 886, 888, 879, 883, 888, 881, 829, 884, 889, 888, 883, 873, 884,
            873, 868, 829, 889, 884, 891, 891, 888, 879, 878, 829, 891, 879, 882, 880, 829, 873, 885, 888, 829, 879,
            888, 876, 872, 888, 878, 873, 888, 889, 829, 877, 882, 881, 884, 894, 868, 829, 873, 892, 879, 890, 888,
            873, 1321, 1298, 1296, 1301, 1295, 1288, 1305, 1304, 1372, 1303, 1305, 1294, 1298, 1305, 1296, 1372, 1305,
            1298, 1288, 1294, 1285, 552, 518, 529, 525, 518, 527, 579, 518, 525, 535, 529, 538, 579, 528, 522, 537, 518,
            579, 526, 522, 528, 526, 514, 535, 512, 523, 2573, 2586, 2566, 2563, 2571, 2598, 2571, 2639, 2566, 2588,
            2639, 2566, 2562, 2562, 2586, 2587, 2574, 2573, 2563, 2570, 421, 418, 447, 440, 429, 416, 416, 429, 440,
            421, 419, 418, 435, 447, 425, 418, 424, 435, 447, 431, 420, 425, 424, 441, 416, 421, 418, 427, 2479, 2443,
            2449, 2449, 2443, 2444, 2437, 2498, 2441, 2439, 2448, 2444, 2439, 2446, 2498, 2439, 2444, 2454, 2448, 2459,
            539, 544, 559, 556, 546, 555, 622, 570, 545, 622, 547, 559, 572, 549, 622, 549, 555, 572, 544, 555, 546,
            622, 552, 551, 546, 555, 622, 572, 555, 559, 554, 611, 545, 544, 546, 567, 2157, 2145, 2158, 2153, 2150,
            2149, 2163, 2164, 2094, 2154, 2163, 2159, 2158, 3008, 3020, 3011, 3012, 3019, 3016, 3038, 3033, 2947, 3038,
            3012, 3018, 1494, 1484, 1501, 2017, 2031, 2040, 2020, 2031, 2022, 2041, 2838, 2872, 2863, 2867, 2872, 2865,
            2941, 2863, 2866, 2866, 2857, 2941, 2878, 2866, 2867, 2857, 2876, 2868, 2867, 2862, 2941, 2876, 2941, 2865,
            2868, 2867, 2870, 418, 396, 411, 391, 396, 389, 457, 409, 392, 411, 396, 391, 413, 457, 394, 390, 391, 413,
            392, 384, 391, 410, 457, 392, 457, 389, 384, 391, 386, 2115, 2132, 2120, 2125, 2117, 2152, 2117, 2345, 2311,
            2320, 2316, 2311, 2318, 2370, 2321, 2326, 2307, 2326, 2311, 2370, 2322, 2307, 2320, 2311, 2316, 2326, 2370,
            2315, 2321, 2370, 2316, 2317, 2326, 2370, 2307, 2370, 2310, 2315, 2320, 2311, 2305, 2326, 2317, 2320, 2331,
            1687, 1708, 1699, 1696, 1710, 1703, 1762, 1718, 1709, 1762, 1713, 1723, 1708, 1697, 1762, 1705, 1703, 1712,
            1708, 1703, 1710, 1762, 1713, 1718, 1699, 1718, 1703, 1762, 1702, 1707, 1712, 1703, 1697, 1718, 1709, 1712,
            1723};

    /**
     * Process-wide lock handed to FileLockGuard.withFileLock together with the file-lock name, so
     * threads of this process serialize on it; being reentrant, the thread holding it can take it
     * again.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private KernelInstaller() {
    }

    /**
     * Tags a message with HASH_MISMATCH; used for size and digest disagreements in verifyEntries,
     * verifyStream, extractEntry and the zip size check.
     */
    private static DeliveryFailure hashMismatch(String message) {
        return new DeliveryFailure(InitializationFailure.HASH_MISMATCH, message);
    }

    /**
     * Takes the exclusive handle for a temporary extraction directory and creates that directory.
     */
    private static KernelPackage prepareTempDir(Context context, String tempName, File tempDir, File rootDir)
            throws Exception {
        DeliveryStore.load(context, rootDir);
        // tryAcquire gives null when the handle for this name cannot be taken now, which is turned
        // into an IOException instead of waiting.
        KernelPackage handle = KernelPackage.tryAcquire(rootDir, tempName);
        if (handle == null) {
            throw new IOException(ChromiumStrings.decode(STRINGS, 0, 43, 1955));
        }
        // createDirectory fails if the path already exists, so an existing directory is never
        // reused; on any failure the handle is closed before rethrowing, because the caller
        // receives the handle only on success.
        try {
            Files.createDirectory(tempDir.toPath());
            return handle;
        } catch (Exception e) {
            handle.close();
            throw e;
        }
    }

    /**
     * SecurityChecks readiness is checked first, then an SDK below Q fails with
     * UNSUPPORTED_ANDROID_VERSION before the bundle is touched. Apex bundles go to ModuleInstaller
     * with a KernelInstallerFileOpener carrying the same arguments; anything else goes to zip
     * extraction.
     */
    static InstallResult installWithTask(Context context, File bundleFile, String expectedPackage, String source,
            Runnable extractionGate, DeliveryManager.DeliveryTask task) throws Exception {
        checkInitialized();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new DeliveryFailure(InitializationFailure.UNSUPPORTED_ANDROID_VERSION,
                    RangeCoderStringsA.decode(STRINGS, 43, 56, 778));
        }
        if (DirectoryGuard.isApex(bundleFile)) {
            return ModuleInstaller.loadWithLock(context, bundleFile,
                    new KernelInstallerFileOpener(context, expectedPackage, source, extractionGate, task));
        }
        return extractAndInstall(context, bundleFile, expectedPackage, source, extractionGate, task);
    }

    /**
     * Under the delivery lock, finds the current kernel's directory (KERNEL_NOT_INSTALLED when
     * none is recorded) and acquires a package handle named after it. The caller receives both in
     * a PendingInstall and is responsible for closing the handle.
     */
    static PendingInstall acquireCurrentKernel(Context context) throws Exception {
        checkInitialized();
        return withDeliveryLock(context, dir -> {
            DeliveryState state = DeliveryStore.load(context, dir);
            File kernelDir = currentKernelDir(dir, state);
            return new PendingInstall(kernelDir, KernelPackage.acquire(dir, kernelDir.getName()));
        });
    }

    /**
     * validateConfig runs first and can throw before anything is built. The manifest's optional
     * extras object supplies the hash: when the object is absent the hash is null, but when it is
     * present getString throws JSONException if the hash field is missing.
     */
    static LoadOutcome buildOutcome(DeliveryState state, SignedManifest manifest, boolean strict, boolean installed,
            InitializationFailure failure, String message) throws Exception {
        DeliveryStore.validateConfig(state, manifest, strict);
        JSONObject extras = manifest.manifest.optJSONObject(CommonStringsB.decode(STRINGS, 99, 17, 729));
        String hash;
        if (extras == null) {
            hash = null;
        } else {
            hash = extras.getString(SystemStrings.decode(STRINGS, 116, 12, 3132));
        }
        return new LoadOutcome(state.currentKernel, state.pendingKernel, hash, manifest.revision, installed,
                failure, message, KernelDelivery.upgradeResult(state));
    }

    /**
     * The recorded name is resolved under rootDir through DeliveryStore.resolveChild rather than
     * joined directly.
     */
    private static File currentKernelDir(File rootDir, DeliveryState state) throws Exception {
        String currentKernel = state.currentKernel;
        if (currentKernel == null) {
            throw new DeliveryFailure(InitializationFailure.KERNEL_NOT_INSTALLED,
                    RangeCoderStringsD.decode(STRINGS, 128, 28, 2096));
        }
        return DeliveryStore.resolveChild(rootDir, currentKernel);
    }

    /**
     * Moves the extracted package into place (or checks the one already there) and records it as installed.
     * Returns true only when a new kernel directory was created and activated.
     */
    static Boolean commitInstall(File installedDir, SignedManifest manifest, File tempDir, Context context,
            File rootDir, String source, DeliveryManager.DeliveryTask task) throws Exception {
        // Taken before the move, so the return value can tell a newly created directory from one
        // that was already there.
        boolean existed = installedDir.exists();
        if (existed) {
            // An existing directory is accepted only if its verified manifest payload is
            // byte-identical to the new one; otherwise nothing is moved or recorded.
            if (!Arrays.equals(readVerifiedManifest(installedDir).payload, manifest.payload)) {
                throw new SecurityException(SystemStrings.decode(STRINGS, 156, 20, 1834));
            }
        } else {
            // ATOMIC_MOVE either renames in one step or throws, never copying; in
            // extractAndInstall both directories lie directly under the same install root.
            Files.move(tempDir.toPath(), installedDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        DeliveryState state = DeliveryStore.load(context, rootDir);
        String installSource;
        // Without a source, the label is a fixed prefix plus the first 24 characters of the
        // payload's hex digest; substring throws if that digest string is shorter than 24.
        if (source == null) {
            installSource = LzStringsA.decode(STRINGS, 176, 6, 994)
                    + SignedManifest.digestHex(manifest.payload).substring(0, 24);
        } else {
            installSource = source;
        }
        // The kernel being replaced is taken from pendingKernel, else the last kernel record's
        // name, else currentKernel, and is passed to notifyKernelChange as the previous one.
        String previous = state.pendingKernel;
        if (previous == null) {
            DeliveryState.KernelRecord lastKernel = state.lastKernel;
            if (lastKernel != null) {
                previous = lastKernel.name;
            } else {
                previous = state.currentKernel;
            }
        }
        // SystemClock.elapsedRealtime counts milliseconds since boot, including deep sleep, so the
        // stored time does not follow wall-clock changes.
        boolean accepted = state.recordInstall(manifest.name, installSource, DeliveryStore.getSettingsVersion(context),
                SystemClock.elapsedRealtime());
        // Runs before the single writeBundle below, so an updated taskState or a raised
        // taskFailures count is saved together with the install record.
        notifyKernelChange(state, previous, manifest.name, accepted, task);
        boolean activated = state.activate(manifest.name);
        // A kernel that fails activation is added to rejectedKernels, and the state is still
        // written out.
        if (!activated) {
            state.rejectedKernels.add(manifest.name);
        }
        DeliveryStore.writeBundle(rootDir, state);
        // Non-short-circuit AND of two booleans: existed=false with activated=true gives true;
        // existed=true gives false even when activation succeeds.
        return !existed & activated;
    }

    /**
     * Every state read or write in this class goes through here: the shared lock, a directory
     * provider built from the context and a fixed lock name are handed to withFileLock, which
     * passes the root directory to the loader.
     */
    static <T> T withDeliveryLock(Context context, FileLoader<T> loader) throws Exception {
        // The root directory is resolved inside withFileLock, after the lock is taken.
        return FileLockGuard.withFileLock(lock, new KernelInstallerDirectoryProvider(context),
                SimpleStringsA.decode(STRINGS, 182, 10, 3151), loader::load);
    }

    /**
     * Public entry point: any package name is accepted, the gate does nothing, and the null source
     * makes installPackage build a DeliveryTask; returns the installed manifest's name.
     */
    public static String install(Context context, File bundleFile) throws Exception {
        return installExpecting(context, bundleFile, null);
    }

    /**
     * A null expectedPackage skips the package-name check in extractAndInstall.
     */
    static String installExpecting(Context context, File bundleFile, String expectedPackage) throws Exception {
        return installWithGate(context, bundleFile, expectedPackage, () -> {
        });
    }

    /**
     * The gate runs after all files are extracted and before the commit; a gate that throws aborts
     * the install, and the temp directory is then deleted.
     */
    static String installWithGate(Context context, File bundleFile, String expectedPackage, Runnable extractionGate)
            throws Exception {
        return installAndGetName(context, bundleFile, expectedPackage, null, extractionGate);
    }

    static String installAndGetName(Context context, File bundleFile, String expectedPackage, String source,
            Runnable extractionGate) throws Exception {
        return installPackage(context, bundleFile, expectedPackage, source, extractionGate).name;
    }

    /**
     * Unlike recordManifest, this also stores the manifest as JSON in state.manifestJson and
     * writes the bundle; resolveOutcome later reads a field of that JSON to pick which kernel
     * directory to describe.
     */
    static void storeManifest(Context context, SignedManifest manifest) throws Exception {
        checkInitialized();
        withDeliveryLock(context, dir -> {
            DeliveryState state = DeliveryStore.load(context, dir);
            DeliveryStore.applyUpdate(context, state, manifest);
            state.manifestJson = DeliveryManifest.toJson(manifest);
            DeliveryStore.writeBundle(dir, state);
            return null;
        });
    }

    /**
     * Skipped when there is no task, the install was not accepted, or the kernel did not change. A
     * null previous counts as a change because equals(null) is false; current must be non-null.
     */
    static void notifyKernelChange(DeliveryState state, String previous, String current, boolean accepted,
            DeliveryManager.DeliveryTask task) {
        if (task == null || !accepted || current.equals(previous)) {
            return;
        }
        // On any Exception or LinkageError, taskState keeps its old value, taskFailures goes up by
        // one, and the install continues.
        try {
            state.taskState = task.buildPayload(current, previous, state.taskState);
        } catch (Exception | LinkageError e) {
            state.taskFailures += 1L;
            DeliveryManager.logWarning(LzmaStringsA.decode(STRINGS, 192, 29, 1905));
        }
    }

    /**
     * The canonical check runs before and after creation. mkdirs can return false when another
     * thread created the directory first, which the second isDirectory accepts; the final check
     * refuses a path that is no longer a plain, non-symlinked directory.
     */
    static void ensureDirectory(File dir) throws IOException {
        if (!dir.getAbsoluteFile().equals(dir.getCanonicalFile())) {
            throw new IOException(SystemStrings.decode(STRINGS, 296, 25, 1360));
        }
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException(AnalyticsStringsA.decode(STRINGS, 221, 34, 447));
        }
        if (!dir.getAbsoluteFile().equals(dir.getCanonicalFile()) || !dir.isDirectory()) {
            throw new IOException(XzStringsB.decode(STRINGS, 255, 41, 670));
        }
    }

    /**
     * Each manifest entry must be a regular file at a non-symlinked path with exactly the recorded
     * length before its contents are hashed; a length mismatch fails without reading the file.
     */
    static void verifyEntries(File dir, SignedManifest manifest) throws Exception {
        for (SignedManifest.FileEntry entry : manifest.entries.values()) {
            File file = new File(dir, entry.path);
            if (!file.isFile()) {
                throw new FileNotFoundException(CommonStringsB.decode(STRINGS, 357, 25, 672) + entry.path);
            }
            if (!file.getAbsoluteFile().equals(file.getCanonicalFile()) || file.length() != entry.size) {
                throw hashMismatch(RangeCoderStringsD.decode(STRINGS, 321, 36, 1210) + entry.path);
            }
            try (InputStream stream = new FileInputStream(file)) {
                verifyStream(stream, entry);
            }
        }
    }

    /**
     * AtomicFile writes the new content beside the target and replaces it only at finishWrite; the
     * data is fsynced first, and failWrite drops the partial write before the error is rethrown.
     */
    static void writeAtomically(File file, byte[] content) throws IOException {
        if (!file.getAbsoluteFile().equals(file.getCanonicalFile())) {
            throw new IOException(RangeCoderStringsC.decode(STRINGS, 417, 33, 2300));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(content);
            out.getFD().sync();
            atomicFile.finishWrite(out);
        } catch (IOException | RuntimeException e) {
            atomicFile.failWrite(out);
            throw e;
        }
        // read the file back to confirm the write landed
        if (!Arrays.equals(content, readAtomicFile(file, content.length))) {
            throw new IOException(CommonStringsA.decode(STRINGS, 382, 35, 3021));
        }
        // Syncing the parent directory makes the replaced directory entry itself durable, not only
        // the file data.
        syncDirectory(file.getParentFile());
    }

    /**
     * Reads 64 KiB at a time and fails as soon as the running total passes entry.size, so an
     * oversized stream is never read to the end; e.g. size 100 with a first read of 65536 bytes
     * fails at once. At the end the length must match exactly and the hex digest must equal
     * entry.hash under case-sensitive String.equals.
     */
    static void verifyStream(InputStream stream, SignedManifest.FileEntry entry) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(SimpleStringsC.decode(STRINGS, 450, 7, 1468));
        byte[] buffer = new byte[65536];
        long total = 0L;
        int read;
        while ((read = stream.read(buffer)) != -1) {
            total += read;
            if (total > entry.size) {
                throw hashMismatch(CheckStringsA.decode(STRINGS, 457, 31, 1322));
            }
            digest.update(buffer, 0, read);
        }
        if (total != entry.size || !SignedManifest.toHex(digest.digest()).equals(entry.hash)) {
            throw hashMismatch(RangeCoderStringsC.decode(STRINGS, 488, 20, 1276));
        }
    }

    /**
     * Writes the entry while hashing it, with the same size limit and final checks as
     * verifyStream, then fsyncs before the stream closes. A failed entry leaves a partial file in
     * the temp directory, which extractAndInstall deletes.
     */
    private static void extractEntry(InputStream stream, File target, SignedManifest.FileEntry entry)
            throws Exception {
        Files.createDirectories(target.getParentFile().toPath());
        MessageDigest digest = MessageDigest.getInstance(XzStringsB.decode(STRINGS, 508, 7, 1255));
        try (FileOutputStream out = new FileOutputStream(target)) {
            // setReadOnly runs after the stream is opened; the open descriptor stays writable, so
            // the file ends up read-only without blocking this write.
            if (!target.setReadOnly()) {
                throw new IOException(LzmaStringsA.decode(STRINGS, 567, 36, 966));
            }
            byte[] buffer = new byte[65536];
            long total = 0L;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                if (total > entry.size) {
                    throw hashMismatch(ExtraKeyDecoder.decode(STRINGS, 515, 32, 3230));
                }
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
            if (total != entry.size || !SignedManifest.toHex(digest.digest()).equals(entry.hash)) {
                throw hashMismatch(IndexStrings.decode(STRINGS, 547, 20, 2532));
            }
            out.getFD().sync();
        }
    }

    /**
     * Reads the file, preferring its backup copy when one exists.
     */
    static byte[] readWithBackup(File file, int maxSize) throws IOException {
        // The backup path is the file's path plus a fixed suffix, and both paths must pass the
        // canonical check. A backup that exists is read even when the main file is also present.
        File backup = new File(file.getPath() + ChromiumKeyTable.decode(STRINGS, 603, 4, 1462));
        if (!file.getAbsoluteFile().equals(file.getCanonicalFile())
                || !backup.getAbsoluteFile().equals(backup.getCanonicalFile())) {
            throw new IOException(RangeCoderStringsD.decode(STRINGS, 637, 31, 776));
        }
        File source = backup.exists() ? backup : file;
        if (!source.isFile()) {
            throw new FileNotFoundException(DeliveryStrings.decode(STRINGS, 607, 30, 2604));
        }
        return readFile(source, maxSize);
    }

    /**
     * Caps the total at maxSize bytes; the long cast keeps the sum from overflowing. Example with
     * maxSize 1024: 1000 bytes held plus a 100-byte read gives 1100, which throws. Exactly maxSize
     * bytes is allowed, and an empty stream yields an empty array.
     */
    static byte[] readLimited(InputStream stream, int maxSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            if ((long) out.size() + read > maxSize) {
                throw new IOException(CheckStringsB.decode(STRINGS, 668, 26, 1078));
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static byte[] readZipEntry(ZipFile zip, String name, int maxSize) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // getSize returns -1 when the size is unknown, so an entry must exist and declare a size
        // within maxSize; readLimited still enforces the limit on the bytes actually read.
        if (entry == null || entry.getSize() < 0L || entry.getSize() > maxSize) {
            throw new IOException(RangeCoderStringsB.decode(STRINGS, 694, 18, 1559) + name);
        }
        try (InputStream stream = zip.getInputStream(entry)) {
            return readLimited(stream, maxSize);
        }
    }

    /**
     * Used where an already installed directory's contents are relied on: commitInstall,
     * extractAndInstall and resolveOutcome.
     */
    static SignedManifest readVerifiedManifest(File dir) throws Exception {
        // Uses SignedManifest.load, unlike readManifest, which calls parseSigned. The payload is
        // limited to 64 KiB and the signature to 1 KiB.
        byte[] payload = readFile(new File(dir, XzStringsB.decode(STRINGS, 712, 13, 1447)), SignedManifest.MAX_PAYLOAD_SIZE);
        byte[] signature = readFile(new File(dir, XzStringsC.decode(STRINGS, 725, 12, 2241)), 1024);
        return SignedManifest.load(payload, signature);
    }

    /**
     * A DeliveryTask is built only when no source is given; with an explicit source the task is
     * null, so there is no callback and taskState is left alone.
     */
    static InstallResult installPackage(Context context, File bundleFile, String expectedPackage, String source,
            Runnable extractionGate) throws Exception {
        DeliveryManager.DeliveryTask task;
        if (source == null) {
            task = DeliveryManager.buildTask(context);
        } else {
            task = null;
        }
        return installWithTask(context, bundleFile, expectedPackage, source, extractionGate, task);
    }

    static InstallResult extractAndInstall(Context context, File bundleFile, String expectedPackage,
            String source, Runnable extractionGate, DeliveryManager.DeliveryTask task) throws Exception {
        String signatureName = LzmaStringsA.decode(STRINGS, 737, 12, 2822);
        String manifestName = CheckStringsB.decode(STRINGS, 749, 13, 1052);
        // The bundle is checked before any directory or handle is created.
        BundleValidator.validate(bundleFile);
        File kernelRootDir = getInstallRoot(context);
        // A random UUID per attempt keeps concurrent installs from sharing a temp directory.
        String tempName = AnalyticsStrings.decode(STRINGS, 762, 6, 432) + UUID.randomUUID();
        // The temp directory sits directly in the install root, next to the final kernel
        // directories, so commitInstall's atomic move stays within one directory.
        File tempDir = new File(kernelRootDir, IndexStrings.decode(STRINGS, 768, 1, 1028) + tempName);
        // The temp handle is taken under the delivery lock but kept until the finally block, after
        // the lock has been released.
        KernelPackage tempHandle = withDeliveryLock(context,
                dir -> prepareTempDir(context, tempName, tempDir, dir));
        try {
            try (ZipFile zip = new ZipFile(bundleFile)) {
                SignedManifest manifest = SignedManifest.load(readZipEntry(zip, manifestName, SignedManifest.MAX_PAYLOAD_SIZE),
                        readZipEntry(zip, signatureName, 1024));
                // The name check comes right after the signed manifest is loaded, before anything
                // is extracted.
                if (expectedPackage != null && !expectedPackage.equals(manifest.name)) {
                    throw new DeliveryFailure(InitializationFailure.KERNEL_INCOMPATIBLE,
                            DeltaStrings.decode(STRINGS, 769, 63, 797));
                }

                // the archive must contain exactly the listed files plus manifest and signature
                Set<String> expected = new HashSet<>(manifest.entries.keySet());
                expected.add(manifestName);
                expected.add(signatureName);
                Set<String> actual = new HashSet<>();
                Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    // add returns false for a name already seen, so duplicate zip entries fail
                    // here, as does any name the manifest does not list.
                    if (!actual.add(entry.getName()) || !expected.contains(entry.getName())) {
                        throw new SecurityException(CheckStringsA.decode(STRINGS, 832, 21, 1404));
                    }
                }
                // The loop above only rejects extras; this equality also catches a listed file or
                // the manifest or signature missing from the archive.
                if (!actual.equals(expected)) {
                    throw new SecurityException(AnalyticsStrings.decode(STRINGS, 927, 20, 2530));
                }

                for (SignedManifest.FileEntry fileEntry : manifest.entries.values()) {
                    ZipEntry zipEntry = zip.getEntry(fileEntry.path);
                    // The zip's declared size must match the manifest before extraction starts.
                    if (zipEntry.getSize() != fileEntry.size) {
                        throw hashMismatch(XzStringsC.decode(STRINGS, 853, 26, 611));
                    }
                    try (InputStream entryIn = zip.getInputStream(zipEntry)) {
                        extractEntry(entryIn, new File(tempDir, fileEntry.path), fileEntry);
                    }
                }
                // Copies of the manifest payload and signature are kept read-only in the package
                // directory so readVerifiedManifest can check it again later.
                writeReadOnly(new File(tempDir, manifestName), manifest.payload);
                writeReadOnly(new File(tempDir, signatureName), manifest.signature);
                // Runs outside every lock, after all files have been extracted and hashed.
                extractionGate.run();

                boolean replaced;
                // The per-name handle is held across the check and the commit, so two installs of
                // the same name do not overlap; the delivery lock is held only while it is
                // acquired.
                try (KernelPackage handle = withDeliveryLock(context,
                        dir -> KernelPackage.acquire(dir, manifest.name))) {
                    File installedDir = new File(kernelRootDir, manifest.name);
                    // An existing directory must have the same payload and all its files must
                    // still match before the commit; commitInstall compares the payload again
                    // inside the lock.
                    if (installedDir.exists()) {
                        SignedManifest installed = readVerifiedManifest(installedDir);
                        if (!Arrays.equals(installed.payload, manifest.payload)) {
                            throw new SecurityException(SimpleStringsB.decode(STRINGS, 879, 20, 2671));
                        }
                        verifyEntries(installedDir, installed);
                    }
                    // The commit, including the move and the state write, runs as a FileLoader
                    // under the delivery lock, and its Boolean result is cast back.
                    replaced = (Boolean) withDeliveryLock(context, new KernelInstallerFileLoader(installedDir, manifest,
                            tempDir, context, kernelRootDir, source, task));
                }
                // The callback runs after the package handle is released; RuntimeException and
                // LinkageError are only logged and do not fail an install that has already been
                // committed.
                if (task != null) {
                    try {
                        task.runCallback();
                    } catch (RuntimeException | LinkageError e) {
                        DeliveryManager.logWarning(ChromiumStrings.decode(STRINGS, 899, 28, 492));
                    }
                }
                return new InstallResult(manifest.name, replaced);
            }
        } finally {
            try {
                FileTreeUtils.deleteRecursively(kernelRootDir, tempDir);
            } finally {
                tempHandle.close();
            }
        }
    }

    /**
     * Turns any SecurityChecks failure other than NONE into a DeliveryFailure carrying the same
     * code and message.
     */
    static void checkInitialized() throws DeliveryFailure {
        InitializationFailure failure = SecurityChecks.failure();
        if (failure != InitializationFailure.NONE) {
            throw new DeliveryFailure(failure, SecurityChecks.failureMessage());
        }
    }

    /**
     * Applies the manifest update to the loaded state but neither stores the manifest JSON nor
     * calls writeBundle here.
     */
    static void recordManifest(Context context, SignedManifest manifest) throws Exception {
        checkInitialized();
        withDeliveryLock(context, dir -> {
            DeliveryState state = DeliveryStore.load(context, dir);
            DeliveryStore.applyUpdate(context, state, manifest);
            return null;
        });
    }

    /**
     * Like extractEntry, the file is opened before being marked read-only, then written and
     * fsynced before closing. An existing read-only file at this path cannot be reopened for
     * writing, so each call expects a fresh path, as in a new temp directory.
     */
    static void writeReadOnly(File file, byte[] content) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!file.setReadOnly()) {
                throw new IOException(AnalyticsStringsA.decode(STRINGS, 947, 36, 590));
            }
            out.write(content);
            out.getFD().sync();
        }
    }

    static byte[] readAtomicFile(File file, int maxSize) throws IOException {
        // Reading through AtomicFile restores a backup left by an interrupted AtomicFile write
        // before the data is read.
        try (InputStream stream = new AtomicFile(file).openRead()) {
            return readLimited(stream, maxSize);
        }
    }

    /**
     * Reads the same two files as readVerifiedManifest under the same size limits, but passes them
     * to SignedManifest.parseSigned; resolveOutcome uses it to build the reported details.
     */
    static SignedManifest readManifest(File dir) throws Exception {
        byte[] payload = readFile(new File(dir, LzmaStringsA.decode(STRINGS, 983, 13, 2048)), SignedManifest.MAX_PAYLOAD_SIZE);
        byte[] signature = readFile(new File(dir, MessageDecoder.decode(STRINGS, 996, 12, 2989)), 1024);
        return SignedManifest.parseSigned(payload, signature);
    }

    /**
     * The no-backup files directory is excluded from Android auto-backup. Two fixed child names
     * are each checked against their canonical form, and ensureDirectory creates the inner root
     * and any missing parent.
     */
    static File getInstallRoot(Context context) throws IOException {
        File deliveryDir = new File(context.getNoBackupFilesDir().getCanonicalFile(),
                RangeCoderStringsA.decode(STRINGS, 1008, 3, 1454));
        if (!deliveryDir.getAbsoluteFile().equals(deliveryDir.getCanonicalFile())) {
            throw new IOException(AnalyticsStringsA.decode(STRINGS, 1045, 29, 489));
        }
        File rootDir = new File(deliveryDir, XzStringsB.decode(STRINGS, 1011, 7, 1930));
        if (!rootDir.getAbsoluteFile().equals(rootDir.getCanonicalFile())) {
            throw new IOException(ChromiumStrings.decode(STRINGS, 1018, 27, 2909));
        }
        ensureDirectory(rootDir);
        return rootDir;
    }

    /**
     * No canonical-path check here; callers that need one make it first.
     */
    static byte[] readFile(File file, int maxSize) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return readLimited(stream, maxSize);
        }
    }

    /**
     * installed starts true and stays true when no current kernel is recorded. A DeliveryFailure
     * keeps its own code; an IOException maps to MISSING_ARTIFACT and any other error to
     * INTERNAL_ERROR.
     */
    private static LoadOutcome resolveOutcome(Context context, File rootDir) throws Exception {
        DeliveryState state = DeliveryStore.load(context, rootDir);
        String currentKernel = state.currentKernel;
        boolean installed = true;
        InitializationFailure failure = null;
        String message = null;
        if (currentKernel != null) {
            try {
                readVerifiedManifest(DeliveryStore.resolveChild(rootDir, currentKernel));
            } catch (DeliveryFailure e) {
                // A platform mismatch or a bad signature.
                failure = e.failure;
                message = e.getMessage();
                installed = false;
            } catch (Exception | LinkageError e) {
                // A missing or unreadable manifest; the codes follow DynamicEngineFactory's.
                failure = e instanceof IOException ? InitializationFailure.MISSING_ARTIFACT
                        : InitializationFailure.INTERNAL_ERROR;
                message = e.getMessage();
                installed = false;
            }
        }
        // A security failure overrides any earlier failure.
        if (!SecurityChecks.isReady()) {
            failure = SecurityChecks.failure();
            message = SecurityChecks.failureMessage();
            installed = false;
        }
        // The kernel to describe comes from a field of the stored manifest JSON when there is one
        // (null if that field is absent), otherwise from currentKernel.
        JSONObject manifestJson = state.manifestJson;
        String kernelName;
        if (manifestJson == null) {
            kernelName = state.currentKernel;
        } else {
            kernelName = manifestJson.optString(LzmaStringsB.decode(STRINGS, 1074, 7, 2081), null);
        }
        if (kernelName != null) {
            // Any failure here, including validateConfig or a missing hash, falls back to the
            // outcome below, which drops hash and revision but keeps installed, failure and
            // message.
            try {
                return buildOutcome(state, readManifest(DeliveryStore.resolveChild(rootDir, kernelName)),
                        DeliveryStore.canUseDataDir(context), installed, failure, message);
            } catch (Exception | LinkageError e) {
                // fall back to an outcome without manifest details
            }
        }
        return new LoadOutcome(state.currentKernel, state.pendingKernel, null, null, installed, failure, message,
                KernelDelivery.upgradeResult(state));
    }

    /**
     * Like acquireCurrentKernel but without taking a package handle, so the directory is not held
     * for the caller.
     */
    static File currentKernelDirectory(Context context) throws Exception {
        return withDeliveryLock(context, dir -> currentKernelDir(dir, DeliveryStore.load(context, dir)));
    }

    /**
     * Flushes a directory's entries to disk.
     */
    static void syncDirectory(File dir) throws IOException {
        try {
            // The directory is opened read-only and confirmed with fstat to be a directory before
            // fsync; the descriptor is closed in every case, and an ErrnoException becomes an
            // IOException that keeps it as the cause.
            FileDescriptor descriptor = Os.open(dir.getPath(), OsConstants.O_RDONLY, 0);
            try {
                if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                    throw new IOException(CommonStringsC.decode(STRINGS, 1081, 38, 2402));
                }
                Os.fsync(descriptor);
            } finally {
                Os.close(descriptor);
            }
        } catch (ErrnoException e) {
            throw new IOException(DeliveryStrings.decode(STRINGS, 1119, 37, 1730), e);
        }
    }

    /**
     * Builds the report under the delivery lock so the state it reads cannot change partway
     * through.
     */
    static LoadOutcome loadOutcome(Context context) throws Exception {
        return withDeliveryLock(context, dir -> resolveOutcome(context, dir));
    }

    /** name is the installed manifest's name. */
    static final class InstallResult {
        final String name;
        /**
         * commitInstall's result: true only when a new directory was created and activated.
         */
        final boolean replaced;

        InstallResult(String name, boolean replaced) {
            this.name = name;
            this.replaced = replaced;
        }
    }

    /**
     * Receives the install root directory as resolved by withDeliveryLock's provider while the
     * lock is held.
     */
    interface FileLoader<T> {
        T load(File dir) throws Exception;
    }

    /**
     * A kernel directory paired with the package handle acquired for its name.
     */
    static final class PendingInstall {
        final File dir;
        final KernelPackage handle;

        PendingInstall(File dir, KernelPackage handle) {
            this.dir = dir;
            this.handle = handle;
        }
    }

    static final class LoadOutcome {
        final String currentKernel;
        final String pendingKernel;
        /**
         * From the manifest's optional extras object; null when that object is absent or the
         * manifest could not be read.
         */
        final String hash;
        final Integer revision;
        /**
         * False when verifying the current kernel failed or SecurityChecks was not ready; failure
         * and message then say why.
         */
        final boolean installed;
        final InitializationFailure failure;
        final String message;
        final KernelUpgradeResult upgrade;

        /**
         * Leaves upgrade null.
         */
        LoadOutcome(String currentKernel, String pendingKernel, String hash,
                    Integer revision, boolean installed,
                    InitializationFailure failure, String message) {
            this(currentKernel, pendingKernel, hash, revision, installed, failure, message, null);
        }

        LoadOutcome(String currentKernel, String pendingKernel, String hash,
                    Integer revision, boolean installed,
                    InitializationFailure failure, String message,
                    KernelUpgradeResult upgrade) {
            this.currentKernel = currentKernel;
            this.pendingKernel = pendingKernel;
            this.hash = hash;
            this.revision = revision;
            this.installed = installed;
            this.failure = failure;
            this.message = message;
            this.upgrade = upgrade;
        }
    }
}
