/*
 * Defines the common shape of facial-attribute nodes: one custom port, error codes for
 * NodeCallback.onError, bit flags for the attribute modes, and abstract accessors for those modes
 * and a processing interval. The port carries a preview image buffer paired with face outline
 * points and face rectangles. Its input side forwards needProcess and process to needProcessCustom
 * and processCustom, so subclasses change custom-port behaviour by overriding those two hooks. By
 * default a frame is taken whenever the node is activated and passes through unchanged.
 */
package com.samsung.android.camera.core2.node.facialAttribute;

import android.graphics.Rect;
import android.util.Pair;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

public abstract class FacialAttributeNodeBase extends Node {

    /**
     * Codes that implementations pass to NodeCallback.onError; each is negative, and
     * getFacialAttributeErrorString in the Samsung node maps them back to names.
     */
    public static final int FACIAL_ATTRIBUTE_ERROR_ENGINE_FAIL = -1;
    public static final int FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE = -2;
    public static final int FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -3;

    /**
     * Single-bit flags OR-ed into one mode mask, e.g. expression plus gender is 1 | 4 = 5; a mask
     * of 0 has no attribute enabled.
     */
    protected static final int FACIAL_EXPRESS = (1 << 0);
    protected static final int FACIAL_AGE = (1 << 1);
    protected static final int FACIAL_GENDER = (1 << 2);

    /**
     * The empty braces make an anonymous subclass, so the full generic type is kept in that
     * subclass's signature.
     */
    private final PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>> PORT_TYPE_CUSTOM_FA = new PortType<Pair<ImageBuffer, Pair<float[], Rect[]>>>("CUSTOM_FA") {
    };
    /**
     * Must stay declared before INPUTPORT_CUSTOM_FA: field initializers run in textual order, and
     * moved below it, the input port would be built with null.
     */
    public final OutputPort<Pair<ImageBuffer, Pair<float[], Rect[]>>> OUTPUTPORT_CUSTOM_FA = new OutputPort<>(PORT_TYPE_CUSTOM_FA);
    public InputPort<Pair<ImageBuffer, Pair<float[], Rect[]>>> INPUTPORT_CUSTOM_FA =
            new InputPort<>(PORT_TYPE_CUSTOM_FA, new CoreInterface<Pair<ImageBuffer, Pair<float[], Rect[]>>>() {
                // Dispatches to the overridable hook, so a subclass override of needProcessCustom
                // takes effect here.
                @Override
                public boolean needProcess() {
                    return needProcessCustom();
                }

                @Override
                public Object process(Pair<ImageBuffer, Pair<float[], Rect[]>> dataToProcess, ExtraBundle extraBundle) {
                    return processCustom(dataToProcess, extraBundle);
                }
            }, OUTPUTPORT_CUSTOM_FA);

    /**
     * Creates Node.
     *
     * @param nodeId Node Id.
     * @param nodeTag Tag to use for logging.
     * @param hasNativeNode True if Node has native C Node. False otherwise.
     */
    public FacialAttributeNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    protected boolean needProcessCustom() {
        return isActivated();
    }

    /**
     * Identity pass-through; the returned pair is what the port forwards, so returning null from
     * an override drops the frame.
     */
    protected Pair<ImageBuffer, Pair<float[], Rect[]>> processCustom(Pair<ImageBuffer, Pair<float[], Rect[]>> dataToProcess, ExtraBundle extraBundle) {
        return dataToProcess;
    }

    /**
     * Receives engine results as raw bytes with their frame timestamp, and failures as the
     * negative error codes above.
     */
    public interface NodeCallback {
        void onFacialAttributeResult(long timestamp, byte[] data);

        void onError(int errorStatus);
    }

    public abstract boolean getFacialAgeMode();

    public abstract void setFacialAgeMode(boolean b);

    public abstract boolean getFacialExpressionMode();

    public abstract void setFacialExpressionMode(boolean b);

    public abstract boolean getFacialGenderMode();

    public abstract void setFacialGenderMode(boolean b);

    public abstract long getInterval();

    public abstract void setInterval(long interval);
}
