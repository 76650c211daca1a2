package com.melneza.webkit.internal.delivery;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import dalvik.system.InMemoryDexClassLoader;

import org.json.JSONException;

/**
 * A verified kernel held open: read-only descriptors of its dex and of its optional native AR
 * library, and the class the manifest names as its entry, loaded on first use. The descriptors
 * outlive the files, so a later change on disk does not reach loaded code.
 */
final class SealedDexLoader {
    /**
     * Manifest key naming the kernel's entry class.
     */
    private static final String ENTRY_CLASS_KEY = "entry";

    interface Closer {
        void close() throws IOException;
    }

    final SignedManifest manifest;
    final ParcelFileDescriptor dexFd;
    /**
     * Null when the kernel ships no AR library.
     */
    final ParcelFileDescriptor optionalFd;
    private Class<?> loadedClass;

    SealedDexLoader(SignedManifest manifest, ParcelFileDescriptor dexFd, ParcelFileDescriptor optionalFd) {
        this.manifest = manifest;
        this.dexFd = dexFd;
        this.optionalFd = optionalFd;
    }

    /**
     * The AR library is the manifest's native library entry, if it has one.
     */
    static SealedDexLoader openFromFiles(File kernelDir, SignedManifest manifest, File dexFile) throws IOException {
        ParcelFileDescriptor dex = ParcelFileDescriptor.open(dexFile, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            ParcelFileDescriptor optional = null;
            for (SignedManifest.FileEntry entry : manifest.entries.values()) {
                if (entry.path.endsWith(".so")) {
                    optional = ParcelFileDescriptor.open(new File(kernelDir, entry.path), ParcelFileDescriptor.MODE_READ_ONLY);
                    break;
                }
            }
            return new SealedDexLoader(manifest, dex, optional);
        } catch (IOException | RuntimeException e) {
            closeAllQuietly(e, dex::close);
            throw e;
        }
    }

    /**
     * Runs the closer; what it throws is attached to the failure already being reported.
     */
    static void closeAllQuietly(Throwable failure, Closer closer) {
        try {
            closer.close();
        } catch (IOException | RuntimeException e) {
            failure.addSuppressed(e);
        }
    }

    /**
     * A dex that cannot be mapped or a manifest without an entry class counts as a missing class.
     */
    synchronized Class<?> getLoadedClass() throws ClassNotFoundException {
        if (loadedClass == null) {
            ClassLoader loader;
            String entry;
            try {
                // The channel shares the descriptor, so it is not closed here.
                FileChannel channel = new FileInputStream(dexFd.getFileDescriptor()).getChannel();
                ByteBuffer dex = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                loader = new InMemoryDexClassLoader(dex, SealedDexLoader.class.getClassLoader());
                entry = manifest.manifest.getString(ENTRY_CLASS_KEY);
            } catch (IOException | JSONException e) {
                throw new ClassNotFoundException("kernel entry class", e);
            }
            loadedClass = Class.forName(entry, true, loader);
        }
        return loadedClass;
    }

    /**
     * Both descriptors are closed even when the first close fails.
     */
    void closeDescriptors() throws IOException {
        try {
            dexFd.close();
        } finally {
            if (optionalFd != null) {
                optionalFd.close();
            }
        }
    }
}
