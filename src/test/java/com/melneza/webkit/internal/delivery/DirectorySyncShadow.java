package com.melneza.webkit.internal.delivery;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's Os opens paths through RandomAccessFile and so cannot open a directory, which
 * KernelInstaller.syncDirectory does before fsync. This host stand-in opens directories as a
 * descriptor that fstat reports as a directory; files still go through Robolectric.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DirectorySyncShadow extends ShadowLinux {
    private static final Set<FileDescriptor> directories = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (new File(path).isDirectory()) {
            FileDescriptor descriptor = new FileDescriptor();
            directories.add(descriptor);
            return descriptor;
        }
        return super.open(path, flags, mode);
    }

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        if (directories.contains(descriptor)) {
            return new StructStat(0L, 0L, OsConstants.S_IFDIR | 0700, 1L, 0, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }
        return super.fstat(descriptor);
    }
}
