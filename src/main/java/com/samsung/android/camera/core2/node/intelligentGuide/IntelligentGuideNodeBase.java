/*
 * Defines the contract for intelligent-guide nodes. Subclasses accept the latest repeating capture
 * result and the device orientation, and report guide events as integer codes through
 * NodeCallback. IntelligentGuideInitParam bundles preview size, lens facing, sensor orientation
 * and a Context for building a node.
 */
package com.samsung.android.camera.core2.node.intelligentGuide;

import android.content.Context;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class IntelligentGuideNodeBase extends Node {
    /**
     * Event codes: 0 means no event, and 1 to 5 each name a specific condition.
     */
    public static final int GUIDE_EVENT_NONE = 0;
    public static final int GUIDE_DEVICE_SHAKEN = 1;
    public static final int GUIDE_DIRTY_LENS = 2;
    public static final int GUIDE_CLOSED_EYES = 3;
    public static final int GUIDE_BLURRED_FACE = 4;
    public static final int GUIDE_BACK_LIGHT = 5;

    protected IntelligentGuideNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public abstract void setLatestRepeatingCaptureResult(CaptureResult captureResult);

    public abstract void setDeviceOrientation(int orientation);

    public interface NodeCallback {
        void onEventResult(final int guideEvent);
    }

    public static class IntelligentGuideInitParam {
        public Size previewSize;
        /**
         * Boxed Integer fields may be null; toString then prints "null" for them instead of a
         * number.
         */
        public Integer lensFacing;
        public Integer sensorOrientation;
        public Context context;

        /**
         * The private no-arg constructor stops outside code from creating an instance with every
         * field unset.
         */
        private IntelligentGuideInitParam() {
        }

        public IntelligentGuideInitParam(Size previewSize,
                                         Integer lensFacing,
                                         Integer sensorOrientation,
                                         Context context) {
            this.previewSize = previewSize;
            this.lensFacing = lensFacing;
            this.sensorOrientation = sensorOrientation;
            this.context = context;
        }

        @Override
        public String toString() {
            // Locale.UK keeps number formatting independent of the device locale. The Context is
            // left out of the text.
            return String.format(Locale.UK,
                    "%s - previewSize %s, lensFacing %d, sensorOrientation %d",
                    getClass().getSimpleName(), previewSize, lensFacing, sensorOrientation);
        }
    }
}
