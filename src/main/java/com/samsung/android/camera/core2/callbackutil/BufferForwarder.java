/*
 * Copies camera frames, given as an Image with its capture result or as an ImageBuffer, into newly
 * allocated direct ByteBuffers on a fixed thread pool. It hands them to a client callback in the
 * order forward and notify were called. Each forward call stages the source in a BufferDeque,
 * takes the head slot, queues an empty ForwardData placeholder and submits a BufferCopyRunnable.
 * The runnable fills the placeholder and wakes ForwardThread, which delivers entries only from the
 * head of the shared queue and only while the head is complete, so one slow copy holds back every
 * later entry. After release, forward and notify log an error and return without queuing anything.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.BlockingBufferDeque;
import com.samsung.android.camera.core2.util.BufferDeque;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Allows creating an extra copy of a source buffer.
 * <p>
 * Based on the schedule result in individual implementation, an internal thread copies the source buffer data into internal buffer and
 * simultaneously notifies that to the internal queue. once the copied buffer is ready for use, it passes the copied buffer to client
 * side.
 * <p>
 * Client needs to set {@link ForwardCallback} object using the method {@link #setForwardCallback(ForwardCallback)}.
 * <p>
 * This class should be released by calling {@link #release()} anywhere when the instance is not going to be used.
 */
public class BufferForwarder {
    private static final CLog.Tag TAG = new CLog.Tag(BufferForwarder.class.getSimpleName());

    /**
     * Skip mode : it skips to copy a source buffer if the forwarder's concurrency count is exceeded to {@link
     * #getMaxConcurrentThread()}
     */
    public static final int FORWARD_MODE_SKIP = 0;
    /**
     * Full mode : an internal thread will copy a source buffer in any condition.
     */
    public static final int FORWARD_MODE_FULL = 1;

    private final int mBufferSize;
    private final int mForwardMode;
    private final int mMaxConcurrentThread;
    /**
     * Holds maxConcurrentThread + 1 slots of bufferSize bytes each; in FORWARD_MODE_FULL it is a
     * BlockingBufferDeque instead of a plain BufferDeque.
     */
    private final BufferDeque mBufferDeque;
    private final ForwardThread mForwardThread;
    private final ExecutorServiceEx mThreadPool;
    /**
     * Shared by callers of forward and notify, the copy runnables and ForwardThread; entries keep
     * call order, and each is removed either after delivery or on a failed copy.
     */
    private final ConcurrentLinkedQueue<ForwardData> mForwardDataQueue;
    /**
     * Filled only in skip mode, and only under mLock; finished futures are pruned lazily by
     * checkForwarderCount.
     */
    private final List<Future<?>> mForwarderFutures = new ArrayList<>();
    /**
     * Read by ForwardThread once per delivered entry; while it is null, complete entries are still
     * removed from the queue, just without a callback.
     */
    private ForwardCallback mForwardCallback;

    /**
     * Fair lock that serialises forward, notify, release and isReleased; ForwardThread uses its
     * own separate lock for waiting.
     */
    private final ReentrantLock mLock = new ReentrantLock(true);
    private boolean mReleased;

    /**
     * Constructor
     *
     * @param bufferSize          byte size of internal buffer
     * @param maxConcurrentThread max concurrency count
     * @param forwardMode         {@link #FORWARD_MODE_SKIP} or {@link #FORWARD_MODE_FULL}
     */
    public BufferForwarder(int bufferSize, int maxConcurrentThread, int forwardMode) {
        CLog.v(TAG, "BufferForwarder - bufferSize(%d), maxConcurrentThread(%d), forwardMode(%d)",
                bufferSize, maxConcurrentThread, forwardMode);

        ConditionChecker.checkPositive(bufferSize, "bufferSize");
        ConditionChecker.checkPositive(maxConcurrentThread, "maxConcurrentThread");
        ConditionChecker.checkArrayElementsContainsValue(forwardMode, new Integer[]{FORWARD_MODE_SKIP, FORWARD_MODE_FULL},
                "forwardMode");

        mBufferSize = bufferSize;
        mMaxConcurrentThread = maxConcurrentThread;
        mForwardMode = forwardMode;

        if (mForwardMode != FORWARD_MODE_FULL) {
            // One slot more than the thread count, e.g. maxConcurrentThread 2 gives a deque of 3
            // slots.
            mBufferDeque = new BufferDeque(mMaxConcurrentThread + 1, mBufferSize);
        } else {
            mBufferDeque = new BlockingBufferDeque(mMaxConcurrentThread + 1, mBufferSize);
        }

        // The pool size equals the concurrency limit, so at most maxConcurrentThread copies run at
        // the same time.
        mThreadPool = new ExecutorServiceEx(Executors.newFixedThreadPool(mMaxConcurrentThread));
        mForwardDataQueue = new ConcurrentLinkedQueue<>();
        mForwardThread = new ForwardThread();
        // Started at once; it sleeps until the first signal from a copy, a notify or release.
        mForwardThread.start();
    }

    /**
     * Checks whether the input parameters is equal or less than object's parameters
     * <p>
     * If it returns true, other parameters are also equal to object's parameters. means that new instance with the params is almost
     * same with this instance
     *
     * @return true if the inputs are compatible with object's params.
     */
    public boolean isCompatibleWith(int bufferSize, int maxConcurrentThread, int forwardMode) {
        // A larger existing buffer satisfies a smaller request, but thread count and mode must
        // match exactly, e.g. 4096/2/SKIP accepts 1024/2/SKIP and rejects 1024/3/SKIP.
        return (mBufferSize >= bufferSize) && (mMaxConcurrentThread == maxConcurrentThread) &&
                (mForwardMode == forwardMode);
    }

    /**
     * Transfers external buffer to internal buffer
     *
     * @param src   external buffer.
     * @param camDevice camera device.
     */
    public void forward(Image src, TotalCaptureResult captureResult, CamDevice camDevice) {
        forwardInternal(new BufferSlotGetter(src, captureResult), captureResult, camDevice);
    }

    /**
     * Transfers external buffer to internal buffer
     *
     * @param src   external buffer.
     * @param camDevice camera device.
     */
    public void forward(ImageBuffer src, CamDevice camDevice) {
        forwardInternal(new BufferSlotGetter(src), null, camDevice);
    }

    private void forwardInternal(BufferSlotGetter sourceSlot, TotalCaptureResult captureResult, CamDevice camDevice) {
        // Everything below runs under mLock, so the released check, the skip check, deque staging
        // and submission cannot interleave with release or with another forward.
        mLock.lock();
        try {
            if (mReleased) {
                CLog.e(TAG, "forward fail - already released");
                return;
            }

            // For example, with a limit of 2 and two copies still running, the frame is dropped
            // before the deque is touched.
            if (mForwardMode == FORWARD_MODE_SKIP && !checkForwarderCount()) {
                CLog.w(TAG, "forward(mode %d) skip - over the max concurrent threads %d",
                        mForwardMode, mMaxConcurrentThread);
                return;
            }

            BufferDeque.BufferSlot internalSlot;
            try {
                // Adds the source at the deque tail and takes the head slot; if this throws, no
                // queue entry exists yet, so there is nothing to undo.
                internalSlot = sourceSlot.getBufferSlot();
            } catch (Exception e) {
                CLog.e(TAG, "forward(mode %d) fail - %s", mForwardMode, e);
                return;
            }

            ForwardData forwardData = new ForwardData();
            // Queued before submission so delivery order follows call order, not the order in
            // which copies finish.
            mForwardDataQueue.add(forwardData);

            Future<?> future;
            try {
                future = mThreadPool.submit(new BufferCopyRunnable(forwardData, internalSlot, camDevice));
            } catch (Exception e) {
                CLog.e(TAG, "forward(mode %d) fail - %s", mForwardMode, e);
                // The placeholder must go, because ForwardThread never advances past an incomplete
                // head; without this, every later entry would stay undelivered. The slot is also
                // handed back to the deque.
                mForwardDataQueue.remove(forwardData);
                try {
                    mBufferDeque.releaseBuffer(internalSlot);
                } catch (Exception e1) {
                    CLog.e(TAG, "forward(mode %d) fail - %s", mForwardMode, e1);
                }
                return;
            }

            // Full mode keeps no futures, so it never limits itself by count.
            if (mForwardMode == FORWARD_MODE_SKIP) {
                mForwarderFutures.add(future);
            }
        } finally {
            mLock.unlock();
        }
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public int getForwardMode() {
        return mForwardMode;
    }

    public int getMaxConcurrentThread() {
        return mMaxConcurrentThread;
    }

    public boolean isReleased() {
        mLock.lock();
        try {
            return mReleased;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends any object to client
     */
    public void notify(Object obj) {
        mLock.lock();
        try {
            if (mReleased) {
                CLog.e(TAG, "notify fail - already released");
                return;
            }

            // The entry is complete from the start, but it is still delivered only after every
            // earlier forward entry has been copied or removed.
            mForwardDataQueue.add(new ForwardData(obj));
            mForwardThread.signal(false);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Releases the allocated resources. <br>
     * After calling this, it can not guarantee remaining notification sent to client. <br>
     */
    public void release() {
        mLock.lock();
        try {
            if (!mReleased) {
                CLog.v(TAG, "release");
                // Closed first; copies still running then hand their slots back to a closed deque,
                // and any exception that causes is caught and logged in the runnable.
                mBufferDeque.close();
                mThreadPool.shutdownSafely(TAG, 3L);
                // Waits at most 3000 ms for the thread to finish; after that, release continues
                // and the queue is cleared, so undelivered entries are dropped.
                mForwardThread.exitAndJoin(3000);
                mForwardDataQueue.clear();
                mReleased = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    public void setForwardCallback(ForwardCallback callback) {
        // Not guarded by mLock; ForwardThread picks up the new value on its next delivered entry.
        mForwardCallback = callback;
    }

    private boolean checkForwarderCount() {
        // Caller holds mLock. Finished futures are dropped first so the count covers only copies
        // still pending or running.
        Iterator<Future<?>> itr = mForwarderFutures.iterator();
        while (itr.hasNext()) {
            Future<?> future = itr.next();
            if (future.isDone()) itr.remove();
        }

        return mForwarderFutures.size() < mMaxConcurrentThread;
    }

    @Override
    protected void finalize() throws Throwable {
        // release checks mReleased, so after an explicit release this only takes and releases the
        // lock.
        release();
    }

    /**
     * Runs on the pool; it owns one deque slot and must give it back in every outcome.
     */
    private class BufferCopyRunnable implements Runnable {
        private final ForwardData mForwardData;
        private final BufferDeque.BufferSlot mBufferSlot;
        private final CamDevice mCamDevice;

        private BufferCopyRunnable(ForwardData data, BufferDeque.BufferSlot bufferSlot, CamDevice camDevice) {
            mForwardData = data;
            mBufferSlot = bufferSlot;
            mCamDevice = camDevice;
        }

        @Override
        public void run() {
            try {
                ImageBuffer sourceBuffer = mBufferSlot.getBuffer();
                ByteBuffer forwardBuffer;

                ImageInfo info = sourceBuffer.getImageInfo();
                // Padded layouts are accepted only for format 35, which is repacked into a tightly
                // packed NV21 buffer; any other padded format ends the copy here, and its entry
                // is removed from the queue.
                if (!info.getStrideInfo().isPackedFormat()) {
                    if (sourceBuffer.getImageInfo().getFormat() != ImageFormat.YUV_420_888) {
                        CLog.e(TAG, "Does not support padded YUV format. except NV21");
                        mForwardDataQueue.remove(mForwardData);
                        mForwardThread.signal(false);
                        return;
                    }

                    forwardBuffer = ByteBuffer.allocateDirect(ImageUtils.getNV21BufferSize(info.getSize()));

                    sourceBuffer.rewind();
                    ImageUtils.convertNV21ToPackedNV21(sourceBuffer, ImageBuffer.wrap(forwardBuffer, false, null));
                } else {
                    // The source position marks the end of the valid bytes, so the copy is sized
                    // to it and read from zero after rewind.
                    forwardBuffer = ByteBuffer.allocateDirect(sourceBuffer.position());
                    sourceBuffer.rewind();
                    sourceBuffer.get(forwardBuffer);
                    // Rewound so the client reads the copy from its first byte rather than from
                    // the end left by the copy.
                    forwardBuffer.rewind();
                }

                // Marks the placeholder complete; the signal then lets ForwardThread deliver it
                // once it reaches the head.
                mForwardData.setFullData(forwardBuffer, info.getSize(), info.getFormat(), info.getTimestamp(),
                        info.getCaptureResult(), mCamDevice);
                mForwardThread.signal(false);
            } catch (RuntimeException e) {
                CLog.e(TAG, "BufferCopyRunnable run - " + e);
                // Any runtime failure removes the placeholder and wakes the thread, so later
                // entries are not held back.
                mForwardDataQueue.remove(mForwardData);
                mForwardThread.signal(false);
            } finally {
                try {
                    // Runs on every path, including the unsupported-format return, so the slot
                    // goes back to the deque.
                    mBufferDeque.releaseBuffer(mBufferSlot);
                } catch (RuntimeException e) {
                    CLog.e(TAG, "BufferCopyRunnable run - " + e);
                }
            }
        }
    }

    /**
     * Delivers queue entries to the client in order; its lock and condition only serve to wake it,
     * while the queue itself is shared without that lock.
     */
    private class ForwardThread extends Thread {
        private final ReentrantLock mLock = new ReentrantLock();
        private final Condition mCond = mLock.newCondition();
        private volatile boolean mExit;

        /**
         * Requests exit, then waits up to timeoutMillis; if the thread has not ended by then, this
         * returns anyway.
         */
        public void exitAndJoin(int timeoutMillis) {
            signal(true);
            try {
                join(timeoutMillis);
            } catch (InterruptedException e) {
                CLog.e(TAG, "ForwardThread is interrupted during waiting for exit - " + e);
            }
        }

        @Override
        public void run() {
            mLock.lock();
            try {
                while (!mExit ) {
                    mCond.await();

                    ForwardData frontData;
                    // Drains consecutive complete entries from the head and stops at the first
                    // incomplete placeholder, which waits for its own copy's signal.
                    while ((frontData = mForwardDataQueue.peek()) != null && frontData.isFullData()) {
                        // Copied into a local so the null check and the call use the same
                        // callback.
                        ForwardCallback callback = mForwardCallback;
                        if (callback != null) {
                            switch (frontData.usage) {
                                case ForwardData.USAGE_FORWARD:
                                    callback.onBufferForward(frontData);
                                    break;
                                case ForwardData.USAGE_NOTIFY:
                                    callback.onNotify(frontData);
                                    break;
                            }
                        }

                        // Removed only after the callback returns, so the entry stays at the head
                        // while the client handles it.
                        mForwardDataQueue.remove(frontData);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the thread, and nothing further is delivered.
                CLog.e(TAG, "ForwardThread is interrupted during waiting for next forwardData - " + e);
            } finally {
                mLock.unlock();
            }

            CLog.i(TAG, "Exit ForwardThread");
        }

        /**
         * Called with false after each queued or finished entry and with true by exitAndJoin; the
         * flag and the wake-up are both set under the thread's lock.
         */
        public void signal(boolean exit) {
            mLock.lock();
            try {
                mExit = exit;
                mCond.signal();
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Carries exactly one kind of source: an ImageBuffer, or an Image together with its capture
     * result.
     */
    public class BufferSlotGetter {
        private final ImageBuffer imageBuffer;
        private final Image image;
        private final TotalCaptureResult totalCaptureResult;

        public BufferSlotGetter(ImageBuffer src) {
            imageBuffer = src;
            image = null;
            totalCaptureResult = null;
        }

        public BufferSlotGetter(Image src, TotalCaptureResult result) {
            imageBuffer = null;
            image = src;
            totalCaptureResult = result;
        }

        /**
         * First-in-first-out: the source goes in at the tail and the head slot comes out, always
         * under the caller's mLock.
         */
        public BufferDeque.BufferSlot getBufferSlot() {
            if (imageBuffer != null) {
                mBufferDeque.addLastBuffer(imageBuffer, null);
            } else {
                mBufferDeque.addLastBuffer(image, totalCaptureResult);
            }

            return mBufferDeque.removeFirstBuffer();
        }
    }

    /**
     * Both methods run on ForwardThread in queue order, so a slow callback delays every later
     * entry.
     */
    public interface ForwardCallback {
        void onBufferForward(ForwardData forwardData);
        void onNotify(ForwardData forwardData);
    }

    /**
     * For copy entries, the public fields are set in setFullData before the entry counts as
     * complete; the synchronized methods let ForwardThread see them once isFullData returns true.
     */
    public static class ForwardData {
        public static final int USAGE_FORWARD = 0;
        public static final int USAGE_NOTIFY = 1;

        public ByteBuffer forwardBuffer;
        public Size size;
        public int format;
        public long timestamp;
        public CaptureResult captureResult;
        public CamDevice camDevice;
        public Object notifyObject;

        public final int usage;
        private boolean isFullData;

        public ForwardData() {
            usage = USAGE_FORWARD;
        }

        /**
         * A notify entry is complete as soon as it is built and carries only the object.
         */
        public ForwardData(Object notifyObject) {
            usage = USAGE_NOTIFY;
            this.notifyObject = notifyObject;
            this.isFullData = true;
        }

        public synchronized boolean isFullData() {
            return isFullData;
        }

        public synchronized void setFullData(ByteBuffer forwardBuffer, Size size, int format, long timestamp,
                                CaptureResult captureResult, CamDevice camDevice) {
            this.forwardBuffer = forwardBuffer;
            this.size = size;
            this.format = format;
            this.timestamp = timestamp;
            this.captureResult = captureResult;
            this.camDevice = camDevice;
            this.isFullData = true;
        }
    }
}
