package com.samsung.android.camera.shadows;

import com.samsung.android.camera.core2.util.DirectBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for the native library "directbuffer-jni" behind core2.util.DirectBuffer (and
 * ImageBuffer, which allocates through it): native heap allocation and release.
 */
@Implements(DirectBuffer.class)
public class ShadowDirectBuffer {

    /**
     * A direct buffer of the capacity asked, zero-filled.
     */
    @Implementation
    protected static ByteBuffer nativeAllocateNativeHeap(int capacity) {
        return ByteBuffer.allocateDirect(capacity);
    }

    /**
     * The JVM owns the memory of the buffer: once the DirectBuffer lets go of it, it is freed with
     * the buffer, so nothing is freed here (slices and wrappers may still point into it).
     */
    @Implementation
    protected void nativeReleaseNativeHeap(ByteBuffer byteBuffer) {
    }
}
