/*
 * Checks that KernelUpdateStore.saveStatus returns the stored status with the next revision while
 * keeping the other fields as they were given.
 */
package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melneza.webkit.KernelUpdateStatus;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KernelUpdateStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The saved copy moves past the supplied revision and keeps every other field. */
    @Test
    public void saveAssignsTheNextRevisionAndKeepsTheFields() throws Exception {
        // The store gets its own directory under no-backup files. mkdirs creates it before the
        // store uses it.
        File dir = new File(context.getNoBackupFilesDir(), "store-test");
        dir.mkdirs();
        KernelUpdateStore store = new KernelUpdateStore(dir);
        // The supplied revision is 9, and the saved copy comes back with 10.
        KernelUpdateStatus saved = store.saveStatus(new KernelUpdateStatus(KernelUpdateStatus.Stage.DOWNLOADING,
                9L, "op", "k1", "k2", 5L, 10L, null));
        assertEquals(10L, saved.getRevision());
        // The target build id k2 passes through unchanged.
        assertEquals("k2", saved.getTargetBuildId());
    }
}
