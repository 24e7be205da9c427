/*
 * Defines the common shape of face-recognition nodes: one custom port type carries an image buffer
 * paired with an int array and a float array. The type is used by an input port that is linked to
 * an output port of the same type. Each frame that reaches the input port is first checked by
 * needProcessCustomFR, which by default requires the node to be activated, and is then handed to
 * processCustomFR, which by default returns it unchanged. Subclasses override these two hooks and
 * supply interval control and feature-data requests.
 */
package com.samsung.android.camera.core2.node.faceRecognition;

import android.util.Pair;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

abstract public class FaceRecognitionNodeBase extends Node {

    /**
     * Lets a concrete node report error codes and batches of extracted feature data to its owner.
     */
    public interface NodeCallback {
        void onError(int errorCode);

        void onExtractFeatureData(FaceRecognitionFeatureData[] batchDataArray);
    }

    // Custom Port Type Definition
    private final PortType<Pair<ImageBuffer, Pair<int[], float[]>>> PORT_TYPE_CUSTOM_FR
            = new PortType<Pair<ImageBuffer, Pair<int[], float[]>>>("CUSTOM_FR") {};

    /* Node exposed OutputPort */
    public final OutputPort<Pair<ImageBuffer, Pair<int[], float[]>>> OUTPUTPORT_CUSTOM_FR;

    /* Node exposed InputPort */
    public InputPort<Pair<ImageBuffer, Pair<int[], float[]>>> INPUTPORT_CUSTOM_FR;

    { /* Port Instance Creation */
        // The output port has to exist first because the input port's constructor below receives
        // it.
        OUTPUTPORT_CUSTOM_FR = new OutputPort<>(PORT_TYPE_CUSTOM_FR);
        // The input port holds no logic of its own and defers to the two overridable hooks, so
        // subclasses change frame handling without touching the port wiring.
        INPUTPORT_CUSTOM_FR = new InputPort<>(PORT_TYPE_CUSTOM_FR, new CoreInterface<Pair<ImageBuffer, Pair<int[], float[]>>>() {
            @Override
            public boolean needProcess() {
                return needProcessCustomFR();
            }

            @Override
            public Object process(Pair<ImageBuffer, Pair<int[], float[]>> input, ExtraBundle extraBundle) {
                return processCustomFR(input, extraBundle);
            }
        }, OUTPUTPORT_CUSTOM_FR);
    }

    protected FaceRecognitionNodeBase(int nodeId, CLog.Tag nodeTag, boolean useSamNode) {
        super(nodeId, nodeTag, useSamNode);
    }

    protected boolean needProcessCustomFR() {
        return isActivated();
    }

    /**
     * The default returns the same pair object; a subclass may return null to drop a frame, as the
     * ArcSoft node does on failure.
     */
    protected Pair<ImageBuffer, Pair<int[], float[]>> processCustomFR(Pair<ImageBuffer, Pair<int[], float[]>> input, ExtraBundle extraBundle) {
        return input;
    }

    public abstract long getInterval();

    public abstract void setInterval(long time);

    public abstract void requestFRFeatureData(FRFeatureDataRequest requestData);
}
