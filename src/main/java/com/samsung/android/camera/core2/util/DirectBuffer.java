package com.samsung.android.camera.core2.util;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class DirectBuffer extends BufferBase {
    private static final CLog.Tag TAG = new CLog.Tag(DirectBuffer.class.getSimpleName());

    static {
        // The native allocate and release methods need the library loaded before first use.
        loadLibrary();
    }

    protected final DirectBuffer mWrapBuffer;
    protected final boolean mNeedRelease;

    private boolean mIsReleased;
    private int mRentByteBufferCount;

    protected DirectBuffer(ByteBuffer byteBuffer, DirectBuffer wrapBuffer, boolean needRelease) {
        super(byteBuffer);
        // Native allocation and release work only on direct buffers, so heap buffers are rejected.
        if (!byteBuffer.isDirect()) throw new IllegalArgumentException("allocate fail - byteBuffer is not direct");
        mWrapBuffer = wrapBuffer;
        mNeedRelease = needRelease;
    }

    public static DirectBuffer allocate(int capacity) {
        ConditionChecker.checkPositive(capacity, "capacity");
        return new DirectBuffer(nativeAllocateNativeHeap(capacity), null, true);
    }

    public static DirectBuffer copyFrom(DirectBuffer buffer) {
        ConditionChecker.checkNotNull(buffer, "buffer");
        DirectBuffer newBuffer = allocate(buffer.capacity());
        int tempLimit = buffer.limit();
        int tempPosition = buffer.position();
        // Clearing makes put() copy the whole capacity, not just the remaining range; the saved
        // limit and position are restored afterwards so the source looks untouched.
        buffer.clear();
        newBuffer.put(buffer);
        // Rewind so the copy is read from index 0 instead of from the end where put() left it.
        newBuffer.rewind();
        buffer.limit(tempLimit);
        buffer.position(tempPosition);
        return newBuffer;
    }

    public static DirectBuffer wrap(ByteBuffer byteBuffer, boolean needRelease) {
        // Duplicated so that later position or limit changes on the caller's buffer do not affect
        // this wrapper.
        return new DirectBuffer(byteBuffer.duplicate(), null, needRelease);
    }

    /**
     * @param byteBuffer .position can be modified even if this function is called. the position value of input buffer will be original.
     *
     * The returned buffer may has address offset. if you want to get backing data, e.g., byte[] from the returned buffer
     * via {@link DirectBuffer#array()}, {@link java.lang.UnsupportedOperationException} can be thrown.
     *
     */
    public static DirectBuffer wrap(ByteBuffer byteBuffer, int position, int length, boolean needRelease) {
        int tempLimit = byteBuffer.limit();
        int tempPosition = byteBuffer.position();
        ((Buffer) byteBuffer).limit(position + length).position(position);

        // return value of slice() has sub-range of the original data. (position 0, limit length)
        // data[position - limit] of the original buffer become data[0 - length] of the returned buffer.
        DirectBuffer buffer = new DirectBuffer(byteBuffer.slice(), null, needRelease);

        ((Buffer) byteBuffer).limit(tempLimit).position(tempPosition);
        return buffer;
    }

    public static void loadLibrary() {
        System.loadLibrary("directbuffer-jni");
    }

    public synchronized ByteBuffer rentByteBuffer() {
        // Each rent must be matched by returnByteBuffer(), or release() throws instead of freeing
        // native memory.
        mRentByteBufferCount++;
        return mByteBuffer;
    }

    public synchronized void returnByteBuffer(ByteBuffer byteBuffer) {
        // Only the exact ByteBuffer handed out by rentByteBuffer() is accepted, compared by
        // identity.
        if (byteBuffer != mByteBuffer) {
            throw new IllegalArgumentException("input byteBuffer isn't equal with original buffer");
        }
        mRentByteBufferCount--;
    }

    public DirectBuffer duplicate() {
        // Keeps a reference to this buffer when it owns or wraps native memory, so it is not
        // finalized while the duplicate is in use; the duplicate never releases.
        return new DirectBuffer(mByteBuffer.duplicate(),
                (mWrapBuffer != null || mNeedRelease) ? this : null,
                false);
    }


    /**
     * @param position can be modified even if this function is called. the state of this buffer won't be changed through the position and limit of the input buffer.
     *
     * The returned buffer may has address offset. if you want to get backing data, e.g., byte[] from the returned buffer
     * via {@link DirectBuffer#array()}, {@link java.lang.UnsupportedOperationException} can be thrown.
     *
     */
    public DirectBuffer slice(int position, int length) {
        int tempLimit = mByteBuffer.limit();
        int tempPosition = mByteBuffer.position();
        ((Buffer) mByteBuffer).limit(position + length).position(position);

        // return value of newly wrapped DirectBuffer is based on slice() with position 0, limit length.
        // data[position - limit] of the original buffer become data[0 - length] of the new buffer.
        // mWrapBuffer of new buffer is this buffer when this buffer owns or wraps native memory, which keeps it referenced.
        // mNeedRelease of new buffer is false so that only the original buffer releases the native memory.
        DirectBuffer buffer = new DirectBuffer(mByteBuffer.slice(),
                (mWrapBuffer != null || mNeedRelease) ? this : null,
                false);

        ((Buffer) mByteBuffer).limit(tempLimit).position(tempPosition);
        return buffer;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases native memory when the buffer is collected; an exception from outstanding rents
        // is thrown here too.
        release();
    }

    public synchronized void release() {
        // Marked released before the rent check, so after a failed release a later call returns
        // early and the native memory is never freed.
        if (mIsReleased) return;
        mIsReleased = true;
        if (mRentByteBufferCount > 0) {
            throw new InvalidOperationException(String.format(Locale.UK, "can't release native buffer because some rented buffers(count %d) are not returned yet. it will make memory leak!", mRentByteBufferCount));
        }
        // Only buffers created with needRelease true free native memory; duplicates and slices
        // always pass false.
        if (mNeedRelease) nativeReleaseNativeHeap(mByteBuffer);
    }

    protected static native ByteBuffer nativeAllocateNativeHeap(int capacity);
    private native void nativeReleaseNativeHeap(ByteBuffer byteBuffer);
}
