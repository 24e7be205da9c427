/*
 * Runs a task once a fixed delay passes without being pushed back: checkTimeout restarts the
 * countdown on a single scheduler thread, cancelTimeout stops it, and shutdown ends that thread.
 */
package com.samsung.android.camera.core2.util;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeoutExecutor {

    private static final CLog.Tag TAG = new CLog.Tag(TimeoutExecutor.class.getSimpleName());

    private final ScheduledExecutorService mExecutorService;
    private final Runnable mTimeoutTask;
    private final long mExpireTime;
    private final TimeUnit mExpireTimeUnit;

    private ScheduledFuture mTimeoutFuture;

    public TimeoutExecutor(Runnable timeoutTask, long expireTime, TimeUnit timeUnit) {
        this.mExecutorService = Executors.newSingleThreadScheduledExecutor();

        ConditionChecker.checkNotNull(timeoutTask, "timeoutTask");
        ConditionChecker.checkNonnegative(expireTime, "expireTime");
        ConditionChecker.checkNotNull(timeUnit, "timeUnit");

        this.mTimeoutTask = timeoutTask;
        this.mExpireTime = expireTime;
        this.mExpireTimeUnit = timeUnit;
    }

    /**
     * Each call cancels the pending task, if any, and schedules a new one, so only the latest
     * future is kept.
     */
    public synchronized void checkTimeout() {
        cancelTimeout();
        try {
            mTimeoutFuture = mExecutorService.schedule(mTimeoutTask, mExpireTime, mExpireTimeUnit);
        } catch (RejectedExecutionException e) {
            // Once the scheduler is shut down it rejects new tasks, so a later checkTimeout only
            // logs and schedules nothing.
            CLog.e(TAG, "submitting timeout task is rejected : " + e);
        }
    }

    public synchronized void cancelTimeout() {
        if (mTimeoutFuture != null) {
            // cancel(false) does not interrupt a timeout task that is already running; the
            // finished or cancelled future stays referenced until the next checkTimeout.
            mTimeoutFuture.cancel(false);
        }
    }

    public void shutdown() {
        // Waits up to 3000 ms for a scheduled or running task, then falls back to shutdownNow,
        // which is also used if the waiting thread is interrupted.
        if (!mExecutorService.isTerminated()) {
            try {
                mExecutorService.shutdown();
                if (!mExecutorService.awaitTermination(3000, TimeUnit.MILLISECONDS)) {
                    CLog.e(TAG, "executor service can't be terminated in 3000 millis, try to shutdown forcefully");
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                CLog.e(TAG, "getting interrupt during wait for shutdown executor service, try to shutdown forcefully");
                mExecutorService.shutdownNow();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the scheduler thread if the object is collected without an explicit shutdown;
        // shutdown does nothing once the executor has terminated.
        shutdown();
    }
}
