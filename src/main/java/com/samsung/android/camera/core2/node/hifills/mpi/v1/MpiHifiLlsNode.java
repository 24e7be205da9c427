/*
 * Merges a burst of low-light frames into one picture through a native engine. Each frame passes
 * through processPicture: on the first frame (base count 1) it picks the capture type and output
 * size, prepares the native engine and sends the shot metadata. Every frame then sends face
 * rectangles and its pixel data. When the base class reports the maximum input count, the engine
 * builds the merged buffer. mCaptureResult, mResultSize, mCaptureType and mLastBundle carry state
 * between calls, so a burst must start with count 1. Two native callbacks forward progress for the
 * latest bundle and keep debug bytes for the final image.
 */
package com.samsung.android.camera.core2.node.hifills.mpi.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.NativeNode.NativeCallback;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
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

public class MpiHifiLlsNode extends HifiLlsNodeBase {
    private static final CLog.Tag MPI_HIFILLS_V1_TAG = new CLog.Tag("V1/" + MpiHifiLlsNode.class.getSimpleName());

    /**
     * Fallbacks for both entries of the two-element WDR exposure-time and sensitivity arrays, used
     * when the capture result lacks those keys.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;

    /**
     * The type argument is what nativeCall returns. PREPARE_CAPTURE and SET_INPUT_DATA give an
     * Integer status, where non-zero is treated as failure. MAKE_HIFILLS gives the merged
     * DirectBuffer or null.
     */
    private static final Command<Void> NATIVE_COMMAND_INIT
            = new Command<Void>(100, Integer.class, Integer.class) {};
    private static final Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE
            = new Command<Integer>(101, Integer.class, Integer.class, Size.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO
            = new Command<Void>(102, ExtraCaptureInfo.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_FACE_INFO
            = new Command<Void>(103, Rect[].class, Rect.class, Rect.class) {};
    private static final Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA
            = new Command<Integer>(104, DirectBuffer.class, Rect.class) {};
    private static final Command<DirectBuffer> NATIVE_COMMAND_MAKE_HIFILLS
            = new Command<DirectBuffer>(105) {};

    private final NodeCallback mNodeCallback;

    /**
     * Capture result of the picture currently being processed, set at the start of processPicture;
     * setFaceInfo reads it, so it must not run before a picture has been processed.
     */
    private TotalCaptureResult mCaptureResult;
    /**
     * True when the capability lists more than one scaler flip mode; only then is the per-frame
     * flip state checked.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    /**
     * Output size and capture type are decided on the first frame of a burst and reused when the
     * last frame produces the result.
     */
    private Size mResultSize;
    private int mCaptureType;
    private int mLensFacing;
    /**
     * Bundle of the most recent frame handed to the engine; progress events are reported against
     * it.
     */
    private ExtraBundle mLastBundle;

    private byte[] mDebugInfo = null;

    public MpiHifiLlsNode(HifiLlsInitParam initParam, NodeCallback callback) {
        super(1700100, MPI_HIFILLS_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");

        mAvailableFlipMode = (initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1);
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    /**
     * Native event 1 carries a progress value, forwarded to the node callback together with the
     * latest frame's bundle.
     */
    private final NativeCallback mMpiHifiProgressNativeCallback
            = new NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer captureProgress, Void unused1, Void unused2) {
            mNodeCallback.onProgress(mLastBundle, captureProgress);
        }
    };

    /**
     * Native event 2 carries debug bytes; the node keeps its own array of them, and a null event
     * clears the stored value.
     */
    private final NativeCallback mMpiHifiDebugInfoNativeCallback
            = new NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void unused1, Void unused2) {
            if(debugInfo != null) {
                CLog.i(MPI_HIFILLS_V1_TAG, "HifiDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(MPI_HIFILLS_V1_TAG, "HifiDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    /**
     * Both callbacks are registered before INIT is sent and before the base initialisation runs.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> defaultCaptureParam) {
        setNativeCallback(mMpiHifiProgressNativeCallback);
        setNativeCallback(mMpiHifiDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);

        super.onInitialized(defaultCaptureParam);
    }

    /**
     * Refreshes the capability-derived fields and re-sends INIT for the new lens facing; callbacks
     * stay registered from onInitialized.
     */
    @Override
    public void reconfigure(HifiLlsInitParam initParam) {
        CLog.i(MPI_HIFILLS_V1_TAG, "reconfigure - %s", initParam);

        mAvailableFlipMode = (initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1);
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Translates the dynamic-shot mode into the engine's condition code and returns the engine's
     * status, where 0 means success.
     */
    private int prepareCapture(int bufferCount, int dynamicConditionMode,final Size resultSize) {
        CLog.i(MPI_HIFILLS_V1_TAG, "prepareCapture: maxInputNum=" + bufferCount
                + ", dynamicConditionMode=" + dynamicConditionMode);

        int condition;

        // maps the dynamic shot mode to the native operation mode
        switch (dynamicConditionMode) {
            // For example mode 13 becomes 3, while 11 and 15 pass through unchanged; 10, 12 and 14
            // all become 0.
            case 10:
            case 12:
            case 14:
                condition = 0;
                break;
            case 11:
                condition = 11;
                break;
            case 13:
                condition = 3;
                break;
            case 15:
                condition = 15;
                break;
            // Unknown modes still prepare the capture, with condition 0 and a warning, rather than
            // failing.
            default:
                condition = 0;
                CLog.w(MPI_HIFILLS_V1_TAG, "[WARNING] prepareCapture: dynamicConditionMode("
                        + dynamicConditionMode + ") is not supported.");
        }

        return nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, bufferCount, condition, resultSize);
    }

    /**
     * Sends the face rectangles from the current capture result together with the crop region and
     * the active array rectangle.
     */
    public void setFaceInfo(final Rect activeSize) {
        CLog.i(MPI_HIFILLS_V1_TAG, "setFaceInfo");
        Face[] faces = mCaptureResult.get(CaptureResult.STATISTICS_FACES);

        boolean isFlipped = false;
        // A flip mode value of 1 is taken as a horizontally flipped frame.
        if(mAvailableFlipMode) {
            Integer flipMode = SemCaptureResult.get(mCaptureResult, SemCaptureResult.SCALER_FLIP_MODE);
            isFlipped = Objects.equals(flipMode, Integer.valueOf(1));
        }

        // If the result has no face list, nothing is sent for this frame.
        if (faces != null) {
            CLog.i(MPI_HIFILLS_V1_TAG, "setFaceInfo: face num=" + faces.length);

            Rect[] convertedFaceRect = new Rect[faces.length];

            for (int i = 0, n = convertedFaceRect.length; i < n; i++) {
                convertedFaceRect[i] = faces[i].getBounds();

                // Flipped frames have each face bound mirrored against the active array width and
                // height, so the engine gets coordinates matching the image.
                if (isFlipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(convertedFaceRect[i],
                            new Size(activeSize.width(), activeSize.height()));
                }
            }

            Rect cropRegion = SemCaptureResult.get(mCaptureResult, CaptureResult.SCALER_CROP_REGION);
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, convertedFaceRect, cropRegion, activeSize);
        }
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        try {
            ImageInfo imageInfo = picture.getImageInfo();
            mCaptureResult = imageInfo.getCaptureResult();

            // The sensor stream type is read only when sensor crop is available; otherwise null is
            // passed to look up the active array.
            Integer sensorStreamType = mCamCapability.getSamsungFeatureSensorCropAvailable()
                    ? SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
            Rect sensorInfoActiveArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

            Rect validImageRegion = SemCaptureResult.get(mCaptureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);

            // A missing or invalid valid-region falls back to the whole picture, e.g. 4000x3000
            // gives (0,0,4000,3000).
            if (ImageUtils.isInvalidRect(validImageRegion)) {
                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: Valid Image Region is null or invalid. so, " +
                        "it made by input picture size.");

                validImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(),
                        imageInfo.getSize().getHeight());
            }
            CLog.i(MPI_HIFILLS_V1_TAG, "processPicture E : Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                    getCurrentCount(), getMaxInputCount(), imageInfo.getSize(), validImageRegion);

            // First-frame setup: the capability is replaced by the one carried in the bundle
            // before any per-shot metadata is built.
            if (getCurrentCount() == 1) {
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);

                ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

                // Type 0 means the valid region covers the full picture, and type 1 means it is
                // cropped. Example: a 4000x3000 picture with a 4000x2250 region gives type 1 and a
                // 4000x3000 result. With the single-bokeh flag set, it gives type 2 and a
                // 4000x2250 result.
                if (validImageRegion.width() == imageInfo.getSize().getWidth() && validImageRegion.height() == imageInfo.getSize().getHeight()) {
                    mCaptureType = 0;
                } else {
                    mCaptureType = 1;
                }

                // A missing extra-info key counts as 0, so the single-bokeh flag reads as unset.
                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);

                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: dsExtraInfo=0x%X", dsExtraInfo);

                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImageRegion.width(), validImageRegion.height());
                    mCaptureType = 2;
                } else {
                    mResultSize = imageInfo.getSize();
                }

                extraCaptureInfo.captureType = mCaptureType;

                int dynamicShotHint = PublicMetadata.getDsMode(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                // The engine is prepared with the total frame count before any metadata or input
                // is sent; a non-zero status ends the burst with onError.
                if (prepareCapture(getMaxInputCount(), dynamicShotHint, mResultSize) != 0) {
                    CLog.e(MPI_HIFILLS_V1_TAG, "processPicture fail - prepareCapture fail");
                    mNodeCallback.onError(bundle);
                    return null;
                }

                extraCaptureInfo.hdrMode = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_LIVE_HDR_MODE)).orElse(0);
                // Each missing vendor key gets a default: HDR mode 0, WDR arrays from the
                // constants, brightness 0.
                extraCaptureInfo.iso = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
                extraCaptureInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
                // Exposure time is stored as an int and only when present; otherwise the field
                // keeps its initial value.
                Optional.ofNullable(mCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME)).ifPresent(ext -> extraCaptureInfo.exposureTime = ext.intValue());
                extraCaptureInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME)).orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
                Rect cropRegion = SemCaptureResult.get(mCaptureResult, CaptureResult.SCALER_CROP_REGION);
                if (cropRegion == null) {
                    extraCaptureInfo.zoomRatio = 1f;
                } else {
                    // Zoom is the active array width over the crop width, e.g. 4000 / 2000 = 2.0;
                    // with no crop region it is 1.
                    extraCaptureInfo.zoomRatio = sensorInfoActiveArraySize.width() / (float) cropRegion.width();
                }

                // -1 marks a missing gyro state or noise index.
                extraCaptureInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);

                extraCaptureInfo.noiseIndex = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_NOISE_INDEX)).orElse(-1.0f);

                String runningPhysicalId = SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: runningPhysicalId=%s", runningPhysicalId);
                // The running physical camera id is preferred over the logical id, and the sensor
                // name is looked up for whichever id was chosen.
                extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());

                extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");

                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: cameraId=%s, sensorName=%s", extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);

                CLog.v(MPI_HIFILLS_V1_TAG, "processPicture: sensorInfoActiveArraySize.width = " + sensorInfoActiveArraySize.width() + ", cropRegion.width = " + (cropRegion == null ? "null" : cropRegion.width()));

                ImageInfo.StrideInfo strideInfo = imageInfo.getStrideInfo();
                // Row stride and height slice describe the input buffer layout the engine must
                // read.
                extraCaptureInfo.rowStride = strideInfo.getRowStride();
                extraCaptureInfo.heightSlice = strideInfo.getHeightSlice();

                CLog.i(MPI_HIFILLS_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d", extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);

                CLog.v(MPI_HIFILLS_V1_TAG, "processPicture: " + extraCaptureInfo);

                nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, extraCaptureInfo);
            }

            // Face info is sent for every frame, using that frame's own capture result.
            setFaceInfo(sensorInfoActiveArraySize);

            // Set before the input call so that progress events raised while the frame is consumed
            // refer to this frame.
            mLastBundle = bundle;

            // The frame's pixels go in with the valid region, so the engine can skip the
            // cropped-out border.
            if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validImageRegion) != 0) {
                CLog.e(MPI_HIFILLS_V1_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(MPI_HIFILLS_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Only the last frame of the burst produces output; earlier frames fall through and return
        // null.
        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_HIFILLS);
            if (resultBuffer == null) {
                CLog.e(MPI_HIFILLS_V1_TAG, "processPicture fail - make hifi lls fail");
                mNodeCallback.onError(bundle);
                return null;
            }

            // The result copies the last frame's image info with the chosen size. Stride info is
            // rebuilt from that size only for type 2, where the output is smaller than the input.
            ImageInfo resultImageInfo = new ImageInfo(picture.getImageInfo());
            resultImageInfo.setSize(mResultSize);
            if (mCaptureType == 2) {
                resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }
            // The capture type is passed on through the bundle for later stages.
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(MPI_HIFILLS_V1_TAG, "processPicture : CaptureType %d, ResultSize %s, StrideInfo %s", mCaptureType, mResultSize.toString(), resultImageInfo.getStrideInfo().toString());

            ImageBuffer resultImageBuffer = ImageBuffer.wrap(resultBuffer, resultImageInfo);

            // The last frame's capture result is attached, and the stored debug bytes are added
            // only when non-empty.
            resultImageBuffer.getImageInfo().setCaptureResult(mCaptureResult);
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
            CLog.i(MPI_HIFILLS_V1_TAG, "processPicture X");
            return resultImageBuffer;
        }

        // Non-final frames return null after being handed to the engine.
        CLog.i(MPI_HIFILLS_V1_TAG, "processPicture X");
        return null;
    }
}
