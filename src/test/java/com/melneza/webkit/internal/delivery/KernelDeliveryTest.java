/*
 * Exercises the delivery package through the state it keeps under the install root. It covers the
 * delivery lock across threads, rollback of a pending kernel after a failed load, and building an
 * install request without telemetry. It also covers how failures map to update error codes, and
 * the refusal of unsafe names and paths. The rollback test writes a DeliveryState with
 * DeliveryStore.writeBundle so that initializeKernel reads it back. It then reloads that state to
 * see what handleFailure and close left behind.
 */
package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.KernelDeliveryConfig;
import com.melneza.webkit.KernelUpdateError;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.KernelUpgradeResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KernelDeliveryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A second holder of the delivery lock waits until the first one is done. */
    @Test
    public void deliveryLockLetsOneHolderInAtATime() throws Exception {
        // inside opens once the first thread holds the lock. release lets it leave. secondDone
        // drops to zero only once the second thread gets in.
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        Thread first = new Thread(() -> lockAnd(() -> {
            inside.countDown();
            release.await();
        }));
        first.start();
        // Waiting here makes sure the second thread starts while the lock is already held, so it
        // must contend for it.
        inside.await();
        Thread second = new Thread(() -> lockAnd(secondDone::countDown));
        second.start();
        // A bounded 300 ms wait. The second thread should still be blocked, so its latch stays at
        // 1.
        second.join(300);
        assertEquals(1L, secondDone.getCount());
        // Letting the first holder go must let the second one in. The joins make sure both have
        // finished before the final check.
        release.countDown();
        second.join();
        first.join();
        assertEquals(0L, secondDone.getCount());
    }

    private interface Body {
        void run() throws Exception;
    }

    /**
     * Runs the body as the withDeliveryLock callback, which returns null. Checked exceptions,
     * including those from await, are rethrown unchecked so the body fits a plain Thread lambda.
     */
    private void lockAnd(Body body) {
        try {
            KernelInstaller.withDeliveryLock(context, dir -> {
                body.run();
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A failed load of a pending upgrade rejects it, and the next load uses the committed one. */
    @Test
    public void failedUpgradeRollsBackToCommittedKernel() throws Exception {
        File root = KernelInstaller.getInstallRoot(context);
        DeliveryState state = new DeliveryState();
        // k1 stands as the committed kernel and k2 as the pending upgrade.
        state.currentKernel = "k1";
        state.pendingKernel = "k2";
        DeliveryStore.writeBundle(root, state);

        // With a pending kernel present, the load picks k2 rather than the committed k1.
        KernelDelivery.DeliveryJob job = KernelDelivery.initializeKernel(context, false);
        assertEquals("k2", job.kernelName);
        // A HASH_MISMATCH on the pending kernel is handled, so the result is true. Once the job is
        // closed, the stored state no longer lists k2 as pending and lists it as rejected.
        assertTrue(job.handleFailure(new DeliveryFailure(InitializationFailure.HASH_MISMATCH, "bad")));
        job.close();

        DeliveryState after = DeliveryStore.load(context, root);
        assertNull(after.pendingKernel);
        assertTrue(after.rejectedKernels.contains("k2"));
        // The upgrade result reads ROLLED_BACK and carries the original failure over as
        // HASH_MISMATCH.
        KernelUpgradeResult result = KernelDelivery.upgradeResult(after);
        assertEquals(KernelUpgradeResult.Outcome.ROLLED_BACK, result.getOutcome());
        assertEquals(KernelUpdateError.Code.HASH_MISMATCH, result.getError().getCode());

        // The next load falls back to k1, and with no upgrade in play there is no previous kernel.
        try (KernelDelivery.DeliveryJob next = KernelDelivery.initializeKernel(context, false)) {
            assertEquals("k1", next.kernelName);
            assertNull(next.previousKernel);
        }
        // The committed kernel's files are missing here, so it is not reported as installed.
        KernelInstaller.LoadOutcome outcome = KernelInstaller.loadOutcome(context);
        // No kernel files were ever written, so the outcome is MISSING_ARTIFACT rather than
        // installed.
        assertFalse(outcome.installed);
        assertEquals(InitializationFailure.MISSING_ARTIFACT, outcome.failure);
    }

    /** The install task is built for a matching snapshot even when the answer has no telemetry. */
    @Test
    public void installTaskIsBuiltWithoutTelemetry() throws Exception {
        // Only buildRequest runs here. The localhost base URL is never contacted.
        KernelDeliveryConfig config = new KernelDeliveryConfig("http://localhost/", "app", "stable");
        DeliveryManager manager = new DeliveryManager(context, config, new DeliveryClient(config));
        JSONObject snapshot = new JSONObject().put("digest", "d1");
        // The snapshot's digest d1 matches the request's digest, and the result carries no
        // telemetry, yet a task is still built.
        assertNotNull(manager.buildRequest(new DeliveryManager.DeliveryResult(snapshot, snapshot),
                new DeliveryRequest(new JSONObject().put("digest", "d1"), "app", "session")));
    }

    @Test
    public void failuresAreClassifiedByCauseAndStage() {
        KernelUpdateStatus.Stage installing = KernelUpdateStatus.Stage.INSTALLING;
        // A DeliveryFailure is classified by the InitializationFailure it carries. A signature
        // failure maps to SIGNATURE_INVALID and an update-required failure maps to
        // KERNEL_INCOMPATIBLE.
        assertEquals(KernelUpdateError.Code.SIGNATURE_INVALID, KernelDelivery.classify(
                new DeliveryFailure(InitializationFailure.KERNEL_SIGNATURE_INVALID, "m"), installing).getCode());
        assertEquals(KernelUpdateError.Code.KERNEL_INCOMPATIBLE, KernelDelivery.classify(
                new DeliveryFailure(InitializationFailure.KERNEL_UPDATE_REQUIRED, "m"), installing).getCode());
        // A missing digest algorithm counts as a signature problem. A plain IOException while
        // installing counts as storage.
        assertEquals(KernelUpdateError.Code.SIGNATURE_INVALID,
                KernelDelivery.classify(new NoSuchAlgorithmException(), installing).getCode());
        assertEquals(KernelUpdateError.Code.STORAGE_ERROR,
                KernelDelivery.classify(new IOException(), installing).getCode());

        // An UncheckedIOException while checking for an update is a network error, and the advice
        // is to retry later.
        KernelUpdateError network = KernelDelivery.classify(new UncheckedIOException(new IOException()),
                KernelUpdateStatus.Stage.CHECKING_FOR_UPDATE);
        assertEquals(KernelUpdateError.Code.NETWORK_ERROR, network.getCode());
        assertEquals(KernelUpdateError.RecoveryAction.RETRY_LATER, network.getRecoveryAction());
        // Anything not matched above is an internal error.
        assertEquals(KernelUpdateError.Code.INTERNAL_ERROR,
                KernelDelivery.classify(new IllegalStateException(), installing).getCode());
    }

    @Test
    public void unsafeNamesAndPathsAreRefused() throws Exception {
        File root = KernelInstaller.getInstallRoot(context);
        // resolveChild refuses a name with a separator and the ".." name. A plain name resolves to
        // a direct child of root.
        assertThrows(IllegalArgumentException.class, () -> DeliveryStore.resolveChild(root, "a/b"));
        assertThrows(IllegalArgumentException.class, () -> DeliveryStore.resolveChild(root, ".."));
        assertEquals(new File(root, "k1"), DeliveryStore.resolveChild(root, "k1"));
        // An empty segment makes a manifest path unsafe, and so does a 241-character path.
        assertFalse(SignedManifest.isSafePath("a//b"));
        assertFalse(SignedManifest.isSafePath("x".repeat(241)));
        File outside = new File(root.getParentFile(), "other");
        // deleteRecursively throws rather than delete a target that lies outside the given root.
        assertThrows(IOException.class, () -> FileTreeUtils.deleteRecursively(root, new File(outside, "k")));
    }
}
