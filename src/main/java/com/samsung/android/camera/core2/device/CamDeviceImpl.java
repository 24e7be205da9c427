/*
 * Wraps an Android camera2 CameraDevice. The device arrives through this class's own state
 * callback. From a SessionConfig it builds a capture session: output surfaces, an optional
 * deferred preview output, preview, picture, depth and thumbnail ImageReaders, and ARCore surfaces
 * when shared. It then runs preview and record repeating bursts sized by per-target request
 * counts. Picture, trigger and settings calls are handed to the current CamDeviceRepeatingState
 * object, and the state classes read this object back through the package-private getters. Most
 * public operations serialize on mInterfaceLock. Callback tables keyed by session or ImageReader
 * are concurrent maps used from handler threads owned by CamDeviceHandlerManager. The expected
 * order is: onOpened publishes the device, createCaptureSession, onConfigured publishes the
 * session, callbacks are set, repeating starts, and close tears it all down.
 */
package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.CamDeviceRequestOptions.PictureRequestType;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.device.CamDeviceUtils.PictureData;
import com.samsung.android.camera.core2.device.CamDeviceUtils.PictureRequestInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.BlockingImageReader;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.MemoryUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

/*package*/ class CamDeviceImpl extends CamDevice {
    /**
     * Log tag with the camera id appended. Camera id "2" gives "CamDeviceImpl-2", so log lines
     * from several open devices can be told apart.
     */
    private final CLog.Tag TAG;
    private static final boolean DEBUG = false;

    /**
     * Read only in onOpened, where the package name decides whether an extra info parameter is
     * sent to the device.
     */
    private final Context mContext;
    private final CamCapability mCamCapability;
    /**
     * Camera id taken from the capability. It is paired with a null physical id set to find the
     * default builder for session parameters, and it is the key passed to SemCaptureRequest
     * get/set when request lists are built with temporary parameters.
     */
    private final String mId;
    /**
     * May be null. When present, onOpened sends a device-switching parameter carrying the pair
     * (last id, this id).
     */
    private final String mLastId;
    /**
     * Every device lifecycle event (opened, closed, disconnected, error) goes to the caller
     * through this forwarder, built in the constructor with the resolved handler.
     */
    private final StateCallback mStateCallback;
    /**
     * Single instance handed out by getCameraDeviceStateCallback. Its onOpened is the only place
     * in this class that assigns mCameraDevice, so nothing that needs the device can run before
     * the open completes.
     */
    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDeviceStateCallbacks();

    // ArCore field
    private final Session mSharedSession;
    private final SharedCamera mSharedCamera;
    /**
     * True only when both the ARCore session and shared camera were given. Many operations then
     * throw UNSUPPORTED_OPERATION. Session creation adds ARCore surfaces and wraps the session
     * callback, and preview can hand its capture callback to the shared camera.
     */
    private final boolean mIsSupportArCore;

    /**
     * mCamDeviceHandlerManager should not be null until it is closed.
     */
    private final CamDeviceHandlerManager mCamDeviceHandlerManager;
    /** mCameraDevice is set when the camera device is opened. */
    private CameraDevice mCameraDevice;
    /** mCaptureSession is set when the session created through createCaptureSession is configured */
    private CameraCaptureSession mCaptureSession;
    /**
     * Set once by close and never cleared. A second close becomes a no-op, and onConfigured
     * ignores a session that finishes configuring after the device was closed.
     */
    private boolean mIsClosed;

    /** The table to manage the callback of SessionStateCallback of every CameraCaptureSession. */
    private final Map<CameraCaptureSession, SessionStateCallback> mSessionStateCbMappingTable = new HashMap<>();
    /** The table to manage the callback of PreviewCallback of every ImageReader. */
    private final Map<ImageReader, PreviewCallback> mPreviewCbMappingTable = new ConcurrentHashMap<>();
    /** The table to manage the callback of PreviewDepthCallback of every ImageReader. */
    private final Map<ImageReader, PreviewDepthCallback> mPreviewDepthCbMappingTable = new ConcurrentHashMap<>();
    /** The table to manage the callback of PictureCallback of every CameraCaptureSession. */
    private final Map<CameraCaptureSession, PictureCallback> mPictureCbMappingTable = new ConcurrentHashMap<>();
    /** The table to manage the callback of MultiPictureCallback of every CameraCaptureSession. */
    private final Map<CameraCaptureSession, MultiPictureCallback> mMultiPictureCbMappingTable = new ConcurrentHashMap<>();
    /** The table to manage the callback of ThumbnailCallback of CameraCaptureSession. */
    private final Map<CameraCaptureSession, ThumbnailCallback> mThumbnailCbMappingTable = new ConcurrentHashMap<>();
    /** The table to manage the callback of BurstPictureCallback of every CameraCaptureSession. */
    private final Map<CameraCaptureSession, BurstPictureCallback> mBurstPictureCbMappingTable = new ConcurrentHashMap<>();
    /** The table to manage the callback of PictureDepthCallback of every CameraCaptureSession. */
    private final Map<CameraCaptureSession, PictureDepthCallback> mPictureDepthCbMappingTable = new ConcurrentHashMap<>();

    /** Picture ImageReaders per request type, prepared in createCaptureSession */
    private final Map<PictureRequestType, BlockingImageReader> mPicImageReaderMap = new ConcurrentHashMap<>();
    /**
     * Maps each picture CaptureRequest to its PictureRequestInfo. Nothing in this class writes it;
     * the state and callback classes reach it through getPictureRequestInfoMappingTable.
     */
    private final Map<CaptureRequest, PictureRequestInfo> mPictureRequestInfoMappingTable = new ConcurrentHashMap<>();
    /** Picture data keyed by timestamp. */
    private final ConcurrentNavigableMap<Long, PictureData> mTimestampToPictureDataMappingTable = new ConcurrentSkipListMap<>();

    /**
     * Five state objects are created once, each bound to this device. Switching state only changes
     * which instance mRepeatingState points at; no new state objects are made later.
     */
    private final CamDeviceRepeatingState mRepeatingStopped = new CamDeviceRepeatingStateStopped(this);
    private final CamDeviceRepeatingState mRepeatingPreview = new CamDeviceRepeatingStatePreview(this);
    private final CamDeviceRepeatingState mRepeatingPicture = new CamDeviceRepeatingStatePicture(this);
    private final CamDeviceRepeatingState mRepeatingRecord = new CamDeviceRepeatingStateRecord(this);
    private final CamDeviceRepeatingState mRepeatingBurstPicRecord = new CamDeviceRepeatingStateBurstPicRecord(this);
    /**
     * Guards the device, session, readers, surfaces, builder maps, request counts and repeating
     * state. It also guards mSessionStateCbMappingTable, a plain HashMap touched only while this
     * lock is held. Monitors are reentrant, so restart methods that hold it may call start methods
     * that take it again.
     */
    private final Object mInterfaceLock = new Object();
    /**
     * Guarded by its own monitor rather than mInterfaceLock. Each successful start adds its
     * capture callback. Clearing first disables forwarding on every entry, so late results from a
     * stopped or replaced request no longer reach the caller's state callbacks.
     */
    private final List<CamDeviceCaptureCallback> mCamDeviceCaptureCallbackList = new ArrayList<>();

    // Builder maps per request type, keyed by camera id and physical camera id set
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPreviewRequestBuilderMap;
    /**
     * Replaced from sessionConfig.builderConfig on every session creation. This class only hands
     * it to the state classes through getPictureRequestBuilderMap and never reads it itself.
     */
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mPictureRequestBuilderMap;
    /**
     * Builders for record targets. In a high-speed session the record start also uses this map for
     * its preview, preview-callback and extra targets, and createRecordCaptureRequestList uses it
     * for every target.
     */
    private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mRecordRequestBuilderMap;

    /**
     * Null when the session was built with a deferred preview output, until addMainPreviewSurface
     * succeeds. While it is null, preview and record starts skip the main preview target and only
     * log a warning.
     */
    private Surface mMainPreviewSurface;
    /**
     * Set from the record surface config at session creation, or null when there is none. It must
     * be non-null only when a start asks for a record count above zero.
     */
    private Surface mRecordSurface;
    /**
     * Reset to null at the start of every session creation and set only when the extra surface
     * config carries a surface.
     */
    private Surface mExtraSurface;
    /** Used when the main preview surface is added later through addMainPreviewSurface */
    private OutputConfiguration mDeferredPreviewOutputConfiguration;

    /**
     * Recreated on every session creation with room for 3 images. Its preview callback entry is
     * removed when it is cleared, so a new session needs setMainPreviewCallback again.
     */
    private ImageReader mMainPreviewImageReader;
    /**
     * Same lifecycle as the main preview reader, with its own handler type and callback type 1.
     */
    private ImageReader mSubPreviewImageReader;
    /**
     * Created only for regular sessions whose depth config holds a valid preview depth entry. It
     * is always closed and rebuilt, never reused.
     */
    private ImageReader mPreviewDepthImageReader;
    /**
     * Kept across sessions when CamDeviceUtils.checkBlockingImageReader accepts it for the new
     * size and format. It is closed when the new config is invalid or the session is high speed.
     */
    private BlockingImageReader mPictureDepthImageReader;
    /**
     * Same reuse rule as the picture depth reader, created from sessionConfig.thumbnailCbConfig in
     * regular sessions.
     */
    private BlockingImageReader mThumbnailImageReader;

    /**
     * Starts in the stopped state and changes only through setRepeatingState, which takes
     * mInterfaceLock.
     */
    private CamDeviceRepeatingState mRepeatingState = mRepeatingStopped;

    /** save the latest StateCallback to use in restartRepeating() */
    private PreviewStateCallback mLatestPreviewStateCallback;
    /** save the latest StateCallback to use in restartRepeating() */
    private RecordStateCallback mLatestRecordStateCallback;
    /** save the latest SessionStateCallback to notify it on close() */
    private SessionStateCallback mLatestSessionStateCallback;

    /**
     * Defaults to regular. It is updated only after mCameraDevice.createCaptureSession returns
     * without throwing. The preview start methods read it to refuse a start that doesn't match the
     * session kind.
     */
    private int mSessionMode = SessionConfiguration.SESSION_REGULAR;

    /**
     * Counts from the last regular preview or record start. The restart methods rebuild requests
     * from them, and the request-list builders shrink each to 0 or 1.
     */
    private int mMainPreviewCbRequestCnt;
    /**
     * The CHS fields hold counts from the last high-speed start. createPreviewCaptureRequestList
     * and createRecordCaptureRequestList use them unchanged when high speed is enabled.
     */
    private int mMainCHSPreviewCbRequestCnt;
    private int mRecordRequestCnt;
    private int mCHSRecordRequestCnt;
    private int mMainPreviewRequestCnt;
    private int mMainCHSPreviewRequestCnt;
    private int mSubPreviewCbRequestCnt;
    private int mSubCHSPreviewCbRequestCnt;
    /**
     * Only regular preview starts set this, and only the regular branch of
     * restartPreviewRepeatingInternal replays it. The high-speed path ignores depth entirely.
     */
    private int mPreviewDepthRequestCnt;
    /**
     * Replayed by restartPreviewRepeatingInternal. A non-zero value is accepted only on an ARCore
     * device; otherwise startPreviewRepeatingInternal throws INVALID_OPERATION.
     */
    private int mArCoreRequestCnt;
    private int mExtraRequestCnt;
    private int mCHSExtraRequestCnt;

    /**
     * Starts at count 0, so await on it returns at once. setCamDeviceReadyLatchEnable arms a fresh
     * latch of 1, and each onReady from a session counts it down.
     */
    private CountDownLatch mCamDeviceReadyLatch = new CountDownLatch(0);

    /** Modify me with setCaptureState*/
    private volatile int mCaptureState = 0;

    /**
     * Written and read only through the package-private setter and getter near the end of the
     * class, with no locking.
     */
    private long mLatestPreviewTimestamp;
    /**
     * Counter handed to each new CamDeviceCaptureRequestGroup. The first group gets 0, the next 1,
     * and so on.
     */
    private long mRequestBuildNumber;

    /**
     * Filled once by the static initializer below. When a lookup fails the handle stays null, and
     * createOutputConfiguration falls back to a constructor without the config type.
     */
    private static Constructor<?> CONSTRUCTOR_OUTPUT_CONFIGURATION;
    private static Constructor<?> CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION;
    static {
        try {
            // Both lookups share one try block. If the first throws NoSuchMethodException the
            // second is never attempted, so both handles stay null.
            CONSTRUCTOR_OUTPUT_CONFIGURATION
                    = OutputConfiguration.class.getConstructor(int.class, Surface.class, int.class, int.class);
            CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION
                    = OutputConfiguration.class.getConstructor(Size.class, Class.class, int.class);
        } catch (NoSuchMethodException e) {
            // The failure is only logged. Class loading goes on, and the null handles choose the
            // fallback paths.
            CLog.e(new CLog.Tag(CamDeviceImpl.class.getSimpleName()), "METHOD invoke is failed : " + e);
        }
    }

    // Constructor
    /*package*/ CamDeviceImpl(@NonNull CamDeviceConfig camDeviceConfig) throws CamDeviceException {
        // Config-based entry point. It passes null for the ARCore session and shared camera, so
        // such a device never has ARCore support.
        this(camDeviceConfig.getContext(),
                null,
                null,
                camDeviceConfig.getStateCallback(),
                camDeviceConfig.getCamCapability(),
                camDeviceConfig.getHandler(),
                camDeviceConfig.getLastCameraId());
    }

    /*package*/ CamDeviceImpl(@NonNull Context context,
                              Session sharedSession,
                              SharedCamera sharedCamera,
                              @NonNull StateCallback callback,
                              @NonNull CamCapability camCapability,
                              @Nullable Handler handler) throws CamDeviceException {
        // Same as the full constructor with no last camera id, so onOpened sends no
        // device-switching parameter.
        this(context, sharedSession, sharedCamera, callback, camCapability, handler, null);
    }

    /*package*/ CamDeviceImpl(@NonNull Context context,
                              Session sharedSession,
                              SharedCamera sharedCamera,
                              @NonNull StateCallback callback,
                              @NonNull CamCapability camCapability,
                              @Nullable Handler handler,
                              @Nullable String lastCameraId) throws CamDeviceException {
        TAG = new CLog.Tag(CamDeviceImpl.class.getSimpleName() + "-" + camCapability.getCameraId());
        try {
            // Argument failures surface as CamDeviceException ILLEGAL_ARGUMENT instead of
            // IllegalArgumentException.
            ConditionChecker.checkNotNull(context, "context");
            ConditionChecker.checkNotNull(callback, "callback");
            ConditionChecker.checkNotNull(camCapability, "camCapability");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }
        mContext = context;
        mCamCapability = camCapability;
        mId = camCapability.getCameraId();
        mLastId = lastCameraId;

        // If handler is null, try to use current thread's looper. If the current thread's looper is
        // null, try to use main looper.
        if (null == handler) {
            // Handler choice: an explicit handler wins, then the calling thread's looper, then the
            // main looper. Called with a null handler from a worker thread without a looper,
            // callbacks land on the main looper. It throws only if both loopers are missing.
            Looper looper = Looper.myLooper();
            if (null == looper) {
                looper = Looper.getMainLooper();
                if (null == looper) {
                    throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT,
                            "No handler given, and current thread has no looper!");
                }
            }
            handler = new Handler(looper);
        }
        // The caller's callback is reached only through this forwarder, built with the handler
        // resolved above.
        mStateCallback = CallbackForwarder.CamDeviceStateCallbackForwarder.newInstance(callback, handler);

        // Support ArCore user
        mSharedSession = sharedSession;
        mSharedCamera = sharedCamera;
        // Passing only one of the two ARCore objects is treated as a normal device, with no error.
        mIsSupportArCore = (mSharedSession != null && mSharedCamera != null);

        // The background thread starts here, before the device opens, so session executors and
        // capture callbacks have a handler. Only close stops it again.
        mCamDeviceHandlerManager = new CamDeviceHandlerManager(this);
        mCamDeviceHandlerManager.startBackgroundHandlerThread();
        CLog.i(TAG, "CamDeviceImpl is created : Id %s, LastId %s, IsSupportArCore %b",
                mId, mLastId, mIsSupportArCore);
    }

    /**
     * make getter to access value
     */
    /*package*/ PreviewStateCallback getLatestPreviewStateCallback() {
        return mLatestPreviewStateCallback;
    }

    /*package*/ RecordStateCallback getLatestRecordStateCallback() {
        return mLatestRecordStateCallback;
    }


    /*package*/ int getMainPreviewCbRequestCnt() {
        return mMainPreviewCbRequestCnt;
    }

    /*package*/ ImageReader getMainPreviewImageReader() {
        return mMainPreviewImageReader;
    }


    /*package*/ Map<Pair<String, Set<String>>, CaptureRequest.Builder> getPictureRequestBuilderMap() {
        return mPictureRequestBuilderMap;
    }

    /*package*/ Map<Pair<String, Set<String>>, CaptureRequest.Builder> getRecordRequestBuilderMap() {
        return mRecordRequestBuilderMap;
    }

    /*package*/ Map<ImageReader, PreviewCallback> getPreviewCbMappingTable() {
        return mPreviewCbMappingTable;
    }

    /*package*/ Map<ImageReader, PreviewDepthCallback> getPreviewDepthCbMappingTable() {
        return mPreviewDepthCbMappingTable;
    }

    /*package*/ int getMainPreviewRequestCnt() {
        return mMainPreviewRequestCnt;
    }

    /*package*/ Handler getSendPictureHandler() {
        return mCamDeviceHandlerManager.getSendPictureHandler();
    }

    /*package*/ Handler getSendShutterHandler() {
        return mCamDeviceHandlerManager.getSendShutterHandler();
    }

    /*package*/ CLog.Tag getTAG() {
        return TAG;
    }

    /*package*/ ConcurrentNavigableMap<Long, PictureData> getTimestampToPictureDataMappingTable() {
        return mTimestampToPictureDataMappingTable;
    }


    @Override
    public void addMainPreviewSurface(@NonNull Surface mainPreviewSurface) throws CamDeviceException, CamAccessException {
        // A null surface is rejected before the lock is taken.
        ConditionChecker.checkNotNull(mainPreviewSurface, "mainPreviewSurface");
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "addMainPreviewSurface - " + mainPreviewSurface);
            // Needs a configured session (mCaptureSession is set only in onConfigured) and a
            // deferred output. That output exists only when the session was created with a preview
            // size but no preview surface.
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mDeferredPreviewOutputConfiguration, CamDeviceException.Type.NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION);
            try {
                // Failures while attaching the surface to the deferred output come back as
                // INVALID_OPERATION.
                mDeferredPreviewOutputConfiguration.addSurface(mainPreviewSurface);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            try {
                // Finalizing tells the running session that the deferred output now has its
                // surface. It has to follow addSurface, since the configuration is incomplete
                // until then.
                mCaptureSession.finalizeOutputConfigurations(Collections.singletonList(mDeferredPreviewOutputConfiguration));
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            // The field is set only after both steps succeed. Later preview and record starts
            // therefore add the main preview target only once the surface is really part of the
            // session.
            mMainPreviewSurface = mainPreviewSurface;
        }
    }

    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        // ARCore devices are refused before the lock is taken.
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "applySettings isn't supported in ArCoreCamDevice");
        }
        int sequenceId;
        synchronized (mInterfaceLock) {
            // What is sent, and the returned sequence id, depend on the current repeating state
            // object.
            sequenceId = mRepeatingState.applySettings();
            CLog.i(TAG, "applySettings -  sequenceId " + sequenceId);
        }
        return sequenceId;
    }

    @Override
    public void close() {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "close - cameraDevice(%s)", Integer.toHexString(System.identityHashCode(mCameraDevice)));
            // Makes close idempotent. Only the first call tears anything down.
            if (mIsClosed) {
                CLog.i(TAG, "close - CamDevice is closed already");
                return ;
            }
            mIsClosed = true;
            // Only the state object changes here; no stop is sent to the session. Closing the
            // camera device below ends any repeating request.
            setRepeatingState(mRepeatingStopped);


            // Disables forwarding first, so results that arrive while the device shuts down don't
            // reach the caller's preview or record callbacks.
            clearCamDeviceCaptureCallbacks();

            SessionStateCallback oldSessionCallback = null;
            // Prefers the callback of the configured session and removes its mapping. The
            // session's later onClosed then finds nothing and does not post a second notification.
            if (null != mCaptureSession) {
                oldSessionCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            }
            if (null == oldSessionCallback) {
                // Fallback for a session still configuring. mLatestSessionStateCallback is
                // non-null only between issuing createCaptureSession and onConfigured or
                // onConfigureFailed.
                oldSessionCallback = mLatestSessionStateCallback;
            }
            if (null != oldSessionCallback) {
                SessionStateCallback postSessionCallback = oldSessionCallback;
                Handler postHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
                if (null != postHandler) {
                    // onDeviceClosed runs on the send-session handler, not on the caller's thread.
                    // A failed post is only logged.
                    if (!postHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onDeviceClosed)");
                        postSessionCallback.onDeviceClosed();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onDeviceClosed) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onDeviceClosed) fail - postHandler is null");
                }
            }

            // The device is null when it never finished opening, and then there is nothing to
            // close.
            Optional.ofNullable(mCameraDevice).ifPresent(CameraDevice::close);

            // Clearing the surfaces means any later start in this object fails its checks instead
            // of targeting stale surfaces.
            mMainPreviewSurface = null;
            mDeferredPreviewOutputConfiguration = null;
            mRecordSurface = null;
            mExtraSurface = null;

            // Readers are closed while the lock is still held, so other locked methods never see a
            // closed reader in these fields.
            clearPreviewImageReaders();
            clearPicImageReaders();
            clearDepthImageReaders();
            clearThumbnailImageReader();
        }
        // The callback and reader tables are concurrent maps, so they are cleared after the lock
        // is released.
        mPreviewCbMappingTable.clear();
        mPictureCbMappingTable.clear();
        mBurstPictureCbMappingTable.clear();
        mPreviewDepthCbMappingTable.clear();
        mPictureDepthCbMappingTable.clear();
        mThumbnailCbMappingTable.clear();
        mPicImageReaderMap.clear();

        // The image reader thread stops after every reader has been closed, and the background
        // thread stops last. After this the device object cannot be used again.
        mCamDeviceHandlerManager.stopImageReaderHandlerThread();
        mCamDeviceHandlerManager.stopBackgroundHandlerThread();
    }

    @Override
    public void closeCaptureSession() throws CamDeviceException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "closeCaptureSession");
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            // Marks the state as stopped and disables capture callback forwarding before closing,
            // so no result from the closing session reaches the caller.
            setRepeatingState(mRepeatingStopped);
            clearCamDeviceCaptureCallbacks();

            mCaptureSession.close();
        }
    }

    // CreateCaptureSession part
    private void createCaptureSessionInternal(SessionConfig sessionConfig, int sessionMode) throws CamDeviceException, CamAccessException {
        // This trace covers only the preparation. It ends just before the session call, which gets
        // its own async trace closed in onConfigured or onConfigureFailed.
        TraceWrapper.traceBegin("Prepare-CreateCaptureSession");
        sessionConfig.dump();

        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createCaptureSessionInternal E");

            // Stops repeating, tells the old session's callback it is disconnected, and empties
            // mOutputConfigurationList, so each session is built from scratch.
            prepareCreateCaptureSession();

            SessionConfig.SurfaceConfig surfaceConfig = sessionConfig.surfaceConfig;

            // A null surface here means either a deferred preview (a size is given) or no main
            // preview output at all.
            mMainPreviewSurface = surfaceConfig.getMainPreviewSurfaceConfig().getSurface();

            mExtraSurface = null;
            mDeferredPreviewOutputConfiguration = null;

            if (mMainPreviewSurface != null) {
                // Main preview output for a surface that already exists. Its physical id is
                // applied when it is added to the list below.
                OutputConfiguration outputConfig = createOutputConfiguration(mMainPreviewSurface, surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption());
                if (surfaceConfig.getExtraSurfaceConfig() != null && surfaceConfig.getExtraSurfaceConfig().getSurface() != null) {
                    mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                    CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);
                    // With sharing, the extra surface joins the main preview output itself.
                    // Sharing must be enabled on the OutputConfiguration before a second surface
                    // can be added.
                    if (Objects.equals(surfaceConfig.getExtraSurfaceConfig().getUseSharing(), true)) {
                        outputConfig.enableSurfaceSharing();
                        outputConfig.addSurface(mExtraSurface);
                    } else if (sessionMode == SessionConfiguration.SESSION_REGULAR) {
                        // Without sharing, a regular session gives the extra surface its own
                        // output with its own stream option and physical id.
                        mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(mExtraSurface,
                                surfaceConfig.getExtraSurfaceConfig().getStreamOption()), surfaceConfig.getExtraSurfaceConfig().getPhysicalId()),
                                surfaceConfig.getExtraSurfaceConfig().getPhysicalId()));
                    } else {
                        // A high-speed session without sharing gets no output for the extra
                        // surface. Only the error is logged.
                        CLog.e(TAG, "highSpeedCaptureSession only support SurfaceSharing");
                    }
                }
                // The main preview output goes into the list after any separate extra output.
                mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(outputConfig, surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()), surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
            } else {
                // Deferred preview only when a size is given. With neither a surface nor a size,
                // the session has no main preview output.
                if (surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize() != null) {
                    Class surfaceSource = surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSource();
                    // Deferred output built from size and source class. The source defaults to
                    // SurfaceHolder when the config names none.
                    mDeferredPreviewOutputConfiguration = setPhysicalCameraId(createOutputConfiguration(surfaceConfig.getMainPreviewSurfaceConfig().getSurfaceSize(),
                            Optional.ofNullable(surfaceSource).orElse(SurfaceHolder.class),
                            surfaceConfig.getMainPreviewSurfaceConfig().getStreamOption()), surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId());
                    if (surfaceConfig.getExtraSurfaceConfig() != null && surfaceConfig.getExtraSurfaceConfig().getSurface() != null) {
                        mExtraSurface = surfaceConfig.getExtraSurfaceConfig().getSurface();
                        CLog.i(TAG, "extraSurfaceConfig %s ", mExtraSurface);

                        if (Objects.equals(surfaceConfig.getExtraSurfaceConfig().getUseSharing(), true)) {
                            mDeferredPreviewOutputConfiguration.enableSurfaceSharing();
                            mDeferredPreviewOutputConfiguration.addSurface(mExtraSurface);
                        } else if (sessionMode == SessionConfiguration.SESSION_REGULAR) {
                            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(mExtraSurface,
                                    surfaceConfig.getExtraSurfaceConfig().getStreamOption()), surfaceConfig.getExtraSurfaceConfig().getPhysicalId()),
                                    surfaceConfig.getExtraSurfaceConfig().getPhysicalId()));
                        } else {
                            CLog.e(TAG, "highSpeedCaptureSession only support SurfaceSharing");
                        }
                    }
                    // The deferred output stays in mDeferredPreviewOutputConfiguration, so
                    // addMainPreviewSurface can attach the real surface after configuration.
                    mOutputConfigurationList.add(new Pair<>(mDeferredPreviewOutputConfiguration,
                            surfaceConfig.getMainPreviewSurfaceConfig().getPhysicalId()));
                }
            }

            // record surface
            if (surfaceConfig.getRecordSurfaceConfig() != null && surfaceConfig.getRecordSurfaceConfig().getSurface() != null) {
                // The record stream option comes from the config. When the capability's video
                // preview callback flag is true, bit 0x40 is ORed in, so an option of 0x1 becomes
                // 0x41.
                int streamOption = surfaceConfig.getRecordSurfaceConfig().getStreamOption();
                if (getCamCapability().getSamsungFeatureVideoPreviewCb()) {
                    streamOption |= 0x40;
                }
                // Record output with its physical id. Without a record surface config the field is
                // reset to null below.
                mRecordSurface = surfaceConfig.getRecordSurfaceConfig().getSurface();
                mOutputConfigurationList.add(new Pair<>(
                        setPhysicalCameraId(createOutputConfiguration(mRecordSurface, streamOption), surfaceConfig.getRecordSurfaceConfig().getPhysicalId()),
                                            surfaceConfig.getRecordSurfaceConfig().getPhysicalId() ));
            } else {
                mRecordSurface = null;
            }

            // Preview ImageReader
            preparePreviewImageReaders(sessionConfig.previewCbConfig);

            // Only regular sessions get picture, depth and thumbnail readers. A high-speed session
            // closes any kept from the previous session.
            if (sessionMode == SessionConfiguration.SESSION_REGULAR) {
                // Picture and Depth ImageReader
                preparePicImageReaders(sessionConfig);
                prepareDepthImageReaders(sessionConfig.depthCbConfig);
                //Thumbnail ImageReader
                prepareThumbnailImageReader(sessionConfig);
            } else {
                // Clearing here also drops readers that a later regular session could have reused,
                // so they would be created again.
                clearPicImageReaders();
                clearDepthImageReaders();
                clearThumbnailImageReader();
            }

            // create Builder Map
            mPreviewRequestBuilderMap = sessionConfig.builderConfig.getPreviewRequestBuilderMap();
            // All three builder maps are replaced from builderConfig, so builders from an earlier
            // session are never used with this one.
            mPictureRequestBuilderMap = sessionConfig.builderConfig.getPictureRequestBuilderMap();
            mRecordRequestBuilderMap = sessionConfig.builderConfig.getRecordRequestBuilderMap();

            // create SessionCallback
            CameraCaptureSession.StateCallback stateCallback = new CaptureSessionStateCallback(sessionConfig.callback);

            // ArCore operation
            if (sessionMode == SessionConfiguration.SESSION_REGULAR && mIsSupportArCore) {
                // add the Surfaces that ArCore needs
                for (Surface arCoreSurface : mSharedCamera.getArCoreSurfaces()) {
                    // Each ARCore surface gets its own output with config type 1 and a null
                    // physical id, with no physical camera set.
                    mOutputConfigurationList.add(new Pair<>(createOutputConfiguration(arCoreSurface, 1), null));
                }
                // ARCore wraps the session callback, so it sees the session events before the
                // inner CaptureSessionStateCallback does.
                stateCallback = mSharedCamera.createARSessionStateCallback(stateCallback, mCamDeviceHandlerManager.getBackgroundHandler());
            }

            // apply CameraParameter
            setCameraParameter(sessionConfig.cameraParameter);
            TraceWrapper.traceEnd();
            // finally createCaptureSession
            try {
                // By now the camera parameters from the config have been applied to the device,
                // before the session exists.
                TraceWrapper.asyncTraceBegin("CreateCaptureSession", 0);

                // Only the OutputConfiguration half of each pair goes to the session. The physical
                // id half stays in mOutputConfigurationList.
                List<OutputConfiguration> outputConfigurationList = new ArrayList<>();
                for (Pair<OutputConfiguration, String> outputConfig : mOutputConfigurationList) {
                    outputConfigurationList.add(outputConfig.first);
                }

                // The executor posts session callbacks to the background handler. If the manager
                // returns no handler, the runnable is not posted.
                SessionConfiguration config = new SessionConfiguration(sessionMode == SessionConfiguration.SESSION_REGULAR ?
                                                                       SessionConfiguration.SESSION_REGULAR : SessionConfiguration.SESSION_HIGH_SPEED,
                                                                       outputConfigurationList,
                                                                       r -> Optional.ofNullable(mCamDeviceHandlerManager.getBackgroundHandler()).ifPresent(handler -> handler.post(r)),
                                                                       stateCallback);

                // Session parameters come from the preview builder stored under (camera id, null
                // physical set). If none is found, the session is created without session
                // parameters.
                CaptureRequest.Builder requestBuilder = SemCaptureRequest.findBuilder(mPreviewRequestBuilderMap, new Pair<>(mId, null));
                Optional.ofNullable(requestBuilder).ifPresent(builder -> config.setSessionParameters(builder.build()));

                // Creation is asynchronous. mCaptureSession keeps pointing at the previous session
                // until onConfigured replaces it.
                mCameraDevice.createCaptureSession(config);

                // The mode is recorded only after the call returns without throwing, so a failed
                // creation leaves the previous mode in place.
                mSessionMode = sessionMode;
            } catch (CameraAccessException e) {
                // Access and security failures become CamAccessException. Anything else becomes
                // INVALID_OPERATION.
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Remembered so close can notify a session that is still configuring. onConfigured and
            // onConfigureFailed clear it again. It stays unset when creation threw.
            mLatestSessionStateCallback = sessionConfig.callback;

            CLog.i(TAG, "createCaptureSessionInternal X");
        }
    }

    @Override
    public void createCaptureSession(@NonNull SessionConfig sessionConfig) throws CamDeviceException, CamAccessException {
        try {
            // A missing config or config callback is reported as ILLEGAL_ARGUMENT before any state
            // is touched.
            ConditionChecker.checkNotNull(sessionConfig, "sessionConfig");
            ConditionChecker.checkNotNull(sessionConfig.callback, "sessionConfig.callback");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        createCaptureSessionInternal(sessionConfig, SessionConfiguration.SESSION_REGULAR);
    }

    /**
     * Returns the same OutputConfiguration so the physical id can be set inside an expression that
     * builds the output list.
     */
    private OutputConfiguration setPhysicalCameraId(OutputConfiguration outputConfiguration, String id) {
        outputConfiguration.setPhysicalCameraId(id);
        return outputConfiguration;
    }

    private void createMainPreviewImageReader(@NonNull SessionConfig.ImageCbConfig imagecbConfig) throws CamDeviceException {
        CLog.i(TAG, "createMainPreviewImageReader");
        // Main preview reader with room for 3 images. Size and format come from the callback
        // config.
        mMainPreviewImageReader = ImageReader.newInstance(imagecbConfig.getImageSize().getWidth(),
                imagecbConfig.getImageSize().getHeight(),
                imagecbConfig.getImageFormat(),
                3);

        // 0 : main preview
        mMainPreviewImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 0),
                mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.MAIN_PREVIEW));

        if (mIsSupportArCore) {
            // On an ARCore device the reader's surface is registered with the shared camera under
            // the config's physical id, or under this camera's id when none is given.
            mSharedCamera.setAppSurfaces(Optional.ofNullable(imagecbConfig.getPhysicalId()).orElse(mId), Arrays.asList(mMainPreviewImageReader.getSurface()));
        }
    }

    private void createSubPreviewImageReader(@NonNull SessionConfig.ImageCbConfig imageCbConfig) throws CamDeviceException {
        CLog.i(TAG, "createSubPreviewImageReader");
        // Sub preview reader with room for 3 images, delivered on its own handler type with
        // callback type 1.
        mSubPreviewImageReader = ImageReader.newInstance(imageCbConfig.getImageSize().getWidth(),
                imageCbConfig.getImageSize().getHeight(),
                imageCbConfig.getImageFormat(),
                3);

        // 1 : sub preview
        mSubPreviewImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 1),
                mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.SUB_PREVIEW));
    }

    private void createPicImageReader(PictureRequestType type, @NonNull SessionConfig.ImageCbConfig imageCbConfig, int cnt) throws CamDeviceException {
        // Reuses the reader already kept for this picture request type when possible.
        BlockingImageReader picImageReader = mPicImageReaderMap.get(type);

        // When CamDeviceUtils.checkBlockingImageReader accepts the existing reader for this size
        // and format, only its physical id is refreshed. Its buffers and listener survive the
        // session change.
        if (CamDeviceUtils.checkBlockingImageReader(picImageReader, imageCbConfig.getImageSize(), imageCbConfig.getImageFormat())) {
            CLog.i(TAG, "createPicImageReader - reuse(%s)", type);
            picImageReader.setPhysicalId(imageCbConfig.getPhysicalId());
        } else {
            // Otherwise the old reader of this type is closed and removed first, so each type has
            // at most one reader.
            clearPicImageReader(type);

            CLog.i(TAG, "createPicImageReader - create(%s, cnt:%d)", type, cnt);
            // cnt sets the reader's image capacity. The PicType comes from the request type.
            picImageReader = new BlockingImageReader(
                    ImageReader.newInstance(imageCbConfig.getImageSize().getWidth(),
                            imageCbConfig.getImageSize().getHeight(), imageCbConfig.getImageFormat(), cnt),
                            imageCbConfig.getPhysicalId(), type.getPicType());
            // Stored before the listener is set. The listener runs on the handler that matches the
            // request type.
            mPicImageReaderMap.put(type, picImageReader);
            // 0 : picture
            picImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this, picImageReader, 0),
                            mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.getImageReaderHandlerType(type)));
        }
    }

    private void createPreviewDepthImageReader(@NonNull SessionConfig.ImageCbConfig imageCbConfig) throws CamDeviceException {
        CLog.i(TAG, "createPreviewDepthImageReader");
        // Preview depth reader with room for 3 images, callback type 10 and its own handler.
        mPreviewDepthImageReader = ImageReader.newInstance(imageCbConfig.getImageSize().getWidth(),
                imageCbConfig.getImageSize().getHeight(),
                imageCbConfig.getImageFormat(),
                3);

        // 10 : preview depth
        mPreviewDepthImageReader.setOnImageAvailableListener(
                new CamDevicePrevTypeImgAvailableCallback(this, 10),
                mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.PREVIEW_DEPTH));
    }

    private void createPictureDepthImageReader(@NonNull SessionConfig.ImageCbConfig imageCbConfig) throws CamDeviceException {
        // Same reuse rule as picture readers: keep the reader when it is accepted for the new size
        // and format, otherwise close it and create a new one.
        if (CamDeviceUtils.checkBlockingImageReader(mPictureDepthImageReader, imageCbConfig.getImageSize(), imageCbConfig.getImageFormat())) {
            CLog.i(TAG, "createPictureDepthImageReader - reuse");
            mPictureDepthImageReader.setPhysicalId(imageCbConfig.getPhysicalId());
        } else {
            clearPictureDepthImageReader();

            CLog.i(TAG, "createPictureDepthImageReader - create");
            // Picture depth reader with room for 5 images and an undefined PicType.
            mPictureDepthImageReader = new BlockingImageReader(ImageReader.newInstance(imageCbConfig.getImageSize().getWidth(),
                                            imageCbConfig.getImageSize().getHeight(),
                                            imageCbConfig.getImageFormat(),
                                            5),
                                            imageCbConfig.getPhysicalId(), PictureDataInfo.PicType.UNDEFINED);

            // 2 : picture depth
            mPictureDepthImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this, mPictureDepthImageReader, 2),
                    mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.PICTURE_DEPTH));
        }
    }

    private void createThumbnailImageReader(@NonNull SessionConfig.ImageCbConfig imageCbConfig) throws CamDeviceException {
        // Thumbnail reader follows the same reuse rule, with room for 5 images and callback type
        // 1.
        if (CamDeviceUtils.checkBlockingImageReader(mThumbnailImageReader, imageCbConfig.getImageSize(), imageCbConfig.getImageFormat())) {
            CLog.i(TAG, "createThumbnailImageReader - reuse");
            mThumbnailImageReader.setPhysicalId(imageCbConfig.getPhysicalId());
        } else {
            clearThumbnailImageReader();

            CLog.i(TAG, "createThumbnailImageReader - create");
            mThumbnailImageReader = new BlockingImageReader(ImageReader.newInstance(imageCbConfig.getImageSize().getWidth(),
                                                           imageCbConfig.getImageSize().getHeight(),
                                                           imageCbConfig.getImageFormat(),
                                                           5),
                                                           imageCbConfig.getPhysicalId(), PictureDataInfo.PicType.UNDEFINED);

            // 1 : thumbnail
            mThumbnailImageReader.setOnImageAvailableListener(
                    new CamDevicePicTypeImgAvailableCallback(this, mThumbnailImageReader, 1),
                    mCamDeviceHandlerManager.getImageReaderHandler(ImageReaderHandlerType.THUMBNAIL));
        }
    }

    private void clearMainPreviewImageReader() {
        // The callback entry is removed first, so no callback stays keyed to a closed reader. The
        // reader is closed while holding its own monitor, so code that synchronizes on the same
        // reader never sees it half closed.
        if (null != mMainPreviewImageReader) {
            mPreviewCbMappingTable.remove(mMainPreviewImageReader);
            synchronized (mMainPreviewImageReader) {
                CLog.i(TAG, "clearMainPreviewImageReader");
                mMainPreviewImageReader.close();
                mMainPreviewImageReader = null;
            }
        }
    }

    private void clearSubPreviewImageReader() {
        // Same teardown as the main preview reader, for the sub preview reader.
        if (null != mSubPreviewImageReader) {
            mPreviewCbMappingTable.remove(mSubPreviewImageReader);
            synchronized (mSubPreviewImageReader) {
                CLog.i(TAG, "clearSubPreviewImageReader");
                mSubPreviewImageReader.close();
                mSubPreviewImageReader = null;
            }
        }
    }

    private void clearPicImageReader(PictureRequestType type) {
        // Does nothing when no reader exists for the type. Otherwise the reader is closed and then
        // removed from the map.
        Optional.ofNullable(mPicImageReaderMap.get(type)).ifPresent(imageReader -> {
            CLog.i(TAG, "clearPicImageReader %s", type);
            imageReader.close();
            mPicImageReaderMap.remove(type);
        });
    }

    private void clearPreviewDepthImageReader() {
        // Removes the preview depth callback entry before closing the reader under its own
        // monitor.
        if (null != mPreviewDepthImageReader) {
            mPreviewDepthCbMappingTable.remove(mPreviewDepthImageReader);
            synchronized (mPreviewDepthImageReader) {
                CLog.i(TAG, "clearPreviewDepthImageReader");
                mPreviewDepthImageReader.close();
                mPreviewDepthImageReader = null;
            }
        }
    }

    private void clearPictureDepthImageReader() {
        // No callback entry to remove here. Picture depth callbacks are keyed by session, not by
        // reader.
        if (null != mPictureDepthImageReader) {
            synchronized (mPictureDepthImageReader) {
                CLog.i(TAG, "clearPictureDepthImageReader");
                mPictureDepthImageReader.close();
                mPictureDepthImageReader = null;
            }
        }
    }

    private void clearThumbnailImageReader() {
        // Closes the thumbnail reader under its own monitor. Its callbacks are keyed by session.
        if (null != mThumbnailImageReader) {
            synchronized (mThumbnailImageReader) {
                CLog.i(TAG, "clearThumbnailImageReader");
                mThumbnailImageReader.close();
                mThumbnailImageReader = null;
            }
        }
    }

    @Override
    public void createHighSpeedCaptureSession(SessionConfig sessionConfig) throws CamDeviceException, CamAccessException {
        try {
            // Validates like createCaptureSession. ARCore devices are then refused, since
            // high-speed sessions don't support them.
            ConditionChecker.checkNotNull(sessionConfig, "sessionConfig");
            ConditionChecker.checkNotNull(sessionConfig.callback, "sessionConfig.callback");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "highSpeedCaptureSession isn't supported in ArCoreCamDevice");
        }

        createCaptureSessionInternal(sessionConfig, SessionConfiguration.SESSION_HIGH_SPEED);
    }

    private void clearPreviewImageReaders() {
        // Both preview readers are closed. A missing reader is skipped.
        clearMainPreviewImageReader();
        clearSubPreviewImageReader();
    }

    private void clearPicImageReaders() {
        // ConcurrentHashMap iterators are weakly consistent, so removing entries during this
        // forEach throws no ConcurrentModificationException.
        mPicImageReaderMap.keySet().forEach(this::clearPicImageReader);
    }

    private void clearDepthImageReaders() {
        // Closes both depth readers. The preview depth callback entry goes with its reader.
        clearPreviewDepthImageReader();
        clearPictureDepthImageReader();
    }

    private void prepareCreateCaptureSession() {
        // Any active repeating request is stopped first. A failure is logged and swallowed so the
        // new session can still be created.
        if (getRepeatingState().getId() != 0) {
            try {
                stopRepeating();
            } catch (Exception e) {
                CLog.e(TAG, "prepareCreateCaptureSession - stopRepeating is failed : " + e);
            }
        }

        // The old session's callback mapping is removed and onDisconnected is posted for it. When
        // that session's onClosed arrives later it finds no mapping and posts nothing more.
        if (null != mCaptureSession) {
            clearCamDeviceCaptureCallbacks();
            SessionStateCallback oldSessionCallback = mSessionStateCbMappingTable.remove(mCaptureSession);
            // The session is captured in a local variable so the posted log line names the old
            // session, even after mCaptureSession changes.
            CameraCaptureSession session = mCaptureSession;
            Optional.ofNullable(oldSessionCallback).ifPresent(callback -> {
                Handler postHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
                if (null != postHandler) {
                    if (!postHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onDisconnected) - session(%s)", Integer.toHexString(System.identityHashCode(session)));
                        callback.onDisconnected();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onDisconnected) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onDisconnected) fail - postHandler is null");
                }
            });
        }

        // The output list is rebuilt from scratch for each session. Nothing from the previous
        // session's outputs carries over.
        mOutputConfigurationList.clear();
    }

    private void preparePreviewImageReaders(@NonNull SessionConfig.PreviewCbConfig previewCbConfig) throws CamDeviceException {
        // Main Image Reader
        clearMainPreviewImageReader();
        // Only a config that passes checkValidImageCbConfig gets a reader and an output. Otherwise
        // this output is left out of the session.
        if (checkValidImageCbConfig(previewCbConfig.getMainPreviewCbConfig())) {
            createMainPreviewImageReader(previewCbConfig.getMainPreviewCbConfig());
            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(mMainPreviewImageReader.getSurface(),
                        previewCbConfig.getMainPreviewCbConfig().getStreamOption()), previewCbConfig.getMainPreviewCbConfig().getPhysicalId()),
                                        previewCbConfig.getMainPreviewCbConfig().getPhysicalId()));
        }

        // Sub Image Reader
        clearSubPreviewImageReader();
        // Sub preview reader and output follow the same rule as the main one.
        if (checkValidImageCbConfig(previewCbConfig.getSubPreviewCbConfig())) {
            createSubPreviewImageReader(previewCbConfig.getSubPreviewCbConfig());
            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(mSubPreviewImageReader.getSurface(),
                        previewCbConfig.getSubPreviewCbConfig().getStreamOption()), previewCbConfig.getSubPreviewCbConfig().getPhysicalId()),
                                        previewCbConfig.getSubPreviewCbConfig().getPhysicalId()));
        }
    }

    private void preparePicImageReaders(SessionConfig sessionConfig) throws CamDeviceException {
        // Sets the capacity used for YUV picture readers from MemoryUtils. The RAW capacity is
        // raised to 7 when a capability feature flag is set or the memory level is very high;
        // otherwise it keeps its previous value.
        Optional.ofNullable(mCamCapability).ifPresent(camCapability -> {

            mYuvPictureImageReaderMaxImageCnt = MemoryUtils.getYuvImageReaderMaxBufferCount();

            if (camCapability.getSamsungFeatureSuperNightPPPAvailable()
                    || Objects.equals(MemoryUtils.getDeviceMemoryLevel(), MemoryUtils.DEVICE_MEMORY_LEVEL_VERY_HIGH)) {
                 mRawPictureImageReaderMaxImageCnt = 7;
            }
        });

        // First Img part
        SessionConfig.PicCbConfig firstPicCbConfig = sessionConfig.firstPicCbConfig;
        // Nine readers in total: three picture configs, each with compressed, uncompressed and RAW
        // readers. Compressed readers hold 5 images; the other two use the capacities computed
        // above.
        preparePicImageReader(PictureRequestType.FIRST_COMP, firstPicCbConfig, 5);
        preparePicImageReader(PictureRequestType.FIRST_UN_COMP, firstPicCbConfig, mYuvPictureImageReaderMaxImageCnt);
        preparePicImageReader(PictureRequestType.FIRST_RAW, firstPicCbConfig, mRawPictureImageReaderMaxImageCnt);

        // Second Img part
        SessionConfig.PicCbConfig secondPicCbConfig = sessionConfig.secondPicCbConfig;
        preparePicImageReader(PictureRequestType.SECOND_COMP, secondPicCbConfig, 5);
        preparePicImageReader(PictureRequestType.SECOND_UN_COMP, secondPicCbConfig, mYuvPictureImageReaderMaxImageCnt);
        preparePicImageReader(PictureRequestType.SECOND_RAW, secondPicCbConfig, mRawPictureImageReaderMaxImageCnt);

        // Third Img part
        SessionConfig.PicCbConfig thirdPicCbConfig = sessionConfig.thirdPicCbConfig;
        preparePicImageReader(PictureRequestType.THIRD_COMP, thirdPicCbConfig, 5);
        preparePicImageReader(PictureRequestType.THIRD_UN_COMP, thirdPicCbConfig, mYuvPictureImageReaderMaxImageCnt);
        preparePicImageReader(PictureRequestType.THIRD_RAW, thirdPicCbConfig, mRawPictureImageReaderMaxImageCnt);
    }

    private void preparePicImageReader(PictureRequestType type, SessionConfig.PicCbConfig picCbConfig, int cnt) throws CamDeviceException {
        // The image config for this type is chosen by the type's picture format within the given
        // PicCbConfig.
        SessionConfig.ImageCbConfig imageCbConfig = picCbConfig.getPicCbConfig(type.getPicFormat());

        // An invalid config closes any reader kept for this type, so the session gets no output
        // for it.
        if (!checkValidImageCbConfig(imageCbConfig)) {
            clearPicImageReader(type);
        } else {
            createPicImageReader(type, imageCbConfig, cnt);
            // The output uses the reader stored in the map, which may be a reused one. Its
            // physical id is set both on the output and in the list pair.
            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(
                                                  mPicImageReaderMap.get(type).getSurface(), imageCbConfig.getStreamOption()), imageCbConfig.getPhysicalId()),
                                                  imageCbConfig.getPhysicalId()));
        }
    }

    private void prepareDepthImageReaders(@NonNull SessionConfig.DepthCbConfig depthCbConfig) throws CamDeviceException {
        // The preview depth reader is always rebuilt. It gets an output only when its config is
        // valid.
        clearPreviewDepthImageReader();
        if (checkValidImageCbConfig(depthCbConfig.getPreviewDepthCbConfig())) {
            createPreviewDepthImageReader(depthCbConfig.getPreviewDepthCbConfig());
            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(mPreviewDepthImageReader.getSurface(),
                    depthCbConfig.getPreviewDepthCbConfig().getStreamOption()), depthCbConfig.getPreviewDepthCbConfig().getPhysicalId()),
                    depthCbConfig.getPreviewDepthCbConfig().getPhysicalId()));
        }

        // The picture depth reader is closed on an invalid config, otherwise created or reused and
        // added as an output.
        if (!checkValidImageCbConfig(depthCbConfig.getPictureDepthCbConfig())) {
            clearPictureDepthImageReader();
        } else {
            createPictureDepthImageReader(depthCbConfig.getPictureDepthCbConfig());
            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(mPictureDepthImageReader.getSurface(),
                    depthCbConfig.getPictureDepthCbConfig().getStreamOption()), depthCbConfig.getPictureDepthCbConfig().getPhysicalId()),
                    depthCbConfig.getPictureDepthCbConfig().getPhysicalId()));
        }
    }

    private void prepareThumbnailImageReader(SessionConfig sessionConfig) throws CamDeviceException {
        // The thumbnail reader follows the same pattern: an invalid config closes it, a valid one
        // creates or reuses it and adds its output.
        if (!checkValidImageCbConfig(sessionConfig.thumbnailCbConfig)) {
            clearThumbnailImageReader();
        } else {
            createThumbnailImageReader(sessionConfig.thumbnailCbConfig);
            mOutputConfigurationList.add(new Pair<>(setPhysicalCameraId(createOutputConfiguration(
                            mThumbnailImageReader.getSurface(), sessionConfig.thumbnailCbConfig.getStreamOption()), sessionConfig.thumbnailCbConfig.getPhysicalId()),
                            sessionConfig.thumbnailCbConfig.getPhysicalId()));
        }
    }


    @Override
    public CaptureRequest.Builder createRequestBuilder(int cameraDeviceTemplate, Set<String> physicalCameraIdSet) throws CamDeviceException, CamAccessException {
        CaptureRequest.Builder requestBuilder;
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "createRequestBuilder Template %d IdSet %s", cameraDeviceTemplate, StringUtils.deepToString(physicalCameraIdSet));
            try {
                // A null physical id set uses the single-camera template call. Otherwise the
                // builder covers the given physical cameras.
                if (null == physicalCameraIdSet) {
                    requestBuilder = mCameraDevice.createCaptureRequest(cameraDeviceTemplate);
                } else {
                    requestBuilder = mCameraDevice.createCaptureRequest(cameraDeviceTemplate, physicalCameraIdSet);
                }
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Rejected templates or ids, or a device in the wrong state, are reported as
                // INVALID_OPERATION.
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
        }
        return requestBuilder;
    }

    @Override
    public @NonNull CamCapability getCamCapability() {
        return mCamCapability;
    }

    @Override
    public CameraDevice.StateCallback getCameraDeviceStateCallback() {
        return mCameraDeviceStateCallback;
    }

    @Override
    public int getCaptureState() {
        // Volatile read without the lock. Writers go through setCaptureState.
        return mCaptureState;
    }

    /*package*/ void setCaptureState(int captureState) {
        CLog.i(TAG, "setCaptureState - captureState " + captureState);
        mCaptureState = captureState;
    }

    @Override
    public @NonNull String getId() {
        return mId;
    }

    @Override
    public CamDeviceRepeatingState getRepeatingState() {
        // Read under the lock, so callers see the state most recently set by setRepeatingState.
        synchronized (mInterfaceLock) {
            return mRepeatingState;
        }
    }

    /*package*/ void setRepeatingState(CamDeviceRepeatingState state) {
        synchronized (mInterfaceLock) {
            // Every state switch is logged with the new state's description.
            CLog.i(TAG, "setRepeatingState - repeatingState " + state);
            mRepeatingState = state;
        }
    }

    @Override
    public Session getArCoreSharedSession() {
        return mSharedSession;
    }

    @Override
    public SharedCamera getArCoreShareCamera() {
        return mSharedCamera;
    }

    @Override
    public boolean isSupportArCore() {
        return mIsSupportArCore;
    }

    @Override
    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        // ARCore devices are refused. Otherwise the current state decides how to restart, for
        // example by calling restartPreviewRepeatingInternal.
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "restartPreviewRepeating isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartPreviewRepeating");
            return mRepeatingState.restartPreviewRepeating();
        }
    }

    @Override
    public void setBurstPictureCallback(@Nullable BurstPictureCallback burstPictureCallback) {
        CameraCaptureSession captureSession;
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setBurstPictureCallback(%s)", Integer.toHexString(System.identityHashCode(burstPictureCallback)));
            // The session is read under the lock, then the map is updated outside it. With no
            // session, or a null callback, nothing is stored, so passing null does not remove an
            // existing callback.
            captureSession = mCaptureSession;
        }
        if (null != captureSession && null != burstPictureCallback) {
            mBurstPictureCbMappingTable.put(captureSession, burstPictureCallback);
        }
    }

    @Override
    public void prepareSurface(@NonNull Surface surface) throws CamDeviceException, CamAccessException {
        // Asks the session to allocate buffers for the surface ahead of use. Completion arrives
        // later as onSurfacePrepared, posted to the session callback.
        synchronized (mInterfaceLock) {
            TraceWrapper.traceBegin("prepareSurface");
            try {
                CLog.i(TAG, "prepareSurface : " + surface);
                mCaptureSession.prepare(surface);
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (IllegalArgumentException | IllegalStateException e) {
                // An unknown surface or a closed session is reported as INVALID_OPERATION.
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            TraceWrapper.traceEnd();
        }
    }

    private void setCameraParameter(@NonNull SemCameraParameter cameraParam) throws CamDeviceException {
        try {
            ConditionChecker.checkNotNull(cameraParam, "params");
            // The parameter's string form must be non-empty. Both checks report ILLEGAL_ARGUMENT.
            ConditionChecker.checkNotEmpty(cameraParam.toString(), "raw params");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        // The lock is reentrant, so this also works when called from createCaptureSessionInternal,
        // which already holds it.
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setCameraParameter - rawParam " + cameraParam.toString());
            try {
                // The parameters are applied to the camera device itself, not to a request
                // builder. Any failure becomes INVALID_OPERATION.
                SemCameraParameter.applyToCameraDevice(mCameraDevice, cameraParam);
            } catch (Exception e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
        }
    }

    @Override
    public void setPictureCallback(@Nullable PictureCallback pictureCallback) {
        CameraCaptureSession captureSession;
        synchronized (mInterfaceLock) {
            // Picture callbacks are keyed by the current session. Set them after onConfigured;
            // before that the call does nothing.
            captureSession = mCaptureSession;
        }
        if (null != captureSession && null != pictureCallback) {
            CLog.i(TAG, "setPictureCallback(%s)", Integer.toHexString(System.identityHashCode(pictureCallback)));
            mPictureCbMappingTable.put(captureSession, pictureCallback);
        }
    }

    @Override
    public void setMultiPictureCallback(@Nullable MultiPictureCallback multiPictureCallback) {
        CameraCaptureSession captureSession;
        synchronized (mInterfaceLock) {
            captureSession = mCaptureSession;
        }
        // Stored per session like picture callbacks. A null callback or a missing session leaves
        // the table unchanged.
        if (null != captureSession && null != multiPictureCallback) {
            CLog.i(TAG, "setMultiPictureCallback(%s)", Integer.toHexString(System.identityHashCode(multiPictureCallback)));
            mMultiPictureCbMappingTable.put(captureSession, multiPictureCallback);
        }
    }

    @Override
    public void setPictureDepthCallback(@Nullable PictureDepthCallback pictureDepthCallback) {
        CameraCaptureSession captureSession;
        synchronized (mInterfaceLock) {
            captureSession = mCaptureSession;
        }
        // Per-session picture depth callback. The session's onClosed removes it again.
        if (null != captureSession && null != pictureDepthCallback) {
            CLog.i(TAG, "setPictureDepthCallback(%s)", Integer.toHexString(System.identityHashCode(pictureDepthCallback)));
            mPictureDepthCbMappingTable.put(captureSession, pictureDepthCallback);
        }
    }

    @Override
    public void setMainPreviewCallback(PreviewCallback previewCallback) {
        ImageReader mainPreviewImageReader;
        synchronized (mInterfaceLock) {
            mainPreviewImageReader = mMainPreviewImageReader;
        }
        // Keyed by the current main preview reader, which is replaced on every session creation.
        // Register again after each new session. Calls before the reader exists are ignored.
        if (null != mainPreviewImageReader && null != previewCallback) {
            CLog.i(TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
            mPreviewCbMappingTable.put(mainPreviewImageReader, previewCallback);
        }
    }

    @Override
    public void setSubPreviewCallback(PreviewCallback previewCallback) {
        ImageReader subPreviewImageReader;
        synchronized (mInterfaceLock) {
            subPreviewImageReader = mSubPreviewImageReader;
        }
        // Same rule for the sub preview reader. The entry disappears when that reader is cleared.
        if (null != subPreviewImageReader && null != previewCallback) {
            CLog.i(TAG, "setSubPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
            mPreviewCbMappingTable.put(subPreviewImageReader, previewCallback);
        }
    }

    @Override
    public void setPreviewDepthCallback(@Nullable PreviewDepthCallback previewDepthCallback) {
        ImageReader previewDepthImageReader;
        synchronized (mInterfaceLock) {
            previewDepthImageReader = mPreviewDepthImageReader;
        }
        // Keyed by the preview depth reader, which exists only in regular sessions with a valid
        // depth config.
        if (null != previewDepthImageReader && null != previewDepthCallback) {
            CLog.i(TAG, "setPreviewDepthCallback(%s)", Integer.toHexString(System.identityHashCode(previewDepthCallback)));
            mPreviewDepthCbMappingTable.put(previewDepthImageReader, previewDepthCallback);
        }
    }

    @Override
    public void setThumbnailCallback(@Nullable ThumbnailCallback thumbnailCallback) {
        CameraCaptureSession captureSession;
        synchronized (mInterfaceLock) {
            captureSession = mCaptureSession;
        }
        // Per-session thumbnail callback. The session's onClosed removes it.
        if (null != captureSession && null != thumbnailCallback) {
            CLog.i(TAG, "setThumbnailCallback(%s)", Integer.toHexString(System.identityHashCode(thumbnailCallback)));
            mThumbnailCbMappingTable.put(captureSession, thumbnailCallback);
        }
    }

    @Override
    public void setParameters(@NonNull String parameters) throws CamDeviceException, CamAccessException {
        try {
            ConditionChecker.checkNotNull(parameters, "parameters");
        } catch (IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.ILLEGAL_ARGUMENT, e);
        }

        synchronized (mInterfaceLock) {
            try {
                // A device is required, meaning onOpened must already have run. Without one the
                // call fails with INVALID_OPERATION.
                ConditionChecker.checkNotNull(mCameraDevice, "cameraDevice");
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }
            // The current repeating state decides how the parameter string is applied to the
            // device.
            mRepeatingState.setParameters(mCameraDevice, parameters);
        }
    }

    @Override
    public void setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "setAfTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            // The state returns a sequence id, but it is only logged. This method returns nothing.
            CLog.i(TAG, "setAfTrigger(%d) - sequenceId %d", afTrigger, mRepeatingState.setAfTrigger(afTrigger));
        }
    }

    @Override
    public void setAfAndAePreCaptureTrigger(int afTrigger, int aePreCaptureTrigger) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "setAfAndAePreCaptureTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            // Sends both triggers through the current state in one call. The sequence id is only
            // logged.
            CLog.i(TAG, "setAfAndAePreCaptureTrigger(%d)(%d) - sequenceId %d",
                    afTrigger, aePreCaptureTrigger, mRepeatingState.setAfAndAePreCaptureTrigger(afTrigger, aePreCaptureTrigger));
        }
    }

    @Override
    public int startBurstPictureRepeating(@NonNull CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "startBurstPictureRepeating isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startBurstPictureRepeating E - requestOptions %s", requestOptions);
            // The current state decides whether a burst picture request can start, and returns its
            // sequence id.
            int sequenceId = mRepeatingState.startBurstPictureRepeating(requestOptions);
            CLog.i(TAG, "startBurstPictureRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public int startBurstPicRecordRepeating(@NonNull List<CamDeviceRequestOptions> requestOptionsList) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "startBurstPicRecordRepeating isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startBurstPicRecordRepeating E - requestOptionsList size %d", requestOptionsList.size());
            // Each options entry in the list describes one request in the combined burst-picture
            // and record repeat.
            int sequenceId = mRepeatingState.startBurstPicRecordRepeating(requestOptionsList);
            CLog.i(TAG, "startBurstPicRecordRepeating X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public int startHighSpeedPreviewRepeating(@NonNull CamDeviceRequestCnt camDeviceCaptureRequestCnt, @NonNull PreviewStateCallback stateCallback) throws CamDeviceException, CamAccessException {
        // The session mode is checked before the ARCore check and outside the lock.
        if (SessionConfiguration.SESSION_HIGH_SPEED != getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not highSpeed");
        }
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "startHighSpeedPreviewRepeating isn't supported in ArCoreCamDevice");
        }

        // The high-speed counts are stored before the internal start runs, so a restart replays
        // what was last requested. Depth and ARCore counts are not stored on this path.
        mMainCHSPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt();
        mSubCHSPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt();
        mMainCHSPreviewRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewRequestCnt();
        mCHSExtraRequestCnt = camDeviceCaptureRequestCnt.getExtraRequestCnt();
        return startPreviewRepeatingInternal(camDeviceCaptureRequestCnt, stateCallback, true);
    }

    @Override
    public int startHighSpeedRecordRepeating(@NonNull CamDeviceRequestCnt camDeviceCaptureRequestCnt,
                                             @NonNull RecordStateCallback stateCallback) throws CamDeviceException, CamAccessException {
        // Stores every high-speed record count for restartHighSpeedRecordRepeatingInternal, then
        // shares the record start logic with high speed enabled.
        mCHSRecordRequestCnt = camDeviceCaptureRequestCnt.getRecordRequestCnt();
        mMainCHSPreviewRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewRequestCnt();
        mMainCHSPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt();
        mSubCHSPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt();
        mCHSExtraRequestCnt = camDeviceCaptureRequestCnt.getExtraRequestCnt();
        return startRecordRepeatingInternal(camDeviceCaptureRequestCnt, stateCallback, true);
    }

    @Override
    public void setAePreCaptureTrigger(int aePreCaptureTrigger) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "setAePreCaptureTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            // The pre-capture trigger goes through the current state. The sequence id is only
            // logged.
            CLog.i(TAG, "setAePreCaptureTrigger(%d) - sequenceId %d",
                    aePreCaptureTrigger, mRepeatingState.setAePreCaptureTrigger(aePreCaptureTrigger));
        }
    }

    @Override
    public int startPreviewRepeating(@NonNull CamDeviceRequestCnt camDeviceCaptureRequestCnt,
                                     @NonNull PreviewStateCallback stateCallback) throws CamDeviceException, CamAccessException {
        // Regular preview is refused on a high-speed session. The high-speed variant is required
        // there.
        if(SessionConfiguration.SESSION_HIGH_SPEED == getSessionMode()) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is highSpeed");
        }

        // Regular counts are stored before the internal start for restartPreviewRepeatingInternal.
        // They are stored even if the start then fails its checks.
        mMainPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt();
        mSubPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt();
        mMainPreviewRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewRequestCnt();
        mPreviewDepthRequestCnt = camDeviceCaptureRequestCnt.getPreviewDepthRequestCnt();
        mArCoreRequestCnt = camDeviceCaptureRequestCnt.getArCoreRequestCnt();
        mExtraRequestCnt = camDeviceCaptureRequestCnt.getExtraRequestCnt();
        return startPreviewRepeatingInternal(camDeviceCaptureRequestCnt, stateCallback, false);
    }

    private int startPreviewRepeatingInternal(@NonNull CamDeviceRequestCnt camDeviceCaptureRequestCnt,
                                              @NonNull PreviewStateCallback stateCallback,
                                              boolean isHighSpeed) throws CamDeviceException, CamAccessException {
        int sequenceId;
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startPreviewRepeatingInternal E - mainPreviewCb %d, subPreviewCb %d, mainPreview %d, previewDepth %d, arCore %d, extra %d, Cb %s, isHighSpeedRequests %b",
                    camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceCaptureRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceCaptureRequestCnt.getPreviewDepthRequestCnt(),
                    camDeviceCaptureRequestCnt.getArCoreRequestCnt(),
                    camDeviceCaptureRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(stateCallback)),
                    isHighSpeed);

            // Fails early without a configured session or a preview builder map from the session
            // config.
            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            // Readers, the depth reader and the extra surface are required only when their count
            // is above zero.
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt() > 0, mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt() > 0, mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getPreviewDepthRequestCnt() > 0, mPreviewDepthImageReader, CamDeviceException.Type.NO_PREVIEW_DEPTH_READER);
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getExtraRequestCnt() > 0, mExtraSurface, CamDeviceException.Type.NO_EXTRA_SURFACE);

            int mainPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt();
            int subPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt();
            int mainPreviewRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewRequestCnt();
            int depthPreviewRequestCnt = camDeviceCaptureRequestCnt.getPreviewDepthRequestCnt();
            int arCoreRequestCnt = camDeviceCaptureRequestCnt.getArCoreRequestCnt();
            int extraRequestCnt = camDeviceCaptureRequestCnt.getExtraRequestCnt();

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> prevRequestTargetList = new ArrayList<>();

            // request type 0 : preview
            if (mainPreviewCbRequestCnt > 0) {
                // Every preview target uses the preview builder map and request type 0. With
                // counts main preview callback 1 and main preview 2, the list holds two targets:
                // the main reader with count 1 and the main preview surface with count 2.
                prevRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                        0, mMainPreviewImageReader.getSurface(), mainPreviewCbRequestCnt));
            }

            if (subPreviewCbRequestCnt > 0) {
                prevRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                        0, mSubPreviewImageReader.getSurface(), subPreviewCbRequestCnt));
            }

            if (mainPreviewRequestCnt > 0) {
                // A deferred preview without a surface yet skips this target instead of failing.
                // The other targets still start.
                if (mMainPreviewSurface != null) {
                    prevRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                            0, mMainPreviewSurface, mainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startPreviewRepeatingInternal - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            // Depth and ARCore targets are added only to regular requests. High-speed starts never
            // include them.
            if (!isHighSpeed) {
                if (depthPreviewRequestCnt > 0) {
                    prevRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                            0, mPreviewDepthImageReader.getSurface(), depthPreviewRequestCnt));
                }

                if (arCoreRequestCnt > 0) {
                    // A non-zero ARCore count on a normal device throws before anything is sent to
                    // the session.
                    if (!mIsSupportArCore) {
                        throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "arCoreRequestCnt must be zero in normal camDevice");
                    }
                    // Each ARCore surface becomes its own target with the same ARCore count.
                    for (Surface arCoreSurface : mSharedCamera.getArCoreSurfaces()) {
                        prevRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                                0, arCoreSurface, arCoreRequestCnt));
                    }
                }
            }

            if (extraRequestCnt > 0) {
                prevRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                        0, mExtraSurface, extraRequestCnt));
            }

            CamDeviceCaptureRequestGroup camDeviceCaptureRequestGroup;
            try {
                // The list becomes a group with the next build number. Invalid target lists come
                // back as INVALID_OPERATION.
                camDeviceCaptureRequestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                        prevRequestTargetList,
                        0,
                        getAndIncreaseRequestBuildNumber(),
                        isHighSpeed);

            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // The capture callback wraps the caller's preview state callback and is registered
            // below, so clearing can disable it later.
            CamDevicePrevCaptureCallback camDeviceCaptureCallback = new CamDevicePrevCaptureCallback(this, stateCallback);

            // For shared session
            if (!isHighSpeed) {
                // When ARCore gets requests, the shared camera receives the same capture callback
                // on the background handler.
                if (mIsSupportArCore && camDeviceCaptureRequestCnt.getArCoreRequestCnt() > 0) {
                    mSharedCamera.setCaptureCallback(camDeviceCaptureCallback, mCamDeviceHandlerManager.getBackgroundHandler());
                }
            }
            try {
                // One repeating burst carries every request in the group. Results are delivered on
                // the background handler.
                sequenceId = mCaptureSession.setRepeatingBurst(camDeviceCaptureRequestGroup.getCaptureRequestList(),
                                                               camDeviceCaptureCallback,
                                                               mCamDeviceHandlerManager.getBackgroundHandler());
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Registered only after the repeat was accepted. A failed start leaves the list
            // unchanged.
            registerCamDeviceCaptureCallback(camDeviceCaptureCallback);

            // save state callback
            mLatestPreviewStateCallback = stateCallback;

            // set repeating state
            setRepeatingState(mRepeatingPreview);
            // From here the device is in the preview state, and the latest preview callback is
            // saved for restarts.
            CLog.i(TAG, "startPreviewRepeatingInternal X - sequenceId " + sequenceId);
        }
        return sequenceId;
    }

    private int startRecordRepeatingInternal(@NonNull CamDeviceRequestCnt camDeviceCaptureRequestCnt,
                                             @NonNull RecordStateCallback stateCallback,
                                             boolean isHighSpeed) throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "startRecordRepeatingInternal E - record %d, mainPreviewCb %d, subPreviewCb %d, mainPreview %d, extra %d, Cb %s, isHighSpeedRequests %b",
                    camDeviceCaptureRequestCnt.getRecordRequestCnt(),
                    camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt(),
                    camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt(),
                    camDeviceCaptureRequestCnt.getMainPreviewRequestCnt(),
                    camDeviceCaptureRequestCnt.getExtraRequestCnt(),
                    Integer.toHexString(System.identityHashCode(stateCallback)),
                    isHighSpeed);

            CamDeviceChecker.checkNotNull(mCaptureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);
            // The preview builder map is required only in a regular session. The record builder
            // map is always required.
            CamDeviceChecker.checkNotNull(getSessionMode() == SessionConfiguration.SESSION_REGULAR, mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

            // ARCore devices are refused after the session check but before any target is built.
            if (mIsSupportArCore) {
                throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "startRecordRepeatingInternal isn't supported in ArCoreCamDevice");
            }

            // The record surface is required only for a record count above zero. The same holds
            // for the preview readers and the extra surface.
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getRecordRequestCnt() > 0, mRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt() > 0, mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt() > 0, mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(camDeviceCaptureRequestCnt.getExtraRequestCnt() > 0, mExtraSurface, CamDeviceException.Type.NO_EXTRA_SURFACE);

            int recordRequestCnt = camDeviceCaptureRequestCnt.getRecordRequestCnt();
            int mainPreviewRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewRequestCnt();
            int mainPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt();
            int subPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt();
            int extraRequestCnt = camDeviceCaptureRequestCnt.getExtraRequestCnt();

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> recRequestTargetList = new ArrayList<>();

            // request type 0 : preview, 1 : record
            if (recordRequestCnt > 0) {
                // The record target always uses the record builder map and request type 1.
                recRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mRecordRequestBuilderMap,
                        1, mRecordSurface, recordRequestCnt));
            }

            if (mainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    // In high speed the preview-type targets switch to the record builder map and
                    // request type 1; regular sessions use the preview map with type 0. With
                    // record 1 and main preview 1 in a regular session, the group gets (record
                    // map, 1, record surface) and (preview map, 0, preview surface).
                    recRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, isHighSpeed ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                            isHighSpeed ? 1 : 0, mMainPreviewSurface, mainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "startRecordRepeatingInternal - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            if (mainPreviewCbRequestCnt > 0) {
                // The main preview callback reader follows the same builder and type choice as the
                // main preview surface.
                recRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, isHighSpeed ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                        isHighSpeed ? 1 : 0, mMainPreviewImageReader.getSurface(), mainPreviewCbRequestCnt));
            }

            if (subPreviewCbRequestCnt > 0) {
                // The sub preview callback reader follows the same builder and type choice.
                recRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, isHighSpeed ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                        isHighSpeed ? 1 : 0, mSubPreviewImageReader.getSurface(), subPreviewCbRequestCnt));
            }

            if (extraRequestCnt > 0) {
                // The extra surface is included on the same terms as the preview targets.
                recRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, isHighSpeed ? mRecordRequestBuilderMap : mPreviewRequestBuilderMap,
                        isHighSpeed ? 1 : 0, mExtraSurface, extraRequestCnt));
            }

            CamDeviceCaptureRequestGroup camDeviceCaptureRequestGroup;
            try {
                // A failed group build is logged, then reported as INVALID_OPERATION.
                camDeviceCaptureRequestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                                                                    recRequestTargetList,
                                                                    0,
                                                                    getAndIncreaseRequestBuildNumber(),
                                                                    isHighSpeed);
            } catch (IllegalArgumentException e) {
                CLog.e(TAG, "startRecordRepeatingInternal - CamDeviceCaptureRequestGroup.createCaptureRequestGroup is failed : " + e.toString());
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Wraps the caller's record state callback, which is saved below so
            // restartRecordRepeatingInternal can reuse it.
            CamDeviceRecCaptureCallback camDeviceCaptureCallback = new CamDeviceRecCaptureCallback(this, stateCallback);
            int sequenceId;
            try {
                // The record requests replace whatever repeating burst was running, such as
                // preview.
                sequenceId = mCaptureSession.setRepeatingBurst(
                                        camDeviceCaptureRequestGroup.getCaptureRequestList(),
                                        camDeviceCaptureCallback,
                                        mCamDeviceHandlerManager.getBackgroundHandler());
            } catch (CameraAccessException e) {
                throw new CamAccessException(e);
            } catch (SecurityException e) {
                throw new CamAccessException(e);
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Registered only after the repeat was accepted, then the state switches to record.
            registerCamDeviceCaptureCallback(camDeviceCaptureCallback);

            // save state callback
            mLatestRecordStateCallback = stateCallback;

            // set repeating state
            setRepeatingState(mRepeatingRecord);

            CLog.i(TAG, "startRecordRepeatingInternal X - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public int startRecordRepeating(@NonNull CamDeviceRequestCnt camDeviceCaptureRequestCnt, @NonNull RecordStateCallback stateCallback) throws CamDeviceException, CamAccessException {
        // Counts are stored for restartRecordRepeatingInternal before delegating. There is no
        // session-mode check in this method.
        mRecordRequestCnt = camDeviceCaptureRequestCnt.getRecordRequestCnt();
        mMainPreviewRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewRequestCnt();
        mMainPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getMainPreviewCbRequestCnt();
        mSubPreviewCbRequestCnt = camDeviceCaptureRequestCnt.getSubPreviewCbRequestCnt();
        mExtraRequestCnt = camDeviceCaptureRequestCnt.getExtraRequestCnt();
        return startRecordRepeatingInternal(camDeviceCaptureRequestCnt, stateCallback, false);
    }

    @Override
    public <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws CamDeviceException, CamAccessException {
        if (mIsSupportArCore) {
            throw new CamDeviceException(CamDeviceException.Type.UNSUPPORTED_OPERATION, "setTrigger isn't supported in ArCoreCamDevice");
        }
        synchronized (mInterfaceLock) {
            // Sets any request key through the current state. The sequence id is only logged.
            CLog.i(TAG, "setTrigger %s : %s - sequenceId : %d", key, StringUtils.deepToString(value),  mRepeatingState.setTrigger(key, value));
        }
    }

    @Override
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            // The current state decides how to end a burst picture repeat and which sequence id to
            // return.
            int sequenceId = mRepeatingState.stopBurstPictureRepeating();
            CLog.i(TAG, "stopBurstPictureRepeating - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            // Ends the combined burst-picture and record repeat as the current state sees fit.
            int sequenceId = mRepeatingState.stopBurstPicRecordRepeating();
            CLog.i(TAG, "stopBurstPicRecordRepeating - sequenceId " + sequenceId);
            return sequenceId;
        }
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "stopRepeating");
            // The state object performs the stop. In the stopped state this does nothing that this
            // class can see.
            mRepeatingState.stopRepeating();
        }
    }

    @Override
    public int takeMultiPicture(@NonNull List<CamDeviceRequestOptions> requestOptionsList) throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "takeMultiPicture - requestOptionsList size %d", requestOptionsList.size());
            // Logs each options entry with a 1-based index before the state sends the requests.
            for (int i = 1; i <= requestOptionsList.size(); i++) {
                CamDeviceRequestOptions key = requestOptionsList.get(i - 1);
                CLog.i(TAG, "    takeMultiPicture - requestOptionsList(%d) - %s ", i, key);
            }
            int sequenceId = mRepeatingState.takeMultiPicture(requestOptionsList);
            CLog.i(TAG, "takeMultiPicture - sequenceId %d", sequenceId);
            return sequenceId;
        }
    }

    @Override
    public void takePicture(@NonNull CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            // The picture request goes through the current state. The sequence id is only logged.
            CLog.i(TAG, "takePicture - requestOptions %s sequenceId %d", requestOptions, mRepeatingState.takePicture(requestOptions));
        }
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own name, for example
        // "CamDeviceImpl - id(0)".
        return String.format(Locale.UK, "%s - id(%s)", getClass().getSimpleName(), getId());
    }

    /*package*/ List<CaptureRequest> createPreviewCaptureRequestList(Map<CaptureRequest.Key, Object> params, boolean isHighSpeedEnable) throws CamDeviceException {
        synchronized (mInterfaceLock) {
            // In high speed the stored counts are used as they are. Otherwise each count becomes 0
            // or 1, so a stored main preview callback count of 3 yields one target with count 1.
            // The ternary binds as high ? chs : (normal > 0 ? 1 : 0).
            int mainPreviewCbRequestCnt = isHighSpeedEnable ? mMainCHSPreviewCbRequestCnt : mMainPreviewCbRequestCnt > 0 ? 1 : 0;
            int subPreviewCbRequestCnt = isHighSpeedEnable ? mSubCHSPreviewCbRequestCnt : mSubPreviewCbRequestCnt > 0 ? 1 : 0;
            int mainPreviewRequestCnt = isHighSpeedEnable ? mMainCHSPreviewRequestCnt : mMainPreviewRequestCnt > 0 ? 1 : 0;

            // The preview builder map is always required. Each reader is required only when its
            // target is included.
            CamDeviceChecker.checkNotNull(mPreviewRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            if (mainPreviewCbRequestCnt > 0) {
                CamDeviceChecker.checkNotNull(mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }
            if (subPreviewCbRequestCnt > 0) {
                CamDeviceChecker.checkNotNull(mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            }

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> pcRequestTargetList = new ArrayList<>();
            if (mainPreviewCbRequestCnt > 0) {
                pcRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                        0, mMainPreviewImageReader.getSurface(), mainPreviewCbRequestCnt));
            }
            if (subPreviewCbRequestCnt > 0) {
                pcRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                        0, mSubPreviewImageReader.getSurface(), subPreviewCbRequestCnt));
            }
            if (mainPreviewRequestCnt > 0) {
                // A missing main preview surface drops only that target and logs a warning, as in
                // the preview start.
                if (mMainPreviewSurface != null) {
                    pcRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mPreviewRequestBuilderMap,
                            0, mMainPreviewSurface, mainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "createPreviewCaptureRequestList - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            // Previous builder values for the given keys are kept here. The requests are built
            // with the temporary values, then the old values are written back.
            Map<CaptureRequest.Key, Object> backupParams = new HashMap<>();

            // For each key, the old value on this camera id's preview builder is saved and the new
            // one is set before the group is built.
            for (Map.Entry<CaptureRequest.Key, Object> entry : params.entrySet()) {
                backupParams.put(entry.getKey(), SemCaptureRequest.get(mPreviewRequestBuilderMap, mId, entry.getKey()));
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, entry.getKey(), entry.getValue());
            }

            CamDeviceCaptureRequestGroup camDeviceCaptureRequestGroup;
            try {
                // Building the group bakes the temporary values into the CaptureRequests.
                // Restoring the builders afterward does not change them.
                camDeviceCaptureRequestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                                                                    pcRequestTargetList,
                                                                    0,
                                                                    getAndIncreaseRequestBuildNumber(),
                                                                    isHighSpeedEnable);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Old values are written back, so later requests from the same builders don't inherit
            // the temporary parameters.
            for (Map.Entry<CaptureRequest.Key, Object> entry : backupParams.entrySet()) {
                SemCaptureRequest.set(mPreviewRequestBuilderMap, mId, entry.getKey(), entry.getValue());
            }

            CLog.i(TAG, "createPreviewCaptureRequestList - captureRequest list size %d", camDeviceCaptureRequestGroup.getCaptureRequestList().size());
            // Returns the built requests. Nothing is submitted here; the caller decides how to
            // send them.
            return camDeviceCaptureRequestGroup.getCaptureRequestList();
        }
    }

    /*package*/ List<CaptureRequest> createRecordCaptureRequestList(Map<CaptureRequest.Key, Object> params, boolean isHighSpeedEnable) throws CamDeviceException {
        synchronized (mInterfaceLock) {
            // Same count rule as the preview list: high-speed counts as stored, regular counts
            // shrunk to 0 or 1.
            int recordRequestCnt = isHighSpeedEnable ? mCHSRecordRequestCnt : mRecordRequestCnt > 0 ? 1 : 0;
            int mainPreviewCbRequestCnt = isHighSpeedEnable ? mMainCHSPreviewCbRequestCnt : mMainPreviewCbRequestCnt > 0 ? 1 : 0;
            int subPreviewCbRequestCnt = isHighSpeedEnable ? mSubCHSPreviewCbRequestCnt : mSubPreviewCbRequestCnt > 0 ? 1 : 0;
            int mainPreviewRequestCnt = isHighSpeedEnable ? mMainCHSPreviewRequestCnt : mMainPreviewRequestCnt > 0 ? 1 : 0;

            // Only the record builder map is needed, because every target in this list uses it.
            CamDeviceChecker.checkNotNull(mRecordRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);
            CamDeviceChecker.checkNotNull(recordRequestCnt > 0, mRecordSurface, CamDeviceException.Type.NO_RECORD_SURFACE);
            CamDeviceChecker.checkNotNull(mainPreviewCbRequestCnt > 0, mMainPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);
            CamDeviceChecker.checkNotNull(subPreviewCbRequestCnt > 0, mSubPreviewImageReader, CamDeviceException.Type.NO_PREVIEW_IMAGE_READER);

            List<CamDeviceCaptureRequestGroup.CaptureRequestTarget> rcRequestTargetList = new ArrayList<>();
            if (recordRequestCnt > 0) {
                // Each target here, preview ones included, uses the record builder map and request
                // type 1 in both modes.
                rcRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mRecordRequestBuilderMap,
                        1, mRecordSurface, recordRequestCnt));
            }
            if (mainPreviewCbRequestCnt > 0) {
                rcRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mRecordRequestBuilderMap,
                        1, mMainPreviewImageReader.getSurface(), mainPreviewCbRequestCnt));
            }
            if (subPreviewCbRequestCnt > 0) {
                rcRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mRecordRequestBuilderMap,
                        1, mSubPreviewImageReader.getSurface(), subPreviewCbRequestCnt));
            }
            if (mainPreviewRequestCnt > 0) {
                if (mMainPreviewSurface != null) {
                    // A missing main preview surface drops only that target and logs a warning.
                    rcRequestTargetList.add(new CamDeviceCaptureRequestGroup.CaptureRequestTarget(this, mRecordRequestBuilderMap,
                            1, mMainPreviewSurface, mainPreviewRequestCnt));
                } else {
                    CLog.w(TAG, "createRecordCaptureRequestList - mMainPreviewSurface is null, may be in deferred preview surface case");
                }
            }

            // Keys are temporarily overridden on the record builder for this camera id and
            // restored after the group is built, as in the preview list.
            Map<CaptureRequest.Key, Object> backupParams = new HashMap<>();
            for (Map.Entry<CaptureRequest.Key, Object> entry : params.entrySet()) {
                backupParams.put(entry.getKey(), SemCaptureRequest.get(mRecordRequestBuilderMap, mId, entry.getKey()));
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, entry.getKey(), entry.getValue());
            }

            CamDeviceCaptureRequestGroup camDeviceCaptureRequestGroup;
            try {
                camDeviceCaptureRequestGroup = CamDeviceCaptureRequestGroup.createCaptureRequestGroup(
                                                                        rcRequestTargetList,
                                                                        0,
                                                                        getAndIncreaseRequestBuildNumber(),
                                                                        isHighSpeedEnable);
            } catch (IllegalArgumentException e) {
                throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
            }

            // Old record builder values are restored after building, so the temporary parameters
            // affect only the returned requests.
            for (Map.Entry<CaptureRequest.Key, Object> entry : backupParams.entrySet()) {
                SemCaptureRequest.set(mRecordRequestBuilderMap, mId, entry.getKey(), entry.getValue());
            }
            CLog.i(TAG, "createRecordCaptureRequestList - captureRequest list size %d",  camDeviceCaptureRequestGroup.getCaptureRequestList().size());
            return camDeviceCaptureRequestGroup.getCaptureRequestList();
        }
    }

    /*package*/ long getAndIncreaseRequestBuildNumber() {
        // Returns the current number, then adds one. Every caller in this class holds
        // mInterfaceLock when it asks for a number.
        return mRequestBuildNumber++;
    }

    /*package*/ long getLatestPreviewTimestamp() {
        return mLatestPreviewTimestamp;
    }

    /*package*/ void setLatestPreviewTimestamp(long latestPreviewTimestamp) {
        mLatestPreviewTimestamp = latestPreviewTimestamp;
    }

    /*package*/ Handler getBackgroundHandler() {
        return mCamDeviceHandlerManager.getBackgroundHandler();
    }

    /*package*/ Handler getCaptureCallbackHandler() {
        return mCamDeviceHandlerManager.getCaptureCallbackHandler();
    }

    /*package*/ Map<CameraCaptureSession, BurstPictureCallback> getBurstPictureCbMappingTable() {
        return mBurstPictureCbMappingTable;
    }

    /*package*/ CountDownLatch setCamDeviceReadyLatchEnable() {
        // Returns the armed latch when its count is still 1. Otherwise it makes a new latch of 1,
        // which the next onReady releases.
        if (mCamDeviceReadyLatch.getCount() == 1) {
            return mCamDeviceReadyLatch;
        } else {
            return mCamDeviceReadyLatch = new CountDownLatch(1);
        }
    }

    /*package*/ CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    /*package*/ Map<PictureRequestType, BlockingImageReader> getPicImageReaderMap() {
        return mPicImageReaderMap;
    }

    /*package*/ Map<CaptureRequest, PictureRequestInfo> getPictureRequestInfoMappingTable() {
        return mPictureRequestInfoMappingTable;
    }

    /*package*/ Map<CameraCaptureSession, PictureCallback> getPictureCbMappingTable() {
        return mPictureCbMappingTable;
    }

    /*package*/ Map<CameraCaptureSession, MultiPictureCallback> getMultiPictureCbMappingTable() {
        return mMultiPictureCbMappingTable;
    }

    /*package*/ Map<CameraCaptureSession, PictureDepthCallback> getPictureDepthCbMappingTable() {
        return mPictureDepthCbMappingTable;
    }

    /*package*/ BlockingImageReader getPictureDepthImageReader() {
        // The unlocked check skips the lock when there is no reader. The locked recheck returns
        // whatever reader is current, or null.
        if (mPictureDepthImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mPictureDepthImageReader != null) {
                    return mPictureDepthImageReader;
                }
            }
        }
        return null;
    }

    /*package*/ Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    /*package*/ Surface getRecordSurface() {
        return mRecordSurface;
    }

    /*package*/ Surface getExtraSurface() {
        return mExtraSurface;
    }

    /*package*/ CamDeviceRepeatingState getRepeatingStatePicture() {
        return mRepeatingPicture;
    }

    /*package*/ CamDeviceRepeatingState getRepeatingStatePreview() {
        return mRepeatingPreview;
    }

    /*package*/ CamDeviceRepeatingState getRepeatingStateRecord() {
        return mRepeatingRecord;
    }

    /*package*/ CamDeviceRepeatingState getRepeatingBurstPicRecord() {
        return mRepeatingBurstPicRecord;
    }

    /*package*/ CamDeviceRepeatingState getRepeatingStateStopped() {
        return mRepeatingStopped;
    }

    /*package*/ int getSessionMode() {
        return mSessionMode;
    }

    private void setSessionMode(int sessionMode) {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "setSessionMode - sessionMode " + sessionMode);
            mSessionMode = sessionMode;
        }
    }

    /*package*/ StateCallback getStateCallback() {
        return mStateCallback;
    }

    /*package*/ Map<CameraCaptureSession, ThumbnailCallback> getThumbnailCbMappingTable() {
        return mThumbnailCbMappingTable;
    }

    /*package*/ BlockingImageReader getThumbnailImageReader() {
        // Same two-step read as the picture depth getter, for the thumbnail reader.
        if (mThumbnailImageReader != null) {
            synchronized (mInterfaceLock) {
                if (mThumbnailImageReader != null) {
                    return mThumbnailImageReader;
                }
            }
        }
        return null;
    }

    /*package*/ int restartHighSpeedRecordRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartHighSpeedRecordRepeatingInternal");
            // A record must have been started before. Without a saved record state callback it
            // fails with INVALID_OPERATION.
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION, "can't find recordStateCallback on current session");

            // Rebuilds the high-speed record start from the stored high-speed counts and the
            // latest record callback. The lock taken again inside is reentrant.
            return startHighSpeedRecordRepeating(CamDeviceRequestCnt.create().setRecordRequestCnt(mCHSRecordRequestCnt)
                    .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                    .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                    .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                    .setExtraRequestCnt(mCHSExtraRequestCnt)
                    .build(),
                    mLatestRecordStateCallback);
        }
    }

    /*package*/ int restartPreviewRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartPreviewRepeatingInternal");
            // Requires a preview start since the last restart source was saved. The current
            // session mode picks which stored counts are replayed.
            CamDeviceChecker.checkNotNull(mLatestPreviewStateCallback, CamDeviceException.Type.INVALID_OPERATION, "can't find previewStateCallback on current session");
            if (SessionConfiguration.SESSION_HIGH_SPEED == getSessionMode()) {
                // The high-speed replay sends only the main preview, sub preview, main preview
                // callback and extra counts. Depth and ARCore never apply there.
                return startHighSpeedPreviewRepeating(CamDeviceRequestCnt.create()
                        .setMainPreviewCbRequestCnt(mMainCHSPreviewCbRequestCnt)
                        .setSubPreviewCbRequestCnt(mSubCHSPreviewCbRequestCnt)
                        .setMainPreviewRequestCnt(mMainCHSPreviewRequestCnt)
                        .setExtraRequestCnt(mCHSExtraRequestCnt)
                        .build(),
                        mLatestPreviewStateCallback);
            } else {
                // The regular replay uses every stored regular count, including depth and ARCore,
                // with the latest preview callback.
                return startPreviewRepeating(CamDeviceRequestCnt.create()
                        .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                        .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                        .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                        .setPreviewDepthRequestCnt(mPreviewDepthRequestCnt)
                        .setArCoreRequestCnt(mArCoreRequestCnt)
                        .setExtraRequestCnt(mExtraRequestCnt)
                        .build(),
                        mLatestPreviewStateCallback);
            }
        }
    }

    /*package*/ int restartRecordRepeatingInternal() throws CamDeviceException, CamAccessException {
        synchronized (mInterfaceLock) {
            CLog.i(TAG, "restartRecordRepeatingInternal");
            // Requires a saved record callback, then replays the stored regular record counts
            // through startRecordRepeating.
            CamDeviceChecker.checkNotNull(mLatestRecordStateCallback, CamDeviceException.Type.INVALID_OPERATION, "can't find recordStateCallback on current session");
            return startRecordRepeating(CamDeviceRequestCnt.create()
                    .setRecordRequestCnt(mRecordRequestCnt)
                    .setMainPreviewCbRequestCnt(mMainPreviewCbRequestCnt)
                    .setSubPreviewCbRequestCnt(mSubPreviewCbRequestCnt)
                    .setMainPreviewRequestCnt(mMainPreviewRequestCnt)
                    .setExtraRequestCnt(mExtraRequestCnt)
                    .build(),
                    mLatestRecordStateCallback);
        }
    }

    private OutputConfiguration createOutputConfiguration(Surface surface, int configType) throws CamDeviceException {
        // Without the vendor constructor, the AOSP one is used and the config type is left out.
        if (CONSTRUCTOR_OUTPUT_CONFIGURATION == null) return new OutputConfiguration(-1, surface, 0);
        // The vendor constructor gets surface group -1, meaning no group, the surface, 0, and the
        // config type as its last argument.
        try {
            return (OutputConfiguration)CONSTRUCTOR_OUTPUT_CONFIGURATION.newInstance(-1, surface, 0, configType);
        } catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (InvocationTargetException e) {
            // The wrapped cause is logged, since it explains the failure better than the wrapper
            // exception.
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.getTargetException().toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /**
     * Deferred-output variant. Without the vendor constructor it uses the public size-and-class
     * constructor and leaves the config type out.
     */
    private <T> OutputConfiguration createOutputConfiguration(Size surfaceSize, Class<T> surfaceSource, int configType) throws CamDeviceException {
        if (CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION == null) return new OutputConfiguration(surfaceSize, surfaceSource);
        try {
            // Reflective call with size, source class and config type. Errors are mapped as in the
            // surface variant.
            return (OutputConfiguration)CONSTRUCTOR_DEFERRED_OUTPUT_CONFIGURATION.newInstance(surfaceSize, surfaceSource, configType);
        } catch (IllegalArgumentException | IllegalAccessException | InstantiationException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (InvocationTargetException e) {
            CLog.e(TAG, "createOutputConfiguration is failed : " + e.getTargetException().toString());
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    /*package*/ void registerCamDeviceCaptureCallback(CamDeviceCaptureCallback camDeviceCaptureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            // Synchronized on the list itself, because capture callbacks may register from outside
            // mInterfaceLock.
            mCamDeviceCaptureCallbackList.add(camDeviceCaptureCallback);
        }
    }

    /*package*/ void unregisterCamDeviceCaptureCallback(CamDeviceCaptureCallback camDeviceCaptureCallback) {
        synchronized (mCamDeviceCaptureCallbackList) {
            // Forwarding is disabled before removal, so a callback already delivering results goes
            // quiet at once.
            camDeviceCaptureCallback.disableForwardCallback();
            mCamDeviceCaptureCallbackList.remove(camDeviceCaptureCallback);
        }
    }

    private void clearCamDeviceCaptureCallbacks() {
        synchronized (mCamDeviceCaptureCallbackList) {
            // Every registered callback is disabled, then the list is emptied. Used when repeating
            // stops because of close, session close or a new session.
            for (CamDeviceCaptureCallback camDeviceCaptureCallback : mCamDeviceCaptureCallbackList) {
                camDeviceCaptureCallback.disableForwardCallback();
            }
            mCamDeviceCaptureCallbackList.clear();
        }
    }

    /*package*/ void sendPictureCallback(PictureData pictureData) {
        // The picture data goes to the handler manager, which delivers it on its picture handler.
        mCamDeviceHandlerManager.sendPictureCallback(pictureData);
    }


    // for callback classes
    private class CameraDeviceStateCallbacks extends CameraDevice.StateCallback {
        /**
         * The device lifecycle events that camera2 delivers for this device, forwarded to
         * mStateCallback. Only onOpened changes fields here.
         */
        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            // Taken so the closed report can't interleave with a locked operation in progress.
            synchronized (mInterfaceLock) {
                TraceWrapper.asyncTraceEnd("OpenCamera", 0);
                CLog.i(TAG, "CameraDeviceStateCallbacks onClosed - cameraDevice(%s)",
                        Integer.toHexString(System.identityHashCode(cameraDevice)));
                mStateCallback.onCameraDeviceClosed(CamDeviceImpl.this);
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Ends the open trace whatever the outcome, then reports the disconnect through the
            // forwarder. mCameraDevice is left untouched.
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "CameraDeviceStateCallbacks onDisconnected - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(cameraDevice)));
            mStateCallback.onCameraDeviceDisconnected(CamDeviceImpl.this);
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.e(TAG, "CameraDeviceStateCallbacks onError - cameraDevice(%s), error %d",
                    Integer.toHexString(System.identityHashCode(cameraDevice)), error);
            // The camera2 error code is passed through unchanged.
            mStateCallback.onCameraDeviceError(CamDeviceImpl.this, error);
        }

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // Ends the async open trace started elsewhere.
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            CLog.i(TAG, "CameraDeviceStateCallbacks onOpened E - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(cameraDevice)));

            //Set first entrance
            SemCameraParameter.Builder builder = SemCameraParameter.createBuilder();
            // Every open sends a first-entrance parameter to the device.
            builder.setParameter(SemCameraParameter.INFO_FIRST_ENTRANCE, true);

            // Set Samsung Camera for Samsung packages when ArCore is not used
            if (!mIsSupportArCore && PublicMetadata.SAMSUNG_PACKAGES.contains(mContext.getPackageName())) {
                // An extra info flag is added only when ARCore isn't used and the app's package is
                // in the PublicMetadata package list.
                builder.setParameter(SemCameraParameter.INFO_SAMSUNG_CAMERA, true);
            }

            // Set device switching from the last camera id
            Optional.ofNullable(mLastId).ifPresent(lastId -> builder.setParameter(SemCameraParameter.CONTROL_DEVICE_SWITCHING, new Pair<>(lastId, mId)));

            // A failure to apply these parameters is only logged. The device is still published
            // and reported as opened.
            try {
                SemCameraParameter cameraParameter = builder.build();
                CLog.i(TAG, "onOpened - rawParam " + cameraParameter.toString());
                SemCameraParameter.applyToCameraDevice(cameraDevice, cameraParameter);
            } catch (Exception e) {
                CLog.e(TAG, "SemCameraParameter applyToCameraDevice is failed " + e);
            }

            //Set mCameraDevice
            synchronized (mInterfaceLock) {
                // The device is published under the lock only after the parameters were applied,
                // so locked operations never use it earlier.
                mCameraDevice = cameraDevice;
            }
            //tell to the cameraDevice is opened
            mStateCallback.onCameraDeviceOpened(CamDeviceImpl.this);
            CLog.i(TAG, "CameraDeviceStateCallbacks onOpened X - cameraDevice(%s)",
                    Integer.toHexString(System.identityHashCode(cameraDevice)));
        }
    }

    /**
     * One instance per session creation, holding that call's SessionStateCallback. Each event is
     * posted to the send-session handler.
     */
    private class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
        private final SessionStateCallback mSessionStateCallback;
        CaptureSessionStateCallback(SessionStateCallback sessionStateCallback) {
            mSessionStateCallback = sessionStateCallback;
        }

        @Override
        public void onActive(@NonNull CameraCaptureSession session) {
            // Only logged. No state changes when the session becomes active.
            CLog.i(TAG, "CameraCaptureSession StateCallback onActive - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onClosed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            SessionStateCallback callback;
            synchronized (mInterfaceLock) {
                // Clears the field only when the closing session is the current one. An older
                // session closing late can't wipe out its replacement.
                if (session.equals(mCaptureSession)) {
                    mCaptureSession = null;
                }
                // The mapping is gone when close or a new session already notified the callback.
                // In that case no second notification is posted.
                callback = mSessionStateCbMappingTable.remove(session);
            }
            // Per-session picture, thumbnail, burst and picture depth callbacks are removed for
            // the closed session.
            mPictureCbMappingTable.remove(session);
            mThumbnailCbMappingTable.remove(session);
            mBurstPictureCbMappingTable.remove(session);
            mPictureDepthCbMappingTable.remove(session);

            // The caller sees a normal session close as onDisconnected.
            if (null != callback) {
                Handler postHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
                if (null != postHandler) {
                    if (!postHandler.post(() -> {
                        CLog.i(TAG, "post SessionCallback(onClosed) - session(%s)",
                                Integer.toHexString(System.identityHashCode(session)));
                        callback.onDisconnected();
                    })) {
                        CLog.e(TAG, "post SessionCallback(onClosed) fail - post fail");
                    }
                } else {
                    CLog.e(TAG, "post SessionCallback(onClosed) fail - postHandler is null");
                }
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            CLog.e(TAG, "CameraCaptureSession StateCallback onConfigureFailed - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            synchronized (mInterfaceLock) {
                // A failed configuration leaves no current session and nothing for close to
                // notify. Any previous session reference is dropped as well.
                mLatestSessionStateCallback = null;
                mCaptureSession = null;
            }
            Handler postHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (null != postHandler) {
                // onConfigureFailed goes to the callback given for this creation, even though no
                // session mapping was ever stored.
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigureFailed) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onConfigureFailed();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigureFailed) fail - postHandler is null");
            }
        }

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            TraceWrapper.asyncTraceEnd("CreateCaptureSession", 0);
            synchronized (mInterfaceLock) {
                CLog.i(TAG, "CameraCaptureSession StateCallback onConfigured - session(%s)",
                        Integer.toHexString(System.identityHashCode(session)));
                // Cleared first. From here close finds this session's callback through the mapping
                // table instead.
                mLatestSessionStateCallback = null;
                // A session that finishes after close is neither stored nor reported as
                // configured.
                if (mIsClosed) {
                    CLog.e(TAG, "CameraCaptureSession StateCallback onConfigured - CamDevice is closed");
                    return;
                }
                // Only now does the new session become current. The mapping lets close and
                // onClosed find its callback.
                mCaptureSession = session;
                mSessionStateCbMappingTable.put(session, mSessionStateCallback);
            }
            // onConfigured is posted after the lock is released, so the caller may call back into
            // this device at once.
            Handler postHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (null != postHandler) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onConfigured) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onConfigured();
                })) {
                    CLog.e(TAG, "post SessionCallback(onConfigured) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onConfigured) fail - postHandler is null");
            }
        }

        @Override
        public void onReady(@NonNull CameraCaptureSession session) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onReady - session(%s)",
                    Integer.toHexString(System.identityHashCode(session)));
            // Releases anyone waiting on a latch armed by setCamDeviceReadyLatchEnable. On an
            // already released latch this does nothing.
            mCamDeviceReadyLatch.countDown();
            Handler postHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (null != postHandler) {
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onReady) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onReady();
                })) {
                    CLog.e(TAG, "post SessionCallback(onReady) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onReady) fail - postHandler is null");
            }
        }

        @Override
        public void onSurfacePrepared(@NonNull CameraCaptureSession session, @NonNull Surface surface) {
            CLog.i(TAG, "CameraCaptureSession StateCallback onSurfacePrepared - session %s, surface %s",
                    Integer.toHexString(System.identityHashCode(session)), surface);
            Handler postHandler = mCamDeviceHandlerManager.getSendSessionCallbackHandler();
            if (null != postHandler) {
                // The prepared surface is forwarded to the session callback from prepareSurface's
                // request.
                if (!postHandler.post(() -> {
                    CLog.i(TAG, "post SessionCallback(onSurfacePrepared) - session(%s)",
                            Integer.toHexString(System.identityHashCode(session)));
                    mSessionStateCallback.onSurfacePrepared(surface);
                })) {
                    CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - post fail");
                }
            } else {
                CLog.e(TAG, "post SessionCallback(onSurfacePrepared) fail - postHandler is null");
            }
        }
    }
}
