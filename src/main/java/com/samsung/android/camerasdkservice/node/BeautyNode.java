package com.samsung.android.camerasdkservice.node;

import android.graphics.Point;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * Wraps a BeautyNodeBase that applies the beauty effect to preview frames and pictures. Without a
 * beauty library on the device the node is a dummy and frames pass unchanged.
 */
public class BeautyNode extends BaseNode {

    /**
     * The chain names the node by this class, and getClassType returns it.
     */
    public static final Class<? extends Node> BEAUTY_CLASS = BeautyNodeBase.class;

    private static String TAG = BeautyNode.class.getSimpleName();

    private final Size mPreviewSize;
    private final CamCapability mCamCapability;
    private BeautyNodeBase mBeautyNode;

    // Must stay an anonymous class: NodeFactory finds the node's constructor by its interface.
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            // A failed picture reaches the client as a process error.
            mPictureCallback.onError(2, "BEAUTY_ERROR");
        }

        @Override
        public void onPreviewProcessResult(int result, Object data) {
            // Ignore.
        }

        @Override
        public void onRelightData(RelightTransformData[] previewRelightTransformData) {
            // Ignore.
        }

        @Override
        public void onSwFaceDetection(Face[] swFaces) {
            // Ignore.
        }
    };

    public BeautyNode(Size previewSize, CamCapability camCapability) {
        mPreviewSize = previewSize;
        mCamCapability = camCapability;
    }

    /**
     * The node is created once and initialized again after a deInitialize.
     */
    @Override
    public void initialize(boolean active) throws InvalidOperationException, IllegalStateException {
        if (mBeautyNode == null) {
            // Preview size and capability are fixed when this object is built, so a new preview
            // size needs a new BeautyNode rather than a re-initialize.
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mPreviewSize, mCamCapability), mBeautyNodeCallback);
        }
        mBeautyNode.initialize(active);
    }

    @Override
    public Node getNode() {
        return mBeautyNode;
    }

    @Override
    public Class<? extends Node> getClassType() {
        return BEAUTY_CLASS;
    }

    /**
     * An inactive node passes pictures and frames through unchanged.
     */
    @Override
    public void setActivate(boolean activate) {
        // No null check: call only after initialize and before release.
        mBeautyNode.setActivate(activate);
    }

    /**
     * Synchronous: returns the processed picture, or null when the effect failed. Inside a node
     * chain the picture goes on to the next node instead.
     */
    @Override
    public ImageBuffer processPictureImage(ImageBuffer imageBuffer) {
        return (ImageBuffer) Node.set(mBeautyNode.INPUTPORT_PICTURE, imageBuffer);
    }

    /**
     * Returns the processed frame, or null when the effect failed.
     */
    public Image processPreviewImage(Image image) {
        return (Image) Node.set(mBeautyNode.INPUTPORT_PREVIEW, image);
    }

    @Override
    public void setOrientation(int orientation) {
        Log.d(TAG, "Orientation " + orientation);
        // Orientation set before initialize or after release is dropped, not kept for a later
        // node.
        if (mBeautyNode != null) {
            mBeautyNode.setDeviceOrientation(orientation);
        }
    }

    @Override
    public void deInitialize() {
        if (mBeautyNode != null) {
            // The node is kept, so the next initialize skips NodeFactory and initializes this one
            // again.
            mBeautyNode.deinitialize();
        }
    }

    @Override
    public void release() {
        if (mBeautyNode != null) {
            mBeautyNode.release();
            // Nulling makes the next initialize create a new node and getNode return null.
            mBeautyNode = null;
        }
    }
}
