/*
 * Wraps an STPhotoMaker and relays its camera output to a separate processing service reached
 * through the STPServiceClient singleton. Commands go out as Message objects with Bundle payloads,
 * and the service's replies come back through mSTPServiceListener. Connecting a device starts
 * three handler threads, sends the service the preview and picture sizes, and hooks internal
 * listeners onto the maker; the service answers with surfaces that become ImageWriters for preview
 * frames and for first- and second-camera pictures. takeSTPicture opens a session that keeps
 * taking pictures through takeSTPictureWithSync, paced by AF state, the capture delay and
 * completion callbacks, while preview frames are copied to the service; stopTakePicture or
 * cancelTakePicture ends the session. App callbacks are held as forwarders that the internal
 * listeners and service replies invoke; disconnecting stops the threads, closes the writers and
 * deinitializes the service.
 */
package com.samsung.android.camera.core2.makerwrapper;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageWriter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.maker.MakerBase;
import com.samsung.android.camera.core2.maker.MakerFactory;
import com.samsung.android.camera.core2.maker.STPhotoMaker;
import com.samsung.android.camera.core2.singletake.STPServiceClient;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;

public class STPhotoMakerWrapper extends MakerWrapperBase {
    private static final CLog.Tag TAG = new CLog.Tag(STPhotoMakerWrapper.class.getSimpleName());

    /**
     * Set in connectCamDevice. calculateJpegOrientation, the lens-facing checks and
     * onCamDeviceConnected read it, so those paths depend on a prior connect.
     */
    private CamCapability mLatestCamCapability;
    private DeviceConfiguration mLatestDeviceConfiguration;
    /**
     * Taken from the device configuration on connect, or queried from the preview surface. For
     * preview frames, writeToImageWriter uses width times height as the Y plane length.
     */
    private Size mPreviewSize;
    /**
     * The main and sub picture sizes serve as the Y plane size when picture buffers are copied.
     * The sub size stays null when the configuration has no second picture callback config.
     */
    private Size mMainCamPicSize;
    private Size mSubCamPicSize;
    /**
     * The app's state callback. The maker itself receives mMakerStateCallback, which calls this
     * one as part of its own setup and teardown.
     */
    private MakerInterface.StateCallback mMakerWrapperStateCallback;
    private CamDevice mCamDevice;
    /**
     * App callbacks wrapped in CallbackForwarder instances. The internal listeners read these
     * fields at event time, so a callback set after connecting still takes effect.
     */
    private MakerInterface.STPictureCallback mMakerWrapperSTPictureCallback;
    private MakerInterface.PreviewCallback mMakerWrapperPreviewCallback;
    private MakerInterface.ThumbnailCallback mMakerWrapperThumbnailCallback;
    private MakerInterface.BrightnessValueCallback mMakerWrapperBrightnessValueCallback;
    private MakerInterface.DynamicShotInfoCallback mMakerWrapperDynamicShotInfoCallback;
    private MakerInterface.SceneDetectionEventCallback mMakerWrapperSceneDetectionEventCallback;
    private MakerInterface.SceneDetectionInfoCallback mMakerWrapperSceneDetectionInfoCallback;
    private MakerInterface.AfInfoCallback mMakerWrapperAfInfoCallback;
    /**
     * The callback thread runs capture requests and maker callbacks, the command thread runs
     * deferred commands and reports to the app, and the preview thread receives preview frames.
     * All three exist only from onCamDeviceConnected until disconnect or connect failure.
     */
    private Handler mWrapperCallbackHandler;
    private HandlerThread mWrapperCallbackHandlerThread;
    private Handler mWrapperCommandHandler;
    private HandlerThread mWrapperCommandHandlerThread;
    private Handler mWrapperPreviewCallbackHandler;
    private HandlerThread mWrapperPreviewCallbackHandlerThread;

    /**
     * The DS info passed to each capture of a session; set by takeSTPicture, replaced by every DS
     * info callback and cleared by stopTakePicture on devices without DS info.
     */
    private DynamicShotInfo mLatestDynamicShotInfo;
    /**
     * Starts at 0 and is overwritten by each AF info callback; takeSTPictureWithSync compares it
     * with the two locked AF states.
     */
    private Integer mLatestAfState = 0;

    /**
     * Minimum gap in milliseconds between consecutive captures of a session, set by takeSTPicture
     * and also passed to the maker with every capture.
     */
    private int mCaptureDelay;

    /**
     * Updated by both scene callbacks; sent with each picture's capture info and compared in the
     * event callback to suppress repeated indices.
     */
    private int mLatestSceneIndex = 0;

    /**
     * The preview timestamp holds the frame timestamp in nanoseconds (the preview callback divides
     * differences by 1,000,000 for milliseconds), while the capture timestamp is wall-clock
     * milliseconds from System.currentTimeMillis; the two are never compared with each other.
     */
    private long mLatestPreviewTimeStamp = 0L;
    private long mLatestCaptureTimeStamp = 0L;
    /**
     * Token for the delayed retry that takeSTPictureWithSync posts, so that a new retry can remove
     * an older pending one without touching other posts on the same handler.
     */
    private final Object mDelayCaptureToken = new Object();
    private int mLatestOrientation = 0;
    private int mLatestBeautyLevel = 0;
    /**
     * Set through ENABLE_PALM_DETECTION or PALM_DETECTION_MODE; when true, setIsSessionCapturing
     * switches the palm detection mode at session start and end.
     */
    private boolean mPalmDetectionEnabled = false;

    /**
     * Set when the service reports error -10. While it is set, connecting skips service
     * initialization and reports the permission error, and disconnecting skips deinitialization
     * and clears it.
     */
    private boolean mIsDenyStoragePermission;
    /**
     * True from a successful takeSTPicture until stop, cancel or an error. While it is true,
     * preview frames are copied to the service and takeSTPictureWithSync keeps starting captures.
     */
    private boolean mIsSessionCapturing = false;
    /**
     * mIsCapturing is true from a maker capture request until both onPictureTakeCompleted and
     * onPictureSequenceCompleted have arrived; the two completion flags record which of those
     * events has come so far.
     */
    private boolean mIsCapturing = false;
    private boolean mIsPictureTakeCompleted = false;
    private boolean mIsPictureSequenceCompleted = false;

    /**
     * Created from surfaces in the service's initialized reply; null before that and after
     * disconnect. A null writer makes the matching preview frame or picture be skipped.
     */
    private ImageWriter mPreviewImageWriter = null;
    private ImageWriter mMainCameraImageWriter = null;
    private ImageWriter mSubCameraImageWriter = null;
    /**
     * Scene info array from the last forwarded scene event, applied to the maker before each
     * repeated capture; null until such an event arrives.
     */
    private long[] mSceneDetectionInfo;
    /**
     * Null until the first brightness callback arrives.
     */
    private Integer mLatestBrightnessValue;
    /**
     * Capture mode stored by takeSTPicture and passed to every capture of the session.
     */
    private int mCaptureMode = 0;

    public STPhotoMakerWrapper(Handler eventHandler, Context context) {
        // The maker is created here, before initMakerWrapper, because that method copies the
        // maker's available keys and commands.
        mMaker = (MakerBase) MakerFactory.create(STPhotoMaker.class, eventHandler, context);
        mContext = context;
        initMakerWrapper();
    }

    private void setIsSessionCapturing(boolean isSessionCapturing) {
        // The flag is stored before the palm switch, so it holds even when the maker rejects the
        // mode change.
        mIsSessionCapturing = isSessionCapturing;

        // While palm detection is enabled, the mode logged as IDLE is used during a session and
        // the one logged as ACTIVE otherwise. The call goes to the maker directly rather than to
        // this class's setPrivateSetting, so it does not alter mPalmDetectionEnabled.
        if (mPalmDetectionEnabled) {
            try {
                if (isSessionCapturing) {
                    CLog.d(TAG, "setIsSessionCapturing - PALM_DETECTION_MODE to IDLE");
                    mMaker.setPrivateSetting(MakerPrivateKey.PALM_DETECTION_MODE, 1);
                } else {
                    CLog.d(TAG, "setIsSessionCapturing - PALM_DETECTION_MODE to ACTIVE");
                    mMaker.setPrivateSetting(MakerPrivateKey.PALM_DETECTION_MODE, 2);
                }
            } catch (IllegalStateException e) {
                CLog.e(TAG, "setIsSessionCapturing - setPrivateSetting fail " + e);
            }
        }
    }

    @Override
    protected void initMakerWrapper() {
        // The slow-motion detection keys and command are withheld from callers because this
        // wrapper sets them itself in onCamDeviceConnected, takeSTPicture and stopTakePicture; the
        // intelligent-guide key is withheld as well.
        mMakerWrapperPrivateKeys.clear();
        mMakerWrapperPrivateKeys.addAll(mMaker.getAvailableMakerPrivateKeys());
        mMakerWrapperPrivateKeys.remove(MakerPrivateKey.ENABLE_INTELLIGENT_GUIDE);
        mMakerWrapperPrivateKeys.remove(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT);
        mMakerWrapperPrivateKeys.remove(MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE);

        mMakerWrapperPrivateCommands.clear();
        mMakerWrapperPrivateCommands.addAll(mMaker.getAvailableMakerPrivateCommands());
        mMakerWrapperPrivateCommands.remove(MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT);
    }

    @Override
    public void connectCamDevice(CamDevice[] camDevices, DeviceConfiguration[] deviceConfigurations, MakerInterface.StateCallback[] makerStateCallbacks, Handler[] eventHandlers) {
        // Only the single-device connectCamDevice below is supported.
        throw new UnsupportedOperationException("Not support connectCamDevice for this wrapper");
    }

    @Override
    public void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration, MakerInterface.StateCallback makerStateCallback, Handler eventHandler) throws CamAccessException {
        // All four fields are stored before the base connect so that they are in place when
        // mMakerStateCallback runs its setup.
        mMakerWrapperStateCallback = makerStateCallback;
        mLatestDeviceConfiguration = deviceConfiguration;
        mLatestCamCapability = camDevice.getCamCapability();
        mCamDevice = camDevice;

        // Hands the base class the wrapper's internal state callback rather than the app's, so
        // connection events pass through the wrapper's setup and teardown first.
        super.connectCamDevice(camDevice, deviceConfiguration, mMakerStateCallback, eventHandler);
    }

    @Override
    public int[] startMultiPreviewRepeating() {
        throw new UnsupportedOperationException("Not support startMultiPreviewRepeating");
    }

    @Override
    public int[] applyMultiSettings() {
        throw new UnsupportedOperationException("Not support applyMultiSettings with array return-type");
    }

    @Override
    public int[] restartMultiPreviewRepeating() {
        throw new UnsupportedOperationException("Not support restartMultiPreviewRepeating with array return-type");
    }

    @Override
    public <T> int setPrivateSetting(MakerPrivateKey<T> key, T value) {
        // Records the values the wrapper needs later, then forwards every key, recognised or not,
        // to the base class.
        switch (key.getID()) {
            case DEVICE_ORIENTATION:
                CLog.d(TAG, "setPrivateSetting device orientation received : %d", (Integer) value);

                mLatestOrientation = (Integer) value;

                // The orientation is forwarded to the service only after the main-camera surface
                // has arrived. Before that, the stored value is sent by the initialized-reply
                // handler, so an early orientation update still reaches the service.
                if (mMainCameraImageWriter != null) {
                    Message cmdSetOrientation = Message.obtain(null, 7);
                    Bundle cmdSetDataBundle = new Bundle();
                    cmdSetDataBundle.putInt("device_orientation", (Integer) value);
                    cmdSetOrientation.setData(cmdSetDataBundle);

                    CLog.d(TAG, "setPrivateSetting sendMessage from Wrapper to Service[COMMAND_SET_DEVICE_ORIENTATION]");
                    STPServiceClient.getInstance().sendMessage(cmdSetOrientation);
                }
                break;
            case BEAUTY_SMOOTHNESS_LEVEL:
                CLog.d(TAG, "setPrivateSetting beauty level received : %d", (Integer) value);
                // Kept for the next process-start message built by takeSTPicture.
                mLatestBeautyLevel = (Integer) value;
                break;
            case ENABLE_PALM_DETECTION:
                CLog.d(TAG, "setPrivateSetting palm enable received : %B", (Boolean) value);
                mPalmDetectionEnabled = (Boolean) value;
                break;
            case PALM_DETECTION_MODE:
                CLog.d(TAG, "setPrivateSetting palm detection mode received : %d", (Integer) value);
                // Palm detection counts as enabled only for mode 2, the value
                // setIsSessionCapturing logs as ACTIVE; any other mode turns off the session-time
                // switching.
                mPalmDetectionEnabled = Objects.equals(value, 2);
                break;
            default:
                break;
        }
        return super.setPrivateSetting(key, value);
    }

    @Override
    public void setPalmDetectionEventCallback(MakerInterface.PalmDetectionEventCallback callback, Handler handler) {
        // Registered with the maker directly, without a wrapper listener in between.
        mMaker.setPalmDetectionEventCallback(callback, handler);
    }

    private int calculateJpegOrientation(int currentOrientation) {
        // A negative orientation yields 0. Otherwise the result is in 0..359; for example, a back
        // camera with sensor 90 and device 270 gives (90 + 270) % 360 = 0.
        if (currentOrientation < 0) {
            return 0;
        }

        int sensorOrientation = mLatestCamCapability.getSensorOrientation();
        int jpgOrientation;

        if (Objects.equals(mLatestCamCapability.getLensFacing(), CameraMetadata.LENS_FACING_BACK)) {
            // The back-camera formula continues the worked example at the start of this method.
            jpgOrientation = (sensorOrientation + currentOrientation) % 360;
        } else {
            // compensate 180 degrees when the scaler flip mode is set
            if (Objects.equals(mMaker.getPublicSetting(MakerPublicKey.SEM_REQUEST_SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL)) {
                // Example with the horizontal flip: sensor 270 and device 90 give (270 + 90 + 180)
                // % 360 = 180.
                jpgOrientation = (sensorOrientation + currentOrientation + 180) % 360;
            } else {
                // Adding 360 keeps the value non-negative when the device orientation exceeds the
                // sensor's: sensor 90 and device 270 give (90 − 270 + 360) % 360 = 180, and sensor
                // 270 and device 0 give 270.
                jpgOrientation = (sensorOrientation - currentOrientation + 360) % 360;
            }
        }

        CLog.i(TAG, "calculateJpegOrientation sensor:%d, facing:%d, current:%d jpgOrientation:%d ", sensorOrientation, mLatestCamCapability.getLensFacing(), currentOrientation, jpgOrientation);

        return jpgOrientation;
    }

    @Override
    public void takeSTPicture(DynamicShotInfo dynamicShotInfo, File file, int captureDelay, int captureMode) throws CamAccessException {
        CLog.i(TAG, "takeSTPicture from app - mode %d, dynamicShotInfo %s ", captureMode, dynamicShotInfo);

        Handler handler = mWrapperCallbackHandler;
        if (handler != null) {
            handler.postAtFrontOfQueue(() -> {
                mCaptureDelay = captureDelay;
                mCaptureMode = captureMode;

                // Slow-motion event detection mode is switched on for the session; stopTakePicture
                // requests the result and switches it off again.
                mMaker.setPrivateSetting(MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE, true);
                try {
                    CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_START]");
                    Message startMsg = Message.obtain(null, 3);
                    Bundle startMsgData = new Bundle();
                    // The flip mode falls back to 0 when the maker has no value, and the storage
                    // path is null when no file is given.
                    startMsgData.putInt("scaler_flip_mode", Optional.ofNullable(mMaker.getPublicSetting(MakerPublicKey.SEM_REQUEST_SCALER_FLIP_MODE)).orElse(0));
                    startMsgData.putString("cam_storage_path", file != null ? file.getAbsolutePath() : null);
                    // The last preview timestamp goes to the service and is reset to 0 further
                    // down, so the preview callback restarts its gap measurement with the
                    // session's first frame.
                    startMsgData.putLong("latest_timestamp", mLatestPreviewTimeStamp);
                    startMsgData.putParcelable("location", mMaker.getPublicSetting(MakerPublicKey.REQUEST_JPEG_GPS_LOCATION));
                    startMsgData.putInt("beauty_level", mLatestBeautyLevel);

                    startMsg.setData(startMsgData);
                    STPServiceClient.getInstance().sendMessage(startMsg);

                    CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_START_AUDIO_RECORDING]");
                    // Message -1 is logged as audio recording start; cancelTakePicture and
                    // stopTakePicture both send -2.
                    Message startRecord = Message.obtain(null, -1);
                    STPServiceClient.getInstance().sendMessage(startRecord);

                    // The orientation and capture hint 3 are applied in one applySettings before
                    // the first capture; cancelTakePicture and stopTakePicture set the hint back
                    // to 0.
                    mMaker.setPublicSetting(MakerPublicKey.REQUEST_JPEG_ORIENTATION, calculateJpegOrientation(mLatestOrientation));

                    // set capture hint for capturing
                    mMaker.setPublicSetting(MakerPublicKey.SEM_REQUEST_CONTROL_CAPTURE_HINT, 3);
                    mMaker.applySettings();
                    // use a default dynamic shot info when the device doesn't provide one
                    if (mLatestCamCapability != null && !mLatestCamCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                        // Without device-provided DS info, this default stays in use for the whole
                        // session and stopTakePicture clears it; otherwise the caller's value is
                        // used until a DS info callback replaces it.
                        mLatestDynamicShotInfo = new DynamicShotInfo(0, 0, 1, 0L);
                    } else {
                        mLatestDynamicShotInfo = dynamicShotInfo;
                    }
                    CLog.d(TAG, "takeSTPicture - DsMode(" + mLatestDynamicShotInfo.getProcessingMode() +
                            "), DsCondition(" + mLatestDynamicShotInfo.getDsCondition() +
                            ") DsExtraInfo(" + mLatestDynamicShotInfo.getDsExtraInfo() +
                            ") DsDeviceInfo(" + mLatestDynamicShotInfo.getDsDeviceInfo() + ")");
                    // Only this first capture receives the caller's file; repeated captures in
                    // takeSTPictureWithSync pass null.
                    mMaker.takeSTPicture(mLatestDynamicShotInfo, file, mCaptureDelay, mCaptureMode);

                    // The state flags change only after the maker accepted the request. The
                    // capture time opens the capture-delay window that takeSTPictureWithSync
                    // measures.
                    mLatestCaptureTimeStamp = System.currentTimeMillis();
                    mLatestPreviewTimeStamp = 0L;
                    setIsSessionCapturing(true);
                    mIsCapturing = true;
                    mIsPictureTakeCompleted = false;
                    mIsPictureSequenceCompleted = false;
                } catch (CamAccessException e) {
                    // Only CamAccessException is caught here; it ends the session and is logged.
                    setIsSessionCapturing(false);
                    CLog.e(TAG, "takeSTPicture fail " + e);
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void cancelTakePicture() {
        // Ends the session first, so no further repeated captures start, then asks the service to
        // cancel. The service's cancelled reply (55) reaches the app as onPictureTakeCanceled.
        CLog.i(TAG, "cancelTakePicture from app");
        Handler handler = mWrapperCallbackHandler;
        if (handler != null) {
            handler.postAtFrontOfQueue(() -> {
                setIsSessionCapturing(false);
                Message stopMsg = Message.obtain(null, -2);
                STPServiceClient.getInstance().sendMessage(stopMsg);

                // With no capture in flight, the cancel command goes out at once. Otherwise the
                // command thread waits for mIsCapturing to clear, at most about 10 seconds. The
                // wait runs there because mIsCapturing is cleared by completion callbacks
                // delivered on the callback thread, which a wait on that thread would block.
                if (!mIsCapturing) {
                    try {
                        CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_CANCEL]");
                        STPServiceClient.getInstance().sendMessage(Message.obtain(null, 5));
                    } catch (Exception e) {
                        CLog.e(TAG, "setPrivate error - " + e);
                    }
                } else {
                    CLog.i(TAG, "currently, one of capture is on capturing, post cancel command");
                    Handler wrapperCommandHandler = mWrapperCommandHandler;
                    if (wrapperCommandHandler != null) {
                        wrapperCommandHandler.postAtFrontOfQueue(() -> {
                            waitingForPendingCaptureRequestCompleted();
                            try {
                                CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_CANCEL]");
                                STPServiceClient.getInstance().sendMessage(Message.obtain(null, 5));
                            } catch (Exception e) {
                                CLog.e(TAG, "setPrivate error - " + e);
                            }
                        });
                    }
                }

                // reset capture hint
                mMaker.setPublicSetting(MakerPublicKey.SEM_REQUEST_CONTROL_CAPTURE_HINT, 0);
                try {
                    mMaker.applySettings();
                } catch (CamAccessException e) {
                    CLog.e(TAG, "cancelTakePicture() - applySettings fail " + e);
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void stopTakePicture() {
        CLog.i(TAG, "stopTakePicture from app");
        Handler handler = mWrapperCallbackHandler;
        if (handler != null) {
            handler.postAtFrontOfQueue(() -> {
                setIsSessionCapturing(false);
                Message stopRecord = Message.obtain(null, -2);
                STPServiceClient.getInstance().sendMessage(stopRecord);
                // Deferred on the command thread exactly as in cancelTakePicture when a capture is
                // still in flight.
                if (!mIsCapturing) {
                    try {
                        mMaker.setPrivateCommand(MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT);
                        mMaker.setPrivateSetting(MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE, false);
                    } catch (Exception e) {
                        CLog.e(TAG, "setPrivate error - " + e);
                    }
                } else {
                    CLog.i(TAG, "currently, one of capture is on capturing, post stop command");
                    Handler wrapperCommandHandler = mWrapperCommandHandler;
                    if (wrapperCommandHandler != null) {
                        wrapperCommandHandler.postAtFrontOfQueue(() -> {
                            waitingForPendingCaptureRequestCompleted();
                            try {
                                mMaker.setPrivateCommand(MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT);
                                mMaker.setPrivateSetting(MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE, false);
                            } catch (Exception e) {
                                CLog.e(TAG, "setPrivate error - " + e);
                            }
                        });
                    }
                }

                // reset capture hint
                mMaker.setPublicSetting(MakerPublicKey.SEM_REQUEST_CONTROL_CAPTURE_HINT, 0);
                // Drops the default DS info that takeSTPicture made for devices without DS info;
                // with device DS info, the last callback value is kept.
                if (mLatestCamCapability != null && !mLatestCamCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                    mLatestDynamicShotInfo = null;
                }
                try {
                    mMaker.applySettings();
                } catch (CamAccessException e) {
                    CLog.e(TAG, "stopTakePicture() - applySettings fail " + e);
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void setSTPictureCallback(MakerInterface.STPictureCallback stPictureCallback, Handler eventHandler) {
        // Only stores a forwarder. The maker's picture events go to mSTPictureCallback, registered
        // on connect, which reaches the app through this field; the forwarder posts to the given
        // handler, or to the maker's event handler when none is given.
        CLog.i(TAG, "setSTPictureCallback(%s)", Integer.toHexString(System.identityHashCode(stPictureCallback)));

        mMakerWrapperSTPictureCallback = CallbackForwarder.STPictureCallbackForwarder.newInstance(
                stPictureCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());
    }

    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback, Handler eventHandler) {
        // Returns -1 in every case. Frames reach mPreviewCallback on the preview thread first and
        // are then passed through this forwarder.
        CLog.i(TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));

        mMakerWrapperPreviewCallback = CallbackForwarder.PreviewCallbackForwarder.newInstance(
                previewCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());

        return -1;
    }

    @Override
    public void setThumbnailCallback(MakerInterface.ThumbnailCallback thumbnailCallback, Handler eventHandler) {
        CLog.i(TAG, "setThumbnailCallback(%s)", Integer.toHexString(System.identityHashCode(thumbnailCallback)));

        mMakerWrapperThumbnailCallback = CallbackForwarder.ThumbnailCallbackForwarder.newInstance(
                thumbnailCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());
    }

    @Override
    public void setBrightnessValueCallback(MakerInterface.BrightnessValueCallback brightnessValueCallback, Handler eventHandler) {
        CLog.i(TAG, "setBrightnessValueCallback(%s)", Integer.toHexString(System.identityHashCode(brightnessValueCallback)));

        mMakerWrapperBrightnessValueCallback = CallbackForwarder.BrightnessValueCallbackForwarder.newInstance(
                brightnessValueCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());
    }

    @Override
    public void setDynamicShotInfoCallback(MakerInterface.DynamicShotInfoCallback dynamicShotInfoCallback, Handler eventHandler) {
        CLog.i(TAG, "setDynamicShotInfoCallback(%s)", Integer.toHexString(System.identityHashCode(dynamicShotInfoCallback)));

        mMakerWrapperDynamicShotInfoCallback = CallbackForwarder.DynamicShotInfoCallbackForwarder.newInstance(
                dynamicShotInfoCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());
    }

    @Override
    public void setSceneDetectionEventCallback(MakerInterface.SceneDetectionEventCallback sceneDetectionEventCallback, Handler eventHandler) {
        CLog.i(TAG, "setSceneDetectionEventCallback(%s)", Integer.toHexString(System.identityHashCode(sceneDetectionEventCallback)));

        mMakerWrapperSceneDetectionEventCallback = CallbackForwarder.SceneDetectionEventCallbackForwarder.newInstance(
                sceneDetectionEventCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());

        mMaker.setSceneDetectionEventCallback(mMakerWrapperSceneDetectionEventCallback != null ? mSceneDetectionEventCallback : null, mWrapperCallbackHandler);
    }

    @Override
    public void setSceneDetectionInfoCallback(MakerInterface.SceneDetectionInfoCallback sceneDetectionInfoCallback, Handler eventHandler) {
        CLog.i(TAG, "setSceneDetectionInfoCallback(%s)", Integer.toHexString(System.identityHashCode(sceneDetectionInfoCallback)));

        mMakerWrapperSceneDetectionInfoCallback = CallbackForwarder.SceneDetectionInfoCallbackForwarder.newInstance(
                sceneDetectionInfoCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());

        mMaker.setSceneDetectionInfoCallback(mMakerWrapperSceneDetectionInfoCallback != null ? mSceneDetectionInfoCallback : null, mWrapperCallbackHandler);
    }

    @Override
    public void setAfInfoCallback(MakerInterface.AfInfoCallback afInfoCallback, Handler eventHandler) {
        CLog.i(TAG, "setAfInfoCallback(%s)", Integer.toHexString(System.identityHashCode(afInfoCallback)));

        mMakerWrapperAfInfoCallback = CallbackForwarder.AfInfoCallbackForwarder.newInstance(
                afInfoCallback,
                eventHandler != null ? eventHandler : mMaker.getEventHandler());
    }

    /**
     * A field initializer, so it exists before the constructor body runs and before
     * connectCamDevice hands it to the base class. Every connection event passes through here on
     * its way to the app's callback.
     */
    private MakerInterface.StateCallback mMakerStateCallback = new MakerInterface.StateCallback() {
        @Override
        public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
            CLog.i(TAG, "onCamDeviceConnectFailed - makerStateCallback(%s)",
                    Integer.toHexString(System.identityHashCode(this)));

            // The app is told first; stopHandlerThreads then skips any thread that was never
            // started.
            mMakerWrapperStateCallback.onCamDeviceConnectFailed(maker, camDevice);
            stopHandlerThreads();
        }

        @Override
        public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
            CLog.i(TAG, "onCamDeviceConnected - makerStateCallback(%s)",
                    Integer.toHexString(System.identityHashCode(this)));

            try {
                // The app is notified before the threads exist. Anything the app posts through the
                // wrapper during this call is therefore dropped by the null-handler checks.
                mMakerWrapperStateCallback.onCamDeviceConnected(maker, camDevice);
                startHandlerThreads();

                // After a storage-permission denial, only error 10002 is reported, on the command
                // thread, and service setup and listener registration are skipped; the flag stays
                // set until the next disconnect.
                if (mIsDenyStoragePermission) {
                    Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                            handler -> handler.post(() -> {
                                CLog.i(TAG, "onMakerError MAKER_WRAPPER_ERROR_STP_PERMISSION to app");
                                mMakerWrapperStateCallback.onMakerError(mMaker, 10002, camDevice);
                            })
                    );
                    return;
                }

                // A configured preview size takes precedence; otherwise the size is read from the
                // surface, and an abandoned surface raises InvalidOperationException.
                if (mLatestDeviceConfiguration.getMainPreviewSurfaceSize() != null) {
                    mPreviewSize = mLatestDeviceConfiguration.getMainPreviewSurfaceSize();
                } else if (mLatestDeviceConfiguration.getMainPreviewSurface() != null) {
                    try {
                        mPreviewSize = NativeUtils.getSurfaceSize(mLatestDeviceConfiguration.getMainPreviewSurface());
                    } catch (NativeUtils.BufferQueueAbandonedException e) {
                        throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
                    }
                }

                Message connectMsg = Message.obtain(null, 1);
                Bundle initializeBundle = new Bundle();
                // The first picture size config is required; the second is optional, and when it
                // is absent the service receives null sub_cam_info.
                mMainCamPicSize = mLatestDeviceConfiguration.getFirstPicCbImgSizeConfig().getSize();
                mSubCamPicSize = mLatestDeviceConfiguration.getSecondPicCbImgSizeConfig() != null ?
                        mLatestDeviceConfiguration.getSecondPicCbImgSizeConfig().getSize() : null;

                // send CamInfo to Service
                initializeBundle.putIntArray("preview_info",
                        new int[]{
                                mPreviewSize.getWidth(),
                                mPreviewSize.getHeight(),
                                1,
                                mLatestCamCapability.getLensFacing()});
                initializeBundle.putIntArray("main_cam_info",
                        new int[]{
                                mMainCamPicSize.getWidth(),
                                mMainCamPicSize.getHeight(),
                                1});
                initializeBundle.putIntArray("sub_cam_info",
                        mSubCamPicSize != null ?
                                new int[]{
                                        mSubCamPicSize.getWidth(),
                                        mSubCamPicSize.getHeight(),
                                        2} : null);

                initializeBundle.putSize("thumbnail_size", ImageUtils.getMinimumSizeInRatio(mLatestDeviceConfiguration.getFirstPicCbImgSizeConfig().getSize(),
                        mLatestCamCapability.getSamsungScalerAvailableThumbnailSizes()));
                connectMsg.setData(initializeBundle);

                // The listener is registered before the initialize command goes out, so the
                // initialized reply carrying the surfaces can be received.
                STPServiceClient.getInstance().setContext(mContext);
                STPServiceClient.getInstance().registerSTPServiceCallback(mSTPServiceListener);
                mIsDenyStoragePermission = false;

                CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_SERVICE_INITIALIZE]");
                STPServiceClient.getInstance().sendMessage(connectMsg);

                // A fresh connection starts with no session and no capture in flight.
                setIsSessionCapturing(false);
                mIsCapturing = false;
                mIsPictureTakeCompleted = false;
                mIsPictureSequenceCompleted = false;
                // All maker callbacks except preview are delivered on the callback thread, so
                // capture state changes are serialised there while frame copying runs on the
                // preview thread.
                mMaker.setSTPictureCallback(mSTPictureCallback, mWrapperCallbackHandler);
                mMaker.setThumbnailCallback(mThumbnailCallback, mWrapperCallbackHandler);
                mMaker.setBrightnessValueCallback((timeStamp, brightnessValue, eventCamDevice) -> {
                    mLatestBrightnessValue = brightnessValue;
                    Optional.ofNullable(mMakerWrapperBrightnessValueCallback).ifPresent(
                            callback -> callback.onBrightnessValueChanged(timeStamp, brightnessValue, eventCamDevice)
                    );
                }, mWrapperCallbackHandler);
                // A preview registration failure is only logged; the session then sends the
                // service no preview frames.
                try {
                    mMaker.setMainPreviewCallback(mPreviewCallback, mWrapperPreviewCallbackHandler);
                } catch (Exception e) {
                    CLog.e(TAG, "setMainPreviewCallback fail - " + e);
                }
                mMaker.setDynamicShotInfoCallback((timeStamp, dynamicShotInfo, eventCamDevice) -> {
                    mLatestDynamicShotInfo = dynamicShotInfo;
                    CLog.d(TAG, "onDynamicShotInfoChanged - DsMode(" + mLatestDynamicShotInfo.getProcessingMode() +
                            "), DsCondition(" + mLatestDynamicShotInfo.getDsCondition() +
                            ") DsExtraInfo(" + mLatestDynamicShotInfo.getDsExtraInfo() +
                            ") DsDeviceInfo(" + mLatestDynamicShotInfo.getDsDeviceInfo() + ")");
                    Optional.ofNullable(mMakerWrapperDynamicShotInfoCallback).ifPresent(
                            callback -> callback.onDynamicShotInfoChanged(timeStamp, dynamicShotInfo, eventCamDevice)
                    );
                }, mWrapperCallbackHandler);
                // Each event's start and end become a pair in a flat array; for example, events
                // [100, 400] and [900, 1200] give [100, 400, 900, 1200].
                mMaker.setSlowMotionEventDetectionEventCallback((slowMotionEvents, eventCamDevice) -> {
                    CLog.i(TAG, "SlowMotionEventDetectionEventCallback - onEventDetectionResult " + StringUtils.deepToString(slowMotionEvents));

                    Message notifySlowMotion = Message.obtain(null, 8);
                    Bundle motionData = new Bundle();

                    // start and end of each event, flattened in pairs
                    long[] motionArray = new long[slowMotionEvents.length * 2];
                    for (int i = 0; i < slowMotionEvents.length; i++) {
                        motionArray[i * 2] = slowMotionEvents[i].startMillisecond;
                        motionArray[i * 2 + 1] = slowMotionEvents[i].endMillisecond;
                    }
                    motionData.putLongArray("motion_info", motionArray);
                    notifySlowMotion.setData(motionData);
                    CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_SET_MOTION_INFO]");
                    STPServiceClient.getInstance().sendMessage(notifySlowMotion);
                    // The process-stop command follows only when the session has already ended,
                    // which is the path stopTakePicture sets up.
                    if (!mIsSessionCapturing) {
                        CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_STOP]");
                        STPServiceClient.getInstance().sendMessage(Message.obtain(null, 4));
                    }
                }, mWrapperCallbackHandler);
                mMaker.setAfInfoCallback((timeStamp, afInfo, eventCamDevice) -> {
                    CLog.i(TAG, "onAfInfoChanged - afMode " + afInfo.getAfMode() + ", AfState " + afInfo.getAfState());
                    // Every AF update re-runs takeSTPictureWithSync. This is the main trigger for
                    // repeated captures once focus locks.
                    mLatestAfState = afInfo.getAfState();
                    takeSTPictureWithSync();
                    Optional.ofNullable(mMakerWrapperAfInfoCallback).ifPresent(
                            callback -> callback.onAfInfoChanged(timeStamp, afInfo, eventCamDevice)
                    );
                }, mWrapperCallbackHandler);

                // Slow-motion detection is enabled on the command thread after all listeners are
                // registered; a failure is only logged.
                Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                        handler -> handler.post(() -> {
                            try {
                                mMaker.setPrivateSetting(MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT, true);
                            } catch (IllegalStateException e) {
                                CLog.e(TAG, "setPrivateSetting failed - " + e);
                            }
                        })
                );
            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught, and setup stops at whichever step threw
                // it.
                CLog.e(TAG, "onCamDeviceConnected failed - " + e);
            }
        }

        @Override
        public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
            CLog.i(TAG, "onCamDeviceDisconnected - makerStateCallback(%s)",
                    Integer.toHexString(System.identityHashCode(this)));

            // The flags are cleared directly rather than through setIsSessionCapturing, so no
            // palm-mode switch happens on disconnect.
            mIsSessionCapturing = false;
            mIsCapturing = false;
            mIsPictureTakeCompleted = false;
            mIsPictureSequenceCompleted = false;

            mMakerWrapperStateCallback.onCamDeviceDisconnected(maker, camDevice);
            // The threads stop before the writers close, so no handler work started after this
            // point can write to a closed writer.
            stopHandlerThreads();

            if (mPreviewImageWriter != null) {
                mPreviewImageWriter.close();
                mPreviewImageWriter = null;
            }

            if (mMainCameraImageWriter != null) {
                mMainCameraImageWriter.close();
                mMainCameraImageWriter = null;
            }

            if (mSubCameraImageWriter != null) {
                mSubCameraImageWriter.close();
                mSubCameraImageWriter = null;
            }

            // Deinitialization is sent only when this connection went through service setup; the
            // permission flag is cleared here for the next connect.
            if (mIsDenyStoragePermission) {
                mIsDenyStoragePermission = false;
                CLog.d(TAG, "onCamDeviceDisconnected: service didn't initialized");
            } else {
                CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_SERVICE_DEINITIALIZE]");
                STPServiceClient.getInstance().sendMessage(Message.obtain(null, 2));
            }
        }

        @Override
        public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
            mMakerWrapperStateCallback.onCamDeviceReady(maker, camDevice);
        }

        @Override
        public void onMakerError(MakerInterface maker, int error, CamDevice camDevice) {
            mMakerWrapperStateCallback.onMakerError(maker, error, camDevice);
        }
    };

    private MakerInterface.STPictureCallback mSTPictureCallback = new MakerInterface.STPictureCallback() {
        // Allows only one second-camera unprocessed image per capture; reset in
        // onPictureTakeCompleted.
        private boolean isUWFirstUnProcessedImage = true;

        @Override
        public void onError(int errorCode, CamDevice camDevice) {
            CLog.e(TAG, "STPictureCallback - onError");
            CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_CANCEL & DEINITIALIZE]");
            // The cancel command is sent before the deinitialize command, and the session ends
            // before the app's onError runs.
            STPServiceClient.getInstance().sendMessage(Message.obtain(null, 5));
            STPServiceClient.getInstance().sendMessage(Message.obtain(null, 2));

            setIsSessionCapturing(false);

            MakerInterface.STPictureCallback stPictureCallback = mMakerWrapperSTPictureCallback;
            if (stPictureCallback != null) {
                stPictureCallback.onError(errorCode, camDevice);
            }
        }

        @Override
        public void onPictureSequenceCompleted(final int sequenceId, CamDevice camDevice) {
            CLog.i(TAG, "STPictureCallback - onPictureSequenceCompleted sequenceId %d", sequenceId);

            // Both completion events are needed. If the sequence completes first, mIsCapturing =
            // !false stays true; the later take-completed event sets it to !true, which is false,
            // and the reverse order ends the same way.
            mIsPictureSequenceCompleted = true;
            mIsCapturing = !mIsPictureTakeCompleted;

            // May start the next capture of the session once both completion events have arrived.
            takeSTPictureWithSync();
        }

        @Override
        public void onPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice) {
            CLog.i(TAG, "STPictureCallback - onPictureTaken");

            // Only YUV processed pictures go on, and they are always sent as the first-camera
            // picture whatever their picType; JPEG is dropped, and the DS fields are only logged.
            switch (pictureDataInfo.getImageFormat()) {
                case ImageFormat.YUV_420_888:
                    int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(pictureDataInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                    int dsPicCnt = PublicMetadata.getDsPicCnt(SemCaptureResult.get(pictureDataInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                    int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(
                            pictureDataInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)
                    ).orElse(0);
                    boolean needLtm = PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo);
                    PictureDataInfo.PicType picType = pictureDataInfo.getPicType();
                    CLog.i(TAG, "onPictureTaken format : " + pictureDataInfo.getImageFormat() + " processed option : " + pictureDataInfo.getProcessedOption() +
                            " dsMode : " + dsMode + " dsPicCnt : " + dsPicCnt + " picType : " + picType.ordinal() + " needLTM :" + needLtm);

                    sendPictureDataNInfo(PictureDataInfo.PicType.FIRST, byteBuffer, pictureDataInfo, camDevice);
                    break;
                case ImageFormat.JPEG:
                    break;
                default:
                    CLog.e(TAG, "STPictureCallback onPictureTaken fail - unsupported pictureFormat" + pictureDataInfo.getImageFormat());
                    break;
            }
        }

        @Override
        public void onPictureTakeCompleted(Uri uri, File file, Integer currentSessionId, CamDevice camDevice) {
            CLog.i(TAG, "STPictureCallback - onPictureTakeCompleted");

            // Reopens the second-camera gate for the next capture before the shared completion
            // bookkeeping runs.
            isUWFirstUnProcessedImage = true;
            mIsPictureTakeCompleted = true;
            mIsCapturing = !mIsPictureSequenceCompleted;

            takeSTPictureWithSync();
        }

        @Override
        public void onPictureTakeCanceled(CamDevice camDevice) {
            CLog.i(TAG, "STPictureCallback - onPictureTakeCanceled");
        }

        @Override
        public void onShutter(Long timeStamp, CamDevice camDevice) {
            CLog.i(TAG, "STPictureCallback - onShutter");

            // For a capture in flight with AF not in continuous-picture mode, an AF scan is
            // started; takeSTPictureWithSync captures again only on a locked AF state, AF off, or
            // after its own trigger in continuous-picture mode.
            if (mIsCapturing) {
                if (!Objects.equals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, mMaker.getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AF_MODE))) {
                    try {
                        CLog.d(TAG, "onShutter afTrigger start");
                        mMaker.setAfTrigger(CameraMetadata.CONTROL_AF_TRIGGER_START);
                    } catch (CamAccessException e) {
                        CLog.e(TAG, "setAfTrigger exception happen");
                    }
                }
            }
        }

        @Override
        public void onUnProcessedPictureTaken(ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice) {
            int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(pictureDataInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
            // The picture count is fixed at 1 for DS mode 0 and is only logged. A missing
            // extra-info value counts as 0 when needLtm is computed.
            int dsPicCnt = dsMode == 0 ?
                    1 :
                    PublicMetadata.getDsPicCnt(SemCaptureResult.get(pictureDataInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
            int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(
                    pictureDataInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)
            ).orElse(0);
            boolean needLtm = PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo);
            PictureDataInfo.PicType picType = pictureDataInfo.getPicType();

            // only the first unprocessed image of the second camera is forwarded
            if (Objects.equals(PictureDataInfo.PicType.SECOND, picType) && !isUWFirstUnProcessedImage) {
                return;
            }
            if (Objects.equals(PictureDataInfo.PicType.SECOND, picType)) {
                isUWFirstUnProcessedImage = false;
            }

            CLog.i(TAG, "STPictureCallback - onUnProcessedPictureTaken");
            CLog.i(TAG, "onUnProcessedPictureTaken format : " + pictureDataInfo.getImageFormat() + " processed option : " + pictureDataInfo.getProcessedOption() +
                    " dsMode : " + dsMode + " dsPicCnt : " + dsPicCnt + " picType : " + picType.ordinal() + " needLTM : " + needLtm + " size : " + pictureDataInfo.getSize());

            // Front camera: any picture type is forwarded unless LTM is needed. Other facings:
            // second-camera images always pass, and first-camera images are dropped only when DS
            // mode is 0 and LTM is needed, so DS mode 2 with LTM passes while DS mode 0 with LTM
            // does not.
            if (Objects.equals(mLatestCamCapability.getLensFacing(), CameraMetadata.LENS_FACING_FRONT)) {
                // front
                if (!needLtm) {
                    sendPictureDataNInfo(picType, byteBuffer, pictureDataInfo, camDevice);
                }
            } else {
                // other lens facings
                if (Objects.equals(PictureDataInfo.PicType.SECOND, picType) ||
                        (Objects.equals(PictureDataInfo.PicType.FIRST, picType) && dsMode == 0 && !needLtm) ||
                        (Objects.equals(PictureDataInfo.PicType.FIRST, picType) && dsMode != 0)) {
                    sendPictureDataNInfo(picType, byteBuffer, pictureDataInfo, camDevice);
                }
            }
        }
    };

    private MakerInterface.PreviewCallback mPreviewCallback = new MakerInterface.PreviewCallback() {
        @Override
        public void onPreviewFrame(ByteBuffer byteBuffer, MakerInterface.PreviewCallback.DataInfo dataInfo, CamDevice camDevice) {
            // The app sees each frame before the copy to the service; writeToImageWriter rewinds
            // the buffer afterwards.
            MakerInterface.PreviewCallback previewCallback = mMakerWrapperPreviewCallback;
            if (previewCallback != null) {
                previewCallback.onPreviewFrame(byteBuffer, dataInfo, camDevice);
            }

            // The gap is logged only. Nanosecond timestamps are divided by 1,000,000, so
            // 33,366,667 ns gives 33 ms; it stays 0 for the first frame after a reset or when the
            // timestamp did not increase.
            final long timeStamp = mLatestPreviewTimeStamp;
            long delay = 0;
            if (timeStamp > 0) {
                long deltaTime = dataInfo.getTimeStamp() - timeStamp;
                delay = deltaTime > 0 ? deltaTime / 1000000 : 0;
            }
            mLatestPreviewTimeStamp = dataInfo.getTimeStamp();

            // Frames are copied only during a session and only after the service supplied a
            // preview surface. Any failure cancels and deinitializes the service, ends the session
            // and reports error 0 to the app.
            if (mPreviewImageWriter != null) {
                if (mIsSessionCapturing) {
                    try {
                        CLog.d(TAG, "sendMessage from Wrapper to Service[PreviewImageWriter] timeStamp : " + mLatestPreviewTimeStamp + "[" + delay + "ms]");
                        writeToImageWriter(byteBuffer, mLatestPreviewTimeStamp, mPreviewImageWriter, mPreviewSize);
                    } catch (Exception e) {
                        CLog.e(TAG, "exception occur on way to send preview to service" + e);
                        CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_CANCEL & DEINITIALIZE]");
                        STPServiceClient.getInstance().sendMessage(Message.obtain(null, 5));
                        STPServiceClient.getInstance().sendMessage(Message.obtain(null, 2));
                        setIsSessionCapturing(false);

                        MakerInterface.STPictureCallback stPictureCallback = mMakerWrapperSTPictureCallback;
                        if (stPictureCallback != null) {
                            stPictureCallback.onError(0, camDevice);
                        }
                    }
                }
            }
        }
    };

    /**
     * Maker thumbnails are ignored; the app's thumbnail comes from the service's stopped reply
     * instead.
     */
    private MakerInterface.ThumbnailCallback mThumbnailCallback = new MakerInterface.ThumbnailCallback() {
        @Override
        public void onDraftThumbnailTaken(ByteBuffer byteBuffer, MakerInterface.ThumbnailCallback.DataInfo dataInfo, CamDevice camDevice) {

        }

        @Override
        public void onThumbnailTaken(ByteBuffer byteBuffer, MakerInterface.ThumbnailCallback.DataInfo dataInfo, CamDevice camDevice) {
            CLog.i(TAG, "onThumbnailTaken");
        }
    };

    STPServiceClient.STPServiceListener mSTPServiceListener = new STPServiceClient.STPServiceListener() {
        @Override
        public void onReceiveCallback(Message message) {

            switch (message.what) {
                // Each supplied surface becomes a writer holding up to 5 preview images or 3
                // picture images. A failed surface leaves its writer null, so that stream is
                // skipped while the others still work.
                case 51:
                    CLog.i(TAG, "Service Initialized");

                    Bundle initializeBundle = message.getData();
                    if (initializeBundle.getParcelable("preview_surface") != null) {
                        try {
                            mPreviewImageWriter = ImageWriter.newInstance((Surface) initializeBundle.getParcelable("preview_surface"), 5);
                            CLog.i(TAG, "Service Initialized preview surface get");
                        } catch (Exception e) {
                            CLog.e(TAG, "preview surface get fail - " + e);
                        }
                    }
                    if (initializeBundle.getParcelable("main_cam_surface") != null) {
                        try {
                            mMainCameraImageWriter = ImageWriter.newInstance((Surface) initializeBundle.getParcelable("main_cam_surface"), 3);
                            CLog.i(TAG, "Service Initialized main camera surface get");
                        } catch (Exception e) {
                            CLog.e(TAG, "main camera surface get fail - " + e);
                        }
                    }
                    if (initializeBundle.getParcelable("sub_cam_surface") != null) {
                        try {
                            mSubCameraImageWriter = ImageWriter.newInstance((Surface) initializeBundle.getParcelable("sub_cam_surface"), 3);
                            CLog.i(TAG, "Service Initialized sub camera surface get");
                        } catch (Exception e) {
                            CLog.e(TAG, "sub camera surface get fail - " + e);
                        }
                    }

                    // When the service reports that recording had already started, code 10005 is
                    // sent to the app on the command thread.
                    boolean isRecordingStarted = initializeBundle.getBoolean("notify_recording_start", false);
                    if (isRecordingStarted) {
                        Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                                handler -> handler.post(() -> mMakerWrapperStateCallback.onMakerError(mMaker, 10005, mCamDevice))
                        );
                    }

                    // Sends the stored orientation, including any update setPrivateSetting held
                    // back while the main-camera writer was missing.
                    Message sendOrientation = Message.obtain(null, 7);
                    Bundle orientationData = new Bundle();
                    orientationData.putInt("device_orientation", mLatestOrientation);
                    sendOrientation.setData(orientationData);
                    CLog.d(TAG, "onReceiveCallback sendMessage from Wrapper to Service[COMMAND_SET_DEVICE_ORIENTATION]");
                    STPServiceClient.getInstance().sendMessage(sendOrientation);
                    break;
                case 52:
                    CLog.i(TAG, "Service Deinitialized");
                    break;
                case 53:
                    CLog.i(TAG, "Service Started");
                    // The service's started reply is reported to the app as code 10003 on the
                    // command thread.
                    Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                            handler -> handler.post(() -> mMakerWrapperStateCallback.onMakerError(mMaker, 10003, mCamDevice))
                    );
                    break;
                case 54:
                    CLog.i(TAG, "Service process stopped");
                    // The thumbnail is rebuilt from the byte array, format and size in the reply.
                    // Bundle.getInt yields 0 when the session id key is absent.
                    Bundle stopBundle = message.getData();
                    Uri jpegUri = (Uri) stopBundle.getParcelable("first_capture_uri");
                    Integer currentSessionId = stopBundle.getInt("current_sessionid");
                    ByteBuffer byteBuffer = ByteBuffer.wrap(stopBundle.getByteArray("thumbnail_data"));
                    MakerInterface.ThumbnailCallback.DataInfo dataInfo = new MakerInterface.ThumbnailCallback.DataInfo(stopBundle.getInt("thumbnail_format"), stopBundle.getSize("thumbnail_size"));

                    Optional.ofNullable(mMakerWrapperThumbnailCallback).ifPresent(
                            callback -> {
                                CLog.i(TAG, "send onThumbnailTaken to app side");
                                callback.onThumbnailTaken(byteBuffer, dataInfo, mCamDevice);
                            }
                    );

                    // Completion is reported only when the service returned a URI, and it carries
                    // a null file.
                    Optional.ofNullable(mMakerWrapperSTPictureCallback).ifPresent(
                            callback -> {
                                if (jpegUri != null) {
                                    CLog.i(TAG, "send onPictureTakeCompleted to app side");
                                    callback.onPictureTakeCompleted(jpegUri, null, currentSessionId, mCamDevice);
                                }
                            }
                    );

                    // Clears all pending work on the three threads, including a delayed capture
                    // retry and deferred stop or cancel commands.
                    Optional.ofNullable(mWrapperCallbackHandler).ifPresent(
                            handler -> handler.removeCallbacksAndMessages(null));
                    Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                            handler -> handler.removeCallbacksAndMessages(null));
                    Optional.ofNullable(mWrapperPreviewCallbackHandler).ifPresent(
                            handler -> handler.removeCallbacksAndMessages(null));
                    break;
                case 55:
                    CLog.i(TAG, "Service Cancelled");

                    // The app gets the cancellation, and the same clearing of all three threads
                    // follows.
                    Optional.ofNullable(mMakerWrapperSTPictureCallback).ifPresent(
                            callback -> {
                                CLog.i(TAG, "send onPictureTakeCanceled to app side");
                                callback.onPictureTakeCanceled(mCamDevice);
                            }
                    );

                    Optional.ofNullable(mWrapperCallbackHandler).ifPresent(
                            handler -> handler.removeCallbacksAndMessages(null));
                    Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                            handler -> handler.removeCallbacksAndMessages(null));
                    Optional.ofNullable(mWrapperPreviewCallbackHandler).ifPresent(
                            handler -> handler.removeCallbacksAndMessages(null));
                    break;
                case 56:
                    Bundle errBundle = message.getData();
                    int errCode = errBundle.getInt("service_error_code");

                    CLog.i(TAG, "Service has an error : " + errCode);

                    // Any service error ends the session. Code -11 does nothing more; -10 records
                    // the permission denial and reports 10002; other codes report error 0 unless a
                    // permission denial is already recorded.
                    setIsSessionCapturing(false);

                    if (errCode != -11) {
                        if (errCode == -10) {
                            mIsDenyStoragePermission = true;
                            Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                                    handler -> handler.post(() -> {
                                        CLog.i(TAG, "onMakerError MAKER_WRAPPER_ERROR_STP_PERMISSION");
                                        mMakerWrapperStateCallback.onMakerError(mMaker, 10002, mCamDevice);
                                    })
                            );
                        } else if (!mIsDenyStoragePermission) {
                            Optional.ofNullable(mMakerWrapperSTPictureCallback).ifPresent(
                                    callback -> callback.onError(0, mCamDevice)
                            );
                        }
                    }
                    break;
                case 57:
                    // A recording-started reply is reported to the app as code 10004 on the
                    // command thread.
                    Optional.ofNullable(mWrapperCommandHandler).ifPresent(
                            handler -> handler.post(() -> {
                                CLog.i(TAG, "Recording Started");
                                mMakerWrapperStateCallback.onMakerError(mMaker, 10004, mCamDevice);
                            }));
                    break;
                default:
                    CLog.e(TAG, "onReceiveCallback fail");
                    break;
            }
        }
    };

    private MakerInterface.SceneDetectionInfoCallback mSceneDetectionInfoCallback = new MakerInterface.SceneDetectionInfoCallback() {
        @Override
        public void onSceneDetectionInfo(Long timestamp, int sceneIndex, long[] sceneInfo, CamDevice camDevice) {
            CLog.i(TAG, "SceneDetectionInfo index : " + sceneIndex);

            // Recording the index here means a later scene event with the same index is treated as
            // already reported; for example, info 5 followed by event 5 forwards nothing, while
            // event 7 is forwarded.
            mLatestSceneIndex = sceneIndex;

            Optional.ofNullable(mMakerWrapperSceneDetectionInfoCallback).ifPresent(
                    callback -> callback.onSceneDetectionInfo(timestamp, sceneIndex, sceneInfo, camDevice)
            );
        }
    };

    private MakerInterface.SceneDetectionEventCallback mSceneDetectionEventCallback = new MakerInterface.SceneDetectionEventCallback() {
        @Override
        public void onSceneDetectionEvent(int sceneIndex, long[] sceneInfo, CamDevice camDevice) {
            CLog.i(TAG, "SceneDetectionEventCallback - onSceneDetectionEvent " + StringUtils.deepToString(sceneInfo));

            // Index -1 is ignored. Only a changed index is forwarded, and its info array is kept
            // for the scene setting applied before repeated captures.
            if (sceneIndex != -1) {
                CLog.i(TAG, "SceneDetectionEvent index : " + sceneIndex);

                if (mLatestSceneIndex != sceneIndex) {
                    mLatestSceneIndex = sceneIndex;
                    mSceneDetectionInfo = sceneInfo;

                    Optional.ofNullable(mMakerWrapperSceneDetectionEventCallback).ifPresent(
                            callback -> callback.onSceneDetectionEvent(sceneIndex, sceneInfo, camDevice)
                    );
                }
            }
        }
    };

    /**
     * Expects a packed buffer holding width times height luma bytes followed by chroma bytes. For
     * a 4x2 size and capacity 12, Y receives bytes 0–7, U receives bytes 8–10 because the limit is
     * set to 11, and V is positioned at U's written count minus one (3 − 1 = 2) to receive byte
     * 11.
     */
    private void writeToImageWriter(ByteBuffer dataBuffer, long timeStamp, ImageWriter imageWriter, Size ySize) {
        dataBuffer.rewind();
        CLog.d(TAG, "dequeueInputImage before");
        // Any exception from the writer or plane copies propagates to the caller, which cancels
        // the service session.
        Image image = imageWriter.dequeueInputImage();
        CLog.d(TAG, "dequeueInputImage after");
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer yBuffer = planes[0].getBuffer();
        dataBuffer.position(0).limit(ySize.getWidth() * ySize.getHeight());
        yBuffer.put(dataBuffer);

        ByteBuffer uBuffer = planes[1].getBuffer();
        dataBuffer.limit(dataBuffer.capacity() - 1);
        uBuffer.put(dataBuffer);

        ByteBuffer vBuffer = planes[2].getBuffer();
        vBuffer.position(uBuffer.position() - 1);
        dataBuffer.limit(dataBuffer.capacity());
        vBuffer.put(dataBuffer);

        // The source timestamp, preview or sensor, is stamped on the queued image.
        image.setTimestamp(timeStamp);
        imageWriter.queueInputImage(image);
        // The buffer ends at position 0 with its full limit restored, so later readers see the
        // whole data again.
        dataBuffer.rewind();
    }

    /**
     * Polls mIsCapturing every 100 ms and gives up after 100 tries, about 10 seconds, so the
     * deferred command still goes out; interrupts are swallowed. It is called only on the command
     * thread.
     */
    private void waitingForPendingCaptureRequestCompleted() {
        int tryCount = 0;
        while (mIsCapturing) {
            CLog.i(TAG, "the last capture is on capturing. wait few seconds..");
            try {
                Thread.sleep(100);
            } catch (Exception ignore) {
            }
            if (++tryCount >= 100) {
                break;
            }
        }
    }

    private void sendPictureDataNInfo(PictureDataInfo.PicType picType, ByteBuffer byteBuffer, PictureDataInfo pictureDataInfo, CamDevice camDevice) {
        Message cmdSetCamCaptureInfo = Message.obtain(null, 6);
        Bundle cmdSetCamCaptureInfoData = new Bundle();
        // The same sensor timestamp is stamped on the written image and placed in the info
        // message.
        long timeStamp = pictureDataInfo.getCaptureResult().get(CaptureResult.SENSOR_TIMESTAMP);
        cmdSetCamCaptureInfoData.putLong("timestamp", timeStamp);
        cmdSetCamCaptureInfoData.putLong("exposureTime", pictureDataInfo.getCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME));
        cmdSetCamCaptureInfoData.putFloat("lens_aperture", pictureDataInfo.getCaptureResult().get(CaptureResult.LENS_APERTURE));
        cmdSetCamCaptureInfoData.putInt("sensor_sensitivity", pictureDataInfo.getCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY));
        cmdSetCamCaptureInfoData.putFloat("focal_length", pictureDataInfo.getCaptureResult().get(CaptureResult.LENS_FOCAL_LENGTH));
        cmdSetCamCaptureInfoData.putInt("awb_mode", pictureDataInfo.getCaptureResult().get(CaptureResult.CONTROL_AWB_MODE));
        cmdSetCamCaptureInfoData.putInt("flash_state", pictureDataInfo.getCaptureResult().get(CaptureResult.FLASH_STATE));
        cmdSetCamCaptureInfoData.putParcelable("location", pictureDataInfo.getCaptureResult().get(CaptureResult.JPEG_GPS_LOCATION));
        cmdSetCamCaptureInfoData.putInt("scene_index", mLatestSceneIndex);
        // mLatestBrightnessValue stays null until the first brightness callback arrives, so 0 is
        // sent until then.
        cmdSetCamCaptureInfoData.putInt("brightness", Optional.ofNullable(mLatestBrightnessValue).orElse(0));
        cmdSetCamCaptureInfoData.putInt("jpeg_orientation", pictureDataInfo.getCaptureResult().get(CaptureResult.JPEG_ORIENTATION));
        // First-camera pictures use the main writer and size, and any other type uses the sub
        // writer. The info message is sent only after its image was written, and with no writer
        // nothing is sent.
        if (Objects.equals(PictureDataInfo.PicType.FIRST, picType)) {
            if (mMainCameraImageWriter != null) {
                try {
                    CLog.d(TAG, "sendMessage from Wrapper to Service[MainCameraImageWriter]");
                    writeToImageWriter(byteBuffer, timeStamp, mMainCameraImageWriter, mMainCamPicSize);
                    // cam_id carries the picType ordinal, matching the ordinal logged by the
                    // picture callbacks.
                    cmdSetCamCaptureInfoData.putInt("cam_id", picType.ordinal());
                    cmdSetCamCaptureInfo.setData(cmdSetCamCaptureInfoData);
                    CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_SET_CAM_CAPTURE_INFO]");
                    STPServiceClient.getInstance().sendMessage(cmdSetCamCaptureInfo);
                } catch (Exception e) {
                    CLog.e(TAG, "exception occur on way to send image to service" + e);
                    CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_CANCEL & DEINITIALIZE]");
                    STPServiceClient.getInstance().sendMessage(Message.obtain(null, 5));
                    STPServiceClient.getInstance().sendMessage(Message.obtain(null, 2));
                    setIsSessionCapturing(false);
                    Optional.ofNullable(mMakerWrapperSTPictureCallback).ifPresent(
                            callback -> callback.onError(0, camDevice)
                    );
                }
            }
        } else {
            if (mSubCameraImageWriter != null) {
                try {
                    CLog.d(TAG, "sendMessage from Wrapper to Service[SubCamerImageWriter]");
                    writeToImageWriter(byteBuffer, timeStamp, mSubCameraImageWriter, mSubCamPicSize);
                    cmdSetCamCaptureInfoData.putInt("cam_id", picType.ordinal());
                    cmdSetCamCaptureInfo.setData(cmdSetCamCaptureInfoData);
                    CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_SET_CAM_CAPTURE_INFO]");
                    STPServiceClient.getInstance().sendMessage(cmdSetCamCaptureInfo);
                } catch (Exception e) {
                    CLog.e(TAG, "exception occur on way to send image to service" + e);
                    CLog.d(TAG, "sendMessage from Wrapper to Service[COMMAND_PROCESS_CANCEL & DEINITIALIZE]");
                    STPServiceClient.getInstance().sendMessage(Message.obtain(null, 5));
                    STPServiceClient.getInstance().sendMessage(Message.obtain(null, 2));
                    setIsSessionCapturing(false);
                    Optional.ofNullable(mMakerWrapperSTPictureCallback).ifPresent(
                            callback -> callback.onError(0, camDevice)
                    );
                }
            }
        }
    }

    // takes the next picture of the session once AF and the capture delay allow it
    private void takeSTPictureWithSync() {
        // Called from AF updates, both completion callbacks and its own delayed retry, all on the
        // callback thread. It does nothing outside a session or while a capture is in flight.
        if (mIsSessionCapturing) {
            if (!mIsCapturing) {
                // With mCaptureDelay 500 and the last capture 200 ms ago, a retry is posted in 300
                // ms; at 600 ms it proceeds. Removing by token keeps at most one retry pending.
                long diffTime = System.currentTimeMillis() - mLatestCaptureTimeStamp;
                final long delayedMilliseconds = mCaptureDelay - diffTime >= 0 ? mCaptureDelay - diffTime : 0;
                if (diffTime < mCaptureDelay) {
                    CLog.d(TAG, "takeSTPictureWithSync capture sequence came too shortly. wait " + delayedMilliseconds + "ms");
                    Handler handler = mWrapperCallbackHandler;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(mDelayCaptureToken);
                        handler.postDelayed(this::takeSTPictureWithSync, mDelayCaptureToken, delayedMilliseconds);
                    }
                    return;
                }

                // A focused or unfocused lock both allow capture, using the latest scene info,
                // orientation and DS info and a null file.
                if (Objects.equals(mLatestAfState, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) || Objects.equals(mLatestAfState, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                    try {
                        mMaker.setPublicSetting(MakerPublicKey.SEM_REQUEST_CONTROL_SCENE_DETECTION_INFO, mSceneDetectionInfo);
                        mMaker.setPublicSetting(MakerPublicKey.REQUEST_JPEG_ORIENTATION, calculateJpegOrientation(mLatestOrientation));
                        mMaker.applySettings();
                        CLog.d(TAG, "takeSTPictureWithSync latestAFState: " + mLatestAfState + " take picture");
                        mMaker.takeSTPicture(mLatestDynamicShotInfo, null, mCaptureDelay, mCaptureMode);

                        mLatestCaptureTimeStamp = System.currentTimeMillis();
                        // In continuous-picture mode the lock is released after capture, so the
                        // next cycle no longer sees a locked state and goes through the
                        // continuous-picture branch below, which starts a new trigger.
                        if (Objects.equals(CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE, mMaker.getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AF_MODE))) {
                            CLog.d(TAG, "takeSTPictureWithSync CAF mode so trigger cancel");
                            mMaker.setAfTrigger(CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        }
                        mIsCapturing = true;
                        mIsPictureTakeCompleted = false;
                        mIsPictureSequenceCompleted = false;
                    } catch (CamAccessException e) {
                        CLog.e(TAG, "takeSTPicture fail " + e);
                        e.printStackTrace();
                        setIsSessionCapturing(false);
                    }
                } else if (Objects.equals(CameraMetadata.CONTROL_AF_MODE_OFF, mMaker.getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AF_MODE))) {
                    try {
                        mMaker.setPublicSetting(MakerPublicKey.SEM_REQUEST_CONTROL_SCENE_DETECTION_INFO, mSceneDetectionInfo);
                        mMaker.setPublicSetting(MakerPublicKey.REQUEST_JPEG_ORIENTATION, calculateJpegOrientation(mLatestOrientation));
                        mMaker.applySettings();
                        CLog.d(TAG, "takeSTPictureWithSync AFModeOff take picture");
                        mMaker.takeSTPicture(mLatestDynamicShotInfo, null, mCaptureDelay, mCaptureMode);

                        mLatestCaptureTimeStamp = System.currentTimeMillis();
                        mIsCapturing = true;
                        mIsPictureTakeCompleted = false;
                        mIsPictureSequenceCompleted = false;
                    } catch (CamAccessException e) {
                        CLog.e(TAG, "takeSTPicture fail " + e);
                        e.printStackTrace();
                        setIsSessionCapturing(false);
                    }
                } else if (Objects.equals(CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE, mMaker.getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AF_MODE))) {
                    try {
                        CLog.d(TAG, "onShutter afTrigger start");
                        mMaker.setAfTrigger(CameraMetadata.CONTROL_AF_TRIGGER_START);
                    } catch (CamAccessException e) {
                        CLog.e(TAG, "setAfTrigger exception happen");
                    }
                }
            } else {
                CLog.d(TAG, "takeSTPictureWithSync : there are any capture left on hold. waiting for done");
            }
        }
    }

    /**
     * Creates new threads on every successful connect; the matching stop happens on disconnect or
     * connect failure.
     */
    private void startHandlerThreads() {
        mWrapperCallbackHandlerThread = new HandlerThread("WrapperCallback");
        CLog.i(TAG, "start wrapperCallbackHandler");
        mWrapperCallbackHandlerThread.start();
        mWrapperCallbackHandler = new Handler(mWrapperCallbackHandlerThread.getLooper());

        mWrapperCommandHandlerThread = new HandlerThread("WrapperCommand");
        CLog.i(TAG, "start wrapperCommandHandler");
        mWrapperCommandHandlerThread.start();
        mWrapperCommandHandler = new Handler(mWrapperCommandHandlerThread.getLooper());

        mWrapperPreviewCallbackHandlerThread = new HandlerThread("WrapperPreviewCallback");
        CLog.i(TAG, "start wrapperPreviewCallbackHandler");
        mWrapperPreviewCallbackHandlerThread.start();
        mWrapperPreviewCallbackHandler = new Handler(mWrapperPreviewCallbackHandlerThread.getLooper());
    }

    /**
     * Each thread is quit safely and joined; an interrupt falls back to quit. The fields are
     * nulled in finally, so later posts guarded by null checks are dropped, and threads that were
     * never started are skipped.
     */
    private void stopHandlerThreads() {
        if (mWrapperCallbackHandlerThread != null) {
            CLog.i(TAG, "stop wrapperCallbackHandler");
            mWrapperCallbackHandlerThread.quitSafely();
            try {
                mWrapperCallbackHandlerThread.join();
            } catch (InterruptedException e) {
                CLog.e(TAG, "stop wrapperCallbackHandler fail - " + e);
                mWrapperCallbackHandlerThread.quit();
            } finally {
                mWrapperCallbackHandlerThread = null;
                mWrapperCallbackHandler = null;
            }
        }

        if (mWrapperCommandHandlerThread != null) {
            CLog.i(TAG, "stop wrapperCommandHandler");
            mWrapperCommandHandlerThread.quitSafely();
            try {
                mWrapperCommandHandlerThread.join();
            } catch (InterruptedException e) {
                CLog.e(TAG, "stop wrapperCommandHandler fail - " + e);
                mWrapperCommandHandlerThread.quit();
            } finally {
                mWrapperCommandHandlerThread = null;
                mWrapperCommandHandler = null;
            }
        }

        if (mWrapperPreviewCallbackHandlerThread != null) {
            CLog.i(TAG, "stop wrapperPreviewCallbackHandler");
            mWrapperPreviewCallbackHandlerThread.quitSafely();
            try {
                mWrapperPreviewCallbackHandlerThread.join();
            } catch (InterruptedException e) {
                CLog.e(TAG, "stop wrapperPreviewCallbackHandler fail - " + e);
                mWrapperPreviewCallbackHandlerThread.quit();
            } finally {
                mWrapperPreviewCallbackHandlerThread = null;
                mWrapperPreviewCallbackHandler = null;
            }
        }
    }
}
