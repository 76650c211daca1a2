/*
 * Checks RuntimePolicy's two decisions, which take no Android state. classify keeps the failure
 * code carried by engine and runtime initialization exceptions, maps UnsatisfiedLinkError to
 * NATIVE_LOAD_FAILED, and maps any other throwable tested here to BROWSER_INITIALIZATION_FAILED.
 * canColdFallback must hold for auto mode with the second argument true, a zero count and the last
 * argument false.
 */
package com.melneza.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melneza.webkit.internal.EngineInitializationException;

import org.junit.Test;

public class RuntimePolicyTest {

    @Test
    public void classifyKeepsEngineFailuresAndSortsTheRest() {
        assertEquals(InitializationFailure.HASH_MISMATCH,
                RuntimePolicy.classify(new EngineInitializationException(InitializationFailure.HASH_MISMATCH, "m")));
        assertEquals(InitializationFailure.KERNEL_UPDATE_REQUIRED,
                RuntimePolicy.classify(new XbsInitializationException(InitializationFailure.KERNEL_UPDATE_REQUIRED, "m")));
        assertEquals(InitializationFailure.NATIVE_LOAD_FAILED, RuntimePolicy.classify(new UnsatisfiedLinkError()));
        assertEquals(InitializationFailure.BROWSER_INITIALIZATION_FAILED, RuntimePolicy.classify(new IllegalStateException()));
    }

    @Test
    public void coldFallbackOnlyForAFreshXbsEngineInAutoMode() {
        XbsConfig auto = XbsConfig.auto();
        // This is the one passing case. Each following line changes a single argument from it, so
        // each change must block fallback on its own.
        assertTrue(RuntimePolicy.canColdFallback(auto, true, 0, false));
        assertFalse(RuntimePolicy.canColdFallback(XbsConfig.builder().engineMode(EngineMode.XBS_ONLY).build(), true, 0, false));
        assertFalse(RuntimePolicy.canColdFallback(auto, false, 0, false));
        assertFalse(RuntimePolicy.canColdFallback(auto, true, 1, false));
        assertFalse(RuntimePolicy.canColdFallback(auto, true, 0, true));
    }
}
