/*
 * Sets up the second version of the Arc human tracking node. It passes id 700200 and a "V2/" log
 * tag to the shared base, logs the version and sets default flags of 487 with no version check.
 * Its mode conversion starts from the base mapping and, when the config carries bit 0x100, ORs
 * that bit into the result.
 */
package com.samsung.android.camera.core2.node.humanTracking.arcsoft.v2;

import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.arcsoft.ArcHumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcHumanTrackingNode extends ArcHumanTrackingNodeBase {
    private static final CLog.Tag ARC_HUMANTRACKING_V2_TAG =
            new CLog.Tag("V2/" + ArcHumanTrackingNode.class.getSimpleName());

    public ArcHumanTrackingNode(HumanTrackingNodeBase.HumanTrackingInitParam humanTrackingInitParam,
            HumanTrackingNodeBase.NodeCallback nodeCallback) {
        super(700200, ARC_HUMANTRACKING_V2_TAG, humanTrackingInitParam, nodeCallback);

        final NodeFeature.NodeVersionInfo nodeVersionInfo = NodeFeature.getNodeVersionInfo(this.getClass());
        CLog.v(ARC_HUMANTRACKING_V2_TAG, "ArcHumanTrackingNode(v%d.%d) - humanTrackingInitParam %s, callback %s",
                nodeVersionInfo.majorVersion, nodeVersionInfo.minorVersion, humanTrackingInitParam, nodeCallback);

        // default mode flags
        mModeConfig = 487;
    }

    @Override
    protected int getModeConfigFromConfig(int config) {
        // Whatever the base returns, a config with 0x100 set yields flags that include 0x100. For
        // example, if the base gives 0x3 for it, the result is 0x103.
        int modeConfig = super.getModeConfigFromConfig(config);
        // 0x100: HT_MODE_VEE
        if ((config & 0x100) != 0) {
            modeConfig |= 0x100;
            return modeConfig;
        }
        return modeConfig;
    }
}
