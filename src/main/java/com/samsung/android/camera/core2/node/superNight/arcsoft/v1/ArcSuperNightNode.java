/*
 * Drives a native multi-frame night-capture merge by packing each incoming picture's capture
 * metadata into an ExtraCaptureInfo and passing it, with the buffer, to native code. Once
 * isMaxInputCount() holds, the native side merges the frames and returns one output buffer.
 * onInitialized registers three native callbacks and sends the init command, and reconfigure sends
 * init again for a new lens facing. On the first frame of a burst, processPicture sends a prepare
 * command before any input data. The callbacks store crop and debug data that processPicture
 * attaches to the result, and forward progress with the last bundle.
 */
package com.samsung.android.camera.core2.node.superNight.arcsoft.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.NativeNode.NativeCallback;
import com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * nativeCall, setNativeCallback and the frame counters getCurrentCount, getMaxInputCount and
 * isMaxInputCount used below all come from the superclass chain.
 */
public class ArcSuperNightNode extends SuperNightNodeBase {

    /**
     * Log tag for this node
     */
    private static final CLog.Tag ARC_SUPER_NIGHT_V1_TAG =
            new CLog.Tag("V1/" + ArcSuperNightNode.class.getSimpleName());

    /**
     * A 3x3 color correction transform flattened to nine values; copyElements fills them in
     * row-major order.
     */
    private static final int DEFAULT_CCM_LENGTH = 9;
    /**
     * Used for both entries of the two-element WDR sensitivity array when the result lacks that
     * key.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * Used for both entries of the two-element WDR exposure array when the result lacks that key.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999;

    /**
     * Each command pairs a native id with the argument types it expects, and its type parameter is
     * what nativeCall returns; init takes only the lens facing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {};

    /**
     * Takes the burst length, the picture size and an ExtraCaptureInfo carrying camera id and
     * sensor name; processPicture ignores its return value.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {};

    /**
     * processPicture treats a negative returned value as failure of that frame.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, DirectBuffer.class, ExtraCaptureInfo.class) {};

    /**
     * Takes face rectangles already mapped to image coordinates plus the JPEG orientation, which
     * may be null.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class, Integer.class) {};

    /**
     * Takes no arguments and returns the merged buffer; processPicture treats null as failure.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SUPER_NIGHT =
            new NativeNode.Command<DirectBuffer>(104) {};

    /**
     * Members for NativeCallback
     */
    private byte[] mDebugInfo = null;
    /**
     * Set by the crop-info native callback and copied into the caller's bundle as INFO_CROP_REGION
     * after the merge.
     */
    private Rect mCropInfo = null;

    /**
     * Replaced on reconfigure and again on the first frame of each burst from the bundle's
     * INFO_CAMCAPABILITY.
     */
    private CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;
    /**
     * Bundle of the most recent frame; the progress callback needs it because native progress
     * events carry no bundle.
     */
    private ExtraBundle mLastBundle;
    private int mLensFacing;

    /**
     * True when the capability lists more than one scaler flip mode; only then does setFaceInfo
     * read each result's flip mode.
     */
    private boolean mAvailableFlipMode;

    public ArcSuperNightNode(@NonNull SuperNightInitParam superNightInitParam, @NonNull NodeCallback callback) {
        super(2700100, ARC_SUPER_NIGHT_V1_TAG, true);
        // A null callback fails here rather than on the first error report.
        ConditionChecker.checkNotNull(callback, "callback");

        mAvailableFlipMode = superNightInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = superNightInitParam.camCapability;
        // Cached because onInitialized receives no init param yet must send the lens facing to
        // native code.
        mLensFacing = mCamCapability.getLensFacing();
        mNodeCallback = callback;
    }

    /**
     * Refreshes capability-derived state and resends init so native code uses the new lens facing;
     * the callbacks stay registered from onInitialized.
     */
    @Override
    public void reconfigure(@NonNull SuperNightInitParam initParam) {
        CLog.i(ARC_SUPER_NIGHT_V1_TAG, "reconfigure - %s", initParam);

        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = mCamCapability.getLensFacing();

        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Called once per frame; returns null for frames before the last and on any failure, after
     * reporting failures through onError.
     */
    @Override
    public ImageBuffer processPicture(@NonNull ImageBuffer picture, @NonNull ExtraBundle bundle) {
        ImageInfo pictureImageInfo = picture.getImageInfo();
        TotalCaptureResult pictureTotalCaptureResult = pictureImageInfo.getCaptureResult();
        ImageBuffer returnPicture = null;

        try {
            CLog.i(ARC_SUPER_NIGHT_V1_TAG, "processPicture E : Current Count=%d/%d, Picture Size=%s",
                    getCurrentCount(), getMaxInputCount(), pictureImageInfo.getSize());

            // Read once and used both for face orientation and for the value sent with the frame.
            Integer samsungJpegOrientation =
                    SemCaptureResult.get(pictureTotalCaptureResult, CaptureResult.JPEG_ORIENTATION);
            // A fresh object per frame, so cameraId and sensorName are filled only on the first
            // frame and stay unset on later ones.
            ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

            // The first frame must send PREPARE_CAPTURE before its SET_INPUT_DATA, and it picks up
            // the capability carried by the bundle.
            if (getCurrentCount() == 1) {
                CLog.i(ARC_SUPER_NIGHT_V1_TAG, "processPicture: 1st capture");
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                String physicalId = SemCaptureResult.get(pictureTotalCaptureResult,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(ARC_SUPER_NIGHT_V1_TAG, "processPicture: runningPhysicalId=%s", physicalId);
                // The running physical camera id is preferred, falling back to the logical id when
                // the result lacks it.
                extraCaptureInfo.cameraId = Optional.ofNullable(physicalId).orElse(mCamCapability.getCameraId());
                extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability
                        .getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(ARC_SUPER_NIGHT_V1_TAG, "processPicture: physicalId=%s, sensorName=%s", extraCaptureInfo.cameraId,
                        extraCaptureInfo.sensorName);
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(), pictureImageInfo.getSize(),
                        extraCaptureInfo);
            }

            // Stream type is only queried when sensor crop is supported; otherwise null is passed
            // to getSensorInfoActiveArraySize.
            Integer streamType = null;
            if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureResult.get(pictureTotalCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
            }

            // This one active array size drives both face mapping and the crop-derived zoom ratio.
            Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(streamType);
            // The picture's own size is the target size for face coordinates.
            setFaceInfo(pictureTotalCaptureResult,
                    new Size(pictureImageInfo.getSize().getWidth(), pictureImageInfo.getSize().getHeight()),
                    activeArraySize, samsungJpegOrientation);

            // RggbChannelVector.copyTo writes R, G even, G odd and B; if the key is absent all
            // four gains stay 0.
            float[] awbGain = new float[4];
            Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    CaptureResult.COLOR_CORRECTION_GAINS)).ifPresent((colorCorrectionGain) -> {
                colorCorrectionGain.copyTo(awbGain, 0);
            });
            extraCaptureInfo.awbGain = awbGain;

            Rational[] ccm_matrix = new Rational[DEFAULT_CCM_LENGTH];
            Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    CaptureResult.COLOR_CORRECTION_TRANSFORM)).ifPresent((colorCorrectionTransform) -> {
                colorCorrectionTransform.copyElements(ccm_matrix, 0);
            });
            double[] ccm = new double[DEFAULT_CCM_LENGTH];
            for (int i = 0; i < DEFAULT_CCM_LENGTH; i++) {
                // Each element is a Rational. If the result has no COLOR_CORRECTION_TRANSFORM
                // the slots stay null, and the matching entries stay 0.
                if (ccm_matrix[i] != null) {
                    ccm[i] = ccm_matrix[i].doubleValue();
                }
            }
            extraCaptureInfo.ccm = ccm;

            // Missing DRC ratio and brightness values default to 0.
            extraCaptureInfo.drcGain = Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
            extraCaptureInfo.iso = Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[] {DEFAULT_SENSOR_WDR_SENSITIVITY,
                    DEFAULT_SENSOR_WDR_SENSITIVITY});
            extraCaptureInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
            // Exposure time in nanoseconds, 0 when absent.
            extraCaptureInfo.exposureTime =
                    Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                            CaptureResult.SENSOR_EXPOSURE_TIME)).orElse(0L);
            extraCaptureInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME)).orElse(new long[] {DEFAULT_SENSOR_WDR_EXPOSURE_TIME,
                    DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
            Rational step = mCamCapability.getControlAeCompensationStep();
            Integer evCompVal = Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);
            // The cast to float comes before the multiply, so there is no integer division; e.g.
            // evCompVal 2 with step 1/3 gives 2.0*1/3 ≈ 0.667 EV, where integer math would give 0.
            extraCaptureInfo.exposureCompensation = (float) evCompVal * step.getNumerator() / step.getDenominator();
            CLog.v(ARC_SUPER_NIGHT_V1_TAG, "processPicture: evCompVal=" + evCompVal + ", exposureCompensation=" +
                    extraCaptureInfo.exposureCompensation);
            Float zoomRatio = SemCaptureResult.get(pictureTotalCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            // A reported ratio in [0.5, 1) is used as is; otherwise it comes from the crop width,
            // e.g. active width 4000 over crop width 2000 gives 2.0, and a missing crop region
            // gives 1.0.
            if (zoomRatio != null && zoomRatio < 1.0f && zoomRatio >= 0.5f) {
                extraCaptureInfo.zoomRatio = zoomRatio;
            } else {
                Rect mCropRegion = SemCaptureResult.get(pictureTotalCaptureResult,
                        CaptureResult.SCALER_CROP_REGION);
                extraCaptureInfo.zoomRatio = (mCropRegion != null) ?
                        activeArraySize.width() / (float) mCropRegion.width() : 1.0f;
                CLog.v(ARC_SUPER_NIGHT_V1_TAG, "processPicture: sensorInfoActiveArraySize.width = " +
                        activeArraySize.width() + ", cropRegion.width = " +
                        ((mCropRegion == null) ? "null" : mCropRegion.width()));
            }

            // May be null when the result has no JPEG orientation.
            extraCaptureInfo.jpegOrientation = samsungJpegOrientation;
            // -1 marks an absent gyro state.
            extraCaptureInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(pictureTotalCaptureResult,
                    SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);

            // Saved before the native call so progress events raised while processing can name
            // this frame's bundle.
            mLastBundle = bundle;

            CLog.v(ARC_SUPER_NIGHT_V1_TAG, "processPicture: " + extraCaptureInfo);

            int result = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, extraCaptureInfo);
            if (result < 0) {
                CLog.e(ARC_SUPER_NIGHT_V1_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(ARC_SUPER_NIGHT_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Runs only once the burst is complete; earlier frames skip it and return null.
        if (isMaxInputCount()) {
            DirectBuffer directBuffer = nativeCall(NATIVE_COMMAND_PROCESS_SUPER_NIGHT);
            if (directBuffer == null) {
                CLog.e(ARC_SUPER_NIGHT_V1_TAG, "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Copies the input frame's image info, then sets the final frame's capture result on
            // the output.
            ImageInfo returnImageInfo = new ImageInfo(pictureImageInfo);
            returnPicture = ImageBuffer.wrap(directBuffer, returnImageInfo);
            returnPicture.getImageInfo().setCaptureResult(pictureTotalCaptureResult);

            // Debug bytes from the native callback are attached only when non-empty.
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                returnPicture.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }

            // The crop rectangle goes into the caller's bundle, not into the image.
            if (mCropInfo != null) {
                bundle.put(ExtraBundle.INFO_CROP_REGION, mCropInfo);
            }
        }
        CLog.i(ARC_SUPER_NIGHT_V1_TAG, "processPicture X");

        return returnPicture;
    }

    /**
     * Maps each detected face from active-array coordinates to image coordinates, mirroring first
     * when the frame is horizontally flipped. It sends nothing when the result has no faces array,
     * and an empty array when there are zero faces.
     */
    public void setFaceInfo(@NonNull TotalCaptureResult captureResult,
            @NonNull Size sensorInfoPreCorrectionActiveArraySize,
            @NonNull Rect sensorInfoActiveArraySize,
            @Nullable Integer samsungJpegOrientation) {
        CLog.i(ARC_SUPER_NIGHT_V1_TAG, "setFaceInfo");

        boolean flipBufferFlag = false;
        Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);

        // Without multiple flip modes the flag stays false and no face is mirrored.
        if (mAvailableFlipMode) {
            // flip mode 1: horizontal flip
            flipBufferFlag = Objects.equals(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        }

        if (faces != null) {
            Rect[] faceInfo = new Rect[faces.length];
            CLog.i(ARC_SUPER_NIGHT_V1_TAG, "setFaceInfo: face num=" + faces.length);

            for (int i = 0, len = faceInfo.length; i < len; i++) {
                faceInfo[i] = faces[i].getBounds();

                if (flipBufferFlag) {
                    // Mirroring uses the active array width and height as the frame, before the
                    // move to image coordinates.
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceInfo[i], new Size(sensorInfoActiveArraySize
                            .width(), sensorInfoActiveArraySize.height()));
                }

                // The crop region comes from the same capture result as the faces, so the mapping
                // matches that frame.
                CalculationUtils.convertRectActiveArrayBaseToImageBase(faceInfo[i],
                        sensorInfoPreCorrectionActiveArraySize,
                        sensorInfoActiveArraySize,
                        captureResult.get(CaptureResult.SCALER_CROP_REGION));
            }
            // The orientation is passed as given, including null.
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceInfo, samsungJpegOrientation);
        }
    }

    /**
     * Registered in onInitialized; a null rectangle clears any stale crop from an earlier burst so
     * it is not attached again.
     */
    private final NativeNode.NativeCallback mArcSuperNightCropInfoNativeCallback = new NativeNode.NativeCallback<Rect,
            Void, Void>(1) {
        @Override
        public void onPostEventFromNative(@Nullable Rect cropInfo, @Nullable Void arg2, @Nullable Void arg3) {
            if (cropInfo != null) {
                CLog.i(ARC_SUPER_NIGHT_V1_TAG, "SuperNightCropInfoNativeCallback: "
                        + "cropInfo size = " + cropInfo);
                mCropInfo = cropInfo;
            } else {
                CLog.i(ARC_SUPER_NIGHT_V1_TAG, "SuperNightCropInfoNativeCallback: cropInfo is null.");
                mCropInfo = null;
            }
        }
    };

    /**
     * Copies the bytes into a new array so later changes to the array passed in do not affect the
     * stored debug data; null clears it.
     */
    private final NativeNode.NativeCallback mArcSuperNightDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[],
            Void, Void>(2) {
        @Override
        public void onPostEventFromNative(@Nullable byte[] debugInfo, @Nullable Void arg2, @Nullable Void arg3) {
            if (debugInfo != null) {
                CLog.i(ARC_SUPER_NIGHT_V1_TAG, "SuperNightDebugInfoNativeCallback: "
                        + "debugInfo size=" + debugInfo.length);
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(ARC_SUPER_NIGHT_V1_TAG, "SuperNightDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    /**
     * Forwards native progress with the last saved bundle, which is still null if no frame has
     * been processed.
     */
    private final NativeNode.NativeCallback mArcSuperNightProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(3) {
                @Override
                public void onPostEventFromNative(@Nullable Integer progress, @Nullable Void arg2, @Nullable Void arg3) {
                    mNodeCallback.onProgress(mLastBundle, progress);
                }
            };

    /**
     * The three callbacks are registered before the init command is sent, then the base class
     * finishes its own initialization.
     */
    @Override
    protected void onInitialized(Map<Command<?>, Object[]> initParams) {
        setNativeCallback(mArcSuperNightCropInfoNativeCallback);
        setNativeCallback(mArcSuperNightDebugInfoNativeCallback);
        setNativeCallback(mArcSuperNightProgressNativeCallback);

        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);

        super.onInitialized(initParams);
    }
}
