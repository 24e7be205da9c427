/*
 * Owns a camera device's worker threads: six fixed HandlerThreads that are started and stopped
 * together, plus image-reader threads created on demand, one per handler type. Finished picture
 * data enters through sendPictureCallback, which posts each image group to the picture or
 * thumbnail thread. It then prunes the timestamp table it shares with CamDeviceImpl, discarding
 * entries that lag far behind the newest one. The getters return null until
 * startBackgroundHandlerThread has run and again after stopBackgroundHandlerThread. Posting code
 * treats a null handler as a reason to close the image rather than deliver it.
 */
package com.samsung.android.camera.core2.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Pair;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.CLog;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.TimeUnit;

class CamDeviceHandlerManager {
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceHandlerManager.class.getSimpleName());
    /**
     * Equals 5,000,000,000 and is compared directly with PictureData timestamps, so it is in
     * timestamp units rather than milliseconds.
     */
    private static final long PENDING_PICTURE_DATA_HOLD_TIME = 5L * 1000 * 1000 * 1000;
    /**
     * Equals 5000 and is compared with SystemClock.elapsedRealtime differences, which are in
     * milliseconds.
     */
    private static final long HANDLER_EXEC_TIME_LIMIT = TimeUnit.SECONDS.toMillis(5);

    private CamDeviceImpl mCamDeviceImpl;
    private HandlerThread mBackgroundHandlerThread;
    private Handler mBackgroundHandler;
    private HandlerThread mCaptureCallbackHandlerThread;
    private Handler mCaptureCallbackHandler;
    private HandlerThread mSendPictureHandlerThread;
    private Handler mSendPictureHandler;
    private HandlerThread mSendThumbnailHandlerThread;
    private Handler mSendThumbnailHandler;
    private HandlerThread mSendShutterHandlerThread;
    private Handler mSendShutterHandler;
    private HandlerThread mSendSessionCallbackHandlerThread;
    private Handler mSendSessionCallbackHandler;

    /**
     * Guards mImageReaderHandlerThreadMap; an EnumMap is not thread-safe, and lazy creation must
     * not start two threads for one type.
     */
    private final Object mImageReaderHandlerThreadLock = new Object();
    /**
     * Held while the six fixed threads are created or torn down, so a start and a stop cannot
     * interleave field by field.
     */
    private final Object mBackgroundHandlerThreadLock = new Object();
    /**
     * Each entry keeps the thread so it can be quit and joined later, and keeps the Handler that
     * callers receive.
     */
    private final Map<CamDevice.ImageReaderHandlerType, Pair<HandlerThread, Handler>> mImageReaderHandlerThreadMap = new EnumMap<>(CamDevice.ImageReaderHandlerType.class);
    /**
     * CamDeviceImpl's table, which the picture callbacks fill. Keys are timestamps, so iteration
     * order is oldest first; this ordering is what lets headMap select stale pending entries.
     */
    private final ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> mTimestampToPictureDataMappingTable;

    /**
     * Takes the table reference once; this class removes and drains entries in it, but the table
     * itself belongs to CamDeviceImpl.
     */
    CamDeviceHandlerManager(CamDeviceImpl camDeviceImpl) {
        CLog.v(TAG, "CamDeviceManager");
        mCamDeviceImpl = camDeviceImpl;
        mTimestampToPictureDataMappingTable = camDeviceImpl.getTimestampToPictureDataMappingTable();
    }

    /**
     * Each Handler is built only after its thread's start(), because getLooper() waits for the
     * started thread to prepare its looper.
     */
    void startBackgroundHandlerThread() {
        CLog.i(TAG, "startBackgroundHandlerThread");
        synchronized (mBackgroundHandlerThreadLock) {
            mBackgroundHandlerThread = new HandlerThread("Background");
            CLog.i(TAG, "startBackgroundHandlerThread for backgroundHandlerThread");
            mBackgroundHandlerThread.start();
            // The background and capture-callback threads keep default priority. The four send
            // threads below run at THREAD_PRIORITY_BACKGROUND.
            mBackgroundHandler = new ExecTimeLoggingHandler(mBackgroundHandlerThread.getLooper(), HANDLER_EXEC_TIME_LIMIT);

            mCaptureCallbackHandlerThread = new HandlerThread("CaptureCallback");
            CLog.i(TAG, "startBackgroundHandlerThread for captureCallbackHandlerThread");
            mCaptureCallbackHandlerThread.start();
            mCaptureCallbackHandler = new ExecTimeLoggingHandler(mCaptureCallbackHandlerThread.getLooper(), HANDLER_EXEC_TIME_LIMIT);

            mSendPictureHandlerThread = new HandlerThread("SendPicture", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendPictureHandlerThread");
            mSendPictureHandlerThread.start();
            mSendPictureHandler = new ExecTimeLoggingHandler(mSendPictureHandlerThread.getLooper(), HANDLER_EXEC_TIME_LIMIT);

            mSendThumbnailHandlerThread = new HandlerThread("SendThumbnail", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendThumbnailHandlerThread");
            mSendThumbnailHandlerThread.start();
            mSendThumbnailHandler = new ExecTimeLoggingHandler(mSendThumbnailHandlerThread.getLooper(), HANDLER_EXEC_TIME_LIMIT);

            mSendShutterHandlerThread = new HandlerThread("SendShutter", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendShutterHandlerThread");
            mSendShutterHandlerThread.start();
            mSendShutterHandler = new ExecTimeLoggingHandler(mSendShutterHandlerThread.getLooper(), HANDLER_EXEC_TIME_LIMIT);

            mSendSessionCallbackHandlerThread = new HandlerThread("SendSessionCallback", Process.THREAD_PRIORITY_BACKGROUND);
            CLog.i(TAG, "startBackgroundHandlerThread for sendSessionCallbackHandlerThread");
            mSendSessionCallbackHandlerThread.start();
            mSendSessionCallbackHandler = new ExecTimeLoggingHandler(mSendSessionCallbackHandlerThread.getLooper(), HANDLER_EXEC_TIME_LIMIT);
        }
    }

    /**
     * Stops the threads one after another under the lock, each with the same sequence: quitSafely,
     * then join, then null the fields. Because of the join, the method blocks until each thread's
     * already-due messages have run.
     */
    void stopBackgroundHandlerThread() {
        CLog.i(TAG, "stopBackgroundHandlerThread E");
        synchronized (mBackgroundHandlerThreadLock) {
            if (mBackgroundHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for backgroundThread");
                // quitSafely lets messages already due run to completion but drops delayed ones.
                // join then waits for the looper to exit.
                mBackgroundHandlerThread.quitSafely();
                try {
                    mBackgroundHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for backgroundThread - " + e);
                    // If the wait was interrupted, quit() discards whatever is still queued so the
                    // thread can end without being joined.
                    mBackgroundHandlerThread.quit();
                } finally {
                    // Runs whether or not the join succeeded, so the getters and
                    // sendPictureCallback see null from here on.
                    mBackgroundHandlerThread = null;
                    mBackgroundHandler = null;
                }
            }

            if (mCaptureCallbackHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for captureCallbackHandlerThread");
                mCaptureCallbackHandlerThread.quitSafely();
                try {
                    mCaptureCallbackHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for backgroundThread - " + e);
                    mCaptureCallbackHandlerThread.quit();
                } finally {
                    mCaptureCallbackHandlerThread = null;
                    mCaptureCallbackHandler = null;
                }
            }

            if (mSendPictureHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendPictureHandlerThread");
                mSendPictureHandlerThread.quitSafely();
                try {
                    mSendPictureHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendPictureHandlerThread - " + e);
                    mSendPictureHandlerThread.quit();
                } finally {
                    mSendPictureHandlerThread = null;
                    mSendPictureHandler = null;
                }
            }

            if (mSendThumbnailHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendThumbnailHandlerThread");
                mSendThumbnailHandlerThread.quitSafely();
                try {
                    mSendThumbnailHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendThumbnailHandlerThread - " + e);
                    mSendThumbnailHandlerThread.quit();
                } finally {
                    mSendThumbnailHandlerThread = null;
                    mSendThumbnailHandler = null;
                }
            }

            if (mSendShutterHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendShutterHandlerThread");
                mSendShutterHandlerThread.quitSafely();
                try {
                    mSendShutterHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendShutterHandlerThread - " + e);
                    mSendShutterHandlerThread.quit();
                } finally {
                    mSendShutterHandlerThread = null;
                    mSendShutterHandler = null;
                }
            }

            if (mSendSessionCallbackHandlerThread != null) {
                CLog.i(TAG, "stopBackgroundHandlerThread for sendSessionCallbackHandlerThread");
                mSendSessionCallbackHandlerThread.quitSafely();
                try {
                    mSendSessionCallbackHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG, "stopBackgroundHandlerThread fail for sendSessionCallbackHandlerThread - " + e);
                    mSendSessionCallbackHandlerThread.quit();
                } finally {
                    mSendSessionCallbackHandlerThread = null;
                    mSendSessionCallbackHandler = null;
                }
            }
        }
        CLog.i(TAG, "stopBackgroundHandlerThread X");
    }

    /**
     * Does nothing until the picture data reports it can be drained. Once it can, every image
     * group is either handed to a runnable or closed here, and the data is then marked drained.
     */
    void sendPictureCallback(CamDeviceUtils.PictureData pictureData) {
        // Locking the PictureData serialises concurrent calls for the same capture, so its image
        // groups are posted and drained only once.
        synchronized (pictureData) {
            if (!pictureData.isPossibleToDrainImageGroups()) {
                return;
            }
            CLog.i(TAG, "sendPictureCallback - pictureData timestamp %d", pictureData.getTimestamp());
            for (CamDeviceUtils.PictureData.ImageGroup imageGroup : pictureData.getImageGroups()) {
                Handler sendPictureHandler;
                switch (imageGroup.getType()) {
                    case 0: // picture
                        // The field is copied to a local first, so a concurrent stop that nulls it
                        // cannot slip in between the null check and the post.
                        sendPictureHandler = mSendPictureHandler;
                        // post returns false when the target looper is quitting. In that case and
                        // in the null case no runnable will run for this group, so its image is
                        // closed here.
                        if (sendPictureHandler == null || !sendPictureHandler.post(new CamDeviceSendPictureRunnable(mCamDeviceImpl, imageGroup,
                                pictureData.getCallbackHolder().getCallback(), pictureData.hasThumbnailTarget(),
                                pictureData.getPictureIndex(), pictureData.getTotalPictureCount()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post imageGroup(timestamp %d) via sendPictureRunnable",
                                    sendPictureHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    case 1: // thumbnail
                        Handler sendThumbnailHandler = mSendThumbnailHandler;
                        if (sendThumbnailHandler == null || !sendThumbnailHandler.post(new CamDeviceSendThumbnailRunnable(mCamDeviceImpl, imageGroup,
                                pictureData.getCallbackHolder().getThumbnailCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendThumbnailHandler(%s) is null or can't post imageGroup(timestamp %d) via sendThumbnailRunnable",
                                    sendThumbnailHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    // Depth images share the picture thread with type 0. Messages are handled in
                    // posting order on one looper, so this queues them behind earlier picture
                    // runnables.
                    case 2: // picture depth
                        sendPictureHandler = mSendPictureHandler;
                        if (sendPictureHandler == null || !sendPictureHandler.post(new CamDeviceSendPictureDepthRunnable(mCamDeviceImpl, imageGroup,
                                pictureData.getCallbackHolder().getPictureDepthCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post imageGroup(timestamp %d) via sendPictureDepthRunnable",
                                    sendPictureHandler, pictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;
                    // An unknown type is not delivered anywhere, but its image is still closed.
                    default:
                        CLog.e(TAG, "sendPictureCallback - invalid imageGroup(timestamp %d) type(%d)", pictureData.getTimestamp(), imageGroup.getType());
                        imageGroup.closeImage();
                        break;
                }
            }
            // The false argument here contrasts with the true used when stale entries are
            // discarded below.
            pictureData.drainImageGroups(false);
        }
        // Called outside the PictureData lock, so draining other, older entries never runs while
        // this one is held.
        checkDiscardPictureData(pictureData);
    }

    /**
     * First removes the base entry from the shared table once all of its groups are drained. It
     * then discards every pending entry whose timestamp is more than the hold time older than the
     * base.
     */
    private void checkDiscardPictureData(CamDeviceUtils.PictureData basePictureData) {
        long basePictureDataTimestamp = basePictureData.getTimestamp();
        if (basePictureData.isDrainedAll()) {
            CLog.i(TAG, "checkDiscardPictureData - timestamp(%d) removed at TimestampToPictureDataMappingTable.", basePictureData.getTimestamp());
            mTimestampToPictureDataMappingTable.remove(basePictureDataTimestamp);
        }
        // check pending picture data which is older than the hold time.
        if (basePictureDataTimestamp <= PENDING_PICTURE_DATA_HOLD_TIME) {
            return;
        }
        // headMap is exclusive and is a live view of the table. For example, with base
        // 12,000,000,000 the bound is 7,000,000,000: an entry at 6,999,999,999 is selected, while
        // one at exactly 7,000,000,000 is kept.
        ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> headTimestampToPictureDataMappingTable = mTimestampToPictureDataMappingTable.headMap(
                basePictureDataTimestamp - PENDING_PICTURE_DATA_HOLD_TIME);
        if (headTimestampToPictureDataMappingTable.isEmpty()) {
            return;
        }
        // The warning is only logged; every selected entry is still discarded below.
        if (headTimestampToPictureDataMappingTable.size() > 20) {
            CLog.w(TAG, "checkDiscardPictureData - warning!! there are too many pending picture data : %d", headTimestampToPictureDataMappingTable.size());
        }
        for (CamDeviceUtils.PictureData discardedPictureData : headTimestampToPictureDataMappingTable.values()) {
            // Passing true drains the entry as discarded instead of delivered. The dump string is
            // logged after draining, so it reflects the drained state.
            discardedPictureData.drainImageGroups(true);
            CLog.e(TAG, "checkDiscardPictureData - %s is discarded", discardedPictureData.dumpDebugString());
        }
        // Clearing the view removes exactly these keys from the shared backing table. Entries
        // newer than the bound are left in place.
        headTimestampToPictureDataMappingTable.clear();
    }

    /**
     * Creates the thread for a type on first request and returns the same Handler on later
     * requests until stopImageReaderHandlerThread clears the map. These handlers are plain
     * Handlers, so their messages get no execution-time logging.
     */
    Handler getImageReaderHandler(CamDevice.ImageReaderHandlerType handlerType) {
        CLog.i(TAG, "getImageReaderHandler - " + handlerType);
        synchronized (mImageReaderHandlerThreadLock) {
            Pair<HandlerThread, Handler> imageReaderHandlerThreadPair = mImageReaderHandlerThreadMap.get(handlerType);
            if (imageReaderHandlerThreadPair == null) {
                HandlerThread handlerThread = new HandlerThread("IReader-" + handlerType.toString());
                CLog.i(TAG, "startImageReaderHandlerThread-" + handlerType.toString());
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                imageReaderHandlerThreadPair = new Pair<>(handlerThread, handler);
                mImageReaderHandlerThreadMap.put(handlerType, imageReaderHandlerThreadPair);
            }
            // The Handler is returned while the lock is still held, so a concurrent stop cannot
            // clear the map between lookup and return.
            return imageReaderHandlerThreadPair.second;
        }
    }

    /**
     * Quits and joins every image-reader thread, then empties the map so the next
     * getImageReaderHandler call for any type starts a new thread. Handlers returned earlier stay
     * bound to the quit loopers.
     */
    void stopImageReaderHandlerThread() {
        CLog.i(TAG, "stopImageReaderHandlerThread E");
        synchronized (mImageReaderHandlerThreadLock) {
            for (CamDevice.ImageReaderHandlerType imageReaderHandlerType : mImageReaderHandlerThreadMap.keySet()) {
                CLog.i(TAG, "stopImageReaderHandlerThread " + imageReaderHandlerType);
                // Iterating keySet while calling get is fine here, because the map is only cleared
                // after the loop.
                HandlerThread imageReaderHandlerThread = mImageReaderHandlerThreadMap.get(imageReaderHandlerType).first;
                imageReaderHandlerThread.quitSafely();
                try {
                    imageReaderHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.e(TAG, "stopImageReaderHandlerThread fail for %s - %s", imageReaderHandlerType, e);
                    imageReaderHandlerThread.quit();
                }
            }
            mImageReaderHandlerThreadMap.clear();
        }
        CLog.i(TAG, "stopImageReaderHandlerThread X");
    }

    /**
     * These getters read the fields without taking mBackgroundHandlerThreadLock, so a caller can
     * get null during or after a stop and must check for it.
     */
    Handler getSendPictureHandler() {
        return mSendPictureHandler;
    }

    Handler getSendShutterHandler() {
        return mSendShutterHandler;
    }

    Handler getSendSessionCallbackHandler() {
        return mSendSessionCallbackHandler;
    }

    Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    Handler getCaptureCallbackHandler() {
        return mCaptureCallbackHandler;
    }

    /**
     * Wraps message dispatch with a wall-clock measurement and reports slow messages; the message
     * itself is never cut short.
     */
    private static class ExecTimeLoggingHandler extends Handler {
        private static final CLog.Tag TAG = new CLog.Tag(ExecTimeLoggingHandler.class.getSimpleName());
        private final long mExecutionTimeLimit;

        public ExecTimeLoggingHandler(Looper looper, long execTimeLimit) {
            super(looper);
            mExecutionTimeLimit = execTimeLimit;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // elapsedRealtime keeps counting while the device sleeps, so time spent asleep during
            // a message counts toward its execution time.
            long startTime = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            long executionTime = SystemClock.elapsedRealtime() - startTime;
            // The comparison is strictly greater-than: a message taking 5000 ms with the 5000 ms
            // limit is not logged, while one taking 5001 ms is. If super.dispatchMessage throws,
            // this check is never reached and nothing is logged.
            if (executionTime > mExecutionTimeLimit) {
                CLog.e(TAG, "Execution time exceeds normal range (%d ms) : %d ms for thread (%s)",
                        mExecutionTimeLimit, executionTime, getLooper().getThread().getName());
            }
        }
    }
}
