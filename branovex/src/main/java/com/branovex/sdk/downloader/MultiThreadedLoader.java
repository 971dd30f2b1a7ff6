/*
 * Runs download loads on a fixed pool of worker threads and reports each outcome back on a
 * caller-supplied Looper. startLoading wraps each loadable in a LoadTask, records it in the shared
 * loaderTasks list and submits it to the pool. The worker runs load(), then posts a message to the
 * task's Handler, which calls the Loader.Callback and either retries, resubmitting directly or
 * after a delayed MSG_START, or removes the task from the list. The list size is what isLoading,
 * hasCapacity and count report, and cancelLoading empties it by quitting tasks one at a time.
 */
package com.branovex.sdk.downloader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;
import com.branovex.media3.common.util.TraceUtil;
import com.branovex.media3.exoplayer.upstream.Loader;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class MultiThreadedLoader implements DownloadLoader {

    /**
     * Message codes a worker posts to its task's Handler, plus MSG_START, which the Handler posts
     * to itself for a delayed retry.
     */
    private static final int MSG_END_OF_SOURCE = 0;
    private static final int MSG_IO_EXCEPTION = 1;
    private static final int MSG_FATAL_ERROR = 2;
    private static final int MSG_START = 3;


    private final ExecutorService downloadExecutorService;
    /**
     * Tasks that are queued, running or waiting for a retry; every access holds its monitor
     * because workers, the looper thread and callers all touch it.
     */
    private final List<LoadTask> loaderTasks;
    private final int numberOfThreads;


    MultiThreadedLoader(final String threadName, final int numberOfThreads, final int downloaderThreadsPriority) {
        this.numberOfThreads = numberOfThreads;
        loaderTasks = new ArrayList<>();
        // Threads are numbered by the factory, so a threadName of "dl" gives "dl-1", "dl-2" and so
        // on, each at the given priority.
        downloadExecutorService = Executors.newFixedThreadPool(numberOfThreads, new ThreadFactory() {
            int count = 0;

            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread thread = new Thread(r, threadName + "-" + (++count));
                thread.setPriority(downloaderThreadsPriority);
                return thread;
            }
        });
    }

    @Override
    public void startLoading(Looper looper, Loader.Loadable loadable, Loader.Callback callback, @NonNull RetryCounter errorCounter) {
        final LoadTask currentTask = new LoadTask(looper, loadable, callback, errorCounter);
        synchronized (loaderTasks) {
            loaderTasks.add(currentTask);
        }
        // The task is listed before it is submitted, so count() already includes it while it waits
        // for a free thread.
        downloadExecutorService.submit(currentTask);
    }

    @Override
    public boolean isLoading() {
        boolean result;
        synchronized (loaderTasks) {
            result = loaderTasks.size() > 0;
        }
        return result;
    }

    @Override
    public boolean hasCapacity() {
        boolean result;
        synchronized (loaderTasks) {
            // With 3 threads and 2 listed tasks this gives 2 < 3, true; tasks waiting for a
            // delayed retry still count against capacity.
            result = loaderTasks.size() < numberOfThreads;
        }
        return result;
    }

    @Override
    public int count() {
        int result;
        synchronized (loaderTasks) {
            result = loaderTasks.size();
        }
        return result;
    }

    @Override
    public void cancelLoading() {
        // Keep canceling until there is nothing left
        LoadTask currentTask = null;
        // quit() may block for up to MAX_WAIT_TIME_MS, and is called outside the lock so the
        // worker and the looper thread can still update the list meanwhile.
        while (count() > 0) {
            // Take the first one
            synchronized (loaderTasks) {
                if (loaderTasks.size() > 0) {
                    currentTask = loaderTasks.get(0);
                }
            }
            if (currentTask != null) {
                currentTask.quit();
                synchronized (loaderTasks) {
                    // Removing here is needed because a task quit without a pending retry is not
                    // removed by quit itself; if the Handler's onFinished already removed it, this
                    // remove does nothing.
                    loaderTasks.remove(currentTask);
                    currentTask = null;
                }
            }

        }
    }


    @Override
    public void release() {
        if (isLoading()) {
            cancelLoading();
        }
        // Pending tasks are cancelled first so shutdown() only stops the pool from taking new
        // work.
        downloadExecutorService.shutdown();
    }

    @NonNull
    @Override
    public List<Loader.Loadable> getLoadableList() {
        List<Loader.Loadable> result = new ArrayList<>();
        synchronized (loaderTasks) {
            for (LoadTask task : loaderTasks) {
                result.add(task.getLoadable());
            }
        }
        return result;
    }

    @SuppressLint("HandlerLeak")
    private final class LoadTask extends Handler implements Runnable {
        private static final String TAG = "LoadTask";
        private static final long MAX_WAIT_TIME_MS = 30 * 1000;
        private final Loader.Loadable loadable;
        private final Loader.Callback callback;
        private final RetryCounter retryCounter;
        private volatile boolean isCancellingLoad;
        private volatile Thread executorThread;
        /**
         * Starts with no permits; run() adds one on every exit, which quit() waits for.
         */
        private Semaphore quitSemaphore = new Semaphore(0);

        LoadTask(Looper looper, Loader.Loadable loadable, Loader.Callback callback, @NonNull RetryCounter retryCounter) {
            super(looper);
            this.loadable = loadable;
            this.callback = callback;
            this.retryCounter = retryCounter;
            this.isCancellingLoad = false;
        }

        /**
         * The Handler's MSG_START case submits the task again once the delay runs out; a delay of
         * 0 or less submits at once.
         */
        void start(long delayMs) {
            if (delayMs > 0) {
                sendEmptyMessageDelayed(MSG_START, delayMs);
            } else {
                downloadExecutorService.submit(this);
            }
        }

        void quit() {
            isCancellingLoad = true;
            loadable.cancelLoad();

            // Try to interrupt the thread and wait if it exits
            if (executorThread != null) {
                // Interruption is meant to unblock a load() waiting on I/O or sleep; the wait
                // below lasts 30000 ms at most, after which quit returns even if the worker is
                // still running. The lock spares a worker that has already left this task.
                synchronized (this) {
                    if (executorThread != null) {
                        executorThread.interrupt();
                    }
                }
                try {
                    // The semaphore is released in the 'finally' clause of run()
                    quitSemaphore.tryAcquire(MAX_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted when canceling task: " + e.getMessage());
                }
            }

            // A pending delayed retry means no worker will post a message, so the cancel is
            // reported and the task is unlisted here directly.
            if (hasMessages(MSG_START)) {
                removeMessages(MSG_START);
                callback.onLoadCanceled(loadable, 0, 0, false, retryCounter);
                onFinished();
            }
        }

        @NonNull
        Loader.Loadable getLoadable() {
            return loadable;
        }

        @SuppressLint("CheckResult")
        @Override
        public void run() {
            try {
                // Stored so that quit() knows which thread to interrupt.
                executorThread = Thread.currentThread();
                // When cancellation came before the thread started, load() is skipped but
                // END_OF_SOURCE is still posted, and handleMessage turns it into onLoadCanceled.
                if (!isCancellingLoad) {
                    TraceUtil.beginSection(loadable.getClass().getSimpleName() + ".load()");
                    try {
                        loadable.load();
                    } finally {
                        TraceUtil.endSection();
                    }
                }
                // Download completed without IOException
                sendEmptyMessage(MSG_END_OF_SOURCE);
            } catch (IOException e) {
                obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
            } catch (Exception e) {
                Log.e(TAG, "Unexpected exception loading stream", e);
                obtainMessage(MSG_IO_EXCEPTION, new Loader.UnexpectedLoaderException(e)).sendToTarget();
            } catch (Error e) {
                Log.e(TAG, "Unexpected error loading stream", e);
                obtainMessage(MSG_FATAL_ERROR, e).sendToTarget();
                // The Error is both handed to the looper thread, where handleMessage rethrows it,
                // and rethrown on the worker.
                throw e;
            } finally {
                // Runs on every exit path, including the Error path, so a waiting quit() is always
                // released; an interrupt meant for this task does not reach the next one.
                synchronized (this) {
                    executorThread = null;
                    Thread.interrupted();
                }
                quitSemaphore.release();
            }
        }

        public void handleMessage(Message msg) {
            // Checked before the cancel flag so a fatal Error is raised even for a cancelled task.
            if (msg.what == MSG_FATAL_ERROR) {
                throw (Error) msg.obj;
            }
            if (isCancellingLoad) {
                callback.onLoadCanceled(loadable, 0, 0, false, retryCounter);
                onFinished();
            } else {
                switch (msg.what) {
                    case MSG_END_OF_SOURCE:
                        callback.onLoadCompleted(loadable, 0, 0, retryCounter);
                        onFinished();
                        break;
                    case MSG_IO_EXCEPTION:
                        IOException ioException = (IOException) msg.obj;
                        Loader.LoadErrorAction action = callback.onLoadError(loadable, 0, 0, ioException, retryCounter);
                        // The counter is reset before attempt(), so the retry delay is computed
                        // from a fresh count.
                        if (action == Loader.RETRY_RESET_ERROR_COUNT) {
                            retryCounter.reset();
                            long delay = retryCounter.attempt();
                            start(delay);
                        } else if (action == Loader.RETRY) {
                            long delay = retryCounter.attempt();
                            start(delay);
                        } else {
                            // Any other action ends the task without a further callback; the error
                            // was already reported through onLoadError.
                            onFinished();
                        }
                        break;
                    case MSG_START:
                        downloadExecutorService.submit(this);
                        break;
                    default:
                        // does nothing
                }
            }
        }

        private void onFinished() {
            synchronized (MultiThreadedLoader.this.loaderTasks) {
                MultiThreadedLoader.this.loaderTasks.remove(this);
            }
        }
    }
}
