/*
 * Placeholder social image enhancement node that adds no processing; it passes -1 and
 * hasNativeNode=false to the base class.
 */
package com.samsung.android.camera.core2.node.socialImgEnhance;

import com.samsung.android.camera.core2.util.CLog;

public class SocialImgEnhanceDummyNode extends SocialImgEnhanceNodeBase {
    private static final CLog.Tag SIE_DUMMY_TAG = new CLog.Tag(SocialImgEnhanceDummyNode.class.getSimpleName());

    public SocialImgEnhanceDummyNode() {
        super(-1, SIE_DUMMY_TAG, false);
    }
}
