/*
 * Runs work on a Handler's thread. When the caller sits on another thread, it blocks until the
 * work finishes, fails or a timeout passes, and then falls back to a caller-supplied value.
 * Instance methods use the stored handler, while the static overloads take a handler and read the
 * thread-check and timeout defaults from PlayerSDK. Both the Callable and Runnable paths reduce to
 * a private worker that either calls the work inline or posts a FutureTask and waits on it. With
 * verifyThread false, the thread is never compared and work always runs inline on whichever thread
 * calls.
 */
package com.branovex.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The handler runner ensures that all methods are executed on the configured thread before
 * returning. If the internal private methods are invoked from the appropriate thread they are
 * executed immediately otherwise the HandlerRunner will block the current thread until the
 * called method is finished (or the timeout is reached).
 *
 * Use {@link #verifyThread} and {@link #timeoutMs} to specify the runners behaviour in
 * case a runnable is executed from the wrong thread and if the runnables should be timed out.
 * <p>
 * The HandlerRunner does not prevent deadlock if the <b>thread running the main loop needs a
 * result of a called method</b>.
 * <p>
 * Notes:
 * <ul>
 *     <li>Attention when calling public methods from within an <pre>run()</pre> method!
 *     If this is possible use the <pre>runNullable()</pre> variants and pass the internal handler
 *     otherwise you may run into dead lock situations if the executing handler is the
 *     internal thread which executes the <pre>run()</pre> method you're currently
 *     calling the public <pre>run()</pre> method from.</li>
 * </ul>
 */
public final class HandlerRunner {

    @NonNull
    private static final String TAG = "HandlerRunner";
    /* Set this member to true to log all available stack traces when a timeout occurs. */
    public static boolean DEBUG = false;

    @NonNull
    private final Handler handler;
    /**
     * Maximum wait in milliseconds for a posted task; with zero or less, a task not already
     * finished times out at once.
     */
    private final long timeoutMs;
    /**
     * When true, calls from other threads are posted and awaited; calls already on the handler's
     * thread run inline either way.
     */
    private final boolean verifyThread;

    public HandlerRunner(@NonNull final Handler handler) {
        this(handler, PlayerSDK.PLAYER_POST_TIMEOUT_MS, PlayerSDK.THROWS_WHEN_USING_WRONG_THREAD_DEBUG);
    }

    public HandlerRunner(@NonNull final Handler handler, final long timeoutMs, final boolean verifyThread) {
        this.handler = handler;
        this.timeoutMs = timeoutMs;
        this.verifyThread = verifyThread;
    }

    /**
     * Gets the result of the passed callable by invoking it on the thread represented by internal
     * Handler.
     *
     * @param callable the callable to invoke.
     * @param valueOnError the value which should be returned in case an exception occurs.
     * @param <T> the return type of the callable and this method
     * @return returns the result of the callable.
     */
    @NonNull
    public <T> T run(@NonNull final Callable<T> callable,
                     @NonNull final T valueOnError) {
        // Uses this instance's timeoutMs and verifyThread, like the other instance methods.
        T result = runNullable(callable, valueOnError);
        if (result == null) {
            return valueOnError;
        }
        return result;
    }

    @NonNull
    public static <T> T run(@NonNull final Callable<T> callable,
                     @NonNull final T valueOnError,
                     @NonNull final Handler handler) {
        T result = runNullable(callable, valueOnError, handler);
        // A callable that returns null is treated like a failure, so this method never returns
        // null.
        if (result == null) {
            return valueOnError;
        }
        return result;
    }
    /**
     * Gets the result of the passed callable by invoking it on the thread represented by internal
     * Handler.
     *
     * @param callable the callable to invoke.
     * @param valueOnError the value which should be returned in case an exception occurs.
     * @param <T> the return type of the callable and this method
     * @return returns the result of the callable or valueOnError if an exception occured.
     */
    @Nullable
    public <T> T runNullable(@NonNull final Callable<T> callable,
                             @Nullable final T valueOnError) {
        return runNullable(callable, valueOnError, handler, verifyThread, timeoutMs);
    }

    /**
     * Gets the result of the passed callable by invoking it on the thread represented by the
     * passed Handler.
     *
     * @param callable the callable to invoke.
     * @param valueOnError the value which should be returned in case an exception occurs.
     * @param <T> the return type of the callable and this method
     * @return returns the result of the callable or valueOnError if an exception occured.
     */
    @Nullable
    public static <T> T runNullable(@NonNull final Callable<T> callable,
                             @Nullable final T valueOnError,
                             @NonNull final Handler handler) {
        return runNullable(callable, valueOnError, handler, PlayerSDK.THROWS_WHEN_USING_WRONG_THREAD_DEBUG,
                PlayerSDK.PLAYER_POST_TIMEOUT_MS);
    }

    @Nullable
    private static <T> T runNullable(@NonNull final Callable<T> callable,
                             @Nullable final T valueOnError,
                             @NonNull final Handler handler,
                             final boolean verifyThread,
                             final long timeoutMs) {
        final Looper looper = handler.getLooper();

        // Posting from the looper thread and then waiting would block the very thread that must
        // run the task, so that case runs inline.
        if (verifyThread && Thread.currentThread() != looper.getThread()) {
            FutureTask<T> task = new FutureTask<>(callable);

            // post fails when the looper is quitting, so nothing would ever run the task.
            if (!handler.post(task)) {
                return valueOnError;
            }

            // Example: with timeoutMs 5000 and a callable needing 6000 ms, the caller gets
            // valueOnError after 5000 ms. cancel(false) below does not interrupt, so the callable
            // still runs to the end on the handler thread; a task still queued is skipped when its
            // turn comes.
            try {
                return task.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the wait cleared, so callers further up can
                // still see it.
                Thread.currentThread().interrupt();
                // cancel the task below!
            } catch (TimeoutException e) {
                if (DEBUG) {
                    dumpAllThreads();
                }
                // cancel the task below!
            } catch (ExecutionException | CancellationException ignore) {
                // The callable threw or the task was cancelled, so its result is lost.
                return valueOnError;
            }
            // We get here if the thread was interrupted or we timed out.
            task.cancel(false);
            return valueOnError;
        } else {
            try {
                // Any exception from the callable is swallowed; a null result is passed through
                // unchanged, unlike in run.
                return callable.call();
            } catch (Exception ignore) {
                // Cannot handle this
            }
            return valueOnError;
        }
    }

    /**
     * This is just a shorthand method to access the internal handler. The effect of calling this
     * method is identical to acquiring the handler through a getter method and calling
     * post directly on it. In other words: no checking or validation against the current thread
     * is performed.
     *
     * @param runnable the runnable to post
     * @return returns true if posting the Runnable was successful.
     */
    public boolean post(@NonNull final Runnable runnable) {
        return handler.post(runnable);
    }

    /**
     * Executes the passed runnable on the configured handler.
     *
     * @param runnable the runnable to invoke.
     */
    public void run(@NonNull final Runnable runnable) {
        // Like run(Callable, T), this uses the instance's verifyThread and timeoutMs.
        run(runnable, handler, verifyThread, timeoutMs);
    }

    public static void run(@NonNull final Runnable runnable,
                           @NonNull final Handler handler) {
        run(runnable, handler, PlayerSDK.THROWS_WHEN_USING_WRONG_THREAD_DEBUG, PlayerSDK.PLAYER_POST_TIMEOUT_MS);
    }

    private static void run(@NonNull final Runnable runnable,
                   @NonNull final Handler handler,
                   final boolean verifyThread,
                   final long timeoutMs) {
        final Looper looper = handler.getLooper();

        if (verifyThread && Thread.currentThread() != looper.getThread()) {
            // Wrapping the Runnable in a FutureTask lets the caller wait with a timeout and lets
            // cancel stop a task still in the queue.
            FutureTask<?> task = new FutureTask<Object>(runnable, null);

            if (!handler.post(task)) {
                return;
            }

            try {
                // Exceptions thrown by the runnable on the handler thread arrive as
                // ExecutionException and are dropped, so the caller is not told whether the work
                // ran.
                task.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // cancel the task below!
            } catch (TimeoutException e) {
                if (DEBUG) {
                    dumpAllThreads();
                }
                // cancel the task below!
            } catch (ExecutionException | CancellationException ignore) {
            }
            // We get here if the thread was interrupted, we timed out or an exception was thrown.
            task.cancel(false);
            return;
        } else {
            // Here exceptions are not caught and reach the caller, unlike on the posted path.
            runnable.run();
        }
    }

    private static void dumpAllThreads() {
        dumpAllThreads(TAG);
    }

    public static void dumpAllThreads(@NonNull String tag) {
        // Snapshots every live thread's stack and logs each one at error level, which can be long;
        // on timeouts this runs only when DEBUG is set.
        Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> e : allThreads.entrySet()) {
            Thread t = e.getKey();
            Log.e(tag, "THREAD: " + t.getName() + " state="+t.getState()+ " id="+t.getId());
            for (StackTraceElement el : e.getValue()) {
                Log.e(tag, "  at "+el);
            }
        }
    }
}
