/*
 * Plugs DirectBuffer into the inherited pool: allocBuffer makes buffers of the requested size on
 * the native heap and releaseBuffer frees them, while the base class decides when each runs.
 */
package com.samsung.android.camera.core2.util;

import android.content.Context;

public class DirectBufferPool extends BufferPoolBase<DirectBuffer> {
    private static final CLog.Tag TAG = new CLog.Tag(DirectBufferPool.class.getSimpleName());

    public DirectBufferPool(Context context) {
        super(context);
    }

    public DirectBufferPool(Context context, int corePoolSize, int maxPoolSize) {
        super(context, corePoolSize, maxPoolSize);
    }

    @Override
    protected CLog.Tag getTag() {
        return TAG;
    }

    @Override
    protected DirectBuffer allocBuffer(int bufferSize) {
        // Sizes of zero or less are rejected by the positive-capacity check.
        return DirectBuffer.allocate(bufferSize);
    }

    @Override
    protected void releaseBuffer(DirectBuffer buffer) {
        // A second release does nothing; release throws InvalidOperationException if rented
        // ByteBuffers are not yet returned.
        buffer.release();
    }

}
