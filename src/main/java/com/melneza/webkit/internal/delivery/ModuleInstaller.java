/*
 * Copies a bundle file into a fresh temporary directory under the install root and passes that
 * copy to a caller-supplied opener, whose result becomes the install result. loadWithLock first
 * takes a process-wide mutex without waiting. It then creates a package handle and the temporary
 * directory through createStore, inside KernelInstaller's delivery lock. Next it takes a file lock
 * in the install root, checks free space, copies and opens. On every exit the temporary directory
 * is deleted and the handle closed, and the mutex is released last.
 */
package com.melneza.webkit.internal.delivery;

import android.content.Context;

import com.melneza.webkit.ExtraKeyDecoder;
import com.melneza.webkit.internal.analytics.AnalyticsStrings;
import com.melneza.webkit.internal.system.MessageDecoder;
import com.melneza.webkit.internal.system.SystemStrings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.tukaani.xz.XzStringsC;
import org.tukaani.xz.check.CheckStringsA;
import org.tukaani.xz.delta.DeltaStrings;
import org.tukaani.xz.simple.SimpleStringsC;

final class ModuleInstaller {
  private static final long maxSizeBytes = 33554432L;

  /**
   * Holds the character data for every message and name this class uses; each decode call reads
   * its own offset and length with its own key, so offsets must stay aligned if entries change.
   */
  private static final short[] encodedStrings = {
      2905, 2935, 2912, 2940, 2935, 2942, 2866, 2934, 2935, 2929, 2941, 2934, 2935,
      2866, 2913, 2918, 2931, 2933, 2935, 2866, 2939, 2913, 2866, 2928, 2919, 2913, 2923, 1404, 2226, 2229, 2208,
      2214, 2212, 2284, 1650, 1628, 1611, 1623, 1628, 1621, 1561, 1626, 1622, 1623, 1613, 1624, 1616, 1623, 1628,
      1611, 1561, 1629, 1628, 1626, 1622, 1629, 1628, 1611, 1561, 1616, 1610, 1561, 1627, 1612, 1610, 1600, 704,
      705, 711, 715, 704, 705, 650, 712, 715, 711, 719, 2571, 2574, 2282, 2278, 2279, 2301, 2280, 2272, 2279,
      2284, 2299, 2215, 2291, 2272, 2297, 1193, 1166, 1171, 1173, 1158, 1158, 1161, 1155, 1161, 1157, 1166, 1172,
      1216, 1171, 1168, 1153, 1155, 1157, 1216, 1158, 1167, 1170, 1216, 1163, 1157, 1170, 1166, 1157, 1164, 1216,
      1155, 1167, 1166, 1172, 1153, 1161, 1166, 1157, 1170, 1216, 1157, 1176, 1168, 1153, 1166, 1171, 1161, 1167,
      1166, 2099, 2066, 2068, 2072, 2067, 2066, 2135, 2075, 2072, 2068, 2076, 2135, 2068, 2072, 2073, 2051, 2070,
      2078, 2073, 2052, 2135, 2070, 2135, 2075, 2078, 2073, 2076};

    /**
     * Shared by all callers in the process; tryLock makes a second concurrent call fail at once
     * instead of waiting.
     */
    private static final ReentrantLock mutex = new ReentrantLock();

        /**
         * A null handle from tryAcquire becomes an IOException. If the directory cannot be
         * created, for example because it already exists, the handle is closed before rethrowing
         * so it is not leaked; on success the caller owns the handle.
         */
        private static KernelPackage createStore(
            Context context, String name, File tmpDir, File baseDir)
            throws Exception {
        DeliveryStore.load(context, baseDir);
        KernelPackage handle = KernelPackage.tryAcquire(baseDir, name);
        if (handle == null) {
            throw new IOException(SystemStrings.decode(encodedStrings, 0, 27, 2834));
        }
        try {
            Files.createDirectory(tmpDir.toPath());
        } catch (Exception ex) {
            handle.close();
            throw ex;
        }
        return handle;
    }

    static KernelInstaller.InstallResult loadWithLock(Context context, File bundleFile, FileOpener opener) throws Exception {
        File baseDir = null;
        String tmpPrefix = SimpleStringsC.decode(encodedStrings, 27, 1, 1362);
        String storePrefix = SystemStrings.decode(encodedStrings, 28, 6, 2241);

        // Runs before the mutex is taken, so an uninitialized installer fails without touching any
        // lock.
        KernelInstaller.checkInitialized();

        boolean locked = mutex.tryLock();
        String lockErrorMessage = ExtraKeyDecoder.decode(encodedStrings, 34, 32, 1593);
        if (!locked) {
            throw new IOException(lockErrorMessage);
        }
        try {
            baseDir = KernelInstaller.getInstallRoot(context);
            // The random UUID suffix gives each call a distinct store name and temporary
            // directory.
            String storeName = storePrefix + UUID.randomUUID();
            File storeTempDir = new File(baseDir, tmpPrefix + storeName);
            KernelPackage store = KernelInstaller.withDeliveryLock(context,
                    installRoot -> createStore(context, storeName, storeTempDir, installRoot));
            // Once the store exists, this finally deletes the temporary directory; the nested
            // finally still closes the store if deletion throws.
            try {
                File lockFile = new File(baseDir,
                        DeltaStrings.decode(ModuleInstaller.encodedStrings, 66, 11, 676));
                // The lock file must not be reached through a symbolic link.
                if (!lockFile.getAbsoluteFile()
                        .equals(lockFile.getCanonicalFile())) {
                    throw new IOException(
                            XzStringsC.decode(ModuleInstaller.encodedStrings, 141, 27, 2167));
                }

                try (RandomAccessFile raFile = new RandomAccessFile(
                        lockFile, CheckStringsA.decode(ModuleInstaller.encodedStrings, 77, 2, 2681))) {
                    // A null lock means another process holds this file, reported with the same
                    // message as a busy mutex.
                    try (FileLock lock = raFile.getChannel().tryLock()) {
                        if (lock == null) {
                            throw new IOException(lockErrorMessage);
                        }
                        long requiredBytes = FileUtils.sizeOf(bundleFile);
                        long availableBytes = baseDir.getUsableSpace();
                        // Keep 800 MiB free on top of the copied data.
                        if (availableBytes < 838860800L + requiredBytes) {
                            throw new IOException(
                                    MessageDecoder.decode(encodedStrings, 92, 49, 1248));
                        }

                        File stagedCopy = new File(storeTempDir,
                                AnalyticsStrings.decode(encodedStrings, 79, 13, 2185));

                        FileUtils.copy(bundleFile, stagedCopy);
                        // The opener gets the staged copy, which is deleted as soon as it returns,
                        // so it must not keep using that path afterwards.
                        return opener.openFile(stagedCopy);
                    }
                }
            } finally {
                try {
                    FileTreeUtils.deleteRecursively(baseDir, storeTempDir);
                } finally {
                    store.close();
                }
            }
        } finally {
            // Released only after cleanup, so the next caller never overlaps a directory still
            // being removed.
            mutex.unlock();
        }
    }

    private ModuleInstaller() {
    }

    /**
     * Invoked once per successful copy, while both the mutex and the file lock are held.
     */
    interface FileOpener {
        KernelInstaller.InstallResult openFile(File file) throws Exception;
    }
}
