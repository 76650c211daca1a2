/*
 * Checks that KernelUpdateObservers forwards a status only when its revision is above the current
 * one. With a synchronous executor, the subscriber first gets the initial revision 0, then 3. The
 * later 2 and the repeated 3 are dropped, and 4 passes, which becomes the stored status.
 */
package com.melneza.webkit.internal;

import static org.junit.Assert.assertEquals;

import com.melneza.webkit.KernelUpdateStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KernelUpdateObserversTest {
    private static KernelUpdateStatus status(long revision) {
        // Only the revision varies; every other field is null or zero.
        return new KernelUpdateStatus(KernelUpdateStatus.Stage.CHECKING_POLICY, revision, null, null, null, 0L, 0L, null);
    }

    /** Equal and older revisions are dropped, so subscribers never see the revision go down. */
    @Test
    public void revisionsNeverGoDown() {
        List<Long> seen = new ArrayList<>();
        // The error handler ignores exceptions, and Runnable::run delivers each update before
        // updateStatus returns.
        KernelUpdateObservers observers = new KernelUpdateObservers(status(0L), Runnable::run, e -> {
        });
        observers.subscribe(s -> seen.add(s.getRevision()));
        observers.updateStatus(status(3L));
        observers.updateStatus(status(2L));
        observers.updateStatus(status(3L));
        observers.updateStatus(status(4L));
        assertEquals(List.of(0L, 3L, 4L), seen);
        assertEquals(4L, observers.getStatus().getRevision());
    }
}
