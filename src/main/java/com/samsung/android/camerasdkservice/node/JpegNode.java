/*
 * Wraps a JPEG compression node from the camera core library as a BaseNode. Initialize creates
 * that node through NodeFactory, starts it, gives it a compression configuration with no
 * thumbnail, and registers a listener on its picture output port. Compressed buffers from that
 * port and error codes from the node both go to the picture callback, while progress and thumbnail
 * events are dropped. The wrapped reference stays null until initialize runs, so getNode and
 * setActivate need initialize first; deInitialize and release skip a missing node.
 */
package com.samsung.android.camerasdkservice.node;

import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

public class JpegNode extends BaseNode {

    public static final Class<? extends Node> JPEG_CLASS = JpegNodeBase.class;

    // Reference.
    private JpegNodeBase mJpegNode;

    /**
     * Built in initialize from the capability that was given at construction.
     */
    private JpegNodeBase.CompressConfiguration mJpegConfiguration;

    // Jpeg callback.
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            // Every error code from the core node is reported with the same fixed label, so the
            // code is the only detail that varies.
            mPictureCallback.onError(errorCode, "JPEG_ERROR");
        }

        @Override
        public void onProgress(int i) {
            // Ignore.
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int quality, Size targetSize) {
            // Ignore.
        }
    };

    // Output port callback.
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mJpegNodeOutputCallback
            = new Node.OutputPort.PortDataCallback<ImageBuffer>() {
        @Override
        public void onDataReceived(ImageBuffer imageBuffer, ExtraBundle extraBundle) {
            Log.e("JPEGNode", "onDataReceived: "+imageBuffer.getImageInfo().getFormat());
            // The compressed buffer is passed on unchanged, and this is the only path by which a
            // JPEG result leaves this class.
            mPictureCallback.onProcessCompleted(imageBuffer);
        }
    };
    private Size mSize;
    private CamCapability mCamCapability;

    /**
     * Only stores the arguments; no core node exists until initialize runs.
     */
    public JpegNode(CamCapability camCapability, Size pictureSize) {
        mSize = pictureSize;
        mCamCapability = camCapability;
    }

    @Override
    public void initialize(boolean autoStart) throws InvalidOperationException,
            IllegalStateException {
        // Get node reference.
        mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
        mJpegNode.initialize(autoStart);

        mJpegConfiguration = new JpegNodeBase.CompressConfiguration();
        mJpegConfiguration.compressType = 0;
        mJpegConfiguration.camCapability = mCamCapability;
        // Thumbnails are turned off, which matches onThumbnail ignoring its input.
        mJpegConfiguration.addThumbnail = false;

        mJpegNode.setCompressConfiguration(mJpegConfiguration);

        // Set port callback.
        Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mJpegNodeOutputCallback);
    }

    @Override
    public Node getNode() {
        return mJpegNode;
    }

    @Override
    public Class<? extends Node> getClassType() {
        return JPEG_CLASS;
    }

    @Override
    public void setActivate(boolean activate) {
        mJpegNode.setActivate(activate);
    }

    @Override
    public ImageBuffer processPictureImage(ImageBuffer imageBuffer) {
        // Always returns null, because results arrive through the output port callback instead.
        return null;
    }

    @Override
    public void setOrientation(int orientation) {
        /** ignore */
    }

    @Override
    public void deInitialize() {
        if (mJpegNode != null) {
            mJpegNode.deinitialize();
        }
    }

    @Override
    public void release() {
        if (mJpegNode != null) {
            mJpegNode.release();
            // Clearing the reference makes a second release do nothing.
            mJpegNode= null;
        }
    }
}
