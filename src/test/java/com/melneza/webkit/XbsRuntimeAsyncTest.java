package com.melneza.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
 * Asynchronous initialize from an UNINITIALIZED runtime: a package list of its own gives this
 * class its own sandbox, so no other test has started the runtime here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melneza.webkit.async")
public class XbsRuntimeAsyncTest {

    /** Records progress stages, then the result or error. */
    static InitializationCallback recorder(List<Object> events) {
        return new InitializationCallback() {
            @Override
            public void onProgress(InitializationProgress progress) {
                events.add(progress.getStage());
            }

            @Override
            public void onSuccess(InitializationResult result) {
                events.add(result);
            }

            @Override
            public void onFailure(InitializationError error) {
                events.add(error);
            }
        };
    }

    /** Preparation runs on the runtime's own thread, so the main looper is run until it is done. */
    static void runUntil(List<Object> events, Class<?> last) throws InterruptedException {
        for (int i = 0; i < 500 && (events.isEmpty() || !last.isInstance(events.get(events.size() - 1))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void asyncInitializeReportsProgressThenSuccess() throws InterruptedException {
        List<Object> events = new ArrayList<>();
        List<Object> detached = new ArrayList<>();

        XbsRuntime.initialize(RuntimeEnvironment.getApplication(), XbsConfig.auto(), recorder(events));
        XbsRuntime.initialize(RuntimeEnvironment.getApplication(), XbsConfig.auto(), recorder(detached)).detach();
        assertEquals(InitializationState.INITIALIZING, XbsRuntime.getInitializationState());
        runUntil(events, InitializationResult.class);

        assertEquals(InitializationProgress.Stage.VALIDATING_CONFIGURATION, events.get(0));
        assertEquals(InitializationProgress.Stage.STARTING_SYSTEM, events.get(events.size() - 2));
        InitializationResult result = (InitializationResult) events.get(events.size() - 1);
        assertEquals(EngineType.SYSTEM, result.getEngineInfo().getEngineType());
        assertEquals(InitializationState.READY, XbsRuntime.getInitializationState());
        assertTrue(detached.isEmpty());
    }
}
