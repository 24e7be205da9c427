/*
 * Wraps an existing ExecutorService, passing submit and isShutdown straight through and adding a
 * shutdown with a time limit.
 */
package com.samsung.android.camera.core2.util;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecutorServiceEx {

    final private ExecutorService mThreadPool;

    public ExecutorServiceEx(ExecutorService executor) {
        mThreadPool = executor;
    }

    public boolean isShutdown(){
        return mThreadPool.isShutdown();
    }


    /**
     * Does nothing if the pool has already terminated. Otherwise it stops new tasks and waits up
     * to secTimeout seconds for running ones, then cancels whatever remains with shutdownNow. An
     * interrupt during the wait also leads to shutdownNow.
     */
    public void shutdownSafely(CLog.Tag tag, long secTimeout){
        if (!mThreadPool.isTerminated()) {
            try {
                mThreadPool.shutdown();
                if(!mThreadPool.awaitTermination(secTimeout, TimeUnit.SECONDS)) {
                    CLog.e(tag,
                            String.format(Locale.UK, "release - ThreadPool can't be terminated in %d seconds, try to shutdown forcefully", secTimeout));
                    mThreadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                CLog.e(tag,
                        "release - getting interrupt during wait for shutdown ThreadPool, try to shutdown forcefully");
                mThreadPool.shutdownNow();
            }
        }
    }

    public Future<?> submit(Runnable r) {
        return mThreadPool.submit(r);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return mThreadPool.submit(task);
    }
}
