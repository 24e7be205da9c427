/*
 * Makes a BufferDeque block instead of failing. Add calls wait while the superclass add throws
 * NoSuchElementException, remove calls wait while the superclass remove throws it, and close wakes
 * every waiter so it can leave with IllegalStateException. Adders and removers wait on separate
 * fair locks and conditions, so waiting producers and waiting consumers are woken independently. A
 * successful add wakes one waiting remover, and releaseBuffer wakes one waiting adder, which keeps
 * the two sides moving in step.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.TotalCaptureResult;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.util.NoSuchElementException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingBufferDeque extends BufferDeque {

    /**
     * Fair lock, so waiting adders get it roughly in arrival order; it guards mClosedForAddLock
     * and every await on mAddCond.
     */
    private final ReentrantLock mAddLock = new ReentrantLock(true);
    private final Condition mAddCond = mAddLock.newCondition();
    /**
     * Written only through signalToAddCond; true makes the add loops stop retrying.
     */
    private boolean mClosedForAddLock;

    private final ReentrantLock mRemoveLock = new ReentrantLock(true);
    private final Condition mRemoveCond = mRemoveLock.newCondition();
    /**
     * Written only through signalToRemoveCond; true ends the remove loops.
     */
    private boolean mClosedForRemoveLock;

    public BlockingBufferDeque(int maxCount, int slotCapacity) {
        super(maxCount, slotCapacity);
    }

    /**
     * Retries the superclass add until it stops throwing NoSuchElementException, parking on
     * mAddCond between attempts; a later releaseBuffer signals it to try again. An interrupt
     * becomes InvalidOperationException and a close becomes IllegalStateException.
     */
    @Override
    public void addFirstBuffer(Object byteBuffer, TotalCaptureResult totalCaptureResult) {
        mAddLock.lock();
        try {
            while (!mClosedForAddLock) {
                try {
                    super.addFirstBuffer(byteBuffer, totalCaptureResult);
                    break;
                } catch (NoSuchElementException e) {
                    try {
                        mAddCond.await();
                    } catch (InterruptedException ie) {
                        throw new InvalidOperationException("addFirstBuffer fail - " + ie);
                    }
                }
            }

            // Reached either after a successful add with the flag still false, or after close woke
            // the loop; only the second case throws. The flag cannot change between the add and
            // this check, because changing it needs mAddLock, which this thread holds.
            if (mClosedForAddLock) {
                throw new IllegalStateException("addFirstBuffer fail - bufferDeque is closed");
            }
        } finally {
            mAddLock.unlock();
        }
        // Called after mAddLock is released, so this thread never holds both locks at once. It
        // wakes one remover, since one new buffer can satisfy only one.
        signalToRemoveCond(false, false);
    }

    /**
     * Same waiting and closing scheme as addFirstBuffer, but through super.addLastBuffer.
     */
    @Override
    public void addLastBuffer(Object byteBuffer, TotalCaptureResult totalCaptureResult) {
        mAddLock.lock();
        try {
            while (!mClosedForAddLock) {
                try {
                    super.addLastBuffer(byteBuffer, totalCaptureResult);
                    break;
                } catch (NoSuchElementException e) {
                    try {
                        mAddCond.await();
                    } catch (InterruptedException ie) {
                        throw new InvalidOperationException("addLastBuffer fail - " + ie);
                    }
                }
            }

            if (mClosedForAddLock) {
                throw new IllegalStateException("addLastBuffer fail - bufferDeque is closed");
            }
        } finally {
            mAddLock.unlock();
        }
        signalToRemoveCond(false, false);
    }

    /**
     * The superclass closes first. Then every adder and remover is woken with its closed flag set,
     * so each waiter re-checks its loop condition, exits and throws IllegalStateException.
     */
    @Override
    public void close() {
        super.close();
        signalToAddCond(true, true);
        signalToRemoveCond(true, true);
    }

    /**
     * Takes a free slot from mNoneDeque under mLock without waiting. Any NoSuchElementException
     * from removeFirst reaches the caller, and the add loops treat exactly that exception as the
     * cue to wait.
     */
    @Override
    protected BufferSlot findBufferSlot() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("findBufferSlot is fail - bufferDeque is closed");
            }
            return mNoneDeque.removeFirst();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returning a slot can make room for one add, so one waiting adder is woken after the
     * superclass has released the slot.
     */
    @Override
    public void releaseBuffer(BufferSlot bufferSlot) {
        super.releaseBuffer(bufferSlot);
        signalToAddCond(false, false);
    }

    /**
     * Returns the superclass result as soon as it stops throwing NoSuchElementException. Each add
     * signals mRemoveCond once, so a waiter retries once per new buffer. The final throw is
     * reached only when the loop ends because the closed flag was set.
     */
    @Override
    public BufferSlot removeFirstBuffer() {
        mRemoveLock.lock();
        try {
            while (!mClosedForRemoveLock) {
                try {
                    return super.removeFirstBuffer();
                } catch (NoSuchElementException e) {
                    try {
                        mRemoveCond.await();
                    } catch (InterruptedException ie) {
                        throw new InvalidOperationException("removeFirstBuffer fail - " + ie);
                    }
                }
            }
            throw new IllegalStateException("removeFirstBuffer fail - bufferDeque is closed");
        } finally {
            mRemoveLock.unlock();
        }
    }

    /**
     * Same waiting scheme as removeFirstBuffer, around super.removeFirstBufferAndClear.
     */
    @Override
    public BufferSlot removeFirstBufferAndClear() {
        mRemoveLock.lock();
        try {
            while (!mClosedForRemoveLock) {
                try {
                    return super.removeFirstBufferAndClear();
                } catch (NoSuchElementException e) {
                    try {
                        mRemoveCond.await();
                    } catch (InterruptedException ie) {
                        throw new InvalidOperationException("removeFirstBufferAndClear fail - " + ie);
                    }
                }
            }
            throw new IllegalStateException("removeFirstBufferAndClear fail - bufferDeque is closed");
        } finally {
            mRemoveLock.unlock();
        }
    }

    /**
     * Same waiting scheme as removeFirstBuffer, around super.removeLastBuffer.
     */
    @Override
    public BufferSlot removeLastBuffer() {
        mRemoveLock.lock();
        try {
            while (!mClosedForRemoveLock) {
                try {
                    return super.removeLastBuffer();
                } catch (NoSuchElementException e) {
                    try {
                        mRemoveCond.await();
                    } catch (InterruptedException ie) {
                        throw new InvalidOperationException("removeLastBuffer fail - " + ie);
                    }
                }
            }
            throw new IllegalStateException("removeLastBuffer fail - bufferDeque is closed");
        } finally {
            mRemoveLock.unlock();
        }

    }

    /**
     * Same waiting scheme as removeFirstBuffer, around super.removeLastBufferAndClear.
     */
    @Override
    public BufferSlot removeLastBufferAndClear() {
        mRemoveLock.lock();
        try {
            while (!mClosedForRemoveLock) {
                try {
                    return super.removeLastBufferAndClear();
                } catch (NoSuchElementException e) {
                    try {
                        mRemoveCond.await();
                    } catch (InterruptedException ie) {
                        throw new InvalidOperationException("removeLastBufferAndClear fail - " + ie);
                    }
                }
            }
            throw new IllegalStateException("removeLastBufferAndClear fail - bufferDeque is closed");
        } finally {
            mRemoveLock.unlock();
        }

    }

    /**
     * Sets the flag and signals under mAddLock, because a Condition may only be signalled while
     * its lock is held. Every call overwrites the flag: normal wake-ups pass false, and close
     * passes true together with toAll so that no adder is left waiting.
     */
    private void signalToAddCond(boolean toAll, boolean closed) {
        mAddLock.lock();
        try {
            mClosedForAddLock = closed;
            if (toAll) {
                mAddCond.signalAll();
            } else {
                mAddCond.signal();
            }
        } finally {
            mAddLock.unlock();
        }
    }

    /**
     * Remove-side counterpart of signalToAddCond; it writes mClosedForRemoveLock and signals
     * mRemoveCond.
     */
    private void signalToRemoveCond(boolean toAll, boolean closed) {
        mRemoveLock.lock();
        try {
            mClosedForRemoveLock = closed;
            if (toAll) {
                mRemoveCond.signalAll();
            } else {
                mRemoveCond.signal();
            }
        } finally {
            mRemoveLock.unlock();
        }
    }

}
