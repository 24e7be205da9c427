/*
 * Checks DirectBuffer's copy and release rules. copyFrom copies the whole capacity no matter what
 * position and limit the source has, and leaves the source's range as it was. release is refused
 * while a ByteBuffer view is rented, and once the buffer is released, a buffer it never rented out
 * is refused on return.
 */
package com.samsung.android.camera.core2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class DirectBufferTest {
    @Test
    public void allocatesNativeMemoryAndCopiesItWhole() {
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
        DirectBuffer buffer = DirectBuffer.allocate(bytes.length);
        buffer.put(bytes);
        // Narrows the source to bytes 2 to 6, to show that copyFrom ignores that range.
        buffer.limit(6);
        buffer.position(2);

        DirectBuffer copy = DirectBuffer.copyFrom(buffer);

        // the whole capacity is copied and the copy is rewound; the source keeps its range
        byte[] read = new byte[copy.remaining()];
        // remaining() on the rewound copy is its full capacity of 8.
        copy.get(read);
        // All eight bytes come back, not only bytes 2 to 5.
        assertArrayEquals(bytes, read);
        assertEquals(2, buffer.position());
        assertEquals(6, buffer.limit());
        copy.release();
    }

    @Test
    public void releaseIsRefusedWhileTheBufferIsRentedAndNotRetried() {
        DirectBuffer buffer = DirectBuffer.allocate(8);
        ByteBuffer rented = buffer.rentByteBuffer();
        // The rented view is still out, so release throws instead of freeing the memory.
        assertThrows(InvalidOperationException.class, buffer::release);

        // After the view is returned, the release that follows goes through.
        buffer.returnByteBuffer(rented);
        // already marked released: a second call returns at once
        buffer.release();
        // A direct buffer allocated elsewhere was never rented from this one, and returning it
        // throws.
        assertThrows(IllegalArgumentException.class, () -> buffer.returnByteBuffer(ByteBuffer.allocateDirect(8)));
    }
}
