/*
 * Checks that a system-to-xbs activation is refused before the runtime is initialized, and is
 * attempted once the runtime runs with a config that allows it. The first call gets
 * INVALID_CONFIGURATION. The second call is driven by runUntil until an InitializationError
 * arrives. That failure then shows up in the activation's own error and state, while the runtime
 * stays READY on the system engine.
 */
package com.melneza.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * System-to-xbs activation, from an UNINITIALIZED runtime in a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melneza.webkit.activation")
public class XbsActivationTest {

    @Test
    public void activateXbsRunsOnlyOnceAllowedAndReady() throws InterruptedException {
        XbsConfig config = XbsConfig.builder().allowSystemToXbsActivation(true).build();
        List<Object> refused = new ArrayList<>();
        List<Object> attempted = new ArrayList<>();

        XbsRuntime.activateXbs(XbsRuntimeAsyncTest.recorder(refused));
        // Runs whatever the first activateXbs queued on the main looper, so the refusal lands in
        // its list before initialize changes the runtime.
        shadowOf(Looper.getMainLooper()).idle();
        XbsRuntime.initialize(RuntimeEnvironment.getApplication(), config);
        XbsRuntime.activateXbs(XbsRuntimeAsyncTest.recorder(attempted));
        // Progress stages may be recorded before the error, so the loop stops only when the last
        // recorded event is an InitializationError.
        XbsRuntimeAsyncTest.runUntil(attempted, InitializationError.class);

        assertEquals(InitializationFailure.INVALID_CONFIGURATION, ((InitializationError) refused.get(0)).getFailure());
        // The kernel cannot load here: the activation fails, and the runtime stays on the system engine.
        InitializationError error = (InitializationError) attempted.get(attempted.size() - 1);
        // The refusal code is ruled out, which shows this attempt got past the config check and
        // failed while loading.
        assertNotEquals(InitializationFailure.INVALID_CONFIGURATION, error.getFailure());
        assertEquals(error, XbsRuntime.getXbsActivationError());
        // The activation state is tracked apart from the runtime state, so a failed activation
        // leaves the runtime READY.
        assertEquals(InitializationState.FAILED_RETRYABLE, XbsRuntime.getXbsActivationState());
        assertEquals(InitializationState.READY, XbsRuntime.getInitializationState());
        assertEquals(EngineType.SYSTEM, XbsRuntime.getEngineInfo().getEngineType());
    }
}
