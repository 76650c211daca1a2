package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertThrows;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KernelProcessServiceTest {
    /**
     * A bind must carry the client's kernel binder; without it the service refuses, and it still
     * unbinds and stops cleanly since no engine was loaded.
     */
    @Test
    public void bindWithoutKernelBinderIsRefusedThenServiceStops() {
        ServiceController<KernelProcessService> controller =
                Robolectric.buildService(KernelProcessService.class, new Intent()).create();
        assertThrows(SecurityException.class, controller::bind);
        controller.unbind().destroy();
    }
}
