/*
 * Merges a burst of camera frames into one HDR image through a native engine that is driven by
 * numbered commands. The constructor and reconfigure read the lens facing and flip support from
 * the capability. onInitialized registers two native callbacks, one for progress and one for debug
 * data, and then sends the init command. On the first frame, processPicture keeps that frame's
 * capture result as the representative one, prepares the native capture and sends face rectangles.
 * On every frame it runs the subclass hook and pushes the buffer. Once the input count reaches its
 * maximum, the make-HDR result is wrapped with the first frame's metadata and any debug bytes.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft;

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
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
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

public abstract class ArcMfHdrNodeBase extends MfHdrNodeBase {
    /**
     * Each command pairs a native id with the classes of its arguments and is sent through
     * nativeCall. The generic type is what nativeCall returns: Void here, an Integer status for
     * prepare and set-input, and a DirectBuffer for make-HDR.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {
    };

    /**
     * Sent once per burst, on the first frame, with the maximum input count, the output size and
     * the extra capture info.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101,
            Integer.class, Size.class, ExtraCaptureInfo.class) {
    };

    /**
     * processPicture treats a positive return as a failed buffer and any other value as success.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102,
            BufferInfo.class, Rect.class) {
    };

    /**
     * Carries face rectangles already mapped to image coordinates, together with the JPEG
     * orientation.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103,
            Rect[].class, Integer.class) {
    };
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_HDR = new NativeNode.Command<DirectBuffer>(104) {
    };

    /**
     * Gets progress events, and gets onError on every failure path just before processPicture
     * returns null.
     */
    protected final MfHdrNodeBase.NodeCallback mNodeCallback;

    protected int mLensFacing;
    protected boolean mAvailableFlipMode;
    protected CamCapability mCamCapability;
    protected int mCaptureType;
    /**
     * Set from the first frame of a burst and read by setFaceInfo. It is also attached to the
     * merged output in place of the last frame's result.
     */
    protected TotalCaptureResult mRepresentingCaptureResult;
    /**
     * Replaced on every processPicture call, so progress events report the bundle of the most
     * recently pushed frame.
     */
    protected ExtraBundle mLastBundle;
    protected Size mResultSize;
    /**
     * Filled by the debug callback and attached to the output only when it is non-null and
     * non-empty.
     */
    protected byte[] mDebugInfo = null;

    private final NativeNode.NativeCallback mArcMfHdrProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer extraInfo, Void arg1, Void arg2) {
            // Native event id 1: the integer payload is forwarded as progress, paired with the
            // latest frame's bundle.
            mNodeCallback.onProgress(mLastBundle, extraInfo);
        }
    };

    private final NativeNode.NativeCallback mArcMfHdrDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg1, Void arg2) {
            if (debugInfo != null) {
                CLog.i(getNodeTag(), "MfHdrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                // Copies into a new array so the stored debug info does not share the array passed
                // in by the native layer.
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(getNodeTag(), "MfHdrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };

    public ArcMfHdrNodeBase(int nodeId, CLog.Tag nodeTag, MfHdrNodeBase.MfHdrInitParam mfHdrInitParam, MfHdrNodeBase.NodeCallback callback) {
        super(nodeId, nodeTag, true);
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(mfHdrInitParam, "mfHdrInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        // Flip counts as available only when more than one flip mode is listed, so a single-entry
        // list gives false.
        mAvailableFlipMode = mfHdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = mfHdrInitParam.camCapability;
        mLensFacing = mfHdrInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(MfHdrNodeBase.MfHdrInitParam mfHdrInitParam) {
        CLog.i(getNodeTag(), "reconfigure - %s", mfHdrInitParam);
        mAvailableFlipMode = mfHdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = mfHdrInitParam.camCapability;
        mLensFacing = mfHdrInitParam.camCapability.getLensFacing();
        // Repeats the constructor's capability reads and then re-sends init, so the native side
        // receives the current lens facing.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    public void setFaceInfo(Size pictureSize, Rect activeArraySize, Integer orientation) {
        CLog.i(getNodeTag(), "setFaceInfo");
        // Requires mRepresentingCaptureResult to be set, which processPicture does on the first
        // frame before calling this method; if it were still null, this line would throw a
        // NullPointerException.
        final Face[] faces = mRepresentingCaptureResult.get(CaptureResult.STATISTICS_FACES);
        // Mirroring is needed only when the frame was captured with horizontal flip and the
        // capability supports flipping at all.
        final boolean needFlipped = mAvailableFlipMode && Objects.equals(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.SCALER_FLIP_MODE), SemCameraMetadata.SCALER_FLIP_MODE_HORIZONTAL);
        if (faces != null) {
            Rect[] faceInfo = new Rect[faces.length];
            CLog.i(getNodeTag(), "setFaceInfo: face num=" + faces.length);
            for (int i = 0, length = faceInfo.length; i < length; i++) {
                // Bounds start in active-array coordinates. The horizontal flip mirrors them
                // across the active-array width first, and only then are they mapped into picture
                // coordinates using the crop region; reversing this order would mirror across the
                // wrong width.
                faceInfo[i] = faces[i].getBounds();
                if (needFlipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceInfo[i],
                            new Size(activeArraySize.width(), activeArraySize.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(faceInfo[i], pictureSize, activeArraySize,
                        mRepresentingCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
            }
            // When the result has no face statistics, nothing is sent. An empty face array is
            // still sent, with zero rectangles.
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceInfo, orientation);
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Both callbacks are registered before init is sent, and superclass initialization runs
        // last.
        setNativeCallback(mArcMfHdrProgressNativeCallback);
        setNativeCallback(mArcMfHdrDebugInfoNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
        super.onInitialized(initParams);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        boolean useValidImageRegion = false;
        try {
            ImageInfo pictureImageInfo = picture.getImageInfo();
            TotalCaptureResult captureResult = pictureImageInfo.getCaptureResult();
            Rect validImgRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            ImageInfo.StrideInfo inputStrideInfo;
            // Three cases. An invalid region falls back to the full picture and its stride. A
            // region sized differently, for example 3000x3000 inside a 4000x3000 picture, sets
            // useValidImageRegion and builds the stride from the region size. A region equal to
            // the picture keeps the picture's stride.
            if (ImageUtils.isInvalidRect(validImgRegion)) {
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                validImgRegion = new Rect(0, 0,
                        pictureImageInfo.getSize().getWidth(),
                        pictureImageInfo.getSize().getHeight());
                inputStrideInfo = pictureImageInfo.getStrideInfo();
            } else if (pictureImageInfo.getSize().getWidth() != validImgRegion.width() ||
                    pictureImageInfo.getSize().getHeight() != validImgRegion.height()) {
                useValidImageRegion = true;
                inputStrideInfo = new ImageInfo.StrideInfo(new Size(validImgRegion.width(), validImgRegion.height()));
            } else {
                inputStrideInfo = pictureImageInfo.getStrideInfo();
            }
            // The buffer keeps the full picture size; the valid region is passed separately with
            // set-input.
            BufferInfo inputBuffer = new BufferInfo(picture, pictureImageInfo.getSize(), inputStrideInfo);

            CLog.i(getNodeTag(), "processPicture E : Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s, inputStrideInfo=%s, useValidImageRegion=%b", getCurrentCount(),
                    getMaxInputCount(), pictureImageInfo.getSize(), validImgRegion, inputStrideInfo, useValidImageRegion);

            // A current count of 1 marks the first frame of a burst, which is where all per-burst
            // setup happens.
            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                mRepresentingCaptureResult = captureResult;
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);

                final ExtraCaptureInfo mfHdrExtraInfo = new ExtraCaptureInfo();
                final String runningPhysicalId = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", runningPhysicalId);
                // Prefers the physical camera id reported in the result and falls back to the
                // capability's camera id when it is absent.
                mfHdrExtraInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                mfHdrExtraInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(mfHdrExtraInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s", mfHdrExtraInfo.cameraId, mfHdrExtraInfo.sensorName);
                // Only the second element of the scene detection array is used, and only when the
                // array has more than one entry.
                Optional.ofNullable(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO)).filter(sceneInfo -> sceneInfo.length > 1).ifPresent(sceneInfo -> mfHdrExtraInfo.sceneDetectionInfo = sceneInfo[1]);

                // capture type: 0 = valid region matches picture size, 1 = valid region differs, 2 = single bokeh
                if (validImgRegion.width() == pictureImageInfo.getSize().getWidth() &&
                        validImgRegion.height() == pictureImageInfo.getSize().getHeight()) {
                    mCaptureType = 0;
                } else {
                    mCaptureType = 1;
                }

                final int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);
                // Single bokeh overrides the capture type to 2 and shrinks the output to the valid
                // region. For example, a 4000x3000 picture with a 3000x3000 region gives a
                // 3000x3000 result of type 2; otherwise the output keeps the picture size.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImgRegion.width(), validImgRegion.height());
                    mCaptureType = 2;
                } else {
                    mResultSize = picture.getImageInfo().getSize();
                }

                mfHdrExtraInfo.captureType = mCaptureType;

                ImageInfo.StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
                // For bokeh with a differing region, the native engine is told the region's
                // dimensions as row stride and height slice, matching the input stride built
                // above.
                if ((mCaptureType == 2) && (useValidImageRegion)) {
                    mfHdrExtraInfo.rowStride = validImgRegion.width();
                    mfHdrExtraInfo.heightSlice = validImgRegion.height();
                } else {
                    mfHdrExtraInfo.rowStride = strideInfo.getRowStride();
                    mfHdrExtraInfo.heightSlice = strideInfo.getHeightSlice();
                }
                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d", mfHdrExtraInfo.rowStride, mfHdrExtraInfo.heightSlice);

                CLog.v(getNodeTag(), "processPicture: " + mfHdrExtraInfo);
                nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, getMaxInputCount(), mResultSize, mfHdrExtraInfo);

                final Integer orientation = SemCaptureResult.get(mRepresentingCaptureResult, CaptureResult.JPEG_ORIENTATION);
                Integer streamType = null;
                // Stream type is queried only when sensor crop is supported; otherwise null is
                // passed to the active-array lookup.
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                }

                // Faces are mapped onto the valid-region size, not the full picture size.
                setFaceInfo(new Size(validImgRegion.width(), validImgRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(streamType),
                        orientation);
            }

            // Subclass hook, run for every frame before its buffer is pushed.
            nativeCallSpecificCommand(captureResult);
            // Set before set-input, so progress events raised while this frame is pushed reference
            // its bundle.
            mLastBundle = bundle;

            int mfHdrRet = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, inputBuffer, validImgRegion);
            if (mfHdrRet > 0) {
                CLog.e(getNodeTag(), "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }

        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        // Merging happens only on the last frame of the burst. Earlier frames return null as "no
        // output yet", which looks the same as failure except that onError is not called.
        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_HDR);
            if (resultBuffer == null) {
                CLog.e(getNodeTag(), "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }

            // Copies the last frame's image info and resizes it. The stride is replaced only in
            // the bokeh cropped case, mirroring what prepare-capture was told.
            ImageInfo resultImageInfo = new ImageInfo(picture.getImageInfo());
            resultImageInfo.setSize(mResultSize);
            if ((mCaptureType == 2) && (useValidImageRegion)) {
                resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(getNodeTag(), "processPicture : CaptureType %d, ResultSize %s, StrideInfo %s", mCaptureType, mResultSize.toString(), resultImageInfo.getStrideInfo().toString());
            ImageBuffer resultImageBuffer = ImageBuffer.wrap(resultBuffer, resultImageInfo);

            // The first frame's capture result replaces the last frame's, so the output carries
            // the representative metadata.
            resultImageBuffer.getImageInfo().setCaptureResult(mRepresentingCaptureResult);

            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
            CLog.i(getNodeTag(), "processPicture X");
            return resultImageBuffer;
        }
        CLog.i(getNodeTag(), "processPicture X");
        return null;
    }

    /**
     * Empty by default. Subclasses can override it to send extra per-frame native commands before
     * each input is pushed.
     */
    protected void nativeCallSpecificCommand(CaptureResult captureResult) {}
}
