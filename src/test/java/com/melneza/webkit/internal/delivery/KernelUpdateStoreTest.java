package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.melneza.webkit.KernelUpdateStatus;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KernelUpdateStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The saved copy moves past the supplied revision and keeps every other field. */
    @Test
    public void saveAssignsNextRevisionAndLoadReadsBack() throws Exception {
        File dir = new File(context.getNoBackupFilesDir(), "store-test");
        dir.mkdirs();
        KernelUpdateStore store = new KernelUpdateStore(dir);
        KernelUpdateStatus saved = store.saveStatus(new KernelUpdateStatus(KernelUpdateStatus.Stage.DOWNLOADING,
                9L, "op", "k1", "k2", 5L, 10L, null));
        assertEquals(10L, saved.getRevision());
        assertEquals(KernelUpdateStatus.Stage.DOWNLOADING, saved.getStage());
        assertEquals("k2", saved.getTargetBuildId());
        assertEquals(5L, saved.getDownloadedBytes());
        assertNull(saved.getError());
        assertNotNull(store.loadStatusLocked());
    }

    /** A second holder of the delivery lock waits until the first one is done. */
    @Test
    public void deliveryLockSerializesHolders() throws Exception {
        File dir = context.getCacheDir();
        ReentrantLock lock = new ReentrantLock();
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicLong secondEntered = new AtomicLong();
        Thread first = new Thread(() -> {
            try {
                FileLockGuard.withFileLock(lock, () -> dir, "lock", d -> {
                    inside.countDown();
                    release.await();
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        first.start();
        inside.await(5, TimeUnit.SECONDS);
        Thread second = new Thread(() -> {
            try {
                FileLockGuard.withFileLock(lock, () -> dir, "lock", d -> {
                    secondEntered.set(System.nanoTime());
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        Thread.sleep(200);
        assertEquals(0L, secondEntered.get());
        release.countDown();
        second.join(5000);
        first.join(5000);
        assertEquals(true, secondEntered.get() != 0L);

        KernelPackage held = KernelPackage.tryAcquire(dir, "k");
        assertNull(KernelPackage.tryAcquire(dir, "k"));
        held.close();
        KernelPackage.tryAcquire(dir, "k").close();
    }
}
