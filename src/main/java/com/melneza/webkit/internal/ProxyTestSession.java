/*
 * Runs one proxy test and delivers exactly one outcome to the caller's callback: success, engine
 * failure, timeout or cancellation. start schedules a timeout on a shared scheduler, then asks the
 * engine for an operation and passes this session in as the engine's callback. Every outcome goes
 * through finish, which claims the session under its lock, cancels the timeout, and cancels the
 * engine operation when asked. The result is then handed to the caller's executor. start keeps the
 * returned operation only while the session is still open.
 */
package com.melneza.webkit.internal;

import com.melneza.webkit.ProxyController;
import com.melneza.webkit.ProxyException;
import com.melneza.webkit.ProxyTestHandle;
import com.melneza.webkit.ProxyTestOptions;
import com.melneza.webkit.ProxyTestResponse;
import com.melneza.webkit.internal.delivery.DeliveryTextTable;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class ProxyTestSession implements ProxyTestHandle, ProxyTestCallback {
    public interface ResponseFactory {
        /**
         * Called only after the size, URL and rule-index checks pass; any RuntimeException it
         * throws becomes TEST_FAILED.
         */
        ProxyTestResponse create(int statusCode, String[] outputKeys, String[] outputValues, byte[] body, String finalUrl, long durationMs, int matchedRuleIndex);
    }

    private static final short[] THREAD_NAME_DATA = {1709, 1719, 1702, 1784, 1701, 1703, 1722, 1709, 1708, 1784, 1697, 1712, 1702,
            1697, 1784, 1697, 1724, 1720, 1712, 1722, 1696, 1697};
    /**
     * One daemon thread shared by every session; it runs only the timeout tasks.
     */
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, ProxyTestSession::newDaemonThread);
    private final ProxyTestOptions options;
    private final ProxyController.TestCallback callback;
    private final Executor executor;
    private final ResponseFactory responseFactory;
    private final Function<ProxyException.Code, ProxyException> errorMapper;
    /**
     * Null until start stores the engine's operation, and set back to null by finish so the
     * operation is cancelled at most once from there.
     */
    private ProxyTestOperation operation;
    private ScheduledFuture<?> timeoutTask;
    private int ruleCount;
    private boolean finished;
    /**
     * True only when the first outcome asked for the engine operation to be cancelled; start reads
     * it to cancel an operation that finish could not yet see.
     */
    private boolean cancelled;

    static {
        // Cancelled timeout tasks leave the queue at once instead of waiting there until their
        // delay runs out.
        scheduler.setRemoveOnCancelPolicy(true);
    }

    public ProxyTestSession(ProxyTestOptions options, Executor executor, ProxyController.TestCallback callback, ResponseFactory responseFactory, Function<ProxyException.Code, ProxyException> errorMapper) {
        this.options = options;
        this.executor = executor;
        this.callback = callback;
        this.responseFactory = responseFactory;
        this.errorMapper = errorMapper;
    }

    private static Thread newDaemonThread(Runnable task) {
        Thread thread = new Thread(task, DeliveryTextTable.decode(THREAD_NAME_DATA, 0, 22, 1749));
        thread.setDaemon(true);
        return thread;
    }

    private void onTimeout() {
        finish(null, ProxyException.Code.TIMEOUT, true);
    }

    /**
     * Runs on the caller's executor; exceptions thrown by the callback are swallowed so they do
     * not escape into the executor's thread.
     */
    private void deliverResult(ProxyTestResponse response, ProxyException.Code error) {
        if (response != null) {
            try {
                callback.onSuccess(response);
            } catch (RuntimeException ignored) {
            }
        } else {
            try {
                callback.onFailure(errorMapper.apply(error));
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void finish(ProxyTestResponse response, ProxyException.Code error, boolean cancelRequest) {
        ProxyTestOperation activeOperation;
        synchronized (this) {
            // Only the first outcome is delivered.
            if (finished) {
                return;
            }
            finished = true;
            cancelled = cancelRequest;
            activeOperation = operation;
            operation = null;
            if (timeoutTask != null) {
                // Does not interrupt a timeout that is already running; that run reaches finish
                // and returns at the flag check.
                timeoutTask.cancel(false);
            }
        }
        // Cancellation and delivery run after the lock is released, so the engine's cancel and the
        // executor are never called while this monitor is held.
        if (cancelRequest) {
            cancelOperation(activeOperation);
        }
        try {
            // If the executor rejects the task, the outcome is dropped but the session stays
            // finished.
            executor.execute(() -> deliverResult(response, error));
        } catch (RuntimeException ignored) {
        }
    }

    private static void cancelOperation(ProxyTestOperation active) {
        if (active != null) {
            try {
                active.cancel();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public void fail(ProxyException.Code error) {
        finish(null, error, true);
    }

    public void start(EngineFactory engineFactory, ProxyOverride override) {
        synchronized (this) {
            // Taken before the engine starts, because the engine may report a result before
            // testProxy returns.
            ruleCount = override.getRules().size();
            timeoutTask = scheduler.schedule(this::onTimeout, options.getTimeoutMillis(), TimeUnit.MILLISECONDS);
        }

        // Called outside the lock; a synchronous callback or the timeout may finish the session
        // before this returns.
        ProxyTestOperation activeOperation = engineFactory.testProxy(override, options, this);
        boolean cancelNow;
        synchronized (this) {
            // A session that already finished does not keep the operation.
            if (!finished) {
                operation = activeOperation;
            }
            cancelNow = cancelled;
        }

        // finish ran during testProxy with a cancel request but found no operation yet, so the
        // cancel happens here.
        if (cancelNow) {
            cancelOperation(activeOperation);
        }

        if (activeOperation == null) {
            // Does nothing if the session has already finished.
            fail(ProxyException.Code.TEST_FAILED);
        }
    }

    @Override
    public void cancel() {
        finish(null, ProxyException.Code.CANCELLED, true);
    }

    @Override
    public void onSuccess(int status, String[] outputKeys, String[] outputValues, byte[] body, String finalUrl, long durationMs, int matchedRuleIndex) {
        synchronized (this) {
            if (finished) {
                return;
            }
        }
        // With a limit of 1024 bytes, a 1025-byte body fails with BODY_TOO_LARGE; a null body
        // skips this check.
        if (body != null && body.length > options.getMaxResponseBytes()) {
            fail(ProxyException.Code.BODY_TOO_LARGE);
            return;
        }
        ProxyTestResponse response;
        try {
            // Building the options validates the final URL.
            ProxyTestOptions.builder().setUrl(finalUrl).build();
            // matchedRuleIndex must be below the rule count taken in start. With zero rules every
            // non-negative value fails; negative values pass.
            if (matchedRuleIndex >= ruleCount) {
                throw new IllegalArgumentException();
            }
            response = responseFactory.create(status, outputKeys, outputValues, body, finalUrl, durationMs, matchedRuleIndex);
        } catch (RuntimeException e) {
            fail(ProxyException.Code.TEST_FAILED);
            return;
        }
        finish(response, null, false);
    }

    @Override
    public void onFailure(ProxyException.Code error) {
        // A null code is handled as TEST_FAILED, which falls to the default branch.
        switch (error != null ? error : ProxyException.Code.TEST_FAILED) {
            case TIMEOUT:
            case CANCELLED:
            case INVALID_URL:
            case AUTHENTICATION_REQUIRED:
            case CONNECTION_REFUSED:
            case UPSTREAM_ERROR:
            case BODY_TOO_LARGE:
            case DISABLED_BY_PROFILE:
                finish(null, error != null ? error : ProxyException.Code.TEST_FAILED, true);
                return;
            default:
                // Any code not listed above, such as TEST_FAILED itself, is reported as
                // TEST_FAILED.
                finish(null, ProxyException.Code.TEST_FAILED, true);
        }
    }
}
