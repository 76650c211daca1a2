package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melneza.webkit.EngineMode;
import com.melneza.webkit.KernelDeliveryConfig;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.XbsConfig;
import com.melneza.webkit.XbsRuntime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// Its own sandbox (a package no class uses), so the runtime starts fresh with this test's config.
@Config(instrumentedPackages = "com.melneza.webkit.delivery.update")
public class KernelUpdateManagerTest {
    /**
     * Started by XbsRuntime.initialize, the pipeline asks the stand-in service, downloads the
     * offered bundle and tries to install it; the test's bundle holds no manifest, so the install
     * refuses it and the run ends in its own failure at INSTALLING.
     * (Engine reports stop earlier on this host: their timestamp pattern is hidden text.)
     */
    @Test
    public void updateRunAsksServiceAndPublishesRisingStatuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LoopbackControlService service = new LoopbackControlService()) {
            service.offer(KernelInstallerTest.bundle(), "kernel-2");
            KernelDeliveryConfig config = new KernelDeliveryConfig(service.getUrl(), "app", "stable");
            List<KernelUpdateStatus> seen = new ArrayList<>();
            XbsRuntime.observeKernelUpdates(seen::add);
            XbsRuntime.initialize(context, XbsConfig.builder().engineMode(EngineMode.AUTO)
                    .kernelDeliveryConfig(config).build());

            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline
                    && XbsRuntime.getKernelUpdateStatus().getStage() != KernelUpdateStatus.Stage.UPDATE_FAILED) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();

            assertEquals(1, service.getUpdateRequests().size());
            assertEquals(config.getChannel(), service.getUpdateRequests().get(0).getString("channel"));
            KernelUpdateStatus last = XbsRuntime.getKernelUpdateStatus();
            assertEquals(KernelUpdateStatus.Stage.UPDATE_FAILED, last.getStage());
            assertNotNull(last.getError());
            assertEquals(KernelUpdateStatus.Stage.INSTALLING, last.getError().getFailedStage());
            assertEquals("kernel-2", last.getTargetBuildId());
            assertEquals(last, seen.get(seen.size() - 1));
            assertTrue(seen.size() >= 5);
            for (int i = 1; i < seen.size(); i++) {
                assertTrue(seen.get(i).getRevision() > seen.get(i - 1).getRevision());
            }
        }
    }
}
