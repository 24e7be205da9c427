/*
 * Feeds a burst of camera frames to a native super night merge and returns the merged image once
 * the last frame arrives. When getCurrentCount() is 1, processPicture sends burst-level setup to
 * native: shot mode, device state on foldables, bayer type, and a prepare command with zoom,
 * sensor and stride data. Every frame then gets its exposure, gain, white balance, lens shading
 * and face data sent with its buffer. At the maximum input count the process command returns a
 * buffer, which is wrapped with the last frame's metadata plus any debug info and crop region the
 * native callbacks stored. mCaptureResult is shared state: processPicture must set it before
 * setFaceInfo reads it.
 */
package com.samsung.android.camera.core2.node.superNight.mpi.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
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

public class MpiSuperNightNode extends SuperNightNodeBase {
    private static final CLog.Tag MPI_SUPER_NIGHT_V1_TAG = new CLog.Tag("V1/" + MpiSuperNightNode.class.getSimpleName());

    /**
     * Each command pairs a native id with its argument classes in call order. The type parameter
     * is what nativeCall returns, as the uses of SET_INPUT_DATA (Integer status) and
     * PROCESS_SUPER_NIGHT (DirectBuffer) show.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100, Integer.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class,
                    ExtraCaptureInfo.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, DirectBuffer.class,
                    ExtraCaptureInfo.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new NativeNode.Command<Void>(103, Rect[].class, Rect.class,
                    Rect.class) {
            };

    /**
     * Takes no arguments and returns the merged buffer; processPicture treats null as a failed
     * merge.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SUPER_NIGHT =
            new NativeNode.Command<DirectBuffer>(104) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOT_MODE =
            new NativeNode.Command<Void>(105, Integer.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_BAYER_TYPE =
            new NativeNode.Command<Void>(106, Integer.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_STATE =
            new NativeNode.Command<Void>(107, Long.class) {
            };

    /**
     * Used for both entries of the two-element shutter speed array when the WDR exposure time is
     * missing from the result.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    /**
     * Fixed capacity of the lens shading gain array sent per frame. A map with more gain factors
     * than this is not copied.
     */
    private static final int MFP3_MAX_LENS_GAIN_COUNT = 884;

    /**
     * Receives onError for failed frames and onProgress for native progress events.
     */
    private final SuperNightNodeBase.NodeCallback mNodeCallback;
    private CamCapability mCamCapability;
    /**
     * Capture result of the frame being processed. setFaceInfo reads it, and the merged output is
     * tagged with it, so the output carries the last frame's metadata.
     */
    private TotalCaptureResult mCaptureResult;
    /**
     * Bundle of the most recent frame. It stays null until the first processPicture call, so a
     * progress event before then reports a null bundle.
     */
    private ExtraBundle mLastBundle;
    /**
     * True when the capability lists more than one scaler flip mode. Only then does setFaceInfo
     * check each frame's flip mode.
     */
    private boolean mAvailableFlipMode;
    /**
     * Written only by the debug info native callback and read when the merged result is built. It
     * keeps its last value until the callback fires again.
     */
    private byte[] mDebugInfo = null;
    /**
     * Written only by the crop info native callback and added to the bundle of the frame that
     * completes the burst.
     */
    private Rect mCropInfo = null;
    private int mLensFacing;

    public MpiSuperNightNode(SuperNightNodeBase.SuperNightInitParam superNightInitParam, SuperNightNodeBase.NodeCallback callback) {
        super(2710100, MPI_SUPER_NIGHT_V1_TAG, true);

        // The callback is checked up front because error and progress paths call it without
        // further null checks.
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = superNightInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = superNightInitParam.camCapability;
        mLensFacing = superNightInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(SuperNightInitParam superNightInitParam) {
        CLog.i(MPI_SUPER_NIGHT_V1_TAG, "reconfigure - %s", superNightInitParam);

        mAvailableFlipMode = superNightInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = superNightInitParam.camCapability;
        mLensFacing = superNightInitParam.camCapability.getLensFacing();

        // Re-sends init with the new lens facing, the same command onInitialized sends the first
        // time.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        // prepare input data
        ImageInfo pictureImageInfo = picture.getImageInfo();
        // Stored in a field so that setFaceInfo and the result wrapping further down see this
        // frame's metadata.
        mCaptureResult = pictureImageInfo.getCaptureResult();

        CLog.i(MPI_SUPER_NIGHT_V1_TAG, "processPicture E : Current Count=%d/%d, Picture Size=%s", getCurrentCount(), getMaxInputCount(), pictureImageInfo.getSize());

        // streamType stays null unless the sensor crop feature is available, and null is then
        // passed on to look up the active array size.
        Integer streamType = null;
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            streamType = SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        }
        Rect sensorInfoActiveArraySize = mCamCapability.getSensorInfoActiveArraySize(streamType);
        ExtraCaptureInfo superNightExtraInfo = new ExtraCaptureInfo();
        // Burst-level parameters go to native only once, before the prepare command, so they must
        // already be set when the first frame is queued.
        if (getCurrentCount() == 1) {
            // Prefers the running physical camera id from the result and falls back to the
            // capability's own id. The sensor name and bayer type are then looked up for that id.
            superNightExtraInfo.cameraId = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID))
                    .orElse(mCamCapability.getCameraId());
            superNightExtraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(superNightExtraInfo.cameraId)).orElse("UNKNOWN");

            CLog.i(MPI_SUPER_NIGHT_V1_TAG, "processPicture: physicalId=%s, sensorName=%s", superNightExtraInfo.cameraId, superNightExtraInfo.sensorName);
            int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
            CLog.d(MPI_SUPER_NIGHT_V1_TAG, "processPicture: dsMode = 0x%X", dsMode);
            nativeCall(NATIVE_COMMAND_SET_SHOT_MODE, dsMode);
            if (mCamCapability.getSamsungFeatureFoldable()) {
                long deviceState = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_DEVICE_STATE)).orElse(0L);
                CLog.d(MPI_SUPER_NIGHT_V1_TAG, "processPicture: deviceState = 0x%X", deviceState);
                nativeCall(NATIVE_COMMAND_SET_DEVICE_STATE, deviceState);
            }

            Integer bayerType = mCamCapability.getSensorInfoColorFilterArrangement(superNightExtraInfo.cameraId);
            CLog.i(MPI_SUPER_NIGHT_V1_TAG, "processPicture : bayerType = " + bayerType);
            nativeCall(NATIVE_COMMAND_SET_BAYER_TYPE, bayerType);

            Float zoomRatio = SemCaptureResult.get(mCaptureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
            // A zoom ratio in [0.5, 1.0) is used directly. Otherwise the ratio is derived from the
            // crop region. For example, an active width of 4000 with a crop width of 2000 gives
            // 2.0, and a missing crop gives 1.0.
            if (zoomRatio != null && zoomRatio < 1.0f && zoomRatio >= 0.5f) {
                superNightExtraInfo.zoomRatio = zoomRatio;
            } else {
                Rect cropRegion = SemCaptureResult.get(mCaptureResult, CaptureResult.SCALER_CROP_REGION);
                superNightExtraInfo.zoomRatio = cropRegion != null ? (float) sensorInfoActiveArraySize.width() / cropRegion.width() : 1.0f;
                CLog.v(MPI_SUPER_NIGHT_V1_TAG, "processPicture: sensorInfoActiveArraySize.width = " + sensorInfoActiveArraySize.width()
                        + ", cropRegion.width = " + (cropRegion == null ? "null" : cropRegion.width()));
            }

            superNightExtraInfo.rawSensorInfo = Optional.ofNullable(mCamCapability.getRawSensorInfo()).orElse(new int[]{0, 0});
            ImageInfo.StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
            superNightExtraInfo.rowStride = strideInfo.getRowStride();
            superNightExtraInfo.heightSlice = strideInfo.getHeightSlice();
            CLog.i(MPI_SUPER_NIGHT_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d", superNightExtraInfo.rowStride, superNightExtraInfo.heightSlice);

            // The burst size and picture size go with the extra info. The returned status is not
            // checked here.
            nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(), pictureImageInfo.getSize(), superNightExtraInfo);
        }
        // Stays all zeros when the result has no color correction gains. Otherwise copyTo fills it
        // in R, G_even, G_odd, B order.
        float[] awbgain = new float[4];

        Optional.ofNullable(SemCaptureResult.get(mCaptureResult, CaptureResult.COLOR_CORRECTION_GAINS))
                .ifPresent(gain -> gain.copyTo(awbgain, 0));
        superNightExtraInfo.awbGain = awbgain;
        superNightExtraInfo.exposureTime = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, CaptureResult.SENSOR_EXPOSURE_TIME)).orElse(0L);
        superNightExtraInfo.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME)).orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
        Rational aeCompStep = mCamCapability.getControlAeCompensationStep();
        int evCompVal = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);
        // Converts the compensation index to EV using the capability step. For example, an index
        // of -6 with a step of 1/3 gives -6 * 1 / 3 = -2.0.
        superNightExtraInfo.exposureCompensation = evCompVal * (float) aeCompStep.getNumerator() / aeCompStep.getDenominator();
        CLog.v(MPI_SUPER_NIGHT_V1_TAG, "processPicture: evCompVal=" + evCompVal + ", exposureCompensation=" + superNightExtraInfo.exposureCompensation);
        // Each missing sensor value is replaced by a fixed default: {99, 99} for ISO, 0 for gains
        // and brightness, and -1 for gyro state.
        superNightExtraInfo.iso = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{99, 99});
        superNightExtraInfo.sensorGain = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN)).orElse(0);
        superNightExtraInfo.drcGain = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
        superNightExtraInfo.brightnessValue = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
        superNightExtraInfo.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
        superNightExtraInfo.blackLevel = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL)).orElse(new float[]{0.0f, 0.0f, 0.0f, 0.0f});

        // Face rectangles are sent to native on every frame, before that frame's input data.
        setFaceInfo(sensorInfoActiveArraySize);
        superNightExtraInfo.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, CaptureResult.JPEG_ORIENTATION)).orElse(0);
        // Layout: [0] shading map mode, [1] gain factor count, [2] column count, [3] row count.
        // [1] is forced to 0 whenever no map is read.
        superNightExtraInfo.lensShadingMapInfo = new int[]{0, 0, 0, 0};
        superNightExtraInfo.lensShadingMapInfo[0] = Optional.ofNullable(SemCaptureResult.get(mCaptureResult, CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE)).orElse(0);
        // Always allocated at full capacity and zero filled, so native receives an array of the
        // same length even when no gains are copied.
        superNightExtraInfo.lensShadingMap = new float[MFP3_MAX_LENS_GAIN_COUNT];
        if (superNightExtraInfo.lensShadingMapInfo[0] > 0) {
            LensShadingMap lensShadingMap = SemCaptureResult.get(mCaptureResult, CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            if (lensShadingMap != null) {
                superNightExtraInfo.lensShadingMapInfo[1] = lensShadingMap.getGainFactorCount();
                superNightExtraInfo.lensShadingMapInfo[2] = lensShadingMap.getColumnCount();
                superNightExtraInfo.lensShadingMapInfo[3] = lensShadingMap.getRowCount();
                CLog.v(MPI_SUPER_NIGHT_V1_TAG, "lensShadingMapInfo= %d %d %d %d", superNightExtraInfo.lensShadingMapInfo[0], superNightExtraInfo.lensShadingMapInfo[1], superNightExtraInfo.lensShadingMapInfo[2], superNightExtraInfo.lensShadingMapInfo[3]);
                // A map of 17 columns by 13 rows has 4 * 17 * 13 = 884 gain factors and fits
                // exactly. A larger map leaves the array zeroed while [1] to [3] still report its
                // size.
                if (superNightExtraInfo.lensShadingMapInfo[1] > 0 && superNightExtraInfo.lensShadingMapInfo[1] <= MFP3_MAX_LENS_GAIN_COUNT) {
                    lensShadingMap.copyGainFactors(superNightExtraInfo.lensShadingMap, 0);
                    CLog.v(MPI_SUPER_NIGHT_V1_TAG, "lensShadingMap= %f %f %f %f", superNightExtraInfo.lensShadingMap[0], superNightExtraInfo.lensShadingMap[1], superNightExtraInfo.lensShadingMap[2], superNightExtraInfo.lensShadingMap[3]);
                }
            } else {
                CLog.v(MPI_SUPER_NIGHT_V1_TAG, "lensShadingMap is null %d/%d", getCurrentCount(), getMaxInputCount());
                superNightExtraInfo.lensShadingMapInfo[1] = 0;
            }
        } else {
            CLog.v(MPI_SUPER_NIGHT_V1_TAG, "lensShadingMapMode= %d", superNightExtraInfo.lensShadingMapInfo[0]);
            superNightExtraInfo.lensShadingMapInfo[1] = 0;
        }
        CLog.v(MPI_SUPER_NIGHT_V1_TAG, "processPicture: " + superNightExtraInfo);
        // Set before the native calls, so any progress event raised while this frame is handled is
        // reported against this frame's bundle.
        mLastBundle = extraBundle;

        // A non-zero status means native rejected the frame. The error is reported with this
        // frame's bundle and no merge is attempted.
        if (nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, superNightExtraInfo) != 0) {
            CLog.e(MPI_SUPER_NIGHT_V1_TAG, "processPicture fail - picture buffer fail");
            mNodeCallback.onError(extraBundle);
            return null;
        }

        // Only the frame that reaches the maximum count triggers the merge. Earlier frames just
        // queue their input.
        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_PROCESS_SUPER_NIGHT);
            if (resultBuffer == null) {
                CLog.e(MPI_SUPER_NIGHT_V1_TAG, "processPicture fail - make super night fail");
                mNodeCallback.onError(extraBundle);
                return null;
            }

            // The output reuses a copy of the last frame's image info, so it keeps that frame's
            // size and stride description.
            ImageInfo resultImageInfo = new ImageInfo(pictureImageInfo);
            ImageBuffer resultImageBuffer = ImageBuffer.wrap(resultBuffer, resultImageInfo);
            resultImageBuffer.getImageInfo().setCaptureResult(mCaptureResult);

            // An empty debug array is treated like a missing one and is not attached.
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
            // The crop region goes into the caller's bundle, not into the image info.
            if (mCropInfo != null) {
                extraBundle.put(ExtraBundle.INFO_CROP_REGION, mCropInfo);
            }
            CLog.i(MPI_SUPER_NIGHT_V1_TAG, "processPicture X");
            return resultImageBuffer;
        }

        CLog.i(MPI_SUPER_NIGHT_V1_TAG, "processPicture X");
        // Intermediate frames return null. Error paths return null as well but also call onError,
        // which is how the two cases differ.
        return null;
    }

    /**
     * Sends this frame's face bounds, in active array coordinates, to native. It does nothing when
     * the result has no face list, and it depends on mCaptureResult already holding the current
     * frame.
     */
    public void setFaceInfo(Rect activeArraySize) {
        Face[] faces = SemCaptureResult.get(mCaptureResult, CaptureResult.STATISTICS_FACES);
        boolean needFlipped = false;

        if (mAvailableFlipMode) {
            // Flipping applies only when flip modes are available and this frame reports
            // horizontal flip. Objects.equals keeps a missing flip mode from matching.
            needFlipped = Objects.equals(SemCaptureResult.get(mCaptureResult, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        }
        if (faces != null) {
            CLog.i(MPI_SUPER_NIGHT_V1_TAG, "setFaceInfo: face num=" + faces.length);
            Rect[] faceInfo = new Rect[faces.length];
            for (int i = 0, length = faceInfo.length; i < length; i++) {
                faceInfo[i] = faces[i].getBounds();
                if (needFlipped) {
                    // The active array size is the frame the rectangle is mirrored within, and the
                    // flip is applied to faceInfo[i] through this call.
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceInfo[i], new Size(activeArraySize.width(), activeArraySize.height()));
                }
            }

            // The crop region may be null and is passed to native as it is.
            Rect cropRegion = SemCaptureResult.get(mCaptureResult, CaptureResult.SCALER_CROP_REGION);
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceInfo, cropRegion, activeArraySize);
        }
    }

    //region [Native Callback]
    private final NativeNode.NativeCallback mMpiSuperNightCropInfoNativeCallback = new NativeNode.NativeCallback<Rect, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Rect cropInfo, Void obj2, Void obj3) {
            // Native event 1. A null crop clears the stored value, so a stale region is not added
            // to a later result.
            if (cropInfo != null) {
                CLog.i(MPI_SUPER_NIGHT_V1_TAG, "SuperNightCropInfoNativeCallback: cropInfo size = " + cropInfo);
                mCropInfo = cropInfo;
            } else {
                CLog.i(MPI_SUPER_NIGHT_V1_TAG, "SuperNightCropInfoNativeCallback: cropInfo is null.");
                mCropInfo = null;
            }
        }
    };

    private final NativeNode.NativeCallback mMpiSuperNightDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void obj2, Void obj3) {
            // Native event 2. The bytes are copied into a new array, so the stored debug info does
            // not share the array passed in.
            if (debugInfo != null) {
                CLog.i(MPI_SUPER_NIGHT_V1_TAG, "SuperNightDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(MPI_SUPER_NIGHT_V1_TAG, "SuperNightDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    /**
     * Progress is reported against mLastBundle, the bundle of the frame last given to native.
     */
    private final NativeNode.NativeCallback mMpiSuperNightProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(3) {
        @Override
        public void onPostEventFromNative(Integer progress, Void obj2, Void obj3) {
            // Native event 3. The value is forwarded unchanged with the most recent frame's
            // bundle.
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };
    //endregion

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // All three native callbacks are registered before the init command is sent and before the
        // base initialization runs.
        setNativeCallback(mMpiSuperNightProgressNativeCallback);
        setNativeCallback(mMpiSuperNightDebugInfoNativeCallback);
        setNativeCallback(mMpiSuperNightCropInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
