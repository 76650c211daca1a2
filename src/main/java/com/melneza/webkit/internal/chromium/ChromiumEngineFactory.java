/*
 * Prepares and starts a Chromium-based web engine behind the library's EngineFactory interface.
 * prepare checks the Android version and ABI, then creates a delegate factory by reflection. While
 * that delegate is set, each public operation forwards to it. Otherwise
 * initializeWithDebuggingOverride loads an AwEngineProvider by reflection, requires its version,
 * commit, build ID and API level to match exactly, sets up the environment and starts it, and
 * later operations go to that provider. The helpers check packaged assets and APK entries against
 * digests from an asset manifest, and check that the renderer services are declared correctly.
 * prepare must run first, because it stores the application context that every later step reads.
 */
package com.melneza.webkit.internal.chromium;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.EngineType;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.ProxyCapabilities;
import com.melneza.webkit.ProxyTestOptions;
import com.melneza.webkit.WebView;
import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.AbiSupport;
import com.melneza.webkit.internal.ArCoreInstallActivities;
import com.melneza.webkit.internal.EngineBackend;
import com.melneza.webkit.internal.EngineCookieManager;
import com.melneza.webkit.internal.EngineFactory;
import com.melneza.webkit.internal.EngineInitializationException;
import com.melneza.webkit.internal.EngineProfileStore;
import com.melneza.webkit.internal.ProxyOperationCallback;
import com.melneza.webkit.internal.ProxyOverride;
import com.melneza.webkit.internal.ProxyTestCallback;
import com.melneza.webkit.internal.ProxyTestOperation;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.delivery.DeliveryStringTable;
import com.melneza.webkit.internal.system.SystemStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.KotlinStrings;

import org.json.JSONObject;
import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsC;
import org.tukaani.xz.rangecoder.RangeCoderStringsD;
import org.tukaani.xz.simple.SimpleStringsA;
import org.tukaani.xz.simple.SimpleStringsB;
import org.tukaani.xz.simple.SimpleStringsC;

/**
 * Implements EngineFactory by either forwarding to a reflectively created delegate or driving a
 * loaded AwEngineProvider. Its fields carry state from prepare, through initialization, to the
 * per-call forwarding methods.
 */
public final class ChromiumEngineFactory implements EngineFactory {
    /**
     * Backing table for every decoded text in this class. Each decode call reads one slice, given
     * by start offset, length and a per-slice key; for example the provider class name is the
     * slice at 0 of length 64, and the next slice starts at 64.
     */
    private static final short[] encryptedStrings = new short[]{2037, 2041, 2043, 1976, 2030, 2036, 2021, 1976, 2017, 2035, 2036, 2045, 2047, 2018, 1976, 2047, 2040, 2018, 2035, 2020, 2040, 2039, 2042, 1976, 2037, 2046, 2020, 2041, 2043, 2047, 2019, 2043, 1976, 2047, 2043, 2022, 2042, 1976, 1989, 2018, 2039, 2040, 2034, 2039, 2042, 2041, 2040, 2035, 2007, 2017, 2003, 2040, 2033, 2047, 2040, 2035, 1990, 2020, 2041, 2016, 2047, 2034, 2035, 2020, 3226, 3261, 3240, 3239, 3245, 3240, 3237, 3238, 3239, 3244, 3305, 3208, 3262, 3305, 3257, 3259, 3238, 3263, 3232, 3245, 3244, 3259, 3305, 3245, 3238, 3244, 3258, 3305, 3239, 3238, 3261, 3305, 3232, 3236, 3257, 3237, 3244, 3236, 3244, 3239, 3261, 3305, 3261, 3233, 3244, 3305, 3249, 3243, 3258, 3305, 3244, 3239, 3246, 3232, 3239, 3244, 3305, 3242, 3238, 3239, 3261, 3259, 3240, 3242, 3261, 1384, 1363, 1372, 1375, 1361, 1368, 1309, 1353, 1362, 1309, 1374, 1362, 1363, 1358, 1353, 1359, 1352, 1374, 1353, 1309, 1358, 1353, 1372, 1363, 1369, 1372, 1361, 1362, 1363, 1368, 1309, 1404, 1354, 1309, 1368, 1363, 1370, 1364, 1363, 1368, 1309, 1357, 1359, 1362, 1355, 1364, 1369, 1368, 1359, 1264, 1225, 1230, 1230, 1221, 1220, 1152, 1251, 1224, 1234, 1231, 1229, 1225, 1237, 1229, 1152, 1221, 1230, 1223, 1225, 1230, 1221, 1152, 1232, 1234, 1231, 1238, 1225, 1220, 1221, 1234, 1152, 1225, 1235, 1152, 1230, 1231, 1236, 1152, 1232, 1217, 1219, 1227, 1217, 1223, 1221, 1220, 1152, 1225, 1230, 1152, 1236, 1224, 1225, 1235, 1152, 1249, 1249, 1266, 3158, 3154, 3155, 3145, 3159, 3145, 3167, 3159, 3156, 3152, 3145, 3158, 3157, 3153, 744, 693, 689, 689, 694, 689, 690, 690, 740, 743, 694, 737, 738, 738, 737, 736, 692, 741, 738, 740, 694, 742, 740, 744, 690, 743, 744, 690, 691, 693, 736, 743, 740, 694, 689, 739, 691, 744, 739, 693, 1141, 1135, 1150, 1056, 1084, 1059, 1085, 1059, 1085, 1056, 1134, 1125, 1151, 1122, 1120, 1124, 1144, 1120, 1056, 1084, 1080, 1081, 1059, 1085, 1059, 1077, 1085, 1086, 1082, 1059, 1084, 1087, 1083, 1056, 1132, 1151, 1120, 1083, 1081, 2327, 2364, 2347, 2364, 2429, 2318, 2329, 2326, 2429, 2364, 2355, 2361, 2429, 2334, 2357, 2351, 2354, 2352, 2356, 2344, 2352, 2429, 2360, 2355, 2362, 2356, 2355, 2360, 2429, 2367, 2344, 2356, 2353, 2361, 2429, 2352, 2360, 2345, 2364, 2361, 2364, 2345, 2364, 2429, 2361, 2354, 2429, 2355, 2354, 2345, 2429, 2352, 2364, 2345, 2366, 2357, 855, 844, 837, 809, 822, 817, 818, 2412, 2425, 2427, 2353, 2758, 2799, 2813, 2790, 2734, 2787, 2791, 2813, 2787, 2799, 2810, 2797, 2790, 2734, 2792, 2785, 2812, 2734, 2737, 2730, 2723, 2767, 2768, 2775, 2772, 2252, 2265, 2267, 2193, 2851, 2826, 2840, 2819, 2891, 2822, 2818, 2840, 2822, 2826, 2847, 2824, 2819, 2891, 2829, 2820, 2841, 2891, 2826, 2840, 2840, 2830, 2847, 2891, 2094, 2091, 2080, 2157, 2083, 2096, 2095, 2164, 2166, 2159, 2100, 2170, 2083, 2157, 2094, 2091, 2080, 2083, 2096, 2081, 2093, 2096, 2087, 2077, 2097, 2086, 2089, 2077, 2081, 2156, 2097, 2093, 2606, 2591, 2586, 2566, 2563, 2569, 2571, 2590, 2575, 2634, 2586, 2571, 2569, 2561, 2571, 2573, 2575, 2574, 2634, 2603, 2616, 2601, 2565, 2584, 2575, 2634, 2566, 2563, 2568, 2584, 2571, 2584, 2579, 2890, 2939, 2937, 2929, 2939, 2941, 2943, 2942, 2874, 2907, 2888, 2905, 2933, 2920, 2943, 2874, 2934, 2931, 2936, 2920, 2939, 2920, 2915, 2874, 2935, 2931, 2921, 2921, 2931, 2932, 2941, 2503, 2540, 2550, 2539, 2537, 2541, 2545, 2537, 2468, 2529, 2538, 2531, 2541, 2538, 2529, 2468, 2541, 2551, 2468, 2538, 2539, 2544, 2468, 2541, 2538, 2541, 2544, 2541, 2533, 2536, 2541, 2558, 2529, 2528, 1865, 1868, 1863, 1802, 1860, 1879, 1864, 1811, 1809, 1800, 1875, 1821, 1860, 1802, 817, 789, 783, 783, 789, 786, 795, 860, 780, 797, 799, 791, 797, 795, 793, 792, 860, 786, 797, 776, 789, 778, 793, 860, 784, 789, 798, 782, 797, 782, 773, 860, 1803, 1824, 1850, 1831, 1829, 1825, 1853, 1829, 1896, 1837, 1830, 1839, 1825, 1830, 1837, 1896, 1825, 1851, 1896, 1830, 1831, 1852, 1896, 1825, 1830, 1825, 1852, 1825, 1833, 1828, 1825, 1842, 1837, 1836, 1174, 1164, 1181, 1217, 1164, 1179, 1159, 1154, 1162, 1219, 1155, 1167, 1152, 1159, 1160, 1163, 1181, 1178, 1216, 1156, 1181, 1153, 1152, 2359, 2316, 2307, 2304, 2318, 2311, 2370, 2326, 2317, 2370, 2324, 2311, 2320, 2315, 2308, 2331, 2370, 2322, 2307, 2305, 2313, 2307, 2309, 2311, 2310, 2370, 2337, 2314, 2320, 2317, 2319, 2315, 2327, 2319, 2370, 2307, 2321, 2321, 2311, 2326, 2321, 2658, 2630, 2652, 2652, 2630, 2625, 2632, 2575, 2647, 2637, 2652, 2560, 2637, 2650, 2630, 2627, 2635, 2562, 2626, 2638, 2625, 2630, 2633, 2634, 2652, 2651, 2561, 2629, 2652, 2624, 2625, 3159, 3146, 3167, 3094, 3163, 3152, 3146, 3159, 3157, 3153, 3149, 3157, 3094, 3163, 3159, 3158, 3148, 3165, 3158, 3148, 3094, 3161, 3144, 3144, 3094, 3179, 3161, 3158, 3164, 3162, 3159, 3136, 3165, 3164, 3176, 3146, 3159, 3163, 3165, 3147, 3147, 3179, 3165, 3146, 3150, 3153, 3163, 3165, 663, 730, 706, 708, 707, 663, 725, 722, 663, 729, 728, 729, 666, 722, 719, 711, 728, 709, 707, 722, 723, 663, 726, 729, 723, 663, 734, 708, 728, 731, 726, 707, 722, 723, 1787, 1759, 1733, 1733, 1759, 1752, 1745, 1686, 1733, 1751, 1752, 1746, 1748, 1753, 1742, 1747, 1746, 1686, 1732, 1747, 1752, 1746, 1747, 1732, 1747, 1732, 1686, 1733, 1747, 1732, 1728, 1759, 1749, 1747, 1686, 1167, 1198, 1197, 1194, 1214, 1191, 1215, 2322, 2317, 2330, 2317, 2322, 1511, 1496, 1500, 1473, 1479, 1478, 1481, 1476, 1416, 1513, 1530, 1515, 1479, 1498, 1485, 1416, 1476, 1473, 1482, 1498, 1481, 1498, 1489, 1416, 1496, 1473, 1478, 1478, 1485, 1484, 1429, 641, 667, 650, 724, 712, 727, 713, 727, 713, 724, 666, 657, 651, 662, 660, 656, 652, 660, 724, 712, 716, 717, 727, 713, 727, 705, 713, 714, 718, 727, 712, 715, 719, 724, 664, 651, 660, 719, 717, 2793, 2771, 2754, 2787, 2756, 2783, 2757, 2776, 2780, 2772, 569, 561, 618, 636, 618, 618, 624, 630, 631, 569, 618, 620, 617, 617, 630, 619, 621, 569, 624, 618, 569, 618, 636, 617, 632, 619, 632, 621, 636, 560, 678, 641, 660, 667, 657, 660, 665, 666, 667, 656, 725, 692, 642, 725, 663, 647, 666, 642, 646, 656, 647, 725, 668, 667, 668, 641, 668, 660, 665, 668, 655, 660, 641, 668, 666, 667, 725, 659, 660, 668, 665, 656, 657, 2866, 2837, 2845, 2840, 2833, 2832, 2900, 2816, 2843, 2900, 2840, 2843, 2837, 2832, 2900, 2840, 2845, 2838, 2828, 2838, 2823, 2859, 2833, 2842, 2835, 2845, 2842, 2833, 2906, 2823, 2843, 2636, 2624, 2626, 2561, 2647, 2637, 2652, 2561, 2648, 2634, 2637, 2628, 2630, 2651, 2561, 2630, 2625, 2651, 2634, 2653, 2625, 2638, 2627, 2561, 2635, 2634, 2627, 2630, 2649, 2634, 2653, 2646, 2561, 2667, 2646, 2625, 2638, 2626, 2630, 2636, 2666, 2625, 2632, 2630, 2625, 2634, 2665, 2638, 2636, 2651, 2624, 2653, 2646, 2221, 2193, 2192, 2199, 2265, 2218, 2237, 2226, 2265, 2197, 2198, 2200, 2205, 2204, 2187, 2265, 2192, 2186, 2265, 2196, 2192, 2186, 2186, 2192, 2199, 2206, 2224, 2218, 2235, 2248, 2189, 2182, 2191, 2177, 2182, 2189, 2248, 2202, 2189, 2201, 2205, 2177, 2202, 2189, 2203, 2248, 2217, 2182, 2188, 2202, 2183, 2177, 2188, 2248, 2217, 2232, 2209, 2248, 2266, 2257, 2248, 2183, 2202, 2248, 2182, 2189, 2207, 2189, 2202};

    /**
     * Application context used for assets, package info and class loading. It is stored by
     * prepare().
     */
    private Context app;
    /**
     * Set by prepare, or prepare throws. While it is non-null, almost every method forwards to it
     * and skips the provider path entirely.
     */
    private EngineFactory delegate;
    /**
     * Assigned from loadProvider during initialization and reset to null when provider setup
     * fails. currentProvider and requireProvider throw while it is null.
     */
    private AwEngineProvider provider;
    /**
     * Filled by loadArtifacts only when the manifest has a secondary entry. Initialization hands
     * it to the provider at most once and then drops it.
     */
    private byte[] arCoreLibraryBytes;
    /**
     * Becomes true only at the end of a successful prepare. While it is false,
     * initializeWithDebuggingOverride runs prepare itself.
     */
    private boolean prepared;
    /**
     * Set just before the provider's own initialization. It is not cleared when that
     * initialization fails, so requiresRestartAfterFailure still reports true afterwards.
     */
    private boolean started;
    /**
     * Shared by initialization and by every created engine. It is started before provider setup,
     * aborted on any setup or creation failure, and receives each engine's first-visual
     * notification.
     */
    private VisualCallbackHolder visualCallbacks = new VisualCallbackHolder();
    /**
     * Set only by prepareForFirstActivation, and not cleared anywhere in this class. It makes
     * prepare call the delegate's first-activation variant instead of its plain prepare.
     */
    private boolean firstActivation;
    /**
     * Defaults to a no-op consumer, so stage reports are safe before any caller supplies one.
     */
    private Consumer<InitializationProgress.Stage> initializationProgress = stage -> ChromiumEngineFactory.ignoreStage(stage);

    /**
     * Creates the provider from a class name through the app class loader and its no-arg
     * constructor. The class is initialized during loading. Each failure is mapped to a specific
     * InitializationFailure.
     */
    private AwEngineProvider loadProvider() throws EngineInitializationException {
        try {
            // Needs app, so prepare must already have run. The true argument runs the class's
            // static initializers now, so any LinkageError they raise surfaces here.
            Class<?> providerClass = Class.forName(ChromiumStrings.decode(encryptedStrings, 0, 64, 1942), true, this.app.getClassLoader());
            Object providerFactory = providerClass.getDeclaredConstructor().newInstance();
            // An object of any other type, for example a class of the same name from another
            // loader, is reported as a version mismatch instead of failing later with a
            // ClassCastException.
            if (providerFactory instanceof AwEngineProvider) return (AwEngineProvider) providerFactory;
            throw newInitializationException(InitializationFailure.VERSION_MISMATCH, CommonStringsC.decode(encryptedStrings, 64, 65, 3273));
        } catch (EngineInitializationException e) {
            // Rethrows the mismatch from above unchanged so it is not wrapped again.
            throw e;
        } catch (ClassNotFoundException error) {
            // ClassNotFoundException is itself a ReflectiveOperationException, so this catch has
            // to come before the multi-catch below or it would never be reached.
            throw new EngineInitializationException(InitializationFailure.MISSING_ENGINE_PROVIDER, ChromiumText.decode(encryptedStrings, 178, 59, 1184), error);
        } catch (LinkageError | ReflectiveOperationException error) {
            // Covers constructor lookup, access and instantiation errors, and linkage failures
            // such as a missing native library. All of these are reported as a native load
            // failure, with the cause kept.
            throw new EngineInitializationException(InitializationFailure.NATIVE_LOAD_FAILED, LzmaStringsA.decode(encryptedStrings, 129, 49, 1341), error);
        }
    }

    /**
     * The checks are nested so that each getter runs only after the previous value matched. For
     * example, a wrong commit means the build ID and API version are never queried.
     */
    private void checkProviderVersion(AwEngineProvider engineProvider) throws EngineInitializationException {
        // 版本、提交、构建号与 API 版本须全部一致
        String chromiumVersion = engineProvider.getChromiumVersion();
        if (XzStringsC.decode(encryptedStrings, 237, 14, 3175).equals(chromiumVersion)) {
            String chromiumCommit = engineProvider.getChromiumCommit();
            if (IndexStrings.decode(encryptedStrings, 251, 40, 720).equals(chromiumCommit)) {
                String buildId = engineProvider.getBuildId();
                if (SimpleStringsB.decode(encryptedStrings, 291, 39, 1037).equals(buildId)) {
                    int apiVersion = engineProvider.getApiVersion();
                    // Only exactly 13 passes; a provider reporting 12 or 14 falls through to the
                    // mismatch below.
                    if (13 == apiVersion) {
                        return;
                    }
                }
            }
        }
        // Reached on the first mismatch of any of the four values. The message does not say which
        // value differed.
        throw newInitializationException(InitializationFailure.VERSION_MISMATCH, SystemStrings.decode(encryptedStrings, 330, 56, 2397));
    }

    /**
     * Reads the manifest asset as UTF-8 JSON and verifies every listed asset. It then verifies the
     * primary entry inside the installed APK files. Finally, if present, it loads the secondary
     * entry's bytes after they are checked against size and hash.
     */
    private void loadArtifacts() throws EngineInitializationException {
        try (InputStream is = app.getAssets().open(LzmaStringsB.decode(encryptedStrings, 660, 23, 1262))) {
            JSONObject json = new JSONObject(readStreamToString(is));
            ArtifactManifestParser.ArtifactManifest manifest = ArtifactManifestParser.parseManifest(json);

            // Assets are checked in manifest order, and the first mismatch stops the loop.
            for (ArtifactManifestParser.ArtifactEntry entry : manifest.artifacts) {
                verifyAssetDigest(entry.name, entry.hash);
            }

            ArtifactManifestParser.ArtifactEntry primary = manifest.primary;
            verifyApkEntry(primary.name, primary.hash);

            ArtifactManifestParser.ArtifactEntry secondary = manifest.secondary;
            if (secondary != null) {
                // The secondary entry is optional. Without it, arCoreLibraryBytes keeps its
                // previous value.
                this.arCoreLibraryBytes = readArtifactBytes(secondary);
            }
        } catch (EngineInitializationException error) {
            // Keeps the specific failure kind from the helpers instead of letting the generic
            // catch below relabel it as a hash mismatch.
            throw error;
        } catch (FileNotFoundException error) {
            // Also catches a missing asset opened by verifyAssetDigest, because AssetManager.open
            // reports that as FileNotFoundException.
            throw new EngineInitializationException(InitializationFailure.MISSING_ARTIFACT, RangeCoderStringsD.decode(encryptedStrings, 724, 31, 2607), error);
        } catch (Exception error) {
            // Every other error, including JSON parse errors, stream errors and the
            // SecurityException from duplicate entries, is reported as a hash mismatch.
            throw new EngineInitializationException(InitializationFailure.HASH_MISMATCH, AnalyticsStrings.decode(encryptedStrings, 683, 41, 2402), error);
        }
    }

    /**
     * Builds the in-archive path from a fixed prefix plus the name. It searches the base APK and
     * then each split in order, and hashes only the first match, so matching entries in later
     * files are not checked.
     */
    private void verifyApkEntry(String name, String hash) throws Exception {
        String apkInternalPath = CheckStringsB.decode(encryptedStrings, 580, 14, 1829) + name;
        List<String> sourceDirs = new ArrayList<>();
        sourceDirs.add(app.getApplicationInfo().sourceDir);
        String[] splitDirs = app.getApplicationInfo().splitSourceDirs;
        // splitSourceDirs is null when the app is installed without split APKs, so only the base
        // APK is searched then.
        if (splitDirs != null) {
            sourceDirs.addAll(Arrays.asList(splitDirs));
        }

        for (String dir : sourceDirs) {
            try (ZipFile zipFile = new ZipFile(new File(dir))) {
                ZipEntry entry = zipFile.getEntry(apkInternalPath);
                if (entry != null) {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // verifyDigest throws on a mismatch. On success the return still closes
                        // both the entry stream and the zip through try-with-resources.
                        verifyDigest(in, hash, name);
                        return;
                    }
                }
            }
        }
        // Thrown only when no base or split APK has the entry. The full in-archive path is
        // appended to the message.
        throw newInitializationException(InitializationFailure.MISSING_ARTIFACT, XzStringsA.decode(encryptedStrings, 594, 32, 892) + apkInternalPath);
    }

    /**
     * Reads one fixed in-archive path from the base and split APKs. It rejects any duplicate of
     * that path and returns the bytes that ArtifactDigestVerifier accepted against the manifest's
     * size and hash.
     */
    private byte[] readArtifactBytes(ArtifactManifestParser.ArtifactEntry entry) throws Exception {
        String zipPath = ChromiumText.decode(encryptedStrings, 450, 32, 2114);

        List<String> sourceDirs = new ArrayList<>();
        sourceDirs.add(app.getApplicationInfo().sourceDir);
        String[] splitDirs = app.getApplicationInfo().splitSourceDirs;
        if (splitDirs != null) {
            sourceDirs.addAll(Arrays.asList(splitDirs));
        }

        byte[] resultBytes = null;

        for (String dirPath : sourceDirs) {
            try (ZipFile zf = new ZipFile(dirPath)) {
                // The count needs a full scan, because getEntry returns only one entry even when
                // the archive holds several with the same name.
                int foundCount = 0;
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    if (zipPath.equals(entries.nextElement().getName())) {
                        foundCount++;
                    }
                }
                // 同名条目在单个文件内或多个文件间重复出现时拒绝
                if (foundCount > 1 || (foundCount == 1 && resultBytes != null)) {
                    // SecurityException is unchecked, so it leaves loadArtifacts through its
                    // generic catch as a hash mismatch.
                    throw new SecurityException(KotlinStrings.decode(encryptedStrings, 482, 33, 2666));
                }
                ZipEntry zipEntry = zf.getEntry(zipPath);
                if (zipEntry != null) {
                    try (InputStream fis = zf.getInputStream(zipEntry)) {
                        // The expected size and hash come from the manifest entry, and the
                        // returned bytes become the result that later files are checked against.
                        resultBytes = ArtifactDigestVerifier.readVerified(fis, entry.size, entry.hash);
                    }
                }
            }
        }

        if (resultBytes != null) {
            return resultBytes;
        }
        // Only reached when none of the APK files contains the path.
        throw newInitializationException(InitializationFailure.MISSING_ARTIFACT, AnalyticsLogStrings.decode(encryptedStrings, 515, 31, 2842));
    }

    /**
     * Streams an asset through the digest in 32 KiB chunks and formats each digest byte with a
     * decoded pattern. The joined text must equal the expected hash, with letter case ignored.
     */
    private void verifyAssetDigest(String assetPath, String hash) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(XzStringsC.decode(encryptedStrings, 415, 7, 2786));
        try (InputStream in = app.getAssets().open(assetPath)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder(64);
        // The mask turns a signed byte into 0 to 255, so a byte of -1 is formatted from 255 rather
        // than a negative number.
        for (byte b : digest.digest()) sb.append(String.format(LzmaStringsB.decode(encryptedStrings, 422, 4, 2281), b & 0xFF));

        // Case-insensitive, so a manifest hash that differs only in letter case still matches.
        if (!sb.toString().equalsIgnoreCase(hash)) {
            throw newInitializationException(InitializationFailure.HASH_MISMATCH, CommonStringsC.decode(encryptedStrings, 426, 24, 2923) + assetPath);
        }
    }

    /**
     * Copies the stream to the end in 16 KiB chunks and decodes it once as UTF-8. It does not
     * close the stream; the caller's try-with-resources does that.
     */
    private static String readStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int length;
        // 循环拷贝缓冲读取
        while ((length = in.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        // Decoding happens once at the end, so a multi-byte character split across two reads is
        // still decoded correctly.
        return result.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Same streaming and comparison steps as verifyAssetDigest, but it works on a stream the
     * caller opens and closes, and it uses its own decoded algorithm and format names. It is
     * static and package-visible.
     */
    static void verifyDigest(InputStream in, String expectedHash, String artifactName) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(ExtraKeyDecoder.decode(encryptedStrings, 386, 7, 772));
        byte[] buffer = new byte[32768];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : digest.digest()) sb.append(String.format(ExtraKeyDecoder.decode(encryptedStrings, 393, 4, 2377), b & 0xFF));

        if (!sb.toString().equalsIgnoreCase(expectedHash)) {
            throw newInitializationException(InitializationFailure.HASH_MISMATCH, LzmaStringsA.decode(encryptedStrings, 397, 18, 2702) + artifactName);
        }
    }

    /**
     * Used on paths that already declare EngineInitializationException. A missing provider becomes
     * a checked INTERNAL_ERROR.
     */
    private AwEngineProvider currentProvider() throws EngineInitializationException {
        AwEngineProvider current = this.provider;
        if (current == null) {
            throw newInitializationException(InitializationFailure.INTERNAL_ERROR, XzStringsC.decode(encryptedStrings, 546, 34, 2436));
        } else {
            return current;
        }
    }

    /**
     * Used by interface methods that cannot throw checked exceptions. A missing provider becomes
     * an IllegalStateException instead.
     */
    private AwEngineProvider requireProvider() {
        AwEngineProvider current = this.provider;
        if (current == null) {
            throw new IllegalStateException(SimpleStringsA.decode(encryptedStrings, 626, 34, 1864));
        } else {
            return current;
        }
    }

    /**
     * Target of the default progress consumer; it drops every stage.
     */
    private static void ignoreStage(InitializationProgress.Stage stage) {
    }

    /**
     * Builds a failure without a cause, for checks that did not catch an underlying exception.
     */
    private static EngineInitializationException newInitializationException(InitializationFailure failure, String message) {
        return new EngineInitializationException(failure, message);
    }

    /**
     * Checks four renderer services whose names are a fixed prefix plus 0, 1, 2 and 3. Each must
     * be declared, not exported, and set to run in an isolated process. The first failing service
     * stops the loop.
     */
    private void verifyRendererServices() throws EngineInitializationException {
        PackageManager pm = this.app.getPackageManager();
        for (int i = 0; i < 4; i++) {
            String name = SimpleStringsB.decode(encryptedStrings, 755, 48, 3128) + i;
            try {
                // Flags of 0 ask only for the basic ServiceInfo. An undeclared component throws
                // NameNotFoundException.
                ServiceInfo info = pm.getServiceInfo(new ComponentName(this.app, name), 0);

                boolean isolatedProcess = false;
                // FLAG_ISOLATED_PROCESS is set when the manifest declares the service with an
                // isolated process.
                if ((info.flags & ServiceInfo.FLAG_ISOLATED_PROCESS) != 0) {
                    isolatedProcess = true;
                }

                // 渲染服务须运行在隔离进程中且不可导出
                if (info.exported || !isolatedProcess) {
                    throw newInitializationException(InitializationFailure.MISSING_RENDERER_SERVICE, name + DeliveryStringTable.decode(encryptedStrings, 803, 34, 695));
                }
            } catch (PackageManager.NameNotFoundException error) {
                // Same failure kind as the check above, but the service name comes after the
                // message and the lookup error is kept as the cause.
                throw new EngineInitializationException(InitializationFailure.MISSING_RENDERER_SERVICE, SystemStrings.decode(encryptedStrings, 837, 35, 1718) + name, error);
            }
        }
    }

    /**
     * Autoboxes the flag and runs the Boolean overload, which does all the work.
     */
    @Override
    public void initialize(Context context, boolean allowDebugOverride) throws EngineInitializationException {
        initializeWithDebuggingOverride(context, allowDebugOverride);
    }

    /**
     * Like each forwarding method below, this prefers the delegate. Without one it uses the
     * provider, and requireProvider throws IllegalStateException if there is no provider either.
     */
    @Override
    public void beginProfileProxyTransition(long transitionId) {
        if (this.delegate != null) {
            this.delegate.beginProfileProxyTransition(transitionId);
        } else {
            this.requireProvider().beginProfileProxyTransition(transitionId);
        }

    }

    @Override
    public void clearProxyOverride(long generation, ProxyOperationCallback callback) {
        if (this.delegate != null) {
            this.delegate.clearProxyOverride(generation, callback);
        } else {
            this.requireProvider().clearProxyOverride(generation, callback);
        }

    }

    /**
     * Without a delegate there is nothing to commit, so this does nothing.
     */
    @Override
    public void commitInitialization() throws EngineInitializationException {
        if (this.delegate != null) {
            this.delegate.commitInitialization();
        }

    }

    @Override
    public EngineBackend create(WebView webView) throws EngineInitializationException {
        // Uses a fixed default profile name decoded from the table.
        return this.create(webView, RangeCoderStringsB.decode(encryptedStrings, 872, 7, 1227));
    }

    @Override
    public EngineBackend create(WebView webView, String profileName) throws EngineInitializationException {
        // The delegate path returns early and does not connect the first-visual callback or abort
        // the shared holder.
        if (this.delegate != null) return this.delegate.create(webView, profileName);

        EngineFactory factory = currentProvider();
        try {
            EngineBackend engine = factory.create(webView, profileName);
            VisualCallbackHolder holder = visualCallbacks;
            // Every engine created here reports its first visual to the one shared holder.
            engine.setFirstVisualCallback(holder::onFirstVisual);
            return engine;
        } catch (EngineInitializationException | RuntimeException | LinkageError error) {
            // Aborts the shared holder on any creation failure, then rethrows the same error
            // unchanged.
            visualCallbacks.abort();
            throw error;
        }
    }

    @Override
    public EngineCookieManager getCookieManager() {
        return this.delegate != null ? this.delegate.getCookieManager() : this.requireProvider().getCookieManager();
    }

    @Override
    public EngineInfo getEngineInfo() {
        if (this.delegate != null) return this.delegate.getEngineInfo();

        EngineInfo provided = this.requireProvider().getEngineInfo();
        EngineType type = provided.getEngineType();
        String version = provided.getEngineVersion();
        String buildId = provided.getBuildId();
        return new EngineInfo(type, ChromiumStrings.decode(encryptedStrings, 879, 5, 2339), version, buildId);
    }

    @Override
    public EngineProfileStore getProfileStore() {
        return this.delegate != null ? this.delegate.getProfileStore() : this.requireProvider().getProfileStore();
    }

    @Override
    public ProxyCapabilities getProxyCapabilities() {
        return this.delegate != null ? this.delegate.getProxyCapabilities() : this.requireProvider().getProxyCapabilities();
    }

    @Override
    public void initializeWithDebuggingOverride(Context context, Boolean allowDebugOverride) throws EngineInitializationException {
        String logPrefix = RangeCoderStringsB.decode(encryptedStrings, 884, 31, 1448);

        if (!prepared) {
            // Boolean.TRUE.equals treats a null flag as false for prepare. The raw Boolean,
            // possibly null, is what gets forwarded below.
            this.prepare(context, Boolean.TRUE.equals(allowDebugOverride), initializationProgress);
        }

        if (delegate != null) {
            delegate.initializeWithDebuggingOverride(context, allowDebugOverride);
            return;
        }

        initializationProgress.accept(InitializationProgress.Stage.LOADING_XBS);
        // These steps sit before the try block and before visualCallbacks starts, so their
        // failures propagate as they are and do not abort the holder.
        this.checkProviderVersion(this.provider = this.loadProvider());
        visualCallbacks.start(SimpleStringsC.decode(encryptedStrings, 915, 39, 761));

        try {
            ChromiumEnvironment.setUp(app);
            initializationProgress.accept(InitializationProgress.Stage.STARTING_XBS);
            boolean configured = true;
            // Set before the provider's own initialization, so a failure inside it still makes
            // requiresRestartAfterFailure report true.
            started = true;
            this.provider.initializeWithDebuggingOverride(app, allowDebugOverride);

            if (this.arCoreLibraryBytes != null) {
                // 仅在可选 XR 协议版本为 1 时下发库数据
                if (this.provider.getOptionalXrContractVersion() != 1
                        || !this.provider.configureArCoreLibraryBytes(this.arCoreLibraryBytes)) {
                    configured = false;
                }
                Log.i(LzmaStringsA.decode(encryptedStrings, 954, 10, 2737),
                        logPrefix + configured + XzStringsC.decode(encryptedStrings, 964, 30, 537));
                // Cleared whether or not configuration succeeded, so the bytes are offered only
                // once and are not kept after this.
                this.arCoreLibraryBytes = null;
            }
            // Passes the provider's own class loader, so the bound install activities resolve
            // against the loaded engine's classes.
            ArCoreInstallActivities.bindSelectedKernel(app, this.provider.getClass().getClassLoader());
        } catch (EngineInitializationException initError) {
            // Each catch below aborts the holder and clears provider, so later calls fail fast
            // instead of using a half-started provider. This catch keeps the failure kind; the
            // next two wrap linkage errors as NATIVE_LOAD_FAILED and runtime errors as
            // BROWSER_INITIALIZATION_FAILED.
            visualCallbacks.abort();
            provider = null;
            throw initError;
        } catch (LinkageError linkError) {
            visualCallbacks.abort();
            provider = null;
            throw new EngineInitializationException(InitializationFailure.NATIVE_LOAD_FAILED, RangeCoderStringsD.decode(encryptedStrings, 1037, 31, 2932), linkError);
        } catch (RuntimeException runtimeError) {
            visualCallbacks.abort();
            provider = null;
            throw new EngineInitializationException(InitializationFailure.BROWSER_INITIALIZATION_FAILED, RangeCoderStringsC.decode(encryptedStrings, 994, 43, 757), runtimeError);
        }
    }

    @Override
    public boolean isProxyTestSupported() {
        return this.delegate != null ? this.delegate.isProxyTestSupported() : this.requireProvider().isProxyTestSupported();
    }

    @Override
    public void prepare(Context context, boolean allowDebugOverride, Consumer<InitializationProgress.Stage> initializationProgress) throws EngineInitializationException {
        this.initializationProgress = initializationProgress;
        // Holds the application context, not the one passed in, so an Activity passed by the
        // caller is not kept by this factory.
        this.app = context.getApplicationContext();
        initializationProgress.accept(InitializationProgress.Stage.CHECKING_LOCAL_KERNEL);

        // Build.VERSION_CODES.Q is API 29, so any device below Android 10 is rejected before any
        // loading happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw newInitializationException(InitializationFailure.UNSUPPORTED_ANDROID_VERSION, AnalyticsStringsA.decode(encryptedStrings, 1147, 43, 2280));
        } else if (!AbiSupport.isSupported()) {
            throw newInitializationException(InitializationFailure.UNSUPPORTED_ABI, AbiSupport.getUnsupportedMessage());
        } else {
            try {
                // Resolves the class through the caller's context class loader, not app's, and
                // initializes it before calling its no-arg constructor.
                this.delegate = (EngineFactory) Class.forName(CheckStringsA.decode(encryptedStrings, 1068, 53, 2607), true, context.getClassLoader())
                        .getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException error) {
                throw new EngineInitializationException(InitializationFailure.MISSING_ENGINE_PROVIDER, CommonStringsC.decode(encryptedStrings, 1121, 26, 2297), error);
            }

            // The progress consumer is handed on before preparation, so the delegate can report
            // its stages during it.
            this.delegate.setInitializationProgress(initializationProgress);
            // The choice depends on whether prepareForFirstActivation set the flag before this
            // call.
            if (this.firstActivation) {
                this.delegate.prepareForFirstActivation(context, allowDebugOverride, initializationProgress);
            } else {
                this.delegate.prepare(context, allowDebugOverride, initializationProgress);
            }

            this.prepared = true;
        }
    }

    @Override
    public void prepareForFirstActivation(Context context, boolean allowDebugOverride, Consumer<InitializationProgress.Stage> initializationProgress) throws EngineInitializationException {
        // The flag is set before prepare reads it, and it stays set for any later prepare on this
        // instance.
        this.firstActivation = true;
        this.prepare(context, allowDebugOverride, initializationProgress);

    }

    @Override
    public boolean requiresRestartAfterFailure() {
        // Without a delegate this is true once the provider's initialization has begun, even if it
        // then failed.
        return this.delegate != null ? this.delegate.requiresRestartAfterFailure() : this.started;
    }

    @Override
    public void setInitializationProgress(Consumer<InitializationProgress.Stage> progress) {
        // The field is kept in sync with the delegate, so both report stages to the same consumer,
        // and initialization without a delegate uses it too.
        this.initializationProgress = progress;
        if (this.delegate != null) {
            this.delegate.setInitializationProgress(progress);
        }

    }

    @Override
    public void setProxyOverride(ProxyOverride override, long generation, ProxyOperationCallback callback) {
        if (this.delegate != null) {
            this.delegate.setProxyOverride(override, generation, callback);
        } else {
            this.requireProvider().setProxyOverride(override, generation, callback);
        }

    }

    @Override
    public void setWebContentsDebuggingEnabled(boolean enabled) {
        if (this.delegate != null) {
            this.delegate.setWebContentsDebuggingEnabled(enabled);
        } else {
            this.requireProvider().setWebContentsDebuggingEnabled(enabled);
        }

    }

    @Override
    public ProxyTestOperation testProxy(ProxyOverride override, ProxyTestOptions options, ProxyTestCallback callback) {
        // Same delegate-then-provider forwarding; the returned operation comes from whichever side
        // handled the call.
        return this.delegate != null ? this.delegate.testProxy(override, options, callback) : this.requireProvider().testProxy(override, options, callback);
    }
}
