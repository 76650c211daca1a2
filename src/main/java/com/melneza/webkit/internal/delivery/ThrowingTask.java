/*
 * Turns a ThrowingRunnable into a plain Runnable. Because Runnable.run declares no checked
 * exceptions, the stored task and its factory are passed to DynamicEngineFactory.runThrowingTask
 * to run.
 */
package com.melneza.webkit.internal.delivery;

/** Runs a {@link DynamicEngineFactory.ThrowingRunnable} through {@link DynamicEngineFactory#runThrowingTask}. */
public final class ThrowingTask implements Runnable {
    public final DynamicEngineFactory factory;
    public final DynamicEngineFactory.ThrowingRunnable task;

    public ThrowingTask(DynamicEngineFactory factory, DynamicEngineFactory.ThrowingRunnable task) {
        this.factory = factory;
        this.task = task;
    }

    @Override
    public final void run() {
        DynamicEngineFactory.runThrowingTask(factory, task);
    }
}
