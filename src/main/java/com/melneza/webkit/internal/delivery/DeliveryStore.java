/*
 * Loads and saves a per-directory delivery state that lives either in one serialized bundle file
 * or in several separate small files in a base directory. A load prefers the bundle when one
 * exists. Otherwise it builds a DeliveryState from a version file, an optional JSON config checked
 * against the installed manifest, and an optional hash file. A checked load then writes the result
 * back as a bundle and deletes the separate files. Validation helpers compare stored config
 * against a SignedManifest, and directory checks decide whether the app data directory may be
 * used.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.internal.analytics.AnalyticsStringsA;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.analytics.AnalyticsStringsB;
import com.melneza.webkit.internal.chromium.ChromiumStrings;
import com.melneza.webkit.internal.system.MessageDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.json.JSONObject;
import org.tukaani.xz.XzStringsA;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.check.CheckStringsB;
import org.tukaani.xz.common.CommonStringsA;
import org.tukaani.xz.common.CommonStringsC;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.lz.LzStringsA;
import org.tukaani.xz.lz.LzStringsB;
import org.tukaani.xz.lz.LzStringsC;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.lzma.LzmaStringsB;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.simple.SimpleStringsB;

final class DeliveryStore {
    /**
     * Size cap of 524288 bytes; both reading and writing the bundle are held to it, so a bundle
     * that could be written can always be read back.
     */
    private static final int MAX_BYTES = 512 * 1024;
    /**
     * Holds encoded text for the file names, JSON keys and messages used below; each use passes an
     * offset, a length and a key to a decoder.
     */
    private static final short[] encodedTable = {1626, 1631, 1616, 1619, 1621, 1615, 1621, 1626, 1619, 1560, 1628, 1605, 1625, 1624, 1809, 1799, 1806, 1799, 1793, 1814, 1799, 1798, 3183, 3178, 3199, 3178, 3110, 3192, 3172, 3198, 3193, 3176, 3182, 3109, 3169, 3192, 3172, 3173, 2513, 2559, 2536, 2548, 2559, 2550, 2490, 2558, 2555, 2542, 2555, 2490, 2559, 2530, 2547, 2537, 2542, 2537, 2490, 2541, 2547, 2542, 2546, 2549, 2543, 2542, 2490, 2555, 2490, 2537, 2559, 2550, 2559, 2553, 2542, 2559, 2558, 2490, 2537, 2549, 2543, 2536, 2553, 2559, 1076, 1078, 1057, 1076, 1061, 1078, 1057, 1056, 2029, 2020, 2022, 2016, 2018, 2040, 1964, 2033, 2035, 2020, 2033, 2016, 2035, 2016, 2037, 2024, 2030, 2031, 1665, 1699, 1716, 1697, 1712, 1699, 1716, 1717, 1777, 1722, 1716, 1699, 1727, 1716, 1725, 1777, 1721, 1712, 1698, 1777, 1727, 1726, 1777, 1712, 1714, 1701, 1720, 1703, 1716, 1777, 1697, 1699, 1716, 1717, 1716, 1714, 1716, 1698, 1698, 1726, 1699, 422, 392, 415, 387, 392, 385, 461, 393, 388, 415, 392, 398, 409, 386, 415, 404, 461, 398, 386, 387, 409, 396, 388, 387, 414, 461, 396, 461, 385, 388, 387, 390, 1407, 1394, 1394, 1385, 1346, 1406, 1394, 1384, 1395, 1385, 1148, 1137, 1137, 1130, 1075, 3133, 3100, 3087, 3088, 3098, 3100, 3161, 3099, 3094, 3094, 3085, 3161, 3088, 3101, 3100, 3095, 3085, 3088, 3085, 3072, 3161, 3088, 3082, 3161, 3084, 3095, 3096, 3087, 3096, 3088, 3093, 3096, 3099, 3093, 3100, 3138, 3161, 3098, 3096, 3095, 3095, 3094, 3085, 3161, 3096, 3084, 3085, 3089, 3094, 3083, 3088, 3075, 3100, 3161, 3098, 3094, 3093, 3101, 3161, 3096, 3098, 3085, 3088, 3087, 3096, 3085, 3088, 3094, 3095, 2901, 2882, 2910, 2907, 2899, 2942, 2899, 1984, 2043, 2046, 2043, 2042, 2018, 2043, 1973, 2046, 2032, 2023, 2043, 2032, 2041, 1973, 2033, 2036, 2017, 2036, 1973, 2022, 2042, 2016, 2023, 2038, 2032, 564, 527, 522, 527, 526, 534, 527, 577, 522, 516, 531, 527, 516, 525, 577, 517, 512, 533, 512, 577, 530, 526, 532, 531, 514, 516, 577, 517, 532, 531, 520, 527, 518, 577, 512, 514, 533, 520, 535, 512, 533, 520, 526, 527, 3060, 3034, 3021, 3025, 3034, 3027, 2975, 3035, 3038, 3019, 3038, 2975, 3020, 3024, 3018, 3021, 3036, 3034, 2975, 3036, 3031, 3038, 3025, 3032, 3034, 3035, 2975, 3037, 3034, 3033, 3024, 3021, 3034, 2975, 3034, 3015, 3034, 3036, 3018, 3019, 3030, 3024, 3025, 2520, 2511, 2515, 2518, 2526, 2547, 2526, 2561, 2564, 2577, 2564, 2598, 2570, 2568, 2581, 2564, 2577, 2572, 2567, 2572, 2569, 2572, 2577, 2588, 912, 917, 896, 917, 946, 923, 902, 921, 917, 896, 957, 912, 1140, 1144, 1143, 1136, 1151, 1148, 1130, 1133, 1098, 1137, 1144, 1067, 1068, 1071, 1806, 1831, 1829, 1827, 1825, 1851, 1890, 1839, 1827, 1836, 1835, 1828, 1831, 1841, 1846, 1890, 1835, 1830, 1831, 1836, 1846, 1835, 1846, 1851, 1890, 1835, 1841, 1890, 1835, 1836, 1825, 1837, 1836, 1841, 1835, 1841, 1846, 1831, 1836, 1846, 2387, 2426, 2424, 2430, 2428, 2406, 2367, 2427, 2430, 2411, 2430, 2367, 2412, 2416, 2410, 2413, 2428, 2426, 2367, 2427, 2416, 2426, 2412, 2367, 2417, 2416, 2411, 2367, 2418, 2430, 2411, 2428, 2423, 2367, 2422, 2411, 2412, 2367, 2412, 2422, 2424, 2417, 2426, 2427, 2367, 2418, 2430, 2417, 2422, 2425, 2426, 2412, 2411, 1188, 1163, 1221, 1156, 1158, 1169, 1164, 1171, 1156, 1169, 1164, 1162, 1163, 1221, 1156, 1169, 1169, 1152, 1160, 1173, 1169, 1221, 1175, 1152, 1172, 1168, 1164, 1175, 1152, 1174, 1221, 1164, 1169, 1174, 1221, 1162, 1170, 1163, 1164, 1163, 1154, 1221, 1161, 1162, 1156, 1153, 1152, 1175, 1780, 1777, 1790, 1789, 1787, 1761, 1787, 1780, 1789, 1718, 1778, 1771, 1783, 1782, 2759, 2793, 2814, 2786, 2793, 2784, 2732, 2784, 2789, 2794, 2793, 2799, 2805, 2799, 2784, 2793, 2732, 2815, 2808, 2797, 2808, 2793, 2732, 2793, 2804, 2799, 2793, 2793, 2792, 2815, 2732, 2784, 2789, 2785, 2789, 2808, 911, 963, 960, 970, 1942, 1927, 1927, 1960, 1935, 1941, 1924, 851, 837, 844, 837, 835, 852, 837, 836, 2680, 2682, 2669, 2680, 2665, 2682, 2669, 2668, 2819, 2822, 2835, 2822, 2890, 2836, 2824, 2834, 2837, 2820, 2818, 2889, 2829, 2836, 2824, 2825, 1265, 1213, 1214, 1204, 474, 410, 401, 387};

    private DeliveryStore() {}

    /**
     * Checked load: it may call MissingVersionHandler, records installs with a timestamp, and
     * rewrites the directory as a bundle.
     */
    static DeliveryState load(Context c, File base) throws Exception {
        return loadWithFallback(c, base, true);
    }

    /**
     * The checkDataDir flag picks the read method in readBytes and decides whether the load may
     * change anything on disk. With false, the method only reads and builds state in memory.
     */
    private static DeliveryState loadWithFallback(Context c, File base, boolean checkDataDir) throws Exception {
        File bundleFile = new File(base, CommonStringsC.decode(encodedTable, 0, 14, 1590));
        // A stored bundle takes precedence over the individual files.
        if (hasBackup(bundleFile)) {
            // The bundle is returned as stored and the separate files are not consulted. A checked
            // load still deletes them so they cannot be read later.
            DeliveryState b = DeliveryState.fromBytes(readBytes(bundleFile, MAX_BYTES, checkDataDir));
            if (checkDataDir) {
                deleteBundleFiles(base);
            }
            return b;
        }
        DeliveryState b = new DeliveryState();
        // The chained assignment sets both the state's current kernel and the local copy. It stays
        // null when neither the file nor its suffixed variant exists.
        String version = b.currentKernel = readAsciiFile(new File(base, CommonStringsC.decode(encodedTable, 14, 8, 1890)), checkDataDir);
        if (version == null && checkDataDir) {
            // Only checked loads react to a missing version; unchecked loads carry on with a null
            // current kernel.
            MissingVersionHandler.handle(c, base);
        }
        File configFile = new File(base, ExtraKeyDecoder.decode(encodedTable, 22, 16, 3083));
        if (hasBackup(configFile)) {
            // The config is read with a 4096-byte cap and parsed as UTF-8 JSON.
            JSONObject cfg = new JSONObject(new String(readBytes(configFile, 4 * 1024, checkDataDir), StandardCharsets.UTF_8));
            String v = b.currentKernel;
            // A config without a current kernel cannot be matched to a manifest, so the load fails
            // rather than guess.
            if (v == null) {
                throw incompatibleError(AnalyticsLogStrings.decode(encodedTable, 38, 44, 2458));
            }
            // The manifest comes from the subdirectory named by the version, resolved through
            // resolveChild so the name cannot point outside base.
            b.json = mergeConfig(cfg, KernelInstaller.readManifest(resolveChild(base, v)));
        }
        File hashFile = new File(base, ExtraKeyDecoder.decode(encodedTable, 82, 8, 1092));
        String hash = readAsciiFile(hashFile, checkDataDir);
        // A hash equal to the current kernel is ignored. Only a differing hash counts as a pending
        // change, and that needs a known current kernel.
        if (hash != null && !hash.equals(b.currentKernel)) {
            if (b.currentKernel == null) {
                throw incompatibleError(CommonStringsA.decode(encodedTable, 108, 41, 1745));
            }
            if (checkDataDir) {
                String sv = getSettingsVersion(c);
                long now = SystemClock.elapsedRealtime();
                // Checked loads store the hash as an install record together with the settings
                // version and SystemClock.elapsedRealtime. getSettingsVersion throws if the
                // setting is unset, which aborts the load.
                b.recordInstall(hash, ExtraKeyDecoder.decode(encodedTable, 90, 18, 1921), sv, now);
            } else {
                // Unchecked loads keep only the raw hash and leave no install record.
                b.hash = hash;
            }
        }
        if (checkDataDir) {
            // The bundle is written before the separate files are deleted, so a failure between
            // the two steps leaves the data readable on the next load.
            writeBundle(base, b);
            deleteBundleFiles(base);
        }
        return b;
    }

    static File resolveChild(File parent, String name) throws IOException {
        // The name is validated first; the canonical-path check below adds to that validation and
        // does not replace it.
        VersionNames.validate(name);
        File f = new File(parent, name);
        // Rejects names that resolve outside the parent directory.
        boolean inside = f.getAbsoluteFile().equals(f.getCanonicalFile());
        for (;;) {
            switch (inside ? 1 : 0) {
                case 1:
                    return f;
                default:
                case 0:
                    throw new IOException(LzmaStringsB.decode(encodedTable, 149, 32, 493));
            }
        }
    }

    static String getSettingsVersion(Context c) throws IOException {
        // A missing setting reads as -1, and any negative value is treated as unavailable.
        int sv = Settings.Global.getInt(c.getContentResolver(), AnalyticsStringsB.decode(encodedTable, 181, 10, 1309), -1);
        for (;;) {
            switch (sv >= 0 ? 1 : 0) {
                case 1:
                    // The result is a fixed prefix followed by the decimal value; a setting of 7
                    // gives the prefix followed by "7".
                    return new StringBuilder(ChromiumStrings.decode(encodedTable, 191, 5, 1054)).append(sv).toString();
                default:
                case 0:
                    throw new IOException(LzStringsB.decode(encodedTable, 196, 69, 3193));
            }
        }
    }

    private static String readAsciiFile(File f, boolean checkDataDir) throws Exception {
        boolean exists = hasBackup(f);
        for (;;) {
            switch (exists ? 1 : 0) {
                case 1:
                    // Reads at most 128 bytes and decodes them as US-ASCII. The result is what
                    // VersionNames.validate returns, so invalid content throws instead of
                    // returning.
                    return VersionNames.validate(new String(readBytes(f, 128, checkDataDir), StandardCharsets.US_ASCII));
                default:
                case 0:
                    return null;
            }
        }
    }

    /**
     * Returns the JSON to use for manifest m. The name is taken from the stored JSON when present,
     * otherwise from the current kernel.
     */
    static JSONObject validateConfig(DeliveryState b, SignedManifest m, boolean checkDataDir) throws Exception {
        JSONObject o = b.json;
        String name = o == null ? b.currentKernel : o.getString(DeliveryStringTable.decode(encodedTable, 265, 7, 2871));
        if (!m.name.equals(name)) {
            throw incompatibleError(MessageDecoder.decode(encodedTable, 342, 43, 3007));
        }
        JSONObject current = b.json;
        // Stored JSON wins. It is checked against the manifest and returned unchanged.
        if (current != null) {
            DeliveryManifest.validate(current, m);
            return b.json;
        }
        // Without stored JSON, a pending install record or an unchecked load cannot fall back to
        // fresh JSON, so both fail. Only the checked path builds JSON from the manifest.
        if (b.installState != null) {
            throw incompatibleError(RangeCoderStringsB.decode(encodedTable, 298, 44, 609));
        }
        if (!checkDataDir) {
            throw incompatibleError(CheckStringsB.decode(encodedTable, 272, 26, 1941));
        }
        return DeliveryManifest.toJson(m);
    }

    static JSONObject mergeConfig(JSONObject cfg, SignedManifest m) throws Exception {
        // The config must name the same manifest; a mismatch uses the same message as the field
        // mismatch below.
        if (!m.name.equals(cfg.getString(ExtraKeyDecoder.decode(encodedTable, 385, 7, 2490)))) {
            throw incompatibleError(LzStringsC.decode(encodedTable, 475, 53, 2335));
        }
        // One field of a nested manifest object must equal the same key in the config before the
        // config is accepted.
        JSONObject je = m.manifest.getJSONObject(CommonStringsC.decode(encodedTable, 392, 17, 2661));
        String fKey = CheckStringsA.decode(encodedTable, 409, 12, 1012);
        if (!je.getString(fKey).equals(cfg.getString(fKey))) {
            throw incompatibleError(LzStringsC.decode(encodedTable, 475, 53, 2335));
        }
        // The merged JSON starts from the manifest's own JSON and overrides only the checked field
        // with the config's value.
        JSONObject merged = DeliveryManifest.toJson(m);
        merged.put(fKey, cfg.getString(fKey));
        String cfgVersionKey = LzStringsC.decode(encodedTable, 421, 14, 1049);
        // The second key is optional in the config. When present, it must agree with the merged
        // JSON's value or the merge fails.
        if (cfg.has(cfgVersionKey)) {
            if (!merged.getString(cfgVersionKey).equals(cfg.getString(cfgVersionKey))) {
                throw incompatibleError(AnalyticsLogStrings.decode(encodedTable, 435, 40, 1858));
            }
        }
        return merged;
    }

    /**
     * Rejects any update while an install is pending. Otherwise it runs validateConfig only for
     * its checks; the returned JSON is discarded.
     */
    static void applyUpdate(Context c, DeliveryState b, SignedManifest m) throws Exception {
        if (b.installState != null) {
            throw incompatibleError(LzStringsC.decode(encodedTable, 528, 48, 1253));
        }
        // Whether an empty or missing data subdirectory exists decides if validateConfig may build
        // fresh JSON.
        validateConfig(b, m, canUseDataDir(c));
    }

    static void writeBundle(File base, DeliveryState b) throws Exception {
        // Serializes first so the size check sees the exact bytes that would be written.
        byte[] bytes = b.toBytes();
        boolean tooLarge = bytes.length > MAX_BYTES;
        for (;;) {
            switch (tooLarge ? 1 : 0) {
                case 1:
                    throw new IOException(AnalyticsStringsA.decode(encodedTable, 590, 36, 2700));
                case 0:
                    // Writes the bundle through KernelInstaller.writeAtomically.
                    KernelInstaller.writeAtomically(new File(base, CommonStringsC.decode(encodedTable, 576, 14, 1688)), bytes);
                    return;
            }
        }
    }

    // True if the file exists either under its own name or with the extra suffix.
    private static boolean hasBackup(File f) {
        boolean exists = f.exists();
        for (;;) {
            switch (exists ? 1 : 0) {
                case 0:
                    // The suffixed variant is checked only when the plain file is absent.
                    return new File(f.getPath() + DeltaStrings.decode(encodedTable, 626, 4, 929)).exists();
                case 1:
                    return true;
            }
        }
    }

    private static byte[] readBytes(File f, int maxBytes, boolean checkDataDir) throws IOException {
        for (;;) {
            switch (checkDataDir ? 1 : 0) {
                default:
                case 0:
                    // Checked loads read with readWithBackup, unchecked loads with readAtomicFile.
                    // Both are bounded by maxBytes.
                    return KernelInstaller.readAtomicFile(f, maxBytes);
                case 1:
                    return KernelInstaller.readWithBackup(f, maxBytes);
            }
        }
    }

    static DeliveryState loadUnchecked(Context c, File base) throws Exception {
        return loadWithFallback(c, base, false);
    }

    static boolean canUseDataDir(Context c) {
        // Checks one fixed subdirectory of the app data directory. Usable means it is missing, or
        // it is an empty directory that is not a link.
        File dataDir = new File(c.getDataDir(), LzStringsA.decode(encodedTable, 630, 7, 2039));
        // From API 26 on, java.nio.file is available and isSafeDirectory does the check. Older
        // releases use lstat below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isSafeDirectory(dataDir);
        }
        String[] names;
        try {
            // lstat does not follow links, so a symbolic link is not reported as a directory here
            // and is refused.
            boolean isDir = OsConstants.S_ISDIR(Os.lstat(dataDir.getPath()).st_mode);
            if (!isDir) {
                return false;
            }
            names = dataDir.list();
            // list() returns null on an I/O error, which is treated as unusable.
            if (names == null) {
                return false;
            }
        } catch (ErrnoException e) {
            // A missing directory is acceptable.
            return e.errno == OsConstants.ENOENT;
        }
        return names.length == 0;
    }

    // Accepts a missing path or an empty real directory; symbolic links are rejected.
    static boolean isSafeDirectory(File dir) {
        Path p = dir.toPath();
        LinkOption linkOption = LinkOption.NOFOLLOW_LINKS;
        // With NOFOLLOW_LINKS, a dangling link still counts as existing, so it reaches the link
        // test and is rejected.
        boolean exists = Files.exists(p, linkOption);
        if (!exists) {
            return true;
        }
        if (Files.isSymbolicLink(dir.toPath())) {
            return false;
        }
        if (!Files.isDirectory(dir.toPath(), linkOption)) {
            return false;
        }
        String[] names = dir.list();
        if (names == null) {
            return false;
        }
        return names.length == 0;
    }

    private static void deleteBundleFiles(File base) throws IOException {
        // Three base names, each tried with no suffix and with two suffixes, give nine paths in
        // total.
        String[] baseNames = new String[]{SimpleStringsB.decode(encodedTable, 637, 8, 800), LzmaStringsA.decode(encodedTable, 645, 8, 2568), AnalyticsStringsA.decode(encodedTable, 653, 16, 2919)};
        boolean deleted = false;
        for (String name : baseNames) {
            String[] sidecars = new String[]{"", CheckStringsB.decode(encodedTable, 669, 4, 1247), XzStringsA.decode(encodedTable, 673, 4, 500)};
            for (String suffix : sidecars) {
                // Missing paths are skipped without error; the flag records whether anything was
                // removed.
                deleted |= Files.deleteIfExists(new File(base, name + suffix).toPath());
            }
        }
        if (deleted) {
            // The directory is synced only when an entry was actually deleted, so the removals are
            // made durable.
            KernelInstaller.syncDirectory(base);
        }
    }

    /**
     * Every validation failure in this class is reported as KERNEL_INCOMPATIBLE, with the decoded
     * text as its message.
     */
    private static DeliveryFailure incompatibleError(String msg) {
        return new DeliveryFailure(InitializationFailure.KERNEL_INCOMPATIBLE, msg);
    }
}
