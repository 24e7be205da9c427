/*
 * Declares what every hand gesture node must provide: reading and writing a device orientation and
 * a processing interval in milliseconds. It also holds the init parameters, which are a preview
 * size and a camera capability, and the callback through which a detected gesture arrives as a
 * byte array and an error arrives as an int code.
 */
package com.samsung.android.camera.core2.node.handGesture;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class HandGestureNodeBase extends Node {

    public HandGestureNodeBase(int nodeId, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeId, tag, hasNativeNode);
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract long getInterval();

    public abstract void setInterval(long intervalMs);

    public static class HandGestureInitParam {
        public Size previewSize;

        public CamCapability camCapability;

        public HandGestureInitParam(Size previewSize, CamCapability camCapability) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Shows the capability by its identity hash in hex rather than by its own toString, so
            // logs show whether two params share the same capability object.
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s)", getClass().getSimpleName(),
                    previewSize, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public static abstract  interface  NodeCallback {
       void onGestureDetected(byte[] result);

       void onError(int error);
    }
}
