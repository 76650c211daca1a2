/*
 * Runs a browser engine's initialization as a chain of steps that alternate between a background
 * executor and a callback executor, tracked by an InitializationManager session. initialize
 * registers the request under the shared lock and then does one of three things: completes it at
 * once, returns the handle of a rejected request, or queues an EngineTask. The task creates and
 * prepares the engine, applies the debugging override, commits, and publishes a success result,
 * switching executors between steps. Each step after the first drops its work once the session is
 * no longer current, and every failure is turned into a failure kind and recovery action by
 * reportFailure.
 */
package com.melneza.webkit.internal;

import android.content.Context;

import com.melneza.webkit.InitializationCallback;
import com.melneza.webkit.InitializationError;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.InitializationHandle;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.InitializationResult;
import com.melneza.webkit.XbsConfig;
import com.melneza.webkit.XbsInitializationException;
import com.melneza.webkit.internal.system.MessageDecoder;

import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Encapsulates the background initialization state machine in one place.
 */
public final class WebViewInitializer {
    // Encoded message attached to a successful initialization result.
    private static final short[] ENCODED_RESULT_MESSAGE = {2717, 2695, 2710, 2789, 2724, 2726, 2737, 2732, 2739,
            2724, 2737, 2720, 2721, 2814, 2789, 2720, 2749, 2732, 2742, 2737, 2732, 2731, 2722, 2789, 2710, 2748,
            2742, 2737, 2720, 2728, 2789, 2739, 2732, 2720, 2738, 2742, 2789, 2743, 2720, 2737, 2724, 2732, 2731,
            2789, 2737, 2733, 2720, 2732, 2743, 2789, 2720, 2731, 2722, 2732, 2731, 2720};

    /**
     * Also handed to the InitializationManager; initialize and completeInit hold it while they
     * check and change sessions.
     */
    private final Object lock;
    private final Executor backgroundExecutor;
    /**
     * Every reportFailure call runs on this executor, along with initializeWithOverride and
     * completeInit.
     */
    private final Executor callbackExecutor;
    private final Supplier<EngineFactory> engineFactorySupplier;
    /**
     * Receives the engine and its success result while the lock is held, just before the session
     * is marked succeeded.
     */
    private final BiConsumer<EngineFactory, InitializationResult> resultListener;
    /**
     * Receives the context and the session's config when a kernel failure aborts the session
     * instead of failing it.
     */
    private final BiConsumer<Context, XbsConfig> configurer;
    public final InitializationManager sessions;

    public WebViewInitializer(
            Object lock,
            Executor backgroundExecutor,
            Executor callbackExecutor,
            Consumer<RuntimeException> errorHandler,
            Supplier<EngineFactory> engineFactorySupplier,
            BiConsumer<EngineFactory, InitializationResult> resultListener,
            BiConsumer<Context, XbsConfig> configurer) {
        this.lock = lock;
        this.backgroundExecutor = backgroundExecutor;
        this.callbackExecutor = callbackExecutor;
        this.engineFactorySupplier = engineFactorySupplier;
        this.resultListener = resultListener;
        this.configurer = configurer;
        // errorHandler is only passed on to the manager; the initializer never calls it directly.
        this.sessions = new InitializationManager(lock, callbackExecutor, errorHandler);
    }

    public InitializationHandle initialize(
            Context context,
            XbsConfig config,
            InitializationCallback callback,
            InitializationResult alreadyInitializedResult,
            Supplier<Boolean> firstActivationSupplier) {
        boolean accepted;
        synchronized (lock) {
            InitializationManager.InitializationOutcome outcome =
                    sessions.initialize(config, callback, true);
            accepted = outcome.accepted;
            // A prior successful result short-circuits the request: the accepted session succeeds
            // at once and no engine work is queued.
            if (accepted && alreadyInitializedResult != null) {
                sessions.succeedSession(outcome.session, alreadyInitializedResult);
                return outcome.handle;
            }
            // A rejected request gets the manager's handle back without any work being started.
            if (!accepted) {
                return outcome.handle;
            }

            EngineTask task = new EngineTask(outcome.session, context, firstActivationSupplier);
            try {
                // If submission throws, for example a RejectedExecutionException, the failure is
                // reported on the callback thread; engine is still null then, so it maps to RETRY
                // rather than RESTART_PROCESS.
                backgroundExecutor.execute(task::prepareEngine);
            } catch (LinkageError | RuntimeException e) {
                callbackExecutor.execute(() -> task.reportFailure(e));
            }
            return outcome.handle;
        }
    }

    /**
     * Holds one session's engine and inputs across the executor hops prepareEngine,
     * initializeWithOverride, runEngineInit and completeInit.
     */
    final class EngineTask {
        final InitializationManager.InitializationSession session;
        final Context context;
        final Supplier<Boolean> firstActivationFlag;
        /**
         * Written on the background thread in prepareEngine and read in later steps; each executor
         * hand-off orders the write before those reads. It stays null if the factory supplier
         * throws.
         */
        EngineFactory engine;

        EngineTask(
                InitializationManager.InitializationSession session,
                Context context,
                Supplier<Boolean> firstActivationFlag) {
            this.session = session;
            this.context = context;
            this.firstActivationFlag = firstActivationFlag;
        }

        void prepareEngine() {
            try {
                engine = engineFactorySupplier.get();
                engine.setInitializationProgress(this::forwardProgress);
                // A null first-activation value is treated as false here.
                engine.prepareForFirstActivation(
                        context, Boolean.TRUE.equals(firstActivationFlag.get()), this::reportProgress);
                // The override step runs on the callback executor, and the commit step then goes
                // back to the background executor.
                callbackExecutor.execute(this::initializeWithOverride);
            } catch (EngineInitializationException | LinkageError | RuntimeException e) {
                callbackExecutor.execute(() -> handleFailure(e));
            }
        }

        void initializeWithOverride() {
            // A session replaced or ended while this task waited is dropped without reporting
            // anything.
            if (!sessions.isCurrentSession(session)) {
                return;
            }
            try {
                engine.initializeWithDebuggingOverride(context, firstActivationFlag.get());
                backgroundExecutor.execute(this::runEngineInit);
            } catch (EngineInitializationException | LinkageError | RuntimeException e) {
                reportFailure(e);
            }
        }

        void runEngineInit() {
            try {
                // Checked inside the try so that an exception from the session check is also
                // reported as a failure.
                if (!sessions.isCurrentSession(session)) {
                    return;
                }
                engine.commitInitialization();
                callbackExecutor.execute(this::completeInit);
            } catch (EngineInitializationException | LinkageError | RuntimeException e) {
                callbackExecutor.execute(() -> handleError(e));
            }
        }

        void completeInit() {
            if (!sessions.isCurrentSession(session)) {
                return;
            }
            try {
                InitializationResult result = new InitializationResult(
                        engine.getEngineInfo(), InitializationFailure.NONE,
                        MessageDecoder.decode(ENCODED_RESULT_MESSAGE, 0, 56, 2757));
                synchronized (lock) {
                    // Checked again under the lock because the session can change between the
                    // first check and acquiring the lock.
                    if (!sessions.isCurrentSession(session)) {
                        return;
                    }
                    // The listener sees the engine before session callbacks learn of success.
                    resultListener.accept(engine, result);
                    sessions.succeedSession(session, result);
                }
            } catch (LinkageError | RuntimeException e) {
                reportFailure(e);
            }
        }

        /**
         * Installed as the engine's own progress listener, so later stage changes are recorded on
         * this session.
         */
        private void forwardProgress(InitializationProgress.Stage stage) {
            sessions.setStage(session, stage);
        }

        /**
         * Passed only to prepareForFirstActivation for stage updates during preparation.
         */
        private void reportProgress(InitializationProgress.Stage stage) {
            sessions.setStage(session, stage);
        }

        private void handleFailure(Throwable throwable) {
            reportFailure(throwable);
        }

        private void handleError(Throwable throwable) {
            reportFailure(throwable);
        }

        void reportFailure(Throwable throwable) {
            // An engine that needs a restart overrides whatever the throwable says; a null engine
            // never does.
            boolean restartRequired = engine != null && engine.requiresRestartAfterFailure();
            InitializationFailure failure;
            if (restartRequired) {
                failure = InitializationFailure.RESTART_REQUIRED;
            } else if (throwable instanceof EngineInitializationException) {
                failure = ((EngineInitializationException) throwable).getFailure();
            } else if (throwable instanceof XbsInitializationException) {
                failure = ((XbsInitializationException) throwable).getFailure();
            } else if (throwable instanceof LinkageError) {
                failure = InitializationFailure.NATIVE_LOAD_FAILED;
            } else {
                failure = InitializationFailure.BROWSER_INITIALIZATION_FAILED;
            }
            InitializationError.RecoveryAction recovery;
            // RESTART_REQUIRED leads to RESTART_PROCESS whether it came from the engine or from an
            // exception's own failure.
            if (failure == InitializationFailure.RESTART_REQUIRED || restartRequired) {
                recovery = InitializationError.RecoveryAction.RESTART_PROCESS;
            } else if (failure == InitializationFailure.UNSUPPORTED_ABI
                    || failure == InitializationFailure.UNSUPPORTED_ANDROID_VERSION) {
                recovery = InitializationError.RecoveryAction.UNSUPPORTED;
            } else {
                recovery = InitializationError.RecoveryAction.RETRY;
            }
            // Kernel problems abort the session and hand the config back instead of reporting an error.
            if (failure == InitializationFailure.KERNEL_UPDATE_REQUIRED
                    || failure == InitializationFailure.KERNEL_NOT_INSTALLED) {
                // Kernel failures end the session with abortSession instead of failSession, so no
                // InitializationError is built for them.
                sessions.abortSession(session, true);
                configurer.accept(context, session.config);
                return;
            }
            // The error records the stage the session had reached; a throwable with a null
            // message, such as a bare NullPointerException, is described by its simple class name,
            // "NullPointerException".
            sessions.failSession(
                    session,
                    new InitializationError(
                            failure,
                            sessions.getStageOf(session),
                            recovery,
                            throwable.getMessage() != null
                                    ? throwable.getMessage()
                                    : throwable.getClass().getSimpleName()));
        }
    }

}
