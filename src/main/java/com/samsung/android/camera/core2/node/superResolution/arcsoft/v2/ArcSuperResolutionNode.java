/*
 * Defines a super-resolution node that passes node id 2900200 and a log tag prefixed "V2/" to the
 * shared base. The prefix keeps its log tag distinct from a class with the same simple name in
 * another package.
 */
package com.samsung.android.camera.core2.node.superResolution.arcsoft.v2;

import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.node.superResolution.arcsoft.ArcSuperResolutionNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcSuperResolutionNode extends ArcSuperResolutionNodeBase {

    private static final CLog.Tag ARC_SUPER_RESOLUTION_V2_TAG =
            new CLog.Tag("V2/" + ArcSuperResolutionNode.class.getSimpleName());

    public ArcSuperResolutionNode(SuperResolutionInitParam initParam,
            SuperResolutionNodeBase.NodeCallback callback) {
        super(2900200, ARC_SUPER_RESOLUTION_V2_TAG, initParam, callback);
    }

}
