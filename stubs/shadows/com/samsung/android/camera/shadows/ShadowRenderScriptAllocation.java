package com.samsung.android.camera.shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the memory of a RenderScript Allocation, which the host's RenderScript (whose
 * native side does nothing) does not keep: copyFrom(byte[]) keeps a copy of the bytes, the
 * YUV-to-RGB intrinsic (ShadowScriptIntrinsicYuvToRGB) writes its pixels here, and
 * copyTo(Bitmap) puts those pixels into the bitmap.
 */
@Implements(Allocation.class)
public class ShadowRenderScriptAllocation {
    byte[] mData;
    int[] mPixels;

    @Implementation
    protected void copyFrom(byte[] d) {
        mData = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        // Unlike RenderScript, this copies only pixels written by forEach; bytes given to copyFrom
        // never reach the bitmap.
        b.setPixels(mPixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }
}
