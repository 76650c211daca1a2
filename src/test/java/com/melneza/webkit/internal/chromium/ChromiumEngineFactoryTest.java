package com.melneza.webkit.internal.chromium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.melneza.webkit.EngineType;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.InitializationResult;
import com.melneza.webkit.XbsConfig;
import com.melneza.webkit.XbsRuntime;
import com.melneza.webkit.internal.EngineInitializationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChromiumEngineFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The xbs candidate's delegate is named by hidden text, so prepare fails here; AUTO falls back
     * to the system engine and reports that failure.
     */
    @Test
    public void autoFallsBackToSystemWithPrepareFailure() {
        List<InitializationProgress.Stage> stages = new ArrayList<>();
        EngineInitializationException e = assertThrows(EngineInitializationException.class,
                () -> new ChromiumEngineFactory().prepare(context, false, stages::add));
        assertEquals(List.of(InitializationProgress.Stage.CHECKING_LOCAL_KERNEL), stages);

        InitializationResult result = XbsRuntime.initialize(context, XbsConfig.auto());
        assertEquals(EngineType.SYSTEM, result.getEngineInfo().getEngineType());
        assertEquals(e.getFailure(), result.getFallbackReason());
    }

    /** Each getter is asked only after the one before matched, and any mismatch is VERSION_MISMATCH. */
    @Test
    public void providerVersionCheckStopsAtFirstMismatch() throws Exception {
        List<String> asked = new ArrayList<>();
        AwEngineProvider provider = (AwEngineProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AwEngineProvider.class}, (p, m, a) -> {
                    asked.add(m.getName());
                    return m.getReturnType() == int.class ? 13 : "0.0.0.0";
                });
        Method check = ChromiumEngineFactory.class.getDeclaredMethod("checkProviderVersion", AwEngineProvider.class);
        check.setAccessible(true);
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> check.invoke(new ChromiumEngineFactory(), provider));
        assertEquals(InitializationFailure.VERSION_MISMATCH, ((EngineInitializationException) e.getCause()).getFailure());
        assertEquals(List.of("getChromiumVersion"), asked);
    }
}
