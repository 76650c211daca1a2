/*
 * Drives InitializationManager directly, without Android. Callbacks run on the calling thread, and
 * an error handler rethrows, so each delivery is in its list before the next line runs. One test
 * covers how the recovery action given to failSession decides whether a later initialize may start
 * a new session. The other covers how a joined session, a detached handle and abortSession share
 * one final delivery.
 */
package com.melneza.webkit.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melneza.webkit.InitializationCallback;
import com.melneza.webkit.InitializationError;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.InitializationResult;
import com.melneza.webkit.InitializationState;
import com.melneza.webkit.XbsConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The session rules, with callbacks run at once. */
public class InitializationManagerTest {
    /**
     * Runnable::run delivers callbacks synchronously; the third argument rethrows whatever
     * exception it is handed, so a throwing callback fails the test instead of being dropped.
     */
    private final InitializationManager manager = new InitializationManager(new Object(), Runnable::run, e -> {
        throw e;
    });

    /**
     * Records a result, an error, or KERNEL_UPDATE_REQUIRED as a marker for
     * onKernelUpdateRequired, all in one list, so order and count can be checked together.
     */
    private static InitializationCallback recorder(List<Object> events) {
        return new InitializationCallback() {
            @Override
            public void onSuccess(InitializationResult result) {
                events.add(result);
            }

            @Override
            public void onFailure(InitializationError error) {
                events.add(error);
            }

            @Override
            public void onKernelUpdateRequired() {
                events.add(InitializationState.KERNEL_UPDATE_REQUIRED);
            }
        };
    }

    /**
     * Only the recovery action varies; failure code, stage and message stay fixed, so the action
     * alone decides the next state.
     */
    private static InitializationError error(InitializationError.RecoveryAction action) {
        return new InitializationError(InitializationFailure.NATIVE_LOAD_FAILED,
                InitializationProgress.Stage.LOADING_XBS, action, "m");
    }

    @Test
    public void aRetryableFailureAllowsANewSessionButARestartDoesNot() {
        List<Object> events = new ArrayList<>();
        InitializationManager.InitializationOutcome first = manager.initialize(XbsConfig.auto(), recorder(events), true);
        // RETRY moves the manager to FAILED_RETRYABLE, which still lets a new session start.
        manager.failSession(first.session, error(InitializationError.RecoveryAction.RETRY));
        assertEquals(InitializationState.FAILED_RETRYABLE, manager.getState());

        InitializationManager.InitializationOutcome second = manager.initialize(XbsConfig.auto(), recorder(events), true);
        assertTrue(second.accepted);
        // Starting the new session clears the previous error.
        assertNull(manager.getError());
        // RESTART_PROCESS is terminal: the next initialize is refused with RESTART_REQUIRED
        // instead of starting.
        manager.failSession(second.session, error(InitializationError.RecoveryAction.RESTART_PROCESS));

        InitializationManager.InitializationOutcome third = manager.initialize(XbsConfig.auto(), recorder(events), true);
        assertFalse(third.accepted);
        assertEquals(InitializationFailure.RESTART_REQUIRED, third.error.getFailure());
        assertEquals(InitializationState.RESTART_REQUIRED, manager.getState());
        // Three events in all: the two session failures, then the refusal of the third call, which
        // also reaches its callback.
        assertEquals(3, events.size());
    }

    @Test
    public void eachHandleGetsOneFinalDeliveryAndNoneOnceDetached() {
        List<Object> kept = new ArrayList<>();
        List<Object> detached = new ArrayList<>();
        InitializationManager.InitializationOutcome running = manager.initialize(XbsConfig.auto(), recorder(kept), true);
        // Joins the running session instead of starting one; detaching its handle means the final
        // delivery skips this recorder.
        manager.initialize(XbsConfig.auto(), recorder(detached), true).handle.detach();
        // A running session is joined, not started again, unless joining is refused.
        assertEquals(InitializationFailure.INITIALIZATION_IN_PROGRESS,
                manager.initialize(XbsConfig.auto(), recorder(new ArrayList<>()), false).error.getFailure());

        // Aborting with true ends the session as KERNEL_UPDATE_REQUIRED and delivers that outcome
        // to the kept handle.
        manager.abortSession(running.session, true);
        // The session is already over, so a late failure returns false and delivers nothing; kept
        // still holds one entry.
        assertFalse(manager.failSession(running.session, error(InitializationError.RecoveryAction.RETRY)));

        assertEquals(List.of(InitializationState.KERNEL_UPDATE_REQUIRED), kept);
        assertTrue(detached.isEmpty());
        assertEquals(InitializationState.KERNEL_UPDATE_REQUIRED, manager.getState());
    }
}
