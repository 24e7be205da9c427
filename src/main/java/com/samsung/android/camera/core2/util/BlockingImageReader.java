/*
 * Wraps an ImageReader so that callers block instead of failing when too many images are out. Each
 * acquire waits on mCondition while the number of images handed out through this wrapper has
 * reached the reader's maxImages, then records the image it gets; closeImage removes and closes an
 * image and wakes waiters when a slot frees. One lock guards the handed-out list and the closed
 * flag. Close wakes every waiter, and each acquire returns null once it sees the flag. Timed
 * variants bound the total wait across wake-ups and throw TimeoutException.
 */
package com.samsung.android.camera.core2.util;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.samsung.android.camera.core2.container.PictureDataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingImageReader {
    private static final CLog.Tag TAG = new CLog.Tag(BlockingImageReader.class.getSimpleName());
    private static final boolean DEBUG = false;

    /**
     * Captured once in the constructor; acquires block while the handed-out count is at or above
     * this value.
     */
    private final int mMaxImages;
    private final ImageReader mImageReader;
    /**
     * Descriptive tags set by the constructor and the setters; only their getters read them.
     */
    private String mPhysicalId;
    private PictureDataInfo.PicType mPicType;

    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    /**
     * Images acquired through this wrapper and not yet passed to closeImage; its size is the count
     * compared with mMaxImages.
     */
    private final List<Image> mHandOutImages = new ArrayList<>();
    private boolean mClosed;

    public BlockingImageReader(ImageReader imageReader, String physicalId, PictureDataInfo.PicType picType) {
        mMaxImages = imageReader.getMaxImages();
        mImageReader = imageReader;
        mPhysicalId = physicalId;
        mPicType = picType;
    }

    /**
     * Untimed acquire: checks the closed flag, waits while the cap is reached, then takes the
     * newest available image. await releases mLock while waiting, so closeImage and close can run.
     * ImageReader may return null when nothing is queued, and that null is returned without being
     * recorded.
     */
    public Image acquireLatestImage() throws RuntimeException, InterruptedException {
        mLock.lock();
        try {
            if (mClosed) {
                CLog.w(TAG, "acquireLatestImage is failed - already closed");
                return null;
            }

            while (mHandOutImages.size() >= mMaxImages) {
                mCondition.await();
                // Woken by close: the reader is already closed, so it must not be touched.
                if (mClosed) {
                    CLog.w(TAG, "acquireLatestImage is failed - already closed");
                    return null;
                }
            }

            final Image image = mImageReader.acquireLatestImage();

            if (image != null) {
                mHandOutImages.add(image);
            }
            return image;

        } finally {
            mLock.unlock();
        }
    }

    /**
     * Same as the untimed acquire, but the whole wait is bounded by timeout. Each loop turn
     * measures how long await actually took and subtracts it, so repeated wake-ups with the cap
     * still reached cannot stretch the total wait.
     */
    public Image acquireLatestImage(long timeout, TimeUnit unit) throws RuntimeException,
            TimeoutException, InterruptedException {
        mLock.lock();
        try {
            if (mClosed) {
                CLog.w(TAG, "acquireLatestImage is failed - already closed");
                return null;
            }

            long remainingTimeout = timeout;
            while (mHandOutImages.size() >= mMaxImages) {
                long startNanoTime = System.nanoTime();
                // await returns false when the remaining time ran out before a signal arrived.
                if (!mCondition.await(remainingTimeout, unit)) {
                    throw new TimeoutException(String.format(Locale.UK,
                            "acquireLatestImage is failed : waiting time(%d %s) elapsed", timeout,
                            unit.toString().toLowerCase(Locale.UK)));
                }
                if (mClosed) {
                    CLog.w(TAG, "acquireLatestImage is failed - already closed");
                    return null;
                }
                long endNanoTime = System.nanoTime();
                // unit.convert truncates: with a timeout of 100 ms and a wait of 40.7 ms, 40 is
                // subtracted and 60 ms remain for the next wait.
                remainingTimeout -= unit.convert(endNanoTime - startNanoTime, TimeUnit.NANOSECONDS);
                // A signal can arrive just as the budget is used up; this stops the loop instead
                // of calling await with zero or a negative time.
                if (remainingTimeout <= 0) {
                    throw new TimeoutException(String.format(Locale.UK,
                            "acquireLatestImage is failed : waiting time(%d %s) elapsed", timeout,
                            unit.toString().toLowerCase(Locale.UK)));
                }
            }

            final Image image = mImageReader.acquireLatestImage();

            if (image != null) {
                mHandOutImages.add(image);
            }
            return image;

        } finally {
            mLock.unlock();
        }
    }

    /**
     * Like acquireLatestImage, but takes the next queued image in order through
     * ImageReader.acquireNextImage; the same waiting, closed and null rules apply.
     */
    public Image acquireNextImage() throws RuntimeException, InterruptedException {
        mLock.lock();
        try {
            if (mClosed) {
                CLog.w(TAG, "acquireNextImage is failed - already closed");
                return null;
            }

            while (mHandOutImages.size() >= mMaxImages) {
                mCondition.await();
                if (mClosed) {
                    CLog.w(TAG, "acquireNextImage is failed - already closed");
                    return null;
                }
            }
            final Image image = mImageReader.acquireNextImage();

            if (image != null) {
                mHandOutImages.add(image);
            }
            return image;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Timed form of acquireNextImage, with the same remaining-time bookkeeping as the timed
     * acquireLatestImage.
     */
    public Image acquireNextImage(long timeout, TimeUnit unit) throws RuntimeException,
            TimeoutException, InterruptedException {
        mLock.lock();
        try {
            if (mClosed) {
                CLog.w(TAG, "acquireNextImage is failed - already closed");
                return null;
            }

            long remainingTimeout = timeout;
            while (mHandOutImages.size() >= mMaxImages) {
                long startNanoTime = System.nanoTime();
                if (!mCondition.await(remainingTimeout, unit)) {
                    throw new TimeoutException(String.format(Locale.UK,
                            "acquireNextImage is failed : waiting time(%d %s) elapsed", timeout,
                            unit.toString().toLowerCase(Locale.UK)));
                }
                if (mClosed) {
                    CLog.w(TAG, "acquireNextImage is failed - already closed");
                    return null;
                }
                long endNanoTime = System.nanoTime();
                remainingTimeout -= unit.convert(endNanoTime - startNanoTime, TimeUnit.NANOSECONDS);
                if (remainingTimeout <= 0) {
                    throw new TimeoutException(String.format(Locale.UK,
                            "acquireNextImage is failed : waiting time(%d %s) elapsed", timeout,
                            unit.toString().toLowerCase(Locale.UK)));
                }
            }
            final Image image = mImageReader.acquireNextImage();

            if (image != null) {
                mHandOutImages.add(image);
            }
            return image;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Hands back an image acquired through this wrapper. An image not in the list, whether from
     * elsewhere or already handed back, throws IllegalArgumentException before anything is closed.
     * After close the call only logs.
     */
    public void closeImage(Image image) throws IllegalArgumentException {
        mLock.lock();
        try {
            if (mClosed) {
                CLog.w(TAG, "closeImage is failed - already closed");
                return;
            }

            if (!mHandOutImages.remove(image)) {
                throw new IllegalArgumentException("closeImage is failed : image is not getting from" +
                        " this imageReader or already is closed");
            }
            image.close();
            // Waiters exist only while the count is at mMaxImages, so only the step from full to
            // one below full needs a signal. With a max of 3, closing one of three images leaves 2
            // and wakes all waiters; going from 2 to 1 wakes no one.
            if (mHandOutImages.size() == mMaxImages - 1) {
                mCondition.signalAll();
            }
        } finally {
            mLock.unlock();
        }
    }

    public int getImageFormat() {
        return mImageReader.getImageFormat();
    }

    public int getWidth() {
        return mImageReader.getWidth();
    }

    public int getHeight() {
        return mImageReader.getHeight();
    }

    public int getMaxImages() {
        return mMaxImages;
    }

    /**
     * The raw reader; images acquired directly from it are not counted against mMaxImages.
     */
    public ImageReader getOriginImageReader() { return mImageReader; }

    public Surface getSurface() {
        return mImageReader.getSurface();
    }

    public void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        mImageReader.setOnImageAvailableListener(listener, handler);
    }

    public String getPhysicalId() {
        return mPhysicalId;
    }

    public void setPhysicalId(String physicalId) {
        this.mPhysicalId = physicalId;
    }

    public PictureDataInfo.PicType getPicType() {
        return mPicType;
    }

    public void setPicType(PictureDataInfo.PicType picType) {
        this.mPicType = picType;
    }

    /**
     * Calling close again does nothing. The reader is closed and waiters are signalled while mLock
     * is held, so no waiter resumes until unlock. By then mClosed is already true, and the waiter
     * returns null.
     */
    public void close() {
        mLock.lock();
        try {
            if (mClosed) {
                return;
            }
            mImageReader.close();
            mCondition.signalAll();
            mClosed = true;

        } finally {
            mLock.unlock();
        }
    }

    /**
     * Read under mLock so the result is consistent with a close running on another thread.
     */
    public boolean isClosed() {
        mLock.lock();
        try {
            return mClosed;
        } finally {
            mLock.unlock();
        }
    }

}
