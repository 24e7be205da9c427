/*
 * Runs a multi-frame high-resolution merge through a native node, taking one input frame per
 * processPicture call. The first frame of a burst builds the settings: camera id, sensor name,
 * scene info, capture type, strides and result size. It then prepares the native side and sends
 * face rectangles mapped into image coordinates. Every frame sends its ISO, orientation and EV
 * before its pixels. At the max input count the native side returns the merged buffer, which is
 * returned with the first frame's capture result and any posted debug info. Progress and failures
 * reach the caller through the NodeCallback.
 */
package com.samsung.android.camera.core2.node.highRes.arcsoft.v1;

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
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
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

public class ArcHighResNode extends HighResNodeBase {

    /**
     * Fallback for both entries of the WDR sensitivity array when a frame's result lacks that key.
     */
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;
    private static final CLog.Tag ARC_HIGHRES_V1_TAG = new CLog.Tag("V1/" + ArcHighResNode.class.getSimpleName());

    /**
     * Each command pairs a number with its argument types in call order; the type parameter is
     * what nativeCall hands back. INIT takes the lens facing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT
            = new Command<Void>(100, Integer.class) {
    };

    /**
     * Takes the max input count, result size and extra info; sent only from the first frame of a
     * burst.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE
            = new Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
    };

    /**
     * Takes one frame and its valid region and returns a status; processPicture treats only
     * positive values as failure.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA
            = new Command<Integer>(102, DirectBuffer.class, Rect.class) {
    };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO
            = new Command<Void>(103, Rect[].class) {
    };

    /**
     * Per-frame WDR sensitivity array, JPEG orientation and capture EV; orientation and EV may be
     * null.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO
            = new Command<Void>(104, int[].class, Integer.class, Integer.class) {
    };

    /**
     * Takes no arguments and yields the merged buffer, or null when merging fails.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_HIGH_RES
            = new Command<DirectBuffer>(105) {
    };

    /**
     * True when the capability lists more than one scaler flip mode; only then is a frame's flip
     * mode checked for face mapping.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    private int mLensFacing;
    /**
     * Result of the burst's first frame; it supplies faces, flip mode and crop region, and becomes
     * the output's capture result.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    private final HighResNodeBase.NodeCallback mNodeCallback;
    /**
     * Bundle of the latest frame, reported with native progress events.
     */
    private ExtraBundle mLastBundle;
    /**
     * Output size: the valid region for single bokeh, otherwise the full picture size.
     */
    private Size mResultSize;
    private byte[] mDebugInfo = null;
    private DirectBuffer mLowEvImage;
    /**
     * 1-based frame number whose pixels are kept as an extra image, or 0 when none is kept.
     */
    private int mLowestEvNum = 0;

    public ArcHighResNode(HighResNodeBase.HighResInitParam highResInitParam, HighResNodeBase.NodeCallback callback) {
        super(3000100, ARC_HIGHRES_V1_TAG, true);
        // Only the callback is null-checked; highResInitParam and its capability are dereferenced
        // directly.
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = highResInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = highResInitParam.camCapability;
        mLensFacing = highResInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(HighResInitParam highResInitParam) {
        CLog.i(ARC_HIGHRES_V1_TAG, "reconfigure - %s", highResInitParam);
        mAvailableFlipMode = highResInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = highResInitParam.camCapability;
        mLensFacing = highResInitParam.camCapability.getLensFacing();
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    private void prepareCapture(int maxCount, Size pictureSize, ExtraCaptureInfo highResExtraInfo) {
        CLog.i(ARC_HIGHRES_V1_TAG, "prepareCapture");

        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxCount, pictureSize, highResExtraInfo);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        try {
            ImageInfo pictureImageInfo = picture.getImageInfo();
            TotalCaptureResult captureResult = pictureImageInfo.getCaptureResult();
            Rect validImgRegion
                    = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            // A missing or invalid region falls back to the whole picture, e.g. 4000x3000 gives
            // Rect(0, 0, 4000, 3000).
            if (ImageUtils.isInvalidRect(validImgRegion)) {
                CLog.i(ARC_HIGHRES_V1_TAG, "processPicture: "
                        + "Valid Image Region is null or invalid. so, it made by input picture size.");
                validImgRegion = new Rect(0, 0
                        , pictureImageInfo.getSize().getWidth()
                        , pictureImageInfo.getSize().getHeight());
            }
            CLog.i(ARC_HIGHRES_V1_TAG, "processPicture E : Current Count=%d/%d, "
                            + "Picture Size=%s, Valid Image Region=%s"
                    , getCurrentCount(), getMaxInputCount(), pictureImageInfo.getSize()
                    , validImgRegion);

            // Burst setup runs only when the count is 1, the first frame; later frames reuse its
            // result and settings.
            if (getCurrentCount() == 1) {
                CLog.i(ARC_HIGHRES_V1_TAG, "processPicture: 1st capture");
                // Reset so a previous burst's low-EV choice does not carry over.
                mLowestEvNum = 0;

                mRepresentingCaptureResult = captureResult;
                // The bundle's capability replaces the one from construction for the rest of the
                // burst.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);

                ExtraCaptureInfo highResExtraInfo = new ExtraCaptureInfo();
                String cameraId = SemCaptureResult.get(mRepresentingCaptureResult
                        , SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(ARC_HIGHRES_V1_TAG, "processPicture: runningPhysicalId=%s", cameraId);
                // The running physical id wins and the capability's camera id is only the
                // fallback; a missing sensor name becomes UNKNOWN.
                highResExtraInfo.cameraId = Optional.ofNullable(cameraId)
                        .orElse(mCamCapability.getCameraId());
                highResExtraInfo.sensorName
                        = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(
                                highResExtraInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(ARC_HIGHRES_V1_TAG, "processPicture: cameraId=%s, sensorName=%s"
                        , highResExtraInfo.cameraId, highResExtraInfo.sensorName);

                // Only the second scene-detection entry is used, so arrays shorter than two leave
                // the field unset.
                Optional.ofNullable(
                        SemCaptureResult.get(
                                mRepresentingCaptureResult
                                , SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(sceneInfo -> sceneInfo.length > 1)
                        .ifPresent(sceneInfo -> highResExtraInfo.sceneDetectionInfo = sceneInfo[1]);

                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(
                                        mRepresentingCaptureResult
                                        , SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                                .orElse(0);
                CLog.i(ARC_HIGHRES_V1_TAG, "processPicture: dsExtraInfo=0x%X", dsExtraInfo);

                // Finds the lowest EV compensation with a strict comparison, so ties keep the
                // earlier index, then makes it 1-based. For {0, -2, 2}: i=1 gives -2 < 0, index 1;
                // i=2 fails; result 2, the second frame.
                if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                    // Find low ev frame
                    float[] samsungControlLlHdrEvCompensationList = mCamCapability
                            .getSamsungControlLlHdrEvCompensationList();
                    int length = samsungControlLlHdrEvCompensationList.length;
                    for (int i = 0; i < length; i++) {
                        if (samsungControlLlHdrEvCompensationList[i]
                                < samsungControlLlHdrEvCompensationList[mLowestEvNum]) {
                            mLowestEvNum = i;
                        }
                    }
                    mLowestEvNum += 1;
                }

                // Type 0 when the valid region covers the full picture, 1 when it is cropped, e.g.
                // 4000x2250 inside 4000x3000 gives 1.
                if (validImgRegion.width() == pictureImageInfo.getSize().getWidth()
                        && validImgRegion.height() == pictureImageInfo.getSize().getHeight()) {
                    highResExtraInfo.captureType = 0;
                } else {
                    highResExtraInfo.captureType = 1;
                }

                // Single bokeh overrides the type with 2 and shrinks the output to the valid
                // region.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImgRegion.width(), validImgRegion.height());
                    highResExtraInfo.captureType = 2;//SingleBokeh
                } else {
                    mResultSize = picture.getImageInfo().getSize();
                }

                ImageInfo.StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
                highResExtraInfo.rowStride = strideInfo.getRowStride();
                highResExtraInfo.heightSlice = strideInfo.getHeightSlice();

                CLog.i(ARC_HIGHRES_V1_TAG, "processPicture: rowStride=%d, heightSlice=%d"
                        , highResExtraInfo.rowStride, highResExtraInfo.heightSlice);
                CLog.v(ARC_HIGHRES_V1_TAG, "processPicture: " + highResExtraInfo);

                // Runs after every extra-info field is filled, since the object is handed to
                // native here.
                prepareCapture(getMaxInputCount(), mResultSize, highResExtraInfo);

                // Stream type stays null unless sensor crop is supported, and the active array
                // size is looked up for it.
                Integer streamType = null;
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType = SemCaptureResult.get(mRepresentingCaptureResult
                            , SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                // Faces are mapped to the valid region's size, not the full picture size.
                setFaceInfo(new Size(validImgRegion.width(), validImgRegion.height()), mCamCapability.getSensorInfoActiveArraySize(streamType));
            }

            // Sent for every frame before its pixels, so each input carries its own ISO,
            // orientation and EV.
            int[] iso = Optional.ofNullable(
                    SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer orientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
            Integer ev = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV);

            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, iso, orientation, ev);

            // Stored before the input call so progress events raised during it report this frame's
            // bundle.
            mLastBundle = bundle;
            int highResRet = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, picture, validImgRegion);
            // A positive status ends this frame with onError and a null result.
            if (highResRet > 0) {
                CLog.e(ARC_HIGHRES_V1_TAG, "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(ARC_HIGHRES_V1_TAG, "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Copies the chosen low-EV frame; at 0 no frame matches, since counting starts at 1 for
        // the first frame.
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(picture.capacity());
            // Rewinds so the copy starts at the buffer's beginning rather than its current
            // position.
            picture.rewind();
            picture.get(mLowEvImage);
        }

        // Only the last input triggers the merge; earlier frames return null.
        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_HIGH_RES);

            if (resultBuffer == null) {
                CLog.e(ARC_HIGHRES_V1_TAG, "processPicture fail - make highres fail");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Output info copies the last frame's info, then takes the result size and the first
            // frame's capture result.
            ImageInfo resultImageInfo = new ImageInfo(picture.getImageInfo());
            resultImageInfo.setSize(mResultSize);
            ImageBuffer resultImageBuffer = ImageBuffer.wrap(resultBuffer, resultImageInfo);
            resultImageBuffer.getImageInfo().setCaptureResult(mRepresentingCaptureResult);

            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }

            // The extra image goes into the bundle only when a low-EV frame was chosen, and the
            // index is cleared for the next burst.
            if (mLowestEvNum != 0) {
                mLowestEvNum = 0;
                bundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }

            CLog.i(ARC_HIGHRES_V1_TAG, "processPicture X");
            return resultImageBuffer;
        } else {
            CLog.i(ARC_HIGHRES_V1_TAG, "processPicture X");
            return null;
        }
    }

    /**
     * Convert face coordinate system(active array base -> image base).
     */
    public void setFaceInfo(Size pictureSize, Rect activeArraySize) {
        CLog.i(ARC_HIGHRES_V1_TAG, "setFaceInfo");
        Rect[] faceInfo = null;

        // Faces come from the first frame's result; with no faces, nothing is sent to native.
        Face[] faces = mRepresentingCaptureResult.get(CaptureResult.STATISTICS_FACES);

        boolean needFlipped = false;
        // Only horizontal flip counts, and it is checked only when more than one flip mode is
        // available.
        if (mAvailableFlipMode) {
            needFlipped = Objects.equals(SemCaptureResult.get(mRepresentingCaptureResult,
                    SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        }
        if (faces != null) {
            faceInfo = new Rect[faces.length];
            CLog.i(ARC_HIGHRES_V1_TAG, "setFaceInfo: face num=" + faces.length);

            for (int i = 0, length = faceInfo.length; i < length; i++) {
                faceInfo[i] = faces[i].getBounds();
                // Flipping is done in active-array coordinates, before the move into image
                // coordinates, so it uses the active array size.
                if (needFlipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceInfo[i],
                            new Size(activeArraySize.width(), activeArraySize.height()));
                }
                // Maps using the first frame's crop region and the size passed in.
                CalculationUtils.convertRectActiveArrayBaseToImageBase(
                        faceInfo[i], pictureSize, activeArraySize
                        , mRepresentingCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
            }

            // The cast passes the array as one argument instead of as the varargs array itself.
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, (Object) faceInfo);
        }
    }

    @Override
    protected void onInitialized(Map<Command<?>, Object[]> initParams) {
        // Both native callbacks are registered before INIT is sent and before the base class
        // finishes initializing.
        setNativeCallback(mArcHighResProgressNativeCallback);
        setNativeCallback(mArcHighResDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }

    private final NativeNode.NativeCallback<Integer, Void, Void> mArcHighResProgressNativeCallback
            = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer progress, Void b, Void c) {
            mNodeCallback.onProgress(mLastBundle, progress);
        }
    };

    private final NativeNode.NativeCallback<byte[], Void, Void> mArcHighResDebugInfoNativeCallback
            = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void b, Void c) {
            if (debugInfo != null) {
                CLog.i(ARC_HIGHRES_V1_TAG, "HighResDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);

                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(ARC_HIGHRES_V1_TAG, "HighResDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };
}
