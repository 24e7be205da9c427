/*
 * Feeds a fixed number of camera frames into a native multi-frame HDR engine and returns the
 * merged image once the last frame has been given. For each frame, processPicture gathers metadata
 * from that frame's capture result into an ExtraCaptureInfo and sends it to native code together
 * with the pixel buffer and valid region. When the current count is 1, the frame's result becomes
 * the representing one, and the effect type and prepare sequence are sent before that frame's
 * data. When the input count is reached, native code returns the merged buffer, which is wrapped
 * with the representing result and any debug bytes that native code posted through a callback.
 * onInitialized registers the progress and debug callbacks, then sends the init command with the
 * lens facing.
 */
package com.samsung.android.camera.core2.node.mfhdr.mpi.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PrivateMetadata;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State carried across the frames of one capture: the representing result set on the first frame,
 * the latest bundle for progress reports, the latest debug bytes from native code, and the capture
 * type written on each frame.
 */
public class MpiMfHdrNode extends MfHdrNodeBase {
    private static final CLog.Tag MPI_MFHDR_V1_TAG = new CLog.Tag("V1/" + MpiMfHdrNode.class.getSimpleName());

    /**
     * Each command pairs a native id with its argument types, and its type parameter is what
     * nativeCall returns. PREPARE_CAPTURE and SET_INPUT_DATA yield an int status, MAKE_HDR yields
     * the merged buffer, and the rest return nothing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, Integer.class, Integer.class, Size.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, DirectBuffer.class, Rect.class, ExtraCaptureInfo.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class, Rect.class, Rect.class) {};
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_HDR = new NativeNode.Command<DirectBuffer>(104) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO = new NativeNode.Command<Void>(105, String.class, String.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOOTING_MODE = new NativeNode.Command<Void>(106, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EFFECT_TYPE = new NativeNode.Command<Void>(107, Integer.class) {};

    /**
     * Fallbacks used when the WDR exposure-time or sensitivity keys are missing from a result;
     * each fills both slots of a two-element array.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;

    private final NodeCallback mNodeCallback;
    /**
     * True only when the capability lists more than one scaler flip mode, so a list with a single
     * entry disables face-rectangle flipping.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    /**
     * Result of the frame processed when the count was 1. It is attached to the merged output and
     * read for the shooting mode and dynamic-shot hint, and for scene detection on later frames.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    private int mLensFacing;
    /**
     * Bundle of the most recent frame, handed to onProgress when native code reports progress.
     */
    private ExtraBundle mLastBundle;
    /**
     * Replaced on each debug callback and attached to the output only when it is non-empty.
     */
    private byte[] mDebugInfo = null;
    /**
     * 0 when the valid region matches the picture's width and height, otherwise 1. Because every
     * frame overwrites it, the value reported with the output is the last frame's.
     */
    private int mCaptureType;

    /**
     * Does not send the native init command itself; that happens in onInitialized, after the
     * native callbacks are registered.
     */
    public MpiMfHdrNode(MfHdrInitParam mfHdrInitParam, NodeCallback callback) {
        super(610100, MPI_MFHDR_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = mfHdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1 ? true : false;
        mCamCapability = mfHdrInitParam.camCapability;
        mLensFacing = mfHdrInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(MfHdrInitParam mfHdrInitParam) {
        CLog.i(MPI_MFHDR_V1_TAG, "reconfigure - %s", mfHdrInitParam);
        mAvailableFlipMode = mfHdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1 ? true : false;
        mCamCapability = mfHdrInitParam.camCapability;
        mLensFacing = mfHdrInitParam.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Sends sensor info, then the shooting mode (0 when the key is missing), then the prepare
     * command with the frame count, ds mode and size. It reads mRepresentingCaptureResult, so that
     * field must already hold this capture's first result.
     */
    private void prepareCapture(int maxInputCount, int dsMode, Size pictureSize, ExtraCaptureInfo mfHdrExtraInfo) {
        CLog.i(MPI_MFHDR_V1_TAG, "prepareCapture: cameraId=%s, sensorName=%s", mfHdrExtraInfo.cameraId, mfHdrExtraInfo.sensorName);
        Integer shootingMode = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_SHOOTING_MODE);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO, mfHdrExtraInfo.cameraId, mfHdrExtraInfo.sensorName);
        nativeCall(NATIVE_COMMAND_SET_SHOOTING_MODE, shootingMode != null ? shootingMode : 0);
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxInputCount, dsMode, pictureSize);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        try {
            ImageInfo pictureImageInfo = picture.getImageInfo();
            TotalCaptureResult captureResult = pictureImageInfo.getCaptureResult();
            Rect validImgRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // A missing or invalid region falls back to the whole picture, for example Rect(0, 0,
            // 4000, 3000) for a 4000x3000 frame, which also makes the capture type 0.
            if (ImageUtils.isInvalidRect(validImgRegion)) {
                CLog.i(MPI_MFHDR_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImgRegion = new Rect(0, 0, pictureImageInfo.getSize().getWidth(), pictureImageInfo.getSize().getHeight());
            }
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture E : Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), pictureImageInfo.getSize(), validImgRegion);

            ExtraCaptureInfo mfHdrExtraInfo = new ExtraCaptureInfo();
            // Only width and height are compared, so a full-size region with a nonzero offset
            // still counts as type 0.
            if (validImgRegion.width() == pictureImageInfo.getSize().getWidth() &&
                    validImgRegion.height() == pictureImageInfo.getSize().getHeight()) {

                mCaptureType = 0;
            } else {
                mCaptureType = 1;
            }
            mfHdrExtraInfo.captureType = mCaptureType;

            // The capability is replaced from the bundle on every frame, and the AE step, active
            // array, camera id and sensor name below are read from this copy.
            mCamCapability = (CamCapability) (bundle.get(ExtraBundle.INFO_CAMCAPABILITY));
            mfHdrExtraInfo.hdrMode = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LIVE_HDR_MODE)).orElse(0);
            mfHdrExtraInfo.iso = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[] {DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer ev = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV);
            if (ev != null) {
                // The capture EV is shifted down by 1280, for example 1536 becomes 256. Without
                // it, the brightness value key is used, and 0 if that is missing too.
                mfHdrExtraInfo.brightnessValue = ev - 1280;
            } else {
                mfHdrExtraInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            }

            // When the key is absent, exposureTime keeps whatever ExtraCaptureInfo holds.
            // Otherwise the long exposure time is narrowed to int.
            Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.SENSOR_EXPOSURE_TIME)).ifPresent(exposureTime -> mfHdrExtraInfo.exposureTime = exposureTime.intValue());
            Rational aeCompStep = mCamCapability.getControlAeCompensationStep();
            Integer evCompVal = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);
            // The compensation index is scaled by the AE step in float arithmetic, for example an
            // index of 3 with a step of 1/3 gives 1.0.
            mfHdrExtraInfo.exposureCompensation = (float) (evCompVal) * aeCompStep.getNumerator() / aeCompStep.getDenominator();
            CLog.v(MPI_MFHDR_V1_TAG, "processPicture: evCompVal=" + evCompVal  + ", exposureCompensation=" + mfHdrExtraInfo.exposureCompensation);
            mfHdrExtraInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME)).orElse(new long[] {DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});

            Integer streamType = null;
            // The stream type is read only when sensor crop is supported; otherwise null selects
            // the active array size.
            if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
            }
            Rect sensorInfoActiveArraySize = mCamCapability.getSensorInfoActiveArraySize(streamType);
            Rect cropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
            if (cropRegion == null) {
                mfHdrExtraInfo.zoomRatio = 1.0f;
            } else {
                // Zoom is the active array width over the crop width, for example 4000 / 2000
                // gives 2.0. A missing crop region means 1.0.
                mfHdrExtraInfo.zoomRatio = (float) (sensorInfoActiveArraySize.width()) / cropRegion.width();
            }
            mfHdrExtraInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
            mfHdrExtraInfo.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION)).orElse(0);

            String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
            // Falls back to the logical camera id when no physical id is running, and the sensor
            // name for that id falls back to "UNKNOWN".
            mfHdrExtraInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
            mfHdrExtraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(mfHdrExtraInfo.cameraId)).orElse("UNKNOWN");
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: cameraId=%s, sensorName=%s", mfHdrExtraInfo.cameraId, mfHdrExtraInfo.sensorName);

            mfHdrExtraInfo.faceToneWeight = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_FACE_TONE_WEIGHT)).orElse(-1);
            // This reads the representing capture result, not the current frame's. On the first
            // frame it reads this frame's result, which becomes the representing one further down.
            // Only index 1 of the scene array is passed on, and shorter arrays are skipped.
            Optional.ofNullable(SemCaptureResult.get(getCurrentCount() == 1 ? captureResult : mRepresentingCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                    .filter(sceneInfo -> sceneInfo.length > 1)
                    .ifPresent(sceneInfo -> {
                        mfHdrExtraInfo.sceneDetectionInfo = sceneInfo[1];
                    });
            ImageInfo.StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
            mfHdrExtraInfo.rowStride = strideInfo.getRowStride();
            mfHdrExtraInfo.heightSlice = strideInfo.getHeightSlice();
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d", mfHdrExtraInfo.rowStride, mfHdrExtraInfo.heightSlice);

            // Falls back to immediate processing when the bundle carries no process type.
            mfHdrExtraInfo.processType = (Integer) Optional.ofNullable(bundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE)).orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture: processType=%d", mfHdrExtraInfo.processType);

            // The representing result must be assigned before prepareCapture, which reads the
            // shooting mode from it. This branch also supplies the ds mode from the same result.
            // The effect type is sent first.
            if (getCurrentCount() == 1) {
                mRepresentingCaptureResult = captureResult;
                setEffectType(bundle);
                prepareCapture(getMaxInputCount(), PublicMetadata.getDsMode(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)),
                        pictureImageInfo.getSize(), mfHdrExtraInfo);
            }
            // Face rectangles are sent for every frame, before that frame's image data.
            setFaceInfo(sensorInfoActiveArraySize, captureResult);
            // Set before the native call so that progress posted while this frame is handled is
            // reported with this frame's bundle.
            mLastBundle = bundle;
            CLog.v(MPI_MFHDR_V1_TAG, "processPicture: " + mfHdrExtraInfo);
            int mfHdrRet = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validImgRegion, mfHdrExtraInfo);
            // Only a positive status is treated as failure; zero or a negative value lets the
            // frame count toward the merge.
            if (mfHdrRet > 0) {
                CLog.e(MPI_MFHDR_V1_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(MPI_MFHDR_V1_TAG,  "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_HDR);
            if (resultBuffer == null) {
                CLog.e(MPI_MFHDR_V1_TAG, "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }
            // Wraps the native buffer with the last frame's image info, then replaces its capture
            // result with the first frame's.
            ImageBuffer resultImageBuffer = ImageBuffer.wrap(resultBuffer, picture.getImageInfo());
            resultImageBuffer.getImageInfo().setCaptureResult(mRepresentingCaptureResult);

            // Reports the capture type through the caller's bundle alongside the merged image.
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture : CaptureType %d",mCaptureType);

            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture X");
            return resultImageBuffer;
        } else {
            CLog.i(MPI_MFHDR_V1_TAG, "processPicture X");
            return null;
        }
    }

    /**
     * Sends nothing when the result has no faces key; an empty face array is still sent along with
     * the crop region and active array.
     */
    public void setFaceInfo(Rect activeArraySize, TotalCaptureResult captureResult) {
        CLog.i(MPI_MFHDR_V1_TAG, "setFaceInfo");
        Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
        boolean needFlipped = false;
        if (mAvailableFlipMode) {
            // Flipping applies only when the device supports several flip modes and this frame's
            // flip mode equals the horizontal value.
            needFlipped = Objects.equals(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        }

        if (faces != null) {
            Rect faceInfo[] = new Rect[faces.length];
            CLog.i(MPI_MFHDR_V1_TAG, "setFaceInfo: face num=" + faces.length);
            for (int i = 0, length = faceInfo.length; i < length; i++) {
                faceInfo[i] = faces[i].getBounds();

                if (needFlipped) {
                    // Mirrors each face rectangle within the active array's width and height, so
                    // the sent coordinates match the flipped image.
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceInfo[i], new Size(activeArraySize.width(), activeArraySize.height()));
                }
            }
            Rect cropRegion = captureResult.get(CaptureResult.SCALER_CROP_REGION);
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceInfo, cropRegion, activeArraySize);
        }
    }

    /**
     * Builds a bitmask and always sends it. Face retouching is set unless BEAUTY_EFFECT_IGNORE is
     * true, and at most one of the basic or user filter bits is added. With no maker keys, 0 is
     * sent. For example, ignore false with the basic filter mode gives FACE_RETOUCHING |
     * BASIC_FILTER.
     */
    public void setEffectType(ExtraBundle bundle) {
        int effectType = 0;
        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerPrivateKeys = bundle.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (makerPrivateKeys != null) {
            int filterMode = Optional.ofNullable((Integer) makerPrivateKeys.get(MakerPrivateKey.FILTER_MODE)).orElse(0);
            CLog.i(MPI_MFHDR_V1_TAG, "setEffectType: FILTER_MODE value=" + filterMode);

            boolean beautyEffectOff = Optional.ofNullable((Boolean) makerPrivateKeys.get(MakerPrivateKey.BEAUTY_EFFECT_IGNORE)).orElse(false);
            CLog.i(MPI_MFHDR_V1_TAG, "setEffectType: BEAUTY_EFFECT_IGNORE value=" + beautyEffectOff);

            if (!beautyEffectOff) {
                effectType |= MultiFrameNodeBase.EffectType.FACE_RETOUCHING.getMaskBit();
            }
            if (filterMode == PrivateMetadata.FILTER_MODE_BASIC) {
                effectType |= MultiFrameNodeBase.EffectType.BASIC_FILTER.getMaskBit();
            } else if (filterMode == PrivateMetadata.FILTER_MODE_USER_GENERATED) {
                effectType |= MultiFrameNodeBase.EffectType.MY_FILTER.getMaskBit();
            }
        }
        nativeCall(NATIVE_COMMAND_SET_EFFECT_TYPE, effectType);
    }

    /**
     * Native event 1 carries an integer progress value, forwarded with the latest frame's bundle.
     */
    private final NativeNode.NativeCallback mMpiMfHdrProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer arg1, Void arg2, Void arg3) {
            mNodeCallback.onProgress(mLastBundle, arg1);
        }
    };

    /**
     * Native event 2 carries debug bytes, which are copied into a new array; a null payload clears
     * the stored bytes.
     */
    private final NativeNode.NativeCallback mMpiMfHdrDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] arg1, Void arg2, Void arg3) {
            if (arg1 != null) {
                CLog.i(MPI_MFHDR_V1_TAG, "MfHdrDebugInfoNativeCallback: debugInfo size=" + arg1.length);
                mDebugInfo = new byte[arg1.length];
                System.arraycopy(arg1, 0, mDebugInfo, 0, arg1.length);
            } else {
                CLog.i(MPI_MFHDR_V1_TAG, "MfHdrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mMpiMfHdrProgressNativeCallback);
        setNativeCallback(mMpiMfHdrDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
