/*
 * Wraps a ByteBuffer and moves bytes between it and arrays, other ByteBuffers, other BufferBase
 * objects, files, file descriptors and camera Images, following the wrapped buffer's position and
 * limit like a relative NIO operation. get copies out from position toward limit and put copies in
 * at position; most of these advance the wrapped position, so callers manage clear, rewind, limit
 * and position between steps. File and descriptor transfers go through a FileChannel: open
 * failures become IllegalArgumentException, I/O failures become InvalidOperationException, and
 * close failures are logged rather than rethrown.
 */
package com.samsung.android.camera.core2.util;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.ParcelFileDescriptor;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class BufferBase {
    private static final CLog.Tag TAG = new CLog.Tag(BufferBase.class.getSimpleName());

    /**
     * The caller's buffer itself, not a copy; subclasses and other BufferBase instances read it
     * and move its position directly.
     */
    protected final ByteBuffer mByteBuffer;

    /**
     * Null is rejected here, so every method can use mByteBuffer without checking it.
     */
    protected BufferBase(ByteBuffer byteBuffer) {
        ConditionChecker.checkNotNull(byteBuffer, "byteBuffer");
        mByteBuffer = byteBuffer;
    }

    public int capacity() {
        return mByteBuffer.capacity();
    }

    /**
     * Resets position to 0 and limit to capacity; the bytes stay.
     */
    public void clear() {
        mByteBuffer.clear();
    }

    /**
     * Fills all of dst; ByteBuffer throws BufferUnderflowException when fewer than dst.length
     * bytes remain.
     */
    public void get(byte[] dst) {
        ConditionChecker.checkNotNull(dst, "dst byte array");
        mByteBuffer.get(dst);
    }

    public void get(ByteBuffer dst) {
        ConditionChecker.checkNotNull(dst, "dst byte buffer");
        // For an array-backed dst, copies straight into its backing array starting at dst's
        // current position, then advances dst by hand, because writing through the array leaves
        // dst's position unchanged.
        if (dst.hasArray()) {
            mByteBuffer.get(dst.array(), dst.arrayOffset() + dst.position(),
                    dst.remaining());
            dst.position(dst.limit());
        } else {
            try {
                int previousLimit = mByteBuffer.limit();
                // For a direct dst, narrows this buffer's limit so dst.put copies exactly
                // dst.remaining() bytes. Example: with position 10 and dst.remaining() 20, the
                // limit is set to 30, bytes 10 to 29 are copied, the position ends at 30 and the
                // old limit is restored.
                mByteBuffer.limit(mByteBuffer.position() + dst.remaining());
                dst.put(mByteBuffer);
                mByteBuffer.limit(previousLimit);
            } catch (IllegalArgumentException | BufferOverflowException e) {
                throw new BufferUnderflowException();
            }
        }
    }

    /**
     * get data by the remaining size of dst
     * @param dst BufferBase
     */
    public void get(BufferBase dst) {
        get(dst.mByteBuffer);
    }

    /**
     * write the remaining data of buffer(mByteBuffer) to the file
     * @param dst File
     */
    public void get(File dst) {
        // FileOutputStream creates the file or truncates an existing one. The single channel.write
        // writes from position toward limit and advances position.
        ConditionChecker.checkNotNull(dst, "dst file");
        FileOutputStream fileOutputStream = null;
        FileChannel channel = null;

        try {
            fileOutputStream = new FileOutputStream(dst);
            channel = fileOutputStream.getChannel();

            CLog.i(TAG, "channel.write E " + dst.getAbsolutePath() + "  Size : " +  mByteBuffer.capacity());
            channel.write(mByteBuffer);
            CLog.i(TAG, "channel.write X");

        } catch (FileNotFoundException | SecurityException e) {
            throw new IllegalArgumentException("dst file is invalid - " + e);
        } catch (IOException e) {
            throw new InvalidOperationException("writing data to dst file is fail - " + e);
        } finally {
            // Close failures are only logged, so they cannot replace the result or an exception
            // from the try block.
            if (channel != null) {
                try {
                    channel.close();
                    CLog.i(TAG, "channel.close");
                } catch (IOException e) {
                    CLog.e(TAG, "closing output file channel fail - " + e);
                }
            }
            if (fileOutputStream != null) {
                try {

                    fileOutputStream.close();
                } catch (IOException e) {
                    CLog.e(TAG, "closing fileOutputStream fail - " + e);
                }
            }
        }

    }

    /**
     * write the remaining data of buffer(mByteBuffer) to the file descriptor
     * @param parcelFileDescriptor Parcel
     */
    public void get(ParcelFileDescriptor parcelFileDescriptor) {
        ConditionChecker.checkNotNull(parcelFileDescriptor, "parcelFileDescriptor");

        FileOutputStream fileOutputStream = null;
        FileChannel channel = null;

        try
        {
            // Wraps the descriptor's FileDescriptor; writing and closing are handled as in the
            // File version.
            fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            channel = fileOutputStream.getChannel();

            CLog.i(TAG, "channel.write E  Size : " + mByteBuffer.capacity());
            channel.write(mByteBuffer);
            CLog.i(TAG, "channel.write X");

        } catch (FileNotFoundException | SecurityException e) {
            throw new IllegalArgumentException("dst file is invalid - " + e);
        } catch (IOException e) {
            throw new InvalidOperationException("writing data to dst file is fail - " + e);
        } finally {

            if (channel != null) {
                try {
                    channel.close();
                    CLog.i(TAG, "channel.close");
                } catch (IOException e) {
                    CLog.e(TAG, "closing output file channel fail - " + e);
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    CLog.e(TAG, "closing fileOutputStream fail - " + e);
                }
            }
        }
    }

    public int limit() {
        return mByteBuffer.limit();
    }

    public void limit(int newLimit) {
        mByteBuffer.limit(newLimit);
    }

    public int position() {
        return mByteBuffer.position();
    }

    public void position(int newPosition) {
        mByteBuffer.position(newPosition);
    }

    /**
     * ByteBuffer.put throws BufferOverflowException if src does not fit in the remaining space.
     */
    public void put(byte[] src) {
        ConditionChecker.checkNotNull(src, "src byte array");
        mByteBuffer.put(src);
    }

    /**
     * Copies all of src.remaining(), advancing both positions. Overflow throws as above, and
     * passing the wrapped buffer itself throws IllegalArgumentException.
     */
    public void put(ByteBuffer src) {
        ConditionChecker.checkNotNull(src, "src byte buffer");
        mByteBuffer.put(src);
    }

    /**
     * Copies from src's wrapped buffer, so src's position advances as well.
     */
    public void put(BufferBase src) {
        ConditionChecker.checkNotNull(src, "src direct buffer");
        mByteBuffer.put(src.mByteBuffer);
    }

    /**
     * Only YUV_420_888, RAW_SENSOR and JPEG are accepted; any other format throws before anything
     * is copied. The real data size is computed first: for YUV it is the NV21 size from width,
     * height and the image's strides, and for RAW_SENSOR and JPEG it comes from a native size
     * query.
     */
    public void put(Image src) {
        ConditionChecker.checkNotNull(src, "src image");
        int realSize;
        switch (src.getFormat()) {
            case ImageFormat.YUV_420_888:
                realSize = ImageUtils.getNV21BufferSize(src.getWidth(), src.getHeight(),
                        new ImageInfo.StrideInfo(src));
                break;
            case ImageFormat.RAW_SENSOR:
            case ImageFormat.JPEG:
                realSize = NativeUtils.getJpegSizefromImage(src);
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.UK, "not supported format(%d)",
                        src.getFormat()));
        }

        try {
            // Any failure in the native copy becomes InvalidOperationException.
            NativeUtils.putByteBufferFromImage(src, mByteBuffer);
        } catch (Exception e) {
            throw new InvalidOperationException("can't put src image - " + e);
        }

        // Leaves position at realSize and limit at capacity, as if realSize bytes had been put
        // starting from zero; with a realSize of 1000 the position is 1000. A realSize larger than
        // capacity makes position() throw IllegalArgumentException.
        mByteBuffer.clear();
        mByteBuffer.position(realSize);
    }

    public void put(File src) {
        ConditionChecker.checkNotNull(src, "src file");
        FileInputStream fileInputStream = null;
        FileChannel channel = null;
        try {
            fileInputStream = new FileInputStream(src);
            channel = fileInputStream.getChannel();
            // Each read may fill only part of the buffer, so the loop runs until read returns -1
            // at end of file or 0 when the buffer is full. A file larger than the remaining space
            // stops there, leaving the rest unread and raising no error.
            while (channel.read(mByteBuffer) > 0) {
                // read all file data.
            }
        } catch (FileNotFoundException | SecurityException e) {
            throw new IllegalArgumentException("src file is invalid - " + e);
        } catch (IOException e) {
            throw new InvalidOperationException("reading data from src file is fail - " + e);
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    CLog.e(TAG, "closing input file channel fail - " + e);
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    CLog.e(TAG, "closing fileInputStream fail - " + e);
                }
            }
        }

    }

    public int remaining() {
        return mByteBuffer.remaining();
    }

    public void rewind() {
        mByteBuffer.rewind();
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s - buffer(%s)", getClass().getName(), mByteBuffer);
    }

}
