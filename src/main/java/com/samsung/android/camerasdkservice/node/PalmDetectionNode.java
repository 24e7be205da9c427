/*
 * Wraps a palm detector from the camera core library as a BaseNode and forwards each palm
 * rectangle it reports to the picture callback. Initialize builds the detector from the preview
 * size and from the lens facing and sensor orientation read from the capability. It then starts
 * the detector and calls setActivate(true), which also sets the mode, a 30 interval and device
 * orientation 0. Orientation, activation and teardown calls check for a null detector, so before
 * initialize or after release they do nothing.
 */
package com.samsung.android.camerasdkservice.node;

import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Optional;

public class PalmDetectionNode extends BaseNode {

    public static final Class<? extends Node> PALM_CLASS = DmcPalmNode.class;

    private final Size mPreviewSize;
    private final CamCapability mCamCapability;
    private DmcPalmNode mDmcPalmNode;

    private final DmcPalmNode.NodeCallback mPalmNodeCallback =
            new DmcPalmNode.NodeCallback() {
                @Override
                public void onPalmRect(Long aLong, Rect palmRect) {
                    // The rectangle may be null. It is logged only when present but is forwarded
                    // to the callback either way.
                    if (palmRect != null) {

                        Log.d(TAG, "PAlm detected" + palmRect.toString());

                    }
                    mPictureCallback.onPalmDetected(palmRect);

                }
            };

    private static String TAG = PalmDetectionNode.class.getSimpleName();

    public PalmDetectionNode(Size size, CamCapability camCapability) {
        mPreviewSize = size;
        mCamCapability = camCapability;
    }

    @Override
    public void initialize(boolean active)
            throws InvalidOperationException, IllegalStateException {
        // Get node reference.

        int lensFacing = Optional.ofNullable(mCamCapability.getLensFacing()).orElse(0);
        // Either capability value may be null, and Optional substitutes 0 so that unboxing to int
        // cannot fail.
        int sensorOrientation = Optional.ofNullable(mCamCapability.getSensorOrientation()).orElse
                (0);
        mDmcPalmNode = new DmcPalmNode(mPreviewSize, lensFacing, sensorOrientation, mPalmNodeCallback);
        mDmcPalmNode.initialize(active);
        // The detector ends up activated whatever flag was passed to initialize.
        setActivate(true);

    }

    @Override
    public Node getNode() {
        return mDmcPalmNode;
    }

    @Override
    public Class<? extends Node> getClassType() {
        return PALM_CLASS;
    }

    @Override
    public ImageBuffer processPictureImage(ImageBuffer imageBuffer) {
        return null;
    }

    @Override
    public void setOrientation(int orientation) {
        Log.d(TAG, "Orientation " + orientation);
        if (mDmcPalmNode != null) {
            mDmcPalmNode.setDeviceOrientation(orientation);
        }
    }

    @Override
    public void deInitialize() {
        if (mDmcPalmNode != null) {
            mDmcPalmNode.deinitialize();
        }
    }

    @Override
    public void release() {
        if (mDmcPalmNode != null) {
            mDmcPalmNode.release();
            mDmcPalmNode = null;
        }
    }

    @Override
    public void setActivate(boolean activate) {
        if (mDmcPalmNode != null) {
            mDmcPalmNode.setActivate(activate);
            if (activate) {
                // Mode 2 is used while active and mode 0 when deactivated. Both branches then set
                // the interval and the orientation again.
                mDmcPalmNode.setMode(2);
            } else {
                mDmcPalmNode.setMode(0);
            }
            mDmcPalmNode.setInterval(30L);
            // Each activation change resets device orientation to 0, so an orientation set earlier
            // must be applied again after setActivate.
            setOrientation(0);
        }
    }
}
