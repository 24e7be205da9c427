/*
 * Wraps a native segmentation engine as a pipeline node that hands each picture to native code and
 * reports the resulting bytes through the caller's NodeCallback. The constructor caches the init
 * parameters and the sensor active array rectangle. onInitialized sends the init parameters to
 * native code and must get status 0 before the base class finishes initializing. For each frame,
 * processPicture builds a HumanSegmentationProcessParam from the image info and the capture
 * result's face statistics, calls native code, and passes the picture on. setDeviceOrientation
 * forwards the orientation to native code and caches it for getDeviceOrientation.
 */
package com.samsung.android.camera.core2.node.humanSegmentation.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.sec.android.app.TraceWrapper;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class SecHumanSegmentationNode extends HumanSegmentationNodeBase {
    private static final CLog.Tag SEC_HUMAN_SEGMENTATION_V1_TAG =
            new CLog.Tag("V1/" + SecHumanSegmentationNode.class.getSimpleName());

    /**
     * Each command pairs a native command ID (0, 2 or 3) with the class of the argument it takes.
     * The type parameter is the result type: an int status for init and orientation, and a byte
     * array for processing.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INIT = new NativeNode.Command<Integer>(0,
            HumanSegmentationInitParam.class) {
    };
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_SET_DEVICE_ORIENTATION =
            new NativeNode.Command<Integer>(2, Integer.TYPE) {
            };
    private static final NativeNode.Command<byte[]> NATIVE_COMMAND_PROCESS_SEGMENTATION = new NativeNode.Command<byte[]>(3,
            HumanSegmentationProcessParam.class) {
    };

    private final HumanSegmentationNodeBase.HumanSegmentationInitParam mHumanSegmentationInitParam;
    private final NodeCallback mNodeCallback;
    private final Rect mActiveArraySize;
    /**
     * Stays 0 until setDeviceOrientation gets past its native status check.
     */
    private int mDeviceOrientation;

    public SecHumanSegmentationNode(
            final HumanSegmentationNodeBase.HumanSegmentationInitParam humanSegmentationInitParam,
            final NodeCallback callback) {
        super(3200100, SEC_HUMAN_SEGMENTATION_V1_TAG, true);
        // The null checks run before logging and field assignment, so a null argument fails at
        // construction rather than later, at init or processing time.
        ConditionChecker.checkNotNull(humanSegmentationInitParam, "humanSegmentationInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        CLog.i(SEC_HUMAN_SEGMENTATION_V1_TAG, "%s - %s, callback %s", "SecHumanSegmentationNode",
                humanSegmentationInitParam, callback);
        mHumanSegmentationInitParam = humanSegmentationInitParam;
        // Read once here, so every frame is processed with the same rectangle.
        mActiveArraySize = mHumanSegmentationInitParam.camCapability.getSensorInfoActiveArraySize();
        mNodeCallback = callback;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.i(SEC_HUMAN_SEGMENTATION_V1_TAG, "%s %s", "setDeviceOrientation", deviceOrientation);
        // A null result from tryNativeCall skips the check, and the orientation is still cached. A
        // non-null nonzero status throws first, for example ret -1, so mDeviceOrientation keeps
        // its previous value; ret 0 lets it update.
        Optional.ofNullable(
                tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, deviceOrientation)).ifPresent(ret -> {
            if (ret != 0) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION) is failed(%d)", ret));
            }
        });
        mDeviceOrientation = deviceOrientation;
    }

    @Override
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle resultBundle) {
        // Only null counts as failure; any non-null array, even an empty one, goes to
        // onSegmentationData.
        byte[] segmentationMap = processSegmentation(picture);
        if (segmentationMap != null) {
            mNodeCallback.onSegmentationData(segmentationMap);
        } else {
            mNodeCallback.onError();
        }
        // The same picture object is returned, so downstream nodes receive the input image as it
        // was passed in.
        return picture;
    }

    private byte[] processSegmentation(final ImageBuffer imageBuffer) {
        TraceWrapper.traceBegin(SEC_HUMAN_SEGMENTATION_V1_TAG + "-processSegmentation");
        ImageInfo imageInfo = imageBuffer.getImageInfo();

        // The ImageBuffer itself is passed as the buffer argument. Faces are whatever
        // SemCaptureResult.get returns for STATISTICS_FACES on this frame's own capture result.
        HumanSegmentationProcessParam humanSegmentationProcessParam = new HumanSegmentationProcessParam(
                imageBuffer,
                imageInfo.getSize(),
                imageInfo.getStrideInfo(),
                SemCaptureResult.get(imageInfo.getCaptureResult(), CaptureResult.STATISTICS_FACES),
                mActiveArraySize
        );

        CLog.i(SEC_HUMAN_SEGMENTATION_V1_TAG, "%s %s", "processSegmentation", humanSegmentationProcessParam);
        // The returned array goes straight back to processPicture, which treats null as an error.
        byte[] humanSegmentationRet = nativeCall(NATIVE_COMMAND_PROCESS_SEGMENTATION,
                humanSegmentationProcessParam);

        TraceWrapper.traceEnd();
        return humanSegmentationRet;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Native init has to return 0 before super.onInitialized runs; any other status throws, so
        // base initialization is never reached.
        int humanSegmentationRet = nativeCall(NATIVE_COMMAND_INIT, mHumanSegmentationInitParam);
        if (humanSegmentationRet != 0) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "onInitialized - nativeCall(NATIVE_COMMAND_INIT) is failed(%d)", humanSegmentationRet));
        }

        super.onInitialized(initParams);
    }

    @Override
    protected void onDeinitialized() {

    }
}
