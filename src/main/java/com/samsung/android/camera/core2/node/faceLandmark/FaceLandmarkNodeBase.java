/*
 * Defines the shared contract for face landmark nodes: the init parameters a node is built from,
 * the callback that receives raw landmark bytes, the type and mode constants, and two output ports
 * that pair a frame with landmark results. Subclasses supply device orientation, mode, type and
 * interval accessors and accept the latest repeating capture result; FaceLandmarkDummyNode answers
 * the getters with -1.
 */
package com.samsung.android.camera.core2.node.faceLandmark;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public abstract class FaceLandmarkNodeBase extends Node {
    public static class FaceLandmarkInitParam {
        public Size previewSize;
        public CamCapability camCapability;

        public FaceLandmarkInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints camCapability only as its identity hash in hex, not its contents; Locale.UK
            // keeps the format independent of the device locale.
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s)", this.getClass().getSimpleName(), previewSize, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        void onFaceLandmarkData(byte[] faceLandmarkData);
    }

    public static final int FACE_LANDMARK_TYPE_2D = 0;
    public static final int FACE_LANDMARK_TYPE_3D = 1;

    public static final int FACE_LANDMARK_MODE_EMOJI = 0;
    public static final int FACE_LANDMARK_MODE_DOODLE = 1;
    public static final int FACE_LANDMARK_MODE_BEAUTY_PREV = 2;
    public static final int FACE_LANDMARK_MODE_BEAUTY_CAPT = 3;
    public static final int FACE_LANDMARK_MODE_FACE_CLUSTER = 4;
    public static final int FACE_LANDMARK_MODE_STICKER = 5;
    public static final int FACE_LANDMARK_MODE_BESTPHOTO = 6;
    public static final int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT = 7;
    public static final int FACE_LANDMARK_MODE_BESTPHOTO_TRACKING = 8;
    public static final int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT_TRACKING = 9;
    // The default mode shares the value 5 with FACE_LANDMARK_MODE_STICKER, so code comparing modes
    // cannot tell them apart.
    public static final int FACE_LANDMARK_MODE_DEFAULT = 5;

    // The trailing {} makes an anonymous subclass whose superclass signature keeps the full
    // generic type readable by reflection.
    private final PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>> PORT_TYPE_CUSTOM_FA = new PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>>("CUSTOM_FA"){};
    // Carries a frame paired with landmark floats and face rectangles, the same value shape
    // ArcFaceAlignmentNode sets on its OUTPUTPORT_CUSTOM_FA.
    public final OutputPort<Pair<ImageBuffer, Pair<float[], Rect[]>>> OUTPUTPORT_CUSTOM_FA = new OutputPort<>(PORT_TYPE_CUSTOM_FA);

    private final PortType<Pair<ImageBuffer, Pair<int[], float[]>>> PORT_TYPE_CUSTOM_FR = new PortType<Pair<ImageBuffer, Pair<int[], float[]>>>("CUSTOM_FR"){};
    // Carries a frame paired with an int array and a float array.
    public final OutputPort<Pair<ImageBuffer, Pair<int[], float[]>>> OUTPUTPORT_CUSTOM_FR = new OutputPort<>(PORT_TYPE_CUSTOM_FR);

    protected FaceLandmarkNodeBase(int nodeId, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeId, tag, hasNativeNode);
    }

    public abstract int getDeviceOrientation();
    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract int getFaceLandmarkMode();
    public abstract void setFaceLandmarkMode(int faceMode);

    public abstract int getFaceLandmarkType();
    public abstract void setFaceLandmarkType(int faceLandmarkType);

    public abstract long getInterval();
    public abstract void setInterval(long interval);

    public abstract void setLatestRepeatingCaptureResult(CaptureResult captureResult);
}
