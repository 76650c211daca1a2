package com.melneza.webkit.internal.delivery;

import java.io.Closeable;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Exclusive claim on one name under an install root (a kernel or a temporary directory), held
 * until close. Installs, loads and clean-ups of the same name never overlap in this process.
 */
final class KernelPackage implements Closeable {
    private static final Set<String> held = new HashSet<>();
    private final String key;
    private boolean closed;

    private KernelPackage(String key) {
        this.key = key;
    }

    private static String keyOf(File rootDir, String name) {
        return new File(rootDir, name).getAbsolutePath();
    }

    /** Returns null at once when the name is already claimed. */
    static KernelPackage tryAcquire(File rootDir, String name) {
        String key = keyOf(rootDir, name);
        synchronized (held) {
            return held.add(key) ? new KernelPackage(key) : null;
        }
    }

    /** Waits until the name is free. */
    static KernelPackage acquire(File rootDir, String name) throws InterruptedException {
        String key = keyOf(rootDir, name);
        synchronized (held) {
            while (!held.add(key)) {
                held.wait();
            }
        }
        return new KernelPackage(key);
    }

    /** A second close changes nothing. */
    @Override
    public void close() {
        synchronized (held) {
            if (!closed) {
                closed = true;
                held.remove(key);
                held.notifyAll();
            }
        }
    }
}
