/*
 * Routes camera process requests to two processors held by one shared instance: immediate requests
 * run synchronously on an ImmediateProcessor and report through the immediate callback, while post
 * process requests are handed to a PostProcessor. Around each immediate sequence the post
 * processor is paused at the first shot and a resume is scheduled 1500 ms after the last one. The
 * pending resume future is kept so a later pause can cancel it. Post processor events and status
 * changes pass through two adapters that look up the currently registered callback at event time.
 * initialize blocks until deinitialize has released the previous immediate processor.
 */
package com.samsung.android.camera.core2.processor.manager;

import android.content.Context;
import android.net.Uri;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.processor.ImmediateProcessor;
import com.samsung.android.camera.core2.processor.PostProcessor;
import com.samsung.android.camera.core2.processor.ProcessCallback;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.ProcessorStatusCallback;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class to wrap and control postProcessor and immediateProcessor
 */
public class PictureProcessorManager implements ProcessorManagerInterface {
    private static final CLog.Tag TAG = new CLog.Tag(PictureProcessorManager.class.getSimpleName());
    /**
     * Guards mImmediateProcessor and is held across a whole immediate process call, so
     * deinitialize cannot release the node chain while a request is running.
     */
    private final ReentrantLock mImmediateProcessorLock = new ReentrantLock();
    /**
     * Signalled by deinitialize so a waiting initialize can check again whether the previous
     * immediate processor is gone.
     */
    private final Condition mImmediateProcessorReleaseCond = mImmediateProcessorLock.newCondition();
    /**
     * Guards mPostProcessorResumeFuture, which both process and pausePPP read and replace.
     */
    private final Object mPostProcessorResumeFutureLock = new Object();
    /**
     * Guards mPostProcessor and mIsPPPInitialized during initialization and deinitialization, and
     * around the pause and the scheduled resume in process.
     */
    private final Object mPostProcessorLock = new Object();
    private PostProcessCallback mPostProcessCallback;
    private PPPStatusCallback mPPPStatusCallback;
    private PostProcessor mPostProcessor;
    /**
     * Pending delayed resume left by the last immediate request; null when no post processor
     * existed at that time.
     */
    private ScheduledFuture mPostProcessorResumeFuture;
    private ImmediateProcessCallback mImmediateProcessCallback;
    private ImmediateProcessor mImmediateProcessor;
    private boolean mIsPPPInitialized;
    /**
     * Each event reads mPostProcessCallback once into a local, so a concurrent setter cannot make
     * it null between the check and the call; with no callback set, the event is only logged and
     * dropped.
     */
    private final ProcessCallback mPostProcessorCallback = new ProcessCallback() {

        @Override
        public void onProcessError(int sequenceId) {
            PostProcessCallback callback = mPostProcessCallback;
            if (callback != null) {
                callback.onProcessError(sequenceId);
            } else {
                CLog.w(TAG, "can't invoke onProcessError : postProcessCallback is null");
            }
        }

        @Override
        public void onDraftPictureSaved(int sequenceId, Uri resultUri, File resultFile) {
            PostProcessCallback callback = mPostProcessCallback;
            if (callback != null) {
                callback.onDraftPictureSaved(sequenceId, resultUri, resultFile);
            } else {
                CLog.w(TAG, "can't invoke onDraftPictureSaved : postProcessCallback is null");
            }
        }

        @Override
        public void onRequestCollectionCompleted(int sequenceId) {
            PostProcessCallback callback = mPostProcessCallback;
            if (callback != null) {
                callback.onRequestCollectionCompleted(sequenceId);
            } else {
                CLog.w(TAG, "can't invoke onRequestCollectionCompleted : postProcessCallback is null");
            }
        }

        @Override
        public void onProcessProgress(ProcessResult<ImageBuffer> result, int progress) {
            PostProcessCallback callback = mPostProcessCallback;
            if (callback != null) {
                callback.onProcessProgress(result, progress);
            } else {
                CLog.w(TAG, "can't invoke onProcessProgress : postProcessCallback is null");
            }
        }

        @Override
        public void onProcessCompleted(ProcessResult<ImageBuffer> result, File resultFile) {
            PostProcessCallback callback = mPostProcessCallback;
            if (callback != null) {
                callback.onProcessCompleted(result, resultFile);
            } else {
                CLog.w(TAG, "can't invoke onProcessCompleted : postProcessCallback is null");
            }
        }
    };

    /**
     * Same pattern as the post processor adapter, forwarding status changes to the current PPP
     * status callback.
     */
    private final ProcessorStatusCallback mProcessorStatusCallback = new ProcessorStatusCallback() {
        @Override
        public void onProcessorActive() {
            PPPStatusCallback callback = mPPPStatusCallback;
            if (callback != null) {
                callback.onProcessorActive();
            } else {
                CLog.w(TAG, "can't invoke onProcessorActive : pppStatusCallback is null");
            }
        }

        @Override
        public void onProcessorReady() {
            PPPStatusCallback callback = mPPPStatusCallback;
            if (callback != null) {
                callback.onProcessorReady();
            } else {
                CLog.w(TAG, "can't invoke onProcessorReady : pppStatusCallback is null");
            }
        }
    };

    private PictureProcessorManager() {
        CLog.i(TAG, "PictureProcessorManager");
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * ensures the instance is constructed only once.
     */
    private static class LazyHolder {
        private static final PictureProcessorManager INSTANCE = new PictureProcessorManager();
    }

    public static ProcessorManagerInterface getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected void finalize() {
        // Intentionally empty
    }

    @Override
    public void initializePPP(Context context) {
        synchronized (mPostProcessorLock) {
            CLog.i(TAG, "initializePPP");

            // An existing post processor is kept only when tryRecycle returns true; otherwise it
            // is replaced by a new one.
            if (mPostProcessor != null && !mPostProcessor.tryRecycle()) {
                mPostProcessor = null;
            }

            if (mPostProcessor == null) {
                mPostProcessor = new PostProcessor(context);
            }
            // Callbacks are attached on every initialization, whether the processor was recycled
            // or newly built.
            mPostProcessor.setProcessorCallback(mPostProcessorCallback);
            mPostProcessor.setProcessorStatusCallback(mProcessorStatusCallback);
            mIsPPPInitialized = true;
        }
    }

    @Override
    public void deinitializePPP() {
        synchronized (mPostProcessorLock) {
            CLog.i(TAG, "deinitializePPP");
            // The reference is kept after tryDeinitialize, so the next initializePPP can try to
            // recycle it.
            if (mPostProcessor != null) {
                mPostProcessor.tryDeinitialize();
            }
            mIsPPPInitialized = false;
        }
    }

    @Override
    public boolean isPPPInitialized() {
        synchronized (mPostProcessorLock) {
            return mIsPPPInitialized;
        }
    }

    @Override
    public void initialize(CamCapability camCapability, Context context) {
        mImmediateProcessorLock.lock();
        try {
            // Loops because await can return before the processor has been released; each wait
            // lasts at most 5 seconds, and a timeout throws rather than replacing a processor that
            // is still held.
            while (mImmediateProcessor != null) {
                if (!mImmediateProcessorReleaseCond.await(5, TimeUnit.SECONDS)) {
                    throw new InvalidOperationException("Releasing immediateProcessor can't be done by 5 sec");
                }
            }
            CLog.i(TAG, "initialize E");
            mImmediateProcessor = new ImmediateProcessor(camCapability, context);
            CLog.i(TAG, "initialize X");
        } catch (InterruptedException e) {
            throw new InvalidOperationException("Got unexpected interrupt during wait for releasing immediateProcessor", e);
        } finally {
            mImmediateProcessorLock.unlock();
        }
    }

    @Override
    public void deinitialize() {
        mImmediateProcessorLock.lock();
        try {
            CLog.i(TAG, "deinitialize E");
            if (mImmediateProcessor != null) {
                mImmediateProcessor.releaseNodeChain();
                mImmediateProcessor = null;
            }
            // Signals even when nothing was held, waking at most one waiting initialize.
            mImmediateProcessorReleaseCond.signal();
            CLog.i(TAG, "deinitialize X");
        } finally {
            mImmediateProcessorLock.unlock();
        }
    }

    @Override
    public void prepareMotionPhotoPPP(int sequenceId, long timestamp, int rotationDegree) {
        // Works on a local copy of the field without taking mPostProcessorLock, and does nothing
        // if no post processor exists.
        PostProcessor postProcessor = mPostProcessor;
        if (postProcessor != null) {
            postProcessor.prepareMotionPhotoPPP(sequenceId, timestamp, rotationDegree);
        }
    }

    @Override
    public void process(ProcessRequest<ImageBuffer> processRequest) {
        CLog.i(TAG, "process - %s", processRequest);

        switch (processRequest.getProcessType()) {
            case IMMEDIATE_PROCESS:
                // Error-usage requests go on only for modes that support an incomplete merge;
                // otherwise the whole immediate branch is skipped, including the resume scheduling
                // below.
                if (ProcessRequest.Usage.ERROR == processRequest.getUsage()) {
                    final int dynamicShotMode = processRequest.getMode();
                    if (!NodeController.isSupportIncompleteMerge(dynamicShotMode)) {
                        break;
                    }
                }
                // On the first shot of a sequence, a resume still pending from the previous
                // sequence is cancelled; if cancel fails because the resume already started, get
                // waits for it so the pause below is not undone by that resume.
                if (processRequest.getCurrentProcessCount() == 1) {
                    synchronized (mPostProcessorResumeFutureLock) {
                        if (mPostProcessorResumeFuture != null && !mPostProcessorResumeFuture.isDone()) {
                            if (!mPostProcessorResumeFuture.cancel(false)) {
                                try {
                                    mPostProcessorResumeFuture.get();
                                } catch (InterruptedException | ExecutionException e) {
                                    ImmediateProcessCallback callback = mImmediateProcessCallback;
                                    if (callback != null) {
                                        callback.onProcessError(processRequest.getSequenceId());
                                    } else {
                                        CLog.w(TAG, "can't invoke onProcessError : immediateProcessCallback is null");
                                    }
                                    CLog.e(TAG, "process is failed - postProcessorResumeFuture can't be canceled : " + e);
                                }
                            }
                        }
                    }
                    synchronized (mPostProcessorLock) {
                        if (mPostProcessor != null) {
                            mPostProcessor.pause();
                        }
                    }
                }

                mImmediateProcessorLock.lock();

                try {
                    // Without an immediate processor the request produces no callback at all.
                    if (mImmediateProcessor != null) {
                        try {
                            final ProcessResult<ImageBuffer> result = mImmediateProcessor.process(processRequest);
                            ImmediateProcessCallback callback = mImmediateProcessCallback;
                            if (callback != null) {
                                // Progress is reported for every result; completion follows only
                                // when the result carries data.
                                callback.onProcessProgress(result,
                                        CalculationUtils.percentage(result.getCurrentProcessCount(),
                                                result.getTotalProcessCount()));

                                if (!result.isPartialResult()) {
                                    callback.onProcessCompleted(result);
                                }
                            } else {
                                CLog.w(TAG, "can't invoke onProcessProgress or onProcessCompleted : immediateProcessCallback is null");
                            }
                        } catch (IllegalArgumentException | InvalidOperationException e) {
                            ImmediateProcessCallback callback = mImmediateProcessCallback;
                            if (callback != null) {
                                callback.onProcessError(processRequest.getSequenceId());
                            } else {
                                CLog.w(TAG, "can't invoke onProcessError : immediateProcessCallback is null");
                            }
                            CLog.e(TAG, "process is failed - process for ImmediateProcessor is failed : " + e);
                        }
                    }
                } finally {
                    mImmediateProcessorLock.unlock();
                }

                // On the last shot a resume is scheduled 1500 ms later, whether or not processing
                // succeeded; the stored future lets the next first shot or pausePPP cancel it.
                if (processRequest.getCurrentProcessCount() == processRequest.getTotalProcessCount()) {
                    ScheduledFuture future = null;

                    synchronized (mPostProcessorLock) {
                        if (mPostProcessor != null) {
                            future = mPostProcessor.resumeAfter(1500L);
                        }
                    }

                    synchronized (mPostProcessorResumeFutureLock) {
                        mPostProcessorResumeFuture = future;
                    }
                }

                break;
            case POST_PROCESS:
                // Forwarded directly without any lock, so initializePPP must have created the post
                // processor first.
                mPostProcessor.process(processRequest);
                break;
            default:
                // Any other process type is rejected, with the type named in the message.
                throw new IllegalArgumentException(String.format(Locale.UK,
                        "processRequest has unsupported process type(%s)", processRequest.getProcessType()));
        }
    }

    @Override
    public void setPostProcessCallback(PostProcessCallback postProcessCallback) {
        // Plain assignment; the adapters read the field at event time, so a replaced callback
        // takes effect on the next event.
        mPostProcessCallback = postProcessCallback;
    }

    @Override
    public void setPPPStatusCallback(PPPStatusCallback pppStatusCallback) {
        mPPPStatusCallback = pppStatusCallback;
    }

    @Override
    public void setImmediateProcessCallback(ImmediateProcessCallback immediateProcessCallback) {
        mImmediateProcessCallback = immediateProcessCallback;
    }

    @Override
    public void pausePPP() {
        CLog.i(TAG, "pausePPP");

        // Same cancel-or-wait step as on the first immediate shot, but a failed wait throws and
        // the pause is then skipped.
        if (mPostProcessor != null) {
            synchronized (mPostProcessorResumeFutureLock) {
                if (mPostProcessorResumeFuture != null && !mPostProcessorResumeFuture.isDone()
                        && !mPostProcessorResumeFuture.cancel(false)) {
                    try {
                        mPostProcessorResumeFuture.get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new InvalidOperationException("process fail - postProcessorResumeFuture can't be canceled", e);
                    }
                }
            }

            mPostProcessor.pause();
        } else {
            CLog.e(TAG, "pausePPP - PostProcessor is null");
        }

    }


    @Override
    public void resumePPP() {
        // Resumes at once and leaves any pending scheduled resume future untouched.
        PostProcessor postProcessor = mPostProcessor;
        if (postProcessor != null) {
            postProcessor.resume();
        } else {
            CLog.e(TAG, "resumePPP - PostProcessor is null");
        }
    }
}
