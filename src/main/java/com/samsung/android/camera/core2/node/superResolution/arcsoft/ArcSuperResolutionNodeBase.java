/*
 * Feeds each frame of a multi-frame capture to a native super-resolution engine and returns the
 * merged image once the maximum input count is reached or a null buffer stops the capture.
 * processPicture builds an ExtraCaptureInfo from each frame's capture result. On the first frame
 * of a run it also sends prepare-capture, shot-mode and crop commands, then passes every frame's
 * buffer with the set-input command. mIsFirstInputFrameProcessed marks an open run and is cleared
 * on input failure, before merging, on reconfigure and on initialization. Native callbacks forward
 * progress through the NodeCallback and store debug info, which is attached to the merged image.
 */
package com.samsung.android.camera.core2.node.superResolution.arcsoft;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.Optional;

public class ArcSuperResolutionNodeBase extends SuperResolutionNodeBase {
    /**
     * Fallback values used for both array entries when the capture result lacks the WDR
     * exposure-time or WDR sensitivity key.
     */
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;
    private static final int DEFAULT_SENSOR_WDR_SENSITIVITY = 99;
    /**
     * Set on the first frame of each run: 0 when the valid image region covers the whole picture,
     * 1 otherwise; written into the bundle alongside the merged result.
     */
    protected int mCaptureType;
    /**
     * Capture result of the first frame of the current run; later frames take their brightness
     * from it, and it replaces the capture result on the merged output.
     */
    private TotalCaptureResult mRepresentingCaptureResult;
    /**
     * Private copy of the last debug info sent by native; a null event from native sets it back to
     * null.
     */
    private byte[] mDebugInfo = null;
    /**
     * Replaced from the constructor param, from each frame's bundle in processPicture, and by
     * reconfigure.
     */
    private CamCapability mCamCapability;
    private final static NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(100,
                    Integer.class) {
            };
    private final static NativeNode.Command<Integer> NATIVE_COMMAND_PREPARE_CAPTURE =
            new NativeNode.Command<Integer>(101,
                    Integer.class /* max input count */, Size.class /* input image size */,
                    ExtraCaptureInfo.class /* extra capture info */) {
            };
    /**
     * Its Integer result is checked in processPicture: any value above zero is treated as a failed
     * input.
     */
    private final static NativeNode.Command<Integer> NATIVE_COMMAND_SET_INPUT_DATA =
            new NativeNode.Command<Integer>(102,
                    DirectBuffer.class /* input data buffer */, Rect.class /* valid image region */,
                    ExtraCaptureInfo.class /* capture info */) {
            };
    /**
     * Takes no arguments and returns the merged image buffer; a null result is reported through
     * onError.
     */
    private final static NativeNode.Command<DirectBuffer> NATIVE_COMMAND_MAKE_SUPERRESOLUTION =
            new NativeNode.Command<DirectBuffer>(103) {
            };
    private final static NativeNode.Command<Integer> NATIVE_COMMAND_SET_CROPINFO =
            new NativeNode.Command<Integer>(104,
                    Rect.class /* crop region */, Rect.class /* base image coordinates */) {
            };
    private final static NativeNode.Command<Integer> NATIVE_COMMAND_SET_SHOTMODE =
            new NativeNode.Command<Integer>(105,
                    Integer.class /* shotmode(dynamic shot hint) */,
                    int[].class /* special scene ae info array(total 8 type) */) {
            };
    private final NodeCallback mNodeCallback;
    /**
     * Bundle of the most recently fed frame, assigned just before the set-input command so native
     * progress events during that call carry it.
     */
    private ExtraBundle mLastBundle;

    /**
     * Image info of the last fed frame; it supplies size and stride for wrapping the native
     * output, and it stays set after a run ends.
     */
    private ImageInfo mLastPictureImageInfo = null;
    private boolean mIsFirstInputFrameProcessed = false;
    /**
     * Forwards each progress value from native to the NodeCallback together with mLastBundle,
     * which is still null if no frame has been fed yet.
     */
    private final NativeNode.NativeCallback<Integer, Void, Void> mArcSrProgressNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Integer progress, Void unused, Void nothing) {
                    mNodeCallback.onProgress(mLastBundle, progress);
                }
            };
    /**
     * Copies the array from native rather than keeping the reference, so the stored debug info is
     * this node's own array.
     */
    private final NativeNode.NativeCallback<byte[], Void, Void> mArcSrDebugInfoNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Void unused, Void nothing) {
                    if (debugInfo != null) {
                        CLog.i(getNodeTag(), "SrDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                        mDebugInfo = new byte[debugInfo.length];
                        System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
                    } else {
                        CLog.i(getNodeTag(), "SrDebugInfoNativeCallback: debugInfo is null.");
                        mDebugInfo = null;
                    }
                }
            };

    /**
     * initParam is dereferenced without a check, so it must be non-null; nodeTag and callback are
     * checked only after the super constructor has run.
     */
    public ArcSuperResolutionNodeBase(int nodeId, CLog.Tag nodeTag, SuperResolutionInitParam initParam, NodeCallback callback) {
        super(nodeId, nodeTag, true);

        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(callback, "callback");

        mCamCapability = initParam.camCapability;
        mNodeCallback = callback;
    }

    @Override
    public boolean isSupportIncompleteMerge() {
        return true;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer pictureBuffer, ExtraBundle bundle) {
        boolean shouldStopCapture = false;
        if (pictureBuffer != null) {
            CLog.i(getNodeTag(), "processPicture E: currentCount = " + getCurrentCount());
            try {
                mLastPictureImageInfo = pictureBuffer.getImageInfo();
                TotalCaptureResult captureResult = mLastPictureImageInfo.getCaptureResult();
                Rect getValidImgRegion = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                // Falls back to the full picture area; for example, a 4000x3000 picture gives
                // Rect(0, 0, 4000, 3000) and therefore capture type 0.
                if (ImageUtils.isInvalidRect(getValidImgRegion)) {
                    CLog.i(getNodeTag(), "processPicture: Valid Image Region is null or invalid. so, it made by input picture size.");
                    getValidImgRegion = new Rect(0,0,mLastPictureImageInfo.getSize().getWidth(),mLastPictureImageInfo.getSize().getHeight());
                }
                CLog.i(getNodeTag(), "processPicture : Current Count=%d/%d, Picture Size=%s, Valid Image Region=%s",
                        getCurrentCount(), getMaxInputCount(), mLastPictureImageInfo.getSize(), getValidImgRegion);

                // The bundle must carry the capability; it is used below for the camera id, the
                // sensor name, the crop feature flag and the active array size.
                mCamCapability = bundle.get(ExtraBundle.INFO_CAMCAPABILITY);
                ExtraCaptureInfo captureInfo = new ExtraCaptureInfo();
                captureInfo.iso = ((int[]) Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                        .orElse(new int[]{DEFAULT_SENSOR_WDR_SENSITIVITY, DEFAULT_SENSOR_WDR_SENSITIVITY}));
                captureInfo.shutterSpeed = ((long[]) Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                        .orElse(new long[]{DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME}));
                // Brightness comes from the first frame's result; on the first frame that is this
                // frame's result.
                captureInfo.brightnessValue = (Integer) Optional.ofNullable(SemCaptureResult.get(mIsFirstInputFrameProcessed ? mRepresentingCaptureResult : captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
                captureInfo.drcGain = (Integer) Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
                captureInfo.processType = (Integer) Optional.ofNullable(bundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE)).orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
                String runningPhysicalCameraId = (String) SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                // Prefers the running physical camera id from the result, otherwise the
                // capability's camera id; the sensor name is then looked up for that id, with
                // "UNKNOWN" as fallback.
                captureInfo.cameraId = Optional.ofNullable(runningPhysicalCameraId).orElse(mCamCapability.getCameraId());
                captureInfo.sensorName = Optional.ofNullable(mCamCapability.getSamsungSensorInfoSensorName(captureInfo.cameraId)).orElse("UNKNOWN");
                CLog.i(getNodeTag(), "processPicture: runningPhysicalId=%s , sensorName : %s", runningPhysicalCameraId, captureInfo.sensorName);

                int dynamicShotHint = (Integer) Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(70);
                Integer cropRegionSensorStreamType = null;
                // The stream type is read only when sensor crop is available; otherwise null is
                // passed when asking for the active array size.
                if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                    cropRegionSensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                }
                Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(cropRegionSensorStreamType);
                Rect cropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
                if (cropRegion == null) {
                    captureInfo.zoomRatio = 1;
                } else {
                    // Zoom is the ratio of active array width to crop width; for example, 4000 /
                    // 2000 gives 2.0. A missing crop region gives 1.
                    captureInfo.zoomRatio = (float) activeArraySize.width() / (float) cropRegion.width();
                }
                // Only the second element is used, and only when the array has at least two
                // entries; otherwise sceneDetectionInfo keeps its default.
                Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                        .filter(arr -> arr.length > 1)
                        .ifPresent(arr -> captureInfo.sceneDetectionInfo = arr[1]);
                ImageInfo.StrideInfo strideInfo = mLastPictureImageInfo.getStrideInfo();
                captureInfo.rowStride = strideInfo.getRowStride();
                captureInfo.heightSlice = strideInfo.getHeightSlice();
                CLog.i(getNodeTag(), "processPicture: rowStride=%d, heightSlice=%d",
                        captureInfo.rowStride, captureInfo.heightSlice);

                // Eight zeros are used by default, matching the eight entries the shot-mode
                // command takes.
                int[] specialSceneAE = (int[]) Optional.ofNullable(
                        SemCaptureResult.get(captureResult, SemCaptureResult.STATISTICS_SPECIAL_SCENE_AE))
                        .orElse(new int[]{0, 0, 0, 0, 0, 0, 0, 0});

                // on the first frame do input preparation.
                if (!mIsFirstInputFrameProcessed) {
                    // The three native setup calls below must precede this frame's set-input call,
                    // since they run once per run and only on its first frame; cropRegion may be
                    // null when passed to the crop command.
                    mIsFirstInputFrameProcessed = true;
                    CLog.i(getNodeTag(), "processPicture: 1st capture");
                    mRepresentingCaptureResult = captureResult;

                    Size mResultSize = mLastPictureImageInfo.getSize();
                    // For example, a valid region of 4000x3000 on a 4000x3000 picture gives
                    // capture type 0, while 3840x2880 on the same picture gives 1.
                    if (getValidImgRegion.width() == mResultSize.getWidth() && getValidImgRegion.height() == mResultSize.getHeight()) {
                        mCaptureType = 0;
                    } else {
                        mCaptureType = 1;
                    }

                    /* initialize native prepare capture */
                    nativeCall(NATIVE_COMMAND_PREPARE_CAPTURE,
                            getMaxInputCount(), pictureBuffer.getImageInfo().getSize(), captureInfo);

                    /* set shot mode info for call shot mode supported algorithm */
                    nativeCall(NATIVE_COMMAND_SET_SHOTMODE, dynamicShotHint, specialSceneAE);

                    /* set crop region info */
                    Rect baseImageCoordinate = Optional.ofNullable(
                            SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_BASE_IMAGE_COORDINATES))
                            .orElse(new Rect(0, 0, 0, 0));
                    CLog.i(getNodeTag(), "processPicture: cropRegion=%s , baseInfo=%s", cropRegion, baseImageCoordinate);
                    nativeCall(NATIVE_COMMAND_SET_CROPINFO, cropRegion, baseImageCoordinate);
                }

                mLastBundle = bundle;
                CLog.v(getNodeTag(), "processPicture: " + captureInfo);

                /* set input data for call algorithm */
                int error = nativeCall(NATIVE_COMMAND_SET_INPUT_DATA,
                        pictureBuffer, getValidImgRegion, captureInfo);

                // Zero or negative return values count as success.
                if (error > 0) {
                    CLog.e(getNodeTag(), "processPicture X: picture buffer fail");
                    // Reset before onError, which may throw, so the next run prepares native
                    // again.
                    mIsFirstInputFrameProcessed = false;
                    mNodeCallback.onError(bundle);
                    return null;
                }
            } catch (InvalidOperationException e) {
                CLog.e(getNodeTag(), "processPicture X: fail - " + e);
                // Clearing the flag makes the next frame open a new run and resend the native
                // setup commands.
                mIsFirstInputFrameProcessed = false;
                mNodeCallback.onError(bundle);
                return null;
            }

        } else {
            CLog.i(getNodeTag(), "processPicture E: currentCount = %d and now Stop capture", getCurrentCount());
            shouldStopCapture = true;
        }

        // The merge step runs only when the maximum input count is reached or after a null-buffer
        // stop; otherwise the frame is just queued natively.
        if (!isMaxInputCount() && !shouldStopCapture) {
            CLog.i(getNodeTag(), "processPicture X");
            return null;
        }
        // Cleared before merging, so the next frame starts a new run whether or not the merge
        // succeeds.
        mIsFirstInputFrameProcessed = false;

        /* make result image buffer */
        DirectBuffer outputBuffer = nativeCall(NATIVE_COMMAND_MAKE_SUPERRESOLUTION);

        if (outputBuffer == null) {
            CLog.e(getNodeTag(), "processPicture fail - make super resolution fail");
            mNodeCallback.onError(bundle);
            return null;
        }

        // Null only if this node has never been fed a frame, such as when a stop arrives first.
        if (mLastPictureImageInfo == null) {
            CLog.e(getNodeTag(), "processPicture fail - picture image info is null.");
            mNodeCallback.onError(bundle);
            return null;
        }

        // The output takes the last frame's size and stride, but its capture result is replaced by
        // the first frame's result.
        ImageBuffer resultBuffer = ImageBuffer.wrap(outputBuffer, mLastPictureImageInfo);
        resultBuffer.getImageInfo().setCaptureResult(mRepresentingCaptureResult);
        // The capture type goes into the bundle of this call, which on the stop path is the bundle
        // that came with the null buffer.
        bundle.put(ExtraBundle.INFO_CAPTURE_TYPE, mCaptureType);
        CLog.i(getNodeTag(), "processPicture : CaptureType %d, ResultSize %s, %s", mCaptureType, mLastPictureImageInfo.getSize(), mLastPictureImageInfo.getStrideInfo());

        // store result debug info into the result image info.
        if (mDebugInfo != null && mDebugInfo.length > 0) {
            // An empty array is skipped, leaving the image info's app4 debug data unset.
            resultBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
        }

        CLog.i(getNodeTag(), "processPicture X");
        return resultBuffer;
    }

    @Override
    public void reconfigure(SuperResolutionInitParam param) {
        CLog.i(getNodeTag(), "reconfigure - %s", param);

        mCamCapability = param.camCapability;
        mIsFirstInputFrameProcessed = false;

        /* initialize native */
        nativeCall(NATIVE_COMMAND_INIT);
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcSrProgressNativeCallback);
        setNativeCallback(mArcSrDebugInfoNativeCallback);

        mIsFirstInputFrameProcessed = false;
        /* initialize native */
        nativeCall(NATIVE_COMMAND_INIT);

        super.onInitialized(initParams);
    }
}
