/*
 * Coordinates a single shared initialization run for many callers. Each call to initialize starts
 * a new session, joins the running one, replays a cached READY result, or is rejected with an
 * error. Fields and session contents change only under the caller-supplied lock, and every
 * callback is handed to the executor instead of being called inline. Whoever receives an accepted
 * outcome drives the session. It reports stages through setStage and ends the session with
 * succeedSession, failSession or abortSession. Each of these does nothing once the session is
 * completed or replaced.
 */
package com.melneza.webkit.internal;

import com.melneza.webkit.InitializationCallback;
import com.melneza.webkit.InitializationError;
import com.melneza.webkit.InitializationFailure;
import com.melneza.webkit.InitializationHandle;
import com.melneza.webkit.InitializationProgress;
import com.melneza.webkit.InitializationResult;
import com.melneza.webkit.InitializationState;
import com.melneza.webkit.XbsConfig;
import com.melneza.webkit.internal.analytics.AnalyticsLogStrings;
import com.melneza.webkit.internal.chromium.ChromiumKeyTable;
import com.melneza.webkit.internal.system.SystemStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.tukaani.xz.common.CommonStringsB;
import org.tukaani.xz.lzma.LzmaStringsB;

public final class InitializationManager {

  /**
   * Holds the packed message text for the errors raised in this class; it is read only through the
   * decode helpers called below.
   */
  private static final short[] encodedTable = new short[]{
          488, 511, 491, 495, 511, 489, 494, 511, 510, 2947, 2980, 2979, 3006, 2979, 2987, 2982, 2979, 2992, 2987, 3006,
          2979, 2981, 2980, 3050, 2979, 3001, 3050, 2987, 2982, 3000, 2991, 2987, 2990, 2995, 3050, 2979, 2980, 3050,
          3002, 3000, 2981, 2989, 3000, 2991, 3001, 3001, 3106, 3139, 3079, 3082, 3077, 3077, 3078, 3089, 3078, 3085,
          3095, 3139, 3091, 3089, 3084, 3072, 3078, 3088, 3088, 3139, 3072, 3084, 3085, 3077, 3082, 3076, 3094, 3089,
          3074, 3095, 3082, 3084, 3085, 3139, 3082, 3088, 3139, 3074, 3087, 3089, 3078, 3074, 3079, 3098, 3139, 3077,
          3082, 3099, 3078, 3079, 275, 317, 298, 310, 317, 308, 376, 317, 288, 317, 315, 301, 300, 305, 311, 310, 376,
          315, 313, 310, 310, 311, 300, 376, 314, 317, 376, 299, 313, 318, 317, 308, 289, 376, 298, 317, 300, 298, 305,
          317, 316, 376, 305, 310, 376, 300, 304, 305, 299, 376, 296, 298, 311, 315, 317, 299, 299, 2425, 2389, 2390,
          2398, 2330, 2396, 2395, 2390, 2390, 2392, 2395, 2393, 2385, 2330, 2376, 2399, 2379, 2383, 2387, 2376, 2399,
          2377, 2330, 2395, 2330, 2376, 2399, 2395, 2398, 2371, 2330, 2376, 2383, 2388, 2382, 2387, 2391, 2399};
  /**
   * Guards every mutable field here plus each session's handle list, stage and completed flag;
   * other code synchronizing on the same object is serialized with these methods.
   */
  private final Object lock;
  private final Executor executor;
  /**
   * Receives any RuntimeException thrown by a callback inside runSafely, so one failing callback
   * does not abort the executor task that called it.
   */
  private final Consumer<RuntimeException> errorHandler;
  /**
   * Set by the first initialize that starts a session and never cleared, so after a failure a
   * later call with an unequal config is still rejected as a conflict.
   */
  private XbsConfig config;
  /**
   * The running session, or null when none; it is nulled on completion so that stale session
   * references fail the identity checks in the driver methods.
   */
  private InitializationSession session;
  private InitializationState state;
  private InitializationError error;
  private InitializationResult result;

  public InitializationManager(Object lock, Executor executor, Consumer<RuntimeException> errorHandler) {
    this.lock = Objects.requireNonNull(lock);
    this.executor = Objects.requireNonNull(executor);
    this.errorHandler = Objects.requireNonNull(errorHandler);
    this.state = InitializationState.UNINITIALIZED;
  }

  /**
   * Every error built here is tagged with the VALIDATING_CONFIGURATION stage, whatever stage a
   * running session has reached.
   */
  private static InitializationError createError(
          InitializationFailure failure,
          InitializationError.RecoveryAction action,
          String message
  ) {
    return new InitializationError(failure, InitializationProgress.Stage.VALIDATING_CONFIGURATION, action, message);
  }

  private static void dispatchProgress(InitializationCallback callback, InitializationProgress progress) {
    callback.onProgress(progress);
  }

  /**
   * A null error means success; otherwise the result argument is ignored and only onFailure runs.
   */
  private static void dispatchResult(
          InitializationError error,
          InitializationCallback callback,
          InitializationResult result
  ) {
    if (error == null) {
      callback.onSuccess(result);
      return;
    }
    callback.onFailure(error);
  }

  /**
   * accepted is true only for the call that created a new session. Joined and cached calls get
   * false, and rejections carry the error with no session.
   */
  public static final class InitializationOutcome {
    public final boolean accepted;
    public final InitializationError error;
    public final InitializationHandle handle;
    public final InitializationResult result;
    public final InitializationSession session;

    private InitializationOutcome(
            InitializationSession session,
            boolean accepted,
            InitializationHandle handle,
            InitializationResult result,
            InitializationError error
    ) {
      this.session = session;
      this.accepted = accepted;
      this.handle = handle;
      this.result = result;
      this.error = error;
    }
  }

  /**
   * The callback reference is nulled by detach or by a final delivery; consumed flips to true once
   * a terminal outcome claims the handle, after which progress is dropped.
   */
  static final class CallbackHandle implements InitializationHandle {

    final AtomicReference<InitializationCallback> callback;
    final AtomicBoolean consumed;

    CallbackHandle(InitializationCallback callback) {
      this.callback = new AtomicReference<>(callback);
      this.consumed = new AtomicBoolean();
    }

    @Override
    public void detach() {
      callback.set(null);
    }
  }

  /**
   * handles lists every caller waiting on this run, and completed is set before outcomes are
   * posted so later stage or end calls are ignored.
   */
  public static final class InitializationSession {

    public final XbsConfig config;
    private final List<CallbackHandle> handles;
    private boolean completed;
    private InitializationProgress.Stage stage;

    private InitializationSession(XbsConfig config) {
      this.config = config;
      this.handles = new ArrayList<>();
      this.stage = InitializationProgress.Stage.VALIDATING_CONFIGURATION;
    }
  }

  // Delivers the final outcome at most once per handle.
  private void deliverResult(
          CallbackHandle handle,
          InitializationError error,
          InitializationResult result
  ) {
    // If a result and a terminal kernel-update notice race for the same handle, whichever wins
    // this compareAndSet is the only one delivered.
    if (!handle.consumed.compareAndSet(false, true)) {
      return;
    }
    // getAndSet drops the reference after delivery; a detached handle yields null, so nothing
    // runs, but it is still marked consumed.
    InitializationCallback callback = handle.callback.getAndSet(null);
    if (callback != null) {
      runSafely(() -> dispatchResult(error, callback, result));
    }
  }

  private void deliverProgress(CallbackHandle handle, InitializationProgress progress) {
    InitializationCallback callback = handle.callback.get();
    // Progress is skipped for detached handles and for handles that already received a terminal
    // outcome.
    if (callback != null && !handle.consumed.get()) {
      runSafely(() -> dispatchProgress(callback, progress));
    }
  }

  private void postResult(
          CallbackHandle handle,
          InitializationResult result,
          InitializationError error
  ) {
    executor.execute(() -> deliverResult(handle, error, result));
  }

  private void postKernelUpdateRequired(CallbackHandle handle, boolean terminal) {
    executor.execute(() -> deliverKernelUpdateRequired(terminal, handle));
  }

  private void completeSession(
          InitializationSession session,
          InitializationResult result,
          InitializationError error
  ) {
    // Marking completed and nulling this.session first makes any later setStage or end call on
    // this session a no-op; clearing the list afterwards is fine because each posted task already
    // holds its handle.
    session.completed = true;
    this.session = null;
    for (CallbackHandle handle : session.handles) {
      postResult(handle, result, error);
    }
    session.handles.clear();
  }

  /**
   * Rejects the callback with the given error and returns its handle.
   */
  public InitializationHandle rejectWithHandle(InitializationCallback callback, InitializationError error) {
    synchronized (lock) {
      return createRejection(callback, error).handle;
    }
  }

  public XbsConfig getConfig() {
    synchronized (lock) {
      return config;
    }
  }

  public InitializationOutcome initialize(
          XbsConfig config,
          InitializationCallback callback,
          boolean joinRunning
  ) {
    // A null config throws NullPointerException before the lock is taken.
    Objects.requireNonNull(config, SystemStrings.decode(encodedTable, 0, 9, 410));
    synchronized (lock) {
      // Checks run in this order: a running session rejects non-joining callers, then a differing
      // config is rejected, then RESTART_REQUIRED. For example, if A starts a run and B calls with
      // joinRunning false, B gets INITIALIZATION_IN_PROGRESS; with true and an unequal config, B
      // gets CONFIGURATION_CONFLICT.
      if (this.state == InitializationState.INITIALIZING && !joinRunning) {
        return createRejection(callback, createError(
                InitializationFailure.INITIALIZATION_IN_PROGRESS,
                InitializationError.RecoveryAction.RETRY,
                ChromiumKeyTable.decode(encodedTable, 9, 37, 3018)
        ));
      }
      XbsConfig currentConfig = this.config;
      if (currentConfig != null && !currentConfig.equals(config)) {
        return createRejection(callback, createError(
                InitializationFailure.CONFIGURATION_CONFLICT,
                InitializationError.RecoveryAction.FIX_CONFIGURATION,
                CommonStringsB.decode(encodedTable, 46, 50, 3171)
        ));
      }
      if (this.state == InitializationState.RESTART_REQUIRED) {
        return createRejection(callback, createError(
                InitializationFailure.RESTART_REQUIRED,
                InitializationError.RecoveryAction.RESTART_PROCESS,
                AnalyticsLogStrings.decode(encodedTable, 96, 57, 344)
        ));
      }
      CallbackHandle handle = new CallbackHandle(callback);
      InitializationState currentState = this.state;
      // READY replays the cached result through the executor; no session is returned because no
      // work is needed.
      if (currentState == InitializationState.READY) {
        postResult(handle, result, null);
        return new InitializationOutcome(null, false, handle, result, null);
      }
      // The joining handle receives the same later stages and the same outcome as the caller that
      // started the session.
      if (currentState == InitializationState.INITIALIZING) {
        session.handles.add(handle);
        return new InitializationOutcome(session, false, handle, null, null);
      }
      // Every remaining state, such as UNINITIALIZED, FAILED_RETRYABLE or KERNEL_UPDATE_REQUIRED,
      // starts a fresh run and clears the previous result and error.
      this.config = config;
      result = null;
      error = null;
      session = new InitializationSession(config);
      session.handles.add(handle);
      this.state = InitializationState.INITIALIZING;
      return new InitializationOutcome(session, true, handle, null, null);
    }
  }

  public void setResult(InitializationResult result) {
    synchronized (lock) {
      // Allowed only once READY; the new result is what later callers receive, while callers
      // already notified are not told again.
      if (this.state != InitializationState.READY) {
        throw new IllegalStateException(LzmaStringsB.decode(encodedTable, 153, 38, 2362));
      }
      this.result = Objects.requireNonNull(result);
    }
  }

  public void setStage(InitializationSession session, InitializationProgress.Stage stage) {
    synchronized (lock) {
      // A stale or completed session is ignored silently, so a driver may keep reporting after it
      // lost the race.
      if (this.session != session || session.completed) {
        return;
      }
      session.stage = stage;
      InitializationProgress progress = new InitializationProgress(stage);
      for (CallbackHandle handle : session.handles) {
        // One executor task per handle, and all of them share the same progress object.
        executor.execute(() -> deliverProgress(handle, progress));
      }
    }
  }

  public boolean isCurrentSession(InitializationSession session) {
    synchronized (lock) {
      return this.session == session && !session.completed;
    }
  }

  public boolean failSession(
          InitializationSession session,
          InitializationError error
  ) {
    synchronized (lock) {
      if (this.session != session || session.completed) {
        return false;
      }
      this.error = Objects.requireNonNull(error);
      this.result = null;
      InitializationState newState;
      // RESTART_PROCESS maps to RESTART_REQUIRED, which rejects every later initialize; any other
      // action gives FAILED_RETRYABLE, which lets the next initialize with an equal config start
      // again.
      if (error.getRecoveryAction() == InitializationError.RecoveryAction.RESTART_PROCESS) {
        newState = InitializationState.RESTART_REQUIRED;
      } else {
        newState = InitializationState.FAILED_RETRYABLE;
      }
      this.state = newState;
      completeSession(session, null, error);
      return true;
    }
  }

  public boolean succeedSession(
          InitializationSession session,
          InitializationResult result
  ) {
    synchronized (lock) {
      if (this.session != session || session.completed) {
        return false;
      }
      this.result = Objects.requireNonNull(result);
      this.error = null;
      this.state = InitializationState.READY;
      completeSession(session, result, null);
      return true;
    }
  }

  // A terminal abort ends the session with a required kernel update; otherwise the
  // callbacks are only notified and the session keeps running.
  public boolean abortSession(InitializationSession session, boolean terminal) {
    synchronized (lock) {
      if (this.session != session || session.completed) {
        return false;
      }
      // Handles stay registered and the state stays INITIALIZING, so the same callers still get
      // the final outcome.
      if (!terminal) {
        for (CallbackHandle handle : session.handles) {
          postKernelUpdateRequired(handle, false);
        }
        return true;
      }
      result = null;
      error = null;
      // KERNEL_UPDATE_REQUIRED is not rejected by initialize, so a later call with an equal config
      // starts a new session.
      this.state = InitializationState.KERNEL_UPDATE_REQUIRED;
      session.completed = true;
      this.session = null;
      for (CallbackHandle handle : session.handles) {
        postKernelUpdateRequired(handle, true);
      }
      session.handles.clear();
      return true;
    }
  }

  private InitializationOutcome createRejection(
          InitializationCallback callback,
          InitializationError error
  ) {
    // The rejection handle is never added to a session, so this posted failure is its only
    // delivery.
    CallbackHandle handle = new CallbackHandle(callback);
    InitializationOutcome outcome = new InitializationOutcome(null, false, handle, null, error);
    postResult(handle, null, error);
    return outcome;
  }

  public InitializationError getError() {
    synchronized (lock) {
      return error;
    }
  }

  public InitializationProgress.Stage getStageOf(InitializationSession session) {
    synchronized (lock) {
      // There is no identity check here, so a completed session still reports the last stage it
      // reached.
      return session.stage;
    }
  }

  public InitializationResult getResult() {
    synchronized (lock) {
      return result;
    }
  }

  public InitializationState getState() {
    synchronized (lock) {
      return state;
    }
  }

  /**
   * Only RuntimeException is caught; Errors thrown by a callback still propagate to the executor.
   */
  private void runSafely(Runnable action) {
    try {
      action.run();
    } catch (RuntimeException error) {
      errorHandler.accept(error);
    }
  }

  // A terminal notification consumes the handle; a non-terminal one is skipped once the handle is consumed.
  private void deliverKernelUpdateRequired(boolean terminal, CallbackHandle handle) {
    InitializationCallback callback;
    // A terminal notice competes with deliverResult for the consumed flag, while a non-terminal
    // one only reads it and leaves the handle open for the final outcome.
    if (terminal) {
      if (!handle.consumed.compareAndSet(false, true)) {
        return;
      }
      callback = handle.callback.getAndSet(null);
    } else {
      if (handle.consumed.get()) {
        return;
      }
      callback = handle.callback.get();
    }
    if (callback != null) {
      runSafely(() -> callback.onKernelUpdateRequired());
    }
  }

}
