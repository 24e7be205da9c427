/*
 * Sends the native node an exposure compensation value in EV units, found by multiplying the
 * compensation index from the capture result by the camera's compensation step. The step comes
 * from camera capability only on the first frame counted in a burst. It is cached in a field so
 * that later frames of the same burst reuse it instead of reading it again.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft.v2;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.arcsoft.ArcMfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

@SuppressWarnings("WeakerAccess")
public class ArcMfHdrNode extends ArcMfHdrNodeBase {

    private static final CLog.Tag ARC_MFHDR_V2_TAG = new CLog.Tag("V2/" + ArcMfHdrNode.class.getSimpleName());

    /**
     * Command that carries a single Float argument and returns nothing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_EV_COMPENSATION = new NativeNode.Command<Void>(0x69, Float.class) {
    };

    private float mAeCompStep;

    public ArcMfHdrNode(MfHdrNodeBase.MfHdrInitParam mfHdrInitParam, MfHdrNodeBase.NodeCallback callback) {
        super(600200, ARC_MFHDR_V2_TAG, mfHdrInitParam, callback);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void nativeCallSpecificCommand(CaptureResult metaResult) {
        // When the result has no compensation key, the index falls back to 0, so the native side
        // receives 0.0.
        int evCompVal = Optional.ofNullable(SemCaptureResult.get(metaResult, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).orElse(0);

        if (getCurrentCount() == 1) { // the first frame in a current burst
            mAeCompStep = mCamCapability.getControlAeCompensationStep().floatValue();
        }

        CLog.i(ARC_MFHDR_V2_TAG, "processPicture : evCompVal=%d, AeCompStep=%f", evCompVal, mAeCompStep);
        // Example: index 2 with a step of 1/3 sends about 0.667; the step used is the one cached
        // on the burst's first frame.
        nativeCall(NATIVE_COMMAND_SET_EV_COMPENSATION, evCompVal * mAeCompStep);
    }
}
