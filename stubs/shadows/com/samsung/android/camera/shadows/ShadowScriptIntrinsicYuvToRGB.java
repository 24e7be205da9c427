package com.samsung.android.camera.shadows;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Stands in for RenderScript's YUV-to-RGB intrinsic, whose native kernel does not run on the
 * host. forEach reads the input allocation as an NV21 frame of the output's size and writes its
 * pixels, converted to RGB, into the output allocation (ShadowRenderScriptAllocation).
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
        ((ShadowRenderScriptAllocation) Shadow.extract(aout)).mPixels =
                Pixels.nv21ToArgb(ByteBuffer.wrap(yuv), width, height, width, height);
    }
}
