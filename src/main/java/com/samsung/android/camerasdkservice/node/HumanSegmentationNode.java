package com.samsung.android.camerasdkservice.node;

import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * Wraps a HumanSegmentationNodeBase that makes a person mask from each captured picture and hands
 * it to the picture callback. There is no dummy: the device must list the segmentation library.
 */
public class HumanSegmentationNode extends BaseNode {

    private static String TAG = HumanSegmentationNode.class.getSimpleName();

    private final CamCapability mCamCapability;
    private HumanSegmentationNodeBase mHumanSegmentationNode;

    // Must stay an anonymous class: NodeFactory finds the node's constructor by its interface.
    private final HumanSegmentationNodeBase.NodeCallback mHumanSegmentationNodeCallback =
            new HumanSegmentationNodeBase.NodeCallback() {
                @Override
                public void onSegmentationData(byte[] segmentationData) {
                    // The mask goes to the client as the node hands it over.
                    mPictureCallback.onHumanSegmentation(segmentationData);
                }

                @Override
                public void onError() {
                    // The client gets a result without data, not an error.
                    mPictureCallback.onHumanSegmentation(null);
                }
            };

    /**
     * The node takes the picture size from each picture, so pictureSize is not kept.
     */
    public HumanSegmentationNode(Size pictureSize, CamCapability camCapability) {
        mCamCapability = camCapability;
    }

    /**
     * The node is created once and initialized again after a deInitialize.
     */
    @Override
    public void initialize(boolean active) throws InvalidOperationException, IllegalStateException {
        if (mHumanSegmentationNode == null) {
            mHumanSegmentationNode = NodeFactory.create(HumanSegmentationNodeBase.class,
                    new HumanSegmentationNodeBase.HumanSegmentationInitParam(mCamCapability),
                    mHumanSegmentationNodeCallback);
        }
        mHumanSegmentationNode.initialize(active);
    }

    @Override
    public Node getNode() {
        return mHumanSegmentationNode;
    }

    @Override
    public Class<? extends Node> getClassType() {
        return HumanSegmentationNodeBase.class;
    }

    @Override
    public void setActivate(boolean activate) {
        // No null check: call only after initialize and before release.
        mHumanSegmentationNode.setActivate(activate);
    }

    /**
     * Always null: the mask goes to the picture callback, and the picture is left unchanged.
     */
    @Override
    public ImageBuffer processPictureImage(ImageBuffer imageBuffer) {
        // Whatever the port returns is dropped, so a caller that chains nodes must keep its own
        // picture, since this returns null.
        Node.set(mHumanSegmentationNode.INPUTPORT_PICTURE, imageBuffer);
        return null;
    }

    /**
     * Orientation set before initialize or after release is dropped.
     */
    @Override
    public void setOrientation(int orientation) {
        Log.d(TAG, "Orientation " + orientation);
        if (mHumanSegmentationNode != null) {
            mHumanSegmentationNode.setDeviceOrientation(orientation);
        }
    }

    @Override
    public void deInitialize() {
        if (mHumanSegmentationNode != null) {
            // The node is kept, so the next initialize reuses it.
            mHumanSegmentationNode.deinitialize();
        }
    }

    @Override
    public void release() {
        if (mHumanSegmentationNode != null) {
            mHumanSegmentationNode.release();
            // Nulling makes the next initialize create a new node and getNode return null.
            mHumanSegmentationNode = null;
        }
    }
}
