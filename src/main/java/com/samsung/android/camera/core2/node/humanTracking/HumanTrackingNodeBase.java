/*
 * Defines the contract for human tracking nodes: an orientation, a mode value and a long interval,
 * each with a getter and setter that subclasses implement. The HT_MODE_* constants are distinct
 * single bits, so they can be combined with bitwise OR into one mode value. Also declares a custom
 * output port, the callback for tracking results, and an init parameter holder.
 */
package com.samsung.android.camera.core2.node.humanTracking;

import android.graphics.Rect;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Locale;

public abstract class HumanTrackingNodeBase extends Node {
    /**
     * Example: HT_MODE_FACE | HT_MODE_BODY = 1 | 2 = 3. HT_MODE_VEE is 1 << 8 = 256, the ninth
     * bit.
     */
    public static final int HT_MODE_FACE = 0x1 << 0;
    public static final int HT_MODE_BODY = 0x1 << 1;
    public static final int HT_MODE_HAND = 0x1 << 2;
    public static final int HT_MODE_SEGMENT = 0x1 << 3;
    public static final int HT_MODE_GESTURE = 0x1 << 4;
    public static final int HT_MODE_TRS = 0x1 << 5;
    public static final int HT_MODE_MOUTH = 0x1 << 6;
    public static final int HT_MODE_FACE2D = 0x1 << 7;
    public static final int HT_MODE_VEE = 0x1 << 8;

    /**
     * This is an instance field, so each node creates its own port type. The port carries an image
     * paired with a float array and an array of rectangles.
     */
    private final PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>> PORT_TYPE_CUSTOM_FA = new PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>>(
            "CUSTOM_FA") {
    };
    public final OutputPort<Pair<ImageBuffer, Pair<float[], Rect[]>>> OUTPUTPORT_CUSTOM_FA = new OutputPort<>(
            PORT_TYPE_CUSTOM_FA);

    protected HumanTrackingNodeBase(int id, CLog.Tag tag, boolean hasNativeNode) {
        super(id, tag, hasNativeNode);
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int degree);

    public abstract int getModeConfig();

    public abstract void setModeConfig(int mode);

    public abstract long getInterval();

    public abstract void setInterval(long interval);

    public interface NodeCallback {
        /**
         * Each call delivers body bytes together with two separate arrays of face rectangles.
         */
        void onHumanTrackingData(byte[] bodyData, Rect[] faceRect, Rect[] keepFaceRect);
    }

    public static class HumanTrackingInitParam {
        /**
         * Both fields are public and non-final, so they can be reassigned after construction.
         */
        public Size previewSize;
        public CamCapability camCapability;

        public HumanTrackingInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // camCapability is printed as its identity hash in hex rather than its contents, so
            // two log lines match only when they refer to the same object.
            return String
                    .format(Locale.UK, "%s - previewSize %s, camCapability(%s)", getClass().getSimpleName(), previewSize,
                            Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
