package com.melneza.webkit.internal.delivery;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The delivery state kept under the install root: which kernel runs, which one waits to be tried,
 * which ones were rejected, the last upgrade's outcome and the report task's state.
 */
final class DeliveryState {
    /** The committed kernel; the legacy version file held the same name. */
    String currentKernel;
    JSONObject json;
    String hash;
    /** Set while a kernel switch is being tried, so a crash during it can be told apart. */
    String installState;
    String pendingKernel;
    KernelRecord lastKernel;
    final Set<String> rejectedKernels = new LinkedHashSet<>();
    JSONObject manifestJson;
    JSONObject taskState;
    long taskFailures;
    String upgradeOutcome;
    String upgradeAttempt;
    String upgradeBuild;
    String upgradePrevious;
    String upgradeErrorCode;

    static final class KernelRecord {
        final String name;
        final String source;
        final String bootVersion;
        final long time;

        KernelRecord(String name, String source, String bootVersion, long time) {
            this.name = name;
            this.source = source;
            this.bootVersion = bootVersion;
            this.time = time;
        }
    }

    /** Records a kernel as installed; a rejected kernel is not accepted again. */
    boolean recordInstall(String name, String source, String bootVersion, long time) {
        if (rejectedKernels.contains(name)) {
            return false;
        }
        lastKernel = new KernelRecord(name, source, bootVersion, time);
        return true;
    }

    /**
     * The first kernel becomes current at once; a later one waits as pending until a load of it
     * commits. Rejected kernels are refused.
     */
    boolean activate(String name) {
        if (rejectedKernels.contains(name)) {
            return false;
        }
        if (currentKernel == null || currentKernel.equals(name)) {
            currentKernel = name;
            pendingKernel = null;
        } else {
            pendingKernel = name;
        }
        return true;
    }

    /** True for a kernel this state knows of, in use or rejected. */
    boolean contains(String name) {
        return name.equals(currentKernel) || name.equals(pendingKernel) || rejectedKernels.contains(name)
                || (lastKernel != null && name.equals(lastKernel.name));
    }

    byte[] toBytes() throws Exception {
        JSONObject root = new JSONObject()
                .put("current", nullable(currentKernel))
                .put("json", nullable(json))
                .put("hash", nullable(hash))
                .put("installState", nullable(installState))
                .put("pending", nullable(pendingKernel))
                .put("rejected", new JSONArray(rejectedKernels))
                .put("manifest", nullable(manifestJson))
                .put("taskState", nullable(taskState))
                .put("taskFailures", taskFailures)
                .put("upgradeOutcome", nullable(upgradeOutcome))
                .put("upgradeAttempt", nullable(upgradeAttempt))
                .put("upgradeBuild", nullable(upgradeBuild))
                .put("upgradePrevious", nullable(upgradePrevious))
                .put("upgradeErrorCode", nullable(upgradeErrorCode));
        if (lastKernel != null) {
            root.put("last", new JSONObject().put("name", lastKernel.name).put("source", lastKernel.source)
                    .put("boot", lastKernel.bootVersion).put("time", lastKernel.time));
        }
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    static DeliveryState fromBytes(byte[] bytes) throws Exception {
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        DeliveryState b = new DeliveryState();
        b.currentKernel = string(root, "current");
        b.json = root.optJSONObject("json");
        b.hash = string(root, "hash");
        b.installState = string(root, "installState");
        b.pendingKernel = string(root, "pending");
        JSONArray rejected = root.getJSONArray("rejected");
        for (int i = 0; i < rejected.length(); i++) {
            b.rejectedKernels.add(rejected.getString(i));
        }
        b.manifestJson = root.optJSONObject("manifest");
        b.taskState = root.optJSONObject("taskState");
        b.taskFailures = root.getLong("taskFailures");
        b.upgradeOutcome = string(root, "upgradeOutcome");
        b.upgradeAttempt = string(root, "upgradeAttempt");
        b.upgradeBuild = string(root, "upgradeBuild");
        b.upgradePrevious = string(root, "upgradePrevious");
        b.upgradeErrorCode = string(root, "upgradeErrorCode");
        JSONObject last = root.optJSONObject("last");
        if (last != null) {
            b.lastKernel = new KernelRecord(last.getString("name"), string(last, "source"),
                    string(last, "boot"), last.getLong("time"));
        }
        return b;
    }

    private static Object nullable(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String string(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }
}
