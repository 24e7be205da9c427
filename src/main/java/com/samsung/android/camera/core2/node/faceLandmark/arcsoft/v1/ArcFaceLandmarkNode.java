/*
 * Adds a check on the face landmark mode to the shared ArcSoft face-landmark base node and gives
 * it its own log tag; the constructor and setFaceLandmarkMode are its only members.
 */
package com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v1;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.arcsoft.ArcFaceLandmarkNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public class ArcFaceLandmarkNode extends ArcFaceLandmarkNodeBase {
    private static final CLog.Tag ARC_FACE_LANDMARK_V1_TAG = new CLog.Tag("V1/" + ArcFaceLandmarkNode.class.getSimpleName());

    public ArcFaceLandmarkNode(FaceLandmarkNodeBase.FaceLandmarkInitParam faceLandmarkInitParam, FaceLandmarkNodeBase.NodeCallback nodeCallback) {
        super(210100, ARC_FACE_LANDMARK_V1_TAG, faceLandmarkInitParam, nodeCallback);
    }

    @Override
    public void setFaceLandmarkMode(int faceMode) {
        // Any mode above 6 throws before the base class sees it, so 7 fails while 6, 0 or a
        // negative value is passed on unchecked.
        if (faceMode > 6) {
            throw new InvalidOperationException(String.format(Locale.UK, "setFaceLandmarkMode fail - invalid faceMode %d", faceMode));
        }
        super.setFaceLandmarkMode(faceMode);
    }
}
