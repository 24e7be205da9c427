/*
 * Sets up the first version of the Arc human tracking node. It passes id 700100 and a "V1/" log
 * tag to the shared base, logs the node's version and sets default mode flags, adding one more
 * flag from v1.2 on. When the config has bit 0x100 set, the mode conversion only logs a warning;
 * both branches return the base's mapping unchanged.
 */
package com.samsung.android.camera.core2.node.humanTracking.arcsoft.v1;

import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.arcsoft.ArcHumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcHumanTrackingNode extends ArcHumanTrackingNodeBase {
    private static final CLog.Tag ARC_HUMANTRACKING_V1_TAG =
            new CLog.Tag("V1/" + ArcHumanTrackingNode.class.getSimpleName());

    public ArcHumanTrackingNode(HumanTrackingNodeBase.HumanTrackingInitParam humanTrackingInitParam,
            HumanTrackingNodeBase.NodeCallback nodeCallback) {
        super(700100, ARC_HUMANTRACKING_V1_TAG, humanTrackingInitParam, nodeCallback);

        final NodeFeature.NodeVersionInfo nodeVersionInfo = NodeFeature.getNodeVersionInfo(this.getClass());
        CLog.v(ARC_HUMANTRACKING_V1_TAG, "ArcHumanTrackingNode(v%d.%d) - humanTrackingInitParam %s, callback %s",
                nodeVersionInfo.majorVersion, nodeVersionInfo.minorVersion, humanTrackingInitParam, nodeCallback);

        // default mode flags
        mModeConfig = 227;
        // The extra flag needs major version 1 with minor version 2 or higher: v1.2 gives 227 | 4
        // = 231, while v1.1 or v2.5 keep 227.
        if (nodeVersionInfo.majorVersion == 1 && nodeVersionInfo.minorVersion >= 2) {
            // extra mode flag from v1.2 on
            mModeConfig |= 4;
        }
    }

    @Override
    protected int getModeConfigFromConfig(int config) {
        // 0x100: HT_MODE_VEE
        if ((config & 0x100) != 0) {
            CLog.w(ARC_HUMANTRACKING_V1_TAG, "setModeConfig: HT_MODE_VEE is not supported.");
            // The 0x100 bit is not handled here: a config of 0x101 logs the warning and still
            // returns the base result for 0x101, as in the plain path below.
            return super.getModeConfigFromConfig(config);
        }
        return super.getModeConfigFromConfig(config);
    }
}
