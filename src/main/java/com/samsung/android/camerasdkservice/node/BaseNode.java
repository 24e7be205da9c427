package com.samsung.android.camerasdkservice.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camerasdkservice.common.ISCameraStubInternalCb;

/**
 * A service node: wraps one core2 node, and reports what the node produces to the client through
 * the picture callback.
 */
public abstract class BaseNode {

    /**
     * Set by setListener; a node that reports before that has nobody to report to.
     */
    protected ISCameraStubInternalCb mPictureCallback;

    /**
     * The node callbacks call mPictureCallback without a null check, so set it before the node can
     * report anything.
     */
    public void setListener(ISCameraStubInternalCb pictureCallback) {
        mPictureCallback = pictureCallback;
    }

    /**
     * Creates the core2 node if needed and initializes it, activated or not.
     */
    public abstract void initialize(boolean active) throws InvalidOperationException, IllegalStateException;

    /**
     * The core2 node, or null before initialize and after release.
     */
    public abstract Node getNode();

    /**
     * The class a node chain names the node by.
     */
    public abstract Class<? extends Node> getClassType();

    /**
     * The implementations here call the core2 node without a null check, so this is only valid
     * between initialize and release.
     */
    public abstract void setActivate(boolean activate);

    /**
     * Runs the picture through the node; returns the processed picture, or null when the node's
     * result goes to the picture callback instead.
     */
    public abstract ImageBuffer processPictureImage(ImageBuffer imageBuffer);

    public abstract void setOrientation(int orientation);

    /**
     * Keeps the core2 node, so a later initialize reuses it instead of creating a new one.
     */
    public abstract void deInitialize();

    /**
     * Drops the core2 node; getNode then returns null and the next initialize creates a fresh one.
     */
    public abstract void release();
}
