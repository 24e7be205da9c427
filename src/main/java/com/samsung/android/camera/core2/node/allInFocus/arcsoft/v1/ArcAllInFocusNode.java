/*
 * Fuses a burst of camera frames into one all-in-focus frame by passing frames and metadata to a
 * native node through numbered commands. The first frame initializes the native side with the lens
 * facing and runtime kind, and every frame but the last is pushed with its 1-based index. The
 * second-to-last frame is also copied into a reusable direct buffer, face rectangles and capture
 * parameters are sent, and native processing is run on that buffer. The final frame returns the
 * fused buffer, or itself with a failure flag if processing failed. Debug bytes from a native
 * callback are attached to the fused image, and a system property can turn on raw frame dumps.
 */
package com.samsung.android.camera.core2.node.allInFocus.arcsoft.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.SemSystemProperties;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ArcAllInFocusNode extends AllInFocusNodeBase {
    private static final CLog.Tag ARC_AIF_V1_TAG = new CLog.Tag("V1/" + ArcAllInFocusNode.class.getSimpleName());

    /**
     * Each command pairs a native command id with the argument types it is called with; the
     * argument order in every nativeCall below must match these declarations.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class, Integer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_IMAGE = new NativeNode.Command<Void>(101, DirectBuffer.class, BufferInfo.class, Integer.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_INFO = new NativeNode.Command<Void>(102, Rect[].class, AllInFocusCaptureParam.class) {
    };
    /**
     * Returns success as a Boolean; on success the buffer it was given is wrapped as the fused
     * output.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_AIF = new NativeNode.Command<Boolean>(103, DirectBuffer.class, BufferInfo.class) { };

    /**
     * Copies the native debug bytes into mDebugInfo so they can later be attached to the fused
     * image; a null payload clears any earlier value.
     */
    private final NativeNode.NativeCallback mAIFDebugInfoNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg2, Void arg3) {
            if (debugInfo != null) {
                CLog.i(getNodeTag(), "AIFDebugInfoNativeCallback: debugInfo size=" + debugInfo.length);
                mDebugInfo = new byte[debugInfo.length];
                System.arraycopy(debugInfo, 0, mDebugInfo, 0, debugInfo.length);
            } else {
                CLog.i(getNodeTag(), "AIFDebugInfoNativeCallback: debugInfo is null.");
                mDebugInfo = null;
            }
        }
    };
    /**
     * Replaced by reconfigure; getFaceInfo reads its flip modes, sensor-crop support and active
     * array from it.
     */
    private CamCapability mCamCapability;
    private int mLensFacing;
    private final NodeCallback mNodeCallback;
    /**
     * Output buffer reused across captures and reallocated only when the frame capacity changes;
     * deinitialize drops it.
     */
    private DirectBuffer mResult;
    private ImageBuffer mResultImageBuffer;
    /**
     * Set from frame 1; prefixes every dump file name and is sent to the native side as
     * firstTimeStamp.
     */
    private long mFirstTimestamp = 0;
    /**
     * Re-read from the system property on every frame; only the value 1 enables dumps.
     */
    private int mNeedDump = 0;
    private byte[] mDebugInfo = null;

    public ArcAllInFocusNode(AllInFocusInitParam initParam, NodeCallback callback) {
        super(3400100, ARC_AIF_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        this.mCamCapability = initParam.camCapability;
        this.mNodeCallback = callback;
        this.mLensFacing = mCamCapability.getLensFacing();
    }

    @Override
    public void reconfigure(AllInFocusInitParam allInFocusInitParam) {
        CLog.i(ARC_AIF_V1_TAG, "reconfigure - %s", allInFocusInitParam);
        this.mCamCapability = allInFocusInitParam.camCapability;
        mLensFacing = mCamCapability.getLensFacing();
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer sourceBuffer, ExtraBundle extraBundle) {
        CLog.i(ARC_AIF_V1_TAG, "processPicture E - (cur = %d, total = %d)", getCurrentCount(), getMaxInputCount());
        ImageInfo imageInfo = sourceBuffer.getImageInfo();
        BufferInfo bufferInfo = null;
        TotalCaptureResult result = imageInfo.getCaptureResult();
        // Counts are 1-based, so only the first frame of a burst initializes the native side. A
        // bundle with no process type defaults to immediate, which maps to LIGHT and sends ordinal
        // 1.
        if (getCurrentCount() == 1) {
            mFirstTimestamp = sourceBuffer.getImageInfo().getTimestamp();
            Integer processType = Optional.ofNullable(extraBundle.get(ExtraBundle.PROCESSOR_INFO_PROCESS_TYPE)).orElse(ExtraBundle.PROCESS_TYPE_IMMEDIATE_PROCESS);
            nativeCall(NATIVE_COMMAND_INIT, mLensFacing, RuntimeType.getType(processType).ordinal());
        }

        dumpAifInputImage(sourceBuffer);

        // These lens values are only logged and are not passed to native processing.
        Integer curLensState = SemCaptureResult.get(result, CaptureResult.LENS_STATE);
        Integer curLensStallPos = SemCaptureResult.get(result, SemCaptureResult.LENS_FOCUS_LENS_POS_STALL);

        CLog.i(ARC_AIF_V1_TAG, "processPicture - LENS_STATE : " + curLensState + ", LENS_POS_STALL = " + curLensStallPos);

        // With a max of 5, frames 1 to 4 are pushed with their index, frame 4 also triggers
        // processing, and frame 5 only returns the result.
        if (getCurrentCount() != getMaxInputCount()) {
            bufferInfo = new BufferInfo(sourceBuffer, imageInfo.getSize(), imageInfo.getStrideInfo());
            nativeCall(NATIVE_COMMAND_SET_IMAGE, sourceBuffer, bufferInfo, getCurrentCount());
        }

        if (getCurrentCount() == getMaxInputCount() - 1) {
            // Reuses the previous buffer when sizes match, avoiding a direct allocation per
            // capture.
            if (mResult == null || mResult.capacity() != sourceBuffer.capacity()) {
                mResult = DirectBuffer.allocate(sourceBuffer.capacity());
            }
            // The frame's data goes into mResult, which becomes the buffer native processing is
            // run on; the rewind puts it back at position 0 before the native call.
            sourceBuffer.get(mResult);
            mResult.rewind();

            // Must run before PROCESS_AIF so the native side already has face rectangles and
            // capture parameters.
            setAllInFocusCaptureInfo(imageInfo, result);

            // bufferInfo here is the layout built for this same frame just above, so it also
            // describes the output buffer.
            Boolean ret = nativeCall(NATIVE_COMMAND_PROCESS_AIF, mResult, bufferInfo);
            if (!ret) {
                CLog.i(ARC_AIF_V1_TAG, "processPicture - processAif failed");
                // Clearing the result makes the final frame return its source buffer with the
                // failure flag instead of a stale result.
                mResultImageBuffer = null;

                return null;
            }

            // Rewinding after processing makes both the dump and the wrapped image read from
            // position 0.
            mResult.rewind();
            if (mNeedDump == 1) {
                FileUtils.dumpToFile(mResult, mFirstTimestamp + "_output" +
                        "_" + imageInfo.getSize() + ".nv21");
                mResult.rewind();
            }

            // The output carries the second-to-last frame's ImageInfo; debug bytes are attached
            // only when present and non-empty.
            mResultImageBuffer = ImageBuffer.wrap(mResult, imageInfo);
            if (mDebugInfo != null && mDebugInfo.length > 0) {
                mResultImageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            }
        }

        // The last frame is never sent to the native side; it only delivers the result or serves
        // as the fallback image.
        if (getCurrentCount() == getMaxInputCount()) {
            if (mNeedDump == 1) {
                CLog.i(ARC_AIF_V1_TAG, "processPicture - MaxInputCount dump");
                sourceBuffer.rewind();
                ByteBuffer buffer = sourceBuffer.rentByteBuffer();
                FileUtils.dumpToFile(buffer, mFirstTimestamp + "_last_frame_dump_" + getCurrentCount() +
                        "_" + imageInfo.getSize() + "_" + imageInfo.getTimestamp() +
                        ".nv21");
                sourceBuffer.returnByteBuffer(buffer);
                sourceBuffer.rewind();
            }

            // Failure path: the last input frame is returned unchanged, and PROCESS_FAIL_INFO is
            // set to 1 so callers can tell.
            if (mResultImageBuffer == null) {
                CLog.i(ARC_AIF_V1_TAG, "processPicture X - put PROCESS_FAIL_AIF info into extraBundle");
                extraBundle.put(ExtraBundle.PROCESS_FAIL_INFO, 1);

                return sourceBuffer;
            }
            CLog.i(ARC_AIF_V1_TAG, "processPicture X");
            return mResultImageBuffer;
        }

        CLog.i(ARC_AIF_V1_TAG, "processPicture X");
        // Intermediate frames yield no output.
        return null;
    }

    /**
     * If the property cannot be parsed as an integer, the exception is swallowed and mNeedDump
     * keeps its previous value.
     */
    private void dumpAifInputImage(ImageBuffer sourceBuffer) {
        try {
            mNeedDump = Integer.valueOf(SemSystemProperties.get("sec.camera.AIF_DUMP"));
        } catch (Exception e) {
        }

        if (mNeedDump == 1) {
            // The rewinds before renting and after returning the byte buffer leave the source at
            // position 0 for the native call that follows.
            sourceBuffer.rewind();
            ByteBuffer buffer = sourceBuffer.rentByteBuffer();
            FileUtils.dumpToFile(buffer, mFirstTimestamp + "_dump_" + getCurrentCount() +
                    "_" + sourceBuffer.getImageInfo().getSize() + "_" + sourceBuffer.getImageInfo().getTimestamp() +
                    ".nv21");
            sourceBuffer.returnByteBuffer(buffer);
            sourceBuffer.rewind();
        }
    }

    /**
     * A depth array that is missing or has fewer than three entries becomes zeros. Otherwise entry
     * 0 is the center depth and entry 2 the plane angle; for example {120, 7, 15} gives
     * centerDepth 120 and planeAngle 15, and entry 1 is not used.
     */
    private void setAllInFocusCaptureInfo(ImageInfo imageInfo, TotalCaptureResult result) {
        CLog.i(ARC_AIF_V1_TAG, "processPicture - setAllInFocusCaptureInfo");
        AllInFocusCaptureParam param = new AllInFocusCaptureParam();
        param.firstTimeStamp = mFirstTimestamp;
        param.jpegOrientation = Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION)).orElse(0);
        int[] depthInfo = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.DEPTH_INFO))
                .filter(d -> d.length > 2).orElse(new int[]{0, 0, 0});
        param.centerDepth = depthInfo[0];
        param.planeAngle = depthInfo[2];

        CLog.i(ARC_AIF_V1_TAG, param.toString());

        // The face array may be null when the result has no face statistics.
        nativeCall(NATIVE_COMMAND_SET_INFO, getFaceInfo(result, imageInfo.getSize()), param);
    }

    /**
     * Flip is applied only when the capability lists more than one flip mode and the result
     * reports flip mode 1. A sensor stream type is passed only when sensor crop is supported,
     * otherwise null selects the active array. Returns null when the result has no faces and an
     * empty array when it has zero faces.
     */
    private Rect[] getFaceInfo(CaptureResult result, Size imageSize) {
        CLog.i(ARC_AIF_V1_TAG, "setFaceInfo");
        Face[] rectFaces = result.get(CaptureResult.STATISTICS_FACES);
        Rect[] rects = null;

        boolean shouldFlip = false;
        if (mCamCapability.getSamsungScalerFlipAvailableModes().length > 1) {
            shouldFlip = Objects.equals(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE),
                    Integer.valueOf(1));
        }

        Integer sensorStreamType = null;
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
        }

        Rect activeRect = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

        if (rectFaces != null) {
            rects = new Rect[rectFaces.length];
            CLog.i(ARC_AIF_V1_TAG, "setFaceInfo: face num=" + rects.length);
            for (int i = 0, size = rects.length; i < size; ++i) {
                rects[i] = rectFaces[i].getBounds();
                // Flipping uses the active array width and height, so it must happen before the
                // rectangle is converted to image coordinates.
                if(shouldFlip) {
                    CalculationUtils.convertRectToHorizontalFlippedRect(rects[i],
                            new Size(activeRect.width(), activeRect.height()));
                }
                // Uses the result's crop region together with the active array to map each face
                // rectangle onto the output image size.
                CalculationUtils.convertRectActiveArrayBaseToImageBase(rects[i], imageSize, activeRect,
                        result.get(CaptureResult.SCALER_CROP_REGION));
            }
        }

        return rects;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        super.onInitialized(initParams);
        // Registered after base initialization so the native debug-info callback targets this
        // node.
        setNativeCallback(mAIFDebugInfoNativeCallback);
    }

    @Override
    public void deinitialize() {
        // Clearing the reference makes the next capture after re-initialization allocate a fresh
        // output buffer.
        mResult = null;
        super.deinitialize();
    }
}
