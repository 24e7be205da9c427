/*
 * Feeds a burst of camera frames one at a time into a native low-light HDR library and returns the
 * merged image when the last frame arrives. For each frame, processPicture builds an
 * ExtraCaptureInfo from capture metadata and sends face info and the frame to native code. The
 * first frame of a burst also sets up the burst: it becomes the representing capture result, it
 * sets the effect type, sensor info and shooting mode, and it prepares native capture. Native init
 * runs in onInitialized, which first registers the progress and debug-info callbacks, and runs
 * again on reconfigure. Frame counting comes from the base class through getCurrentCount and
 * getMaxInputCount.
 */
package com.samsung.android.camera.core2.node.llhdr.mpi.v1;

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
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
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

public class MpiLlHdrNode extends LlHdrNodeBase {

    /**
     * Fallback values used when the WDR exposure-time metadata is missing; the same value fills
     * both entries of the default array.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999;
    /**
     * Fallback for missing WDR sensitivity metadata; it fills both entries of the default array,
     * like the exposure default.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    private static final CLog.Tag MPI_LLHDR_V1_TAG = new CLog.Tag("V1/" + MpiLlHdrNode.class.getSimpleName());
    /**
     * This is the index to Call Setting API at native library
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT;
    /**
     * Each command is bound in the static block to a native index and to the argument classes
     * native code expects; the generic type is what nativeCall returns.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE;
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA;
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO;
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_LLHDR;
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO;
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOOTING_MODE;
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EFFECT_TYPE;
    private final NodeCallback mNodeCallback;
    /**
     * True when the capability lists more than one scaler flip mode; only then does setFaceInfo
     * read the frame's flip mode.
     */
    private boolean mAvailableFlipMode;
    /**
     * Result of the first frame of the current burst; prepareCapture reads the shooting mode from
     * it, and it is attached to the merged output.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    private CamCapability mCamCapability;
    /**
     * Bundle of the most recent frame, which the progress callback reports against; it is null
     * until the first frame is processed.
     */
    private ExtraBundle mLastBundle;
    private int mLensFacing;
    /**
     * Copy of the debug bytes last delivered by native code; it is attached to the output only
     * when non-null and non-empty.
     */
    private byte[] mDebugInfo = null;
    /**
     * 0 when the valid image region equals the full picture size, 1 when it is smaller; it is
     * stored in the output bundle.
     */
    private int mCaptureType;
    /**
     * Copy of the frame whose 1-based count equals mLowestEvNum.
     */
    private DirectBuffer mLowEvImage;
    /**
     * 1-based count of the frame to copy as an extra image; 0 means no frame is copied.
     */
    private int mLowestEvNum = 0;

    /**
     * Throws if callback is null; native init does not run here but in onInitialized, once the
     * native node is ready.
     */
    public MpiLlHdrNode(LlHdrInitParam param, NodeCallback callback) {
        super(1110100, MPI_LLHDR_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(LlHdrInitParam param) {
        CLog.i(MPI_LLHDR_V1_TAG, "reconfigure - %s", param);
        mAvailableFlipMode = param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mLensFacing = param.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Must run after mRepresentingCaptureResult is set, because the shooting mode is read from it
     * (0 when absent); sensor info and shooting mode are sent before the prepare command.
     */
    private void prepareCapture(int maxNumber, int dynamicShot, Size pictureSize, ExtraCaptureInfo llHdrExtraInfo) {
        CLog.i(MPI_LLHDR_V1_TAG, "prepareCapture: cameraId=%s, sensorName=%s", llHdrExtraInfo.cameraId, llHdrExtraInfo.sensorName);
        Integer shootingMode = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_SHOOTING_MODE);
        nativeCall(NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO, llHdrExtraInfo.cameraId, llHdrExtraInfo.sensorName);
        nativeCall(NATIVE_COMMAND_SET_SHOOTING_MODE, shootingMode != null ? shootingMode : 0);
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxNumber, dynamicShot, pictureSize);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer buffer, ExtraBundle bundle) {
        try {
            ImageInfo imageInfo = buffer.getImageInfo();
            TotalCaptureResult result = imageInfo.getCaptureResult();
            Rect validImageRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // An invalid or missing region falls back to the whole picture, so that region is
            // full-size and the capture type becomes 0.
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(MPI_LLHDR_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
            }
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture E : Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s", getCurrentCount(), getMaxInputCount(), imageInfo.getSize(), validImageRegion);
            ExtraCaptureInfo llHdrExtraInfo = new ExtraCaptureInfo();
            if (validImageRegion.width() == imageInfo.getSize().getWidth() && validImageRegion.height() == imageInfo.getSize().getHeight()) {
                mCaptureType = 0;
            } else {
                mCaptureType = 1;
            }

            llHdrExtraInfo.captureType = mCaptureType;

            // Replaces the capability on every frame, so the lookups below use the bundle's
            // capability rather than the one from the constructor or reconfigure.
            mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);

            llHdrExtraInfo.hdrMode = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIVE_HDR_MODE)).orElse(0);
            llHdrExtraInfo.iso = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer samsungEvValue = SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_EV);
            // SENSOR_CAPTURE_EV takes precedence over CONTROL_BRIGHTNESS_VALUE and is shifted by a
            // fixed offset; without either, the brightness is 0.
            if (samsungEvValue != null) {
                llHdrExtraInfo.brightnessValue = samsungEvValue - 1280;
            } else {
                llHdrExtraInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            }
            // Left at the ExtraCaptureInfo default when absent; the long value is narrowed with
            // intValue.
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME)).ifPresent(exposureTime -> llHdrExtraInfo.exposureTime = exposureTime.intValue());
            Rational exposureStep = mCamCapability.getControlAeCompensationStep();
            Integer evCompVal = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);
            // The float cast keeps the fraction, e.g. a step of 1/3 with evCompVal -6 gives -6 * 1
            // / 3 = -2.0.
            llHdrExtraInfo.exposureCompensation = (float) evCompVal * exposureStep.getNumerator() / exposureStep.getDenominator();
            CLog.v(MPI_LLHDR_V1_TAG, "processPicture: evCompVal=" + evCompVal + ", exposureCompensation=" + llHdrExtraInfo.exposureCompensation);
            llHdrExtraInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME)).orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
            Integer samsungSensorStreamInfo = null;
            // The stream type is read only when sensor crop is supported; otherwise null selects
            // the active array size without a stream type.
            if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                samsungSensorStreamInfo = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
            }
            Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(samsungSensorStreamInfo);
            Rect scalerCropRegion = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
            if (scalerCropRegion == null) {
                llHdrExtraInfo.zoomRatio = 1.0f;
            } else {
                // Ratio of widths, e.g. an active array 4000 wide with a crop 2000 wide gives 2.0;
                // a missing crop means no zoom.
                llHdrExtraInfo.zoomRatio = (float) activeArraySize.width() / (float) scalerCropRegion.width();
            }
            llHdrExtraInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
            llHdrExtraInfo.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION)).orElse(0);
            String runningPhysicalId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
            // Uses the running physical camera when reported, otherwise the logical camera id; the
            // sensor name is looked up for whichever id was chosen.
            llHdrExtraInfo.cameraId = (String) Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
            llHdrExtraInfo.sensorName = (String) Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(llHdrExtraInfo.cameraId)).orElse("UNKNOWN");
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: cameraId=%s, sensorName=%s", llHdrExtraInfo.cameraId, llHdrExtraInfo.sensorName);
            llHdrExtraInfo.faceToneWeight = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_FACE_TONE_WEIGHT)).orElse(-1);

            // Reads the representing result; on the first frame that is this frame's result, which
            // becomes the representing one further down.
            Optional.ofNullable(SemCaptureResult.get(getCurrentCount() == 1 ? result : mRepresentingCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                    .filter(sceneInfo -> sceneInfo.length > 1)
                    .ifPresent(sceneInfo -> llHdrExtraInfo.sceneDetectionInfo = sceneInfo[1]);

            ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
            llHdrExtraInfo.rowStride = strideInfo.getRowStride();
            llHdrExtraInfo.heightSlice = strideInfo.getHeightSlice();

            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d", llHdrExtraInfo.rowStride, llHdrExtraInfo.heightSlice);

            llHdrExtraInfo.processType = Optional.ofNullable((Integer) bundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE))
                    .orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture: processType=%d", llHdrExtraInfo.processType);

            // Runs once per burst: mRepresentingCaptureResult must be assigned before
            // prepareCapture, which reads the shooting mode from it.
            if (getCurrentCount() == 1) { // 1st picture
                mLowestEvNum = 0;
                mRepresentingCaptureResult = result;
                setEffectType(bundle);
                prepareCapture(getMaxInputCount(), PublicMetadata.getDsMode(
                        SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)),
                        imageInfo.getSize(), llHdrExtraInfo);
                Integer dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                // With the star effect, this finds the first index holding the smallest EV value,
                // since ties keep the earlier index. Adding 1 makes it a frame count. E.g. {0, -2,
                // -4, -4} gives index 2 and frame 3. An empty list leaves 1.
                if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                    int captureNum;
                    float[] lowExposureCompensationList = mCamCapability.getSamsungControlLlHdrEvCompensationList();
                    captureNum = lowExposureCompensationList.length;
                    for (int i = 0; i < captureNum; i++) {
                        if (lowExposureCompensationList[i] < lowExposureCompensationList[mLowestEvNum]) {
                            mLowestEvNum = i;
                        }
                    }
                    mLowestEvNum += 1;
                }
            }
            // Face info is sent for every frame, before that frame's input data.
            setFaceInfo(activeArraySize, result);
            mLastBundle = bundle;

            CLog.v(MPI_LLHDR_V1_TAG, "processPicture: " + llHdrExtraInfo);

            // A positive native result is treated as failure; zero or negative lets the frame
            // count toward the burst.
            int llHdrRet = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, buffer, validImageRegion, llHdrExtraInfo);
            if (llHdrRet > 0) {
                CLog.e(MPI_LLHDR_V1_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(MPI_LLHDR_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }
        // Copies the whole frame from position 0 into a new buffer; this happens only after the
        // native call accepted the frame.
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(buffer.capacity());
            buffer.rewind();
            buffer.get(mLowEvImage);
        }
        // On the last frame the native merge runs; a null result is reported as an error.
        if (isMaxInputCount()) {
            DirectBuffer outBuffer = nativeCall(NATIVE_COMMAND_MAKE_LLHDR);
            if (outBuffer == null) {
                CLog.e(MPI_LLHDR_V1_TAG, "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }
            // Wraps the native output with the last frame's image info, but swaps in the first
            // frame's capture result.
            ImageBuffer llhdrOutBuffer = ImageBuffer.wrap(outBuffer, buffer.getImageInfo());
            llhdrOutBuffer.getImageInfo().setCaptureResult(mRepresentingCaptureResult);
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(MPI_LLHDR_V1_TAG, "processPicture : CaptureType %d", mCaptureType);
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                llhdrOutBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }

            // The extra low-EV image is attached only when the star effect chose a frame; the
            // count is reset for the next burst.
            if (mLowestEvNum != 0) {
                mLowestEvNum = 0;
                bundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }

            CLog.i(MPI_LLHDR_V1_TAG, "processPicture X");
            return llhdrOutBuffer;
        }

        CLog.i(MPI_LLHDR_V1_TAG, "processPicture X");
        return null;
    }

    /**
     * Sends nothing when the result has no face list. Each face bound is mirrored within the
     * active array size only when the flip mode is horizontal. The crop region is passed as read
     * and may be null.
     */
    public void setFaceInfo(Rect activeArraySize, TotalCaptureResult result) {
        CLog.i(MPI_LLHDR_V1_TAG, "setFaceInfo");
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        boolean flipped = false;
        if (mAvailableFlipMode) {
            flipped = Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        }
        if (faces != null) {
            Rect[] faceRectArray = new Rect[faces.length];
            CLog.i(MPI_LLHDR_V1_TAG, "setFaceInfo: face num=" + faces.length);
            for (int i = 0, length = faceRectArray.length; i < length; i++) {
                faceRectArray[i] = faces[i].getBounds();
                if (flipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceRectArray[i], new Size(activeArraySize.width(), activeArraySize.height()));
                }
            }
            Rect scalerCropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceRectArray, scalerCropRegion, activeArraySize);
        }
    }

    /**
     * Builds a bit mask from the maker private keys: face retouching unless BEAUTY_EFFECT_IGNORE
     * is true, plus one filter bit for basic or user-generated filters. Without private keys, 0 is
     * sent.
     */
    public void setEffectType(ExtraBundle bundle) {
        int effectType = 0;
        ConcurrentHashMap<MakerPrivateKey<?>, Object> privateKeys = bundle.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (privateKeys != null) {
            int filterMode = Optional.ofNullable((Integer) privateKeys.get(MakerPrivateKey.FILTER_MODE)).orElse(0);
            CLog.i(MPI_LLHDR_V1_TAG, "setEffectType: FILTER_MODE value=" + filterMode);

            boolean isBeautyEffectOn = !Optional.ofNullable((Boolean) privateKeys.get(MakerPrivateKey.BEAUTY_EFFECT_IGNORE)).orElse(false);
            CLog.i(MPI_LLHDR_V1_TAG, "setEffectType: BEAUTY_EFFECT_IGNORE value=" + !isBeautyEffectOn);

            if (isBeautyEffectOn) {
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

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> extraInitializeParams) {
        setNativeCallback(mLlHdrProgressCallback);
        setNativeCallback(mLlHdrDebugInfoCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);

        super.onInitialized(extraInitializeParams);
    }

    /**
     * Event 1 forwards the native progress value with the last frame's bundle.
     */
    private final NativeNode.NativeCallback mLlHdrProgressCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer arg1, Void arg2, Void arg3) {
            mNodeCallback.onProgress(mLastBundle, arg1);
        }
    };

    /**
     * Event 2 stores a copy of the debug bytes, so the node does not keep the array passed in;
     * null clears the stored info.
     */
    private final NativeNode.NativeCallback mLlHdrDebugInfoCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] arg1, Void arg2, Void arg3) {
            if (arg1 != null) {
                CLog.i(MPI_LLHDR_V1_TAG, "LlHdrDebugInfoNativeCallback: debugInfo size=" + arg1.length);
                mDebugInfo = new byte[arg1.length];
                System.arraycopy(arg1, 0, mDebugInfo, 0, arg1.length);
            } else {
                CLog.i(MPI_LLHDR_V1_TAG, "LlHdrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    static {
        // Arguments passed to each nativeCall must match the classes listed here in count, order
        // and type.
        NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {
        };
        NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, Integer.class, Integer.class, Size.class) {
        };
        NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, DirectBuffer.class, Rect.class, ExtraCaptureInfo.class) {
        };
        NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class, Rect.class, Rect.class) {
        };
        NATIVE_COMMAND_MAKE_LLHDR = new NativeNode.Command<DirectBuffer>(104) {
        };
        NATIVE_COMMAND_SET_CAMERA_SENSOR_INFO = new NativeNode.Command<Void>(105, String.class, String.class) {
        };
        NATIVE_COMMAND_SET_SHOOTING_MODE = new NativeNode.Command<Void>(106, Integer.class) {
        };
        NATIVE_COMMAND_SET_EFFECT_TYPE = new NativeNode.Command<Void>(107, Integer.class) {
        };
    }
}
