/*
 * Runs one client session of a camera image-processing service, owning a processor implementation,
 * ImageReader surfaces for preview and picture frames, a preview thread and CPU performance locks,
 * and reporting results to the client over ICameraServiceCallback. A small state machine gates
 * every public call: initialize moves IDLE to INITIALIZED, prepareProcess moves to PROCESS,
 * onProcessCompleted returns to INITIALIZED, and any handled error moves to ERROR, where most
 * calls are ignored until deInitialize resets to IDLE. Picture frames arrive on the interface
 * handler and go through processImage, while preview frames arrive on the service preview thread
 * and go to preview analysis and rendering. The processor reports back through the
 * ISCameraStubInternalCb methods, which copy results into shared memory or Bundles for the client.
 */
package com.samsung.android.camerasdkservice.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;
import android.view.Surface;

import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camerasdkservice.ICameraServiceCallback;
import com.samsung.android.camerasdkservice.common.ISCameraStubInternalCb;
import com.samsung.android.camerasdkservice.data.CaptureResultConfig;
import com.samsung.android.camerasdkservice.data.ProcessParameters;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;
import com.samsung.android.camerasdkservice.data.SharedMemoryInfo;
import com.samsung.android.camerasdkservice.processorImpl.BaseProcessorImpl;
import com.samsung.android.camerasdkservice.processorImpl.ProcessorImplFactory;
import com.samsung.android.camerasdkservice.util.SALoggingUtil;
import com.samsung.android.os.SemDvfsManager;
import com.samsung.android.sdk.camera.engines.SEngine;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Implements the processor's callback interface; initialize hands `this` to the processor so
 * completion, errors and engine results come back here.
 */
public class CameraSDKClient implements ISCameraStubInternalCb {
    private static final String REMOTE_EXCEPTION_MESSAGE = "handleOnError - can't forward onError(), RemoteException occurred!, ";
    /**
     * State values are also compared by order: setProcessorParameter rejects state <
     * STATE_INITIALIZED, so INITIALIZED and PROCESS must stay above IDLE, and ERROR is tested
     * before that comparison.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PROCESS = 3;
    private static final int STATE_ERROR = 4;
    /**
     * The preview reader holds at most three buffers, and its listener uses acquireLatestImage, so
     * older queued frames are dropped rather than processed.
     */
    private static final int MAX_IMAGES_PREVIEW_READER = 3;

    private final IBinder mClientBinder;
    private final Context mContext;
    private final Handler mInterfaceHandler;
    private final ProcessorConfig mConfig;
    /**
     * Cleared by deInitialize, so later client notifications that check for null are skipped.
     */
    private ICameraServiceCallback mClientCallback;
    private static String TAG = CameraSDKClient.class.getSimpleName();

    private int mClientId;
    private int mState = STATE_IDLE;
    private ImageReader mPreviewImageReader;
    private ImageReader mPictureImageReader;
    private BaseProcessorImpl mProcessorImpl;
    private HandlerThread mPreviewHandlerThread;
    private Handler mPreviewHandler;

    /**
     * Created in initialize and set to null once released; acquireDVFSLock logs and skips any
     * manager that is null.
     */
    private SemDvfsManager mDvfsCoreManager;
    private SemDvfsManager mDvfsFreqManager;
    private SemDvfsManager mDvfsManagerForCstate;

    private final CameraManager mCameraManager;

    public CameraSDKClient(int clientId, IBinder clientBinder, Context context, Handler Handler,
                           ProcessorConfig config, ICameraServiceCallback cb, CameraManager cameraManager) {
        mClientBinder = clientBinder;
        mContext = context;
        mConfig = config;
        mClientId = clientId;
        mInterfaceHandler = Handler;
        mClientCallback = cb;
        mCameraManager = cameraManager;

        // The processor implementation is chosen once per client from the config's processor id,
        // and almost every later call delegates to it.
        mProcessorImpl = ProcessorImplFactory.getProcessorImpl(config.getProcessorId());
        setState(STATE_IDLE);
    }

    /**
     * Unlike the preview listener, a failed or null picture frame is reported through
     * handleOnError with code 2, moving the client to ERROR.
     */
    private class PictureImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = null;
            try {
                image = imageReader.acquireNextImage();
            } catch (IllegalStateException e) {
                Log.e(TAG, "picture onImageAvailable - acquireNextImage is failed, " + e);
                handleOnError(2, "acquireNextImage is failed");
                return;
            }

            // calls handleOnError be in case of image availability failure.
            if (image == null) {
                Log.e(TAG, "picture onImageAvailable - next image is null");
                handleOnError(2, "next image is null");
                return;
            }

            Log.d(TAG, "picture onImageAvailable - timestamp " + image.getTimestamp());
            synchronized (this) {
                // processImage closes the image in its finally block, so the listener does not
                // close it here.
                processImage(image);
            }
        }
    }

    /**
     * Preview frame failures are only logged and the frame skipped; they never move the client to
     * ERROR.
     */
    private class PreviewImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = null;
            try {
                image = imageReader.acquireLatestImage();
            } catch (IllegalStateException e) {
                Log.w(TAG, "preview onImageAvailable - acquireLatestImage is failed, " + e);
                return;
            }

            // not calls handleOnError be in case of image availability failure.
            if (image == null) {
                Log.w(TAG, "preview onImageAvailable - latest image is null");
                return;
            }

            // Frames with a non-positive timestamp are discarded; closing returns the buffer to
            // the reader, whose pool holds only three images.
            if (image.getTimestamp() <= 0) {
                Log.w(TAG, String.format(Locale.UK, "preview onImageAvailable - timestamp(%d) is invalid", image.getTimestamp()));
                image.close();
                return;
            }

            synchronized (this) {
                // Only IDLE is rejected here, so frames are still analysed and rendered in
                // INITIALIZED, PROCESS and ERROR states.
                if (getState() == STATE_IDLE) {
                    Log.e(TAG, String.format(Locale.UK, "processPreviewAnalysis - called in invalid state(%d)", getState()));
                    handleOnError(3, String.format(Locale.UK, "processPreviewAnalysis is called in invalid state(%d)", getState()));
                    image.close();
                    return;
                }

                // Analysis runs before rendering on the same image, and the image is closed only
                // after both return.
                mProcessorImpl.processPreviewAnalysis(image);
                mProcessorImpl.processPreviewAndRender(image);
            }
            image.close();
        }
    }

    /**
     * Called from initialize; if getServicePreviewSurface runs earlier, mPreviewHandler is still
     * null and ImageReader delivers preview callbacks on the calling thread's looper instead.
     */
    private void initServicePreviewThread() {
        mPreviewHandlerThread = new HandlerThread("PreviewThread");
        mPreviewHandlerThread.start();
        mPreviewHandler = new Handler(mPreviewHandlerThread.getLooper());
    }

    /**
     * quitSafely lets messages already due finish, then the join waits at most 5000 ms; the fields
     * are cleared in finally whether or not the join completed.
     */
    private void releaseServicePreviewThread() {
        if (mPreviewHandlerThread != null) {
            mPreviewHandlerThread.quitSafely();
            try {
                mPreviewHandlerThread.join(5000L);
            } catch (InterruptedException e) {
                Log.e(TAG, "releaseServicePreviewThread fail, quit preview thread - " + e);
                // The interrupt flag is restored for the caller, and quit drops any pending
                // messages instead of waiting for them.
                Thread.currentThread().interrupt();
                mPreviewHandlerThread.quit();
            } finally {
                mPreviewHandlerThread = null;
                mPreviewHandler = null;
            }
        }
    }

    /**
     * Called on each successful initialize; since releaseDVFSLock nulls these managers, they exist
     * again only after a new initialize.
     */
    private void initializedDvfsManagers() {
        mDvfsCoreManager = SemDvfsManager.createInstance(mContext, "TEMP_CORE_NUM_MIN", 14);
        mDvfsFreqManager = SemDvfsManager.createInstance(mContext, "TEMP_CPU_FREQ_MIN", 12);
        mDvfsManagerForCstate = SemDvfsManager.createInstance(mContext, "com.samsung.android.camerasdkservice.core.CameraService", 23);
    }

    public IBinder getClientBinder() {
        return mClientBinder;
    }

    public ICameraServiceCallback getClientCallback() {
        return mClientCallback;
    }

    public int getState() {
        return mState;
    }

    private void setState(int state) {
        mState = state;
    }

    /**
     * Accepted only in IDLE; in ERROR the call is silently ignored because the error was already
     * reported, and any other state reports error 4.
     */
    public void initialize() {
        Log.d(TAG, "initialize " + mClientId);
        Log.d(TAG, String.format("initialize - previewSize %dx%d, pictureSize %dx%d", mConfig.getPreviewWidth(),
                mConfig.getPreviewHeight(), mConfig.getPictureWidth(), mConfig.getPictureHeight()));
        if (getState() == STATE_ERROR) {
            Log.e(TAG, "initialize - called in error state, ignore");
            return;
        } else if (getState() != STATE_IDLE) {
            Log.e(TAG, String.format(Locale.UK, "initialize - called in invalid state(%d)", getState()));
            handleOnError(4, String.format(Locale.UK, "initialize is called in invalid state(%d)", getState()));
            return;
        }

        // A failed processor initialize goes through handleOnError, leaving the client in ERROR
        // rather than IDLE, so a retry needs deInitialize first.
        if (!mProcessorImpl.initialize(mContext, mConfig, this)) {
            Log.e(TAG, "initialize - initializing of ProcessorImpl is failed");
            handleOnError(4, "initializing of ProcessorImpl is failed");
            return;
        }

        // State changes before the thread and DVFS managers exist; a RemoteException from
        // onInitialized is only logged and the client stays INITIALIZED.
        setState(STATE_INITIALIZED);

        initServicePreviewThread();

        initializedDvfsManagers();

        try {
            if (mClientCallback != null) {
                mClientCallback.onInitialized(mClientId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "initialize - can't forward onInitialized(), RemoteException occurred!, " + e);
        }
    }

    /**
     * Synchronized on the client, the same monitor as processImage, so it cannot run in the middle
     * of a processImage call; returning early in IDLE makes repeated calls no-ops that notify the
     * client only once.
     */
    public synchronized void deInitialize() {
        Log.d(TAG, "deInitialize " + mClientId);
        if (getState() == STATE_IDLE) {
            return;
        }

        // Listeners are detached first so no new frames are dispatched while the preview thread
        // and processor are being torn down.
        if (mPreviewImageReader != null) {
            mPreviewImageReader.setOnImageAvailableListener(null, null);
        }

        if (mPictureImageReader != null) {
            mPictureImageReader.setOnImageAvailableListener(null, null);
        }
        releaseDVFSLock();
        releaseServicePreviewThread();
        mProcessorImpl.deInitialize();
        // Setting IDLE before closing the readers makes a late onProcessCompleted return early and
        // the preview listener reject frames.
        setState(STATE_IDLE);

        // Closing a reader invalidates its surface; the next getService*Surface call creates a
        // fresh reader and surface.
        if (mPreviewImageReader != null) {
            mPreviewImageReader.close();
            mPreviewImageReader = null;
        }

        if (mPictureImageReader != null) {
            mPictureImageReader.close();
            mPictureImageReader = null;
        }

        try {
            if (mClientCallback != null) {
                mClientCallback.onDeinitialized(mClientId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "deInitialize - can't forward onDeinitialized(), RemoteException occurred!, " + e);
        }

        mClientCallback = null;
    }

    /**
     * Accepted only in INITIALIZED; the CPU boost is taken for 3000 ms before the metadata check,
     * and a null-metadata error releases it again in handleOnError.
     */
    public void prepareProcess(CaptureResultConfig config, int orientation, boolean isYuvSingleCapture) {
        Log.d(TAG, "prepareProcess");
        if (getState() == STATE_ERROR) {
            Log.e(TAG, "prepareProcess - called in error state, ignore");
            return;
        } else if (getState() != STATE_INITIALIZED) {
            Log.e(TAG, String.format(Locale.UK, "prepareProcess - called in invalid state(%d)", getState()));
            handleOnError(3, String.format(Locale.UK, "prepareProcess is called in invalid state(%d)", getState()));
            return;
        }

        acquireDVFSLock(true, 3000); // 3000 msec = 3sec

        if (config.getMetadataNative() == null) {
            handleOnError(3, String.format(Locale.UK, "CaptureResult is null ", getState()));
            return;
        }

        // Native metadata and sequence id are wrapped in a CaptureResult, together with the
        // orientation and single-capture flag, for the processor.
        mProcessorImpl.prepareImageCapture(new CaptureResult(config.getMetadataNative(), config.getSequenceId()), orientation,
                isYuvSingleCapture);

        // The client stays in PROCESS until onProcessCompleted or an error, which is what
        // processImage and prepareCaptureResult require.
        setState(STATE_PROCESS);
    }

    /**
     * Accepted only in PROCESS; the index is forwarded unchanged, and a false result from the
     * processor becomes error 3 and moves the client to ERROR.
     */
    public void prepareCaptureResult(int index, CaptureResultConfig config) {
        Log.d(TAG, "prepareImageCaptureResult");
        if (getState() == STATE_ERROR) {
            Log.e(TAG, "prepareImageCaptureResult - called in error state, ignore");
            return;
        } else if (getState() != STATE_PROCESS) {
            Log.e(TAG, String.format(Locale.UK, "prepareImageCaptureResult - called in invalid state(%d)", getState()));
            handleOnError(3, String.format(Locale.UK, "prepareImageCaptureResult is called in invalid state(%d)", getState()));
            return;
        }

        if (!mProcessorImpl.prepareCaptureResult(index, new TotalCaptureResult(config.getMetadataNative(), config.getSequenceId()))) {
            Log.e(TAG, "prepareImageCaptureResult - prepareImageCaptureResult of ProcessorImpl is failed");
            handleOnError(3, "prepareImageCaptureResult of ProcessorImpl is failed");
        }
    }

    /**
     * Requires INITIALIZED, so preview results are refused with error 3 while a capture is in
     * PROCESS.
     */
    public void preparePreviewCaptureResult(CaptureResultConfig config) {
        Log.d(TAG, "preparePreviewCaptureResult");
        if (getState() == STATE_ERROR) {
            Log.e(TAG, "prepareImageCaptureResult - called in error state, ignore");
            return;
        } else if (getState() != STATE_INITIALIZED) {
            Log.e(TAG, String.format(Locale.UK, "prepareImageCaptureResult - called in invalid state(%d)", getState()));
            handleOnError(3, String.format(Locale.UK, "prepareImageCaptureResult is called in invalid state(%d)", getState()));
            return;
        }

        if (!mProcessorImpl.preparePreviewCaptureResult(new TotalCaptureResult(config.getMetadataNative(), config.getSequenceId()))) {
            Log.e(TAG, "prepareImageCaptureResult - prepareImageCaptureResult of ProcessorImpl is failed");
            handleOnError(3, "prepareImageCaptureResult of ProcessorImpl is failed");
        }
    }

    /**
     * Analytics logging is refused only in ERROR; it works in any other state, including IDLE.
     */
    public void SALogCapture(String mode, int feature, String extraInfo) {
        if (getState() == STATE_ERROR) {
            Log.e(TAG, "SALogCapture - called in error state, ignore");
            return;
        }

        SALoggingUtil.insertLog(mode, extraInfo, feature, "ev", mContext);
    }

    /**
     * The finally block closes the image on every path, including early returns and exceptions, so
     * the caller gives up ownership of the image on entry.
     */
    public synchronized void processImage(Image image) {
        Log.d(TAG, "processImage");
        try {
            if (getState() == STATE_ERROR) {
                Log.e(TAG, "processImage - called in error state, ignore");
                return;
            } else if (getState() != STATE_PROCESS) {
                Log.e(TAG, String.format(Locale.UK, "processImage - called in invalid state(%d)", getState()));
                handleOnError(3, String.format(Locale.UK, "processImage is called in invalid state(%d)", getState()));
                return;
            }

            // A false result from the processor is reported as error 2, which leaves the client in
            // ERROR instead of waiting for onProcessCompleted.
            if (!mProcessorImpl.processImage(image)) {
                Log.e(TAG, "processImage - prepareImage of ProcessorImpl is failed");
                handleOnError(2, "processImage of ProcessorImpl is failed");
            }
        } finally {
            image.close();
        }
    }

    /**
     * Because ERROR is tested first, the `< STATE_INITIALIZED` test admits exactly INITIALIZED and
     * PROCESS.
     */
    public void setProcessorParameter(ProcessParameters processParameters) {
        Log.d(TAG, "setProcessorParameter " + processParameters.getName());
        if (getState() == STATE_ERROR) {
            Log.e(TAG, "setProcessorParameter - called in error state, ignore");
            return;
        } else if (getState() < STATE_INITIALIZED) {
            Log.e(TAG, String.format(Locale.UK, "setProcessorParameter - called in invalid state(%d)", getState()));
            handleOnError(3, String.format(Locale.UK, "setProcessorParameter is called in invalid state(%d)", getState()));
            return;
        }

        mProcessorImpl.setProcessorParameter(processParameters);
    }

    /**
     * Returns null when the config needs no preview reader; otherwise the reader is created once,
     * lazily, and the same surface is returned until deInitialize closes it.
     */
    public Surface getServicePreviewSurface() {
        Log.d(TAG, "getServicePreviewSurface");
        if (!mConfig.isPreviewReaderRequired()) {
            return null;
        }

        if (mPreviewImageReader == null) {
            mPreviewImageReader = ImageReader.newInstance(mConfig.getPreviewWidth(), mConfig.getPreviewHeight(), ImageFormat.YUV_420_888, MAX_IMAGES_PREVIEW_READER);
            mPreviewImageReader.setOnImageAvailableListener(new PreviewImageAvailableListener(), mPreviewHandler);
        }

        return mPreviewImageReader.getSurface();
    }

    /**
     * The picture reader's buffer count comes from the config's maximum picture count, and its
     * frames are delivered on the interface handler.
     */
    public Surface getServicePictureSurface() {
        Log.d(TAG, "getServicePictureSurface");
        if (mPictureImageReader == null) {
            mPictureImageReader = ImageReader.newInstance(mConfig.getPictureWidth(), mConfig.getPictureHeight(), ImageFormat.YUV_420_888,
                    mConfig.getMaxPictureCount());
            mPictureImageReader.setOnImageAvailableListener(new PictureImageAvailableListener(), mInterfaceHandler);
        }

        return mPictureImageReader.getSurface();
    }

    /**
     * Engine enable and disable are delegated with no state check; engine must be non-null because
     * its id and type are read for the log.
     */
    public void enableEngine(SEngine engine) {
        Log.d(TAG,"enableEngine" + engine.getEngineId() + ":" + engine.getEngineType());
        mProcessorImpl.enableEngine(engine);
    }

    public void disableEngine(SEngine engine) {
        mProcessorImpl.disableEngine(engine);
    }

    /**
     * Returns early in IDLE; otherwise the buffer is rewound to read from position 0 and copied
     * into shared memory sized to imageBuffer.capacity().
     */
    @Override
    public void onProcessCompleted(ImageBuffer imageBuffer) {
        if(getState() == STATE_IDLE) {
            return;
        }
        Log.i(TAG, "onDataReceived: ");
        ByteBuffer byteBuffer = imageBuffer.rentByteBuffer();
        byteBuffer.rewind();
        SharedMemoryInfo sharedMemoryInfo = new SharedMemoryInfo(imageBuffer.capacity());
        try {
            sharedMemoryInfo.getSharedMemoryMap().put(byteBuffer);
            mClientCallback.onProcessCompleted(mClientId, sharedMemoryInfo);
        } catch (RemoteException e) {
            Log.e(TAG, "onProcessCompleted(): RemoteException occurred!" + e);
        } finally {
            // The finally block always returns the rented buffer, drops the DVFS locks and sets
            // INITIALIZED, even when the client callback threw or the state was ERROR, so the next
            // prepareProcess is accepted.
            sharedMemoryInfo.close();
            imageBuffer.returnByteBuffer(byteBuffer);
            releaseDVFSLock();
            setState(STATE_INITIALIZED);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        handleOnError(errorCode, message);
    }

    /**
     * Palm results are sent with engine id 0 and the Rect as the "data" parcelable; nothing is
     * sent after deInitialize clears the callback.
     */
    @Override
    public void onPalmDetected(Rect palm) {
        try {
            if (mClientCallback != null) {
                Bundle engineResult = new Bundle();
                engineResult.putInt("engineId", 0);
                engineResult.putParcelable("data", palm);
                mClientCallback.onEngineResult(mClientId, engineResult);
            }
        } catch (RemoteException e) {
            Log.e(TAG, REMOTE_EXCEPTION_MESSAGE + e);
        }
    }

    /**
     * Segmentation results use engine id 1; with null data the Bundle still goes out, carrying a
     * null "data" entry.
     */
    @Override
    public void onHumanSegmentation(byte[] data) {
        SharedMemory sharedMemory = null;

        try {
            if (mClientCallback != null) {
                Bundle engineResult = new Bundle();
                engineResult.putInt("engineId", 1);

                if (data != null) {
                    // The byte array is copied into a shared-memory region of the same length; the
                    // region is closed in finally once onEngineResult has returned.
                    sharedMemory = SharedMemory.create("Segmentation", data.length);

                    final ByteBuffer buffer = sharedMemory.mapReadWrite();
                    buffer.put(data);
                }
                engineResult.putParcelable("data", sharedMemory);
                mClientCallback.onEngineResult(mClientId, engineResult);
            }
        } catch (RemoteException e) {
            Log.e(TAG, REMOTE_EXCEPTION_MESSAGE + e);
        } catch (ErrnoException e) {
            e.printStackTrace();
        } finally {
            if (sharedMemory != null) {
                sharedMemory.close();
            }
        }
    }

    /**
     * Only the first error is forwarded: once in ERROR, later calls return here, and only
     * deInitialize leaves that state.
     */
    private void handleOnError(int error, String message) {
        Log.e(TAG, String.format(Locale.UK, "handleOnError - errorCode %d, msg %s", error, message));
        if (getState() == STATE_ERROR) {
            // we don't want to notify the error for multiple times to services.
            return;
        }

        // DVFS locks are dropped before entering ERROR so no boost is kept while the client waits
        // to be torn down.
        releaseDVFSLock();

        setState(STATE_ERROR);

        try {
            if (mClientCallback != null) {
                mClientCallback.onError(mClientId, error, message);
            }
        } catch (RemoteException e) {
            Log.e(TAG, REMOTE_EXCEPTION_MESSAGE + e);
        }
    }

    /**
     * Each manager is set to the first entry of its supported table and acquired for `millisecond`
     * ms; setSSRM selects the SSRM frequency table, and prepareProcess passes true with 3000.
     */
    private void acquireDVFSLock(boolean setSSRM, int millisecond) {
        int[] supportedCPUCoreTable;
        int[] supportedCPUFreqTable;

        if (mDvfsCoreManager != null) {
            supportedCPUCoreTable = mDvfsCoreManager.getSupportedFrequency();
            if (supportedCPUCoreTable == null) {
                Log.e(TAG, "acquireDVFSLock - supportedCPUCoreTable is null");
            } else {
                Log.d(TAG, String.format(Locale.UK, "acquireDVFSLock - DvfsCoreManager setDvfsValue %d and aquire %dms", supportedCPUCoreTable[0], millisecond));
                mDvfsCoreManager.setDvfsValue(supportedCPUCoreTable[0]);
                // The Dvfs lock is set for a certain period of time.
                mDvfsCoreManager.acquire(millisecond);
            }
        } else {
            Log.e(TAG, "acquireDVFSLock - DvfsCoreManager is null");
        }

        if (mDvfsFreqManager != null) {
            if (setSSRM) {
                supportedCPUFreqTable = mDvfsFreqManager.getSupportedFrequencyForSsrm();
            } else {
                supportedCPUFreqTable = mDvfsFreqManager.getSupportedFrequency();
            }
            if (supportedCPUFreqTable == null) {
                Log.w(TAG, "acquireDVFSLock - supportedCPUFreqTable is null");
            } else {
                mDvfsFreqManager.setDvfsValue(supportedCPUFreqTable[0]);
                mDvfsFreqManager.acquire(millisecond);
            }
        } else {
            Log.e(TAG, "acquireDVFSLock - DvfsFreqManager is null");
        }

        // start of the C-state lock
        if (mDvfsManagerForCstate != null) {
            // The C-state manager is only acquired for the same duration, without any DVFS value
            // being set.
            mDvfsManagerForCstate.acquire(millisecond);
        }
    }

    /**
     * Each manager is released and then set to null, so a second call does nothing and later
     * acquireDVFSLock calls skip them.
     */
    private void releaseDVFSLock() {
        Log.d(TAG, "releaseDVFSLock");
        if (mDvfsFreqManager != null) {
            mDvfsFreqManager.release();
            mDvfsFreqManager = null;
        }
        if (mDvfsCoreManager != null) {
            mDvfsCoreManager.release();
            mDvfsCoreManager = null;
        }

        // end of the C-state lock
        if (mDvfsManagerForCstate != null) {
            mDvfsManagerForCstate.release();
            mDvfsManagerForCstate = null;
        }
    }
}
