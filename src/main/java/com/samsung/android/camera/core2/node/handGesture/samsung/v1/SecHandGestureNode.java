/*
 * Binds the shared hand gesture logic to node id 310100 and its own log tag without adding
 * behaviour; frames, native calls and callbacks all follow the base class.
 */
package com.samsung.android.camera.core2.node.handGesture.samsung.v1;

import com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase;
import com.samsung.android.camera.core2.node.handGesture.samsung.SecHandGestureNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class SecHandGestureNode extends SecHandGestureNodeBase {

    private static final CLog.Tag TAG = new CLog.Tag(SecHandGestureNode.class.getSimpleName());

    public SecHandGestureNode(HandGestureNodeBase.HandGestureInitParam handGestureInitParam,
            HandGestureNodeBase.NodeCallback callback) {
        super(310100, TAG, handGestureInitParam, callback);
    }
}
