/*
 * Collects a multi-frame HDR burst one picture at a time and hands each frame to a native node
 * through numbered commands; once the input count reaches its maximum, it asks the native side for
 * the merged image. On the first frame only, it keeps that frame's capture result as the
 * representative metadata, builds the extra capture info, sends the prepare command and passes the
 * face rectangles. Every frame then sends ISO, orientation and EV, runs a subclass hook and sends
 * its buffer. Native callbacks report progress against the last bundle and supply debug info,
 * which is attached to the merged result. Subclasses supply the native init command, which runs on
 * initialization and on reconfigure.
 */
package com.samsung.android.camera.core2.node.sshdr.arcsoft;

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
import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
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

public abstract class ArcSsHdrNodeBase extends SsHdrNodeBase {
    /**
     * Each command pairs a numeric id with the argument classes it carries, and every nativeCall
     * below passes its arguments in the order of that class list.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class) {
    };
    /**
     * Arguments are the burst size, the result size and the per-burst extra capture info.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101, Integer.class, Size.class, ExtraCaptureInfo.class) {
            };
    /**
     * processPicture treats a returned value greater than zero as a failed frame.
     */
    protected static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102, BufferInfo.class, Rect.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FACE_INFO = new NativeNode.Command<Void>(103, Rect[].class) {
    };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO =
            new NativeNode.Command<Void>(104, int[].class, Integer.class, Integer.class) {
            };

    /**
     * Takes no arguments and returns the merged image buffer; processPicture treats null as a
     * failed merge.
     */
    protected static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_SSHDR =
            new NativeNode.Command<DirectBuffer>(105) {
            };

    /**
     * Used for both entries of the ISO array when a capture result lacks the sensor WDR
     * sensitivity.
     */
    protected static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 222;

    protected final NodeCallback mNodeCallback;
    protected CamCapability mCamCapability;
    protected int mLensFacing;
    protected Size mResultSize;
    /**
     * Set on the first frame of a burst and reused by setFaceInfo and as the merged result's
     * capture result, so later frames' metadata never reaches the output.
     */
    protected TotalCaptureResult mRepresentingCaptureResult;
    /**
     * 0 when the valid image region matches the picture size, 1 when it does not, and 2 when the
     * dynamic shot extra info asks for single bokeh, which overrides the other two.
     */
    protected int mCaptureType;
    /**
     * Filled by the debug-info native callback and attached to the result only when it is
     * non-empty.
     */
    protected byte[] mDebugInfo = null;
    protected DirectBuffer mLowEvImage;
    /**
     * Count value whose frame buffer is copied into mLowEvImage; nothing in this class sets it,
     * and it is reset to 0 after a merged result carries the copy.
     */
    protected int mLowestEvNum = 0;
    /**
     * Bundle of the most recent frame, reported with each progress event.
     */
    protected ExtraBundle mLastBundle;
    /**
     * True only when the capability lists more than one scaler flip mode, which is what lets
     * setFaceInfo check the flip mode.
     */
    private boolean mAvailableFlipMode;

    /**
     * Native event 1 forwards its integer argument as a progress percent, paired with the bundle
     * of the latest frame.
     */
    private final NativeNode.NativeCallback mArcSsHdrProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Integer arg1, Void arg2, Void arg3) {
                    mNodeCallback.onProgress(mLastBundle, arg1);
                }
            };

    /**
     * Native event 2 delivers debug info; a null array clears any previous value so a stale block
     * is not attached to the next result.
     */
    private final NativeNode.NativeCallback mArcLSsHdrDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(byte[] arg1, Void arg2, Void arg3) {
                    if (arg1 != null) {
                        CLog.i(getNodeTag(), "SsHdrDebugInfoNativeCallback: debugInfo size=" + arg1.length);
                        // The bytes go into a new array, so mDebugInfo does not share the array
                        // handed in by the callback.
                        mDebugInfo = new byte[arg1.length];
                        System.arraycopy(arg1, 0, mDebugInfo, 0, arg1.length);
                    } else {
                        CLog.i(getNodeTag(), "SsHdrDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    /**
     * Passes true to the base class to use a native node; the capability is read from the init
     * param, and the callback is kept for progress and error reports.
     */
    public ArcSsHdrNodeBase(int nodeId, CLog.Tag nodeTag, SsHdrInitParam sshdrInitParam, NodeCallback callback) {
        super(nodeId, nodeTag, true);

        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");

        mAvailableFlipMode =
                sshdrInitParam.camCapability.getSamsungScalerFlipAvailableModes()
                        .length > 1;
        mCamCapability = sshdrInitParam.camCapability;
        mLensFacing = sshdrInitParam.camCapability.getLensFacing();
        mNodeCallback = callback;
    }

    /**
     * Refreshes the same capability-derived fields as the constructor, then reissues the
     * subclass's native init command so the native side matches the new capability.
     */
    @Override
    public void reconfigure(SsHdrInitParam sshdrInitParam) {
        CLog.i(getNodeTag(), "reconfigure - %s", sshdrInitParam);

        mAvailableFlipMode = sshdrInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = sshdrInitParam.camCapability;
        mLensFacing = sshdrInitParam.camCapability.getLensFacing();

        nativeCallCommandInit();
    }

    /**
     * Must run before the face info and input data of a burst; processPicture calls it once, on
     * the first frame.
     */
    protected void prepareCapture(int maxCount, Size pictureSize, ExtraCaptureInfo ssHdrExtraInfo) {
        CLog.i(getNodeTag(), "prepareCapture");
        nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE, maxCount, pictureSize, ssHdrExtraInfo);
    }

    /**
     * Returns null for intermediate frames and on any failure; failures also call onError with the
     * frame's bundle. Only the frame that reaches the maximum input count returns the merged
     * image.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle bundle) {
        Integer ret;
        boolean useValidImageRegion;
        try {
            ImageInfo pictureImageInfo = picture.getImageInfo();
            TotalCaptureResult captureResult = pictureImageInfo.getCaptureResult();

            Rect validImgRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
            useValidImageRegion = false;
            ImageInfo.StrideInfo inputStrideInfo;

            // Example: a 4000x3000 picture whose region is invalid or exactly 4000x3000 keeps the
            // picture's stride; a 3000x3000 region builds the stride from the region size and sets
            // useValidImageRegion.
            if (ImageUtils.isInvalidRect(validImgRegion)) {
                CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. " +
                        "so, it made by input picture size.");
                validImgRegion = new Rect(0, 0, pictureImageInfo.getSize().getWidth(),
                        pictureImageInfo.getSize().getHeight());
                inputStrideInfo = pictureImageInfo.getStrideInfo();
            } else {
                if ((pictureImageInfo.getSize().getWidth() == validImgRegion.width()) &&
                        (pictureImageInfo.getSize().getHeight() == validImgRegion.height())) {
                    inputStrideInfo = pictureImageInfo.getStrideInfo();
                } else {
                    useValidImageRegion = true;
                    inputStrideInfo = new ImageInfo.StrideInfo(new Size(validImgRegion.width(), validImgRegion.height()));
                }
            }

            // The buffer always carries the full picture size, while the stride may come from the
            // valid region.
            BufferInfo inputBuffer = new BufferInfo(picture, pictureImageInfo.getSize(), inputStrideInfo);

            CLog.i(getNodeTag(),
                    "processPicture E : Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s, useValidImageRegion=%b",
                    getCurrentCount(), getMaxInputCount(), pictureImageInfo.getSize(), validImgRegion, useValidImageRegion);

            if (getCurrentCount() == 1) {
                CLog.i(getNodeTag(), "processPicture: 1st capture");

                mRepresentingCaptureResult = captureResult;
                // The capability is replaced by the one in the bundle, so later calls in this
                // burst use it rather than the one from construction or reconfigure.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo ssHdrExtraInfo = new ExtraCaptureInfo();

                String runningPhysicalId = SemCaptureResult.get(
                        mRepresentingCaptureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s", runningPhysicalId);
                // The running physical camera id wins over the logical id, and the sensor name
                // falls back to "UNKNOWN".
                ssHdrExtraInfo.cameraId = Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());
                ssHdrExtraInfo.sensorName =
                        Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(ssHdrExtraInfo.cameraId))
                                .orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: cameraId=%s, sensorName=%s", ssHdrExtraInfo.cameraId, ssHdrExtraInfo.sensorName);

                // Only the second element of the scene detection info is kept, and only when the
                // array has at least two entries; otherwise the field keeps its default.
                Optional.ofNullable(SemCaptureResult
                                .get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(sceneInfo -> sceneInfo.length > 1)
                        .ifPresent(sceneInfo -> ssHdrExtraInfo.sceneDetectionInfo = sceneInfo[1]);

                int dsExtraInfo = Optional.ofNullable(SemCaptureResult
                                .get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                        .orElse(0);
                CLog.i(getNodeTag(), "processPicture: dsExtraInfo=0x%X", dsExtraInfo);

                if ((validImgRegion.width() == pictureImageInfo.getSize().getWidth()) &&
                        (validImgRegion.height() == pictureImageInfo.getSize().getHeight())) {
                    mCaptureType = 0;
                } else {
                    mCaptureType = 1;
                }
                // Single bokeh shrinks the result to the valid region, for example 3000x3000 from
                // a 4000x3000 picture, and forces capture type 2.
                if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    mResultSize = new Size(validImgRegion.width(), validImgRegion.height());
                    mCaptureType = 2;
                } else {
                    mResultSize = pictureImageInfo.getSize();
                }
                ssHdrExtraInfo.captureType = mCaptureType;

                ImageInfo.StrideInfo strideInfo = pictureImageInfo.getStrideInfo();
                // Region-sized strides go to the native side only when the result was cropped to a
                // region that differs from the picture; otherwise the picture's own stride is
                // sent.
                if (mCaptureType == 2 && useValidImageRegion) {
                    ssHdrExtraInfo.rowStride = validImgRegion.width();
                    ssHdrExtraInfo.heightSlice = validImgRegion.height();
                } else {
                    ssHdrExtraInfo.rowStride = strideInfo.getRowStride();
                    ssHdrExtraInfo.heightSlice = strideInfo.getHeightSlice();
                }
                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d",
                        ssHdrExtraInfo.rowStride, ssHdrExtraInfo.heightSlice);
                CLog.v(getNodeTag(), "processPicture: " + ssHdrExtraInfo);

                prepareCapture(getMaxInputCount(), mResultSize, ssHdrExtraInfo);

                // The stream type is looked up only on sensors with crop support; otherwise null
                // is passed when asking for the active array size.
                Integer streamType = null;
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    streamType = SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                }

                setFaceInfo(new Size(validImgRegion.width(), validImgRegion.height()),
                        mCamCapability.getSensorInfoActiveArraySize(streamType));
            }

            // Unlike the first-frame setup, this extra info is sent for every frame, each with its
            // own capture result.
            int[] iso = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                    .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY});
            Integer orientation = SemCaptureResult.get(captureResult, CaptureResult.JPEG_ORIENTATION);
            Integer ev = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV);
            nativeCall(NATIVE_COMMAND_SET_EXTRA_CAPTURE_INFO, iso, orientation, ev);

            // Subclass hook that runs between the extra info and the input data of each frame.
            nativeCallSpecificCommand();

            // Stored before the input data is sent, so progress from here on is reported against
            // this frame's bundle.
            mLastBundle = bundle;
            ret = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA, inputBuffer, validImgRegion);
            if (ret > 0) {
                CLog.e(getNodeTag(), "processPicture fail - picture buffer fail");
                mNodeCallback.onError(bundle);
                return null;
            }
        } catch (InvalidOperationException ex) {
            CLog.e(getNodeTag(), "processPicture fail - " + ex);
            mNodeCallback.onError(bundle);
            return null;
        }

        // The whole picture is rewound and copied into a new direct buffer of the same capacity,
        // so the copy does not depend on the input buffer's later state.
        if (getCurrentCount() == mLowestEvNum) {
            mLowEvImage = DirectBuffer.allocate(picture.capacity());
            picture.rewind();
            picture.get(mLowEvImage);
        }

        if (isMaxInputCount()) {
            DirectBuffer resultBuffer = nativeCall(NATIVE_COMMAND_MAKE_SSHDR);
            if (resultBuffer == null) {
                CLog.e(getNodeTag(), "processPicture fail - make hdr fail");
                mNodeCallback.onError(bundle);
                return null;
            }

            // The result copies the last frame's image info but takes the result size, and
            // region-cropped single-bokeh output gets a stride that matches that size.
            ImageInfo resultImageInfo = new ImageInfo(picture.getImageInfo());
            resultImageInfo.setSize(mResultSize);
            if (mCaptureType == 2 && useValidImageRegion) {
                resultImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mResultSize));
            }
            // The capture type chosen on the first frame is written into the final frame's bundle.
            bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
            CLog.i(getNodeTag(), "processPicture : CaptureType %d, ResultSize %s, StrideInfo %s", mCaptureType,
                    mResultSize.toString(), resultImageInfo.getStrideInfo().toString());

            ImageBuffer resultImageBuffer = ImageBuffer.wrap(resultBuffer, resultImageInfo);
            resultImageBuffer.getImageInfo().setCaptureResult(mRepresentingCaptureResult);
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                resultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }

            // The low-EV copy goes into the bundle only when a non-zero frame number was set, and
            // resetting to 0 stops the next burst from attaching it again.
            if (mLowestEvNum != 0) {
                mLowestEvNum = 0;
                bundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
            }

            CLog.i(getNodeTag(), "processPicture X");

            return resultImageBuffer;
        }

        CLog.i(getNodeTag(), "processPicture X");

        // Intermediate frames return null without calling onError.
        return null;
    }

    /**
     * Reads faces from the representative capture result, so it needs the first frame to have set
     * it. Each face box is mirrored inside the active array when flip mode 1 is reported, then
     * mapped into picture coordinates using the crop region. No command is sent when the result
     * has no face list.
     */
    public void setFaceInfo(Size pictureSize, Rect activeArraySize) {
        CLog.i(getNodeTag(), "setFaceInfo");

        Face[] faces = mRepresentingCaptureResult.get(CaptureResult.STATISTICS_FACES);

        boolean needFlipped = false;
        if (mAvailableFlipMode) {
            needFlipped = Objects.equals(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult
                    .SCALER_FLIP_MODE), Integer.valueOf(1));
        }

        if (faces != null) {
            Rect[] faceInfo = new Rect[faces.length];
            CLog.i(getNodeTag(), "setFaceInfo: face num=" + faces.length);
            for (int i = 0, len = faceInfo.length; i < len; i++) {
                faceInfo[i] = faces[i].getBounds();
                if (needFlipped) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(faceInfo[i],
                            new Size(activeArraySize.width(), activeArraySize.height()));
                }
                CalculationUtils.convertRectActiveArrayBaseToImageBase(faceInfo[i], pictureSize, activeArraySize,
                        mRepresentingCaptureResult.get(CaptureResult.SCALER_CROP_REGION));
            }
            nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faceInfo);
        }
    }

    /**
     * Both native callbacks are registered before the init command, so events raised during init
     * reach them; the base class initialization runs last.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcSsHdrProgressNativeCallback);
        setNativeCallback(mArcLSsHdrDebugInfoNativeCallback);
        nativeCallCommandInit();
        super.onInitialized(initParams);
    }

    /**
     * Subclasses override this to send extra per-frame commands; the default sends nothing.
     */
    protected void nativeCallSpecificCommand() {
    }

    /**
     * Sends the implementation's native init command; it runs both from onInitialized and from
     * reconfigure.
     */
    protected abstract void nativeCallCommandInit();
}
