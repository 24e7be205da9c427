/*
 * Feeds a burst of camera frames, one per processPicture call, into a native multi-frame night
 * engine and returns the merged YUV image it produces. On the first frame of a burst it sends
 * per-burst settings (shot mode, device state, shooting mode, flip, active array, Bayer type) and
 * then a prepare command carrying the input count and the input and output sizes. Every frame then
 * sends face rectangles and an ExtraCaptureInfo of per-frame metadata along with the image buffer.
 * When the input count reaches its maximum, or a null picture stops capture, it runs the
 * processing command and wraps the returned buffer. Two native callbacks report progress and
 * return debug bytes, which are attached to the result.
 */
package com.samsung.android.camera.core2.node.superNight.mpi.v2;

import android.graphics.ImageFormat;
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
import com.samsung.android.camera.core2.exception.InvalidOperationException;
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

/**
 * getCurrentCount, getMaxInputCount and isMaxInputCount come from SuperNightNodeBase, and they
 * decide when processPicture stops collecting frames and runs the merge.
 */
public class MpiSuperNightNode extends SuperNightNodeBase {

    private static final CLog.Tag MPI_SUPER_NIGHT_V2_TAG = new CLog.Tag("v2/" + MpiSuperNightNode.class.getSimpleName());
    /**
     * Fixed length of the lens shading gain array sent per frame; a map reporting more gain
     * factors than this is not copied, so the array stays all zeros.
     */
    private static final int MFP3_MAX_LENS_GAIN_COUNT = 884;
    private static final int DEFAULT_CCM_LENGTH = 9;
    /**
     * Fallback for both elements of the two-element WDR sensitivity array when the capture result
     * lacks that key.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * Fallback for both elements of the two-element WDR exposure time array when the capture
     * result lacks that key.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;

    /**
     * Each command pairs an identifier with the argument types of its native call, and its type
     * parameter is the result type; SET_INPUT_DATA returns a status where only 0 counts as
     * success.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, Integer.class, Size[].class,
            ExtraCaptureInfo.class) {};
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, DirectBuffer.class,
            ExtraCaptureInfo.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FLIP_MODE = new NativeNode.Command<Void>(104, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_ACTIVE_ARRAY = new NativeNode.Command<Void>(105, Rect.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_BAYER_TYPE = new NativeNode.Command<Void>(106, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOT_MODE = new NativeNode.Command<Void>(107, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_SHOOTING_MODE = new NativeNode.Command<Void>(108, Integer.class) {};
    /**
     * Takes no arguments and returns the merged image buffer, or null when the native merge fails.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_PROCESS_SUPER_NIGHT = new NativeNode.Command<DirectBuffer>(109) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_STATE = new NativeNode.Command<Void>(110, Long.class) {};

    private final SuperNightNodeBase.NodeCallback mNodeCallback;
    /**
     * Bundle from the most recent processPicture call; native progress events carry no bundle, so
     * the progress callback reports against this one.
     */
    private ExtraBundle mLastBundle;

    /**
     * Debug bytes last delivered by the native callback; they are attached to the result ImageInfo
     * only when non-null and non-empty.
     */
    private byte[] mDebugInfo = null;
    /**
     * Image info of the last frame received, used as the template for the result image info, whose
     * size, stride and format are then overridden.
     */
    private ImageInfo mLastPictureImageInfo = null;
    private int mLensFacing;
    /**
     * False means the next non-null picture opens a burst and triggers the one-time setup;
     * reconfigure, onInitialized and the merge step all reset it to false.
     */
    private boolean mIsFirstInputFrame = false;
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    /**
     * Output size fixed at the first frame of a burst and reused for the prepare command and for
     * the result image info.
     */
    private Size mResultCaptureSize;

    private final NativeNode.NativeCallback<byte[], Void, Void> mMpiSuperNightDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void nul2, Void nul3) {
            if (debugInfo != null) {
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "SuperNightDebugInfoNativeCallback: debugInfo size="
                        + debugInfo.length);
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "SuperNightDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    private final NativeNode.NativeCallback<Integer, Void, Void> mMpiSuperNightProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(2) {
        @Override
        public void onPostEventFromNative(Integer progress, Void nul2, Void nul3) {
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };

    /**
     * Flip handling is enabled only when the capability lists more than one flip mode; with a
     * single listed mode, face rectangles are never mirrored. Native init is not sent here;
     * onInitialized sends it.
     */
    public MpiSuperNightNode(SuperNightNodeBase.SuperNightInitParam initParam, SuperNightNodeBase.NodeCallback callback) {
        super(2710200, MPI_SUPER_NIGHT_V2_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(SuperNightNodeBase.SuperNightInitParam initParam) {
        CLog.i(MPI_SUPER_NIGHT_V2_TAG, "reconfigure - %s", initParam);
        mAvailableFlipMode = initParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mIsFirstInputFrame = false;
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        // Stored first, so progress events raised during this call, and in the final merge on a
        // null picture, refer to the current bundle.
        mLastBundle = bundle;
        if (picture != null) {
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture E: currentCount = " + getCurrentCount());
            mLastPictureImageInfo = picture.getImageInfo();
            TotalCaptureResult result = mLastPictureImageInfo.getCaptureResult();
            try {
                Rect validImgRegion = SemCaptureResult.get(result, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture : Current Count=%d/%d, ImageInfo=%s, validImgRegion=%s",
                        getCurrentCount(), getMaxInputCount(), mLastPictureImageInfo.toSimpleString(), validImgRegion);

                ExtraCaptureInfo info = new ExtraCaptureInfo();

                Integer sensorStreamType = null;
                // The stream type is read only when sensor crop is supported; otherwise null is
                // passed and the default active array size is used.
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

                if (!mIsFirstInputFrame) {
                    mIsFirstInputFrame = true;
                    CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: 1st capture");
                    // The output size comes from the bundle when present and otherwise falls back
                    // to the input frame size, so by default the output matches the input.
                    mResultCaptureSize = Optional.ofNullable(bundle.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE)).
                            orElse(picture.getImageInfo().getSize());
                    CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: ResultCaptureSize = " + mResultCaptureSize);

                    // Prefers the physical camera running this frame over the logical capability
                    // id, and that id also selects the sensor name and Bayer arrangement.
                    info.cameraId = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID))
                            .orElse(mCamCapability.getCameraId());
                    info.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(info.cameraId))
                            .orElse("UNKNOWN");
                    CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: physicalId=%s, sensorName=%s", info.cameraId, info.sensorName);

                    Integer dShotHint = SemCaptureResult.get(result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT);
                    int dsMode = PublicMetadata.getDsMode(dShotHint);
                    CLog.d(MPI_SUPER_NIGHT_V2_TAG, "processPicture: dsMode = 0x%X", dsMode);
                    nativeCall(NATIVE_COMMAND_SET_SHOT_MODE, dsMode);

                    if (mCamCapability.getSamsungFeatureFoldable()) {
                        long deviceState = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_DEVICE_STATE)).orElse(0L);
                        CLog.d(MPI_SUPER_NIGHT_V2_TAG, "processPicture: deviceState = 0x%X", deviceState);
                        nativeCall(NATIVE_COMMAND_SET_DEVICE_STATE, deviceState);
                    }

                    int shootingMode = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_SHOOTING_MODE)).orElse(0);
                    CLog.d(MPI_SUPER_NIGHT_V2_TAG, "processPicture: shootingMode = %d", shootingMode);
                    nativeCall(NATIVE_COMMAND_SET_SHOOTING_MODE, shootingMode);

                    Float zoomRatio = SemCaptureResult.get(result,SemCaptureResult.SCALER_ZOOM_RATIO);
                    // Ratios in [0.5, 1) are taken from the result as they are; otherwise the
                    // ratio is active width over crop width, so an active width of 4000 and a crop
                    // width of 2000 give 2.0, and a missing crop region gives 1.0.
                    if (zoomRatio != null && zoomRatio < 1.0f && zoomRatio >= 0.5f) {
                        info.zoomRatio = zoomRatio;
                    } else {
                        Rect cropRegion = SemCaptureResult.get(result,CaptureResult.SCALER_CROP_REGION);
                        info.zoomRatio = (cropRegion == null) ? 1.0f :
                                (float)activeArraySize.width() / cropRegion.width();
                        CLog.v(MPI_SUPER_NIGHT_V2_TAG, "processPicture: sensorInfoActiveArraySize.width = " + activeArraySize.width()
                                + ", cropRegion.width = " + (cropRegion == null ? "null" : cropRegion.width()));
                    }
                    // Falls back to a two-element zero array when the capability has no raw sensor
                    // info.
                    info.rawSensorInfo = Optional.ofNullable(mCamCapability.getRawSensorInfo()).orElse(new int[]{0, 0});

                    ImageInfo.StrideInfo strideInfo = mLastPictureImageInfo.getStrideInfo();
                    info.rowStride = strideInfo.getRowStride();
                    info.heightSlice = strideInfo.getHeightSlice();
                    CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture: rowStride=%d, heightSlice=%d", info.rowStride, info.heightSlice);

                    Integer flipMode = SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE);
                    if (flipMode != null) {
                        nativeCall(NATIVE_COMMAND_SET_FLIP_MODE, flipMode);
                    }

                    nativeCall(NATIVE_COMMAND_SET_ACTIVE_ARRAY, activeArraySize);

                    Integer bayerType = mCamCapability.getSensorInfoColorFilterArrangement(info.cameraId);
                    CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture : bayerType = " + bayerType);
                    if (bayerType != null) {
                        nativeCall(NATIVE_COMMAND_SET_BAYER_TYPE, bayerType);
                    }
                    // Sent after all the per-burst settings above, with the sizes ordered as
                    // {input frame size, output size}.
                    nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(),
                            new Size[]{mLastPictureImageInfo.getSize(), mResultCaptureSize}, info);
                }

                // Sent on every frame, because faces can move between frames of the burst.
                setFaceInfo(result, new Size(mLastPictureImageInfo.getSize().getWidth(),
                                mLastPictureImageInfo.getSize().getHeight()), activeArraySize);

                // Four white-balance gains, all zero when the result has no color correction
                // gains.
                float[] awbGain = new float[4];
                Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_GAINS))
                        .ifPresent(gain -> gain.copyTo(awbGain, 0));
                info.awbGain = awbGain;

                // Nine elements, the size of a 3x3 colour transform. Slots stay null when the
                // result has no transform, and the loop below reads those slots as zero.
                Rational[] ccm_matrix = new Rational[DEFAULT_CCM_LENGTH];
                Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.COLOR_CORRECTION_TRANSFORM))
                        .ifPresent(ccmData -> ccmData.copyElements(ccm_matrix, 0));
                // Converts the rational matrix entries to doubles for the native side.
                double[] ccm = new double[DEFAULT_CCM_LENGTH];
                for (int i = 0; i < DEFAULT_CCM_LENGTH; i++) {
                    ccm[i] = (ccm_matrix[i] == null) ? 0 : ccm_matrix[i].doubleValue();
                }
                info.ccm = ccm;

                info.drcGain = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);

                info.iso = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                        .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});

                info.brightnessValue = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE))
                        .orElse(0);

                info.exposureTime = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME))
                        .orElse(0L);

                info.shutterSpeed = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                        .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});

                Rational aeCompensationStep = mCamCapability.getControlAeCompensationStep();
                Integer evCompVal = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);
                // Scales the compensation index by the AE step as a fraction; for example, index 3
                // with a step of 1/3 gives 3 * 1 / 3 = 1.0.
                info.exposureCompensation = ( ((float) evCompVal.intValue()) * aeCompensationStep.getNumerator()) / aeCompensationStep.getDenominator();
                CLog.v(MPI_SUPER_NIGHT_V2_TAG, "processPicture: evCompVal=" + evCompVal + ", exposureCompensation=" + info.exposureCompensation);

                Rect cropRegion = SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION);
                CLog.v(MPI_SUPER_NIGHT_V2_TAG, "processPicture: cropRegion=" + cropRegion);
                // Assigned only when the result has a crop region, so otherwise info keeps its
                // default.
                if (cropRegion != null) {
                    info.cropRegion = cropRegion;
                }

                Float zoomRatio = SemCaptureResult.get(result,SemCaptureResult.SCALER_ZOOM_RATIO);
                // The same zoom rule runs again for every frame, so each frame's info carries a
                // ratio, not just the first one's.
                if (zoomRatio != null && zoomRatio < 1.0f && zoomRatio >= 0.5f) {
                    info.zoomRatio = zoomRatio;
                } else {
                    info.zoomRatio = (cropRegion == null) ? 1.0f :
                            (float)activeArraySize.width() / cropRegion.width();
                    CLog.v(MPI_SUPER_NIGHT_V2_TAG, "processPicture: sensorInfoActiveArraySize.width = "
                            + activeArraySize.width() + ", cropRegion.width = "
                            + (cropRegion == null ? "null" : cropRegion.width()));
                }

                info.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION)).orElse(0);
                info.sensorGyroState = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
                info.noiseIndex = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_NOISE_INDEX)).orElse(-1.0f);
                info.sensorGain = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN)).orElse(0);

                info.blackLevel = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL))
                        .orElse(new float[]{0, 0, 0, 0});

                // Slot 0 holds the shading map mode, slot 1 the gain factor count, slot 2 the
                // column count and slot 3 the row count; counts stay 0 unless a map is read.
                info.lensShadingMapInfo = new int[] {0, 0, 0, 0};
                info.lensShadingMapInfo[0] = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE)).orElse(0);
                info.lensShadingMap = new float[MFP3_MAX_LENS_GAIN_COUNT];

                if (info.lensShadingMapInfo[0] > 0) {
                    LensShadingMap lensShadingMap = SemCaptureResult.get(result, CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
                    if (lensShadingMap != null) {
                        info.lensShadingMapInfo[1] = lensShadingMap.getGainFactorCount();
                        info.lensShadingMapInfo[2] = lensShadingMap.getColumnCount();
                        info.lensShadingMapInfo[3] = lensShadingMap.getRowCount();
                        CLog.v(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMapInfo= %d %d %d %d", info.lensShadingMapInfo[0],
                                info.lensShadingMapInfo[1], info.lensShadingMapInfo[2], info.lensShadingMapInfo[3]);
                        // Gains are copied only when the count is in (0, 884]; outside that range
                        // the reported counts are still sent, but with a zero gain array.
                        if (info.lensShadingMapInfo[1] > 0 && info.lensShadingMapInfo[1] <= MFP3_MAX_LENS_GAIN_COUNT) {
                            lensShadingMap.copyGainFactors(info.lensShadingMap, 0);
                            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMap= %f %f %f %f", info.lensShadingMap[0], info.lensShadingMap[1],
                                    info.lensShadingMap[2], info.lensShadingMap[3]);
                        }
                    } else {
                        CLog.v(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMap is null %d/%d", getCurrentCount(), getMaxInputCount());
                        info.lensShadingMapInfo[1] = 0;
                    }
                } else {
                    CLog.v(MPI_SUPER_NIGHT_V2_TAG, "lensShadingMapMode= %d", info.lensShadingMapInfo[0]);
                    info.lensShadingMapInfo[1] = 0;
                }

                CLog.v(MPI_SUPER_NIGHT_V2_TAG, "processPicture: " + info);

                // Hands the frame buffer and its metadata to native; a nonzero status reports an
                // error and returns null, so this call never reaches the merge.
                int result2 = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, info);
                if (result2 != 0) {
                    CLog.e(MPI_SUPER_NIGHT_V2_TAG, "processPicture fail - picture buffer fail");
                    mNodeCallback.onError(bundle);
                    return null;
                }
            } catch (InvalidOperationException e) {
                CLog.e(MPI_SUPER_NIGHT_V2_TAG, "processPicture fail - " + e);
                mNodeCallback.onError(bundle);
                return null;
            }
        } else {
            //let stop Capture
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture E: currentCount = %d and now Stop capture", getCurrentCount());
        }

        //입력이 모두 들어왔거나 picture == null(캡처 중지)이면 결과를 만든다.
        if (!isMaxInputCount() && !(picture == null)) {
            // Returning null keeps the node from passing anything downstream until the burst is
            // complete.
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture X");
            //아직 입력이 남아 있으므로 null 리턴하여 다음 노드로 넘기지 않음.
            return null;
        } else {
            // The flag is cleared before the merge, so the next picture starts a fresh burst setup
            // even if the merge then fails.
            mIsFirstInputFrame = false;
            DirectBuffer nativeObject = nativeCall(NATIVE_COMMAND_PROCESS_SUPER_NIGHT);
            if (nativeObject == null) {
                CLog.e(MPI_SUPER_NIGHT_V2_TAG, "processPicture fail - make super night fail");
                mNodeCallback.onError(bundle);
                return null;
            }
            // This is null when the merge is reached without any frame ever being received, for
            // example when the first call already has a null picture.
            if (mLastPictureImageInfo == null) {
                CLog.e(getNodeTag(), "processPicture fail - picture image info is null.");
                mNodeCallback.onError(bundle);
                return null;
            }
            //마지막 picture ImageInfo를 기반으로 결과 ImageInfo를 생성한다.
            ImageInfo resultImageInfo = new ImageInfo(mLastPictureImageInfo);
            // The result uses the output size and a stride derived from it, not the input frame's
            // stride.
            resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultCaptureSize));
            resultImageInfo.setSize(mResultCaptureSize);
            resultImageInfo.setFormat(ImageFormat.YUV_420_888);
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageInfo.setExtraDebugInfoApp4(mDebugInfo);
            }
            // Wraps the native output buffer together with the result image info.
            ImageBuffer resultImageBuffer = ImageBuffer.wrap(nativeObject, resultImageInfo);
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, 3);
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "processPicture X");
            return resultImageBuffer;
        }
    }

    /**
     * Face bounds are sent in active-array coordinates; when flip is available and the frame's
     * flip mode is horizontal, each rectangle is mirrored within the active array size. Nothing is
     * sent when the result has no face list, and an empty array is sent when it has zero faces.
     */
    public void setFaceInfo(TotalCaptureResult result, Size pictureSize, Rect activeArraySize) {

        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        boolean needFlipped = mAvailableFlipMode && Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        if (faces != null) {
            Rect[] face_rects = new Rect[faces.length];
            CLog.i(MPI_SUPER_NIGHT_V2_TAG, "setFaceInfo: face num=" + faces.length);
            for (int i = 0, cnt = face_rects.length; i < cnt; i++) {
                face_rects[i] = faces[i].getBounds();
                if (needFlipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(face_rects[i],
                            new Size(activeArraySize.width(), activeArraySize.height()));
                }
            }
            // The cast makes the array a single argument rather than spreading it as variable
            // arguments.
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object) face_rects);
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mMpiSuperNightProgressNativeCallback);
        setNativeCallback(mMpiSuperNightDebugInfoNativeCallback);
        mIsFirstInputFrame = false;
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }
}
