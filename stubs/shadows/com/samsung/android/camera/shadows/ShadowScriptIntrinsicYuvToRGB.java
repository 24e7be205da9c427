package com.samsung.android.camera.shadows;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for RenderScript's YUV-to-RGB intrinsic, whose native kernel does not run on the
 * host. forEach reads the input allocation as an NV21 frame of the output's size (Y, then V and U
 * interleaved at half resolution) and writes RGBA into the output allocation
 * (ShadowRenderScriptAllocation) with the intrinsic's BT.601 video-range integer conversion,
 * alpha 255.
 */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
    private Allocation mInput;

    @Implementation
    protected void setInput(Allocation ain) {
        mInput = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        byte[] yuv = ((ShadowRenderScriptAllocation) Shadow.extract(mInput)).mData;
        int width = aout.getType().getX();
        int height = aout.getType().getY();
        byte[] rgba = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int vu = width * height + (y / 2) * width + (x & ~1);
                int c = 298 * ((yuv[y * width + x] & 0xff) - 16);
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                int i = (y * width + x) * 4;
                rgba[i] = clamp((c + 409 * v + 128) >> 8);
                rgba[i + 1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
                rgba[i + 2] = clamp((c + 516 * u + 128) >> 8);
                rgba[i + 3] = (byte) 255;
            }
        }
        ((ShadowRenderScriptAllocation) Shadow.extract(aout)).mData = rgba;
    }

    private static byte clamp(int v) {
        return (byte) Math.max(0, Math.min(255, v));
    }
}
