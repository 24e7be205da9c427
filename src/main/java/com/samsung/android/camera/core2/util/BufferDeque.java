package com.samsung.android.camera.core2.util;

import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe buffer deque for the multi-thread producer-consumer pattern.
 * This deque has N buffers with the same size and N has a positive value from 1.
 * The buffer size has a positive value from 1.
 * For getting usable buffers, each buffer has three states: none, ready, and locked.
 *
 * The "none" state means that the buffer holds no valid data for consumers.
 * The "ready" state means that the buffer holds valid data for consumers.
 * The "locked" state means that the buffer has been taken by consumers to use the valid data.
 * After use, the locked buffer must be released so that the buffers can be used continuously.
 *
 * All of the buffers are stored in the none state at first.
 * The none-state buffer can be converted into the ready state via one of the "addXXXBuffer" method.
 * The ready-state buffer can be locked to convert into the locked state via one of the "removeXXXBuffer" method.
 * The locked-state buffer can be converted into the none state via the "releaseBuffer" method.
 */
public class BufferDeque {
    /**
     * Fair lock: waiting producers and consumers get the lock in arrival order.
     */
    private static final CLog.Tag TAG = new CLog.Tag(BufferDeque.class.getSimpleName());

    protected static final boolean DEBUG = false;

    protected final int mCapacity;
    protected final int mSize;

    protected final ReentrantLock mLock = new ReentrantLock(true/*fair*/);
    /**
     * A slot is in at most one of these three collections. A slot handed out by findBufferSlot is
     * in none of them until an add method queues it or a failed copy returns it.
     */
    protected final Deque<BufferSlot> mNoneDeque = new ArrayDeque<>();
    protected final Deque<BufferSlot> mReadyDeque = new ArrayDeque<>();
    /**
     * A list so that releaseBuffer can remove a given slot. BufferSlot does not override equals,
     * so the match is by identity.
     */
    protected final List<BufferSlot> mLockedList = new ArrayList<>();
    /**
     * Once set, this stays true. Every method except close and the two getters then throws
     * IllegalStateException.
     */
    protected boolean mClosed;

    /**
     * A buffer slot data class of the buffer deque for indexing.
     */
    public static class BufferSlot {
        /**
         * Ids run from 0 to capacity - 1 in creation order and never change.
         */
        private final long mId;
        private final ImageBuffer mBuffer;

        private BufferSlot(long id, ImageBuffer buffer) {
            this.mId = id;
            this.mBuffer = buffer;
        }

        /**
         * Gets the id of this buffer slot.
         * All buffer slots get ids from index 0.
         *
         * @return the id
         */
        public long getId() {
            return mId;
        }

        /**
         * Gets the buffer of this buffer slot.
         *
         * @return the buffer
         */
        public ImageBuffer getBuffer() {
            return mBuffer;
        }
    }

    /**
     * Constructs a buffer deque with the given {@code capacity} and {@code size}.
     * The {@code capacity} and {@code size} must be positive values from 1.
     *
     * @param capacity the capacity
     * @param size the size
     */
    public BufferDeque(int capacity, int size) {
        ConditionChecker.checkPositive(capacity, "capacity");
        ConditionChecker.checkPositive(size, "size");

        mCapacity = capacity;
        mSize = size;

        // Every slot starts in the none state, in id order. For example, capacity 3 gives slots 0,
        // 1 and 2, each with a buffer of the same size.
        for (int i = 0; i < mCapacity; i++) {
            mNoneDeque.addLast(new BufferSlot(i, ImageBuffer.allocate(size, null)));
        }
    }

    /**
     * Inserts the given {@code buffer} at the start of this buffer deque.
     *
     * Only one of the {@code BufferObj} types below is supported.
     * {{@link byte[]}, {@link ByteBuffer}, {@link ImageBuffer}, {@link DirectBuffer}, {@link Image}}
     *
     * @param buffer the buffer
     * @param captureResult the result of a capture for this buffer shot
     */
    public void addFirstBuffer(Object buffer, TotalCaptureResult captureResult) {
        ConditionChecker.checkNotNull(buffer, "buffer");

        // The slot is now outside every collection. The copy below runs without the lock, so
        // consumers are not blocked while it runs.
        BufferSlot dstBufferSlot = findBufferSlot();
        putBufferIntoImageBuffer(buffer, dstBufferSlot, captureResult);

        mLock.lock();
        try {
            // If the deque was closed during the copy, the filled slot is dropped instead of being
            // queued.
            if (mClosed) {
                throw new IllegalStateException("addFirstBuffer is fail - bufferDeque is closed");
            }

            // A slot put at the front is the next one removeFirstBuffer returns. It is also the
            // first ready slot findBufferSlot overwrites when no none-state slot is left.
            mReadyDeque.addFirst(dstBufferSlot);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Inserts the given {@code buffer} at the end of this buffer deque.
     *
     * Only one of the {@code BufferObj} types below is supported.
     * {@link byte[]}, {@link ByteBuffer}, {@link ImageBuffer}, {@link DirectBuffer}, {@link Image}}
     *
     * @param buffer the buffer
     * @param captureResult the result of a capture for this buffer shot
     */
    public void addLastBuffer(Object buffer, TotalCaptureResult captureResult) {
        ConditionChecker.checkNotNull(buffer, "buffer");

        BufferSlot dstBufferSlot = findBufferSlot();
        putBufferIntoImageBuffer(buffer, dstBufferSlot, captureResult);

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("addLastBuffer is fail - bufferDeque is closed");
            }

            // A slot put at the end is the next one removeLastBuffer returns.
            mReadyDeque.addLast(dstBufferSlot);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Puts the given {@code object} into the given {@code dstBufferSlot}.
     *
     * Only one of the {@code ObjectType} below is supported.
     * {@link byte[]}, {@link ByteBuffer}, {@link ImageBuffer}, {@link DirectBuffer}, {@link Image}
     *
     * @param object the object
     * @param dstBufferSlot the destination buffer that the object will be put into
     * @param captureResult the result of a capture for the shot of the object
     */
    private void putBufferIntoImageBuffer(Object object, BufferSlot dstBufferSlot, TotalCaptureResult captureResult) {
        try {
            ImageBuffer dstBuffer = dstBufferSlot.getBuffer();

            // Rewind so that each fill writes from the start of the reused buffer, not after its
            // previous contents.
            dstBuffer.rewind();
            if (object instanceof byte[]) {
                dstBuffer.put((byte[]) object);
            } else if (object instanceof ByteBuffer) {
                dstBuffer.put((ByteBuffer) object);
            } else if (object instanceof ImageBuffer) {
                dstBuffer.putAndUpdateImageInfo((ImageBuffer) object);
            } else if (object instanceof Image) {
                // Only the Image branch uses captureResult; the other branches ignore it.
                dstBuffer.putAndUpdateImageInfo((Image) object, captureResult);
            } else if (object instanceof DirectBuffer) {
                dstBuffer.put((DirectBuffer) object);
            } else {
                throw new IllegalArgumentException("Not supported buffer type");
            }
        } catch (Exception e) {
            mLock.lock();
            try {
                if (!mClosed) {
                    mNoneDeque.addLast(dstBufferSlot);
                }
            } finally {
                mLock.unlock();
            }
            throw e;
        }
    }

    /**
     * Clears this buffer deque.
     * After this method, all buffers except for locked buffers become the none state.
     */
    public void clear() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("clear is fail - bufferDeque is closed");
            }
            BufferSlot bufferSlot;
            // Only ready slots move. Locked slots stay with their consumers until releaseBuffer.
            while ((bufferSlot = mReadyDeque.pollFirst()) != null) {
                mNoneDeque.addLast(bufferSlot);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Closes this buffer deque to reclaim its resources.
     */
    public void close() {
        mLock.lock();
        try {
            if (!mClosed) {
                // Slots held by consumers or by producers at this moment are no longer tracked.
                // releaseBuffer throws once the deque is closed, so those slots are simply
                // dropped.
                mNoneDeque.clear();
                mReadyDeque.clear();
                mLockedList.clear();

                mClosed = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Gets the buffer size of this buffer deque.
     *
     * @return the buffer size
     */
    public int getBufferSize() {
        return mSize;
    }

    /**
     * Gets the capacity of this buffer deque.
     *
     * @return the capacity of this buffer deque
     */
    public int getCapacity() {
        return mCapacity;
    }

    /**
     * Releases the given {@code bufferSlot}.
     * The buffer of this buffer slot is changed into the none state.
     *
     * @param bufferSlot the bufferSlot
     */
    public void releaseBuffer(BufferSlot bufferSlot) {
        ConditionChecker.checkNotNull(bufferSlot, "bufferSlot");

        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("releaseBuffer is fail - bufferDeque is closed");
            }

            // Only a slot currently locked in this deque is accepted. Releasing the same slot
            // twice throws IllegalArgumentException on the second call.
            if (mLockedList.remove(bufferSlot)) {
                mNoneDeque.addLast(bufferSlot);
            } else {
                throw new IllegalArgumentException("releaseBuffer is fail - buffer is not taken from this");
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes the first buffer of this buffer deque.
     * The buffer state is changed into the locked state.
     * This method can get consistency of taking buffers because this is thread-safe.
     *
     * @return the buffer slot of the first buffer
     */
    public BufferSlot removeFirstBuffer() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeFirstBuffer is fail - bufferDeque is closed");
            }

            // Throws NoSuchElementException when no buffer is ready. The locked list is then left
            // unchanged.
            BufferSlot bufferSlot = mReadyDeque.removeFirst();
            mLockedList.add(bufferSlot);

            return bufferSlot;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes the first buffer of this buffer deque and clear global previous ready buffers.
     * The buffer state is changed into the locked state.
     * This method can get consistency of taking buffers and get latest buffer without dual push.
     *
     * @return the buffer slot of the first buffer
     */
    public BufferSlot removeFirstBufferAndClear() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeFirstBufferAndClear is fail - bufferDeque is closed");
            }

            BufferSlot bufferSlot = mReadyDeque.removeFirst();
            mLockedList.add(bufferSlot);

            // ReentrantLock lets clear() take the lock again from this thread. The taken slot is
            // already locked, so clear() moves only the other ready slots to none, leaving no
            // other ready data.
            clear();

            return bufferSlot;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes the last buffer of this buffer deque.
     * The buffer state is changed into the locked state.
     * This method can get consistency of taking buffers because this is thread-safe.
     *
     * @return the buffer slot of the last buffer
     */
    public BufferSlot removeLastBuffer() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeLastBuffer is fail - bufferDeque is closed");
            }

            BufferSlot bufferSlot = mReadyDeque.removeLast();
            mLockedList.add(bufferSlot);

            return bufferSlot;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes the last buffer of this buffer deque and clear global previous ready buffer.
     * The buffer state is changed into the locked state.
     * This method can get consistency of taking buffers and get latest buffer without dual push.
     *
     * @return the buffer slot of the last buffer
     */
    public BufferSlot removeLastBufferAndClear() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("removeLastBufferAndClear is fail - bufferDeque is closed");
            }

            BufferSlot bufferSlot = mReadyDeque.removeLast();
            mLockedList.add(bufferSlot);

            // Same as removeFirstBufferAndClear: the taken slot is already locked, so only the
            // other ready slots become none.
            clear();

            return bufferSlot;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Finds none-state buffer from this buffer deque.
     * If it does not exist, the first ready-state buffer is returned.
     *
     * @return the found buffer slot
     */
    protected BufferSlot findBufferSlot() {
        mLock.lock();
        try {
            if (mClosed) {
                throw new IllegalStateException("findBufferSlot is fail - bufferDeque is closed");
            }

            // None-state slots are used first, then the first ready slot, whose data is
            // overwritten and lost to consumers. Throws NoSuchElementException when both deques
            // are empty, i.e. every slot is locked or held by another producer.
            try {
                return mNoneDeque.removeFirst();
            } catch (NoSuchElementException e) {
                // the none-state buffer does not exist, use the first ready-state buffer.
                return mReadyDeque.removeFirst();
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Dumps the count of the none-state, ready-state and locked-state buffers.
     *
     * @param methodName the name of the called method for debugging buffer state
     */
    private void dump(String methodName) {
        mLock.lock();
        try {
            CLog.i(TAG, "%s - N %d, R %d, L %d", methodName, mNoneDeque.size(), mReadyDeque.size(), mLockedList.size());
        } finally {
            mLock.unlock();
        }
    }
}
