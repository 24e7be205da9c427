/*
 * Gives the first version of an SS HDR node a fixed node id and a "V1/"-prefixed log tag, and
 * changes only the native init command.
 */
package com.samsung.android.camera.core2.node.sshdr.arcsoft.v1;

import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
import com.samsung.android.camera.core2.node.sshdr.arcsoft.ArcSsHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcSsHdrNode extends ArcSsHdrNodeBase {
    private static final CLog.Tag ARC_SSHDR_V1_TAG = new CLog.Tag(
            "V1/" + ArcSsHdrNode.class.getSimpleName());

    public ArcSsHdrNode(SsHdrNodeBase.SsHdrInitParam sshdrInitParam, SsHdrNodeBase.NodeCallback callback) {
        super(3_70_01_00, ARC_SSHDR_V1_TAG, sshdrInitParam, callback);
    }

    @Override
    protected void nativeCallCommandInit() {
        // The init command carries the lens facing from the base class as its only argument.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }
}
