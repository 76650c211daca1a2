package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.internal.EngineInitializationException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicEngineFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four renderer services are checked before any kernel is looked at. None is declared here
     * (their names are hidden text), so prepare stops there, and it gives up its claim: a second
     * factory fails the same way rather than with INITIALIZATION_IN_PROGRESS.
     */
    @Test
    public void prepareStopsAtRendererServiceCheckAndReleasesClaim() {
        for (int i = 0; i < 2; i++) {
            List<InitializationProgress.Stage> stages = new ArrayList<>();
            EngineInitializationException e = assertThrows(EngineInitializationException.class,
                    () -> new DynamicEngineFactory().prepare(context, false, stages::add));
            assertEquals(InitializationFailure.INTERNAL_ERROR, e.getFailure());
            assertEquals(List.of(InitializationProgress.Stage.CHECKING_LOCAL_KERNEL), stages);
        }
    }
}
