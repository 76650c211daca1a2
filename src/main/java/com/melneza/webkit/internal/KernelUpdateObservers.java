/*
 * Holds the latest KernelUpdateStatus and pushes it to subscribed listeners through an Executor.
 * subscribe registers a listener and at once queues delivery of the current status. updateStatus
 * replaces the status only when its revision is higher, then queues it for every subscription. The
 * status and the subscription list are guarded by this object's monitor. Listener callbacks run
 * later on the executor, outside that lock, and a RuntimeException a listener throws goes to the
 * error handler.
 */
package com.melneza.webkit.internal;

import com.melneza.webkit.KernelUpdateListener;
import com.melneza.webkit.KernelUpdateStatus;
import com.melneza.webkit.KernelUpdateSubscription;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class KernelUpdateObservers {
    private static final short[] encodedStrings = {1900, 1897, 1907, 1908, 1893, 1902, 1893, 1906};
    private final Executor executor;
    private final Consumer<RuntimeException> errorHandler;
    private final List<ObserverSubscription> subscriptions = new ArrayList<>();
    /**
     * Never null: the constructor and updateStatus both reject null, and it is replaced only by a
     * status with a strictly higher revision.
     */
    private KernelUpdateStatus status;

    public KernelUpdateObservers(KernelUpdateStatus status, Executor executor, Consumer<RuntimeException> errorHandler) {
        this.status = Objects.requireNonNull(status);
        this.executor = Objects.requireNonNull(executor);
        this.errorHandler = Objects.requireNonNull(errorHandler);
    }

    public KernelUpdateStatus getStatus() {
        synchronized(this) {
            return this.status;
        }
    }

    public KernelUpdateSubscription subscribe(KernelUpdateListener listener) {
        synchronized(this) {
            ObserverSubscription subscription = new ObserverSubscription(
                    Objects.requireNonNull(listener, AnalyticsLogStrings.decode(encodedStrings, 0, 8, 0x700)));
            this.subscriptions.add(subscription);
            // Queuing while still holding the lock means any updateStatus that follows can only
            // schedule its own task after this one.
            this.scheduleNotify(subscription, this.status);
            return subscription;
        }
    }

    public void updateStatus(KernelUpdateStatus newStatus) {
        synchronized(this) {
            Objects.requireNonNull(newStatus);
            long newRevision = newStatus.getRevision();
            long currentRevision = this.status.getRevision();
            // Stale and repeated revisions are dropped. With the current revision at 5, a new
            // revision of 5 or 3 returns without notifying anyone, while 6 replaces the status and
            // notifies every subscriber.
            if(newRevision <= currentRevision) {
                return;
            }

            this.status = newStatus;
            for(ObserverSubscription subscription : this.subscriptions) {
                this.scheduleNotify(subscription, newStatus);
            }
        }
    }

    private void scheduleNotify(ObserverSubscription subscription, KernelUpdateStatus snapshot) {
        // The snapshot is bound when the task is created, so each task delivers the status as of
        // scheduling, not whatever is current when it runs.
        this.executor.execute(() -> this.notifyListener(subscription, snapshot));
    }

    private void notifyListener(ObserverSubscription subscription, KernelUpdateStatus snapshot) {
        // A listener detached after its task was queued reads null here and is skipped.
        KernelUpdateListener listener = subscription.listenerRef.get();
        if(listener == null) {
            return;
        }

        try {
            listener.onStatusChanged(snapshot);
        } catch(RuntimeException e) {
            // Only RuntimeException is caught, so Errors thrown by a listener still reach the
            // executor.
            this.errorHandler.accept(e);
        }
    }

    final class ObserverSubscription implements KernelUpdateSubscription {
        final AtomicReference<KernelUpdateListener> listenerRef;
        final KernelUpdateObservers owner;

        ObserverSubscription(KernelUpdateListener listener) {
            this.owner = KernelUpdateObservers.this;
            this.listenerRef = new AtomicReference<>(listener);
        }

        @Override
        public void detach() {
            // Takes the owner's lock so removal cannot overlap updateStatus iterating the list.
            // Clearing the reference also silences tasks that are already queued. Calling detach
            // twice is harmless, since the second remove finds nothing.
            synchronized(this.owner) {
                this.listenerRef.set(null);
                this.owner.subscriptions.remove(this);
            }
        }
    }
}
