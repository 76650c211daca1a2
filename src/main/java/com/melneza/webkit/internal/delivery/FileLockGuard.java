package com.melneza.webkit.internal.delivery;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs a body over a directory while holding both an in-process lock and a file lock on a named
 * file in that directory, so threads and processes sharing the directory take turns.
 */
final class FileLockGuard {
    private FileLockGuard() {
    }

    interface DirectoryProvider {
        File get() throws IOException;
    }

    static <T> T withFileLock(ReentrantLock lock, DirectoryProvider directory, String lockName,
            KernelInstaller.FileLoader<T> body) throws Exception {
        // The thread lock comes first: a JVM holds file locks per process, so two threads of one
        // process would otherwise meet an OverlappingFileLockException instead of waiting.
        lock.lock();
        try {
            File dir = directory.get();
            try (FileChannel channel = FileChannel.open(new File(dir, lockName).toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return body.load(dir);
            }
        } finally {
            lock.unlock();
        }
    }
}
