package com.samsung.android.camera.core2.processor;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.processor.nodeContoller.PppNodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBufferPool;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Post picture processing (PPP). Requests of post process sequences are copied and kept in a
 * ProcessSequenceStack, so the newest sequence is served first, and run one by one on the
 * PostProcessThread. A finished sequence becomes the result file of its request with a MediaStore
 * row, a core2 files row and the completion broadcast. PostProcessService is the foreground host
 * while requests are pending, with the progress notification.
 */
public class PostProcessor extends ProcessorBase {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessor.class.getSimpleName());

    /**
     * A pause waits at most this long for the request in progress, then lets the caller go on.
     */
    private static final long PAUSE_TIMEOUT_MS = 3000L;
    private static final String SEF_FILE_TYPE = "sef_file_type";

    /**
     * States of the thread that runs the sequences. A state is applied on that thread, so it
     * takes effect between two requests, never in the middle of one.
     */
    public enum PostProcessSequenceState {
        RUNNING,
        PAUSED,
        RELEASED
    }

    private final Context mContext;
    private final File mTempDirectory;
    private final DirectBufferPool mMainBufferPool;
    private final DirectBufferPool mSubBufferPool;
    private final ProcessSequenceStack<PostProcessRequest> mRequestStack = new ProcessSequenceStack<>();
    private final PostProcessNotification mNotification;
    private final ScheduledThreadPoolExecutor mResumeExecutor = new ScheduledThreadPoolExecutor(1);
    private final PostProcessThread mThread;
    /**
     * Guards the active, deinitialize and released flags, the failed sequence ids and the service;
     * pause waits on its conditions.
     */
    private final ReentrantLock mStateLock = new ReentrantLock();
    /**
     * Sequences that failed; their later requests are dropped, so none opens its sequence again.
     */
    private final Set<Integer> mFailedSequenceIds = new HashSet<>();
    /**
     * MediaStore and core2 row of each saved draft, by sequence id; the final picture updates them.
     */
    private final Map<Integer, Uri[]> mDraftUriMap = new ConcurrentHashMap<>();
    /**
     * A draft is stored on the caller's thread and a final picture on the thread; one at a time.
     */
    private final Object mStoreFileLock = new Object();

    private ProcessCallback mProcessCallback;
    private ProcessorStatusCallback mProcessorStatusCallback;
    private PostProcessService mService;
    private boolean mIsServiceBound;
    /**
     * True from the first queued request until the stack is empty again.
     */
    private boolean mIsActive;
    private boolean mIsDeinitializeRequested;
    private boolean mIsReleased;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mStateLock.lock();
            try {
                if (binder instanceof PostProcessService.LocalBinder localBinder) {
                    mService = localBinder.getService();
                    // Requests queued before the connection get the foreground state here.
                    updateForeground();
                }
            } finally {
                mStateLock.unlock();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStateLock.lock();
            try {
                // The foreground isn't applied again until a new connection arrives.
                mService = null;
            } finally {
                mStateLock.unlock();
            }
        }
    };

    public PostProcessor(Context context) {
        super(new PppNodeController(context));
        PLog.i(TAG, "PostProcessor");
        mContext = context;
        mTempDirectory = context.getFilesDir();
        mMainBufferPool = new DirectBufferPool(context);
        mSubBufferPool = new DirectBufferPool(context);
        mNotification = new PostProcessNotification(context);
        // The resume thread ends when idle, so a released processor leaves no thread behind.
        mResumeExecutor.setKeepAliveTime(1, TimeUnit.SECONDS);
        mResumeExecutor.allowCoreThreadTimeOut(true);

        // Leftovers of an earlier process run are removed before any new request is copied.
        PLog.removeExceededPLogFiles();
        // Temp files of an earlier run are deleted before any request copies data there.
        PostProcessRequest.removeProcessTempFiles(mTempDirectory);
        new SDCardStorageVolumeManager(context).refreshSDCardStorageVolumeInfo();
        MotionPhotoManager.getInstance().onCreate();

        // The bind result is kept so release unbinds only a successful bind.
        mIsServiceBound = context.bindService(new Intent(context, PostProcessService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mThread = new PostProcessThread();
    }

    public void setProcessorCallback(ProcessCallback processCallback) {
        mProcessCallback = processCallback;
    }

    public void setProcessorStatusCallback(ProcessorStatusCallback processorStatusCallback) {
        mProcessorStatusCallback = processorStatusCallback;
    }

    /**
     * Takes the processor back into use; false once it is released, so the caller needs a new one.
     */
    public boolean tryRecycle() {
        mStateLock.lock();
        try {
            PLog.i(TAG, "tryRecycle - released %b", mIsReleased);
            // Cancels a pending deferred release, so the processor stays after the stack empties.
            mIsDeinitializeRequested = false;
            return !mIsReleased;
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Releases the processor now if no request is pending and returns true; otherwise the release
     * waits until the stack is empty, and false is returned.
     */
    public boolean tryDeinitialize() {
        mStateLock.lock();
        try {
            PLog.i(TAG, "tryDeinitialize - active %b, released %b", mIsActive, mIsReleased);
            // Requests are pending: the release is deferred to runNextRequest and happens once the
            // stack is empty.
            if (mIsActive) {
                mIsDeinitializeRequested = true;
                return false;
            }
            markReleased();
            return true;
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Returns once the request in progress has ended, or after PAUSE_TIMEOUT_MS.
     */
    public void pause() {
        mStateLock.lock();
        try {
            // After release the thread has quit and the posted state would never run, so without
            // this check the call would always wait the full timeout.
            if (mIsReleased) {
                return;
            }
            // A fresh condition per pause, created under mStateLock. The thread signals it only
            // while holding the same lock, and await releases the lock only once waiting has
            // begun, so the signal can't arrive before this call waits for it.
            Condition pausedCondition = mStateLock.newCondition();
            mThread.notifySequenceStateChanged(PostProcessSequenceState.PAUSED, SystemClock.uptimeMillis(),
                    pausedCondition);
            // await frees mStateLock while it waits. The thread applies PAUSED only after the
            // request message it is running ends, so returning true means that request is done. A
            // timeout leaves the request running and only logs.
            if (!pausedCondition.await(PAUSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                PLog.w(TAG, "pause - request in progress didn't end in %d ms", PAUSE_TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            PLog.e(TAG, "pause - interrupted : " + e);
        } finally {
            mStateLock.unlock();
        }
    }

    public void resume() {
        mStateLock.lock();
        try {
            if (!mIsReleased) {
                mThread.notifySequenceStateChanged(PostProcessSequenceState.RUNNING, SystemClock.uptimeMillis(), null);
            }
        } finally {
            mStateLock.unlock();
        }
    }

    public ScheduledFuture<?> resumeAfter(long delayMs) {
        // The caller can cancel the returned future to drop a scheduled resume.
        return mResumeExecutor.schedule(this::resume, delayMs, TimeUnit.MILLISECONDS);
    }

    public void prepareMotionPhotoPPP(int sequenceId, long timestamp, int rotationDegree) {
        MotionPhotoManager.getInstance().prepareMotionPhotoPPP(sequenceId, timestamp, rotationDegree);
    }

    /**
     * A draft is saved at once on the caller's thread, so the picture is in the gallery before
     * processing; every other request is copied and queued for the thread.
     */
    public void process(ProcessRequest<ImageBuffer> processRequest) {
        PLog.i(TAG, "process - %s", processRequest);
        // Drafts never enter the stack and skip the released and failed checks.
        if (ProcessRequest.Usage.DRAFT_IMAGE == processRequest.getUsage()) {
            saveDraft(processRequest);
            return;
        }
        // An error after the last resource image changes nothing: the sequence is complete.
        if (ProcessRequest.Usage.ERROR == processRequest.getUsage()
                && processRequest.getCurrentProcessCount() >= processRequest.getTotalProcessCount()) {
            processRequest.discardErrorUsage();
            PLog.w(TAG, "process - error request is discarded : %s", processRequest);
            return;
        }

        // Copied before taking the lock, so the copy is never made while holding it. A rejected
        // copy frees its own data below.
        PostProcessRequest request = PostProcessRequest.asPostProcessRequest(
                mNodeController.getNodeChainKey(processRequest.getMode()), processRequest,
                mMainBufferPool, mSubBufferPool, mTempDirectory);
        mStateLock.lock();
        try {
            if (mIsReleased) {
                PLog.e(TAG, "process is failed - PostProcessor is released : %s", processRequest);
                request.releaseData();
                return;
            }
            // A failed sequence stays in the set for the processor's lifetime, so a late request
            // with that id is always dropped.
            if (mFailedSequenceIds.contains(request.getSequenceId())) {
                PLog.w(TAG, "process - request of a failed sequence is dropped : %s", processRequest);
                request.releaseData();
                return;
            }
            mRequestStack.add(request);
            setActive(true);
        } finally {
            mStateLock.unlock();
        }

        // Runs after the lock is released, so the callback never runs under mStateLock. It fires
        // once, when the last resource image of the sequence has been queued.
        if (ProcessRequest.Usage.RESOURCE_IMAGE == request.getUsage()
                && request.getCurrentProcessCount() == request.getTotalProcessCount()) {
            Optional.ofNullable(mProcessCallback).ifPresent(cb -> cb.onRequestCollectionCompleted(request.getSequenceId()));
        }
        mThread.scheduleNextRequest();
    }

    /**
     * Runs on the thread. The chain is created and configured at the first request of a sequence;
     * the last request writes the result.
     */
    private void processRequest(PostProcessRequest request) {
        if (request.isErrorRequest()) {
            failSequence(request);
            return;
        }

        NodeChain.Key<ImageBuffer, ImageBuffer> key = request.getNodeChainKey();
        try {
            // Counts start at 1, so only the first request of a sequence builds and configures the
            // chain. Later requests reuse it.
            if (request.getCurrentProcessCount() == 1) {
                mNodeController.createNodeChain(key, request.getResultFormat(), request.getImageInfo(),
                        request.getCamCapability());
                mNodeController.configureNodeChain(key, request.getResultFormat(), request.getImageInfo(),
                        request.getCamCapability(), request.getExtraBundle());
            }
            ProcessResult<ImageBuffer> result = process(key, request, ImageBuffer.class);
            // The copy's data is freed as soon as the chain has run; only the result is used
            // below.
            request.releaseData();

            int current = result.getCurrentProcessCount();
            int total = result.getTotalProcessCount();
            mNotification.setProgressAndNotify(current, total);
            Optional.ofNullable(mProcessCallback).ifPresent(cb -> cb.onProcessProgress(result,
                    CalculationUtils.percentage(current, total)));

            if (current >= total) {
                // The count is complete but no picture came out: an error is reported and no file
                // or row is written.
                if (result.isPartialResult()) {
                    PLog.e(TAG, "processRequest - sequence(id %d) ended without a picture", result.getSequenceId());
                    Optional.ofNullable(mProcessCallback).ifPresent(cb -> cb.onProcessError(result.getSequenceId()));
                    return;
                }
                File resultFile = request.getResultFile();
                ImageBuffer picture = result.getData();
                // The read starts from position 0 so the whole picture lands in the file.
                picture.rewind();
                picture.get(resultFile);
                storeFile(result.getSequenceId(), resultFile, picture.getImageInfo(), request.getCamCapability(),
                        result.getExtraBundle(), false);
                Optional.ofNullable(mProcessCallback).ifPresent(cb -> cb.onProcessCompleted(result, resultFile));
            }
        } catch (RuntimeException e) {
            PLog.e(TAG, "processRequest is failed : " + e);
            failSequence(request);
        }
    }

    /**
     * Drops the rest of the request's sequence and frees the base processor for the next one.
     */
    private void failSequence(PostProcessRequest request) {
        PLog.e(TAG, "failSequence - %s", request);
        mStateLock.lock();
        try {
            // Recorded before the stack is forced on, so a request of this id arriving meanwhile
            // is rejected by process.
            mFailedSequenceIds.add(request.getSequenceId());
            mRequestStack.setForcedCurrentSequenceComplete();
        } finally {
            mStateLock.unlock();
        }
        endSequence();
        request.releaseData();
        // The notification shows the failed sequence as finished, e.g. 5 of 5.
        mNotification.setProgressAndNotify(request.getTotalProcessCount(), request.getTotalProcessCount());
        Optional.ofNullable(mProcessCallback).ifPresent(cb -> cb.onProcessError(request.getSequenceId()));
    }

    private void saveDraft(ProcessRequest<ImageBuffer> request) {
        ImageBuffer draft = request.getData();
        File resultFile = request.getExtraBundle().get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE);
        CamCapability camCapability = request.getCamCapability();
        try {
            // The draft gets the filter of the final picture through the draft chain, if any.
            mNodeController.createDraftJpegProcessingNodeChain(camCapability);
            // When the draft chain isn't configured, the draft is written as it came, without
            // processing.
            if (mNodeController.configureDraftJpegProcessingNodeChain(draft.getImageInfo(), camCapability,
                    request.getExtraBundle())) {
                draft = mNodeController.getNodeChain(NodeController.NODE_CHAIN_KEY_DRAFT_JPEG)
                        .processFull(ImageBuffer.class, draft, request.getExtraBundle());
            }
            draft.rewind();
            draft.get(resultFile);
            draft.rewind();
            storeFile(request.getSequenceId(), resultFile, draft.getImageInfo(), camCapability,
                    request.getExtraBundle(), true);
        } catch (RuntimeException e) {
            PLog.e(TAG, "saveDraft is failed : " + e);
        }
    }

    /**
     * Writes the MediaStore row and the core2 row of a written file. A draft's rows are kept for
     * the final picture of its sequence, which updates them and sends the completion broadcast.
     */
    private void storeFile(int sequenceId, File file, ImageInfo pictureInfo,
            CamCapability camCapability, ExtraBundle extraBundle, boolean isDraft) {
        synchronized (mStoreFileLock) {
            SDCardStorageVolumeManager.SDCardStorageAwareFile destFile = new SDCardStorageVolumeManager.SDCardStorageAwareFile(file);
            ContentValues values = PostProcessDBHelper.createContentValues(mContext, destFile, pictureInfo, camCapability,
                    destFile, isDraft, null, Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION)).orElse(0));
            // The final picture's row is no draft any more. From API 30 createContentValues leaves
            // sef_file_type out, and the update would keep the draft's 2928.
            if (!isDraft && !values.containsKey(SEF_FILE_TYPE)) {
                values.put(SEF_FILE_TYPE, -1);
            }
            if (!isDraft && MotionPhotoManager.getInstance().isMotionPhotoEnabled(sequenceId)) {
                MotionPhotoManager.getInstance().store(sequenceId, values, new Bundle());
                // The motion data is appended to the file: the rows give its final size.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            // The MediaStore row gets a copy without the Samsung camera columns. The core2 row
            // keeps all columns and later also media_id.
            ContentValues mediaValues = new ContentValues(values);
            PostProcessDBHelper.removeSamsungCameraValue(mediaValues);

            // The draft's rows are taken out of the map, so only one picture updates them. With no
            // draft both uris are null and both rows are inserted.
            Uri[] draftUris = Optional.ofNullable(mDraftUriMap.remove(sequenceId)).orElse(new Uri[2]);
            // The volume named in the values picks the MediaStore table; external primary is used
            // when none is given.
            Uri mediaUri = storeRow(MediaStore.Images.Media.getContentUri(Optional.ofNullable(
                    values.getAsString(MediaStore.Files.FileColumns.VOLUME_NAME)).orElse(MediaStore.VOLUME_EXTERNAL_PRIMARY)),
                    draftUris[0], mediaValues);
            if (mediaUri != null) {
                // Links the core2 row to its MediaStore row; left out when the media row failed.
                values.put("media_id", ContentUris.parseId(mediaUri));
            }
            Uri core2Uri = storeRow(DatabaseHelper.CORE2_FILES_TABLE_URI, draftUris[1], values);

            if (isDraft) {
                // Kept even if an insert returned null. A null uri just means the final picture
                // inserts that row.
                mDraftUriMap.put(sequenceId, new Uri[]{mediaUri, core2Uri});
                Optional.ofNullable(mProcessCallback).ifPresent(cb -> cb.onDraftPictureSaved(sequenceId, mediaUri, file));
            } else if (mediaUri != null) {
                PostProcessDBHelper.sendIntentToGallery(mContext, mediaUri, core2Uri, values);
                PostProcessDBHelper.sendNotification(mContext, mediaUri);
                PostProcessDBHelper.clearExpiredData(mContext);
            }
        }
    }

    /**
     * Updates the row if there is one, otherwise inserts into the table; returns the row's uri or
     * null.
     */
    private Uri storeRow(Uri tableUri, Uri rowUri, ContentValues values) {
        // A failed update, for example of a row removed since the draft, falls back to an insert.
        if (rowUri != null && PostProcessDBHelper.updateToDB(mContext, rowUri, values)) {
            return rowUri;
        }
        return PostProcessDBHelper.insertToDB(mContext, tableUri, values);
    }

    /**
     * Called under mStateLock. Active means requests are pending: the service is in the
     * foreground with the progress notification.
     */
    private void setActive(boolean isActive) {
        // A repeat of the same state returns at once, so callbacks and foreground calls happen
        // once per change.
        if (mIsActive == isActive) {
            return;
        }
        mIsActive = isActive;
        PLog.i(TAG, "setActive - %b", isActive);
        updateForeground();
        if (isActive) {
            Optional.ofNullable(mProcessorStatusCallback).ifPresent(ProcessorStatusCallback::onProcessorActive);
        } else {
            mNotification.cancelNotification();
            Optional.ofNullable(mProcessorStatusCallback).ifPresent(ProcessorStatusCallback::onProcessorReady);
        }
    }

    private void updateForeground() {
        // No service before it connects or after release. onServiceConnected applies the current
        // state when it connects.
        if (mService == null) {
            return;
        }
        try {
            if (mIsActive) {
                mService.startForeground(PostProcessNotification.NOTIFICATION_ID, mNotification.buildNotification());
            } else {
                mService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            }
        } catch (RuntimeException e) {
            PLog.e(TAG, "updateForeground is failed : " + e);
        }
    }

    /**
     * Called under mStateLock. The motion photo composer is let go here, before a new processor
     * can take it; the rest is released on the thread.
     */
    private void markReleased() {
        // Reached from tryDeinitialize and from the thread once the stack empties; only the first
        // call acts.
        if (mIsReleased) {
            return;
        }
        mIsReleased = true;
        MotionPhotoManager.getInstance().onDestroy();
        mThread.notifySequenceStateChanged(PostProcessSequenceState.RELEASED, SystemClock.uptimeMillis(), null);
    }

    /**
     * Runs the requests, one per message, so a state change posted meanwhile is applied before
     * the next request.
     */
    public final class PostProcessThread extends HandlerThread {
        private final Handler mHandler;
        /**
         * One Runnable instance, so removeCallbacks in scheduleNextRequest finds the queued one.
         */
        private final Runnable mRunNextRequest = this::runNextRequest;
        private boolean mIsPaused;

        PostProcessThread() {
            super("PostProcessThread");
            // The thread is started first; getLooper waits until its looper exists.
            start();
            mHandler = new Handler(getLooper());
        }

        void scheduleNextRequest() {
            // Moved behind the messages already posted, so one request runs per turn.
            mHandler.removeCallbacks(mRunNextRequest);
            mHandler.post(mRunNextRequest);
        }

        void notifySequenceStateChanged(PostProcessSequenceState state, long time, Condition condition) {
            mHandler.post(new NotifySequenceStateRunnable(this, state, time, condition));
        }

        /**
         * Applies the state on this thread and signals the condition, if any, under mStateLock.
         */
        void onSequenceStateChanged(PostProcessSequenceState state, long time, Condition condition) {
            PLog.i(TAG, "onSequenceStateChanged - %s, %d ms after request", state, SystemClock.uptimeMillis() - time);
            switch (state) {
                case RUNNING:
                    mIsPaused = false;
                    scheduleNextRequest();
                    break;
                case PAUSED:
                    mIsPaused = true;
                    break;
                case RELEASED:
                    release();
                    break;
            }
            if (condition != null) {
                mStateLock.lock();
                try {
                    condition.signalAll();
                } finally {
                    mStateLock.unlock();
                }
            }
        }

        private void runNextRequest() {
            // While paused nothing is polled. RUNNING schedules the next request again.
            if (mIsPaused) {
                return;
            }
            PostProcessRequest request = mRequestStack.poll();
            if (request != null) {
                processRequest(request);
                // The next request goes behind any state change posted meanwhile.
                scheduleNextRequest();
                return;
            }
            // Nothing to run: either the stack is empty, or its current sequence waits for shots.
            mStateLock.lock();
            try {
                // The stack is still non-empty while its current sequence waits for shots, so the
                // processor stays active and in the foreground.
                if (mRequestStack.isEmpty()) {
                    setActive(false);
                    // A release deferred by tryDeinitialize happens here, once nothing is pending.
                    if (mIsDeinitializeRequested) {
                        markReleased();
                    }
                }
            } finally {
                mStateLock.unlock();
            }
        }

        private void release() {
            PLog.i(TAG, "release");
            releaseNodeChain();
            mMainBufferPool.releaseBuffers(false);
            mSubBufferPool.releaseBuffers(false);
            PostProcessRequest.removeProcessTempFiles(mTempDirectory);
            mNotification.cancelNotification();
            mStateLock.lock();
            try {
                // Unbinds at most once, and only a bind that succeeded.
                if (mIsServiceBound) {
                    mContext.unbindService(mServiceConnection);
                    mIsServiceBound = false;
                }
                mService = null;
            } finally {
                mStateLock.unlock();
            }
            // Messages already due still run before the looper stops; later posts are not run.
            quitSafely();
        }
    }
}
