/*
 * Holds a factory and a Throwable, both fixed at construction, so that the static
 * DynamicEngineFactory.handleFailureTask can later run with them as a ThrowingRunnable.
 */
package com.melneza.webkit.internal.delivery;

/** Forwards a {@link Throwable} to {@link DynamicEngineFactory#handleFailureTask}. */
public final class FailureTask implements DynamicEngineFactory.ThrowingRunnable {
    public final DynamicEngineFactory factory;
    public final Throwable failure;

    public FailureTask(DynamicEngineFactory factory, Throwable failure) {
        this.factory = factory;
        this.failure = failure;
    }

    @Override
    public final void run() {
        DynamicEngineFactory.handleFailureTask(factory, failure);
    }
}
