/*
 * Tells the native node the dynamic shot mode once per burst, derived from the dynamic shot hint
 * in the capture result of the first counted frame. Later frames in the burst make no native call
 * from this method.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft.v3;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.arcsoft.ArcMfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

@SuppressWarnings("WeakerAccess")
public class ArcMfHdrNode extends ArcMfHdrNodeBase {

    private static final CLog.Tag ARC_MFHDR_V3_TAG = new CLog.Tag("V3/" + ArcMfHdrNode.class.getSimpleName());

    /**
     * Command that carries a single Integer argument and returns nothing.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DYNAMIC_SHOT_MODE = new NativeNode.Command<Void>(0x6A, Integer.class) {
    };

    public ArcMfHdrNode(MfHdrNodeBase.MfHdrInitParam mfHdrInitParam, MfHdrNodeBase.NodeCallback callback) {
        super(600300, ARC_MFHDR_V3_TAG, mfHdrInitParam, callback);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void nativeCallSpecificCommand(CaptureResult metaResult) {
        if (getCurrentCount() == 1) { // the first frame in a current burst
            // PublicMetadata.getDsMode turns the raw hint, read through SemCaptureResult, into the
            // integer mode passed on below.
            int dsMode = PublicMetadata
                    .getDsMode(SemCaptureResult.get(metaResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));

            // set DS Mode
            nativeCall(NATIVE_COMMAND_SET_DYNAMIC_SHOT_MODE, dsMode);
        }
    }
}
