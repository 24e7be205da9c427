package com.samsung.android.camerasdkservice.node;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.List;

/**
 * Wraps a SingleBokehNodeBase that blurs the background of preview frames and pictures. Without a
 * bokeh library on the device the node is a dummy and frames pass unchanged.
 */
public class BokehNode extends BaseNode {

    /**
     * The service gets no depth stream, so the node has no depth size; the SEF process id is the
     * one core2's single bokeh uses.
     */
    private static final int SEF_PROCESS_ID = 4;

    private static String TAG = BokehNode.class.getSimpleName();

    private final Size mPreviewSize;
    private final CamCapability mCamCapability;
    private SingleBokehNodeBase mBokehNode;

    // Must stay an anonymous class: NodeFactory finds the node's constructor by its interface.
    private final SingleBokehNodeBase.NodeCallback mBokehNodeCallback = new SingleBokehNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            // Like the JPEG node, the node's own code goes to the client.
            mPictureCallback.onError(errorCode, "BOKEH_ERROR");
        }

        @Override
        public void onPreviewLandmark(int[][] landmarkX, int[][] landmarkY) {
            // Ignore.
        }

        @Override
        public void onSefData(List<byte[]> sefData) {
            // Ignore.
        }

        @Override
        public void onSingleBokehInfoChanged(int info, Rect[] rects) {
            // Ignore.
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // Ignore.
        }
    };

    public BokehNode(Size previewSize, CamCapability camCapability) {
        mPreviewSize = previewSize;
        mCamCapability = camCapability;
    }

    /**
     * The node is created once and initialized again after a deInitialize.
     */
    @Override
    public void initialize(boolean active) throws InvalidOperationException, IllegalStateException {
        if (mBokehNode == null) {
            // The null argument is the depth size; the preview size is fixed for this object's
            // life.
            mBokehNode = NodeFactory.create(SingleBokehNodeBase.class,
                    new SingleBokehNodeBase.SingleBokehInitParam(mPreviewSize, null, SEF_PROCESS_ID, mCamCapability),
                    mBokehNodeCallback);
        }
        mBokehNode.initialize(active);
    }

    @Override
    public Node getNode() {
        return mBokehNode;
    }

    @Override
    public Class<? extends Node> getClassType() {
        return SingleBokehNodeBase.class;
    }

    /**
     * An inactive node passes pictures and frames through unchanged.
     */
    @Override
    public void setActivate(boolean activate) {
        // No null check: call only after initialize and before release.
        mBokehNode.setActivate(activate);
    }

    /**
     * Synchronous: returns the processed picture, or null when the effect failed. The node is
     * prepared for the picture's size first; the service knows no capture bokeh state. The picture
     * also rides in the extra as the origin image, which core2's JPEG node hands on before the
     * bokeh node there.
     */
    @Override
    public ImageBuffer processPictureImage(ImageBuffer imageBuffer) {
        // Must come before Node.set, because pictures can differ in size; the null is the capture
        // bokeh state.
        mBokehNode.prepareTakePicture(imageBuffer.getImageInfo().getSize(), null);
        // A new extra for each picture, so no origin image from an earlier picture carries over.
        ExtraBundle extra = new ExtraBundle();
        extra.put(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER, imageBuffer);
        // The same buffer goes in as the input and as the origin image in the extra.
        return (ImageBuffer) Node.set(mBokehNode.INPUTPORT_PICTURE, imageBuffer, extra);
    }

    /**
     * Returns the processed frame, or null when the effect failed.
     */
    public Image processPreviewImage(Image image) {
        return (Image) Node.set(mBokehNode.INPUTPORT_PREVIEW, image);
    }

    @Override
    public void setOrientation(int orientation) {
        Log.d(TAG, "Orientation " + orientation);
        if (mBokehNode != null) {
            // Orientation set before initialize or after release is dropped.
            mBokehNode.setDeviceOrientation(orientation);
        }
    }

    @Override
    public void deInitialize() {
        if (mBokehNode != null) {
            // The node is kept, so the next initialize reuses it.
            mBokehNode.deinitialize();
        }
    }

    @Override
    public void release() {
        if (mBokehNode != null) {
            mBokehNode.release();
            // Nulling makes the next initialize create a new node and getNode return null.
            mBokehNode = null;
        }
    }
}
