/*
 * Declares the contract shared by face alignment nodes. It provides the 2D and 3D type constants,
 * a per-instance output port that carries an image buffer paired with a float array and a Rect
 * array, and an init parameter holder of preview size and camera capability. It also defines a
 * callback for raw alignment bytes and abstract accessors for device orientation, alignment type
 * and interval, which subclasses implement.
 */
package com.samsung.android.camera.core2.node.faceAlignment;

import android.graphics.Rect;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Locale;

public abstract class FaceAlignmentNodeBase extends Node {
    /**
     * The two type values accepted as face alignment types; the dummy node's -1 lies outside them.
     */
    public final static int FACE_ALIGNMENT_TYPE_2D = 0;
    public final static int FACE_ALIGNMENT_TYPE_3D = 1;


    /**
     * Created per instance rather than as a static, so each node object builds its own port type
     * and OutputPort.
     */
    private final PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>> PORT_TYPE_CUSTOM_FA =
            new PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>>("CUSTOM_FA") {
            };

    /**
     * {@link OutputPort} for this node
     */
    public final OutputPort<Pair<ImageBuffer, Pair<float[], Rect[]>>> OUTPUTPORT_CUSTOM_FA =
            new OutputPort<>(PORT_TYPE_CUSTOM_FA);

    protected FaceAlignmentNodeBase(int id, CLog.Tag tag, boolean doesHaveNativeNode) {
        super(id, tag, doesHaveNativeNode);
    }

    /**
     * Fields are public and mutable, so a holder can be filled or changed after construction.
     */
    public static class FaceAlignmentInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public FaceAlignmentInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Locale.UK fixes the formatting regardless of device locale. camCapability is shown
            // only as its identity hash in hex, so the text tells instances apart without printing
            // their contents.
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s)", getClass().getSimpleName(),
                    previewSize, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
    /**
     * Delivers face alignment data as a plain byte array.
     */
    public interface NodeCallback {
        /**
         * Called with face alignment data.
         *
         * @param data face alignment data
         */
        void onFaceAlignmentData(byte[] data);
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    /**
     * get face alignment type
     *
     * @return face alignment type
     */
    public abstract int getFaceAlignmentType() ;

    /**
     * set face alignment type
     *
     * @param faceAlignmentType face alignment type
     */
    public abstract void setFaceAlignmentType(int faceAlignmentType);

    /**
     * get interval
     *
     * @return interval
     */
    public abstract long getInterval();

    /**
     * set interval
     *
     * @param interval interval
     */
    public abstract void setInterval(long interval);

}
