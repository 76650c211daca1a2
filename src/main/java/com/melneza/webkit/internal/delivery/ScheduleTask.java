package com.melneza.webkit.internal.delivery;

/** Forwards to {@link DynamicEngineFactory#scheduleReleaseTask}. */
public final class ScheduleTask implements DynamicEngineFactory.ThrowingRunnable {
    public final DynamicEngineFactory factory;

    public ScheduleTask(DynamicEngineFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void run() throws Exception {
        // Uses only the factory captured at construction; what it throws is left to the runner.
        DynamicEngineFactory.scheduleReleaseTask(factory);
    }
}
