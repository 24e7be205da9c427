/*
 * Runs a native single-in-focus pass on a captured picture, but only when the extras carry a
 * process-fail value of 1; otherwise the picture passes through unchanged. On that path it issues
 * native command 100 to set up, copies the picture into a direct output buffer that is reused
 * across calls, then issues command 101 with that buffer and a description of the input. Any
 * exception is logged and the original picture is returned, so a capture never fails here. The
 * output buffer is dropped on deinitialize.
 */
package com.samsung.android.camera.core2.node.singleInFocus.samsung.v1;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;

/**
 * SRSingleInFocus App Node
 */
public class SrSingleInFocusNode extends SingleInFocusNodeBase {

    private static final CLog.Tag SR_SIF_V1_TAG = new CLog.Tag("V1/" + SrSingleInFocusNode.class
            .getSimpleName());

    /**
     * Native setup command, id 100, with no arguments, returning whether setup succeeded.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(
            100) {
    };

    /**
     * Native processing command, id 101: first the output buffer, then a BufferInfo describing the
     * input picture.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_SIF =
            new NativeNode.Command<Boolean>(101, DirectBuffer.class,
                    BufferInfo.class) {
            };

    private final NodeCallback mNodeCallback;

    private CamCapability mCamCapability;

    /**
     * Output buffer, reused while the picture capacity stays the same
     */
    private DirectBuffer mResult;

    /**
     * Constructs SrSingleInFocusNode
     */
    public SrSingleInFocusNode(SingleInFocusInitParam initParam, NodeCallback callback) {
        // Node id 3500100; true marks that this node has a native counterpart for the commands
        // above.
        super(3500100, SR_SIF_V1_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");

        mCamCapability = initParam.camCapability;
        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(SingleInFocusInitParam initParam) {
        CLog.i(SR_SIF_V1_TAG, "reconfigure - %s", initParam);

        mCamCapability = initParam.camCapability;
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extras) {
        Integer processFailEvent = extras.get(ExtraBundle.PROCESS_FAIL_INFO);
        // Only the value 1 selects processing; a missing key or any other value skips straight to
        // returning the input.
        if (processFailEvent == null || !processFailEvent.equals(1)) {
            CLog.i(SR_SIF_V1_TAG, "processPicture - skip");
        } else {
            CLog.i(SR_SIF_V1_TAG, "processPicture E");

            ImageInfo pictureInfo = picture.getImageInfo();
            try {
                // Setup is issued for every processed picture, not once per node.
                if (!nativeCall(NATIVE_COMMAND_INIT)) {
                    throw new InvalidOperationException("processPicture - init failed");
                }

                BufferInfo pictureInfoSif = new BufferInfo(picture, pictureInfo.getSize(),
                        pictureInfo.getStrideInfo());

                // Reallocates only when the capacity differs. For example, a 12 MB buffer is
                // reused for the next 12 MB picture but replaced for an 8 MB one.
                if (mResult == null || mResult.capacity() != picture.capacity()) {
                    mResult = DirectBuffer.allocate(picture.capacity());
                }
                // clone input for out
                picture.get(mResult);

                mResult.rewind(); // out should be 0 position.

                // process picture
                if (!nativeCall(NATIVE_COMMAND_PROCESS_SIF, mResult, pictureInfoSif)) {
                    throw new InvalidOperationException("processPicture - processSif failed");
                }
                // Rewound again so the wrapped result is read from position 0.
                mResult.rewind();
                CLog.i(SR_SIF_V1_TAG, "processPicture X");
                // The result keeps the input's ImageInfo, so its size and stride are reported as
                // unchanged.
                return ImageBuffer.wrap(mResult, pictureInfo);

            } catch (Exception e) {
                // Catches every exception, including a failed setup or processing step, and falls
                // through to return the original picture.
                CLog.w(SR_SIF_V1_TAG, "processPicture X - fail, but continue process : " + e);
            }
        }
        return picture;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        super.onInitialized(initParams);
    }

    @Override
    public void deinitialize() {
        // Clearing the buffer makes the next processed picture allocate a fresh one.
        mResult = null;
        super.deinitialize();
    }
}
