/*
 * Collects a fixed number of frames, hands each one to a native node, and asks native code to
 * merge them into one image when the last frame arrives. On the first frame it keeps that frame's
 * capture result and works out the result size and capture type from the valid image region and
 * dynamic-shot flags. It then prepares the native capture and sends the face rectangles. Every
 * frame then sends per-frame metadata, the subclass hook and the pixel buffer, and one frame may
 * be copied as the low-EV image. Progress, errors and debug info reach the caller through
 * NodeCallback and two native callbacks that are registered in onInitialized.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft;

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
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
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

public abstract class ArcLlHdrNodeBase extends LlHdrNodeBase {
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;

    /**
     * Each command pairs an id with its argument types, and the generic type is what nativeCall
     * returns: PREPARE_CAPTURE and SET_INPUT_DATA yield Integer, and MAKE_LLHDR yields the merged
     * buffer.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {
    };

    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE = new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
    };

    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA = new NativeNode.Command<Integer>(102, BufferInfo.class, Rect.class) {
    };

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class) {
    };

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO = new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {
    };

    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_LLHDR = new NativeNode.Command<DirectBuffer>(105) {
    };

    protected final NodeCallback mNodeCallback;
    /**
     * LlHdrProgressNativeCallback
     */
    private final NativeNode.NativeCallback mArcLlHdrProgressNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Integer eventType, Void arg1, Void arg2) {
            mNodeCallback.onProgress(mLastBundle, eventType);
        }
    };
    protected byte[] mDebugInfo = null;
    /**
     * LlHdrDebugInfoNativeCallback
     */
    private final NativeNode.NativeCallback mArcLlHdrDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg1, Void arg2) {
            if (debugInfo != null) {
                CLog.i(getNodeTag(), "LlHdrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(getNodeTag(), "LlHdrDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };
    protected TotalCaptureResult mRepresentingCaptureResult;
    protected CamCapability mCamCapability;
    protected int mCaptureType;
    protected Size mResultSize;
    protected ExtraBundle mLastBundle;
    protected int mLensFacing;
    /**
     * 1-based number of the frame copied into mLowEvImage; it stays 0 when the star-effect flag is
     * off and is reset to 0 after a result is produced.
     */
    protected int mLowestEvNum = 0;
    protected DirectBuffer mLowEvImage;
    /**
     * True when the capability lists more than one scaler flip mode; only then does setFaceInfo
     * check the per-frame flip mode.
     */
    private boolean mAvailableFlipMode;

    /**
     * Only the tag and callback are null-checked; the capability fields read here are refreshed by
     * reconfigure and again on each first frame.
     */
    public ArcLlHdrNodeBase(int id, CLog.Tag tag, LlHdrInitParam llhdrInitParam, NodeCallback callback) {
        super(id, tag, true);
        ConditionChecker.checkNotNull(tag, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");
        mAvailableFlipMode = llhdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = llhdrInitParam.camCapability;
        mLensFacing = llhdrInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(LlHdrInitParam llhdrInitParam) {
        CLog.i(getNodeTag(), "reconfigure - %s", llhdrInitParam);
        mAvailableFlipMode = llhdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = llhdrInitParam.camCapability;
        mLensFacing = llhdrInitParam.camCapability.getLensFacing();
        nativeCallCommandInit();
    }

    /**
     * Tells native code the frame count, output size and first-frame extra info; it is called once
     * per capture, from the first frame.
     */
    protected void prepareCapture(int count, Size resultSize, ExtraCaptureInfo extraCaptureInfo) {
        CLog.i(getNodeTag(), "prepareCapture");
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, count, resultSize, extraCaptureInfo);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        boolean useValidImageRegion;
        try {
            ImageInfo imageInfo = picture.getImageInfo();
            TotalCaptureResult totalCaptureResult = imageInfo.getCaptureResult();

            Rect unmodifiableValidImageRegion = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            ImageInfo.StrideInfo strideInfo;
            // An invalid region is replaced by the full picture rectangle: a 4000x3000 picture
            // gives Rect(0,0,4000,3000) and keeps the picture's own stride.
            if (ImageUtils.isInvalidRect(unmodifiableValidImageRegion)) {
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                unmodifiableValidImageRegion = new Rect(0, 0, imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
                useValidImageRegion = false;
                strideInfo = imageInfo.getStrideInfo();
            } else if (imageInfo.getSize().getWidth() != unmodifiableValidImageRegion.width()
                    || imageInfo.getSize().getHeight() != unmodifiableValidImageRegion.height()) {
                useValidImageRegion = true;
                strideInfo = new ImageInfo.StrideInfo(new Size(unmodifiableValidImageRegion.width(), unmodifiableValidImageRegion.height()));
            } else {
                useValidImageRegion = false;
                strideInfo = imageInfo.getStrideInfo();
            }

            BufferInfo bufferInfo = new BufferInfo(picture, imageInfo.getSize(), strideInfo);
            CLog.i(getNodeTag(), "processPicture E : Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s, useValidImageRegion=%b",
                    getCurrentCount(), getMaxInputCount(), imageInfo.getSize(), unmodifiableValidImageRegion, useValidImageRegion);

            // First-frame setup; the values stored here are reused by the later frames of the same
            // capture.
            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");
                mRepresentingCaptureResult = totalCaptureResult;
                // refresh CamCapability from the bundle
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);

                ExtraCaptureInfo extraCaptureInfo = new ExtraCaptureInfo();

                String runningPhysicalId = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", runningPhysicalId);
                // Falls back to the capability's camera id when no running physical id is
                // reported, and to "UNKNOWN" when no sensor name exists for that id.
                extraCaptureInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                extraCaptureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(extraCaptureInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s", extraCaptureInfo.cameraId, extraCaptureInfo.sensorName);

                // Uses only element 1 of the scene detection info, and only when the array has
                // more than one entry.
                Optional.ofNullable(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(arg -> arg.length > 1)
                        .ifPresent(arg -> extraCaptureInfo.sceneDetectionInfo = arg[1]);
                // Missing dynamic-shot extra info is treated as 0.
                int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);
                mLowestEvNum = 0;
                // find lowest Ev Number to keep the low ev input image.
                if (PublicMetadata.getDsExtraInfoNeedStarEffect(dsExtraInfo)) {
                    // Finds the index of the smallest EV, keeping the first one on ties because
                    // only a strictly smaller value moves it, then adds 1 to match the 1-based
                    // frame count. For example {0, -2, 2} gives index 1, so frame 2 is kept; an
                    // empty list gives 1.
                    float[] evValueList = mCamCapability.getSamsungControlLlHdrEvCompensationList();
                    for (int position = 0, size = evValueList.length; position < size; position++) {
                        if (evValueList[position] < evValueList[mLowestEvNum]) {
                            mLowestEvNum = position;
                        }
                    }
                    mLowestEvNum += 1;
                }

                // Capture type is 0 when the region covers the whole picture and 1 when it is
                // smaller; the single-bokeh flag below overrides both with 2.
                if (unmodifiableValidImageRegion.width() == imageInfo.getSize().getWidth()
                        && unmodifiableValidImageRegion.height() == imageInfo.getSize().getHeight()) {
                    mCaptureType = 0;
                } else {
                    mCaptureType = 1;
                }

                // single bokeh works with the valid image region size
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(unmodifiableValidImageRegion.width(), unmodifiableValidImageRegion.height());
                    mCaptureType = 2;
                } else {
                    mResultSize = imageInfo.getSize();
                }
                extraCaptureInfo.captureType = mCaptureType;
                ImageInfo.StrideInfo xStride = imageInfo.getStrideInfo();
                // Only type 2 with a cropped region sends the region's width and height as the
                // stride; every other case sends the picture's real stride.
                if (mCaptureType == 2 && useValidImageRegion) {
                    extraCaptureInfo.rowStride = unmodifiableValidImageRegion.width();
                    extraCaptureInfo.heightSlice = unmodifiableValidImageRegion.height();
                } else {
                    extraCaptureInfo.rowStride = xStride.getRowStride();
                    extraCaptureInfo.heightSlice = xStride.getHeightSlice();
                }

                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d", extraCaptureInfo.rowStride, extraCaptureInfo.heightSlice);
                CLog.v(getNodeTag(), "processPicture: " + extraCaptureInfo);

                // Sent before the face info and before the first frame's input data.
                prepareCapture(getMaxInputCount(), mResultSize, extraCaptureInfo);
                Integer sensorStreamType = null;
                // The stream type is read only when sensor crop is available; otherwise null is
                // passed when asking for the active array size.
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    sensorStreamType = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                // Face boxes are mapped into the valid region's size, not the full picture size.
                setFaceInfo(new Size(unmodifiableValidImageRegion.width(), unmodifiableValidImageRegion.height())
                        , mCamCapability.getSensorInfoActiveArraySize(sensorStreamType));
            }

            // Per-frame metadata: a missing WDR sensitivity falls back to two
            // DEFAULT_SENSOR_WDR_SENSITIVITY values, while orientation and capture EV may be
            // passed as null.
            int[] sensor_wdr_sensitivity = Optional.ofNullable(SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer orientation = SemCaptureResult.get(totalCaptureResult, CaptureResult.JPEG_ORIENTATION);
            Integer sensor_capture_ev = SemCaptureResult.get(totalCaptureResult, SemCaptureResult.SENSOR_CAPTURE_EV);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, sensor_wdr_sensitivity, orientation, sensor_capture_ev);

            // Subclass hook that runs on every frame, after the extra info and before the pixel
            // data.
            nativeCallSpecificCommand();

            // Updated before the input data is sent, so progress callbacks from then on carry this
            // frame's bundle.
            mLastBundle = bundle;

            int ret = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, bufferInfo, unmodifiableValidImageRegion);
            // A positive native return counts as a buffer failure; zero or a negative value
            // continues.
            if (ret > 0) {
                CLog.e(getNodeTag(), "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPicture fail - " + e);
            mNodeCallback.onError(bundle);
            return null;
        }

        //save Ev image to get Low ev image
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(picture.capacity());
            picture.rewind();
            picture.get(mLowEvImage);
        }

        // On the last frame native code merges all inputs, and a null result is reported as an
        // error.
        if (isMaxInputCount()) {
            DirectBuffer nativeRet = nativeCall(NATIVE_COMMAND_MAKE_LLHDR);
            if (nativeRet == null) {
                CLog.e(getNodeTag(), "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }
            // The result keeps this frame's image info except for its size, and its stride only in
            // the cropped type-2 case; its capture result is replaced with the first frame's.
            ImageInfo resultImageInfo = new ImageInfo(picture.getImageInfo());
            resultImageInfo.setSize(mResultSize);

            if (mCaptureType == 2 && useValidImageRegion) {
                resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }

            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(getNodeTag(), "processPicture : CaptureType %d, ResultSize %s, StrideInfo %s",
                    mCaptureType, mResultSize.toString(), resultImageInfo.getStrideInfo().toString());

            ImageBuffer resultImage = ImageBuffer.wrap(nativeRet, resultImageInfo);
            resultImage.getImageInfo().setCaptureResult(mRepresentingCaptureResult);
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImage.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
            // Hands the saved low-EV copy to the caller through the bundle and resets the frame
            // number for the next capture.
            if (mLowestEvNum != 0) {
                mLowestEvNum = 0;
                bundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }
            CLog.i(getNodeTag(), "processPicture X");
            return resultImage;
        }
        CLog.i(getNodeTag(), "processPicture X");
        return null;
    }

    /**
     * Reads faces from the first frame's capture result, so it must run only after
     * mRepresentingCaptureResult is set. Each box is mirrored within the active array when flip
     * mode 1 is reported, then mapped from active-array coordinates to imageSize using the crop
     * region. A null face list sends nothing.
     */
    public void setFaceInfo(Size imageSize, Rect activeArraySize) {
        CLog.i(getNodeTag(), "setFaceInfo");
        final Face[] faces = mRepresentingCaptureResult.get(CaptureResult.STATISTICS_FACES);

        boolean needUpsideDown = false;

        if (mAvailableFlipMode) {
            final Integer sensorFlipMode = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.SCALER_FLIP_MODE);

            if (Objects.equals(sensorFlipMode, Integer.valueOf(1))) {
                needUpsideDown = true;
            }
        }

        if (faces != null) {
            Rect[] info = new Rect[faces.length];
            CLog.i(getNodeTag(), "setFaceInfo: face num=" + faces.length);
            for (int index = 0, faceNum = info.length; index < faceNum; index++) {
                info[index] = faces[index].getBounds();
                if (needUpsideDown) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(info[index], new Size(activeArraySize.width(), activeArraySize.height())); // flip
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(info[index],
                        imageSize, activeArraySize, mRepresentingCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
            }
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, info);
        }
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> cachedNativeArgs) {
        setNativeCallback(mArcLlHdrProgressNativeCallback);
        setNativeCallback(mArcLlHdrDebugInfoNativeCallback);
        nativeCallCommandInit();
        super.onInitialized(cachedNativeArgs);
    }

    /**
     * Subclass-supplied init command, called from onInitialized and from reconfigure.
     */
    abstract protected void nativeCallCommandInit();

    protected void nativeCallSpecificCommand() {
        // empty implements. override to use specific native command.
    }
}
