/*
 * Shared core for camera capture makers: it owns an event Handler, per-camera caches of preview,
 * picture and record CaptureRequest builders, a guarded session-state machine, and the fields
 * through which capture results reach client callbacks. Clients register callbacks with the set*
 * methods, which wrap each one in a CallbackForwarder bound to the caller's Handler or, failing
 * that, to mEventHandler. Subclasses feed capture results into the send* helpers, which compare
 * each value with the last one cached in a field and call the callback only when something
 * changed. Settings reach the device by writing keys into the cached builders (setPublicSetting,
 * setSessionKeys) and then calling applySettings. Most client-facing operations first require the
 * session state to be CONNECTED, which only setCamDeviceSessionState assigns, after notifying the
 * state callback and the subclass hook and enabling the processing locks.
 */
package com.samsung.android.camera.core2.maker;

import static com.samsung.android.camera.core2.util.ConditionChecker.checkNotNull;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.BufferForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo.PicFormat;
import com.samsung.android.camera.core2.container.PictureDataInfo.PicType;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FlagLock;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.MutableReference;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply the maker index and log tag, build their request builders, run initialisation
 * and release, and react to the four device lifecycle hooks; everything else here is shared. The
 * multi-device entry points of MakerInterface are rejected outright, so each instance drives
 * exactly one CamDevice held in mCamDevice.
 */
public abstract class MakerBase implements MakerInterface {

    /**
     * Shooting-mode indexes a subclass returns from getMakerIndex. The chosen value is stamped
     * into every request builder createRequestBuilder makes and into CONTROL_SHOOTING_MODE of the
     * camera parameter, and seven of them turn partial results off in usePartialCaptureResult. The
     * numbers are not in ascending order and several values in the range have no constant here.
     */
    static final int MAKER_INDEX_NONE                   = 0;
    static final int MAKER_INDEX_AUTO                   = 1;
    static final int MAKER_INDEX_BEAUTY                 = 2;
    static final int MAKER_INDEX_VIDEO                  = 3;
    static final int MAKER_INDEX_PANORAMA               = 4;
    static final int MAKER_INDEX_PRO                    = 5;
    static final int MAKER_INDEX_SELECTIVE_FOCUS        = 6;
    static final int MAKER_INDEX_FOOD                   = 9;
    static final int MAKER_INDEX_WIDE_SELFIE            = 12;
    static final int MAKER_INDEX_SLOW_MOTION_VIDEO      = 13;
    static final int MAKER_INDEX_HYPER_MOTION_VIDEO     = 16;
    static final int MAKER_INDEX_SUPER_SLOW_MOTION_VIDEO = 20;
    static final int MAKER_INDEX_SPORTS                 = 15;
    static final int MAKER_INDEX_DUAL_BOKEH             = 21;
    static final int MAKER_INDEX_STICKER                = 24;
    static final int MAKER_INDEX_SINGLE_BOKEH           = 25;
    static final int MAKER_INDEX_BOKEH_VIDEO            = 28;
    static final int MAKER_INDEX_INSTAGRAM_PHOTO        = 29;
    static final int MAKER_INDEX_MULTI_VIEW_VIDEO       = 32;
    static final int MAKER_INDEX_SUPER_NIGHT            = 31;
    static final int MAKER_INDEX_REAR_CAM_SELFIE        = 27;
    static final int MAKER_INDEX_ST_REAR                = 33;
    static final int MAKER_INDEX_ST_FRONT               = 34;
    static final int MAKER_INDEX_PRO_VIDEO              = 35;
    static final int MAKER_INDEX_QUICK_TAKE_VIDEO       = 36;

    static {
        // Runs once when the class is initialised, before any instance exists, so the native code
        // behind NativeNode, NativeUtils (used by takePreviewSnapShot) and DirectBuffer is loaded
        // before any subclass can call into it.
        NativeNode.loadLibrary();
        NativeUtils.loadLibrary();
        DirectBuffer.loadLibrary();
    }

    /**
     * Set by startInitializeMakerThread and cleared only when joinInitializeMakerThread waits for
     * the thread to finish; it stays set if that wait is interrupted.
     */
    protected Thread                                            mMakerInitializingThread;
    /**
     * Three gates switched together by enableProcesses: opened when the session becomes CONNECTED
     * and closed on DISCONNECTED or DEVICE_CLOSED. How they block work is up to FlagLock and the
     * subclasses that use it.
     */
    protected final FlagLock                                    mPreviewProcessLock         = new FlagLock();
    protected final FlagLock                                    mPictureProcessLock         = new FlagLock();
    protected final FlagLock                                    mPreviewDepthProcessLock     = new FlagLock();

    /**
     * Always a fresh Handler built by the constructor on the chosen Looper; it is the fallback
     * delivery thread for every callback setter whose handler argument is null.
     */
    protected final Handler                                     mEventHandler;
    /**
     * Keys listed here are dropped by setPublicSetting without any state check; subclasses fill
     * the set, since nothing in this class adds to it.
     */
    protected final Set<CaptureRequest.Key<?>>                  mIgnoredPublicSettingList   = new HashSet<>();
    /**
     * Preview builders cached per (logical camera id, physical camera id set) pair; filled by
     * createRequestBuilder and written to by setPublicSetting and setSessionKeys through
     * SemCaptureRequest.set with mCamDevice's id.
     */
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder>
                                                                mPreviewRequestBuilderMap   = new ConcurrentHashMap<>();
    /**
     * Picture builders, keyed and updated exactly like the preview map; every public and session
     * key goes to both.
     */
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder>
                                                                mPictureRequestBuilderMap   = new ConcurrentHashMap<>();
    /**
     * Record builders, written by setPublicSetting and setSessionKeys only when getMakerType()
     * returns 2.
     */
    protected final Map<Pair<String, Set<String>>, CaptureRequest.Builder>
                                                                mRecordRequestBuilderMap    = new ConcurrentHashMap<>();
    /**
     * Initialised by calling the abstract getMakerTag while the base constructor runs, before any
     * subclass field initialiser has executed, so an override must return its tag without reading
     * its own instance fields.
     */
    protected final CLog.Tag                                    TAG                         = getMakerTag();
    protected final Context                                     mContext;

    /**
     * The single device this maker drives; the send* helpers copy it into a local first so one
     * call sees one consistent device even if the field is replaced meanwhile.
     */
    protected CamDevice                                         mCamDevice;
    protected StateCallback                                     mMakerStateCallback;
    /**
     * Starts DISCONNECTED; changed only through setCamDeviceSessionState and read through the
     * synchronized getCamDeviceSessionState by every operation that needs CONNECTED.
     */
    protected CamDeviceSessionState                             mCamDeviceSessionState
                                                                = CamDeviceSessionState.DISCONNECTED;
    protected Boolean                                           mPreviewUpdateByHal = true;
    protected Surface                                           mMainPreviewSurface;
    protected Size                                              mMainPreviewSurfaceSize;
    protected Size                                              mMainPreviewCbSize;
    protected BufferCallbackForwarder.PreviewBufferCallbackForwarder mMainPreviewCallback;
    /**
     * Image formats for the preview callback streams; UNKNOWN means the stream has not been
     * configured.
     */
    protected int                                               mMainPreviewCbImageFormat = ImageFormat.UNKNOWN;
    protected Size                                              mSubPreviewCbSize;
    protected BufferCallbackForwarder.PreviewBufferCallbackForwarder mSubPreviewCallback;
    protected int                                               mSubPreviewCbImageFormat = ImageFormat.UNKNOWN;
    /**
     * Picture callback formats for the first, second and third picture slots, each split into
     * compressed, uncompressed and raw. isSupportSecondPic and isSupportThirdPic treat a slot as
     * usable only when its format for the requested PicFormat differs from UNKNOWN.
     */
    protected int                                               mFirstCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mFirstUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mFirstRawPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mSecondCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mSecondUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mSecondRawPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mThirdCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mThirdUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
    protected int                                               mThirdRawPicCbImageFormat = ImageFormat.UNKNOWN;
    // to support burst shot
    protected BufferCallbackForwarder.BurstPictureBufferCallbackForwarder mBurstPictureCallback;
    /**
     * Fields from here down hold callback forwarders installed by the set* methods, each paired
     * where needed with the last value its send* helper delivered; a null cached value means
     * nothing has been delivered since the last registration.
     */
    protected PreviewSnapShotCallback                           mPreviewSnapShotCallback;
    protected int                                               mPictureEncodeFormat;
    protected StillCaptureProgressCallback                      mStillCaptureProgressCallback;
    /**
     * Last still-capture progress seen by sendStillCaptureProgressCallback; reset to null on
     * registration.
     */
    protected Integer                                           mStillCaptureProgress;
    protected PostProcessorStatusCallback                       mPostProcessorStatusCallback;
    protected BurstShotFpsCallback                              mBurstShotFpsCallback;
    protected Integer                                           mBurstShotFps;
    protected Surface                                           mRecorderSurface;
    protected AfInfoCallback                                    mAfInfoCallback;
    /**
     * Last AF mode, state, trigger and regions delivered; sendAfInfoCallback fires when any one of
     * the four differs, and setAfInfoCallback clears only mAfState.
     */
    protected Integer                                           mAfMode;
    protected Integer                                           mAfState;
    protected Integer                                           mAfTrigger;
    protected MeteringRectangle[]                               mAfRegions;
    protected AeInfoCallback                                    mAeInfoCallback;
    /**
     * Last AE mode, state, regions and extra mode delivered by sendAeInfoCallback;
     * setAeInfoCallback clears only mAeState.
     */
    protected Integer                                           mAeMode;
    protected Integer                                           mAeState;
    protected MeteringRectangle[]                               mAeRegions;
    protected Integer                                           mAeExtraMode;
    protected BokehInfoCallback                                 mBokehInfoCallback;
    /**
     * Last bokeh state and focused rectangles; the crop region sent with them is not cached and
     * cannot by itself trigger a callback.
     */
    protected Integer                                           mBokehState;
    protected MeteringRectangle[]                               mBokehFocusedRects;
    protected FaceDetectionInfoCallback                         mFaceDetectionInfoCallback;
    protected FaceLandmarkEventCallback                         mFaceLandmarkEventCallback;
    protected FaceRecognitionEventCallback                      mFaceRecognitionEventCallback;
    protected HumanTrackingEventCallback                        mHumanTrackingEventCallback;
    protected FaceAlignmentEventCallback                        mFaceAlignmentEventCallback;
    protected ObjectTrackingInfoCallback                        mObjectTrackingInfoCallback;
    protected ColorTemperatureCallback                          mColorTemperatureCallback;
    protected Integer                                           mColorTemperature;
    protected SensorSensitivityCallback                         mSensorSensitivityCallback;
    protected Integer                                           mSensorSensitivity;
    protected ExposureTimeCallback                              mExposureTimeCallback;
    protected Long                                              mExposureTime;
    protected DepthInfoCallback                                 mDepthInfoCallback;
    protected Integer                                           mCenterDepth;
    protected LensInfoCallback                                  mLensInfoCallback;
    /**
     * Last lens state, aperture and focus distance compared by sendLensInfoCallback; only
     * mLensState is cleared on registration.
     */
    protected Integer                                           mLensState;
    protected Float                                             mLensAperture;
    protected Float                                             mLensFocusDistance;
    protected SceneDetectionEventCallback                       mSceneDetectionEventCallback;
    protected PreviewStateCallback                              mPreviewStateCallback;
    protected LightConditionCallback                             mLightConditionCallback;
    protected Integer                                           mLightCondition;
    protected LensSuggestionCallback                             mLensSuggestionCallback;
    protected Integer                                           mLensSuggestion;
    protected LensDirtyDetectCallback                            mLensDirtyDetectCallback;
    protected Boolean                                           mLensDirtyDetect;
    protected SmartScanEventCallback                            mSmartScanEventCallback;
    protected LiveHdrStateCallback                              mLiveHdrStateCallback;
    protected Integer                                           mLiveHdrState;
    protected QRCodeDetectionEventCallback                      mQRCodeDetectionEventCallback;
    protected BrightnessValueCallback                           mBrightnessValueCallback;
    protected Integer                                           mBrightnessValue;
    protected EvCompensationValueCallback                       mEvCompensationValueCallback;
    protected Integer                                           mEvCompensationValue;
    protected CompositionGuideEventCallback                     mCompositionGuideEventCallback;
    protected BodyBeautyCallback                                mBodyBeautyCallback;
    protected Integer                                           mBodyBeautyBodyCount;
    protected BeautyEventCallback                               mBeautyEventCallback;
    protected AgifEventCallback                                 mAgifEventCallback;
    protected SwFaceDetectionEventCallback                      mSwFaceDetectionEventCallback;
    protected SlowMotionEventDetectionEventCallback             mSlowMotionEventDetectionEventCallback;
    protected IntelligentGuideEventCallback                     mIntelligentGuideEventCallback;
    protected SceneDetectionInfoCallback                        mSceneDetectionInfoCallback;
    protected PanoramaEventCallback                             mPanoramaEventCallback;
    protected WideSelfieEventCallback                           mWideSelfieEventCallback;
    /**
     * Last scene-detection array, compared element by element with Arrays.equals.
     */
    protected long[]                                            mSceneDetectionInfo;
    protected ZoomLockStateCallback                             mZoomLockStateCallback;
    protected Integer                                           mZoomLockState;
    protected TouchAeStateCallback                              mTouchAeStateCallback;
    protected Integer                                           mTouchAeState;
    protected DynamicShotCaptureDurationCallback                mDynamicShotCaptureDurationCallback;
    protected DynamicShotInfoCallback                           mDynamicShotInfoCallback;
    protected OutFocusEventCallback                             mOutFocusEventCallback;
    protected SuperSlowMotionInfoCallback                       mSuperSlowMotionInfoCallback;
    /**
     * Last super slow motion mode, state and trigger; all three are cleared when a new callback is
     * registered.
     */
    protected Integer                                           mSuperSlowMotionMode;
    protected Integer                                           mSuperSlowMotionState;
    protected Integer                                           mSuperSlowMotionTrigger;
    protected DofSingleInfoCallback                             mDofSingleInfoCallback;
    protected DofMultiInfoCallback                              mDofMultiInfoCallback;
    protected SingleBokehEventCallback                          mSingleBokehEventCallback;
    protected MultiViewInfoCallback                             mMultiViewInfoCallback;
    /**
     * Last multi-view crop rectangles, compared with Arrays.equals so an equal new array does not
     * fire again.
     */
    protected MeteringRectangle[]                               mMultiViewCropRoiRects;
    protected StarEffectEventCallback                           mStarEffectEventCallback;
    protected FoodEventCallback                                 mFoodEventCallback;
    protected HandGestureEventCallback                          mHandGestureEventCallback;
    protected FacialAttributeEventCallback                      mFacialAttributeEventCallback;
    protected GestureAttributeEventCallback                     mGestureAttributeEventCallback;
    protected DynamicViewingResultCallback                      mDynamicViewingResultCallback;
    protected STPictureCallback                                 mSTPictureCallback;
    protected PalmDetectionEventCallback                        mPalmDetectionEventCallback;
    protected DistanceMeasureCallback                           mDistanceMeasureEventCallback;
    /**
     * Default per-stream option values for preview, callback, record, extra, picture, thumbnail
     * and depth streams. They are mutable protected fields, so subclasses may replace the defaults
     * before configuring streams.
     */
    protected Integer                                           mMainPreviewSurfaceOption = 1;
    protected Integer                                           mMainPreviewCbOption = 1;
    protected Integer                                           mSubPreviewCbOption = 257;
    protected Integer                                           mRecordSurfaceOption = 1;
    protected Integer                                           mExtraSurfaceOption = 128;
    protected Integer                                           mFirstCompPicCbOption = 2;
    protected Integer                                           mFirstUnCompPicCbOption = 2;
    protected Integer                                           mFirstRawPicCbOption = 2;
    protected Integer                                           mSecondCompPicCbOption = 2;
    protected Integer                                           mSecondUnCompPicCbOption = 2;
    protected Integer                                           mSecondRawPicCbOption = 2;
    protected Integer                                           mThirdCompPicCbOption = 2;
    protected Integer                                           mThirdUnCompPicCbOption = 2;
    protected Integer                                           mThirdRawPicCbOption = 2;
    protected Integer                                           mThumbnailCbOption = 4;
    protected Integer                                           mPreviewDepthCbOption = 9;
    protected Integer                                           mPictureDepthCbOption = 10;
    protected Surface                                           mExtraSurface;
    /**
     * Volatile because it may be written and read from different threads; getPicType chooses the
     * second picture only when dynamic FOV is available and this equals 1, and a null value never
     * matches.
     */
    protected volatile Integer                                  mDFovStreamType;
    /**
     * Size configs for the second and third picture slots; getPicType reads their physical ids,
     * and for RAW it prefers the raw config and falls back to the compressed one when the raw
     * config is null.
     */
    protected PicCbImgSizeConfig                                mFirstCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig                                mFirstRawPicCbImgSizeConfig;
    protected PicCbImgSizeConfig                                mSecondCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig                                mSecondRawPicCbImgSizeConfig;
    protected PicCbImgSizeConfig                                mThirdCompPicCbImgSizeConfig;
    protected PicCbImgSizeConfig                                mThirdRawPicCbImgSizeConfig;
    /**
     * True after a callback reported at least one face, so exactly one empty-face callback follows
     * before empty results go quiet again.
     */
    protected boolean                                           mNeedNullFaceCb;
    /**
     * Integer.MIN_VALUE is a sentinel no result can produce, because a missing duration is read as
     * 0; the first result after registration therefore always fires, even when it is 0.
     */
    protected Integer                                           mDsCaptureDuration = Integer.MIN_VALUE;
    /**
     * Same sentinel idea for the dynamic shot info: condition and extra info default to 0 and
     * device info to 0L when absent, so starting at MIN_VALUE guarantees the first comparison
     * differs.
     */
    protected int                                               mDsCondition = Integer.MIN_VALUE;
    protected int                                               mDsExtraInfo = Integer.MIN_VALUE;
    protected long                                              mDsDeviceInfo = Long.MIN_VALUE;
    /**
     * Physical camera id of the current capture, compared numerically by getPicType with the
     * physical ids of the second and third size configs; volatile so a write from another thread
     * is seen there.
     */
    protected volatile int                                      mCapturePhysicalId;
    protected volatile String                                   mRunningPhysicalId;
    /**
     * Device-level preview listener that forwards each frame to whatever mMainPreviewCallback
     * holds at that moment, so replacing the forwarder redirects later frames without
     * re-registering this listener.
     */
    protected CamDevice.PreviewCallback                         mCamDeviceMainPreviewCallback
            = new CamDevice.PreviewCallback() {
        @Override
        public void onPreviewFrame(Image image, CamCapability result) {
            // The forwarder field is read on every frame; if it is null the handling is left to
            // CallbackHelper.
            CallbackHelper.PreviewCallbackHelper.onPreviewFrame(TAG, mMainPreviewCallback, image, mCamDevice);
        }
    };
    /**
     * Same as the main listener, but bound to the sub preview forwarder.
     */
    protected CamDevice.PreviewCallback                         mCamDeviceSubPreviewCallback
            = new CamDevice.PreviewCallback() {
        @Override
        public void onPreviewFrame(Image image, CamCapability result) {
            CallbackHelper.PreviewCallbackHelper.onPreviewFrame(TAG, mSubPreviewCallback, image, mCamDevice);
        }
    };

    /**
     * Requires a Looper to build mEventHandler: the given handler's Looper, else the calling
     * thread's Looper, else the main Looper. A maker created on a plain worker thread without a
     * handler therefore delivers its default callbacks on the main thread.
     */
    protected MakerBase(Handler eventHandler, Context context) {
        Looper looper;
        if (eventHandler == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                // Reached only when eventHandler is null and the calling thread has no Looper of
                // its own.
                looper = Looper.getMainLooper();
                if (looper == null) {
                    throw new IllegalArgumentException("No handler given, and current thread has no looper!");
                }
            }
        } else {
            looper = eventHandler.getLooper();
        }
        // A new Handler is made even when one was passed in, so the maker posts through its own
        // instance while sharing the caller's Looper.
        mEventHandler = new Handler(looper);
        mContext = context;
    }

    public Handler getEventHandler() {
        return mEventHandler;
    }

    // MakerBase Internal Control protected methods
    // ================================================================================================================
    protected abstract int getMakerIndex();

    protected abstract CLog.Tag getMakerTag();

    /**
     * Runs initializeMaker on a new thread at maximum priority and keeps it in
     * mMakerInitializingThread; callers must call joinInitializeMakerThread before depending on
     * the initialised state. Calling this twice replaces the field, and only the later thread can
     * then be joined.
     */
    protected void startInitializeMakerThread() {
        mMakerInitializingThread = new Thread(TAG + " Initializing Thread") {
            @Override
            public void run() {
                // The trace section brackets the whole initializeMaker call, so its duration
                // appears in system traces under the maker tag.
                TraceWrapper.traceBegin(TAG + "-initMaker");
                CLog.i(TAG, "run InitializeMakerThread");
                initializeMaker();
                TraceWrapper.traceEnd();
            }
        };
        mMakerInitializingThread.setPriority(Thread.MAX_PRIORITY);
        mMakerInitializingThread.start();
    }

    /**
     * Blocks until the initialising thread ends, then drops the reference so a second call returns
     * at once. With no thread started it does nothing.
     */
    protected void joinInitializeMakerThread() {
        try {
            if (mMakerInitializingThread != null) {
                mMakerInitializingThread.join();
                mMakerInitializingThread = null;
            }
        } catch (InterruptedException e) {
            // On interruption the wait is abandoned: the field keeps the thread, which may still
            // be running, and the error is only logged.
            CLog.e(TAG, "joinInitializeMakerThread fail - " + e);
        }
    }

    /**
     * Opens or closes all three processing locks in one step; setCamDeviceSessionState calls it
     * with true after CONNECTED is handled and with false on DISCONNECTED and DEVICE_CLOSED.
     */
    protected void enableProcesses(boolean enable) {
        mPreviewProcessLock.enableFlag(enable);
        mPictureProcessLock.enableFlag(enable);
        mPreviewDepthProcessLock.enableFlag(enable);
    }

    /**
     * Subclass builds its request builders, usually through createRequestBuilder so they land in
     * the three shared maps.
     */
    protected abstract void createMakerRequestBuilder() throws CamAccessException;

    /**
     * Body of the initialising thread started by startInitializeMakerThread; it runs off the
     * caller's thread.
     */
    protected abstract void initializeMaker();

    protected abstract void releaseMaker();

    /**
     * Called inside setCamDeviceSessionState for CONNECTED, after the external state callback and
     * before the processing locks are opened.
     */
    protected abstract void onCamDeviceConnected();

    protected abstract void onCamDeviceConnectFailed();

    /**
     * Called after the external callback and after the processing locks are closed; it also runs
     * on the DISCONNECTED path that leaves the state at RECONNECTING.
     */
    protected abstract void onCamDeviceDisconnected();

    /**
     * Called for DEVICE_CLOSED, after the external callback (which receives
     * onCamDeviceDisconnected) and after the locks are closed.
     */
    protected abstract void onCamDeviceClosed();

    // ================================================================================================================

    // MakerInterface override methods - connect & setting
    // ================================================================================================================

    @Override
    public synchronized void connectCamDevice(CamDevice[] camDevice, DeviceConfiguration[] deviceConfiguration,
                                              StateCallback[] stateCallback, Handler[] handler) {
        // Single-device makers reject the array form; the device is reached only through
        // mCamDevice.
        throw new UnsupportedOperationException("MakerBase variants cannot support connectCamDevice");
    }

    @Override
    public int[] startMultiPreviewRepeating() {
        // Multi-preview operations are likewise outside what single-device makers support.
        throw new UnsupportedOperationException("MakerBase variants cannot support startMultiPreviewRepeating");
    }

    /**
     * Pushes the builders' current values to the device and returns whatever id
     * CamDevice.applySettings reports. The state check throws before touching the device unless
     * the session is CONNECTED, and a CamDeviceException is rethrown as InvalidOperationException
     * with the original as cause.
     */
    @Override
    public synchronized int applySettings() throws CamAccessException {
        CLog.v(TAG, "applySettings");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            return mCamDevice.applySettings();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("applySettings fail", e);
        }
    }

    @Override
    public int[] applyMultiSettings() {
        throw new UnsupportedOperationException("MakerBase variants cannot support applyMultiSettings");
    }

    @Override
    public int[] restartMultiPreviewRepeating() {
        throw new UnsupportedOperationException("MakerBase variants cannot support restartMultiPreviewRepeating");
    }

    /**
     * Differs from applySettings only by the setTrigger(null, null) call before applying. Both run
     * inside one synchronized call, so no other synchronized maker method can slip a trigger in
     * between them.
     */
    @Override
    public synchronized int applyUnabortableSettings() throws CamAccessException {
        CLog.v(TAG, "applyUnabortableSettings");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.setTrigger(null, null);
            return mCamDevice.applySettings();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("applyUnabortableSettings fail", e);
        }
    }

    /**
     * Default: no private commands are advertised; subclasses override to list theirs.
     */
    protected MakerPrivateCommand[] getAvailableMakerPrivateCommandsInternal() {
        return new MakerPrivateCommand[0];
    }

    /**
     * Default rejects every private command; a subclass that advertises commands must override
     * this.
     */
    protected int setPrivateCommandInternal(MakerPrivateCommand makerPrivateCommand) {
        throw new UnsupportedOperationException("MakerBase variants cannot support setPrivateCommandInternal");
    }

    /**
     * Default: no private keys are advertised.
     */
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[0];
    }

    /**
     * Order matters: a null key fails first, then a session that is not CONNECTED, and only then
     * is the subclass asked for the value.
     */
    @Override
    public synchronized <T> T getPrivateSetting(MakerPrivateKey<T> privateKey) {
        checkNotNull(privateKey, "privateKey");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        return getPrivateSettingInternal(privateKey);
    }

    /**
     * Default throws, so getPrivateSetting fails for every key unless a subclass overrides this.
     */
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        throw new UnsupportedOperationException("MakerBase variants cannot support getPrivateSettingInternal");
    }

    /**
     * Logs the request, rejects a null key or value, requires CONNECTED, and passes the value
     * through translatePrivateSetting before the subclass sees it, so subclasses receive the
     * translated value rather than the caller's.
     */
    @Override
    public synchronized <T> int setPrivateSetting(MakerPrivateKey<T> privateKey,
                                                  T value) {
        CLog.v(getMakerTag(), "setPrivateSetting - %s : %s", privateKey, StringUtils.deepToString(value));
        checkNotNull(privateKey, "privateKey");
        checkNotNull(value, "value");
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        // The returned int is whatever setPrivateSettingInternal reports; the base version throws.
        return setPrivateSettingInternal(privateKey, translatePrivateSetting(privateKey, value));
    }

    /**
     * Rewrites only DEVICE_ORIENTATION; every other key passes through unchanged. The flip mode is
     * read from the current public settings through getPublicSetting, so it must have been set
     * before the orientation for the translation to apply.
     */
    private <T> T translatePrivateSetting(MakerPrivateKey<T> privateKey, T value) {
        @SuppressWarnings("UnnecessaryLocalVariable") T translatedValue = value;
        switch (privateKey.getID()) {
            case DEVICE_ORIENTATION:
                // Sensor flip mode 2: the orientation is mirrored
                if (Objects.equals(Integer.valueOf(2),
                        getPublicSetting(MakerPublicKey.SEM_REQUEST_SENSOR_SENSOR_FLIP_MODE))) {
                    // Mirrors the angle and wraps 360 to 0: 90 becomes 270, 180 stays 180, 0
                    // becomes 360 % 360 = 0. The unchecked cast assumes the key's type is Integer.
                    translatedValue = (T) Integer.valueOf((360 - (Integer) value) % 360);
                    CLog.i(getMakerTag(), "translatePrivateSetting - value(%d), translatedValue(%d)", value, translatedValue);
                }
                break;
            default:
                break;
        }
        return translatedValue;
    }

    /**
     * Default throws; subclasses that accept private keys override this and receive the translated
     * value.
     */
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey,
                                                T value) {
        throw new UnsupportedOperationException("MakerBase variants cannot support setPrivateSettingInternal");
    }

    /**
     * Forwards the AF trigger straight to the device; it needs CONNECTED and wraps
     * CamDeviceException as InvalidOperationException like applySettings.
     */
    @Override
    public synchronized void setAfTrigger(int trigger) throws CamAccessException {
        CLog.v(TAG, "setAfTrigger(%d)", trigger);
        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            mCamDevice.setAfTrigger(trigger);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setAfTrigger fail", e);
        }
    }

    /**
     * Copies the current main preview surface into an NV21 buffer and hands it to the snapshot
     * callback. Preconditions: CONNECTED, a preview surface and its size set, and the device
     * repeating either preview or record; any of these failing throws InvalidOperationException.
     * With no snapshot callback registered the checks still run but nothing is copied.
     */
    @Override
    public synchronized void takePreviewSnapShot() {
        CLog.i(TAG, "takePreviewSnapShot E");

        getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);
        try {
            // checkNotNull is expected to throw IllegalArgumentException here; it is converted so
            // callers see the same exception type as for the other failed preconditions.
            checkNotNull(mMainPreviewSurface, "previewSurface");
            checkNotNull(mMainPreviewSurfaceSize, "previewSurfaceSize");
        } catch (IllegalArgumentException exc) {
            throw new InvalidOperationException(exc);
        }

        // Repeating state ids: 1 = preview, 2 = record
        if ((1 != mCamDevice.getRepeatingState().getId())
                && 2 != mCamDevice.getRepeatingState().getId()) {
            throw new InvalidOperationException("RepeatingState is not REPEATING_PREVIEW or not REPEATING_RECORD");
        }

        // Read once into a local so a concurrent setPreviewSnapShotCallback cannot swap the
        // callback between the copy and the delivery.
        PreviewSnapShotCallback previewSnapShotCallback = mPreviewSnapShotCallback;
        if (previewSnapShotCallback != null) {
            // Direct buffer sized for one NV21 frame of the preview size; NV21 takes
            // width*height*3/2 bytes, so 1920x1080 needs 3,110,400 bytes. A new buffer is
            // allocated per snapshot.
            ByteBuffer snap = ByteBuffer.allocateDirect(
                    ImageUtils.getNV21BufferSize(mMainPreviewSurfaceSize));
            try {
                // The native copy fills the buffer from the surface; a RuntimeException from it or
                // from the delivery call is reported through onError instead of propagating.
                NativeUtils.putByteBufferFromSurface(mMainPreviewSurface, snap);
                previewSnapShotCallback.onPreviewSnapShotTaken(snap, mMainPreviewSurfaceSize, mCamDevice);
            } catch(RuntimeException e) {
                previewSnapShotCallback.onError(mCamDevice);
            }
        }

        CLog.i(TAG, "takePreviewSnapShot X");
    }
    // ================================================================================================================

    protected void onPreviewResult(CaptureResult result, CamCapability cameraCapabilities) {
    }

    /**
     * Empty hook for record results; subclasses override it to run their send* helpers on record
     * frames, as onPreviewResult does for preview frames.
     */
    protected void onRecordResult(CaptureResult result, CamCapability cameraCapabilities) {

    }

    /**
     * Synchronized so readers see the value written by setCamDeviceSessionState, which holds the
     * same lock.
     */
    protected synchronized CamDeviceSessionState getCamDeviceSessionState() {
        return mCamDeviceSessionState;
    }

    /**
     * The only writer of mCamDeviceSessionState. The requested transition is validated first, then
     * side effects run for the target state, and only at the end is the field updated, so
     * callbacks and hooks still observe the old state while they run.
     */
    protected synchronized void setCamDeviceSessionState(CamDeviceSessionState camDeviceSessionState) {
        CLog.i(TAG, "setCamDeviceSessionState E : " + camDeviceSessionState);
        // Runs before any side effect, so a transition the current state does not allow produces
        // no callbacks.
        mCamDeviceSessionState.checkTransitState(camDeviceSessionState);
        switch (camDeviceSessionState) {
            // Intermediate states change the field without notifying anyone or toggling the locks.
            case CONNECTING:
            case RECONNECTING:
            case DISCONNECTING:
                break;
            case CONNECTED:
                // Order on connect: external state callback, subclass hook, then open the
                // processing locks, so the hooks run before processing is allowed.
                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(makerStateCallback ->
                                makerStateCallback.onCamDeviceConnected(MakerBase.this, mCamDevice));
                onCamDeviceConnected();
                enableProcesses(true);
                break;
            case CONNECT_FAILED:
                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(makerStateCallback ->
                                makerStateCallback.onCamDeviceConnectFailed(MakerBase.this, mCamDevice));
                onCamDeviceConnectFailed();
                break;
            case DISCONNECTED:
                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(makerStateCallback ->
                                makerStateCallback.onCamDeviceDisconnected(MakerBase.this, mCamDevice));
                // On disconnect the locks close before the subclass hook runs, the reverse of the
                // connect order.
                enableProcesses(false);
                onCamDeviceDisconnected();
                // A DISCONNECTED request made while RECONNECTING returns here after the callbacks,
                // so the state stays RECONNECTING instead of dropping to DISCONNECTED.
                if(CamDeviceSessionState.DISCONNECTED == camDeviceSessionState &&
                        CamDeviceSessionState.RECONNECTING == mCamDeviceSessionState) {
                    return;
                }
                break;
            case DEVICE_CLOSED:
                // A closed device is reported to the client as a disconnect; only the subclass
                // gets the distinct onCamDeviceClosed hook.
                Optional.ofNullable(mMakerStateCallback)
                        .ifPresent(makerStateCallback ->
                                makerStateCallback.onCamDeviceDisconnected(MakerBase.this, mCamDevice));
                enableProcesses(false);
                onCamDeviceClosed();
                break;
            default:
                // Any other target state is refused with IllegalArgumentException after
                // checkTransitState has passed.
                throw new IllegalArgumentException(String.format(
                        Locale.UK,
                        "CamDeviceSessionState can't be changed state to %s",
                        camDeviceSessionState.toString()));
        }

        CLog.i(TAG, "CamDeviceSessionState is changed - %s -> %s", mCamDeviceSessionState, camDeviceSessionState);
        // Reached for every accepted state except the RECONNECTING early return above.
        mCamDeviceSessionState = camDeviceSessionState;
        CLog.i(TAG, "setCamDeviceSessionState X");
    }

    /**
     * Wraps the client callback in a forwarder that posts to the given handler, or to
     * mEventHandler when handler is null. Passing a null callback still installs a forwarder; what
     * it does then is up to the forwarder.
     */
    @Override
    public void setSTPictureCallback(STPictureCallback stPictureCallback, Handler handler) {
        CLog.v(TAG, "setSTPictureCallback - " + stPictureCallback);
        mSTPictureCallback = CallbackForwarder.STPictureCallbackForwarder.newInstance(
                stPictureCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Writes each session key the device advertises into the preview and picture builders of
     * mCamDevice, and into record builders when getMakerType() is 2. Keys whose name is not in
     * availableSessionKeyNames are only logged, and an empty name list writes nothing at all.
     */
    protected void setSessionKeys(List<String> availableSessionKeyNames, Map<CaptureRequest.Key<?>, Object> sessionKeys) {
        if(availableSessionKeyNames.size() > 0) {
            for (Map.Entry sKeyEntry : sessionKeys.entrySet()) {
                @SuppressWarnings("unchecked") CaptureRequest.Key<Object> requestKey =
                        (CaptureRequest.Key<Object>) sKeyEntry.getKey();
                Object value = sKeyEntry.getValue();

                // Matching is by key name string, so a key is accepted only if its getName()
                // appears verbatim in the advertised list.
                if (availableSessionKeyNames.contains(requestKey.getName())) {
                    CLog.i(TAG, "setSessionKeys - %s : %s", requestKey, value);
                    SemCaptureRequest.set(
                            mPreviewRequestBuilderMap, mCamDevice.getId(), requestKey, value);
                    SemCaptureRequest.set(
                            mPictureRequestBuilderMap, mCamDevice.getId(), requestKey, value);
                    if (2 == getMakerType()) {
                        SemCaptureRequest.set(
                                mRecordRequestBuilderMap, mCamDevice.getId(), requestKey, value);
                    }
                } else {
                    CLog.i(TAG, "setSessionKeys - %s : %s is not available", requestKey, value);
                }
            }
        } else {
            CLog.i(TAG, "setSessionKeys - availableSessionKeyNames is empty");
        }
    }

    /**
     * Assembles the vendor camera parameter from the maker's own identity plus the optional device
     * configuration. With param null only the info flag, shooting mode and operation mode are set.
     */
    protected final SemCameraParameter buildCameraParameter(DeviceConfiguration.Parameters param) {
        CLog.v(TAG, "buildCameraParameter - %s", param);
        SemCameraParameter.Builder parameterBuilder = SemCameraParameter.createBuilder();

        // The info flag is set only with a Context, an operation mode other than the one string
        // excluded here, and a package name listed in PublicMetadata.SAMSUNG_PACKAGES; a null
        // operation mode passes the mode test.
        if (mContext != null
                && !Objects.equals(getOperationMode(), "arcore")
                && PublicMetadata.SAMSUNG_PACKAGES.contains(mContext.getPackageName())) {
            parameterBuilder.setParameter(SemCameraParameter.INFO_SAMSUNG_CAMERA, true);
        }

        // The shooting mode is always the subclass's maker index, the same value
        // createRequestBuilder stamps into each builder.
        parameterBuilder.setParameter(SemCameraParameter.CONTROL_SHOOTING_MODE, getMakerIndex());
        // Operation mode is set only when the subclass overrides getOperationMode to return
        // non-null.
        Optional.ofNullable(getOperationMode())
                .ifPresent(mode -> parameterBuilder.setParameter(SemCameraParameter.CONTROL_OPERATION_MODE, mode));
        if (param != null) {
            parameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_MAX_FPS, param.getMaxFps());
            // Any positive SW VDIS value turns the boolean on; 0 or negative leaves it false.
            parameterBuilder.setParameter(SemCameraParameter.CONTROL_SW_VDIS, param.getSwVdis() > 0);
            parameterBuilder.setParameter(SemCameraParameter.CONTROL_VIDEO_BEAUTY_FACE, param.getVideoBeautyFace());
            parameterBuilder.setParameter(SemCameraParameter.CONTROL_SSM_SHOT_MODE, param.getSsmShotMode().getValue());
            // Maps the recording dynamic range value to a string: 0 gives "sdr", 1 "hdr10", 2
            // "3hdr". Any other value leaves CONTROL_RECORDING_DR_MODE unset rather than
            // defaulting it.
            switch (param.getRecordingDrMode().getValue()) {
                case 0:
                    parameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "sdr");
                    break;
                case 1:
                    parameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "hdr10");
                    break;
                case 2:
                    parameterBuilder.setParameter(SemCameraParameter.CONTROL_RECORDING_DR_MODE, "3hdr");
                    break;
                default:
                    break;
            }
            parameterBuilder.setParameter(SemCameraParameter.CONTROL_SW_SUPER_VDIS, param.getSwSuperVdis());
            parameterBuilder.setParameter(SemCameraParameter.SENSOR_STREAM_TYPE, param.getStreamType().getValue());
        }

        return parameterBuilder.build();
    }

    /**
     * Returns the cached builder for (camDevice id, physicalCameraIdSet) or creates, stamps and
     * caches a new one. Returns null when the device cannot create a builder, and nothing is
     * cached then, so the next call tries again.
     */
    protected CaptureRequest.Builder createRequestBuilder(CamDevice camDevice,
                                                          Map<Pair<String, Set<String>>, CaptureRequest.Builder> requestBuilderMap,
                                                          int template,
                                                          Set<String> physicalCameraIdSet)
            throws CamAccessException {
        // Locking the map makes the lookup, creation and insertion one step for all callers that
        // lock the same map; the ConcurrentHashMap alone would allow two callers to each create a
        // builder for the same key.
        synchronized (requestBuilderMap) {
            String cameraId = camDevice.getId();
            // Pair compares both members with equals, so two sets with the same ids map to the
            // same builder even if they are different Set objects.
            Pair<String, Set<String>> cameraIdsPair = Pair.create(cameraId, physicalCameraIdSet);
            CaptureRequest.Builder requestBuilder = requestBuilderMap.get(cameraIdsPair);
            if (requestBuilder == null) {
                try {
                    // The template only matters on first creation; a later call with a different
                    // template for the same key gets the cached builder built from the first one.
                    requestBuilder = camDevice.createRequestBuilder(template, physicalCameraIdSet);

                    // Every new builder carries the maker index as its shooting mode before anyone
                    // else sees it.
                    SemCaptureRequest.set(requestBuilder,
                            physicalCameraIdSet,
                            SemCaptureRequest.CONTROL_SHOOTING_MODE,
                            getMakerIndex());

                    requestBuilderMap.put(cameraIdsPair, requestBuilder);
                } catch (CamDeviceException e) {
                    // The failure is logged with the template and the exception type, then null is
                    // returned to the caller.
                    CLog.e(TAG, "camDevice createRequestBuilder fail(%d) by template(%s)", template, e.getType().name());
                    return null;
                }
            }
            return requestBuilder;
        }
    }

    /**
     * Video-style makers never use partial results; for the others the answer comes from the
     * device capability. With no device, or a device with no capability object, the result is
     * false.
     */
    protected boolean usePartialCaptureResult() {
        if (getMakerIndex() == MAKER_INDEX_VIDEO
                || getMakerIndex() == MAKER_INDEX_PRO_VIDEO
                || getMakerIndex() == MAKER_INDEX_SELECTIVE_FOCUS
                || getMakerIndex() == MAKER_INDEX_SLOW_MOTION_VIDEO
                || getMakerIndex() == MAKER_INDEX_HYPER_MOTION_VIDEO
                || getMakerIndex() == MAKER_INDEX_SUPER_SLOW_MOTION_VIDEO
                || getMakerIndex() == MAKER_INDEX_BOKEH_VIDEO) {
            return false;
        }
        // mCamDevice is copied once so the null check and the capability read use the same device.
        CamCapability camCapability = null;
        CamDevice camDevice = mCamDevice;
        if(camDevice != null) {
            camCapability = camDevice.getCamCapability();
        }
        return (camCapability != null && camCapability.getRequestPartialResultAvailable());
    }

    /**
     * Writes one key into the preview and picture builders of mCamDevice, and into record builders
     * when getMakerType() is 2. Keys in SECURE_MAKER_PUBLIC_REQUEST_KEY are never logged. Values
     * only reach the device on the next applySettings.
     */
    @Override
    public synchronized <T> void setPublicSetting(CaptureRequest.Key<T> key, T value) {
        checkNotNull(key, "CaptureRequest key");
        if (!MakerPublicKey.SECURE_MAKER_PUBLIC_REQUEST_KEY.contains(key)) {
            CLog.v(TAG, "setPublicSetting - %s : %s", key, StringUtils.deepToString(value));
        }
        // The ignored-key check comes first, so an ignored key is dropped even while disconnected,
        // whereas any other key throws unless the session is CONNECTED.
        if (!mIgnoredPublicSettingList.contains(key)) {
            getCamDeviceSessionState().checkState(CamDeviceSessionState.CONNECTED);

            SemCaptureRequest.set(
                    mPreviewRequestBuilderMap, mCamDevice.getId(), key, value);
            SemCaptureRequest.set(
                    mPictureRequestBuilderMap, mCamDevice.getId(), key, value);
            if (2 == getMakerType()) {
                SemCaptureRequest.set(
                        mRecordRequestBuilderMap, mCamDevice.getId(), key, value);
            }
        } else {
            CLog.v(TAG, "setPublicSetting %s is ignored", key);
        }
    }

    /**
     * True only when the second slot has a configured format matching the requested kind, e.g.
     * COMP needs mSecondCompPicCbImageFormat set; any other PicFormat value gives false.
     */
    private boolean isSupportSecondPic(PicFormat picFormat) {
        return (PicFormat.COMP == picFormat && mSecondCompPicCbImageFormat != ImageFormat.UNKNOWN)
                || (PicFormat.UN_COMP == picFormat && mSecondUnCompPicCbImageFormat != ImageFormat.UNKNOWN)
                || (PicFormat.RAW == picFormat && mSecondRawPicCbImageFormat != ImageFormat.UNKNOWN);
    }

    /**
     * Same test for the third slot's formats.
     */
    private boolean isSupportThirdPic(PicFormat picFormat) {
        return (PicFormat.COMP == picFormat && mThirdCompPicCbImageFormat != ImageFormat.UNKNOWN)
                || (PicFormat.UN_COMP == picFormat && mThirdUnCompPicCbImageFormat != ImageFormat.UNKNOWN)
                || (PicFormat.RAW == picFormat && mThirdRawPicCbImageFormat != ImageFormat.UNKNOWN);
    }

    /**
     * Builds the extra-info word from the dynamic shot result. A missing value counts as 0.
     * Example: raw 0x3000F with the hint's lowest bit set loses bits 0x2, 0x4 and 0x8 to become
     * 0x30001, the 0xffff mask leaves 0x1, and distortion correction mode 1 adds 0x80000, giving
     * 0x80001.
     */
    protected int getDsExtraInfo(CaptureResult result) {
        int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(result,
                SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                .orElse(0);

        Integer repeatingRequestHint = SemCaptureResult.get(result, SemCaptureResult.CONTROL_REPEATING_REQUEST_HINT);
        // Only the lowest bit of the repeating request hint is tested; a null hint skips the
        // clearing.
        if (repeatingRequestHint != null &&
                (repeatingRequestHint & 1) == 1) {
            // ~2 & ~4 & ~8 equals ~14, a mask that clears exactly those three bits and keeps every
            // other bit.
            dsExtraInfo &= ~2 & ~4 & ~8;
        }
        // Keeps only the low 16 bits, which drops any higher bits the result carried.
        dsExtraInfo &= 0xffff;

        Integer distortionCorrectionMode = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
        // Set after the 16-bit mask, so this flag survives; any other or missing correction mode
        // leaves it clear.
        if (Objects.equals(distortionCorrectionMode, Integer.valueOf(1))) {
            dsExtraInfo |= 0x80000;
        }

        return dsExtraInfo;
    }

    /**
     * Chooses which picture slot serves the requested format, trying in order: second slot when
     * dynamic FOV is available with stream type 1; third slot when its physical id equals
     * mCapturePhysicalId; second slot on the same id match; otherwise FIRST. Example: COMP with a
     * third config whose physical id is "2", mCapturePhysicalId 2 and a third compressed format
     * set returns THIRD. Physical ids must parse as decimal integers, or Integer.parseInt throws
     * NumberFormatException.
     */
    @SuppressWarnings("ConstantConditions")
    protected final PicType getPicType(PicFormat picFormat) {
        CamCapability camCapability = null;
        CamDevice camDevice = mCamDevice;
        if(camDevice != null) {
            camCapability = camDevice.getCamCapability();
        }
        // For RAW the raw size config is preferred and the compressed one is the fallback when the
        // raw config is null; every other format uses the compressed config directly.
        PicCbImgSizeConfig secondCompPicCbImgSizeConfig =
                Objects.equals(PicFormat.RAW, picFormat) ?
                        Optional.ofNullable(mSecondRawPicCbImgSizeConfig).orElse(mSecondCompPicCbImgSizeConfig) :
                        mSecondCompPicCbImgSizeConfig;
        PicCbImgSizeConfig thirdCompPicCbImgSizeConfig =
                Objects.equals(PicFormat.RAW, picFormat) ?
                        Optional.ofNullable(mThirdRawPicCbImgSizeConfig).orElse(mThirdCompPicCbImgSizeConfig) :
                        mThirdCompPicCbImgSizeConfig;
        // This first branch ignores physical ids entirely; it needs the capability flag,
        // mDFovStreamType equal to 1, a second config and a second-slot format for this PicFormat.
        if (camCapability != null && camCapability.getSamsungFeatureDynamicFovAvailable() &&
                Objects.equals(mDFovStreamType, Integer.valueOf(1)) &&
                (secondCompPicCbImgSizeConfig != null) && isSupportSecondPic(picFormat)) {
            CLog.i(TAG, "getPicType(%s) - dFovStreamType %d picType %s",
                    picFormat, mDFovStreamType, PicType.SECOND);
            return PicType.SECOND;
        } else if ((thirdCompPicCbImgSizeConfig != null)
                && (thirdCompPicCbImgSizeConfig.getPhysicalId() != null)
                && (Integer.parseInt(thirdCompPicCbImgSizeConfig.getPhysicalId()) == mCapturePhysicalId)
                && isSupportThirdPic(picFormat)) {
            CLog.i(TAG, "getPicType(%s) - runningPhysicalId %d picType %s",
                    picFormat, mCapturePhysicalId, PicType.THIRD);
            return PicType.THIRD;
        } else if ((secondCompPicCbImgSizeConfig != null)
                && (secondCompPicCbImgSizeConfig.getPhysicalId() != null)
                && (Integer.parseInt(secondCompPicCbImgSizeConfig.getPhysicalId()) == mCapturePhysicalId)
                && isSupportSecondPic(picFormat)) {
            CLog.i(TAG, "getPicType(%s) - runningPhysicalId %d picType %s",
                    picFormat, mCapturePhysicalId, PicType.SECOND);
            return PicType.SECOND;
        }
        // Reached when no branch matched, including when the device or its capability is null and
        // no size configs are set.
        CLog.i(TAG, "getPicType(%s) - picType %s", picFormat, PicType.FIRST);
        return PicType.FIRST;
    }

    /**
     * Default null means no operation mode: buildCameraParameter then skips CONTROL_OPERATION_MODE
     * and the info-flag mode test passes.
     */
    protected String getOperationMode() {
        return null;
    }

    /**
     * Like every setter below, the callback is wrapped in a forwarder posting to handler, or to
     * mEventHandler when handler is null. mAeState is cleared so the next result differs from the
     * cache and the new callback receives the current AE info at once.
     */
    @Override
    public void setAeInfoCallback(AeInfoCallback aeInfoCallback, Handler handler) {
        CLog.v(TAG, "setAeInfoCallback - " + aeInfoCallback);
        mAeState = null;
        mAeInfoCallback = CallbackForwarder.AeInfoCallbackForwarder.newInstance(aeInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears only mAfState of the four cached AF values; that is enough to make sendAfInfoCallback
     * fire on the next result whose AF state is non-null.
     */
    @Override
    public void setAfInfoCallback(AfInfoCallback afInfoCallback, Handler handler) {
        CLog.v(TAG, "setAfInfoCallback - " + afInfoCallback);
        mAfState = null;
        mAfInfoCallback = CallbackForwarder.AfInfoCallbackForwarder.newInstance(afInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * No cached value is kept for this event, so nothing is reset.
     */
    @Override
    public void setAgifEventCallback(AgifEventCallback agifEventCallback, Handler handler) {
        CLog.v(TAG, "setAgifEventCallback - " + agifEventCallback);
        mAgifEventCallback = CallbackForwarder.AgifEventCallbackForwarder.newInstance(agifEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setBeautyEventCallback(BeautyEventCallback beautyEventCallback, Handler handler) {
        CLog.v(TAG, "setBeautyEventCallback - " + beautyEventCallback);
        mBeautyEventCallback = CallbackForwarder.BeautyEventCallbackForwarder.newInstance(beautyEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clearing the body count makes the next non-null count reach the new callback.
     */
    @Override
    public void setBodyBeautyCallback(BodyBeautyCallback bodyBeautyCallback, Handler handler) {
        CLog.v(TAG, "setBodyBeautyCallback - " + bodyBeautyCallback);
        mBodyBeautyBodyCount = null;
        mBodyBeautyCallback =
                CallbackForwarder.BodyBeautyCallbackForwarder.newInstance(bodyBeautyCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Both cached bokeh values are cleared, so the next result with any state or rectangles is
     * delivered.
     */
    @Override
    public void setBokehInfoCallback(BokehInfoCallback bokehInfoCallback, Handler handler) {
        CLog.v(TAG, "setBokehInfoCallback - " + bokehInfoCallback);
        mBokehState = null;
        mBokehFocusedRects = null;
        mBokehInfoCallback = CallbackForwarder.BokehInfoCallbackForwarder.newInstance(bokehInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * sendBrightnessValueCallback keeps this cache current even with no callback registered, so
     * the reset here is what lets a newly registered callback get the current value.
     */
    @Override
    public void setBrightnessValueCallback(BrightnessValueCallback brightnessValueCallback, Handler handler) {
        CLog.v(TAG, "setBrightnessValueCallback - " + brightnessValueCallback);
        mBrightnessValue = null;
        mBrightnessValueCallback = CallbackForwarder.BrightnessValueCallbackForwarder.newInstance(brightnessValueCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last fps so the new callback learns the current burst rate from the next result.
     */
    @Override
    public void setBurstShotFpsCallback(BurstShotFpsCallback burstShotFpsCallback, Handler handler) {
        CLog.v(TAG, "setBurstShotFpsCallback - " + burstShotFpsCallback);
        mBurstShotFps = null;
        mBurstShotFpsCallback = CallbackForwarder.BurstShotFpsCallbackForwarder.newInstance(burstShotFpsCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Synchronized, unlike most setters. The client callback is wrapped twice: first in a
     * forwarder that posts to the handler, then in a buffer forwarder that the picture buffer path
     * uses.
     */
    @Override
    public synchronized void setBurstPictureCallback(
            BurstPictureCallback burstPictureCallback, Handler handler) {
        CLog.v(TAG, "setBurstPictureCallback(%s)",
                Integer.toHexString(System.identityHashCode(burstPictureCallback)));

        mBurstPictureCallback =
                BufferCallbackForwarder.BurstPictureBufferCallbackForwarder.newInstance(
                        CallbackForwarder.BurstPictureCallbackForwarder
                                .newInstance(
                                        burstPictureCallback,
                                        (Handler) Optional.ofNullable(
                                                handler).orElse(mEventHandler)));
    }

    /**
     * Clears the last temperature so the next non-null reading is delivered.
     */
    @Override
    public void setColorTemperatureCallback(ColorTemperatureCallback colorTemperatureCallback, Handler handler) {
        CLog.v(TAG, "setColorTemperatureCallback - " + colorTemperatureCallback);
        mColorTemperature = null;
        mColorTemperatureCallback = CallbackForwarder.ColorTemperatureCallbackForwarder.newInstance(colorTemperatureCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setCompositionGuideEventCallback(CompositionGuideEventCallback compositionGuideEventCallback, Handler handler) {
        CLog.v(TAG, "setCompositionGuideEventCallback - " + compositionGuideEventCallback);
        mCompositionGuideEventCallback = CallbackForwarder.CompositionGuideCallbackForwarder.newInstance(compositionGuideEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last centre depth; a result that keeps reporting no depth still stays silent
     * because null equals null.
     */
    @Override
    public void setDepthInfoCallback(DepthInfoCallback depthInfoCallback, Handler handler) {
        CLog.v(TAG, "setDepthInfoCallback - " + depthInfoCallback);
        mCenterDepth = null;
        mDepthInfoCallback = CallbackForwarder.DepthInfoCallbackForwarder.newInstance(depthInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setDistanceMeasureEventCallback(DistanceMeasureCallback distanceMeasureCallback, Handler handler) {
        CLog.v(TAG, "setDistanceMeasureEventCallback - " + distanceMeasureCallback);
        mDistanceMeasureEventCallback = CallbackForwarder.DistanceMeasureCallbackForwarder.newInstance(distanceMeasureCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setDofMultiInfoCallback(DofMultiInfoCallback dofMultiInfoCallback, Handler handler) {
        CLog.v(TAG, "setDofMultiInfoCallback - " + dofMultiInfoCallback);
        mDofMultiInfoCallback = CallbackForwarder.DofMultiInfoCallbackForwarder.newInstance(dofMultiInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setDofSingleInfoCallback(DofSingleInfoCallback dofSingleInfoCallback, Handler handler) {
        CLog.v(TAG, "setDofSingleInfoCallback - " + dofSingleInfoCallback);
        mDofSingleInfoCallback = CallbackForwarder.DofSingleInfoCallbackForwarder.newInstance(dofSingleInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Resets to the MIN_VALUE sentinel rather than null, because
     * sendDynamicShotCaptureDurationCallback compares against a value that is 0 when absent.
     */
    @Override
    public void setDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback dynamicShotCaptureDurationCallback, Handler handler) {
        CLog.v(TAG, "setDynamicShotCaptureDurationCallback - " + dynamicShotCaptureDurationCallback);
        mDsCaptureDuration = Integer.MIN_VALUE;
        mDynamicShotCaptureDurationCallback = CallbackForwarder.DynamicShotCaptureDurationCallbackForwarder.newInstance(dynamicShotCaptureDurationCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Resets all three dynamic shot fields to sentinels so the first result after registration is
     * always delivered.
     */
    @Override
    public void setDynamicShotInfoCallback(DynamicShotInfoCallback dynamicShotInfoCallback, Handler handler) {
        CLog.v(TAG, "setDynamicShotInfoCallback - " + dynamicShotInfoCallback);
        mDsCondition = Integer.MIN_VALUE;
        mDsExtraInfo = Integer.MIN_VALUE;
        mDsDeviceInfo = Long.MIN_VALUE;
        mDynamicShotInfoCallback = CallbackForwarder.DynamicShotInfoCallbackForwarder.newInstance(dynamicShotInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setDynamicViewingResultCallback(DynamicViewingResultCallback dynamicViewingResultCallback, Handler handler) {
        CLog.v(TAG, "setDynamicViewingResultCallback - " + dynamicViewingResultCallback);
        mDynamicViewingResultCallback = CallbackForwarder.DynamicViewingResultCallbackForwarder.newInstance(dynamicViewingResultCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last EV value so the next non-null one fires.
     */
    @Override
    public void setEvCompensationValueCallback(EvCompensationValueCallback evCompensationValueCallback, Handler handler) {
        CLog.v(TAG, "setEvCompensationValueCallback - " + evCompensationValueCallback);
        mEvCompensationValue = null;
        mEvCompensationValueCallback = CallbackForwarder.EvCompensationValueCallbackForwarder.newInstance(evCompensationValueCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last exposure time so the next non-null one fires.
     */
    @Override
    public void setExposureTimeCallback(ExposureTimeCallback exposureTimeCallback, Handler handler) {
        CLog.v(TAG, "setExposureTimeCallback - " + exposureTimeCallback);
        mExposureTime = null;
        mExposureTimeCallback = CallbackForwarder.ExposureTimeCallbackForwarder.newInstance(exposureTimeCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setFaceAlignmentEventCallback(FaceAlignmentEventCallback faceAlignmentEventCallback,
                                              Handler handler) {
        CLog.v(TAG, "setFaceAlignmentEventCallback - " + faceAlignmentEventCallback);
        mFaceAlignmentEventCallback = CallbackForwarder.FaceAlignmentEventCallbackForwarder.newInstance(faceAlignmentEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setFaceLandmarkEventCallback(FaceLandmarkEventCallback faceLandmarkEventCallback,
                                             Handler handler) {
        CLog.v(TAG, "setFaceLandmarkEventCallback - " + faceLandmarkEventCallback);
        mFaceLandmarkEventCallback = CallbackForwarder.FaceLandmarkEventCallbackForwarder.newInstance(faceLandmarkEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setFaceRecognitionEventCallback(FaceRecognitionEventCallback faceRecognitionEventCallback, Handler handler) {
        CLog.v(TAG, "FaceRecognitionEventCallback - " + faceRecognitionEventCallback);
        mFaceRecognitionEventCallback = CallbackForwarder.FaceRecognitionEventCallbackForwarder.newInstance(faceRecognitionEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setHumanTrackingEventCallback(HumanTrackingEventCallback humanTrackingEventCallback, Handler handler) {
        CLog.v(TAG, "setHumanTrackingEventCallback - " + humanTrackingEventCallback);
        mHumanTrackingEventCallback = CallbackForwarder.HumanTrackingEventCallbackForwarder.newInstance(humanTrackingEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Face delivery does not use a value cache; mNeedNullFaceCb alone decides whether an empty
     * face list is reported.
     */
    @Override
    public void setFaceDetectionInfoCallback(FaceDetectionInfoCallback faceDetectionInfoCallback, Handler handler) {
        CLog.v(TAG, "setFaceDetectionInfoCallback - " + faceDetectionInfoCallback);
        mFaceDetectionInfoCallback = CallbackForwarder.FaceDetectionInfoCallbackForwarder.newInstance(faceDetectionInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setFacialAttributeEventCallback(FacialAttributeEventCallback facialAttributeEventCallback, Handler handler) {
        CLog.v(TAG, "setFacialAttributeEventCallback - " + facialAttributeEventCallback);
        mFacialAttributeEventCallback =
                CallbackForwarder.FacialAttributeEventCallbackForwarder.newInstance(facialAttributeEventCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setFoodEventCallback(FoodEventCallback foodEventCallback, Handler handler) {
        CLog.v(TAG, "setFoodEventCallback - " + foodEventCallback);
        mFoodEventCallback = CallbackForwarder.FoodEventCallbackForwarder.newInstance(foodEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));

    }

    @Override
    public void setGestureAttributeEventCallback(GestureAttributeEventCallback gestureAttributeEventCallback, Handler handler) {
        CLog.v(TAG, "setGestureAttributeEventCallback - " + gestureAttributeEventCallback);
        mGestureAttributeEventCallback =
                CallbackForwarder.GestureAttributeEventCallbackForwarder.newInstance(gestureAttributeEventCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setHandGestureEventCallback(HandGestureEventCallback handGestureEventCallback, Handler handler) {
        CLog.v(TAG, "setHandGestureEventCallback - " + handGestureEventCallback);
        mHandGestureEventCallback = CallbackForwarder.HandGestureEventCallbackForwarder.newInstance(handGestureEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setIntelligentGuideEventCallback(IntelligentGuideEventCallback intelligentGuideEventCallback, Handler handler) {
        CLog.v(TAG, "setIntelligentGuideEventCallback - " + intelligentGuideEventCallback);
        mIntelligentGuideEventCallback = CallbackForwarder.IntelligentGuideEventCallbackForwarder.newInstance(intelligentGuideEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last dirty-lens flag so the next non-null reading is delivered.
     */
    @Override
    public void setLensDirtyDetectCallback(LensDirtyDetectCallback lensDirtyDetectCallback,
                                           Handler handler) {
        CLog.v(TAG, "setLensDirtyDetectCallback - " + lensDirtyDetectCallback);
        mLensDirtyDetect = null;
        mLensDirtyDetectCallback = CallbackForwarder.LensDirtyDetectCallbackForwarder.newInstance(lensDirtyDetectCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Only the lens state is cleared; aperture and focus distance keep their old values, which
     * does not matter because any difference in the state alone triggers a callback.
     */
    @Override
    public void setLensInfoCallback(LensInfoCallback lensInfoCallback, Handler handler) {
        CLog.v(TAG, "setLensInfoCallback - " + lensInfoCallback);
        mLensState = null;
        mLensInfoCallback = CallbackForwarder.LensInfoCallbackForwarder.newInstance(lensInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last suggestion so the next non-null one reaches the new callback.
     */
    @Override
    public void setLensSuggestionCallback(LensSuggestionCallback lensSuggestionCallback,
                                          Handler handler) {
        CLog.v(TAG, "setLensSuggestionCallback - " + lensSuggestionCallback);
        mLensSuggestion = null;
        mLensSuggestionCallback =
                CallbackForwarder.LensSuggestionCallbackForwarder.newInstance(lensSuggestionCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));

    }

    /**
     * Clears the last light condition so the next non-null one fires.
     */
    @Override
    public void setLightConditionCallback(LightConditionCallback lightConditionCallback, Handler handler) {
        CLog.v(TAG, "setLightConditionCallback - " + lightConditionCallback);
        mLightCondition = null;
        mLightConditionCallback =
                CallbackForwarder.LightConditionCallbackForwarder.newInstance(lightConditionCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));

    }

    /**
     * Clears the last HDR state so the next non-null one fires.
     */
    @Override
    public void setLiveHdrStateCallback(LiveHdrStateCallback liveHdrStateCallback, Handler handler) {
        CLog.v(TAG, "setLiveHdrStateCallback - " + liveHdrStateCallback);
        mLiveHdrState = null;
        mLiveHdrStateCallback =
                CallbackForwarder.LiveHdrStateCallbackForwarder.newInstance(liveHdrStateCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last crop rectangles so the next non-null array is delivered.
     */
    @Override
    public void setMultiViewInfoCallback(MultiViewInfoCallback multiViewInfoCallback,
                                         Handler handler) {
        CLog.v(TAG, "setMultiViewInfoCallback - " + multiViewInfoCallback);
        mMultiViewCropRoiRects = null;
        mMultiViewInfoCallback =
                CallbackForwarder.MultiViewInfoCallbackForwarder.newInstance(multiViewInfoCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setObjectTrackingInfoCallback(ObjectTrackingInfoCallback objectTrackingInfoCallback, Handler handler) {
        CLog.v(TAG, "setObjectTrackingInfoCallback - " + objectTrackingInfoCallback);
        mObjectTrackingInfoCallback = CallbackForwarder.ObjectTrackingInfoCallbackForwarder.newInstance(objectTrackingInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setOutFocusEventCallback(OutFocusEventCallback outFocusEventCallback, Handler handler) {
        CLog.v(TAG, "setOutFocusEventCallback - " + outFocusEventCallback);
        mOutFocusEventCallback = CallbackForwarder.OutFocusEventCallbackForwarder.newInstance(outFocusEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setPalmDetectionEventCallback(PalmDetectionEventCallback palmDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setPalmDetectionEventCallback - " + palmDetectionEventCallback);
        mPalmDetectionEventCallback = CallbackForwarder.PalmDetectionEventCallbackForwarder.newInstance(palmDetectionEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setPanoramaEventCallback(PanoramaEventCallback panoramaEventCallback, Handler handler) {
        CLog.v(TAG, "setPanoramaEventCallback - " + panoramaEventCallback);
        // Before replacing the panorama forwarder, callbacks it has already posted but not yet run
        // are cancelled by its token, so the old client gets no late events after the switch. The
        // cast expects the field to hold that forwarder type.
        Optional.ofNullable((CallbackForwarder.PanoramaCallbackForwarder) mPanoramaEventCallback)
                .ifPresent(CallbackForwarder::cancelForwardedCallbacksWithToken);
        mPanoramaEventCallback = CallbackForwarder.PanoramaCallbackForwarder.newInstance(panoramaEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setPostProcessorStatusCallback(PostProcessorStatusCallback postProcessorStatusCallback, Handler handler) {
        CLog.v(TAG, "setPostProcessorStatusCallback - " + postProcessorStatusCallback);
        mPostProcessorStatusCallback =
                CallbackForwarder.PostProcessorCallbackForwarder.newInstance(
                        postProcessorStatusCallback,
                        (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * takePreviewSnapShot reads this field once per snapshot, so replacing it affects only later
     * snapshots.
     */
    @Override
    public void setPreviewSnapShotCallback(PreviewSnapShotCallback previewSnapShotCallback, Handler handler) {
        CLog.v(TAG, "setPreviewSnapShotCallback - " + previewSnapShotCallback);
        mPreviewSnapShotCallback = CallbackForwarder.PreviewSnapShotCallbackForwarder.newInstance(previewSnapShotCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setPreviewStateCallback(PreviewStateCallback previewStateCallback, Handler handler) {
        CLog.v(TAG, "setPreviewStateCallback - " + previewStateCallback);
        mPreviewStateCallback = CallbackForwarder.PreviewStateCallbackForwarder.newInstance(previewStateCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setQRCodeDetectionEventCallback(QRCodeDetectionEventCallback qrCodeDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setQRCodeDetectionEventCallback - " + qrCodeDetectionEventCallback);
        mQRCodeDetectionEventCallback = CallbackForwarder.QRCodeDetectionEventCallbackForwarder.newInstance(qrCodeDetectionEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setSceneDetectionEventCallback(SceneDetectionEventCallback sceneDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setSceneDetectionEventCallback - " + sceneDetectionEventCallback);
        mSceneDetectionEventCallback = CallbackForwarder.SceneDetectionEventCallbackForwarder.newInstance(sceneDetectionEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setSceneDetectionInfoCallback(SceneDetectionInfoCallback sceneDetectionInfoCallback, Handler handler) {
        CLog.v(TAG, "setSceneDetectionInfoCallback - " + sceneDetectionInfoCallback);
        mSceneDetectionInfoCallback = CallbackForwarder.SceneDetectionInfoCallbackForwarder.newInstance(sceneDetectionInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setSingleBokehEventCallback(SingleBokehEventCallback singleBokehCompletedCallback, Handler handler) {
        CLog.v(TAG, "setSingleBokehEventCallback - " + singleBokehCompletedCallback);
        mSingleBokehEventCallback = CallbackForwarder.SingleBokehEventCallbackForwarder.newInstance(singleBokehCompletedCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setStarEffectEventCallback(StarEffectEventCallback starEffectEventCallback,
                                           Handler handler) {
        CLog.v(TAG, "setStarEffectEventCallback - " + starEffectEventCallback);
        mStarEffectEventCallback = CallbackForwarder.StarEffectEventCallbackForwarder.newInstance(starEffectEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last progress so the next non-null progress value reaches the new callback.
     */
    @Override
    public void setStillCaptureProgressCallback(StillCaptureProgressCallback stillCaptureProgressCallback, Handler handler) {
        CLog.v(TAG, "setStillCaptureProgressCallback - " + stillCaptureProgressCallback);
        mStillCaptureProgress = null;
        mStillCaptureProgressCallback = CallbackForwarder.StillCaptureProgressCallbackForwarder.newInstance(stillCaptureProgressCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last sensitivity so the next non-null reading fires.
     */
    @Override
    public void setSensorSensitivityCallback(SensorSensitivityCallback sensorSensitivityCallback, Handler handler) {
        CLog.v(TAG, "setSensorSensitivityCallback - " + sensorSensitivityCallback);
        mSensorSensitivity = null;
        mSensorSensitivityCallback = CallbackForwarder.SensorSensitivityCallbackForwarder.newInstance(sensorSensitivityCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setSlowMotionEventDetectionEventCallback(SlowMotionEventDetectionEventCallback slowMotionCallback, Handler handler) {
        CLog.v(TAG, "setSlowMotionEventDetectionEventCallback - " + slowMotionCallback);
        mSlowMotionEventDetectionEventCallback = CallbackForwarder.SlowMotionEventDetectionEventCallbackForwarder.newInstance(slowMotionCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setSmartScanEventCallback(SmartScanEventCallback smartScanEventCallback, Handler handler) {
        CLog.v(TAG, "setSmartScanEventCallback - " + smartScanEventCallback);
        mSmartScanEventCallback = CallbackForwarder.SmartScanEventCallbackForwarder.newInstance(smartScanEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * All three super slow motion values are cleared so any non-null value in the next result
     * fires.
     */
    @Override
    public void setSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback superSlowMotionInfoCallback, Handler handler) {
        CLog.v(TAG, "setSuperSlowMotionInfoCallback - " + superSlowMotionInfoCallback);
        mSuperSlowMotionMode = null;
        mSuperSlowMotionState = null;
        mSuperSlowMotionTrigger = null;
        mSuperSlowMotionInfoCallback = CallbackForwarder.SuperSlowMotionInfoCallbackForwarder.newInstance(superSlowMotionInfoCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setSwFaceDetectionEventCallback(SwFaceDetectionEventCallback swFaceDetectionEventCallback, Handler handler) {
        CLog.v(TAG, "setSwFaceDetectionEventCallback - " + swFaceDetectionEventCallback);
        mSwFaceDetectionEventCallback = CallbackForwarder.SwFaceDetectionEventCallbackForwarder.newInstance(swFaceDetectionEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last touch AE state so the next non-null state fires.
     */
    @Override
    public void setTouchAeStateCallback(TouchAeStateCallback touchAeStateCallback, Handler handler) {
        CLog.v(TAG, "setTouchAeStateCallback - " + touchAeStateCallback);
        mTouchAeState = null;
        mTouchAeStateCallback = CallbackForwarder.TouchAeStateCallbackForwarder.newInstance(touchAeStateCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    public void setWideSelfieEventCallback(WideSelfieEventCallback wideSelfieEventCallback,
                                           Handler handler) {
        CLog.v(TAG, "setWideSelfieEventCallback - " + wideSelfieEventCallback);
        // Same cancellation as the panorama setter: pending posts from the previous wide selfie
        // forwarder are dropped before the new one is installed.
        Optional.ofNullable((CallbackForwarder.WideSelfieEventCallbackForwarder) mWideSelfieEventCallback)
                .ifPresent(CallbackForwarder::cancelForwardedCallbacksWithToken);
        mWideSelfieEventCallback = CallbackForwarder.WideSelfieEventCallbackForwarder.newInstance(wideSelfieEventCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Clears the last zoom lock state so the next non-null state fires.
     */
    @Override
    public void setZoomLockStateCallback(ZoomLockStateCallback zoomLockStateCallback, Handler handler) {
        CLog.v(TAG, "setZoomLockStateCallback - " + zoomLockStateCallback);
        mZoomLockState = null;
        mZoomLockStateCallback = CallbackForwarder.ZoomLockStateCallbackForwarder.newInstance(zoomLockStateCallback,
                (Handler) Optional.ofNullable(handler).orElse(mEventHandler));
    }

    /**
     * Delivers AE mode, state, regions and extra mode when any of them differs from the cached
     * copy. The extra mode is read only when the capability advertises AE priority mode and is
     * null otherwise. The cache is updated before the call, so a callback that throws does not
     * cause a repeat on the next equal result.
     */
    protected void sendAeInfoCallback(AeInfoCallback aeInfoCallback,
                                      Long timeStamp,
                                      CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (aeInfoCallback != null && camDevice != null) {
            Integer aeMode = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AE_MODE);
            Integer aeState = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AE_STATE);
            MeteringRectangle[] aeRegions = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AE_REGIONS);
            Integer aeExtraMode = camDevice.getCamCapability().getSamsungFeatureAePriorityModeAvailable() ?
                    SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_AE_EXTRA_MODE) : null;
            // Regions are compared with deepEquals, so a new array holding equal rectangles does
            // not count as a change.
            if (!Objects.equals(mAeMode, aeMode) ||
                !Objects.equals(mAeState, aeState) ||
                !Objects.deepEquals(mAeRegions, aeRegions) ||
                !Objects.equals(mAeExtraMode, aeExtraMode)) {
                mAeMode = aeMode;
                mAeState = aeState;
                mAeRegions = aeRegions;
                mAeExtraMode = aeExtraMode;
                aeInfoCallback.onAeInfoChanged(timeStamp,
                        new AeInfoCallback.AeInfo(aeMode, aeState, aeRegions, aeExtraMode),
                        camDevice);
                CLog.v(TAG, "sendAeInfoCallback - TimeStamp(%d) AeMode(%d), AeState(%d), AeRegions(%s), AeExtraMode(%d), camDevice: %s",
                        timeStamp, aeMode, aeState, Arrays.deepToString(aeRegions), aeExtraMode, camDevice);
            }
        }
    }

    /**
     * Same change test as AE, over AF mode, state, trigger and regions; no log line is written for
     * AF changes.
     */
    protected void sendAfInfoCallback(AfInfoCallback afInfoCallback,
                                      Long timeStamp,
                                      CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (afInfoCallback != null && camDevice != null) {
            Integer afMode = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_MODE);
            Integer afState = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_STATE);
            Integer afTrigger = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_TRIGGER);
            MeteringRectangle[] afRegions = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_REGIONS);
            if (!Objects.equals(mAfMode, afMode) ||
                !Objects.equals(mAfState, afState) ||
                !Objects.equals(mAfTrigger, afTrigger) ||
                !Objects.deepEquals(mAfRegions, afRegions)) {
                mAfMode = afMode;
                mAfState = afState;
                mAfTrigger = afTrigger;
                mAfRegions = afRegions;
                afInfoCallback.onAfInfoChanged(timeStamp,
                        new AfInfoCallback.AfInfo(afMode, afState, afTrigger, afRegions),
                        camDevice);
            }
        }
    }

    /**
     * Fires on any change of the body count, including a change to null when the result stops
     * carrying the key.
     */
    protected void sendBodyBeautyCallback(BodyBeautyCallback bodyBeautyCallback,
                                          Long timeStamp,
                                          CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (bodyBeautyCallback != null && camDevice != null) {
            Integer bodyBeautyBodyCount = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BODY_BEAUTY_BODY_COUNT);
            if (!Objects.equals(mBodyBeautyBodyCount, bodyBeautyBodyCount)) {
                mBodyBeautyBodyCount = bodyBeautyBodyCount;
                bodyBeautyCallback.onBodyBeautyBodyCountChanged(timeStamp, bodyBeautyBodyCount, camDevice);
                CLog.v(TAG, "onBodyBeautyChanged - TimeStamp(%d) BodyBeautyBodyCount(%d), camDevice: %s",
                        timeStamp, bodyBeautyBodyCount, camDevice);
            }
        }
    }

    /**
     * The change test covers only state and focused rectangles; a crop region change alone does
     * not fire, though the current crop region is sent with each callback that does.
     */
    protected void sendBokehInfoCallback(BokehInfoCallback bokehInfoCallback,
                                         Long timeStamp,
                                         CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (bokehInfoCallback != null && camDevice != null) {
            Integer bokehState = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BOKEH_STATE);
            MeteringRectangle[] bokehFocusedRects = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BOKEH_FOCUSED_RECTS);
            Rect bokehCropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
            if (!Objects.equals(mBokehState, bokehState) ||
                !Arrays.equals(mBokehFocusedRects, bokehFocusedRects)) {
                mBokehState = bokehState;
                mBokehFocusedRects = bokehFocusedRects;
                BokehInfoCallback.BokehInfo bokehInfo = new BokehInfoCallback.BokehInfo(bokehState, bokehFocusedRects, bokehCropRegion);
                bokehInfoCallback.onBokehInfoChanged(timeStamp, bokehInfo, camDevice);
            }
        }
    }

    /**
     * Unlike the other helpers, the cache is updated whenever the device exists, even with no
     * callback; the callback, if any, gets the value only on a change.
     */
    protected void sendBrightnessValueCallback(BrightnessValueCallback brightnessValueCallback,
                                               Long timeStamp,
                                               CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (camDevice != null) {
            Integer brightnessValue = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE);
            if (!Objects.equals(mBrightnessValue, brightnessValue)) {
                mBrightnessValue = brightnessValue;
                Optional.ofNullable(brightnessValueCallback)
                        .ifPresent(callback ->
                                callback.onBrightnessValueChanged(timeStamp, brightnessValue, camDevice));
            }
        }
    }

    /**
     * Fires on any change of the reported burst fps, logged at info level.
     */
    protected void sendBurstShotFpsCallback(BurstShotFpsCallback burstShotFpsCallback,
                                            Long timeStamp,
                                            CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (burstShotFpsCallback != null && camDevice != null) {
            Integer burstShotFps = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BURST_SHOT_FPS);
            if (!Objects.equals(mBurstShotFps, burstShotFps)) {
                mBurstShotFps = burstShotFps;
                burstShotFpsCallback.onBurstShotFpsChanged(timeStamp, burstShotFps, camDevice);
                CLog.i(TAG, "sendBurstShotFpsCallback - TimeStamp(%d) BurstShotFps(%d) camDevice: %s",
                        timeStamp, burstShotFps, camDevice);
            }
        }
    }

    /**
     * Fires on any change of the reported colour temperature.
     */
    protected void sendColorTemperatureCallback(ColorTemperatureCallback colorTemperatureCallback,
                                                Long timeStamp,
                                                CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (colorTemperatureCallback != null && camDevice != null) {
            Integer colorTemperature = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_COLOR_TEMPERATURE);
            if (!Objects.equals(mColorTemperature, colorTemperature)) {
                mColorTemperature = colorTemperature;
                colorTemperatureCallback.onColorTemperatureChanged(timeStamp, colorTemperature, camDevice);
            }
        }
    }

    /**
     * Uses only the first element of the depth array; a missing or empty array counts as null.
     * Example: [120, 40] then [120, 55] fires once, because only 120 is compared.
     */
    protected void sendDepthInfoCallback(DepthInfoCallback depthInfoCallback,
                                         Long timeStamp,
                                         CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (depthInfoCallback != null && camDevice != null) {
            int[] depthInfo = SemCaptureResult.get(captureResult, SemCaptureResult.DEPTH_INFO);
            Integer centerDepth = (depthInfo != null && depthInfo.length > 0) ?
                    depthInfo[0] : null;
            if (!Objects.equals(mCenterDepth, centerDepth)) {
                mCenterDepth = centerDepth;
                depthInfoCallback.onDepthInfoChanged(timeStamp, centerDepth, camDevice);
            }
        }
    }

    /**
     * No cache: every result that passes isDofMultiInfoCallbackRequired for its AF mode and info,
     * and also carries multi data, is delivered, so repeats are possible.
     */
    protected void sendDofMultiInfoCallback(DofMultiInfoCallback dofMultiInfoCallback,
                                            Long timeStamp,
                                            CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (dofMultiInfoCallback != null && camDevice != null) {
            int[] dofMultiInfo = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DOF_MULTI_INFO);
            if (dofMultiInfo != null &&
                    DofMultiInfoCallback.DofMultiInfo.isDofMultiInfoCallbackRequired(
                            SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_MODE), dofMultiInfo)) {
                int[] dofMultiData = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DOF_MULTI_DATA);
                if (dofMultiData != null) {
                    dofMultiInfoCallback.onDofMultiInfoChanged(timeStamp,
                            new DofMultiInfoCallback.DofMultiInfo(
                                    SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_STATE), dofMultiInfo, dofMultiData
                            ),
                            camDevice);
                }
            }
        }
    }

    /**
     * No cache: each result whose AF mode and state pass isDofSingleInfoCallbackRequired and that
     * carries both lens info and single data is delivered.
     */
    protected void sendDofSingleInfoCallback(DofSingleInfoCallback dofSingleInfoCallback,
                                             Long timeStamp,
                                             CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (dofSingleInfoCallback != null && camDevice != null) {
            Integer afMode = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_MODE);
            Integer afState = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_STATE);
            if (DofSingleInfoCallback.DofSingleInfo.isDofSingleInfoCallbackRequired(afMode, afState)) {
                int[] lensInfo = SemCaptureResult.get(captureResult, SemCaptureResult.LENS_INFO_CURRENT_INFO);
                int[] dofSingleData = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DOF_SINGLE_DATA);
                if (lensInfo != null && dofSingleData != null) {
                    dofSingleInfoCallback.onDofSingleInfoChanged(timeStamp,
                            new DofSingleInfoCallback.DofSingleInfo(afMode, afState, lensInfo, dofSingleData),
                            camDevice);
                }
            }
        }
    }

    /**
     * A missing duration counts as 0, so the sentinel start guarantees one callback even when the
     * first result has no duration.
     */
    protected void sendDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback dynamicShotCaptureDurationCallback,
                                                          Long timeStamp,
                                                          CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (dynamicShotCaptureDurationCallback != null && camDevice != null) {
            Integer dsCaptureDuration = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_CAPTURE_DURATION))
                    .orElse(0);
            if(!Objects.equals(mDsCaptureDuration, dsCaptureDuration)) {
                mDsCaptureDuration = dsCaptureDuration;
                dynamicShotCaptureDurationCallback.onDynamicShotCaptureDurationChanged(timeStamp, dsCaptureDuration, camDevice);
                CLog.i(TAG, "sendDynamicShotCaptureDurationCallback - TimeStamp(%d) dynamicShotCaptureDuration(%d) camDevice: %s",
                        timeStamp, dsCaptureDuration, camDevice);
            }
        }
    }

    /**
     * Compares condition, extra info and device info as primitives against their sentinels. Device
     * info is read only when the capability advertises it and is 0 otherwise. On a change the
     * processing mode is the bitwise OR of the mode derived from the condition and the one derived
     * from the extra info.
     */
    protected void sendDynamicShotInfoCallback(DynamicShotInfoCallback dynamicShotInfoCallback,
                                               Long timeStamp,
                                               CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (dynamicShotInfoCallback != null && camDevice != null) {
            int dsCondition = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION))
                    .orElse(0);
            long dsDeviceInfo = 0L;
            if (camDevice.getCamCapability().getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                dsDeviceInfo = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_DEVICE_INFO))
                        .orElse(0L);
            }
            // Extra info goes through getDsExtraInfo, so bits that method clears cannot trigger a
            // callback by themselves.
            int dsExtraInfo = getDsExtraInfo(captureResult);
            if ((mDsCondition != dsCondition) ||
                    (mDsExtraInfo != dsExtraInfo) ||
                    (mDsDeviceInfo != dsDeviceInfo)) {
                int processingMode = PublicMetadata.getDsMode(dsCondition) |
                        PublicMetadata.getDsExtraInfoProcessingMode(dsExtraInfo);
                mDsCondition = dsCondition;
                mDsExtraInfo = dsExtraInfo;
                mDsDeviceInfo = dsDeviceInfo;
                DynamicShotInfo dynamicShotInfo = new DynamicShotInfo(processingMode, dsCondition, dsExtraInfo, dsDeviceInfo);
                dynamicShotInfoCallback.onDynamicShotInfoChanged(timeStamp, dynamicShotInfo, camDevice);
                CLog.i(TAG, "sendDynamicShotInfoCallback - TimeStamp(%d) dynamicShotInfo(%s) camDevice: %s",
                        timeStamp, dynamicShotInfo, camDevice);
            }
        }
    }

    /**
     * No cache: every result carrying the byte array is delivered, so identical arrays are sent
     * again on each frame.
     */
    protected void sendDynamicViewingResultCallback(DynamicViewingResultCallback dynamicViewingResultCallback,
                                                    Long timeStamp,
                                                    CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (camDevice != null && dynamicViewingResultCallback != null) {
            byte[] dynamicViewingResult = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_VIEWING_RESULT);
            if (dynamicViewingResult != null) {
                dynamicViewingResultCallback.onDynamicViewingResult(timeStamp, dynamicViewingResult, camDevice);
                CLog.v(TAG, "sendDynamicViewingResultCallback - TimeStamp(%d) dynamicViewingResult(%s) camDevice: %s",
                        timeStamp, StringUtils.deepToString(dynamicViewingResult), camDevice);
            }
        }
    }

    /**
     * Fires on any change of the EV compensation value, including to or from null.
     */
    protected void sendEvCompensationValueCallback(EvCompensationValueCallback evCompensationValueCallback,
                                                   Long timeStamp,
                                                   CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (evCompensationValueCallback != null && camDevice != null) {
            Integer evCompensationValue = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_EV_COMPENSATION_VALUE);
            if (!Objects.equals(mEvCompensationValue, evCompensationValue)) {
                mEvCompensationValue = evCompensationValue;
                evCompensationValueCallback.onEvCompensationValueChanged(timeStamp, evCompensationValue, camDevice);
                CLog.v(TAG, "sendEvCompensationValueCallback - TimeStamp(%d) evCompensationValue(%d) camDevice: %s",
                        timeStamp, evCompensationValue, camDevice);
            }
        }
    }

    /**
     * Fires on any change of the sensor exposure time.
     */
    protected void sendExposureTimeCallback(ExposureTimeCallback exposureTimeCallback,
                                            Long timeStamp,
                                            CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (exposureTimeCallback != null && camDevice != null) {
            Long exposureTime = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_EXPOSURE_TIME);
            if (!Objects.equals(mExposureTime, exposureTime)) {
                mExposureTime = exposureTime;
                exposureTimeCallback.onExposureTimeChanged(timeStamp, exposureTime, camDevice);
                CLog.v(TAG, "sendExposureTimeCallback - TimeStamp(%d) ExposureTime(%d) camDevice: %s",
                        timeStamp, exposureTime, camDevice);
            }
        }
    }

    /**
     * Does nothing unless face detection is on in the result, the result carries both faces and a
     * crop region, and a callback exists. A non-empty face list is always delivered; an empty one
     * only once after a non-empty one. Example: 2 faces, then 0, then 0 gives callbacks for the
     * first two results only.
     */
    protected void sendFaceDetectionInfoCallback(FaceDetectionInfoCallback faceDetectionInfoCallback,
                                                 Long timeStamp,
                                                 CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (faceDetectionInfoCallback != null && camDevice != null) {
            Integer faceDetectMode = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACE_DETECT_MODE);
            if (faceDetectMode != null && faceDetectMode != CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF) {
                Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
                Rect cropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
                if (faces != null && cropRegion != null) {
                    if (faces.length > 0) {
                        faceDetectionInfoCallback.onFaceDetection(timeStamp,
                                new FaceDetectionInfoCallback.FaceDetectionInfo(faces, cropRegion),
                                camDevice);
                        mNeedNullFaceCb = true;
                        CLog.v(TAG, "sendFaceDetectionInfoCallback - TimeStamp(%d) Faces Length(%d) camDevice: %s",
                                timeStamp, faces.length, camDevice);
                    } else if (mNeedNullFaceCb) {
                        faceDetectionInfoCallback.onFaceDetection(timeStamp,
                                new FaceDetectionInfoCallback.FaceDetectionInfo(faces, cropRegion),
                                camDevice);
                        mNeedNullFaceCb = false;
                        CLog.v(TAG, "sendFaceDetectionInfoCallback - TimeStamp(%d) Faces Length(%d) camDevice: %s",
                                timeStamp, faces.length, camDevice);
                    }
                } else {
                    // Reached when detection is on but faces or crop region is absent; it only
                    // logs.
                    CLog.e(TAG, "sendFaceDetectionInfoCallback - Faces(null)");
                }
            }
        }
    }

    /**
     * Fires on any change of the dirty-lens flag.
     */
    protected void sendLensDirtyDetectCallback(LensDirtyDetectCallback lensDirtyDetectCallback,
                                               Long timeStamp,
                                               CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (lensDirtyDetectCallback != null && camDevice != null) {
            Boolean lensDirtyDetect = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LENS_DIRTY_DETECT);
            if (!Objects.equals(mLensDirtyDetect, lensDirtyDetect)) {
                mLensDirtyDetect = lensDirtyDetect;
                lensDirtyDetectCallback.onLensDirtyDetectChanged(timeStamp, lensDirtyDetect, camDevice);
                CLog.v(TAG, "sendLensDirtyDetectCallback - TimeStamp(%d) LensDirtyDetect(%b) camDevice: %s",
                        timeStamp, lensDirtyDetect, camDevice);
            }
        }
    }

    /**
     * Fires when the crop rectangles differ by Arrays.equals, logged at info level.
     */
    protected void sendMultiViewInfoCallback(
            MultiViewInfoCallback multiViewInfoCallback, Long timeStamp,
            CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (multiViewInfoCallback != null && camDevice != null) {
            MeteringRectangle[] multiViewCropRoiRects = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_MULTIVIEW_CROP_ROI);

            if (!Arrays.equals(mMultiViewCropRoiRects, multiViewCropRoiRects)) {
                mMultiViewCropRoiRects = multiViewCropRoiRects;

                multiViewInfoCallback.onMultiViewInfoChanged(timeStamp,
                        new MultiViewInfoCallback.MultiViewInfo(multiViewCropRoiRects),
                        camDevice);
                CLog.i(TAG, "sendMultiViewInfoCallback - TimeStamp(%d) multiViewCropRoiRects(%s) camDevice: %s",
                        timeStamp, Arrays.deepToString(multiViewCropRoiRects), camDevice);

            }
        }
    }

    /**
     * Fires when lens state, aperture or focus distance differs; the floats are compared with
     * Objects.equals, so any bit difference counts.
     */
    protected void sendLensInfoCallback(LensInfoCallback lensInfoCallback,
                                        Long timeStamp,
                                        CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (lensInfoCallback != null && camDevice != null) {
            Integer lensState = SemCaptureResult.get(captureResult, CaptureResult.LENS_STATE);
            Float lensAperture = SemCaptureResult.get(captureResult, CaptureResult.LENS_APERTURE);
            Float lensFocusDistance = SemCaptureResult.get(captureResult, CaptureResult.LENS_FOCUS_DISTANCE);
            if (!Objects.equals(mLensState, lensState) ||
                !Objects.equals(mLensAperture, lensAperture) ||
                !Objects.equals(mLensFocusDistance, lensFocusDistance)) {
                mLensState = lensState;
                mLensAperture = lensAperture;
                mLensFocusDistance = lensFocusDistance;
                lensInfoCallback.onLensInfoChanged(timeStamp,
                        new LensInfoCallback.LensInfo(lensState, lensAperture, lensFocusDistance),
                        camDevice);
                CLog.v(TAG, "sendLensInfoCallback - TimeStamp(%d) LensState(%d) LensAperture(%f) LensFocusDistance(%f) camDevice: %s",
                        timeStamp, lensState, lensAperture, lensFocusDistance, camDevice);
            }
        }
    }

    /**
     * Fires on a change of suggestion; unlike the other callbacks, the timestamp is logged but not
     * passed to the client.
     */
    protected void sendLensSuggestionCallback(LensSuggestionCallback lensSuggestionCallback,
                                              Long timeStamp,
                                              CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (lensSuggestionCallback != null && camDevice != null) {
            Integer lensSuggestion = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LENS_SUGGESTION);
            if (!Objects.equals(mLensSuggestion, lensSuggestion)) {
                mLensSuggestion = lensSuggestion;
                lensSuggestionCallback.onLensSuggestionChanged(lensSuggestion, camDevice);
                CLog.v(TAG, "sendLensSuggestionCallback - TimeStamp(%d) LensSuggestion(%d) camDevice: %s",
                        timeStamp, lensSuggestion, camDevice);
            }
        }
    }

    /**
     * Fires on any change; the log prints the condition in hex.
     */
    protected void sendLightConditionCallback(LightConditionCallback lightConditionCallback,
                                              Long timeStamp,
                                              CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (lightConditionCallback != null && camDevice != null) {
            Integer lightCondition = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (!Objects.equals(mLightCondition, lightCondition)) {
                mLightCondition = lightCondition;
                lightConditionCallback.onLightConditionChanged(timeStamp, lightCondition, camDevice);
                CLog.i(TAG, "sendLightConditionCallback - TimeStamp(%d) LightCondition(0x%X) camDevice: %s",
                        timeStamp, lightCondition, camDevice);
            }
        }
    }

    /**
     * Fires on any change of the live HDR state.
     */
    protected void sendLiveHdrStateCallback(LiveHdrStateCallback liveHdrStateCallback,
                                            Long timeStamp,
                                            CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (liveHdrStateCallback != null && camDevice != null) {
            Integer liveHdrState = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LIVE_HDR_STATE);
            if (!Objects.equals(mLiveHdrState, liveHdrState)) {
                mLiveHdrState = liveHdrState;
                liveHdrStateCallback.onLiveHdrStateChanged(timeStamp, liveHdrState, camDevice);
                CLog.v(TAG, "sendLiveHdrStateCallback - TimeStamp(%d) HdrState(%d) camDevice: %s", timeStamp, liveHdrState, camDevice);
            }
        }
    }

    /**
     * No cache: every result in one of the two AF modes is delivered with AF state, regions,
     * tracking state and crop region read straight from the result.
     */
    protected void sendObjectTrackingInfoCallback(ObjectTrackingInfoCallback objectTrackingInfoCallback,
                                                  Long timeStamp,
                                                  CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        // AF modes 101 and 102 are the tracking AF modes
        if(objectTrackingInfoCallback != null && camDevice != null && (Objects.equals(SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_MODE), Integer.valueOf(101))
                || Objects.equals(SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_MODE), Integer.valueOf(102)))) {
            objectTrackingInfoCallback.onObjectTrackingInfoChanged(
                    timeStamp,
                    new ObjectTrackingInfoCallback.ObjectTrackingInfo(
                            SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_STATE),
                            SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_REGIONS),
                            SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_OBJECT_TRACKING_STATE),
                            SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION)),
                    camDevice);
        }
    }

    /**
     * Fires when the long array differs by Arrays.equals. The scene index passed to the client is
     * element 1 of the array cast to int; a change to null sends index 0 with a null array.
     */
    protected void sendSceneDetectionInfoCallback(SceneDetectionInfoCallback sceneDetectionInfoCallback,
                                                  Long timeStamp,
                                                  CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (sceneDetectionInfoCallback != null && camDevice != null) {
            long[] sceneDetectionInfo = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO);
            if (!Arrays.equals(mSceneDetectionInfo, sceneDetectionInfo)) {
                mSceneDetectionInfo = sceneDetectionInfo;
                if(sceneDetectionInfo != null) {
                    int sceneIndex = (int) sceneDetectionInfo[1];
                    sceneDetectionInfoCallback.onSceneDetectionInfo(timeStamp, sceneIndex, sceneDetectionInfo, camDevice);
                } else {
                    sceneDetectionInfoCallback.onSceneDetectionInfo(timeStamp, 0, null, camDevice);
                }
                CLog.i(TAG, "sendSceneDetectionInfoCallback - TimeStamp(%d) SceneDetectionInfo(%s) camDevice: %s", timeStamp,
                        StringUtils.deepToString(sceneDetectionInfo), camDevice);
            }
        }
    }

    /**
     * Fires on any change of sensor sensitivity.
     */
    protected void sendSensorSensitivityCallback(SensorSensitivityCallback sensorSensitivityCallback,
                                                 Long timeStamp,
                                                 CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (sensorSensitivityCallback != null && camDevice != null) {
            Integer sensorSensitivity = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_SENSITIVITY);
            if (!Objects.equals(mSensorSensitivity, sensorSensitivity)) {
                mSensorSensitivity = sensorSensitivity;
                sensorSensitivityCallback.onSensorSensitivityChanged(timeStamp, sensorSensitivity, camDevice);
                CLog.v(TAG, "sendSensorSensitivityCallback - TimeStamp(%d) SensorSensitivity(%d) camDevice: %s",
                        timeStamp, sensorSensitivity, camDevice);
            }
        }
    }

    /**
     * The cache follows every change, including to null, but only non-null progress reaches the
     * client. Example: 50, null, 50 delivers 50 twice, because the null in between changed the
     * cache.
     */
    protected void sendStillCaptureProgressCallback(StillCaptureProgressCallback stillCaptureProgressCallback,
                                                    Long timeStamp,
                                                    CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (stillCaptureProgressCallback != null && camDevice != null) {
            Integer stillCaptureProgress = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_STILL_CAPTURE_PROGRESS);
            // The frame number is fetched only for the log line.
            Long frameNumber = captureResult.getFrameNumber();
            if (!Objects.equals(mStillCaptureProgress, stillCaptureProgress)) {
                mStillCaptureProgress = stillCaptureProgress;
                if (stillCaptureProgress != null) {
                    stillCaptureProgressCallback.onStillCaptureProgressChanged(timeStamp, stillCaptureProgress, camDevice);
                }
                CLog.i(TAG, "sendStillCaptureProgressCallback - TimeStamp(%d) StillCaptureProgress(%d) FrameNumber(%d) camDevice: %s",
                        timeStamp, stillCaptureProgress, frameNumber, camDevice);
            }
        }
    }

    /**
     * Fires when any of the three super slow motion values differs.
     */
    protected void sendSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback superSlowMotionInfoCallback,
                                                   Long timeStamp,
                                                   CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (superSlowMotionInfoCallback != null && camDevice != null) {
            Integer superSlowMotionMode = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_MODE);
            Integer superSlowMotionState = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_STATE);
            Integer superSlowMotionTrigger = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SUPER_SLOW_MOTION_TRIGGER);
            if (!Objects.equals(mSuperSlowMotionMode, superSlowMotionMode) ||
                !Objects.equals(mSuperSlowMotionState, superSlowMotionState) ||
                !Objects.equals(mSuperSlowMotionTrigger, superSlowMotionTrigger)) {
                mSuperSlowMotionMode = superSlowMotionMode;
                mSuperSlowMotionState = superSlowMotionState;
                mSuperSlowMotionTrigger = superSlowMotionTrigger;
                superSlowMotionInfoCallback.onSuperSlowMotionInfoChanged(timeStamp,
                        new SuperSlowMotionInfoCallback.SuperSlowMotionInfo(
                                superSlowMotionMode, superSlowMotionState, superSlowMotionTrigger),
                        camDevice);
                CLog.v(TAG, "sendSuperSlowMotionInfoCallback - TimeStamp(%d) SuperSlowMotionMode(%d) SuperSlowMotionState(%d) SuperSlowMotionTrigger(%d) camDevice: %s",
                        timeStamp, superSlowMotionMode, superSlowMotionState, superSlowMotionTrigger, camDevice);
            }
        }
    }

    /**
     * Fires on any change of the touch AE state.
     */
    protected void sendTouchAeStateCallback(TouchAeStateCallback touchAeStateCallback,
                                            Long timeStamp,
                                            CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (touchAeStateCallback != null && camDevice != null) {
            Integer touchAeState = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_TOUCH_AE_STATE);
            if (!Objects.equals(mTouchAeState, touchAeState)) {
                mTouchAeState = touchAeState;
                touchAeStateCallback.onTouchAeStateChanged(timeStamp, touchAeState, camDevice);
                CLog.v(TAG, "sendTouchAeStateCallback - TimeStamp(%d) TouchAeState(%d) camDevice: %s",
                        timeStamp, touchAeState, camDevice);
            }
        }
    }

    /**
     * Fires on any change of the zoom lock state.
     */
    protected void sendZoomLockStateCallback(ZoomLockStateCallback zoomLockStateCallback,
                                             Long timeStamp,
                                             CaptureResult captureResult) {
        CamDevice camDevice = mCamDevice;
        if (zoomLockStateCallback != null && camDevice != null) {
            Integer zoomLockState = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_ZOOM_LOCK_STATE);
            if (!Objects.equals(mZoomLockState, zoomLockState)) {
                mZoomLockState = zoomLockState;
                zoomLockStateCallback.onZoomLockStateChanged(timeStamp, zoomLockState, camDevice);
                CLog.v(TAG, "sendZoomLockStateCallback - TimeStamp(%d) ZoomLockState(%d) camDevice: %s",
                        timeStamp, zoomLockState, camDevice);
            }
        }
    }

    /**
     * Makes sure the callback forwarder has a live BufferForwarder matching the requested size,
     * thread count and mode, reusing the one in bufferForwarderRef when possible. A null callback
     * forwarder returns before the argument checks; otherwise non-positive sizes or thread counts
     * are rejected by checkPositive. bufferForwarderRef owns the forwarder: it is replaced and the
     * old one released when incompatible.
     */
    protected final void prepareBufferCallbackForwarder(BufferCallbackForwarder bufferCallbackForwarder,
                                                        MutableReference<BufferForwarder> bufferForwarderRef,
                                                        int bufferSize,
                                                        int maxConcurrentThread,
                                                        int forwardMode) {
        CLog.v(TAG, "prepareBufferCallbackForwarder - %s, %s, bufferSize %d, maxConcurrentThread %d, forwardMode %d",
                bufferCallbackForwarder, bufferForwarderRef, bufferSize, maxConcurrentThread, forwardMode);
        if (bufferCallbackForwarder == null) {
            return;
        }
        ConditionChecker.checkPositive(bufferSize, "bufferSize");
        ConditionChecker.checkPositive(maxConcurrentThread, "maxConcurrentThread");

        // Reuse the existing forwarder only if it is alive and compatible
        BufferForwarder bufferForwarder = bufferForwarderRef.get();
        if (bufferForwarder != null) {
            // A released forwarder is simply dropped; an incompatible live one is released first
            // so its resources do not outlive the reference.
            if (bufferForwarder.isReleased()) {
                bufferForwarder = null;
            } else if (!bufferForwarder.isCompatibleWith(bufferSize, maxConcurrentThread, forwardMode)) {
                bufferForwarder.release();
                bufferForwarder = null;
            }
        }
        if (bufferForwarder == null) {
            // The new forwarder is stored in the reference right away, so a later
            // releaseBufferCallbackForwarder with the same reference can release it.
            bufferForwarder = new BufferForwarder(bufferSize, maxConcurrentThread, forwardMode);
            bufferForwarderRef.set(bufferForwarder);
        }
        // Attaching is skipped when the callback forwarder already uses this exact forwarder, so a
        // repeated call with unchanged arguments changes nothing.
        if (!bufferForwarder.equals(bufferCallbackForwarder.getBufferForwarder())) {
            bufferCallbackForwarder.setBufferForwarder(bufferForwarder);
        }
    }

    /**
     * Releases and detaches the forwarder attached to the callback forwarder, then releases and
     * clears the one held in the reference; after the call neither holds one. Either argument path
     * is skipped when its value is null.
     */
    protected final void releaseBufferCallbackForwarder(BufferCallbackForwarder bufferCallbackForwarder,
                                                        MutableReference<BufferForwarder> bufferForwarderRef) {
        CLog.v(TAG, "releaseBufferCallbackForwarder - %s, %s", bufferCallbackForwarder, bufferForwarderRef);
        if (bufferCallbackForwarder != null) {
            BufferForwarder bufferForwarder = bufferCallbackForwarder.getBufferForwarder();
            if (bufferForwarder != null) {
                bufferForwarder.release();
                bufferCallbackForwarder.setBufferForwarder(null);
            }
        }
        BufferForwarder bufferForwarder = bufferForwarderRef.get();
        if (bufferForwarder != null) {
            bufferForwarder.release();
            bufferForwarderRef.clear();
        }
    }

}
