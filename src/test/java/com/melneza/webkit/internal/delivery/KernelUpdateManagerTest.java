package com.melneza.webkit.internal.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melneza.webkit.EngineInfo;
import com.melneza.webkit.EngineType;
import com.melneza.webkit.KernelDeliveryConfig;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.internal.KernelUpdates;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectorySyncShadow.class)
public class KernelUpdateManagerTest {
    /**
     * The pipeline asks the stand-in service, downloads the offered bundle and tries to install
     * it; the test's bundle is not the maker's, so the run ends in its own failure at INSTALLING.
     */
    @Test
    public void updateRunReportsToServiceAndPublishesRisingStatuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LoopbackControlService service = new LoopbackControlService()) {
            service.offer(KernelInstallerTest.bundle(), "kernel-2");
            KernelDeliveryConfig config = new KernelDeliveryConfig(service.getUrl(), "app", "stable");
            List<KernelUpdateStatus> seen = new ArrayList<>();
            KernelUpdates.subscribe(seen::add);
            KernelUpdates.start(context, config);
            KernelUpdates.start(context, config, new EngineInfo(EngineType.SYSTEM, "system", "1", null));

            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline
                    && (KernelUpdates.getStatus().getStage() != KernelUpdateStatus.Stage.UPDATE_FAILED
                    || service.getReports().isEmpty())) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();

            assertEquals(1, service.getUpdateRequests().size());
            assertFalse(service.getReports().isEmpty());
            KernelUpdateStatus last = KernelUpdates.getStatus();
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
