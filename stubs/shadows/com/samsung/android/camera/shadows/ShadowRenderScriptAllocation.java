package com.samsung.android.camera.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the memory of a RenderScript Allocation, which the host's RenderScript (whose
 * native side does nothing) does not keep: copyFrom(byte[]) keeps a copy of the bytes, the
 * YUV-to-RGB intrinsic (ShadowScriptIntrinsicYuvToRGB) writes its RGBA bytes here, and
 * copyTo(Bitmap) copies the RGBA bytes into the bitmap's pixels.
 */
@Implements(Allocation.class)
public class ShadowRenderScriptAllocation {
    byte[] mData;

    @Implementation
    protected void copyFrom(byte[] d) {
        mData = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        int[] argb = new int[b.getWidth() * b.getHeight()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = Color.argb(mData[i * 4 + 3] & 0xff, mData[i * 4] & 0xff, mData[i * 4 + 1] & 0xff,
                    mData[i * 4 + 2] & 0xff);
        }
        b.setPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }
}
