/*
 * Runs Loader.Loadable jobs at the same time on a fixed-size thread pool and reports each result
 * back on a Looper chosen by the caller. startLoading wraps each loadable in a LoadTask, records
 * it in loaderTasks and submits it. The task runs load() on a pool thread, then posts a message to
 * itself so the Loader.Callback fires on the looper thread, where the task also removes itself
 * from the list. loaderTasks, guarded by synchronizing on itself, is the only shared state: it
 * drives isLoading, hasCapacity and count, and cancelLoading drains it. release shuts the executor
 * down, so no startLoading may follow it.
 */
package com.branovex.sdk.downloader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.TraceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Downloads multiple chunks at the same time using a thread pool
 */
class MultiThreadedLoader implements DownloadLoader {
    /**
     * Codes posted from a pool thread to LoadTask.handleMessage; MSG_FATAL_ERROR makes the looper
     * thread rethrow the Error it carries.
     */
    private static final int MSG_END_OF_SOURCE = 0;
    private static final int MSG_IO_EXCEPTION = 1;
    private static final int MSG_FATAL_ERROR = 2;

    private final ExecutorService downloadExecutorService;
    private final List<LoadTask> loaderTasks;
    private final int numberOfThreads;

    MultiThreadedLoader(final String threadName, final int numberOfThreads, final int downloaderThreadsPriority) {
        this.numberOfThreads = numberOfThreads;
        this.loaderTasks = new ArrayList<>();
        // Threads are named threadName-1, threadName-2 and so on, and all get the given priority.
        this.downloadExecutorService = Executors.newFixedThreadPool(numberOfThreads, new ThreadFactory() {
            int count = 0;

            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, threadName + "-" + ++count);
                t.setPriority(downloaderThreadsPriority);
                return t;
            }
        });
    }

    @Override
    public void startLoading(Looper runLooper, Loader.Loadable loadable, Loader.Callback callback) {
        // The task is listed before it is submitted, so isLoading and hasCapacity count it even
        // before a pool thread picks it up.
        final LoadTask currentTask = new LoadTask(runLooper, loadable, callback);
        synchronized (loaderTasks) {
            loaderTasks.add(currentTask);
        }
        downloadExecutorService.submit(currentTask);
    }

    @Override
    public boolean isLoading() {
        synchronized (loaderTasks) {
            return loaderTasks.size() > 0;
        }
    }

    @Override
    public boolean hasCapacity() {
        synchronized (loaderTasks) {
            // A task stays listed until its message is handled on the looper thread, so with 4
            // threads and 4 listed tasks this is false even if every load() has already returned.
            return loaderTasks.size() < numberOfThreads;
        }
    }

    @Override
    public int count() {
        synchronized (loaderTasks) {
            return loaderTasks.size();
        }
    }

    @Override
    public void cancelLoading() {
        LoadTask taskToCancel = null;

        // Takes the head of the list under the lock but quits it outside the lock, because quit()
        // can block for up to 30 seconds and the task's own onFinished needs the same lock. Size
        // is checked again under the lock because the list can empty between count() and get(0).
        // Removing a task that handleMessage already removed does nothing.
        while (count() > 0) {
            synchronized (loaderTasks) {
                if (loaderTasks.size() > 0) {
                    taskToCancel = loaderTasks.get(0);
                }
            }

            if (taskToCancel != null) {
                taskToCancel.quit();
                synchronized (loaderTasks) {
                    loaderTasks.remove(taskToCancel);
                }
                taskToCancel = null;
            }
        }
    }

    @Override
    public void release() {
        if (isLoading()) {
            cancelLoading();
        }
        downloadExecutorService.shutdown();
    }

    @NonNull
    @Override
    public List<Loader.Loadable> getLoadableList() {
        // Returns a copy, so callers can iterate without holding the lock while tasks finish.
        final List<Loader.Loadable> ret = new ArrayList<>();
        synchronized (loaderTasks) {
            for (LoadTask task : loaderTasks) {
                ret.add(task.getLoadable());
            }
        }
        return ret;
    }

    @SuppressLint("HandlerLeak")
    private final class LoadTask extends Handler implements Runnable {
        private static final String TAG = "LoadTask";
        private static final long MAX_WAIT_TIME_MS = 30 * 1000;

        private final Loader.Loadable loadable;
        private final Loader.Callback callback;

        /**
         * Released once in run's finally block; quit() waits on it so that cancelling returns
         * after the load has exited or after MAX_WAIT_TIME_MS.
         */
        private Semaphore quitSemaphore = new Semaphore(0);
        /**
         * Set on the pool thread and read by quit() on the cancelling thread. While it is null the
         * task has not started or has already finished, so quit() does not wait; a task not yet
         * started later sees the cancel flag in run() and skips load().
         */
        private volatile Thread executorThread;

        LoadTask(Looper runLooper, Loader.Loadable loadable, Loader.Callback callback) {
            super(runLooper);
            this.loadable = loadable;
            this.callback = callback;
        }

        void quit() {
            loadable.cancelLoad();
            if (executorThread != null) {
                synchronized (this) {
                    if (executorThread != null) {
                        executorThread.interrupt();
                    }
                }
                try {
                    quitSemaphore.tryAcquire(MAX_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted when canceling task: " + e.getMessage());
                }
            }
        }

        @NonNull
        Loader.Loadable getLoadable() {
            return loadable;
        }

        @Override
        public void run() {
            try {
                executorThread = Thread.currentThread();
                // A load cancelled before a pool thread ran it is skipped but still posts
                // MSG_END_OF_SOURCE, which handleMessage reports as a cancel.
                if (!loadable.isLoadCanceled()) {
                    TraceUtil.beginSection(loadable.getClass().getSimpleName() + ".load()");
                    try {
                        loadable.load();
                    } finally {
                        TraceUtil.endSection();
                    }
                }
                sendEmptyMessage(MSG_END_OF_SOURCE);
            } catch (IOException e) {
                obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
            } catch (InterruptedException e) {
                // The load was canceled.
                Assertions.checkState(loadable.isLoadCanceled());
                sendEmptyMessage(MSG_END_OF_SOURCE);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected exception loading stream", e);
                obtainMessage(MSG_IO_EXCEPTION, new Loader.UnexpectedLoaderException(e)).sendToTarget();
            } catch (Error e) {
                // Propagate the error to the handler thread as well as rethrowing it here.
                Log.e(TAG, "Unexpected error loading stream", e);
                obtainMessage(MSG_FATAL_ERROR, e).sendToTarget();
                throw e;
            } finally {
                // Runs on every exit path, including a rethrown Error, so a waiting quit() is
                // woken however run() ends.
                synchronized (this) {
                    executorThread = null;
                    Thread.interrupted();
                }
                quitSemaphore.release();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FATAL_ERROR) {
                // The Error is rethrown before onFinished, so this task stays in loaderTasks.
                throw (Error) msg.obj;
            }

            // Removed before the callback runs, so a callback that starts a new load already sees
            // the freed capacity.
            onFinished();

            if (loadable.isLoadCanceled()) {
                // A cancel wins over the message code; elapsed time and loaded bytes are reported
                // as 0.
                callback.onLoadCanceled(loadable, 0, 0, false);
                return;
            }
            switch (msg.what) {
                case MSG_END_OF_SOURCE:
                    callback.onLoadCompleted(loadable, 0, 0);
                    break;
                case MSG_IO_EXCEPTION:
                    callback.onLoadError(loadable, 0, 0, (IOException) msg.obj);
                    break;
            }
        }

        private void onFinished() {
            synchronized (loaderTasks) {
                loaderTasks.remove(this);
            }
        }
    }
}
