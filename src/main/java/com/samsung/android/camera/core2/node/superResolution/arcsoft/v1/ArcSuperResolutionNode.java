/*
 * Defines a super-resolution node that only supplies the base with the fixed node id 2900100 and a
 * log tag prefixed "V1/". The init parameters and callback go to the shared base unchanged.
 */
package com.samsung.android.camera.core2.node.superResolution.arcsoft.v1;

import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.node.superResolution.arcsoft.ArcSuperResolutionNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcSuperResolutionNode extends ArcSuperResolutionNodeBase {

    private static final CLog.Tag ARC_SUPER_RESOLUTION_V1_TAG =
            new CLog.Tag("V1/" + ArcSuperResolutionNode.class.getSimpleName());

    public ArcSuperResolutionNode(SuperResolutionInitParam initParam,
            SuperResolutionNodeBase.NodeCallback callback) {
        super(2900100, ARC_SUPER_RESOLUTION_V1_TAG, initParam, callback);
    }

}
