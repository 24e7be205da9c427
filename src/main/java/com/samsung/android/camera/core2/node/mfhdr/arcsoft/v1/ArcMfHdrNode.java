/*
 * Concrete ArcMfHdrNodeBase that supplies only its node id and a V1-prefixed log tag, and adds no
 * frame-specific native command of its own.
 */
package com.samsung.android.camera.core2.node.mfhdr.arcsoft.v1;

import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.arcsoft.ArcMfHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

@SuppressWarnings("WeakerAccess")
public class ArcMfHdrNode extends ArcMfHdrNodeBase {
    private static final CLog.Tag ARC_MFHDR_V1_TAG = new CLog.Tag("V1/" + ArcMfHdrNode.class.getSimpleName());

    public ArcMfHdrNode(MfHdrNodeBase.MfHdrInitParam mfHdrInitParam, MfHdrNodeBase.NodeCallback callback) {
        super(600100, ARC_MFHDR_V1_TAG, mfHdrInitParam, callback);
    }
}
