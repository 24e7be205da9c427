/*
 * Holds one value and lets readers block until a non-null value is set. Reads take a lock-free
 * fast path through the volatile field and fall back to waiting on a fair lock's condition only
 * while the value is null. set signals waiters when the value changes from null to non-null, and
 * setting null makes later gets block again.
 */
package com.samsung.android.camera.core2.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingReference<T> {
    private static final CLog.Tag TAG = new CLog.Tag(BlockingReference.class.getSimpleName());

    private final ReentrantLock mLock = new ReentrantLock(true);
    private final Condition mCondition = mLock.newCondition();

    /**
     * Volatile, so the unlocked fast paths in get and getNow see the latest value set.
     */
    private volatile T mRefer;

    /**
     * Blocks without limit until the value is non-null. The loop exits only on a non-null value,
     * so null is returned only after an interrupt, which is logged.
     */
    public T get() {
        T refer = mRefer;
        if (refer != null) {
            return refer;
        }
        mLock.lock();
        try {
            while (mRefer == null) {
                mCondition.await();
            }
            return mRefer;
        } catch (InterruptedException e) {
            CLog.e(TAG, "get is failed : " + e.toString());
            return null;
        } finally {
            mLock.unlock();
        }

    }

    /**
     * Timed get: subtracts each await's measured duration from timeout and throws TimeoutException
     * when the budget runs out. It returns null on interrupt.
     */
    public T get(long timeout, TimeUnit unit) throws TimeoutException {
        T refer = mRefer;
        if (refer != null) {
            return refer;
        }
        mLock.lock();
        try {
            long remainingTimeout = timeout;
            while (mRefer == null) {
                long startNanoTime = System.nanoTime();
                if (!mCondition.await(remainingTimeout, unit)) {
                    throw new TimeoutException(String.format(Locale.UK,
                            "get reference is failed : waiting time(%d %s) elapsed", timeout,
                            unit.toString().toLowerCase(Locale.UK)));
                }
                long endNanoTime = System.nanoTime();
                remainingTimeout -= unit.convert(endNanoTime - startNanoTime, TimeUnit.NANOSECONDS);
                if (remainingTimeout <= 0) {
                    throw new TimeoutException(String.format(Locale.UK,
                            "get reference is failed : waiting time(%d %s) elapsed", timeout,
                            unit.toString().toLowerCase(Locale.UK)));
                }
            }
            return mRefer;
        } catch (InterruptedException e) {
            CLog.e(TAG, "get is failed : " + e.toString());
            return null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Never blocks; may return null.
     */
    public T getNow() {
        return mRefer;
    }

    public void set(T refer) {
        mLock.lock();
        try {
            // Signals only on a change from null to non-null. Waiters re-check mRefer only after
            // they get the lock back, which happens after the assignment below and the unlock, so
            // signalling first is harmless.
            if (mRefer == null && refer != null) {
                mCondition.signalAll();
            }
            mRefer = refer;
        } finally {
            mLock.unlock();
        }

    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - refer(%s)", getClass()
                .getSimpleName(), mRefer);
    }
}
